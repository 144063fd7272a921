package com.evtator.support.layout;

/** Languages of layout scripts; the names are those the layout application knows. */
public enum ScriptLanguage {
    javascript, applescript, vbscript;

    /** The language of a script mimetype, or null. */
    public static ScriptLanguage fromMimetype(String mimetype) {
        if (mimetype == null) {
            return null;
        }
        // Only the subtype is checked, in any case, so both "text/javascript" and
        // "application/x-javascript" give javascript.
        String m = mimetype.toLowerCase();
        if (m.endsWith("/javascript") || m.endsWith("/x-javascript") || m.endsWith("/ecmascript")) {
            return javascript;
        }
        if (m.endsWith("/applescript") || m.endsWith("/x-applescript")) {
            return applescript;
        }
        if (m.endsWith("/vbscript") || m.endsWith("/x-vbscript")) {
            return vbscript;
        }
        return null;
    }
}
