package com.evtator.client.javaclient.localfolder;

import com.evtator.client.javaclient.uiactions.CheckoutUIAction;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.client.uisupport.etreetable.ETreeTableModel;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * View for special folder list of local assets component
 *
 * Shows a list of assets that are located in a special folder
 */
public class LocalFolderComponent extends AbstractDockableComponent implements Refreshable, AssetOwner {

	/**
	 * Folder names skipped case-insensitively at the top level of the local folder.
	 */
	private static final String FOLDER_SAVED = "saved";
	private static final String FOLDER_TEMP = "temp";
	
    // Properties
    private ETreeTable<LocalAssetInfo> eTreeTable;
    private TableDef tableDef;
    private AssetSelectionImpl assetSelection;
    private DefaultTreeNode<LocalAssetInfo> rootNode;
    private ETreeTableModel<LocalAssetInfo> eTreeTableModel;
    private AsyncUIAction getTreeStructureAction;
	private FileBase localFolder;
	private ListSelectionListener listSelectionListener;
	private MouseListener mouseListener;
	/**
	 * Whole structure of asset tree from local path
	 */
	private volatile DefaultTreeNode<LocalAssetInfo> contentNode;

    public LocalFolderComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        JPanel myPanel = (JPanel) getComponent();
        // toolbar
        context.installToolbar(myPanel, BorderLayout.NORTH);
		
        // the table
		AXml dialogsXML = ApplicationSession.getSession().getDialogDefinitionXml();
		tableDef = new TableDef(dialogsXML, "table-asset-local", new LogErrorHandler(logger));
		initTreeTable();
		EScrollPane esp = new EScrollPane(eTreeTable);
        myPanel.add(esp, BorderLayout.CENTER);
        
        // Register component's selected assets to the context as AssetSelection
        assetSelection = new AssetSelectionImpl();
        context.registerSelection(assetSelection);
		
