/*
 * Asset query component bound to one layout application, which it reads from a context property at
 * init. It uses that application for the view type, window title, tab menu and an optional
 * child-asset expand filter from preferences, then registers its LayoutQueryService, which
 * delegates back here. When the table model finishes a non-reset update, the component pulls the
 * application's current document selection and mirrors it into the asset tree. It resolves
 * selected layout elements to asset ids through direct ids, active mso contents, the document
 * asset's element relations and orgIdMap, and selects the matching nodes under the document. If
 * none match, it falls back to the document node.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.assetquery2.AssetQueryComponent;
import com.evtator.client.javaclient.assetquery2.QueryServiceImpl;
import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.javaclient.assettable.AssetViewer;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementMsoContent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Generator;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.AssetTreeState;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.QueryFilter;
import com.evtator.client.support.filter.XMLQueryFilter;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JMenuItem;

/**
 * Asset query component for the Layout-Query-Window.
 * Especially it controls/handles the selection of the currently open layout-document.
 * 
 * @see LayoutQueryService
 */
public class LayoutQueryComponent extends AssetQueryComponent {

	/**
	 * Context property key under which the window passes the LayoutApplication; init fails through
	 * Check.notNull if it is absent.
	 */
	public static final String PROPERTY_LAYOUT_APPLICATION = "layoutApplication";
	
	private LayoutApplication layoutApplication;


	@Override
	protected int getQueryType() {
		// Query type passed to the table model in createTableModel.
		return 2;
	}

	@Override
	public void init(ComponentContext context) throws Exception {
		// Read before super.init so that the local properties set below can use the application's
		// ID.
		layoutApplication = (LayoutApplication) context.getProperty(PROPERTY_LAYOUT_APPLICATION);
		Check.notNull(layoutApplication, "no layout application given");

		// For example, an application ID "ABC" gives the view type "table-asset-abc".
		context.setLocalProperty("viewType", "table-asset-" + layoutApplication.getID().toLowerCase());

		context.setLocalProperty("showAssetCounters", false);
		super.init(context);

		// Runs after super.init because it needs the table model; the preference filter is applied
		// only when the expand filter service has none yet, so an existing filter is kept.
		AXml filterXml = layoutApplication.getPreferencesXml().find("child-assets-filter.query");
		if (filterXml != null) {
			FilterService filterService = getAssetTableModel().getExpandFilterService();
			if (filterService.getFilter() == null) {
				QueryFilter filter = new XMLQueryFilter(filterXml.cloneMutableDeep());
				filterService.setFilter(filter);
			}
		}
		
        // The reset-workspace item is added to the tab menu only if that UI action exists in the
        // controller.
        context.installTabMenu(new Generator<JMenuItem>() {
			@Override
            public void generate(Handler<JMenuItem> handler) {
				UIAction uiAction = getContext().getUIActionController().getUIAction("reset-workspace");
				if (uiAction != null) {
					JMenuItem item = new JMenuItem(uiAction);
					handler.handle(item);
				}
            }
        });

		context.setWindowTitle(layoutApplication.getName() + "-" + context.getDefaultWindowTitle());
		// Registered under LayoutQueryService so that LayoutQueryWindow can look the service up
		// right after initWindow.
		context.registerService(LayoutQueryService.class, getLayoutQueryService());
	}
	
	@Override
	protected void configureAssetViewer(AssetViewer assetViewer) {
		if (!AppEnvironment.isMacintosh()) {
			// on macOS drop is handled by complete query window
			super.configureAssetViewer(assetViewer);
		}
	}
	
	@Override
	protected AssetTableModel createTableModel() {
		return new AssetTableModel(getContext(), ApplicationSession.getSession(), getQueryType()) {
			@Override
			public void modelUpdateFinished(AssetTreeState newAssetTreeState, boolean isReset) {
				boolean isExpand;
				// A false isReset marks the initial load: the state is applied unexpanded and the
				// current document selection is mirrored. On reset, only the new state is applied,
				// expanded, and the selection is not recomputed.
				if (!isReset) {
					// Initial update: Set new tree state and check for asset selection
					setAssetTreeState(newAssetTreeState, isExpand=false);
					DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
					updateLayoutQuerySelection(selection);
				} else {
					// Expand tree
					setAssetTreeState(newAssetTreeState, isExpand=true);
				}
			}
		};
	}

