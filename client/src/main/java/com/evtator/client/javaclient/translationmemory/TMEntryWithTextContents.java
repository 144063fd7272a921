package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.support.applet.util.MiscUtil;

/**
 * This class extends TMEntryKey by the text field, making it possible to identify
 * a specific entry at full text contents level.
 */

public class TMEntryWithTextContents extends TMEntryKey {

    /**
     * Starts empty, but the constructor and setText may still store null, which the hash and
     * equality calls receive as is.
     */
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public TMEntryWithTextContents(String id, String tmLocale, String text) {
        super(id, tmLocale);
        this.text = text;
    }

    @Override
    public int hashCode() {
        // Adds text to the hash so two entries with the same id and locale but different text
        // usually hash apart.
        return MiscUtil.hashCode(new Object[]{id, tmLocale, text});
    }


    @Override
    public boolean equals(Object obj) {
        // Only accepts this subclass, so a plain TMEntryKey never equals an instance of this class
        // even when id and locale match.
        if (obj instanceof TMEntryWithTextContents) {
            TMEntryWithTextContents other = (TMEntryWithTextContents) obj;
            return MiscUtil.isEqual(id, other.id) &&
                   MiscUtil.isEqual(tmLocale, other.tmLocale) &&
                   MiscUtil.isEqual(text, other.text);
        }
        return false;
    }
}
