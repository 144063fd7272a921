package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.indesign.PluginInstallInfo;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.generated.IndesignVersionBase;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a base class for all Adobe products (InDesign, InDesign Server, InCopy) in order to manage the differences
 * between the Adobe products.
 */
public abstract class AdobeVersionHandler
{
    private static final Logger logger = Logger.getLogger(AdobeVersionHandler.class.getName());

    /**
     * Get the client application for this Adobe association.
     *
     * @return the client application type.
     */
    public abstract LayoutProcessId.Application getClientApplication();

    /**
     * Get the name of the client application node for this Adobe association.
     *
     * @return the client application node name.
     */
    public abstract String getClientApplicationNodeName();

    /**
     * Get the name of the server application node for this Adobe association.
     *
     * @return the server application node name.
     */
    public abstract String getServerApplicationNodeName();

    /**
     * Get all Windows layout processes.
     *
     * @return a list with all Windows layout processes.
     */
    public abstract List<LayoutProcessId> getAllLayoutProcessesForWin();

    /**
     * Get the list of MacOS client layout processes from the CORPUS server record.
     *
     * @return a list with all MacOS client layout processes.
     */
    public List<LayoutProcessId> getClientLayoutProcessesForMac()
    {
        // true selects the mac child of each application node.
        return this.getClientLayoutProcesses(true);
    }

    /**
     * Get the list of Windows client layout processes from the CORPUS server record.
     *
     * @return a list with all Windows client layout processes.
     */
    public List<LayoutProcessId> getClientLayoutProcessesForWin()
    {
        // false selects the windows child of each application node.
        return this.getClientLayoutProcesses(false);
    }

    /**
     * Get the prog ids of all Windows layout processes.
     *
     * @return a set with the prog ids.
     */
    public Set<String> getAllProgIds()
    {
        Set<String> result = new HashSet<String>();

        List<LayoutProcessId> winProcesses = this.getAllLayoutProcessesForWin();
        // Processes without a prog id are left out; the set also removes duplicates that arise
        // because one id yields a process per app version.
        for (LayoutProcessId winProcesse : winProcesses)
        {
            String progId = winProcesse.getProgId();
            if (progId != null)
            {
                result.add(progId);
            }
        }

        return result;
    }

