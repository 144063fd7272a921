package com.evtator.client.support.filecache;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.Transaction;
import com.evtator.client.support.rmi.RMIResource;
import com.evtator.client.support.rmi.RMIResource2;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.model.corpus.impl.ShortUrl;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.server.rmi.RMIConnection;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.StreamInfo2;
import com.evtator.support.xml.AXml;
import com.evtator.vfs.CsVfsContext;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caches remote files locally in a block based file cache.
 * <p>
 * Each cached resource is stored as:
 * <ul>
 * <li>an info file holding the meta data of the resource
 * <li>an index file tracking which blocks have already been downloaded
 * <li>a data file holding the downloaded block contents
 * </ul>
 * Blocks are requested on demand from the RMI backend. Cached entries are checked against
 * a URL tracker to detect modified assets, which are then invalidated.
 */
public class FileCache3 implements FileCacheEnvironment {

   /** The (fixed) block size for file downloads. */
   public static final int BLOCK_SIZE = 256 * 1024;

   /** Default block prefetch size when downloading a file block by block. */
   public static final int DEFAULT_PREFETCH_SIZE = 4;
   
   /** The default maximum disk size in MB allowed to be used for the disk cache. */
   public static final int DEFAULT_MAX_DISK_CACHE_SIZE_MB = 10000;

   /** Maximum number of cache entries to manage. */
   public static final int MAX_DISK_CACHE_ENTRIES = 1000;

   /** Cache entries unused for longer than the given amount of time in ms (60min) may be timed out. */
   public static final long UNUSED_KEEP_TIME_MS = 60L * 60 * 1000;

   /** Opened cache entries unused for longer than the given amount of time in ms (2min) may be timed out. */
   public static final long UNUSED_OPENED_KEEP_TIME_MS = 2L * 60 * 1000;

   /** Name of the cache directory below the hosts folder. */
   private static final String STANDARD_STORE_DIRECTORY = "filecache3";
   
   /** Directory in which actual data is stored. */
   private static final String FILES_DIRECTORY = "files";
   
   /**
    * Minimum time in ms between two up-to-date checks of a cache entry. Within this time a cached
    * entry is used without checking whether it is still valid.
    */
   private static final int UP_TO_DATE_CHECK_TIME_MS = 500;
   
   public static final FileFilter IGNORE_INVISIBLE_FILTER = new FileFilter() {

      @Override
      public boolean accept(File pathname) {
         return !pathname.getName().startsWith(".");
      }
   };
   
   private static final Logger logger = Logger.getLogger(FileCache3.class.getName());
   
   
   /** Directory of the +hosts+ folder of this client to be setup in constructor. */
   private final FileBase hostsFolder;
   private FileLock fileLock;
   private FileOutputStream lockFileStream;
   
   /** Directory of the +filecache3/+ folder to be set up in open. */
   private FileBase storeDir;
   
   /** The number of blocks to download when reading is needed on demand. */
   private volatile int blockPrefetchSize = DEFAULT_PREFETCH_SIZE;

   /** The maximum size of the cache in bytes. */
   private long maxSize  = (long) DEFAULT_MAX_DISK_CACHE_SIZE_MB * 1024 * 1024;
   
   private final FileCacheCleaner cleaner;

   /** The currently managed cache entries in access order. */
   private final LinkedHashMap<EntryKey, CacheFileEntry> entriesMap = new LinkedHashMap<EntryKey, CacheFileEntry>(100, 0.75f, true) {
         
         @Override
         public CacheFileEntry get(Object key) {
            CacheFileEntry entry = super.get(key);
            if (entry != null) {
               entry.setAccessTimestamp();
            }
            return entry;
         }
      };
      
   /** Tracks the modification timestamps of the cached URLs. */
   private URLTracker tracker = new URLTracker();
   
   /** Will be set to <code>[true]</code> with close(). */
   private volatile boolean isClosed;

   private final Map<String, UrlMapping> urlMap = new HashMap<String, UrlMapping>();

   /**
    * Creates an initially inactive file cache attached to the given +hosts+ folder.
    * 
    * @param hostsFolder
    */
   public FileCache3(FileBase hostsFolder) {
      this.hostsFolder = hostsFolder;
      this.cleaner = new FileCacheCleaner(this);
   }
   
   FileCacheEnvironment getEnv() {
      return this;
   }
   
   /**
    * Returns the base directory where the download / resource files are stored.
    * 
    * @return the base directory, e.g. some +filecache3+ folder
    */
   public FileBase getStoreDir() {
      return storeDir;
   }

   /** Returns <code>[true]</code> when the close method has been executed. */
   public boolean isClosed() {
      return isClosed;
   }

   /** Direct access to the managed cache entries. */
   LinkedHashMap<EntryKey, CacheFileEntry> getEntriesMap() {
      return entriesMap;
   }
   
   /**
    * Returns the (fixed) block size for file downloads.
    */
   @Override
   public long getBlockSize() {
      return BLOCK_SIZE;
   }
   
