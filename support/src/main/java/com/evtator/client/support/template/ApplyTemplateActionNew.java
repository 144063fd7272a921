package com.evtator.client.support.template;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.CheckinNewAction.ShowDialogFor;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns a template, plus every copy template reachable through its child relations, into new asset
 * instances with relations remapped among the copies. The root instance is always first in the
 * result.
 */
public class ApplyTemplateActionNew extends Action {
	/**
	 * Logs under the name of ApplyTemplateAction, not this class.
	 */
	private static final Logger logger = Logger.getLogger(ApplyTemplateAction.class.getName());

	/**
	 * Server command that duplicates every template of the tree in one call.
	 */
	public static final String CLEANUP_CMD = "asset.asset-duplicate";

	/**
	 * Property for action data with type {@code String} defining a name of type {@link AssetTyping.AssetRelType}.
	 */
	private static final String prop_relType= "relType";
	/**
	 * Property for action data with type {@code boolean} defining direction of
	 * relation type value defined in property {@link #prop_relType}: {@code true} - template -> selection,
	 * {@code false} - selection -> template
	 */
	private static final String prop_relDirection= "relDirection";

	/**
	 * All templates within the copy tree. The first element is the root template. There
	 * might be possible child templates after root template.
	 */
	private AssetRef[] templateAssetRefs;
	/**
	 * Root template; loadTemplatesInTree expands it into templateAssetRefs.
	 */
	private AssetRef templateAssetRef;

	private AssetRef parentAssetRef;
	/**
	 * Set only by the ActionData constructor when the selection is the child of the new root
	 * instance.
	 */
	private AssetRef childAssetRef;
	/**
	 * Never null once a constructor that sets it has run; a null argument becomes UNDEFINED, which
	 * suppresses linking the root to a selected asset.
	 */
	private AssetTyping.AssetRelType assetRelType;
	/**
	 * Built in execute; fixParentRel and fixChildRel rely on it being filled before they run.
	 */
	private OrgId2NewAsset orgId2NewAsset;
	private boolean showDialog;
	private String dialogKey;
	private AssetRef[] resultAssetRefs;

	/**
	 * Creates an asset template instance.
	 * @param templateAssetRef Asset Ref of the template to create an instance from.
	 */
	public ApplyTemplateActionNew(AssetRef templateAssetRef) {
		// No parent and no relation type, so the root instance gets no extra relation.
		this(templateAssetRef, null, null);
	}

	/**
	 * Creates an asset template instance.
	 * @param templateAssetRef Asset Ref of the template to create an instance from.
	 * @param parentAssetRef Asset Ref to create an new relation with to. Might be {@code null}.
	 * @param assetRelType Asset relation type. {@code null}  if parameter {@code parentAssetRef} {@code null}.
	 */
	public ApplyTemplateActionNew(AssetRef templateAssetRef, AssetRef parentAssetRef, AssetRelType assetRelType) {
		this.parentAssetRef = parentAssetRef;
		this.templateAssetRef = templateAssetRef;
		if (assetRelType == null) {
			assetRelType = AssetRelType.UNDEFINED;
		}
		this.assetRelType = assetRelType;
	}

