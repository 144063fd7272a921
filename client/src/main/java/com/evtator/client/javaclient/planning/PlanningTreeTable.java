/*
 * Shows a planning component's assets and their elements as a Swing tree table, and keeps three
 * selections in step: the tree rows, the tiles on the planning canvas, and the selection in the
 * asset list. A user selection in the tree goes through TreeSelectionListenerImpl into the model's
 * TreeState and then through updateWinSelection to the canvas and the asset list. A canvas tile
 * change comes back through TileSelectionListenerImpl, which selects the matching rows. The shared
 * selectionEventsDisabled flag is set around each of these pushes, so the echo events they cause
 * return early instead of looping. Expansion and selection are also mirrored into TreeState and
 * restored from it by updateNodeStates. As a drag container it builds tile or asset transferables
 * from the selected paths; on drop it moves tiles, applies a dragged template, or links dropped
 * assets to the root asset as target relations inside a transaction.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.planning.PlanningCanvas;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.template.ApplyTemplateActionNew;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.dnd.DummyJTableTransferHandler;
import com.evtator.client.uisupport.treetable.JTreeTable;
import com.evtator.client.uisupport.treetable.TreeTableModel;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.util.Check;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.planning.PlanningUtilities;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Planning window tree table.
 */
public class PlanningTreeTable extends JTreeTable implements DragItemContainer {

    /** Logger */
	private final static transient Logger logger = Logger.getLogger(PlanningTreeTable.class.getName());

	public static final String DIALOG_TYPE = "table-planning-asset";
    public static final String TABLE_KEY = DIALOG_TYPE;

    private final PlanningComponent component;
    private final ApplicationSession appSession;
    private PlanningTreeModel model;
    
    private TileSelectionListener tileSelectionListener;
	private ListSelectionListener listSelectionListener;

    /**
     * True while a drag is over the table at non-negative coordinates; paint then draws a double
     * black border around the visible area as a drop cue.
     */
    private boolean showCueRectangle;
    
    private AssetListPlanningComponent assetListPlanningComponent;

    /**
     * The tree selection listener is already attached when updateNodeStates runs at the end.
     * Restoring the saved selection therefore passes through valueChanged and updateWinSelection
     * like a user selection, unless selectionEventsDisabled or the model's insideInitModel check
     * suppresses it.
     */
    public PlanningTreeTable(PlanningTreeModel model, final PlanningComponent component, AssetListPlanningComponent assetListPlanningComponent) {
    	super(model);
    	this.model = model;
    	this.component = component;
    	this.assetListPlanningComponent = assetListPlanningComponent;

    	this.appSession = ApplicationSession.getSession();
    	
    	logger.info("create planning tree table");

    	setAutoResizeMode(JTreeTable.AUTO_RESIZE_OFF);
    	setCellSelectionEnabled(false);
    	setColumnSelectionAllowed(false);
    	setRowSelectionAllowed(true);
    	
    	// The root is hidden but root handles are shown, so the top-level asset rows, which are
    	// children of the invisible root, still get expand handles.
    	tree.setRootVisible(false);
    	tree.setShowsRootHandles(true);
    	tree.putClientProperty("JTree.lineStyle", "None");
    	
    	setAutoscrolls(true);
    	setFont((Font) UIManager.get("Tree.font"));
    	setVerticalTreeHandleAlignment(1);

    	// multi selection
    	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    	// The tree and the table are both set to discontiguous multi-selection, so both can hold
    	// the same scattered set of rows.
    	setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    	// cell renderer
    	final int treeColumn = convertColumnIndexToModel(getTreeColumn());
    	final PlanningTreeCellRenderer treeCellRenderer = new PlanningTreeCellRenderer(treeColumn);
		tree.setCellRenderer(treeCellRenderer);
		
		// selection listener
		tileSelectionListener = new TileSelectionListenerImpl();
		component.addTileSelectionListener(tileSelectionListener);
    	
    	// Registering with the ToolTipManager makes Swing ask this table for tooltips, which lets
    	// the per-row tooltip text set in the renderer appear.
    	ToolTipManager.sharedInstance().registerComponent(this);
    	
    	JTableHeader header = new PlanningTreeTableHeader(this);
    	setTableHeader(header);
    	
    	// add listener for model tree state changes
    	treeStateListenerImpl = new TreeStateListenerImpl();
        // The listener is kept in a field so that dispose can detach it from the model, which may
        // outlive this table.
        model.addTreeStateListener(treeStateListenerImpl);
		
    	// add listeners 
		TreeSelectionListener treeSelectionListener = new TreeSelectionListenerImpl();
		getTree().addTreeSelectionListener(treeSelectionListener);
		// The expansion listener writes user expand and collapse actions back into TreeState, so
		// updateNodeStates can restore them later.
		getTree().addTreeExpansionListener(new TreeExpansionListenerImpl());

        // register tree for drag and drop
        setDragEnabled(true);
        DnDUtil.createDragGestureRecognizer(this);
        // Drags are served through this class's DragItemContainer methods: getDragItems,
        // createTransferable and handleDrop.
        setTransferHandler(new DummyJTableTransferHandler());

        // update selection and expansion from tree table model
		updateNodeStates();
    }

