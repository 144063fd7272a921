/*
 * Provides a toolbar combo box that lists the distinct print-region values found on the target
 * children of the planning's root asset, and keeps the planning model's selected regional variant
 * in step with it. The constructor caches a key-to-name table from the locally cached print-region
 * records. initPhase2 creates the selection listener and registers a tree listener that rebuilds
 * the list whenever a new asset tree is set. fillComboBox is the one place that repopulates the
 * box, and it detaches the selection listener while doing so. RegionComboBox keeps entries sorted
 * by display name as they are added, and choosing an entry writes its key to the planning model.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.PlanningTreeChangeListener;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTableUtil;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.PrintRegion;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class RegionVariantPopupUIAction extends UIAction
{
    /**
     * Replaced by a fresh box on every createCustomToolbarComponent call, so fillComboBox and the
     * selection listener always work on the most recently created box.
     */
    private RegionComboBox  regionsComboBox;
    /**
     * Created in initPhase2 and attached to the box only while it is not being refilled.
     */
    private RegionalVariantsBoxActionListener actionListener;
    /**
     * Maps a print-region path id to its name. It is filled once at construction and used both for
     * fallback names and for building display names.
     */
    private Map<String, String> mapKeyToName;

    /**
     * @param appSession the session
     * @param window the window
     * @param actionXml the action info
     */
    public RegionVariantPopupUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        List<PrintRegion> printRegionValues =
            CachedTableUtil.getCachedTableRecordsSortedLocal(PrintRegion.class);
        mapKeyToName = new HashMap<String, String>();
        // Map each print region's path id to its name
        for (PrintRegion featureVal : printRegionValues)
            mapKeyToName.put(featureVal.getPathid(), featureVal.getName());
    }

    /**
     * Creates the region combo box and adds it to the toolbar.
     *
     * @param toolBar the component that will contain the returned component
     * @param itemXml the XML describing the toolbar item
     * @param appManager the app manager
     * @return the combo box added to the toolbar
     */
    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager)
    {
        // A new box is built and filled for each toolbar that asks, replacing any box held before.
        regionsComboBox = (RegionComboBox) createCustomToolbarComponent();
        toolBar.add(regionsComboBox);
        return regionsComboBox;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // Selection changes are handled by the combo box listener, so the toolbar action itself
        // only logs.
        logger.finer(getClass().getName() + ".uiActionPerformed:" + event);
    }

    @Override
    public void initPhase2()
    {
        super.initPhase2();
        // Must exist before the box below is filled, because fillComboBox re-attaches this
        // listener at its end.
        actionListener = new RegionalVariantsBoxActionListener();
        PlanningModel planningModel = window.getService(PlanningModel.class);
        if (planningModel != null)
        {
            regionsComboBox = (RegionComboBox) createCustomToolbarComponent();
            // Caps the width at the preferred size computed from the current items, so the box
            // does not stretch across the toolbar.
            regionsComboBox.setMaximumSize(regionsComboBox.getPreferredSize());
            // Each newly set asset tree triggers a refill, so the list follows the loaded
            // planning.
            planningModel.addPlanningTreeChangeListener(new PlanningTreeChangeListenerImpl());
        }
    }

    /**
    * Create the combo-box always on demand.
    */
    @Override
    public JComponent createCustomToolbarComponent()
    {
        // Starting from a non-null empty box sends fillComboBox down its refill path, which reads
        // the model's current variant so that selection survives the rebuild.
        regionsComboBox = new RegionComboBox(new Region[0]);
        fillComboBox();
        return regionsComboBox;
    }

    /**
     * The standard toolbar button is replaced by the region combo box.
     */
    @Override
    public boolean useCustomToolbarComponent()
    {
        return true;
    }

    private class RegionalVariantsBoxActionListener implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Fires for user choices and for programmatic selections made while attached. A null
            // selection means the box is empty.
            Region selItem = (Region) RegionVariantPopupUIAction.this.regionsComboBox.getSelectedItem();
            if (selItem == null)
                return;
            PlanningModel planningModel =
                RegionVariantPopupUIAction.this.window.getService(PlanningModel.class);
            if (planningModel != null)
                planningModel.setSelectedRegionalVariant(selItem.valueKey);
        }
    }

    /**
     * Rebuilds the items from the root asset's target children and re-establishes a selection.
     * Example: children carrying r2, r1 and r2 give two entries sorted by display name. If the
     * model had r1 selected it stays selected; otherwise the first sorted entry is selected and
     * pushed to the model.
     */
    private void fillComboBox()
    {
        PlanningModel planningModel = window.getService(PlanningModel.class);
        if (planningModel == null)
            return;
        // Stays null when the box is new, so no previous selection is restored and the first entry
        // is chosen.
        String selRegionKey = null;
        if (regionsComboBox == null)
            regionsComboBox = new RegionComboBox(new Region[0]);
        else
        {
            selRegionKey = planningModel.getSelectedRegionalVariant();
            regionsComboBox.removeAllItems();
            // Detached so that clearing, adding and selecting below do not write intermediate
            // selections back to the model.
            regionsComboBox.removeActionListener(actionListener);
        }

        AssetRef[] assetRefs = planningModel.getAssetRefTree();
        // Returning here leaves the box empty, with the listener detached and its visibility
        // unchanged.
        if (assetRefs == null || assetRefs.length == 0)
            return;

        Region selectedItem = null;

        // Tracks values already added, since several children can share a region value.
        Set<String> values = new HashSet<String>();
        AssetRef assetRef = planningModel.getRootAssetRef();
        if (assetRef != null)
        {
            Iterable<AssetElement> existedTargetElems = assetRef.getAsset().struct().getTargetChildSequenceIter();
            for (AssetElement elem : existedTargetElems)
            {
                for (Object val :
                    elem.struct().getFeatureValues("evtator:print-region", FeatureBase.FeatureValueType.STRING))
                {
                    String valuePrintRegion = TypeConversion.toString(val);
                    // Empty values are skipped, and each distinct value yields exactly one entry.
                    if (!"".equals(valuePrintRegion) && !values.contains(valuePrintRegion))
                    {
                        values.add(valuePrintRegion);
                        String name = mapKeyToName.get(valuePrintRegion);
                        // An unknown key gets an empty fallback name, but Region may still derive
                        // a display name from the key.
                        Region item = new Region((name == null) ? "" : name, valuePrintRegion);
                        regionsComboBox.addItem(item);
                        if (valuePrintRegion != null && valuePrintRegion.equals(selRegionKey))
                            selectedItem = item;
                    }
                }
            }
        }

        // With no region values at all, the model falls back to the "Original" variant and the box
        // is hidden.
        if (regionsComboBox.getItemCount() < 1)
        {
            regionsComboBox.removeAllItems();
            planningModel.setSelectedRegionalVariant("Original");
            regionsComboBox.setVisible(false);
            return;
        }
        if (selectedItem != null)
        {
            regionsComboBox.setSelectedItem(selectedItem);
        }
        else
        {
            // An explicit selection is needed because Swing's default combo model selects the
            // first element added to an empty list, which may not be the first sorted entry.
            if (regionsComboBox.getItemCount() >= 1)
            {
                try
                {
                    Region oneRegion = (Region)regionsComboBox.getItemAt(0);
                    regionsComboBox.setSelectedItem(oneRegion);
                    // The model is told directly because the listener is still detached at this
                    // point.
                    planningModel.setSelectedRegionalVariant(oneRegion.valueKey);
                }
                catch (Exception e) {  // just log in case change of content or class
                    logger.severe("cast exception by trying to cast to Region for object: " + regionsComboBox.getItemAt(0));
                }

            }
        }
        // Re-attached only after the selection is final, so the model is not notified during the
        // rebuild.
        regionsComboBox.addActionListener(actionListener);
        regionsComboBox.setVisible(true);
    }

    class PlanningTreeChangeListenerImpl implements PlanningTreeChangeListener
    {

        @Override
        public void addedAsset(AssetRef assetRef)
        {
        }

        @Override
        public void updatedAsset()
        {
        }

        @Override
        public void removedAsset(AssetRef assetRef)
        {
        }

        @Override
        public void modelChanged(boolean forImmediateFeedback)
        {
        }

        @Override
        public void assetRefTreeSet()
        {
            fillComboBox();
            refresh();
        }
    }

    private class Region
    {
        String name;
        String valueKey;

        Region(String name, String valueKey)
        {
            this.valueKey = valueKey;
            // The derived display name takes precedence; the name passed in is used only when the
            // derived one is empty.
            String displayName = PlanningUtil.createDisplayName(valueKey, mapKeyToName);
            this.name = "".equals(displayName) ? name : displayName;
        }

        @Override
        public String toString()
        {
            // Never returns null, so the comparator can call compareTo on it safely.
            return name == null ? "" : name;
        }
    }

    private class RegionComparator implements Comparator<Region>
    {
        @Override
        public int compare(Region o1, Region o2)
        {
            // Nulls sort before any region; otherwise regions compare by their displayed text.
            if (o1 == null && o2 == null)
                return 0;

            if (o1 == null)
                return -1;

            if (o2 == null)
                return 1;

            return o1.toString().compareTo(o2.toString());
        }
    }

    private class RegionComboBox extends JComboBox
    {
        RegionComparator comparator;

        private RegionComboBox(Region[] items)
        {
            super(items);
            comparator = new RegionComparator();
        }

        // Inserts the region so that the items stay sorted by display name
        @Override
        public void addItem(Object obj)
        {
            // Example: with A, C and E present, adding D finds D greater than A and C but not E,
            // so lastIndex ends at 1 and D goes to index 2. A region equal to an existing one is
            // placed before it. This relies on the items already being sorted, which holds while
            // every insertion goes through this method.
            Region addedRegion = (Region)obj;
            int countOfItems = this.getItemCount();
            List<Region> items = new ArrayList<Region>();

            for (int i = 0; i < countOfItems; i++)
                items.add((Region)this.getItemAt(i));

            // Adding to an empty box goes through the standard path.
            if (items.size() == 0)
            {
                super.addItem(addedRegion);
                return;
            }

            if (comparator.compare(addedRegion, items.get(0)) <= 0)
            {
                this.insertItemAt(addedRegion, 0);
            }
            else
            {
                int lastIndex = 0;
                for (int i = 0; i < countOfItems; i++)
                {
                    if (comparator.compare(addedRegion, items.get(i)) > 0)
                        lastIndex = i;
                }
                this.insertItemAt(addedRegion, lastIndex+1);
            }
        }
    }
}
