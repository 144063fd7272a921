/*
 * Shows the parties from the client's cached tables as a one-column tree table in a docking
 * window, and lets the user add users to groups or attach a dragged asset by drag and drop. `init`
 * registers the component as a cached-tables listener and builds the table through
 * `initTreeTable`. `setTableData` then rebuilds the rows through `createTreeContent` and starts
 * `updateAssets`, which loads party thumbnails in the background and writes them into the
 * `NodeInfo` objects. `tablesChanged` repeats that rebuild on the event thread. Drops on a group
 * create partyrel records, and drops of one asset can set its `wf_target` or the party's
 * `party_asset_id`; both changes go to the server through `UpdateActionNew`. `dispose` undoes the
 * listener and asset registrations.
 */
package com.evtator.client.javaclient.useradmin;

import com.evtator.client.javaclient.util.ActionControllerUI;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.application.ServerIconImpl;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.support.misc.MutableTreeNode;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.serveractions.ServerActionAction;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.etable.ETableContextMenuHandler;
import com.evtator.client.uisupport.etable.ETableDnDDef;
import com.evtator.client.uisupport.etreetable.AbstractETreeTableDragItemContainer;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.client.uisupport.etreetable.ETreeTableDnDSupport;
import com.evtator.client.uisupport.etreetable.ETreeTableModel;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.misc.GenericTransferable;
import com.evtator.client.uisupport.util.AbstractAssetsUpdateAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.Partyrel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.LengthAttribute;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Visual component of the user administration component that is used
 * as a docking window.
 */
@SuppressWarnings("serial")
public final class UserAdministrationComponent extends AbstractDockableComponent implements CachedTablesListener, AssetOwner {

	/** Table showing the admin objects */
    private ETreeTable<UserAdministrationComponent.NodeInfo> treeTable;
    
    /** Scroll pane for table */
    private EScrollPane scrollPane;
    
    /** Controller for dialog with work flow selection */
    private WorkFlowTargetQueryController workFlowTargetQueryController;

    /**
     * Holds the component returned by `getComponent()` in `init`: the toolbar goes at its north
     * edge and the scrolling tree table in its center.
     */
    private JComponent component;


    /**
     * Flavor for internal DND
     */
    public static final DataFlavor USERADMINTABLE_FLAVOR = new DataFlavor(NodeInfo.class, "UserAdminObjects");

    
    /**
     * Constructor
     */
    public UserAdministrationComponent() {
        // The `BorderLayout` panel is needed because `init` places children at `NORTH` and
        // `CENTER`. The `twd` field initializer runs after this `super` call and before the
        // statements below, so `twd` is already set here.
        super(new JPanel(new BorderLayout()));
    	ApplicationSession appSession = ApplicationSession.getSession();
        // Init definition of ETreeTable
        ColumnDef c1;
        // The only column is the tree column `name`; every cell value comes from `dataProvider`
        // and not from the column source.
        c1 = new ColumnDef();
        c1.key.set("name");
        c1.label.set(appSession.getLocalizedString("user-admin-name"));
        c1.isTree.set(true);
        c1.source.set("1");
        c1.type.set(ColumnType.TEXT);
        twd.columns = Arrays.asList(new ColumnDef[]{c1});

        twd.cellRowCount.set(1);
        twd.headerRowCount.set(1);
        // The row height also sets the icon size: `getValue` asks for it in pixels and subtracts
        // 2, so the icon always stays 2 px smaller than the row.
        twd.rowHeight.set(34, LengthAttribute.Unit.PX);

        twd.sorting = Arrays.asList(new SortOrder[] {
            new SortOrder("name", true)
        });

        // Turns each tree node into a `LabelCellData` holding an icon and a text. `setValue`
        // ignores edits, so the table never changes data through this provider.
        dataProvider = new ColumnDataProvider() {

            @Override
            public Object getValue(Object element, ColumnDef column) {
                DefaultTreeNode<NodeInfo> node = cast(element);
            	// Uses the `treeTable` field for its font. That field is only assigned in
            	// `initTreeTable`, so this provider must not be asked for values before `init` has
            	// run.
            	return node.getInfo().getLabel(twd.rowHeight.getPx(treeTable.getFont(), 38) - 2);
            };

            @Override
            public void setValue(Object value, Object element, ColumnDef column) {
                // just updates = no change
            }

            private DefaultTreeNode<NodeInfo> cast(Object element) {
                return (DefaultTreeNode<NodeInfo>)element;
            }
        };

    }

