/*
 * Carries the complete new target text to handlers registered for this event type.
 */
package com.evtator.client.javaclient.translation3.segmenteditor;

public class TargetTextChangedEvent {

    public final String newTargetText;

    public TargetTextChangedEvent(String newTargetText) {
        this.newTargetText = newTargetText;
    }
}
