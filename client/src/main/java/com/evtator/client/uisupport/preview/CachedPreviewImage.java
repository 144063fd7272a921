/*
 * Wraps one image fetched through the file cache, or through a deprecated direct download, for
 * painting into an owner component. The owner calls paint from its own painting; when no image is
 * held and nothing is loading, paint schedules a task that starts a load, at once on the first
 * request and after 100 ms on later ones. A load runs from startedLoading until
 * finishedLoadingWithImage or finishedLoadingWithError; the result either comes back directly from
 * Resource.get or arrives later through handleFileCacheLoadingCompleted, and the owner is then
 * repainted. While isLoading is set, paint draws a "queued" or percentage status text. The image
 * sits behind a soft reference, so if it is collected the next paint starts a new load; most state
 * methods require the EDT.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Preview;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileLocator;
import com.evtator.support.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Wrapper for an image from the file cache (to be used for painting).
 * 
 * Call paint in paintComponent of the owner component. Loading is initiated from paint and the image
 * becomes available asynchronously; while loading, a status message is painted and the owner is repainted
 * when loading has finished.
 * 
 * The loaded image is held by a soft reference.
 */
public class CachedPreviewImage implements Preview, FileCacheCallbackEDT
{
    private final static Logger logger = MiscUtil.getLogger();
    
    /**
     * Milliseconds; used both as the delay before later load attempts and as the delay of owner
     * repaints.
     */
    private final int REPAINT_DELAY = 100;//ms
    
    /**
     * Component repainted when progress or a result arrives; may be supplied later through
     * setOwner.
     */
    private Component owner;
    
    // instance state
    private SoftReference<Image> imageRef;
    /**
     * -1 means no progress has been reported, which paint shows as "queued"; otherwise a fraction
     * shown as a percentage, e.g. 0.375 is drawn as "(38%)".
     */
    private volatile float progress = -1; // set from progress callbacks, read on EDT
    /**
     * Set by startedLoading and cleared by every finish or reset; callbacks that arrive while it
     * is false are dropped.
     */
    private boolean isLoading;
    private String error;
    /**
     * Decides whether paint's scheduled task may start a new load after an error.
     */
    private boolean isRecoverableError;
    private final Resource resource;
    /**
     * Makes only the very first load start without the REPAINT_DELAY wait.
     */
    private boolean isFirstLoadRequest = true;

    /**
     * Constructor.
     */
    public CachedPreviewImage(Component owner, StorageItem storageItem)
    {
        this.owner = owner;
        resource = new FileCacheR(FileCacheResource.createWithStorageItem(storageItem));
    }

    /**
     * Constructor with URL string.
     */
    public CachedPreviewImage(Component owner, String url)
    {
        this.owner = owner;
        resource = new FileCacheR(new FileCacheResource(url));
    }

    /**
     * Constructor with deprecated way to load without file cache.
     * @param owner
     * @param filesystem
     * @param relpath
     */
    @Deprecated
    public CachedPreviewImage(Component owner, String filesystem, String relpath)
    {
        this.owner = owner;
        resource = new FileLocatorR(filesystem, relpath);
    }

    
    /**
     * Two ways to fetch the image: get may return a ready result or null, in which case the result
     * is delivered later to the outer callback; getSync blocks until it has a result; cancel stops
     * a pending get.
     */
    private abstract class Resource
    {
        public abstract FileCacheResult get();
        public abstract FileCacheResult getSync();
        public abstract void cancel();
    }

    private final class FileCacheR extends Resource
    {
        private final FileCacheResource resource;
        
        FileCacheR(FileCacheResource resource)
        {
            this.resource = resource;
        }
        @Override
        public FileCacheResult get()
        {
            FileCache2 fileCache = getFileCache();
            if (fileCache == null)
            {
                return null;
            }
            // Passes this object as the callback; a non-null return means the cache could answer
            // at once with an image or an error.
            return fileCache.get(resource, true, CachedPreviewImage.this);
        }

