/*
 * Shows a docked Swing panel with a tree of files waiting to be imported, filled from init
 * properties, drag-and-drop and addFiles. Files go into the FileTree on a background
 * AsyncUIAction. execCheckFileTree then runs the importer's placed-file and duplicate searches and
 * prunes nodes. refreshGUI rebuilds the Swing model on the event dispatch thread and keeps
 * expansion by node key. Registered SelectionListeners hear of tree changes and selections. A
 * preference change sets mustCheckAllFiles and either starts a recheck or, while the window is
 * disabled, leaves fileTreeCheckPending set so that setWindowEnabled(true) starts it later.
 */
package com.evtator.client.javaclient.importwindow;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DropComponent;
import com.evtator.client.uisupport.dnd.DropHandler;
import com.evtator.client.uisupport.dnd.FlavorUtil;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Docked component for Import.
 */
public class ImportComponent extends AbstractDockableComponent implements TreeSelectionListener, UserPreferencesListener {

    /** The parent component */
    public static final String PROPERTY_PARENT_COMPONENT = "parentComponent";
    /** The parent AssetRef. */
    public static final String PROPERTY_PARENT_ASSET_REF = "parentAssetRef";
    /** Files to add to the tree once the component is initialized. */
    public static final String PROPERTY_DROP_FILES = "dropFiles";
    /** Property to tell component to handle all selected files at once. */
    public static final String PROPERTY_IS_COLLECTION_IMPORT = "isCollectionImport";
    /** The dropTarget AssetRef. */
    public static final String PROPERTY_DROP_ASSET_REF = "dropAssetRef";

    /**
     * Created in init from the session; each check hands the importer a clone, and checkChanged
     * detects preference edits.
     */
    private ImportPreferences preferences;

    private AssetRef parentAssetRef;
    /**
     * Read from the context in init and exposed through a getter and setter.
     */
    private AssetRef dropTargetAssetRef;

    private ImportJTree tree;
    private FileTree fileTree;

    /**
     * Notified by fireFileTreeChanged with the whole FileTree and by fireFilesSelected with the
     * current selection.
     */
    private ThreadSafeListeners<SelectionListener> selectionListeners = new ThreadSafeListeners<>("SelectionListener");

    /**
     * Gates canClose, drop handling and whether a preference change starts a check at once or
     * defers it.
     */
    private boolean windowEnabled = true;
    /**
     * Volatile because the background check loop and the preference and enable paths all read and
     * write it; setting it during a check makes execCheckFileTree run another pass.
     */
    private volatile boolean fileTreeCheckPending;
    /**
     * Set when preferences change so the next check pass re-examines nodes already checked;
     * execCheckFileTree clears it after its loop ends.
     */
    private volatile boolean mustCheckAllFiles;
    private boolean isCollectionImport = false;
    private ApplicationSession appSession = ApplicationSession.getSession();

    /**
     * The root panel uses BorderLayout: init puts the toolbar at NORTH and setupTree puts the tree
     * at CENTER.
     */
    public ImportComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        // Everything below touches Swing components, so init is checked to run on the event
        // dispatch thread.
        CSSwingUtilities.checkOnEDTEx();

        logger.fine("init import window");

        preferences = new ImportPreferences(appSession);

        parentAssetRef = (AssetRef)context.getProperty(PROPERTY_PARENT_ASSET_REF);
        dropTargetAssetRef = (AssetRef)context.getProperty(PROPERTY_DROP_ASSET_REF);
        // A missing property falls back to false, so a plain import handles files one by one.
        isCollectionImport = (Boolean)context.getProperty(PROPERTY_IS_COLLECTION_IMPORT, new Boolean(false));

        context.installToolbar(getComponent(), BorderLayout.NORTH);

        setupTree();

        DnDUtil.registerDnDFrame(getController().getWindowComponent());

        appSession.getApplication().addUserPreferencesListener(this);
        // Listeners see the new, still empty tree before any files passed in at creation are
        // added.
        fireFileTreeChanged();

