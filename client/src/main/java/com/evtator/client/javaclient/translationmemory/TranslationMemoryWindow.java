package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTableUtil;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.LanguageDef;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Window for translation memory component.
 *
 */
@SuppressWarnings("serial")
public class TranslationMemoryWindow extends AbstractWindow {

    /**
     * Creates the window.
     * @param key key to register this window
     */
    protected TranslationMemoryWindow(String key) {
        super(key);
    } /*-constructor*/

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    } //-createWindowComponent

    @Override
    protected void init(Map<String, Object> properties) {
    } /*-init*/

    /**
     * Shows the already registered window, or creates and shows a new one
     * if any language has a TM locale; otherwise shows an error dialog.
     * @param appSession the application session
     */
    public static void getInstance(ApplicationSession appSession) {
        // Only one window is kept: an already registered one is reshown instead of opening a
        // second.
        Iterator<TranslationMemoryWindow> iterator = WindowRegistry.getWindows(TranslationMemoryWindow.class).iterator();
        if (iterator.hasNext()) {
            TranslationMemoryWindow win = iterator.next();
            win.showWindow();
            return;
        }
        List<LanguageDef> languageDefs = CachedTableUtil.getCachedTableRecordsSorted(LanguageDef.class);
        int countLanguages = 0;
        for (LanguageDef l : languageDefs) {
            // A window is opened only when at least one language has a TM locale, because queries
            // need a TM locale.
            if (l.getTmLocale() != null) {
                countLanguages++;
            }
        }
        if(countLanguages == 0) {
            DialogFactory.showErrorDialog(
                    appSession.getLocalizedString("error"),
                    appSession.getLocalizedString("translationmemory-error-empty-tmlocales"),
                    null);
        } else {
            // This fixed key registers the window, so getInstance can find it again next time.
            String key = "translation-memory-new-window";
            TranslationMemoryWindow win = new TranslationMemoryWindow(key);
            win.initWindow();
            win.showWindow();
        }
    } //-getInstance

} //-class TranslationMemoryWindow
