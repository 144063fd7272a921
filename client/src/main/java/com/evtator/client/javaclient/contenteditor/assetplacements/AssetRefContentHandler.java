/*
 * Connects asset-reference elements of a structured document to the structure editor. For each
 * such node it builds an AssetRefComponent, a static preview icon, or, in tag mode, a link
 * properties pane. A private dummy window holds an asset selection and an AssetPlacementService,
 * and a UI action controller is bound to that window. Building, changing or removing a node asks
 * the optional ChildAssetRelUpdater to refresh parent and child relations later. User preferences
 * are read into a PropertySet, and registered components are told when it changes.
 * Content-in-content previews are loaded through a single-thread executor into a size-bounded LRU
 * cache.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.javaclient.contenteditor.ContentEditorAssetApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.misc.CacheKey;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.misc.TextIcon;
import com.evtator.client.support.applet.structureeditor.AbstractCustomContentHandler;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.impl.BaselineIcon;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.BufferedImageObjectSize;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.LRUCache;
import com.evtator.client.support.applet.util.LoadQueue;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.ObjectSize;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.control.CheckoutReadonlyAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetIcon;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.transformation.TransformationDef;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.uisupport.application.AbstractUIActionController;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.DefaultUIActionController;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.StorageItem;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Custom content handler for asset references, rendered by {@link AssetRefComponent}.
 */
public class AssetRefContentHandler extends AbstractCustomContentHandler {

    private static final Logger logger = MiscUtil.getLogger();

    /**
     * Prefs
     */
    public static final Key<Boolean> PROP_SHOW_ASSET_DESCRIPTION = Key.create("show-asset-description");
    /**
     * Keys of the PropertySet built by createProperties. Each is read from a preference element of
     * the same name, except PROP_SHOW_ASSET_DESCRIPTION, which is read from show-asset-info.
     */
    public static final Key<Boolean> PROP_SHOW_PREVIEW_PICTURE = Key.create("show-preview-picture");
    public static final Key<Boolean> PROP_SHOW_PREVIEW_CONTENT = Key.create("show-preview-content");
    public static final Key<Integer> PROP_PREVIEW_PICTURE_MAX_WIDTH = Key.create("preview-picture-max-width");
    public static final Key<Integer> PROP_PREVIEW_PICTURE_MAX_HEIGHT = Key.create("preview-picture-max-height");
    public static final Key<Integer> PROP_PREVIEW_CONTENT_MAX_WIDTH = Key.create("preview-content-max-width");
    public static final Key<Integer> PROP_PREVIEW_CONTENT_MAX_HEIGHT = Key.create("preview-content-max-height");

    /** Default settings */
    public static final int DFLT_PREVIEW_PICTURE_MAX_WIDTH = 200;
    /**
     * These are the fallbacks createProperties uses when a preference is absent. The picture width
     * and height also size the placeholder icon in createIcon: 200 wide and 200/4 = 50 high.
     */
    public static final int DFLT_PREVIEW_PICTURE_MAX_HEIGHT = 200;
    public static final int DFLT_PREVIEW_CONTENT_MAX_WIDTH = 400;
    public static final int DFLT_PREVIEW_CONTENT_MAX_HEIGHT = 800;

    /** Custom created element name */
    public static String OVERRIDE_CONTENT_ELEMENT_NAME = "cs:override";
    /** NameSpace prefix used for custom elements */
    public static String OVERRIDE_CONTENT_NAME_SPACE_PREFIX = "cs";
    /** NameSpace id used for custom elements */
    public static String OVERRIDE_CONTENT_NAME_SPACE_ID = "http://www.evtator.com/xml/3.0.0/xpath-functions";

    /**
     * Custom attribute for asset-ref tag. For editor control.
     */
    private static final String ATTR_CREATE_ASSET = "create-asset";

    /**
     * Icon for "edit"
     */
    public final Icon editIcon = AbstractApplication.getInstance().getIcon("edit-small");

