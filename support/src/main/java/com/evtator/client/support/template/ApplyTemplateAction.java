/*
 * Creates new assets as copies of a selected template and of every copy template reachable below
 * it through child relations. execute() first collects that template tree, sends all template ids
 * and versions to the server command named by CLEANUP_CMD, rebuilds the returned assets, and
 * creates one new instance per template through its asset application. orgId2NewAsset maps each
 * template id to its new copy and must be filled before the relation fixing runs, because
 * mustKeepRelation, fixParentRel and fixChildRel rely on it to redirect links between templates to
 * their copies or drop them. The new root may then be linked to a given parent or child asset, and
 * all copies go through a CheckinNewAction whose result becomes this action's result.
 */
package com.evtator.client.support.template;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.CheckinNewAction.ShowDialogFor;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUpdate;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelSubType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An action which can be used to create new assets as a copy of selected
 * asset template(s).
 *
 * By default this action shows a GUI to configure and create the template.
 *
 *
 */
public class ApplyTemplateAction extends Action
{
    private static final Logger logger = Logger.getLogger(ApplyTemplateAction.class.getName());

    /**
     * Name of the RMI command execute() calls; its "data" slot carries one asset element per
     * template in and the rebuilt assets back, read by position.
     */
    public static final String CLEANUP_CMD = "asset.asset-duplicate";

    /**
     * ActionData property with the db value of the relation sub type used to link the new root to
     * the second asset ref.
     */
    private static final String prop_relType = "relType";
    
    /** Property bool: true if assetRefs[1] is a child asset */
    private static final String prop_relDirection = "relDirection";

    // template asset to apply to the parent asset.
    private AssetRef templateAssetRef;
    // if given this asset is set as the parent of the template applied
    private AssetRef parentAssetRef;
    // if given this asset is set as child of the template applied
    private AssetRef childAssetRef;
    
    /**
     * Sub type of the link between the new root copy and parentAssetRef or childAssetRef;
     * UNDEFINED means no such link is created.
     */
    private AssetRelSubType assetRelType;
    
    /**
     * Optional; receives the first result asset after checkin.
     */
    private TemplateCallbackHandler callback;
    
    /**
     * For each original template asset id (asset id in templateAssetRefs array)
     * store the new asset created from it.
     */
    private OrgId2NewAsset orgId2NewAsset;
    // all parent templates including the template selected by the user.
    private AssetRef[] templateAssetRefs;

    /**
     * Stays null until execute() finishes, then holds the assets reported by the CheckinNewAction.
     */
    private AssetRef[] resultAssetRefs;
    
    /** if true (default) show a dialog to modify the created assets */
    private boolean showDialog = true;

    /**
     * A null relation type becomes UNDEFINED, so the new root is not linked to parentAssetRef;
     * childAssetRef is never set by this constructor.
     */
    public ApplyTemplateAction(ApplicationSession appSession,
            AssetRef templateAssetRef, AssetRef parentAssetRef, AssetRelSubType assetRelType, TemplateCallbackHandler callback)
    {
        super(appSession);

        this.parentAssetRef = parentAssetRef;
        this.templateAssetRef = templateAssetRef;
        if(assetRelType==null) {
            assetRelType = AssetRelSubType.UNDEFINED;
        }
        this.assetRelType = assetRelType;
        this.callback = callback;
    }

    public ApplyTemplateAction(ApplicationSession appSession,
            AssetRef templateAssetRef, AssetRef parentAssetRef, AssetRelSubType assetRelType)
    {
        this(appSession, templateAssetRef, parentAssetRef, assetRelType, null);
    }
    
