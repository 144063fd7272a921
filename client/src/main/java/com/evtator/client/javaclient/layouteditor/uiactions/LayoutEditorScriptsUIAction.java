/*
 * Offers the script resource assets of the open document as sub-actions of a menu. refresh picks
 * up the LayoutEditorService and the BoxSelection from the window. getSubActions reloads the
 * SCRIPT_INDESIGN assets that target the document only when they are marked invalid, then keeps
 * those enabled for the current number of selected boxes. A change to the resource_asset table
 * marks the assets invalid, and a selection change only refilters them; both rebuild the menu.
 * Each ScriptAction checks the document and the selection again at click time, runs the script
 * through the controller and shows any non-null result in a text dialog.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.uisupport.application.AbstractMenuUIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class LayoutEditorScriptsUIAction extends AbstractMenuUIAction implements LayoutEditorUIAction {

    private LayoutEditorService service;
    private BoxSelection boxSelection;
    /**
     * Starts true so that the first getSubActions call loads the assets.
     */
    private boolean isInvalid = true;
    /**
     * Cache of the script assets that target the document, reused by every getSubActions call
     * until isInvalid is set again.
     */
    private List<ScriptResourceAsset> allResourceAssets = new ArrayList<ScriptResourceAsset>();

    public LayoutEditorScriptsUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
        super(uiActionController, actionXml, menuItemXml);
    }

    @Override
    public void cachedTableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
        // Changes to any other table leave the cached asset list and the menu as they are.
        if ("resource_asset".equals(tableName)) {
            isInvalid = true;
            updateSubActions();
        }
    }

    @Override
    public final void initPhase2() {
        super.initPhase2();
        updateSubActions();
        // The listener is only attached if refresh has already found a BoxSelection; without one
        // the menu is rebuilt only on table changes.
        if (boxSelection != null) {
            boxSelection.addSelectionListener(new SelectionListener() {

                @Override
                public void selectionChanged(Selection sel) {
                    updateSubActions();
                }
            });
        }
    }

    @Override
    public void refresh() {
        // The box selection is looked up only when a service is found, so with no service the
        // previous boxSelection stays in place.
        service = window.getService(LayoutEditorService.class);
        if (service != null) {
            boxSelection = window.getSelections().get(BoxSelection.class);
            if (boxSelection != null && boxSelection.isDisposed()) {
                // A disposed selection is only logged with a stack trace and is still kept.
                logger.log(Level.WARNING, "disposed BoxSelection found", new IllegalStateException());
            }
        }
        super.refresh();
    }

    @Override
    public void dispose() {
        // With service null, getSubActions returns an empty list and calculateEnabledState returns
        // false.
        service = null;
        super.dispose();
        super.disposeForce();
    }

    @Override
    public boolean calculateEnabledState() {
        return service != null && super.calculateEnabledState();
    }

    @Override
    protected List<Action> getSubActions() {
        if (this.service == null) {
            return Collections.emptyList();
        }
        AssetRef documentAssetRef = this.service.getDocumentAssetRef();
        // The reload runs only after a resource_asset change or before the first successful build;
        // a selection change alone reuses allResourceAssets.
        if (isInvalid) {
            FilteredCachedTables tables = appSession.getFilteredCachedTableGenerator(false, true);
            ResourceAsset.ResourceAssetFilter<ScriptResourceAsset> filter = ScriptResourceAsset.createFilter().setType(ResourceAsset.ResourceType.SCRIPT_INDESIGN)
                    .setTargetAsset(documentAssetRef.getAsset());
            // Cleared before refilling so a reload replaces the cached assets instead of appending
            // duplicates.
            allResourceAssets.clear();
            for (ScriptResourceAsset resourceAsset : filter.filter(tables.getRecords(ResourceAsset.class))) {
                allResourceAssets.add(resourceAsset);
            }
        }

        // No box selection means script items could not be run, so none are offered.
        if (this.boxSelection == null) {
            return Collections.emptyList();
        }
        Box[] selectedBoxes = this.boxSelection.getBoxes();
        final List<Action> result = new ArrayList<Action>();
        for (ScriptResourceAsset resourceAsset : allResourceAssets) {
            // The filter goes by the count of selected boxes: with 2 boxes selected, only assets
            // whose isEnabledForSelection(2) is true become menu items.
            if (resourceAsset.isEnabledForSelection(selectedBoxes.length)) {
                result.add(new ScriptAction(resourceAsset));
            }
        }
        // Reached only after a box selection was present; the early return above leaves isInvalid
        // true, so the next call loads the assets again.
        isInvalid = false;
        return result;
    }

    private final class ScriptAction extends AbstractAction {

        private final ScriptResourceAsset resourceAsset;

        public ScriptAction(ScriptResourceAsset resourceAsset) {
            super(resourceAsset.getDisplayName(appSession.getLocale()));
            // The action keeps the copy returned by cloneAndMakeTransient, not the cached instance
            // in allResourceAssets.
            this.resourceAsset = resourceAsset.cloneAndMakeTransient();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final AssetRef documentAssetRef = service.getDocumentAssetRef();
            ResourceAsset.ResourceAssetFilter<ScriptResourceAsset> filter = ScriptResourceAsset.createFilter().setType(ResourceAsset.ResourceType.SCRIPT_INDESIGN)
                    .setTargetAsset(documentAssetRef.getAsset());

            // The document is read again at click time, so a script that does not target the
            // current document is silently ignored.
            if (!filter.acceptsT(resourceAsset)) {
                return;
            }
            Box[] selectedBoxes = boxSelection.getBoxes();
            // The selection may have changed since the menu was built, so the box count is checked
            // again before running.
            if (!resourceAsset.isEnabledForSelection(selectedBoxes.length)) {
                return;
            }
            service.getController().executeScript(resourceAsset.getAssetId(), Arrays.asList(selectedBoxes), new Handler<String>() {

                @Override
                public void handle(final String result) {
                    // A null result shows no dialog.
                    if (result != null) {
                        final String title = appSession.getLocalizedString("script-result-dialog-title", resourceAsset.getDisplayName());
                        final String message = appSession.getLocalizedString("script-result-dialog-message", resourceAsset.getDisplayName());
                        // invokeLater puts the dialog on the event dispatch thread, whatever
                        // thread calls the handler.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                DialogFactory.showTextareaDialog(window.getWindowComponent(), title, message, result, 40, 6, false);
                            }
                        });
                    }
                }
            });
        }
    }
}