   /**
    * Returns the "prefetch block size", i.e. number of blocks to
    * fetch/prefetch from a certain position.
    */
   @Override
   public int getBlockPrefetchSize() {
      return blockPrefetchSize;
   }

   /** Returns the (currently configured) maximum size of the active cache in bytes. */
   long getMaxSize() {
      return maxSize;
   }
   
   @Override
   public Logger logger() {
      return logger;
   }
   
   /** Sets the (currently configured) maximum size of the active cache in mega bytes (MB). */
   public void setMaxSizeMB(int sizeMB) {
      if (sizeMB < 1) {
         throw new IllegalArgumentException("Size of file block based file cache must be minimum one mega byte");
      }
      // The long multiplication avoids int overflow, for example 10000 MB gives 10485760000 bytes.
      this.maxSize = sizeMB * 1024L * 1024; 
   }
   
   /**
    * Sets the "prefetch block size", i.e. number of blocks to
    * fetch/prefetch from a certain position. Values below one are raised to one.
    */
   public void setBlockPrefetchSize(int size) {
      // For example, 0 or a negative value gives 1, so at least one block is always fetched.
      this.blockPrefetchSize = Math.max(1, size);
   }

   /** 
    * Opens this cache: prepares the store directory and starts the cleaner and the tracker.
    * 
    * @exception IllegalStateException if the cache had been closed already.
    */
   public synchronized void open() {
      logger.info("Opening file cache");
      if (isClosed) {
         throw new IllegalStateException("Attempt to access closed file cache.");
      }
      initStoreDir();
      afterOpen();
   }

   /**
    * Closes this cache: stops the tracker and the cleaner, deletes old cache directories
    * and releases the store directory.
    */
   public synchronized void close() {
      System.out.println("Closing file cache!");
      logger.info("Closing file cache!");
      if (!isClosed) {
          tracker.close();
          cleaner.close();
          // On close, old directories get up to 30 seconds for deletion.
          deleteOldCacheDirectories(30);
          releaseStoreDir();
          isClosed = true;
      }
   }
   
   /** Starts the cleaner and the tracker. */
   protected void afterOpen() {
       cleaner.start();
       tracker.open();
   }

   /**
    * Invalidates and removes the cache entry of the given url, if any.
    * 
    * @param url
    */
   public void invalidate(String url) {
      try {
         EntryKey key = EntryKey.fromURL(url);
         CacheFileEntry cacheFile;
         // The same lock protocol as getOrLoadFileEntryLocked. tryLock runs under the cache
         // monitor, but a blocking lock() is only taken outside it, so other threads can still use
         // the map while this one waits.
         while (true) {
            synchronized (this) {
               cacheFile = getEntry(key);
               if (cacheFile == null) {
                  return;
               }
               if (cacheFile.tryLock()) {
                  break;
               }
            }
            
            // Already marked invalid by some other thread
            if (!cacheFile.isValid()) {
               continue;
            }
            
            cacheFile.lock();
            // The entry may have been invalidated while this thread waited for the lock. Only a
            // still valid entry may be removed here.
            if (cacheFile.isValid()) {
               break;
            }
            
            // cacheFile has just been invalidated
            cacheFile.unlock();
         }
         logger.info("Invalidate: " + url);
         markInvalidAndRemove(cacheFile);
         cacheFile.unlock();
      } catch (InterruptedException e) {
         // interrupted while waiting for the lock, give up
      }
   }

   /**
    * Returns the meta data of the given resource, loading it if the cache entry is missing
    * or not up to date.
    *
    * @exception IOException
    * @exception IllegalStateException if the cache had been closed.
    * @param url
    * @throws InterruptedException 
    */
   public FileMetaData getMetaData(String url) throws IOException, InterruptedException {
      if (isClosed) {
          throw new IllegalStateException("Attempt to access closed file cache.");
      }
      if (url == null) {
         throw new IllegalArgumentException("No url given");
      }

      EntryKey key = EntryKey.fromURL(url);
      CacheFileEntry cacheFile = getEntry(key);
      if (cacheFile != null && cacheFile.isInitialized() && isUpToDate(cacheFile)) {
         return cacheFile.getInfoFile();
      }

      if (cacheFile != null && cacheFile.getInfoFile() != null) {
         logger.info("load meta data: " + url + " (cache file: " + cacheFile.getInfoFile().getFile());
      } else {
         logger.info("load meta data: " + url + " (not yet cached)");
      }
      
      FileCacheRequest req = getOrLoadFileEntryLocked(key, true);
      cacheFile = req.cacheFile;
      cacheFile.unlock();
      req.close();
      
      return cacheFile.getInfoFile();
   }

