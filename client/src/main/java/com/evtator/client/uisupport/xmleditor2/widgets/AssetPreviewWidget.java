/*
 * Shows a read-only preview of one asset inside an XML-configured editor, choosing between page
 * images, a text preview loaded in the background, and an icon. The asset id comes from the
 * widget's bound model value or, without a binding, from the first content XML element, which may
 * name a whole asset or one of its elements. updateContent loads the asset reference from the
 * client cache and, when showInfo is on, sets label, tooltip and icon on the views. It then
 * fetches preview storages and lets setView swap exactly one view component into the container.
 * When the editor is headless no components are created and the UI methods return at once.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.preview.AbstractViewComponent;
import com.evtator.client.uisupport.preview.IconViewComponent;
import com.evtator.client.uisupport.preview.ImageViewComponent;
import com.evtator.client.uisupport.preview.PreviewView;
import com.evtator.client.uisupport.preview.TextViewComponent;
import com.evtator.client.uisupport.xmleditor2.Insets;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.expr.Expr;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * An XMLWidget that shows a preview of an asset: its page images, a text preview or its icon.
 **/
@SuppressWarnings("serial")
public class AssetPreviewWidget extends XMLWidget {

    /**
     * Session taken from the running UI application at construction; used for the view components,
     * asset icons and the background text-loading action.
     */
    private ApplicationSession appSession;
    /**
     * Same panel as the inherited component field; once createComponents has run it holds exactly
     * one of the three views at a time.
     */
    protected ViewComponentContainer viewContainer;
    private ImageViewComponent imageViewComponent;
    private TextViewComponent textViewComponent;
    private IconViewComponent iconViewComponent;
    /**
     * Read from the "scale" attribute, -1.0 when absent, and handed to the image view each time
     * page previews are built.
     */
    private double scaleFactor;

    /**
     * Storage key, "thumbnail" by default, used to pick preview storages for whole assets and for
     * single elements.
     */
    private String storageKey;
    /**
     * Last view placed in the container; setView compares against it so that a repeated request
     * does not rebuild the panel.
     */
    private PreviewView currentView;

    // current asset ref of this asset widget
    protected AssetRef assetRef;

    /** if true, name, tooltip and icon of the asset are shown */
    private boolean showInfo;

    /**
     * Resolved on the first tooltip and non-null from then on, so the expression lookup runs only
     * once even when no expression exists.
     */
    private String toolTipKey;
    /**
     * Stays null when the key names no expression, in which case tooltips fall back to the asset's
     * display name.
     */
    private XMLEditorExprEvaluator.ExprWrapper toolTipExpr;

