/*
 * Shows the page previews of one asset in a scrollable panel, using a page model built from the
 * asset's preview storage items, one per page. The panel hands a PageModelImpl to the
 * PagePreviewsPanel base class, which asks it for page counts, sizes, sides, sections and cached
 * preview images. Painting draws each visible page's image and lets off-screen pages release
 * cached data. For a registered asset, a listener on the application's asset manager rebuilds the
 * model when that asset changes. The scale lives in a Var that drives the base class scale factor
 * and is written back to the preferences element on dispose, which also unregisters the listener
 * and clears the image cache.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.PageModel;
import com.evtator.client.uisupport.preview.CachedPreviewImage;
import com.evtator.client.uisupport.preview.PagePreviewsPanel;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A panel displaying the page previews for a specified asset.
 */

public class AssetPreviewPanel extends PagePreviewsPanel implements Disposable {

	static protected final Logger logger = MiscUtil.getLogger();
	private final AssetRef assetRef;
	private final PageModelImpl pageModel;
	/**
	 * Page scale, starting at 1.0; it is loaded from the "scale" attribute of prefElement and
	 * saved back there.
	 */
	private final Var<Float> scaleOption = Var.create(1.0f);
	private final AXml prefElement;
	/**
	 * Null when the asset is not registered, in which case the panel does not refresh on asset
	 * changes and dispose has nothing to unregister.
	 */
	private final AssetEventListener assetEventListener;
	
	public AssetPreviewPanel(EScrollPane scrollPane, AssetRef assetRef, AXml prefElement) {
		// The model has to exist before the super call, so it is built here and handed to the
		// private constructor, which also keeps it as a field.
		this(scrollPane, new PageModelImpl(assetRef), assetRef, prefElement);

		// listen to scale option and update preview scale
		scaleOption.addChangeListener(new VarChangeListener() {

			public void varChanged(IVar var) {
				setScaleFactor(scaleOption.getValue(1f));
			}

		});
		// Set after the listener is attached so that a stored scale reaches setScaleFactor through
		// it.
		scaleOption.setValue(prefElement.getAttrFloat("scale", 1f));
	}

	private AssetPreviewPanel(EScrollPane scrollPane, PageModelImpl pageModel, AssetRef assetRef, AXml prefElement) {
		super(scrollPane, pageModel);
		this.assetRef = assetRef;
		this.pageModel = pageModel;
		this.prefElement = prefElement;
		// The model needs a component for the CachedPreviewImage objects it creates, and this
		// reference can only be taken after super returns.
		pageModel.owner = this;
		if (assetRef.isRegistered()) {
			assetEventListener = new AssetEventListenerImpl();
			AbstractApplication.getInstance().getAssetManager().addListener(assetEventListener);
		} 
		else {
			assetEventListener = null;
		}
	}
	
	public AssetRef getAssetRef() {
		return assetRef;
	}

	public Var<Float> getScaleOption() {
		return scaleOption;
	}

	public PageModel getPageModel() {
		return pageModel;
	}

	protected void preparePage(int pageIdx) {
		// no action needed
	}	

