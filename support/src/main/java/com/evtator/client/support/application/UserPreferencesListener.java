package com.evtator.client.support.application;

import com.evtator.support.xml.AXml;

/** Listener of events of changes of {@link UserPreferences}.
 * 
 */
public interface UserPreferencesListener extends AppService {
    /**
     * Receives either the server preferences XML or the local-prefs XML, depending on which
     * UserPreferences method fired.
     */
    void userPreferencesChanged(final ApplicationSession appSession, final UserPreferences userSettings, final AXml userPreferencesConf);
}
