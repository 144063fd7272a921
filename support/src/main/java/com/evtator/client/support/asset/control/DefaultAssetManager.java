package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.action.ProgressFilter;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ServerEventListener;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetException;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.asset.placement.AssetPlacementFile;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.mac.MacPathUtil;
import com.evtator.client.support.rmi.FileConversionOption;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.FileURL;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.Check;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central client entry for asset lookups, template queries, server file resolution and uploads;
 * local-file methods return empty defaults (null or false) so platform-specific subclasses can
 * override them.
 */
public class DefaultAssetManager implements ServerEventListener {
	private static final Logger logger = Logger.getLogger(DefaultAssetManager.class.getName());

	/**
	 * RMI command which creates placeholder (dummy) storage items for assets.
	 */
	private static final String CMD_PLACEHOLDER_PREVIEW = "image.aa-image-create-dummy-client-action";

	private final AssetEventManager assetEventManager;

	public DefaultAssetManager() {
		this(new AssetEventManager());
	}

	public DefaultAssetManager(AssetEventManager assetEventManager) {
		this.assetEventManager = assetEventManager;
		logger.info("AssetManager installed");
	}

	public final AssetEventManager getAssetEventManager() {
		return assetEventManager;
	}

	public ApplicationSession getSession() {
		return AbstractApplication.getInstance().getSession();
	}

