/*
 * Saves a ContentEditorComponent's current content to its checked-out asset through a background
 * Action, one save at a time. save runs on the event dispatch thread. It captures the content,
 * asset and window, then hands an Action to ActionManager that stores the content under a
 * temporary asset ref and updates the asset. The isRunning flag rejects overlapping requests. It
 * is set in save and cleared by finished through invokeLater, so it is only touched on the EDT. An
 * optional callback receives the action's last exception once the action completes.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.support.xml.AXml;

import java.util.Date;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * SaveTask task for a {@link ContentEditorComponent}
 */
public class SaveTask {

    private final Logger logger = MiscUtil.getLogger();
    private final ContentEditorComponent component;
    private boolean isRunning;

    public SaveTask(ContentEditorComponent component) {
        this.component = component;
    }

    /**
     * Save content to the asset.
     * This executes the save action which stores the content to the given asset.
     * The caller can provide a callback that gets the execution state.
     *
     * @param callbackOpt an optional callback for the execution task
     */
    public void save(final CallBack<Throwable> callbackOpt) {
        // Checks that the caller is on the EDT, which isRunning depends on because it has no
        // synchronization.
        CSSwingUtilities.checkOnEDTEx();
        // A repeated request while a save runs is dropped, and the callback gets an exception as
        // the current content was not saved.
        if (isRunning) {
            logger.info("Save ignored as a save task is already running.");
            if (callbackOpt != null)
                callbackOpt.call(new IllegalStateException("Save ignored as a save task is already running."));
            return;
        }
        isRunning = true;

        // The content is captured here, before the action runs, so edits made while the save is in
        // progress are not part of this save.
        final AXml contentXml = component.getEditingComponent().getContent(false);
        final AssetRef assetRef = component.getModel().getAssetRef();
        final AbstractWindow window = component.getController().getWindow();

        Action action = new Action(ApplicationSession.getSession()) {
            @Override
            public String getDescription() {
                return appSession.getLocalizedString("save-content");
            }

            @Override
            protected void execute() throws UserCancelledException, Throwable {
                try {

                    // currversion -2 marks a checked out asset
                    if (assetRef.getCurrversion() != -2)
                        throw new IllegalStateException("Asset not checked out");
                    // The content is stored under a temporary ref created from the asset, and the
                    // update action is built on that same ref.
                    AssetRef tempTextAssetRef = assetRef.createTempAssetRef();
                    AssetAction updateAssetAction = new DefaultAssetAction(appSession, DefaultAssetApplication.getInstance(),
                            tempTextAssetRef, 11);
                    ContentEditorUtil.storeContentAndUpdateAsset(tempTextAssetRef, contentXml, updateAssetAction);
                    // The notification touches Swing, so it is posted back to the EDT. The time in
                    // the message is when the runnable runs, not when the store finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            String msg = appSession.getLocalizedString("incopy-editor-saved-msg", new Date());
                            EditingComponent editingComponent = SaveTask.this.component.getEditingComponent();
                            boolean shown = editingComponent.showNotification(msg);
                            if (!shown) {
                                window.setStatusText(msg, 5000);
                            }
                        }
                    });

                } finally {
                    // The finally block clears the running flag even when the checkout check or
                    // the store throws, so a failed save does not block later saves.
                    SaveTask.this.finished();
                }
            }
        };
        if (callbackOpt != null) {
            action.addStateListener(new ActionStateListener() {
                @Override
                public void stateChanged(Action action, Action.ActionState newState) {
                    // The callback runs on the EDT because invokeOnEDT returns true, and the
                    // action does not wait for it because invokeAndWait returns false.
                    if (newState.isCompleteState()) {
                        callbackOpt.call(action.lastException());
                    }
                }
                @Override
                public boolean invokeOnEDT() {
                    return true;
                }
                @Override
                public boolean invokeAndWait() {
                    return false;
                }
            });
        }
        ActionManager.execute(action, window.getProgressDialog(action), window.getDefaultActionStateListener());
    }

    private void finished() {
        // The reset is posted to the EDT because execute may run off that thread. Until this
        // runnable has run, a new save request is still rejected.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                isRunning = false;
            }
        });
    }

}