    /**
     * Same icon name as editIcon, requested with the flag set to true for the bright variant.
     */
    public final Icon editIconBright = AbstractApplication.getInstance().getIcon("edit-small", true);

    private final String id;

    /**
     * Fixed by the factory method used. TAGS makes getContent return early and lets
     * createPropertiesPane offer a LinkPropertiesPane.
     */
    private final CustomContentHandler.Type type;
    /**
     * Only createTagsAssetRefHandler can set this; the component factory always passes false.
     */
    private final boolean useCustomComponentInStartTag;
    /**
     * May be null, in which case getTransformationName returns null.
     */
    private final TransformationDefs transformationDefs;
    /**
     * Optional, so every use below is guarded by a null check before updateLater is called.
     */
    private final ChildAssetRelUpdater childAssetRelUpdaterOpt;

    /**
     * Internal AssetSelection
     */
    private final AssetSelectionImpl assetSelection = new AssetSelectionImpl();
    /**
     * Internal AssetPlacementService
     */
    private final AssetPlacementService assetPlacementService = new AssetPlacementService();

    /**
     * Dummy window for this, used to register selection and AssetPlacementService.
     */
    private final AbstractWindow dummyWindow = new AbstractWindow("dummy") {
        {
            // Calls init from the instance initializer, so the selection and the service are
            // registered as soon as this window is built. That happens before uiActionController,
            // declared below, is created from it.
            init(null);
        }

        @Override
        protected void init(Map<String, Object> properties) {
            // Relies on assetSelection and assetPlacementService being declared above this field.
            // Fields initialize in textual order, so moving them below would register null here.
            getSelections().put(assetSelection);
            registerService(AssetPlacementService.class, assetPlacementService);
        }

        @Override
        protected WindowImpl createWindowComponent() {
            return new FrameImpl(this);
        }

        @Override
        protected boolean isInWindowList() {
            // Keeps this helper window out of the application's window list.
            return false;
        }

        @Override
        protected void dispose() {
            super.dispose();
        }
    };

    /**
     * Bound to the dummy window's app window, so the actions it drives see the selection and
     * service registered there. dispose() releases it.
     */
    private AbstractUIActionController uiActionController = new DefaultUIActionController(dummyWindow.getAppWindow());

    /** Support for background loading of content in content preview images */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Measures a cached preview by the size of its image so the LRU cache can apply its budget. A
     * null entry counts as 0.
     */
    private final ObjectSize<ContentInContentPreview> contentInContentPreviewSize = new ObjectSize<ContentInContentPreview>() {
        @Override
        public long size(ContentInContentPreview object) {
            if (object == null) return 0;
            return BufferedImageObjectSize.instance.size(object.image);
        }
    };
    /**
     * The budget is 30 * 1024 * 1024 = 31,457,280, as measured by contentInContentPreviewSize.
     */
    private final LRUCache<ContentInContentPreview> cicPreviewCache = new LRUCache<ContentInContentPreview>(
            "content-in-content preview cache", contentInContentPreviewSize, 30 * 1024 * 1024, null, true);
    /**
     * Pairs the single-thread executor with cicPreviewCache. It is public, so components reach it
     * directly to load content-in-content previews.
     */
    public final LoadQueue<CacheKey, ContentInContentPreview> cicLoadQueue = new LoadQueue<CacheKey, ContentInContentPreview>(
            executorService, cicPreviewCache);

    /**
     * Replaced, never mutated, by handleUserPreferencesChanged. getUserPreferences hands out the
     * current instance.
     */
    private PropertySet properties;

    /** Registered {@link AssetRefComponent}s for later {@link AssetRefComponent#handleUserPrefsChanged()} callback */
    private Set<AssetRefComponent> registeredComponents = MiscUtil.newHashSet();