        @Override
        public FileCacheResult getSync()
        {
            FileCache2 fileCache = getFileCache();
            if (fileCache == null)
            {
                return null;
            }
            // No callback is passed, so a blocking fetch reports no progress.
            return fileCache.getSync(resource, true, null);
        }
        @Override
        public void cancel()
        {
            getFileCache().cancel(resource, CachedPreviewImage.this);
        }
    }

    private final class FileLocatorR extends Resource
    {
        private final FileLocator fileLocator;
        /**
         * The running background load; while it is set, get starts nothing new.
         */
        private AsyncUIAction activeAction;
        
        public FileLocatorR(String filesystem, String relpath)
        {
            try
            {
                // An IOException here makes the constructor fail with IllegalStateException.
                fileLocator = ApplicationSession.getSession().getRMIConnection().createFileLocatorForDownload(filesystem, relpath);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
        
        @Override
        public FileCacheResult get()
        {
            if (activeAction != null)
            {
                return null;
            }
            activeAction = new AsyncUIAction(null, "Load image")
            {
                private volatile FileCacheResult result;
                @Override
                protected void execute() throws UserCancelledException, Throwable
                {
                    result = FileLocatorR.this.getSync();
                }
                @Override
                protected void doInEventDispatchThread(Action.ActionState state)
                {
                    // cancel or a newer get replaces activeAction, so results of a superseded
                    // action are dropped here.
                    if (activeAction != this)
                    {
                        return; // cancelled and superseded
                    }
                    activeAction = null;
                    // Goes through the outer callback, which ignores the result if loading is no
                    // longer active.
                    handleFileCacheLoadingCompleted(result); // updates itself.
                }
            }.setShowProgress(false).setUseDefaultActionListener(false);
            activeAction.start();
            // Always null: the result arrives only through the callback above.
            return null;
        }

        @Override
        public FileCacheResult getSync()
        {
            try
            {
                RMIClientConnection rmiConnection = ApplicationSession.getSession().getRMIConnection();
                byte[] data = rmiConnection.getResource(fileLocator).getBytes();
                // Checked after the download so a cancelled action does not go on to decode the
                // bytes.
                if (Thread.currentThread().isInterrupted())
                {
                    throw new UserCancelledException();
                }
                // A null byte array counts as length 0 and is reported as not found.
                long contentLength = (data != null ? data.length : 0);
                if (contentLength == 0)
                {
                    throw new FileNotFoundException("not found: " + fileLocator);
                }
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image == null)
                {
                    throw new IOException("unsupported image format: " + fileLocator);
                }
                return new FileCacheResult(null, null, image, contentLength, null, 0);
            }
            catch(Throwable e)
            {
                // Any failure, including cancellation, becomes an error result marked not
                // recoverable, so paint will not retry it.
                return new FileCacheResult(e, false);
            }
        }

        @Override
        public void cancel()
        {
            // activeAction is cleared before cancelling, so the cancelled action's EDT step sees a
            // mismatch and does nothing.
            AsyncUIAction action = activeAction;
            if (action != null)
            {
                activeAction = null;
                action.cancelExecution();
            }
        }
    }

    /**
     * Load image synchronously and return it (updates itself or error as well).
     * @return image
     */
    public Image loadSync()
    {
        // Runs on the EDT and blocks it until getSync returns.
        CSSwingUtilities.checkOnEDT();
        
        // Null only when the file cache is unavailable; the download path always returns a result.
        FileCacheResult result = resource.getSync();
        if (result != null)
        {
            if (result.image != null)
            {
                finishedLoadingWithImage(result.image);
            }
            else if (result.error != null)
            {
                finishedLoadingWithError("Error: " + result.error, result.isRecoverableError);
            }
            return result.image;
        }
        else
        {
            return null;
        }
    }

