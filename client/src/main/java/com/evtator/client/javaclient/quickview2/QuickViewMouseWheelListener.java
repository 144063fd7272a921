/*
 * Turns mouse wheel movement over the gallery into page changes: positive rotation pages forward,
 * and zero or negative rotation pages back; selections that fit on one page ignore the wheel.
 */
package com.evtator.client.javaclient.quickview2;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class QuickViewMouseWheelListener implements MouseWheelListener {

	private QuickViewWindow quickViewWindow;

	public QuickViewMouseWheelListener(QuickViewWindow quickViewWindow) {
		this.quickViewWindow = quickViewWindow;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if(quickViewWindow.assetSelection.getAssets().length > 20) { // more assets than fit on one gallery page
			if (e.getWheelRotation() > 0) {
				quickViewWindow.getGalleryPanel().wheelDown();
			} else {
				quickViewWindow.getGalleryPanel().wheelUp();
			}
		}
	}
}
