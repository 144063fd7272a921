/*
 * Keeps decoded images in an in-memory LRU cache in front of the application's FileCache2, keyed
 * by FileCacheResource. Asynchronous lookups check the calling thread first: a hit returns the
 * image at once, and a miss asks the file cache to load it and returns null. When the image
 * arrives it is stored, and progress and completion are forwarded to the caller's callback.
 * Synchronous lookups load directly and store the result. The size limit is in kB, with each image
 * estimated at four bytes per pixel.
 */
package com.evtator.client.support.util;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.LRUCache;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.ObjectSize;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageCache {
   private static Logger logger = MiscUtil.getLogger();

   /**
    * Bounded by a kB limit; each entry's weight comes from the ObjectSize defined in the
    * constructor.
    */
   private LRUCache<FileCacheResult> cacheImpl;
   
   /**
    * @param sizeKB Configure size of cache in kB
    */
   public ImageCache(int sizeKB) {
      ObjectSize<FileCacheResult> objectSize = new ObjectSize<FileCacheResult>() {
         @Override
         public long size(FileCacheResult object) {
            // Entries without an image weigh 0 kB.
            if (object == null || object.image == null) return 0;
            return imageSizeKB(object.image);
         }
      };
      cacheImpl = new LRUCache<FileCacheResult>("image cache", objectSize, sizeKB, null, true);
   }
   
   public void setSizeLimitKB(int sizeLimit) {
      logger.info("Set image cache size to " + sizeLimit + "kB");
      cacheImpl.setSizeLimit(sizeLimit);
   }
   
   public int getSizeLimitKB() { 
      return cacheImpl.getSizeLimit();
   }

   public BufferedImage getImage(StorageItem storageItem, FileCacheCallbackEDT callBack) {
      FileCacheResult result = get(storageItem, callBack);
      if (result != null) {
         return result.image;
      }
      return null;
   }
   
   /**
    * A StorageItem is turned into a FileCacheResource so both overloads share one cache key type.
    */
   private FileCacheResult get(StorageItem storageItem, FileCacheCallbackEDT callBack) {
      return get(FileCacheResource.createWithStorageItem(storageItem), callBack);
   }
   
   public BufferedImage getImage(FileCacheResource resource, FileCacheCallbackEDT callBack) {
      FileCacheResult result = get(resource, callBack);
      if (result != null) {
         return result.image;
      }
      return null;
   }
   
   private FileCacheResult get(final FileCacheResource resource, final FileCacheCallbackEDT callBack) {
      // Checks the calling thread with CSSwingUtilities before touching the cache.
      CSSwingUtilities.checkOnEDTEx();
      FileCacheResult result = cacheImpl.get(resource);
      if (result != null) {
         return result;
      }
      if (getFileCache() == null) {
         return null;
      }
      // On a miss the caller gets null now and the outcome later through its callback. Only
      // results with an image are stored, so a failed load is tried again on the next request.
      getFileCache().getImageAndNotify(resource, new FileCacheCallbackEDT() {
         @Override
         public void handleFileCacheLoadingCompleted(FileCacheResult result) {
            if (result.image != null) {
               cacheImpl.put(resource, result);
            } else {
               logger.info("Got no image for resource " + resource);
            }
            callBack.handleFileCacheLoadingCompleted(result);
         }
         @Override
         public void handleFileCacheLoadProgress(float progress) {
            callBack.handleFileCacheLoadProgress(progress);
         }
      });
      // Null means not cached yet; the image, if any, arrives through the callback.
      return null;
   }

   public void getAndNotify(FileCacheResource resource, FileCacheCallbackEDT callBack) {
      CSSwingUtilities.checkOnEDTEx();
      // On a hit the callback runs right away on this thread; on a miss get has already handed it
      // to the file cache.
      FileCacheResult result = get(resource, callBack);
      if (result != null) {;
         callBack.handleFileCacheLoadingCompleted(result);
      }
   }

   /** synchron */
   public BufferedImage getImageSync(StorageItem storageItem) {
      FileCacheResult result = getSync(storageItem);
      if (result != null) {
         return result.image;
      }
      return null;
   }
   
   /** synchron */
   private FileCacheResult getSync(StorageItem storageItem) {
      return getSync(FileCacheResource.createWithStorageItem(storageItem));
   }
   
   /** synchron */
   private synchronized FileCacheResult getSync(FileCacheResource resource) {
      // The synchronized lock serialises synchronous loads, so a second caller asking for the same
      // resource finds it cached instead of loading it again.
      FileCacheResult result = cacheImpl.get(resource);
      if (result == null) {
         if (logger.isLoggable(Level.FINE)) {
            logger.fine("getSync " + resource + ": not in cache");
         }
         // Blocks until the file cache has loaded the image.
         result = getFileCache().getImageSync(resource);
         cacheImpl.put(resource, result);
      } else {
         if (logger.isLoggable(Level.FINE)) {
            logger.fine("getSync " + resource + ": found in cache");
         }
      }
      return result;
   }
   
   public synchronized AXml toDebugXml() {
      return CXmlContentConversion.createCXml(cacheImpl.toDebugXml());
   }
   
   private int imageSizeKB(BufferedImage img) {
      // Assumes four bytes per pixel whatever the image type; 800x600 gives 1,920,000 bytes, or
      // 1875 kB after integer division.
      return img.getWidth() * img.getHeight() * 4 / 1024;
   }
   
   private FileCache2 getFileCache() {
      // Throws IllegalStateException when the application has no file cache installed, instead of
      // returning null.
      FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
      if (fileCache == null) {
         throw new IllegalStateException("No file cache installed");
      }
      return fileCache;
   }

}