	public AssetListPlanningComponent getAssetListPlanningComponent() {
		return assetListPlanningComponent;
	}
	
    public PlanningTreeModel getPlanningTableModel() {
    	return model;
    }

    /**
     * Returns the listener that setSelectionBeingRestored notifies once a restore has finished.
     */
    public ListSelectionListener getListSelectionListener()
	{
		return listSelectionListener;
	}

	@Override
	public void dispose() {
		super.dispose();
	    if (treeStateListenerImpl != null) {
	        model.removeTreeStateListener(treeStateListenerImpl);
	        treeStateListenerImpl = null;
	    }
		if (tileSelectionListener != null) {
			component.removeTileSelectionListener(tileSelectionListener);
		}
	}
	
	public void saveColumnWidthsAndOrder(AXml prefXml) {
    	for (int i = 0; i < model.getItemDefCount(); i++) {
    		ColumnDef model_col = model.getColumn(i);
    		String id = model_col.key.getValue(null);
    		if (id != null) {
        		TableColumn table_col = getColumnModel().getColumn(convertColumnIndexToView(i));
        		AXml columnXml = prefXml.find("columns.column@key", id);
        		if (columnXml == null) {
            		columnXml = prefXml.create("columns.column<*>");
        			columnXml.put("@key", id);
        		}
            	columnXml.put("@width", table_col.getWidth());
            	columnXml.put("@order", convertColumnIndexToView(i));
    		}
    	}
	}

    /**
     * One instance renders every row, so all per-row values (colours, tooltip, icon, width) are
     * set again on each call.
     */
    class PlanningTreeCellRenderer extends DefaultTreeCellRenderer {

        final int column;
        JavaClientApplication app;

        PlanningTreeCellRenderer(final int column) {
            super();
            this.column = column;
            app = JavaClientApplication.getInstance();
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {
            // The width for this row is computed before the superclass call and kept in the width
            // field; paint later forces the label to this width.
            width = PlanningTreeTable.this.getTreeCellWidth(this, column, row, 600);
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            // The label is made opaque so the background set below is actually filled. When
            // printing, the unselected colours are used, so printed output shows no selection
            // highlight.
            setOpaque(true);
            if (selected && !PlanningTreeTable.this.isPrinting()) {
                setForeground(PlanningTreeTable.this.getSelectionForeground());
                setBackground(PlanningTreeTable.this.getSelectionBackground());
            } else {
                setForeground(PlanningTreeTable.this.getForeground());
                setBackground(PlanningTreeTable.this.getBackground());
            }

            PlanningTreeNode node = (PlanningTreeNode) value;
            AssetElement element = node.getAssetElement();
            Asset asset = node.getAsset();

            // Rows without an asset return here with only the superclass label setup, before any
            // tooltip or icon is set.
            if (asset == null) {
                return this;
            }

            String tip = null;
            String assetType = "";
            // The type name comes from the session's cached type tables, keyed by the asset's
            // type; it stays an empty string when no entry exists.
            AssetTypedef typeDef = appSession.getCachedTables().getEntry(AssetTypedef.newPk(asset.getType()));
            if (typeDef != null) {
                assetType = typeDef.getName(typeDef.getAssetType());
            }
            String rootAssetName = asset.getName();
            double elWidth = 0.0;
            double elHeight = 0.0;
            if (element != null) {
                elWidth = element.getWidthMm();
                elHeight = element.getHeightMm();
            }
            // A tooltip is only built for an element with a positive width and height; otherwise
            // tip stays null and the tooltip is cleared. X and Y are always formatted from 0.
            if (elWidth > 0.0 && elHeight > 0.0) {

                String xVal = PlanningCanvas.NUMBERFORMATTER.format(0L);
                String yVal = PlanningCanvas.NUMBERFORMATTER.format(0L);
                String widthVal = PlanningCanvas.NUMBERFORMATTER.format(elWidth);
                String heightVal = PlanningCanvas.NUMBERFORMATTER.format(elHeight);
                String domain = component.getModel().getPlanningCanvas().getElementOutputChannelName(element);
                int paging = (element != null) ? element.getPaging() : -1;

                // One of four localized keys is chosen by whether a domain exists and paging is at
                // least 0. For example, a domain with paging 2 uses the domain-paging key with
                // eight arguments; no domain with paging -1 uses the plain key with six.
                if ((domain != null) && (paging > -1)) {
                    tip = appSession.getLocalizedString("planningwindow-tooltip-domain-paging", new Object[] { assetType, rootAssetName, xVal,
                            yVal, widthVal, heightVal, domain, paging });

                } else if (domain != null) {
                    tip = appSession.getLocalizedString("planningwindow-tooltip-domain", new Object[] { assetType, rootAssetName, xVal, yVal,
                            widthVal, heightVal, domain });

                } else if (paging > -1) {
                    tip = appSession.getLocalizedString("planningwindow-tooltip-paging", new Object[] { assetType, rootAssetName, xVal, yVal,
                            widthVal, heightVal, paging });

                } else {
                    tip = appSession.getLocalizedString("planningwindow-tooltip", new Object[] { assetType, rootAssetName, xVal, yVal, widthVal,
                            heightVal });
                }

            }
            setToolTipText(tip);

            // Level 1 rows get the node's own icon, levels 2 and 3 get the application's "file"
            // icon, and any other level gets no icon.
            switch (node.m_level) {
                case 1:
                    setIcon(node.getIcon());
                    break;
                case 2:
                case 3:
                    setIcon(app.getIcon("file"));
                    break;
                default:
                    setIcon(null);
                    break;
            }
            return this;
        }

        int width;

        /**
         * The label is resized to the stored width before painting, so its width does not depend
         * on the size the tree layout gave it.
         */
        @Override
        public void paint(Graphics g) {
            setSize(width, getHeight());
            super.paint(g);
        }

    }

