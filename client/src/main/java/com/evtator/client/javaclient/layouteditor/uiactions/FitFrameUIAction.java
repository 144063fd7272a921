/*
 * Toolbar action inside the picture section dialog. The window's actual implementation is cast to
 * that dialog, and the "mode" attribute chooses which fitting method of the dialog runs.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.EditPictureSectionDialog;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * toolbar actions for EditPictureSectionDialog
 *
 */
public class FitFrameUIAction extends UIAction
{
	private EditPictureSectionDialog dialog;
	/**
	 * "fill-proportional" when the attribute is absent; "fit-proportional" is the only other mode
	 * handled.
	 */
	private String mode;
	
	public FitFrameUIAction(ApplicationSession session, AppWindow window, AXml actionXml)
	{
		super(session, window, actionXml);
		
		dialog = (EditPictureSectionDialog) window.getActualImplementation();
		mode = actionXml.getAttr("mode", "fill-proportional");
	}

	
	@Override
	public boolean calculateEnabledState()
	{
		if (!super.calculateEnabledState())
		{
			return false; // superclass
		}
		// No conditions beyond those of the superclass.
		return true;
	}

	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		if ("fill-proportional".equals(mode))
		{
			dialog.fillBoxProportional();
		}
		else if ("fit-proportional".equals(mode))
		{
			dialog.fitImageProportional();
		}
		else
		{
			// An unrecognized mode only logs a warning; the dialog is left unchanged.
			logger.warning("unknown mode: "+mode);
		}
	}

}
