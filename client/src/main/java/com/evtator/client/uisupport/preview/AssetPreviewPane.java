/*
 * Previews the selected assets, asset elements or template assets by switching a CardLayout
 * between image, text, icon and no-preview cards. selectionChanged only stores the selection in an
 * Updater. The Updater shows it once no new selection has arrived for 150 ms, and a hash
 * comparison with the last shown selection skips an unchanged one. The card is chosen by asking
 * the image view first, then the text view, then the icon view, which is used only for a single
 * asset or element. In comparison mode the single selected item's XML is also pushed into an
 * XMLEditor supplied from outside, and every container in that editor gets the switch-mode mouse
 * listener.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AssetElementSelection;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.template.TemplateAssetSelection;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ContextFilter;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple component for a preview of an asset
 */
public class AssetPreviewPane extends TransparentPanel {

    /**
     * if true, the icon preview centers its content.
     */
    private final boolean doCenterContent;

    /**
     * The views that selectionChanged2 asks in order. Image and text get every new selection; the
     * icon view gets only a single asset or element.
     */
    protected AssetImagePreviewComponent imagePreviewComponent;
    protected AssetTextPreviewComponent textPreviewComponent;
    protected AssetIconPreviewComponent assetIconPreviewComponent;
    /** all of the preview components */
    protected Map<PreviewView, AssetPreviewComponent.AssetPreview> components = new HashMap<>();
    /**
     * The visible card. canClose, componentResized and setComponentEnabled are forwarded only to
     * it.
     */
    protected AssetPreviewComponent.AssetPreview currentComponent;

    private NoPreviewComponent noPreviewComponent;
    /**
     * When true, selectionChanged2 also copies a single selected item into xmlEditor.
     */
    private boolean modeComparision = false;
    /**
     * Supplied through setXmlEditor; the pane never builds one, but destroys it in dispose.
     */
    protected XMLEditor xmlEditor;
    /**
     * Attached to every container inside xmlEditor each time content is pushed to it.
     */
    private MouseAdapter switchModeMouseListener;

    public AssetPreviewPane(boolean centerContent) {
        // Each view becomes a card keyed by its PreviewView string, so showComponent can switch
        // between them by name.
        super(new CardLayout());
        this.doCenterContent = centerContent;
    }

    public void init(ComponentContext context) throws Exception {
        imagePreviewComponent = new AssetImagePreviewComponent();
        // The sub-previews get a context whose registerService and registerSelection do nothing.
        // They therefore neither register listeners nor publish selections; the pane feeds them
        // through selectionChanged instead.
        ContextFilter contextFilter = new ContextFilter(context) {
            @Override
            public <T extends AppService> void registerService(Class<T> serviceIntf, T service) {
            }

            @Override
            public void registerSelection(Selection selection) {
            }
        };
        imagePreviewComponent.init(contextFilter);
        textPreviewComponent = new AssetTextPreviewComponent();
        textPreviewComponent.init(contextFilter);
        assetIconPreviewComponent = new AssetIconPreviewComponent(doCenterContent);
        assetIconPreviewComponent.init(contextFilter);
        noPreviewComponent = new NoPreviewComponent();
        noPreviewComponent.init(contextFilter);
        // Set before the cards are added, so currentComponent is not null even before
        // showComponent runs.
        currentComponent = textPreviewComponent;

        addComponent(imagePreviewComponent);
        addComponent(textPreviewComponent);
        addComponent(assetIconPreviewComponent);
        addComponent(noPreviewComponent);
        showComponent(PreviewView.TEXT);
    }

    /**
     * Called when the hosting component goes from visible to hidden. It drops the image and icon
     * caches and forgets the last shown selection, so the next selection is shown again even if it
     * matches the old one.
     */
    public void onHidden() {
        if (imagePreviewComponent != null) {
            imagePreviewComponent.clearCache();
        }
        if (assetIconPreviewComponent != null) {
            assetIconPreviewComponent.clearCache();
        }
        currentSelectionClass = null;
        currentSelectionHash = 0;
    }

    private void addComponent(AssetPreviewComponent.AssetPreview component) {
        PreviewView view = component.getView();
        components.put(view, component);
        // The card name is view.toString(), the same string showComponent passes to
        // CardLayout.show.
        add(component.getComponent(), view.toString());
    }

    protected void showComponent(PreviewView view) {
        AssetPreviewComponent.AssetPreview component = components.get(view);
        assert component != null;
        currentComponent = component;
        CardLayout cardLayout = (CardLayout) getLayout();
        cardLayout.show(this, view.toString());
        repaint();
    }

