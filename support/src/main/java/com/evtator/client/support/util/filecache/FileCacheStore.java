/*
 * Keeps an LRU index of cached files on disk, keyed by resource, and persists it to an XML
 * descriptor in the cache directory. The constructor prepares the directory and calls load. load
 * reads the descriptor, re-registers the entries whose files still exist, trims the cache to its
 * size limit and schedules the first cleanup pass. Cleanup passes run on a daemon thread started
 * from a Timer, delete unreferenced files and empty directories in bounded batches, and reschedule
 * themselves until close is called. saveDiskCache writes the index back, and cleanCache,
 * saveDiskCache, close and the final empty-directory check all synchronize on the same instance.
 */
package com.evtator.client.support.util.filecache;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CacheElementDisposer;
import com.evtator.client.support.applet.util.LRUCache;
import com.evtator.client.support.applet.util.ObjectSize;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements the disk storage of the file cache on the client side. It manages the
 * cached files in the cache directory and persists their index in "info.xml".<br/>
 * <br/>
 * A background cleanup thread periodically removes files and empty directories in the cache
 * directory which are no longer referenced by the disk cache.
 */
class FileCacheStore {

	/**
	 * Attribute keys of each item element; load reads and saveDiskCache writes the same five, so
	 * both must stay in step.
	 */
	private static final String ATTR_LAST_MODIFIED = "@last-modified";
	private static final String ATTR_CONTENT_TYPE = "@content-type";
	private static final String ATTR_CONTENT_LENGTH = "@content-length";
	private static final String ATTR_LOCAL_PATH = "@local-path";
	private static final String ATTR_RESOURCE_URL = "@resource-url";

	private static Logger logger = Logger.getLogger( FileCacheStore.class.getName() );

	private static final String DISK_CACHE_STATE_FILENAME = "info.xml";
	/**
	 * Limit in the unit returned by the ObjectSize below, which is kilobytes, so 50*1024 = 51200
	 * KB, about 50 MB, until setCacheLimit changes it.
	 */
	private static final int dfltDiskCacheLimit = 50*1024;

	/**
	 * Directory of the disk cache as context to locate all stored files
	 */
	private final FileBase cacheDirectory;

	/**
	 * Map from {@link FileCacheResource} to {@link FileCacheResult}.
	 * Note that FileCacheResult.image is always null in case of disk-cache!
	 */
	private LRUCache<FileCacheResult> diskCache;

	/**
	 * Runs only StartCleanupThreadTask instances and is cancelled in close.
	 */
	private final Timer timer = new Timer();

	/**
	 * Typically <code>false</code>, is only set to <code>true</code> in {@link #close()}.
	 */
	private volatile boolean closed;

	/**
	 * Constructor
	 * @param cacheDirectory Directory where all disk cache image data is stored
	 */
	public FileCacheStore(FileBase cacheDirectory) {
		// check for existing disk cache
		this.cacheDirectory = cacheDirectory;
		// A path that exists as a plain file is rejected; a path that does not exist yet is
		// created below.
		if (cacheDirectory.exists() && ! cacheDirectory.isDirectory()) {
			throw new IllegalArgumentException( "Given location is no directory" );
		}
		
		if ( ! cacheDirectory.exists()) {
			cacheDirectory.mkdirs();
		}

		// Handed to the LRU cache to release an entry: deletes its file, or asks for deletion at
		// JVM exit if the file cannot be deleted now.
		CacheElementDisposer<FileCacheResult> disposer = new CacheElementDisposer<FileCacheResult>() {
			@Override
			public void disposeElement( Object key, FileCacheResult element ) {
				if (element.cacheFile != null) {
					if (!element.cacheFile.delete()) {
						element.cacheFile.deleteOnExit();
					}
				}
			}
		};

		// Weighs each entry by its file size in kilobytes, rounded to nearest, so 1536 bytes gives
		// (1536+512)/1024 = 2; an entry without a file weighs 0.
		ObjectSize<FileCacheResult> objectSize = new ObjectSize<FileCacheResult>() {
			@Override
			public long size(FileCacheResult object) {
				return FileCacheUtil.getKilobyteSize(object.cacheFile);
			}
		};

		diskCache = new LRUCache<FileCacheResult>("DiskCache", objectSize, dfltDiskCacheLimit, disposer, true);
		
		// Must run last, after diskCache exists, because load fills the cache through putResult.
		load();
	}
	
