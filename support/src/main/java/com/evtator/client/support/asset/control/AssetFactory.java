package com.evtator.client.support.asset.control;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.data.PersistenceManagerClient;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.impl.Workflow;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class should be used to create valid asset references.<br>
 * You can use this to create:
 * <ul>
 * <li>new assets
 * <li>new subassets for a given asset/assetref
 * <li>existing assets (object representation) given an AXML asset
 * </ul>
 * If you are not sure the asset can be found, this method will not check.
 * You have to request details of the asset in some way to prove it exists.
 */
public final class AssetFactory {

    private static final Logger logger = Logger.getLogger(AssetFactory.class.getName());

    /**
     * Create a new Asset with specified type.<br>
     * @param applicationID
     * @param dbName
     * @param assetType
     * @param assetName
     * @param userID
     * @return New asset
     */
    public static AssetRef createTempAsset(String applicationID, String dbName, String assetType, String assetName, int userID) {
        // This overload uses the given userID for the domain defaults and never uses a parent
        // asset.
        logger.finer("createTempAsset: applicationID=" + applicationID + ", dbName=" + dbName + ", assetType=" + assetType + ", assetName=" + assetName + ", userID=" + userID);
        AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(applicationID);
        AssetRef assetRef = assetApp.createAsset(assetType, dbName);
        if (assetName != null) {
            assetRef.getAsset().setName(assetName);
        }
        // A null parent with setDomainOfUser false means the domain is always taken from the user
        // given by userID.
        setNewAssetDefaults(null, assetRef, userID, false);
        return assetRef;
    }

    /**
     * Create a new Asset with specified type.<br>
     * @param appSession
     * @param applicationID
     * @param assetType
     * @param parentAssetRef
     * @return New asset
     */
    public static AssetRef createTempAsset(ApplicationSession appSession, String applicationID, String assetType, AssetRef parentAssetRef) {
        String dbName = appSession.getDatabaseName();
        logger.finer("createTempAsset: applicationID=" + applicationID + ", dbName=" + dbName + ", assetType=" + assetType + ", parent=" + parentAssetRef);
        AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(applicationID);
        AssetRef assetRef = assetApp.createAsset(assetType, dbName);
        setNewAssetDefaults(appSession, parentAssetRef, assetRef);
        return assetRef;
    }

    public static void setNewAssetDefaults(ApplicationSession appSession, AssetRef parentAssetRef, AssetRef assetRef) {
        boolean setDomainOfUser = isUseDomainOfUserForNewSubAssets(appSession);
        // appSession must not be null here, because both its preferences and its user ID are read.
        setNewAssetDefaults(parentAssetRef, assetRef, appSession.getUserID(), setDomainOfUser);
    }

    public static void setNewAssetDefaults(ApplicationSession appSession, Asset parentAsset, Asset asset) {
        boolean setDomainOfUser = isUseDomainOfUserForNewSubAssets(appSession);
        setNewAssetDefaults(parentAsset, asset, appSession.getUserID(), setDomainOfUser);
    }

    public static boolean isUseDomainOfUserForNewSubAssets(ApplicationSession appSession) {
        UserPreferences userPrefs = appSession.getUserPreferences();
        // The preference defaults to false, so a child asset takes its parent's domain unless the
        // user has opted in.
        return userPrefs.getXml().getBoolean("asset@use-domain-of-user-at-new-child-asset", false);
    }

    /**
     * Set Wfid, Wfstep, Wftarget based on domain.
     */
    private static void setNewAssetDefaults(AssetRef parentAssetRef, AssetRef assetRef, int userID, boolean setDomainOfUser) {
        Asset parentAsset = parentAssetRef != null ? parentAssetRef.getAsset() : null;
        setNewAssetDefaults(parentAsset, assetRef.getAsset(), userID, setDomainOfUser);
    }

