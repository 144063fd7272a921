package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.ComponentPreview;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.layouteditor.model.PreviewImpl;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallback;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.StorageItem;

import java.awt.Image;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Loads the previews of the pages of the current document and of their
 * components, either synchronously or asynchronously.
 * 
 */
final class LayoutEditorPreviewLoader
{
	private static final Logger logger = Logger.getLogger(LayoutEditorPreviewLoader.class.getName());

	/** Dummy preview object, added to the component until the preview storage is fully loaded. */
	public static final ComponentPreview DUMMY_PREVIEW = new PreviewImpl(LayoutEditorSupport.DUMMY_IMAGE, 0, 0, null);
	
	private final AbstractWindow window;

	/** The layout editor of this preview loader. */
	private final LayoutEditorComponent layoutEditor;
	
	/** The model of the layout editor for which the previews should be loaded. */
    private final LayoutEditorModel planningModel;
	
    /**
     * Flag indicates that GUI refreshes should be locked while the previews
     * of a page are scheduled for loading.
     */
    private final AtomicBoolean refreshGuiLocked = new AtomicBoolean(false);

    /**
     * List of image observers that were added during the preview loading process.
     * Note that this list must be synchronized.
     */
    private final ArrayList<ImageObserver> imageObserverList = new ArrayList<ImageObserver>();
	
	private final FileCache2 fileCache;

	/**
	 * Create the loader for the given layout editor.
	 */
	LayoutEditorPreviewLoader(LayoutEditorComponent layoutEditor)
	{
		this.window = layoutEditor.getController().getWindow();
		this.layoutEditor = layoutEditor;
		this.planningModel = layoutEditor.getPlanningModel();
		this.fileCache = AbstractApplication.getInstance().getFileCache2();
	}

	/**
	 * Cleanup and clear loader.
	 */
	public void clear()
	{
		synchronized(imageObserverList)
		{
			imageObserverList.clear();
		}
	}

    /**
     * Request the previews of the given page and its components asynchronously.
     */
	public void loadPagePreviewsAsync(int pageIndex)
    {
		Page page = planningModel.getDocument().getPage(pageIndex);
		if(page == null)
			return;

        /*
         * Lock GUI refresh for all page previews. We do not want to refresh
         * the GUI and thus flush the image cache of the layout editor prematurely.
         */
        refreshGuiLocked.set(true);

        // The finally block clears the flag even if a request throws, so later updates can refresh
        // the panel again.
        try
        {
        	loadPagePreviewsAsyncInternal(page);
        }
        finally
        {
            // Unlock GUI refresh - enables page previews to be loaded in EDT
            refreshGuiLocked.set(false);
        }
    }
	
	/**
     * Load the previews of the given page and its components synchronously.
     */
	public void loadPagePreviewsSync(int pageIndex)
    {
		Page page = planningModel.getDocument().getPage(pageIndex);
		if(page == null)
			return;
		
		// State bit 0 marks the page as dirty; its previews are reloaded even when one already
		// exists, and the bit is cleared once all requests are made.
		boolean dirtyPage = page.hasState(0);

		// Without storage the page gets the dummy preview, so getPreview() is no longer null and
		// the page is skipped next time unless it turns dirty again.
		if(dirtyPage || page.getPreview() == null)
		{
			ComponentPreview preview = DUMMY_PREVIEW;
			StorageItem storage = page.getPreviewStorage();
			if(storage != null)
			{
				// This blocks the calling thread until the image is loaded; a null image yields
				// the dummy preview.
				FileCacheResult fcResult = fileCache.getImageSync(storage);
				preview = createComponentPreview(page, fcResult.image, storage);
			}
			page.setPreview(preview);
		}
		
		for (DocumentComponent component : page.getAllComponents())
		{
			if(component.mustLoadPreview())
			{
				ComponentPreview preview = DUMMY_PREVIEW;
				StorageItem storage = component.getPreviewStorage();
				if(storage != null)
				{
					FileCacheResult fcResult = fileCache.getImageSync(storage);
					preview = createComponentPreview(component, fcResult.image, storage);
				}

				component.setPreview(preview);
			}
		}
		
		// We can now remove the dirty flag for the page...
		page.setStateBits(false, 0);
    }
	
	/** Create preview of the given component. */
	private ComponentPreview createComponentPreview(DocumentComponent component, Image image, StorageItem storage)
	{
		// A failed load yields the shared dummy instead of an empty preview.
		if(image == null) 
			return DUMMY_PREVIEW;
		
		// Boxes use the size of their placement, other components their bounds
		double previewWidth = 0;
		double previewHeight = 0;
		// A box without placement gets a 0 by 0 preview size.
		if(component instanceof Box)
		{
			Box box = (Box)component;
			Placement placement = box.getPlacement();
			if(placement != null)
			{
				previewWidth = placement.getWidthPt();
    			previewHeight = placement.getHeightPt();
			}
		}
		else
		{
			previewWidth = component.getBounds().width;
			previewHeight = component.getBounds().height;
		}
		return new PreviewImpl(image, previewWidth, previewHeight, storage);
	}
	
