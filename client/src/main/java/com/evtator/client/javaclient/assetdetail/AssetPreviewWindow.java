/*
 * Shows a palette window previewing whatever is selected in the application. When exactly one
 * asset is selected, the mimetype of its "master" storage decides what is shown: video goes to the
 * media panel, audio goes to the media panel, and anything else gets page images or a text
 * preview. When zero or several assets are selected, the preview is cleared. openOrClose and open
 * keep one instance in the static field; the constructor registers this object as selection and
 * asset-manager listener, and dispose removes both and clears that field. setView swaps the image,
 * text or media component inside centerPane and records currentView, which decides whether image
 * scaling is enabled.
 */
package com.evtator.client.javaclient.assetdetail;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.actions.StatusLabelUIAction;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.PaletteFactory;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.preview.ImageViewComponent;
import com.evtator.client.uisupport.preview.PreviewView;
import com.evtator.client.uisupport.preview.TextViewComponent;
import com.evtator.client.uisupport.util.MediaPanel;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Asset preview window showing image, text, video and audio previews of the selected asset.
 */
public final class AssetPreviewWindow implements SelectionListener, ImageScalingUIAction.ImageViewerWindow {

    /**
     * The key to use to open this dialog
     */
    public static final String WINDOW_KEY = "assetpreview";
    private static Logger logger = Logger.getLogger(AssetPreviewWindow.class.getName());

    /**
     * The window managed by open and openOrClose; reset to null on close or dispose so the next
     * call builds a fresh window.
     */
    private static AssetPreviewWindow instance;

    private final AbstractWindow window;
    private ApplicationSession appSession;

    private JPanel centerPane;
    public ImageViewComponent imageViewComponent;
    public TextViewComponent textViewComponent;
    private PreviewView currentView;

    /**
     * The single asset on show, or null when none or several are selected; read by both the
     * selection path and the asset-change listener.
     */
    private volatile AssetRef currAssetRef;

    /**
     * Scale percentage from the "viewscale" preference, where 100 means factor 1.0.
     */
    private int scale;
    /**
     * Current image scale factor; reapplied to the image view on every page-image load and
     * reported by getImageScaleFactor.
     */
    private double scaleFactorDouble;
    /**
     * Stays null if the window has no StatusLabelUIAction under "status-label"; every status
     * update checks for that.
     */
    private StatusLabelUIAction status;

    private AssetEventListener assetListener;
    /**
     * Every use checks for null; without a media panel, video and audio selections only log a
     * message.
     */
    private MediaPanel mediaPanel;

    /**
     * This method shows the window if it's hidden or vice versa
     *
     * @param appSession the current appSession to be set for this dialog
     * @throws XMLEditorException
     */
    public static void openOrClose(ApplicationSession appSession) throws XMLEditorException {
        // Toggles the window. If construction throws, the dialog shows the error and instance
        // stays null, since the assignment never completes.
        try {
            if (instance == null) {
                instance = new AssetPreviewWindow(appSession);
            } else {
                instance.window.close();
                instance = null;
            }
        } catch (Exception e) {
            ExceptionDialog.showDialog(null, e, null, logger);
        }
    }

    /**
     * Opens the window or shows the already existing one.
     *
     * @return the window, or null if it could not be created
     * @throws XMLEditorException
     */
    public static AbstractWindow open() throws XMLEditorException {
        // Shows the existing window or builds one; returns null after showing an error dialog on
        // failure.
        try {
            if (instance == null) {
                instance = new AssetPreviewWindow(ApplicationSession.getSession());
            } else {
                instance.window.showWindow();
            }
            return instance.window;
        } catch (Exception e) {
            ExceptionDialog.showDialog(null, e, null, logger);
            return null;
        }
    }

    /////////////////////
    // construction / destruction
    /////////////////////

