/*
 * Presents one InCopy asset from an IncopyEditorModel in a frame, keeps its title and modified
 * marker in step with the model, and closes itself by force when the asset stops being checked out
 * by the current user, is removed, or the session goes offline. The create factory builds,
 * initializes and shows the window, notifies the optional owner, then sets the modified marker.
 * The init method subscribes the window to the model, the application's asset manager and the
 * connection observable, and cleanupOnClose removes those same three listeners. The checkOverset
 * method queues a preview on the event dispatch thread and blocks its caller for up to 30 seconds
 * for the result, asking the user whether to continue when the preview reports overset text.
 */
package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.contenteditor.CommittableService;
import com.evtator.client.javaclient.contenteditor.SaveContentAndUpdateAssetService;
import com.evtator.client.javaclient.incopyeditor.preview.CreatePreviewResult;
import com.evtator.client.javaclient.incopyeditor.preview.PreviewPanel;
import com.evtator.client.support.applet.contenteditor.EditorComponent;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.SyntaxHighlightingSupport;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.XMLHighlighter;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.XMLStyleSheet;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.incopyeditor.IncopyEditorModel;
import com.evtator.client.support.util.Handover;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AssetEditWindow;
import com.evtator.client.uisupport.application.AssetEditWindowUtil;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This defines the InCopy editor window.
 * It shows the content of an InCopy asset for editing, tracks the modified state
 * and closes itself when the asset is no longer checked out or the connection is lost.
 */