    /**
     * Clear the reference to this image.
     */
    public void clear()
    {
        if (imageRef != null)
        {
            // Clears the referent but keeps the reference object, so getImage returns null and the
            // next paint reloads.
            imageRef.clear();
        }
    }

    /**
     * Set the owner component of this image.
     * Set this if the owner was not available at the time the object was constructed.
     */
    public void setOwner(Component owner)
    {
        this.owner = owner;
    }
    
    public void finishedLoadingWithImage(Image image)
    {
        logger.fine("finishedLoadingWithImage");
        
        CSSwingUtilities.checkOnEDT();
        if (image == null)
        {
            // A null image would leave the object neither loading nor holding an image.
            throw new IllegalArgumentException("Image must be non-null");
        }
        imageRef = new SoftReference<Image>(image);
        isLoading = false;
    }

    public void finishedLoadingWithError(String error, boolean isRecoverable)
    {
        logger.info("finishedLoadingWithError error: "+error+", recoverable: "+isRecoverable);
        
        CSSwingUtilities.checkOnEDT();
        if (error == null || error.length() == 0)
        {
            // paint treats a non-null error as the signal to show text or block retries, so it
            // must be non-empty.
            throw new IllegalStateException("Error must not be null or empty");
        }
        this.error = error;
        this.isRecoverableError = isRecoverable;
        isLoading = false;
    }

    /**
     * Reset image.
     */
    public void reset()
    {
        logger.fine("reset");
        
        CSSwingUtilities.checkOnEDT();
        // Only a pending request is cancelled; an idle object just has its state cleared.
        if (isLoading)
        {
            resource.cancel();
        }
        
        // Dropping the image makes the next paint schedule a new load.
        imageRef = null;
        isLoading = false;
        error = null;
        progress = -1;
    }

    /**
     * Clears the loading and error state but keeps the image, so paint goes on drawing it and
     * starts no new load unless it has been collected.
     */
    public void resetKeepingImage()
    {
        logger.fine("resetKeepingImage");
        
        CSSwingUtilities.checkOnEDT();
        if (isLoading)
        {
            resource.cancel();
        }
        isLoading = false;
        error = null;
        progress = -1;
    }

    /**
     * Get image if loaded.
     * 
     * @return image or <code>null</code> if reset or load failed
     */
    public Image getImage()
    {
        CSSwingUtilities.checkOnEDT();
        if (imageRef == null)
        {
            return null;
        }
        // Can be null even after a successful load, once the soft reference has been cleared.
        return imageRef.get();
    }

    private void startedLoading()
    {
        logger.fine("startedLoading");
        
        CSSwingUtilities.checkOnEDT();
        // Called from paint's scheduled task only after it has checked isLoading, so this should
        // not fire there.
        if (isLoading)
        {
            throw new IllegalStateException("Already loading");
        }
        // Clears any earlier image, error and progress before the new load begins.
        reset();
        isLoading = true;
    }