   /**
    * Same as {@link #getMetaData(String)} but explicitely opens the resource for
    * the given context.
    * 
    * @param context
    * @param url
    * @return the file meta data
    * 
    * @exception IOException
    * @exception IllegalStateException if the cache had been closed.
    * @throws InterruptedException 
    * 
    * @see #closeFile(CsVfsContext, String)
    */
   public FileMetaData openFile(CsVfsContext context, String url) throws IOException, InterruptedException {
      if (isClosed) {
          throw new IllegalStateException("Attempt to access closed file cache.");
      }
      if (url == null) {
         throw new IllegalArgumentException("No url given");
      }

      EntryKey key = EntryKey.fromURL(url);
      FileCacheRequest req = getOrLoadFileEntryLocked(key, true);
      CacheFileEntry cacheFile = req.cacheFile;
      cacheFile.open(context);
      cacheFile.unlock();
      req.close();
      return cacheFile.getInfoFile();
   }
   
   /**
    * Closes the resource for the given context. If the resource is no longer open
    * and the asset has been modified, the cache entry is removed.
    * 
    * @param context the context that opened the resource
    * @param url url of the resource to be closed
    * @throws InterruptedException 
    * 
    * @exception IllegalStateException if the cache had been closed.
    * 
    * @see #openFile(CsVfsContext, String)
    */
   public void closeFile(CsVfsContext context, String url) throws InterruptedException {
      if (isClosed) {
          throw new IllegalStateException("Attempt to access closed file cache.");
      }
      if (url == null) {
         throw new IllegalArgumentException("No url given");
      }

      EntryKey key = EntryKey.fromURL(url);
      CacheFileEntry cacheFile = null;
      boolean haveLock = false;
      
      try {
         // check existing
         synchronized (this) {
            cacheFile = getEntry(key);
            if (cacheFile != null && cacheFile.isValid() && cacheFile.tryLock()) {
               // closeCacheFile runs under the monitor only when tryLock succeeds right away.
               // Otherwise the blocking lock below is taken outside the monitor.
               haveLock = true;
               closeCacheFile(context, cacheFile);
            }
         }
         // /check existing
         
         if (!haveLock && cacheFile != null && cacheFile.isValid()) {
            cacheFile.lock();
            haveLock = true;
            closeCacheFile(context, cacheFile);
         }
         
      } finally {
         if (cacheFile != null && haveLock) {
            cacheFile.unlock();
         }
      }
   }

   private void closeCacheFile(CsVfsContext context, CacheFileEntry cacheFile) {
      if (cacheFile.isValid()) {
         cacheFile.close(context);
         // Only the last close lets a modified asset's entry be removed, so open readers keep
         // their data.
         if (!cacheFile.isOpen() && hasAssetBeenModified(cacheFile)) {
            markInvalidAndRemove(cacheFile);
         }
      }
   }

   /**
    * Reads from the resource, loading missing blocks as needed.
    * On a failed load the entry is removed and, if it turned out invalid, loaded once more.
    * 
    * @param context the context of the reading process
    * @param url the resource url
    * @param fileOffset the offset in the file (the first byte is at file position 0)
    * @param buf buffer where the data is to be copied
    * @param offset offset into the array of the first modified element
    * @param maxLength maximum number of bytes of data to read
    * @return number of bytes read
    * 
    * @throws IllegalStateException if the caching has been closed.
    * @throws InterruptedException if interrupted while waiting for a lock.
    */
   public int readFully(CsVfsContext context, String url, long fileOffset, byte[] buf, int offset, int maxLength) throws IOException, InterruptedException {
      if (isClosed) {
         throw new IllegalStateException("Attempt to access closed file cache.");
      }
      
      EntryKey key = EntryKey.fromURL(url);
      // At most two attempts are made. The second attempt always returns or throws, so the
      // InternalError below is never reached.
      for (int i = 1; i <= 2; i++) {
         int readBytes;
         FileCacheRequest req = getOrLoadFileEntryLocked(key, false);
         CacheFileEntry cacheFile = req.cacheFile;
         try {
            if (!cacheFile.isOpen()) {
               logger.warning("Read access on closed file (pid " + context.processID + "): " + url);
            }
            
            try {
               
               // make sure the complete block range of the requested area gets loaded
               long fileLength = cacheFile.getFileLength();
               // An entry with length 0 or less has no block range to compute. Its data is read
               // directly.
               if (fileLength > 0) {
                  FileCacheEnvironment env = getEnv();
                  // Index of the block holding the last byte. For example, a 600 KB file with 256
                  // KB blocks gives (614400-1)/262144 = 2, so the blocks are 0..2.
                  int lastBlock = (int)((fileLength - 1) / env.getBlockSize());
                  int startBlock = (int)(fileOffset / env.getBlockSize());
                  // The end block is clamped to the last block, so a read reaching past the end of
                  // file never asks for blocks that do not exist. A zero maxLength makes endBlock
                  // one less than startBlock, so the count passed on becomes 0.
                  int endBlock = Math.min((int)((fileOffset + maxLength - 1) / env.getBlockSize()), lastBlock);
                  cacheFile.loadBlockRangeIfMissing(req, startBlock, endBlock - startBlock + 1);
               }

               readBytes = cacheFile.readBytes(req, fileOffset, buf, offset, maxLength);
               
            } catch (IOException ex) {
               logger.log(Level.WARNING, "Failed to load resource " + url, ex);
               // Validity is checked before the entry is removed. A still valid entry means the
               // failure was real and it is rethrown. An invalid one gets a single retry with a
               // freshly loaded entry.
               boolean valid = cacheFile.checkValid();
               markInvalidAndRemove(cacheFile);
               if (valid || i == 2) {
                  throw ex;
               }
               
               continue;
            }
         } finally {
            cacheFile.unlock();
            req.close();
         }
         return readBytes;
      }
      
      // Never reached: the loop body always returns, continues only on the first pass, or throws.
      throw new InternalError();
   }
   
