/*
 * Sample dockable component that runs asset queries and lists their results, publishing the
 * selected rows as an asset selection. Other parts start a query through the QueryExecutor service
 * it registers. executeQuery remembers the query, caps it at 1000 rows and hands it to an
 * asynchronous action. On the event dispatch thread it then rebuilds the window's registered
 * assets, assetList and the list model together, so row indices stay aligned. It also registers
 * two more services: a Refreshable that re-runs the last query, and an asset-event listener that
 * repaints the list when a shown asset changes.
 */
package com.evtator.client.javaclient.samples;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.Refreshable;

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

public class SampleAssetQueryComponent extends AbstractDockableComponent {

    /**
     * Registered result references, kept in the same order as listModel's entries; the selection
     * listener relies on this to map row indices.
     */
    private List<AssetRef> assetList;
    private DefaultListModel listModel;

    /**
     * Last query passed to executeQuery. It is null until the first run, and until then refresh
     * does nothing.
     */
    private AssetQuery currentQuery;

    /**
     * Service through which other components can start a query in this component; init registers
     * it with the context.
     */
    public static interface QueryExecutor extends AppService {

        public void executeQuery(AssetQuery query);
    }

    public SampleAssetQueryComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        JPanel panel = (JPanel) getComponent();
        context.installToolbar(panel, BorderLayout.NORTH);

        // create asset list
        assetList = new ArrayList<AssetRef>();

        // create list model
        listModel = new DefaultListModel();

        // create list component
        final JList assetJList = new JList(listModel);
        assetJList.setCellRenderer(new AssetListCellRenderer());
        panel.add(new JScrollPane(assetJList), BorderLayout.CENTER);

        final AssetSelectionImpl assetSelection = new AssetSelectionImpl();
        context.registerSelection(assetSelection);
        assetJList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                int[] selected = assetJList.getSelectedIndices();
                List<AssetRef> selectedAssets = new ArrayList<AssetRef>(selected.length);
                for (int index : selected) {
                    // An index maps directly into assetList because both lists are rebuilt in the
                    // same loop order.
                    selectedAssets.add(assetList.get(index));
                }
                assetSelection.setSelection(selectedAssets);
            }
        });

        // register QueryExecutor action
        context.registerService(QueryExecutor.class, new QueryExecutor() {

            @Override
            public void executeQuery(AssetQuery query) {
                // The qualified call reaches the outer method. An unqualified executeQuery here
                // would resolve to this anonymous method and call itself forever.
                SampleAssetQueryComponent.this.executeQuery(query);
            }
        });

        // register listener for asset changes
        context.registerService(AssetEventListener.class, new AssetEventListenerAdapter() {

            @Override
            public void assetsChanged(AssetRef[] assetRefs) {
                for (AssetRef a : assetRefs) {
                    // contains matches through AssetRef.equals. One match is enough: the list is
                    // repainted, the selection is fired again for its listeners, and the loop
                    // stops.
                    if (assetList.contains(a)) {
                        assetJList.revalidate();
                        assetJList.repaint();
                        assetSelection.fireSelectionChanged();
                        break;
                    }
                }
            }
        });

        // register refresh action, re-running the last executed query
        context.registerService(Refreshable.class, new Refreshable() {
            @Override
            public void refresh() {
                if (currentQuery != null) {
                    // The same query object is reused, so executeQuery preprocesses it again and
                    // sets its row limit again.
                    executeQuery(currentQuery);
                }
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
    }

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

    /**
     * Works on the caller's query object in place: it is stored, preprocessed and given a row
     * limit of 1000 before QueryAssetsAction receives it.
     */
    private void executeQuery(final AssetQuery query) {
        // remember query
        currentQuery = query;

        // preprocess query condition
        query.preprocessQueryCondition();

        // execute query
        query.setRowLimit(1000);
        final QueryAssetsAction action = new QueryAssetsAction(query);
        new AsyncUIAction(getController().getWindow(), action) {

            @Override
            protected void doInEventDispatchThread() {
                // The window is the owner of the assets, so the next call unregisters every asset
                // registered to this window, not only this component's earlier results.
                AssetOwner assetOwner = getController().getWindow();

                // unregister given assets
                AssetRegistry.unregisterAllAssetsOf(assetOwner);

                // create new asset list
                assetList.clear();
                for (AssetRef assetRef : action.getResultAssets()) {
                    // The returned reference is kept, with true as the second argument here,
                    // unlike the false used by the list sample.
                    assetList.add(assetRef.register(assetOwner, true));
                }

                // update the list
                listModel.clear();
                // The model is rebuilt only after assetList is complete, so row i always matches
                // assetList entry i.
                for (AssetRef assetRef : assetList) {
                    listModel.addElement(new ListEntry(assetRef));
                }
            }
        }.start();
    }

    private final class AssetListCellRenderer extends DefaultListCellRenderer {

        private final ApplicationSession appSession = ApplicationSession.getSession();

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            ListEntry entry = (ListEntry) value;
            setIcon(appSession.getAssetIcon(entry.assetRef.getAsset()));

            return this;
        }
    }
}