	protected void releasePage(int pageIdx) {
		// no action needed
	}	

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// draws the pages and releases page images occasionable to free some memory
		Rectangle clipBounds = g.getClipBounds();
		for (int i = 0; i < pageModel.getPageCount(); i++) {
			Rectangle pageBounds = getPageBounds(i);
			CachedPreviewImage pagePreview = pageModel.getPagePreview(i);
			if (clipBounds == null || clipBounds.intersects(pageBounds)) {
				// The child Graphics is limited to the page rectangle and is disposed right after
				// painting.
				Graphics g2 = g.create(pageBounds.x, pageBounds.y, pageBounds.width, pageBounds.height);
				pagePreview.paint(g2, pageBounds.x, pageBounds.y, pageBounds.width, pageBounds.height, false);
				g2.dispose();
			} 
			else {
				// clear preview image cache if current page is outside of the
				// clip
				// (not visible)
				pagePreview.resetKeepingImage();
			}
		}
	}
	
	/**
	 * Maps a page index to the asset element index of its storage item; an index outside the page
	 * range throws from the list.
	 */
	public int getPageElementIdx(int pageIndex) {
		return pageModel.storageList.get(pageIndex).getElementIdx();
	}
	
	/**
	 * Linear search that returns the first page whose storage item has the given element index, or
	 * -1 if none matches.
	 */
	public int getPageIdx(int elementIdx) {
		for (int i=0; i<pageModel.storageList.size(); i++) {
			if (pageModel.storageList.get(i).getElementIdx() == elementIdx) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Same visibility test that paintComponent uses: a null clip counts as everything visible.
	 */
	protected boolean isPageVisible(int page, Rectangle clipBounds) {
		return clipBounds == null || clipBounds.intersects(getPageBounds(page));
	}

	/**
	 * Unregisters the asset listener before saving the scale and releasing all cached preview
	 * images.
	 */
	public void dispose() {
		super.dispose();
		if (assetEventListener != null) {
			AbstractApplication.getInstance().getAssetManager().removeListener(assetEventListener);
		}
		savePreferences();
		pageModel.dispose();
	}

	protected void savePreferences() {
		super.savePreferences();
		if (prefElement != null)
			prefElement.setAttr("scale", scaleOption.getValue(1f));
	}

	/**
	 * Returns the page resolution as pixels per inch of the element's width, or -1 for a page
	 * index outside the list. Example: an element 8.5 inches wide with a stored width of 1700 px
	 * gives 200.
	 */
	public float getDPI(int pageNo) {
		if (pageNo < 0 || pageNo >= pageModel.storageList.size())
			return -1;
		StorageItem storageItem = pageModel.storageList.get(pageNo);
		AssetElement assetElement = storageItem.getAsset().struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, storageItem.getElementIdx());
		float inches = Units.mm2Inch((float) assetElement.getWidthMm());
		float px = storageItem.getWidthPx();
		// A negative stored width triggers a fresh load of the asset by id and a lookup of its
		// "preview" storage item for the same element.
		if (px < 0) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("The width_px attribute by storage item with sid " + storageItem.getSid() + " is < 0.");
			}
			final int elementIdx = storageItem.getElementIdx();
			final long id = assetRef.getAsset().getId();
			final int pageIdx = pageNo;
			// Holds the result, since the anonymous Action can only capture final locals; it
			// receives at most one value.
			final ArrayList<Float> list = new ArrayList<Float>();
			Action action = new Action(ApplicationSession.getSession()) {
				protected void execute() throws UserCancelledException, Throwable {
					AssetRef assetRef = LoadAssetsAction.loadAsset(this, new AssetCacheKey(id));
					StorageItem storageItem = assetRef.getAsset().struct().getStorageItem("preview", elementIdx);
					if (storageItem != null) {
						float loadedPx = storageItem.getWidthPx();
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("New load for storage with  px= " + loadedPx + "  " + new Date(System.currentTimeMillis()).toString() 
								+ " for sid= " + storageItem.getSid());
						}
						if (loadedPx > 0) {
							list.add(loadedPx);
							// Replacing the list entry means later calls see the reloaded width
							// and skip this reload; the preview cache, keyed by storage item,
							// builds a new image for it.
							pageModel.storageList.set(pageIdx, storageItem);
						}
					}
				}
			};
			try {
				action.startExecution();
				// The list is read as soon as startExecution returns; if it is empty or inches is
				// not positive, the fallbacks below apply to the original storage item.
				if (list.size() > 0) {
					float firstPx = list.get(0);
					if (inches > 0) {
						return firstPx / inches;
					}
				}
			}
			catch (UserCancelledException e) {
				logger.warning(e.getMessage());
			}
			catch (Exception e) {
				logger.warning(e.getMessage());
			}
		}
		// Fallback order: stored width over element inches, then the storage item's own dpi, then
		// the plain ratio. The last is computed whatever the signs, so with zero inches it yields
		// an infinite or NaN value.
		if (inches > 0 && px > -1) {
			return px / inches;
		}
		int dpi = storageItem.getDpi();
		if (dpi > -1) {
			return dpi;				
		}
		return px / inches;
	}

	/**
	 * Page model implementation supported by an asset reference.
	 */
	private static class PageModelImpl implements PageModel, AssetOwner {
		
		/**
		 * Used only for the element-size fallback in the width and height lookups; other element
		 * lookups go through each storage item's own asset.
		 */
		private final AssetRef assetRef;
		/**
		 * One preview storage item per page, in page order; it holds no null because setup stops
		 * at the first null.
		 */
		private final List<StorageItem> storageList = new ArrayList<StorageItem>();
		private Component owner;
		/**
		 * Keyed by storage item, so a replaced item gets its own image; entries are removed only
		 * by clearCache.
		 */
		private Map<StorageItem, CachedPreviewImage> previewInternCache = new HashMap<StorageItem, CachedPreviewImage>();
		
		public PageModelImpl(AssetRef assetRef) {
			this.assetRef = assetRef;

			setup(assetRef);
		}
		
		/**
		 * Returns true when the list was rebuilt, and false when the new storages match the
		 * current ones index by index in file system name and relative path.
		 */
		public boolean setup(AssetRef assetRef) {
			StorageItem[] storages = AssetPermissionManager.getPreviewStoragesOfAllPages(assetRef.getAsset());
			// Because the list stops at the first null, an array that holds a null is always
			// longer than the list and so always counts as a change.
			if (storages.length == storageList.size()) {
				boolean change = false;					
				for (int i=0; i<storages.length; i++) {
					if (storages[i] == null) {
						if (storageList.get(i) !=null) {
							change = true;
							break;
						}
					}
					else if (storageList.get(i) == null) {
						if (storages[i] != null) {
							change = true;
							break;						
						}
					}
					else if (!storages[i].getFilesysName().equals(storageList.get(i).getFilesysName()) || !storages[i].getRelpath().equals(storageList.get(i).getRelpath())) {
						change = true;
						break;
					}
				}
				if (!change) {
					return false;
				}
			}	
			storageList.clear();				
			// Example: storages [A, B, null, D] give the two-page list [A, B]; pages after a gap
			// are dropped.
			for (StorageItem storage: storages) {
				if (storage == null) {
					break;
				}
				storageList.add(storage);
			}			
			return true;
		}
		
		public int getPageCount() {
			return storageList.size();
		}

		/**
		 * Uses the storage item's width_px as it is. Only an exact -1 falls back to the element
		 * width in mm converted to points, and -1 is returned if that is unavailable; out-of-range
		 * indexes give 0.
		 */
		public double getPageWidthPt(int pageIndex) {
			if (pageIndex < 0 || pageIndex >= storageList.size()) {
				return 0;
			}
			// try to take infos from storage attribute
			StorageItem storageItem = storageList.get(pageIndex);
			double width = storageItem.getWidthPx();
			if (width == -1) {
				if (assetRef != null) {
					// no width_px in storage defined try to get the info from the asset element
					AssetElement assetElement = assetRef.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, storageItem.getElementIdx());
					if (assetElement != null) {
						Double elementWidth = assetElement.getWidthMmO();
						if (elementWidth!= null) {
							width = Units.mm2point(elementWidth);
						}
					}
				}
			}
			return width;
		}

		/**
		 * Mirrors getPageWidthPt for the height, with the same fallback and the same out-of-range
		 * result.
		 */
		public double getPageHeightPt(int pageIndex) {
			if (pageIndex < 0 || pageIndex >= storageList.size()) {
				return 0;
			}
			// try to take infos from storage attribute
			StorageItem storageItem = storageList.get(pageIndex);
			double height = storageItem.getHeightPx();
			if (height == -1) {
				if (assetRef != null) {
					// no height_px in storage defined try to get the info from the asset element
					AssetElement assetElement = assetRef.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, storageItem.getElementIdx());
					if (assetElement != null) {
						Double elementHeight = assetElement.getHeightMmO();
						if (elementHeight != null) {
							height = Units.mm2point(elementHeight);
						}
					}
				}				
			}
			return height;
		}

		/**
		 * Creates the CachedPreviewImage on first request and reuses it afterwards; an
		 * out-of-range index gives null.
		 */
		public CachedPreviewImage getPagePreview(int pageIndex) {
			if (pageIndex < 0 || pageIndex >= storageList.size()) {
				return null;
			}
			StorageItem storage = storageList.get(pageIndex);
			CachedPreviewImage pi = previewInternCache.get(storage);
			if (pi == null) {
				pi = new CachedPreviewImage(owner, storageList.get(pageIndex));
				previewInternCache.put(storage, pi);
			}
			return pi;
		}

		public boolean isDoubleSided() {
			return true;
		}

		private AssetElement getPageElement(int pageIndex) {
			StorageItem storageItem = storageList.get(pageIndex);				
			return storageItem.getAsset().struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, storageItem.getElementIdx());
		}
		
		/**
		 * Asks AssetUtil about the page's actual asset element; out-of-range indexes count as
		 * left-side pages.
		 */
		public boolean isRightSidePage(int pageIndex) {
			if (pageIndex < 0 || pageIndex >= storageList.size()) {
				return false;
			}
			
			return AssetUtil.isRightSide(getPageElement(pageIndex));
		}

		/**
		 * A section starts at page 0 and wherever the layout name differs from the previous
		 * page's, as compared by TypeConversion.equals.
		 */
		public boolean isSectionStart(int pageIndex) {
			if (pageIndex < 0 || pageIndex >= getPageCount())
				throw new IndexOutOfBoundsException(String.valueOf(pageIndex));
			if (pageIndex == 0)
				return true;
			return !TypeConversion.equals(getSectionName(pageIndex-1), getSectionName(pageIndex));
		}

		/**
		 * Has no bounds check; an invalid index throws from the storage list.
		 */
		public String getSectionName(int pageIndex) {
			return getPageElement(pageIndex).getLayoutName();
		}

		public void dispose() {
			clearCache();
		}
		
		/**
		 * Resets every cached image, counting those that still held an image for the log, then
		 * empties the map.
		 */
		private void clearCache() {
			int releaseCount = 0;
			for (CachedPreviewImage p : previewInternCache.values()) {
				if (p != null) {
					if (p.getImage() != null) {
						releaseCount++;						
					}
					p.reset();
				}
			}
			previewInternCache.clear();
			logger.info("Released " + releaseCount + " image(s)");
		}
	}

	/**
	 * Reacts only to assetsChanged; the other callbacks are empty.
	 */
	private class AssetEventListenerImpl implements AssetEventListener {
		public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
		}

		public void assetsChanged(AssetRef[] assetRefs) {
			for (AssetRef changedRef : assetRefs) {
				// Each matching entry re-runs setup with the panel's own reference. The base class
				// is told about the new model and repainted only when setup reports a rebuild, so
				// a repeat of the same asset in one call does nothing more.
				if (changedRef.isEqual(assetRef)) {
					boolean change = pageModel.setup(assetRef);
					if (change) {
						logger.info("Change of preview storages detected.");
						modelHasChanged();
						repaint();
					}
				}
			}
		}

		public void assetsNew(AssetRef[] assetRefs) {
		}

		public void assetsRemoved(AssetRef[] assetRefs) {
		}
	}

}
