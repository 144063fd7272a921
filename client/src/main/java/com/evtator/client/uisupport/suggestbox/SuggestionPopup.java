package com.evtator.client.uisupport.suggestbox;

import java.awt.event.KeyEvent;
import java.util.Collection;

/**
 * The interface for a dropdown list of {@link Suggestion}s.
 */
public interface SuggestionPopup<T> {


    /**
     * Handles the given suggestions.
     */
    void handleSuggestions(SuggestionHandler<T> suggestionHandler, Collection<? extends Suggestion<T>> suggestions);

    /**
     * Handles a key event of the text field before the text field processes it.
     * Called from the text field of {@link SuggestBox2} in its processKeyEvent(KeyEvent).
     */
    public void handleTextFieldKeyEvent(SuggestionHandler<T> suggestionHandler, KeyEvent e);
    
    
    /**
     * Performs selection and highlighting of {@link Suggestion}s.
     */
    public void refreshPopupList(boolean initialPopup);
}