    /**
     * Empties every view, falls back to the text card and forgets the last selection hash, so the
     * same selection is drawn again next time.
     */
    public void clear() {
        for (AssetPreviewComponent.AssetPreview components : this.components.values()) {
            components.clear();
        }
        showComponent(PreviewView.TEXT);
        currentSelectionClass = null;
        currentSelectionHash = 0;
    }

    /**
     * sets the scale factor for a currently displayed image
     *
     * @param scaleFactor the scale factor
     */
    public final void setScaleFactor(double scaleFactor) {
        imagePreviewComponent.setScaleFactor(scaleFactor);
    }

    /**
     * Only asset, asset-element and template-asset selections are handled; any other selection is
     * ignored. Nothing is shown here; the views change later, when the updater runs.
     */
    public void selectionChanged(Selection selection) {
        if (selection.getSelectionClass() == AssetElementSelection.class ||
                selection.getSelectionClass() == AssetSelection.class ||
                selection.getSelectionClass() == TemplateAssetSelection.class) {
            if (selection.getSelectionClass() == AssetElementSelection.class) {
                // A multi-element selection is cleaned up first and stored only if exactly one
                // element remains. Otherwise the updater keeps its previous selection but is still
                // scheduled.
                if (selection.size() > 1) {
                    ((AssetElementSelection) selection).cleanup();
                }
                // AssetElement single selection
                if (selection.size() == 1) {
                    updateSelection((AssetElementSelection) selection, null, null);
                }
            } else if (selection.getSelectionClass() == AssetSelection.class) {
                updateSelection(null, (AssetSelection) selection, null);

            } else if (selection.getSelectionClass() == TemplateAssetSelection.class) {
                updateSelection(null, null, (TemplateAssetSelection) selection);

            } else {
                updateSelection(null, null, null);
            }
            updater.schedule();
        }
    }

    /**
     * All three fields are overwritten together, and each call here passes at most one non-null
     * selection, so run picks that one.
     */
    private void updateSelection(AssetElementSelection aes, AssetSelection as, TemplateAssetSelection tas) {
        updater.elementSelection = aes;
        updater.assetSelection = as;
        updater.templateAssetSelection = tas;
    }

    /**
     * Returns the pending selection: a single asset element selection, an asset selection
     * or a template asset selection, null if there is none.
     *
     * @return Selection the currently selected Selection or null.
     */
    public Selection getSelection() {
        // Uses the same priority as Updater.run: single element, then asset selection, then
        // template selection. This is the pending selection, which may not be shown yet.
        if (updater.elementSelection != null && updater.elementSelection.size() == 1) {
            return updater.elementSelection;
        } else if (updater.assetSelection != null) {
            return updater.assetSelection;
        } else if (updater.templateAssetSelection != null) {
            return updater.templateAssetSelection;
        } else {
            return null;
        }
    }

    //-----------
    // Updater
    //-----------

    private final Updater updater = new Updater();

    /**
     * Debounces selection updates. schedule records the time and queues at most one run, and run
     * keeps requeueing itself until 150 ms have passed since the last schedule. Example: schedules
     * at 0 and 120; the run at about 200 sees 80 ms and requeues, and the run at about 350 sees
     * 230 ms and proceeds.
     */
    private final class Updater implements Runnable {
        AssetSelection assetSelection;
        AssetElementSelection elementSelection;
        TemplateAssetSelection templateAssetSelection;

        /**
         * True from the first schedule until run proceeds, so a burst of selections queues only
         * one pending run.
         */
        private boolean isScheduled;
        private long accessTimestamp;

        void schedule() {
            accessTimestamp = System.currentTimeMillis();
            if (!isScheduled) {
                isScheduled = true;
                UIUtilities.invokeNoWait(this, 200);
            }
        }

        @Override
        public void run() {
            if (System.currentTimeMillis() - accessTimestamp < 150) {
                UIUtilities.invokeNoWait(this, 150); // reschedule until the selection has been stable for 150 ms
                return;
            }

            // Cleared before showing, so the next schedule queues a fresh run.
            isScheduled = false;
            // AssetElement single selection
            if ((elementSelection != null) && (elementSelection.size() == 1)) {
                selectionChanged2(elementSelection);
            } else if (assetSelection != null) {
                selectionChanged2(assetSelection);
            } else if (templateAssetSelection != null) {
                selectionChanged2(templateAssetSelection);
            }
        }
    }

    /**
     * Class and hash of the last shown selection; clear and onHidden reset them.
     */
    private Class<?> currentSelectionClass;
    private long currentSelectionHash;