	/**
	 * Expects at least one asset ref, the template first. An optional second ref is the selected
	 * asset to link with the root instance by the relation type from prop_relType.
	 */
	public ApplyTemplateActionNew(ApplicationSession appSession, ActionData data) {
		super(appSession);
		AssetRef[] assetRefs = data.getAssetRefs();
		assert assetRefs != null;
		this.templateAssetRef = assetRefs[0];
		if (assetRefs.length > 1) {
			this.assetRelType = AssetRelType.dbValueOf(data.getPropertyString(prop_relType));
			// Direction defaults to true, so the selection becomes a child of the new root.
			boolean selectedAssetAsChild = data.getPropertyBoolean(prop_relDirection, true);
			// direction template -> selection
			if(selectedAssetAsChild) {
				this.childAssetRef = assetRefs[1];
			} else {
				// direction selection -> template
				this.parentAssetRef = assetRefs[1];
			}
		}
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		// collect all child templates of selected template
		templateAssetRefs = loadTemplatesInTree(templateAssetRef);
		if( logger.isLoggable(Level.INFO)) {
			logger.info("apply template " + templateAssetRef.getDisplayName() + (parentAssetRef!=null? ", parent asset "+parentAssetRef.getDisplayName() : ""));
			logger.info("all templates in tree: " + AssetUtil.toDialog(Arrays.asList(templateAssetRefs)));
		}

		// duplicate all templates of the tree on the server
		AXml assetsXml = AXml.createElement("assets");
		for (AssetRef assetRef : templateAssetRefs) {
			AXml assetXml = AXml.createElement("asset");
			assetXml.setAttr("id", assetRef.getAsset().getId());
			assetXml.setAttr("currversion", assetRef.getCurrversion());
			assetsXml.appendChild(assetXml);
		}

		RMIRequest request = new RMIRequest();
		request.expectResultSlots(new String[]{"data"});
		request.setSlot("data", assetsXml);
		RMIRequest result = this.appSession
				.executeSyncRmiCommand(
						CLEANUP_CMD, request,
						new CancelerImpl(this)
				)
				.getRequest();

		// The loop assumes the server answers with one asset element per request entry, in request
		// order. The root must stay at index 0 because later steps take element 0 as the root.
		int i = 0;
		for (AXml assetXml : result.getXmlSlot("data").findAll("asset")) {
			// Detaches the element from the result document before it is turned into a temporary
			// asset.
			assetXml.remove();
			templateAssetRefs[i++] = AssetFactory.createTempAsset(this.appSession.getDatabaseName(), assetXml);
		}

		// With assertions disabled, fewer returned elements leave stale entries at the end of the
		// array.
		assert i == templateAssetRefs.length;

		// build faster helper for test 'is one of copied templates'
		Set<Long> templatesSet = new HashSet<Long>();
		for (AssetRef assetRef : templateAssetRefs) {
			templatesSet.add(assetRef.getId());
		}

		// make checked-in instances out of all templates
		List<AssetRef> checkinNewAssets = new ArrayList<AssetRef>(templateAssetRefs.length);
		// The array index ties each original id to its new instance; both arrays are filled in the
		// order of templateAssetRefs.
		this.orgId2NewAsset = new OrgId2NewAsset(templateAssetRefs.length);		// helper map of orgId -> newAssetRef
		i = 0;
		// remember original assets an create checked-in templates
		for (AssetRef templateAssetRef : templateAssetRefs) {
			AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(templateAssetRef);
			AssetRef newAssetRef = assetApplication.createTemplateInstance( templateAssetRef);
			this.orgId2NewAsset.orgIds[i] = templateAssetRef.getId();
			this.orgId2NewAsset.newAssets[i++] = newAssetRef;
			checkinNewAssets.add(newAssetRef);
		}

		// fix broken relations
		for (AssetRef newAssetRef : checkinNewAssets) {
			// Relations of the new instance still point to original template ids, so the original
			// id of the instance is needed to classify them.
			long orgId = this.orgId2NewAsset.getOriginalId(newAssetRef);

			// parent asset relation: remove if not copied asset or fix parent asset
			for (ParentAssetRel parentRel : newAssetRef.getAsset().struct().getParentAssetRelIter()) {

				long orgParentId = parentRel.getParentAsset();

				// remove relation to not copied assets
				if(!mustKeepRelation(parentRel, orgParentId, orgId, templatesSet)) {
					deleteRelation(parentRel);
					continue;
				}

				// Null when the parent was not copied; fixParentRel then keeps the relation to the
				// original parent.
				AssetRef newParentAsset = this.orgId2NewAsset.getAsset( orgParentId);
				fixParentRel(parentRel, newAssetRef, orgParentId, newParentAsset);
			}
			// child asset relation: remove if not copied asset or fix child asset
			for (ChildAssetRel childRel : newAssetRef.getAsset().struct().getChildAssetRelIter()) {

				long orgChildId = childRel.getChildAsset();

				// Here the new asset is the parent, so its original id goes first.
				if(!mustKeepRelation(childRel, orgId, orgChildId, templatesSet)) {
					deleteRelation(childRel);
					continue;
				}

				AssetRef newChildAsset = this.orgId2NewAsset.getAsset( orgChildId);
				fixChildRel(childRel, newAssetRef, orgChildId, newChildAsset);

			}
			// remove all template markers within assets
			TemplateUtil.removeTemplateMarkers( newAssetRef);
		}

		// set forceContentUpdate flag for all transformation relations
		for (AssetRef newAssetRef : checkinNewAssets) {
			// Runs after every relation is remapped, so this also covers relations that point to
			// other new instances.
			for (ChildAssetElementRel elemRel : newAssetRef.getAsset().getAll(ChildAssetElementRel.class)) {
				if( AssetTransformationUtil.isTransformation(elemRel)) {
					ChildAssetRel rel = elemRel.getAssetRelEx();
					rel.setForceUpdateContent(true);
				}
			}
		}


		// fix for root asset
		AssetRef newRootAssetRef = checkinNewAssets.get(0);
		// Both links need a defined relation type; UNDEFINED silently skips them.
		if (parentAssetRef != null && this.assetRelType != AssetRelType.UNDEFINED) {
			// respect selected relation type
			newRootAssetRef.struct().createOrGetParentAssetRel(parentAssetRef.getAsset(), assetRelType);
		}

		if( this.childAssetRef != null && this.assetRelType != AssetRelType.UNDEFINED) {
			newRootAssetRef.struct().createOrGetChildAssetRel(this.childAssetRef.getAsset(), this.assetRelType);
		}

		if (this.showDialog) {
			ShowDialogFor showDialogFor = AbstractApplication.getInstance().getAssetManager().getApplyTemplateDialogMode();

			AssetRef connectToParentAsset = (
					parentAssetRef != null && assetRelType != AssetRelType.UNDEFINED
				) ? parentAssetRef : null;

			// The dialog runs before ids are assigned, so cancelling it there leaves no server ids
			// reserved.
			CheckinNewAction.showDialog(this, showDialogFor, checkinNewAssets, dialogKey, false, connectToParentAsset);
		}

		// Ids are reserved only for the final count. Each instance gets version 1 and current
		// version 0.
		long[] newAssetIds = AssetTransaction.createAssetIDs(this, checkinNewAssets.size());
		for (i = 0; i < newAssetIds.length; i++) {
			AssetUtil.setPrimaryKey(checkinNewAssets.get(i).getAsset(), newAssetIds[i], 1, 0);
		}
		resultAssetRefs = checkinNewAssets.toArray( new AssetRef[checkinNewAssets.size()]);
	}