    /**
     * Private, so instances come only from the two factory methods, which fix type. Preferences
     * are read once here and again whenever handleUserPreferencesChanged runs.
     */
    private AssetRefContentHandler(
            String id,
            CustomContentHandler.Type type,
            boolean useCustomComponentInStartTag,
            TransformationDefs transformationDefs,
            ChildAssetRelUpdater childAssetRelUpdaterOpt,
            ElementTreeNode prefsOpt) {
        this.id = id;
        this.type = type;
        this.useCustomComponentInStartTag = useCustomComponentInStartTag;
        this.transformationDefs = transformationDefs;
        this.childAssetRelUpdaterOpt = childAssetRelUpdaterOpt;
        this.properties = createProperties(prefsOpt);
    }

    /**
     * Component mode: the asset reference is shown as one embedded component, and
     * useCustomComponentInStartTag is always false.
     */
    public static AssetRefContentHandler createCustomComponentAssetRefHandler(
            String id,
            TransformationDefs transformationDefs,
            ChildAssetRelUpdater childAssetRelUpdaterOpt,
            ElementTreeNode prefsOpt) {
        return new AssetRefContentHandler(id, CustomContentHandler.Type.COMPONENT, false, transformationDefs, childAssetRelUpdaterOpt, prefsOpt);
    }

    /**
     * Tag mode: the element keeps its tags. When useCustomComponentInStartTag is false,
     * createPropertiesPane supplies a LinkPropertiesPane for editing.
     */
    public static AssetRefContentHandler createTagsAssetRefHandler(
            String id,
            boolean useCustomComponentInStartTag,
            TransformationDefs transformationDefs,
            ChildAssetRelUpdater childAssetRelUpdaterOpt,
            ElementTreeNode prefsOpt) {
        return new AssetRefContentHandler(id, CustomContentHandler.Type.TAGS, useCustomComponentInStartTag, transformationDefs, childAssetRelUpdaterOpt, prefsOpt);
    }

    public ChildAssetRelUpdater getChildAssetRelUpdaterOpt() {
        return childAssetRelUpdaterOpt;
    }

    public AbstractUIActionController getUIActionController() {
        return uiActionController;
    }

    public AssetSelectionImpl getAssetSelection() {
        return assetSelection;
    }

    public AssetPlacementService getAssetPlacementService() {
        return assetPlacementService;
    }

    public String getID() {
        return id;
    }

    public CustomContentHandler.Type getType() {
        return type;
    }

    public boolean useCustomComponentInStartTag() {
        return useCustomComponentInStartTag;
    }

    /**
     * Called for each asset-ref node when the editor builds its view. It may first start asset
     * creation, then wraps the node in a padded AssetRefComponent.
     */
    public JComponent createComponent(StructuredDocument document, StructureNode node, ElementTreeNode configItem,
            ElementContentNode content, boolean readOnly, int offset) {

        // A new component may mean a new child asset reference, so a relation refresh is scheduled
        // every time.
        if (childAssetRelUpdaterOpt != null) childAssetRelUpdaterOpt.updateLater(); // refresh child/parent asset relations

        // Only the value true, in any letter case, triggers creation. handleCreateNewAsset clears
        // the attribute, so a rebuilt component does not create the asset twice.
        if ("true".equalsIgnoreCase(node.getAttribute(ATTR_CREATE_ASSET))) {
            // Handle create-asset annotation.
            // E.g. while creating new asset with content editor, asset-ref element already exists in content with asset-ref=? attribute.
            // Now create the asset and replace asset-ref=? attribute with newly created asset's id
            handleCreateNewAsset(node, document, document.getTextComponent());
        }
        AssetRefComponent assetRefComponent = new AssetRefComponent(this, document, node, content, readOnly,
                document.getScaleOption().getValue(1f), configItem);
        // Pads the component by 2 pixels on the left and 3 on the right, with no vertical padding.
        Border border = BorderFactory.createEmptyBorder(0, 2, 0, 3);
        assetRefComponent.setBorder(border);
        return assetRefComponent;
    }

