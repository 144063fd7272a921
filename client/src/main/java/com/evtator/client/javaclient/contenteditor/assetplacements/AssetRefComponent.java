/*
 * Shows one asset placement inside a structured text document as an inline Swing component and
 * lets the user drop, inspect, update and override the referenced asset. setup reads the child
 * asset info stored on the structure node and hands its cache key to an AutomaticAssetRef, whose
 * callback starts either a content-in-content preview (when a transform key is set) or a thumbnail
 * load, and setupAfterLoading then recomputes the size that paint fills. Drops, the context menu
 * and the UI action delegates write a new asset id or new override content back to the node or
 * content, and setContent runs setup again. Removal from the component hierarchy is deferred
 * through a static updater shared by every instance, so a quick remove-and-add keeps listeners and
 * registration intact.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.javaclient.contenteditor.ContentEditorWindow;
import com.evtator.client.javaclient.contenteditor.ContentEditorWindowService;
import com.evtator.client.javaclient.incopyeditor.AutomaticAssetRef;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.structureeditor.impl.ComponentViewHints;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.ImportDef;
import com.evtator.client.support.applet.util.AbstractDelayedUpdater;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.EDTCallBack;
import com.evtator.client.support.applet.util.LoadQueue;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.applet.util.Value;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.uisupport.application.MenuBuilder;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

/**
 * View component for asset references.
 */
class AssetRefComponent extends JComponent implements DropContainer, FileCacheCallbackEDT, AutomaticAssetRef.AssetChangeHandler, AssetRefContentHandler.AssetRefComponentInterface, ComponentViewHints {

    /**
     * Shared by all instances; failures to load a current asset version and undefined filter keys
     * are logged here instead of being thrown.
     */
    private static final Logger logger = MiscUtil.getLogger();

    /**
     * Batches the cleanup of components that left the component hierarchy; it is built with a
     * delay value of 300 and reschedules itself while entries remain. A component re-added before
     * its cleanup has its removeTimestamp reset to -1 by addNotify, so it is only dropped from the
     * list and keeps its caret listener, asset tracking and registration.
     */
    private static final class RemovedComponentsHandler extends AbstractDelayedUpdater {
        /**
         * True while run iterates removedComponents; additions made during that time, for example
         * from code reached through cleanupAfterRemove, go to the temp list so the iterator is not
         * invalidated by a concurrent modification.
         */
        private boolean locked;
        /**
         * Pending components; a LinkedList because entries are removed from the middle through the
         * iterator.
         */
        private final List<AssetRefComponent> removedComponents = new LinkedList<AssetRefComponent>();
        /**
         * Components reported while run was iterating; they are merged into removedComponents at
         * the end of that run.
         */
        private final List<AssetRefComponent> tempRemovedComponents = new ArrayList<AssetRefComponent>();
        public RemovedComponentsHandler() {
            super(300);
        }
        @Override
        public void run() {
            // We don't want to do any modifications while in the run method, therefore
            // all changes are delayed in an temp collection
            locked = true;
            try {
                // Drop components that have been added again (timestamp -1),
                // clean up those removed at least 100 ms ago
                long now = System.currentTimeMillis();
                // Example: a component removed at time 1000 is kept by a run at 1050 (1050 < 1100)
                // and cleaned up by the first run at 1100 or later.
                Iterator<AssetRefComponent> iter = removedComponents.iterator();
                while (iter.hasNext()) {
                    AssetRefComponent comp = iter.next();
                    // -1 means addNotify ran after the removal, so the component is live again and
                    // must not be cleaned up.
                    if (comp.removeTimestamp == -1) { 
                        iter.remove();
                    } else if (now >= comp.removeTimestamp + 100) {
                        iter.remove();
                        comp.cleanupAfterRemove();
                    } 
                }
                // Merged only after the iteration has finished, which is what the locked flag
                // protects.
                if (!tempRemovedComponents.isEmpty()) {
                    removedComponents.addAll(tempRemovedComponents);
                    tempRemovedComponents.clear();
                }
                // Reschedule while entries remain, so components still inside their 100 ms window
                // are handled by a later run.
                if (!removedComponents.isEmpty()) {
                    updateLater();
                }
            } finally {
                // Released in finally so an exception from a cleanup does not leave later
                // additions stuck in the temp list with nothing scheduled.
                locked = false;
            }
        }
        /**
         * While locked no updateLater is needed, because run merges the temp list and reschedules
         * itself before it returns.
         */
        public void addRemovedComponent(AssetRefComponent comp) {
            if (locked) {
                tempRemovedComponents.add(comp);
            } else {
                removedComponents.add(comp);
                updateLater();
            }
        }
    }
    
    /**
     * Static, so one updater serves every placement component of every document.
     */
    private static final RemovedComponentsHandler removeComponentsUpdater = new RemovedComponentsHandler();

    /**
     * Supplies the state shared by all placements: registered components, user preferences, icons,
     * the UI action controller, the content preview load queue and the child asset rel updater.
     */
    private final AssetRefContentHandler contentHandler;

    private final StructuredDocument document;
    /**
     * Together with document this identifies the placement; the stored child asset info is read
     * and written through this node.
     */
    private final StructureNode structureNode;
    private final boolean readOnly;
    /**
     * Multiplies the thumbnail size and divides the viewport width in getAvailableWidth.
     */
    private final float scale;
    /**
     * Optional configuration used only by handleDrop for its filter-key attribute or nested filter
     * element; null skips filtering.
     */
    private final ElementTreeNode configItem;

    /**
     * Never null; children named OVERRIDE_CONTENT_ELEMENT_NAME hold user override content, which
     * hasOverrideContent and the alt content delegates look for.
     */
    private ElementContentNode content;
    /**
     * Asset name, optional transformation name and version; null when no asset is referenced. Also
     * used as tooltip.
     */
    private String displayText;
    /**
     * Non-null selects the content-in-content preview path in loadPreview and enables creating
     * override content.
     */
    private String transformKey;
    private String formatKey;
    /**
     * Thumbnail delivered by the file cache; hidden while a content preview is shown.
     */
    private Image previewImage;
    private ContentInContentPreview cicPreview;
    /**
     * Sizes computed by setupAfterLoading and read by getPreferredSize.
     */
    private int width = 100;  // initial width is meaningful (not 0)
    private int height = 16;
    /**
     * Set while a drag hovers over the component; paint then draws the drop cue.
     */
    private boolean showCueRectangle;

