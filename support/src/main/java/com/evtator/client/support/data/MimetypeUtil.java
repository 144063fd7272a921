/*
 * Resolves Mimetype entries from the cached tables by name, by file content, by file extension or
 * by leading bytes. The constructor fills an extension map and a mac-type map and registers
 * magic-byte patterns, all from MimetypeAlt records, and every lookup then reads only those
 * structures or the cached Mimetype entries. getByFile chains the strategies: magic bytes first,
 * then the lowercased extension, then the entry named by DEFAULT_MIMETYPE. The other lookups each
 * use one strategy and return null when it finds nothing.
 */
package com.evtator.client.support.data;

import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.MimetypeAlt;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.MagicBytes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class MimetypeUtil {

    public static String DEFAULT_MIMETYPE   = "application/x-unknown";

    private CachedTables cachedTables;

    private Map<String, Mimetype> extensionMap;
    private Map<String, Mimetype> macTypeMap;
    private MagicBytes magicBytes;


    public MimetypeUtil(CachedTables cachedTables) {
        this.extensionMap = new HashMap<String, Mimetype>();
        this.macTypeMap = new HashMap<String, Mimetype>();
        this.magicBytes = new MagicBytes();

        this.cachedTables = cachedTables;
        initCachedFields();
    }

    // --- data records ---

    public void initCachedFields() {
        // When several records share an extension or mac type, the last one put into the map wins.
        for (MimetypeAlt mimetypeAlt: cachedTables.getTable(MimetypeAlt.class).getRecords()) {
            String name = mimetypeAlt.getMimetype();
            Mimetype mimetype = cachedTables.getEntry(Mimetype.newPk(name));
            // A record whose mimetype name has no Mimetype entry is skipped whole, so its
            // extension, mac type and pattern are never registered.
            if (mimetype == null) {
                continue;
            }
            
            String extension = mimetypeAlt.getExtension();
            if (extension != null) {
                extensionMap.put(extension, mimetype);
            }
            String macType = mimetypeAlt.getMactype();
            if (macType != null) {
                macTypeMap.put(macType, mimetype);
            }
            
            String magicBytePattern = mimetypeAlt.getMagicBytePattern();
            if ((magicBytePattern != null) && (magicBytePattern.length() > 0)) {
                // A pattern that addPattern rejects with a RuntimeException is logged and dropped,
                // while the extension and mac type from the same record stay registered.
                try {
                    magicBytes.addPattern(name, magicBytePattern);
                } catch (RuntimeException e) {
                    CachedTables.logger.log(Level.WARNING,
                        "illegal magic byte pattern in mimetype '"+name+"': "+magicBytePattern, e);
                }
            }            
        }
    }

    public Mimetype getByName(String name) {
        return cachedTables.getEntry(Mimetype.newPk(name));
    }

    public Mimetype getByFile(FileBase file) {
        // try magic bytes test
        try {
            // Patterns are only registered under names that resolved to an entry when the maps
            // were built; an IOException from reading the file ends this step silently and falls
            // through to the extension test.
            String mimeTypeName = magicBytes.getMimeType(file);
            if (mimeTypeName != null) {
                return getByName(mimeTypeName);
            }
        } catch (IOException e) {
            // TODO: logging exceptions
        }

        // try extension
        String extension = file.getFileExtension().toLowerCase();
        // For a file "Report.PDF" the key looked up is "pdf"; an empty extension skips the map and
        // goes on to the default.
        if (!extension.equals("") && extensionMap.containsKey(extension)) {
            return extensionMap.get(extension);
        }

        // fall back to the default mimetype
        Mimetype defaultMimetype = getByName(DEFAULT_MIMETYPE);
        if (defaultMimetype != null) {
            return defaultMimetype;
        }

        // Reached only when content and extension both failed and the cached tables have no entry
        // for the default name.
        throw new IllegalArgumentException("No MIME types defined");
    }

    /**
     * Lookup alone, with no default fallback, so callers must handle null.
     */
    public Mimetype getByExtension(String extension) {
        extension = extension.toLowerCase();
        if (!extension.equals("") && extensionMap.containsKey(extension)) {
            return extensionMap.get(extension);
        }

        return null;
    }

    /**
     * Reads once into a 100-byte buffer and closes the stream, so the caller cannot reuse it;
     * returns null when no pattern matches.
     */
    public Mimetype getByMagicBytes(InputStream in) throws IOException {
        // try magic bytes test
        byte[] bb = new byte[100];
        in.read(bb, 0, 100);
        in.close();
        
        String mimeTypeName = magicBytes.getMimeType(bb);
        if (mimeTypeName != null) {
            return getByName(mimeTypeName);
        }
        return null;
    }

    // mime types are matched by exact equality only (wildcards like "*/*" are not resolved)
    public List<String> getExtensionsOfMimetype(String mimetype) {
        List<String> result = new ArrayList<String>();

        if (mimetype != null) {
            // Linear scan over all extensions; the order of the result follows HashMap iteration,
            // and a null or unmatched mimetype gives an empty list.
            for (Map.Entry<String, Mimetype> entry : extensionMap.entrySet()) {
                if (mimetype.equals(entry.getValue().getMimetype())) {
                    result.add(entry.getKey());
                }
            }
        }

        return result;
    }
}