    /**
     * Set while this table is pushing selection into other parts or a selection is being restored;
     * the listeners check it and return early, so the echo events do not come back around.
     */
    boolean selectionEventsDisabled = false;
    
    class TreeSelectionListenerImpl implements TreeSelectionListener {
    	@Override
    	public void valueChanged(TreeSelectionEvent e) {
    		TreePath[] paths = e.getPaths();
    		for (int i = 0; i < paths.length; i++) {
    			TreeNode node = (TreeNode) paths[i].getLastPathComponent();
    			PlanningTreeModel.TreeState treeState = model.getTreeState();
    			treeState.setSelectedState(node, e.isAddedPath(i));
    		}
			logger.fine("TreeSelectionListenerImpl.valueChanged: selectionEventsDisabled=" + selectionEventsDisabled);
    		updateWinSelection();
    	}
	}
    
    /**
     * Collects the assets and elements behind all selected rows and pushes them to the asset list
     * and the canvas, with selection events disabled so the canvas's tile callbacks are ignored.
     */
    private void updateWinSelection() {
		// walk through tree and pass every selected asset / tile to the window of the editor

		if (!selectionEventsDisabled && !model.insideInitModel()) {
        	PlanningCanvas planningCanvas = component.getModel().getPlanningCanvas();
        	
			boolean savedSelectionEventsDisabled = selectionEventsDisabled;
			setSelectionEventsDisabled(true);
			try {
				PlanningComponent component = this.component;
				// get all selected elements from the tree selection model
				List<AssetElement> addElements = new ArrayList<AssetElement>();
				List<Asset> selectedAssets = new ArrayList<Asset>();
				TreePath[] treePaths = getTree().getSelectionPaths();
				// getSelectionPaths returns null when nothing is selected; the loop then does
				// nothing and empty collections are passed on to the asset list and the canvas.
				for (int ii = 0; treePaths != null && ii < treePaths.length; ii++) {
					PlanningTreeNode treeNode = (PlanningTreeNode) treePaths[ii].getLastPathComponent();
					Asset asset = treeNode.getAsset();
					if (asset != null)
						selectedAssets.add(asset);
					AssetElement element = treeNode.getAssetElement();
					if (element != null)
						addElements.add(element);
					// if it has no element, try to find child elements
					else {
						// A row without its own element contributes all child elements of its
						// asset that have the canvas's element type, so selecting an asset row
						// selects all of its tiles.
						AssetElement[] childElements = PlanningUtilities.getChildElements(treeNode.getAsset(), planningCanvas.getElementType());
						if (childElements != null && childElements.length > 0) {
							for (int kk = 0; kk < childElements.length; kk++) 
								addElements.add(childElements[kk]);
						}
					}
				}
                // Only assets for which the registry returns a ref are passed on; the others are
                // dropped.
                Set<AssetRef> assetSet = new ListSet<AssetRef>();
                if (selectedAssets.size() > 0) {
                    for (Asset selAsset : selectedAssets) {
                        AssetRef assetRef = AssetRegistry.getInstance(selAsset).getRegAsset(selAsset);

                        if (assetRef != null) {
                            assetSet.add(assetRef);
                        }
                    }

                }
                
        		assetListPlanningComponent.setAssetSelection(assetSet, true);
                
                // set the selection in the planning window -> triggers the selection listener, call is ignored there
				component.setSelection(addElements);
				
				// scroll all tiles into view
				if (addElements.size() > 0)
					component.scrollSelectionToVisible();
			}
			finally {
				// Restoring the flag in finally re-enables selection events even if a component
				// call throws.
				setSelectionEventsDisabled(savedSelectionEventsDisabled);
			}
		}
	}

