/*
 * Displays the planning tree's assets as a table in a dockable panel and publishes an asset
 * selection for the rest of the application. init() registers the selection and installs the
 * toolbar at once, but the table is only built when the PlanningModel service becomes available.
 * Until then planningComponent, planningTreeModel and planningTreeTable stay null, which is why
 * most methods check for null first. When the window definitions change or the columns are reset,
 * only the table is rebuilt. The same model and scroll pane are reused, and the listeners made
 * once in initListeners are attached again to the new table.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.AppServiceAvailable;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.util.TableContextMenuMouseListener;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

/**
 * The {@link AssetListPlanningComponent} displays the assets in the planning tree in a list view.
 */
public class AssetListPlanningComponent extends AbstractDockableComponent {

    public static final String COMPONENT_KEY = "asset-list";

    private PlanningComponent planningComponent;

    private PlanningComponent.PlanningTreeTableScrollPane planningTreeScrollPane;
    private PlanningTreeModel planningTreeModel;
    private PlanningTreeTable planningTreeTable;
    private TableWidgetReader tableWidgetReader;

    private AssetSelectionImpl assetSelection;
    private KeyListener keyListener;
    private MouseAdapter mouseListener;
    private MouseAdapter mouseListener2;

    private ApplicationSession appSession = ApplicationSession.getSession();

