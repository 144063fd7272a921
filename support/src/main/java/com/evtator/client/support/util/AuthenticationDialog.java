/*
 * Modal Swing dialog that asks for a user name and a password below a caller-supplied prompt. The
 * OK button, which is also the Enter-key default, stores the two values as a
 * PasswordAuthentication. Cancel stores null, and both buttons then hide and dispose the dialog.
 * Because the dialog is modal, showing it blocks the caller until it closes, after which the
 * caller reads getResult.
 */
package com.evtator.client.support.util;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.PasswordAuthentication;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Authentication dialog.
 * 
 *
 */
@SuppressWarnings("serial")
public class AuthenticationDialog extends JDialog implements ActionListener {
  
  /**
   * Null until OK is pressed and set back to null by Cancel. Closing the window without either
   * button leaves it unchanged.
   */
  private PasswordAuthentication dialogResult;
  
  private JTextField userNameField;
  private JPasswordField passwordField;
  private JButton okButton;
  private JButton cancelButton;
  
  /**
   * Passing true to the superclass makes the dialog modal to its owner; the Frame overload does
   * the same.
   */
  public AuthenticationDialog(Dialog dialog, ApplicationSession appSession, String title, String promt, String dfltName) {
    super(dialog, true);
    init(appSession, title, promt, dfltName);
  }
  
  public AuthenticationDialog(Frame frame, ApplicationSession appSession, String title, String promt, String dfltName) {
    super(frame, true);
    init(appSession, title, promt, dfltName);
  }
  
  /**
   * The grid puts the prompt on row 0 across two columns, the user label and field on row 1 and
   * the password label and field on row 2. The buttons go in the SOUTH region of the content pane.
   */
  private void init(ApplicationSession appSession, String title, String promt, String defaultName) {
    setTitle(title);
    
    getContentPane().setLayout(new BorderLayout());
    
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    
    JPanel editorPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    // One constraints object is reused for every component, and GridBagLayout.setConstraints
    // stores a copy. That is why each block sets weightx, gridx, gridy, gridwidth and insets again
    // instead of relying on earlier values.
    GridBagConstraints c = new GridBagConstraints();
    editorPanel.setLayout(gridbag);
    c.fill = GridBagConstraints.HORIZONTAL;
    
    JLabel messageLabel = new JLabel();
    messageLabel.setText(promt);
    c.weightx = 0;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 2;
    c.insets = new Insets(0, 0, 10, 0);
    // Leaves 6 pixels above the prompt, 12 on its left and 10 below it, which separates it from
    // the input rows.
    c.insets = new Insets(6, 12, 10, 0);
    gridbag.setConstraints(messageLabel, c);
    editorPanel.add(messageLabel);
    
    JLabel labelUser = new JLabel();
    labelUser.setText(appSession.getLocalizedString("labelUser"));
    c.weightx = 0;
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    c.insets = new Insets(0, 0, 0, 0);
    c.insets = new Insets(6, 12, 0, 0);
    gridbag.setConstraints(labelUser, c);
    editorPanel.add(labelUser);
    
    userNameField = new JTextField(15);
    if (defaultName != null) {      
      userNameField.setText(defaultName);
    }
    c.weightx = 0;
    c.gridx = 1;
    c.gridy = 1;
    c.gridwidth = 1;
    c.insets = new Insets(0, 0, 0, 0);
    // The 12-pixel right inset keeps the text field away from the dialog's right edge; the
    // password field uses the same inset.
    c.insets = new Insets(6, 12, 0, 12);
    gridbag.setConstraints(userNameField, c);
    editorPanel.add(userNameField);
    
    JLabel passwordLabel = new JLabel();
    passwordLabel.setText(appSession.getLocalizedString("labelPassword"));
    c.weightx = 0;
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 1;
    c.insets = new Insets(0, 0, 0, 0);
    c.insets = new Insets(6, 12, 0, 0);
    gridbag.setConstraints(passwordLabel, c);
    editorPanel.add(passwordLabel);
    
    passwordField = new JPasswordField(15);
    c.weightx = 0;
    c.gridx = 1;
    c.gridy = 2;
    c.gridwidth = 1;
    c.insets = new Insets(0, 0, 0, 0);
    c.insets = new Insets(6, 12, 0, 12);
    gridbag.setConstraints(passwordField, c);
    editorPanel.add(passwordField);
    
    mainPanel.add(editorPanel);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    
    okButton = new JButton(appSession.getLocalizedString("ok"));
    // The strings "OK" and "CANCEL" are matched in actionPerformed, so both places must change
    // together.
    okButton.setActionCommand("OK");
    okButton.addActionListener(this);
    
    cancelButton = new JButton(appSession.getLocalizedString("cancel"));
    cancelButton.setActionCommand("CANCEL");
    cancelButton.addActionListener(this);
    
    JComponent buttonPane = CSSwingUtilities.createButtonPanel(okButton, cancelButton);  
    getContentPane().add(buttonPane, BorderLayout.SOUTH);
    
    userNameField.requestFocusInWindow();
    // Pressing Enter anywhere in the dialog fires the OK button and so stores the entered
    // credentials.
    getRootPane().setDefaultButton(okButton);
  }
  
  public PasswordAuthentication getResult() {
    return dialogResult;
  }
  
  /**
   * Any action command other than "OK" or "CANCEL" is ignored and leaves the dialog open.
   */
  public void actionPerformed(ActionEvent e) {    
    String cmd = e.getActionCommand();
    if ("OK".equals(cmd)) {
      dialogResult = new PasswordAuthentication(userNameField.getText(), passwordField.getPassword());
      setVisible(false);
      // Disposing releases the window, but the dialog object and dialogResult can still be read
      // through getResult afterwards.
      dispose();
      
    } else if ("CANCEL".equals(cmd)) {
      dialogResult = null;
      setVisible(false);
      dispose();
    }
  }

}