    /**
     * Reacts to tile selection changes on the canvas by selecting the matching tree rows, then
     * refreshes the asset list from the tree.
     */
    class TileSelectionListenerImpl implements TileSelectionListener {

		@Override
		public void selectionAdded(Tile[] tiles) {
    		if (tiles == null || selectionEventsDisabled)
    			return;
    		// Only visible rows are searched, because getRowCount and getPathForRow count rows
    		// under expanded nodes only. Adding selections does not change the row count, so it is
    		// read once.
    		int rowCount = tree.getRowCount();
    		setSelectionEventsDisabled(true);
    		try {
				// search for the tiles and add them to the selection (if found)
    			
    			// make a list of the asset elements
    			List<AssetElement> elementList = new ArrayList<AssetElement>();
    			for (int ii = 0; ii < tiles.length; ii++) {
					AssetElement element = tiles[ii].getElement();
					if (element != null)
						elementList.add(element);
				}
    			PlanningCanvas planningCanvas = component.getModel().getPlanningCanvas();
	    		// search in rows
    			Rectangle visScrollRect = null;
    			for (int ii = 0; ii < elementList.size(); ii++) {
    				AssetElement element = elementList.get(ii);
		    		boolean doBreak = false;
	    			for (int jj = 0; jj < rowCount; jj++) {
	    				TreePath path = tree.getPathForRow(jj);
	    				PlanningTreeNode treeNode = (PlanningTreeNode) path.getLastPathComponent();
						AssetElement nodeElement = treeNode.getAssetElement();
						// match for asset element or for child tiles
						if ((nodeElement != null && element.equals(nodeElement)) || (!treeNode.isLeaf() && tree.isCollapsed(path) && element.getAssetDTO().equals(treeNode.getAsset()))) {
							tree.addSelectionPath(path);
							// update the scroll rectangle
							if (visScrollRect == null)
								visScrollRect = tree.getPathBounds(path);
							else
								visScrollRect = visScrollRect.union(tree.getPathBounds(path));
						}
						else if (treeNode.isLeaf() && treeNode.getLevel() == 1) {
							AssetElement[] childElements = PlanningUtilities.getChildElements(treeNode.getAsset(), planningCanvas.getElementType());
							for (int kk = 0; childElements != null && kk < childElements.length; kk++) {
								if (element.equals(childElements[kk])) {
									tree.addSelectionPath(path);
									// update the scroll rectangle
									if (visScrollRect == null)
										visScrollRect = tree.getPathBounds(path);
									else
										visScrollRect = visScrollRect.union(tree.getPathBounds(path));
									doBreak = true;
									break;
								}
							}
						}
    					if (doBreak)
    						break;
					}
	    		}
    			
    			// now scroll all selected rows into view
    			if (visScrollRect != null)
    				scrollRectToVisible(visScrollRect);
    			
    			// and all assets
    			updateAssetSelectionFromTree();
			}
			finally {
				// Selection events are re-enabled in finally, so an exception during matching does
				// not leave them switched off.
				setSelectionEventsDisabled(false);
			}
   		}

