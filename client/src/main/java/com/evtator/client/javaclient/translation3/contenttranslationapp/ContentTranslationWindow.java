/*
 * Content translation window whose window type depends on whether the model's environment uses
 * translation memory, giving translation-content or translation-content-without-memory.
 */
package com.evtator.client.javaclient.translation3.contenttranslationapp;

import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.support.translation3.Translation3Model;

/**
 * Translation window for content translation.
 */
public class ContentTranslationWindow extends Translation3Window {
    
    public ContentTranslationWindow(Translation3Model model) {
		super(model.env.useTranslationMemory ? "translation-content" : "translation-content-without-memory", model);
	}

}