        // Added last because addFiles needs the fileTree and tree that setupTree has just built.
        FileBase[] dropFiles = (FileBase[])context.getProperty(PROPERTY_DROP_FILES);
        if (dropFiles != null) {
            addFiles(dropFiles);
        }
    }

    public void addSelectionListener(SelectionListener listener) {
        selectionListeners.addListener(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        selectionListeners.removeListener(listener);
    }


    private void setupTree() {
        // Controls whether the temporary assets for new files are named without their file
        // extension.
        boolean nameWithoutExtension = AssetManager.isCreateNewAssetsWithoutFileExtension(appSession);
        fileTree = new FileTree(appSession, parentAssetRef, FileTree.HIDDEN_FILE_FILTER, nameWithoutExtension);
        final FileNode rootNode = fileTree.getRootNode();

        DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

        tree = new ImportJTree(treeModel, appSession);
        // The root is hidden and handles are shown, so top-level file nodes look like separate
        // roots.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setRowHeight(18);

        tree.addTreeSelectionListener(this);
        // Clears the JTree's own drop target so drops reach the DropComponent handler wrapped
        // around it below.
        tree.setDropTarget(null);
        // With the root hidden, its path must be expanded or no file nodes would be visible.
        tree.expandPath(tree.getRootNode().getTreePath());

        DropComponent dc = new DropComponent(new EScrollPane(tree), new DropHandler() {
            @Override
            public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
                // Drop position, action and modifiers are ignored; only the transferred data
                // counts.
                return ImportComponent.this.handleDrop(transferable);
            }
        });

        this.getComponent().add(dc, BorderLayout.CENTER);
    }

    /**
     * Runs on the caller's thread, unlike refreshGUI, so callers should be on the event dispatch
     * thread.
     */
    public void removeFileNodes(FileNode[] nodes) {
        fileTree.removeFileNodes(nodes);
        // Expansion is saved first because nodeStructureChanged makes the JTree collapse all
        // descendants of the root.
        ImportJTree.TreeState expandedState = tree.saveTreeState(tree.getRootNode());
        ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(tree.getRootNode());
        tree.restoreTreeState(expandedState);

        fireFileTreeChanged();
    }

    /**
     * Preserves expanded state in fileTree.
     */
    void refreshGUI() {
        // Rebuilds the whole model from the root and reapplies expansion by node key, so nodes
        // rebuilt by FileTree keep their open or closed state.
        Runnable rr = new Runnable() {
            @Override
            public void run() {
                ImportJTree.TreeState expandedState = tree.saveTreeState(tree.getRootNode());
                ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(tree.getRootNode());

                tree.restoreTreeState(expandedState);

                fireFileTreeChanged();
            }
        };
        // From the background import action the rebuild is queued, so the Swing model is only
        // touched on the event dispatch thread.
        if(SwingUtilities.isEventDispatchThread()) {
            rr.run();
        }
        else {
            SwingUtilities.invokeLater(rr);
        }
    }


    private void fireFileTreeChanged() {
        Iterator<SelectionListener> iter = selectionListeners.iterator();
        while (iter.hasNext()) {
            iter.next().fileTreeChanged(fileTree);
        }
    }

    private void fireFilesSelected(FileNode[] selectedNodes) {
        Iterator<SelectionListener> iter = selectionListeners.iterator();
        while (iter.hasNext()) {
            iter.next().filesSelected(selectedNodes);
        }
    }

    /**
     * Must be called from event dispatch thread.
     */
    public void setWindowEnabled(Object context, boolean enabled) {
        // A check deferred while the window was disabled is started as soon as it is enabled
        // again.
        setComponentEnabled(context, enabled);
        windowEnabled = enabled;

        getContext().getUIActionController().enableUIActions(context, enabled);

        if (enabled && fileTreeCheckPending) {
            startFileTreeCheck();
        }
    }

    /**
     * Automatically checks for placed files.
     */
    public void addFiles(final FileBase[] files) {
        logger.fine("ImportWindow.importFiles");

        // Null or empty input is ignored, so no progress action is started.
        if (files == null || files.length == 0) {
            return;
        }

        logger.info("adding files to import tree: " + Arrays.toString(files));

        // Read here on the caller's thread, so a preference change during the import does not
        // alter this batch.
        final boolean hierarchical = preferences.isHierarchical();

        new AsyncUIAction(getController().getAppWindow(), appSession.getLocalizedString("import-description")) {
            @Override
            protected void execute() throws Throwable {
                // trigger progress monitor on tree
                setIndeterminateProgress(true);

                // Runs on the action's worker thread; refreshGUI then queues a redraw of the added
                // nodes before the slower check runs.
                fileTree.addFiles(files, hierarchical);
                refreshGUI();

                // The check may add, remove or relabel nodes, so doInEventDispatchThread refreshes
                // once more afterwards.
                execCheckFileTree(this);
            }

            @Override
            protected void doInEventDispatchThread(Action.ActionState state) {
                refreshGUI();
            }
        }.start();
    }


    public FileTree getFileTree() {
        return fileTree;
    }


    @Override
    public void dispose() {
        logger.finer("ImportWindow.dispose");
        // Unregistered here because init registered this component with the application's
        // preference listeners.
        appSession.getApplication().removeUserPreferencesListener(this);

        super.dispose();
    }


    /**
    * Returns the parent AssetRef.
    */
    public AssetRef getParentAssetRef() {
        return parentAssetRef;
    }

    /**
     * Set flag to tell the component that all selected files are handled at once.
     */
    public void setIsCollectionImport(boolean isCollectionImport) {
        this.isCollectionImport = isCollectionImport;
    }

    public boolean getIsCollectionImport() {
        return isCollectionImport;
    }


    @Override
    public boolean canClose() {
        // The window can't close while it is disabled.
        return windowEnabled;
    }


    /**
     * Checks whether files have been deleted.
     */
    public void checkFileTreeBeforeImport() {
        // The GUI is rebuilt only when at least one node was removed.
        if (checkFileTreeBeforeImport(fileTree.getRootNode())) {
            refreshGUI();
        }
    }

    /**
     * Removes a node whose ImportFile has no database asset and whose file no longer exists on
     * disk; the children of a removed node are not visited. Nodes without an ImportFile, such as
     * the root, are never removed themselves but are still descended into. Returns true if
     * anything below was removed.
     */
    private boolean checkFileTreeBeforeImport(FileNode node) {
        ImportFile importFile = node.getImportFile();

        // if file is deleted, remove node from import window
        if (importFile != null && !importFile.existsInDatabase()) {
            FileBase file = node.getImportFile().getFile();
            if (file != null && !file.exists()) {
                fileTree.removeFileNode(node);
                return true;
            }
        }

        boolean modified = false;
        Iterator<FileNode> iter = Arrays.asList(node.getChildNodes()).iterator();
        while (iter.hasNext()) {
            if (checkFileTreeBeforeImport(iter.next())) {
                modified = true;
            }
        }

        return modified;
    }


    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // getSelectionPaths returns null when nothing is selected; that case becomes an empty
        // array so listeners never get null.
        TreePath[] paths = tree.getSelectionPaths();
        final FileNode[] selectedNodes;
        if (paths == null) {
            selectedNodes = new FileNode[0];
        }
        else {
            selectedNodes = new FileNode[paths.length];
            for (int i = 0; i < selectedNodes.length; i++) {
                selectedNodes[i] = (FileNode)paths[i].getLastPathComponent();
            }
        }

        fireFilesSelected(selectedNodes);
    }

    /**
     * Checks the file tree for placed files and duplicates, repeating while a new check is pending.
     */
    private void execCheckFileTree(Action action) throws UserCancelledException, Throwable {
        // Set to true before the loop so the first pass always runs; each pass clears it first, so
        // a request arriving mid-pass causes one more full pass.
        fileTreeCheckPending = true;
        while (fileTreeCheckPending) {
            fileTreeCheckPending = false;

            // A fresh importer on each pass sees the latest preferences as a snapshot.
            AssetImporter importer = AssetImporter.getInstance(appSession, getController().getAppWindow(), preferences.clonePrefs(), fileTree);
            // Marks every node and file unchecked, so findPlacedFiles and the later steps treat
            // them like new entries.
            if (mustCheckAllFiles) {
                // if settings changed, enforce update for existing nodes
                // update flag is cleaned automatically after check for placed files
                Iterator<FileNode> iter = fileTree.getAllNodesIter();
                while (iter.hasNext()) {
                    iter.next().mustCheckForPlacedFiles = true;
                }

                for (ImportFile importFile: fileTree.getAllFiles()) {
                    importFile.setChecked(false);
                }
            }

            if (preferences.isImportIncludedFiles()) {
                importer.findPlacedFiles(action);
            }

            // Candidates are collected first and removed afterwards so the node iterator is not
            // walked while the tree changes.
            List<FileNode> removeNodes = new ArrayList<>();
            Iterator<FileNode> iter = fileTree.getAllNodesIter();
            while (iter.hasNext()) {
                FileNode fileNode = iter.next();
                if (fileNode.canRemoveNode(preferences)) {
                    removeNodes.add(fileNode);
                }
            }
            for (FileNode fileNode: removeNodes) {
                ImportFile importFile = fileNode.getImportFile();
                fileTree.removeFileNode(fileNode);

                // A user-added file with no node left referencing it is put back as a plain entry,
                // so pruning a placed-file node never drops a file the user chose.
                if (!importFile.isAddedAutomatically() && importFile.getRefCounter() <= 0) {
                    fileTree.addImportFile(importFile);
                    fileTree.addFile(importFile.getFile(), preferences.isHierarchical());
                }
            }

            // Without duplicate prevention, placements from an earlier duplicate search are
            // cleared for files not yet imported; setAssetPlacement(null) resets their asset ref
            // and sets identifiedBy to -1.
            if (preferences.isPreventDuplicates()) {
                importer.findDuplicates(action);
            }
            else {
                // reset the asset placement of files that are not imported
                iter = fileTree.getAllNodesIter();
                while (iter.hasNext()) {
                    FileNode node = iter.next();
                    if (!node.getImportFile().isImported()) {
                        node.getImportFile().setAssetPlacement(null);
                    }
                }
            }

            // Every node and file is marked done at the end of each pass, which ends the forced
            // recheck started by mustCheckAllFiles.
            iter = fileTree.getAllNodesIter();
            while (iter.hasNext()) {
                iter.next().mustCheckForPlacedFiles = false;
            }

            for (ImportFile importFile: fileTree.getAllFiles()) {
                importFile.setChecked(true);
            }
        }

        mustCheckAllFiles = false;
    }


    @Override
    public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
        if (preferences.checkChanged()) {
            // When every file is already imported there is nothing to recheck, and
            // mustCheckAllFiles stays unset.
            if (!fileTree.haveUnimportedFiles()) return;
            mustCheckAllFiles = true;

            // While disabled, the check is deferred; setWindowEnabled(true) picks it up through
            // the pending flag.
            if (!windowEnabled) {
                fileTreeCheckPending = true;
                return;
            }

            startFileTreeCheck();
        }
    }

    private void startFileTreeCheck() {
        new AsyncUIAction(getController().getAppWindow(), "Updating file tree") {
            @Override
            protected void execute() throws Throwable {
                // trigger progress monitor on tree
                setIndeterminateProgress(true);
                execCheckFileTree(this);
            }

            @Override
            protected void doInEventDispatchThread(Action.ActionState state) {
                // Redraws the tree after the check changed placements or removed nodes.
                refreshGUI();
            }
        }.start();
    }


    /**
     * @return New parent AssetRef.
     */
    public AssetRef getDropTargetAssetRef() {
        return dropTargetAssetRef;
    }


    /**
     * Sets a new parent AssetRef.
     */
    public void setDropTargetAssetRef(AssetRef dropTargetAssetRef) {
        this.dropTargetAssetRef = dropTargetAssetRef;
    }


    /**
     * Handles drop of files.
     */
    private boolean handleDrop(Transferable transferable) {
        List<DataFlavor> flavors2 = Arrays.asList(transferable.getTransferDataFlavors());

        // Only file lists and strings are accepted, and only while the window is enabled; anything
        // else returns false so the drop is rejected.
        if (windowEnabled && (flavors2.contains(DataFlavor.javaFileListFlavor) || flavors2.contains(DataFlavor.stringFlavor))) {
            FileBase[] droppedFiles = null;

            // Every offered flavor is tried in order, and the last one that yields files wins, so
            // a usable string list replaces an earlier file-list result.
            for (DataFlavor d: flavors2) {
                if (d.equals(DataFlavor.javaFileListFlavor)) {
                    try {
                        List<File> fileList = (List<File>)transferable.getTransferData(d);
                        droppedFiles = FlavorUtil.toFileBaseArray(fileList);
                    }
                    catch (Exception e) {
                        logger.fine("- Error getTransferData: " + e.getMessage());
                    }
                }
                else if (d.equals(DataFlavor.stringFlavor)) {
                    String s = null;
                    try {
                        s = (String)transferable.getTransferData(d);
                        logger.finer("- dropString=" + s);
                    }
                    catch (Exception e) {
                        logger.fine("- Error getTransferData: " + e.getMessage());
                        continue;
                    }

                    // The string form holds one file URL per line, split on CR and LF.
                    StringTokenizer st = new StringTokenizer(s, "\r\n");

                    List<FileBase> fileList = new ArrayList<>();
                    while (st.hasMoreTokens()) {
                        String urlStr = st.nextToken();
                        try {
                            // strip 'file:' prefix
                            FileBase dropFile = ClientFileFactory.getInstance().toFileBase(new File(URLDecoder.decode(urlStr.substring(5).replace("+", "%2B"), "UTF-8")));
                            fileList.add(dropFile);
                        }
                        catch (Exception e2) {
                            // A line that can't be parsed is skipped, and the other lines still
                            // count.
                            logger.fine("Can't handle dropped file url: " + e2.getMessage());
                        }
                    }

                    // A string that yields no files leaves any earlier result from another flavor
                    // in place.
                    if (fileList.size() == 0) continue;

                    droppedFiles = FlavorUtil.toFileBaseArray(fileList);
                }
                else {
                    logger.fine("Can't handle data flavor: " + d.toString());
                }
            }

            // False is returned when no flavor produced files, so the drop is rejected.
            if (droppedFiles == null) {
                return false;
            }

            addFiles(droppedFiles);
            return true;
        }

        return false;
    }
}