		// set selection listener
		listSelectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Ignores intermediate events while a selection drag is still in progress, so the
				// asset selection is set once per gesture.
				if (e.getValueIsAdjusting()) {
					return;
				}
				List<TreeNode<LocalAssetInfo>> selectedElements = eTreeTable.getSelectedElements();
				List<AssetRef> assetRefs = new ArrayList<AssetRef>();
				for (TreeNode<LocalAssetInfo> defaultTreeNode : selectedElements) {
					AssetRef assetRef = defaultTreeNode.getInfo().assetRef;
					// Folder nodes carry no asset reference and are left out of the asset
					// selection.
					if (assetRef != null) {
						assetRefs.add(defaultTreeNode.getInfo().assetRef);
					}
				}
				assetSelection.setSelection(assetRefs);
			}
		};
		eTreeTable.getSelectionModel().addListSelectionListener(listSelectionListener);
		// set mouse listener
		mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Any click count above one counts, so a triple click also triggers a checkout.
				if (e.getClickCount() > 1) { // if double-click
					checkOutAsset();
				}
			}
		};
		eTreeTable.addMouseListener(mouseListener);
        
        // Register context services that this component provides
        context.registerService(Refreshable.class, this);
		context.registerService(AssetEventListener.class, new AssetEventListener() {
			@Override
			public void assetsRemoved(AssetRef[] assetRefs) {
				refreshTreeTable();
			}

			@Override
			public void assetsNew(AssetRef[] assetRefs) {
				refreshTreeTable();
			}

			@Override
			public void assetsChanged(AssetRef[] assetRefs) {
				refreshTreeTable();
			}

			@Override
			public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
				// do nothing	
			}
		});
    }

	/**
	 * Try to check out selected asset
	 */
	protected void checkOutAsset() {
		// Checks out whatever is currently in the asset selection, which holds only asset nodes,
		// never folder nodes.
		CheckoutUIAction.checkout(ApplicationSession.getSession(), getController().getAppWindow(), assetSelection.getAssets(), 
				AbstractApplication.getInstance().getAssetManager(), 
				false, null, getController().getAppWindow().getDefaultActionStateListener(), false, false, false);
	}

	/**
	 * Get local asset folder as tree node object from local path
	 * 
	 * @return tree node of local asset folder
	 */
	private DefaultTreeNode<LocalAssetInfo> getLocalAssetTree() {
		logger.log(Level.INFO, "Build local asset tree out of local asset folder");
		// remove old registered assets from asset registry because contained assets may no longer exist
		AssetRegistry.unregisterAllAssetsOf(this);
		try {
			localFolder = AbstractApplication.getInstance().getAssetManager().getLocalFolder(false);
		} 
		catch (UserCancelledException e1) {
			// no local folder, return a tree with a placeholder node
			logger.info("No local folder");
			// A cancelled folder prompt yields a tree with one placeholder node instead of null,
			// so the table shows that node.
			return new DefaultTreeNode<LocalAssetInfo>(new LocalAssetInfo("No search result"));
		}
		DefaultTreeNode<LocalAssetInfo> root = null;
		// Returns null when the folder is missing or not a directory; the refresh then leaves the
		// table unchanged.
		if (localFolder != null && localFolder.exists() && localFolder.isDirectory()) {
			root = new DefaultTreeNode<LocalAssetInfo>(new LocalAssetInfo(localFolder.getName()));
			// Database folder
			for (FileBase dbFolder : localFolder.listFiles()) {
				// use only directories without '.' dot flag and not in the excluded list
				if (dbFolder != null && dbFolder.exists() && dbFolder.isDirectory() 
						&& !dbFolder.getName().equalsIgnoreCase(FOLDER_SAVED) && !dbFolder.getName().equalsIgnoreCase(FOLDER_TEMP) && !dbFolder.getName().startsWith(".")) {
					addDBFolder(root, dbFolder);
				}
			}
		}
		return root;
	}
	
	/**
	 * Create tree node for a 'database' folder
	 */
	private void addDBFolder(DefaultTreeNode<LocalAssetInfo> root, FileBase dbFolder) {
		DefaultTreeNode<LocalAssetInfo> dbFolderNode = new DefaultTreeNode<LocalAssetInfo>(new LocalAssetInfo(dbFolder.getName()));
		root.addChild(dbFolderNode);
		
		// go through all sub folder of data base folder
		FileBase[] files = dbFolder.listFiles();
		if(files != null) {
			for (FileBase assetFolder : files) {
				if(assetFolder != null && assetFolder.exists() && assetFolder.isDirectory()) {
					// asset folder names are numeric
					try {
						// Only folders with numeric names count as asset folders; others are
						// skipped silently.
						Long.parseLong(assetFolder.getName());
					} catch (NumberFormatException e) {
						// folder is not a number
						continue;
					}
					// asset folder
					FileBase infoFile = assetFolder.getChildFile("info.xml");
					if(infoFile.exists()) {
						AXml infoXml = null;
						try {
							infoXml = CXmlUtil.parse(infoFile);
						} catch (Exception e) {
							// An unreadable or malformed info.xml skips that asset instead of
							// aborting the scan.
							continue;
						}
						// only new instance of the asset information
						AssetRef assetRef = AssetFactory.createTempAsset(dbFolder.getName(), infoXml);
						// only existing assets
						if (assetRef.getAsset().getUsn() != -1L) {
							dbFolderNode.addChild(new DefaultTreeNode<LocalAssetInfo>(new LocalAssetInfo(assetRef, assetFolder.getName() /*local key*/)));
							// Registration for change events happens only online and only for
							// assets of the current database, since events come from that server.
							if (ApplicationSession.getSession().isOnline() 
									&& assetRef.getDBName().equals(ApplicationSession.getSession().getDatabaseName())) {
								// register asset to get events of changes
								assetRef = assetRef.register(this, false);
							}
						}
					}
				}
			}
		}
		// the folder doesn't contain any assets so remove the sub folder
		if (dbFolderNode.getChildCount() == 0) {
			// Database folders without any asset are removed again, so the tree shows no empty
			// folders.
			int index = root.getIndex(dbFolderNode);
			root.removeChild(index);
		}
	}

    @Override
	public void dispose() {
		super.dispose();
		// Unregisters after the base disposal so this owner keeps no assets in the registry.
		AssetRegistry.unregisterAllAssetsOf(this);
		// remove mouse listener
		eTreeTable.removeMouseListener(mouseListener);
		// remove selection listener
		eTreeTable.getSelectionModel().removeListSelectionListener(listSelectionListener);
	}


	/**
     * Local asset info object
     */
    public class LocalAssetInfo implements IdentifiableElement {
    	
    	final public AssetRef assetRef;
    	final public String key;
    	
    	public LocalAssetInfo(AssetRef assetRef, String key) {
    		this.assetRef = assetRef;
    		this.key = key;
    	}
    	
    	public LocalAssetInfo(String key) {
    		this(null, key);
    	}

		public String getKey() {
			return key;
		}
		
		/**
		 * Returns true if the otherElement is a LocalAssetInfo object
		 * and if the local folder name is equal
		 */
		@Override
		public boolean isSameElement(Object otherElement) {
            if (otherElement instanceof LocalAssetInfo) {
                    // Identity rests only on the key, the local folder name, so an asset and a
                    // folder node with the same name count as the same element.
                    return this.key.equals(((LocalAssetInfo) otherElement).key);
            }
            return false;
		}
    }
    
    /**
     * Initialize the TreeTable component
     */
    private void initTreeTable() {
    	eTreeTableModel = new ETreeTableModel<LocalAssetInfo>(tableDef);
    	LocalFolderColumnDataProvider localFolderColumnDataProvider = new LocalFolderColumnDataProvider();
    	AXml prefElement = getContext().getInstancePreferences().create("table-asset-local");
    	// The visible root stays fixed; refreshes replace only its children.
    	rootNode = new DefaultTreeNode<LocalAssetInfo>(new LocalAssetInfo("root"));
    	eTreeTableModel.setRoot(rootNode);
    	eTreeTable = new ETreeTable<LocalAssetInfo>(eTreeTableModel, localFolderColumnDataProvider, prefElement);
    	// The first scan starts while init is still running, before the listeners are added.
    	refreshTreeTable();
    }
    
    /**
	 * Refresh the whole tree table
	 */
	private void refreshTreeTable() {
		// cancel before executing
		if (getTreeStructureAction != null) {
			// Cancels a scan still in progress so an older result cannot overwrite a newer one.
			getTreeStructureAction.cancelExecution();
		}
		// get local tree structure
		getTreeStructureAction = new AsyncUIAction(getController().getWindow(), "Get local asset structure") {
			@Override
			protected void execute() throws UserCancelledException, Throwable {
				contentNode = getLocalAssetTree();
			}

			@Override
			protected void doInEventDispatchThread() {
				if (contentNode != null) {
					// Runs on the event dispatch thread and swaps the root's children with the
					// scanned tree in one step.
					eTreeTable.setChildren(rootNode, contentNode.getChildren(), true);
				}
			}
		};
		AppWindow appWindow = getController().getAppWindow();
		ActionManager.execute(getTreeStructureAction, appWindow.getProgressDialog(getTreeStructureAction),
				appWindow.getDefaultActionStateListener());
	}
	
	/**
	 * {@link ColumnDataProvider} implementation for data of local folder
	 */
	protected class LocalFolderColumnDataProvider extends ColumnDataProvider {

		@Override
		public Object getValue(Object element, ColumnDef column) {
			@SuppressWarnings("unchecked")
			DefaultTreeNode<LocalAssetInfo> defaultTreeNode = (DefaultTreeNode<LocalAssetInfo>) element;
			
			// get the corresponding asset or null if there isn't one
			AssetRef assetRef = defaultTreeNode.getInfo().assetRef;
			if (assetRef != null) {
				// The name column gets a label with the asset icon; other columns show the raw XML
				// attribute.
				if ("@name".equals(column.source.getValue())) {
					LabelCellData lcd = new LabelCellData();
					lcd.setText(assetRef.getAsset().xml().get(column.source.getValue()));
					Icon icon = ApplicationSession.getSession().getAssetIcon(assetRef.getAsset());
					lcd.setIcon(icon);
					return lcd;
				}
				// return the xml value for the given column source
				return assetRef.getAsset().xml().get(column.source.getValue());
			}
			else if (column.source.getValue().equals("@name")) { // if there isn't an assetRef we have to display the local key (folder name)
				// Folder and placeholder nodes show their key in the name column and nothing in
				// other columns.
				return defaultTreeNode.getInfo().key;
			}
			
			return null;
		}

		@Override
		public void setValue(Object value, Object element, ColumnDef column) {
			// local asset information can not be set
		}
		
	}

	@Override
	public boolean isRefreshable() {
		// Always refreshable, because every refresh rescans the disk.
		return true;
	}

	@Override
	public void refresh() {
		refreshTreeTable();
	}
}