    /**
     * Returns a static icon instead of a live component. If the hide-content-in-content-preview
     * property is set, it returns a text label. Otherwise it loads the referenced asset's
     * thumbnail synchronously.
     */
    public Icon createIcon(StructuredDocument document, StructureNode node, ElementTreeNode configItem,
            ElementContentNode content, int offset) {
        if (document.properties.getBoolean(ContentInContentPreviewCreator.PROP_HIDE_CONTENT_IN_CONTENT_PREVIEW)) {
            CustomContentHandler.ChildAssetInfo cai = AssetRelSupport.getChildAssetInfo(document, node);
            StringBuilder sb = new StringBuilder();
            if (cai != null) {
                // Builds the label as id, then the transform key in brackets if present, then the
                // version. For example, id 42, key thumb and version 3 give "42 (thumb) v3". A
                // node with no reference gives an empty label.
                sb.append(cai.childAssetId);
                if (cai.transformKey != null) {
                    sb.append(" ("+cai.transformKey+")");
                }
                sb.append(" v"+cai.childAssetVersion);
            }
            return new TextIcon(sb.toString(), CSSwingUtilities.getMediumSystemFont(), Colors.getForeground(), Colors.getBackground(2), 1);
        }
        else {
            // The EDT case is only logged with a stack trace; the load still runs and blocks the
            // UI thread.
            if (SwingUtilities.isEventDispatchThread()) {
                logger.log(Level.WARNING, "createIcon: background action executed on EDT", new Throwable());
            }
            Image previewImage = getPreviewImageSync(document, node);
            if (previewImage != null) {
                return new PrintImageIcon(previewImage);
            }
            else {
                // Placeholder when there is no thumbnail. It paints nothing but reserves 200 x 50
                // pixels so the layout keeps a slot.
                return new Icon() {
                    @Override
                    public void paintIcon(Component c, Graphics g, int x, int y) {}
                    @Override
                    public int getIconWidth() {
                        return DFLT_PREVIEW_PICTURE_MAX_WIDTH;
                    }
                    @Override
                    public int getIconHeight() {
                        return DFLT_PREVIEW_PICTURE_MAX_HEIGHT/4;
                    }
                };
            }
        }
    }

    /**
     * A pane is offered only in tag mode without a start-tag component; in every other case the
     * result is null.
     */
    public JComponent createPropertiesPane(StructureEditor structureEditor, boolean readOnly) {
        if (Type.TAGS == type && !useCustomComponentInStartTag()) {
            return new LinkPropertiesPane(structureEditor.getStructuredDocument(), readOnly, this);
        }
        else {
            return null;
        }
    }

