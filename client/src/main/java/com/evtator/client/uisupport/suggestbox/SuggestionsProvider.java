package com.evtator.client.uisupport.suggestbox;

import com.evtator.client.support.applet.misc.Handler;

import java.util.Collection;

/**
 * Interface for classes that can provide suggestions to show in the popup.
 *
 */
public interface SuggestionsProvider<T> {

    /**
     * Provide suggestions based on the specified input. The suggestions are passed to the
     * specified handler.
     *
     * @param input the input string entered by the user in the text box
     * @param suggestionsHandler the handler which will be called with the suggestions
     */
    void provideSuggestions(String input, Handler<Collection<Suggestion<T>>> suggestionsHandler);
}
