/*
 * Holds the export options kept as attributes and child elements of an "export" XML element inside
 * the user preferences, and turns them into typed values for an export run. With a session, the
 * element comes from the session's preferences, either directly or as a deep copy when cloneXml is
 * set; without one, an empty element is used. The constructor stores the element's serialized text
 * so that checkChanged can later re-read the preferences and report whether the export settings
 * differ. getExportFolder turns the stored folder path into a directory, creating it when needed.
 */
package com.evtator.client.javaclient.export;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.importexport.ExportOPI;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileURL;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExportPreferences {
    /**
     * Root "export" element that every getter and setter reads or writes; checkChanged can replace
     * it.
     */
    private AXml prefs;
    private ApplicationSession appSession;
    /**
     * Serialized snapshot of prefs, compared by checkChanged to detect edits made through the user
     * preferences.
     */
    private String exportXmlString;

    public ExportPreferences(ApplicationSession appSession) {
        this(appSession, false);
    }

    public ExportPreferences(ApplicationSession appSession, boolean cloneXml) {
        AXml xml = appSession.getUserPreferences().getXml();
        // With cloneXml, a deep copy is taken so that setters change only this object and not the
        // session's preferences; a missing element yields an empty one.
        if (!cloneXml) {
            prefs = xml.create("export");
        } else {
            prefs = xml.find("export");
            if (prefs == null) {
                prefs = AXml.createElement("export");
            } else {
                prefs = prefs.cloneMutableDeep();
            }
        }
        this.appSession = appSession;
        exportXmlString = prefs.toString();
    }

    /**
     * Used by clonePrefs; leaves appSession null, so the copy's checkChanged always returns false.
     */
    private ExportPreferences(AXml xml) {
        prefs = xml.cloneMutableDeep();
    }

    public ExportPreferences() {
        prefs = AXml.createElement("export");
    }

    public ExportPreferences clonePrefs() {
        return new ExportPreferences(prefs);
    }

    public boolean checkChanged() {
        if (appSession == null) return false;
        UserPreferences userPrefs = appSession.getUserPreferences();
        // Rebinds prefs to the element obtained from the current user preferences, so getters then
        // reflect the latest settings even if this object had been built from a copy.
        prefs = userPrefs.getXml().create("export");
        String newExportXmlString = prefs.toString();
        if (!newExportXmlString.equals(exportXmlString)) {
            exportXmlString = newExportXmlString;
            return true;
        } else {
            return false;
        }
    }

    public boolean isExportIncludedPictures() {
        return prefs.getAttrBoolean("included-files", false);
    }

    public boolean isExportIncludedInCopyTexts() {
        return prefs.getAttrBoolean("included-incopy-texts", false);
    }
    
    public boolean isCreateSubFolderForIncludedFiles() {
        return prefs.getAttrBoolean("subfolder-for-included-files", false);
    }

    public void setCreateSubFolderForIncludedFiles(boolean b) {
        prefs.setAttr("subfolder-for-included-files", b);
    }

    public boolean isReplaceFiles() {
        return prefs.getAttrBoolean("replace-files", false);
    }

    public boolean isCloseAtFinish() {
        return prefs.getAttrBoolean("close-at-finish", true);
    }

    public boolean isExportStorageID() {
        return prefs.getAttrBoolean("storage-id", false);
    }

    public ExportOPI getOPIReplaceMode() {
        // An absent attribute passes an empty string to ExportOPI.fromString.
        return ExportOPI.fromString(prefs.getAttr("opi-replace-mode", ""));
    }

    public boolean isCreateLinksFolder() {
        return false;
    }

    public boolean isHierarchical() {
        return prefs.getAttrBoolean("hierarchical", false);
    }

    public List<AssetTyping.AssetRelType> getHierarchicalRelTypes() {
        List<AssetTyping.AssetRelType> result = new ArrayList<AssetTyping.AssetRelType>();
        // Dotted path to the first entry; the loop then walks its siblings of the same name, and
        // entries without a "key" attribute are skipped.
        AXml xml = prefs.find("hierarchical-asset-rel-types.hierarchical-asset-rel-type");
        while (xml != null) {
            String key = xml.getAttr("key");
            if (key != null) result.add(AssetTyping.AssetRelType.dbValueOf(key));
            xml = xml.findNext("hierarchical-asset-rel-type");
        }
        return result;
    }

    public FileBase getExportFolder() throws Exception {
        // Returns null when no folder is configured, and also below when user.home is unset or the
        // directory cannot be created.
        String folderPath = prefs.getAttr("folder", null);
        if (folderPath == null) return null;

        // resolve ${user.home} or %{user.home}
        String sub = "${user.home}";
        // Only one placeholder form is substituted: if "${user.home}" occurs, "%{user.home}" is
        // not looked for. Example: "${user.home}/exports" with user.home "/home/u" becomes
        // "/home/u/exports".
        int i = folderPath.indexOf(sub);
        if (i == -1) {
            sub = "%{user.home}";
            i = folderPath.indexOf(sub);
        }
        if (i != -1) {
            String userHome = System.getProperty("user.home");
            if (userHome == null) return null;
            // Inside a file: URL the separators must be '/', so on platforms with another
            // separator the home path is rewritten before being inserted.
            if (folderPath.startsWith("file:") && !"/".equals(File.separator)) {
                userHome = userHome.replace(File.separatorChar, '/');
            }
            folderPath = folderPath.replace(sub, userHome);
        }

        // Plain paths are converted to a file: URL string because that is the form passed to
        // ClientFileFactory.getFile.
        if (!folderPath.startsWith("file:")) {
            folderPath = new FileURL(new File(folderPath)).toString();
        }
        FileBase folder = ClientFileFactory.getInstance().getFile(-1, folderPath, null);
        // A missing path, or one that is not a directory, is handed to mkdirs; if mkdirs fails,
        // null is returned.
        if (folder != null && (!folder.exists() || !folder.isDirectory())) {
            if (!folder.mkdirs()) {
                folder = null;
            }
        }

        return folder;
    }

}