public class IncopyEditorWindow extends AbstractWindow implements AssetEventListener,
        IncopyEditorModel.IncopyEditorModelListener,
        AssetEditWindow,
        CommittableService {
    //~ Static/instance variables ..................................................................................

    public static final Key<Object> PROPERTY_KEY_PREVIEW_COMPONENT_CONTROLLER = Key.create("preview-component-controller");

    /** Property key to hold if preview creation currently is running. */
    public static final Key<Boolean> PROPERTY_KEY_PREVIEW_CREATION_RUNNING = Key.create("preview-creation-running");
    public static final Key<Boolean> PROPERTY_KEY_RENDERER_AVAILABLE = Key.create("renderer-available");

    /**
     * Default window key, passed with the optional key to MiscUtil.dflt in the constructor.
     */
    public static final String KEY = "incopy-editor-window";
    public static final String KEY_NO_PREVIEW = "incopy-editor-window-no-preview";

    private IncopyEditorModel model;
    /**
     * Fixed at construction: it picks the title variant, isAssetCheckedOut returns its negation,
     * and assetsChanged skips the checkout test when it is set.
     */
    private boolean readOnly;
    /**
     * May be null; create and closeContentEditor test for null before notifying it.
     */
    private IncopyEditorOwner owner;

    /**
     * The observable and the observer instance are kept so that cleanupOnClose can remove exactly
     * the listener that init added.
     */
    private ConnectionObservable connectionObservable;
    private ConnectionObserver connectionObserver;

    /** Properties for non persistent states. */
    private PropertySet propertySet = new PropertySet();

    /**
     * Null until init runs, so updateAssetSelection must not be called before the window is
     * initialized.
     */
    private AssetSelectionImpl assetSelection;

    //~ Constructors ...............................................................................................

    private IncopyEditorWindow(IncopyEditorModel model, boolean readOnly, IncopyEditorOwner owner, String windowKeyOpt) {
        super(MiscUtil.dflt(windowKeyOpt, KEY));
        this.model = model;
        this.readOnly = readOnly;
        this.owner = owner;
    }

    public IncopyEditorOwner getOwner() {
        return owner;
    }

    /** Window was created. */
    @Override
    protected void init(Map<String,Object> properties) {
        setupKeyboardActions();

        assetSelection = new AssetSelectionImpl();
        // The selection always holds one element, the model's asset ref, with the online flag read
        // from the session at this moment.
        assetSelection.setSelection(new AssetRef[] {model.getAssetRef()}, null, appSession.isOnline());
        getSelections().put(assetSelection);

        registerService(SaveContentAndUpdateAssetService.class, new SaveContentAndUpdateAssetService());

        getMainPane().setLayout(new BorderLayout());

        connectionObserver = new ConnectionObserver();
        connectionObservable = AbstractApplication.getInstance().getConnectionObservable();
        connectionObservable.addConnectionListener(connectionObserver);

        setWindowTitle();

        // Both listeners added here are removed again in cleanupOnClose; adding one without
        // removing it would keep the closed window reachable and receiving events.
        model.addListener(this);
        JavaClientApplication.getInstance().getAssetManager().addListener(this);
    }

    /** Create new InCopy editor window. */
    public static IncopyEditorWindow create(IncopyEditorModel model, boolean readOnly, IncopyEditorOwner owner, String windowKeyOpt) {
        // Steps run in a fixed order: construct, initialize, show, tell the owner, then mark
        // modified. The owner is told only after the window is shown, so getAppWindow has a live
        // window to hand over.
        IncopyEditorWindow window = new IncopyEditorWindow(model, readOnly, owner, windowKeyOpt);
        window.initWindow();
        window.showWindow();
        if (owner != null) {
            owner.incopyEditorOpened(window.getAppWindow(), window.getAssetRef());
        }
        // Applied after showing, so a model that already holds unsaved changes is marked modified
        // from the start.
        window.setWindowModified(window.getModel().isChanged());
        return window;
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    private void setupKeyboardActions() {
        // WHEN_IN_FOCUSED_WINDOW makes the shortcut fire whichever component inside the window
        // holds the focus.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getRootPane().getActionMap();

        // CTRL+ALT+SHIFT+C: Show exported content
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK + KeyEvent.ALT_MASK + KeyEvent.SHIFT_MASK);
        String actionKey = "show-content";
        inputMap.put(ks, actionKey);
        actionMap.put(actionKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ElementTreeNode content = model.getContentForExport(false);
                // Serializes the export tree to XML text and shows it read back with XML syntax
                // highlighting in a debug dialog whose preferences live under the
                // "export-content-dialog" element.
                String str = AppletUtil.createXml(content, true);
                ETextPane ta = new ETextPane();
                ta.setText(str);
                SyntaxHighlightingSupport shs = new SyntaxHighlightingSupport(ta, 1000, new XMLHighlighter(), new XMLStyleSheet());
                shs.install();
                AXml prefXml = getPreferenceElement(true).create("export-content-dialog");
                String title = "Exported content";
                UIUtilities.showDebugDialog(ta, prefXml, title, getWindowComponent());
            }
        });
    }

    private void setWindowTitle() {
        String title = createWindowTitle();
        setTitle(title);
    }

    private String createWindowTitle() {
        // Choice order is new asset first, then read-only, then normal. A new asset opened
        // read-only therefore gets the new-asset title. Every variant passes the editor type's app
        // name and the asset name as arguments.
        String appName = model.getEditorType().getAppName();

        String title;
        if (model.isNewAsset()) {
            title = appSession.getLocalizedString(
                    "incopy-editor-new-asset-title",
                    appName, getAssetRef().getAsset().getName());
        } else if (readOnly) {
            title = appSession.getLocalizedString(
                    "incopy-editor-title-readonly",
                    appName, getAssetRef().getAsset().getName());
        } else {
            title = appSession.getLocalizedString(
                    "incopy-editor-title",
                    appName, getAssetRef().getAsset().getName());
        }

        return title;
    }

    public AssetRef getAssetRef() {
        return model.getAssetRef();
    }

    public IncopyEditorModel getModel() {
        return model;
    }

    /** @return The IncopyEditorComponent or null. */
    public EditorComponent getEditorComponent() {
        // Returns null when no IncopyEditorComponent is docked in the window.
        IncopyEditorComponent incopyEditorComponent = getDockableComponentsController().getComponentByClass(IncopyEditorComponent.class);
        if (incopyEditorComponent == null) {
            return null;
        }
        return incopyEditorComponent.getEditorComponent();
    }

    /** @return The IncopyEditorPreviewComponent or null. */
    public PreviewPanel getPreviewComponentOpt() {
        IncopyEditorPreviewComponent previewComponent = getDockableComponentsController().getComponentByClass(IncopyEditorPreviewComponent.class);
        if (previewComponent == null) {
            return null;
        }
        return previewComponent.getPreviewComponentOpt();
    }

    /** Remove listeners etc. Called when the window is really closed. */
    @Override
    protected void cleanupOnClose() {
        // Undoes the three listener registrations made in init, in reverse order.
        JavaClientApplication.getInstance().getAssetManager().removeListener(this);
        model.removeListener(this);
        connectionObservable.removeConnectionListener(connectionObserver);
    }

    /** Dispose all resources. */
    @Override
    public void dispose() {
        // The model is disposed before the superclass releases the window resources.
        model.dispose();
        super.dispose();
    }

    /** Asset assigned to parties, we are not interested. */
    @Override
    public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
        // Empty
    }

    /** Assets changed, this may be that asset now is not longer checked out, so we have to show an info and close. */
    @Override
    public void assetsChanged(AssetRef[] assetRefs) {
        // Do not check if window is readonly
        if (isReadOnly()) {
            // A read-only window never held a checkout, so losing one is not a reason to close it.
            return;
        }

        AssetRef assetRef = model.getAssetRef();
        for (int i = 0; i < assetRefs.length; i++) {
            AssetRef ref = assetRefs[i];
            // Only refs matching the current version of this window's asset count. The asset is
            // still ours only if it is checked out and its checkout user id equals the session
            // user id; any other state closes the window.
            if (assetRef.isEqualCurrVersion(ref)) {
                // Current asset was changed, check the checkout status
                Asset asset = ref.getAsset();
                if (asset.isCheckedout() && asset.getCheckedOutBy() == appSession.getUserID()) {
                    // We are checked out, everything is fine
                } else {
                    // We are currently not checked out (any more)
                    assetNoLongerCheckedout();
                }
            }
        }
    }

    /** Not interested. */
    @Override
    public void assetsNew(AssetRef[] assetRefs) {
        // Do nothing
    }

    /** Asset removed, show info and close window. */
    @Override
    public void assetsRemoved(AssetRef[] assetRefs) {
        // Unlike assetsChanged there is no read-only guard, so removing the asset closes read-only
        // windows too.
        AssetRef assetRef = model.getAssetRef();
        for (int i = 0; i < assetRefs.length; i++) {
            AssetRef ref = assetRefs[i];
            if (assetRef.isEqualCurrVersion(ref)) {
                assetNoLongerCheckedout();
            }
        }
    }

    /** Asset no longer checked out, show info and close window. */
    private void assetNoLongerCheckedout() {
        // Don't do for invisible windows
        if (!getWindowComponent().isVisible()) {
            // Hidden windows return here and show no dialog and are not closed by this method.
            return;
        }
        // The error dialog is shown before closing, so the user sees why the window disappears.
        DialogFactory.showErrorDialog(
                appSession.getLocalizedString("warning"),
                appSession.getLocalizedString("incopy-editor-not-checkedout"),
                getWindowComponent());

        AppWindowBase.CloseParameters closeParams = new AppWindowBase.CloseParameters();
        // Forcing the close skips the normal close checks, so unsaved changes in the model are not
        // saved at this point.
        closeParams.force = true;
        close(closeParams);
    }

    /** This listener will be added at CAS connection listener to check on connection status. */
    public class ConnectionObserver implements ConnectionListener {
        @Override
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
            // Three cases: first login (online, not a reconnect) returns at once, a reconnect
            // while online does nothing, and any offline state force-closes the window.
            if (!isReconnect && isOnline) {
                // No info for first login
                return;
            }
            if (!isOnline) {
                // Connection to session is lost
                AppWindowBase.CloseParameters closeParams = new AppWindowBase.CloseParameters();
                closeParams.force = true;
                close(closeParams);
            }
        }
    }

    /** The InCopy model changed, ignore. */
    public void incopyEditorModelChanged(IncopyEditorModel model) {
        // ignore for now
    }

    @Override
    public AssetApplication getAssetApplication() {
        return IncopyEditorAssetApplication.getInstance();
    }

    @Override
    public boolean isAssetChanged() {
        return model.isChanged();
    }

    @Override
    public boolean isCloseEnabled() {
        return true;
    }

    @Override
    public boolean isNewAsset() {
        return model.isNewAsset();
    }

    @Override
    public boolean isAssetCheckedOut() {
        // Checkout state is inferred from the read-only flag alone; no server state is queried.
        return !readOnly;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void executeCloseAction(String uiActionKey, boolean showNoDialog) {
        // Delegates to AssetEditWindowUtil, which fires the UI action named by uiActionKey for
        // this window.
        AssetEditWindowUtil.fireUIAction(this, uiActionKey, showNoDialog);
    }

    public void closeContentEditor(boolean isCancel, boolean isForce) {
        // The owner is read before closing. The owner is notified after the forced close and
        // receives the isCancel flag.
        IncopyEditorOwner owner = getOwner();

        AppWindowBase.CloseParameters cp = new AppWindowBase.CloseParameters();
        cp.force = true;
        close(cp);

        if (owner != null) {
            owner.incopyEditorClosed(getAppWindow(), getAssetRef(), isCancel);
        }
    }

    public void updateAssetSelection() {
        AssetRef assetRef = model.getAssetRef();
        // Rebuilds the one-element selection from the model's current asset ref and the current
        // online state.
        assetSelection.setSelection(new AssetRef[]{assetRef}, null, appSession.isOnline());
    }

    public void checkOverset(final AssetRef textAssetRef, final PreviewPanel previewComponent) throws Exception {
        // With no preview panel, or one that cannot create a preview, the method returns without
        // checking overset.
        if (previewComponent != null) {
            if (previewComponent.canCreatePreview(null)) {

                try {
                    // Create checkin preview and check overset
                    final Handover<CreatePreviewResult> handOver = new Handover<CreatePreviewResult>();
                    // The preview is created on the event dispatch thread while this thread waits
                    // on the handover. The callback hands the result across the two threads.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            previewComponent.createPreview(textAssetRef, true, new CallBack<CreatePreviewResult>() {
                                @Override
                                public void call(CreatePreviewResult arg) {
                                    handOver.setObject(arg);
                                }
                            });
                        }
                    });
                    // 1000 * 30 = 30000 ms, the longest time this thread waits for the preview
                    // result.
                    long timeOutMs = 1000*30;
                    handOver.waitForObject(timeOutMs);
                    CreatePreviewResult createPreviewResult = handOver.getObject();
                    // A null result lets the check-in proceed without any warning, just like a
                    // preview without overset.
                    if (createPreviewResult != null && createPreviewResult.hasOverset()) {
                        // Show yes/no continue dialog
                        String title = appSession.getLocalizedString("confirm");
                        String message = appSession.getLocalizedString("incopy-editor-warning-checkin-overset");
                        boolean confirmResult = DialogFactory.showConfirmDialog(title, message, getWindowComponent());
                        // Declining the dialog aborts the caller with UserCancelledException;
                        // accepting lets the method return normally.
                        if (!confirmResult) {
                            throw new UserCancelledException();
                        }
                    }

                } catch (Exception e) {
                    // Exceptions propagate unchanged. Other throwables, such as Errors, are
                    // wrapped so that the method's throws Exception clause holds.
                    throw e;
                } catch (Throwable t) {
                    throw new Exception(t);
                }
            }
        }
    }

    public PropertySet getPropertySet() {
        // Holds non-persistent window state such as the preview-creation-running flag keyed by the
        // constants above.
        return propertySet;
    }

    @Override
    public String debugWindow() {
        // Builds a diagnostic text: the selection range and a copy of its content, the structure
        // tree dump, the styled document dump, and the tracked changes when a handler exists.
        if (getEditorComponent() == null) {
            return "No info";
        }
        StructureEditPane editPane = getEditorComponent().getEditPane();
        StructuredDocument structuredDocument = editPane.getStructuredDocument();
        StringBuilder sb = new StringBuilder();

        int selStart = editPane.getSelectionStart();
        int selEnd = editPane.getSelectionEnd();
        sb.append("Selection range: " + selStart +".." + selEnd + "\n");
        ElementContentNode content = StructuredDocumentUtil.copy(structuredDocument, selStart, selEnd);
        sb.append("Selection content:\n" + content + "\n");

        sb.append("Structure:\n");
        sb.append(structuredDocument.getRootNode().dump());
        sb.append("\n---------------------------------------\n");
        sb.append("StyledDocument dump:\n");
        // The document dumps to a PrintStream, so a byte buffer captures that output and turns it
        // into a String in the platform default charset.
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        structuredDocument.dump(new PrintStream(byteArrayOS));
        sb.append(byteArrayOS.toString());
        sb.append("\n---------------------------------------\n");

        ChangeTrackingHandler cth = structuredDocument.getController().getChangeTrackingHandler();
        if (cth != null) {
            sb.append("Change tracking:\n");
            // Queries tracked changes over the whole document, from offset 0 to its length.
            sb.append("Changes: " + cth.getChanges(0, structuredDocument.getLength()));
        }

        return sb.toString();
    }

    public void setWindowModified(boolean isChanged) {
        // The title is rebuilt on each call, so a changed new-asset or read-only state shows in
        // the marked title.
        UIUtilities.setContentModified(getRootPane(), isChanged, createWindowTitle());
    }

    @Override
    public void commitChanges() {
        // Delegates to the docked editor component returned by getEditorComponent.
        getEditorComponent().commitChanges();
    }
}
