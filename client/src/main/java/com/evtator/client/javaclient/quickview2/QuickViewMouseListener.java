/*
 * On a click on a gallery cell, makes that cell's asset the current index and toggles to the
 * detail view. The cast holds because GalleryPanel attaches this listener only to
 * ThumbnailComponent instances.
 */
package com.evtator.client.javaclient.quickview2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class QuickViewMouseListener extends MouseAdapter {

	private QuickViewController quickViewController;

	public QuickViewMouseListener(QuickViewController quickViewController) {
		this.quickViewController = quickViewController;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		GalleryPanel.ThumbnailComponent thumbnailComponent = (GalleryPanel.ThumbnailComponent) e.getComponent();
		int index = thumbnailComponent.index;
		quickViewController.setIndex(index);
		quickViewController.toggleView();
	}
}
