/*
 * Opens an asset query listing the parents or children of a single asset. The action XML sets the
 * recursive flag, the relation type, the direction and whether a new window is used. Both the
 * enabled state and the query path ask canExpand whether the asset has any matching relation.
 * canExpand consults the session's cached relation type definitions. The new query window takes
 * the window view key of the query component active in the calling window. The static
 * showParentAssets and showChildAssets open the same query without an action instance.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.AssetQueryComponent;
import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.generated.AssetRelTypedefBase.AssetTypeDefKinds;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetRelTypedef;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.model.DataObjectIterable.Filter;
import com.evtator.support.util.XMLAssetQueryBase.TreeQuery;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class AssetShowRelationsUIAction extends AssetUIAction {

	private boolean					recursive;
	private AssetRelType 			relType;
	private boolean					isParent; 

	public AssetShowRelationsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		recursive = actionXml.getAttrBoolean("recursive", false);
		relType = AssetRelType.dbValueOf(actionXml.get("@type"));
		// A specific relation type and recursive traversal exclude each other, so such a
		// configuration fails when the action is constructed.
		if (relType != AssetRelType.UNDEFINED && recursive) {
			throw new IllegalArgumentException("both recursive=true and relation type are set, which is not allowed");
		}
		// Without a "parent" attribute, the action shows parents.
		isParent = actionXml.getAttrBoolean("parent", true);
	}

	public void uiActionPerformed(ActionEvent e) {
		logger.finer(getClass().getName()+".uiActionPerformed:"+e);
		AssetRef[] assets = getAssetSelection().getAssets();
		if (assets.length == 0) {
			return;
		}
		try {
			boolean openInNewWindow = actionXml.getAttrBoolean("new-window", false);
			// Only the first selected asset is used, and any failure is reported in an exception
			// dialog for this window.
			showParentOrChildAssets(assets[0], recursive, relType, isParent, window, openInNewWindow);
		} catch (Exception ex) {
			ExceptionDialog.showDialog(window, ex, null, logger);
		}
	}

	public static void showParentAssets(AssetRef assetRef, boolean recursive, AssetRelType relType, AppWindowBase parentWindow, boolean openInNewWindow) throws Exception {
		showParentOrChildAssets(assetRef, recursive, relType, true, parentWindow, openInNewWindow);
	}

	public static void showChildAssets(AssetRef assetRef, boolean recursive, AssetRelType relType, AppWindowBase parentWindow, boolean openInNewWindow) throws Exception {
		showParentOrChildAssets(assetRef, recursive, relType, false, parentWindow, openInNewWindow);
	}

	private static void showParentOrChildAssets(AssetRef assetRef, boolean recursive, AssetRelType relType, boolean isParent, AppWindowBase parentWindow, boolean openInNewWindow) throws Exception {
		// Treating null as UNDEFINED gives canExpand and the filter step below a single value
		// meaning "no type filter".
		if (relType == null) {
			relType = AssetRelType.UNDEFINED;
		}
		
		// Returns without opening a window when canExpand finds nothing, which includes the case
		// where the cached tables are missing.
		if (!canExpand(assetRef.getAsset(), isParent, relType)) {
			return;
		}
		
		// windowViewKey stays null unless the caller is an AbstractWindow whose active dockable
		// component is an AssetQueryComponent.
		AbstractWindow templateWindow = AbstractWindow.cast(parentWindow);
		String windowViewKey = null;
		if (templateWindow != null && (templateWindow.getDockableComponentsController().getActiveDockableComponent() instanceof AssetQueryComponent)) {
			DockableComponent activeDockableComponent = templateWindow.getDockableComponentsController().getActiveDockableComponent();
			AssetQueryComponent templateComponent = (AssetQueryComponent)activeDockableComponent;
			windowViewKey = templateComponent.getWindowViewKey();
		}
		
		XMLAssetQuery query = new XMLAssetQuery();
		// The direction picks a parent or child tree query that starts from the asset's ID.
		TreeQuery treeQuery = isParent ? query.createParentTreeQuery() : query.createChildTreeQuery();
		treeQuery.setRecursive(recursive);
		treeQuery.addStartAsset(assetRef.getAsset().getId());

		if (relType != AssetRelType.UNDEFINED)	{
			treeQuery.addRelFilter(relType.getDBValue());
		}
		
		// Four localized title keys cover direction times recursion, each formatted with the
		// asset's name and ID.
		String titleKey;
		if (isParent) {
			titleKey = recursive ? "assetquery-searchcaption-all-parents-of" : "assetquery-searchcaption-parents-of";
		} else {
			titleKey = recursive ? "assetquery-searchcaption-all-chikldren-of" : "assetquery-searchcaption-children-of";
		}
		query.setName(ApplicationSession.getSession().getLocalizedString(titleKey, new Object[]{assetRef.getName(), assetRef.getId()}));
		
		AssetQueryInterface assetQueryInterface = AssetQueryWindow4.openNewQuery(query, parentWindow, openInNewWindow);
		AbstractWindow newWindow = AbstractWindow.cast(assetQueryInterface.getQueryWindow()); 
		// If the new window's active query component shows a different view key than the caller's,
		// it is switched to that view and keeps its current title.
		if (newWindow != null && (newWindow.getDockableComponentsController().getActiveDockableComponent() instanceof AssetQueryComponent)) {
			AssetQueryComponent newWindowComponent = (AssetQueryComponent)newWindow.getDockableComponentsController().getActiveDockableComponent();
			if (!newWindowComponent.getWindowViewKey().equals(windowViewKey)) {
				newWindowComponent.changeWindowView(windowViewKey, newWindowComponent.getTitle());
			}
		}

	}

	@Override
	public boolean calculateEnabledState() {
		if (getAssetSelection() == null || !getAssetSelection().isEnabled() || !getAssetSelection().isOnline()) {
			return false;
		}

		// Only one selected, unlocked asset can enable the action.
		if (getAssetSelection().size() == 1 && !isLocked()) {
			Asset asset = getAssetSelection().getAssets()[0].getAsset();

			String sessionDBName = appSession.getDatabaseName();
			// An asset from a database other than the session's disables the action.
			if (!asset.getDBName().equals(sessionDBName)) {
				return false;
			}
			
			return canExpand(asset, isParent, relType);
		} else {
			return false;
		}
	}
	
	/**
	 * Without a type, parents exist if the asset has any parent relation or a child relation that
	 * isUndirected accepts, since such relations count in both directions. Children exist if the
	 * asset has search XML, any child relation, or a parent relation that isUndirected accepts.
	 * With a type whose cached definition is UNIDIRECTED, a relation of that type in either
	 * direction is enough. Otherwise only the requested direction is checked.
	 */
	private static boolean canExpand(Asset asset, boolean isParent, AssetRelType relType) {
		CachedTables cachedTables = ApplicationSession.getSession().getCachedTables();
		// Without cached tables no relation type can be looked up, so nothing is expandable.
		if (cachedTables == null) {
			return false;
		}
		if (relType == AssetRelType.UNDEFINED) {
			if (isParent) {
				if (asset.struct().getParentAssetRelIter().exists()) {
					return true;
				}
				return asset.struct().getChildAssetRelIter().addFilter(new Filter<ChildAssetRel>() {
					@Override
					public boolean filter(ChildAssetRel rel) {
						return isUndirected(cachedTables, rel);
					}
				}).exists(); 
			} else {
				if (asset.getSearchXml() != null) {
					return true;
				}
				if (asset.struct().getChildAssetRelIter().exists()) {
					return true;
				}				
				return asset.struct().getParentAssetRelIter().addFilter(new Filter<ParentAssetRel>() {
					@Override
					public boolean filter(ParentAssetRel rel) {
						return isUndirected(cachedTables, rel);
					}
				}).exists();
			}
		} else {
			AssetRelTypedef relTypeDef = cachedTables.getEntry(AssetRelTypedef.newPk(relType.getDBValue()));
			// unidirected => parent+child 
			if (relTypeDef != null && relTypeDef.getKind() == AssetTypeDefKinds.UNIDIRECTED) {
				return asset.struct().getParentAssetRelIter(relType).exists() || asset.struct().getChildAssetRelIter(relType).exists();
			} else {
				if (isParent) {
					return asset.struct().getParentAssetRelIter(relType).exists();
				} else {
					// A typed child view is never offered for an asset with search XML, unlike the
					// untyped case above, where search XML alone is enough.
					if (asset.getSearchXml() != null) {
						return false;
					}
					return asset.struct().getChildAssetRelIter(relType).exists();
				}
			}
		}
	}

	/**
	 * USER, ACTUAL and TARGET relations are rejected without a lookup. Any other type passes only
	 * when its cached definition exists and has kind UNIDIRECTED.
	 */
	private static boolean isUndirected(CachedTables cachedTables, AssetRel<?> rel) {
		AssetRelType type = rel.getType();
		if (type == AssetRelType.USER || type == AssetRelType.ACTUAL || type == AssetRelType.TARGET) {
			return false;
		}
		
		AssetRelTypedef relTypeDef = cachedTables.getEntry(AssetRelTypedef.newPk(rel.getType().getDBValue()));
		return (relTypeDef != null && relTypeDef.getKind() == AssetTypeDefKinds.UNIDIRECTED);		
	}
}
