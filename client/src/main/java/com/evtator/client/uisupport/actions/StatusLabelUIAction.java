/*
 * Shows a label in the toolbar in place of a button, and does nothing when triggered. The label
 * starts with the action's own text. setStatusText records the last text given so refresh can show
 * it again, and refresh falls back to the action text until a status has been set. Neither menu
 * init method builds an item; both return null.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

/**
 * Action to store a text permanently on the form
*/
public class StatusLabelUIAction extends UIAction {

  private JLabel label = new JLabel();
  /**
   * Last text passed to setStatusText; it stays null until the first call, and while it is null
   * refresh shows the action's text instead.
   */
  private String statusText;
  
  public StatusLabelUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
    label.setText(getText());
     
  }
 
  @Override
  public void refresh() {
    if (statusText != null)
      setStatusText(statusText);
    else
      setStatusText(getText());
  }
 
  public void uiActionPerformed(ActionEvent e) throws Exception {
    /* action is not performed! */
  }

  public boolean calculateEnabledState() {
    return true;
  }

  @Override
  public boolean useCustomToolbarComponent() {
    return true;
  }

  @Override
  public JComponent createCustomToolbarComponent() {
    // Returns the single label field on every call, so later setStatus calls change the same
    // component that was handed out here.
    return label;
  }

  public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
    return null;
  }

  public JComponent initContextMenuItem2(JMenuItem menuItem, JComponent menu, AXml itemXml, AbstractApplication appManager){
    return null;
  }
  
  
  /** Set the text for the status label */
  public void setStatusText(String text) {
    // Stored before the label is updated so that a later refresh shows this text again instead of
    // the action text.
    statusText = text;
    label.setText(text);
  }

  /** Set the icon for the status label */
  public void setStatusIcon(Icon icon) {
    label.setIcon(icon);
  }

  /** Set the text and icon for the status label */
  public void setStatusTextAndIcon(String text, Icon icon) {
    setStatusText(text);
    setStatusIcon(icon);
  }

}
