/*
 * Loads a local text file chosen by the user into the text pane supplied by the window's
 * HasTextPane service. uiActionPerformed takes the pane, lets selectFileToOpen show a chooser that
 * starts in the user's home directory, reads the file with loadTextFile and then moves focus and
 * the caret to the start. Nothing changes while textPane is still null or when the chooser is
 * cancelled.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.CSFileChooser;
import com.evtator.client.uisupport.util.HasTextPane;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Open local text file (client side).
 */
public class OpenLocalFileUIAction extends UIAction {

   /**
    * Kept between calls and replaced only when the service returns a container, so a later call
    * without one reuses the previous pane.
    */
   private JEditorPane textPane;

   public OpenLocalFileUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
      super(appSession, window, actionXml);
   }

   @Override
   public void uiActionPerformed(ActionEvent event) throws Exception {

      final HasTextPane hasTextPaneContainer = getService(HasTextPane.class);
      if (hasTextPaneContainer != null) {
         textPane = hasTextPaneContainer.getTextPane();
      }
      if (textPane != null) {
         File file = selectFileToOpen(getAbstractWindow().getMainPane());
         if (file == null) {
            return;
         }
         logger.info("open file " + file.getName() + " as text)");
         String text = loadTextFile(file);

         textPane.setText(text);
         // The caret is moved on the event queue after setText, so the text is shown from its top.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               textPane.requestFocusInWindow();
               textPane.setCaretPosition(0);
            }
         });
      }

   }

   /**
    * The text is read line by line with the platform default charset and joined with '\n', so line
    * ends are normalized and a trailing newline is always added; for example, a\r\nb becomes
    * a\nb\n, and an empty file gives an empty string.
    */
   static String loadTextFile(File file) throws IOException {

      InputStream in = new BufferedInputStream(new FileInputStream(file));
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));

      StringBuilder buf = new StringBuilder();
      String line;

      while ((line = reader.readLine()) != null) {
         buf.append(line).append('\n');
      }
      reader.close();
      return buf.toString();

   }

   /**
    * Present a file select dialog and return selected file
    *
    * @param parentComponent
    * @return selected file (or <code>null</code>)
    */
   static File selectFileToOpen(Component parentComponent) {
      CSFileChooser chooser = new CSFileChooser();

      // The chooser starts in the directory named by the user.home system property.
      File dir = new File(System.getProperty("user.home"));

      chooser.setCurrentDirectory(dir);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

      int result = chooser.showOpenDialog(parentComponent);

      // Only the approve option returns a file; cancelling or closing the chooser gives null.
      if (result == JFileChooser.APPROVE_OPTION) {
         return chooser.getSelectedFile();
      }

      // command cancelled
      return null;
   }

}