		@Override
		public void selectionRemoved(Tile[] tiles) {
    		if (tiles == null || selectionEventsDisabled)
    			return;
    		updateTreeTableSelection();
   		}
		/**
		 * Clears the tree selection and sets the rows for the currently selected tiles in one
		 * call. Matching works as in selectionAdded, without scrolling. The change events this
		 * causes still update TreeState, but updateWinSelection is skipped because the flag is
		 * set.
		 */
		private void updateTreeTableSelection() {
    		int rowCount = tree.getRowCount();
    		
    		setSelectionEventsDisabled(true);
    		try {
    			// make empty selection
	    		tree.clearSelection();
	    		
	    		List<AssetElement> elementList = new ArrayList<AssetElement>();
	    		Tile[] tiles = component.getSelectedTiles();
	    		for (int ii = 0; ii < tiles.length; ii++) {
					AssetElement element = tiles[ii].getElement();
					if (element != null)
						elementList.add(element);
				}
	    		
	    		// and add all selected rows for each element
	    		List<TreePath> selectTreePathList = new ArrayList<TreePath>();
				PlanningCanvas planningCanvas = component.getModel().getPlanningCanvas();
	    		for (int ii = 0; ii < elementList.size(); ii++) {
    				AssetElement element = elementList.get(ii);
		    		boolean doBreak = false;
	    			for (int jj = 0; jj < rowCount; jj++) {
	    				TreePath path = tree.getPathForRow(jj);
	    				PlanningTreeNode treeNode = (PlanningTreeNode) path.getLastPathComponent();
	    				// compare node elements with the elements of the search list
		    			AssetElement nodeElement = treeNode.getAssetElement();
	    				// match for asset element or for child tiles
						if ((nodeElement != null && element.equals(nodeElement)) || (!treeNode.isLeaf() && tree.isCollapsed(path) && element.getAssetDTO().equals(treeNode.getAsset()))) {
	    					selectTreePathList.add(path);
	    				}
	    				else if (treeNode.isLeaf() && treeNode.getLevel() == 1) {
	    					AssetElement[] childElements = PlanningUtilities.getChildElements(treeNode.getAsset(), planningCanvas.getElementType());
	    					for (int kk = 0; childElements != null && kk < childElements.length; kk++) {
	    						if (element.equals(childElements[kk])) {
	    							selectTreePathList.add(path);
									doBreak = true;
									break;
	    						}

							}
	    				}
						if (doBreak)
							break;
	    			}
	    		}

	    		// set selection
	    		TreePath[] selectTreePaths = selectTreePathList.toArray(new TreePath[selectTreePathList.size()]);
	    		tree.setSelectionPaths(selectTreePaths);
	    		
	    		updateAssetSelectionFromTree();
			}
			finally {
				setSelectionEventsDisabled(false);
			}
    	}
		@Override
		public void selectionRefresh() {
		}
		
		/**
		 * Maps every selected row's asset to its registry ref and hands the set to the asset list;
		 * assets without a ref are left out.
		 */
		private void updateAssetSelectionFromTree() {
            Set<AssetRef> selectedAssets = new ListSet<AssetRef>();
            TreePath[] selectedPaths = tree.getSelectionPaths();

            if (selectedPaths != null) {

                for (TreePath path : selectedPaths) {
                    PlanningTreeNode treeNode = (PlanningTreeNode) path.getLastPathComponent();
                    Asset selAsset = treeNode.getAsset();
                    AssetRef assetRef = AssetRegistry.getInstance(selAsset).getRegAsset(selAsset);

                    if (assetRef != null) {
                        selectedAssets.add(assetRef);
                    }
                }
            }
            
    		assetListPlanningComponent.setAssetSelection(selectedAssets, false);
		}
    }
    private TreeStateListenerImpl treeStateListenerImpl;
    
    /**
     * Lets the model drive the table: a new TreeState is applied to the rows, and restore phases
     * switch selection events off and on.
     */
    private class TreeStateListenerImpl implements PlanningTreeModel.TreeStateListener {
        @Override
        public void treeStateChanged(PlanningTreeModel.TreeState newTreeState) {
            updateNodeStates();
        }
		@Override
		public void setSelectionBeingRestored(boolean b) {
			PlanningTreeTable.this.selectionEventsDisabled = b;
			if (!selectionEventsDisabled) {
				boolean hasTempTile = false;
				for (Tile tile : component.getSelectedTiles()) {
					hasTempTile &= tile.isTempTile();
				}
				if (hasTempTile) {
					listSelectionListener.valueChanged(new ListSelectionEvent(getSelectionModel(), 0, 0, false));
				}
			}
		}
    }
        