	public void addListener(AssetEventListener listener) {
		logger.finer("add AssetEventListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
		assetEventManager.addListener(listener);
	}

	public void removeListener(AssetEventListener listener) {
		logger.finer("remove AssetEventListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
		assetEventManager.removeListener(listener);
	}

// -------------------------------------------------------------------------------------------
// The following methods delegate to the AssetEventManager and is only a convenience function.
// -------------------------------------------------------------------------------------------

	public void fireAssetChangedEvent(AssetRef[] assetRefs) {
		assetEventManager.fireAssetsChangedEvent(assetRefs);
	}

	public void fireAssetChangedEvent(Collection<AssetRef> assetRefs) {
		assetEventManager.fireAssetsChangedEvent(assetRefs.toArray(new AssetRef[assetRefs.size()]));
	}

	@Override
	public void handleServerEvents(ServerEvent serverEvents[]) {
		assetEventManager.handleServerEvents(serverEvents);
  }

	// --------------------------------------
	// Convenience methods
	// --------------------------------------

	/**
	 * Returns if it is allowed to create new Assets without a file extension.
	 */
	public static boolean isCreateNewAssetsWithoutFileExtension(ApplicationSession appSession) {
		UserPreferences userPrefs = appSession.getUserPreferences();
		return userPrefs.getXml().getBoolean("asset@asset-name-without-file-extension", false);
	}

	// --------------------------------------
	// The following methods are for files on the local hard disk.
	// They should be overwritten by a specific implementation
	// --------------------------------------

	/** Returns a local folder in the user's file system.
	 * The behavior when passed an argument of {@code true} and a local folder doesn't yet exist is
	 * not specified.
	 * @return {@code null} -- It is the responsibility of subclasses to override with appropriate implementation
	 * @throws UserCancelledException If the user explicitly cancels a dialog box for selecting an existing folder.
	 */
	public FileBase getLocalFolder(boolean create) throws UserCancelledException {
		return null;
	}

	/** Returns a local folder in the user's file system for an asset.
	 * The behavior when passed an argument of {@code true} and a local folder doesn't yet exist is
	 * not specified.
	 * @return {@code null} -- It is the responsibility of subclasses to override with appropriate implementation
	 * @throws UserCancelledException If the user explicitly cancels a dialog box for selecting an existing folder.
	 * @throws IOException
	 */
	public FileBase getLocalAssetFolder(Asset asset, boolean create) throws IOException, UserCancelledException {
		return null;
	}

	/**
	 * Convert local assetRefs (Assets with local info file) in temp assetRef (Assets without local file)
	 * In case of multiple refs, only one is returned (representative)
	 * Virtual refs (Assets in memory) are copied
	 * @param assetRefs local or virtual assetRefs
	 * @return temp assetRefs
	 */
	public AssetRef[] createTempAssetRefs(AssetRef assetRefs[]) {
		ArrayList<AssetRef> tempAssetRefs = new ArrayList<AssetRef>();
		for (int i = 0; i < assetRefs.length; i++) {
			AssetRef assetRef = assetRefs[i];
			/* Get by version and exclude multiple refs (Virtual refs are copied) */
			if (AssetUtil.findByIdAndCurrversion(tempAssetRefs, assetRef.getAsset().getId(), assetRef.getAsset().getCurrversion()) == null) {
				tempAssetRefs.add(assetRef.createTempAssetRef());
			}
		}
		return tempAssetRefs.toArray(new AssetRef[tempAssetRefs.size()]);
	}

	/**
	 * @param storage storage item
	 * @return the file of this storage item on its server volume, or {@code null} if the volume is unknown
	 * or the URL is invalid
	 */
	public FileBase getServerFile(StorageItem storage) {
		String filesystem = storage.getFilesysName();
		RMIHostsConfig.Volume volume = getSession().getRMIConnection().getHost().getVolume(filesystem);
		// Unlike getServerFileEx, an unknown volume or a bad URL returns null here, and the file
		// is not checked for existence.
		if (volume == null) {
			return null;
		}
		try {
			FileBase volumeURL = volume.getPhysicalFileURL();
			FileURL fileURL = new FileURL(volumeURL, storage.getRelpath());
			return ClientFileFactory.getInstance().toFileBase(fileURL);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * @param storage storage item
	 * @return the file of this storage item on its server volume
	 * @throws RuntimeException if the volume (obtained from {@link ApplicationSession#getRMIConnection}/{@link RMIConnection#getHost}
	 * by the Calling Session (this.getSession())) is <b>not</b> found in the file volumes configuration
	 * or if the volume is accessible from the server but not from the client applet (volume NOT mounted, i.e. '<tt>file:///path/.../volume</tt>' URL / directory does NOT exist)
	 * or if the file in the permanent storage does NOT exist within an accessible volume
	 */
	public FileBase getServerFileEx(StorageItem storage) {
		String filesystem = storage.getFilesysName();
		RMIHostsConfig.Volume volume = getSession().getRMIConnection().getHost().getVolume(filesystem);
		if (volume == null) {
			String message = getSession().getLocalizedString("error-volume-not-found", filesystem);
			throw new RuntimeException(message);
		}
		FileBase volumeURL;
		try {
			volumeURL = volume.getPhysicalFileURL();
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
		// The volume must be mounted and must be a directory on the client; each failure raises a
		// separate localized error.
		if (!volumeURL.exists()) {
			String message = getSession().getLocalizedString("error-volume-not-mounted", filesystem , volumeURL.getPath());
			throw new RuntimeException(message);
		}
		if (!volumeURL.isDirectory()) {
			String message = getSession().getLocalizedString("error-volume-not-a-directory", filesystem , volumeURL.getPath());
			throw new RuntimeException(message);
		}
		try {
			FileBase fileURL = ClientFileFactory.getInstance().toFileBase(new FileURL(volumeURL, storage.getRelpath()));
			if (!fileURL.exists()) {
				String message = getSession().getLocalizedString("error-server-file-not-exists", filesystem , fileURL.getAbsolutePath());
				throw new RuntimeException(message);
			}
			return fileURL;
		} catch (MalformedURLException e) {
			throw new RuntimeException("Illegal URLs: volume=" +volumeURL + ", relPath=" + storage.getRelpath());
		}
	}

	// ---------------------------------------
	// Convenience methods to clean up code
	// ---------------------------------------

	public boolean isAssetRelParentAssetChangeable(AssetTyping.AssetRelType relType) {
		if (relType == AssetTyping.AssetRelType.VARIANT) {
			return false;
		}
		return true;
	}

	public boolean isAssetRelParentAssetChangeable(AssetTyping.AssetRelSubType relType) {
		if (relType == AssetTyping.AssetRelSubType.VARIANT) {
			return false;
		}
		return true;
	}

	/**
	 * Check if using of the filesystem is possible.
	 * @see #checkFileSystemAccessEx(Iterable, boolean)
	 */
	public void checkFileSystemAccessEx(AssetRef[] assetRefs, boolean onlyIfStoragesExist) throws DetailedException {
		checkFileSystemAccessEx(Arrays.asList(assetRefs), onlyIfStoragesExist);
	}

	public void checkFileSystemAccessEx(Iterable<AssetRef> assetRefs, boolean onlyIfStoragesExist) throws DetailedException {
		if (! getSession().isOnline()) {
			throw new DetailedException("Not connected to a evtator Server");
		}
		for (AssetRef assetRef : assetRefs) {
			Asset asset = assetRef.getAsset();
			// When onlyIfStoragesExist is set, assets without storage items are skipped and need
			// no mounted temp volume.
			if (onlyIfStoragesExist && ! asset.getAll(StorageItem.class).exists()) {
				continue;
			}
			checkFilesystemAccessEx(asset.getDomainAccess());
		}
	}

	/**
	 * Checks if given volume from tempfs is accessible
	 * @param domainAcc Domain of the asset
	 * @throws DetailedException
	 */
	private void checkFilesystemAccessEx(DomainAccess domainAcc) throws DetailedException {
		String filesystemName = getSession().getRMIConnection().getTempFilesystemName(domainAcc);

		RMIHostsConfig.Volume volume = getSession().getRMIConnection().getHost().getVolume(filesystemName);

		// Streaming volumes pass without being mounted; an unknown volume (null) is not reported.
		if (volume != null && ! volume.isStreamingEnabled() && ! volume.isMounted()) { //skip streaming volumes
			getSession().throwDetailedException("error-volume-not-mounted", filesystemName , volume.physicalURL);
		}
	}

	/**
	 * Creates an Asset from an XML Bean.<br>
	 * For an asset checked out by the current user, local asset attributes are added.
	 * @param dbName
	 * @param assetXml XML bean viz. {@code <corpus:asset domain="..." domain2="..."/></corpus:asset>} or {@code <corpus:asset>corpus:asset-media-folder ... ... </corpus:asset>}
	 * @return new (temporary) AssetRef. You may use overrides of {@link AssetOwner#addAsset(AssetRef)}
	 *   or {@link AssetRef#register(AssetOwner, boolean)} to register the asset ref with your owner.
	 */
	public AssetRef createTempAsset(String dbName, AXml assetXml) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("createAsset:\n" + assetXml.toStringPretty());
		}
		AssetRef tempAssetRef = AssetFactory.createTempAsset(dbName, assetXml);
		Asset asset = tempAssetRef.getAsset();
		// Local attributes are added only for the checked-out version (currversion -2) held by the
		// current user; a failure reading them is logged and the asset is still returned.
		if (asset.getCurrversion() == -2 && asset.getCheckedOutBy() == getSession().getUserID()) {
    	try {
      	AssetApplicationManager.getInstance().getAssetApplication(asset.getActualApplication())
          	.addLocalAssetAttributes(getSession(), tempAssetRef);
      } catch (Throwable ex) {
      	logger.log(Level.WARNING, "can't read local info file for asset " + tempAssetRef, ex);
      }
		}
		return tempAssetRef;
	}

	/**
	 * @deprecated Use {@link #createTempAsset(String, AXml)} and {@link AssetRef#register(AssetOwner, boolean)}
	 */
	@Deprecated
	public AssetRef createAsset(AssetOwner owner, String dbName, AXml assetXml) {
		AssetRef tempAssetRef = createTempAsset(dbName, assetXml);
		return tempAssetRef.register(owner, true);
	}

	/**
	 * Gets the asset type of the file, which can be a directory too.
	 */
	public String getAssetType(ApplicationSession appSession, FileBase file) {
		if (file.isDirectory()) {
			return Asset.AssetType.GROUP.getDBValue();
		}
		return appSession.getCachedTables().getMimetypeUtil().getByFile(file).getDefAssettype();
	}

	/**
	 * Returns the templates referenced by this asset through the given template feature,
	 * loaded and filtered by storage state and application permission.
	 * <p>
	 * @param assetRef the asset whose templates are to be returned.
	 * @param templateFeatureKey feature key of a Relation from {@code assetRef} to the template.
	 * @param masterStorageNeeded if the template's master storage should be online to avoid interactive restore.
	 * @throws UserCancelledException, Throwable
	 */
	public AssetRef[] getTemplateAssetRefsRelated(Action action, AssetRef assetRef, String templateFeatureKey, boolean masterStorageNeeded) throws UserCancelledException, Throwable {
		Asset asset = assetRef.getAsset();
		List<AssetRef> parentAssetRefs = new ArrayList<AssetRef>();
  	for (long id : AssetUtil.getTemplateAssetIDs(asset, templateFeatureKey)) {
  		// Template ids that are not positive are skipped before loading.
  		if (id > 0) {
  			parentAssetRefs.add(AssetFactory.createTempAsset(asset.getDBName(), id, -1 , 0));
  		}
  	}
  	LoadAssetsAction.loadAssetsByAssetRefs(action, parentAssetRefs);
  	Iterator<AssetRef> iter = parentAssetRefs.iterator();
  	while (iter.hasNext()) {
  		AssetRef parentAssetRef = iter.next();
    	// A template is dropped when a master storage is required and the template has no master
    	// file or its storage is not ONLINE.
    	if (masterStorageNeeded && (! parentAssetRef.getAsset().isHasMasterFile() || parentAssetRef.getAsset().getStorageState() != AssetBase.AssetStorageState.ONLINE)) {
    		/* Template is not online and has no master: Ignore on selection */
    		iter.remove();
    		continue;
    	}
    	if (! AssetApplicationManager.getInstance().getAssetApplication(parentAssetRef.getAsset().getActualApplication()).hasPermission(parentAssetRef)) {
    		iter.remove();
    	}
  	}
  	if (logger.isLoggable(Level.INFO)) {
  		logger.info("related templates for asset " + assetRef + " (templateFeatureKey=" + templateFeatureKey + ", needMaster=" + masterStorageNeeded + "): " + parentAssetRefs);
  	}
  	return parentAssetRefs.toArray(new AssetRef[parentAssetRefs.size()]);
	}

	/**
	 * Returns list of templates of a specified asset type, which can be checked in a specified archive domains.
	 * @param action
	 * @param targetAssetRef the asset whose templates are to be returned.
	 * @param assetTypeFilter type prefix of assets to return, like 'image', 'image.jpeg'. If null, no type filter is applied.
	 * @param templateType value to select for the {@code evtator:asset-flag} feature.
	 * @param masterStorageNeeded if {@code true}, only templates with online masters are returned.
	 * @return matching templates sorted by name
	 * @throws UserCancelledException, Throwable
	 */
	public AssetRef[] getTemplateAssetRefs(Action action, AssetRef targetAssetRef, String assetTypeFilter, String templateType, boolean masterStorageNeeded, boolean checkApplicationRight) throws UserCancelledException, Throwable {
		return getTemplateAssetRefs(action, targetAssetRef, assetTypeFilter, Collections.singleton(templateType), masterStorageNeeded, checkApplicationRight);
	}

	/**
	 * Returns list of templates of a specified asset type, which can be checked in a specified archive domains.
	 * @param action
	 * @param targetAssetRef the asset whose templates are to be returned.
	 * @param assetTypeFilter type prefix of assets to return, like 'image', 'image.jpeg'. If null, no type filter is applied.
	 * @param templateTypeOptions values to select for the {@code evtator:asset-flag} feature (any of them matches).
	 * @param masterStorageNeeded if {@code true}, only templates with online masters are returned.
	 * @return matching templates sorted by name
	 * @throws UserCancelledException, Throwable
	 */
	@SuppressWarnings("deprecation")
	public AssetRef[] getTemplateAssetRefs(Action action, AssetRef targetAssetRef, String assetTypeFilter, Set<String> templateTypeOptions, boolean masterStorageNeeded, boolean checkApplicationRight) throws UserCancelledException, Throwable {
		DomainAccess domainAccess = targetAssetRef.getAsset().getDomainAccess();
		XMLAssetQuery query = new XMLAssetQuery();
		// Template flags are combined with OR; the type, master and storage-state conditions are
		// added as separate conditions.
		Xml orNd = query.createOr();
		for (String templateType : templateTypeOptions) {
			query.addCondition(orNd, "evtator:asset-flag", templateType);
		}
		if (assetTypeFilter != null) {
			query.addCondition("evtator:asset.type", "LIKE", assetTypeFilter + "*");
		}
		if (masterStorageNeeded) {
			query.addCondition("evtator:storage_item.key", StorageItem.StorageItemKey.MASTER.getDBValue());
			query.addCondition("evtator:asset.storage_state", AssetBase.AssetStorageState.ONLINE.getDBValue());
		}
		Xml orCond = query.createOr();
		// The asset matches if its domain is any hierarchical prefix of the target's domain, so
		// templates held in parent domains are found as well; the same applies to domain2.
		for (String path : MiscUtilities.getHierarchicalPathPrefixes(domainAccess.getDomainID())) {
			query.addCondition(orCond, "evtator:asset.domain", path);
		}
		orCond = query.createOr();
		for (String path : MiscUtilities.getHierarchicalPathPrefixes(domainAccess.getDomain2ID())) {
			query.addCondition(orCond, "evtator:asset.domain2", path);
		}
		List<AssetRef> resultList = QueryAssetsAction.executeQuery(action, query);
  	if (checkApplicationRight) {
    	Iterator<AssetRef> iter = resultList.iterator();
    	while (iter.hasNext()) {
    		AssetRef parentAssetRef = iter.next();
    		if (! AssetApplicationManager.getInstance().getAssetApplication(parentAssetRef.getAsset().getActualApplication()).hasPermission(parentAssetRef)) {
    			iter.remove();
    		}
    	}
  	}
		AssetRef[] result = resultList.toArray(new AssetRef[resultList.size()]);
		// Results are sorted by asset name after the permission filter, whatever order the query
		// returns them in.
		Arrays.sort(result, AssetUtil.getAssetNameComparator(true));
  	if (logger.isLoggable(Level.INFO)) {
  		logger.info("templates for asset " + targetAssetRef + " (templateTypeOptions=" + templateTypeOptions + ", needMaster=" + masterStorageNeeded + "): " + Arrays .asList(result));
  	}
		return result;
	}

/**
 * Es wird ein gueltiges String-Condition-Element aus einer (hierarchischen) Domain erzeugt der
 * gewuenschten Spalte des Assets.
 * @param assetQBE -
 * @param domainID - domain oder null
 * @param domainColumn - "evtator:asset.domain" oder "evtator:asset.domain2"
 */
public static void appendDomainQueryCondition( AXml assetQBE, String domainID, String domainColumn) {
    // A null domain becomes "root.", so the condition compares against the root domain.
    if(domainID == null) {
        domainID = "root.";
    }
    AXml conditionNd = AXml.createElement("condition");
    conditionNd.setAttr("lhs-val", domainID);
    conditionNd.setAttr("operator","LIKE");
    // The right-hand side appends '%' to the column value, so the condition holds when domainID
    // starts with the asset's domain column; an asset in a parent domain therefore matches.
    conditionNd.setAttr("rhs-fct","$[1]||'%'");
    conditionNd.put("rhs-param@key","1");
    conditionNd.put("rhs-param@attr",domainColumn);
    assetQBE.create("corpus:predicate").appendChild(conditionNd);
}

	/**
	 * Returns list of all assets, which are templates archive domains.
	 * @throws UserCancelledException, Throwable
	 */
	public Collection<AssetRef> getTemplateAssetRefs(Action action) throws UserCancelledException, Throwable {
		XMLAssetQuery query = new XMLAssetQuery();
		query.addCondition("evtator:asset-flag", "is-template");
		// The row limit is raised to 100000 so that a search over all templates is not cut short
		// by a lower default.
		query.setRowLimit(100000);
		return QueryAssetsAction.executeQuery(action, query);
	}

	/**
	 * Filter all assetRefs Array which was read from database and check restrict read access
	 * @param assetRefs to be filtered
	 * @param appSession session to check domain
	 * @return filtered assets
	 */
	@Deprecated
	public static Collection<AssetRef> getVisibleAssetRefsForUser(AssetRef[] assetRefs, ApplicationSession appSession) {
		if (assetRefs == null) {
			return null;
		}
		DomainAccess domainAccess[] = appSession.getPParty().getAllDomains();
		Set<Long> idSet = new HashSet<Long>(1000);
		List<AssetRef> visibleAssetRefs = new ArrayList<AssetRef>();
		for (AssetRef assetRef : assetRefs) {
			// The id set keeps one ref per asset id, because two refs can point to the same asset;
			// the first visible ref wins.
			if( !idSet.contains(assetRef.getId())) {
				for (DomainAccess da : domainAccess) {
					if (! idSet.contains(assetRef.getId()) && da.canAccess(assetRef.getAsset().getDomainAccess(), false)) {
						visibleAssetRefs.add(assetRef);
						idSet.add(assetRef.getId()); // two assetRefs can refer to the same asset entity
						break;
					}
				}
			}
		}
		return visibleAssetRefs;
	}

	/**
	 * Filter all assetRefs Array which was read from database and check restrict read access
	 * @param assetRefs to be filtered
	 * @param appSession session to check domain
	 * @return filtered assets
	 */
	public static Collection<AssetRef> getVisibleAssetRefsForUser(Iterable<AssetRef> assetRefs, ApplicationSession appSession) {
		if (assetRefs == null) {
			return null;
		}
		DomainAccess domainAccess[] = appSession.getPParty().getAllDomains();
		Set<Long> idSet = new HashSet<Long>(1000);
		List<AssetRef> visibleAssetRefs = new ArrayList<AssetRef>();
		for (AssetRef assetRef : assetRefs) {
			if( !idSet.contains(assetRef.getId())) {
				for (DomainAccess da : domainAccess) {
					if (! idSet.contains(assetRef.getId()) && da.canAccess(assetRef.getAsset().getDomainAccess(), false)) {
						visibleAssetRefs.add(assetRef);
						idSet.add(assetRef.getId()); // two assetRefs can refer to the same asset entity
						break;
					}
				}
			}
		}
		return visibleAssetRefs;
	}

	/**
	 * Returns list of template assetRefs, which are output templates of a specified target asset.
	 * @param targetAssetRef the asset whose templates are to be returned.
	 * @throws UserCancelledException, Throwable
	 */
	public AssetRef[] getOutputTemplateAssetRefs(Action action, AssetRef targetAssetRef, boolean masterStorageNeeded, boolean checkApplicationRight) throws UserCancelledException, Throwable {
		return getOutputTemplateAssetRefs(action, targetAssetRef, null, masterStorageNeeded, checkApplicationRight);
	}

	/**
	 * Returns list of all assets, which are output templates archive domains.
	 * @throws UserCancelledException, Throwable
	 */
	public AssetRef[] getOutputTemplateAssetRefs(Action action, boolean masterStorageNeeded, boolean checkApplicationRight) throws UserCancelledException, Throwable {
		return getOutputTemplateAssetRefs(action, null, null, masterStorageNeeded, checkApplicationRight);
	}

	/**
	 * Returns list of template assetRefs, which are output templates of a specified target asset.
	 * @param action
	 * @param targetAssetRef the asset whose templates are to be returned.
	 * @param assetTypeFilter type of assets to return, like 'image', 'image.jpeg'. If null, no type filter is applied.
	 * @throws UserCancelledException, Throwable
	 */
	public AssetRef[] getOutputTemplateAssetRefs(Action action, AssetRef targetAssetRef, String assetTypeFilter, boolean masterStorageNeeded, boolean checkApplicationRight) throws UserCancelledException, Throwable {
		return getOutputTemplateAssetRefs(action, targetAssetRef, assetTypeFilter, masterStorageNeeded, checkApplicationRight, "@name", true);
	}

	public AssetRef[] getOutputTemplateAssetRefs(Action action, AssetRef targetAssetRef, String assetTypeFilter, boolean masterStorageNeeded, boolean checkApplicationRight, String sortSource, boolean sortAscending) throws UserCancelledException, Throwable {
		XMLAssetQuery query = new XMLAssetQuery();
		if (assetTypeFilter != null) {
			query.addCondition("evtator:asset.type", assetTypeFilter);
		}
		query.addCondition("evtator:asset-flag", "is-output-template");
		if (masterStorageNeeded) {
			query.addCondition("evtator:storage_item.key", StorageItem.StorageItemKey.MASTER.getDBValue());
			query.addCondition("evtator:asset.storage_state", AssetBase.AssetStorageState.ONLINE.getDBValue());
		}
		if (targetAssetRef != null) {
			// Only the main type of the target is queried with a wildcard; TemplateFilter then
			// compares the exact allocation values on the client.
			query.addCondition("evtator:asset-type-allocation", "LIKE", Asset.AssetType.getMainType(targetAssetRef.getType()).getDBValue() + "*");
			DomainAccess domainAccess = targetAssetRef.getAsset().getDomainAccess();
			Xml orNd = query.createOr();
			for (String path : MiscUtilities.getHierarchicalPathPrefixes(domainAccess.getDomainID())) {
				query.addCondition(orNd, "evtator:asset.domain", path);
			}
			orNd = query.createOr();
			for (String path : MiscUtilities.getHierarchicalPathPrefixes(domainAccess.getDomain2ID())) {
				query.addCondition(orNd, "evtator:asset.domain2", path);
			}
		}
     List<AssetRef> queryResult = QueryAssetsAction.executeQuery(action, query, sortSource, sortAscending);
    	IterableFj<AssetRef> iter = IterableFj.filter(queryResult, new TemplateFilter(targetAssetRef, checkApplicationRight, masterStorageNeeded));
    	List<AssetRef> result = iter.toList();
     if (logger.isLoggable(Level.INFO)) {
    	 logger.info("output templates for asset " + targetAssetRef + ": " + result);
     }
    return result.toArray(new AssetRef[result.size()]);
	}

	private static final class TemplateFilter implements FunctionalJava.F<AssetRef, Boolean> {
		private final AssetRef targetAssetRef;
		private final boolean checkApplicationRight;
		private final boolean masterStorageNeeded;
		TemplateFilter(AssetRef targetAssetRef, boolean checkApplicationRight, boolean masterStorageNeeded) {
			this.targetAssetRef = targetAssetRef;
			this.checkApplicationRight = checkApplicationRight;
			this.masterStorageNeeded = masterStorageNeeded;
		}
		@Override
		public Boolean f(AssetRef templateAssetRef) {
			// The master storage is checked again on the client, because the query conditions
			// alone may return templates that do not meet it.
			if (masterStorageNeeded
					&& (templateAssetRef.getAsset().struct().getStorageItem(StorageItem.StorageItemKey.MASTER.getDBValue()) == null
						|| templateAssetRef.getAsset().getStorageState() != AssetBase.AssetStorageState.ONLINE))
			{
				return false;
			}
			// With no target, every template passes the type allocation check.
			if (targetAssetRef != null) {
    			String type = targetAssetRef.getAsset().getType();
  				boolean found = false;
  				for (AssetFeature featureCategory : templateAssetRef.getAsset().struct().getAssetFeatureIter("evtator:asset-type-allocation")) {
  					String v = featureCategory.getValueString();
  					if (v != null) {
  						// An allocation matches when it equals the target type exactly, or when it
  						// ends in '*' and the target type starts with the value once the '*' is
  						// removed.
  						if (type.equals(v)
  							|| (v.endsWith("*") && type.startsWith(MiscUtilities.stripJoker(v))))
  						{
  							found = true;
  							break;
  						}
  					}
  				}
  				if (! found) {
  					return false;
  				}
			}
			if (checkApplicationRight && ! AssetApplicationManager.getInstance().getAssetApplication(templateAssetRef.getAsset().getActualApplication()).hasPermission(templateAssetRef)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Client File (access to local file or by server URL without local access if supported).
	 */
	public static final class ClientFileLocator {
		private final String path;
		private final FileBase file;

		private ClientFileLocator(String path, FileBase file) {
			this.path = path;
			this.file = file;
		}

		/**
		 * Client URL representation for:
		 * <ul>
		 * <li>ftp, http, https, jar, mfpdf, nfs, smb, vfs</li>
		 * <li>Windows smb with:</br>漢字.txt as: smb://192.168.43.39/evtator%20more/漢字.txt or</br>漢字.txt as: 192.168.43.39/evtator%20more/漢字.txt or</br>漢字.txt as: //192.168.43.39/evtator%20more/漢字.txt</li>
		 * <li>asset://self.self.2</li>
		 * </ul>
		 */
		public static ClientFileLocator forEvtatorDataLink(String path) {
			return new ClientFileLocator(path, null);
		}

		/**
		 * Local File
		 */
		public static ClientFileLocator forLocalFile(FileBase file) {
			return new ClientFileLocator(file.getPath(), file);
		}

		/**
		 * A locator built without a file is a data link: it always counts as existing and is never
		 * a directory.
		 */
		public boolean isEvtatorDataLink() {
			return file == null;
		}

		public boolean exists() {
			return isEvtatorDataLink() || file.exists();
		}

		public FileBase getFile() {
			return file;
		}

		public String getAbsolutePath() {
			return isEvtatorDataLink() ? path : file.getAbsolutePath();
		}

		public boolean isDirectory() {
			return file != null && file.isDirectory();
		}

		@Override
		public String toString() {
			return path;
		}
	}

	/**
	 * Search on the server for the asset matching a file.
	 * <p>
	 * For every hit a virtual (temporary) assetref is returned.
	 *
	 * @param file local file or data link
	 * @param matchBitmap matching criteria - bitmap of:</br>
	 * 1 (file id),</br>
	 * 2 (asset volume URL),</br>
	 * 4 (original file path),</br>
	 * 8 (original file name),</br>
	 * 16 (storage hashcode).
	 * @return see {@link AssetPlacementFile}
	 * @throws UserCancelledException
	 * @throws Exception
	 */
	public AssetPlacementFile findAssetViaFile(Action action, ClientFileLocator file, int matchBitmap) throws UserCancelledException, Exception {
		AssetPlacementFile result[] = findAssetsViaFiles(action, new ClientFileLocator[] { file }, matchBitmap);
		return result[0];
	}

	/**
	 * Search on the server for the assets matching files.
	 * <p>
	 * For every hit a virtual (temporary) assetref is returned. Directories are skipped.
	 *
	 * @param files local files or data links
	 * @param matchBitmap matching criteria - bitmap of:</br>
	 * 1 (file id),</br>
	 * 2 (asset volume URL),</br>
	 * 4 (original file path),</br>
	 * 8 (original file name),</br>
	 * 16 (storage hashcode).
	 * @return array identical to parameter files with found assets or {@code null}, see {@link AssetPlacementFile}
	 * @throws Exception
	 */
	public AssetPlacementFile[] findAssetsViaFiles(Action action, ClientFileLocator files[], int matchBitmap) throws Exception {
		AssetPlacementFile result[] = new AssetPlacementFile[files.length];
		// A bitmap of 0 selects no criteria, so the server is not contacted and every entry stays
		// null.
		if (matchBitmap == 0) {
			return result;
		}
		AXml matchXml = AXml.createElement("match-criteria");
		// Each bit enables one match attribute; for example a bitmap of 24 (8 + 16) requests
		// matching by original file name and by hash code.
		if ((matchBitmap & 1) == 1) {
			matchXml.setAttr("file-id", "true");
		}
		if ((matchBitmap & 2) == 2) {
			matchXml.setAttr("asset-volume-url", "true");
		}
		if ((matchBitmap & 4) == 4) {
			matchXml.setAttr("original-filepath", "true");
		}
		if ((matchBitmap & 8) == 8) {
			matchXml.setAttr("original-file-name", "true");
		}
		if ((matchBitmap & 16) == 16) {
			matchXml.setAttr("hashcode", "true");
		}
		AXml dataXml = AXml.createElement("data");
		dataXml.appendChild(matchXml);
		AXml filesXml = dataXml.create("files");
		for (int i = 0; i < files.length; i++) {
			ClientFileLocator file = files[i];
			// Reference ids start at 1 because the result loop rejects ids that are not positive
			// (a missing id reads as -1).
			final int refID = i + 1;
			/* Directories are skipped */
			if (file.getFile() != null && file.isDirectory()) {
				continue;
			}
			// Data links send an empty URI here; their normalized path is sent as the uri
			// attribute below.
			String uri = (file.isEvtatorDataLink() ? "" : file.getFile().toURLString());
			String path = normalizePath(file.getAbsolutePath());
			AXml fileXml = AXml.createElement("file");
			if( file.exists()) {
				if(!file.isEvtatorDataLink()) {
					try {
						final long timeBegin = System.currentTimeMillis();
						// Hash codes are computed only for local files that exist; data links and
						// missing files go to the server without a hashcode attribute, and a
						// hashing failure is only logged.
						final String hashValue = MiscUtilities.computeHashCodeForFile(new FileInputStream(file.getFile()));
						final long estimatedTime = System.currentTimeMillis() - timeBegin;
						logger.info("computed hash code for file "+ file.getFile().getAbsolutePath() + " with size= "+file.getFile().length()+ " in " +  estimatedTime + " ms");
						fileXml.setAttr("hashcode", hashValue);
					} catch (Exception ex) {
						logger.info("error by calculating of hash code for file: "+path+ " "+ex.getMessage());
					}
				}
			}
			if (file.isEvtatorDataLink()) {
				fileXml.setAttr("uri", path);
			} else {
				fileXml.setAttr("uri", uri);
				fileXml.setAttr("path", path);
			}
			DXml.setRefId(fileXml, refID);
			filesXml.appendChild(fileXml);
		}
		// If every locator was a directory, the request would carry no files, so the call is
		// skipped and an all-null array is returned.
		if (filesXml.getFirstChildElement() == null) {
			/* Every file is a directory */
			return result;
		}
		RMIClientCommand rmiCommand = assetEventManager.getSession().createRmiCommand("asset.search-duplicate-files");
		RMIRequest request = new RMIRequest();
		request.setSlot("data", dataXml);
		request.expectResultSlots("data");
		request = rmiCommand.executeSync(request);
		AXml resultXml = request.getXmlSlot("data");
		for (AXml fileResultXml : resultXml.findAll("files.file")) {
			int refId = fileResultXml.getAttrInt("corpus:refid", -1);
			Check.isTrue(refId > 0, "refID not set for result asset {0}", fileResultXml);
			AXml assetResultXml = fileResultXml.find("asset");
			if (assetResultXml == null) {
				continue;
			}
			String matchByStr = assetResultXml.getAttr("corpus:match-by");
			int matchBy = mapMatchBy(matchByStr);
			AssetRef assetRef = AssetFactory.createTempAsset(assetEventManager.getSession().getDatabaseName(), assetResultXml);
			assetRef.getAsset().setRefId(null);
			// A missing matched-storage-sid gives 0; then the master storage chosen above stays,
			// unless some storage item itself has sid 0.
			long sid = assetResultXml.getAttrLong("corpus:matched-storage-sid", 0);
			// Falls back to the master storage when no storage item has the matched sid;
			// storage.getElementEx() below relies on one of the two being non-null.
			StorageItem storage = assetRef.getAsset().struct().getStorageItem(StorageItem.StorageItemKey.MASTER.getDBValue());
			for (StorageItem item : assetRef.getAsset().struct().getStorageItemIter()) {
				if (item.getSid() == sid) {
					storage = item;
					break;
				}
			}
			// refId was written as i + 1 when the request was built, so refId - 1 maps each server
			// hit back to the caller's array slot; files with no hit, and skipped directories,
			// keep a null entry.
			result[refId - 1] = new AssetPlacementFile(assetRef, storage.getElementEx(), storage, matchBy);
		}
		return result;
	}

	/**
	 * Maps the server's match reason back to the same bit values used in the request bitmap; an
	 * unknown or null reason gives 0.
	 */
	private int mapMatchBy(String matchByStr) {
		int matchBy = 0;
		if("hashcode".equals(matchByStr)) {
			matchBy = 16;
		} else if("original-file-name".equals(matchByStr)) {
			matchBy = 8;
		} else if ("original-filepath".equals(matchByStr)) {
			matchBy = 4;
		} else if ("file-id".equals(matchByStr)) {
			matchBy = 1;
		} else if ("asset-volume-url".equals(matchByStr)) {
			matchBy = 2;
		}
		return matchBy;
	}

	private String normalizePath(String path) {
		if (path != null) {
  		// On a Mac desktop client, paths are converted to precomposed Unicode so that they compare
  		// equal to the server-side paths.
  		if (AppEnvironment.isMacintosh() && ! AppEnvironment.isWeb()) {
				return MacPathUtil.toPrecomposedUnicode(path);
			}
		}
		return path;
	}

	/**
	 * @return always {@code false}
	 */
	public boolean isCheckedoutInside(AssetRef parentAssetRef, AssetRef assetRef) {
		return false;
	}

	public String getDuplicateExtension() {
		String ext = getUserPrefXml().getAttr("duplicate-extension");
		return ext != null ? ext : " D";
	}

	public String getVariantExtension() {
		String ext = getUserPrefXml().getAttr("variant-extension");
		return ext != null ? ext : " V";
	}

	public CheckinNewAction.ShowDialogFor getApplyTemplateDialogMode() {
		boolean showRootOnly = getUserPrefXml().getAttrBoolean("apply-template-show-root-asset-only", true);
		return showRootOnly ? CheckinNewAction.ShowDialogFor.ONLY_FIRST : CheckinNewAction.ShowDialogFor.ALL;
	}

	/**
	 * A missing "asset" preference element yields an empty one, so every getter falls back to its
	 * default.
	 */
	private AXml getUserPrefXml() {
		AXml prefsXml = null;
		UserPreferences prefs = getSession().getUserPreferences();
		prefsXml = prefs.getXml().find("asset");
		if (prefsXml == null) {
			prefsXml = AXml.createElement("asset");
		}
		return prefsXml;
	}

	/**
	 * Checks if the assets have a relation relType to the Parent/child or not.
	 */
	public boolean existsAssetRelType(AssetRef[] assetRefs, AssetTyping.AssetRelType relType, boolean isParent, boolean isNeededForAllAssets) {
		for (int i = 0; i < assetRefs.length; i++) {
			AssetRef assetRef = assetRefs[i];
			boolean hasRels;
			if (isParent) {
				hasRels = assetRef.getAsset().struct().getParentAssetRelIter(relType).exists();
			} else {
				hasRels = assetRef.getAsset().struct().getChildAssetRelIter(relType).exists();
			}
			if (isNeededForAllAssets) {
				if (! hasRels) {
					return false;
				}
			} else {
				if (hasRels) {
					return true;
				}
			}
		}
		// With an empty array the result is isNeededForAllAssets: vacuously true for "all", false
		// for "any".
		return isNeededForAllAssets;
	}

	public String getAssetRelSubTypeName(AssetTyping.AssetRelType relType, AssetTyping.AssetRelSubType relSubType) {
		if (relType != AssetTyping.AssetRelType.VARIANT) {
			return "";
		} else {
			if (relSubType == AssetTyping.AssetRelSubType.VARIANT_MANUAL) {
				return getSession().getLocalizedString("subtype-variant-manual");
			} else if (relSubType == AssetTyping.AssetRelSubType.VARIANT_MANUAL_NO_CONTENT_UPDATE) {
				return getSession().getLocalizedString("subtype-variant-manual-no-update-flag");
			} else if (relSubType == AssetTyping.AssetRelSubType.VARIANT_CLIENT_AUTO) {
				return getSession().getLocalizedString("subtype-variant-client-auto");
			} else if (relSubType == AssetTyping.AssetRelSubType.VARIANT_SERVER_AUTO) {
				return getSession().getLocalizedString("subtype-variant-server-auto");
			} else if (relSubType == AssetTyping.AssetRelSubType.VARIANT_RESOURCE_REPLACE) {
				return getSession().getLocalizedString("subtype-variant-replace-resource");
			} else {
				String typeStr = relSubType.toString();
				// Replaces dots with dashes and removes the last character of the subtype string
				// to form the localization key.
				typeStr = typeStr.replace('.', '-').substring(0, typeStr.length() - 1);
				return getSession().getLocalizedString("subtype-" + typeStr);
			}
		}
	}

	public AssetRef getRelatedChildAssetRef(AssetRef parentAssetRef, Collection<AssetRef> childAssetRefs, AssetTyping.AssetRelType relType) {
		for (AssetRef childAssetRef : childAssetRefs) {
			ChildAssetRel childRel = parentAssetRef.getAsset().struct().getChildAssetRel(childAssetRef.getAsset(), relType);
			if (childRel != null) {
				return childAssetRef;
			}
		}
		return null;
	}

	/**
	 * Check for every assetRef if there is a auto-server Variant relation to a other asset.
	 * In this case the assetRef is replaced by this asset.
	 * @throws Throwable
	 */
	public void resolveAutoServerVariantAssetRefs(Action action, AssetRef[] assetRefs) throws UserCancelledException, Throwable {
		while (resolveAutoServerVariantAssetRefsInternal(action, assetRefs));
	}

	/**
	 * Returns true only when at least one ref was redirected to its original asset and reloaded;
	 * the caller loops until no ref changes, so chains of server-auto variants resolve to the
	 * final original.
	 */
	private boolean resolveAutoServerVariantAssetRefsInternal(Action action, AssetRef[] assetRefs) throws UserCancelledException, Throwable {
		ApplicationSession appSession = ApplicationSession.getSession();
		// When offline, nothing is resolved and the outer loop ends at once.
		if (! appSession.isOnline()) {
			return false;
		}
		String dbName = appSession.getDatabaseName();
		List<AssetRef> readAssets = new ArrayList<AssetRef>();
		for (AssetRef assetRef : assetRefs) {
			Asset asset = assetRef.getAsset();
			// Only refs from the session's database are examined; refs from other databases are
			// left unchanged.
			if (dbName.equals(asset.getDBName()) ) {
				// Registered refs are rejected, because the asset behind the ref is replaced in
				// place below.
				if (assetRef.isRegistered()) {
					throw new IllegalArgumentException("resolveAutoServerVariantAssetRefs cannot be called with registered assetRefs");
				}
				ParentAssetRel variantRel = AssetUtil.getParentRelVariant(asset, AssetTyping.AssetRelSubType.VARIANT_SERVER_AUTO);
				if (variantRel != null) {
					long originalAssetID = variantRel.getParentAsset();
					logger.info("resolve auto-server variant: assetRef=" + assetRef + " - parent=" + originalAssetID);
					Asset tempAsset = new Asset().setDBName(asset.getDBName());
					// A version of -1 combined with a currversion of 0 is the same key pattern
					// used elsewhere here for loading the current asset by id.
					AssetUtil.setPrimaryKey(tempAsset, originalAssetID, -1, 0);
					assetRef.setAsset(tempAsset);
					readAssets.add(assetRef);
				}
			}
		}
		if (! readAssets.isEmpty()) {
			LoadAssetsAction.loadAssetsByAssetRefs(action, readAssets);
			return true;
		}
		return false;
	}

	public void createPlaceholderPreviews(Action action, AssetRef[] assetRefs) throws UserCancelledException, RMIClientCommandException {
		// Fails before any server call if an asset has a storage item whose key is not "dummy".
		checkOnlyDummyStorages(assetRefs);
		logger.info("create dummy storage items for assets " + Arrays.toString(assetRefs));
		action.progressLog("create-placeholder-previews-progress0");
		RMIClientCommand rmiCommand = action.getSession().createRmiCommand(CMD_PLACEHOLDER_PREVIEW);
		try {
			AXml dataXml = AXml.createElement("data");
			DXml.addNamespaceDecl(dataXml);
			AXml assetsNd = dataXml.create("assets");
			for (AssetRef assetRef : assetRefs) {
				assetsNd.appendChild(assetRef.getAsset().xml().cloneMutableDeep());
			}
			rmiCommand.setDataSlotXml("data", dataXml);
			// When the command fails, a cancellation is reported first: checkCanceled can throw in
			// place of the RMI error.
			try {
				rmiCommand.executeSync();
			} catch (RMIClientCommandException ex) {
				action.checkCanceled();
				throw ex;
			}
			action.checkCanceled();
			dataXml = rmiCommand.getDataSlotXml("data");
			for (AssetRef assetRef : assetRefs) {
				// Each result is matched by asset id; an asset missing from the reply throws, and
				// assets updated earlier in the loop stay updated.
				AXml assetXml = dataXml.find("assets.asset@id", assetRef.getAsset().getIdO().toString());
				if (assetXml == null) {
					throw new IllegalStateException("asset " + assetRef + " not found in server result");
				}
				assetRef.updateFromXml(assetXml);
			}
		} finally {
			// A cancelled action also cancels the server command; release always runs.
			if (action.isCanceled()) {
				rmiCommand.cancel();
			}
			rmiCommand.release();
		}
	}

	private void checkOnlyDummyStorages(AssetRef[] assetRefs) {
		for (AssetRef assetRef : assetRefs) {
			for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class)) {
				if (! storage.getKey().equals("dummy")) {
					throw new IllegalStateException("asset " + assetRef.getAsset() + " has a non-dummy storage: " + storage);
				}
			}
		}
	}

	/**
	 * Copy local file to server, reporting to a child progress of the action.
	 */
	@Deprecated
	public static void copyToServer(Action action, AssetTransaction assetTransaction, StorageItem storage) throws AssetException, UserCancelledException {
		// The child progress is ended in finally, so it is closed even when the upload fails or is
		// cancelled.
		Progress childProgress = action.getProgressListener().createChildProgress("assettransaction-storing-file", storage.getLocalFile().getName());
		try {
  		childProgress.setIndeterminate(false);
  		copyToServer(assetTransaction, storage, childProgress);
  	} finally {
  		childProgress.progressEnd();
  	}
	}

	/**
	 * Copy local file to server.
	 */
	public static void copyToServer(AssetTransaction assetTransaction, StorageItem storage, CopyProgress copyProgressOpt) throws AssetException, UserCancelledException {
		final FileBase localFile = storage.getLocalFile();
		// The adapter captures localFile.length() once, so the byte counts assume the file does
		// not change during the upload.
		if (localFile != null && localFile.exists()) {
			Progress progressToCopyProgressAdapter = new ProgressFilter(null) {
				final long totalSize = localFile.length();

				private volatile float currentProgress = 0.0f;

				/** Reports copied bytes in steps of at least one percent and at completion. */
				@Override
				public void progress(float progress) {
					if (copyProgressOpt != null) {
						// Forwards progress only when it has risen by at least 0.01 since the last
						// report, or at exactly 1.0, so a large upload sends at most about 100
						// byte updates plus the final one.
						if (progress - currentProgress >= .01f || progress == 1.) {
  						currentProgress = progress;
   						// Worked example: totalSize 2,000,000 bytes at progress 0.25 reports
   						// 500,000 bytes copied.
   						long bytesCopied = Math.round((double) totalSize * progress);
  						copyProgressOpt.bytesCopied(bytesCopied);
						}
  				}
	  		}
			};
			try {
				copyToServer(assetTransaction, storage, progressToCopyProgressAdapter);
			} finally {
				progressToCopyProgressAdapter.progressEnd();
			}
			return;
		}
		throw new AssetException("Local file doesn't exist");
	}

	/**
	 * Copy local file to server.
	 */
	private static void copyToServer(AssetTransaction assetTransaction, StorageItem storage, Progress progress) throws AssetException, UserCancelledException {
		final FileBase localFile = storage.getLocalFile();
		if (localFile != null && localFile.exists()) {
			try {
				Asset asset = storage.getAsset();
				logger.info("copyToServer started " + asset + " - " + storage.getKey() + " - " + storage.getLocalFile());
				FileConversionOption conversion;
    		// A directory is uploaded zipped as a Mac bundle; a plain file uses the conversion
    		// chosen for the storage item.
    		if (localFile.isDirectory()) {
    			conversion = FileConversionOption.MAC_BUNDLE_ZIPPED;
    		} else {
    			conversion = FileConversionOption.forWriteTo(storage);
    		}
				String targetMimetype = conversion.getResultMimetype();
				// If the conversion does not change the mimetype, the storage's own mimetype is
				// used for the upload target.
				if (targetMimetype == null) {
					targetMimetype = storage.getMimetype();
				}
				RMIClientCommand rmiCommand = assetTransaction.getOrCreateRMICommand();
				// Checks for cancellation before the upload, so a transaction already cancelled
				// never starts a transfer.
				if (rmiCommand.isCanceled()) {
					throw new UserCancelledException();
				}
				FileLocator targetFileLocator = rmiCommand.createFileLocatorForUpload(asset.getDomainAccess(), targetMimetype);
				rmiCommand.putFileEx(localFile, targetFileLocator, progress, conversion);
				progress.progress(1);
	 			// The storage item points to the uploaded temp location only after putFileEx
	 			// returns; if the upload fails, the item keeps its previous path.
	 			storage.setTempFileSysAndPath(targetFileLocator.getFsName(), targetFileLocator.getRelURL());
	 			if (targetMimetype != null && ! targetMimetype.equals(storage.getMimetype())) {
	 				storage.setMimetypeInternal(targetMimetype);
	 			}
				logger.info("copyToServer finished " + asset + " - " + storage.getKey() + " - " + storage.getLocalFile());
			} catch (UserCancelledException ex) {
				throw ex;
			} catch (Exception e) {
				// A failure while the thread is interrupted is reported as a user cancel, not as
				// an asset error.
				if (Thread.currentThread().isInterrupted()) {
					throw new UserCancelledException();
				} else {
					throw new AssetException(e);
				}
			}
			return;
		}
		throw new AssetException("Local file doesn't exist");
	}


	/**
	 * Returns if the current implementation supports local file access.<br>
	 * This means you get a hint for file parameters.
	 */
	public boolean supportsLocalFileAccess() {
		return false;
	}

	/**
	 * Check if {@link #getLocalFolder(boolean)} is supported or not.
	 */
	public boolean existsLocalFolder() {
		return false;
	}

	public boolean existsLocalAssetFolder(Asset asset) {
		return false;
	}

	/**
	 * @return false, if an asset is not on the local file system
	 */
	public boolean existsLocalInfoFile(Asset asset) {
		return false;
	}

	/**
	 * @return false, if an asset is not on the local file system
	 * @throws UserCancelledException when the user has clicked 'Cancel' in a dialog during this process
	 */
	public boolean readLocalInfoFile(AssetRef assetRef) throws DetailedException, UserCancelledException {
		return false;
	}

	/**
	 * Pause the given action with a list of templates (related to {@code assetRef} or fail back to {@link #getTemplateAssetRefs(Action, AssetRef, String, Set, boolean, boolean)}
	 * @param action
	 * @param assetRef
	 * @param templateFeatureKey feature key of a Relation from {@code assetRef} to the template.
	 * @param templateTypeOptions values to select for the {@code evtator:asset-flag} feature (fail back case).
	 * @param masterStorageNeeded if {@code true}, only templates with online masters are returned.
	 * @param checkApplicationRight includes a check the for application rights (fail back case).
	 * @param dialogTitle title of the selection dialog, shown if there is not exactly one related template.
	 * @return the selected template or {@code null} if no template was found
	 * @throws UserCancelledException when the user has clicked 'Cancel' in a dialog during this process
	 */
	public AssetRef selectTemplateAssetRefPausing(Action action, AssetRef assetRef, final String templateFeatureKey,
				Set<String> templateTypeOptions, boolean masterStorageNeeded, boolean checkApplicationRight, String dialogTitle, String dialogMessage) throws UserCancelledException, Throwable
	 {
		AssetRef template;
    AssetRef[] templates = getTemplateAssetRefsRelated(action, assetRef,
    		templateFeatureKey, masterStorageNeeded);
    // Exactly one related template is used without asking; none falls back to a type and domain
    // query; several, or the fallback list, are offered in a dialog.
    if (templates.length == 1) {
    	template = templates[0];
    } else {
    	if (templates.length == 0) {
    		/* Select from all templates */
    		templates = getTemplateAssetRefs(action,
    			assetRef, assetRef.getType(), templateTypeOptions, masterStorageNeeded, checkApplicationRight);
    		if (templates.length == 0) {
    			return null;
    		}
    	}
  		ActionData data = new ActionData();
 			data.setSelectAssetDialog("select-template-dialog", dialogTitle, dialogMessage, templates);
 			data = action.pauseAction(data);
      if (data.isCanceled()) {
      	throw new UserCancelledException();
      }
      int selectedIdx = data.getSelectedOptionIndex();
      // A dialog closed without a selection is treated as a cancel.
      if (selectedIdx < 0) {
      	throw new UserCancelledException();
      }
      template = templates[selectedIdx];
    }
  	logger.info("selected template for asset " + assetRef + ": " + template);
		return template;
	}

	/**
	 * Display all checkedout parents for assetRef
	 * @return the single parent or null, if no parent was checked out or if none is selected
	 * @throws DetailedException, UserCancelledException
	 */
	public AssetRef selectCheckedoutParentAssetRef(Action action, AssetRef assetRef, String dialogTitle, String dialogMessage) throws DetailedException, UserCancelledException {
		AssetRef[] parentAssetRefs = getCheckedoutParentAssetRefs(action, assetRef);
  	if (parentAssetRefs.length == 0) {
  		return null;
  	}
  	AssetRef parent;
  	if (parentAssetRefs.length == 1) {
  		parent = parentAssetRefs[0];
  	} else {
      /* Several checked-out parents: the user selects the one to use. */
      parent = showSelectAssetDialog(action, parentAssetRefs, dialogTitle, dialogMessage);
  	}
  	logger.info("selected checkedout parent asset for asset " + assetRef + ": " + parent);
	 return parent;
	}

	/**
	 * Show Dialog to select one of the assetRefs.
	 * @param assetRefs
	 * @return selected AssetRef or null if nothing selected
	 * @throws UserCancelledException
	 */
	public static AssetRef showSelectAssetDialog(Action action, AssetRef[] assetRefs, String title, String message) throws UserCancelledException {
		ActionData data = new ActionData();
		data.setOptionsDialog(title, message, DefaultAssetManager.getOptionNames( assetRefs));
		data = action.pauseAction(data);
		if (data.isCanceled()) {
			throw new UserCancelledException();
		}

		AssetRef selectAssetRef = null;
		int selectedIdx = data.getSelectedOptionIndex();
		/* selectedIdx == -1 if nothing selected. */
		if (selectedIdx > -1) {
			selectAssetRef = assetRefs[selectedIdx];
		}
		return selectAssetRef;
	}

	/**
	 * creates a String array of displayname for a array of assetRef.
	 */
	private static String[] getOptionNames(AssetRef[] assetRefs) {
		String[] optionNames = new String[assetRefs.length];
		for (int ii = 0; ii < assetRefs.length; ii++) {
			Asset asset = assetRefs[ii].getAsset();
			optionNames[ii] = asset.getDisplayName();
		}
		return optionNames;
	}

	/**
	 * Returns checkedout parents of this asset via direct checkedOutInsideID or parent relations.
	 * @param assetRef child asset version
	 * @return AssetRef[] assets, empty if none
	 * @throws DetailedException, UserCancelledException
	 */
	public AssetRef[] getCheckedoutParentAssetRefs(Action action, AssetRef assetRef) throws DetailedException, UserCancelledException {
		List<AssetRef> result = new LinkedList<AssetRef>();
		Asset asset = assetRef.getAsset();
		/* check out inside */
		AssetRef parentAssetRef = getCheckedoutParentAssetRef(action, assetRef, true);
		if (parentAssetRef != null) {
			result.add(parentAssetRef);
		} else {
    	/* only relations of the current version (-1) or of a checked out version (-2) of the parents */
			DataObjectIterable<ParentAssetRel> parentRels = asset.struct().getParentAssetRelIter(AssetTyping.AssetRelType.ACTUAL);
    	parentRels.addFilter(new DataObjectIterable.Filter<ParentAssetRel>() {
				@Override
				public boolean filter(ParentAssetRel rel) {
					// Keeps relations to the current parent version (-1) or to a checked-out
					// parent (currversion -2).
					return rel.getParentVersion() == -1 || rel.getParentCurrversion() == -2;
				}
			});
    	for (ParentAssetRel parentRel : parentRels) {
    		parentAssetRef = getParentAssetRefViaRelation(assetRef, parentRel);
    		if (parentAssetRef != null) {
            // Only parents that are not themselves checked out inside another asset are collected.
            if (parentAssetRef.getAsset().getCheckedOutInsideId() == -1L) {
            	result.add(parentAssetRef);
            }
          }
      }
      if (! result.isEmpty()) {
      	try {
    			LoadAssetsAction.loadAssetsByAssetRefs(action, result);
  			} catch (UserCancelledException ex) {
  				throw ex;
  			} catch (Throwable ex) {
  				throw new DetailedException(ex);
  			}
      }
		}
		if (result.isEmpty()) {
			return new AssetRef[0];
		} else {
			return result.toArray(new AssetRef[result.size()]);
		}
	}

	protected AssetRef getParentAssetRefViaRelation(AssetRef assetRef, ParentAssetRel parentRel) throws DetailedException, UserCancelledException {
		// Parent refs use version -1 and currversion -2, the checked-out version, which is read
		// from the local info file.
		AssetRef parentAssetRef = AssetFactory.createTempAsset(assetRef.getAsset().getDBName(), parentRel.getParentAsset(),
        -1 , -2);
  	if (readLocalInfoFile(parentAssetRef) && parentAssetRef.getAsset().getCheckedOutBy() == getSession().getUserID()) {
    	AssetApplication parentAssetApplication = AssetApplicationManager.getInstance().getAssetApplication(parentAssetRef);
    	if (parentAssetApplication.isCheckoutInsidePossible(parentAssetRef, assetRef)) {
       	return parentAssetRef;
    	}
  	}
  	return null;
	}

/**
 * For a given assetRef, the parent asset it is checked out inside is returned (loaded), or null if the asset
 * is not checked out inside another asset.
 */
public AssetRef getCheckedoutParentAssetRef(Action action, AssetRef assetRef, boolean checkLocalParentAsset) throws DetailedException, UserCancelledException {
	Asset asset = assetRef.getAsset();
	long checkedOutInsideID = asset.getCheckedOutInsideId();
	// Ids of zero or less mean the asset is not checked out inside a parent.
	if (checkedOutInsideID <= 0) {
		return null;
	} else {
		/* check out inside */
		AssetRef parentAssetRef = AssetFactory.createTempAsset(asset.getDBName(), checkedOutInsideID,
        -1 , -2);
    // When a local parent is required, a missing local info file raises a localized detailed error
    // before anything is loaded.
    if (checkLocalParentAsset && ! readLocalInfoFile(parentAssetRef)) {
    	getSession().throwDetailedException("error-AssetManager.local-parent-file-not-found", parentAssetRef.getDisplayName(), assetRef.getDisplayName());
    }
		try {
			LoadAssetsAction.loadAsset(action, parentAssetRef);
		} catch (UserCancelledException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new DetailedException(ex);
		}
		return parentAssetRef;
	}
}

	/**
	 * Returns the child assets checked out inside the given parent.
	 * @param parentAssetRef checked out version of the parent asset
	 * @return child assets checked out inside the parent
	 * @throws DetailedException, UserCancelledException
	 */
	public AssetRef[] getCheckedoutInsideAssetRefs(Action action, AssetRef parentAssetRef) throws Exception, UserCancelledException {
		// Requires the checked-out version (currversion -2) of the parent.
		Check.isEqual(-2, parentAssetRef.getAsset().getCurrversion(),
				"getCheckedoutInsideAssetRefs not called with the checkedout version of asset {0}", parentAssetRef);
		try {
			List<AssetRef> result = new LinkedList<AssetRef>();
			DataObjectIterable<ChildAssetRel> actualChildRels = parentAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL);
			/* only relations of the current version (-1) or of a checked out version (-2) of the childs */
			actualChildRels.addFilter(new DataObjectIterable.Filter<ChildAssetRel>() {
				@Override
				public boolean filter(ChildAssetRel rel) {
					return rel.getChildVersion() == -1 || rel.getChildCurrversion() == -2;
				}
			});
	    for (ChildAssetRel actualChildRel : actualChildRels) {
        AssetRef childAssetRef = AssetFactory.createTempAsset(parentAssetRef.getAsset().getDBName(), actualChildRel.getChildAsset(), -1, -2);
        /* Try to read local info files for a virtual assetref from local filesystem */
      	if (! readLocalInfoFile(childAssetRef)) {
      		/* Could not read from local filesystem: read from database */
      		LoadAssetsAction.loadAsset(action, childAssetRef);
  			}
        // A child counts only if its checked-out-inside id equals this parent's id, not just
        // because a relation exists.
        if (childAssetRef.getAsset().getCheckedOutInsideId() == parentAssetRef.getAsset().getId()) {
        	result.add(childAssetRef);
        }
	    }
			return result.toArray(new AssetRef[result.size()]);
		} catch (UserCancelledException ex) {
			throw ex;
		} catch (DetailedException ex) {
			throw ex;
		} catch (Exception e) {
			throw new DetailedException(e);
		}
	}

	/**
	 * If an asset is duplicated (via checkin-new), this controls if the original or duplicated
	 * asset uses the user rel. If true, the original uses it, otherwise the duplicated asset uses it.
	 * <br>Default is {@code true}.
	 * @return boolean
	 */
	public boolean getIsCreateUserRelAtDuplicate() {
		return getUserPrefXml().getAttrBoolean("create-user-rel-at-duplicate", true);
	}

	/**
	 * Create a temp file in the temp folder.
	 * @return FileBase
	 * @throws IOException
	 */
	public FileBase createTempFile(String prefix, String suffix) throws IOException {
		FileBase tempDir = getTempFolder();
		return ClientFileFactory.getInstance().createTempFile (prefix, suffix, tempDir);
	}

	/**
	 * Create a temp file for a storage item.
	 * The name of the file starts with Asset-ID + "-" + element index + "-" and ends with the storage's extension.<br>
	 * @return FileBase
	 * @throws IOException
	 */
	public FileBase createTempFile(StorageItem storage) throws IOException {
		FileBase tempDir = getTempFolder();
		String ext = StorageItemUtil.createExtension(storage);
		// Storages with no known extension get ".tmp", so the temp file still has a suffix.
		if("".equals(ext)) {
			// no extension known for the storage
			ext = ".tmp";
		}

		// Example: asset 4711 with element index 0 gives a name such as "4711-0-<random>.pdf".
		return ClientFileFactory.getInstance().createTempFile(storage.getAsset().getId() + "-" + storage.getElementIdx() + "-", ext, tempDir);
	}

	/**
	 * @return the default temp folder
	 */
	public FileBase getTempFolder() throws IOException {
		return ClientFileFactory.getInstance().toFileBase(new File(System.getProperty("java.io.tmpdir")));
	}
}
