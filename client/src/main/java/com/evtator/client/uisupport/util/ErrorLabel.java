package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.Value;
import com.evtator.client.support.application.ApplicationSession;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Label to display error message. If there are error details, they are shown as 
 * tool tip and by a popup menu with a menu item "copy to clipboard".
 */
public class ErrorLabel extends JLabel {

  private String errorTitle;
  private String errorDetails;
  

  private void setup() {
    setText(errorTitle);
    setToolTipText(null);
    if (errorTitle == null) {
      setIcon(null);
      return;
    }

    final ApplicationSession session = ApplicationSession.getSession();
    setForeground(Color.RED);
    setIcon(session.getIcon("warning"));

    if (errorDetails == null) {
      return;
    }
    
    AbstractAction storeToClipboardAction = new AbstractAction(session.getLocalizedString("copy-to-clipboard")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (errorDetails == null) {
          return;
        }
        Logger.getAnonymousLogger().log(Level.INFO, "Error details saved to clipboard.");

        // Reads the current field at click time, so a later setError changes what is copied.
        getToolkit().getSystemClipboard().setContents(new StringSelection(errorDetails), null);
      }
    };
    
    // A popup listener is added on every setError with details, so repeated calls stack listeners.
    CSSwingUtilities.addPopupMenuMouseListener(this, new Value<JPopupMenu>() {      
      public JPopupMenu get() {
        JMenu menu = new JMenu();
        menu.add(storeToClipboardAction);
        return menu.getPopupMenu();
      }
    });
    
    String toolTipText = CSSwingUtilities.createHtmlTooltipText(MiscUtil.createHTML(errorDetails));
    setToolTipText(toolTipText);
  }

  /**
   * Set the error text and details for the given error message. Shows warning triangle icon and error details if present.
   *
   * @param errorTitle the error text to display
   * @param errorDetails the error details to show as tool tip and store into clipboard
   */
  public void setError(String errorTitle, String errorDetails) {
    this.errorTitle = errorTitle;
    this.errorDetails = errorDetails;
    setup();
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension d = super.getMinimumSize();
    // The width is forced to 100 regardless of text length, so a long message cannot hold its
    // layout wider.
    d.width = 100;
    return d;
  }

}