	/**
	 * Cancel all pending (asynchronous) preview loading tasks for the given page.
	 * This method must be executed from within the EDT.
	 */
	public void cancelPagePreviewsLoading(int pageIndex)
	{
		// Cancellation and preview updates both run on the EDT, so an observer cancelled here
		// cannot be updating its component at the same time.
		assert SwingUtilities.isEventDispatchThread() : "cancelPagePreviewsLoading not called in EDT";
		
		Page page = planningModel.getDocument().getPage(pageIndex);
		if(page == null)
			return;
		
		// Precheck if still observers, before copy to reduce GC...
		boolean found = false;
		synchronized(imageObserverList)
		{
			int n = imageObserverList.size();
			for(int i=0; i < n; i++)
			{
				if(imageObserverList.get(i).getPageIndex() == pageIndex)
				{
					found = true;
					break;
				}
			}
		}

		if(found)
		{
			// The cancel loop works on a copy because observer.cancel() removes the observer from
			// the list, which would disturb iteration over the live list.
			ImageObserver[] observers = getImageObserversCopy();
			for(ImageObserver observer: observers)
			{
				if(observer.getPageIndex() == pageIndex)
				{
					StorageItem storage = observer.getStorage();
					fileCache.cancel(storage, observer);
					observer.cancel();
				}
			}
		}
	}

	/**
	 * Create an image observer for the given component and add it to the
	 * {@link #imageObserverList}. Returns null if such an observer already exists.
	 */
	private ImageObserver createImageObserverForComponent(DocumentComponent component, StorageItem storage)
	{
        synchronized (imageObserverList)
        {
        	int n = imageObserverList.size();
			for(int i=0; i < n; i++)
			{
				ImageObserver observer = imageObserverList.get(i);
				// Observers are matched by identity of component and storage, so a page requested
				// twice does not load the same preview twice; a caller receiving null must not
				// start another request.
				if((observer.getComponent() == component) && (observer.getStorage() == storage))
					return null;
			}
			if(logger.isLoggable(Level.INFO))
				logger.info("request preview for "+component+": page="+component.getPage().getSequenceIndex());
			ImageObserver observer = new ImageObserver(component, storage);
			imageObserverList.add(observer);
			return observer;
        }
	}

	/**
	 * The image observer which updates the components preview in the EDT, using observer based loading. 
	 */
	private final class ImageObserver implements FileCacheCallback
	{
		/** Component for which this observer collects the preview image. */
		private final DocumentComponent component;
		
		/** Storage item of the preview image. */
		private final StorageItem storage;
		
		/** The observer is disposed when the preview for the component is loaded or cancelled. */
        private volatile boolean isDisposed;

		private ImageObserver(DocumentComponent component, StorageItem storage)
		{
            this.component = component;
            this.storage = storage;
		}

        /**
         * isDisposed is volatile because the file cache calls back on another thread; the list
         * removal is done under its lock.
         */
        void dispose()
        {
        	this.isDisposed = true;
            synchronized(imageObserverList)
            {
            	imageObserverList.remove(this);
            }
        }

        public StorageItem getStorage()
        {
        	return storage;
        }
        
		/**
		 * The index is read from the component each time, so it follows the page's current
		 * sequence index.
		 */
		public int getPageIndex()
		{
			return component.getPage().getSequenceIndex();
		}
		
        public DocumentComponent getComponent()
        {
            return component;
        }

		public void handleFileCacheLoadingCompleted(FileCacheResult result)
		{
			// Completion can arrive after cancel or after the window started closing; such late
			// results are ignored.
			if(isDisposed || window.isClosing() || window.isClosed())
				return;
			
			ComponentPreview preview = createComponentPreview(component, result.image, storage);

			// Cleanup!
			dispose();
			// Wait with update until model is ready (also when model is initially loaded during this time)
			updatePreviewInEDT(component, preview, 0); // after image observer is removed!
		}
		
		@Override
		public void handleFileCacheLoadProgress(float percent) {}

		/** Cancel this preview process for the associated component. */
		public void cancel()
        {
			if(logger.isLoggable(Level.INFO))
				logger.info("cancel preview loading of "+component);
			dispose();
        }
	}
	
	// ------------------------------------------------------------------------------------------------------
	
