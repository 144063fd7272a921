/*
 * Opens a print preview for the window this action belongs to. The constructor registers one
 * listener for both the PrintDocumentCreator and the HasPageable service, so the enabled state is
 * recomputed when either provider changes. Performing the action runs a PrintPreviewAction through
 * ActionManager, with a progress dialog attached to the window; that action builds the pageable
 * and then opens the preview dialog.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.HasEnabledState;
import com.evtator.client.support.print.HasPageable;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.dialogs.PrintPreviewDialog;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class PrintPreviewUIAction extends UIAction {

  public PrintPreviewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
    // Refreshes the enabled state whenever either print service changes.
    AppServiceListener<AppService> listener = new AppServiceListener<AppService>() {

      @Override
      public void activeServiceChanged(AppService previousService, AppService newService) {
        refresh();
      }
    };

    addServiceListener(PrintDocumentCreator.class, listener);
    addServiceListener(HasPageable.class, listener);
  }


  @Override
  public boolean calculateEnabledState() {
    PrintDocumentCreator printDocumentCreator = window.getService(PrintDocumentCreator.class);
    // A creator that reports itself disabled disables the action even when HasPageable is present.
    if (printDocumentCreator instanceof HasEnabledState &&
      !((HasEnabledState)printDocumentCreator).isEnabled()) {
      return false;
    } else {
      // Either service is enough to enable the action, but it is always disabled inside a
      // PrintPreviewDialog, so a preview cannot open another preview of itself.
      boolean enabled = (
        window.getService(HasPageable.class) != null ||
        window.getService(PrintDocumentCreator.class) != null) && // has service
          !(window instanceof PrintPreviewDialog); // not within PrintPreviewDialog
      return enabled && super.calculateEnabledState();
    }
  }

  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
    // The new action looks up both services from the window again, so it uses the providers active
    // at the moment of the click, not those seen by the last calculateEnabledState.
    Action action = new PrintPreviewAction(window);
    DefaultProgressDialog progressListener = new DefaultProgressDialog(appSession, window.getWindowComponent(),
      action.getDescription(), null, action);
    // Preview generation cannot be cancelled from the progress dialog.
    progressListener.setShowCancelProgress(false);
    ActionManager.execute(action, progressListener, window.getDefaultActionStateListener());
  }

}
