/*
 * Adapts a java.util.prefs Preferences node to the PrefsNode interface. Reads and writes go
 * straight to the node, and child paths are opened as further wrapped nodes. flush saves changes
 * to the backing store, and logs a failure instead of throwing it.
 */
package com.evtator.client.support.applet.misc.setting;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/** Preferences node backed by java.util.prefs. */
public class JavaPrefsNode implements PrefsNode {
    private static final Logger logger = Logger.getLogger(JavaPrefsNode.class.getName());
    private final Preferences preferences;

    public JavaPrefsNode(Preferences preferences) {
        this.preferences = preferences;
    }

    /** The node of the given path below the user node of the class's package. */
    public JavaPrefsNode(Class<?> c, String pathName) {
        // Every class of one package gets the same package node, and pathName is resolved below
        // it.
        this(Preferences.userNodeForPackage(c).node(pathName));
    }

    @Override
    public String get(String key, String dflt) {
        return preferences.get(key, dflt);
    }

    @Override
    public int getInt(String key, int dflt) {
        return preferences.getInt(key, dflt);
    }

    @Override
    public boolean getBoolean(String key, boolean dflt) {
        return preferences.getBoolean(key, dflt);
    }

    @Override
    public void put(String key, String value) {
        // A null value removes the key, so later reads return their default; Preferences.put
        // itself throws NullPointerException for a null value.
        if (value == null)
            preferences.remove(key);
        else
            preferences.put(key, value);
    }

    @Override
    public PrefsNode getChildNode(String pathName) {
        return new JavaPrefsNode(preferences.node(pathName));
    }

    @Override
    public void flush() {
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            // The caller is not told of the failure; the log names the node's absolute path.
            logger.log(Level.WARNING, "Cannot save preferences " + preferences.absolutePath(), e);
        }
    }
}
