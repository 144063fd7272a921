/*
 * Builds a frame for editing one picture asset through a PictureEditorModel, with an info strip
 * above a scrollable preview whose content comes from the current edit mode. The window registers
 * itself on the model's asset ref and listens to both the model and the asset manager. Applying,
 * cancelling, adding or undoing an edit operation goes through the window, and the apply, cancel
 * and add paths return it to a DefaultEditMode before notifying undo/redo listeners. An EditDialog
 * is opened the first time a non-default mode is entered after initialization and is set up again
 * on every later mode switch. The window force-closes itself when its asset is removed or is no
 * longer checked out by the current user.
 */
package com.evtator.client.javaclient.pictureeditor;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.pictureeditor.editmode.DefaultEditMode;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.pictureeditor.EditOperation;
import com.evtator.client.support.pictureeditor.PictureEditorModel;
import com.evtator.client.support.pictureeditor.ScalableComponent;
import com.evtator.client.uisupport.application.AbstractUIApplication;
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
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Window for editing a picture asset.
 */
public class PictureEditorWindow extends AbstractWindow implements AssetEventListener, UndoRedoHandler,
        PictureEditorModel.PictureEditorModelListener, AssetEditWindow {

    /**
     * Passed to the superclass constructor as the key of this window kind.
     */
    public static final String KEY = "pictureeditor";
    /**
     * Names of properties fired on the window component; listeners added through
     * addPropertyChangeListener receive them.
     */
    public static final String PROPERTY_EDIT_MODE = "edit-mode";
    public static final String PROPERTY_PREVIEW_SCALE = "preview-scale";
    /**
     * Attribute in the instance preference XML holding previewScale; read in init and written in
     * savePreferences.
     */
    private static final String PREFKEY_PREVIEW_SCALE = "@preview-scale";
    private PictureEditorModel model;

    /**
     * Null until init installs a DefaultEditMode; the mode supplies the preview component and the
     * pending edit operation.
     */
    private EditMode editMode;
    private JComponent pictureEditorPane;

    private PictureInfoTransparentPanel infoPane;
    private JComponent previewPane;

    /**
     * Stays null until a non-default mode is entered after initialization, then is reused;
     * force-closed in cleanupOnClose.
     */
    private EditDialog editDialog;
    private List<UndoRedoBufferListener> undoRedoStateListeners = new ArrayList<UndoRedoBufferListener>();
    /**
     * Replaced by a fresh component from the edit mode on every setEditMode call.
     */
    private JComponent previewComponent;

    /**
     * 1 means unscaled; init overwrites it from preferences when they exist.
     */
    private float previewScale = 1.f;
    public static final int PREVIEW_MARGIN = 10;

    /**
     * Cached change flag refreshed in pictureEditorModelChanged; isAssetChanged() itself reads the
     * model directly.
     */
    private boolean isAssetChanged = false;
    /**
     * The ref returned by register, not the model's own ref; getAssetRef returns it and
     * cleanupOnClose unregisters it.
     */
    private AssetRef registeredAssetRef;

    /**
     * Private so that windows are obtained through create.
     */
    private PictureEditorWindow(PictureEditorModel model) {
        super(KEY);
        this.model = model;
    }

    /**
     * Callers get a window that is already initialised and shown; the constructor only stores the
     * model.
     */
    public static PictureEditorWindow create(PictureEditorModel model) {
        PictureEditorWindow window = new PictureEditorWindow(model);
        window.initWindow();
        window.showWindow();
        return window;
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
        // The returned ref is kept so the same ref can be unregistered on close.
        registeredAssetRef = model.getAssetRef().register(this, false);

        // With no stored preferences the result is null and previewScale stays at 1.
        AXml prefXml = getInstancePreferenceElement(false);
        if (prefXml != null) {
            previewScale = prefXml.getFloat(PREFKEY_PREVIEW_SCALE, 1.f);
        }
        AssetSelectionImpl assetSelection = new AssetSelectionImpl();
        // The window's selection holds exactly the one asset being edited.
        assetSelection.setSelection(new AssetRef[]{model.getAssetRef()}, null, appSession.isOnline());
        getSelections().put(assetSelection);

        // Components must exist before setEditMode, which fills previewPane and refreshes
        // infoPane.
        initComponents();
        initKeyboardActions();
        setWindowTitle();

        // setEditMode skips the edit dialog while isInitializationActive() is true, so this start
        // mode only builds the preview.
        setEditMode(new DefaultEditMode(this));

        // Listeners are attached after the UI and start mode exist, so callbacks find a fully
        // built window.
        model.addListener(this);
        DefaultAssetManager assetManager = AbstractUIApplication.getInstance().getAssetManager();
        assetManager.addListener(this);
    }

    private void initComponents() {
        pictureEditorPane = new TransparentPanel();
        pictureEditorPane.setLayout(new BorderLayout());
        getMainPane().add(pictureEditorPane, BorderLayout.CENTER);

        infoPane = new PictureInfoTransparentPanel();
        previewPane = new TransparentPanel();
        previewPane.setLayout(new BorderLayout());

        pictureEditorPane.add(infoPane, BorderLayout.NORTH);
        pictureEditorPane.add(previewPane, BorderLayout.CENTER);

        setupInfoPane();
    }

    private void initKeyboardActions() {
        UIUtilities.setupWindowKeybordAction(getRootPane(), KeyStroke.getKeyStroke("ESCAPE"), "cancel",
                new AbstractAction("cancel") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // In default mode ESCAPE does nothing; otherwise cancelling discards the
                        // pending operation.
                        if (editMode instanceof DefaultEditMode) {
                            // No ESCAPE while in default mode
                            return;
                        }
                        cancelEditOperation();
                    }
                });
    }

    private void setWindowTitle() {
        String title = createWindowTitle();
        setTitle(title);
    }

    private String createWindowTitle() {
        String title = appSession.getLocalizedString(
                "pictureeditor-title",
                new Object[]{getAssetRef().getAsset().getName()});
        return title;
    }

    /**
     * Detaches the old preview, builds a new one from the given mode inside a scroll pane, opens
     * or updates the edit dialog, refreshes the info pane and fires PROPERTY_EDIT_MODE.
     */
    public void setEditMode(EditMode editMode) {
        EditMode oldEditMode = this.editMode;

        // cleanup old edit mode observer
        if (oldEditMode != null && previewComponent != null
                && previewComponent instanceof Observer) {
            oldEditMode.getObservable().deleteObserver((Observer) previewComponent);
        }

        this.editMode = editMode;

        previewPane.removeAll();
        previewComponent = editMode.createPreviewComponent(this);
        EScrollPane previewScrollPane = new EScrollPane(previewComponent);
        previewPane.add(previewScrollPane, BorderLayout.CENTER);
        previewScrollPane.setBorder(null);

        if (!isInitializationActive()) {
            // The dialog is created only once; later switches, including back to default mode,
            // just call setup on it.
            if (editDialog == null && !(editMode instanceof DefaultEditMode)) {
                // Open the edit dialog once a non-default mode is entered
                editDialog = new EditDialog(this);
                editDialog.initWindow();
                editDialog.showWindow();
            }
            if (editDialog != null) {
                editDialog.setup(editMode);
            }
        }

        setupInfoPane();

        pictureEditorPane.revalidate();
        pictureEditorPane.repaint();

        // Arbitrary distinct values make sure the event is never suppressed as unchanged, so
        // listeners must read getEditMode instead of the values.
        firePropertyChange(PROPERTY_EDIT_MODE, 4711, 4712);
    }

    /**
     * Shows the current picture and asset; refreshed on every mode switch since operations may
     * change the picture.
     */
    private void setupInfoPane() {
        infoPane.setup(model.getPicture(), model.getAssetRef().getAsset());
    }

    /**
     * Null before init has run.
     */
    public AssetRef getAssetRef() {
        return registeredAssetRef;
    }

    public PictureEditorModel getModel() {
        return model;
    }

    public EditMode getEditMode() {
        return editMode;
    }

    public float getPreviewScale() {
        return previewScale;
    }

    /**
     * Only a ScalableComponent preview is rescaled immediately; the value is stored either way and
     * the event is skipped if old and new scale are equal.
     */
    public void setPreviewScale(float previewScale) {
        float oldValue = this.previewScale;
        this.previewScale = previewScale;
        if (previewComponent instanceof ScalableComponent) {
            ((ScalableComponent) previewComponent).setScale(previewScale);
        }
        firePropertyChange(PROPERTY_PREVIEW_SCALE, oldValue, previewScale);
    }

    public JComponent getPreviewComponent() {
        return previewComponent;
    }

    /**
     * Commits the current mode's operation to the model; a null operation is only logged, and the
     * mode is reset in both cases.
     */
    public void applyEditOperation() {
        EditOperation editOperation = editMode.getEditOperation();
        if (editOperation != null) {
            model.addEditOperation(editOperation);
        } else {
            logger.warning("applyEditOperation: no edit operation in mode " + editMode);
        }
        setEditMode(new DefaultEditMode(this));
        fireUndoRedoStateChanged();
    }

    /**
     * Replacing the mode is what discards the pending operation; the model is not touched.
     */
    public void cancelEditOperation() {
        setEditMode(new DefaultEditMode(this));
        fireUndoRedoStateChanged();
    }

    /**
     * Adds an operation directly, bypassing the current mode's pending one.
     */
    public void addEditOperation(EditOperation editOperation) {
        model.addEditOperation(editOperation);
        setEditMode(new DefaultEditMode(this));
        fireUndoRedoStateChanged();
    }

    @Override
    public boolean isChanged() {
        return model.isChanged();
    }

    @Override
    public void addUndoRedoStateListener(UndoRedoBufferListener listener) {
        undoRedoStateListeners.add(listener);
    }

    @Override
    public void removeUndoRedoStateListener(UndoRedoBufferListener listener) {
        undoRedoStateListeners.remove(listener);
    }

    @Override
    public boolean isUndoPossible() {
        // While a non-default mode is active, undo and redo both report false whatever the model
        // holds.
        return editMode instanceof DefaultEditMode && model.isUndoPossible();
    }

    @Override
    public boolean isRedoPossible() {
        return editMode instanceof DefaultEditMode && model.isRedoPossible();
    }

    @Override
    public void performUndo() {
        // No check of isUndoPossible here; that is left to the caller.
        model.undo();
        fireUndoRedoStateChanged();
    }

    @Override
    public void performRedo() {
        model.redo();
        fireUndoRedoStateChanged();
    }

    protected void fireUndoRedoStateChanged() {
        for (UndoRedoBufferListener listener : undoRedoStateListeners) {
            // The event argument is null, so listeners must query isUndoPossible and
            // isRedoPossible for the new state.
            listener.undoRedoStateChanged(null);
        }
    }

    @Override
    protected void cleanupOnClose() {
        logger.info("cleanupOnClose");

        // The dialog is closed with force set, the same way the window force-closes itself.
        if (editDialog != null) {
            AppWindowBase.CloseParameters param = new AppWindowBase.CloseParameters();
            param.force = true;
            editDialog.close(param);
        }
        // Detaching from the asset manager and the model stops events reaching a closed window.
        JavaClientApplication.getInstance().getAssetManager().removeListener(this);

        model.removeListener(this);
        // Null when init never ran, so there is nothing to unregister.
        if (registeredAssetRef != null) {
            registeredAssetRef.ensureUnregistered(this);
        }

        getMainPane().removeAll();
        getWindowComponent().removeAll();
    }

    @Override
    protected void savePreferences(AXml windowPrefXml, AXml instancePrefXml) {
        instancePrefXml.put(PREFKEY_PREVIEW_SCALE, previewScale);
    }

    @Override
    public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
    }

    @Override
    public void assetsChanged(AssetRef[] assetRefs) {
        AssetRef assetRef = model.getAssetRef();
        // Check if myRef changed
        for (int i = 0; i < assetRefs.length; i++) {
            AssetRef ref = assetRefs[i];
            // Each changed ref is compared against the model's ref with isEqualCurrVersion.
            if (assetRef.isEqualCurrVersion(ref)) {
                Asset asset = ref.getAsset();

                // Closes when the asset is not checked out, or is checked out by a user ID other
                // than the session's.
                if (!asset.isCheckedout() ||
                        asset.getCheckedOutBy() != appSession.getUserID()) {
                    // Asset is not checked-out anymore...
                    assetNoLongerCheckedout();
                }
            }
        }
    }

    @Override
    public void assetsNew(AssetRef[] assetRefs) {
    }

    @Override
    public void assetsRemoved(AssetRef[] assetRefs) {
        AssetRef assetRef = model.getAssetRef();
        // Check if myRef removed
        for (int i = 0; i < assetRefs.length; i++) {
            AssetRef ref = assetRefs[i];
            if (assetRef.isEqualCurrVersion(ref)) {
                assetNoLongerCheckedout();
            }
        }
    }

    /**
     * Shows a localized warning, then force-closes the window.
     */
    private void assetNoLongerCheckedout() {
        DialogFactory.showErrorDialog(appSession.getLocalizedString("warning", new Object[0]),
                appSession.getLocalizedString("pictureeditor-not-checkedout", new Object[0]),
                getWindowComponent());
        AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
        closeParameters.force = true;
        close(closeParameters);
    }

    /**
     * Returns XML document with picture edit operations
     */
    public AXml getOps() {
        return model.getOpsXml();
    }

    public void pictureEditorModelChanged(PictureEditorModel model) {
        // Refreshes the cached flag, then any model change resets to default mode and notifies
        // undo/redo listeners.
        boolean isAssetChangedNew = isAssetChanged();
        if (isAssetChangedNew != isAssetChanged) {
            isAssetChanged = isAssetChangedNew;
        }
        setEditMode(new DefaultEditMode(this));
        fireUndoRedoStateChanged();
    }

    @Override
    public AssetApplication getAssetApplication() {
        return PictureEditorAssetApplication.getInstance();
    }

    @Override
    public boolean isAssetCheckedOut() {
        // Constant true; a lost checkout is handled by closing the window in assetsChanged and
        // assetsRemoved.
        return true;
    }

    @Override
    public boolean isCloseEnabled() {
        return true;
    }

    @Override
    public boolean isAssetChanged() {
        return model.isChanged();
    }

    @Override
    public boolean isNewAsset() {
        return false;
    }

    @Override
    public void executeCloseAction(String uiActionKey, boolean showNoDialog) {
        AssetEditWindowUtil.fireUIAction(this, uiActionKey, showNoDialog);
    }

    /**
     * Listeners attach to the window component; if it does not exist yet the call is ignored and
     * the listener is not kept.
     */
    public void addPropertyChangeListener(PropertyChangeListener aPropertyChangeListener) {
        Window wc = getWindowComponent();
        if (wc == null) {
            return;
        }
        wc.addPropertyChangeListener(aPropertyChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener aPropertyChangeListener) {
        Window wc = getWindowComponent();
        if (wc == null) {
            return;
        }
        wc.removePropertyChangeListener(aPropertyChangeListener);
    }

    /**
     * Uses the float overload of the window component's firePropertyChange; nothing fires while
     * the component is absent.
     */
    private void firePropertyChange(String propertyName, float oldValue, float newValue) {
        Window wc = getWindowComponent();
        if (wc == null) {
            return;
        }
        wc.firePropertyChange(propertyName, oldValue, newValue);
    }
}
