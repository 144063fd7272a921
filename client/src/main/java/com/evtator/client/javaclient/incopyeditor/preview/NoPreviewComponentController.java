/*
 * Shows a centered, localized "no preview" hint as a Swing label and turns down every
 * preview-controller request. It reports that previews and PDFs cannot be made. A preview request
 * completes at once with a null result.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Default implementation for the PreviewComponentController API which already implements an
 * 'no preview available' hint.
 */
public class NoPreviewComponentController extends JLabel implements PreviewComponentController
{
	public NoPreviewComponentController()
	{
		String noPreviewAvailableText = ApplicationSession.getSession().getLocalizedString("incopy-editor-no-preview-label");

		// The html wrapper makes Swing render the text as HTML, so a long localized message can
		// wrap inside the label.
		setText("<html>" + noPreviewAvailableText + "</html>");
		setHorizontalAlignment(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.CENTER);
	}

	@Override
	public void setScaleFactor(double scaleFactorA)
	{
	}

	@Override
	public JComponent getComponent()
	{
		// The label itself is the displayed component, so no extra container is needed.
		return this;
	}

	@Override
	public void onShow()
	{
	}

	@Override
	public boolean canCreatePreview(Handler<String> messageHandlerA)
	{
		return false;
	}

	@Override
	public void createPreview(AssetRef assetRefA, boolean saveContentA, CallBack<CreatePreviewResult> callBackA)
	{
		// The callback gets null instead of a result and must cope with that.
		CallBackUtil.call(callBackA, null);
	}

	@Override
	public boolean canCreatePDF()
	{
		return false;
	}

	@Override
	public void createPDF()
	{
	}

	@Override
	public void savePreferences()
	{
	}

	@Override
	public void scrollToSelectedElement()
	{
	}

	@Override
	public void dispose()
	{
	}

}