    private static void setNewAssetDefaults(Asset parentAsset, Asset asset, int userID, boolean setDomainOfUser) {
        logger.finer("setNewAssetDefaults: assetRef=" + asset + ", parentAssetRef=" + parentAsset);
        // A new asset starts as the current version (currversion 0), with version number 1.
        asset.setCurrversion(0);
        asset.setVersion(1);
        CachedTables cachedTables = CachedTables.getInstance(asset.getDBName());
        // get the domain of the parent, do not check user for subassets
        DomainAccess domainAccess = asset.getDomainAccess();
        // An asset that already has a domain keeps it. Only an empty domain is filled, from the
        // parent or from the user.
        if (asset.getDomain() == null) {
            // With no parent, or when the user preference asks for it, the user's main domains are
            // used instead of the parent's.
            if (!setDomainOfUser && parentAsset != null) {
                domainAccess = parentAsset.getDomainAccess();
                asset.setDomainAccess(domainAccess);
            }
            else {
                // This assumes the party entry for userID is present in the cached tables.
                domainAccess = cachedTables.getEntry(Party.newPk(userID)).getMainDomains();
                asset.setDomainAccess(domainAccess);
            }
        }
        // Set the workflow for the new asset
        if (asset.getWfId() == -1) {
            // Get proper workflow by current user domain and this asset
            Workflow workflow = getByAssetTypeDomain(cachedTables, asset.getType(), domainAccess);
            if (workflow != null) {
                asset.setWfId(workflow.getId());
                // set default step of the workflow
                WorkflowStep step = cachedTables.getEntry(WorkflowStep.newPk(workflow.getId(), workflow.getDefStep()));
                if (step != null) {
                    asset.setWfStep(step.getWfStep());
                    // set target
                    int target = step.getDefParty();
                    // A negative default party leaves the asset's target as it was.
                    if (target >= 0) {
                        asset.setWfTarget(target);
                    }
                }
            }
        }
    }

    /**
     * Returns a Workflow per domain and assetType match.
     * @param cachedTables cached tables
     * @param assetType
     * @param domainAccess
     * @return a Workflow or null if no one match.
     */
    public static Workflow getByAssetTypeDomain(CachedTables cachedTables, String assetType, DomainAccess domainAccess) {
        // A null type can match no workflow, and returning early keeps the equals check below from
        // needing a guard.
        if (assetType == null) {
            return null;
        }
        ArrayList<Workflow> matchingWorkflows = new ArrayList<Workflow>(5);
        CachedTable<Workflow> workflowTable = cachedTables.getTable(Workflow.class);
        for (Workflow wf : workflowTable.getRecords()) {
            String defaultAssetType = wf.getAssettypeDef();
            if (defaultAssetType != null && defaultAssetType.equals(assetType)) {
                // look for matching domain
                if (wf.getDomainAccess().getMatchDomain(domainAccess, false)) {
                    // A workflow whose domain access equals the caller's exactly is returned at
                    // once, without scoring the others.
                    if (domainAccess.equals(wf.getDomainAccess())) {
                        return wf;
                    }
                    matchingWorkflows.add(wf);
                }
            }
        }
        // With no candidates there is nothing to score, so the caller leaves the asset's workflow
        // unset.
        if (matchingWorkflows.isEmpty()) {
            return null;
        }
        Workflow bestWf = null;
        // find the best workflow
        int domain1PathLength = domainAccess.getDomain1PathLength();
        int domain2PathLength = domainAccess.getDomain2PathLength();
        int minDelta = Integer.MAX_VALUE;
        for (Workflow wf : matchingWorkflows) {
            // Delta is the caller's domain path lengths minus the workflow's, so the deepest
            // matching workflow domain gives the smallest delta. With caller lengths 3 and 2 and
            // workflows of 1/1 and 2/2, the deltas are 3 and 1, so the 2/2 workflow wins.
            int delta = (domain1PathLength - wf.getDomainAccess().getDomain1PathLength()) + (domain2PathLength - wf.getDomainAccess().getDomain2PathLength());
            // The comparison is strict, so on a tie the workflow listed first in the cached table
            // is kept.
            if (minDelta > delta) {
                bestWf = wf;
                minDelta = delta;
            }
        }
        return bestWf;
    }

