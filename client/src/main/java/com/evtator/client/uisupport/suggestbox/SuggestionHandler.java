package com.evtator.client.uisupport.suggestbox;

import java.awt.Point;

import javax.swing.JComponent;

/**
 * The callback interface for the {@link SuggestionPopup} to select a suggestion.
 */
public interface SuggestionHandler<T> {
    
    /**
     * This is the screen point where the popup's top-left corner is placed.
     */
    public Point popupScreenLocation();
    /**
     * This component serves as the owner or invoker the popup attaches to.
     */
    public JComponent getParentComponent();

    /**
     * Selects the given suggestion
     * Use this in {@link SuggestionPopup#handleTextFieldKeyEvent} when VK_ENTER, VK_TAB is pressed.
     * Use this in {@link SuggestionPopup#refreshPopupList} when mouse hover over a suggestion.
     */
    public void selectSuggestion(Suggestion<T> s);
}
