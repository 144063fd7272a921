/*
 * Swaps the image a gallery cell shows when the cell is resized. It finds the asset at the cell's
 * index in the quick-view window's asset selection and reads the pixel size of that asset's
 * "thumbnail" storage item. It compares that size with the cell's new size. A cell that is not
 * larger in both directions gets the "thumbnail" image, and a larger cell gets the "preview"
 * image; the gallery panel loads each one.
 */
package com.evtator.client.javaclient.quickview2;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.StorageItem;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Listener for resizing
 * 
 */
public class ThumbnailComponentListener extends ComponentAdapter {

	private GalleryPanel galleryPanel;

	public ThumbnailComponentListener(GalleryPanel GalleryPanel) {
		this.galleryPanel = GalleryPanel;

	}

	@Override
	public void componentResized(ComponentEvent e) {

		// The cast assumes this listener is attached only to ThumbnailComponent cells.
		GalleryPanel.ThumbnailComponent component = (GalleryPanel.ThumbnailComponent) e.getComponent();

		int index = component.index;

		AssetRef assetRef = this.galleryPanel.quickViewWindow.assetSelection.getAssets()[index];

		StorageItem spreviewItem = assetRef.getAsset().struct().getStorageItem("thumbnail");
		// These stay -1 when the asset has no thumbnail item, so any cell size counts as larger
		// and only the preview branch can run.
		int previewHeight = -1;
		int previewWidth = -1;
		if (spreviewItem != null) {

			previewHeight = spreviewItem.getHeightPx();
			previewWidth = spreviewItem.getWidthPx();
		}

		int height = e.getComponent().getHeight();
		int width = e.getComponent().getWidth();

		// Example: with a 120x90 thumbnail, a 200x150 cell is larger both ways and falls to the
		// else branch, while a 100x150 cell fails on width and gets the thumbnail.
		if (!(height > previewHeight && width > previewWidth) && component.getStorageType() != "thumbnail") {

			if (assetRef.getAsset().struct().getStorageItem("thumbnail") != null) {

				component.remove(component.getThumbnail());

				component.setThumbnail(this.galleryPanel.getThumbnail("thumbnail", assetRef), "thumbnail");

			}

		} else {

			if (height > previewHeight && width > previewWidth && component.getStorageType() != "preview" && assetRef.getAsset().struct().getStorageItem("preview") != null) {

				component.remove(component.getThumbnail());

				component.setThumbnail(this.galleryPanel.getThumbnail("preview", assetRef), "preview");

			}

		}

	}
}