	/**
	 * Must be called before execution to take effect; dialogKeyOptional may be null.
	 */
	public void setShowDialog(boolean showDialog, String dialogKeyOptional) {
		this.showDialog = showDialog;
		this.dialogKey = dialogKeyOptional;
	}

	public AssetRef[] getResultAssetRefs() {
		return resultAssetRefs;
	}

	/**
	 * Map of all original parentAsset ids to the recently created checked-in asset references
	 * of each template of the processed copy tree.
	 */
	private static final class OrgId2NewAsset {
		/**
		 * Parallel arrays: orgIds[i] is the template id of newAssets[i].
		 */
		public final long[] orgIds;
		public final AssetRef[] newAssets;
		OrgId2NewAsset( int size) {
			this.orgIds = new long[size];
			this.newAssets = new AssetRef[size];
		}

		/**
		 * Matches by reference identity, so only the exact AssetRef objects stored here are found.
		 * Throws if the ref is unknown.
		 */
		public long getOriginalId( AssetRef newAsset) {
			for (int i = 0; i < newAssets.length; i++) {
				if( newAssets[i] == newAsset) return orgIds[i];
			}
			throw new IllegalStateException("original asset id not found for asset "+newAsset.getName());
		}

		/**
		 * Linear scan; returns null when the original asset was not part of the copy tree.
		 */
		public AssetRef getAsset( long orgId) {
			for (int i = 0; i < newAssets.length; i++) {
				if( orgIds[i] == orgId) return newAssets[i];
			}
			return null;
		}
	}