	public FileBase getCacheDirectory() {
		return cacheDirectory;
	}
	
	/**
	 * sizeKb is in the same kilobyte unit as the ObjectSize weights.
	 */
	public void setCacheLimit(int sizeKb) {
		diskCache.setSizeLimit(sizeKb);
	}

	/**
	 * Tries to find resource in the cache.
	 *
	 * @param resource {@link FileCacheResource}
	 * @return {@link FileCacheResult}
	 */
	public FileCacheResult get(FileCacheResource resource) {
		return diskCache.get(resource);
	}

	/**
	 * Stores a result with a resource in the cache
	 *
	 * @param resource {@link FileCacheResource}
	 * @param result {@link FileCacheResult}
	 */
	public void putResult(FileCacheResource resource, FileCacheResult result) {
		// Disk entries hold only the file; a result carrying a decoded image is refused, so no
		// image is ever kept by this index.
		if (result.image != null) {
			throw new IllegalArgumentException("Cannot store result with image");
		}
		diskCache.put(resource, result);
	}

	/**
	 * Load persistent disk cache data if available.
	 */
	private void load() {
		if (cacheDirectory == null) {
			return;
		}

		FileBase diskCacheDescr = cacheDirectory.getChildFile(DISK_CACHE_STATE_FILENAME);
		boolean deleteCacheDir = false;
		
		AXml   diskCacheXml = null;
		// Any failure to parse the descriptor starts an empty index and wipes the whole directory,
		// so no files remain that the fresh index does not know.
		try {
			diskCacheXml = CXmlUtil.parse(diskCacheDescr);	
		} catch (Exception e) {
			// descriptor cannot be loaded: start with a new one
			logger.info("FileCache: Create new disk cache descriptor");
			diskCacheXml = AXml.createElement( "disk-cache");
			deleteCacheDir = true;
		}
		
		if (deleteCacheDir) {
            logger.info("Deleting whole cache dir...");
			try {
				cacheDirectory.deleteAllEx();
                logger.info("Cache dir deleted");
			} catch (IOException e) {
				logger.log(Level.WARNING, "FileCache: Cannot delete cache directory", e);
			}
			// Recreated even when deletion failed, so later writes find the directory.
			cacheDirectory.mkdirs();
		}

		AXml item = diskCacheXml.find("item");
		while (item != null) {
			String resourceURL = item.get(ATTR_RESOURCE_URL);
			String localPath = item.get(ATTR_LOCAL_PATH);
			long contentLength = item.getLong(ATTR_CONTENT_LENGTH, -1l);
			String contentType = item.get(ATTR_CONTENT_TYPE);
			long lastModified = item.getLong(ATTR_LAST_MODIFIED, (long) 0);
			AXml currItem = item;
			// Advances before the current item may be removed below, so the removal does not cut
			// the iteration short.
			item = item.findNext("item");

			if (resourceURL != null && localPath != null) {
				FileCacheResource resource = new FileCacheResource(resourceURL);
				FileBase cacheFile = null;
				try{
					cacheFile = FileCacheUtil.getLocalFile( cacheDirectory, localPath );
				} catch ( Exception e ){ logger.warning("FileCache: Couldn't load file: " + localPath); }
				// Entries whose file is gone, or whose path cannot be resolved, are skipped and
				// not cached.
				if ( cacheFile == null || !cacheFile.exists() ) {
					logger.warning("FileCache: disk cache file missing: " + cacheFile);
				} else {
					// The fragment of the resource URL (getRef) is kept with the entry; no image
					// is loaded here.
					FileCacheResult entry = new FileCacheResult(localPath, cacheFile, null, contentLength, contentType, lastModified, resource.resourceURL.getRef());

					putResult(resource, entry);
				}
			} else {
				logger.warning("Inconsistent disk cache entry. Required attribute is missing: " + currItem);
				// Removes the malformed item from the parsed tree only; saveDiskCache later
				// rebuilds the descriptor from the cache contents.
				currItem.remove();
			}
		}

		// enforce the disk cache size limit
		diskCache.ensureSizeLimit();
		
		// The first cleanup pass starts one minute after loading; each pass then schedules the
		// next one.
		timer.schedule( new StartCleanupThreadTask(), 60000 );
	}
	