    /**
     * Constructor used by XMLEditor to create the UI from XML config
     * @param widgetXml config from ui file
     * @param xmlEditor surrounding this widget
     * @param dialogPart surrounding this widget
     * @param model of the editor
     */
    public AssetPreviewWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        // Fixed widget name; subclasses can pass their own name through the protected constructor.
        this("assetpreview", widgetXml, xmlEditor, dialogPart, model);
    }

    protected AssetPreviewWidget(String name, AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super(name, widgetXml, xmlEditor, dialogPart, model, false);
        this.appSession = AbstractUIApplication.getInstance().getApplicationSession();
    }

    /**
     * Whether or not to show basic information about the asset
     * @param showInfo if true show info
     */
    public void setShowInfo(boolean showInfo) {
        this.showInfo = showInfo;
    }

    @Override
    protected LabelAlign getDefaultLabelAlign() {
        return LabelAlign.LEFT_TOP;
    }

    /**
     * Panel that passes its enabled state on to the single view it currently holds.
     */
    protected class ViewComponentContainer extends TransparentPanel {

        protected ViewComponentContainer() {
            super(new BorderLayout());
        }

        @Override
        public void setEnabled(boolean enabled) {
            // getComponent(0) below assumes a child is present, which setView ensures after
            // createComponents.
            super.setEnabled(enabled);
            // set enabling for sub component
            getComponent(0).setEnabled(enabled);
            revalidate();
            repaint();
        }

    }

    /**
     * Hook for subclasses to supply their own container; called once from createComponents.
     */
    protected ViewComponentContainer createViewComponentContainer() {
        return new ViewComponentContainer();
    }

    /**
     * Creates and initializes all UI sub components
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void createComponents() {
        // Headless editors get no components, so viewContainer and the views stay null; the other
        // UI methods guard on the same check.
        if (xmlEditor.isHeadless()) {
            return;
        }

        component = viewContainer = createViewComponentContainer();

        // ... create the different views
        imageViewComponent = new ImageViewComponent(appSession, false);
        textViewComponent = new TextViewComponent(appSession);
        iconViewComponent = new IconViewComponent(appSession);
        // configureViewComponent does nothing here; subclasses override it to adjust each view
        // before it is shown.
        configureViewComponent(imageViewComponent);
        configureViewComponent(iconViewComponent);
        configureViewComponent(textViewComponent);

        // apply style (incl. background)
        applyColorStyles(component);

        // set padding
        if (isPaddingSet()) {
            // Padding goes to the image view only; when padding attributes exist but style.padding
            // is null, zero insets are passed.
            Insets padding = style.padding != null ? style.padding : new Insets(0,0,0,0);
            if (!padding.isEmpty()) {
                style.padding = new Insets(0,0,0,0); // reset style padding to avoid double handling
            }
            imageViewComponent.setPadding(padding);
        }
        applyBorderStyles(component);

        // Read space between pages from xml attribute page-row-gap, default is 20
        int pageRowGap = widgetXml.getAttrInt("page-row-gap", 20); 
        imageViewComponent.setPageRowGap(pageRowGap);

        // Initial show empty preview
        imageViewComponent.createEmptyPreviewPanel();
        // Showing the image view here also sets currentView, so later requests for the image view
        // leave the container as it is and rely on the image component rebuilding its own content.
        setView(PreviewView.IMAGE);
        // Scale and storage key are read after the first view is set, since they are needed only
        // once content arrives.
        scaleFactor = widgetXml.getAttrDouble("scale", -1.0);
        storageKey = widgetXml.getAttr("storagekey", "thumbnail");
    }

    protected void configureViewComponent(AbstractViewComponent viewComponent) {
    }

    /**
     * True if any of the five padding attributes appears in the XML, whatever its value.
     */
    private boolean isPaddingSet() {
        return widgetXml.getAttrObject("padding") != null
                || widgetXml.getAttrObject("padding-left") != null
                || widgetXml.getAttrObject("padding-right") != null
                || widgetXml.getAttrObject("padding-top") != null
                || widgetXml.getAttrObject("padding-bottom") != null;
    }

    /**
     * Renders the current preview view completely on changing asset or version
     */
    @Override
    protected void updateContent(boolean force) {
        if (xmlEditor.isHeadless()) {
            return;
        }

        // These defaults mean no asset and whole-asset mode: an id of -1 leads to the empty
        // preview, an index of -1 selects loadPreview, and version 0 asks for the cache key
        // without an explicit version.
        long assetId = -1L;
        int version = 0;
        int elementIndex = -1;
        AssetTyping.AssetRelType type = null;

        boolean isDeletedElement = false;
        // A bound source wins over content XML; through a binding only the id and the deleted flag
        // are known, so version stays 0 and the whole asset is previewed.
        if (model.hasSource()) {
            // data binding
            Value value = model.getSourceValue();
            isDeletedElement = value.isDeletedObject();
            assetId = value.toLong(-1L);
        } else {
            AXml[] contentXmls = xmlEditor.getContentXml();
            if (contentXmls != null && contentXmls.length > 0) {
                AXml rootElement = contentXmls[0];
                isDeletedElement = DXml.isDeleted(rootElement);
                // Example: an asset element with id="42" and currversion="3" loads version 3 of
                // asset 42, while an asset_element with asset_id="42" and idx="1" previews element
                // 1 of asset 42 under the relation type from its key attribute; any other node
                // name leaves the id at -1.
                if ("asset".equals(rootElement.getNodeName())) {
                    assetId = rootElement.getAttrLong("id", -1L);
                    version = rootElement.getAttrInt("currversion", 0);
                } else if ("asset_element".equals(rootElement.getNodeName())) {
                    assetId = rootElement.getAttrLong("asset_id", -1L);
                    elementIndex = rootElement.getAttrInt("idx", -1);
                    type = AssetTyping.AssetRelType.dbValueOf(rootElement.getAttr("key"));
                }
            }
        }

        // check if we need to show preview
        try {
            if (assetId != -1L) {
                assetRef = loadAsset(assetId, version);
                if (showInfo) {
                    if (isDeletedElement) {
                        // Deleted items still get a preview loaded, but no label, tooltip or icon.
                        imageViewComponent.setInfo(null, null, null);
                        iconViewComponent.setInfo(null, null, null);
                        textViewComponent.setInfo(null, null, null);
                    } else {
                        String toolTip = buildToolTip();
                        Icon icon = appSession.getAssetIcon(assetRef.getAsset());
                        String label = assetRef.getName();
                        imageViewComponent.setInfo(label, toolTip, icon);
                        // The icon view gets label and tooltip but no separate icon.
                        iconViewComponent.setInfo(label, toolTip, null);
                        textViewComponent.setInfo(label, toolTip, icon);
                    }
                }
                // loadAsset returns null on failure, which falls through to the empty preview
                // below.
                if (assetRef != null) {
                    if (elementIndex != -1) {
                        loadPreviewForElement(assetRef, elementIndex, type);
                    } else {
                        loadPreview(assetRef);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception while loading is only logged; the code below then resets the widget to
            // the empty image preview.
            logger.log(Level.WARNING, "Error loading preview for: assetId="+assetId+", elementIndex="+elementIndex+", type="+type, e);
        }
        // nothing has been loaded
        imageViewComponent.createEmptyPreviewPanel();
        if (showInfo) {
            imageViewComponent.setInfo(null, null, null);
        }
        setView(PreviewView.IMAGE);
    }

    /**
     * Returns the tooltip for the current assetRef: the result of the configured expression,
     * evaluated with the asset's XML as the default slot, or the display name when no expression
     * was found.
     */
    private String buildToolTip() {
        if (assetRef == null) {
            return null;
        }
        if (toolTipKey == null) {
            toolTipKey = widgetXml.getAttr("tooltip-key", "assetref-tooltip");

            // Try to resolve the tooltip expression from its key
            Expr expr = xmlEditor.getExpression(toolTipKey);
            if (expr != null) {
                toolTipExpr = new XMLEditorExprEvaluator.ExprWrapper(expr, expr.getText());
            }
        }
        if (toolTipExpr == null) {
            return assetRef.getDisplayName();
        }
        // set slot to asset ref to evaluate tooltip on
        AXml[] prevDefaultSlot = xmlEditor.putSlot("", new AXml[] { assetRef.xml() });

        // evaluate tooltip
        Object res = toolTipExpr.eval();

        // reset slot
        xmlEditor.putSlot("", prevDefaultSlot);
        // The previous default slot has already been put back here, so other expressions evaluate
        // against the slot they saw before.
        return res != null ? res.toString() : null;
    }


    /**
     * Loads the asset synchronously from the client cache; any Throwable is logged and turned into
     * null.
     */
    private AssetRef loadAsset(long id, int version) {
        try {
            // Versions of 0 or below use the three-argument key with 0 in the middle, e.g. version
            // 0 gives AssetCacheKey(id, 0, 0), while version 3 gives AssetCacheKey(id, 3).
            AssetCacheKey key = version <= 0 ? new AssetCacheKey(id, 0, version) : new AssetCacheKey(id, version);
            return ClientAssetCache.getInstance().getSync(key);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load assets", t);
            return null;
        }
    }


    /**
     * Falls back from page images to a text preview to the asset icon, in that order.
     */
    private void loadPreview(AssetRef assetRef) throws Exception {
        StorageItem[] storages = AssetPermissionManager.getPreviewStoragesOfAllPages(assetRef.getAsset(), storageKey);
        List<StorageItem> storageList = new ArrayList<StorageItem>();
        for (StorageItem storage : storages) {
            // Pages are taken up to the first null entry; e.g. storages [a, b, null, d] yield
            // previews for a and b only.
            if (storage == null) {
                break;
            }
            storageList.add(storage);
        }
        if (storageList.size() > 0) {
            imageViewComponent.createPagePreviewsPanel(storageList, assetRef);
            imageViewComponent.setUIActionScaleFactor(scaleFactor);
            setView(PreviewView.IMAGE);
        } else if (textViewComponent.mayHaveTextPreview(assetRef)) {
            setView(PreviewView.TEXT);
            LoadTextPreviewAsync loadTPAsync = new LoadTextPreviewAsync(appSession, assetRef);
            ActionManager.execute(loadTPAsync);
        } else {
            // no preview -> show icon view
            iconViewComponent.setIcon(assetRef);
            setView(PreviewView.ICON);
        }
    }

    // ----------------------------------------------------------------------------------------

    private void loadPreviewForElement(AssetRef assetRef, int elementIndex, AssetTyping.AssetRelType elementType) throws Exception {
        // get element
        AssetElement element = assetRef.getAsset().struct().getAssetElementByIndex(elementType, elementIndex);
        // For TARGET elements the preview comes from the element returned by getActualElement, not
        // from the one found by index.
        if (element != null && elementType == AssetTyping.AssetRelType.TARGET) {
            element = element.struct().getActualElement();
        }
        // When no element is found, the text view is shown and nothing is loaded into it.
        if (element == null) {
            setView(PreviewView.TEXT);
            return;
        }

        // get the preview storage of the element
        StorageItem storage = AssetPermissionManager.getPreviewStorage(element, storageKey);
        if (storage != null) {
            // A single element gives a preview list with one page.
            imageViewComponent.createPagePreviewsPanel(Collections.singletonList(storage), assetRef);
            imageViewComponent.setUIActionScaleFactor(scaleFactor);
            setView(PreviewView.IMAGE);
        } else if (textViewComponent.mayHaveTextPreview(assetRef)) {
            setView(PreviewView.TEXT);
            LoadTextPreviewAsync loadTPAsync = new LoadTextPreviewAsync(appSession, assetRef);
            ActionManager.execute(loadTPAsync);
        } else {
            // no preview -> show icon view
            iconViewComponent.setIcon(assetRef);
            setView(PreviewView.ICON);
        }
    }
    
    /**
     * Swaps the container's single child to the requested view and lays it out again.
     */
    public void setView(final PreviewView view) {
        if (xmlEditor.isHeadless()) {
            return;
        }

        if (currentView == view) {
            return;
        }
        // removeAll before add keeps the container at one child, which
        // ViewComponentContainer.setEnabled relies on.
        viewContainer.removeAll();
        try {
            switch (view) {
            case IMAGE:
                viewContainer.add(imageViewComponent, BorderLayout.CENTER);
                break;
            case ICON:
                viewContainer.add(iconViewComponent, BorderLayout.CENTER);
                break;
            case TEXT:
                viewContainer.add(textViewComponent, BorderLayout.CENTER);
                break;
            }

            currentView = view;
            // revalidate & repaint after adding, on the EDT
            if (!SwingUtilities.isEventDispatchThread()) {
                // Off the event thread, invokeAndWait blocks the caller until layout and repaint
                // have run on the EDT; its checked exceptions land in the catch below.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        viewContainer.revalidate();
                        viewContainer.validate();
                        viewContainer.repaint();
                    }
                });
            } else {
                viewContainer.revalidate();
                viewContainer.validate();
                viewContainer.repaint();
            }
        } catch (Exception e) {
            // Failures are shown to the user in an exception dialog and not rethrown.
            DetailedException detEx = new DetailedException("Error", "Error painting preview panel.", e);
            ExceptionDialog.showDialog(null, detEx, null, logger);
        }
    }

    // ================================================================================================================
    // inner classes

    /**
     * A action that starts loading the text preview of a given assetRef
     */
    private final class LoadTextPreviewAsync extends Action {

        AssetRef assetRef;

        public LoadTextPreviewAsync(ApplicationSession appSession, AssetRef assetRef) {
            super(appSession);
            this.assetRef = assetRef;
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            // Runs when ActionManager executes the action; the text view fetches the text from the
            // server and shows it itself.
            textViewComponent.loadTextPreviewFromServer(assetRef);
        }

    }

    // WIDGET MODEL SUPPORT --------------------------------------------------------------

    /**
     * Updates the enabled state of the UI component according to whether value is a deleted object.
     */
    @Override
    protected void renderWidgetState(Value value, boolean checkEnabledStates) {
        if (xmlEditor.isHeadless()) {
            return;
        }
        if (checkEnabledStates) {
            // Deleted objects disable the preview; the container is only touched when the state
            // actually changes, which avoids needless relayout and repaint.
            boolean enabled = !value.isDeletedObject();
            if (enabled != viewContainer.isEnabled()) {
                viewContainer.setEnabled(!value.isDeletedObject());
            }
        }
    }

}