    /**
     * Decides whether a child relation of a new asset is kept.
     * @return {@code true} if relation must be keept.
     */
    private boolean mustKeepRelation(ChildAssetRel rel, long orgParentId, long orgChildId, Set<Long> templatesSet) {
    	boolean keepRelation;
    	AssetRelType relType = rel.getType();
    	// variant relation is kept only to copied assets
    	if( relType == AssetRelType.VARIANT) {
    		keepRelation = templatesSet.contains( orgChildId);
    	} else {
    		// else just keep relation
    		keepRelation = true;
    	}
        // postfix: are both assets copied ?
    	if (keepRelation) {
	    	if( templatesSet.contains( orgChildId) && templatesSet.contains( orgParentId)) {
	    		// relation between copied templates -> keep only actual relation
	    		keepRelation = relType == AssetRelType.ACTUAL;
    		}
    	}
    	return keepRelation;
    }

    /**
     * Decides whether a parent relation of a new asset is kept.
     * @return {@code true} if relation must be keept.
     */
    private boolean mustKeepRelation(ParentAssetRel rel, long orgParentId, long orgChildId, Set<Long> templatesSet) {
    	boolean keepRelation;
    	AssetRelType relType = rel.getType();
    	// remove relation to not copied assets
    	if ( (relType == AssetRelType.USER) || (relType == AssetRelType.TARGET) || (relType == AssetRelType.ACTUAL) ) {
    		keepRelation = templatesSet.contains( orgParentId);
    	} else {
    		// else just keep relation
    		keepRelation = true;
    	}

    	if(keepRelation) {
	        // postfix: are both assets copied ?
	    	if( templatesSet.contains( orgChildId) && templatesSet.contains( orgParentId)) {
	    		// relation between copied templates -> drop actual relation, keep all others
	    		keepRelation = relType != AssetRelType.ACTUAL;
	    	}
    	}
    	return keepRelation;
    }

    /**
     * Fixes {@link ParentAssetRel#setParentAssetOrg(long)} and {@link ParentAssetRel#setChildAssetOrg(long)} for
     * new templates of the template tree.
     */
    private void fixParentRel(ParentAssetRel parentRel, AssetRef newAssetRef, long orgParentId, AssetRef newParentAsset) {
		// referenced asset was copied, so "repair" relation
		if( newParentAsset != null) {
            AssetRelType relType = parentRel.getType();
            // treat relation type TARGET like ACTUAL
            if( relType == AssetRelType.TARGET || relType == AssetRelType.ACTUAL) {
                // do the same for target asset element rels
                for (ParentAssetElementRel parentElemRel : parentRel.getAssetElementRelIter()) {
                    // Element relations are moved first so they follow their relation to the new
                    // parent.
                    parentElemRel.setNewParentAsset( newParentAsset.getAsset());
                }
            }
			parentRel.setNewParentAsset( newParentAsset.getAsset());

			// keep original orgParentId
			if( (AssetRelType.ACTUAL == parentRel.getType()) || (AssetRelType.VARIANT == parentRel.getType())) {
				if( parentRel.getParentAssetOrg() < 0) parentRel.setParentAssetOrg( orgParentId);
	        }

			if( AssetRelType.VARIANT == parentRel.getType()) {
				// A content version of -1 is left as it is; any other value restarts at 1 for the
				// new parent.
				if( parentRel.getParentContentVersion() != -1) {
					parentRel.setParentContentVersion(1);	// reset content version for new relation
				}
			}
		} // else keep also relation to original asset

        // fill orgId for created assets
        if( (AssetRelType.ACTUAL == parentRel.getType()) || (AssetRelType.VARIANT == parentRel.getType())) {
            if( parentRel.getChildAssetOrg() < 0) {
            	// Records the template id of this instance as the child origin.
            	parentRel.setChildAssetOrg( orgId2NewAsset.getOriginalId( newAssetRef) );
            }
        }
    }

