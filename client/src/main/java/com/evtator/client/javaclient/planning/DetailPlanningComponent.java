/*
 * A docking component showing one element of a planning tree in detail. init reads the selected
 * element, the asset ref tree and a regional variant key from the context. It then sets the canvas
 * to one or two pages per row depending on the element's format and selects the row whose tile
 * shows the element. It also binds Alt+arrow keys to moving the selected tile. Instances are kept
 * in a static map keyed by root asset id, element index and read-only flag: changeInstancesEntry
 * moves an entry when those change, and dispose removes it.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.planning.PageTile;
import com.evtator.client.support.planning.PlanningCanvas;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.TileRow;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.support.util.Units;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

/**
 * Displays an {@link AssetElement}s preview in detail.
 */
public class DetailPlanningComponent extends PlanningComponent {

    /** Globally unique component key */
    public final static String COMPONENT_KEY = "detail-planning";
    /** Pass the selected element */
    public final static String PROPERTY_SELECTED_ELEMENT = "selected-element";
    /** Pass the asset ref tree */
    public final static String PROPERTY_ASSET_REF_TREE = "asset-ref-tree";

    /**
     * Shared by all detail components; keys come from getDetailInstanceKey.
     */
    private static Map<String, DetailPlanningComponent> detailInstances = new HashMap<>();

    private AssetElement selectedElement;

    @Override
    public void init(ComponentContext context) throws Exception {
        // Read before super.init. The tree must have at least one entry, because its first entry
        // becomes the root asset ref.
        selectedElement = (AssetElement) context.getProperty(PROPERTY_SELECTED_ELEMENT);
        AssetRef[] assetRefTree = (AssetRef[]) context.getProperty(PROPERTY_ASSET_REF_TREE);
        String selectedRegVariant = (String) context.getProperty("regionalVariantKey");

        super.init(context);

        isDetailPlanning = true;

        PlanningCanvas planningCanvas = model.getPlanningCanvas();
        planningCanvas.setPrefMainSelectionMode(false);
        planningCanvas.setPrefStartRightSided(false);
        planningCanvas.setIsDetailPlanning(true);
        planningCanvas.setSelectedRegionalVariant(selectedRegVariant);

        // Double-sided formats show two pages per row; a null or single-sided format shows one.
        AssetFormat assetFormat = AssetUtil.getAssetFormat(selectedElement);
        if ((assetFormat != null) && assetFormat.isDoublesided()) {
            planningCanvas.setPagesPerRow(2);
        } else {
            planningCanvas.setPagesPerRow(1);
        }

        model.setRootAssetRef(assetRefTree[0]);

        // set asset ref tree
        model.setAssetRefTree(assetRefTree);

        // select page in planning panel
        int displayedRow = -1;

        // Finds the first row holding a tile for the selected element; the flag check breaks the
        // outer loop too. With no tile rows or no match the row stays -1 and no row is selected.
        TileRow[] tileRows = planningCanvas.getTileRows();
        for (int rowIndex = 0; (tileRows != null) && (rowIndex < tileRows.length); rowIndex++) {
            for (int tileIndex = 0; tileIndex < tileRows[rowIndex].getTiles().length; tileIndex++) {
                PageTile pageTile = tileRows[rowIndex].getTiles()[tileIndex];
                if (selectedElement.equals(pageTile.getElement())) {
                    displayedRow = rowIndex;
                    break;
                }
            }
            if (displayedRow >= 0) {
                break;
            }
        }

        if (displayedRow > -1) {
            planningPanel.setSelectedRow(displayedRow);
        }

        // use alt + cursor keys to move the selected tile
        {
            // WHEN_IN_FOCUSED_WINDOW lets the Alt+arrow keys work anywhere in the window, not only
            // when this component has focus.
            InputMap inputMap = getComponent().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            ActionMap actionMap = getComponent().getActionMap();

            KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK);
            String key = "moveTileUp";
            inputMap.put(keyStroke, key);
            actionMap.put(key, new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    moveTileStepUp();
                }
            });

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK);
            key = "moveTileLeft";
            inputMap.put(keyStroke, key);
            actionMap.put(key, new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    moveTileStepLeft();
                }
            });

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK);
            key = "moveTileDown";
            inputMap.put(keyStroke, key);
            actionMap.put(key, new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    moveTileStepDown();
                }
            });

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK);
            key = "moveTileRight";
            inputMap.put(keyStroke, key);
            actionMap.put(key, new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    moveTileStepRight();
                }
            });
        }

        // fire model change after everything has been setup
        getModel().fireModelChanged(false);

        getComponent().setVisible(true);
    }

    /**
     * Builds the instance key. Example: asset id 42, element index 3, not read-only gives
     * "42-3-false".
     */
    public static String getDetailInstanceKey(AssetRef rootAssetRef, AssetElement selectedElement, boolean readOnly) {
        return rootAssetRef.getAsset().getId() + "-" + selectedElement.getIdx() + "-" + readOnly;
    }

    @Override
    protected void initMainPanel() {
        // The planning panel sits in a scroll pane with both scrollbars always shown and a white
        // viewport.
        planningPanel = new PlanningPanel(model.getPlanningCanvas(), this, appSession);

        EScrollPane planningScrollPane = new EScrollPane(planningPanel,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        planningScrollPane.getViewport().setBackground(Color.WHITE);

        // remove up/down scroll keybindings
        UIUtilities.removeKeyBindings(planningScrollPane, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));

        // Plain up/down are removed from the scroll pane; the Alt variants are bound separately in
        // init.
        getComponent().add(planningScrollPane, BorderLayout.CENTER);

        getContext().installContextMenu(planningPanel);
    }

    @Override
    protected void initPlanningProperties(PlanningCanvas planningCanvas) {
        // get zoom level from user preferences
        double scale = PlanningUtil.getPlanningProperty(appSession, "@view-scale-value", 0f);
        planningCanvas.setScale(Units.mm2point(scale));
        planningCanvas.setPreviewMode(null);
    }

    @Override
    protected void changeInstancesEntry(AssetRef oldRootAssetRef, boolean oldReadOnly,
            AssetRef newAssetRef, boolean newReadOnly) {
        // Both keys use the current selected element, so only the root asset and read-only flag
        // differ between old and new entries.
        if (oldRootAssetRef != null) {
            detailInstances.remove(getDetailInstanceKey(oldRootAssetRef, selectedElement, oldReadOnly));
        }
        if (newAssetRef != null) {
            detailInstances.put(getDetailInstanceKey(newAssetRef, selectedElement, newReadOnly), this);
        }
    }

    @Override
    public void dispose() {
        logger.finer("cleanupOnClose()");

        // Removes the entry under the current root and read-only flag; with no root nothing is
        // removed.
        if (model.getRootAssetRef() != null) {
            String key = DetailPlanningComponent.getDetailInstanceKey(model.getRootAssetRef(), selectedElement,
                    model.isReadOnlyPlanning());
            DetailPlanningComponent.detailInstances.remove(key);
        }

        super.dispose();
    }

    public AssetElement getSelectedElement() {
        return selectedElement;
    }

}