   private void initStoreDir() {
      // base directory
      storeDir = ClientFileFactory.getInstance().toFileBase(new File(hostsFolder, STANDARD_STORE_DIRECTORY));
      if (!storeDir.exists()) {
         try {
            storeDir.makeDirs();
         } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot create cache directory: " + storeDir, e);
         }
      }
      
      // lock file
      try {
         // The lock file keeps a second client from using the same directory. It starts with a
         // dot, so IGNORE_INVISIBLE_FILTER keeps the cleanup from deleting it.
         FileBase lockFile = storeDir.getChildFile(".lock");
         lockFileStream = new FileOutputStream(lockFile, true);
         fileLock = lockFileStream.getChannel().tryLock();
      } catch (Exception e) {
         logger.log(Level.SEVERE, "Cannot acquire lock for cache directory: " + storeDir, e);
         if (lockFileStream != null) {
            try {
               lockFileStream.close();
            } catch (IOException e1) {
               // ignore this, we rather report the original locking exception
            }
         }
      }
      
      // in case we could not lock the directory use a temporary directory as fall back
      if (fileLock == null) {
         if (lockFileStream != null) {
            try {
               lockFileStream.close();
               lockFileStream = null;
            } catch (Exception ignore) {
               // ignore all exceptions here, we rather report the original exception
            }
         }
         
         // Takes the first index whose directory does not exist yet.
         for (int i = 0; ; i++) {
            // cannot use File.createTempFile(..) as it only creates the file and does not create it as directory
            storeDir = ClientFileFactory.getInstance().toFileBase(new File(hostsFolder, STANDARD_STORE_DIRECTORY + "_tmp" + i)); 
            if (!storeDir.exists()) {
               break;
            }
         }
         try {
            storeDir.makeDirs();
         } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot create temporary cache directory: " + storeDir, e);
         }
      }

      if (storeDir.exists()) {

         // delete legacy index file
         FileBase infoFile = storeDir.getChildFile("info.xml");
         if (infoFile.exists()) {
            infoFile.delete();
         }

         // delete old cache directories
         deleteOldCacheDirectories(10);
         
         
         // create folder
         FileBase filesDir = storeDir.getChildFile(FILES_DIRECTORY);
         filesDir.mkdir();
      }
   }

   private void deleteOldCacheDirectories(int timeoutSeconds) {
      // cleanup former caches (move away to new directory and delete that directory),
      // giving up once the given timeout has passed
      long timeoutTimestamp = System.currentTimeMillis() + timeoutSeconds * 1000;
      FileBase filesDir = storeDir.getChildFile(FILES_DIRECTORY);
      FileBase tempFilesDir = filesDir;
      // The current files directory is renamed to the first free "filesN" name before deletion. A
      // later files directory can then be created while leftovers are still there.
      for (int i = 0; ; i++) {
         tempFilesDir = storeDir.getChildFile(FILES_DIRECTORY + i);
         if (!tempFilesDir.exists()) {
            break;
         }
      }
      try {
         tempFilesDir.renameFrom(filesDir);
      } catch (IOException ignore) {
         // ignore, we will simply delete old directory below
      }
      
      // Every visible child of the store directory is deleted, not only the renamed folder.
      FileBase[] children = storeDir.listFiles(IGNORE_INVISIBLE_FILTER);
      if (children != null) {
         for (FileBase child : children) {
            logger.info("Deleting existing cache directory: " + child);
            try {
               deleteRecursive(child, timeoutTimestamp);
            } catch (TimeoutException e) {
               logger.info("Could not (fully) delete existing cache directory due to timeout: " + child);
               // After a timeout the remaining children are skipped altogether.
               break;
            } catch (Throwable e) {
               // ignore, we did our best
            }
            if (child.exists()) {
               logger.info("Could not (fully) delete existing cache directory: " + child);
            }
         }
      }
   }

   private void deleteRecursive(FileBase file, long timeoutTimestamp) throws TimeoutException {
      if (System.currentTimeMillis() >= timeoutTimestamp) {
         throw new TimeoutException();
      }
      
      if (file.isDirectory()) {
         FileBase[] files = file.listFiles();
         if (files != null) {
            for (FileBase childFile : files) {
               deleteRecursive(childFile, timeoutTimestamp);
            }
         }
      }
      // Files that cannot be deleted now are scheduled for deletion at JVM exit.
      if (!file.delete()) {
         file.deleteOnExit();
      }
   }

   private void releaseStoreDir() {
      // release file lock, if we have created one
      if (fileLock != null) {
         try {
            fileLock.release();
         } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot unlock file cache: " + storeDir, e);
         }
         fileLock = null;
      } else {
         // Without a file lock the store is a temporary directory, which is removed as a whole.
         if (!storeDir.deleteAll()) {
            storeDir.deleteAllOnExit();
         }
      }
      if (lockFileStream != null) {
         try {
            lockFileStream.close();
         } catch (IOException ignore) {
            // ignore to close exception on shutdown
         }
         lockFileStream = null;
      }
   }
   
   private FileCacheRequest getOrLoadFileEntryLocked(EntryKey key, boolean onlyMetaData) throws IOException, InterruptedException {
      CacheFileEntry cacheFile = null;
      
      // Grab (existing) lock
      while (true) {

         synchronized(this) {
            // get file entry
            cacheFile = getEntry(key);
            if (cacheFile == null) {
               cacheFile = new CacheFileEntry(this, key);
               entriesMap.put(key, cacheFile);
            }
            
            // We do managed to get the instance locked
            // and not invalidated by some other thread
            if (cacheFile.tryLock()) {
               break;
            }
         }
         
         // Already marked invalid by some other thread
         if (!cacheFile.isValid()) {
            continue;
         }

         // Now wait for lock, note that we did not yet
         // lock / acquire any RMI resources
         cacheFile.lock();
         if (cacheFile.isValid()) {
            break;
         }
         
         // cacheFile has just been invalidated
         cacheFile.unlock();
      }
      
      assert cacheFile != null;
      
      // skip check if asset has been modified
      if (cacheFile.isInitialized() && isUpToDate(cacheFile)) {
         return new FileCacheRequest(cacheFile);
      }
      
      // call rmi resource
      RMIResource resource = null;
      try {
         String requestUrl = toVersionedUrl(key.getURL());         // resolves the version of asset URLs
         resource = getRMIResource(requestUrl, onlyMetaData);
         
         // resource has changed, reinit resource
         if (cacheFile.isInitialized() && (!isUpToDate(cacheFile, resource) || !cacheFile.checkValid())) {
            
            // create a new resource file
            CacheFileEntry oldCacheFile = cacheFile;
            synchronized (this) {
               oldCacheFile.markInvalid();
               cacheFile = new CacheFileEntry(this, key);
               cacheFile.lock(); // lock new entry
               entriesMap.put(key, cacheFile);
            }
            
            // "cleanup" old resource
            try {
               markInvalidAndRemove(oldCacheFile);
            } catch (Throwable ignored) { 
               // continue anyway
            }
            
            oldCacheFile.unlock();
         }
         
         cacheFile.setRequestUrl(requestUrl);
         // Registers the URL with the tracker only once per entry. markInvalidAndRemove untracks
         // it again only when this flag is set.
         if (!cacheFile.trackMetaData()) {
            tracker.track(key.getURL());
         }
         cacheFile.setTrackMetaData();
         cacheFile.setLastModifiedCheckTimestamp();
         
         // resource already initialized? ok
         if (cacheFile.isInitialized()) {
            return new FileCacheRequest(cacheFile);
         }
         
         // resource not yet initialized, prepare new one
         initNewCacheEntry(cacheFile, resource);
         
         FileCacheRequest req = new FileCacheRequest(cacheFile, resource);
         
         // resource didn't have a valid length?
         if (cacheFile.getFileLength() < 0) {
            
            // HEAD request performed, make a real request
            if (onlyMetaData) {
               resource.close();
               req.rmiResource = null;
            }

            // download the complete resource
            cacheFile.loadFully(req);
         }
         
         return req;
         
      } catch (Throwable e) {
         if (resource != null) {
            resource.close();
         }
         try {
            markInvalidAndRemove(cacheFile);
         } catch (Throwable ignore) {
            // ignore, the original exception is rethrown below
         }
         cacheFile.unlock();
         throwIOException(e);
         // Unreachable: throwIOException always throws. The return only satisfies the compiler.
         return null;
      }
   }

   
   private String toVersionedUrl(String url) throws IOException {
      
      // special url? return
      UrlMapping urlMapping = getUrlMapping(url);
      // URLs with a registered mapping are passed through unchanged, so the mapping lookup in
      // getRMIResource still matches them.
      if (urlMapping != null) {
         return url;
      }
      
      // normalize, if evtator short URL
      ShortUrl shortUrl = ShortUrlUtil.checkAndResolveUrl(url);
      if (shortUrl != null) {
         url = shortUrl.getUrl();
      }     
      
      // check for asset URL
      String prefix = "evtator:///service/assets/asset/id/";
      if (!url.startsWith(prefix)) {
         return url;
      }

      // already versioned, just return
      int slashIndex = url.indexOf('/', prefix.length());
      if (slashIndex == -1) {
         return url;
      }
      if (url.startsWith("/version/", slashIndex)) {
         return url;
      }

      // currversion with real version, just return
      if (url.startsWith("/currversion/", slashIndex) && !url.startsWith("/currversion/0/", slashIndex)) {
         return url;
      }
      
      // check version of asset
      String assetXmlUrl = url.substring(0, slashIndex);
      RMIResource2 resource = ApplicationSession.getSession().getRMIConnection().getResourceAs(RMIResultType.XML, assetXmlUrl);
      AXml assetXml = (AXml) resource.getResult();
      if (assetXml == null) {
         throw new FileNotFoundException(url);
      }
      Integer version = assetXml.getAttrInt("version");
      if (version == null) {
         throw new IOException("Broken asset XML: Asset version not set: url=" + assetXmlUrl);
      }
      
      // build versioned URL and return
      int suffixIndex = slashIndex;
      // For example, "…/id/42/currversion/0/file" with server version 7 becomes
      // "…/id/42/version/7/file". An unversioned "…/id/42/file" becomes "…/id/42/version/7/file".
      if (url.startsWith("/currversion/0/", slashIndex)) {
         suffixIndex = slashIndex + "/currversion/0".length();
      }
      return url.substring(0, slashIndex) + "/version/" + version + url.substring(suffixIndex);
   }

   RMIResource getRMIResource(String url, boolean onlyMetaData) throws IOException {
      
      // check url mapping
      UrlMapping urlMapping = getUrlMapping(url);
      if (urlMapping != null) {
         url = urlMapping.delegateUrl;
         if (logger.isLoggable(Level.INFO)) {
            logger.info("Using URL delegation: " + urlMapping);
         }
      }
      
      // resolve evtator short URL
      ShortUrl shortUrl = ShortUrlUtil.checkAndResolveUrl(url);
      if (shortUrl != null) {
         url = shortUrl.getUrl();
      }     

      // call rmi resource
      RMIResource resource;
      // A metadata-only request for a mapped URL is answered from the mapping itself, with no
      // server call.
      if (onlyMetaData && urlMapping != null) {
         resource = new RMIResource(url, null, urlMapping);   // only HEAD request and we have url mapping, no need to hit server
      } else {
         if (onlyMetaData) {
            resource = ApplicationSession.getSession().getRMIConnection().getResource(url, RMIConnection.Method.HEAD, null);
         } else {
            resource = ApplicationSession.getSession().getRMIConnection().getResource(url);
         }
         // The delegator wraps the server resource so the mapping's stream info is applied to it.
         if (urlMapping != null) {
            resource = resource.createDelegator(urlMapping);
         }
      }
      return resource;
   }

   /** Returns the cache entry for the given key or <code>null</code>. */
   private synchronized CacheFileEntry getEntry(EntryKey key) {
      CacheFileEntry cacheFile = entriesMap.get(key);
      return cacheFile;
   }
   
   void markInvalidAndRemove(CacheFileEntry cacheFile) {
      synchronized(this) {
         // The validity flag and map removal change together under the monitor. Only the first
         // caller removes the key, so a replacement entry put under the same key is left alone.
         if (cacheFile.isValid()) {
            
            // mark invalid and remove from map
            cacheFile.markInvalid();
            entriesMap.remove(cacheFile.getKey());
         }
      }
      
      // remove from set of tracked documents for track changes
      if (cacheFile.trackMetaData()) {
         tracker.untrack(cacheFile.getKey().getURL());
      }
      
      // mark index file invalid
      try {
         if (cacheFile.getIndexFile().getFile().exists()) {
            cacheFile.getIndexFile().markInvalid();
         }
      } catch (Throwable ignore) {
         // ignore, we will delete the cache file anyways
      }
      
      // housekeeping, immediately cleanup - no need to wait for cleaner to remove files
      FileBase folder = cacheFile.getInfoFile().getFile().getParentFile();
      cacheFile.delete();
      if (folder != null) {
         // delete empty parent folders, at most the three hash levels
         for (int i = 1; i <= 3; i++) {
            FileBase[] files = folder.listFiles(IGNORE_INVISIBLE_FILTER);
            if (files == null || files.length > 0 || !folder.delete()) {
               break;
            }
            folder = folder.getParentFile();
         }
      }
   }

   private static void throwIOException(Throwable e) throws IOException {
      if (e instanceof IOException) {
         throw (IOException) e; 
      }
      if (e instanceof RuntimeException) {
         throw (RuntimeException) e; 
      }
      if (e instanceof Error) {
         throw (Error) e; 
      }
      // unknown error, wrap as IOException
      throw new IOException(e);
   }

   /** Creates the files to store the cache entry and initializes the entry with them. */
   private void initNewCacheEntry(CacheFileEntry cacheFile, RMIResource resource) throws IOException {
      
      FileBase infoFileBase = null;
      FileBase indexFileBase = null;
      FileBase dataFileBase = null;
      try {
         String hash = cacheFile.getKey().getKeyHash();
         // The first six hash characters form the three folder levels below the files directory.
         assert hash.length() >= 8;

         StringBuilder pathBuf = new StringBuilder();
         pathBuf.append('/').append(FILES_DIRECTORY).append('/');
         pathBuf.append(hash.substring(0, 2)).append('/');
         pathBuf.append(hash.substring(2, 4)).append('/');
         pathBuf.append(hash.substring(4, 6));

         FileBase folder = storeDir.getChildFile(pathBuf.toString());
         if (!folder.exists()) {
            folder.makeDirs();
         }
         
         // whenever file at that location already exists, we had a hash collision
         // -> use a simple "append continuation" here
         int index = 0;
         while (true) {
            // The suffix is zero padded to two digits, for example "-00", "-07", "-12". A hash
            // collision gets the next free index instead of overwriting.
            String infoFileName = hash + "-" + (index < 10 ? "0" : "") + index + ".xml";
            infoFileBase = folder.getChildFile(infoFileName);
            if (!infoFileBase.exists()) {
               break;
            }
            index++;
         }
         
         InfoFile infoFile = InfoFile.create(infoFileBase, cacheFile.getKey());
         infoFile.init(resource);
         infoFile.save();
   
         indexFileBase = infoFile.getIndexFilePath();
         BitIndexFile indexFile = BitIndexFile.createNew(indexFileBase);
         dataFileBase = infoFile.getDataFilePath();
         DataFile dataFile = DataFile.createNew(dataFileBase);
         
         cacheFile.init(infoFile, indexFile, dataFile);
         
      } catch (Throwable e) {
         if (infoFileBase != null) 
            try {
               infoFileBase.deleteAll();
            } catch (Throwable ignore) { 
               // ignore, we did our best
            }
         if (indexFileBase != null) 
            try {
               indexFileBase.deleteAll();
            } catch (Throwable ignore) { 
               // ignore, we did our best
            }
         if (dataFileBase != null) 
            try {
               dataFileBase.deleteAll();
            } catch (Throwable ignore) { 
               // ignore, we did our best
            }
         
         throwIOException(e);
      }
   }

   /**
    * Checks whether the cache entry is up to date. Open entries and entries checked within
    * the last {@link #UP_TO_DATE_CHECK_TIME_MS} ms count as up to date, others are checked
    * against the tracker.
    * 
    * @param cacheFile
    * @return <code>[true]</code> if the entry may be used
    */
   private boolean isUpToDate(CacheFileEntry cacheFile) {
      if (cacheFile.isOpen()) {
         // open files are always treated as up to date
         return true;
      }
      
      // check "last modified check timestamp"
      if (cacheFile.getLastModifiedCheckTimestamp() > System.currentTimeMillis() - UP_TO_DATE_CHECK_TIME_MS) {
         return true;
      }
      
      // check asset tracker
      return !hasAssetBeenModified(cacheFile);
   }

   boolean hasAssetBeenModified(CacheFileEntry cacheFile) {
      EntryKey key = cacheFile.getKey();
      long lastModified = tracker.lastModified(key.getURL());
      
      // unknown or newer modification -> modified
      if (lastModified <= 0 || lastModified > cacheFile.getLastModifiedCheckTimestamp()) {
         return true;
      }
      
      return false;
   }
   
   private boolean isUpToDate(CacheFileEntry cacheFile, RMIResource resource) {
      // Entries are compared by ETag only. A resource whose ETag differs forces a new entry.
      return cacheFile.getInfoFile().getETag().equals(InfoFile.calcETag(resource));
   }
   
   public synchronized AXml toDebugXml() {
      CacheStatistics statistics = new CacheStatistics();

      int entriesCount = entriesMap.size();
      AXml xml = AXml.createElement("file-cache");
      xml.setAttr("entries-count", entriesCount);
      AXml entriesNd = xml.create("entries");
      for (CacheFileEntry entry : entriesMap.values()) {
         entriesNd.appendChild(entry.toDebugXml(statistics));
      }
      
      NumberFormat format = DecimalFormat.getIntegerInstance();
      if (statistics.totalFileSize > 0) {
         // The fill factor is the share of the file bytes already downloaded. It stays 0 when the
         // total size is 0, which avoids a division by zero.
         statistics.fillFactor = (double)statistics.totalBytesAvailable / statistics.totalFileSize;
      }
      xml.setAttr("total-file-size", format.format(statistics.totalFileSize));
      xml.setAttr("total-actual-file-size", format.format(statistics.totalActualFileSize));
      xml.setAttr("total-bytes-available", format.format(statistics.totalBytesAvailable));
      xml.setAttr("fill-factor", new DecimalFormat("#.##").format(statistics.fillFactor));
         
      xml.appendChild(tracker.toDebugXml());
      return xml;
   }

   static final class CacheStatistics {
      
      public long totalFileSize;
      public long totalActualFileSize;
      public long totalBytesAvailable; 
      public double fillFactor;
   }
   
   /**
    * A request on a locked cache entry, optionally holding the RMI resource used to load it.
    */
   static final class FileCacheRequest {
      
      public final CacheFileEntry cacheFile;
      public RMIResource  rmiResource;
      
      /**
       * Set by the loading code, which is not shown here.
       */
      public boolean dataRead;
      
      public FileCacheRequest(CacheFileEntry cacheFile) {
         assert cacheFile.isInitialized();
         this.cacheFile = cacheFile;
         this.rmiResource = null;
      }
      
      public FileCacheRequest(CacheFileEntry cacheFile, RMIResource rmiResource) {
         this.cacheFile = cacheFile;
         this.rmiResource = rmiResource;
      }

      public void close() {
         if (rmiResource != null) {
            rmiResource.close();
         }
      }
   }
   
   /**
    * Maps a url to the access url of a storage item while the given transaction is active,
    * providing the stream meta data of the storage item.
    */
   private static final class UrlMapping implements StreamInfo2 {

      public final Transaction ta;
      public final String  url;
      public final String  delegateUrl;
      public final long    lastModified;
      public final String mimetype;
      public final long length;
      public final String contentHash;

      public UrlMapping(Transaction ta,String  url, String  delegateUrl, long lastModified, String mimetype, long length, String contentHash) {
         this.ta = ta;
         this.url = url;
         this.delegateUrl = delegateUrl;
         this.lastModified = lastModified;
         this.mimetype = mimetype;
         this.length = length;
         this.contentHash = contentHash;
      }

      @Override
      public String mimetype() {
         return this.mimetype;
      }

      @Override
      public long length() {
         return this.length;
      }

      @Override
      public long lastModified() {
         return this.lastModified;
      }

      @Override
      public long cachableDurationMs() {
         // -1: the mapping gives no cacheable duration.
         return -1;
      }

      @Override
      public String toString() {
         // hide the access token, this text is logged
         int tokenIndex = this.delegateUrl.indexOf("&accesstoken=");
         String shownUrl = tokenIndex == -1 ? this.delegateUrl : this.delegateUrl.substring(0, tokenIndex) + "&accesstoken=***";
         return "[" + this.url + " --> " + shownUrl + "]";
      }
      
      @Override
      public Object getHeaderField(String name) {
         if ("Content-Type".equals(name)) {
            return this.mimetype;
         } else if ("Content-Length".equals(name)) {
            return this.length;
         } else if ("Last-Modified".equals(name)) {
            return lastModified;
         } else if ("Cacheable-Duration".equals(name)) {
            return cachableDurationMs();
         } else if ("Content-SHA".equals(name)) {
            return contentHash;
         } else {
            return null;
         }
      }
   }

   public void addUrlMapping(Transaction ta, String url, StorageItem storage) {
      String accessUrl = storage.getAccessUrl();
      if (accessUrl == null) {
         throw new IllegalStateException("Attribute \"corpus:access-url\" not defined in storage item of asset " + storage.getAsset()); 
      }
      // The client token is appended so the delegate URL can be fetched directly.
      accessUrl = accessUrl + "&accesstoken=" + ApplicationSession.getSession().getRMIConnection().getClientToken();
      synchronized (urlMap) {
         if (ta == null) {
            throw new IllegalStateException("No current transaction");
         }
         if (!ta.isActive()) {
            throw new IllegalStateException("Transaction not active: " + ta);
         }
         // Mappings of transactions no longer active are dropped on every access, so they never
         // outlive their transaction.
         cleanupUrlMappingsI();
         UrlMapping mapping = new UrlMapping(ta, url, accessUrl, storage.getModifiedDate().toMilliseconds(), storage.getMimetype(), storage.getFilelength(), storage.getHashcode());
         if (logger.isLoggable(Level.INFO)) {
            logger.info("Register URL delegation: " + mapping);
         }
         // A second mapping for the same url replaces the first.
         urlMap.put(mapping.url, mapping);
      }
   }
   
   public void cleanupUrlMappings() {
      synchronized (urlMap) {
         cleanupUrlMappingsI();
      }
   }
   
   private void cleanupUrlMappingsI() {
      Iterator<Map.Entry<String, UrlMapping>> iter = urlMap.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry<String, UrlMapping> entry = iter.next();
         if (!entry.getValue().ta.isActive()) {
            if (logger.isLoggable(Level.INFO)) {
               logger.info("Remove URL delegation: " + entry.getValue());
            }
            iter.remove();
         }
      }
   }
   
   public void removeUrlMapping(String url) {
      synchronized (urlMap) {
         UrlMapping removed = urlMap.remove(url);
         if (removed != null && logger.isLoggable(Level.INFO)) {
            logger.info("Remove URL delegation: " + removed);
         }
         cleanupUrlMappingsI();
      }
   }
   
   public UrlMapping getUrlMapping(String url) {
      synchronized (urlMap) {
         cleanupUrlMappingsI();
         return urlMap.get(url);
      }
   }
}