    private AssetPreviewWindow(ApplicationSession appSession) throws Exception {
        // Order matters: the window is initialised before the status action is looked up,
        // imageViewComponent and centerPane exist before setupMenus uses them, and scale is read
        // before setupMenus applies it.
        this.appSession = appSession;

        window = new AssetPreviewWindowImpl();
        window.initWindow();

        logger.fine("init asset preview window");

        UIAction statusUIAction = window.getUIActionController().getUIAction("status-label");
        if (statusUIAction != null && statusUIAction instanceof StatusLabelUIAction) {
            status = (StatusLabelUIAction) statusUIAction;
        }

        imageViewComponent = new ImageViewComponent(appSession, true);

        centerPane = new JPanel(new BorderLayout());

        // A missing "viewscale" attribute gives 100, i.e. factor 1.0.
        AXml prefXml = window.getInstancePreferenceElement(true);
        this.scale = prefXml.getAttrInt("viewscale", 100);
        this.scaleFactorDouble = scaleIntToDouble(scale);

        // Removed again in dispose; selection changes drive showPreviewOfSelectedAsset.
        AbstractUIApplication.getInstance().getSelections().addSelectionListener(this);

        setupMenus();

        assetListener = new AssetManagerListenerImpl();
        JavaClientApplication.getInstance().getAssetManager().addListener(assetListener);

        mediaPanel = MediaPanel.createMediaPanel();

        // Lets the image-scaling UI action reach this object through the ImageViewerWindow methods
        // below.
        window.registerService(ImageScalingUIAction.ImageViewerWindow.class, this);

        window.getUIActionController().updateUIActions();

        // show or toggle the view
        window.showWindow();
        // Runs only after showWindow because showPreviewOfSelectedAsset ignores selections while
        // the window is invisible.
        AssetSelection assetSelection = AbstractUIApplication.getInstance().getSelections().get(AssetSelection.class);
        if (assetSelection != null) {
            showPreviewOfSelectedAsset(assetSelection);
        }
    }

