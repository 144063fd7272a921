/*
 * Lets the user pick an existing asset as a template and check in a new asset based on it. The
 * action is enabled only when the base class's enabled state holds and the user may check in new
 * assets. When the action runs, a selection dialog opens. On OK, the chosen asset ref drives an
 * ApplyTemplateAction inside an AsyncUIAction, and its callback publishes a ShowNewAssetsEvent for
 * the created asset. Cancel just closes the dialog.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.AssetQueryEvents;
import com.evtator.client.javaclient.assettemplates.SelectTemplateDialog;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.template.ApplyTemplateAction;
import com.evtator.client.support.template.TemplateCallbackHandler;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collections;

/**
 * UI-Action to create a new object based on an existing object.
 */
public class NewAssetFromTemplateUIAction extends UIAction {

    /**
     * Constructor.
     *
     * @param appSession The client session.
     * @param window The application window.
     * @param actionXml The XML containing the action definition.
     */
    public NewAssetFromTemplateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /**
     * @see UIAction#calculateEnabledState()
     */
    @Override
    public boolean calculateEnabledState() {
        // The base class result is combined with the static check-in-new permission, so losing
        // either connection state or permission disables the action.
        return super.calculateEnabledState() && AssetPermissionManager.getPermissionCheckinNew();
    }

    /**
     * The actual implementation of the action: ask user to select an existing asset which becomes a
     * template.
     *
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    public void uiActionPerformed(ActionEvent e) throws Exception {
        final AppWindow appWindowAdapter = getAbstractWindow().getAppWindowAdapter();
        // The outcome is handled in the close handler's onOk and onCancel callbacks, not by a
        // return value from showDialog.
        SelectTemplateDialog.showDialog(getAbstractWindow().getWindowComponent(), appWindowAdapter,
            new AbstractWindow.DialogCloseHandler() {
                public void onOk(AbstractWindow dialog) {
                    dialog.close();
                    // The dialog result is cast to AssetRef, so any other result type would throw
                    // here, after the dialog has already closed.
                    final AssetRef dragAssetRef = (AssetRef) dialog.getResult();
                    // The event source is captured before the async work starts. It prefers the
                    // component that triggered the action and falls back to the window.
                    final Object source = (getComponent() != null ? getComponent() : getAbstractWindow());

                    new AsyncUIAction(appWindowAdapter, "Apply template") { //$NON-NLS-1$

                        protected void execute() throws UserCancelledException, Throwable {
                            // The USER relation subtype is handed to ApplyTemplateAction together
                            // with the selected template ref.
                            AssetTyping.AssetRelSubType relType = AssetTyping.AssetRelSubType.USER;
                            ApplyTemplateAction action =
                                new ApplyTemplateAction(appSession, dragAssetRef, null, relType,
                                    new TemplateCallbackHandler() {
                                        // Receives the ref of the created asset and wraps it in a
                                        // one-element set as the new assets to show.
                                        public void execCallback(AssetRef assetRef) throws Exception {
                                            NotificationCenter.defaultInstance().publish(
                                                new AssetQueryEvents.ShowNewAssetsEvent(source,
                                                    Collections.singleton(assetRef), null));
                                        }
                                    });
                            // Hands the apply action to the async task. Because execute declares
                            // Throwable, any failure is left to AsyncUIAction.
                            executeNextEx(action);
                        }
                    }.start();
                }

                public void onCancel(AbstractWindow dialog) {
                    // Cancelling creates nothing.
                    dialog.close();
                }
            });
    }
}