	public LayoutQueryService getLayoutQueryService() {
		// The cast holds because createQueryService returns MyLayoutQueryService.
		return (LayoutQueryService) super.getQueryService();
	}

	@Override
	protected QueryServiceImpl createQueryService() {
		return new MyLayoutQueryService(this);
	}

	
	/**
	 * Each method delegates either to the enclosing component or to its layoutApplication.
	 */
	private final class MyLayoutQueryService extends QueryServiceImpl implements LayoutQueryService {

		MyLayoutQueryService(LayoutQueryComponent component) {
			super(component);
		}

		@Override
		public LayoutApplication getLayoutApplication() {
			return layoutApplication;
		}
		
		@Override
		public void updateLayoutQuerySelection(DocumentSelection selection) {
			LayoutQueryComponent.this.updateLayoutQuerySelection(selection);
		}

		@Override
		public void activateLayoutApplication(Action action, boolean startIfNotRunning) {
			layoutApplication.activateApplication(action, startIfNotRunning);
		}
		
	}


	/**
	 * Maps an original child asset id to the child asset id that the document actually uses; it is
	 * rebuilt from the document's ACTUAL relations on each update that has selected elements.
	 */
	private final Map<Long, Long> orgIdMap = new HashMap<Long, Long>();
	private void updateLayoutQuerySelection(DocumentSelection selection) {
		AssetTableModel model = getAssetTableModel();

		// Requires the event dispatch thread, and this is checked before any tree state is
		// touched.
		CSSwingUtilities.checkOnEDTEx();
		logger.fine("updateLayoutQuerySelection");

		AssetTreeState assetTreeState = model.getAssetTreeState();
		// Cleared before the early returns below, so those exits still leave the state object with
		// no selection.
		assetTreeState.clearSelection();

		if (selection == null) {
			logger.warning("updateLayoutQuerySelection: selection is null");
			return;
		}

		AssetTreeNode rootNode = model.getRootNode();
		// An empty root means no document; the fallback getChildAt(0) further down relies on there
		// being at least one child.
		if (rootNode == null || rootNode.getChildCount() == 0) {
			logger.fine("updateLayoutQuerySelection: no layout document?");
			return;
		}

		List<LayoutElement> selected_layout_elements = getSelectedElementsWithAssetPlacementOrTextOnPath(selection);

		long documentAssetId = selection.getAssetID();
		AssetRef documentAssetRef = null;
		// A value of -1 means no document asset. Then, as when loading fails, mso and relation
		// lookups are skipped and only elements with their own positive id can match.
		if (documentAssetId != -1L) {
			try {
				documentAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(documentAssetId, 0, -2));
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Cannot load document asset", ex);
			}
		}