    public AssetListPlanningComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        assetSelection = new AssetSelectionImpl();
        context.registerSelection(assetSelection);
        // The table depends on the planning model, so its construction is deferred to this
        // callback rather than done in init.
        getContext().whenServiceAvailable(PlanningModel.class, new AppServiceAvailable<PlanningModel>() {
            public void serviceAvailable(PlanningModel service) {
                // The service is read back from the context; if it is null, nothing is built and
                // later null checks on the table turn those methods into no-ops.
                PlanningModel planningModel = getContext().getService(PlanningModel.class);
                if (planningModel != null) {
                    planningComponent = planningModel.getPlanningComponent();
                    initPlanningTreeTable(planningModel);
                }
            }
        });
        // The toolbar goes to NORTH now; the scroll pane added later with no constraint lands in
        // BorderLayout's CENTER.
        context.installToolbar(getComponent(), BorderLayout.NORTH);
    }

    @Override
    public void savePreferences(AXml commonPrefXml, AXml instancePrefXml) {
        // Both checks cover a save that happens before the planning model service has arrived.
        if (planningTreeTable != null) {
            planningTreeTable.saveColumnWidthsAndOrder(instancePrefXml);
        }

        if (planningTreeModel != null) {
            planningTreeModel.savePrefs(instancePrefXml);
        }
    }

    /**
     * Generates the {@link PlanningTreeTable}.
     */
    private void initPlanningTreeTable(PlanningModel planningModel) {
        AXml prefWindow = getContext().getInstancePreferences();
        List<ColumnDef> emptyColumnList = Collections.emptyList();
        // The model starts with no column definitions; the TableWidgetReader below supplies the
        // table layout from the dialog key and the instance preferences.
        planningTreeModel = new PlanningTreeModel(appSession, planningModel, emptyColumnList, prefWindow);
        // A configured default dialog key wins, otherwise the built-in "table-planning-asset"
        // definition is used; the same fallback is repeated wherever the table is rebuilt.
        String dialogKey = appSession.getDefaultDialogKey("table-planning-asset");
        if (dialogKey == null) {
            dialogKey = "table-planning-asset";
        }

        tableWidgetReader = new TableWidgetReader(appSession, prefWindow, dialogKey);
        planningTreeTable = tableWidgetReader.createPlanningTable(planningTreeModel, planningComponent, this);

        // create custom table context menu mouse listener
        TableContextMenuMouseListener contextMenuMouseListener = new TableContextMenuMouseListener(planningTreeTable) {
            @Override
            protected void showContextMenu(int x, int y) {
                getContext().showContextMenu(planningTreeTable, x, y);
            }
        };
        contextMenuMouseListener.install();
        planningTreeScrollPane = new PlanningComponent.PlanningTreeTableScrollPane(planningTreeTable);
        AppletUtil.removeVisualMargin(planningTreeScrollPane);
        Color bgColor = Colors.getListBackground();
        planningTreeScrollPane.getViewport().setBackground(bgColor);
        // The model is initialized only after the table and scroll pane around it exist.
        planningTreeModel.initModel();
        getComponent().add(planningTreeScrollPane);
        // Listeners are created once, here; rebuilt tables get them attached again.
        initListeners();
    }

    /**
     * Together these listeners clear the selection on Escape, on a press in the table below its
     * last row (rowAtPoint returns -1 there), and on any click in the viewport's empty area.
     */
    private void initListeners() {
        keyListener = new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {}
            @Override
            public void keyReleased(KeyEvent e) {}
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    planningTreeTable.clearSelection();
                }
            }
        };
        planningTreeTable.addKeyListener(keyListener);
        mouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (planningTreeTable.rowAtPoint(e.getPoint()) < 0) {
                    planningTreeTable.clearSelection();
                }
            }
        };
        planningTreeTable.addMouseListener(mouseListener);
        mouseListener2 = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                planningTreeTable.clearSelection();
            }
        };
        // This listener belongs to the viewport, not the table, so it survives table rebuilds.
        planningTreeScrollPane.getViewport().addMouseListener(mouseListener2);
    }

    /**
     * Requires initListeners to have run, because it reuses the keyListener and mouseListener
     * fields. A new context menu listener is made each time because it is bound to the table it
     * receives.
     */
    private void attachTableListeners() {
        new TableContextMenuMouseListener(planningTreeTable) {
            @Override
            protected void showContextMenu(int x, int y) {
                getContext().showContextMenu(planningTreeTable, x, y);
            }
        }.install();
        planningTreeTable.addKeyListener(keyListener);
        planningTreeTable.addMouseListener(mouseListener);
    }

    public PlanningTreeModel getPlanningTreeModel() {
        return planningTreeModel;
    }

    @Override
    public void applicationEvent(ApplicationEvent event) {
        // When no table has been built yet, this event is ignored.
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
            if (planningTreeTable != null) {
                // The current widths and order are written into the same preferences that the new
                // reader receives below, and this happens before the old table is disposed.
                planningTreeTable.saveColumnWidthsAndOrder(getContext().getPreferences());
                planningTreeTable.dispose();
                String dialogKey = appSession.getDefaultDialogKey("table-planning-asset");
                if (dialogKey == null) {
                    dialogKey = "table-planning-asset";
                }
                tableWidgetReader = new TableWidgetReader(appSession, getContext().getPreferences(), dialogKey);
                planningTreeTable = tableWidgetReader.createPlanningTable(planningTreeModel, planningComponent, this);
                // Swapping the viewport view keeps the scroll pane and its viewport listener. The
                // key, mouse and context-menu listeners are attached to the new table.
                attachTableListeners();
                planningTreeScrollPane.setViewportView(planningTreeTable);
            }
        }
    }

    /** Resets the PlanningTreeTable columns. */
    public void resetPlanningTreeTableColumns() {
        // Dropping the saved "columns" element before the rebuild means the new table is read from
        // preferences that no longer hold it.
        AXml columns = getContext().getPreferences().find("columns");
        if (columns != null) {
            columns.remove();
        }
        if (planningTreeTable != null) {
            planningTreeTable.dispose();
            String dialogKey = appSession.getDefaultDialogKey("table-planning-asset");
            if (dialogKey == null) {
                dialogKey = "table-planning-asset";
            }
            tableWidgetReader = new TableWidgetReader(appSession, getContext().getPreferences(), dialogKey);
            planningTreeTable = tableWidgetReader.createPlanningTable(planningTreeModel, planningComponent, this);
            attachTableListeners();
            planningTreeScrollPane.setViewportView(planningTreeTable);
        }
    }

    /**
     * With fireSelectionChanged false, events are turned off only for this one update, and the
     * finally block turns them back on even if setSelection throws.
     */
    public void setAssetSelection(Collection<AssetRef> assetRefs, boolean fireSelectionChanged) {
        if (fireSelectionChanged) {
            assetSelection.setSelection(assetRefs);
        } else {
            assetSelection.disableEvents();
            try {
                assetSelection.setSelection(assetRefs);
            } finally {
                assetSelection.enableEvents();
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The scroll pane is built in the same step as the table, so this one check also guards
        // the viewport listener's removal.
        if (planningTreeTable != null) {
            planningTreeTable.removeKeyListener(keyListener);
            planningTreeTable.removeMouseListener(mouseListener);
            planningTreeScrollPane.getViewport().removeMouseListener(mouseListener2);
        }
    }

    /**
     * Only valid after the PlanningModel service has arrived; before that, planningComponent is
     * null and this throws a NullPointerException.
     */
    public PlanningModel getModel() {
        return planningComponent.getModel();
    }
}