	/**
	 * Starts a fresh thread per pass, so the long, sleeping scan runs off the Timer thread.
	 */
	private final class StartCleanupThreadTask extends TimerTask {

		@Override
		public void run() {
			new FileCacheCleanupThread().start();
		}
		
	}
	
	/**
	 * One cleanup pass: builds the set of referenced file names, scans the directory tree for
	 * unreferenced files and empty directories, then deletes at most 100 of each; wasEarlyReturn
	 * records that a cap was hit.
	 */
	private class FileCacheCleanupThread extends Thread {
		
		/**
		 * Bare file name of every cached entry, without directories or extension, mapped to its
		 * key.
		 */
		private final Map<String, Object> fileName2Key = new HashMap<String, Object>();
		private final List<File> deleteCandidates = new ArrayList<File>(100);
		private final List<File> deleteDirCandidates = new ArrayList<File>(100);
		private boolean wasEarlyReturn;
		
		FileCacheCleanupThread() {
			super( "FileCacheCleanupThread" );
			// A daemon thread, so a pass in progress does not keep the JVM alive.
			setDaemon( true );
		}
		
		@Override
		public void run() {
			if ( closed ) {
				return;
			}
			
			try {
				// While the session is offline the pass does nothing, and the next one is
				// scheduled 4 hours later.
				if ( ApplicationSession.getSession().isOnline() ) {
					logger.info( "FileCacheCleanupThread started" );
					rebuildFileName2KeyMap();
					collectDeleteCandidatesRecursive( 0, cacheDirectory, 0 );
					if (logger.isLoggable(Level.FINE)) {
						logger.fine( "Found " + deleteCandidates.size() + " delete candidates" );
						for (File file : deleteCandidates) {
							logger.fine( "---> " +file.getAbsolutePath() );
						}
						logger.fine( "Found " + deleteDirCandidates.size() + " empty directory candidates" );
						for (File file : deleteDirCandidates) {
							logger.fine( "---> " +file.getAbsolutePath() );
						}
					}
					
					if (!deleteCandidates.isEmpty()) {
						processDeleteCandidates();
					}
					
					if (!deleteDirCandidates.isEmpty()) {
						processDeleteDirCandidates();
					}
				}
			} catch (InterruptedException ie) {
				// early exit
			}

			// An aborted scan leaves wasEarlyReturn false and waits the full 4 hours; a capped
			// deletion batch comes back after 10 minutes to continue.
			if ( ! ( closed || AppEnvironment.isShutdown() ) ) {
				Calendar nextDate = Calendar.getInstance();
				if ( wasEarlyReturn ) {
					nextDate.add( Calendar.MINUTE, 10 );
				}
				else {
					nextDate.add( Calendar.HOUR_OF_DAY, 4 );
				}
				logger.info( "Next scheduled time for FileCacheCleanupThread: " + nextDate.getTime() );
				timer.schedule( new StartCleanupThreadTask(), nextDate.getTime() );
			}
			
			logger.info( "FileCacheCleanupThread terminated" );
			
		}

		/**
		 * Rebuilt before deleting and after every pause, because entries may be added while the
		 * pass sleeps. Example: localPath "file:05/03/123s7.png" gives the name "123s7"; a dot
		 * found only in a directory name, as in "a.b/c", is ignored and gives "c".
		 */
		private void rebuildFileName2KeyMap() {
			fileName2Key.clear();
			for (Object key : diskCache.getStoredKeys()) {
				FileCacheResult entry = diskCache.get( key );
				if (entry != null && entry.localPath != null) {
					String path = entry.localPath;
					int slashIndex = path.lastIndexOf( '/' );
					int dotIndex = path.lastIndexOf( '.' );
					if (dotIndex < 0 || dotIndex < slashIndex) {
						dotIndex = path.length();
					}
					String fileName = path.substring( slashIndex + 1, dotIndex );
					fileName2Key.put( fileName, key );
				}
			}
		}
		