    // update selection and expansion from tree table model
    public void updateNodeStates() {
        TreeNode rootNode = (TreeNode) model.getRootNode();
        if (rootNode == null) return;
        PlanningTreeModel.TreeState treeState = model.getTreeState();
        updateNodeExpandedStates(rootNode, treeState, getTree());
        updateNodeSelectedStates(rootNode, treeState, getTree().getSelectionModel());
    }
    private void updateNodeExpandedStates(TreeNode node, PlanningTreeModel.TreeState treeState, JTree tree) {
        TreePath path = new TreePath(getTreePath(node));
        if (treeState.isExpanded(node)) {
            if (!tree.isExpanded(path)) tree.expandPath(path);
        } else {
            if (tree.isExpanded(path)) tree.collapsePath(path);
        }

        // The walk only goes below expanded nodes, so descendants of collapsed nodes keep whatever
        // expansion the JTree already has.
        if (treeState.isExpanded(node)) for (int i = 0; i < node.getChildCount(); i++) updateNodeExpandedStates(node.getChildAt(i), treeState, tree);
    }
    private void updateNodeSelectedStates(TreeNode node, PlanningTreeModel.TreeState treeState, TreeSelectionModel selModel) {
        TreePath path = new TreePath(getTreePath(node));
        if (treeState.isSelected(node)) {
            if (!selModel.isPathSelected(path)) selModel.addSelectionPath(path);
        } else {
            if (selModel.isPathSelected(path)) selModel.removeSelectionPath(path);
        }

        // As in the expansion pass, children of collapsed nodes are not visited, so their
        // selection in the JTree is left as it is.
        if (treeState.isExpanded(node)) for (int i = 0; i < node.getChildCount(); i++) updateNodeSelectedStates(node.getChildAt(i), treeState, selModel);
    }
    /**
     * Builds the root-first node array that TreePath expects by walking up through the parents and
     * then reversing. For node C under B under root A, the list is [C, B, A] and the result is [A,
     * B, C].
     */
    private Object[] getTreePath(TreeNode node) {
        List<TreeNode> reverse_path = new ArrayList<>();
        while (node != null) {
            reverse_path.add(node);
            node = node.getParent();
        }
        Object[] result = new Object[reverse_path.size()];
        for (int i = 0; i < result.length; i++) result[i] = reverse_path.get(result.length - 1 - i);
        return result;
    }
    /**
     * Expansion events caused by updateNodeExpandedStates find TreeState already matching, so only
     * user actions change the stored state.
     */
    private class TreeExpansionListenerImpl implements TreeExpansionListener {
        @Override
        public void treeExpanded(TreeExpansionEvent evt) {
            TreeNode node = (TreeNode) evt.getPath().getLastPathComponent();
            PlanningTreeModel.TreeState treeState = model.getTreeState();
            if (!treeState.isExpanded(node)) {
            	logger.finest("Unexpanded tree node expanded");
                treeState.setExpandedState(node, true);
            }
        }
        @Override
        public void treeCollapsed(TreeExpansionEvent evt) {
        	logger.finest("Tree node collapsed");
            PlanningTreeModel.TreeState treeState = model.getTreeState();
            TreeNode node = (TreeNode) evt.getPath().getLastPathComponent();
            treeState.setExpandedState(node, false);
        }
    }

    
    /* DragItemContainer interface */
    
    @Override
    public Transferable createTransferable(Object[] items) {
        // The items are the tree paths returned by getDragItems.
        PlanningCanvas planningCanvas = component.getModel().getPlanningCanvas();

        TreePath[] treePaths = (TreePath[]) items;
    	// Stays true only if every dragged path is at planning level 1, which includes an empty or
    	// null item array.
    	boolean isAssetDragOnly = true;

    	List<Tile> dragTiles = new ArrayList<Tile>();
		for (int ii = 0; treePaths != null && ii < treePaths.length; ii++) {
			PlanningTreeNode treeNode = (PlanningTreeNode) treePaths[ii].getLastPathComponent();
			if (treeNode.getPlanningLevel() != 1)
				isAssetDragOnly = false;
			AssetElement nodeElement = treeNode.getAssetElement();
			if (nodeElement != null) {
				Tile dragTile = new Tile(nodeElement, treeNode.getAsset(), planningCanvas);
				dragTiles.add(dragTile);
			}
			else {
				AssetElement[] childElements = PlanningUtilities.getChildElements(treeNode.getAsset(), planningCanvas.getElementType());
				for (int kk = 0; childElements != null && kk < childElements.length; kk++) {
					Tile dragTile = new Tile(childElements[kk], treeNode.getAsset(), planningCanvas);
					dragTiles.add(dragTile);
				}
			}
		}

		// A pure asset drag exports the asset list's current selection, not the dragged paths
		// themselves.
		if (isAssetDragOnly) {
			return new AssetTransferable(assetListPlanningComponent, assetListPlanningComponent.getContext().getSelection(AssetSelection.class));
		}

		// The canvas selection is set to the dragged tiles while events are off, so
		// TileSelectionListenerImpl ignores the change and does not reselect rows mid-drag.
		setSelectionEventsDisabled(true); //Avoid recursion, then changing selection in component
		component.setSelection(dragTiles.toArray(new Tile[dragTiles.size()]));
		setSelectionEventsDisabled(false);
    	return new TileTransferable(dragTiles);
	}

    /* DnDContainer extended interface */
    
	@Override
	public boolean useActualDropLocationInDestination() {
		return true;
	}
   
	@Override
	public boolean useVisibleRectangleForDragImage() {
		return true;
	}
    
	@Override
	public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLocation ) {
        return null;
	}

    /* DragItemContainer interface */
    
    @Override
    public JComponent getComponent()
    {
		return this;
	}
    
	public AppWindow getWindow()
	{
        return component.getController().getAppWindow();
    }
    