    /**
     * The first asset ref is the template; an optional second ref is the asset to link with, as
     * child unless prop_relDirection is false, in which case it becomes the parent. With a single
     * ref no relation type is read.
     */
    public ApplyTemplateAction(ApplicationSession appSession, ActionData data)
    {
        super(appSession);
        
        AssetRef[] assetRefs = data.getAssetRefs();
        assert assetRefs!=null;
        templateAssetRef = assetRefs[0];
        if(assetRefs.length>1) {
            assetRelType = AssetRelSubType.dbValueOf(data.getPropertyString(prop_relType));
            boolean selectedAssetAsChild = data.getPropertyBoolean(prop_relDirection, true);            
            if(selectedAssetAsChild) {
                childAssetRef = assetRefs[1];
            } else {
                parentAssetRef = assetRefs[1];
            }
        }
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable
    {
        // load all templates in the tree of the selected template
        this.templateAssetRefs = loadTemplatesInTree(templateAssetRef);
        if(logger.isLoggable(Level.INFO)) {
            logger.info("apply template " + templateAssetRef.getDisplayName() + (parentAssetRef != null ? ", parent asset " + parentAssetRef.getDisplayName() : ""));
            logger.info("all templates in tree: " + AssetUtil.toDialog(Arrays.asList(templateAssetRefs)));
        }

        // server duplicates templates
        AXml assetsXml = AXml.createElement("assets");
        // Each template is sent with its id and current version, in the same order as
        // templateAssetRefs.
        for (AssetRef assetRef : templateAssetRefs)
        {
            AXml assetXml = AXml.createElement("asset");
            assetXml.setAttr("id", assetRef.getAsset().getId());
            assetXml.setAttr("currversion", assetRef.getCurrversion());
            assetsXml.appendChild(assetXml);
        }
        // The command is released in finally even when executeSync throws; the null check covers a
        // failing createRmiCommand.
        RMIClientCommand rmiCommand = null;
        AXml resultXml;
        try {
            rmiCommand = appSession.createRmiCommand(CLEANUP_CMD);
            rmiCommand.setDataSlotXml("data",assetsXml);
            rmiCommand.executeSync();
            resultXml = rmiCommand.getDataSlotXml("data");
        } finally {
            if(rmiCommand!=null) {
                rmiCommand.release();
            }            
        }
        // Each returned asset element replaces the template at the same position, so the n-th
        // element updates the n-th template, keeping the root first. The element is detached from
        // the result before parsing, and the new Asset keeps the template's DB name.
        int pos = 0;
        for (AXml assetXml : resultXml.findAll("asset")) {
            assetXml.remove();
            templateAssetRefs[pos] = new AssetRef(new Asset().setDBName(templateAssetRefs[pos].getDBName()));
            AssetUpdate.fromXml(templateAssetRefs[pos].getAsset(), assetXml);
            pos++;
        }
        // Ids of the templates as rebuilt from the server reply; mustKeepRelation uses them to
        // tell whether a relation end lies inside the copied tree.
        Set<Long> templatesSet = new HashSet<Long> ();
        for (AssetRef assetRef : templateAssetRefs) {
            templatesSet.add(assetRef.getId());
        }

        // The shared index i keeps orgIds and newAssets aligned, so entry i pairs template i with
        // the instance created from it.
        List<AssetRef> checkinNewAssets = new ArrayList<AssetRef> (templateAssetRefs.length);
        orgId2NewAsset = new OrgId2NewAsset(templateAssetRefs.length);
        int i = 0;
        for (AssetRef templateAssetRef : templateAssetRefs) {
            AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(templateAssetRef);
            AssetRef newAssetRef = assetApplication.createTemplateInstance(templateAssetRef);
            orgId2NewAsset.orgIds [i] = templateAssetRef.getId();
            orgId2NewAsset.newAssets [i++] = newAssetRef;
            checkinNewAssets.add(newAssetRef);
        }
        assert(checkinNewAssets.size() > 0);

        // For parent relations the current asset is the child end, for child relations it is the
        // parent end; kept relations are redirected to the copies, the rest are removed together
        // with their element rels where needed.
        for (AssetRef newAssetRef : checkinNewAssets) {
            long orgId = orgId2NewAsset.getOriginalId(newAssetRef);
            // arrange parent rel
            for (ParentAssetRel parentRel : newAssetRef.getAsset().struct().getParentAssetRelIter()) {
                long orgParentId = parentRel.getParentAsset();
                if (mustKeepRelation(parentRel, orgParentId, orgId, templatesSet)) {
                    // Null when the parent is outside the copied tree; fixParentRel then only
                    // fills the child origin id.
                    AssetRef newParentAsset = orgId2NewAsset.getAsset(orgParentId);
                    fixParentRel(parentRel, newAssetRef, orgParentId, newParentAsset);
                } else {
                    deleteRelation(parentRel);
                }
            }

            // arrange child rel
            for (ChildAssetRel childRel : newAssetRef.getAsset().struct().getChildAssetRelIter()) {
                long orgChildId = childRel.getChildAsset();
                if (mustKeepRelation(childRel, orgId, orgChildId, templatesSet)) {
                    AssetRef newChildAsset = orgId2NewAsset.getAsset(orgChildId);
                    fixChildRel(childRel, newAssetRef, orgChildId, newChildAsset);
                } else {
                    deleteRelation(childRel);
                }
            }

            // Template markers are cleared so the copies are saved as ordinary assets.
            TemplateUtil.removeTemplateMarkers(newAssetRef);
        }

        // force transformation content for created assets
        for (AssetRef newAssetRef : checkinNewAssets) {
            // Child element rels recognised as transformations get their asset rel flagged to
            // force a content update.
            for (ChildAssetElementRel elemRel : newAssetRef.getAsset().getAll(ChildAssetElementRel.class)) {
                if (AssetTransformationUtil.isTransformation((AssetElementRel) elemRel)) {
                    ChildAssetRel rel = elemRel.getAssetRelEx();
                    rel.setForceUpdateContent(true);
                }
            }
        }
        
        // first asset is the original selected
        AssetRef newRootAssetRef = checkinNewAssets.get(0);
        // A link is created only when a relation type other than UNDEFINED was given together with
        // the asset to link to.
        if (parentAssetRef != null && assetRelType != AssetTyping.AssetRelSubType.UNDEFINED) {
            newRootAssetRef.getAsset().struct().createOrGetParentAssetRel(parentAssetRef.getAsset(), assetRelType);
        }
        if (childAssetRef != null && assetRelType != AssetTyping.AssetRelSubType.UNDEFINED) {
            newRootAssetRef.getAsset().struct().createOrGetChildAssetRel(childAssetRef.getAsset(), assetRelType);
        }

        // checkin assets and optionally show dialog
        AssetRef[] arr = checkinNewAssets.toArray(new AssetRef[checkinNewAssets.size()]);
        Map<Integer, ?> options = Collections.singletonMap(21,
                Boolean.FALSE);
        CheckinNewAction action;
        // With the dialog enabled the asset manager decides for which assets it is shown;
        // otherwise the copies are checked in without a dialog.
        if(showDialog) {
            final ShowDialogFor sdf = AbstractApplication.getInstance().getAssetManager().getApplyTemplateDialogMode();
            action = CheckinNewAction.createInstance(appSession, null, arr, options, false, sdf);
        } else {
            action = CheckinNewAction.createInstance(appSession, null, arr, options, false, false);
        }
        // The checkin action is also told to connect to the parent, under the same condition as
        // the relation created above.
        if (parentAssetRef != null && assetRelType != AssetTyping.AssetRelSubType.UNDEFINED) {
            action.setConnectToParentAsset(parentAssetRef);
        }

        // Runs the checkin as the next action; its result data is only read after it returns.
        executeNextEx(action);

        // provide resulting assets as found by CheckinAction in our result
        resultAssetRefs = action.getResultData().getAssetRefs();
        // The callback only gets the first result, and is skipped when checkin returned no assets.
        if (resultAssetRefs.length > 0 && callback != null) {
            callback.execCallback(resultAssetRefs[0]);
        }
    }

    /**
     * If true will show the dialog to create the asset, else assets are simply created.
     *
     * @param showDialog
     */
    public void setShowDialog(boolean showDialog)
    {
        this.showDialog = showDialog;
    }

    public boolean getShowDialog()
    {
        return showDialog;
    }
    
    public AssetRef[] getResultAssetRefs() {
        return resultAssetRefs;
    }
    
    /**
     * Two parallel arrays searched linearly. getOriginalId matches by object identity, so only the
     * exact AssetRef instances stored in execute() are found, and any other throws
     * IllegalStateException; getAsset returns null for an id that was not copied. With duplicate
     * entries the first match wins.
     */
    private static final class OrgId2NewAsset {
        public final long[] orgIds;
        public final AssetRef[] newAssets;

        OrgId2NewAsset(int size) {
            this.orgIds = new long[size];
            this.newAssets = new AssetRef[size];
        }
        
        public long getOriginalId(AssetRef newAsset) {
            for(int i = 0; i < newAssets.length; ++i) {
                if (newAssets[i] == newAsset) {
                    return orgIds[i];
                }
            }
            throw new IllegalStateException("original asset id not found for asset " + newAsset.getName());
        }

        public AssetRef getAsset(long orgId) {
            for(int i = 0; i < newAssets.length; ++i) {
                if (orgIds[i] == orgId) {
                    return newAssets[i];
                }
            }
            return null;
        }
    }
    
    // drop variant rel if it points to a template outside the selection
    // keep only rels of type 'ACTUAL' between two templates of the selection
    private boolean mustKeepRelation(ChildAssetRel rel, long orgParentId, long orgChildId, Set<Long> templatesSet) {
        // Used for the child relations of a copy, whose own id is the parent end. A VARIANT is
        // kept only if its child was copied; other types are kept even when the child lies
        // outside. When both ends were copied only ACTUAL survives: for example an ACTUAL from
        // template 5 to template 7 stays, a TARGET between them is removed.
        AssetTyping.AssetRelType relType = rel.getType();
        boolean keepRelation;
        if (relType == AssetTyping.AssetRelType.VARIANT) {
            keepRelation = templatesSet.contains(orgChildId);
        }
        else {
            keepRelation = true;
        }
        if (keepRelation && templatesSet.contains(orgChildId) && templatesSet.contains(orgParentId)) {
            keepRelation = relType == AssetTyping.AssetRelType.ACTUAL;
        }
        return keepRelation;
    }

    // remove all USERs, TARGETs and ACTUALs pointing to a template outside the selection
    // drop rel if it connects two templates of the selection with rel type 'ACTUAL'
    private boolean mustKeepRelation(ParentAssetRel rel, long orgParentId, long orgChildId, Set<Long> templatesSet) {
        // Used for the parent relations of a copy, whose own id is the child end. USER, TARGET and
        // ACTUAL are kept only if their parent was copied, other types always pass this test. When
        // both ends were copied ACTUAL is dropped here, so an ACTUAL between two copied templates
        // survives only through the parent's child relation checked in the other overload.
        AssetTyping.AssetRelType relType = rel.getType();
        boolean keepRelation;
        if (relType == AssetTyping.AssetRelType.USER || relType == AssetTyping.AssetRelType.TARGET || relType == AssetTyping.AssetRelType.ACTUAL) {
            keepRelation = templatesSet.contains(orgParentId);
        }
        else {
            keepRelation = true;
        }
        if (keepRelation && templatesSet.contains(orgChildId) && templatesSet.contains(orgParentId)) {
            keepRelation = relType != AssetTyping.AssetRelType.ACTUAL;
        }
        return keepRelation;
    }

    /**
     * When the parent was copied, the relation and, for TARGET and ACTUAL, its element rels are
     * pointed at the parent copy. ACTUAL and VARIANT relations get a parent origin id if theirs is
     * negative, and a VARIANT content version other than -1 is reset to 1. The child origin id is
     * filled whenever it is negative, even if the parent was not copied.
     */
    private void fixParentRel(ParentAssetRel parentRel, AssetRef newAssetRef, long orgParentId, AssetRef newParentAsset) {
        if (newParentAsset != null) {
            AssetTyping.AssetRelType relType = parentRel.getType();
            if (relType == AssetTyping.AssetRelType.TARGET || relType == AssetTyping.AssetRelType.ACTUAL) {
                // point all edge elems to clones
                for (ParentAssetElementRel parentElemRel : parentRel.getAssetElementRelIter()) {
                    parentElemRel.setNewParentAsset(newParentAsset.getAsset());
                }
            }
            parentRel.setNewParentAsset(newParentAsset.getAsset());
    
            // ensure parentAssetOrg and parentContentVersion are set also for variant rels
            if ((AssetTyping.AssetRelType.ACTUAL == parentRel.getType() || AssetTyping.AssetRelType.VARIANT == parentRel.getType()) && parentRel.getParentAssetOrg() < 0) {
                parentRel.setParentAssetOrg(orgParentId);
            }
            if (AssetTyping.AssetRelType.VARIANT == parentRel.getType() && parentRel.getParentContentVersion() != -1) {
                parentRel.setParentContentVersion(1);
            }
        }
        // getOriginalId yields the id of the template this copy was made from, which must be an
        // AssetRef stored in orgId2NewAsset.
        if ((AssetTyping.AssetRelType.ACTUAL == parentRel.getType() || AssetTyping.AssetRelType.VARIANT == parentRel.getType()) && parentRel.getChildAssetOrg() < 0) {
            parentRel.setChildAssetOrg(orgId2NewAsset.getOriginalId(newAssetRef));
        }
    }

    /**
     * Mirrors fixParentRel for the parent end of a relation: when the child was copied, the
     * relation and, for TARGET and ACTUAL, its element rels are pointed at the child copy, a
     * negative child origin id is filled, and ACTUAL relations are flagged to force a content
     * update. The parent origin id is filled whenever it is negative.
     */
    private void fixChildRel(ChildAssetRel childRel, AssetRef newAssetRef, long orgChildId, AssetRef newChildAsset) {
        if (newChildAsset != null) {
            AssetTyping.AssetRelType relType = childRel.getType();
            if (relType == AssetTyping.AssetRelType.TARGET || relType == AssetTyping.AssetRelType.ACTUAL) {
                // point all edge elems to clones
                for (ChildAssetElementRel childElemRel : childRel.getAssetElementRelIter()) {
                    childElemRel.setNewChildAsset(newChildAsset.getAsset());
                }
            }
            childRel.setNewChildAsset(newChildAsset.getAsset());

            // ensure childAssetOrg is set also for variant rels
            if ((AssetTyping.AssetRelType.ACTUAL == childRel.getType() || AssetTyping.AssetRelType.VARIANT == childRel.getType()) && childRel.getChildAssetOrg() < 0) {
                childRel.setChildAssetOrg(orgChildId);
            }
            if (AssetTyping.AssetRelType.ACTUAL == childRel.getType()) {
                childRel.setForceUpdateContent(true);
            }
        }
        if ((AssetTyping.AssetRelType.ACTUAL == childRel.getType() || AssetTyping.AssetRelType.VARIANT == childRel.getType()) && childRel.getParentAssetOrg() < 0) {
            childRel.setParentAssetOrg(orgId2NewAsset.getOriginalId(newAssetRef));
        }
    }

    /**
     * TARGET and ACTUAL relations own element rels, so they are removed together with them; other
     * types are deleted alone.
     */
    private void deleteRelation(AssetRel<?> rel) {
        AssetTyping.AssetRelType relType = rel.getType();
        // remove all elem rels before removal
        if (relType == AssetTyping.AssetRelType.TARGET || relType == AssetTyping.AssetRelType.ACTUAL) {
            rel.removeWithElementRels();
        }
        else {
            rel.delete();
        }
    }
    
    /**
     * Includes rootTemplate
     *
     * @param rootTemplate
     * @throws UserCancelledException
     * @throws Exception
     */
    private AssetRef[] loadTemplatesInTree(AssetRef rootTemplate) throws UserCancelledException, Exception
    {
        // Breadth first: each round appends the current level, collects child ids not seen yet,
        // loads them in one batch and keeps only copy templates as the next level. For a root R
        // with children A, a copy template, and B, which is not, the result is R, A; B is loaded
        // but dropped and its children are never visited. knownAssetIds stops shared children and
        // cycles from being loaded twice.
        List<AssetRef> resultTemplates = new LinkedList<AssetRef>();
        List<AssetRef> parentTemplates = new ArrayList<AssetRef>();
        parentTemplates.add(rootTemplate);
        Set<Long> knownAssetIds = new HashSet<Long>();
        knownAssetIds.add(rootTemplate.getId());
        ArrayList<AssetCacheKey> childKeys = new ArrayList<AssetCacheKey>();
        while(!parentTemplates.isEmpty()) {
            resultTemplates.addAll(parentTemplates);
            childKeys.clear();
            for (AssetRef parentTemplate : parentTemplates)
            {
                for(ChildAssetRel childRel : parentTemplate.getAsset().struct().getChildAssetRelIter()) {
                    long childId = childRel.getChildAsset();
                    if (knownAssetIds.add(childId))
                    {
                        childKeys.add(new AssetCacheKey(childId, 0, 0));
                    }
                }
            }
            if(childKeys.isEmpty()) {
                break;
            }

            parentTemplates.clear();
            AssetRef[] childAssetRefs = LoadAssetsAction.loadAssetsByKeys(this, childKeys);
            for (AssetRef childAssetRef : childAssetRefs)
            {
                // Entries the loader returned as null are skipped, and non-template children end
                // that branch of the walk.
                if(childAssetRef!=null && TemplateUtil.isCopyTemplate(childAssetRef)) {
                    parentTemplates.add(childAssetRef);
                }
            }
        }

        return resultTemplates.toArray(new AssetRef[resultTemplates.size()]);
    }

}