	/**
	 * Fixes {@link ChildAssetRel#setParentAssetOrg(long)} and {@link ChildAssetRel#setChildAssetOrg(long)} for
	 * new templates of the template tree.
	 * @param childRel Relation between the new asset and its child asset.
	 * @param newAssetRef New checked-in asset created from an template.
	 * @param orgChildId Original asset identifier of the child asset.
	 * @param newChildAsset New asset created from the child template. Might be {@code null} if the
	 *            child asset was not copied.
	 */
	private void fixChildRel(ChildAssetRel childRel, AssetRef newAssetRef, long orgChildId, AssetRef newChildAsset) {
		// referenced asset was copied, so "repair" relation
		if (newChildAsset != null) {
			AssetRelType relType = childRel.getType();

            if( relType == AssetRelType.TARGET || relType == AssetRelType.ACTUAL) {
                // do the same for target asset element rels
                for (ChildAssetElementRel childElemRel : childRel.getAssetElementRelIter()) {
                    childElemRel.setNewChildAsset( newChildAsset.getAsset());
                }
            }

			childRel.setNewChildAsset( newChildAsset.getAsset());

			if ((AssetRelType.ACTUAL == childRel.getType()) || (AssetRelType.VARIANT == childRel.getType())) {
				if (childRel.getChildAssetOrg() < 0) {
					// keep original orgChildId
					childRel.setChildAssetOrg(orgChildId);
				}
			}
			if ((AssetRelType.ACTUAL == childRel.getType())) {
				// force content update for actual relations
				childRel.setForceUpdateContent(true);
			}

		} // else keep also relation to original asset

        // fill orgId for created assets
        if( (AssetRelType.ACTUAL == childRel.getType()) || (AssetRelType.VARIANT == childRel.getType())) {
            if( childRel.getParentAssetOrg() < 0) {
                childRel.setParentAssetOrg( this.orgId2NewAsset.getOriginalId( newAssetRef));
            }
        }
    }


    /**
     * Delete an existing relation. Removes corresponding element relations before if {@code rel} has relation type
     * {@link AssetTyping.AssetRelType#TARGET} or {@link AssetTyping.AssetRelType#ACTUAL}.
     * @param rel Existing relation to be deleted.
     */
    private void deleteRelation(AssetRel<?> rel) {
    	AssetRelType relType = rel.getType();
    	if( relType != AssetTyping.AssetRelType.TARGET && relType != AssetTyping.AssetRelType.ACTUAL) {
    		rel.delete();
		} else {
			rel.removeWithElementRels();
		}
    }


	/**
	 * Load root template and all its child templates.
	 * @param rootTemplate Root of a copy tree of different asset templates.
	 * @return All templates within the copy tree. The first element is the root template. If there are
	 *            child templates these all are behind the first element.
	 */
    private AssetRef[] loadTemplatesInTree(AssetRef rootTemplate) throws UserCancelledException, Exception {
		List<AssetRef> resultTemplates = new LinkedList<AssetRef>(); // all found templates
		List<AssetRef> parentTemplates = new ArrayList<AssetRef>(); // parent templates to lookup in
		parentTemplates.add( rootTemplate);
    	Set<Long> knownAssetIds = new HashSet<Long>(); // for protection against relation cycles
    	knownAssetIds.add( rootTemplate.getId());

    	ArrayList<AssetCacheKey> childKeys = new ArrayList<AssetCacheKey>();
    	while( !parentTemplates.isEmpty()) {
    		resultTemplates.addAll( parentTemplates);
    		// collect all new child asset ids for templates to resolve
    		childKeys.clear();
    		for (AssetRef parentTemplate : parentTemplates) {
    			for (ChildAssetRel childRel : parentTemplate.getAsset().struct().getChildAssetRelIter()) {
    				long childId = childRel.getChildAsset();
    				// Keys use version 0 and current version 0.
    				if( knownAssetIds.add( childId)) childKeys.add( new AssetCacheKey(childId, 0, 0));
    			}
    		}
    		// are there new templates or is the copy tree resolved
    		if( childKeys.isEmpty()) break;

    		parentTemplates.clear();
    		AssetRef[] childAssetRefs = LoadAssetsAction.loadAssetsByKeys(this, childKeys);
			for (AssetRef childAssetRef : childAssetRefs) {
				// Null entries mean the asset could not be loaded and are ignored.
				if (childAssetRef != null && TemplateUtil.isCopyTemplate( childAssetRef)) {
					parentTemplates.add(childAssetRef);
				}
			}
    	}
    	return resultTemplates.toArray(new AssetRef[resultTemplates.size()]);
    }
}
