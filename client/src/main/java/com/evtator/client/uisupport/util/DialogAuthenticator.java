/*
 * Supplies credentials for Java's network authentication by showing an AuthenticationDialog and
 * returning whatever the user entered. getPasswordAuthentication clears the shared result field.
 * It then calls run() directly on the Swing event dispatch thread, or hands it to invokeAndWait
 * from any other thread, and returns the value that run() stored.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.AuthenticationDialog;

import java.awt.Frame;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Authenticator that displays an dialog to enter user name and password.
 */
public class DialogAuthenticator extends Authenticator implements Runnable {

  private static Logger logger = Logger.getLogger(DialogAuthenticator.class.getName());

  private ApplicationSession appSession;
  private PasswordAuthentication result;

  public DialogAuthenticator(ApplicationSession appSession) {
    this.appSession = appSession;
  }

  @Override
  /**
   * Show a dialog to enter user name and password. This is done
   * in the Swing event dispatch thread.
   */
  protected PasswordAuthentication getPasswordAuthentication() {
    // Cleared first so that a failed dialog call returns null rather than the answer to an earlier
    // request.
    result = null;
    if (SwingUtilities.isEventDispatchThread()) {
      run();
    } else {
      try {
        // invokeAndWait blocks this thread until run() has finished on the event dispatch thread,
        // so result is already set when it is read below.
        SwingUtilities.invokeAndWait(this);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Error while showing authentication dialog", e);
      }
    }
    return result;
  }

  @Override
  public void run() {
    String title = appSession.getLocalizedString("authentication");
    // No owner frame is passed, and the prompt text comes from the authentication request
    // currently being served.
    AuthenticationDialog dialog = new AuthenticationDialog((Frame) null, appSession, title, getRequestingPrompt(), null);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.toFront();
    dialog.setVisible(true);
    result = dialog.getResult();
  }

  /**
   * Sends a request with a fixed host, port 1000, protocol, prompt and scheme through the
   * Authenticator installed as the default.
   */
  public static void test(ApplicationSession appSession) {
    requestPasswordAuthentication("hallo", null, 1000, "http", "Authenticate at host",
        "scheme");
  }
}
