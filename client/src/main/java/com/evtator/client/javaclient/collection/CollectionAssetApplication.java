/*
 * Registers collection handling under the application ID and hands out a CollectionAssetAction for
 * each asset command. Collection windows are found by scanning WindowRegistry for a
 * CollectionQueryService whose collection asset has an equal ID, so openWindow reuses an open
 * window for the same collection. Lookups run on the calling thread, while closing, creating and
 * showing windows are queued onto the Swing event thread with invokeLater. Checkout needs both a
 * generic checkout permission and the application permission.
 */
package com.evtator.client.javaclient.collection;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.javaclient.uiactions.CollectionDetachUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class CollectionAssetApplication extends DefaultAssetApplication {

    public static final String APPLICATION_ID = "collection";

    /**
     * Casts whatever the manager holds under APPLICATION_ID, so a different registered type there
     * fails with ClassCastException.
     */
    public static CollectionAssetApplication getInstance() {
        return (CollectionAssetApplication) AssetApplicationManager.getInstance().getAssetApplication(APPLICATION_ID);
    }

    @Override
    public String getID() {
        return APPLICATION_ID;
    }

    @Override
    public boolean hasPermission(AssetRef assetRef) {
        return AssetPermissionManager.hasAssetPermission("app_collection_all", assetRef);
    }

    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID,
            HistoryLogFunction logAction) {
        return new CollectionAssetAction(appSession, this, assetRef, actionID, logAction);
    }

    /**
     * Returns false whatever the asset.
     */
    public boolean needStorageAtCheckout() {
        return false;
    }

    /** Retrieve window for given asset. */
    public CollectionQueryService getWindow(AssetRef assetRef) {
        // Returns the first match in registry order and null if none matches. Windows without the
        // service or without a collection asset are skipped.
        for (AppWindowBase win : WindowRegistry.getWindows()) {
            CollectionQueryService service = win.getService(CollectionQueryService.class);
            if (service != null && service.getCollectionAssetRef() != null) {
                if (service.getCollectionAssetRef().isEqualID(assetRef)) {
                    return service;
                }
            }
        }
        return null;
    }

    public void closeWindow(AssetRef assetRef) {
        final CollectionQueryService service = getWindow(assetRef);
        if (service == null) {
            return;
        }
        // The close runs later on the event thread, using the service found now.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                service.getQueryWindow().close(new AppWindowBase.CloseParameters());
            }
        });
    }

    public void openWindow(final AssetRef assetRef, final boolean isReadOnly) {
        Action action = Action.getCurrentThreadAction();
        // Only when called inside a running action is that action told to activate the application
        // when it ends.
        if (action != null) {
            action.setActivateApplicationAtEnd(true);
        }
        // Looked up on the calling thread; the runnable below reuses it, or creates a window if it
        // is null.
        final CollectionQueryService service = getWindow(assetRef);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                CollectionQueryService win = service;
                if (win == null) {
                    // The window is opened with a null first argument, and its own
                    // CollectionQueryService takes the place of the missing one.
                    AbstractWindow w = AssetQueryWindow4.openCollectionWindow(null, assetRef, isReadOnly);
                    win = w.getService(CollectionQueryService.class);

                    // Only a newly created editable window gets this binding. While any child of
                    // the root pane has focus, Backspace maps to a CollectionDetachUIAction under
                    // REMOVE_TARGET_RELATIONS. Read-only and reused windows get no new binding.
                    if (!isReadOnly) {
                        // Assumes the window component is a JFrame; any other type throws
                        // ClassCastException.
                        JRootPane rootPane = ((JFrame) win.getQueryWindow().getWindowComponent()).getRootPane();
                        Object actionKey = "REMOVE_TARGET_RELATIONS";
                        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
                        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), actionKey);
                        rootPane.getActionMap().put(
                                actionKey,
                                new CollectionDetachUIAction(ApplicationSession.getSession(), w.getAppWindowAdapter(),
                                        AXml.createElement("action")));

                    }
                }
                ((AbstractWindow) win.getQueryWindow()).showWindow();
            }
        });
    }

    @Override
    public AssetTyping.AssetRelType getDefaultChildRelationType() {
        // New child relations default to TARGET, the type the collection sorting code reads.
        return AssetTyping.AssetRelType.TARGET;
    }

    public boolean hasPermissionCheckout(AssetRef assetRef, boolean checkoutReadonly) {
        // A read-only checkout checks asset_checkout_readonly, and a normal one checks
        // asset_checkout. In either case app_collection_all must also hold through hasPermission.
        String permissionKey = checkoutReadonly ? "asset_checkout_readonly" : "asset_checkout";
        // validate generic checkout permissions
        if (!AssetPermissionManager.hasAssetPermission(permissionKey, assetRef)) {
            return false;
        }
        // validate application access
        return hasPermission(assetRef);
    }
}
