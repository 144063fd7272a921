/*
 * Shows one asset icon in a scroll pane with both scroll bars switched off. It forwards tooltip,
 * drag handler and enabled state to the inner icon preview. The constructor builds the preview,
 * wraps it, adds it and then reports it through internalComponentCreated; setIcon replaces the
 * shown icon at any later time.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.dnd.DragAndDropHandler;

import java.util.logging.Logger;

import javax.swing.Icon;

/**
 * Viewer for asset icon.
 */
public class IconViewComponent extends AbstractViewComponent {

	private EScrollPane scrollPane;
	private AssetIconPreviewComponent.IconPreview iconPreview;
	public final Logger logger = Logger.getLogger(getClass().getName());

	public IconViewComponent(ApplicationSession appSession) {
		// Starts with no icon; setIcon fills it later.
		iconPreview = new AssetIconPreviewComponent.IconPreview(null, false);
		scrollPane = new EScrollPane(iconPreview);
		// With both policies set to never, the icon cannot be scrolled inside the pane.
		scrollPane.setHorizontalScrollBarPolicy(EScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(EScrollPane.VERTICAL_SCROLLBAR_NEVER);
		add(scrollPane);
		internalComponentCreated(iconPreview);
	}

	@Override
	public void setToolTipText(String text) {
		iconPreview.setToolTipText(text);
	}

	@Override
	public void setDragHandler(DragAndDropHandler dragHandler) {
		// Kept on this component and also passed on, so drags on the icon preview reach the same
		// handler.
		super.setDragHandler(dragHandler);
		iconPreview.setDragHandler(dragHandler);
	}

	public void setIcon(AssetRef assetRef) {
		// Fetches the icon at size 128 from the static session rather than the session given to
		// the constructor; assetRef must not be null because getAsset is called on it.
		Icon icon = ApplicationSession.getSession().getAssetIcon(assetRef.getAsset(), 128);
		iconPreview.setIcon(icon);
	}

	public AssetIconPreviewComponent.IconPreview getIconPreview() {
		return iconPreview;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		iconPreview.setEnabled(enabled);
	}
}
