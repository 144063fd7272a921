/*
 * Decodes the images of disk-cached files on a single worker thread. Callers queue a resource and
 * its disk entry through addRequest. run takes the requests one at a time and decodes each file
 * with ImageIO, subsampling large images to stay under the cache's memory cap. It then reports to
 * the owning cache through handleLoadingCompleted, with a new result holding the image, or through
 * handleLoadingFailed.
 */
package com.evtator.client.support.util.filecache;

import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;

import java.awt.image.BufferedImage;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Thread to load image files of disk cache entries from disk.
 *
 */
class ImageLoadThread extends Thread {

	private static Logger logger = Logger.getLogger( ImageLoadThread.class.getName() );
	
	/**
	 * Reference to file cache impl class
	 */
	private final FileCacheImpl fileCache;

	/**
	 * Unbounded queue: addRequest never blocks, and run blocks in take until a request arrives.
	 */
	private BlockingQueue<ImageLoadRequest> loadQueue = new LinkedBlockingQueue<ImageLoadRequest>();
	
	public ImageLoadThread(FileCacheImpl fileCache) {
		this.fileCache = fileCache;
	}

	/**
	 * Add a new request to the queue
	 * @param resource resource of the new request
	 * @param loadFileResult disk cache entry
	 */
	public void addRequest(FileCacheResource resource, FileCacheResult loadFileResult) {
		loadQueue.add( new ImageLoadRequest(resource, loadFileResult) );
	}

	@Override
	public void run() {
		// Loops for the life of the thread; an interrupt while waiting is ignored and waiting
		// resumes.
		while (true) {
			ImageLoadRequest request = null;
			try {
				request = loadQueue.take();
			} catch (InterruptedException e) {
				continue;
			}
			try {
				// A request whose entry has no file is dropped without any callback.
				if (request.loadFileResult.cacheFile != null) {
					load(request);
				} 
			}catch (OutOfMemoryError ome) {
				// OutOfMemoryError is reported with the flag set to true, and every other failure
				// with false.
				logger.log(Level.SEVERE, "Error in image load thread: OutOfMemoryError", ome);
				fileCache.handleLoadingFailed(request.resource, ome, true);
			} catch (NoSuchElementException ne) {
				// next() throws NoSuchElementException when no ImageIO reader accepts the file, so
				// this case is logged without a stack trace.
				logger.warning("Error in image load thread when loading " + request.resource + ": " + ne);
				fileCache.handleLoadingFailed(request.resource, ne, false);
			} catch (Throwable t){
				logger.log(Level.SEVERE, "Error in image load thread when loading " + request.resource + ": " + t, t);
				fileCache.handleLoadingFailed(request.resource, t, false);
			}
		}
	}

	private void load(ImageLoadRequest request) throws Exception {
        try ( ImageInputStream stream = ImageIO.createImageInputStream( request.loadFileResult.cacheFile ) ) {
            // try an image reader
            ImageReader reader = ImageIO.getImageReaders( stream ).next();
            try {
                reader.setInput( stream, true, true );
                ImageReadParam param = reader.getDefaultReadParam();
                long width = reader.getWidth( 0 );
                long height = reader.getHeight( 0 );
                // Estimated decoded size at 4 bytes per pixel, truncated to whole MB: 8000 x 6000
                // gives 192000000 bytes, which is 183 MB.
                long memSizeMB = (width * height * 4) / (1024l * 1024l); // 4 bytes per pixel
                long memSizeLimitedMB = memSizeMB;
                // A cap of 0 or less means no limit.
                if ( fileCache.getMaxImageMemSizeMB() > 0 ){
                    memSizeLimitedMB = Math.min( fileCache.getMaxImageMemSizeMB(), memSizeLimitedMB );
                }
                if ( memSizeMB > memSizeLimitedMB ) {
                    double factor = Math.sqrt( (double)memSizeMB / (double)memSizeLimitedMB );
                    // With a 50 MB cap, factor = sqrt(183/50), about 1.91, which rounds up to 2,
                    // so every second pixel in each direction is read, using about a quarter of
                    // the memory.
                    int subsampling = Math.max( 2, (int)Math.ceil( factor ) ); // factor of 1 doesn't reduce memory => just 2 for minimal memory reduction
                    logger.warning( "Use image subsampling in order to not exceed maximum image size in memory: " + subsampling );
                    param.setSourceSubsampling( subsampling, subsampling, 0, 0 );
                }
                BufferedImage bi = reader.read( 0, param );
                FileCacheResult r = request.loadFileResult;
                // A new result carries the decoded image, and the queued entry is left unchanged.
                FileCacheResult result = new FileCacheResult( r.localPath, r.cacheFile, bi, r.contentLength, r.contentType, r.lastModified );
                fileCache.handleLoadingCompleted( request.resource, result );
            } finally {
                // Disposed after success or failure; the stream itself is closed by the
                // try-with-resources.
                reader.dispose();
            }
        }
    }

    private static class ImageLoadRequest {
		public final FileCacheResource resource;
		public final FileCacheResult loadFileResult;
		
		public ImageLoadRequest(FileCacheResource resource, FileCacheResult loadFileResult) {
			this.resource = resource;
			this.loadFileResult = loadFileResult;
		}
	}
	
	
}