    /**
     * Paint image or status message.
     * 
     * @param g graphics
     * @param x x offset
     * @param y y offset
     * @param w width
     * @param h height
     * @param doPaintImage whether to paint the image
     */
    public void paint(Graphics g, int x, int y, int w, int h, boolean doPaintImage)
    {
        if (doPaintImage)
        {
            g.drawImage(getImage(), x, y, w, h, null);
        }
        if (isLoading)
        {
            // Colour, clip and font are saved and restored around the status text so the owner's
            // further painting is unchanged.
            Color c = g.getColor();
            Shape clip = g.getClip();
            Font font = g.getFont();

            g.setColor(Color.BLACK);
            String text;
            if (error != null)
            {
                text = error;
            }
            else if (progress < 0)
            {
                // Progress is still -1 until the first progress callback arrives.
                text = getSession().getLocalizedString("queued");
            }
            else
            {
                // For example progress 0.5 gives the localized "loading" text followed by "(50%)".
                text = getSession().getLocalizedString("loading") + " (" + Math.round(progress * 100) + "%)";
            }
            g.setFont(CSSwingUtilities.getSmallSystemFont());
            GraphicsUtil.drawTextLines((Graphics2D)g, text, x, y, w, h, 0, 0);
            g.setColor(c);
            g.setClip(clip);
            g.setFont(font);
        }
        else if (getImage() == null)
        {
            logger.fine("Schedule repaint");
            // Start loading after some delay (immediately on the first request)
            final int delay = (isFirstLoadRequest ? 0 : REPAINT_DELAY);
            isFirstLoadRequest = false;
            CSSwingUtilities.schedule(new ScheduledRunnable()
            {
                @Override
                public void execute()
                {
                    // Checked again when the task runs, because several paints can schedule tasks
                    // before one of them starts a load.
                    if (getImage() != null || isLoading)
                    {
                        return; // image is available or already loading
                    }
                    // After an error marked not recoverable, every later paint schedules a task
                    // that stops here.
                    if (error != null && !isRecoverableError)
                    {
                        return; // only retry after recoverable errors
                    }
                    
                    startedLoading(); // sets the loading state, prevents repeated starts
                    
                    FileCache2 fileCache = getFileCache(); 
                    if (fileCache == null)
                    {
                        // Ends the load at once with an error that is not recoverable, so no retry
                        // follows.
                        finishedLoadingWithError("Error: FileCache not available", false);
                    }
                    else // loads the image
                    {
                        // A null result leaves isLoading set; the outcome then comes through
                        // handleFileCacheLoadingCompleted or the background action.
                        FileCacheResult result = resource.get();
                        if (result != null) // not null if already available ... means image or error
                        {
                            if (result.image != null)
                            {
                                finishedLoadingWithImage(result.image);
                            }
                            else if (result.error != null)
                            {
                                finishedLoadingWithError("Error: " + result.error, result.isRecoverableError);
                            }
                        }
                    }
                    // show results or the loading indicator
                    repaint();
                }
            }, delay);
        }
    }

    private FileCache2 getFileCache()
    {
        return AbstractApplication.getInstance().getFileCache2();
    }

    private ApplicationSession getSession()
    {
        return AbstractApplication.getInstance().getSession();
    }

    private void repaint()
    {
        // Repaints the owner after REPAINT_DELAY, which can merge several quick updates into one
        // repaint.
        CSSwingUtilities.repaintWithOverlays(owner, REPAINT_DELAY);
    }

    /**
     * Updates the loading progress on the EDT and repaints the owner.
     */
    @Override
    public void handleFileCacheLoadProgress(final float progress)
    {
        logger.fine("handleFileCacheLoadProgress");
        
        // Moves to the EDT before touching isLoading and requesting a repaint.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isLoading)
                {
                    return; // ignore events when loading has already finished (with error or success)
                }
                // Only this step writes progress; paint reads it to build the percentage text.
                CachedPreviewImage.this.progress = progress;
                repaint();
            }
        });
    }

    @Override
    public void handleFileCacheLoadingCompleted(FileCacheResult result)
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("handleFileCacheLoadingCompleted: "+result);
        }
        CSSwingUtilities.checkOnEDTEx(); // callback must be on EDT
        
        if (!isLoading)
        {
            return; // ignore events when loading has already finished (with error or success)
        }
        
        // Unlike the other error paths, the message is stored without the "Error: " prefix.
        if (result.isError())
        {
            finishedLoadingWithError("" + result.error, result.isRecoverableError); // implies loading is ended immediately
        }
        else
        {
            // The image is held only through the soft reference set in finishedLoadingWithImage.
            finishedLoadingWithImage(result.image); // caches (here: softref) this image inside
        }
        repaint();
    }

    /**
     * Unlike loadSync, neither stores the image nor changes the loading or error state.
     */
    public Image getImageSync() 
    {
        FileCacheResult result = resource.getSync();
        return result != null ? result.image : null;
    }
    
}