    /**
     * Create a new asset based on a local FileBase instance.
     * @param applicationID
     * @param dbName DB Name of session
     * @param file FileBase instance such as LocalFile or BufferedFile
     * @param userID
     * @param nameWithoutExtension if true, cut the extension from the name
     * @return New asset
     */
    public static AssetRef createTempAsset(String applicationID, String dbName, FileBase file, int userID, boolean nameWithoutExtension) {
        logger.finer("createTempAsset: applicationID=" + applicationID + ", dbName=" + dbName + ", file=" + file + ", userID=" + userID);

        AssetRef assetRef = null;
        String assetName = file.getName();

        // Requiring an index above 0 keeps names like ".profile" whole instead of cutting them to
        // an empty string.
        if (nameWithoutExtension && assetName.lastIndexOf(".") > 0) {
            assetName = assetName.substring(0, assetName.lastIndexOf("."));
        }

        if (file.isDirectory()) {
            assetRef = createTempAsset(applicationID, dbName, Asset.AssetType.GROUP.getDBValue(), assetName, userID);
        }
        else {
            // create the new asset
            Mimetype mimetype = CachedTables.getInstanceEx(dbName).getMimetypeUtil().getByFile(file);
            // The mimetype's default asset type is passed on as it is, even if it is null.
            String assetType = mimetype.getDefAssettype();
            assetRef = createTempAsset(applicationID, dbName, assetType, assetName, userID);
            // and add the appropriate storage item
            AssetElement assetElement = assetRef.getAsset().struct().createAssetElement(AssetTyping.AssetRelType.ACTUAL);
            StorageItem assetStorage = assetElement.struct().createOrGetStorageItem("master", mimetype.getMimetype());
            assetStorage.setLocalFile(file);

            // createTempAsset above has already applied these defaults, so this second call only
            // fills what is still unset.
            setNewAssetDefaults(null, assetRef, userID, false);
        }

        return assetRef;
    }

    private static Mimetype getMimetype(ApplicationSession appSession, FileBase file) {
        return appSession.getCachedTables().getMimetypeUtil().getByFile(file);
    }

    /**
     * Create a new asset based on a local FileBase instance.
     * @param appSession ApplicationSession
     * @param file FileBase instance such as LocalFile or BufferedFile
     * @param parentAssetRef parent asset (can be null) used for the defaults of the new asset
     * @param nameWithoutExtension if true, cut the extension from the name
     * @return New asset
     */
    public static AssetRef createTempAsset(ApplicationSession appSession, FileBase file, AssetRef parentAssetRef, boolean nameWithoutExtension) {
        logger.finer("createTempAsset: file=" + file);

        Mimetype mimetype = getMimetype(appSession, file);
        AssetApplication application = null;
        String assetType;
        // An OS X bundle is a directory but is handled as a single file of its mimetype, not as a
        // group.
        if (file.isDirectory() && !mimetype.isOsxBundle()) { // specific Mac bundles such as Pages, Keynote, Numbers
            assetType = Asset.AssetType.GROUP.getDBValue();
            // The typedef lookup runs only while online. Otherwise, or when no typedef or
            // application is found, the default application is used.
            if (appSession.isOnline()) {
                AssetTypedef assetTypeDef = appSession.getCachedTables().getEntry(AssetTypedef.newPk(assetType));
                if (assetTypeDef != null) {
                    application = AssetApplicationManager.getInstance().getAssetApplication(assetTypeDef.getDefApplication());
                }
            }
            if (application == null) {
                application = AssetApplicationManager.getInstance().getDefaultAssetApplication();
            }
        }
        else {
            assetType = mimetype.getDefAssettype();
            // A mimetype without a default asset type falls back to OTHER, so the created asset
            // always has a type.
            if (assetType == null) {
                assetType = Asset.AssetType.OTHER.getDBValue();
            }
            application = AssetApplicationManager.getInstance().getAssetApplication(mimetype.getDefApplication());
        }
        AssetRef assetRef = application.createAsset(assetType, appSession.getDatabaseName(), file, mimetype.getMimetype());
        // The name is read back from the created asset, because the application sets it from the
        // file.
        String assetName = assetRef.getAsset().getName();

        // Directories keep their full name, even when it contains a dot.
        if (nameWithoutExtension && !file.isDirectory() && assetName.lastIndexOf(".") > 0) {
            // name does have an extension
            assetName = assetName.substring(0, assetName.lastIndexOf("."));
            assetRef.getAsset().setName(assetName);
        }

        setNewAssetDefaults(appSession, parentAssetRef, assetRef);

        return assetRef;
    }

