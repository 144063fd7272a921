package com.evtator.client.support.applet.misc.overlay;

/**
 * Descriptor for showing a {@link NotificationOverlayManager notification overlay}.
 *
 */
public class NotificationDescr extends OverlayDescr {

    /** Duration of showing the notification in milliseconds. */
    public int showDurationMS = 500;
    
    /** Fade out animation duration in milliseconds. */
    public int fadeOutDurationMS = 150;
}
