package com.evtator.client.support.filecache;

/**
 * Descriptive data of a cached file, independent of its content.
 */
public interface FileMetaData
{
	/**
	 * File content length
	 */
	long length();
	
	/**
	 * Time the file was last modified
	 */
	long lastModified();
	
	/**
	 * MIME type
	 */
	String mimetype();
	
	/**
	 * File extensions valid for this file
	 */
	String[] getFileExtensions();
}
