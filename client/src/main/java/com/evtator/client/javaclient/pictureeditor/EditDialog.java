/*
 * Shows a non-modal palette dialog for the picture editor's current edit mode, with the mode's
 * edit panel above a row of cancel and apply buttons. init builds the panes and buttons once.
 * setup is then called for each mode change: it detaches observers from the previous mode, swaps
 * in the new edit panel, sets the title, shows or hides the dialog, and attaches an observer that
 * keeps the buttons' enabled state in step with the mode. Button clicks and window cancel are
 * forwarded to the owning PictureEditorWindow's apply and cancel operations.
 */
package com.evtator.client.javaclient.pictureeditor;

import com.evtator.client.javaclient.pictureeditor.editmode.DefaultEditMode;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * A window which shows the current edit tool
 * 
 */
public class EditDialog extends AbstractWindow
{
   private static final String WINDOW_KEY = "pictureeditor-editdialog";
   
   private PictureEditorWindow pictureEditorWindow;

   private TransparentPanel editPane;
   private TransparentPanel toolPane;
   /**
    * Panel created by the current edit mode; it may be null, in which case editPane stays empty.
    */
   private JComponent toolPanel;
   private JButton cancelButton;
   private JButton applyButton;
   private JLabel editModeLabel;
   
   /**
    * Mode last passed to setup; null until setup is first called.
    */
   private EditMode editMode;
   private EditModeObserver editModeObserver;
   
   /**
    * Create a new instance
    * 
    * @param owner
    */
   public EditDialog(PictureEditorWindow owner)
   {
      super(WINDOW_KEY);
      
      this.pictureEditorWindow = owner;
   }
   
   @Override
   protected WindowImpl createWindowComponent()
   {
      // The palette is owned by the editor window's component, which is cast to Frame, so that
      // component must be a Frame.
      return new PictureEditorPaletteImpl(this, (Frame) pictureEditorWindow.getWindowComponent());
   }
   
   @Override
   protected void init(Map<String, Object> properties)
   {
      this.editModeLabel = new JLabel();
      
      toolPane = new TransparentPanel();
      toolPane.setLayout(new BorderLayout());
      
      editPane = new TransparentPanel();
      editPane.setLayout(new BorderLayout());
      editPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      toolPane.add(editPane, BorderLayout.CENTER);
      
      // ButtonPane's constructor assigns cancelButton and applyButton, so it must run before
      // applyButton is made the default button below.
      toolPane.add(new ButtonPane(), BorderLayout.SOUTH);
      
      getMainPane().add(toolPane, BorderLayout.CENTER);
      
      setModal(false);
      
      // Created once here so setup can register the same observer with each mode's observable.
      editModeObserver = new EditModeObserver();
      getRootPane().putClientProperty("Window.style", "small");
      // Makes Enter in the dialog trigger apply.
      getRootPane().setDefaultButton(applyButton);
   }

   /**
    * Sets up the edit dialog for the specified edit mode
    * 
    * @param editMode
    */
   public void setup(EditMode editMode)
   {
      EditMode oldEditMode = this.editMode;
      if (oldEditMode != null)
      {
         // Detaching from the previous mode stops its change notifications from updating this
         // dialog's buttons after the switch.
         oldEditMode.getObservable().deleteObserver(editModeObserver);
         
         if (toolPanel != null && toolPanel instanceof Observer)
            oldEditMode.getObservable().deleteObserver((Observer)toolPanel);
      }
      
      this.editMode = editMode; 

      // Clears the previous mode's panel before adding the new one.
      editPane.removeAll();
      toolPanel = editMode.createEditPanel(pictureEditorWindow);
      if (toolPanel != null)
         editPane.add(toolPanel, BorderLayout.CENTER);
      editModeLabel.setText(editMode.getDescription());
      setTitle(editMode.getDescription());
      
      // The default mode hides the dialog, and the private setVisible also refuses to show it in
      // that mode.
      if (editMode instanceof DefaultEditMode)
      {
         // no dialog for default
         setVisible(false);
      }
      else
      {
         setVisible(true);
         
         if (getWindowComponent() instanceof JDialog)
         {
            JDialog dia = (JDialog) getWindowComponent();
            // Packing runs while the dialog is resizable; the dialog is then fixed at the packed
            // size for the new panel.
            dia.setResizable(true);
            getWindowComponent().pack();
            dia.setResizable(false);
         }
         else
            logger.warning("Dialog is not a descendent of JDialog.");
         
      }
      
      editMode.getObservable().addObserver(editModeObserver);
      // Calling update directly sets the button states for the new mode at once, instead of
      // waiting for its first notification.
      editModeObserver.update(editMode.getObservable(), null);
   }
   
   private void setVisible(boolean visible)
   {
      // Keeps the dialog hidden while the default mode is active, whoever calls this.
      if (visible && editMode instanceof DefaultEditMode)
         return;
      
      getAppWindow().setVisible(visible);
   }
   
   private class PictureEditorActionListener implements ActionListener
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         String cmd = e.getActionCommand();
         // Commands come from ButtonPane's two buttons; any other command is ignored.
         if ("apply".equals(cmd))
            pictureEditorWindow.applyEditOperation();
         else if ("cancel".equals(cmd))
            pictureEditorWindow.cancelEditOperation();
      }
   }

   private class EditModeObserver implements Observer
   {
      @Override
      public void update(Observable o, Object arg)
      {
         // Apply is enabled only while the current mode reports a change.
         applyButton.setEnabled(editMode.hasChange());
         
         // the cancel button is disabled in the default edit mode
         cancelButton.setEnabled(!(editMode instanceof DefaultEditMode));
         
      }
   }
   
   private class ButtonPane extends TransparentPanel
   {
      public ButtonPane()
      {
         super(new BorderLayout());
         
         ApplicationSession appSession = ApplicationSession.getSession();
         
         ActionListener actionListener = new PictureEditorActionListener();
         
         cancelButton = new JButton(appSession.getLocalizedString("cancel"));
         cancelButton.setMaximumSize(new Dimension(3, 3));
         cancelButton.setActionCommand("cancel");
         cancelButton.addActionListener(actionListener);
         
         applyButton = new JButton(appSession.getLocalizedString("apply"));
         applyButton.setActionCommand("apply");
         applyButton.addActionListener(actionListener);
         
         TransparentPanel buttonPanel = new TransparentPanel(new FlowLayout(FlowLayout.RIGHT));
         buttonPanel.add(cancelButton);
         buttonPanel.add(applyButton);
         
         this.add(buttonPanel, BorderLayout.CENTER);
      }
   }
   
   @Override
   public void cancel()
   {
      // Cancelling the window goes to the same editor operation as the cancel button.
      pictureEditorWindow.cancelEditOperation();
   }
}
