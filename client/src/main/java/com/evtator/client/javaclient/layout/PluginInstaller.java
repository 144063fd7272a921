/*
 * Checks, installs, updates and disables the evtator plugins of layout applications registered
 * through addApplication, and returns one InstallerResult for each action taken or needed.
 * checkPlugins drives the work. It indexes the plugin files under the "install" folder of the
 * working directory and asks a cached LayoutApplication of each type for each process's
 * PluginInstallInfo. It disposes those applications, then for each process moves unwanted plugins
 * into a disabled folder and compares each expected plugin against any installed copy by MD5
 * digest. Plugins are moved, deleted or copied only on macOS with a writable plugin directory;
 * elsewhere the result only reports what must be done by hand.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.framemaker.FrameMakerApplication;
import com.evtator.client.javaclient.layout.incopy.InCopyApplication;
import com.evtator.client.javaclient.layout.indesign.InDesignApplication;
import com.evtator.client.javaclient.layout.indesign.PluginInstallInfo;
import com.evtator.client.javaclient.layout.xpress.XPressApplication;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.AuthorizationFailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.FileUtil;
import com.evtator.support.io.FileBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PluginInstaller {

    private static final Logger logger = Logger.getLogger(PluginInstaller.class.getName());

    /**
     * Alternative file names for the evtator plugins, grouped by application version and platform;
     * the Windows names end in .pln or .apln, while the Mac names are bare or end in .framework,
     * .InDesignPlugin or .xnt.
     */
    public static final String[] CS1_WIN_XML_COMMANDS = { "evtator-XMLCommand-CS.pln", "evtator-XMLCommand-CS.apln",
            "XMLCommand-EvtaTor-CS.pln" };
    public static final String[] CS1_WIN_INCOPY_EXPORT = { "InCopyExport-EvtaTor.pln" };
    public static final String[] CS1_WIN_INCOPY_FILEACTIONS = { "InCopyFileActions-EvtaTor.pln" };

    public static final String[] CS1_MAC_XML_COMMANDS = { "evtator-XMLCommand-CS", "XMLCommand-EvtaTor" };
    public static final String[] CS1_MAC_INCOPY_EXPORT = { "InCopyExport-EvtaTor" };
    public static final String[] CS1_MAC_INCOPY_FILEACTIONS = { "InCopyFileActions-EvtaTor" };

    public static final String[] CS2_WIN_XML_COMMANDS = { "evtator-XMLCommand-CS2.pln", "evtator-XMLCommand-CS2.apln",
            "XMLCommand-EvtaTor-CS2.pln" };
    public static final String[] CS2_MAC_XML_COMMANDS = { "evtator-XMLCommand-CS2.framework",
            "XMLCommand-EvtaTor.framework" };

    public static final String[] CS3_WIN_XML_COMMANDS = { "evtator-XMLCommand-CS3.pln", "evtator-XMLCommand-CS3.apln",
            "XMLCommand-EvtaTor-CS3.pln" };
    public static final String[] CS3_MAC_XML_COMMANDS = { "evtator-XMLCommand-CS3.InDesignPlugin",
            "XMLCommand-EvtaTor.InDesignPlugin" };

    public static final String[] CS4_WIN_XML_COMMANDS = { "evtator-XMLCommand-CS4.pln", "evtator-XMLCommand-CS4.apln",
            "XMLCommand-EvtaTor-CS4.pln" };
    public static final String[] CS4_MAC_XML_COMMANDS = { "evtator-XMLCommand-CS4.InDesignPlugin",
            "XMLCommand-EvtaTor.InDesignPlugin" };

    public static final String[] CS5_WIN_XML_COMMANDS = { "evtator-XMLCommand-CS5.pln", "evtator-XMLCommand-CS5.apln",
            "evtator-XMLCommand-CS5-64Bit.pln", "evtator-XMLCommand-CS5-64Bit.apln" };
    public static final String[] CS5_MAC_XML_COMMANDS = { "evtator-XMLCommand-CS5.InDesignPlugin",
            "evtator-XMLCommand-CS5-64Bit.InDesignPlugin" };
    public static final String[] CS5_WIN_XML_COMMANDS_UI = { "evtator-XMLCommand-CS5-UI.pln",
            "evtator-XMLCommand-CS5-UI.apln", "evtator-XMLCommand-CS5-UI-64Bit.pln",
            "evtator-XMLCommand-CS5-UI-64Bit.apln" };
    public static final String[] CS5_MAC_XML_COMMANDS_UI = { "evtator-XMLCommand-CS5-UI.InDesignPlugin",
            "evtator-XMLCommand-CS5-UI-64Bit.InDesignPlugin" };

    public static final String[] CS5_5_WIN_XML_COMMANDS = { "evtator-XMLCommand-CS5.5.pln",
            "evtator-XMLCommand-CS5.5.apln",
            "evtator-XMLCommand-CS5.5-64Bit.pln", "evtator-XMLCommand-CS5.5-64Bit.apln" };
    public static final String[] CS5_5_MAC_XML_COMMANDS = { "evtator-XMLCommand-CS5.5.InDesignPlugin",
            "evtator-XMLCommand-CS5.5-64Bit.InDesignPlugin" };
    public static final String[] CS5_5_WIN_XML_COMMANDS_UI = { "evtator-XMLCommand-CS5.5-UI.pln",
            "evtator-XMLCommand-CS5.5-UI.apln",
            "evtator-XMLCommand-CS5.5-UI-64Bit.pln", "evtator-XMLCommand-CS5.5-UI-64Bit.apln" };
    public static final String[] CS5_5_MAC_XML_COMMANDS_UI = { "evtator-XMLCommand-CS5.5-UI.InDesignPlugin",
            "evtator-XMLCommand-CS5.5-UI-64Bit.InDesignPlugin" };

    public static final String[] CS2_SERVER_WIN_XML_COMMANDS = { "evtator-XMLCommand-Server-CS2.pln",
            "evtator-XMLCommand-Server-CS2.apln",
            "XMLCommand-EvtaTor-Server-CS2.pln" };
    public static final String[] CS2_SERVER_MAC_XML_COMMANDS = { "evtator-XMLCommand-Server-CS2.framework",
            "XMLCommand-EvtaTor-Server.framework" };

    public static final String[] CS3_SERVER_WIN_XML_COMMANDS = { "evtator-XMLCommand-Server-CS3.pln",
            "evtator-XMLCommand-Server-CS3.apln",
            "XMLCommand-EvtaTor-Server-CS3.pln" };
    public static final String[] CS3_SERVER_MAC_XML_COMMANDS = { "evtator-XMLCommand-Server-CS3.InDesignPlugin",
            "XMLCommand-EvtaTor-Server.InDesignPlugin" };

    public static final String[] CS4_SERVER_WIN_XML_COMMANDS = { "evtator-XMLCommand-Server-CS4.pln",
            "evtator-XMLCommand-Server-CS4.apln",
            "XMLCommand-EvtaTor-Server-CS4.pln" };
    public static final String[] CS4_SERVER_MAC_XML_COMMANDS = { "evtator-XMLCommand-Server-CS4.InDesignPlugin",
            "XMLCommand-EvtaTor-Server.InDesignPlugin" };

    /**
     * The CS5 and CS5.5 server arrays hold exactly the same names as the desktop CS5 and CS5.5
     * arrays, with no Server part in the names.
     */
    public static final String[] CS5_SERVER_WIN_XML_COMMANDS = { "evtator-XMLCommand-CS5.pln",
            "evtator-XMLCommand-CS5.apln",
            "evtator-XMLCommand-CS5-64Bit.pln", "evtator-XMLCommand-CS5-64Bit.apln" };
    public static final String[] CS5_SERVER_MAC_XML_COMMANDS = { "evtator-XMLCommand-CS5.InDesignPlugin",
            "evtator-XMLCommand-CS5-64Bit.InDesignPlugin" };

    public static final String[] CS5_5_SERVER_WIN_XML_COMMANDS = { "evtator-XMLCommand-CS5.5.pln",
            "evtator-XMLCommand-CS5.5.apln",
            "evtator-XMLCommand-CS5.5-64Bit.pln", "evtator-XMLCommand-CS5.5-64Bit.apln" };
    public static final String[] CS5_5_SERVER_MAC_XML_COMMANDS = { "evtator-XMLCommand-CS5.5.InDesignPlugin",
            "evtator-XMLCommand-CS5.5-64Bit.InDesignPlugin" };

    public static final String[] XPRESS4_MAC_XML_COMMANDS = { "XMLCommand" };
    public static final String[] XPRESS4_MAC_XML_CONVERTERS = { "XMLConverter" };

    public static final String[] XPRESS6_MAC_XML_COMMANDS = {"evtator-XMLCommand-XPress6.xnt", "XMLCommand6.xnt"};
    public static final String[] XPRESS6_MAC_XML_CONVERTERS = {"evtator-XMLConverter-XPress6.xnt", "XMLConverter6.xnt"};

    // to handle multiple installations of the same Application,
    // we only store the process IDs and instantiate an Application instance
    // only for checking the plugins at the very end (see checkPlugins())
    private final ArrayList<LayoutProcessId> processes = new ArrayList<>();
    /**
     * Install directory for each entry of processes, kept at the same index; checkPlugins pairs
     * processes.get(i), installDirs.get(i) and the i-th collected install info, so both lists must
     * only grow together through addApplication.
     */
    private final ArrayList<FileBase> installDirs = new ArrayList<>();
    /**
     * One LayoutApplication per application type, created lazily by getOrCreateLayoutApplication
     * and disposed at the end of the info-gathering step in checkPlugins; the capacity of 4
     * matches the four types the factory switch handles.
     */
    private final List<LayoutApplication> layoutApplications = new ArrayList<>(4);

    /**
     * Registers one installation; the same application type may be added several times with
     * different directories, and each pair is checked on its own. The asserts only act when
     * assertions are enabled, so otherwise a null is stored as is.
     */
    public void addApplication(LayoutProcessId processId, FileBase installDir) {
        assert processId != null;
        assert installDir != null;

        processes.add(processId);
        installDirs.add(installDir);
    }

    /**
     * Returns the cached LayoutApplication for the process's type, creating it on first use.
     * InDesign Server is mapped to INDESIGN before the lookup, so a server process and a desktop
     * InDesign process share one InDesignApplication, which is still asked for each process's
     * install info separately. Any type outside the four handled cases throws
     * IllegalStateException.
     */
    private LayoutApplication getOrCreateLayoutApplication(LayoutProcessId processId) {
        LayoutProcessId.Application type = processId.getApplicationType();
        if (type == LayoutProcessId.Application.INDESIGN_SERVER) {
            type = LayoutProcessId.Application.INDESIGN;
        }
        for (LayoutApplication app : layoutApplications) {
            if (app.getApplicationType() == type) {
                return app;
            }
        }
        LayoutApplication app;
        switch (type) {
        case INDESIGN:   app = InDesignApplication.createInstance(true); break;
        case INCOPY:     app = InCopyApplication.createInstance(); break;
        case XPRESS:     app = XPressApplication.createInstance(true); break;
        case FRAMEMAKER: app = FrameMakerApplication.createInstance(); break;
        default:         throw new IllegalStateException("Unsupported application type: " + type);
        }
        layoutApplications.add(app);
        return app;
    }

    /**
     * Returns an empty list when nothing was registered, without touching the file system or
     * creating any LayoutApplication.
     */
    public List<InstallerResult> checkPlugins() throws Exception, UserCancelledException, AuthorizationFailedException {
        if (processes.isEmpty()) {
            return Collections.emptyList();
        }
        // search the install folder in the working directory
        File homeDir = new File(System.getProperty("user.dir", "."));
        FileBase installDir = ClientFileFactory.getInstance().toFileBase(new File(homeDir, "install"));
        // pluginMap is null when the install folder is not a directory; installed plugins are then
        // still searched for, but none can be installed or updated, and missing ones are reported
        // as MUST_BE_INSTALLED.
        Map<String, FileBase> pluginMap = browseInstallFolder(installDir);

        if (logger.isLoggable(Level.INFO)) {
            if (pluginMap == null || pluginMap.isEmpty()) {
                logger.info("no plugins found in the install folder " + installDir);
            } else {
                logger.info("found " + pluginMap.size() + " plugins in the install folder " + installDir);
                for (FileBase file : pluginMap.values()) {
                    logger.info("--> " + file.getName() + " (" + file + ")");
                }
            }
        }

        List<InstallerResult> result = new ArrayList<>();

        // first collect the install info of all processes, the layout applications are disposed afterwards,
        // then check the plugins of each process
        ArrayList<PluginInstallInfo> applications = new ArrayList<>(processes.size());
        try {
            for (LayoutProcessId processId : processes) {
                PluginInstallInfo installInfo = getOrCreateLayoutApplication(processId).getPluginInstallInfo(processId);
                assert installInfo != null;
                applications.add(installInfo);
            }
        } finally {
            for (LayoutApplication layoutApp : layoutApplications) {
                layoutApp.dispose();
            }
        }

        // applications holds one entry per process in registration order, so index i selects the
        // matching process, directory and info. Disabling runs first, so when it is possible a
        // plugin named in disablePlugins has already been moved out before installed copies are
        // searched for.
        for (int i=0; i<applications.size(); i++) {
            PluginInstallInfo installInfo = applications.get(i);
            LayoutProcessId processId = processes.get(i);
            FileBase applicationDir = installDirs.get(i);

            disablePlugins(installInfo, processId, applicationDir, result);
            for (PluginInstallInfo.PluginAlternatives pluginAlt : installInfo.evtatorPlugins) {
                FileBase installPluginFile = null;
                // Each alternative name is looked up lowercased, matching the lowercased keys
                // built by browseInstallFolder; the first name present wins, and installPluginFile
                // stays null if none is present or the install folder is missing.
                if (pluginMap != null) {
                    for (String pluginName : pluginAlt.pluginNames) {
                        installPluginFile = pluginMap.get(pluginName.toLowerCase());
                        if (installPluginFile != null) {
                            break;
                        }
                    }
                }
                checkEvtatorPlugin(installInfo, processId, applicationDir, pluginAlt, installPluginFile, result);
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty map, when the folder is absent or not a directory; checkPlugins
     * handles both the same way, as nothing to install.
     */
    private Map<String, FileBase> browseInstallFolder(FileBase installDir) {
        if (!installDir.isDirectory()) {
            return null;
        }
        Map<String, FileBase> pluginMap = new HashMap<>();
        browseInstallFolder(installDir, pluginMap);
        return pluginMap;
    }

    /**
     * Walks the folder tree depth first, skipping hidden entries. A recognised plugin is stored
     * whole and not descended into, so a bundle directory such as a .framework or .InDesignPlugin
     * counts as one plugin. Keys are lowercased file names, so two plugins with the same name in
     * different subfolders collide and the one visited last is kept.
     */
    private void browseInstallFolder(FileBase dir, Map<String, FileBase> pluginMap) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // The cast relies on a FileBase listing its children as FileBase instances; any
                // other File type would throw ClassCastException here.
                FileBase file = (FileBase)f;
                if (!file.isHidden()) {
                    if (isPlugin(file)) {
                        pluginMap.put(file.getName().toLowerCase(), file);
                    } else if (file.isDirectory()) {
                        browseInstallFolder(file, pluginMap);
                    }
                }
            }
        }
    }

    /**
     * Besides the fixed names, only files with a plugin extension and one of the two evtator name
     * prefixes count as plugins.
     */
    private boolean isPlugin(FileBase file) {
        // known plugin names are always accepted
        String fileName = file.getName();
        // The fixed names are matched in full, extension included, ignoring case; they are
        // accepted even without the evtator-xmlcommand- or xmlcommand-evtator- prefix, as with the
        // InCopy plugins.
        if ("evtator-XMLCommand-CS".equalsIgnoreCase(fileName) || "XMLCommand-EvtaTor".equalsIgnoreCase(fileName) ||
                "XMLCommand-EvtaTor.framework".equalsIgnoreCase(fileName) || "XMLCommand-EvtaTor.InDesignPlugin".equalsIgnoreCase(fileName) ||
                "InCopyExport-EvtaTor.apln".equalsIgnoreCase(fileName) || "InCopyExport-EvtaTor.pln".equalsIgnoreCase(fileName) ||
                "InCopyExport-EvtaTor".equalsIgnoreCase(fileName) ||
                "InCopyFileActions-EvtaTor.apln".equalsIgnoreCase(fileName) || "InCopyFileActions-EvtaTor.pln".equalsIgnoreCase(fileName) ||
                "InCopyFileActions-EvtaTor".equalsIgnoreCase(fileName)) {
            return true;
        }
        // The extension is compared with its leading dot: for "evtator-XMLCommand-CS5.pln" ext is
        // ".pln" and the lowercased name starts with "evtator-xmlcommand-", so the file counts,
        // while "Other.pln" has a plugin extension but no prefix and is rejected.
        String ext = file.getFileExtension();
        if (".pln".equalsIgnoreCase(ext) || ".apln".equalsIgnoreCase(ext) || ".framework".equalsIgnoreCase(ext) || ".InDesignPlugin".equalsIgnoreCase(ext)) {
            fileName = fileName.toLowerCase();
            return fileName.startsWith("evtator-xmlcommand-") || fileName.startsWith("xmlcommand-evtator-");
        }
        return false;
    }

    /**
     * Decides whether files in pluginDir may be changed automatically: only on macOS and only for
     * an existing directory. An existing directory that cannot be written does not yield false;
     * the failed write probe is thrown as an Exception, which aborts the current check.
     * Authorization failures pass through unwrapped, keeping their own type for callers of
     * checkPlugins.
     */
    private boolean isAutoInstallAllowed(FileBase pluginDir) throws Exception, AuthorizationFailedException {
        // automatic installation is only Mac specific
        if (!AppEnvironment.isMacintosh()) {
            return false;
        }
        if (!pluginDir.exists()) {
            return false;
        }
        // check write access by creating and deleting a dummy file
        try {
            // If an entry named "__dummy__" already exists in the directory, it is touched and
            // then deleted by this probe.
            FileBase dummyFile = pluginDir.getChildFile("__dummy__");
            FileUtil.touchFilePrivileged(dummyFile);
            FileUtil.deleteFileOrDirectoryPrivileged(dummyFile);
            return true;
        } catch (AuthorizationFailedException e) {  // has to be before Exception
            throw e;
        } catch (Exception e) {
            throw new Exception("Cannot write into plugin directory " + pluginDir + ". Automatic install not possible.", e);
        }
    }

    /**
     * Starts the disabling step for one process. It resolves the plugins and disabled directories
     * below applicationDir, then walks the plugins directory. Nothing is done when the install
     * info names no plugins to disable, and a missing plugins directory only logs a warning.
     */
    private void disablePlugins(PluginInstallInfo installInfo, LayoutProcessId processId, FileBase applicationDir,
            Collection<InstallerResult> result) throws Exception {

        if (installInfo.disablePlugins.isEmpty()) {
            return;
        }
        logger.info("searching for " + processId.getName() + " plugins to disable: " + installInfo.disablePlugins);

        assert installInfo.evtatorPluginDirRelPath != null : "evtatorPluginDirRelPath not set";  //not-yet-i18n
        assert installInfo.pluginsDisabledDirRelPath != null : "pluginsDisabledDirRelPath not set";  //not-yet-i18n

        // disabledDir is only resolved here; its folders are created by moveIntoDisabledDir, and
        // only when a plugin is actually moved.
        FileBase disabledDir = concatFile(applicationDir, installInfo.pluginsDisabledDirRelPath);

        FileBase pluginsDir = concatFile(applicationDir, installInfo.pluginsDirRelPath);
        if (!pluginsDir.isDirectory()) {
            logger.warning("plugin directory of " + processId.getName() + " does not exist: " + pluginsDir);  //not-yet-i18n
            return;
        }

        disablePlugins(installInfo, processId, pluginsDir, "", disabledDir, result);
    }

    /**
     * Recursive walk over dir, where relPath is the path of dir below the plugins directory ("" at
     * the top), used to rebuild the same layout inside disabledDir. An entry whose name without
     * extension matches a disablePlugins entry is reported as MUST_BE_DISABLED, or moved and
     * reported as WAS_DISABLED. A matched directory is not searched further.
     */
    private void disablePlugins(PluginInstallInfo installInfo, LayoutProcessId processId, FileBase dir, String relPath,
            FileBase disabledDir, Collection<InstallerResult> result) throws Exception, AuthorizationFailedException {

        File[] files = dir.listFiles();
        for (File f : files) {
            FileBase file = (FileBase)f;

            String filename = f.getName();
            // Only the last extension is cut, and only when the dot is not the first character:
            // "Foo.pln" gives "Foo", "Foo.x.pln" gives "Foo.x", and ".Foo" stays ".Foo".
            int dotIndex = filename.lastIndexOf('.');
            if (dotIndex > 0) {
                filename = filename.substring(0, dotIndex);
            }

            if (findIgnoreCase(installInfo.disablePlugins, filename)) {
                // Write access is probed on the directory holding the match, not on the plugins
                // root, so it is rechecked for each match and can differ between subfolders.
                if (!isAutoInstallAllowed(dir)) {
                    result.add(new InstallerResult(processId, file, PluginStatus.MUST_BE_DISABLED));
                } else {
                    result.add(new InstallerResult(processId, file, PluginStatus.WAS_DISABLED));
                    moveIntoDisabledDir(installInfo, file, relPath, disabledDir);
                }
            } else if (file.isDirectory()) {
                // Example: a top-level folder "Filters" gives "Filters", and a folder "Old" inside
                // it gives "Filters/Old"; concatFile later splits this on "/" below disabledDir.
                String newRelPath = relPath.length() == 0 ? file.getName() : relPath + "/" + file.getName();
                disablePlugins(installInfo, processId, file, newRelPath, disabledDir, result);
            }
        }
    }

    /**
     * Linear membership test ignoring case; s must not be null, while null entries in the
     * collection simply never match.
     */
    private boolean findIgnoreCase(Collection<String> collection, String s) {
        for (String entry : collection) {
            if (s.equalsIgnoreCase(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty path returns parentDir itself. A trailing "/" is dropped, and StringTokenizer skips
     * empty segments. For example, "Plug-Ins//evtator/" resolves to parentDir/Plug-Ins/evtator.
     */
    private FileBase concatFile(FileBase parentDir, String relPath) {
        if (relPath.length() == 0) {
            return parentDir;
        }
        FileBase file = parentDir;
        String filename;
        if (relPath.endsWith("/")) {
            relPath = relPath.substring(0, relPath.length()-1);
        }
        StringTokenizer tokenizer = new StringTokenizer(relPath, "/");
        while (tokenizer.hasMoreTokens()) {
            filename = tokenizer.nextToken();
            file = file.getChildFile(filename);
        }
        return file;
    }

    /**
     * Moves one plugin file or bundle to disabledDir/relPath/name, first creating the missing
     * folders with privileges. The target name is passed through FileUtil.getUniqueFile before the
     * move. Failures other than authorization are rethrown as an Exception naming the plugin path,
     * which aborts the rest of checkPlugins.
     */
    private void moveIntoDisabledDir(PluginInstallInfo installInfo, FileBase pluginFile, String relPath,
            FileBase disabledDir) throws Exception, AuthorizationFailedException {

        try {
            logger.info("disable plugin: " + pluginFile.getName());

            FileBase destFile = concatFile(disabledDir, relPath);
            FileUtil.makeDirectoriesPrivileged(destFile);
            destFile = FileUtil.getUniqueFile(destFile.getChildFile(pluginFile.getName()), Integer.MAX_VALUE);
            logger.info("moving: " + pluginFile + " --> " + destFile);
            FileUtil.moveFileOrDirectoryPrivileged(pluginFile, destFile);

        } catch (AuthorizationFailedException e) {  // has to be before Exception
            throw e;
        } catch (Exception e) {
            throw new Exception("Cannot disable plugin " + pluginFile + ": " + e.getMessage(), e);  //not-yet-i18n
        }
    }

    /**
     * Creates a directory chain with the privileged helper on macOS and with plain makeDirs on
     * other platforms.
     */
    private void makeDirs(FileBase dir) throws Exception {
        if (AppEnvironment.isMacintosh()) {
            FileUtil.makeDirectoriesPrivileged(dir);
        } else {
            dir.makeDirs();
        }
    }

    /**
     * Handles one expected plugin of one process. An installed copy with no counterpart in the
     * install folder, or with the same MD5 digest as the install copy, ends the method without
     * adding a result. Otherwise it reports or performs an install or update, as
     * isAutoInstallAllowed decides. For example, an outdated copy on Windows gives MUST_BE_UPDATED
     * with the installed path, and a missing plugin on macOS with a writable directory gives
     * WAS_INSTALLED plus a copy.
     */
    private void checkEvtatorPlugin(PluginInstallInfo installInfo, LayoutProcessId processId, FileBase applicationDir,
            PluginInstallInfo.PluginAlternatives pluginAlt, FileBase installPluginFile, List<InstallerResult> result)
            throws Exception, AuthorizationFailedException {

        try {
            FileBase pluginsDir = concatFile(applicationDir, installInfo.pluginsDirRelPath);

            // check if plugin is already installed
            FileBase installedPlugin = null;
            if (pluginsDir.isDirectory()) {
                for (String pluginName : pluginAlt.pluginNames) {
                    // Alternatives are tried in order and the first hit stops the search; since
                    // the extension is stripped, "evtator-XMLCommand-CS5.pln" also finds an
                    // installed "evtator-XMLCommand-CS5.apln".
                    String pluginNameNoExt = pluginName.toLowerCase();
                    int dotIndex = pluginNameNoExt.lastIndexOf('.');
                    if (dotIndex > 0) {
                        pluginNameNoExt = pluginNameNoExt.substring(0, dotIndex);
                    }
                    installedPlugin = findPlugin(pluginsDir, pluginNameNoExt, installInfo.isSubDirAllowed);
                    if (installedPlugin != null) {
                        break;  // found a plugin
                    }
                }
                if (installedPlugin != null) {  // plugin already installed?
                    if (installPluginFile == null) {
                        return;  // cannot install plugin, because it was not found in the "install" folder
                    }
                    // check if installed plugin version is up to date
                    // (compare MD5 digest of the installed plugin and the plugin in the install folder)
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    byte[] digest1 = computeDigest(messageDigest, installPluginFile);
                    byte[] digest2 = computeDigest(messageDigest, installedPlugin);
                    if (isEqualByteArray(digest1, digest2)) {
                        logger.info("plugin '" + installedPlugin.getName() + "' is already installed and up-to-date");  //not-yet-i18n
                        return;  // digests are the same, no need to update the plugin
                    }
                    // if not, we must install the latest version
                    logger.info("plugin '" + installPluginFile.getName() + "' is already installed, but must be updated");  //not-yet-i18n
                }
            }
            if (installPluginFile != null) {
                // A failed creation is only logged; isAutoInstallAllowed then sees a missing
                // directory and returns false, so the plugin is reported as MUST_BE_INSTALLED.
                if (!pluginsDir.exists()) {
                    try {
                        // plugin dir not found -> create it (creation will fail if user has no permissions to write in the installation directory)
                        makeDirs(pluginsDir);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Cannot create plugin directory: " + pluginsDir, e);
                    }
                }
            }
            boolean isAutoInstallPossible = installPluginFile != null && isAutoInstallAllowed(pluginsDir);

            // Without an install copy the reported name comes from pluginAlt.getName(); with one,
            // the new file takes the install copy's name, which may differ from the name of the
            // plugin it replaces.
            String pluginName = installPluginFile != null ? installPluginFile.getName() : pluginAlt.getName();
            FileBase destFile = pluginsDir;
            // The "evtator" subfolder is only created when the copy will actually happen.
            // Otherwise it only forms the reported target path.
            if (installInfo.isSubDirAllowed) {
                destFile = destFile.getChildFile("evtator");
                if (isAutoInstallPossible) {
                    FileUtil.makeDirectoriesPrivileged(destFile);
                }
            }
            destFile = destFile.getChildFile(pluginName);

            // MUST_BE_UPDATED points at the existing plugin, while every other status here points
            // at the destination path.
            if (!isAutoInstallPossible) {
                if (installedPlugin != null) {
                    result.add(new InstallerResult(processId, installedPlugin, PluginStatus.MUST_BE_UPDATED));
                } else {
                    result.add(new InstallerResult(processId, destFile, PluginStatus.MUST_BE_INSTALLED));
                }
            } else {
                // update/install plugin
                if (installedPlugin != null) {
                    // The result is recorded before the delete and copy run. The old plugin is
                    // deleted where it was found, which may lie outside the "evtator" subfolder
                    // that receives the new copy.
                    result.add(new InstallerResult(processId, destFile, PluginStatus.WAS_UPDATED));
                } else {
                    result.add(new InstallerResult(processId, destFile, PluginStatus.WAS_INSTALLED));
                }

                // remove old plugin
                if (installedPlugin != null) {
                    logger.info("deleting old plugin " + installedPlugin);
                    FileUtil.deleteFileOrDirectoryPrivileged(installedPlugin);
                }

                // copy new plugin into plugins directory
                logger.info("installing plugin '" + pluginName + "'" + " --> " + destFile);  //not-yet-i18n
                assert installPluginFile != null;
                FileUtil.copyFileOrDirectoryPrivileged(installPluginFile, destFile);
            }

        } catch (AuthorizationFailedException e) {  // has to be before Exception
            throw e;
        } catch (Exception e) {
            // Failures other than authorization are logged with the plugin name and rethrown
            // unchanged, which ends checkPlugins for all remaining plugins and processes.
            logger.log(Level.SEVERE, "Cannot install plugin " + pluginAlt.getName() + ": " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Hashes a file or a whole directory tree into messageDigest and returns the digest, reusing
     * one 4096-byte buffer throughout the recursion.
     */
    private byte[] computeDigest(MessageDigest messageDigest, FileBase pluginFile) throws IOException {
        byte[] buf = new byte[4096];
        computeDigestInternal(messageDigest, pluginFile, buf);
        return messageDigest.digest();
    }

    private void computeDigestInternal(MessageDigest messageDigest, FileBase pluginFile, byte[] buf) throws IOException {
        // For a directory, the contents of all files below it are fed in listFiles order; file and
        // folder names are not hashed, so only file contents and their visiting order affect the
        // digest.
        if (pluginFile.isDirectory()) {
            File[] files = pluginFile.listFiles();
            for (File file : files) {
                computeDigestInternal(messageDigest, (FileBase)file, buf);
            }
        } else {
            InputStream in = new BufferedInputStream(new FileInputStream(pluginFile));
            int n;
            while ((n=in.read(buf)) != -1) {
                messageDigest.update(buf, 0, n);
            }
            in.close();
        }
    }

    /**
     * Compares two digests element by element; arrays of different length are unequal, and both
     * must be non-null.
     */
    private boolean isEqualByteArray(byte[] digest1, byte[] digest2) {
        if (digest1.length != digest2.length) {
            return false;
        }
        for (int i=0; i<digest1.length; i++) {
            if (digest1[i] != digest2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Depth-first search for an entry whose name minus its last extension equals filenameNoExt,
     * ignoring case; it returns the first hit in listFiles order, or null. With recursive set it
     * descends into subfolders but not into bundle directories, so files inside an installed
     * plugin bundle are never matched themselves.
     */
    private FileBase findPlugin(FileBase dir, String filenameNoExt, boolean recursive) {
        File[] files = dir.listFiles();
        for (File f : files) {
            FileBase file = (FileBase)f;
            String filename = f.getName();
            int dotIndex = filename.lastIndexOf('.');
            if (dotIndex > 0) {
                filename = filename.substring(0, dotIndex);
            }
            if (filenameNoExt.equalsIgnoreCase(filename)) {
                return file;
            } else if (recursive && file.isDirectory() && !isApplicationBundleDir(file)) {
                FileBase result = findPlugin(file, filenameNoExt, true);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /** Application and plugin bundle directories are not searched recursively for evtator plugins. */
    private boolean isApplicationBundleDir(FileBase file) {
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex <= 0) {
            return false;
        }
        String extension = fileName.substring(dotIndex + 1);
        // Example: "Foo.InDesignPlugin" and "Tool.APP" count as bundles, while ".app" and
        // "Plug-Ins" have no usable extension and are searched.
        return "InDesignPlugin".equalsIgnoreCase(extension) ||
               "plugin".equalsIgnoreCase(extension) ||
               "app".equalsIgnoreCase(extension) ||
               "framework".equalsIgnoreCase(extension) ||
               "xnt".equalsIgnoreCase(extension);
    }

    // inner classes

    public enum PluginStatus {
        /**
         * MUST_ statuses mean the change was left to the user because automatic changes were not
         * possible; WAS_ statuses are recorded when the installer makes the change itself.
         */
        MUST_BE_INSTALLED,
        MUST_BE_UPDATED,
        MUST_BE_DISABLED,
        WAS_INSTALLED,
        WAS_UPDATED,
        WAS_DISABLED;

        /**
         * Maps each status to a localized text through its session key; the default branch returns
         * the constant name and is reached by none of the current constants.
         */
        public String toDialog(ApplicationSession appSession) {
            switch (this) {
            case MUST_BE_DISABLED: return appSession.getLocalizedString("plugin-installer-status-must-be-disabled");
            case MUST_BE_INSTALLED: return appSession.getLocalizedString("plugin-installer-status-must-be-installed");
            case MUST_BE_UPDATED: return appSession.getLocalizedString("plugin-installer-status-must-be-updated");
            case WAS_DISABLED: return appSession.getLocalizedString("plugin-installer-status-was-disabled");
            case WAS_INSTALLED: return appSession.getLocalizedString("plugin-installer-status-was-installed");
            case WAS_UPDATED: return appSession.getLocalizedString("plugin-installer-status-was-updated");
            default: return toString();
            }
        }
    }

    /**
     * One entry of the report returned by checkPlugins, giving the process, the plugin path and
     * the status; applicationName is read from processId once, at construction.
     */
    public static final class InstallerResult {

        public final LayoutProcessId processId;
        public final String applicationName;
        public final File pluginFilePath;
        public final PluginStatus status;

        InstallerResult(LayoutProcessId processId, File pluginFilePath, PluginStatus status) {
            this.processId = processId;
            this.applicationName = processId.getName();
            this.pluginFilePath = pluginFilePath;
            this.status = status;
        }

        /**
         * toString uses the enum constant name and toDialog the localized status text; both then
         * append the application name, the plugin file name and its full path in brackets.
         */
        @Override
        public String toString() {
            return status + ": " + processId.getName() + ": " + pluginFilePath.getName() + " [" + pluginFilePath + "]";
        }

        public String toDialog(ApplicationSession appSession) {
            return status.toDialog(appSession) + ": " + processId.getName() + ": " + pluginFilePath.getName() + " [" + pluginFilePath + "]";
        }
    }
}
