package com.evtator.client.javaclient.export;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.JTableUtils;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.ReadAssetTreeAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.JTreeNodeModel;
import com.evtator.client.support.misc.MutableTreeNode;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.treetable.JTreeTable;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * A dockable component to perform the export of one or a tree of assets.
 */
public class ExportComponent extends AbstractDockableComponent implements UserPreferencesListener
{
	// keys for context properties
	/** context property key: asset refs to work with */
	public static final String PROPERTY_ASSET_REFS = "assetRefs";
	/** context property key: previously choosen export folder */
	public static final String PROPERTY_EXPORT_FOLDER = "exportFolder";

	private final String DESCRIPTION_NO_FILE;
	private final String[] COLUMN_NAMES;

	// invisible top-level node of the asset tree
	private TreeNode<AssetRef> root;
	private AssetRef[] assetRefs;
	// store export groups and their counters
	private Map<Object,ExportGroup> exportGroupMap = new HashMap<Object,ExportGroup>();
	private List<ExportGroup> exportGroups = new ArrayList<ExportGroup>();
	private SplitPane treeAndTable;
	private ExportPreferences preferences;
	private JTable table;
	private JTree tree;
	/** temporarily stores selection from creation until init() is called to honor the right order */
	private AssetRef[] selectedAssetRefs;
	/** the previously chosen folder as a property */
	private FileBase exportFolder;
	private boolean windowEnabled = true;
	private ApplicationSession appSession = ApplicationSession.getSession();


	/**
	 * Constructor.
	 */
	public ExportComponent()
	{
		super(new JPanel(new BorderLayout()));
		DESCRIPTION_NO_FILE = appSession.getLocalizedString("exportwindow-no-file");
		COLUMN_NAMES = new String[] {
				"",
				appSession.getLocalizedString("exportwindow-columntitle-key"),
				appSession.getLocalizedString("exportwindow-columntitle-mimetype"),
				appSession.getLocalizedString("exportwindow-columntitle-count")
			};
	}

	@Override
	public void init(ComponentContext context) throws Exception {
		super.init(context);
		
		this.preferences = new ExportPreferences(appSession);
		// The selection is only stored here; init2() reads it later on a background thread, and
		// init2() fails if this property is missing.
		this.selectedAssetRefs = (AssetRef[])context.getProperty(PROPERTY_ASSET_REFS);
		this.exportFolder = (FileBase)context.getProperty(PROPERTY_EXPORT_FOLDER);

		// add the asset tree and the export groups into one common panel (horizontal split) and place it into the component's panel
		this.getComponent().add(treeAndTable = new SplitPane(1, null, null), BorderLayout.CENTER);
		treeAndTable.setContinuousLayout(true);

		// toolbar
		context.installToolbar(this.getComponent(), BorderLayout.NORTH);

		// get informed about changed preferences during canceling and reloading again
		appSession.getApplication().addUserPreferencesListener(this);

		// Must run after the split pane exists, since init(TreeNode) fills both of its sides.
		init2();
	}

	/**
	 * Runs on the event dispatch thread once the tree has been read; it can run again when
	 * preferences change, so everything it sets up is rebuilt rather than added to.
	 */
	private void init(TreeNode<AssetRef> root) {
		this.root = root;

		// get all assets from the tree
		assetRefs = getAllAssetRefs(root);

		// create the export groups
		createExportGroups();

		// setup the content of the export groups table
		setupTable();
		// setup the content of the asset tree
		setupTree();

		// set divider according to its size
		treeAndTable.setDividerLocation(this.getComponent().getWidth() / 3);
	}


	/**
	 * That's the way of the component to indicate wether it can be closed at the moment.
	 * @see com.evtator.client.uisupport.docking.AbstractDockableComponent#canClose()
	 */
	@Override
	public boolean canClose() {
		return this.windowEnabled;
	}

