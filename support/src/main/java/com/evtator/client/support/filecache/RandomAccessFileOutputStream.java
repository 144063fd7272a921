/*
 * Adapts a RandomAccessFile to an OutputStream that writes at the file's current position and
 * counts bytes against an optional limit. Any negative writeLimit means unlimited.
 */
package com.evtator.client.support.filecache;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileOutputStream extends OutputStream
{
	protected final RandomAccessFile file;
	protected final long writeLimit;
	protected final boolean autoCloseFile;
	protected long writeCount;
	protected boolean isClosed;
	
	
	public RandomAccessFileOutputStream(RandomAccessFile file, long writeLimit, boolean autoCloseFile)
	{
		this.file = file;
		this.writeLimit = writeLimit;
		this.autoCloseFile = autoCloseFile;
	}

	
	@Override
	public void write(int b) throws IOException
	{
		// The limit is checked before writing, so an oversized write writes nothing. E.g. limit
		// 100 with 90 written: a 20-byte write (110 > 100) throws.
		if (writeLimit >= 0 && writeCount + 1 > writeLimit)
			throw new IOException("EOF (write limit of " + writeLimit + " bytes reached)");
		file.write(b);
		++writeCount;
	}
	
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (writeLimit >= 0 && writeCount + len > writeLimit)
			throw new IOException("EOF (write limit of " + writeLimit + " bytes reached)");
		file.write(b, off, len);
		writeCount += len;
	}
	
	
	@Override
	public void write(byte[] b) throws IOException
	{
		if (writeLimit >= 0 && writeCount+b.length > writeLimit)
			throw new IOException("EOF (write limit of " + writeLimit + " bytes reached)");
		file.write(b);
		writeCount += b.length;
	}
	
	
	@Override
	public void close() throws IOException
	{
		// Only sets the flag unless autoCloseFile is set; subclasses read isClosed to make their
		// own close idempotent.
		isClosed = true;
		if (autoCloseFile)
			file.close();
	}
}
