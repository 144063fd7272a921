/*
 * Fetches the list of views for a preview URL away from the UI thread and passes them to the
 * online preview component. execute runs the fetch and stores the list in a shared reference.
 * doInEventDispatchThread later reads that reference once the action reaches a complete state,
 * then sets the views and either shows or clears an error on the component. On failure the views
 * are cleared and the error message is shown with a user description or a stack trace as detail.
 */
package com.evtator.client.javaclient.onlinepreview;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AsyncUIAction;

import java.util.List;

/**
 * This action loads a list of views for a given preview URL.
 */
public class LoadViewsAction extends AsyncUIAction
{
    private final WebPreviewUtil.PreviewURL previewURL;
    private final OnlinePreviewComponent webPreviewComponent;
    private final AssetRef assetRef;
    /**
     * Carries the fetched list from execute to doInEventDispatchThread; stays unset when the fetch
     * throws.
     */
    private final Ref<List<View>> resultRef = Ref.create();

    public LoadViewsAction(AppWindowBase appWindow, WebPreviewUtil.PreviewURL previewURL, OnlinePreviewComponent webPreviewComponent, AssetRef assetRef)
    {
        super(appWindow, description());
        this.previewURL = previewURL;
        this.webPreviewComponent = webPreviewComponent;
        this.assetRef = assetRef;
    }

    /**
     * Static because it is evaluated as an argument to super(), before any instance method may be
     * called.
     */
    private static String description()
    {
        return ApplicationSession.getSession().getLocalizedString("webpreview-load-preview", new Object[0]);
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable
    {
        List<View> previewResult = WebPreviewUtil.getPreviewResult(previewURL);
        resultRef.set(previewResult);
    }
    
    @Override
    protected void doInEventDispatchThread(Action.ActionState state)
    {
        // Intermediate states are ignored, so the component is touched only once per run.
        if (!state.isCompleteState()) {
            return;
        }

        if (state == Action.ActionState.ERROR) {
            // clear the views on error
            webPreviewComponent.setViews(null, previewURL.url.toString());

            Throwable error = lastException();
            // Show 'dumped' stack trace only if not caused by a user error exception
            String detail = error instanceof UserErrorException ?
                    ((UserErrorException)error).getDescription() :
                    AppletUtil.getStackTraceAsString(error);
            webPreviewComponent.handleError(error.getMessage(), detail);
        } else if (state == Action.ActionState.COMPLETED) {
            webPreviewComponent.setViews(resultRef.get(), previewURL.url.toString());
            // A null or empty result still replaces the views, then shows a localized "no preview"
            // error naming the asset instead of clearing the error.
            if (resultRef.get() == null || resultRef.get().size() == 0) {
                ApplicationSession appSession = ApplicationSession.getSession();
                String errorText = appSession.getLocalizedString("webpreview-error-no-preview-available", new Object[]{assetRef.getDisplayName()});
                webPreviewComponent.handleError(errorText, null);
            } else {
                webPreviewComponent.clearError();
            }
        }
    }
}
