/*
 * Saves the text of the current text pane to a local file the user picks. The pane comes from the
 * HasTextPane service. Its text is converted to native line breaks and written through a buffered
 * writer. The static file-picker helper can also be used on its own.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.TextUtil;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.CSFileChooser;
import com.evtator.client.uisupport.util.HasTextPane;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;

/**
 * Saves an text editor content to local file.
 */
public class SaveToLocalFileUIAction extends UIAction
{

	/**
	 * Kept between calls, so if no HasTextPane service is found, the pane from an earlier call is
	 * reused.
	 */
	private JEditorPane textPane;

	public SaveToLocalFileUIAction(ApplicationSession ApplicationSession, AppWindow window, AXml actionXml)
	{
		super(ApplicationSession, window, actionXml);
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception
	{
		HasTextPane hasTextPaneContainer = getService(HasTextPane.class);
		if (hasTextPaneContainer != null)
			textPane = hasTextPaneContainer.getTextPane();
		if (textPane == null)
			return;
		{
			String text = textPane.getText();
			// An empty filename means the chooser opens on the home directory with no name filled
			// in. If the dialog is cancelled, nothing is written.
			File localFile = selectFileToSave("", getAbstractWindow().getMainPane());
			if (localFile == null)
				return;

			logger.info("saving document to " + localFile);

			// Converts line breaks before writing, so the file matches local platform conventions.
			text = TextUtil.convertLineBreaksToNative(text);
			// OutputStreamWriter without a charset uses the platform default encoding, and
			// FileOutputStream truncates an existing file, so a chosen existing file is
			// overwritten.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localFile)));
			out.write(text);
			out.close();
		}
	}

	/**
	 * Opens a files-only save dialog rooted at the user's home directory, with filename
	 * preselected there. Returns the chosen file on approve, or null on any other result.
	 */
	public static File selectFileToSave(String filename, Component parentComponent)
	{
		final CSFileChooser chooser = new CSFileChooser();
		File dir = new File(System.getProperty("user.home"));
		chooser.setCurrentDirectory(dir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File(dir, filename));
		int result = chooser.showSaveDialog(parentComponent, true);

		if (result == JFileChooser.APPROVE_OPTION)
		{
			return chooser.getSelectedFile();
		}
		return null;
	}
}
