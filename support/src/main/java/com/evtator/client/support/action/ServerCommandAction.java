/*
 * Runs a named server command template synchronously over the session's RMI connection. It sends
 * an optional XML payload and keeps the XML from the command's single unnamed result slot for
 * getResultXml. All the work happens in execute, which returns at once without error while the
 * connection is offline.
 */
package com.evtator.client.support.action;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;

/**
 * Action to be used in conjunction with a server command.
 * The action passes xml to the server and gets the result as xml, showing an indeterminate
 * progress while the command runs.
 *
 */
public class ServerCommandAction extends Action {

  private String templateName;
  /**
   * Optional payload; when null, the request carries no append data.
   */
  private AXml xml;
  /**
   * Stays null until execute finishes; it also stays unset when execute returned early because the
   * connection was offline.
   */
  private AXml resultXml;

  public ServerCommandAction(ApplicationSession appSession, String templateName) {
    super(appSession);
    this.templateName = templateName;
  }

  public ServerCommandAction(ApplicationSession appSession, String templateName, AXml xml) {
    super(appSession);
    this.templateName = templateName;
    this.xml = xml;
  }

  @Override
  public void execute() throws Exception {
    logger.fine("execute command template: " + templateName);
    // Going offline is not an error here, so a null getResultXml afterwards can mean the command
    // never ran.
    if (!appSession.getRMIConnection().isOnline()) {
      return;
    }

    setIndeterminateProgress(true);
    progressLog("servercommand-progress0");

    RMIRequest request = new RMIRequest();
    // Declares the one unnamed result slot that the answer is read from after the call.
    request.expectResultSlots(new String[] { "" });
    if (xml != null) {
      AXml appendXml = AXml.createElement("append");
      // A deep clone of the payload is wrapped in an append element and stored under the same
      // unnamed key as the result slot.
      appendXml.appendChild(xml.cloneMutableDeep());
      request.setAppendData("", appendXml);
    }

    progressLog("servercommand-progress1");
    // Blocks until the server answers, with cancellation tied to this action through CancelerImpl;
    // the returned request replaces the local one because the result slot is read from it.
    request = appSession.executeSyncRmiCommand(templateName, request, new CancelerImpl(this)).getRequest();
    progressLog("servercommand-progress2");
    resultXml = request.getXmlSlot("");
    logger.log(Level.FINEST, "result xml: ", resultXml);
    logger.fine("command template finished: " + templateName);
  }

  public AXml getResultXml() {
    return resultXml;
  }

  @Override
  public String getDescription() {
    return appSession.getLocalizedString("servercommand-description");
  }
}
