/*
 * Runs as a daemon thread that prunes the file cache every 30 seconds until close interrupts it.
 * While holding the fileCache monitor it scans the entries map in two passes. The first pass drops
 * stale entries. The second pass evicts idle entries while the count exceeds 1000 or the summed
 * data-file lengths exceed the max size. Each pass collects at most 500 entries. Chosen entries
 * are locked, marked invalid and taken out of the map under the monitor; their files are removed
 * after the monitor is released. Locks taken in a round are always released in finally.
 */
package com.evtator.client.support.filecache;

import com.evtator.support.io.FileBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileCacheCleaner extends Thread
{
	private static final int MAX_CLEANUP_FILES = 500;
	private static final Logger logger = Logger.getLogger(FileCacheCleaner.class.getName());
	
	private volatile boolean running = true;
	
	private final FileCache3 fileCache;
	private final List<CacheFileEntry> cleanupFiles = new ArrayList<CacheFileEntry>(20);
	private int cleanupInterval = 30000;
	
	
	public FileCacheCleaner(FileCache3 fileCache)
	{
		super("FileCache3-Cleaner-Thread");
		this.fileCache = fileCache;
		setDaemon(true);
	}
	
	
	@Override
	public void run()
	{
		logger.info("FileCache3 cleaner started");
		while (running)
		{
			// Entries locked in this round are collected here so finally can unlock them even if
			// the scan throws.
			List<CacheFileEntry> lockedEntries = new ArrayList<CacheFileEntry>();
			try
			{
				FileBase storeDir = fileCache.getStoreDir();
				if (storeDir.exists())
				{
					cleanupFiles.clear();
					
					HashMap<EntryKey, CacheFileEntry> entriesMap = fileCache.getEntriesMap();
					
					// Read size limit:
					long maxSize = fileCache.getMaxSize();
					
					// Go through entries:
					synchronized (fileCache)
					{
						// determine how many files should be removed because the cache exeeds the max entry count
						// note: max. cache entry count is 1000
						int cacheExceedCount = entriesMap.size( ) - 1000;
						
						long removeSize = 0;
						Iterator<Map.Entry<EntryKey, CacheFileEntry>> it = entriesMap.entrySet().iterator();
						long now = System.currentTimeMillis();
						
						// determine total actual cache size:
						long actualCacheSize = 0;
						
						// first run: find entries that are marked as opened, but not read/written since a long time:
						while (it.hasNext() && cleanupFiles.size() < MAX_CLEANUP_FILES)
						{
							CacheFileEntry cacheFile = it.next().getValue();
							if (cacheFile == null )
							{
								logger.log(Level.WARNING, "null entry in file cache", new IllegalStateException());
								it.remove();
								continue;
							}
							
							// remove illegal cache entries (no data file)
							if (cacheFile.getDataFile() == null )
							{
								logger.log(Level.WARNING, "Illegal file cache entry (no data file): " + cacheFile.getKey(), new IllegalStateException());
								it.remove();
								cacheFile.markInvalid();
								continue;
							}
							
							// remember actual file size for to test total cache size later
							actualCacheSize = actualCacheSize + cacheFile.getDataFile().getActualFileLength( );
							
							// The staleness check runs again after locking because the entry may
							// have changed between the first check and acquiring the lock.
							if (isOutdatedCandidate(now, cacheFile) && tryLockEntry(cacheFile, lockedEntries) && isOutdatedCandidate(now, cacheFile))
							{
								if (cacheFile.isOpen())
									logger.info("Removing out-dated opened file: " + cacheFile.getURL());
								if (cacheFile.getFileLength() > 0)
									removeSize += cacheFile.getFileLength();
								it.remove();
								cacheFile.markInvalid();
								cleanupFiles.add(cacheFile);
							}
						}
						
						// second run: delete unused files until cache exceed count and cache size limits match
						// only files which are accessed before keepTime will be removed
						long keepTime = System.currentTimeMillis() - 60000;
						it = entriesMap.entrySet().iterator();
						// Keeps evicting while fewer than cacheExceedCount files are chosen or the
						// remaining size (actual size minus removeSize) still exceeds maxSize.
						while (it.hasNext() && cleanupFiles.size() < MAX_CLEANUP_FILES && (cleanupFiles.size() < cacheExceedCount || actualCacheSize - removeSize > maxSize))
						{
							CacheFileEntry cacheFile = it.next().getValue();
							// The scan stops at the first entry it meets that was accessed within
							// the last 60 seconds.
							if (cacheFile.getAccessTimestamp() > keepTime)
								break;
							
							if (!cacheFile.isOpen() && tryLockEntry(cacheFile, lockedEntries) && !cacheFile.isOpen() && cacheFile.isValid())
							{
								if (cacheFile.getFileLength() > 0)
									removeSize += cacheFile.getFileLength();
								it.remove();
								cacheFile.markInvalid();
								cleanupFiles.add(cacheFile);
							}
						}
					}
					
					// Per-file logging is done only when fewer than 20 files are being removed.
					boolean doLog = (logger.isLoggable(Level.INFO) && cleanupFiles.size() < 20);
					if( !cleanupFiles.isEmpty() && logger.isLoggable(Level.INFO) )
						logger.info("Removing " + cleanupFiles.size() + " cached files");
					for (CacheFileEntry cacheFile : cleanupFiles)
					{
						try
						{
							if (doLog)
								logger.info("Removing cached file: " + cacheFile + " (" + cacheFile.getInfoFile().getFile() + ")");
							
							// Runs outside the fileCache monitor so that file deletion does not
							// block other cache users.
							fileCache.markInvalidAndRemove(cacheFile);
						}
						catch (Exception e)
						{
							logger.log(Level.WARNING, "Cleanup thread failed to cleanup " + cacheFile + " (" + cacheFile.getInfoFile().getFile() + ")", e);
						}
					}
					
					cleanupFiles.clear();
					
					if (isInterrupted())
					{
						running = false;
						break;
					}
				}
			}
			catch (Throwable e)
			{
				if (isInterrupted())
				{
					running = false;
					break;
				}
				logger.log(Level.SEVERE, "Error in FileCacheCleaner thread", e);
			}
			finally
			{
				for (CacheFileEntry entry : lockedEntries)
				{
					try
					{
						entry.unlock();
					}
					catch (Throwable e2)
					{
					}
				}
			}
			
			if (!isInterrupted())
			{
				try
				{
					// An interrupt from close ends the sleep, and the loop stops.
					Thread.sleep(cleanupInterval);
				}
				catch (InterruptedException ex)
				{
					running = false;
				}
			}
		}
		logger.info("FileCache3 cleaner stopped");
	}
	
	
	private static boolean tryLockEntry(CacheFileEntry cacheFile, Collection<CacheFileEntry> lockedEntriesResult)
	{
		boolean result = cacheFile.tryLock( );
		if (result)
			lockedEntriesResult.add(cacheFile);
		return result;
	}
	
	
	/**
	 * An entry is stale if it is valid and either was last accessed over an hour ago, or is open,
	 * idle for over 2 minutes, and its asset is reported modified. E.g. with timestamp 10000000,
	 * an access at 6300000 is 3700000 ms old and counts.
	 */
	private boolean isOutdatedCandidate(long timestamp, CacheFileEntry cacheFile)
	{
		return cacheFile.isValid(  ) && (cacheFile.getAccessTimestamp( ) < timestamp - 3600000   // accessed 1 hour ago
					|| (cacheFile.isOpen() && cacheFile.getAccessTimestamp() < timestamp-120000 // access at least 2 min ago
						&& fileCache.hasAssetBeenModified(cacheFile)));
	}
	
	
	public void close()
	{
		running = false;
		interrupt();
	}
}