    @Override
    public void init(ComponentContext context) throws Exception {
        // `super.init` must come first because `getComponent`, `getContext` and `getController`,
        // used below and in `setTableData`, depend on the context it stores.
        super.init(context);
        component = getComponent();

        context.installToolbar(component, BorderLayout.NORTH);
        // init table + data provider
        CachedTablesManager cachedTablesManager = AbstractUIApplication.getInstance().getCachedTablesManager();
        // Paired with `removeCachedTablesListener` in `dispose`; every later table change reaches
        // `tablesChanged` and rebuilds the tree.
        cachedTablesManager.addCachedTablesListener(this);
        initTreeTable();
        scrollPane = new EScrollPane(treeTable);
        component.add(scrollPane, BorderLayout.CENTER);

        // Only drops onto a row are handled: `ON_ELEMENT` mode, and both table drops and inserts
        // return false. Several rows can be dragged at once.
        ETableDnDDef dndDef = new ETableDnDDef() {

            @Override
            public DropMode getDropMode(Transferable transferable) {
                return DropMode.ON_ELEMENT;
            }

            @Override
            public boolean handleDropOnElement(
            		Transferable transferable, final int targetRow, int action,
            		int modifiers) {
                // A drop below the last row gives a null path; it falls through to the final
                // `return true`, so the drop counts as handled but nothing changes.
                TreePath treePath = treeTable.getTree().getPathForRow(targetRow);
                if (null != treePath && null != treePath.getLastPathComponent() && treePath.getLastPathComponent() instanceof DefaultTreeNode<?>) {
                    @SuppressWarnings("unchecked")
					DefaultTreeNode<NodeInfo> targetNode = (DefaultTreeNode<NodeInfo>) treePath.getLastPathComponent();
                    // A transfer carrying exactly one asset takes the asset branch, whatever node
                    // it lands on. Any other transfer continues to the node-drop code below.
                    AssetRef[] transferAssets = JavaClientFlavorUtil.getTransferAssets(transferable); 
                    if (transferAssets != null && transferAssets.length == 1) {
                        // asset dropped onto a user or group -> let the user choose what to do with it
                    	ApplicationSession appSession = ApplicationSession.getSession();
                        Object setWfTargetOption = appSession.getLocalizedString("user-admin-change-wf-target");
                        Object setAssetOption = appSession.getLocalizedString("user-admin-set-party-asset");
                        List<Object> selectItems = MiscUtil.newArrayList(); 
                        selectItems.add(setWfTargetOption);
                        if (transferAssets.length == 1) {
                            selectItems.add(setAssetOption);
                        }
                        String title = appSession.getLocalizedString("select");
                        String message = appSession.getLocalizedString("choose-action");
                        // The result is compared by identity with the two option objects. Any
                        // other result, such as a cancelled dialog, changes nothing, but the drop
                        // still returns true.
                        Object selection = DialogFactory.showSelectDialog(title, message, selectItems, getController().getWindowComponent());
                        if (selection == setWfTargetOption) {
                            // The target's id becomes the asset's `wf_target`, whether the target
                            // is a user or a group.
                            setWfTargetForAsset(transferAssets, targetNode.getInfo().xml);
                        } else if (selection == setAssetOption) {
                        	executeHandleDropAsset(transferAssets[0], targetNode);
                        }
                        return true;
                    }
                    // drop node from table
                    int[] selRows = treeTable.getSelectedRows();
                    List<AXml> selectionXmlList = new LinkedList<AXml>();
                    ArrayList<NodeInfo> selectedNodes = new ArrayList<NodeInfo>();
                    if (null != selRows) {
                        for (int j = 0; j < selRows.length; j++) {
                            TreeNode<NodeInfo> selectedNode = treeTable.castNode(treeTable.getValueAt(selRows[j], 0));
                            selectionXmlList.add(selectedNode.getInfo().xml.cloneMutableFlat());
                            selectedNodes.add(selectedNode.getInfo());
                        }
                    }
                    // Group membership is only changed for transfers made inside this table,
                    // recognised by the internal flavor.
                    if (null != selRows && transferable.isDataFlavorSupported(USERADMINTABLE_FLAVOR)) {
                        executeHandleDropNew(selectedNodes, targetNode);
                    }
                    return true;
                }
                return true;
            }

            @Override
            public boolean handleDropOnTable(Transferable transferable, int action, int modifiers) {
                return false;
            }

            @Override
            public boolean handleInsert(Transferable transferable, int targetIndex, int action, int modifiers) {
                return false;
            }

            @Override
            public DragMode getDragMode(Object[] selectedElements) {
                return DragMode.MULTI;
            }

        };
        AppWindow appWindow = context.getController().getAppWindow();
        
       // The custom support class makes dragged rows carry `USERADMINTABLE_FLAVOR`, which is what
       // the drop handler above checks.
       UserAdminETreeTableDnDSupport dndSupport = new UserAdminETreeTableDnDSupport(appWindow, treeTable, scrollPane.getViewport(),
                dndDef);
        dndSupport.install();
        
        // Ignores intermediate events while a selection is still being dragged out, so UI actions
        // are re-evaluated once per finished selection change.
        treeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
			public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                getContext().getUIActionController().updateUIActions();
            }
        });

        // ---- enable drag/drop only for users that may change parties
        ApplicationSession session = ApplicationSession.getSession();
        // Dragging is turned off only for a session that has `party_readonly` and neither
        // `party_all` nor `party_own_groups`. `execTableChanged` applies the same rule after each
        // rebuild.
        if (PermissionManager.getPermission(session ,"party_readonly") && !PermissionManager.getPermission(session, "party_all") &&
                !PermissionManager.getPermission(session, "party_own_groups")) {
            treeTable.setDragEnabled(false);
        }
        else {
            treeTable.setDragEnabled(true);
        }
        
        // Init controller for work flow selection dialog and register it
        workFlowTargetQueryController = new WorkFlowTargetQueryController(getController().getWindow(), treeTable);
        // Registered under its class in the component context, so other code using that context
        // can look up the workflow selection controller.
        getContext().registerService(WorkFlowTargetQueryController.class, workFlowTargetQueryController);
    }
    
    /**
     * Drag and drop support that transfers the dragged table nodes
     * with the internal user admin flavor.
     */
    class UserAdminETreeTableDnDSupport extends ETreeTableDnDSupport {

        /**
         * Passes the window, table, viewport and drop definition unchanged to
         * `ETreeTableDnDSupport`; the only difference is the transferable it builds.
         */
        public UserAdminETreeTableDnDSupport(AppWindow window, ETreeTable<?> treeTable, JViewport viewport,
                ETableDnDDef dndDef
                ) {
            super(window, treeTable, viewport, dndDef);
        }

        /**
         * Wraps the dragged items in `ETreeTableTransferData` for this table, under the internal
         * flavor only, so no external flavor is offered.
         */
        @Override
        public Transferable createTransferable(Object[] items) {
            List<Object> itemList = Arrays.asList(items);
            GenericTransferable transferable = new GenericTransferable();
            transferable.addTransferData(USERADMINTABLE_FLAVOR, new ETreeTableDnDSupport.ETreeTableTransferData(treeTable, itemList));
            return transferable;
        }
    }

    
    class ItemContainer extends AbstractETreeTableDragItemContainer {

        public ItemContainer(AppWindow win, ETreeTable<?> treeTable) {
            super(win, treeTable);
            // Registers this container as a drag gesture source as soon as it is built; its
            // `createTransferable` returns null.
            DnDUtil.createDragGestureRecognizer(this);

        }

        @Override
        public Transferable createTransferable(Object[] items) {
            return null;
        }

    }

    
    /**
     * Initialises the table
     */
    public void initTreeTable() {
        // Depends on `twd` and `dataProvider` being set by the constructor, so this method must
        // run after construction and after `super.init`.
        ETreeTableModel<NodeInfo> model = new ETreeTableModel<NodeInfo>(twd);
        treeTable = new ETreeTable<NodeInfo>(model, dataProvider, null);
        treeTable.setContextMenuHandler(new MyContextMenuHandler());
        // Fills the rows straight away, which also starts the asset load; `updateAssets` needs
        // `getController()`, which `init` has made available by this point.
        setTableData();
        treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }

    private class MyContextMenuHandler implements ETableContextMenuHandler {

		@Override
		public void handleContextMenuWillOpen(JPopupMenu popupMenu, MouseEvent event) {
			// The table's own popup is not filled; the context shows its menu at the mouse
			// position within the tree table.
			getContext().showContextMenu(treeTable, event.getX(), event.getY());
		}

	}

    /**
     * Is a convenience method that does the whole work with creating content
     * for table.
     *
     * @return root node holding all users and groups
     */
    private DefaultTreeNode<NodeInfo> createTreeContent() {
        // init root node
        DefaultTreeNode<NodeInfo> rootNode = new DefaultTreeNode<NodeInfo>(new NodeInfo(AXml.createElement("xml"), false));

        // Parties come from the filtered tables for all domains of the session's party; partyrel
        // records come from the unfiltered cached tables.
        ApplicationSession appSession = ApplicationSession.getSession();
        FilteredCachedTables filteredCachedTables = appSession.getFilteredCachedTableGenerator(appSession.getPParty().getAllDomains(), false, true);
        Iterable<Party> partyDtos = filteredCachedTables.getRecords(Party.class);
        // =====
        // read all groups and store them in groupmap
        HashMap<Integer, DefaultTreeNode<NodeInfo>> groupNodeMap;
        DefaultTreeNode<NodeInfo> groupNode;
        groupNodeMap = new HashMap<Integer,DefaultTreeNode<NodeInfo>>();

        // First pass: every party whose `isgroup` attribute is 1 gets a node keyed by its id,
        // including parties that are not visible. A relation to a hidden group therefore adds
        // users to a node that never reaches the root.
        for (DataObject<?> party : partyDtos) {
            AXml partyXml = party.xml();

            // read group stuff;
            if (partyXml.getAttrInt("isgroup", -1) == 1) {
                groupNode = new DefaultTreeNode<NodeInfo>(new NodeInfo(partyXml, true));
                groupNodeMap.put(partyXml.getAttrInt("id", -1), groupNode);
            }
        }
        // end read all groups
        // =====

        // =====
        // ---- traverse all party records and associate users with groups
        // ---- all groups were registered in groupmap
        DefaultTreeNode<NodeInfo> userNode;
        int userID;

        // The same relation list is iterated again for every user, so the build costs users ×
        // relations comparisons.
        Iterable<Partyrel<?>> dtoPartyRel = appSession.<Partyrel<?>>getCachedTables().getTable(Partyrel.class).getRecords();

        for (DataObject<?> party : partyDtos) {
            Party pParty = (Party)party;

            // exclude deleted parties from the tree
            if (!pParty.isVisible()) {
                continue;
            }

            // users first
            Iterator<Partyrel<?>> partyRelsIterator = dtoPartyRel.iterator();
            // Each visible user gets one top-level node, plus one more node under each group found
            // in its relations. For example, user 7 related to groups 2 and 5 shows up three
            // times.
            if (!pParty.isGroup()) {
                userNode = new DefaultTreeNode<NodeInfo>(new NodeInfo(pParty.xml(), false));
                rootNode.addChild(userNode);
                userID = pParty.getId(-1);
                while (partyRelsIterator.hasNext()) {
                    Partyrel<?> aPartyRel = partyRelsIterator.next();

                    // just take entries where user is child
                    if (aPartyRel.getChildId(-1) == userID) {
                        // A default of -1 for the parent id only matches a group whose id is -1.
                        DefaultTreeNode<NodeInfo> aGroupNode = groupNodeMap.get(aPartyRel.getParentId(-1));
                        // null occurs, when deleted object is partent or child in partyrel
                        if (null != aGroupNode) {
                            // oh! we have the user in the tree many times.
                            // every time when there is a partyrel, than add to group
                            userNode = new DefaultTreeNode<NodeInfo>(new NodeInfo(pParty.xml(), false));
                            aGroupNode.addChild(userNode);
                        }
                    }
                }
            }
            // group parties
            else {
                // Second pass, visible groups: the node made in the first pass is reused, so the
                // members added above appear under it.
                rootNode.addChild(groupNodeMap.get(pParty.getId()));
            }
        }

        // =====
        // ---- sort the members of all groups alphabetically
        Iterable<MutableTreeNode<NodeInfo>> childrenIterator = rootNode.getChildren();
        // Sorts only the children of top-level nodes, that is, group members, by `display_name`
        // ignoring case. Users at the top level have no children and get an empty list back.
        for(MutableTreeNode<NodeInfo> aChild : childrenIterator) {
            List<DefaultTreeNode<NodeInfo>> list = new ArrayList<DefaultTreeNode<NodeInfo>>((List) aChild.getChildren());
            if (list.size() > 0) {
                Collections.sort(list, new NodeComperator());
            }
            aChild.setChildren(list);
        }

        return rootNode;
    }

    /**
     * This initializer runs before the constructor body, which fills in the column, row and
     * sorting settings.
     */
    TableDef twd = new TableDef();
    ColumnDataProvider dataProvider;

    /**
     * Comparator to sort ETreeNodes by name
     */
    public static class NodeComperator implements Comparator<DefaultTreeNode<NodeInfo>> {

        @Override
        public int compare(DefaultTreeNode<NodeInfo> node1, DefaultTreeNode<NodeInfo> node2) {
            // The comparison ignores case, so "anna" and "Anna" compare as equal and keep their
            // relative order in `Collections.sort`.
            return node1.getInfo().xml.getAttr("display_name").compareToIgnoreCase(node2.getInfo().xml.getAttr("display_name"));
        }
    }

    /**
     * Class for the objects in the table/tree.
     * Mainly holds the XML describing the data object.
     */
    public static class NodeInfo implements IdentifiableElement {
        
        /** The data object */
    	private AXml xml;
    	
        /**
         * Set from the constructor argument: `createTreeContent` passes true only for nodes built
         * in its first (group) pass.
         */
        private boolean isGroup = false; ///< whether node holds a user group or not user

        /** Reference to the image for the user object or null */
        private AssetRef assetRef;
    	
        /**
         * Constructor
         * @param objXml
         * @param isg 
         */
        public NodeInfo(AXml objXml, boolean isg) {
            // The XML is kept as given, not copied, so the node and the cached record share it.
            // That is why `executeHandleDropAsset` clones it before changing it.
            this.xml = objXml;
            this.isGroup = isg;
        }

        @Override
        public String toString() {
            return xml.toString();
        }

        /**
         * `iconSize` is used for both width and height. A node with a loaded asset that has a
         * `thumbnail` storage item shows that image; any other node gets the group or user icon,
         * taken from the bright icon map under a dark look and feel.
         */
        public LabelCellData getLabel(int iconSize) {
            LabelCellData data = new LabelCellData();

            StorageItem thumbnailStorage = null;
            if (assetRef != null) {
                thumbnailStorage = assetRef.getAsset().struct().getStorageItem("thumbnail");
            }
            
            if (thumbnailStorage != null) {
                FileCacheResource resource = FileCacheResource.createWithStorageItem(thumbnailStorage);
                data.setIcon(new ServerIconImpl(resource, iconSize, iconSize));
            } else {
            	// Just set behaviour controlled icon
            	ApplicationSession appSession = ApplicationSession.getSession();
            	Map<String, IconSet> iconMap = Colors.isDarkLookAndFeel() ? appSession.getBrightIconMap() : appSession.getIconMap();
            	if (isGroup) {
                	Icon groupIcon = AbstractUIApplication.getIcon(iconMap, "group", iconSize);
                	data.setIcon(groupIcon);
                } else {
                	Icon userIcon = AbstractUIApplication.getIcon(iconMap, "user", iconSize);
                	data.setIcon(userIcon);
                }            
            }
            // For example, `display_name` "Admins" with id 4 gives "Admins (ID: 4)"; a missing
            // `display_name` shows as "-".
            data.setText(xml.getAttr("display_name", "-") + " (ID: " + xml.getAttr("id") + ")");
            return data;
        }

        /**
         * @return the data object this wraps
         */
        public AXml getXml() {
            return xml;
        }


		@Override
		public boolean isSameElement(Object otherElement) {
			// Two nodes match only if their whole XML text is equal; the argument is cast, so it
			// must be a `NodeInfo`.
			return xml.toString().equals(((NodeInfo)otherElement).xml.toString());
		}
		
		public boolean isSameElementForSure(NodeInfo nodeInfo) {
		    // Compares ids only, so nodes for the same party under different groups match.
		    // `executeHandleDropNew` relies on this to spot existing members.
		    return nodeInfo.getId() == getId();
		}
		
		public Boolean isGroup() {
		    return this.isGroup;
		}
		
		/**
		 * Returns -1 when the `id` attribute is missing.
		 */
		public int getId() {
		    return xml.getAttrInt("id", -1);
		}
		
		public long getPartyAssetID() {
		    // Returns -1 when the party has no asset; `collectKeys` skips negative ids, so such
		    // nodes never request a thumbnail.
		    return xml.getAttrLong("party_asset_id", -1);
		}

        public void setAssetRef(AssetRef assetRef) {
            // Called by `updateNodes` on the event thread once a thumbnail asset has loaded;
            // `getLabel` reads it on the next repaint.
            this.assetRef = assetRef;
        }
    }

    // change workflow targets with dragged asset
    private void setWfTargetForAsset(AssetRef[] assetRefs, AXml targetXml) {
        // Replaces each entry of the caller's array with a temporary ref before the update, so the
        // array passed in is changed.
        for (int i = 0; i < assetRefs.length; i++) {
            assetRefs[i] = assetRefs[i].createTempAssetRef();
        }
        final HashMap<String, String> values = new HashMap<String, String>();
        // Uses the target party's id, or "-1" if it has none.
        values.put("wf_target", targetXml.getAttr("id", "-1"));
        AbstractAssetsUpdateAction action = new AbstractAssetsUpdateAction(getController().getWindow(), "", assetRefs) {

            @Override
            public void updateAsset(AssetRef assetRef) {
                // Copies every entry of `values` onto each asset's XML; here that is only
                // `wf_target`.
                for (String attr : values.keySet()) {
                    String value = values.get(attr);
                    assetRef.getAsset().xml().setAttr(attr, value);
                }
            }

            @Override
            public void handleException(Exception e) {
                ExceptionDialog.showDialogOnWindow(this.getOwnerWindowComponent(), e, null, logger);
            }
        };
        action.setOwner(getController().getWindow());
        action.setActionController(new ActionControllerUI());
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(getController().getWindow(), action.getDescription(), action, false);
        // Runs with a progress dialog on the component's window; errors during the update reach
        // `handleException` and are shown in an exception dialog on the owner window.
        ActionManager.execute(action, progressDialog, getController().getAppWindow().getDefaultActionStateListener());
    }
    
    /**
     * Adds the dropped users to the target group.
     * @param selectedNodes
     * @param targetNode
     */
    private void executeHandleDropNew(ArrayList<NodeInfo> selectedNodes, DefaultTreeNode<NodeInfo> targetNode)
    {
    	ApplicationSession appSession = ApplicationSession.getSession();
        Window windowComponent = getController().getWindow().getWindowComponent();
        NodeInfo targetNodeInfo = targetNode.getInfo();
        
        // `checkPermissions` also returns false for a target that is not a group, so the check
        // that follows only runs for groups that passed.
        if (!checkPermissions(targetNode)) {
            return;
        }
        
        if (!targetNodeInfo.isGroup()) {
  	      DialogFactory.showErrorDialog(appSession.getLocalizedString("user-admin-error"), appSession.getLocalizedString("user-admin-error-create-relation"), windowComponent);
  	      return;
  	    }
        for (NodeInfo selectedNode: selectedNodes)
        {
        	// A single group among the dragged nodes aborts the whole drop, because groups cannot
        	// be nested.
        	if (selectedNode.isGroup()) {
        		DialogFactory.showErrorDialog(appSession.getLocalizedString("user-admin-error"), appSession.getLocalizedString("user-admin-error-create-relation"), windowComponent);
	      		return;
        	}
        }

        // only perform action if there are additional rows
        List<NodeInfo> doubleChilds = new LinkedList<NodeInfo>();
        // Compares each dragged user with the group's current children by id. For example,
        // dragging users 3 and 8 onto a group that already holds 3 leaves only 8 to add.
        Iterable<MutableTreeNode<NodeInfo>> childrenIt = targetNode.getChildren();
        for (NodeInfo aSelectedNode : selectedNodes) {
            for (MutableTreeNode<NodeInfo> aGroupMember : childrenIt) {
                NodeInfo aGroupMemberInfo = aGroupMember.getInfo();
                if (aGroupMemberInfo.isSameElementForSure(aSelectedNode)) {
                    doubleChilds.add(aSelectedNode);
                }
            }
        }
        selectedNodes.removeAll(doubleChilds);
        
        // When every dragged user is already a member, nothing is asked or sent.
        if (selectedNodes.size() == 0)
        {
            return;
        }
        
        int result = DialogFactory.showOptionDialog(
                appSession.getLocalizedString("user-admin-question"), 
                appSession.getLocalizedString("user-admin-create-relation", targetNode.getInfo().getXml().getAttr("display_name", "-")), 
                new String[]{appSession.getLocalizedString("user-admin-yes"), appSession.getLocalizedString("user-admin-no")}, 
                appSession.getLocalizedString("user-admin-no"), windowComponent);

        // Index 0 is "yes"; "no" (1) or a closed dialog (negative) cancels the drop.
        if (result < 0 || result == 1) {
            return;
        }

        AXml dataXml = AXml.createElement("data");
        for (NodeInfo anAdditionalSelectedNode : selectedNodes) {
            AXml newPartyRel = AXml.createElement("partyrel");
            newPartyRel.setAttr("child_id", anAdditionalSelectedNode.getId());
            newPartyRel.setAttr("parent_id", (targetNode.getInfo()).getId());
            // Each relation is marked as new, so the server creates one child-parent partyrel per
            // remaining user in a single request.
            DXml.setNew(newPartyRel, true);
            dataXml.appendChild(newPartyRel);
        }
        
        ActionManager.execute(new UpdateActionNew(getController().getAppWindow(), "update party rel", false, dataXml));
    }

    private void executeHandleDropAsset(AssetRef assetRef, DefaultTreeNode<NodeInfo> targetNode) {
        AXml dataXml = AXml.createElement("data");

        // Deep-clones the node's XML so the change goes only to the server and the tree's record
        // stays as it was until the tables reload.
        AXml partyXml = targetNode.getInfo().getXml().cloneMutableDeep();
        DXml.attachDXml(partyXml);
        DXml.setTransactional(partyXml, true);
        // Works for a user or a group target alike; the party is sent as a transactional record
        // with only this attribute changed.
        partyXml.setAttr("party_asset_id", assetRef.getId());

        dataXml.appendChild(partyXml);
        ActionManager.execute(new UpdateActionNew(getController().getAppWindow(), "update party asset", false, dataXml));
    }

    private boolean checkPermissions(DefaultTreeNode<NodeInfo> targetNode)
    {
        ApplicationSession appSession = ApplicationSession.getSession();
        // Compared with the member ids below to decide whether the target is one of the user's own
        // groups.
        int userHimself = appSession.getUserID();
        if(!targetNode.getInfo().isGroup())
        {
            logger.warning("wrong call: target must be a user-group");
            return false;
        }

        // parameter for choose-pane
        Window windowComponent = getController().getWindow().getWindowComponent();

        // ---- check whether user has read-permission -> yes, do nothing or
        // info message -----------------------------------
        if (!PermissionManager.getPermission(appSession, "party_readonly") && !PermissionManager.getPermission(appSession, "party_all") &&
                !PermissionManager.getPermission(appSession, "party_own_groups")) {
            // Having any one of `party_readonly`, `party_all` or `party_own_groups` is enough to
            // pass this first gate.
            DialogFactory.showInfoDialog(appSession.getLocalizedString("user-admin-info"), appSession.getLocalizedString("user-admin-no-permission"), windowComponent);
            return false;
        }
        // ---- if user has only permission "party_own_groups": does the group to modify belong to user
        // himself?
        boolean modifyingOwnGroup = false; ///< if yes, set to true
        
        // Only applies when `party_all` is absent. A group counts as the user's own only if the
        // user's id is among the group's direct children in the tree, not when the group node
        // itself has that id.
        if (PermissionManager.getPermission(appSession, "party_own_groups") && !PermissionManager.getPermission(appSession, "party_all")) {

            Iterable<MutableTreeNode<NodeInfo>> theGroupMembers = targetNode.getChildren();
            for (MutableTreeNode<NodeInfo> aGroupMember : theGroupMembers) {
                if (aGroupMember.getInfo().getId() == userHimself) {
                    modifyingOwnGroup = true;
                    break;
                }
            }
            
            if (!modifyingOwnGroup) {
                DialogFactory.showInfoDialog(appSession.getLocalizedString("user-admin-info"), appSession.getLocalizedString("user-admin-only-own-permission"), windowComponent);
                return false;
            }
        }
        return true;
    }

    /**
     * Action for updating the admin objects.
     * Calls server action client.common.update-master-data.
     */
    public static class UpdateActionNew extends AsyncUIAction {

        // data to send to the server
        private AXml usersToDelete;

        /**
         * Constructor
         * @param window
         * @param desc
         * @param progressDialog
         * @param usersToDelete
         */
        public UpdateActionNew(AppWindowBase window, String desc, boolean progressDialog, AXml usersToDelete) {
            super(window, desc);
            setShowProgress(progressDialog); // boolean
            this.usersToDelete = usersToDelete;
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            // send the updates to the server
            setIndeterminateProgress(true);
            // Sends the whole data element as the single parameter of the server action; with
            // `setThrowUserCancelledException(true)`, a cancel on the server side is raised as
            // `UserCancelledException`.
            ServerActionAction commandAction = new ServerActionAction(appSession, "client.common.update-master-data", Collections.singleton(usersToDelete));
            commandAction.setThrowUserCancelledException(true);
            // Runs the server call as a follow-up step of this action instead of as a separate
            // top-level action.
            executeNextEx(commandAction);
        }

    }

    public ETreeTable<NodeInfo> getTreeTable()
    {
        return treeTable;
    }

	@Override
	public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
	}

	@Override
	public void tablesChanged() {
		// Tree and Swing updates must run on the event dispatch thread; calls from other threads
		// are queued onto it with `invokeLater`.
		if (SwingUtilities.isEventDispatchThread()) {
			execTableChanged();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					execTableChanged();
				}
			});		
		}		
	}
	
	private void execTableChanged() {
    	ApplicationSession appSession = ApplicationSession.getSession();
		setTableData();
        // Drag permission is checked again after every rebuild, using the same rule as in `init`.
        if (PermissionManager.getPermission(appSession, "party_readonly") && !PermissionManager.getPermission(appSession, "party_all") &&
                !PermissionManager.getPermission(appSession, "party_own_groups")) {
            treeTable.setDragEnabled(false);
        }
        else {
            treeTable.setDragEnabled(true);
        }
	}
	
	private void setTableData() {
	    // Keeps the model's existing root and swaps only its children for those of a freshly built
	    // tree, so the table keeps the same model object.
	    MutableTreeNode<NodeInfo> rootNode = (MutableTreeNode<NodeInfo>) treeTable.getETreeTableModel().getRoot(); 
		DefaultTreeNode<NodeInfo> contentNode = createTreeContent();
        treeTable.setChildren(rootNode, contentNode.getChildren(), true);
        
        // Must follow the swap because it reads party asset ids from the new nodes.
        updateAssets();
	}
	
    private void updateAssets() {
        MutableTreeNode<NodeInfo> rootNode = (MutableTreeNode<NodeInfo>) treeTable.getETreeTableModel().getRoot(); 

        // find all keys that we need to load
        Set<AssetCacheKey> keys = new HashSet<AssetCacheKey>();
        collectKeys(rootNode, keys);
        
        // unregister assets not needed anymore
        Set<AssetCacheKey> unregisterSet = new HashSet<AssetCacheKey>(loadedAssetRefs.keySet());
        unregisterSet.removeAll(keys);
        for (AssetCacheKey unregisterKey : unregisterSet) {
            loadedAssetRefs.get(unregisterKey).unregister(this);
            loadedAssetRefs.remove(unregisterKey);
        }
        
        // load missing asset refs from server
        ApplicationSession appSession = ApplicationSession.getSession();
        // Only keys that are not already in `loadedAssetRefs` are fetched; the rest are not
        // reloaded.
        keys.removeAll(loadedAssetRefs.keySet());
        final AssetCacheKey[] keyArray = keys.toArray(new AssetCacheKey[keys.size()]);
        Action loadAction = new AsyncUIAction(getController().getWindow(), appSession.getLocalizedString("action-assets-load")) {

            // Written on the worker thread in `execute` and read in `doInEventDispatchThread`, so
            // it is declared volatile.
            private volatile AssetRef[] assetRefs;

            @Override
            protected void execute() throws UserCancelledException, Throwable {
                assetRefs = LoadAssetsAction.loadAssets(this, keyArray);
                for (int i = 0; i < assetRefs.length; i++) {
                    // Each loaded ref is passed through the asset permission filter; an entry that
                    // comes back null is skipped below.
                    assetRefs[i] = AssetPermissionManager.filter(assetRefs[i]);
                }
            }

            @Override
            protected void doInEventDispatchThread() {
                MutableTreeNode<NodeInfo> rootNode = (MutableTreeNode<NodeInfo>) treeTable.getETreeTableModel().getRoot(); 
                // Relies on `assetRefs` being in the same order as `keyArray`, since both are
                // indexed by the same `i`.
                for (int i = 0; i < keyArray.length; i++) {
                    if (assetRefs[i] != null) {
                        loadedAssetRefs.put(keyArray[i], assetRefs[i]);
                        // Applies the asset to every node with that party asset id, so all copies
                        // of a user get the thumbnail.
                        updateNodes(rootNode, assetRefs[i]); // update existing icon with new icon
                    }
                }
            }
        };
        Progress progressListener = getController().getWindow().getProgressDialog(loadAction);
        ActionStateListener stateListener = getController().getWindow().getDefaultActionStateListener();
        ActionManager.execute(loadAction, progressListener, stateListener);
    }

    /**
     * Maps each asset key to the ref this component holds. Entries are added only in
     * `doInEventDispatchThread` and removed only in `updateAssets`; `dispose` releases all
     * registrations at once.
     */
    private final Map<AssetCacheKey, AssetRef> loadedAssetRefs = new HashMap<AssetCacheKey, AssetRef>();
    
    private void collectKeys(MutableTreeNode<NodeInfo> node, Set<AssetCacheKey> keys) {
        for (MutableTreeNode<NodeInfo> child : node.getChildren()) {
            long partyAssetID = child.getInfo().getPartyAssetID();
            // Negative ids mean the party has no asset (see `getPartyAssetID`).
            if (partyAssetID >= 0) {
                keys.add(new AssetCacheKey(partyAssetID, 0, 0));
            }
            collectKeys(child, keys);
        }
    }

    private void updateNodes(MutableTreeNode<NodeInfo> node, AssetRef assetRef) {
        for (MutableTreeNode<NodeInfo> child : node.getChildren()) {
            if (child.getInfo().getPartyAssetID() == assetRef.getId()) {
                child.getInfo().setAssetRef(assetRef);
                // Tells the model that this row changed so the table redraws it with the new icon.
                treeTable.getETreeTableModel().nodeChanged(child);
            }
            updateNodes(child, assetRef); // Recurse to update children!
        }
    }
    
    @Override
    public void dispose() {
        // Releases every asset registered to this owner and stops listening for table changes
        // before the base class disposes the component.
        AssetRegistry.unregisterAllAssetsOf(this);
        AbstractUIApplication.getInstance().getCachedTablesManager().removeCachedTablesListener(this);
        super.dispose();
    }

}
