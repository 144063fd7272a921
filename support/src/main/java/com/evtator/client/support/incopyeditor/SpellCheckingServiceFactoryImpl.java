/*
 * Implements SpellCheckingServiceFactory by passing the requested language straight to
 * SpellCheckingServiceImpl.createIfSpellCheckingLocaleDefined and returning its result unchanged.
 */
package com.evtator.client.support.incopyeditor;

import com.evtator.client.support.applet.contenteditor.SpellCheckingServiceFactory;

public class SpellCheckingServiceFactoryImpl implements SpellCheckingServiceFactory {

    @Override
    public SpellCheckingServiceImpl createSpellChecker(String language) {
        return SpellCheckingServiceImpl.createIfSpellCheckingLocaleDefined(language);
    }

}
