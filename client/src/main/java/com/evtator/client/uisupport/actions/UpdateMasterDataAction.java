/*
 * Sends a set of XML elements to the server under a fixed command and shows a warning dialog if
 * that fails. execute wraps the elements in a single data element and chains a server command
 * action carrying it. doInEventDispatchThread acts only on the ERROR state.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.serveractions.ServerActionAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.util.Collections;

/**
 * This client action takes a list of master data XMLs and passes this to the server.
 */
public class UpdateMasterDataAction extends AsyncUIAction {
  /**
   * Name of the server command; its only payload is the single data element built in execute.
   */
  private static final String CMD_UPDATE_MASTER_DATA = "client.common.update-master-data";

  private AppWindow window;
  private AXml[] xmls;

  public UpdateMasterDataAction(AppWindow window, String desc, AXml[] xmls) {
    super(window, desc);
    this.window = window;
    this.xmls = xmls;
  }

  @Override
  public void execute() throws Throwable {
    AXml data = AXml.createElement("data");
    // An empty array still sends an empty data element.
    for (AXml xml : xmls) {
      data.appendChild(xml.cloneMutableDeep());
    }

    ServerActionAction commandAction = new ServerActionAction(appSession, CMD_UPDATE_MASTER_DATA, Collections.singleton(data));
    commandAction.setThrowUserCancelledException(true);
    executeNextEx(commandAction);
  }


  @Override
  public void doInEventDispatchThread(Action.ActionState state) {
    // Only the error state shows the warning; the dialog takes its title and message from the
    // table-configuration keys.
    if (state == Action.ActionState.ERROR) {
      DialogFactory.showWarningDialog(appSession.getLocalizedString("tableconfig-error"),
        appSession.getLocalizedString("tableconfig-error-when-deleting"), (Window) window);
    }
  }

}