		/**
		 * Depth-first scan. counter is passed down and returned, so the pause every 50 entries
		 * counts entries across all directories, not per directory.
		 */
		public int collectDeleteCandidatesRecursive(int level, File dir, int counter) throws InterruptedException {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (++counter >= 50) {
						counter = 0;
						if (logger.isLoggable(Level.FINE)) {
							logger.fine( "FileCacheCleanupThread paused: current file is " +file.getAbsolutePath() );
						}
						// Every 50 entries the scan sleeps 3 s, then aborts with
						// InterruptedException if the store was closed, the application shut down
						// or the session went offline; otherwise the name map is refreshed.
						Thread.sleep( 3000 );
						if ( closed || AppEnvironment.isShutdown() || ! ApplicationSession.getSession().isOnline() ) {
							throw new InterruptedException();
						}
						if (logger.isLoggable(Level.FINE)) {
							logger.fine( "FileCacheCleanupThread continued: current file is " +file.getAbsolutePath() );
						}
						rebuildFileName2KeyMap();
					}
					
					if (file.isDirectory()) {
						// A directory is tested for emptiness after its own subtree, but empty
						// children are not deleted until later, so nested empty directories
						// disappear one level per pass.
						counter = collectDeleteCandidatesRecursive(level+1, file, counter);
						
						if (deleteDirCandidates.size() <= 1000) {
							File[] dirFiles = file.listFiles();
							if (dirFiles == null || dirFiles.length == 0) {
								deleteDirCandidates.add( file );
							}
						}
					}
					else {
						// Files at depth 0 and 1, including the descriptor itself, are never
						// candidates; only files at least two directories deep are checked.
						if (level >= 2) {
							// Both candidate lists stop growing once their size passes 1000, so
							// each holds at most 1001 entries.
							if (deleteCandidates.size() <= 1000) {
								if (isDeleteCandidate( file )) {
									deleteCandidates.add( file );
								}
							}
						}
					}
				}
			}
			return counter;
		}
		
		/**
		 * Names starting with a dot are always kept; otherwise the last extension is cut off, as
		 * in rebuildFileName2KeyMap, and the file is a candidate when no cached entry has that
		 * name.
		 */
		private boolean isDeleteCandidate(File file) {
			String fileName = file.getName();
			if (!fileName.startsWith( "." )) {
				int dotIndex = fileName.lastIndexOf( '.' );
				if (dotIndex >= 0) {
					fileName = fileName.substring( 0, dotIndex );
				}
				return !fileName2Key.containsKey( fileName );
			}
			return false;
		}
		
		private void processDeleteCandidates() {
			// Every candidate is rechecked against a fresh map, and files modified within the last
			// minute are skipped, so files cached since the scan survive.
			rebuildFileName2KeyMap();
			long modificationTimeLimit = System.currentTimeMillis() - 60000L; // Just be sure that newly created temporary file not deleted by accident
			int countDeleted = 0;
			for (File file : deleteCandidates) {
				if (closed || AppEnvironment.isShutdown()) {
					break;
				}
				
				// At most 100 deletions per pass; hitting the cap shortens the wait before the
				// next pass.
				if (countDeleted >= 100) {
					wasEarlyReturn = true;
					break;
				}

				if (isDeleteCandidate( file ) && file.exists() && file.lastModified() < modificationTimeLimit) {
					try {
						if ( logger.isLoggable( Level.FINE ) ) {
							logger.fine( "Deleting disk cache file: " +file.getAbsolutePath() );
						}
						// Counted before delete, so a delete that fails still uses up part of the
						// batch.
						countDeleted++;
						file.delete();
					} catch (Exception e) {
						logger.warning( "Cannot delete disk cache file: " + file + ": " + e.getMessage() );
					}
				}
			}
		}
		
		private void processDeleteDirCandidates() {
			long modificationTimeLimit = System.currentTimeMillis() - 60000L; // Just be sure that newly created temporary directory not deleted by accident
			int countDeleted = 0;
			for (File dir : deleteDirCandidates) {
				if (closed || AppEnvironment.isShutdown()) {
					break;
				}
				
				if (countDeleted >= 100) {
					wasEarlyReturn = true;
					break;
				}

				if (deleteDirIfEmpty( dir, modificationTimeLimit )) {
					countDeleted++;
				}
			}
		}
		
		/**
		 * Returns true when the directory was deleted or queued for deletion at exit. The
		 * emptiness check is repeated while holding the store's monitor, the same lock that
		 * cleanCache and saveDiskCache hold.
		 */
		private boolean deleteDirIfEmpty(File dir, long modificationTimeLimit) {
			// Directories modified within the last minute are left for a later pass.
			if (dir.lastModified() > modificationTimeLimit) {
				return false;
			}
			
			File[] dirFiles = dir.listFiles();
			if (dirFiles != null && dirFiles.length == 0) {
				synchronized ( FileCacheStore.this ) {
					dirFiles = dir.listFiles();
					if (dirFiles != null && dirFiles.length == 0) {
						if (logger.isLoggable( Level.FINE )) {
							logger.fine( "Deleting empty cache directory: " +dir.getAbsolutePath() );
						}
						if (!dir.delete()) {
							dir.deleteOnExit();
						}
						return true;
					}
				}
			}
			return false;
		}
		
	}


	/***************************************
	 * Wipes the disk cache directory (delete all files on disk which might not be pointed to
	 * by an element in the disk cache if the cache's persistent form was off-peg)
	 */
	public synchronized void cleanCache() {
		if (cacheDirectory == null) {
			return;
		}
		try {
			// The index is cleared before the files are deleted, so no entry is left pointing at a
			// deleted file.
			diskCache.clear();
			// Deletes for about 10 seconds at most; whatever remains goes to deleteAll, falling
			// back to deletion at exit, and the directory is then recreated.
			deleteAllWithTimeout( cacheDirectory, System.currentTimeMillis() + 10000L );
			if (!cacheDirectory.deleteAll()) {
				cacheDirectory.deleteAllOnExit();
			}
			cacheDirectory.mkdirs();
		} catch (Throwable e) {
			logger.log(Level.WARNING, "FileCache: Cannot delete cache directory", e);
		}
	}
	
	/**
	 * Recursively deletes all files and directories
	 */
	private static void deleteAllWithTimeout(File dest, long timeoutTimestamp) {
		// Children go first, so a directory is already empty when its own delete runs. Once the
		// deadline passes, each level returns right after its current child, leaving that
		// directory and all of its ancestors in place.
		if (dest.isDirectory()) {
			File[] files = dest.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					deleteAllWithTimeout(files[i], timeoutTimestamp);
					if (System.currentTimeMillis() > timeoutTimestamp) {
						return;
					}
				}
			}
		}
		if (!dest.delete()) {
			dest.deleteOnExit();
		}
	}
	
	public synchronized void close() {
		// A running pass sees the flag at its next check; cancel drops any pass not yet started.
		closed = true;
		timer.cancel();
	}
	
	/**
	 * Write persistent disk cache state which contains all files and their resource-URL
	 *
	 */
	public synchronized void saveDiskCache() {
		if (cacheDirectory == null) {
			return;
		}

		// Trimming first keeps entries that are over the limit out of the descriptor.
		diskCache.ensureSizeLimit();
		FileBase diskCacheDescr = cacheDirectory.getChildFile(DISK_CACHE_STATE_FILENAME);
		try {
			AXml diskCacheXml = AXml.createElement( "file-cache" );
			diskCacheXml.put( "@version", "4.2-0" );
			for (Object key : diskCache.getStoredKeys()) {
				FileCacheResult entry = diskCache.get(key);
				if (entry == null) {
					logger.warning("FileCache: inconsistent disk cache key list");
					continue;
				}
				if (entry.isError()) {
					// errors are not stored
					continue;
				}
				// The cast holds because putResult, the only path into diskCache, takes a
				// FileCacheResource key.
				FileCacheResource resource = (FileCacheResource) key;

				AXml item = AXml.createElement( "item" );
				item.put( ATTR_RESOURCE_URL, resource.resourceURL.toString() );
				item.put( ATTR_LOCAL_PATH, entry.localPath );
				item.put( ATTR_CONTENT_LENGTH, entry.contentLength );
				item.put( ATTR_CONTENT_TYPE, entry.contentType );
				item.put( ATTR_LAST_MODIFIED, entry.lastModified );
				diskCacheXml.appendChild( item );
			}
			diskCacheXml.exportXmlPretty( diskCacheDescr, "UTF-8" );
		} catch (Exception e) {
			logger.log(Level.WARNING, "FileCache: Cannot write persistent disk cache state", e);
		}
	}

	public AXml toDebugXml() {
		return CXmlContentConversion.createCXml( diskCache.toDebugXml() );
	}

}