		boolean found_nodes = false;
		if (!selected_layout_elements.isEmpty()) {
			orgIdMap.clear();
			if (documentAssetRef != null) {
				// Only relations with an original id contribute; a later relation with the same
				// original id overwrites an earlier one.
				for (ChildAssetRel rel : documentAssetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
					if (rel.getChildAssetOrgO() != null) {
						orgIdMap.put(rel.getChildAssetOrgO(), rel.getChildAssetO());
					}
				}
			}
			
			for (LayoutElement element : selected_layout_elements) {
				long asset_id = element.getAssetID();
				// Further resolution applies only to boxes without their own asset id, and only
				// when the document asset loaded, since every fallback reads its relations.
				if (asset_id < 0 && element.getType() == LayoutElementBox.TYPE && documentAssetRef != null) {
					LayoutElementBox box = (LayoutElementBox) element;
					if (box.isMultiStateObject()) {
						// The first active mso content that yields an id other than -1 wins;
						// inactive contents are skipped.
						for (LayoutElementMsoContent mso : box.getMsoContents()) {
							if (mso.isActive()) {
								asset_id = mso.getChildAssetId(documentAssetRef);
								if (asset_id != -1L) {
									break;
								}
							}
						}
					} else {
						asset_id = box.getAssetID();
					}

					// Fall back to the element relation matching the box uid
					if (asset_id < 0) {
						// Fallback order: mso or direct id, then the relation whose external id
						// equals the box uid, then the one matching the text-on-path uid.
						asset_id = findAssetIdByExternalIdOfElementRelation(box.getUid(), documentAssetRef);
					}
					// Fall back to the element relation matching the text-on-path uid
					if (asset_id < 0) {
						String topUid = box.getTextOnPathUid();
						if (topUid != null) {
							asset_id = findAssetIdByExternalIdOfElementRelation(topUid, documentAssetRef);
						}
					}
				}

				// Ids of 0 or below select nothing, so an element that stays unresolved is simply
				// passed over.
				if (asset_id > 0) {
					if (orgIdMap.containsKey(asset_id)) {
						// Map an original asset id to the child asset that replaces it in the document.
						asset_id = orgIdMap.get(asset_id);
					}

					logger.fine("Found selected asset: asset_id=" + asset_id);
					AssetTreeNode[] nodes = model.find(asset_id);
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Found corresponding nodes:" + Arrays.asList(nodes));
					}
					for (AssetTreeNode node : nodes) {
						// The asset could appear twice in child list but only has to be
						// selected if it has the current document as parent.
						AssetTreeNode parentNode = node.getParent() != null ? node.getParent() : null;
						// A node counts if it is a direct child of the root, or a grandchild whose
						// parent is the current document asset; the same asset listed under
						// another document at that level is not selected.
						if (parentNode == rootNode
						|| parentNode != null && parentNode.getParent() == rootNode
						&& parentNode.getAssetRef() != null
						&& parentNode.getAssetRef().getId() == documentAssetId) {
							assetTreeState.setSelectedState(node, true);
							found_nodes = true;
						}
					}

				}
			}
		}

		logger.fine("updateLayoutQuerySelection: found_nodes=" + found_nodes);
		// The first root child is selected only if it is the current document, so the document row
		// becomes the default selection when no element matched.
		if (!found_nodes) {
			// select document node
			AssetTreeNode layout_root_node = (AssetTreeNode) rootNode.getChildAt(0);
			if (layout_root_node.getAssetRef() != null && layout_root_node.getAssetRef().getId() == documentAssetId) {
				assetTreeState.setSelectedState(layout_root_node, true);
			}
		}

		// Pushed back with the expand flag true, the same flag the reset path in createTableModel
		// uses.
		model.setAssetTreeState(assetTreeState, true);
	}

	private List<LayoutElement> getSelectedElementsWithAssetPlacementOrTextOnPath(DocumentSelection selection) {
		// An empty selection returns an immutable empty list; otherwise elements qualify if they
		// have a placed asset or text on a path.
		if (!selection.haveSelectedElements()) {
			return Collections.emptyList();
		}
		ArrayList<LayoutElement> result = new ArrayList<LayoutElement>();
		for (LayoutElement element : selection.getSelectedElements()) {
			if (element.hasPlacedAsset() || element.hasTextOnPath()) {
				result.add(element);
			}
		}
		return result;
	}

	// finds asset id of parts (box, TextPath)
	private long findAssetIdByExternalIdOfElementRelation(String uid, AssetRef documentAssetRef) {
		// Returns the child asset of the first ACTUAL element relation whose external id equals
		// uid, or -1 if there is none; uid must be non-null because equals is called on it.
		for (ChildAssetElementRel elemRel : documentAssetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
			if (uid.equals(elemRel.getIdExtern())) {
				return elemRel.getChildAsset();
			}
		}
		return -1L;
	}

}