	@Override
	public Object[] getDragItems(Point dragOrigin)
	{
		return getTree().getSelectionPaths();
	}
    
    @Override
    public Object getItemAt(int x, int y) {
    	// Returns null for a point below the last row; otherwise returns the tree path of the row
    	// under the point.
    	int row = this.rowAtPoint(new Point(x, y)); // treetable
    	if (row < 0)
    		return null;
    	return getTree().getPathForRow(row);
    }
    
    @Override
    public Rectangle getItemBounds(Object item) {
		// Returns the row's rectangle stretched across the full table width, starting at x 0; any
		// item that is not a TreePath gives null.
		if (!(item instanceof TreePath))
			return null;
		int index = getTree().getRowForPath((TreePath) item); // treetable
		int treeColumn = getTreeColumn();
		treeColumn = convertColumnIndexToView(treeColumn); // treetable
		Rectangle rect = getCellRect(index, treeColumn, false); // treetable
		rect.x = 0;
		rect.width = getWidth();
		return rect;
	}
	/**
	 * JTable.getColumnClass takes a view index, so the result is a view column; 0 is the fallback
	 * when no tree column is found.
	 */
	private int getTreeColumn() {
		for (int i = 0; i < getColumnCount(); i++) // treetable
			if (getColumnClass(i) == TreeTableModel.class) // treetable
				return i;
		return 0;
	}

    /** Handle a drag performed on the view. */
    @Override
    public void handleDrag(int x, int y) {
        // Any negative coordinate hides the drop cue; non-negative coordinates show it.
        setShowCueRectangle(x >= 0 && y >= 0);
    }
    
    @Override
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
        try {
            logger.fine("handleDrop");
            if (transferable.isDataFlavorSupported(TileTransferable.TILE_DATA_FLAVOR)) {
                return handleTileDrop(transferable, x, y, action, modifiers);
            } else if (transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR)) {
                return handleTemplateDrop(transferable, x, y, action, modifiers);
            } else {
                return handleAssetDrop(transferable, x, y, action, modifiers);
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns false when the data cannot be read, is not a Tile array, or the planning model
     * denies permission; otherwise the planning model moves the tiles under their parent asset.
     */
    private boolean handleTileDrop(Transferable transferable, int x, int y, int action, int modifiers) throws Exception {
        Object transferData;
        try {
            transferData = transferable.getTransferData(TileTransferable.TILE_DATA_FLAVOR);
        } catch (Exception e1) {
        	logger.log(Level.WARNING, "Can't get transfer data: ", e1);
            return false;
        }
        if (transferData == null) return false;
        if (!(transferData instanceof Tile[])) return false;

        if (!model.planningModel.hasPermissionPlanningElement()) return false;

        Tile[] tiles = (Tile[]) transferData;
        logger.info("handleDrop for: " + Arrays.toString(tiles));
        model.planningModel.moveElementsToParentAsset(tiles);
        return true;
    }

    /**
     * Returns true at once; the template is applied asynchronously. execute loads the current
     * version of the template asset and fails the check if it is missing, then runs the template
     * action. doInEventDispatchThread then links the first result asset and passes all results on
     * for check-in or update. Errors from that step, including an empty result array, are shown
     * through the asset list context.
     */
    private boolean handleTemplateDrop(Transferable transferable, int x, int y, int action, int modifiers) throws Exception {
        final long dragAssetId = TemplateUtil.getTransferredAssetId(transferable);

        new AsyncUIAction(getWindow(), "Apply template") {
            private volatile ApplyTemplateActionNew templateAction;

            @Override
            protected void execute() throws UserCancelledException, Throwable {
                AssetRef templateAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, dragAssetId, 0);
                Check.notNull(templateAssetRef, "drag asset with id {0} not found in database", new Object[] { dragAssetId });
                // Alt is tested in both the extended and the older modifier masks, since the
                // modifiers may carry either form. Holding Alt turns the template dialog off.
                boolean isAltModifier = ((modifiers & InputEvent.ALT_DOWN_MASK) != 0) || ((modifiers & InputEvent.ALT_MASK) != 0);
                templateAction = new ApplyTemplateActionNew(templateAssetRef);
                templateAction.setShowDialog(!isAltModifier, null);
                executeNextEx(templateAction);
            }

            @Override
            protected void doInEventDispatchThread() {
                try {
                    List<AssetRef> newAssetRefs = new ArrayList<AssetRef>(Arrays.asList(templateAction.getResultAssetRefs()));
                    AssetRef newAssetRef = templateAction.getResultAssetRefs()[0];
                    createTargetRelationsToDropAssets(Collections.singleton(newAssetRef), modifiers, newAssetRefs);
                } catch (Throwable e) {
                    assetListPlanningComponent.getContext().showException(e);
                }
            }
        }.start();
        return true;
    }