    /**
     * Looks first if a view has a preview for the current selection, and
     * shows this view
     * @param selection the current selection
     */
    private void selectionChanged2(Selection selection) {
        // look if the selection has changed
        long selectionHash = 0;
        // The hash is built from item ids and version numbers, not object references, so a new
        // selection object holding the same items counts as unchanged.
        if (selection.getSelectionClass() == AssetElementSelection.class) {
            selectionHash = hash((AssetElementSelection) selection);
        } else if (selection.getSelectionClass() == AssetSelection.class) {
            selectionHash = hash((AssetSelection) selection);
        } else if (selection.getSelectionClass() == TemplateAssetSelection.class) {
            selectionHash = hash((TemplateAssetSelection) selection);
        }

        if (currentSelectionClass == selection.getSelectionClass() && currentSelectionHash == selectionHash) {
            return; // selection not changed
        }

        currentSelectionHash = selectionHash;
        currentSelectionClass = selection.getSelectionClass();

        // Image and text views always receive the new selection, and their hasPreview decides the
        // card: image wins over text, and icon is the fallback.
        imagePreviewComponent.selectionChanged(selection);
        textPreviewComponent.selectionChanged(selection);

        if (imagePreviewComponent.hasPreview()) {
            showComponent(PreviewView.IMAGE);
            textPreviewComponent.clear();
            assetIconPreviewComponent.clear();
            if (modeComparision) {
                if (xmlEditor != null) {
                    setNewSelectionToXMLEditor(selection);
                }
            }
        } else if (textPreviewComponent.hasPreview()) {
            showComponent(PreviewView.TEXT);
            imagePreviewComponent.clear();
            assetIconPreviewComponent.clear();
            if (modeComparision) {
                if (xmlEditor != null) {
                    setNewSelectionToXMLEditor(selection);
                }
            }
        } else if (selection instanceof AssetSelection || selection instanceof AssetElementSelection) {
            // the icon preview is shown only for a single selected item
            if (selection.size() == 1) {
                // Only in this branch does the icon view receive the selection; every other branch
                // clears it.
                assetIconPreviewComponent.selectionChanged(selection);
                showComponent(PreviewView.ICON);
                imagePreviewComponent.clear();
                textPreviewComponent.clear();
                if (modeComparision) {
                    if (xmlEditor != null) {
                        setNewSelectionToXMLEditor(selection);
                    }
                }
            } else {
                // Several assets or elements with neither an image nor a text preview show the
                // no-preview card. A template selection without either matches no branch, so the
                // previous card stays.
                showComponent(PreviewView.NOPREVIEW);
                assetIconPreviewComponent.clear();
                imagePreviewComponent.clear();
                textPreviewComponent.clear();
            }
        }
    }

    /**
     * shows the current selection in the XML editor
     */
    public void setTextBelow() {
        setNewSelectionToXMLEditor(getSelection());
    }

    private void setNewSelectionToXMLEditor(Selection selection) {
        // Only a single selected item is copied; for anything else the editor keeps its current
        // content.
        if (selection == null || selection.size() != 1) {
            return;
        }
        Object oneSelected = selection.getSelectedItems().iterator().next();
        // Template selections hold AssetRefs just as asset selections do, so both go through
        // setAssetsToXMLEditor.
        if (selection.getSelectionClass() == AssetElementSelection.class) {
            AssetElement[] curSel = new AssetElement[]{(AssetElement) oneSelected};
            setAssetElementsToXMLEditor(curSel);
        } else if (selection.getSelectionClass() == AssetSelection.class || selection.getSelectionClass() == TemplateAssetSelection.class) {
            AssetRef[] curSel = new AssetRef[]{(AssetRef) oneSelected};
            setAssetsToXMLEditor(curSel);
        }
    }

    public boolean canClose() {
        return currentComponent.canClose();
    }

    public void componentResized() {
        currentComponent.componentResized();
    }

    public void setComponentEnabled(Object source, boolean enabled) {
        currentComponent.setComponentEnabled(source, enabled);
    }

    /**
     * Disposes every view, then destroys the editor supplied through setXmlEditor.
     */
    public void dispose() {
        for (AssetPreviewComponent.AssetPreview component : components.values()) {
            component.dispose();
        }
        destroyXMLEditor();
    }

    /**
     * Folds the item hashes in selection order with the 17/37 scheme, so the same items in another
     * order give a different hash.
     */
    private static long hash(AssetElementSelection sel) {
        long h = 17;
        if (sel != null) {
            for (AssetElement elem : sel.getSelectedItems()) {
                h = 37 * h + hash(elem);
            }
        }
        return h;
    }

