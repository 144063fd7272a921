/*
 * Builds the "new elements" menu of a planning window: two fixed entries, the
 * "planning-new-elements-append" and "planning-new-elements-insert" actions, followed by one entry
 * per main asset type when the user holds the check-in-new permission. The same menu is built as a
 * permanent submenu for the menu bar and, for the toolbar's popup button, as a fresh popup on each
 * press. As a cached-tables listener, the action rebuilds the submenu and recomputes its enabled
 * state whenever the tables change. Choosing an asset-type entry creates a temporary child asset
 * of the planning root. It then runs a check-in-new action whose transaction callback adds the
 * requested number of elements, sized like the root's first element.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.actions.CheckinNewActionStateListener;
import com.evtator.client.javaclient.planning.PlanningComponent;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTableUtil;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * UIAction to set new elements in planning
 * 
 */
public class NewElementsUIAction extends PlanningUIAction implements CachedTablesListener
{
    /**
     * Set only by initMenuItem; stays null for toolbar-only use, in which case tablesChanged skips
     * the rebuild.
     */
    private JMenu subMenu;

    public NewElementsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        
        final CachedTablesManager cachedTablesManager = getApplication().getCachedTablesManager();
        // Registered here and removed in dispose; the two must stay paired, or the manager keeps
        // calling a disposed action.
        cachedTablesManager.addCachedTablesListener(this);
    }

    @Override
    public void dispose()
    {
        final CachedTablesManager cachedTablesManager = getApplication().getCachedTablesManager();
        cachedTablesManager.removeCachedTablesListener(this);

        super.dispose();
    }
    
    @Override
    public boolean hasMenu()
    {
        return true;
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager)
    {
        // The submenu is bound to this action, but its text, tooltip and enabled state are then
        // set explicitly from the item XML and the current state.
        subMenu = new JMenu(this);
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        subMenu.setEnabled(isEnabled());
        menu.add(subMenu);
        loadMenuItems(subMenu);
        return subMenu;
    }

    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager)
    {
        PopupButton button = new PopupButton(this);
        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }

    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener stateListener) {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        // Nothing happens for a null event or a non-component source, because the popup needs a
        // component to anchor below. The popup is rebuilt on every press so that it reflects the
        // current tables and permission.
        if (e != null && e.getSource() instanceof JComponent) {
            JComponent newButton = (JComponent)e.getSource();
            JMenu popupMenu = new JMenu();
            loadMenuItems(popupMenu);
            UIUtilities.showPopupMenu(popupMenu.getPopupMenu(), newButton, 0, newButton.getHeight());
        }
    }

    @Override
    protected boolean performReload() {
        return false;
    }

    private void loadMenuItems(JMenu menu)
    {
        // Clears earlier entries first, so repeated calls from tablesChanged do not duplicate
        // items.
        menu.removeAll();

        UIAction action;
        action = window.getUIAction("planning-new-elements-append");
        if (action != null)
        {
            JMenuItem menuItem = new JMenuItem(action);
            menuItem.setText(action.getText());
            menuItem.setToolTipText(null);
            menu.add(menuItem);
        }
        action = window.getUIAction("planning-new-elements-insert");
        if (action != null)
        {
            JMenuItem menuItem = new JMenuItem(action);
            menuItem.setText(action.getText());
            menuItem.setToolTipText(null);
            menu.add(menuItem);
        }
        
        if(AssetPermissionManager.getPermissionCheckinNew())
        {
            // For each asset type definition create menu item
            final List<JMenuItem> newAssetMenuItems = MiscUtil.newArrayList();
            final CachedTables cachedTables = appSession.getCachedTables();
            // Without cached tables the method returns after the two fixed entries, so no
            // separator is added.
            if (cachedTables == null)
            {
                return;
            }
            final CachedTable<AssetTypedef> assetTypeDefTable = cachedTables.getTable(AssetTypedef.class);
    
            menu.addSeparator();
            
            final List<AssetTypedef> assetTypeDefs = CachedTableUtil.getMainAssetTypes(assetTypeDefTable.getRecords(), appSession.getLocale());
            // Sorted case-insensitively by the name each typedef returns for its own asset type,
            // so "agenda" sorts before "Booklet".
            Collections.sort(assetTypeDefs, new Comparator<AssetTypedef>()
            {
                public int compare(AssetTypedef o1, AssetTypedef o2)
                {
                    return o1.getName(o1.getAssetType()).compareToIgnoreCase(o2.getName(o2.getAssetType()));
                }
    
            });
                
            for (final AssetTypedef assetTypeDef : assetTypeDefs)
            {
                final String title = appSession.getLocalizedString("newasset-sub-name", new Object[] { assetTypeDef.getName(assetTypeDef.getAssetType()) });
                // Each item's enabled state is fixed when it is built, by NewSubAssetAction's
                // constructor; it is refreshed only when the menu is rebuilt.
                final JMenuItem menuItem = new JMenuItem(new NewSubAssetAction(title, assetTypeDef));
                appSession.setMenuItemIcon(menuItem, assetTypeDef.getAssetType(), assetTypeDef.getDefApplication());
                newAssetMenuItems.add(menuItem);
            }
    
            // Split it to arrange menu entries in more than one column.
            CSSwingUtilities.fillMenu(menu, newAssetMenuItems, 30);
        }
    }

    @Override
    public boolean calculateEnabledState()
    {
        final PlanningModel planningModel = planningModelRef.getService();
        // All conditions must hold: online, a model with a root asset, not read-only, the
        // planning-element permission, a target planning, and no update in progress.
        return appSession.isOnline() 
               && planningModel != null
               && planningModel.getRootAssetRef() != null
               && !planningModel.isReadOnlyPlanning()
               && planningModel.hasPermissionPlanningElement()
               && planningModel.isTargetPlanning()
               && !planningModel.isUpdateInProgess(); 
    }
    
    public void tablesChanged() {
        // Reload menu entries if menu is available
        if (subMenu != null)
        {
            loadMenuItems(subMenu);
        }
        // Recomputed after the rebuild, so the submenu and toolbar follow the new tables and the
        // model's current state.
        setEnabled(calculateEnabledState());
    }
    
    /**
     * Per-record changes are ignored; only a full tablesChanged rebuilds the menu.
     */
    public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
        // nothing to do
    }
    
    /**
     * action class for new asset types
     */
    public class NewSubAssetAction extends AbstractAction
    {
        /**
         * Creates a temporary child of the planning root of one asset type and checks it in with a
         * chosen number of new elements.
         */
        String title;
        AssetTypedef assetTypeDef;
        String assetType;
        
        public NewSubAssetAction(String title, AssetTypedef assetTypeDef)
        {
            super(title);
            this.title = title;
            this.assetTypeDef = assetTypeDef;
            this.assetType = assetTypeDef.getAssetType();
            // Uses the outer action's rules, so a menu built while the planning is locked shows
            // disabled entries.
            setEnabled(NewElementsUIAction.this.calculateEnabledState());
                    
        }
    
        public void actionPerformed(ActionEvent e)
        {
            final PlanningModel planningModel = planningModelRef.getService();
            if (planningModel == null)
            {
                return;
            }
            try
            {
                logger.finer(getClass().getName() + ".actionPerformed: Create a new sub asset of type: " + assetType);
                // Checked again at run time, because the item's enabled state may be stale.
                if (!actionEnabled)
                {
                    return;
                }
                    
                final AssetRef parentAssetRef = planningModel.getRootAssetRef();
                final String assetApp = assetTypeDef.getDefApplication();
                // The one-element array is both handed to setAssetRefs and read again by the
                // transaction callback.
                final AssetRef[] tempAssetRef = new AssetRef[] { AssetFactory.createTempAsset(appSession, assetApp, assetType, parentAssetRef)};
                final Asset tempAsset = tempAssetRef[0].getAsset();
                // Links the temporary asset to the planning root as a TARGET child before the
                // check-in runs.
                tempAsset.struct().createOrGetParentAssetRel(parentAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
    
                final AssetElement refElement;
                final AssetElement refRootElement = planningModel.getRootAssetRef().getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.TARGET);
                if (refRootElement != null)
                {
                    refElement = refRootElement.struct().getFirstInChildSequence();
                }
                else
                {
                    refElement = null;
                }
                // Without a root element or a first child, the new elements get width and height
                // 0.
                final double elementWidth = refElement == null ? 0 : refElement.getWidthMm();
                final double elementHeight = refElement == null ? 0 : refElement.getHeightMm();
                
                final ActionData data = new ActionData();
                data.setAssetRefs(tempAssetRef);
                data.setProperty("canKeepOpen", false);
                data.setProperty("showDialogFor", CheckinNewAction.ShowDialogFor.ALL);
                data.setProperty("dialogKey", "dialog-asset-check-in-new-with-elements");
        
                // Subclassed only to attach a callback to the transaction the check-in creates.
                @SuppressWarnings("serial")
                final CheckinNewAction action = new CheckinNewAction(appSession, data)
                {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    protected AssetTransaction createAssetTransaction() 
                    {
                        final AssetTransaction ta = super.createAssetTransaction();
                        ta.addTransactionCallback(new AssetTransaction.TransactionCallback()
                        {
                            @SuppressWarnings("synthetic-access")
                            public void beforeActions(AssetTransaction transaction, int cmdState) throws Exception {}
            
                            @SuppressWarnings("synthetic-access")
                            public void afterActions(AssetTransaction transaction, int cmdState) throws Exception 
                            {
                                // Elements are added only when the callback reports cmdState 2;
                                // for any other state the temporary asset is left unchanged.
                                if (cmdState == 2)
                                {
                                    final Asset tempAsset = tempAssetRef[0].getAsset();
                                    AssetElement rootAssetElement = tempAsset.struct().createAssetElement(AssetTyping.AssetRelType.TARGET);
            
                                    // The dialog data carries the user's entries; a missing dialog
                                    // or "temp" slot aborts the callback with an
                                    // IllegalStateException.
                                    ActionData dialogData = getDialogData();
                                    if (dialogData == null)
                                    {
                                        throw new IllegalStateException("ActionData not found");
                                    }
                                    final AXml[] tempSlot = dialogData.getSlotXml("temp");
                                    if (tempSlot == null || tempSlot.length == 0) {
                                        throw new IllegalStateException("Temp slot not found");
                                    }
            
                                    // create the requested number of child elements with the reference element's size
                                    final int elementCount = tempSlot[0].getAttrInt("number-of-elements", 0);
                                    AssetElement childAssetElement = null;
                                    // With number-of-elements 3, three children are created and
                                    // appended to the sequence in order, each sized like the
                                    // reference element. A missing attribute gives 0 and no
                                    // children.
                                    for (int ii=0; ii<elementCount; ii++)
                                    {
                                        childAssetElement = rootAssetElement.struct().createChildElement();
                                        childAssetElement.struct().addToSequence();
                                        childAssetElement.setWidthMm(elementWidth);
                                        childAssetElement.setHeightMm(elementHeight);
                                    }
                                }
                            }
                        });
            
                        return ta;
                    }
                };
                action.setOwner(window);
                // Owner and controller must be set before ActionManager.execute runs the action.
                action.setActionController(UIAction.defaultActionController);
                
                final ActionStateListener actionStateListener = new AbstractActionStateListener(true, false)
                {
                    @SuppressWarnings("synthetic-access")
                    public void stateChanged(Action action, Action.ActionState newState)
                    {
                        // On completion the new asset's type is looked up in the cached typedefs
                        // and recorded as the last new asset type.
                        if (newState.equals(Action.ActionState.COMPLETED))
                        {
                            final String type = tempAsset.getType();
                            final AssetTypedef typeDef = appSession.getCachedTables().getEntry(AssetTypedef.newPk(type));
                            PlanningComponent.setLastNewAssetType(typeDef);
                        }
                    }
                    
                };
                // The inner listener is wrapped, so check-in-new state handling for this window
                // runs around it.
                ActionStateListener asLsnr = new CheckinNewActionStateListener(actionStateListener, window, logger);
                ActionManager.execute(action, null, asLsnr);
            }
            catch (Exception e1)
            {
                // Any exception raised while preparing or starting the action is shown in a dialog
                // titled with the outer action's text.
                ExceptionDialog.showDialog(window, e1, getText(), logger);
            }
        }
    }


}