    /**
     * Tracks the referenced asset and calls back into this component through the
     * AssetChangeHandler methods.
     */
    private final AutomaticAssetRef automaticAssetRef = new AutomaticAssetRef(this);
    
    /**
     * Kept so cleanupAfterRemove can detach it from the text component again.
     */
    private CaretListener caretListener;
    
    /**
     * Set by loadPreview when the content preview had to be clipped to the available width; read
     * through forceLineBreak().
     */
    boolean forceLineBreak = false;
    
    /** 
     * Use for removeNotify with {@link #removeComponentsUpdater}. 
     */
    private long removeTimestamp = -1;
    
    /**
     * repaintLater schedules this with a delay argument of 100 instead of repainting directly on
     * every caret or focus event.
     */
    private final ScheduledRunnable repainter = new ScheduledRunnable() {
        @Override
        public void execute() {
            repaint();
        }
    };

    /**
     * Pending asynchronous content preview; cancelled before each new request and on cleanup, and
     * cleared by its callback when it completes.
     */
    private LoadQueue.LoadRequest<ContentInContentPreview> contentInContentPreviewLoadRequest;

    /**
     * Wires mouse, popup, focus and caret listeners and then runs setup; registration with the
     * content handler is left to addNotify.
     */
    public AssetRefComponent(final AssetRefContentHandler contentHandler, StructuredDocument document, StructureNode structureNode,
            ElementContentNode content, boolean readOnly, float scale, ElementTreeNode configItem) {
        
        // A null content is replaced by an empty node before the field is set, so
        // hasOverrideContent and the delegates can iterate children without null checks.
        content = MiscUtil.dflt(content, new ElementContentNode());
        
        this.contentHandler = contentHandler;
        this.document = document;
        this.structureNode = structureNode;
        this.content = content;
        this.readOnly = readOnly;
        this.scale = scale;
        this.configItem = configItem;

        // Focusable so a mouse press can take focus; focus decides the frame color in paint and
        // fires the placement-focused event.
        setFocusable(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // give focus to component
                requestFocusInWindow();
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double click triggers the checkout action.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    AssetRef assetRef = automaticAssetRef.getAssetRef();
                    try {
                        // Load the current version of the asset if necessary
                        if (assetRef!=null && assetRef.getCurrversion() != 0) {
                            assetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(assetRef.getId()));
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Cannot load current version of asset " + assetRef, ex);
                        // On a load failure the double click does nothing beyond the log entry.
                        return;
                    }
                    // Must run before the action is looked up, because it points the controller's
                    // selection and delegates at this placement.
                    setupUIActions(assetRef);
                    UIAction checkoutUIAction = contentHandler.getUIActionController().getUIAction("asset-checkout");
                    // A missing or disabled checkout action leaves the double click without
                    // effect.
                    if (checkoutUIAction != null && checkoutUIAction.isEnabled()) {
                        // Invoke check out action
                        checkoutUIAction.actionPerformed(new ActionEvent(e.getSource(),
                                ActionEvent.ACTION_PERFORMED, "asset-checkout"));
                    }
                }
           }
        });

        // The menu is rebuilt on every popup request through getPopupMenu, so it reflects the
        // current asset and its actions.
        CSSwingUtilities.addPopupMenuMouseListener(this, new Value<JPopupMenu>() {
            @Override
            public JPopupMenu get() {
                return getPopupMenu();
            }
        });

        addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                repaintLater();
            }
            @Override
            public void focusGained(FocusEvent e) {
                // Repaint so the frame switches to the focus color.
                repaintLater();
                // get ContentEditorWindowService from parent context chain
                DockableComponent dockableComponent = DockingUtil.getDockableComponent(AssetRefComponent.this);
                if (dockableComponent != null) {
                    ContentEditorWindowService cewService = dockableComponent.getContext().getService(ContentEditorWindowService.class);
                    if (cewService != null) {
                        cewService.observable.fireEvent(
                                new ContentEditorWindow.AssetPlacementFocused(automaticAssetRef.getAssetRef()));
                    }
                }
            }
        });

        // align to top
        setAlignmentY(0.0f);

        // Without a text component no caret listener is installed and paint never draws the
        // selection fill.
        if (document.getTextComponent() != null) {
            caretListener = new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e) {
                    // Caret moves change the selection, which decides whether paint fills the
                    // component with the selection color.
                    repaintLater();
                }
            };
            document.getTextComponent().addCaretListener(caretListener);
        }

        // Runs last because it reads the document, node and handler fields assigned above.
        setup();
    }
    public ElementContentNode getContent() {
        return content;
    }
    public StructureNode getStructureNode() {
        return structureNode;
    }
    public StructuredDocument getStructuredDocument() {
        return document;
    }
    /**
     * Replaces the placement content and reloads through setup; the alt content delegates use this
     * to store or drop override content.
     */
    public void setContent(ElementContentNode content) {
        content = MiscUtil.dflt(content, new ElementContentNode());
        // store it, also for null input, because the node carries e.g. the element name
        this.content = content;
        setup();
    }
    private void repaintLater() {
        // Delayed repaint shared by the focus and caret listeners.
        repainter.schedule(100);
    }
    @Override
    public void addNotify() {
        // removeTimestamp is -1 unless the component has been removed recently,
        // so -1 means this is not a re-add after a removal and a setup() is needed.
        if (removeTimestamp == -1) {
            // Reloads because cleanupAfterRemove may have disposed the asset tracking; a re-add
            // inside the cleanup window skips this and the registration, since nothing was torn
            // down.
            setup();
           // late registration, the component can be in structure editor element even if it is not shown
           contentHandler.ensureComponentRegistered(this);
        }
        // In any case, set it always to -1
        removeTimestamp = -1;
        super.addNotify();
    }
    @Override
    public void removeNotify() {
        // store the current timestamp for the removing, we need this for {@link #removeComponentsUpdater}
        removeTimestamp = System.currentTimeMillis();
        super.removeNotify();
        // Queued after super.removeNotify; cleanup happens at least 100 ms later and only if
        // addNotify has not reset the timestamp meanwhile.
        removeComponentsUpdater.addRemovedComponent(this);
    }
    /**
     * Called by {@link #removeComponentsUpdater}. Do some cleanup.
     */
    public void cleanupAfterRemove() {
        // Reset so a later addNotify treats the component as new, runs setup and registers it
        // again.
        removeTimestamp = -1;
        if (caretListener!=null && document.getTextComponent()!=null) {
            document.getTextComponent().removeCaretListener(caretListener);
        }
        // clean up automatic asset ref
        automaticAssetRef.dispose();
        if (contentInContentPreviewLoadRequest != null) {
            // Cancelled so a late preview result cannot update a component that is no longer
            // shown.
            contentInContentPreviewLoadRequest.cancel();
        }
        contentHandler.unregisterComponent(this);
    }
    /**
     * Cancels any pending preview, caches the transform and format keys from the node's child
     * asset info and starts loading the asset; the callback loads the preview, then sets display
     * text and tooltip.
     */
    public void setup() {


        if (contentInContentPreviewLoadRequest != null) {
            contentInContentPreviewLoadRequest.cancel();
        }

        CustomContentHandler.ChildAssetInfo cai = AssetRelSupport.getChildAssetInfo(document, structureNode);
        // A null info means no asset is attached; both keys become null and loadPreview skips the
        // content preview path.
        transformKey = (cai != null) ? cai.transformKey : null;
        formatKey = (cai != null) ? cai.formatKey : null;

        // Derived from the possibly null child asset info; AutomaticAssetRef resolves it to the
        // asset reference used below.
        final AssetCacheKey key = AssetRefContentHandler.assetCacheKey(cai);

        automaticAssetRef.load(key, new Runnable() {
            @Override
            public void run() {
                loadPreview(automaticAssetRef.getAssetRef());
                setDisplayText(automaticAssetRef.getAssetRef(), cai);
                setToolTipText(displayText);
            }
        });
    }
    /**
     * The identity check skips a relayout when the same image arrives again; null clears the
     * thumbnail.
     */
    private void setPreviewImage(Image image) {
        if (image == previewImage) {
            return;
        }
        previewImage = image;
        setupAfterLoading();
    }
    /**
     * Same identity check as for the thumbnail; null clears the content preview.
     */
    private void setContentInContentPreview(ContentInContentPreview preview) {
        if (preview == cicPreview) {
            return;
        }
        cicPreview = preview;
        setupAfterLoading();
    }
    
    /**
     * Chooses one of three layouts in priority order: content preview, thumbnail, icon plus text
     * line. thumbnailShown already returns false while a content preview is shown.
     */
    private void setupAfterLoading() {
        PropertySet prefs = contentHandler.getUserPreferences();
        Insets insets = getInsets();
        
        final boolean assetInfoShown = assetInfoShown();
        
        if (cicPreviewShown()) {
            // Example: a 300 px wide preview with insets of 2 on each side gives a width of 304.
            width = cicPreview.image.getWidth() + insets.left + insets.right;
            if (hasOverrideContent()) {
                // Room for the edit icon that paint draws at the right edge when override content
                // exists.
                width += contentHandler.editIcon.getIconWidth();
            }
            height = cicPreview.image.getHeight() + insets.top + insets.bottom;
            if (assetInfoShown) {
                // Extra height for the asset info strip painted below the preview.
                height += 16;
            }
        } else if (thumbnailShown()) {
            // Limits from the user preferences with defaults of 200; a value of 0 or less disables
            // that limit.
            final int maxWidth = prefs.getInt(AssetRefContentHandler.PROP_PREVIEW_PICTURE_MAX_WIDTH, 200);
            final int maxHeight = prefs.getInt(AssetRefContentHandler.PROP_PREVIEW_PICTURE_MAX_HEIGHT, 200);

            float hscale = 1;
            float vscale = 1;
            if (maxWidth > 0 && previewImage.getWidth(null) > maxWidth) {
                hscale = (float)maxWidth / previewImage.getWidth(null);
            }
            if (maxHeight > 0 && previewImage.getHeight(null) > maxHeight) {
                vscale = (float)maxHeight / previewImage.getHeight(null);
            }

            // Example: a 400 x 100 image with limits 200 x 200 gives hscale 0.5 and vscale 1; the
            // smaller factor is used on both axes to keep the aspect ratio, so at scale 1 the
            // inner size is 200 x 50.
            if ((hscale < 1) || (vscale < 1)) {
                width = Math.round(previewImage.getWidth(null) * Math.min(vscale, hscale) * scale) + insets.left + insets.right;
                height = Math.round(previewImage.getHeight(null) * Math.min(vscale, hscale) * scale) + insets.top + insets.bottom;
            } else {
                // Within both limits the image only gets the component's scale factor.
                width = Math.round(previewImage.getWidth(null) * scale) + insets.left + insets.right;
                height = Math.round(previewImage.getHeight(null) * scale) + insets.top + insets.bottom;
            }
        } else {
            int textWidth = 0;
            // Measured with an antialiased, fractional-metrics render context; stays 0 when there
            // is no text or no font yet.
            if (displayText != null && getFont() != null) {
                textWidth = (int)Math.round(getFont()
                        .getStringBounds(displayText, new FontRenderContext(null, true, true))
                        .getWidth());
            }
            // 4 pixel padding, 16 pixel icon, 4 pixel gap, then the text: 4+16+4 = 24
            width = insets.left + 24 + textWidth + insets.right;
            if (hasOverrideContent()) {
                width += contentHandler.editIcon.getIconWidth();
            }
            // A single 16 px line that fits the asset icon.
            height = insets.top + 16 + insets.bottom;
        }

        // revalidate makes the text layout ask for the new preferred size.
        revalidate();
        repaint();
    }

    @Override
    public void handleAssetChanged(AssetRef assetRef) {
        // A disposed editor context means the document is gone, so the change is ignored after a
        // warning.
        StructureEditorContext context = document.getModel().getContext();
        if (context != null && context.isDisposed()) {
            // context may be no longer valid here
            logger.warning("AssetRefComponent.handleAssetChanged: context no longer valid: " + context);
            return;
        }
        loadPreview(assetRef);
    }
    /**
     * Clears the stored child asset info on the node first and then goes through setAssetRef with
     * null as for a detach.
     */
    @Override
    public void handleAssetRemoved(AssetRef assetRef) {
        AssetRelSupport.setRefAssetId(document, structureNode, null);
        setAssetRef(null);
    }
    @Override
    public void handleAssetDetached() {
        setAssetRef(null);
    }
    /**
     * Resets the line-break flag and any pending preview, then for a null asset clears both
     * previews and the tooltip. Otherwise it starts the content preview when a transform key
     * exists and the thumbnail when storage and preference allow, and relays out right away with
     * what is already present; the asynchronous results relayout again through the setters.
     */
    private void loadPreview(AssetRef assetRef) {
    	forceLineBreak = false;
        if (contentInContentPreviewLoadRequest != null) {
            contentInContentPreviewLoadRequest.cancel();
        }
        if (assetRef == null) {
            setPreviewImage(null);
            setContentInContentPreview(null);
            setToolTipText(null);
            return;
        }

        PropertySet prefs = contentHandler.getUserPreferences();

        // Null when the asset has no thumbnail storage; then no thumbnail is requested.
        StorageItem previewStorage = AssetPermissionManager.getThumbnailStorage(assetRef.getAsset());
        if (transformKey != null) {

            // Preference limits with defaults of 400 wide and 800 high.
            int previewWidth = prefs.getInt(AssetRefContentHandler.PROP_PREVIEW_CONTENT_MAX_WIDTH, 400);
            int previewMaxHeight = prefs.getInt(AssetRefContentHandler.PROP_PREVIEW_CONTENT_MAX_HEIGHT, 800);

            // restrict maximum width to available width
            final int availableWidth = getAvailableWidth();

            // Example: a preference of 400 with 350 available gives 350, equal to the available
            // width, so a line break is forced; with 32767 available the width stays 400 and no
            // break is forced.
            previewWidth = Math.min(previewWidth, availableWidth);
            // limit is reached so force line break
            if (previewWidth == availableWidth) {
            	forceLineBreak = true;
            }

            ContentInContentPreviewCreator contentInContentPreviewCreator = 
                    new ContentInContentPreviewCreator(document, previewWidth,
                    previewMaxHeight, contentHandler.cicLoadQueue);

            StructureEditorContext context = document.getModel().getContext();
            // The callback stores the preview, which relays out, and clears the request field so a
            // later cancel does not touch a finished request.
            contentInContentPreviewLoadRequest = contentInContentPreviewCreator
                    .createPreviewAsync(context, this, structureNode, new EDTCallBack<ContentInContentPreview>() {
                public void call(ContentInContentPreview preview) {
                    setContentInContentPreview(preview);
                    contentInContentPreviewLoadRequest = null;
                }
            });
        }

        // Requested even when a content preview also exists; thumbnailShown hides it while the
        // content preview is shown.
        if ((previewStorage != null) && prefs.get(AssetRefContentHandler.PROP_SHOW_PREVIEW_PICTURE)) {

            FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
            // The result arrives through handleFileCacheLoadingCompleted.
            fileCache.getImageAndNotify(FileCacheResource.createWithStorageItem(previewStorage), this);
        }

        // Relayout now so the size matches whatever previews are currently present.
        setupAfterLoading();
    }

    /**
     * Uses the nearest JViewport ancestor; a missing viewport or one 100 px wide or less counts as
     * not laid out and returns 32767, which imposes no limit. Example: a viewport of 810 at scale
     * 2 gives 395.
     */
    private int getAvailableWidth() {
        Component viewport = null;
        for(Component c = getParent(); c!=null; c = c.getParent()) {
            if (c instanceof JViewport) {
                viewport = c;
                break;
            }
        }
        if (viewport == null || viewport.getWidth() <= 100) {
            return 32767; // not initialized yet
        }
        return Math.round(viewport.getWidth() / scale) - 10;
    }

    /**
     * Writes the placement's child asset info to the node, keeping the current transform and
     * format keys; null clears it.
     */
    public void setAssetRef(AssetRef assetRef) {
        CustomContentHandler.ChildAssetInfo cai = null;
        if (assetRef != null) {
            cai = new CustomContentHandler.ChildAssetInfo(assetRef.getId(), assetRef.getVersion(), transformKey, formatKey);
        }
        AssetRelSupport.setRefAssetId(document, structureNode, cai);
    }
    /**
     * Repaints only when the flag actually changes, as drag events arrive repeatedly.
     */
    public void setShowCueRectangle(boolean showCueRectangle) {
        if (showCueRectangle != this.showCueRectangle) {
            this.showCueRectangle = showCueRectangle;
            repaint();
        }
    }

    /**
     * Builds on the width and height from setupAfterLoading.
     */
    public Dimension getPreferredSize() {
        Dimension preferredSize = new Dimension(width, height);
        preferredSize.width += getInsets().left + getInsets().right;
        preferredSize.height += getInsets().top + getInsets().bottom;
        return preferredSize;
    }
    
    /**
     * Minimum and maximum equal the preferred size so the layout keeps the component at a fixed
     * size.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
    
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * Paints in layers: selection fill, preview, info strip and separator, icon and text, edit
     * icon, focus frame, drop cue.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Insets insets = getInsets();

        JTextComponent textComponent = document.getTextComponent();
        // Filled only when the node lies entirely inside the text selection; a partial overlap is
        // not highlighted.
        if (textComponent != null && textComponent.getSelectionStart() <= structureNode.getStartOffset() &&
                structureNode.getEndOffset() <= textComponent.getSelectionEnd())
        {
            // simulate text selection
            Color oldColor = g.getColor();
            g.setColor(textComponent.getSelectionColor());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(oldColor);
        }

        final boolean cicPreviewShown = cicPreviewShown();
        final boolean thumbnailShown = thumbnailShown();
        final boolean assetInfoShown = assetInfoShown();
        
        // Default background used to pick icon variants when no info strip is painted.
        Color assetInfoBgColor = Colors.getBackground();

        if (automaticAssetRef != null && automaticAssetRef.getAssetRef() != null) {

            AssetRef assetRef = automaticAssetRef.getAssetRef();

            if (cicPreviewShown) {
                // The content preview is drawn at its natural size, while the thumbnail is
                // stretched to the inner area that setupAfterLoading sized with the scale.
                g.drawImage(cicPreview.image, insets.left, insets.top, this);
            } else if (thumbnailShown) {
                g.drawImage(previewImage, insets.left, insets.top, getWidth()-insets.left-insets.right, 
                        getHeight()-insets.top-insets.bottom, this);
            }
            
            final boolean previewShown = cicPreviewShown || thumbnailShown;
            boolean paintAssetInfoBackground = assetInfoShown && previewShown;

            if (paintAssetInfoBackground) {
                // Black over a thumbnail, the foreground color otherwise, drawn with alpha 166 of
                // 255 so the preview shows through.
                assetInfoBgColor = previewImage != null ? Color.BLACK : Colors.getForeground();
                g.setColor(Colors.withAlpha(assetInfoBgColor, 166));
                // The strip covers the bottom 18 px of the inner area.
                g.fillRect(insets.left, getHeight()-insets.bottom-18, getWidth()-insets.left-insets.right, 18);
            }

            if (assetInfoShown && previewShown) {
                g.setColor(Colors.getBackground(2));
                g.drawLine(insets.left, getHeight()-insets.bottom-18, getWidth()-insets.right, getHeight()-insets.bottom-18);
            }

            // Icon and text appear when the info is enabled or when no preview is shown, which is
            // the text-only layout.
            if (assetInfoShown || !previewShown) {
                // The second argument is true when the background is dark, so a matching icon
                // variant is used.
                Icon icon = contentHandler.getAssetIcon(assetRef, !Colors.isBrightColor(assetInfoBgColor));
                icon.paintIcon(this, g, insets.left+2, getHeight()-1-insets.bottom-16);
                g.setColor(paintAssetInfoBackground ? (previewImage != null ? Color.LIGHT_GRAY : Colors.getBackground(2)) : Colors.getForeground(2));
                
                String text = displayText;
                int textX = insets.left+2+icon.getIconWidth()+2;
                // Baseline 2 px above the bottom inset plus the font descent.
                int textY = getHeight() - insets.bottom - g.getFontMetrics().getDescent() - 2;
                int textWidth = getWidth() - insets.left - textX;
                // The string is fitted to the width passed here.
                GraphicsUtil.drawStringFit(g, text, textX, textY, textWidth);
            }
        }
        
        // The edit icon marks override content; its variant depends on the background it sits on.
        if (hasOverrideContent()) {
            Color editIconBg = cicPreviewShown ? Colors.getBackground() : assetInfoBgColor;
            boolean useBrightIcon = !Colors.isBrightColor(editIconBg);
            Icon editIcon = useBrightIcon ? contentHandler.editIconBright : contentHandler.editIcon;
            // Vertically centered in a 16 px line; example: insets 2 and 2 with a 12 px icon give
            // y = (2 + 2 + 16 - 12) / 2 = 4.
            editIcon.paintIcon(this, g, getWidth()-3-editIcon.getIconWidth(),
                    (insets.top + insets.bottom + 16 - editIcon.getIconHeight())/2);
        }

        // The frame shows whether this placement owns the keyboard focus.
        g.setColor(isFocusOwner() ? Colors.getForeground() : Colors.getBackground(4));
        g.drawRect(insets.left, insets.top, getWidth()-insets.left-insets.right, getHeight()-insets.top-insets.bottom);

        if (showCueRectangle) {
            DnDUtil.drawComponentCueRectangle(this, g);
        }
    }
    /**
     * Example: name Logo, transformation Small and asset version 3 give "Logo (Small) Version 3";
     * the version is read from the asset, not from the reference.
     */
    private void setDisplayText(AssetRef assetRef, CustomContentHandler.ChildAssetInfo cai) {
        if (assetRef == null) {
            displayText = null;
            return;
        }
        String text = assetRef.getName();
        if (cai != null) {
            String transformationName = contentHandler.getTransformationName(cai);
            if (transformationName != null) {
                // show the transformation currently used
                text += " (" + transformationName + ")";
            }
        }
        text += " Version " + assetRef.getAsset().getVersion();
        displayText = text;
    }

    /* ==== DropContainer ====== */

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * No adjusted drop location is offered.
     */
    @Override
    public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
        return null;
    }

    /**
     * Only non-negative coordinates over an editable placement show the cue and announce a copy
     * action; anything else clears the cue.
     */
    @Override
    public void handleDrag(int x, int y) {
        if (x >= 0 && y >= 0 && !readOnly) {
        	setShowCueRectangle(true);
            DnDContext.setCurrentDragAction(DnDConstants.ACTION_COPY);
        } else {
        	setShowCueRectangle(false);
        }
    }

    @Override
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
        // Read-only placements refuse every drop.
        if (readOnly) {
            return false;
        }
        return handleDrop(transferable);
    }

    /**
     * Accepts exactly one transferred asset that passes the configured filter and does not
     * conflict with another placement's version, then stores it on the node.
     */
    public boolean handleDrop(Transferable t) {
        
        AssetRef[] assetRefs = JavaClientFlavorUtil.getTransferAssets(t);

        // No assets or several assets are rejected.
        if ((assetRefs == null) || (assetRefs.length != 1)) {
            return false;
        }
        AssetRef assetRef = assetRefs[0];

        if (configItem != null) {
            // a "filter-key" attribute takes precedence over a nested "filter" element
            String filterKey = configItem.getAttr("filter-key");
            ElementTreeNode filterNode;
            if (filterKey != null) {
                filterNode = document.getModel().getEditDef().getDataFilter(filterKey);
                if (filterNode == null) {
                    logger.warning("Filter with key '" + filterKey + " not defined");
                }
            } else {
                filterNode = configItem.findChild("filter");
            }
            if (filterNode != null) {
                // Only the filter's asset child is used for matching.
                filterNode = filterNode.findChild("asset");
            }
            // optimistic asset matching.
            // Thus: if no definition is found, the asset matches.
            if (filterNode != null && !ImportDef.matches(filterNode, CXmlContentConversion.getCXmlElementTreeNode(assetRef.getAsset().xml()))) {
                return false;
            }
        }

        // reject if another placement shows an older version of the same asset
        for (AssetRefComponent assetRefComponent : contentHandler.getRegisteredComponents()) {
            if (assetRefComponent == this) {
                // skip this component
                continue;
            }
            CustomContentHandler.ChildAssetInfo childAssetInfo = AssetRelSupport.getChildAssetInfo(assetRefComponent.document, 
                    assetRefComponent.structureNode);
            // Example: another placement stores asset 42 at version 2 and shows version 2;
            // dropping version 3 of asset 42 raises the error dialog and is rejected, while
            // dropping version 2 or older is accepted.
            if (assetRefComponent.getAssetVersion() < assetRef.getVersion() && childAssetInfo != null &&
                    childAssetInfo.childAssetId == assetRef.getId() && childAssetInfo.childAssetVersion < assetRef.getVersion()) {
                // many placements of the same asset, different versions
                String title   = ApplicationSession.getSession().getLocalizedString("error");
                String message = ApplicationSession.getSession().getLocalizedString(
                        "action-layout-drop-error-different-placed-content-version", assetRef.getName());
                DialogFactory.showErrorDialog(title, message, SwingUtilities.getWindowAncestor(this));
                return false;
            }
        }

        // Only reached when all checks passed.
        setAssetRef(assetRef);

        return true;
    }

    /* ==== FileCacheCallback ==== */

    @Override
    public void handleFileCacheLoadingCompleted(FileCacheResult result) {
        Image image = result.image;
        setPreviewImage(image);
    }

    /**
     * Progress is not shown.
     */
    @Override
    public void handleFileCacheLoadProgress(float progress) {
    }

    /**
     * Fallback menu of four actions, each added only when enabled; returns null when none is
     * enabled.
     */
    private JPopupMenu getPopupMenuOld() {
        JMenu menu  = new JMenu();
        AssetRef assetRef = automaticAssetRef != null ? automaticAssetRef.getAssetRef() : null;
        
        {
            AbstractAction openInContentEditorAction = new AssetRefContentHandler.OpenAssetInContentEditorAction(assetRef, this, false);
            if (openInContentEditorAction.isEnabled()) {
                menu.add(openInContentEditorAction);
            }
        }

        {
            AbstractAction openInContentEditorReadonlyAction = new AssetRefContentHandler.OpenAssetInContentEditorAction(assetRef, this, true);
            if (openInContentEditorReadonlyAction.isEnabled()) {
                menu.add(openInContentEditorReadonlyAction);
            }
        }

        {
            AbstractAction showAssetAction = new AssetRefContentHandler.ShowAssetAction(assetRef, this);
            if (showAssetAction.isEnabled()) {
                menu.add(showAssetAction);
            }
        }

        {
            AbstractAction detachAssetAction = new AssetRefContentHandler.DetachAssetAction(document, structureNode, this);
            if (detachAssetAction.isEnabled()) {
                menu.add(detachAssetAction);
            }
        }

        if (menu.getItemCount() > 0) {
            return menu.getPopupMenu();
        }
        return null;
    }

    /**
     * Refreshes the asset to its current version, points the UI actions at this placement and
     * builds the menu from the application definition, falling back to getPopupMenuOld.
     */
    private JPopupMenu getPopupMenu() {
        AssetRef assetRef = automaticAssetRef.getAssetRef();

        try {
            // Load the current version of the asset if necessary
            if (assetRef != null && assetRef.getCurrversion() != 0) {
                assetRef  = ClientAssetCache.getInstance().getSync(new AssetCacheKey(assetRef.getId()));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load current version of asset " + assetRef, e);
            // A load failure yields no menu.
            return null;
        }

        setupUIActions(assetRef);
        // Sub actions are collected due to the selected items/placements, for this we
        // must perform first the update
        if (assetRef == null) {
            return null;
        }

        // The menu is defined in the application definition XML under the key
        // content-editor-asset-placement.
        AXml menuXml =  ApplicationSession.getSession().getApplicationDefinitionXml().find(
                "context-menu@key", "content-editor-asset-placement");

        JPopupMenu popupMenu = MenuBuilder.createContextMenu(menuXml, contentHandler.getUIActionController());
        // Used when the definition does not produce a menu.
        if (popupMenu == null) {
            popupMenu = getPopupMenuOld();
        }
        return popupMenu;
    }

    /**
     * Resets the shared controller, makes this asset the current selection (an empty array for
     * null) and installs new delegates bound to this instance. Each call replaces the previous
     * delegates, so actions act on whichever placement last opened a menu or was double-clicked.
     */
    private void setupUIActions(AssetRef assetRef) {
        contentHandler.getUIActionController().reset();
        // HACK: set the asset as selection on the controller, so the UI actions are
        // evaluated against this placement
        contentHandler.getAssetSelection().setSelection(assetRef != null ? new AssetRef[]{ assetRef} : new AssetRef[0]);

        contentHandler.getAssetPlacementService().setUpdateContentDelegate(new UpdateContentActionDelegate());
        contentHandler.getAssetPlacementService().setCreateAltContentDelegate(new CreateAltContentActionDelegate());
        contentHandler.getAssetPlacementService().setEditAltContentDelegate(new EditAltContentActionDelegate());
        contentHandler.getAssetPlacementService().setRemoveAltContentDelegate(new RemoveAltContentActionDelegate());
    }

    /**
     * Runs the delayed update only when checkPerform allows it.
     */
    void checkAndPerform(boolean force) {
        if (checkPerform()) {
            performAction(force);
        }
    }

    /**
     * True only when an asset is referenced, its current version loads, a child asset rel updater
     * exists and the parent asset has an ACTUAL relation to the asset whose update flag is set.
     */
    boolean checkPerform() {
        if (automaticAssetRef == null) {
            return false;
        }
        AssetRef assetRef = automaticAssetRef.getAssetRef();
        if (assetRef == null)
        {
            return false;
        }

        try {
            // Same current-version refresh as in getPopupMenu; a failure makes the check false.
            if (assetRef.getCurrversion() != 0) {
                assetRef  = ClientAssetCache.getInstance().getSync(new AssetCacheKey(assetRef.getId()));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load current version of asset " + assetRef, e);
            return false;
        }

        ChildAssetRelUpdater childAssetRelUpdaterOpt = contentHandler.getChildAssetRelUpdaterOpt();
        // Without an updater there is no parent asset to check, so no update is offered.
        if (childAssetRelUpdaterOpt == null) {
            return false;
        }
        AssetRef parentAssetRef = childAssetRelUpdaterOpt.getAssetRef();
        ChildAssetRel childAssetRel = parentAssetRef.struct().getChildAssetRel(
                assetRef.getAsset(), AssetTyping.AssetRelType.ACTUAL);
        if (childAssetRel == null) {
            // A missing relation is logged and blocks the update.
            logger.warning("canUpdateContent(): no asset rel between content asset and " + assetRef);
            return false;
        }
        return childAssetRel.isHasUpdateContent();
    }

    /**
     * Schedules, with a delay argument of 2000, a load of the asset by id; on completion the
     * result is stored on this placement and on every other registered placement of the same asset
     * id. The force argument is not used.
     */
    private void performAction(boolean force) {
        if (automaticAssetRef == null)
            return;
        AssetRef assetRef = automaticAssetRef.getAssetRef();
        if (assetRef == null) { 
            return;
        }

        UIUtilities.invokeNoWait(new Runnable() {
            @Override
            public void run() {
                AssetCacheKey key = new AssetCacheKey(assetRef.getId(), -1, 0);

                final LoadAssetsAction loadAction = new LoadAssetsAction(ApplicationSession.getSession(), key);
                loadAction.addStateListener(new AbstractActionStateListener(true, false) {
                    @Override
                    public void stateChanged(Action action, Action.ActionState newState) {
                        if (newState == Action.ActionState.COMPLETED) {
                            // The first loaded result is taken as the updated asset.
                            AssetRef updatedChildAsset = loadAction.getResultAssetRefs()[0];
                            setAssetRef(updatedChildAsset);
                            // Keeps all placements of the same asset on the same version.
                            for (AssetRefComponent assetRefComponent : contentHandler.getRegisteredComponents()) {
                                if (assetRefComponent == AssetRefComponent.this) {
                                    continue;
                                }
                                CustomContentHandler.ChildAssetInfo childAssetInfo = AssetRelSupport.getChildAssetInfo(
                                        assetRefComponent.document, assetRefComponent.structureNode);
                                if (childAssetInfo != null && childAssetInfo.childAssetId == updatedChildAsset.getId()) {
                                    assetRefComponent.setAssetRef(updatedChildAsset);
                                }
                            }
                        }
                    }
                });
                // Runs the load with the application window's default state listener.
                ActionManager.execute(loadAction, null, contentHandler.getUIActionController().getAppWindow().getDefaultActionStateListener());
            }
        }, 2000);
    }

    /**
     * Forces line breaks after this component. Used if component has a width of complete available area (width of parent).
     */
    public boolean forceLineBreak() {
        return this.forceLineBreak;
    }
    
    /**
     * The preview's baseline is used only when no info strip sits below it; -1 otherwise.
     */
    public float baselineOffset() {
        if (cicPreviewShown() && !assetInfoShown()) {
            return cicPreview.baselineOffset;
        } else {
            return -1;
        }
    }

    private boolean cicPreviewShown() {
        // Content preview is shown when one exists and the preference, defaulting to true, allows
        // it.
        return cicPreview != null && contentHandler.getUserPreferences().get(AssetRefContentHandler.PROP_SHOW_PREVIEW_CONTENT, Boolean.TRUE); 
    }
    private boolean thumbnailShown() {
        // A thumbnail is only shown when the content preview is not.
        return !cicPreviewShown() && previewImage != null && contentHandler.getUserPreferences().get(AssetRefContentHandler.PROP_SHOW_PREVIEW_PICTURE, Boolean.TRUE);
    }
    private boolean assetInfoShown() {
        // Info is shown when enabled, or always when no preview is shown, since the text-only
        // layout consists of it.
        return contentHandler.getUserPreferences().get(AssetRefContentHandler.PROP_SHOW_ASSET_DESCRIPTION, Boolean.TRUE) || (!cicPreviewShown() && !thumbnailShown());
    }
    
    /**
     * Reloads the previews so the new preference values take effect; does nothing without an
     * asset.
     */
    public void handleUserPrefsChanged() {
        if (automaticAssetRef != null) {
            AssetRef assetRef = automaticAssetRef.getAssetRef();
            if (assetRef != null) {
                loadPreview(assetRef);
            }
        }
    }

    /**
     * Performs the same load and propagation as performAction but starts it immediately instead of
     * scheduling it.
     */
    private class UpdateContentActionDelegate implements AssetPlacementUIActionDelegate {
        @Override
        public boolean canPerformAction() {
            return checkPerform();
        }
        @Override
        public void performAction(boolean force) {
            if (automaticAssetRef == null)
                return;
            AssetRef assetRef = automaticAssetRef.getAssetRef();
            if (assetRef == null) { 
                return;
            }
            
            AssetCacheKey key = new AssetCacheKey(assetRef.getId(), -1, 0);
            
            final LoadAssetsAction loadAction = new LoadAssetsAction(ApplicationSession.getSession(), key);
            loadAction.addStateListener(new AbstractActionStateListener(true, false) {
                @Override
                public void stateChanged(Action action, Action.ActionState newState) {
                    if (newState == Action.ActionState.COMPLETED) {
                        AssetRef updatedChildAsset = loadAction.getResultAssetRefs()[0];
                        setAssetRef(updatedChildAsset);
                        for (AssetRefComponent assetRefComponent : contentHandler.getRegisteredComponents()) {
                            if (assetRefComponent == AssetRefComponent.this) {
                                continue;
                            }
                            CustomContentHandler.ChildAssetInfo childAssetInfo = AssetRelSupport.getChildAssetInfo(assetRefComponent.document, assetRefComponent.structureNode);
                            if (childAssetInfo != null && childAssetInfo.childAssetId == updatedChildAsset.getId()) {
                                assetRefComponent.setAssetRef(updatedChildAsset);
                            }
                        }
                    }
                }
            });
            ActionManager.execute(loadAction, null, contentHandler.getUIActionController().getAppWindow().getDefaultActionStateListener());
        }
    }

    /**
     * Seeds the dialog with a copy of the generated preview content under the element named by the
     * content's element-name attribute; a non-null result is stored as new override content.
     */
    private class CreateAltContentActionDelegate implements AssetPlacementUIActionDelegate {
        @Override
        public void performAction(boolean force) {

            Window owner = SwingUtilities.getWindowAncestor(AssetRefComponent.this);
            // Copying the preview children keeps the original preview unchanged while the user
            // edits.
            ElementContentNode altContent = new ElementContentNode(content.getAttributes().get("element-name"));
            // start from a copy of the generated preview content
            if (cicPreview != null) {
                for (ElementContentNode cc : cicPreview.content.getChildren()) {
                    altContent.appendChild(cc.copyTree());
                }
            }

            EditAltContentDialog dialog = EditAltContentDialog.create(owner, true, document, altContent);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
            dialog.setVisible(true);

            ElementContentNode result = dialog.getResult();
            if (result != null) {
                // The new content copies element name and attributes but no children, so earlier
                // override content is replaced.
                ElementContentNode newContent = new ElementContentNode(content.getElementName(), content.getAttributes());
                altContent = new ElementContentNode(AssetRefContentHandler.OVERRIDE_CONTENT_ELEMENT_NAME);
                // store the override content in a separate namespace
                altContent.getAttributes().put("xmlns:" + AssetRefContentHandler.OVERRIDE_CONTENT_NAME_SPACE_PREFIX, AssetRefContentHandler.OVERRIDE_CONTENT_NAME_SPACE_ID);
                // Content counts as entered when it has attributes, an element child or a text
                // child with non-blank text; example: only a whitespace text child leaves nothing
                // attached.
                boolean nonEmpty = !result.getAttributes().isEmpty();
                if (nonEmpty) {
                    altContent.getAttributes().putAll(result.getAttributes());
                }
                for (ElementContentNode c : result.getChildren()) {
                    if (c.isElementNode()
                            || (c.getTextContent() != null && c.getTextContent().getPlainText().trim().length() > 0)) {
                        nonEmpty = true;
                    }
                    altContent.appendChild(c.copyTree());
                }
                // attach only if there is content the user has entered
                if (nonEmpty) {
                    newContent.appendChild(altContent);
                }
                // setContent reruns setup so layout and edit icon follow the new content.
                setContent(newContent);
            }
        }
        @Override
        public boolean canPerformAction() {
            if (automaticAssetRef == null)
                return false;
            AssetRef assetRef = automaticAssetRef.getAssetRef();
            if (assetRef == null) { 
                return false;
            }
            if (transformKey != null && !hasOverrideContent()) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Seeds the dialog from the first override element, or from the generated preview content when
     * none exists, and stores the edited result the same way as creation.
     */
    private class EditAltContentActionDelegate  implements AssetPlacementUIActionDelegate {
        @Override
        public void performAction(boolean force) {
            Window owner = SwingUtilities.getWindowAncestor(AssetRefComponent.this);

            ElementContentNode altContent = new ElementContentNode(content.getAttributes().get("element-name"));
            boolean foundAltContent = false;
            for (ElementContentNode c : content.getChildren()) {
                if (!AssetRefContentHandler.OVERRIDE_CONTENT_ELEMENT_NAME.equals(c.getElementName())) {
                    continue;
                }
                for (ElementContentNode cc : c.getChildren()) {
                    altContent.appendChild(cc.copyTree());
                }
                foundAltContent = true;
                // The override's attributes, including the namespace declaration added when it was
                // stored, go into the dialog content.
                altContent.getAttributes().putAll(c.getAttributes());
                break;
            }
            // If no alternative content defined use automatic generated alternative content
            if (!foundAltContent && cicPreview != null) {
                for (ElementContentNode cc : cicPreview.content.getChildren()) {
                    altContent.appendChild(cc.copyTree());
                }
            }

            EditAltContentDialog dialog = EditAltContentDialog.create(owner, false, document, altContent);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
            dialog.setVisible(true);

            ElementContentNode result = dialog.getResult();
            if (result != null) {
                ElementContentNode newContent = new ElementContentNode(content.getElementName(), content.getAttributes());

                altContent = new ElementContentNode(AssetRefContentHandler.OVERRIDE_CONTENT_ELEMENT_NAME);
                // store the override content in a separate namespace
                altContent.getAttributes().put("xmlns:" + AssetRefContentHandler.OVERRIDE_CONTENT_NAME_SPACE_PREFIX, AssetRefContentHandler.OVERRIDE_CONTENT_NAME_SPACE_ID);
                boolean nonEmpty = !result.getAttributes().isEmpty();
                if (nonEmpty) {
                    altContent.getAttributes().putAll(result.getAttributes());
                }
                for (ElementContentNode c : result.getChildren()) {
                    if (c.isElementNode()
                            || (c.getTextContent() != null && c.getTextContent().getPlainText().trim().length() > 0)) {
                        nonEmpty = true;
                    }
                    altContent.appendChild(c.copyTree());
                }
                // attach only if there is content the user has entered
                if (nonEmpty) {
                    newContent.appendChild(altContent);
                }
                setContent(newContent);
            }
        }
        @Override
        public boolean canPerformAction() {
            return hasOverrideContent();
        }
    }
    
    /**
     * Drops all override content after an optional confirmation.
     */
    private class RemoveAltContentActionDelegate  implements AssetPlacementUIActionDelegate {

        @Override
        public boolean canPerformAction() {
            return hasOverrideContent();
        }

        @Override
        public void performAction(boolean force) {

            // force skips the confirmation dialog.
            if (!force) {
                String title   = ApplicationSession.getSession().getLocalizedString("confirm");
                String message = ApplicationSession.getSession().getLocalizedString(
                        "content-editor-confirm-remove-alternative-content");

                boolean confirmed = DialogFactory.showConfirmDialog(
                        title, message, SwingUtilities.getWindowAncestor(AssetRefComponent.this));
                if (!confirmed) {
                    return;
                }
            }

            // Keeps element name and attributes but no children, which removes every override
            // element.
            ElementContentNode newContent = new ElementContentNode(content.getElementName(), content.getAttributes());
            setContent(newContent);
        }
    }
    
    /**
     * 0 when no asset is referenced, which compares lower than any positive version in handleDrop.
     */
    public int getAssetVersion() {
        if (automaticAssetRef != null && automaticAssetRef.getAssetRef() != null) {
            return automaticAssetRef.getAssetRef().getVersion();
        }
        return 0;
    }

    /**
     * Checks only direct children of the content node.
     */
    private boolean hasOverrideContent() {
        for (ElementContentNode c : content.getChildren()) {
            if (AssetRefContentHandler.OVERRIDE_CONTENT_ELEMENT_NAME.equals(c.getElementName())) {
                return true;
            }
        }
        return false;
    }
}
