/*
 * Sample dockable component that shows the name and the last modifier of one asset. init builds
 * two label rows inside a scroll pane and registers a typed listener for asset selections. On each
 * selection change the listener stores the first selected asset in assetRef, or null if the
 * selection is empty, and then calls updateAssetInfo. updateAssetInfo reads that field to fill or
 * clear the labels and looks up the modifier in the session's cached party table.
 */
package com.evtator.client.javaclient.samples;

import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.model.corpus.impl.Party;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SampleAssetInfoComponent extends AbstractDockableComponent {

    private JLabel nameLabel = new JLabel();
    private JLabel modifiedByLabel = new JLabel();
    /**
     * Asset currently shown, or null while nothing is selected. Only the selection listener writes
     * it, and updateAssetInfo reads it.
     */
    private AssetRef assetRef;

    public SampleAssetInfoComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        JPanel panel = (JPanel) getComponent();

        // create GUI
        Box box = Box.createVerticalBox();
        box.add(createRow("Name:", nameLabel));
        box.add(createRow("Modified by:", modifiedByLabel));
        JScrollPane scrollPane = new JScrollPane(box);
        panel.add(scrollPane, BorderLayout.CENTER);

        // register asset selection listener
        context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<AssetSelection>(AssetSelection.class) {

            @Override
            public void selectionChanged(AssetSelection selection) {
                if (selection.isEmpty()) {
                    assetRef = null;
                } else {
                    // we only use the first asset from the selection
                    assetRef = selection.getAssets()[0];
                }
                updateAssetInfo();
            }
        });
    }

    /**
     * Builds one row from a caption and a value component, with 3-pixel padding at top and bottom
     * and 10 pixels at the sides. Left alignment keeps every row flush in the vertical box instead
     * of centred.
     */
    private JComponent createRow(String labelText, JComponent component) {
        Box row = Box.createHorizontalBox();

        JLabel label = new JLabel(labelText);
        row.add(label);
        row.add(component);

        // border and displacement:
        row.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        return row;
    }

    private void updateAssetInfo() {
        ApplicationSession appSession = ApplicationSession.getSession();

        // if no asset is given, reset all labels
        if (assetRef == null) {
            nameLabel.setText("");
            modifiedByLabel.setText("");

            return;
        }

        // update all labels
        nameLabel.setText(assetRef.getName());

        Party modifiedBy = null;
        // A negative id means no modifier is recorded, so the cache is not queried and modifiedBy
        // stays null.
        int userId = assetRef.getAsset().getModifiedBy();
        if (userId >= 0) {
            CachedTables cachedTables = appSession.getCachedTables();
            modifiedBy = cachedTables.getEntry(Party.newPk(userId));
        }
        // modifiedBy is also null when the id has no entry in the cached table, and then the label
        // text is set to null. The display name is localised with the session locale.
        modifiedByLabel.setText((modifiedBy != null ? modifiedBy.getDisplayName(appSession.getLocale()) : null));
    }
}
