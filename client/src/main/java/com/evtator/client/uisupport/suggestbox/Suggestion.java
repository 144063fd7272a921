package com.evtator.client.uisupport.suggestbox;

import javax.swing.JComponent;

/**
 * Represents one suggestion in the {@link SuggestionPopup}.
 */
public interface Suggestion<T> {


    /**
     * Returns the value represented by this suggestion.
     */
    T value();

    /**
     * Returns the string to be rendered for this suggestion in the {@link SuggestionPopup} list.
     * If this method returns null, the return value of {@link #value()} is used.<p>
     * renderText() is used by {@link SuggestBox}.
     */
    String renderText();
    
    
    /**
     * Returns a component to be rendered for this suggestion in the {@link SuggestionPopup} 
     * Note: When null is returned, the {@link SuggestionPopup} can pick a default component
     * @param listIndex the index of this suggestion in the popup list
     * @param highlighted true if this suggestion is the popup's current highlighted suggestion
     */
    JComponent renderComponent(int listIndex, boolean highlighted);

}
