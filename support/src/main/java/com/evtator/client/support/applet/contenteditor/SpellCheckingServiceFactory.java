package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;

public interface SpellCheckingServiceFactory {

    /**
     * Creates a (new) spell-checking client for the given language.
     *
     * @param language according to evtator string registry language keys.
     * @return the spell-checker
     */
    SpellCheckingService createSpellChecker(String language);
}
