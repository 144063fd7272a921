package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.support.applet.util.MiscUtil;

/** TMEntryKey identifies a translation memory entry, e.g. for deletion */
public class TMEntryKey {

    public final String id;
    public final String tmLocale;

    public TMEntryKey(String id, String tmLocale) {
        this.id = id;
        this.tmLocale = tmLocale;
    }

    @Override
    public int hashCode() {
        // Hash covers the same two fields as equals, so keys equal by id and locale land in the
        // same bucket.
        return MiscUtil.hashCode(new Object[]{id, tmLocale});
    }


    @Override
    public boolean equals(Object obj) {
        // Only instances of the exact same class pass this check, so a plain key never equals a
        // subclass instance.
        if (obj != null && obj.getClass() == getClass()) {
            TMEntryKey other = (TMEntryKey) obj;
            return MiscUtil.isEqual(id, other.id) &&
                   MiscUtil.isEqual(tmLocale, other.tmLocale);
        }
        return false;
    }

}
