package com.evtator.client.support.importexport;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.support.xml.AXml;

/**
 * Wraps the {@link AXml} element with import preferences settings.
 * 
 */
public final class ImportPreferences {

    /**
     * Set only by the public constructors; clonePrefs copies leave it null, so checkChanged on a
     * copy always returns false.
     */
    private ApplicationSession appSession; // null if import preferences follow no changes in userPreferences
    private AXml prefs;
    private String importXmlString;

    /*
     * Remember to keep the constant values for further use as they are.
     * In particular do _not_ change these constants, neither their names nor their values.
     */
    public static final int MATCH_ORIGINAL_FILE_NAME = 0x08;
    public static final int MATCH_ORIGINAL_FILE_PATH = 0x04;
    public static final int MATCH_VOLUME = 0x02;
    public static final int MATCH_STORAGE_ID = 0x01;
    public static final int MATCH_HASHCODE = 0x10;

    /**
     * Reads import preferences setting from the given user preferences and stores them locally.
     * Changes made to these preferences are reflected in the given user preferences.
     * 
     * @param appSession The application session wrapping the user preferences from which to read and to which to write all import preferences changes.
     */
    public ImportPreferences(ApplicationSession appSession) {
        this(appSession, false);
    }

    /**
     * Reads import preferences setting from the given user preferences and stores them locally.
     * 
     * @param appSession The application session wrapping the user preferences from which to read and to which to write all import preferences changes.
     * @param copy If true a copy of the import preference settings in the given user preferences is stored locally and changes made to the import preferences are not reflected in the user preferences.
     *      If false the import preferences are created in the user preferences and changes to them are reflected there.
     */
    public ImportPreferences(ApplicationSession appSession, boolean copy) {
        AXml xml = appSession.getUserPreferences().getXml();
        if (!copy) {
            // Without copy, the "import" element lives inside the user preferences, so setting
            // attributes here writes straight into them.
            prefs = xml.create("import");
        } else if ((prefs = xml.find("import")) == null) {
            prefs = AXml.createElement("import");
        } else {
            // Deep mutable clone so that later edits stay local and never reach the user
            // preferences.
            prefs = prefs.cloneMutableDeep();
        }
        this.appSession = appSession;
        // Snapshot of the serialized element, compared by checkChanged to notice outside changes.
        importXmlString = prefs.toString();
    }

    private ImportPreferences(AXml xml) {
        // The copy has no session and no snapshot, so it never follows the user preferences.
        prefs = xml.cloneMutableDeep();
    }

    /**
     * @return A copy of this import preferences.
     */
    public ImportPreferences clonePrefs() {
        return new ImportPreferences(prefs);
    }
    
    /**
     * This checks whether import preferences are changed and replaces them if so.
     * This only works when these preferences follow all changes in the given user preference.
     * 
     * @return True if import preferences are changed in the associated application session, false if not or if no association to the user preferences exists.
     */
    public boolean checkChanged() {
        if (appSession == null) {
            return false;
        }
        UserPreferences userPrefs = appSession.getUserPreferences();
        // Re-fetches the element each time, since the user preferences may have replaced it; prefs
        // is updated even when nothing changed.
        prefs = userPrefs.getXml().create("import");
        String newImportXmlString = prefs.toString();
        if (!newImportXmlString.equals(importXmlString)) {
            importXmlString = newImportXmlString;
            return true;
        }
        return false;
    }

    public boolean isCloseAtFinish() {
        return prefs.getAttrBoolean("close-at-finish", true);
    }
    
    public boolean isCreateImportGroup() {
        return prefs.getAttrBoolean("create-folder", false);
    }    
    
    public boolean isHierarchical() {
        return prefs.getAttrBoolean("hierarchical", false);
    }   

    public boolean isImportIncludedFiles() {
        return prefs.getAttrBoolean("included-files", false);
    }
    
    public boolean isMatchOriginalFileName() {
        return prefs.getAttrBoolean("match-original-file-name", false);
    }
    
    public boolean isMatchOriginalFilePath() {
        return prefs.getAttrBoolean("match-original-file-path", false);
    }

    public boolean isMatchStorageID() {
        return prefs.getAttrBoolean("match-storage-id", false);
    }

    public boolean isMatchVolume() {
        return prefs.getAttrBoolean("match-volume", false);
    }

    public boolean isMatchHashCode() {
        return prefs.getAttrBoolean("match-hashcode", false);
    }

    public ExportOPI getOPIReplaceMode() {
        // A missing attribute reads as "", which maps to ExportOPI.NONE.
        return ExportOPI.fromString(prefs.getAttr("opi-replace-mode", ""));
    }
    
    public boolean isPreventDuplicates() {
        // True when at least one match option is set, which is the same as getMatchBitmap() != 0.
        return isMatchOriginalFilePath() || isMatchOriginalFileName() || isMatchStorageID() || isMatchVolume() || isMatchHashCode();
    }

    /**
     * @return Bitmap representing the asset matching options according to the constant values of this object and the corresponding settings of this preferences.
     */
    public int getMatchBitmap() {
        int bitmap = 0x00;
        if (isMatchStorageID()) {
            bitmap |= MATCH_STORAGE_ID;
        }
        if (isMatchVolume()) {
            bitmap |= MATCH_VOLUME;
        }
        if (isMatchOriginalFileName()) {
            bitmap |= MATCH_ORIGINAL_FILE_NAME;
        }
        if (isMatchOriginalFilePath()) {
            bitmap |= MATCH_ORIGINAL_FILE_PATH;
        }
        if (isMatchHashCode()) {
            bitmap |= MATCH_HASHCODE;
        }
        return bitmap;
    }

}
