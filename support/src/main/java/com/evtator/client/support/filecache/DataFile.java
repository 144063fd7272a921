/*
 * Wraps one cache data file on disk and keeps a length snapshot that is taken at construction and
 * refreshed only when a block write stream closes. Reads open a new read-only handle for each
 * call. Writes go through a bounded stream whose position comes from the block size of the entry
 * set by setCacheFileEntry, so that setter must run before getBlockWriteStream.
 */
package com.evtator.client.support.filecache;

import com.evtator.support.io.FileBase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class DataFile
{
	private final FileBase file;
	private CacheFileEntry cacheFile;
	private long actualFileLength;


	DataFile(FileBase dataFile)
	{
		file = dataFile;
		actualFileLength = dataFile.length();
	}


	public static DataFile open(FileBase dataFile) throws FileNotFoundException
	{
		if (!dataFile.exists())
			throw new FileNotFoundException(dataFile.getPath());
		return new DataFile(dataFile);
	}
	


	public static DataFile createNew(FileBase dataFile) throws IOException
	{
		// Opening in "rw" mode creates an empty file if none exists; the handle is needed only for
		// that.
		RandomAccessFile tmp = new RandomAccessFile(dataFile, "rw");
		tmp.close();
		return new DataFile(dataFile);
	}
	
	
	void setCacheFileEntry(CacheFileEntry cacheFile)
	{
		this.cacheFile = cacheFile;
	}
	
	
	public FileBase getFile()
	{
		return file;
	}
	
	
	public long getActualFileLength()
	{
		return actualFileLength;
	}
	

	
	/**
	 * Loops because one read may return fewer bytes than asked. Returns the total, which is below
	 * maxLength (or 0) once end of file is reached.
	 */
	public int readBytes(long fileOffset, byte[] buf, int offset, int maxLength) throws IOException
	{
		RandomAccessFile file = new RandomAccessFile(this.file, "r");
		try
		{
			file.seek(fileOffset);
			int totalRead = 0;
			int rest = maxLength;
			while (rest > 0)
			{
				int nRead = file.read(buf, offset, rest);
				if (nRead < 0)
					return totalRead;
				rest -= nRead;
				offset += nRead;
				totalRead += nRead;
			}
			return totalRead;
		}
		finally
		{
			file.close();
		}
	}
	
	
	public OutputStream getBlockWriteStream(int startBlockIndex, int maxblockCount) throws IOException
	{
		// E.g. a block size of 65536 and startBlockIndex 3 give position 196608; maxblockCount 2
		// caps the stream at 131072 bytes.
		long startBytePos = startBlockIndex * cacheFile.getEnv().getBlockSize();
		long maxLength = maxblockCount * cacheFile.getEnv().getBlockSize();
		
		RandomAccessFile raFile = new RandomAccessFile(file, "rw");
		try
		{
			raFile.seek(startBytePos);
			
			// autoCloseFile is false, so the override closes the handle itself; inside it, file is
			// the stream's RandomAccessFile field.
			return new RandomAccessFileOutputStream(raFile, maxLength, false)
			{
				@Override public void close() throws IOException
				{
					if (!isClosed)
					{
						super.close();
						// remember actual file size
						actualFileLength = file.length( );
						file.close();
					}
				}
			};
		}
		catch (IOException e)
		{
			// The handle is closed here only on failure; once the stream is returned, the stream
			// owns it.
			try { raFile.close(); } catch (Throwable e2) {}
			throw e;
		}
	}
}