    /**
     * Applies the stored scale to the image view, creates the text view that reset and setView
     * later add, and places centerPane in the window's main pane.
     */
    private void setupMenus() {
        imageViewComponent.setUIActionScaleFactor(scaleIntToDouble(scale));
        textViewComponent = new TextViewComponent(appSession);
        centerPane.setLayout(new BorderLayout());

        window.getMainPane().add(centerPane, BorderLayout.CENTER);
        textViewComponent.setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    // 100 -> 1
    private double scaleIntToDouble(int scale) {
        // For example 150 gives 1.5; any negative value maps to -1, and scaleDoubleToInt maps it
        // back to -1, so it survives a round trip.
        return scale < 0 ? -1 : scale / 100.0;
    }

    // 1 -> 100
    private int scaleDoubleToInt(double scale) {
        // For example 1.234 gives Math.round(123.4) = 123.
        return (int) (scale < 0 ? -1 : Math.round(scale * 100));
    }

    /**
     * Set the preview asset and load the preview/thumbnail image
     *
     * @param assetSelection
     * @throws Exception
     */
    private void showPreviewOfSelectedAsset(AssetSelection assetSelection) throws Exception {
        // The media panel is hidden on every selection event, even when the rest of the method
        // returns early.
        if (mediaPanel != null) {
            mediaPanel.hide();
        }

        // A selection made while the window is hidden leaves currAssetRef unchanged and is not
        // previewed.
        if (!window.getWindowComponent().isVisible()) {
            logger.info("showPreviewOfSelectedAsset: window not visible");
            return;
        }

        AssetRef[] newAssetRefs = assetSelection.getAssets();

        // Re-selecting the asset already shown does nothing; edits to that asset are reloaded by
        // AssetManagerListenerImpl instead.
        if (currAssetRef != null && newAssetRefs.length == 1 && currAssetRef.equals(newAssetRefs[0])) {
            return;
        }

        // Zero assets show the "assetpreview-noassets" text; one shows its name and icon; three,
        // for example, pass 3 to "assetpreview-multiassets".
        if (status != null) {
            if (newAssetRefs.length == 0) {
                status.setStatusTextAndIcon(appSession.getLocalizedString("assetpreview-noassets", new Object[0]), null);
            } else if (newAssetRefs.length == 1) {
                status.setStatusTextAndIcon(newAssetRefs[0].getAsset().getName(), appSession.getAssetIcon(newAssetRefs[0].getAsset()));
            } else {
                status.setStatusTextAndIcon(appSession.getLocalizedString("assetpreview-multiassets", new Object[]{new Integer(newAssetRefs.length)}), null);
            }
        }

        // For example "video/mp4" or "application/mp4" plays a movie and "audio/mpeg" plays audio;
        // any other mimetype, or no master storage, goes to the page/text preview.
        if (newAssetRefs.length == 1) {
            currAssetRef = newAssetRefs[0];

            // check if movie asset
            StorageItem masterStorage = currAssetRef.getAsset().struct().getStorageItem("master");
            if (masterStorage != null && (masterStorage.getMimetype().startsWith("video/") || masterStorage.getMimetype().equals("application/mp4"))) {
                loadMovie(currAssetRef);
            } else if (masterStorage != null && masterStorage.getMimetype().startsWith("audio/")) {
                loadAudio(masterStorage);
            } else {
                loadPreview(currAssetRef);
            }
        } else {
            // reset the preview component
            currAssetRef = null;
            // Reached for zero or several selected assets.
            reset();
        }
    }

    /**
     * Find out how many preview raster images we have
     *
     * @param asset Asset who's number of previews should be found out
     * @return the number of preview rasters of this asset
     */
    static int getNoOfPages(Asset asset) {
        // A "preview" storage on the root actual element counts as one page. Otherwise the count
        // of actual child sequences is used, raised to 1, so 0 children gives 1 and 5 gives 5.
        AssetElement rootElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (rootElement != null) {
            if (rootElement.struct().getStorageItemIter("preview").exists()) {
                return 1;
            }
        }
        int nPages = asset.struct().getActualChildSequenceIter().count();
        if (nPages == 0) {
            nPages = 1;
        }
        return nPages;
    }

    /**
     * Resets the state of the preview.
     *
     * @throws Exception
     */
    public void reset() throws Exception {

        // clear the text view
        if (textViewComponent != null) {
            // Empties the text view, drops cached images and swaps the image view for the text
            // view. Setting currentView to TEXT turns image scaling off.
            textViewComponent.clearText();
        }

        imageViewComponent.clearCache();

        centerPane.remove(imageViewComponent);
        // Without a constraint, BorderLayout places the component in the center.
        centerPane.add(textViewComponent);

        centerPane.revalidate();

        currentView = PreviewView.TEXT;
        // The repaint always runs on the event dispatch thread; callers on other threads wait
        // until it has run.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    centerPane.repaint();
                }
            });
        } else {
            centerPane.repaint();
        }
    }

    /** Releases the listeners and resources of this window. */
    public void dispose() {
        // Called from AssetPreviewWindowImpl.dispose before the base window disposes; clearing
        // instance lets open create a new window later.
        logger.finer("AssetPreviewWindow: disposing...");
        AbstractUIApplication.getInstance().getSelections().removeSelectionListener(this);
        JavaClientApplication.getInstance().getAssetManager().removeListener(assetListener);

        if (mediaPanel != null) {
            mediaPanel.dispose();
        }

        instance = null;

        if (imageViewComponent != null) {
            imageViewComponent.dispose();
        }
    }

    /////////////////////
    // ImageViewerWindow implementation
    /////////////////////

    public boolean isImageScalingEnabled() {
        // Scaling is offered only while page images are in centerPane.
        return currentView == PreviewView.IMAGE;
    }

    /**
     * The factor is also stored so the next loadPreview reapplies it to freshly built pages.
     */
    public void setImageScaleFactor(double d) {
        if (imageViewComponent != null) {
            imageViewComponent.setUIActionScaleFactor(d);
        }

        scaleFactorDouble = d;

        centerPane.revalidate();
        centerPane.repaint();
    }

    public double getImageScaleFactor() {
        return scaleFactorDouble;
    }

    public boolean canScaleImageToFit() {
        return true;
    }

    /////////////////////
    // private methods
    /////////////////////

    /**
     * Check for two or more pages and load images or for a text/markup preview if no raster image is available
     *
     * @param assetRef
     * @throws Exception
     */
    private void loadPreview(AssetRef assetRef) throws Exception {

        // Pages are copied up to the first null storage (a no-rights page). The image view is used
        // only if no page was dropped: storages [a, b, null] give a list of 2 against 3 pages, so
        // the text path is taken. An empty array also goes to text.
        StorageItem[] storages = AssetPermissionManager.getPreviewStoragesOfAllPages(assetRef.getAsset());

        List<StorageItem> storageList = new ArrayList<StorageItem>(storages.length);
        for (StorageItem storage : storages) {
            // empty pages may happen, but those would be "no rights" pages
            if (storage == null) {
                break;
            }
            storageList.add(storage);
        }

        // if we got preview storages for all pages, at least the storage for the first page, prepare an image view
        if (storageList.size() > 0 && storageList.size() == storages.length) {
            // The old page cache is cleared before the new panel is built, and the stored scale is
            // applied to the new pages.
            imageViewComponent.clearCache();
            imageViewComponent.createPagePreviewsPanel(storageList, assetRef);
            imageViewComponent.setUIActionScaleFactor(scaleFactorDouble);
            setView(PreviewView.IMAGE);
        } else {
            // Check for a text preview
            if (textViewComponent.mayHaveTextPreview(assetRef)) {
                // The text view is put in place first; the text arrives later from the
                // asynchronous action.
                setView(PreviewView.TEXT);
                // load and show a text(markup) preview asynchronously
                LoadTextPreviewAsync loadTPAsync = new LoadTextPreviewAsync(appSession, assetRef);
                ActionManager.execute(loadTPAsync);
            } else { // load nothing and show the empty text view, which otherwise shows text/markup previews
                // Leaves an empty text view for assets with neither page images nor text preview.
                textViewComponent.clearText();
                setView(PreviewView.TEXT);
            }
        }

    }

    /**
     * Load a text(markup) preview asynchronously
     */
    class LoadTextPreviewAsync extends Action {

        /**
         * Captured at creation, so a later selection change does not alter which asset this action
         * loads into textViewComponent.
         */
        AssetRef assetRef;

        public LoadTextPreviewAsync(ApplicationSession appSession, AssetRef assetRef) {
            super(appSession);
            this.assetRef = assetRef;
        }

        protected void execute() throws UserCancelledException, Throwable {
            textViewComponent.loadTextPreviewFromServer(assetRef);
        }

    }

    /**
     * Switch between the preview panels
     *
     * @param view Requested view to show
     */
    public void setView(PreviewView view) {
        // Requesting the current view is a no-op. Audio also uses VIDEO, since both play in the
        // media panel.
        if (view == currentView) {
            return;
        }
        try {
            switch (view) {
                case IMAGE:
                    if (textViewComponent != null) {
                        centerPane.remove(textViewComponent);
                    }
                    if (mediaPanel != null) {
                        centerPane.remove(mediaPanel.getComponent());
                    }
                    centerPane.add(imageViewComponent, BorderLayout.CENTER);
                    break;
                case TEXT:
                    // TEXT drops cached page images when leaving the image view; IMAGE keeps the
                    // text view's content.
                    imageViewComponent.clearCache();
                    centerPane.remove(imageViewComponent);
                    if (mediaPanel != null) {
                        centerPane.remove(mediaPanel.getComponent());
                    }
                    centerPane.add(textViewComponent);
                    break;
                case VIDEO:
                    if (imageViewComponent != null) {
                        imageViewComponent.clearCache();
                        centerPane.remove(imageViewComponent);
                    }
                    if (textViewComponent != null) {
                        centerPane.remove(textViewComponent);
                    }
                    if (mediaPanel != null) {
                        centerPane.add(mediaPanel.getComponent(), BorderLayout.CENTER);
                    }
                    centerPane.validate();
                    break;
            }
            // Updated only after the swap succeeds. If an exception occurs, the old value stays
            // and an error dialog is shown.
            currentView = view;
            CSSwingUtilities.invokeOnEDT(new Runnable() {
                public void run() {
                    centerPane.revalidate();
                    centerPane.validate();
                    centerPane.repaint();
                    // UI actions are refreshed after currentView changes, which is what
                    // isImageScalingEnabled reports.
                    window.getUIActionController().updateUIActions();
                }
            });
        } catch (Exception e) {
            DetailedException detEx = new DetailedException("Error", //$NON-NLS-1$
                    "Error painting preview panel.", e); //$NON-NLS-1$
            ExceptionDialog.showDialog(null, detEx, null, logger);
        }
    }

    /**
     * load video when video asset is selected
     *
     * @param assetRef
     */
    private void loadMovie(AssetRef assetRef) {
        // Collects every storage item whose mimetype MediaPanel.HTML5VideoMimetypes supports, each
        // with a URL built from its filesystem name and relative path. If none qualifies, the view
        // is not switched.
        if (mediaPanel != null) {
            Asset asset = assetRef.getAsset();

            MediaPanel.PreviewUrls previews = new MediaPanel.PreviewUrls();
            // add all possible HTML5 video URLs
            for (StorageItem item : asset.struct().getStorageItemIter()) {
                if (MediaPanel.HTML5VideoMimetypes.isSupported(item.getMimetype())) {
                    // Check if the mimetype is among the supported
                    String url = JavaClientApplication.getInstance().createURL(item.getFilesysName(), item.getRelpath());
                    previews.add(item, url);
                }
            }

            if (!previews.isEmpty()) {
                setView(PreviewView.VIDEO);
                mediaPanel.openVideoPreviews(previews);
            } else {
                logger.info("Movie asset: No video storage item found");
            }
        } else {
            logger.info("MediaPanel not available");
        }
    }

    /**
     * load audio when audio asset is selected
     *
     * @param storageItem
     */
    private void loadAudio(StorageItem storageItem) {
        // Plays the master storage's URL in the media panel under the VIDEO view.
        if (mediaPanel != null) {
            String url = JavaClientApplication.getInstance().createURL(storageItem.getFilesysName(), storageItem.getRelpath());
            setView(PreviewView.VIDEO);
            mediaPanel.open(url, storageItem.getMimetype());
        } else {
            logger.info("MediaPanel not available");
        }
    }

    private void savePreferences(AXml xml) {
        // Reads the factor from the image view, not scaleFactorDouble, and stores it as a
        // percentage: 0.75 becomes 75. The constructor reads it back on the next open.
        xml.setAttr("viewscale", scaleDoubleToInt(imageViewComponent.getUIActionScaleFactor()));
    }

    //---------------------------
    // SelectionListener
    //---------------------------

    /**
     * @inheritDoc
     */
    public void selectionChanged(Selection selection) {
        // Other selection types are ignored; failures are only logged, not shown to the user.
        if (selection instanceof AssetSelection) {
            try {
                showPreviewOfSelectedAsset((AssetSelection) selection);
            } catch (Exception e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

    }

    //==========================
    //  AssetManagerListenerImpl
    //==========================

    private final class AssetManagerListenerImpl extends AssetEventListenerAdapter {

        /**
         * {@inheritDoc}
         */
        public void assetsChanged(AssetRef[] assetRefs) {
            for (int ii = 0; ii < assetRefs.length; ii++) {
                AssetRef updRef = assetRefs[ii];
                // Only a change to the asset currently shown triggers a reload, and only once per
                // event even if it appears several times; a shown working copy that is no longer
                // registered (checked in) gives way to its asset as the event names it.
                if (updRef.equals(currAssetRef) || updRef.isEqualID(currAssetRef) && !currAssetRef.isRegistered()) {
                    // The event's reference replaces the shown one, so later equality checks in
                    // showPreviewOfSelectedAsset match it; the reload goes through loadPreview.
                    currAssetRef = updRef;
                    logger.finest("updating preview asset");
                    try {
                        loadPreview(currAssetRef);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Lets code holding the window object reach the AssetPreviewWindow behind it.
     */
    public interface AssetPreviewWindowInterface {
        AssetPreviewWindow getAssetPreviewWindow();
    }

    /**
     * Window registered under WINDOW_KEY and built as a palette; it forwards preference saving and
     * disposal to the outer object.
     */
    private class AssetPreviewWindowImpl extends AbstractWindow implements AssetPreviewWindowInterface {

        AssetPreviewWindowImpl() {
            super(WINDOW_KEY);
        }

        /**
         * @inheritDoc
         */
        protected WindowImpl createWindowComponent() {
            return PaletteFactory.createPalette(AssetPreviewWindow.this.window, new PaletteFactory.PaletteConfig());
        }

        /**
         * @inheritDoc
         */
        protected void init(Map<String, Object> properties) {
            // & add quick view keys
            InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            ActionMap actionMap = getRootPane().getActionMap();
            // Ctrl+1 anywhere in the focused window triggers the "close" action.
            KeyStroke qvKs = KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK);
            inputMap.put(qvKs, "close");
            actionMap.put("close", new AbstractAction() {

                /**
                 * @inheritDoc
                 */
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });
        }

        /**
         * @inheritDoc
         */
        public AssetPreviewWindow getAssetPreviewWindow() {
            return AssetPreviewWindow.this;
        }

        /**
         * @inheritDoc
         */
        @Override
        protected void savePreferences(AXml windowPrefXml, AXml instancePrefXml) {
            // Only the instance preferences are written; the window-level element is not used
            // here.
            AssetPreviewWindow.this.savePreferences(instancePrefXml);
        }

        @Override
        public void dispose() {
            // Outer cleanup runs first, removing listeners and clearing instance, before the base
            // window disposes.
            AssetPreviewWindow.this.dispose();
            super.dispose();
        }
    }
}
