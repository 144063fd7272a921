package com.evtator.client.support.filecache;

import java.util.logging.Logger;

/**
 * Shared settings a cache entry reads for block layout and logging.
 */
interface FileCacheEnvironment
{
	/**
	 * Returns the block size.
	 * 
	 * @return the block size
	 */
	long getBlockSize();
	
	/**
	 * Returns the defined block prefetch size
	 * 
	 * @return number of blocks to fetch without wish 
	 */
	int getBlockPrefetchSize();
	
	
	/**
	 * Returns the FileCache instance logger. Use this method instead of static loggers.
	 */
	Logger logger();
}