    /**
     * Get the InDesign or InCopy client process that matches with the given app version information. Exact matching is
     * best, then major version.minor, then major version. If there is no match, null is returned.
     *
     * @param appVersion
     *            the application's versions for which the InDesign or InCopy process is searched for
     * @return the InDesign or InCopy client process for the given application version, null if not found
     */
    public String getClientProcessIdString(VersionNumber appVersion)
    {
        // Matching prefers exact, then major.minor, then major only; the first record wins among
        // equal matches.
        LayoutProcessId layoutProcess = this.getBestClientLayoutProcess(appVersion);
        if (layoutProcess != null)
        {
            return layoutProcess.getId();
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the InDesign or InCopy client process's name that matches with the given app version information. Exact
     * matching is best, then major version.minor, then major version. If there is no match, null is returned.
     *
     * @param appVersion
     *            the application's versions for which the InDesign or InCopy process is searched for
     * @return the InDesign or InCopy client process's name for the given application version, null if not found
     */
    public String getClientProcessName(VersionNumber appVersion)
    {
        LayoutProcessId layoutProcess = this.getBestClientLayoutProcess(appVersion);
        if (layoutProcess != null)
        {
            return layoutProcess.getName();
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the InDesign client process id for windows for the given InDesign version. Exact matching is best, then major
     * version.minor, then major version. If there is no match, null is returned.
     *
     * @param appVersion
     *            the InDesign or InCopy version for which the InDesign or InCopy process is searched for
     * @return the InDesign or InCopy client process for the given application version, null if not found
     */
    public String getClientProgId(VersionNumber appVersion)
    {
        LayoutProcessId layoutProcess = this.getBestClientLayoutProcess(appVersion);
        if (layoutProcess != null)
        {
            return layoutProcess.getProgId();
        }
        else
        {
            return null;
        }
    }

    /**
     * Get plugin installation information from CORPUS server for the given MacOS layout process.
     *
     * @param layoutProcessIdString
     *            the layout process for which the plugin installation information has to be retrieved
     * @return the plugins installation information, null if there is no information found
     */
    public PluginInstallInfo getPluginInstallInfoForMac(String layoutProcessIdString)
    {
        // true reads plugins from the mac child of the matching application node.
        return getPluginInstallInfo(layoutProcessIdString, true);
    }

    /**
     * Get plugin installation information from CORPUS server for the given Windows layout process.
     *
     * @param layoutProcessIdString
     *            the layout process for which the plugin installation information has to be retrieved
     * @return the plugins installation information, null if there is no information found
     */
    public PluginInstallInfo getPluginInstallInfoForWin(String layoutProcessIdString)
    {
        // false reads plugins from the windows child of the matching application node.
        return getPluginInstallInfo(layoutProcessIdString, false);
    }

    /**
     * Get all application versions that are compatible to the application with the given id string.
     *
     * @param layoutProcessIdString
     *            the app id string identifying the application whose application versions are searched
     * @return a list with compatible application versions
     */
    public List<VersionNumber> getCompatibleAppVersions(String layoutProcessIdString)
    {
        // Check InDesign and InDesign Server node
        List<VersionNumber> compatibleAppVersions = new ArrayList<VersionNumber>();

        Iterable<IndesignVersionBase> versionRecords = getIndesignVersionRecords();
        for (IndesignVersionBase versionRecord : versionRecords)
        {
            AXml applicationsXml = versionRecord.getApplications();
            // Searches every child of the applications node, so an id_string from any application
            // type (client or server) can match.
            Iterable<AXml> applicationXmls = applicationsXml.findAll();
            for (AXml applicationXml : applicationXmls)
            {
                String id = applicationXml.getAttr("id_string");
                // TypeConversion.equals is used so a null id or null argument is compared without
                // throwing.
                if (TypeConversion.equals(id, layoutProcessIdString))
                {
                    AXml appVersionsXml = versionRecord.getAppVersions();
                    Iterable<AXml> appVersionXmls = appVersionsXml.findAll("app_version");
                    for (AXml appVersionXml : appVersionXmls)
                    {
                        String appVer = appVersionXml.getAttr("version");
                        // app_version entries without a version attribute are skipped rather than
                        // parsed.
                        if (appVer != null)
                        {
                            VersionNumber appVersion = new VersionNumber(appVer);
                            compatibleAppVersions.add(appVersion);
                        }
                    }
                    // The versions of the first record containing a matching id are returned;
                    // later records with the same id are not merged in.
                    return compatibleAppVersions;
                }
            }
        }
        return compatibleAppVersions;
    }

    /**
     * Check if the given layout process is compatible to the given app version.
     * <p>
     * Note that for InDesign client and InDesign server the minor version is relevant for checking compatibility.
     *
     * @param layoutProcessIdString
     *            the id string of the layout process whose compatible versions are determined
     * @param appVersion
     *            the software version to check with the compatible indesign and indesign_server versions
     * @return true if the software version's major and minor version is part of the compatible versions, false
     *         otherwise
     */
    public boolean isLayoutProcessCompatibleToVersion(String layoutProcessIdString, VersionNumber appVersion)
    {
        List<VersionNumber> compatibleAppVersions = this.getCompatibleAppVersions(layoutProcessIdString);
        for (VersionNumber compAppVersion : compatibleAppVersions)
        {
            // subMinor is ignored: 12.1.0 is compatible with a listed 12.1.5, while 12.2 is not.
            if (compAppVersion.major == appVersion.major && compAppVersion.minor == appVersion.minor)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the node in the config file corresponding to the given edition and major minor version.
     *
     * @param edition
     *            the edition of the indesign_version record, records without edition count as "standard"
     * @param appVersion
     *            the application version whose major and minor version is searched
     * @param isServer
     *            defines whether the client=false or server=true node is searched
     * @return the indesign or indesign_server node corresponding to the given arguments, null if no matching node is
     *         found
     */
    private AXml getApplicationNode(String edition, VersionNumber appVersion, boolean isServer)
    {
        AXml applicationNode = null;
        // Determine node type according to the application type //
        String nodeName = isServer ? this.getServerApplicationNodeName() : this.getClientApplicationNodeName();
        Iterable<IndesignVersionBase> versionRecords = getIndesignVersionRecords();
        for (IndesignVersionBase versionRecord : versionRecords)
        {
            String edition1 = versionRecord.getEdition();
            if (edition1 == null)
            {
                edition1 = "standard";
            }
            // Records with no edition count as "standard", so callers passing "standard" also
            // match records that omit the edition.
            if (edition.equals(edition1))
            {
                AXml appVersionsXml = versionRecord.getAppVersions();
                Iterable<AXml> appVersionXmls = appVersionsXml.findAll("app_version");
                for (AXml appVersionXml : appVersionXmls)
                {
                    // Unlike the other loops, a missing version attribute is not skipped here and
                    // is passed straight to VersionNumber.
                    VersionNumber ver = new VersionNumber(appVersionXml.getAttr("version"));
                    if (appVersion.major != ver.major)
                    {
                        // Breaks on the first app_version whose major differs, so later entries of
                        // the same record are never examined; a record listing 11.0 before 12.2
                        // never matches 12.2.
                        break;
                    }
                    else if (appVersion.minor == ver.minor)
                    {
                        // Returns the first record whose edition matches and that lists the same
                        // major.minor, regardless of subMinor; later records are ignored even if
                        // they match as well.
                        applicationNode = versionRecord.getApplications().find(nodeName);
                        return applicationNode;
                    }
                }
            }
        }
        return applicationNode;
    }

    /**
     * Get the minimum interface version for a host app configuration of the given app version.
     *
     * @param appVersion
     *            the application version whose configuration is searched
     * @param isServer
     *            defines whether the indesign=false or indesign_server=true node is searched in the config file
     * @return the minimum interface version, VersionNumber.UNKNOWN if no configuration or platform was found
     */
    public VersionNumber getMinInterfaceVersion(VersionNumber appVersion, boolean isServer)
    {
        // Find the corresponding application node //
        AXml applicationNode = getApplicationNode("standard", appVersion, isServer);
        // Default value when a corresponding config file is not found //
        if (applicationNode == null)
        {
            // UNKNOWN rather than null, so callers can compare versions without a null check.
            return VersionNumber.UNKNOWN;
        }
        // Find the platform node, defined in terms of AppEnvironment //
        String platform = AppEnvironment.isWindows() ? "windows" : "mac";
        AXml platformNode = applicationNode.find(platform);
        if (platformNode == null)
        {
            return VersionNumber.UNKNOWN;
        }
        // Get the minimum interface version //
        return new VersionNumber(platformNode.get("plugins@min_version"));
    }

    /**
     * Get the list of layout processes from the CORPUS server record. This method is called for the generation of both
     * client and server layout processes.
     *
     * @return a list with all layout processes for the given application node.
     */
    protected List<LayoutProcessId> getLayoutProcesses(boolean isMac, LayoutProcessId.Application application,
        String applicationNodeName)
    {
        List<LayoutProcessId> layoutProcesses = new ArrayList<LayoutProcessId>();

        Iterable<IndesignVersionBase> versionRecords = getIndesignVersionRecords();
        for (IndesignVersionBase versionRecord : versionRecords)
        {
            AXml applicationsXml = versionRecord.getApplications();
            AXml appVersionsXml = versionRecord.getAppVersions();
            Iterable<AXml> applicationXmls = applicationsXml.findAll(applicationNodeName);

            for (AXml applicationXml : applicationXmls)
            {
                String id = applicationXml.getAttr("id_string");
                // Application nodes without an id_string are dropped, as they cannot be addressed
                // later.
                if (id == null)
                {
                    continue;
                }
                String name = applicationXml.getAttr("name");

                // MacOS specific information
                String bundleId = null;
                String shortVersionPrefix = null;

                // Windows specific information
                String progIdVersion = null;

                // Nodes lacking the requested platform child are skipped, so a process appears
                // only for platforms its record configures.
                if (isMac)
                {
                    AXml macNode = applicationXml.find("mac");
                    if (macNode == null)
                    {
                        continue;
                    }

                    bundleId = macNode.getAttr("bundle_identifier");
                    shortVersionPrefix = macNode.getAttr("short_version_prefix");
                }
                else
                {
                    AXml windowsNode = applicationXml.find("windows");
                    if (windowsNode == null)
                    {
                        continue;
                    }

                    progIdVersion = windowsNode.getAttr("prog_id_version");
                }

                // One process is produced per app_version of the record, so a record listing three
                // versions yields three entries with the same id.
                Iterable<AXml> appVersionXmls = appVersionsXml.findAll("app_version");
                for (AXml appVersionXml : appVersionXmls)
                {
                    String appVer = appVersionXml.getAttr("version");
                    if (appVer == null)
                    {
                        continue;
                    }

                    VersionNumber appVersion = new VersionNumber(appVer);
                    int majorVersion = appVersion.major;
                    // The computed prefix always replaces the short_version_prefix read from the
                    // mac node, so that attribute never reaches createForMac; e.g. version
                    // "12.3.1" gives "12.3.".
                    shortVersionPrefix = appVersion.major + "." + appVersion.minor + ".";

                    LayoutProcessId layoutProcess;
                    if (isMac)
                    {
                        layoutProcess = LayoutProcessId.createForMac(id, name, application, majorVersion, bundleId,
                            shortVersionPrefix, appVersion);
                    }
                    else
                    {
                        layoutProcess = LayoutProcessId.createForWindows(id, name, application, majorVersion,
                            progIdVersion, appVersion);
                    }
                    layoutProcesses.add(layoutProcess);
                }
            }
        }

        return layoutProcesses;
    }

    /**
     * Get plugin installation information from CORPUS server for the given layout process.
     *
     * @param layoutProcessId
     *            the layout process for which the plugin installation information has to be retrieved
     * @param isMac
     *            set to true if MacOS information should be returned, set to false for Windows information
     * @return the plugins installation information, null if there is no information found
     */
    private PluginInstallInfo getPluginInstallInfo(String layoutProcessId, boolean isMac)
    {
        List<PluginInstallInfo.PluginAlternatives> pluginsToAdd = new ArrayList<PluginInstallInfo.PluginAlternatives>();
        List<String> pluginsToRemove = new ArrayList<String>();

        String pluginsDirRelPath = "Plug-Ins";
        String evtatorPluginDirRelPath = "evtator";
        // Yields "Plug-Ins-Disabled", the sibling directory passed alongside the plug-ins
        // directory.
        String pluginsDisabledDirRelPath = pluginsDirRelPath + "-Disabled";

        Iterable<IndesignVersionBase> versionRecords = getIndesignVersionRecords();
        for (IndesignVersionBase versionRecord : versionRecords)
        {
            AXml applicationsXml = versionRecord.getApplications();
            Iterable<AXml> applicationXmls = applicationsXml.findAll();
            for (AXml applicationXml : applicationXmls)
            {
                String id = applicationXml.getAttr("id_string");

                // The first application node with this id decides the result, even if its plugins
                // node is missing; that still yields an empty install info, not null.
                if (TypeConversion.equals(id, layoutProcessId))
                {
                    AXml pluginsNode = null;

                    if (isMac)
                    {
                        AXml macNode = applicationXml.find("mac");
                        if (macNode == null)
                        {
                            // Continues with the next application node when the platform child is
                            // missing, so another node with the same id may still supply the
                            // information.
                            continue;
                        }

                        pluginsNode = macNode.find("plugins");
                    }
                    else
                    {
                        AXml windowsNode = applicationXml.find("windows");
                        if (windowsNode == null)
                        {
                            continue;
                        }

                        pluginsNode = windowsNode.find("plugins");
                    }

                    if (pluginsNode != null)
                    {
                        AXml addNode = pluginsNode.find("add");
                        if (addNode != null)
                        {
                            Iterable<AXml> pluginAltXmls = addNode.findAll("plugin_alternative");
                            for (AXml pluginAltXml : pluginAltXmls)
                            {
                                List<String> fileNames = new ArrayList<String>();
                                Iterable<AXml> pluginNodes = pluginAltXml.findAll("plugin");
                                for (AXml pluginNode : pluginNodes)
                                {
                                    String fileName = pluginNode.getAttr("file_name");

                                    if (fileName != null)
                                    {
                                        fileNames.add(fileName);
                                    }
                                }

                                // An alternative without any usable file name is dropped rather
                                // than added empty.
                                if (fileNames.size() > 0)
                                {
                                    pluginsToAdd.add(new PluginInstallInfo.PluginAlternatives(fileNames
                                        .toArray(new String[fileNames.size()])));
                                }
                            }
                        }

                        AXml removeNode = pluginsNode.find("remove");
                        if (removeNode != null)
                        {
                            Iterable<AXml> pluginNodes = removeNode.findAll("plugin");
                            for (AXml pluginNode : pluginNodes)
                            {
                                String fileName = pluginNode.getAttr("file_name");
                                if (fileName != null)
                                {
                                    pluginsToRemove.add(fileName);
                                }
                            }
                        }
                    }
                    return new PluginInstallInfo(pluginsToAdd, true, pluginsToRemove, pluginsDirRelPath,
                        evtatorPluginDirRelPath, pluginsDisabledDirRelPath);
                }
            }
        }
        // Null only when no application node carries this id for the requested platform.
        return null;
    }

    /**
     * Get the list of client layout processes from the CORPUS server record. The layout process ID contains:
     * <ul>
     * <li>id
     * <li>name
     * <li>application
     * <li>majorVersion
     * <li>bundleId
     * <li>shortVersionPrefix
     * </ul>
     * These parts are the same for the same InDesign version, independent on the operating system (but the used
     * attributes differ).
     *
     * @param isMac
     *            set to true if MacOS information should be returned, set to false for Windows information
     * @return a list with all client layout processes from CORPUS server.
     */
    private List<LayoutProcessId> getClientLayoutProcesses(boolean isMac)
    {
        // Uses the client application and node name, so server nodes are never included here.
        LayoutProcessId.Application application = this.getClientApplication();
        String clientApplicationNodeName = this.getClientApplicationNodeName();
        List<LayoutProcessId> clientLayoutProcesses = this.getLayoutProcesses(isMac, application,
            clientApplicationNodeName);
        return clientLayoutProcesses;
    }

    /**
     * Get the InDesign or InCopy client process (from CORPUS server record) that matches with the given application version.
     *
     * @param appVersion
     *            the application's versions for which the InDesign or InCopy process is searched for
     * @return the InDesign or InCopy client process for the given application version.
     */
    private LayoutProcessId getBestClientLayoutProcess(VersionNumber appVersion)
    {
        Iterable<IndesignVersionBase> versionRecords = getIndesignVersionRecords();
        String applicationNodeName = this.getClientApplicationNodeName();
        int bestVersionMatch = 0;
        LayoutProcessId bestLayoutProcess = null;
        for (IndesignVersionBase versionRecord : versionRecords)
        {
            AXml appVersionsXml = versionRecord.getAppVersions();
            Iterable<AXml> appVersionXmls = appVersionsXml.findAll("app_version");
            for (AXml appVersionXml : appVersionXmls)
            {
                String otherAppVer = appVersionXml.getAttr("version");
                if (otherAppVer == null)
                {
                    continue;
                }

                VersionNumber otherAppVersion = new VersionNumber(otherAppVer);
                String id = null;
                String name = null;
                AXml applicationsXml = versionRecord.getApplications();
                // Only the first node with the client node name is used per record, unlike
                // getLayoutProcesses which takes every such node.
                AXml applicationXml = applicationsXml.find(applicationNodeName);
                if (applicationXml != null)
                {
                    id = applicationXml.getAttr("id_string");
                    name = applicationXml.getAttr("name");
                }
                // Records lacking either id_string or name are skipped entirely, so they can never
                // be chosen even with an exact version match.
                if ((id != null) && (name != null))
                {
                    int versionMatch = 0;
                    if (appVersion.major == otherAppVersion.major)
                    {
                        versionMatch = 1;
                        if (appVersion.minor == otherAppVersion.minor)
                        {
                            versionMatch = 2;
                            if (appVersion.subMinor == otherAppVersion.subMinor)
                            {
                                // Exact matching version found //
                                versionMatch = 3;
                            }
                        }
                    }
                    // Only a strictly better score replaces the current best, so among equal
                    // matches the first record in table order wins; a score of 0 never creates a
                    // process, which is why null comes back when no major matches.
                    if (versionMatch > bestVersionMatch)
                    {
                        LayoutProcessId.Application application = this.getClientApplication();
                        // The process is built with the requested major version, not the major of
                        // the matched record, so a major-only match still reports the caller's
                        // major.
                        bestLayoutProcess = new LayoutProcessId(id, name, application, appVersion.major);
                        // WINDOWS specific: fill in progId //
                        if (applicationXml != null)
                        {
                            AXml windowsNode = applicationXml.find("windows");
                            if (windowsNode != null)
                            {
                                // The prog id comes from the same application node as id and name,
                                // so all three describe one record.
                                bestLayoutProcess.setProgId(windowsNode.getAttr("prog_id_version"));
                            }
                        }
                        // Best matching version found //
                        if (versionMatch == 3)
                        {
                            return bestLayoutProcess;
                        }
                        // Stored only after the exact-match check because a score of 3 has already
                        // returned.
                        bestVersionMatch = versionMatch;
                    }
                }
            }
        }
        return bestLayoutProcess;
    }

    /**
     * Get the list of indesign_version records from the CORPUS server record
     *
     * @return a list with all indesign_version records, empty if the cached tables could not be accessed.
     */
    private Iterable<IndesignVersionBase> getIndesignVersionRecords()
    {
        try
        {
            ApplicationSession appSession = ApplicationSession.getSession();
            // Records come from the session's cached tables, so each lookup reflects whatever that
            // cache currently holds.
            return appSession.getCachedTables().getTable(IndesignVersionBase.class).getRecords();
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Cached tables could not be accessed to get indesign_version records", e);
            List<IndesignVersionBase> versionRecords = new ArrayList<IndesignVersionBase>();
            return versionRecords;
        }
    }

    /**
     * Handles InDesign, which has both a client and a server node in the indesign_version records.
     */
    public static class InDesignVersionHandler extends AdobeVersionHandler
    {
        @Override
        public LayoutProcessId.Application getClientApplication()
        {
            return LayoutProcessId.Application.INDESIGN;
        }

        @Override
        public String getClientApplicationNodeName()
        {
            return "indesign";
        }

        /**
         * Not part of the base class; only InDesign has a server application.
         */
        public LayoutProcessId.Application getServerApplication()
        {
            return LayoutProcessId.Application.INDESIGN_SERVER;
        }

        @Override
        public String getServerApplicationNodeName()
        {
            return "indesign_server";
        }

        /**
         * Get the list of MacOS server layout processes from the CORPUS server record.
         *
         * @return a list with all MacOS server layout processes from CORPUS server.
         */
        public List<LayoutProcessId> getServerLayoutProcessesForMac()
        {
            List<LayoutProcessId> result = this.getLayoutProcesses(true, this.getServerApplication(),
                this.getServerApplicationNodeName());
            return result;
        }

        /**
         * Get the list of Windows server layout processes from the CORPUS server record.
         *
         * @return a list with all Windows server layout processes from CORPUS server.
         */
        public List<LayoutProcessId> getServerLayoutProcessesForWin()
        {
            List<LayoutProcessId> result = this.getLayoutProcesses(false, this.getServerApplication(),
                this.getServerApplicationNodeName());
            return result;
        }

        @Override
        public List<LayoutProcessId> getAllLayoutProcessesForWin()
        {
            // The client list is a fresh ArrayList from getLayoutProcesses, so appending the
            // server processes to it does not alter any shared state.
            List<LayoutProcessId> winProcesses = this.getClientLayoutProcessesForWin();
            winProcesses.addAll(this.getServerLayoutProcessesForWin());
            return winProcesses;
        }
    }

    /**
     * Handles InCopy, which has only a client node; it has no server application node.
     */
    public static class InCopyVersionHandler extends AdobeVersionHandler
    {
        @Override
        public LayoutProcessId.Application getClientApplication()
        {
            return LayoutProcessId.Application.INCOPY;
        }

        @Override
        public String getClientApplicationNodeName()
        {
            return "incopy";
        }

        @Override
        public String getServerApplicationNodeName()
        {
            // No server node exists for InCopy, so getApplicationNode with isServer=true searches
            // for a null name.
            return null;
        }

        @Override
        public List<LayoutProcessId> getAllLayoutProcessesForWin()
        {
            // Only client processes, since InCopy has no server processes.
            return this.getClientLayoutProcessesForWin();
        }
    }
}