    /**
     * Create a new Asset with specified (default) type.
     * @param dbName Database name
     * @param type Asset type used in creating the new asset
     */
    public static AssetRef createTempAsset(String applicationID, String dbName, String type) {
        logger.finer("createTempAsset: applicationID=" + applicationID + ", dbName=" + dbName + ", assetType=" + type);
        AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(applicationID);
        return assetApp.createAsset(type, dbName);
    }

    /**
     * Create a new Asset without type information (primary information only)
     * @param dbName Database name
     * @param assetID Id of asset to create
     * @param assetVersion Version (0=CURR, -2=PREV)
     */
    public static AssetRef createTempAsset(String applicationID, String dbName, long assetID, int assetVersion) {
        logger.finer("createTempAsset: applicationID=" + applicationID + ", dbName=" + dbName + ", assetID=" + assetID + ", assetVersion=" + assetVersion);
        AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(applicationID);
        // The type is left empty because only the primary key is known at this point.
        AssetRef assetRef = assetApp.createAsset("", dbName);
        int version = -1;
        int currVersion = -1;
        // A version of 0 or -2 selects the current or previous version through currVersion. Any
        // other value is taken as an explicit version number, and currVersion stays -1.
        if (assetVersion == 0) {
            currVersion = 0;
        }
        else if (assetVersion == -2) {
            currVersion = -2;
        }
        else {
            version = assetVersion;
        }
        AssetUtil.setPrimaryKey(assetRef.getAsset(), assetID, version, currVersion);
        return assetRef;
    }

    /**
     * Create a new Asset without type information (primary information only).
     * IMPORTANT: No application ID filter involved. Therefore call this one only within trusted classes.
     * @param dbName Database name
     * @param assetID Id of asset to create
     * @param version Version
     * @param currVersion Current Version (0=CURR, -2=PREV)
     */
    public static AssetRef createTempAsset(String dbName, long assetID, int version, int currVersion) {
        // This skips the application lookup and builds the asset directly.
        final Asset asset = new Asset().setDBName(dbName);
        AssetUtil.setPrimaryKey(asset, assetID, version, currVersion);
        return new AssetRef(asset);
    }

    /**
     * Create a new Asset without type information (primary information only)
     * @param dbName Database name
     * @param assetID Id of asset to create
     * @param assetVersion Version
     * @param assetCurrVersion Current Version (0=CURR, -2=PREV)
     */
    public static AssetRef createTempAsset(String applicationID, String dbName, long assetID, int assetVersion, int assetCurrVersion) {
        logger.finer("createTempAsset: applicationID=" + applicationID + ", dbName=" + dbName + ", assetID=" + assetID + ", assetVersion=" + assetVersion + ", assetCurrVersion=" + assetCurrVersion);
        AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(applicationID);
        AssetRef assetRef = assetApp.createAsset("", dbName);
        AssetUtil.setPrimaryKey(assetRef.getAsset(), assetID, assetVersion, assetCurrVersion);
        return assetRef;
    }

    /**
     * Create a temporary asset out of xml asset data.<br>
     * Please be aware, this method won't do any communication. It will simply create an
     * asset with data from the xml asset node and work with it as is.
     * @param dbName Database name
     * @param assetXml XML element which contains the data to create the asset
     */
    public static AssetRef createTempAsset(String dbName, AXml assetXml) {
        return new AssetRef(createAsset(dbName, assetXml));
    }

    public static Asset createAsset(String dbName, AXml assetXml) {
        // An attached node still produces an asset. The warning carries an exception only so the
        // stack trace shows the caller.
        if (assetXml.getParentNode() != null) {
            // The check avoids cloning the node and building the message when warnings are not
            // logged.
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Asset with parent node \"" + assetXml.getParentNode().getNodeName() + "\" created: " + assetXml.cloneMutableFlat(), new IllegalStateException("Non-orphan asset node"));
            }
        }
        final Asset asset = (Asset) new PersistenceManagerClient().mapRecursive(assetXml);
        asset.setDBName(dbName);
        // This runs after mapping, so the namespace declaration is added to the caller's XML node,
        // not to the mapped asset.
        DXml.addNamespaceDecl(assetXml);
        AssetUtil.markFirstPages(asset);
        return asset;
    }

}
