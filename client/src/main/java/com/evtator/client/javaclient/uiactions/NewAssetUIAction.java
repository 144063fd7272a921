/*
 * Offers one menu sub-action per main asset type, and each sub-action creates a temporary asset
 * and starts an asynchronous check-in of it as a new asset. The configured mode picks the kind of
 * sub-action: a standalone new asset, a new parent linked to every selected asset, or a new child
 * of exactly one selected asset. initPhase2 subscribes to selection and connection changes, and
 * each change rebuilds the sub-actions; dispose removes both subscriptions. The public static
 * helpers start the same kind of check-in from other code, either asynchronously or as the next
 * step of a running action.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.actions.CheckinNewActionStateListener;
import com.evtator.client.javaclient.assetquery2.AssetQueryEvents;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTableUtil;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractMenuUIAction;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class NewAssetUIAction extends AbstractMenuUIAction
        implements SelectionListener, ConnectionListener {
    /**
     * Shared by the instance check-in path and the static helpers, which have no instance logger;
     * it is handed to every CheckinNewActionStateListener created here.
     */
    private static Logger staticLogger = MiscUtil.getLogger();
    private enum Mode {
        STAND_ALONE,
        PARENT,
        CHILD
    }

    private final Mode mode;
    /**
     * Stays null until initPhase2, and stays null if the window has no asset selection;
     * getSubActions then treats the selection as empty.
     */
    private AssetSelection assetSelection;

    public NewAssetUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        try {
            // A mode value that fails to parse aborts construction with an unchecked exception
            // that wraps the ParseException.
            mode = MiscUtil.getEnumConst(actionXml.get("@mode"), Mode.class,
                    Mode.STAND_ALONE);
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The selection must be assigned before updateSubActions, because getSubActions reads it to
     * decide which PARENT or CHILD actions exist.
     */
    public void initPhase2() {
        super.initPhase2();

        ConnectionObservable connectionObservable = getApplication().getConnectionObservable();
        connectionObservable.addConnectionListener(this);

        assetSelection = window.getAssetSelection();
        if (assetSelection != null) {
            assetSelection.addSelectionListener(this);
        }
        updateSubActions();
    }

    /** Return one action per main asset type, depending on the mode and the current selection.
     * @return List of {@link NewAssetAction}, {@link NewParentAssetAction} or {@link NewSubAssetAction}
     */
    protected List<Action> getSubActions() {
        List<Action> result = MiscUtil.newArrayList();
        // With no selection object the array is empty, so PARENT and CHILD modes yield no actions
        // at all.
        AssetRef[] assets = (assetSelection != null) ? assetSelection.getAssets() : new AssetRef[0];
        CachedTables cachedTables = appSession.getCachedTables();
        // Without cached tables no asset types can be listed, so the menu gets an empty list.
        if (cachedTables == null) {
            return result;
        }

        CachedTable<AssetTypedef> assetTypeDefTable = cachedTables.getTable(AssetTypedef.class);
        // The main asset types come from the cached typedef records and are resolved for the
        // session locale; each one yields at most one action.
        List<AssetTypedef> mainAssetTypes = CachedTableUtil
                .getMainAssetTypes(assetTypeDefTable.getRecords(), appSession.getLocale());
        for (AssetTypedef assetType : mainAssetTypes) {
            AbstractAction action = null;
            // Example: with two assets selected, PARENT mode builds one action per type, and each
            // action links the new parent to both assets; CHILD mode builds none, and STAND_ALONE
            // ignores the selection.
            switch (mode) {
            case STAND_ALONE:
                action = new NewAssetAction(assetType.getName(), null, assetType);
                break;
            case PARENT:
                if (assets.length > 0) {
                    action = new NewParentAssetAction(assetType.getName(), null, assetType, assets);
                }
                break;
            case CHILD:
                // CHILD is the last case, so it needs no break.
                if (assets.length == 1) { // must be a single selection, only works with one asset
                    AssetRef selectedAssetRef = assets[0];
                    action = new NewSubAssetAction(assetType.getName(), null, assetType, selectedAssetRef);
                }
            }
            if (action != null) {
                // The constructors receive a null icon, so the per-type menu icon is set here,
                // after the action is built.
                action.putValue(Action.SMALL_ICON,
                        appSession.getMenuItemIcon(assetType.getAssetType(), assetType.getDefApplication()));
                result.add(action);
            }
        }
        return result;
    }

    /**
     * The action stays disabled whenever the user lacks the check-in-new permission, whatever the
     * base class decides.
     */
    public boolean calculateEnabledState() {
        return super.calculateEnabledState() && AssetPermissionManager.getPermissionCheckinNew();
    }

    /** Create a new asset */
    private class NewAssetAction extends AbstractAction {
        private AssetTypedef assetTypeDef;

        public NewAssetAction(String title, Icon icon, AssetTypedef assetType) {
            super(title, icon);
            assetTypeDef = assetType;
        }

        public void actionPerformed(ActionEvent e) {
            // Also returns early when invoked while the menu action is disabled.
            if (!actionEnabled)
                return;

            logger.finer(getClass().getName() + ".actionPerformed: Create a new asset of type: " + assetTypeDef);
            String asset_appl = assetTypeDef.getDefApplication();
            logger.fine("NewAssetAction: application is " + asset_appl);

            // The temporary asset gets the type's default application, the session database and
            // the current user; it is not linked to any other asset.
            AssetRef[] tempAssetRef = new AssetRef[]
                    { AssetFactory.createTempAsset(asset_appl, appSession.getDatabaseName(),
                    assetTypeDef.getAssetType(), null, appSession.getUserID()) };
            // The dialog is skipped if either the action configuration or the triggering event
            // forces the check-in; the asset then gets the localized placeholder name.
            boolean showDialog = !isForce() && !isForce(e);
            checkinNewAssetAsyncInternal(NewAssetUIAction.this, tempAssetRef, showDialog, null);
        }
    }

    /** Create a new sub asset of selected asset */
    private class NewSubAssetAction extends AbstractAction {
        private AssetTypedef assetTypeDef;
        private AssetRef parentAssetRef;
        private String assetType;

        public NewSubAssetAction(String title, Icon icon, AssetTypedef assetTypeDef, AssetRef parentAssetRef) {
            super(title, icon);
            this.assetTypeDef = assetTypeDef;
            this.parentAssetRef = parentAssetRef;
            this.assetType = assetTypeDef.getAssetType();
        }

        public void actionPerformed(ActionEvent e) {
            if (!actionEnabled)
                return;

            logger.finer(getClass().getName() + ".actionPerformed: Create a new sub asset of type: "
                + assetType);
            String asset_appl = assetTypeDef.getDefApplication();
            AssetRef tempAssetRef = AssetFactory.createTempAsset(appSession, asset_appl, assetType,
                    parentAssetRef);
            // The new child gets a parent relation to the selected asset, typed with the default
            // child relation of the parent's actual application. The parent is also passed on as
            // the connect-to-parent asset, so the completion event names it.
            tempAssetRef.getAsset().struct().createOrGetParentAssetRel(parentAssetRef.getAsset(),
                    AssetApplicationManager.getInstance()
                            .getAssetApplication(parentAssetRef.getAsset().getActualApplication())
                            .getDefaultChildRelationType());

            boolean showDialog = !isForce() && !isForce(e);
            checkinNewAssetAsyncInternal(NewAssetUIAction.this,
                    new AssetRef[] { tempAssetRef }, showDialog, parentAssetRef);
        }
    }

    /** Create a new parent asset of selected asset */
    private class NewParentAssetAction extends AbstractAction {
        private AssetTypedef assetTypeDef;
        private AssetRef[] childAssetRefs;
        private String assetType;

        public NewParentAssetAction(String title, Icon icon, AssetTypedef assetTypeDef,
                AssetRef[] childAssetRefs) {
            super(title, icon);
            this.assetTypeDef = assetTypeDef;
            this.childAssetRefs = childAssetRefs;
            this.assetType = assetTypeDef.getAssetType();
        }

        public void actionPerformed(ActionEvent e) {
            if (!actionEnabled)
                return;

            logger.finer(getClass().getName() + ".actionPerformed: Create a new parent asset of type: "
                    + assetType);
            String asset_appl = assetTypeDef.getDefApplication();
            AssetRef tempAssetRef = AssetFactory.createTempAsset(appSession, asset_appl, assetType, null);
            // One relation is made per selected asset, typed with the default child relation of
            // the new parent's own application. For example, three selected assets become three
            // children of the one new asset.
            for (AssetRef childAssetRef : childAssetRefs) {
                tempAssetRef.getAsset().struct().createOrGetChildAssetRel(childAssetRef.getAsset(),
                        AssetApplicationManager.getInstance()
                                .getAssetApplication(tempAssetRef.getAsset().getActualApplication())
                                .getDefaultChildRelationType());
            }

            boolean showDialog = !isForce() && !isForce(e);
            // The parent argument is null because the new asset is itself the parent.
            checkinNewAssetAsyncInternal(NewAssetUIAction.this,
                    new AssetRef[] { tempAssetRef }, showDialog, null);
        }
    }
    /**
     * This is the common path of the three sub-actions. It does nothing when no local folder
     * exists. It attaches two listeners: first the CheckinNewActionStateListener that wraps this
     * action's listener, and then, if a source component exists, one that announces the created
     * assets on completion.
     */
    private void checkinNewAssetAsyncInternal(AbstractAction abstractAction, AssetRef[] assetRefs,
            boolean showDialog, AssetRef connectToParentAssetRef) {
        if (!AbstractUIApplication.getInstance().getAssetManager().existsLocalFolder()) {
            return;
        }
        // Without a dialog nobody is asked for a name, so every asset gets the localized
        // placeholder name before the check-in is created.
        if (!showDialog) {
            for (AssetRef assetRef : assetRefs) {
                setAssetNoName(assetRef);
            }
        }

        CheckinNewAction action = CheckinNewAction.createInstance(appSession, null, assetRefs, null, false, showDialog);
        action.setOwner(window);
        action.setActionController(defaultActionController);
        if (connectToParentAssetRef != null) {
            action.setConnectToParentAsset(connectToParentAssetRef);
        }

        ActionStateListener listener = null;
        // The source prefers the menu component and falls back to the window; if both are null, no
        // ShowNewAssetsEvent is ever published for this check-in.
        final Object source = getComponent() != null ? getComponent() : getAbstractWindow();
        if (source != null) {
            listener = new AbstractActionStateListener(true, false) {
                @Override
                public void stateChanged(com.evtator.client.support.action.Action action,
                        com.evtator.client.support.action.Action.ActionState newState) {
                    // Only COMPLETED publishes; the event carries the check-in's result assets
                    // together with the source and the optional parent, and other state changes
                    // are ignored.
                    if (newState == com.evtator.client.support.action.Action.ActionState.COMPLETED) {
                        CheckinNewAction checkinAction = (CheckinNewAction) action;
                        List<AssetRef> assets = Arrays.asList(checkinAction.getResultAssets());
                        NotificationCenter.defaultInstance().publish(new AssetQueryEvents.ShowNewAssetsEvent(
                                source, assets, connectToParentAssetRef));
                    }
                }
            };
        }
        ActionStateListener asLsnr = new CheckinNewActionStateListener(getActionStateListener(),
                window, staticLogger);
        action.addStateListener(asLsnr);
        if (listener != null) {
            action.addStateListener(listener);
        }
        // The progress dialog is titled with the sub-action's NAME value, which is the asset type
        // name set in getSubActions.
        Progress progressDialog = AbstractUIApplication.getUIInstance()
                .getProgressDialog(getAbstractWindow(), (String) abstractAction
                .getValue(Action.NAME), action, false);
        ActionManager.execute(action, progressDialog);
    }

    /**
     * Overwrites any name the temporary asset already has with the localized "asset-no-name" text.
     */
    private void setAssetNoName(AssetRef assetRef) {
        String noName = appSession.getLocalizedString("asset-no-name");
        assetRef.getAsset().setName(noName);
    }

    /**
     * Delegates with a null progress.
     */
    public static void checkinNewAssetAsync(UIAction uiAction, ApplicationSession appSession,
            AssetRef[] assetRefs, boolean showDialog, AppWindow window,
            AssetRef connectToParentAssetRef)
    {
        checkinNewAssetAsync(uiAction, appSession, assetRefs, showDialog, window, null, connectToParentAssetRef);
    }

    /**
     * Unlike the instance path, this one sets no placeholder names and publishes no
     * ShowNewAssetsEvent; its listener is handed to ActionManager.execute instead of being added
     * to the action.
     */
    public static void checkinNewAssetAsync(UIAction uiAction, ApplicationSession appSession,
            AssetRef[] assetRefs, boolean showDialog, AppWindow window, Progress progress,
            AssetRef connectToParentAssetRef)
    {
        if (!AbstractUIApplication.getInstance().getAssetManager().existsLocalFolder()) {
            return;
        }

        CheckinNewAction action = CheckinNewAction.createInstance(appSession, null, assetRefs, null, false, showDialog);
        action.setOwner(window);
        action.setActionController(defaultActionController);
        if (connectToParentAssetRef != null) {
            action.setConnectToParentAsset(connectToParentAssetRef);
        }
        ActionStateListener asLsnr = new CheckinNewActionStateListener(
                uiAction.getActionStateListener(), window, staticLogger);
        ActionManager.execute(action, progress, asLsnr);
    }

    /**
     * Runs the check-in through parentAction.executeNextEx, so it runs as the next step of the
     * caller's action, and exceptions from it reach the caller. A transaction callback is
     * attached, and the optional listener is added after the standard one. Like the other helpers,
     * it returns silently when no local folder exists.
     */
    public static void checkinNewAssetSync(com.evtator.client.support.action.Action parentAction,
            ApplicationSession appSession,
            AssetRef[] assetRefs, boolean showDialog, AppWindow window,
            AssetTransaction.TransactionCallback transactionCallback, AssetRef connectToParentAssetRef,
            ActionStateListener actionStateListenerOpt) throws UserCancelledException, Throwable {
        if (!AbstractUIApplication.getInstance().getAssetManager().existsLocalFolder()) {
            return;
        }

        CheckinNewAction action = CheckinNewAction.createInstance(appSession, null, assetRefs, null, false, showDialog);
        action.setTransactionCallback(transactionCallback);
        action.setOwner(window);
        action.setActionController(defaultActionController);
        if (connectToParentAssetRef != null) {
            action.setConnectToParentAsset(connectToParentAssetRef);
        }

        ActionStateListener asLsnr = new CheckinNewActionStateListener(window, staticLogger);
        action.addStateListener(asLsnr);
        if (actionStateListenerOpt != null) {
            action.addStateListener(actionStateListenerOpt);
        }

        parentAction.executeNextEx(action);
    }

    public void selectionChanged(Selection selection) {
        // The available sub-actions depend on the selection, so they are rebuilt on every change.
        updateSubActions();
    }

    @Override
    public void connectionStateChanged(ApplicationSession appSession, boolean isOnline,
        boolean isReconnect)
    {
        // Rebuilt on every connection change, because the cached tables that getSubActions reads
        // may differ.
        updateSubActions();
    }

    @Override
    public void dispose() {
        if (assetSelection != null) {
            assetSelection.removeSelectionListener(this);
        }

        ConnectionObservable connectionObservable = getApplication().getConnectionObservable();
        connectionObservable.removeConnectionListener(this);
    }

} // end of class NewAssetUIAction