	/**
	 * Request the previews of the given page and its components asynchronously.
	 */
	private void loadPagePreviewsAsyncInternal(Page page)
	{
		boolean dirtyPage = page.hasState(0);
		if(dirtyPage || page.getPreview() == null)
		{
			StorageItem storage = page.getPreviewStorage();
			if(storage != null)
			{
				ImageObserver observer = createImageObserverForComponent(page, storage);
				if(observer != null)
				{
					fileCache.getImageAndNotify(FileCacheResource.createWithStorageItem(storage), observer);
				}
			}
			else
			{
				updatePreviewInEDT(page, DUMMY_PREVIEW, 0);
			}
		}
		
		for (DocumentComponent component : page.getAllComponents())
		{
			if(!component.mustLoadPreview())
				continue;

			StorageItem storage = component.getPreviewStorage();
			if (storage != null)
			{
				ImageObserver observer = this.createImageObserverForComponent(component, storage);
				if (observer != null)
				{
					fileCache.getImageAndNotify(FileCacheResource.createWithStorageItem(storage), observer);
				}
			} else
			{
				updatePreviewInEDT(component, DUMMY_PREVIEW, 0);
			}
		}
		
		// We can now remove the dirty flag for the page...
		page.setStateBits(false, 0);
	}

	/**
	 * Update the given component and its process state preview. See
	 * {@link #updatePreviewInEDT2(DocumentComponent, ComponentPreview)} for details.
	 */
	private void updatePreviewInEDT(final DocumentComponent component, final ComponentPreview preview, int delayMs)
    {
        // Runs inline only on the EDT with no delay; any other case, including retries, is posted
        // to the EDT.
        if(SwingUtilities.isEventDispatchThread() && (delayMs == 0))
            updatePreviewInEDT2(component, preview);
        else
        	UIUtilities.invokeNoWait(new Task<Void>()
			{
				@Override
				public Void run() throws Exception
				{
					updatePreviewInEDT2(component, preview);
					return null;
				}
			}, delayMs);
    }

	/**
	 * Update preview for given component. We need to ensure that the model is locked!
	 * If the model cannot be locked or is not initialized yet, the update is retried later.
	 */
	private void updatePreviewInEDT2(final DocumentComponent component, final ComponentPreview preview)
    {
		try 
		{
            // No need to refresh GUI if window is already closed...
            if(window.isClosing() || window.isClosed())
                return;
                
			// Waits at most 50 ms for the model lock so the EDT is not blocked; the lock is
			// released in finally on every path through the locked block.
			if(planningModel.tryLockModel(50))
			{
				try
				{
					if(planningModel.isInitialized())
					{
						Document document = planningModel.getDocument();
						if(document == null)
							return;
						
						// The component held by the observer may be a stale instance if the
						// document was reloaded, so the preview is set on the matching component
						// of the current document; if none matches, the preview is dropped.
						DocumentComponent newComponent = document.findComponent(component);
						if(newComponent != null)
						{
							newComponent.setPreview(preview);
							
							int n;
							synchronized(imageObserverList)
							{
								n = imageObserverList.size();
							}
				            
				            if(logger.isLoggable(Level.INFO))
				            	logger.info("preview for "+newComponent+" loaded (remaining "+n+"): page="+newComponent.getPage().getSequenceIndex());

			                /*
				             * Only update GUI when no refresh is locked for the page...  
				             */
				            if(!refreshGuiLocked.get())
		                    {
					            /*
					             * Update the planning panel when last preview is loaded or when 10 previews
					             * are loaded without updating the GUI of the layout editor (this could need very long time).
					             */
					            if((n == 0) || (n > 10 && (n % 10) == 0))
					            {
					                layoutEditor.updatePlanningPanel();
					            }
		                    }
						}
						// Returning here, even when no matching component was found, ends the
						// retry loop.
						return;
					}
				}
				finally
				{
					// unlockModel is reached only when tryLockModel succeeded.
					planningModel.unlockModel(true);
				}
			}
			// Reached when the lock was not obtained within 50 ms or the model is not initialized
			// yet; the update is queued again with a 100 ms delay, so it keeps retrying until the
			// window closes or the model accepts it.
			updatePreviewInEDT(component, preview, 100);
		} 
        catch (InterruptedException ex)
		{
		}
    }
	
	private static final ImageObserver[] EMPTY_OBSERVER_ARR = new ImageObserver[0];

	/**
	 * Create a copy of the image observer array. Note that the image observer list can
	 * be changed from other threads (for example when a component preview has been loaded),
	 * so the list access in this method is synchronized.
	 */
	private ImageObserver[] getImageObserversCopy()
	{
		synchronized(imageObserverList)
		{
			// The shared empty array avoids an allocation when nothing is pending.
			if(imageObserverList.isEmpty())
				return EMPTY_OBSERVER_ARR;

			return imageObserverList.toArray(new ImageObserver[imageObserverList.size()]);
		}
	}
}
