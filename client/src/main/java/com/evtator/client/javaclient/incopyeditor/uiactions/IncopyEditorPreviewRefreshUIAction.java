/*
 * Reloads the preview panel of the Incopy editor's preview component. The action is enabled when
 * its component is an IncopyEditorPreviewComponent that currently has a preview panel. That state
 * is computed at initPhase2, and this class registers no listeners of its own to refresh it.
 * Performing the action repeats both checks and reloads only when they pass.
 */
package com.evtator.client.javaclient.incopyeditor.uiactions;

import com.evtator.client.javaclient.incopyeditor.IncopyEditorPreviewComponent;
import com.evtator.client.javaclient.incopyeditor.preview.PreviewPanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * This UIAction will refresh the preview on Incopy Editor when triggered.
 */
public class IncopyEditorPreviewRefreshUIAction extends UIAction
{
	public IncopyEditorPreviewRefreshUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml);
	}

	@Override
	public void initPhase2()
	{
		super.initPhase2();
		updateEnabledState();
	}

	@Override
	public boolean calculateEnabledState()
	{
		if (!(this.component instanceof IncopyEditorPreviewComponent))
		{
			return false;
		}
		IncopyEditorPreviewComponent pc = (IncopyEditorPreviewComponent)this.component;
		PreviewPanel previewComponentOpt = pc.getPreviewComponentOpt();
		return previewComponentOpt != null;
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception
	{
		// The checks are repeated at trigger time because the panel is optional and may be absent
		// when the action fires.
		if (!(this.component instanceof IncopyEditorPreviewComponent))
		{
			return;
		}
		
		IncopyEditorPreviewComponent pc = (IncopyEditorPreviewComponent)this.component;
		PreviewPanel previewComponentOpt = pc.getPreviewComponentOpt();
		
		if (previewComponentOpt != null)
		{
			previewComponentOpt.reload();
		}
	}
}