    /**
     * Returns false when the transferable yields no assets; otherwise all of them are linked to
     * the root asset.
     */
    private boolean handleAssetDrop(Transferable transferable, int x, int y, int action, int modifiers) throws Exception {
        AssetRef[] assets = JavaClientFlavorUtil.getTransferAssets(transferable);

        if (assets == null) {
            return false;
        }

        createTargetRelationsToDropAssets(Arrays.asList(assets), modifiers, null);
        return true;
    }

    /**
     * Adds a TARGET relation from a temporary copy of the root asset ref to each dropped asset.
     * The modified set holds that copy plus any extra assets. New assets among them are checked in
     * by a CheckinNewAction, whose transaction also gets update actions for the non-new assets.
     * When no asset is new, a plain transaction carries only the updates. The action runs through
     * ActionManager with a progress listener.
     */
    private void createTargetRelationsToDropAssets(Iterable<AssetRef> dropAssetRefs, int modifiers,
                                                   Collection<AssetRef> additionalUpdateAssets) {
        AssetRef tempAssetRef = component.getModel().getRootAssetRef().createTempAssetRef();

        for (AssetRef dropAssetRef : dropAssetRefs) {
            tempAssetRef.struct().createOrGetChildAssetRel(dropAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
        }

        Set<AssetRef> modifiedAssets = new ListSet<AssetRef>();
        modifiedAssets.add(tempAssetRef);
        if (additionalUpdateAssets != null) {
            modifiedAssets.addAll(additionalUpdateAssets);
        }

        List<AssetRef> newAssetRefs = new ArrayList<AssetRef>();
        for (AssetRef assetRef : modifiedAssets) {
            if (assetRef.getAsset().isNew()) {
                newAssetRefs.add(assetRef);
            }
        }

        Action action;

        if (!newAssetRefs.isEmpty()) {
            // Whether the new assets come from a template is judged only from the first new
            // asset's getIdOrg value differing from -1.
            boolean isFromTemplate = newAssetRefs.get(0).getAsset().getIdOrg() != -1;
            CheckinNewAction checkinNewAction = new CheckinNewAction(newAssetRefs) {
                @Override
                protected void executeAssetTransaction(AssetTransaction assetTransaction) throws Exception {
                    addUpdateAssetActions(assetTransaction, modifiedAssets);
                    executeNextEx(assetTransaction);
                }
            };
            checkinNewAction.setShowDialog(CheckinNewAction.ShowDialogFor.NONE);
            if (isFromTemplate) {
                checkinNewAction.setOption(21, Boolean.FALSE);
            }
            action = checkinNewAction;
        } else {
            AssetTransaction assetTransaction = new AssetTransaction(appSession);
            addUpdateAssetActions(assetTransaction, modifiedAssets);
            action = assetTransaction;
        }

        Progress progressDialog = component.getContext().getProgressWindow().getProgressListener(action, false);
        ActionManager.execute(action, progressDialog, component.getContext().getDefaultActionStateListener());
    }

    /**
     * New assets are skipped here because the check-in action covers them; each existing asset
     * gets one action from its asset application.
     */
    private void addUpdateAssetActions(AssetTransaction ta, Collection<AssetRef> assetRefs) {
        for (AssetRef assetRef : assetRefs) {
            if (!assetRef.getAsset().isNew()) {
                AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(assetRef);
                AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRef, 11, null);
                ta.add(assetAction);
            }
        }
    }

	/**
	 * No custom drag effect is used.
	 */
	@Override
	public DragSourceInfo getCustomDragSourceInfo( Point dragOrigin ) {
		return null;
	}

	/**
	 * After normal painting, the cue draws two nested one-pixel rectangles inside the visible
	 * area. For a visible rectangle of 200 by 100 at 0,0, these are (0,0,199,99) and (1,1,197,97),
	 * giving a two-pixel border.
	 */
	@Override // JComponent
	public void paint(Graphics g) {
		DesktopRenderingHints.setHints(g);
		super.paint(g);
		if (showCueRectangle) {
			g.setColor(Color.BLACK);
			Rectangle r = getVisibleRect();
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
			g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
		}
	}

	/** Set whether we shall draw a "drop zone" cue rectangle around the tree table. */
	private void setShowCueRectangle(boolean showCueRectangle) {
		// handleDrag is called repeatedly during a drag, so the repaint is skipped when the value
		// has not changed.
		if (showCueRectangle == this.showCueRectangle)
			return;
		this.showCueRectangle = showCueRectangle;
		repaint();
	}

	/**
	 * Plain setter; callers save and restore the previous value where they need to.
	 */
	private void setSelectionEventsDisabled(boolean f) {
		selectionEventsDisabled = f;
	}
}
