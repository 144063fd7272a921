/*
 * Admin-only debug action whose behaviour is picked by the "command" attribute, read once in the
 * constructor. uiActionPerformedInternal dispatches either to whole-registry, selection or cache
 * dumps, or to per-asset outputs for the current asset selection. Each output XML is normalized,
 * printed to stdout and handed to Debug.log. After a run without errors, the component providing
 * the XMLLogger service is brought to the front.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileLocator;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectXmlAttr;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.xml.sax.SAXException;

/**
 * Action to show the DataObject of an AssetRef in a logger window.
 */
public class DebugAssetUIAction extends AssetUIAction {

    /**
     * RMI command names; readCachedOrDBAsset picks one by its cached flag, so the same request is
     * sent to either the cached or the non-cached read.
     */
    private static final String CMD_READ_ASSET = "asset.read-attributes";
    private static final String CMD_READ_ASSET_CACHED = "asset.read-attributes-cached";

    /**
     * Dispatch key for uiActionPerformedInternal and debugAsset; a value matching none of their
     * branches passes the selection checks but produces no output.
     */
    private String command;
    /**
     * False only for the five commands that never read the selection; "show-registry-entries" and
     * all per-asset commands count as needing one.
     */
    private boolean needSelection;

    public DebugAssetUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Without a "command" attribute the action shows the flat XML of each selected asset.
        command = actionXml.get("@command", "show-xml");
        needSelection = !(command.equals("show-registry")
                || command.equals("show-asset-selection")
                || command.equals("show-global-asset-selection")
                || command.equals("show-asset-cache")
                || command.equals("clear-asset-cache"));
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // Any Throwable, including RMI failures, is caught and sent to Debug.log, so nothing
        // propagates out of the action; on failure the bring-to-front step is skipped.
        try {
            uiActionPerformedInternal(e);
            // Bring the XMLLogger component to the front
            DockableComponent component = WindowRegistry.getComponentProvidingService(XMLLogger.class);
            // No component may provide the XMLLogger service, in which case nothing is brought to
            // front.
            if (component != null) {
                DockingUtil.componentToFront(component);
            }
        } catch (Throwable ex) {
            Debug.log("Error in DebugAction", ex);
        }
    }

    private void uiActionPerformedInternal(ActionEvent e) throws Throwable {
        // These five commands return before the selection is read, matching the needSelection test
        // in the constructor.
        if ("show-registry".equals(command)) {
            debugAssetRegistry();
            return;
        } else if ("show-asset-selection".equals(command)) {
            debugAssetSelection();
            return;
        } else if ("show-global-asset-selection".equals(command)) {
            debugGlobalAssetSelection();
            return;
        } else if ("show-asset-cache".equals(command)) {
            debugAssetCache();
            return;
        } else if ("clear-asset-cache".equals(command)) {
            clearAssetCache();
            return;
        }
        AssetSelection assetSelection = getSelection(AssetSelection.class);
        // Without an asset selection in this window, the selection-based commands do nothing.
        if (assetSelection == null) {
            return;
        }
        AssetRef[] assets = assetSelection.getAssets();
        // Handles all selected refs in one call instead of per asset.
        if ("show-registry-entries".equals(command)) {
            debugAssetRegistryEntries(assets);
            return;
        }
        // Assets are handled one at a time in selection order; an exception from one asset stops
        // the remaining ones.
        for (int i = 0; i < assets.length; i++) {
            debugAsset(assets[i]);
        }
    }

    @Override
    public boolean calculateEnabledState() {
        AssetSelection assetSelection = getSelection(AssetSelection.class);
        // Example: command "show-xml" in admin mode with an empty selection gives false;
        // "show-asset-cache" in admin mode gives true whatever the selection.
        return AppEnvironment.isAdminMode()
                && (!needSelection || (assetSelection != null && !assetSelection.isEmpty()));
    }

    @Override
    public boolean isForAdminModeOnly() {
        return true;
    }

    private void debugAsset(AssetRef assetRef) throws Throwable {
        if ("show-xml".equals(command)) {
            showAssetXml(assetRef, false);
        } else if ("show-debug-xml".equals(command)) {
            showAssetXml(assetRef, true);
        } else if ("show-debug-xml-content".equals(command)) {
            showAssetXmlContent(assetRef);
        } else if ("show-cached-and-db-xml".equals(command)) {
            showCachedAndDBAsset(assetRef);
        } else if ("show-checkedout-version".equals(command)) {
            // Assets that are not checked out are skipped silently.
            Asset asset = assetRef.getAsset();
            if (!asset.isCheckedout()) {
                return;
            }
            // The key combines the asset id with the fixed values 0 and -2; it is used both for
            // the registry lookup and for the load below.
            AssetCacheKey key = new AssetCacheKey(asset.getId(), 0, -2);

            // get checked out version in registry
            AssetRef checkedoutAssetRef = AssetRegistry.getInstance(asset).getRegAsset(key);
            // The registered copy, if any, is shown first, labelled "registered", before the
            // loaded one, labelled "db".
            if (checkedoutAssetRef != null) {
                showAssetXml("registered", checkedoutAssetRef, true);
            }

            // load checked out version
            LoadAssetsAction action = new LoadAssetsAction(appSession, key);
            action.setForceLoad(true);
            action.startExecution();
            // An empty result is logged and ends here; reading index 0 of an empty array would
            // throw.
            if (action.getResultAssetRefs().length == 0) {
                Debug.log("No checkedout version of asset " + asset.getId() + " found");
                return;
            }
            checkedoutAssetRef = action.getResultAssetRefs()[0];
            showAssetXml("db", checkedoutAssetRef, true);
        }
    }

    /**
     * Send the XML of given asset directly to logger
     */
    public static void showAssetXml(AssetRef assetRef, boolean hierarchical) {
        // The flat case deep-clones the asset XML; the hierarchical case calls hl() on the result
        // of cloneDeep rather than on the asset held by assetRef.
        AXml xml;
        if (!hierarchical) {
            xml = assetRef.getAsset().xml().cloneMutableDeep();
        } else {
            Asset copy = assetRef.getAsset().cloneDeep();
            copy.hl();
            xml = copy.xml();
        }
        xml.normalize();
        System.out.println(xml.toStringPretty());
        // The log label carries the ref's registered flag and the asset's dirty flag.
        Debug.log("asset " + assetRef + " (registered=" + assetRef.isRegistered()
                + ", dirty=" + assetRef.getAsset().isDirty() + ")", xml);
    }

    /**
     * Send the XML of given asset directly to logger, prefixed with the given message
     */
    public static void showAssetXml(String message, AssetRef assetRef, boolean hierarchical) {
        // Same steps as the two-argument overload, but the label is the given message plus the
        // ref, without the registered and dirty flags.
        AXml xml;
        if (!hierarchical) {
            xml = assetRef.getAsset().xml().cloneMutableDeep();
        } else {
            Asset copy = assetRef.getAsset().cloneDeep();
            copy.hl();
            xml = copy.xml();
        }
        xml.normalize();
        System.out.println(xml.toStringPretty());
        Debug.log(message + ": " + assetRef, xml);
    }

    /**
     * Debug method that shows the tree of the xml and marks nodes backed by a data object
     * with the prefix "dto:" and the class name in the attribute dto-class.
     */
    public static AXml debugDtoTree(AXml xml) {
        // Recursive. A DataObjectXmlAttr node is deep-cloned and returned at once, so its children
        // are not marked. Other DataObject nodes are flat-cloned, renamed with "dto:" and given
        // their class name. DXml nodes keep their name and get dto-class "DXml". Example: an
        // "asset" node backed by class Foo with a DXml child "title" becomes dto:asset
        // dto-class="Foo" containing title dto-class="DXml".
        AXml resultXml;
        if (xml.getDataInterface() instanceof DataObject<?>) {
            DataObject<?> dto = (DataObject<?>) xml.getDataInterface();
            if (dto instanceof DataObjectXmlAttr) {
                AXml resultXml1 = xml.cloneMutableDeep(); // copied as a whole, children are not wrapped
                resultXml1.setNodeName("dto:" + resultXml1.getNodeName());
                resultXml1.setAttr("dto-class", dto.getClass().getSimpleName());
                return resultXml1;
            }
            resultXml = xml.cloneMutableFlat();
            resultXml.setNodeName("dto:" + resultXml.getNodeName());
            resultXml.setAttr("dto-class", dto.getClass().getSimpleName());
        } else if (xml.getDataInterface() instanceof DXml) {
            resultXml = xml.cloneMutableFlat();
            resultXml.setAttr("dto-class", "DXml");
        } else {
            resultXml = xml.cloneMutableFlat();
        }
        for (AXml child : xml.findAll()) {
            AXml childResult = debugDtoTree(child);
            resultXml.appendChild(childResult);
        }
        return resultXml;
    }

    /**
     * Read the xml contents of an asset and send it directly to logger
     */
    public void showAssetXmlContent(AssetRef assetRef) throws Exception {
        // Each selected XML storage is downloaded through a file locator and parsed. A parse
        // failure is logged as a warning and the next storage is tried; other exceptions propagate
        // to uiActionPerformed.
        RMIClientConnection rmiConnection = ApplicationSession.getSession().getRMIConnection();
        List<StorageItem> xmlStorages = getXmlStorages(assetRef);
        for (StorageItem storage : xmlStorages) {
            FileLocator fileLocator = rmiConnection.createFileLocatorForDownload(storage);
            try {
                AXml xmlContent = rmiConnection.getResource(fileLocator).getXml();
                xmlContent.normalize();
                System.out.println(xmlContent.toStringPretty());
                Debug.log(storage.getDisplayName(), xmlContent);
            } catch (SAXException e) {
                logger.log(Level.WARNING, "Cannot parse content of " + assetRef
                        + ", " + storage.getDisplayName(), e);
            }
        }
    }

    private List<StorageItem> getXmlStorages(AssetRef assetRef) {
        List<StorageItem> result = new ArrayList<StorageItem>();
        // The "mimetype" attribute is split with "," and "\\"; when the split yields no types, no
        // storage is returned.
        List<String> mimeTypes = TextUtil.split(actionXml.get("@mimetype", ""), ",", "\\");
        if (mimeTypes.isEmpty()) {
            return result;
        }
        for (StorageItem storage : assetRef.struct().getStorageItemIter()) {
            // Matching is exact string equality against the split types.
            if (mimeTypes.contains(storage.getMimetype())) {
                result.add(storage);
            }
        }
        // Sorting puts "master" storages last, so their content is logged after the others.
        Collections.sort(result, new StorageComparator());
        return result;
    }

    /**
     * Non-"master" keys come before "master" ones and are compared ignoring case. Equal keys are
     * ordered by element sequence index, and a missing or shared element counts as equal. Example:
     * keys "b", "master", "A" sort to "A", "b", "master". Keys that differ only in case also
     * compare equal.
     */
    private static final class StorageComparator implements Comparator<StorageItem> {
        // We assume no null StorageItems
        public int compare(StorageItem s1, StorageItem s2) {
            String key1 = s1.getKey();
            String key2 = s2.getKey();
            if (key1.equals("master") && !key2.equals("master")) {
                return 1;
            }
            if (key2.equals("master") && !key1.equals("master")) {
                return -1;
            }
            if (!key1.equals(key2)) {
                return key1.compareToIgnoreCase(key2);
            }
            AssetElement e1 = s1.getElement();
            AssetElement e2 = s2.getElement();
            if (e1 != null && e2 != null && e1 != e2) {
                return e1.struct().getSequenceIndex() - e2.struct().getSequenceIndex();
            }
            return 0;
        }
    }

    /**
     * Debug output of {@link AssetRegistry}
     */
    private void debugAssetRegistry() {
        // The registry XML is deep-cloned before normalize, so normalizing works on the copy.
        AXml xml = appSession.getAssetRegistry().toXml().cloneMutableDeep();
        xml.normalize();
        System.out.println(xml.toStringPretty());
        Debug.log("AssetRegistry", xml);
    }

    private void debugAssetRegistryEntries(AssetRef[] assetRefs) {
        // Only the registry entries for the selected refs are dumped.
        AXml xml = appSession.getAssetRegistry().debugEntries(assetRefs).cloneMutableDeep();
        xml.normalize();
        System.out.println(xml.toStringPretty());
        Debug.log("AssetRegistry entries", xml);
    }

    /**
     * Debug output of the {@link AssetSelection}
     */
    private void debugAssetSelection() {
        // Uses this window's selection; nothing is logged when it is absent.
        AssetSelection assetSelection = getSelection(AssetSelection.class);
        if (assetSelection != null) {
            AXml xml = assetSelection.toXmlTree().cloneMutableDeep();
            xml.normalize();
            System.out.println(xml.toStringPretty());
            Debug.log("AssetSelection", xml);
        }
    }

    /**
     * Debug output of the global AssetSelection
     */
    private void debugGlobalAssetSelection() {
        // Reads the selection from the application rather than from this window.
        AssetSelection selection = getApplication().getSelections().get(AssetSelection.class);
        AXml xml = selection.toXmlTree().cloneMutableDeep();
        xml.normalize();
        System.out.println(xml.toStringPretty());
        Debug.log("Global AssetSelection", xml);
    }

    /**
     * Debug output of {@link ClientAssetCache}
     */
    private void debugAssetCache() {
        // When no cache instance exists, nothing is logged.
        ClientAssetCache cache = ClientAssetCache.getInstance();
        if (cache != null) {
            AXml xml = cache.toDebugXml();
            xml.normalize();
            System.out.println(xml.toStringPretty());
            Debug.log("AssetCache", xml);
        }
    }

    /**
     * No selection is needed, so this runs whenever admin mode is on.
     */
    private void clearAssetCache() {
        ClientAssetCache cache = ClientAssetCache.getInstance();
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Read cached and real asset from DB and send them to logger
     */
    private void showCachedAndDBAsset(AssetRef assetRef) throws RMIClientCommandException {
        // Both versions are fetched before any output; the DB version is printed and logged first,
        // then the cached one.
        AXml cachedAssetXml = readCachedOrDBAsset(assetRef, true);
        AXml dbAssetXml = readCachedOrDBAsset(assetRef, false);

        cachedAssetXml.normalize();
        dbAssetXml.normalize();
        System.out.println(dbAssetXml.toStringPretty());
        Debug.log("asset " + assetRef + " (db)", dbAssetXml);
        System.out.println(cachedAssetXml.toStringPretty());
        Debug.log("asset " + assetRef + " (cached)", cachedAssetXml);
    }

    /**
     * Read cached or DB versions of asset
     */
    private AXml readCachedOrDBAsset(AssetRef assetRef, boolean cached) throws RMIClientCommandException {
        // The request is a "data" element with a namespace declaration and one assets.asset
        // carrying the id. Currversion 0 or -2 is sent as @currversion, and any other value sends
        // @version from getVersion instead. Example: currversion 5 sends @version.
        String commandName = cached ? CMD_READ_ASSET_CACHED : CMD_READ_ASSET;

        RMIClientCommand rmiCommand = appSession.createRmiCommand(commandName);
        try {
            AXml dataXml = AXml.createElement("data");
            DXml.addNamespaceDecl(dataXml);
            AXml assetXml = dataXml.create("assets.asset");
            assetXml.put("@id", assetRef.getId());
            int currVersion = assetRef.getCurrversion();
            if ((currVersion == 0) || (currVersion == -2)) {
                assetXml.put("@currversion", currVersion);
            } else {
                assetXml.put("@version", assetRef.getVersion());
            }
            rmiCommand.setDataSlotXml("data", dataXml);
            // The call is synchronous; the response comes back in the same "data" slot, from which
            // assets.asset is returned.
            rmiCommand.executeSync();

            // Get result data
            dataXml = rmiCommand.getDataSlotXml("data");

            return dataXml.create("assets.asset");
        } finally {
            // Releasing in finally frees the command even when executeSync or reading the result
            // throws.
            rmiCommand.release();
        }
    }
}