	/**
	 * If modified preferences concern the export, then the asset tree is reloaded.
	 * @param appSession appSession
	 * @param prefs user preferences
	 * @param prefsXml preferences to be saved
	 */
	@Override
	public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
		// Only export-related preference changes reload the tree; other preference saves are
		// ignored.
		if (preferences.checkChanged())
		{
			this.init2();
		}
	}

	/**
	 * @return the export preferences the component is working with
	 */
	public ExportPreferences getPreferences() {
		return preferences;
	}

	//-----------------------------------------------------

	@Override
	public void dispose() {
		super.dispose();
		appSession.getApplication().removeUserPreferencesListener(this);
	}

	/**
	 * Reads the asset tree asynchronously and initializes the component with it afterwards.
	 */
    private void init2() {
		AsyncUIAction action = new AsyncUIAction(this.getController().getAppWindow(), appSession.getLocalizedString("exportwindow-init"))
		{
			// Holds every asset found by the tree read, sorted by id, so findAssetById can stop
			// early.
			AssetRef[] listToExport;
			// Flat list of nodes: the selected roots first, then each child node in the order it
			// was found. The parent link lives inside each child node.
			List<AssetSelectionNode> treeToExport = new ArrayList<AssetSelectionNode>();

			Comparator<AssetRef> assetRefComp = new Comparator<AssetRef>() {
				@Override
				public int compare(AssetRef o1, AssetRef o2) {
					// Compares ids rather than subtracting them, so large long ids cannot overflow
					// into a wrong sign.
					if(o1.getAsset().getId()<o2.getAsset().getId())
						return -1;
					else if(o1.getAsset().getId()>o2.getAsset().getId())
						return 1;
					else
						return 0;
				}
			};

			@Override
			@SuppressWarnings("unchecked")
			protected void execute() throws Throwable {
				// The roots are always added, so with the flat (non-hierarchical) preference, or
				// with no relation types chosen, only the selected assets are exported.
				for (int i = 0; i < selectedAssetRefs.length; i++)
				{
					treeToExport.add(new AssetSelectionNode(selectedAssetRefs[i]));
				}

				// true -> parse tree recursively
				if( preferences.isHierarchical()){

					// Collect the selected relation types.
					final List<AssetTyping.AssetRelType> relTypes = preferences.getHierarchicalRelTypes();

					// If no relation type was selected, then return immediately.
					if (relTypes.isEmpty())
					{
						return;
					}

					// Get all child assets recursively according to their relation types.
					ReadAssetTreeAction readAction = new ReadAssetTreeAction(appSession, selectedAssetRefs, false, false, relTypes);
					executeNextEx(readAction);

					// Get AssetRefs of all children
					listToExport = readAction.getResultAssetRefs();
					// findAssetById depends on this order by id.
					Arrays.sort(listToExport, assetRefComp);

					// call recursive method
					int ll = treeToExport.size();
					// treeToExport grows while walking down the tree; only the selected roots are walked here
					for(int ii = 0; ii < ll; ii++)
						addChildren(treeToExport.get(ii), relTypes, new HashSet<Long>());
					
				}
			}


			/**
			 * Adds all children of a certain type from one asset referred to by an asset selection node to the list of
			 * children of the current asset selection node.
			 * 
			 * @param node Asset selection node
			 * @param relTypes Relations types allowed for children
			 * @param childIdMap Ids of the children already added below this root
			 * @throws Throwable Something bad happened
			 */
			@SuppressWarnings("unchecked")
			private void addChildren(AssetSelectionNode node, List<com.evtator.model.corpus.impl.AssetTyping.AssetRelType> relTypes, Set<Long> childIdMap)
			throws Throwable
			{
				ArrayList<? extends AssetRel<?>> childRels = getChildRelsOfTypes(node.getAsset().getAsset(), relTypes);
				// childRels might be null here
				if(childRels == null) return;
				for (AssetRel<?> rel : childRels)
				{
					// Skips a child already placed below this root, which prevents endless
					// recursion on cyclic relations. The set holds Long ids, so this compares
					// boxed ids by value.
					if(childIdMap.contains(rel.getChildAsset()))
						continue;
					AssetRef childAssetRef = findAssetById(rel.getChildAsset(), listToExport);
					if (childAssetRef != null)
					{
						AssetSelectionNode childNode = new AssetSelectionNode(childAssetRef, node, true);
						childIdMap.add(rel.getChildAsset());
						// Checked before the add: an asset already in the list still gets a node
						// here, but its subtree is not walked a second time.
						boolean wasAdded = isInTreeToExport(childAssetRef);
						treeToExport.add(childNode);
						if (wasAdded)
						{
							continue;
						}
						addChildren(childNode, relTypes, childIdMap);
					}
					else
					{
						// Only logs; the child and its subtree are left out of the export.
						logger.warning("illegal state: child asset with id " + rel.getChildAsset() + " not found in assetTree");
					}
				}
			}


			/**
			 * Checks if an asset is contained in the treeToExport list.
			 * 
			 * @param childAssetRef Asset reference
			 * @return True if it is contained; false otherwise
			 */
			private boolean isInTreeToExport(AssetRef childAssetRef) {

				for(AssetSelectionNode node : treeToExport)
					if(childAssetRef.getId()==node.getAssetID())
						return true;

				return false;
			}

			
			/**
			 * Collects all of one asset's children who have a relation of a given type.
			 * 
			 * @param asset The asset 
			 * @param relTypes List of relation types
			 * @return List of child relations which have the from the given relation type
			 */
			@SuppressWarnings("unchecked")
			private ArrayList<? extends AssetRel<?>> getChildRelsOfTypes(Asset asset, List<AssetTyping.AssetRelType> relTypes)
			{
				DataObjectIterable<ChildAssetRel> childRels = asset.struct().getChildAssetRelIter();

				if (!childRels.exists())
				{
					// Null rather than an empty list when the asset has no child relations at all;
					// the caller must check for it.
					return null;
				}
				else
				{
					ArrayList<AssetRel<?>> result = new ArrayList<AssetRel<?>>();
					for (ChildAssetRel childRel : childRels)
					{
						if (relTypes.contains(childRel.getType()))
						{
							result.add(childRel);
						}
					}
					return result;
				}
			}
			
			
			/**
			 * Finds an asset in the list of asset references.
			 * 
			 * @param id Id of the asset to look for
			 * @param sortedAssetRefs Asset references sorted by id
			 * @return Asset reference if found; null otherwise
			 */
			private AssetRef findAssetById(Long id, AssetRef[] sortedAssetRefs)
			{
				// Linear scan over ids in ascending order: it returns null as soon as an id larger
				// than the one searched for is seen. With ids 3, 7, 9, a search for 5 stops at 7.
				for (int i = 0; i < sortedAssetRefs.length; i++)
				{
					long thisId = sortedAssetRefs[i].getAsset().getId();
					// Compares a primitive long with an unboxed Long; a null id would throw here.
					if (thisId == id)
					{
						return sortedAssetRefs[i];
					}
					if (thisId > id)
					{
						return null;
					}
				}
				return null;
			}
			

			@Override
			protected void doInEventDispatchThread() {
				// Runs on the event dispatch thread after execute(). It also runs after the early
				// return for empty relation types, and then only the roots are shown.
				AssetSelection as = new AssetSelectionImpl(treeToExport.toArray(new AssetSelectionNode[treeToExport.size()]), appSession.isOnline());
				ExportComponent.this.init(createAssetTree(as));
			}

		};
		action.start();
	}


	// query and add assets for export issue

	/**
	 * @return the root node from the asset tree or null
	 */
	public TreeNode<AssetRef> getRoot() {
		return root;
	}

	/**
	 * @return the list of all assets of the tree
	 */
	public AssetRef[] getAssetRefs() {
		return assetRefs;
	}

	// get export groups filled

	/**
	 * @return the  list of export groups, accumulated through all assets of the tree
	 */
	public ExportGroup[] getExportGroups() {
		return exportGroups.toArray( new ExportGroup[ exportGroups.size() ] );
	}


	// build stuff

	private static TreeNode<AssetRef> createAssetTree(AssetSelection selection) {
		final DefaultTreeNode<AssetRef> rootNode = new DefaultTreeNode<AssetRef>(null);

		// work on sub-level roots
		createAssetTree(rootNode, (AssetSelectionNode)selection.getRootNode());
		return rootNode;
	}

	private static void createAssetTree(MutableTreeNode<AssetRef> parentNode, AssetSelectionNode selectionNode) {
		// Unselected selection nodes add no tree node; their children are attached to the nearest
		// selected ancestor instead.
		if (selectionNode.isSelected())
		{
			final AssetSelectionNode selectionNode1 = selectionNode;
			DefaultTreeNode<AssetRef> thisNode = new DefaultTreeNode<AssetRef>(selectionNode.getAsset())
			{
				@Override
				public String toString() {
					// Shows the asset name in the tree instead of the default toString of the
					// node.
					return selectionNode1.getAsset().getAsset().getName();
				}
			};
			parentNode.addChild(thisNode);
			parentNode = thisNode;
		}
		for (AssetSelectionNode childNode : selectionNode.getChildren()) {
			// work down the tree
			createAssetTree(parentNode, childNode);
		}
	}


	/**
	 * Goes over all elements of assetRefs and populates exportGroups and it's counters.
	 */
	private void createExportGroups() {
		// Both collections are cleared, because this runs again on every reload.
		exportGroups.clear();
		exportGroupMap.clear();

		// iterate over all assets and their storage items
		for (int i = 0; i < assetRefs.length; i++)
		{
			final AssetRef assetRef = assetRefs[i];
			final Asset asset = assetRef.getAsset();
			
			// check permissions to export the assets and their storages
			boolean exportAllAllowed = AssetPermissionManager.getPermissionExportAll(assetRef);
			boolean exportPreviewAllowed = true;
			// The preview permission is queried only when export-all is denied; otherwise it stays
			// true.
			if (!exportAllAllowed)
			{
				exportPreviewAllowed = AssetPermissionManager.getPermissionExportPreview(assetRef);
			}

			// Every storage item of an asset is counted, so one asset can raise the counters of
			// several groups.
			final DataObjectIterable<StorageItem> storages = asset.getAll(StorageItem.class);
			if (!storages.exists())
			{
				// hardcoded value 'No File' for all assets without files
				makeUniqueExportGroup(ExportGroup.createNoFileGroup());
			}
			else
			{
				for (StorageItem storage : storages)
				{
					final ExportGroup exportGroup = createExportGroup(storage, exportAllAllowed, exportPreviewAllowed);
					if (exportGroup != null)
					{
						makeUniqueExportGroup(exportGroup);
					}
				}
			}
		}

		// A stable sort: groups with the same rank, for example all unknown keys at 99, keep their
		// first-seen order.
		Collections.sort(exportGroups, new ExportGroupComparator());
	}

	private static final class ExportGroupComparator implements Comparator<ExportGroup>
	{
		public int compare(ExportGroup g1, ExportGroup g2)
		{
			// Subtraction is safe here because the ranks stay within 0 to 99.
			return order(g1) - order(g2);
		}

		private int order(ExportGroup group)
		{
			// hard-coded value 'No File' for all assets without files
			if (group.isNoFileGroup())
			{
				return 0;
			}

			String key = group.getStorageKey();

			// order master first
			if ("master".equals(key))
			{
				return 1;
			}
			// order eps
			if ("eps".equals(key))
			{
				return 2;
			}
			// order pdf
			if ("pdf".equals(key))
			{
				return 3;
			}
			// order content
			if ("content".equals(key))
			{
				return 4;
			}
			// order preview
			if ("preview".equals(key))
			{
				return 5;
			}
			// order thumbnail
			if ("thumbnail".equals(key))
			{
				return 6;
			}

			// order watermark-preview
			if ("watermark-preview".equals(key))
			{
				return 7;
			}

			// order watermark-thumbnail
			if ("watermark-thumbnail".equals(key))
			{
				return 8;
			}

			return 99;
		}
	}

	private ExportGroup makeUniqueExportGroup(ExportGroup exportGroup)
		{
		// Groups are merged by their key (storage key plus mimetype), so the first group seen is
		// kept and later duplicates only raise its counter.
		ExportGroup group = this.exportGroupMap.get(exportGroup.getKey());
		if (group != null)
		{
			group.incrCounter();
			return group;
		}
		exportGroupMap.put(exportGroup.getKey(), exportGroup);
		exportGroups.add(exportGroup);
		return exportGroup;
		}

	/**
	 * Creates one export group for the given asset storage item combination.
	 *
	 * @param storage Storage item
	 * @param exportAllAllowed Is export of all not disallowed for this asset?
	 * @param exportPreviewAllowed Is export of previews allowed for the asset?
	 * @return The new export group or null if the asset storage item can't be exported
	 */
	private ExportGroup createExportGroup(StorageItem storage, boolean exportAllAllowed, boolean exportPreviewAllowed)
	{
		final String storageKey = storage.getKey();

		boolean exportAllowed = exportAllAllowed;
		// Preview and thumbnail storages follow the preview permission; every other key, including
		// the watermark ones, follows export-all.
		if ("preview".equals(storageKey) || "thumbnail".equals(storageKey))
		{
			exportAllowed = exportPreviewAllowed;
		}

		if (exportAllowed)
		{
			return new ExportGroup(storage);
		}
		else
		{
			return null;
		}
	}

	private static AssetRef[] getAllAssetRefs(TreeNode<AssetRef> node) {
		List<AssetRef> assetList = new ArrayList<AssetRef>();
		// Only the invisible root has null info here, so it is skipped.
		if (node.getInfo() != null) {
			assetList.add(node.getInfo());
		}
		for (TreeNode<AssetRef> child : node.getChildren()) {
			addAllChildAssetRefs(child, assetList);
		}
		return assetList.toArray(new AssetRef[assetList.size()]);
	}

	private static void addAllChildAssetRefs(TreeNode<AssetRef> node, List<AssetRef> assetList)
	{
		// Skips an asset already in the list, so an asset that appears several times in the tree
		// is counted only once.
		AssetUtil.addToUniqueCollection(node.getInfo(), assetList);
		for (TreeNode<AssetRef> child : node.getChildren()) {
			addAllChildAssetRefs(child, assetList);
		}
	}

	// create GUI stuff on demand

	private void setupTable() {
		ExportTableModel etm = new ExportTableModel();
		// On reload only the model is swapped, which resets the column model, so the widths below
		// are applied again every time.
		if (table != null) {
			table.setModel(etm);
		} else {
			table = new JTable(etm);
			table.setRowSelectionAllowed(false);
			table.setColumnSelectionAllowed(false);
			table.setFocusable(false);
			table.setShowVerticalLines(false);
			table.getTableHeader().setPreferredSize(new Dimension(table.getTableHeader().getPreferredSize().width,
						JTableUtils.getPreferredHeaderSize(table, 1).height));
			EScrollPane scrollPane = new EScrollPane(table);
			scrollPane.getViewport().setBackground(null);
			scrollPane.getViewport().setOpaque(false);
			treeAndTable.setRightComponent(scrollPane);
		}

		// The checkbox column is fixed to the width of a checkbox.
		int width = new JCheckBox().getPreferredSize().width;
		TableColumn column = table.getColumnModel().getColumn(0);
		column.setMaxWidth(width);
		column.setMinWidth(width);
		column.setResizable(false);

		width = JTableUtils.getPreferredHeaderSize(table, 3).width;
		column = table.getColumnModel().getColumn(3);
		column.setMaxWidth(width);
		column.setMinWidth(width);
		column.setResizable(false);
	}

	private void setupTree() {
		TreeModel tm = new JTreeNodeModel(root);
		if (tree != null) {
			tree.setModel(tm);
		} else {
			tree = new JTreeTable.FixedJTree(tm);
			tree.setRootVisible(false);
			tree.setShowsRootHandles(true);

			// NOTE: that's a client property from BasicTreeUI to replace line-style by none scheme
			tree.putClientProperty("JTree.lineStyle", "None");
			// keep the tree free of any selection
			tree.addTreeSelectionListener(new TreeSelectionListener() {
				boolean active;

				public void valueChanged(TreeSelectionEvent e) {
					// Guards against re-entry, since clearSelection fires this listener again.
					if (active) {
						return;
					}

					active = true;
					tree.clearSelection();
					active = false;
				}
			});
			tree.setCellRenderer(new DefaultTreeCellRenderer()
			{
				@Override
				public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
						boolean expanded, boolean leaf, int rowIndex, boolean hasFocus)
				{
					super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, rowIndex, hasFocus);
					@SuppressWarnings("unchecked")
					AssetRef ar = ((TreeNode<AssetRef>)value).getInfo();
					if (ar != null) {
						setIcon(appSession.getAssetIcon(ar.getAsset()));
					}
					return this;
				}
			});
			// put a scroll-pane around the split pane's left component
			EScrollPane treeScr = new EScrollPane(tree);
			treeScr.setMinimumSize(new Dimension(100, 0));
			treeAndTable.setLeftComponent(treeScr);
		}

		// expand all rows, twice so that rows shown by the first pass get expanded too
		for (int ii : new int[2])
		{
			ii = tree.getRowCount();
			while (ii-- > 0)
			{
				tree.expandRow(ii);
			}
		}
	}


	// inner classes

	private final class ExportTableModel extends AbstractTableModel {
		public ExportTableModel() {
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return COLUMN_NAMES[columnIndex];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 0) {
				return Boolean.class;
			}
			if (columnIndex == 3) {
				return Integer.class;
			}
			return String.class;
		}

		@Override
		public int getRowCount() {
			return exportGroups.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			final ExportGroup exportGroup = exportGroups.get(rowIndex);
			switch (columnIndex) {
				case 0:
					// Returns a fresh Boolean on every call. The selection state itself lives in
					// the ExportGroup.
					return new Boolean(exportGroup.isSelected());
				case 1:
					if (exportGroup.isNoFileGroup()) {
						return DESCRIPTION_NO_FILE;
					} else {
						return exportGroup.getStorageDescription();
					}
				case 2:
					if (exportGroup.isNoFileGroup()) {
						return "";
					} else {
						return exportGroup.getMimetype().getName();
					}
				case 3:
					return new Integer(exportGroup.getCounter());
			}
			return null;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the selection checkbox can be edited.
			return (columnIndex == 0);
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			final ExportGroup exportGroup = exportGroups.get(rowIndex);
			if ((columnIndex == 0) && (value instanceof Boolean)) {
				exportGroup.setSelected(((Boolean)value).booleanValue());
			}
		}

	}

	/**
	 * Enables or disables the component and its actions.
	 * @param context context of the actions
	 * @param enabled new state
	 */
	public void setWindowEnabled(Object context, boolean enabled)
	{
		super.setComponentEnabled(context, enabled);
		// that's the only non-default state of the component
		this.windowEnabled = enabled;
		// enable or disable all actions
		this.getContext().getUIActionController().enableUIActions(context, enabled);
	}


	/**
	 * @return the folder, previously given by the user when he wanted to start an export
	 */
	public FileBase getExportFolder() {
		return exportFolder;
	}
}