    @Override
    public void handleAssetsDetached(StructuredDocument document, StructureNode node, List<CustomContentHandler.ChildAssetInfo> detachedAssets) {
        // A node with no current reference is left alone.
        CustomContentHandler.ChildAssetInfo cai = AssetRelSupport.getChildAssetInfo(document, node);
        if (cai != null) {
            for (ChildAssetInfo cai2 : detachedAssets) {
                // Both id and version must match, so detaching another version of the same asset
                // does not touch this node.
                if (cai2.childAssetId == cai.childAssetId && cai2.childAssetVersion == cai.childAssetVersion) {
                    // For an xi:include element the whole node is removed. For any other element
                    // only its reference is cleared and the element stays.
                    if (node.getElementName().equals("xi:include")) {
                        // an xi:include element is removed as a whole
                        document.removeStructureNode(node, true);
                    }
                    else {
                        AssetRelSupport.setRefAssetId(document, node, null);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the component from the changed attributes, then schedules a relation refresh
     * because the referenced asset may have changed. Other component types are ignored.
     */
    public void handleNodeAttributesChanged(StructuredDocument document, StructureNode node, JComponent customComponent) {
        if (customComponent instanceof AssetRefComponent) {
            ((AssetRefComponent) customComponent).setup();
            if (childAssetRelUpdaterOpt != null) childAssetRelUpdaterOpt.updateLater(); // refresh child/parent asset relations
        }
    }

    public void handleNodeRemoved(StructuredDocument document, StructureNode node, JComponent customComponent) {
        // Removing a node can drop a child relation, so a refresh is scheduled; the component
        // itself is not touched here.
        if (childAssetRelUpdaterOpt != null) childAssetRelUpdaterOpt.updateLater(); // refresh child/parent asset relations
    }

    @Override
    public void dispose() {
        // Releases the action controller bound to the dummy window.
        getUIActionController().dispose();
    }

    /**
     * Handle create-asset annotation.
     * <p>
     * E.g. while creating new asset with content editor, asset-ref element already exists in content with asset-ref=? attribute.
     * Now create the asset and replace asset-ref=? attribute with newly created asset's id
     */
    private void handleCreateNewAsset(StructureNode structureNode, StructuredDocument document, Component parentComponent) {
        // Checks the flag again because this private method owns clearing it.
        if ("true".equalsIgnoreCase(structureNode.getAttribute(ATTR_CREATE_ASSET))) {
            // Cleared before the action starts, so another createComponent call for the same node
            // does not start a second creation.
            structureNode.setAttribute(ATTR_CREATE_ASSET, null);
            String name = "";

            // Resolves the window hosting parentComponent so CreateAssetAction reports to that app
            // window. The name passed to the action is empty.
            AppWindowBase window = WindowRegistry.resolve(SwingUtilities.getWindowAncestor(parentComponent));
            Action action = new CreateAssetAction(document, structureNode, name, WindowRegistry.resolveAppWindow(window.getWindowComponent()));
            ActionManager.execute(action);
        }
    }

    /**
     * @param cai obtained from {@link AssetRelSupport#getChildAssetInfo(StructuredDocument, StructureNode)}, may be null
     * @return the cache key for the referenced asset and version, or null
     */
    static AssetCacheKey assetCacheKey(CustomContentHandler.ChildAssetInfo cai) {
        // A null cai gives null, so callers can pass getChildAssetInfo's result straight in.
        if (cai == null) return null;
        // A version of 0 or below becomes 0: (42, -1) gives key (42, 0, 0), while (42, 3) gives
        // (42, 3, 0). The third argument is always 0.
        return cai.childAssetVersion > 0 ?
                new AssetCacheKey(cai.childAssetId, cai.childAssetVersion, 0) :
                new AssetCacheKey(cai.childAssetId, 0, 0);
    }

    /**
     * Internal, loads the preview image synchronously.
     */
    private Image getPreviewImageSync (StructuredDocument document, StructureNode node) {

        // cai, and so key, is null when the node references no asset; the load action then
        // receives a null key.
        CustomContentHandler.ChildAssetInfo cai = AssetRelSupport.getChildAssetInfo(document, node);
        AssetCacheKey key = AssetRefContentHandler.assetCacheKey(cai);

        LoadAssetsAction action = new LoadAssetsAction(ApplicationSession.getSession(), key);
        try {
            // Runs the load on the calling thread, which is why createIcon warns when it is called
            // on the EDT.
            action.startExecution();                            // synchronous
        } catch (Throwable t) {
            // Catches Throwable, so errors as well as exceptions give no preview instead of
            // propagating to the editor.
            logger.log(Level.SEVERE, "getPreviewImageSync", t);
            return null;
        }

        // A missing or empty result means there is nothing to preview. Only the first returned ref
        // is used.
        if ((action.getResultAssetRefs() == null) || (action.getResultAssetRefs().length == 0)) {
            return null;
        }

        AssetRef assetRef = action.getResultAssetRefs()[0];
        if (assetRef == null) return null;

        // A null storage means the asset has no thumbnail, and createIcon then falls back to its
        // placeholder.
        StorageItem previewStorage = AssetPermissionManager.getThumbnailStorage(assetRef.getAsset());
        if (previewStorage != null) {
            FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
            // Blocks until the file cache returns the image.
            return fileCache.getImageSync(previewStorage).image;
        }
        else {
            return null;
        }
    }

    //--------------------------------------------------------------------------------
    // Static classes/interfaces
    //--------------------------------------------------------------------------------

    /**
     * Asset Ref Component Interface
     */
    static interface AssetRefComponentInterface {

        /**
         * Handle asset detach.
         * Called after an asset was detached from this {@link AssetRefComponent}.
         */
        void handleAssetDetached();
    }

    /**
     * <b>ShowAssetAction</b>
     */
    static class ShowAssetAction extends AbstractAction {

        private final AssetRef assetRef;
        private final Component parentComponent;

        public ShowAssetAction(AssetRef assetRef, Component parentComponent) {
            super(ApplicationSession.getSession().getLocalizedString("user-messages-open-asset"));
            this.assetRef = assetRef;
            this.parentComponent = parentComponent;
            // Disabled when no asset is given, and actionPerformed checks for null again before
            // querying.
            setEnabled(assetRef != null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (this.assetRef != null) {
                // Opens a new query window filtered on this asset's id, with a caption built from
                // the asset's name.
                final XMLAssetQuery query = new XMLAssetQuery();
                query.addCondition("evtator:asset.id", this.assetRef.getId());
                query.setName(ApplicationSession.getSession().getLocalizedString(
                        "assetquery-searchcaption-name", this.assetRef.getAsset().getName()));
                AssetQueryWindow4.openNewQuery(query, WindowRegistry.resolve(SwingUtilities.getWindowAncestor(parentComponent)), false);
            }
        }
    }

    /**
     * <b>OpenAssetInContentEditorAction</b>
     * <p>
     * Checks the asset out, read-only or for editing, and opens it in the content editor.
     */
    static class OpenAssetInContentEditorAction extends AbstractAction {

        private final AssetRef assetRef;
        private final Component parentComponent;
        private final boolean readOnly;

        public OpenAssetInContentEditorAction(AssetRef assetRef, Component parentComponent, boolean readOnly) {
            // The label key depends on the mode, so read-only and editable entries show different
            // text.
            super(ApplicationSession.getSession().getLocalizedString(getTitleKey(readOnly)));
            this.assetRef = assetRef;
            this.parentComponent = parentComponent;
            this.readOnly = readOnly;
            // Set once at construction and rechecked in actionPerformed, since the asset or
            // permissions may change in between.
            setEnabled(checkEnabled());
        }

        private static String getTitleKey(boolean readOnly) {
            return (readOnly) ?
                    "content-editor-open-asset-readonly" :
                    "content-editor-open-asset";
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!checkEnabled()) return;

            ApplicationSession appSession = ApplicationSession.getSession();

            AppWindowBase window = WindowRegistry.resolve(SwingUtilities.getWindowAncestor(parentComponent));
            AssetRef assets[] = new AssetRef[]{ assetRef };
            Action action;
            // The two modes differ only in the checkout action created; both are handed to the
            // content editor application.
            if (readOnly) {
                action = CheckoutReadonlyAction.createInstance(appSession, assets, false, ContentEditorAssetApplication.getInstance());
            }
            else {
                action = CheckoutAction.createInstance(appSession, assets, false, ContentEditorAssetApplication.getInstance());
            }
            // Progress is shown in a dialog owned by the hosting window, and the window's default
            // state listener follows the action.
            Progress progressListener = new DefaultProgressDialog(appSession, window.getWindowComponent(), action.getDescription(),
                    null);
            ActionManager.execute(action, progressListener, window.getDefaultActionStateListener());
        }

        private boolean checkEnabled() {
            // Needs an asset, one the content editor can handle, and the app_contenteditor_all
            // permission. The && short-circuits, so a null assetRef never reaches getAsset.
            return (assetRef != null)
                    && ContentEditorAssetApplication.canHandleAsset(assetRef.getAsset())
                    && PermissionManager.getPermission(ApplicationSession.getSession(), "app_contenteditor_all");
        }
    }

    /**
     * DetachAssetAction
     */
    static class DetachAssetAction extends AbstractAction {

        private final StructuredDocument document;
        private final StructureNode node;
        // Notified after the asset was detached.
        private final AssetRefComponentInterface assetRefComponent;

        public DetachAssetAction(StructuredDocument document, StructureNode node,
                AssetRefComponentInterface assetRefComponent) {
            super(ApplicationSession.getSession().getLocalizedString("detach"));
            this.document = document;
            this.node = node;
            this.assetRefComponent = assetRefComponent;
            // Enabled only while the node references an asset.
            setEnabled(node != null && AssetRelSupport.getChildAssetInfo(document, node) != null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Checks again at run time, since the reference may have been cleared after the action
            // was built.
            CustomContentHandler.ChildAssetInfo cai = AssetRelSupport.getChildAssetInfo(document, node);
            if (cai != null) {
                AssetRelSupport.setRefAssetId(document, node, null);
                // The callback runs only after the reference attribute has been cleared.
                assetRefComponent.handleAssetDetached();
            }
        }
    }

    /**
     * Special ImageIcon implementation that also implements the BaseLineIcon interface,
     * so the baseline text alignment works correctly.
     */
    private class PrintImageIcon extends ImageIcon implements BaselineIcon {
        public PrintImageIcon(Image image) {
            super(image);
        }

        @Override
        public float getBaseLineOffset() {
            // Returns the full icon height as the baseline offset; for a 150-pixel-high thumbnail
            // the offset is 150.
            return getIconHeight();
        }
    }

    /**
     * Overlay icons
     */
    private final Icon checkedOutUserIcon = ApplicationSession.getSession().getIcon("open-self-overlay");
    /**
     * Both overlay icons are fetched once per handler and reused by getAssetIcon.
     */
    private final Icon checkedOutOtherIcon = ApplicationSession.getSession().getIcon("open-other-overlay");

    /**
     * Returns the asset icon, with an overlay for checked out assets.
     */
    public Icon getAssetIcon(AssetRef assetRef, boolean useBrightIcon) {

        Icon icon = ApplicationSession.getSession().getAssetIcon(assetRef.getAsset(), useBrightIcon);
        // A positive value is the id of the user holding the checkout; 0 or below means the asset
        // is not checked out.
        int checkedOutBy = assetRef.getAsset().getCheckedOutBy();
        if (checkedOutBy > 0) {
            // use asset icon with an overlay for checked out assets
            AssetIcon overlayIcon = new AssetIcon(icon);
            // Checkouts by the current user and by other users get different overlays in the same
            // corner.
            if (checkedOutBy == ApplicationSession.getSession().getUserID()) {
                overlayIcon.addOverlayIcon(checkedOutUserIcon, AssetIcon.OverlayPosition.BOTTOM_LEFT);
            }
            else {
                overlayIcon.addOverlayIcon(checkedOutOtherIcon, AssetIcon.OverlayPosition.BOTTOM_LEFT);
            }
            icon = overlayIcon;
        }
        return icon;
    }

    /**
     * Returns the name of the transformation's resource asset. It returns null when the ref has no
     * transform key, no definitions were supplied, or the key is unknown. cai itself must not be
     * null.
     */
    public String getTransformationName(CustomContentHandler.ChildAssetInfo cai) {
        if (cai.transformKey != null && transformationDefs != null) {
            TransformationDef transformationDef = transformationDefs.get(cai.transformKey);
            if (transformationDef != null) {
                return transformationDef.resourceAsset.getName();
            }
        }
        return null;
    }

    /**
     * Notifies registered components only when the rebuilt set differs from the current one, so
     * unchanged preferences cause no refresh.
     */
    public void handleUserPreferencesChanged(ElementTreeNode prefsNd) {
        logger.info("User prefs changed");
        PropertySet newProperties = createProperties(prefsNd);
        if (!newProperties.equals(properties)) {
            this.properties = newProperties;
            for (AssetRefComponent c : registeredComponents) {
                c.handleUserPrefsChanged();
            }
        }
    }

    public void unregisterComponent ( AssetRefComponent c ) {
        registeredComponents.remove(c);
    }

    /**
     * Components add themselves here to receive handleUserPrefsChanged. The set ignores
     * duplicates, so repeated calls are harmless.
     */
    public void ensureComponentRegistered (AssetRefComponent c) {
        registeredComponents.add(c);
    }

    /**
     * Returns the live set rather than a copy, so changes made by a caller affect later
     * notifications.
     */
    public Set<AssetRefComponent> getRegisteredComponents() {
        return registeredComponents;
    }

    /**
     * Each entry falls back to a default when missing. The three show flags default to true,
     * picture sizes to 200 x 200 and content sizes to 400 x 800.
     */
    private PropertySet createProperties(ElementTreeNode prefsOpt) {
        PropertySet result = new PropertySet();
        // The preference element is named show-asset-info, while the key it fills is
        // show-asset-description.
        result.put(PROP_SHOW_ASSET_DESCRIPTION, ElementTreeUtil.getBoolean(prefsOpt, "show-asset-info", true));
        // Picture
        result.put(PROP_SHOW_PREVIEW_PICTURE, ElementTreeUtil.getBoolean(prefsOpt, "show-preview-picture", true));
        result.put(PROP_PREVIEW_PICTURE_MAX_WIDTH, ElementTreeUtil.getInt(prefsOpt, "preview-picture-max-width",
                DFLT_PREVIEW_PICTURE_MAX_WIDTH));
        result.put(PROP_PREVIEW_PICTURE_MAX_HEIGHT, ElementTreeUtil.getInt(prefsOpt, "preview-picture-max-height",
                DFLT_PREVIEW_PICTURE_MAX_HEIGHT));
        // Content
        result.put(PROP_SHOW_PREVIEW_CONTENT, ElementTreeUtil.getBoolean(prefsOpt, "show-preview-content", true));
        result.put(PROP_PREVIEW_CONTENT_MAX_WIDTH, ElementTreeUtil.getInt(prefsOpt, "preview-content-max-width",
                DFLT_PREVIEW_CONTENT_MAX_WIDTH));
        result.put(PROP_PREVIEW_CONTENT_MAX_HEIGHT, ElementTreeUtil.getInt(prefsOpt, "preview-content-max-height",
                DFLT_PREVIEW_CONTENT_MAX_HEIGHT));
        return result;
    }

    public PropertySet getUserPreferences() {
        return properties;
    }

    /**
     * Builds the stored content for the node. In component mode it also appends the children of
     * the component's own content.
     */
    @Override
    public ElementContentNode getContent(StructuredDocument document, StructureNode node,
            int rangeStart, int rangeEnd, JComponent component, Icon icon) {

        ElementContentNode content = super.getContent(document, node, rangeStart, rangeEnd, component, icon);

        // Tag mode keeps its content in the document's tags, so nothing from the component is
        // added.
        if (getType() == Type.TAGS) return content; // no custom content to be stored

        // In component mode the component is always an AssetRefComponent, since createComponent
        // builds only that type.
        AssetRefComponent assetRefComponent = (AssetRefComponent) component;
        for (ElementContentNode child : assetRefComponent.getContent().getChildren()) {
            // Each child of the component's content goes through copyTree before it is appended to
            // the returned node.
            content.appendChild(child.copyTree());
        }
        return content;
    }
}