    /**
     * Mixes asset id, element index and type, plus the asset's ccn when the element carries its
     * asset.
     */
    private static long hash(AssetElement elem) {
        long h = 17;
        h = 37 * h + elem.getAssetId();
        h = 37 * h + elem.getIdx();
        h = 37 * h + elem.getType().hashCode();

        Asset dto = elem.getAssetDTO();
        if (dto != null) {
            h = 37 * h + dto.getCcn();
        }
        return h;
    }

    private static long hash(AssetSelection sel) {
        long h = 17;
        if (sel != null) {
            for (AssetRef item : sel.getSelectedItems()) {
                h = 37 * h + hash(item);
            }
        }
        return h;
    }

    private static long hash(TemplateAssetSelection sel) {
        long h = 17;
        if (sel != null) {
            Iterable<AssetRef> refs = sel.getSelectedItems();
            for (AssetRef ref : refs) {
                h = 37 * h + hash(ref);
            }
        }
        return h;
    }

    /**
     * Example: id 5, currversion 2 and ccn 3 give 17, 634, 23460, 868023; a selection of only that
     * ref hashes to 37*17+868023 = 868652. A new version of the same asset therefore changes the
     * hash.
     */
    private static long hash(AssetRef item) {
        long h = 17;
        h = 37 * h + item.getId();
        h = 37 * h + item.getCurrversion();
        h = 37 * h + item.getAsset().getCcn();
        return h;
    }

    /**
     * Takes effect from the next changed selection. The current item is not pushed until then, or
     * until setTextBelow is called.
     */
    public void setModeComparision(boolean modeComparision) {
        this.modeComparision = modeComparision;
    }

    public void setXmlEditor(XMLEditor editor) {
        xmlEditor = editor;
    }

    public void clearXMLEditor() {
        if (xmlEditor != null) {
            //clear the xmlEditor
            xmlEditor.setContentXml(new AXml[0]);
            xmlEditor.putSlot("element", new AXml[0]);
            xmlEditor.rebuildAll();
        }
    }

    public void destroyXMLEditor() {
        if (xmlEditor != null && !xmlEditor.isDestroyed()) {
            xmlEditor.destroy();
        }
    }

    public void setSwitchModeMouseListener(MouseAdapter listener) {
        switchModeMouseListener = listener;
    }

    /**
     * Deep mutable clones give the editor its own copies, and the element slot is emptied so an
     * earlier element does not stay in it.
     */
    protected void setAssetsToXMLEditor(AssetRef[] refs) {
        if (refs != null && refs.length != 0 && xmlEditor != null) {
            AXml[] assetAXml = new AXml[refs.length];
            for (int i = 0; i < refs.length; i++) {
                assetAXml[i] = refs[i].getAsset().xml().cloneMutableDeep();
            }
            xmlEditor.setContentXml(assetAXml);
            //clear the element slot separately
            xmlEditor.putSlot("element", new AXml[0]);
            xmlEditor.rebuildAll();
            // The switch-mode listener is added on every call; a copy already present on a
            // component is removed first, so repeated calls do not stack listeners.
            addMouseListenerRecursive(xmlEditor.getSwingComponent(), switchModeMouseListener);
            repaint();
        } else {
            clearXMLEditor();
        }
    }

    /**
     * Content and element slot are parallel: index i holds the owning asset's XML and the
     * element's own XML.
     */
    protected void setAssetElementsToXMLEditor(AssetElement[] elements) {
        if (elements != null && elements.length != 0 && xmlEditor != null) {
            AXml[] assetAXml = new AXml[elements.length];
            AXml[] assetElemAXml = new AXml[elements.length];
            for (int i = 0; i < elements.length; i++) {
                assetAXml[i] = elements[i].getAssetDTO().xml().cloneMutableDeep();
                assetElemAXml[i] = elements[i].xml().cloneMutableDeep();
            }
            xmlEditor.setContentXml(assetAXml);
            xmlEditor.putSlot("element", assetElemAXml);
            xmlEditor.rebuildAll();
            addMouseListenerRecursive(xmlEditor.getSwingComponent(), switchModeMouseListener);
        } else {
            clearXMLEditor();
        }
    }

    /**
     * Walks the whole Swing tree under the editor, including children created by rebuildAll, so a
     * click on any of its containers reaches the listener.
     */
    private void addMouseListenerRecursive(Container container, MouseAdapter mouseListener) {
        container.removeMouseListener(mouseListener);
        container.addMouseListener(mouseListener);
        Component[] components = container.getComponents();
        if (components.length == 0) {
            return;
        }
        for (Component component : components) {
            if (component instanceof Container) {
                addMouseListenerRecursive((Container) component, mouseListener);
            }
        }
    }
}
