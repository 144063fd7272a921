/*
 * Holds a resource bundle key for a dialog choice and looks up its display name in the given
 * session on each getName call.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.application.ApplicationSession;

public class DialogOption {
    private String resBundleStringKey;

    public DialogOption(String resBundleStringKey) {
        this.resBundleStringKey = resBundleStringKey;
    }

    public String getName(ApplicationSession appSession) {
        return appSession.getLocalizedString(resBundleStringKey);
    }
}
