package com.evtator.model.corpus.impl;

import com.evtator.support.io.FileBase;

/**
 * What the data model needs from the program it runs in: local files and the set up of new
 * assets. The program sets its implementation at start.
 */
public abstract class ClientDTOUtil {

    /**
     * Volatile, so an implementation set at start is seen by other threads.
     */
    private static volatile ClientDTOUtil impl;

    public static void setImpl(ClientDTOUtil util) {
        // A later call replaces the earlier implementation.
        impl = util;
    }

    /** The implementation set, or null. */
    public static ClientDTOUtil getImpl() {
        // Null until setImpl has been called, so callers must handle null.
        return impl;
    }

    public abstract boolean isClient();

    /** Sets up a new asset. */
    public abstract void initAsset(Asset asset);

    public abstract FileBase fromLocalURL(String localURL);

    public abstract String toLocalURL(FileBase file);

    public abstract String toPrecomposedUnicode(String s);

    public abstract void updateAfterAssetClone(Asset clone);
}
