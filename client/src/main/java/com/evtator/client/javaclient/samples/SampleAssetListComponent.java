/*
 * Sample dockable component that lists a fixed set of assets, passed in the context property
 * "assetRefs", and publishes the user's choice as an asset selection. Each given reference is
 * registered with the controller's window, and the returned reference is kept in assetList. The
 * list model holds one ListEntry per reference in the same order, so a JList row index maps
 * straight to an assetList entry. A selection listener turns the selected indices into that
 * selection, and a cell renderer adds each asset's icon next to its name.
 */
package com.evtator.client.javaclient.samples;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SampleAssetListComponent extends AbstractDockableComponent {

    private List<AssetRef> assetList;
    private JList assetJList;

    public SampleAssetListComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        JPanel panel = (JPanel) getComponent();
        context.installToolbar(panel, BorderLayout.NORTH);

        // get asset refs to show from context
        Iterable<AssetRef> assetRefs = (Iterable<AssetRef>) context.getProperty("assetRefs");
        // This check runs only when assertions are enabled; otherwise a missing property throws a
        // NullPointerException in the loop below.
        assert (assetRefs != null) : "no assets given";

        // create asset list
        assetList = new ArrayList<AssetRef>();
        for (AssetRef assetRef : assetRefs) {
            // The reference returned by register is the one kept, and it is the one the selection
            // later publishes.
            assetList.add(assetRef.register(getController().getWindow(), false));
        }

        // create list model
        DefaultListModel listModel = new DefaultListModel();
        for (AssetRef assetRef : assetList) {
            listModel.addElement(new ListEntry(assetRef));
        }

        // create list component
        assetJList = new JList(listModel);
        assetJList.setCellRenderer(new AssetListCellRenderer());
        panel.add(new JScrollPane(assetJList), BorderLayout.CENTER);

        final AssetSelectionImpl assetSelection = new AssetSelectionImpl();
        context.registerSelection(assetSelection);
        assetJList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Example: with rows 0 and 2 selected, selectedAssets holds assetList entries 0
                // and 2. With nothing selected, the selection is set to an empty list.
                int[] selected = assetJList.getSelectedIndices();
                List<AssetRef> selectedAssets = new ArrayList<AssetRef>(selected.length);
                for (int index : selected) {
                    selectedAssets.add(assetList.get(index));
                }
                assetSelection.setSelection(selectedAssets);
            }
        });
    }

    /**
     * Wraps a reference so that the default renderer's text, which it takes from toString, is the
     * asset name.
     */
    private final static class ListEntry {

        private final AssetRef assetRef;

        ListEntry(AssetRef assetRef) {
            this.assetRef = assetRef;
        }

        @Override
        public String toString() {
            return assetRef.getName();
        }
    }

    private final class AssetListCellRenderer extends DefaultListCellRenderer {

        /**
         * The session is read once, when the renderer is created, and then reused for every cell.
         */
        private final ApplicationSession appSession = ApplicationSession.getSession();

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // The cast holds because the model is filled only with ListEntry objects.
            ListEntry entry = (ListEntry) value;
            setIcon(appSession.getAssetIcon(entry.assetRef.getAsset()));

            return this;
        }
    }
}
