package com.evtator.client.uisupport.suggestbox;

/**
 * This is notification posted on {@link NotificationCenter} when an item is selected in the {@link SuggestionPopup}.
 */
public class ItemSelectedNotification {

}
