package com.evtator.client.support.util;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.xml.AXml;

/**
 * Static access to ApplicationSession's userPreferences
 */
public class PreferencesUtil {

    /**
     * Autosave interval of Asset subtree.
     * 
     * @return autosave interval in milliseconds
     */
    static public int getAutoSaveDelayMs() {
        // Assumes the preferences contain an "asset" node; find returning null would fail on the
        // next line.
        AXml xml = ApplicationSession.getSession().getUserPreferences().getXml().find("asset");
        // Note: interval is configured in seconds
        return xml.getInt("@autosave-interval-sec", 5 * 60) * 1000;
    }
}
