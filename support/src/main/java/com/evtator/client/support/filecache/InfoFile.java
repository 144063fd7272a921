/*
 * Holds an entry's metadata (URL key, ETag, mimetype, length, last-modified) and reads it from or
 * writes it to an XML info file. The index and data files sit beside it with the same base name.
 * open parses an existing file. create plus init builds new metadata from stream headers; save
 * then writes it. The ETag is an MD5 over the content hash header, mimetype, length and timestamp,
 * so any change in these gives a new ETag.
 */
package com.evtator.client.support.filecache;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIResource;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.StreamInfo2;
import com.evtator.support.util.HexDump;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.XsDateTime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * The InfoFile class represents the documentation about a FileCacheEntry. It also contains the ETag that is derived from entry data.
 */
public class InfoFile implements FileMetaData
{
	/**
	 * One MD5 instance per thread, because MessageDigest is not thread-safe.
	 */
	private static final ThreadLocal<MessageDigest> eTagDigests = new ThreadLocal<MessageDigest>();
	
	
	private final FileBase file;
	private final EntryKey key;
	private String eTag;
	private String mimetype;
	/**
	 * -1 means unknown until init, setLength or parsing sets it.
	 */
	private long fileLength = -1;
	private long lastModified;
	private volatile String[] fileExtensions;
	
	
	private InfoFile(FileBase file, EntryKey key)
	{
		this.file = file;
		this.key = key;
	}
	
	
	private InfoFile(FileBase file) throws IOException
	{
		this.file = file;
		try
		{
			AXml infoXml = CXmlUtil.parse(file);
			String url = infoXml.getAttr("url");
			if (url == null)
				throw new IOException("URL missing in info file");
			mimetype = infoXml.getAttr("mimetype", null);
			// Parse failures of any kind, including a bad URL in EntryKey, surface as IOException.
			fileLength = infoXml.getAttrLong("length");
			XsDateTime dt = TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, infoXml.getAttr("last-modified", null));
			// A missing or empty last-modified attribute gives -1.
			lastModified = dt != null ? dt.getTime() : -1;
			this.key = EntryKey.fromURL(url);
			// Files without an etag attribute get "" and will not match any computed ETag.
			this.eTag = infoXml.getAttr("etag", "");
		}
		catch (RuntimeException e)
		{
			throw new IOException("Corrupted info file " + file, e);
		}
		catch (SAXException e)
		{
			throw new IOException("Corrupted info file " + file, e);
		}
	}

	public FileBase getFile()
	{
		return file;
	}

	
	
	
	/**
	 * Initializes a new info file from given data
	 */
	public void init(StreamInfo2 info)
	{
		String hashCode = (String)info.getHeaderField("Content-SHA");
		this.mimetype = info.mimetype();
		this.fileLength = info.length();
		this.lastModified = info.lastModified();
		this.eTag = calculateETag(hashCode, mimetype, fileLength, lastModified);
	}
	
	
	public static String calcETag(RMIResource resource)
	{
		return calculateETag((String)resource.getHeaderField("Content-SHA"), resource.mimetype(), resource.length(), resource.lastModified());
	}
	
	
	private static String calculateETag(String hashCode, String mimetype, long orgFileLength, long lastModified)
	{
		// A missing header is replaced by a fixed string so that the digest input is never null.
		String hash = hashCode != null ? hashCode : "195003789432";
		String mime = mimetype != null ? mimetype : "";
		try
		{
			MessageDigest digest = eTagDigests.get();
			if (digest != null)
				digest.reset();
			else
			{
				digest = MessageDigest.getInstance("MD5");
				eTagDigests.set(digest);
			}
			digest.update(hash.getBytes(StandardCharsets.UTF_8));
			digest.update(mime.getBytes(StandardCharsets.UTF_8));
			// Numbers are hashed as hex text, e.g. length 255 contributes "ff".
			digest.update(Long.toHexString(orgFileLength).getBytes(StandardCharsets.UTF_8));
			digest.update(Long.toHexString(lastModified).getBytes(StandardCharsets.UTF_8));
			return HexDump.toHex(digest.digest());
		}
		catch (Exception e)
		{
			// If MD5 is unavailable, falls back to a 17/37 combination of the same four inputs,
			// giving shorter hex.
			int hashValue = 17;
			hashValue = 37 * hashValue + hash.hashCode();
			hashValue = 37 * hashValue + mime.hashCode();
			hashValue = 37 * hashValue + ((Long)orgFileLength).hashCode();
			hashValue = 37 * hashValue + ((Long)lastModified).hashCode();
			return HexDump.toHex(hashValue);
		}
	}
	
	
	private String[] initFileExtensions(String mimetype)
	{
		List<String> extensions = ApplicationSession.getSession().getCachedTables().getMimetypeUtil().getExtensionsOfMimetype(mimetype);
		if (ApplicationSession.getSession() != null && 
				ApplicationSession.getSession().getCachedTablesEx() != null &&
				ApplicationSession.getSession().getCachedTablesEx().getEntry(Mimetype.newPk(mimetype)) != null &&
				((Mimetype) (Object) ApplicationSession.getSession().getCachedTablesEx().getEntry(Mimetype.newPk(mimetype))).isOsxBundle(false))		// add for Mac
			extensions.add(".zip");
		return extensions.toArray(new String[extensions.size()]);
	}
	
	
	public void setLength(long fileLength)
	{
		this.fileLength = fileLength;
	}
	
	
	public void save() throws IOException
	{
		AXml infoXml = toXml();
		infoXml.exportXmlPretty(file, "UTF-8");
	}
	
	
	public static InfoFile create(FileBase file, EntryKey key)
	{
		return new InfoFile(file, key);
	}
	
	
	public static InfoFile open(FileBase file) throws IOException
	{
		if (!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath());	// no need to log in advance
		return new InfoFile(file);
	}
	
	
	public EntryKey getKey()
	{
		return key;
	}
	
	
	public String getURL()
	{
		return key.getURL();
	}
	
	
	public AXml toXml()
	{
		AXml root = AXml.createElement("info");
		root.setAttr("url", getURL());
		root.setAttr("etag", eTag);
		long timestamp = lastModified;
		// Timestamps of zero or below are written as -1, which open reads back as -1 because no
		// date parses.
		if (timestamp > 0)
			root.setAttr("last-modified", TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, timestamp));
		else
			root.setAttr("last-modified", -1);
		root.setAttr("length", fileLength);
		root.setAttr("mimetype", mimetype);
		return root;
	}
	
	
	public FileBase getIndexFilePath()
	{
		// Sibling file with the same base name and a different extension; the data file is derived
		// the same way.
		String fileName = file.getFileNameWithoutExtension();
		return file.getParentFile().getChildFile(fileName + ".idx");
	}
	
	
	public FileBase getDataFilePath()
	{
		String fileName = file.getFileNameWithoutExtension();
		return file.getParentFile().getChildFile(fileName + ".data");
	}
	
	
	public FileBase getInfoFilePath()
	{
		return file;
	}
	
	
	public String getETag()
	{
		return eTag;
	}
	
	
	@Override
	public long length()
	{
		return fileLength;
	}
	
	
	@Override
	public long lastModified()
	{
		return lastModified;
	}
	
	
	@Override
	public String mimetype()
	{
		return mimetype;
	}
	
	
	@Override
	public String[] getFileExtensions()
	{
		String[] exts = fileExtensions;
		// Computed lazily and cached in a volatile field; threads racing here may each compute it,
		// but they give the same result.
		if (exts == null)
			fileExtensions = exts = initFileExtensions(mimetype);
		return exts;
	}
}
