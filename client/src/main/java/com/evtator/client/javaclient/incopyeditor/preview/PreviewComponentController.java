package com.evtator.client.javaclient.incopyeditor.preview;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.asset.data.AssetRef;

import javax.swing.JComponent;

/**
 * Supplies the preview shown in the InCopy editor; implementations range from a plain no-preview
 * label to a full preview.
 */
public interface PreviewComponentController
{
	/**
	 * Gives the component to the embedding code. It represents the preview and can be all kinds of components, such as a simple
	 * "no preview" label or a more sophisticated preview.
	 * 
	 * @return Component to display the preview in or prompt the user with the "no preview" hint.
	 */
	public JComponent getComponent();

	public void setScaleFactor(double scaleFactorA);

	public void onShow();

	public boolean canCreatePreview(Handler<String> messageHandlerA);

	/**
	 * The result is delivered through the callback rather than returned, so implementations may
	 * finish it later.
	 */
	public void createPreview(AssetRef assetRefA, boolean saveContentA, final CallBack<CreatePreviewResult> callBackA);

	public boolean canCreatePDF();

	public void createPDF();

	public void savePreferences();

	/**
	 * Scrolls the preview to the element that is currently selected or does nothing
	 * if there is no selected element.
	 */
	public void scrollToSelectedElement();

	/**
	 * Releases what the controller holds; the no-preview implementation has nothing to release.
	 */
	public void dispose();
}
