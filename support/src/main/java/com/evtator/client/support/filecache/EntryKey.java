package com.evtator.client.support.filecache;

import com.evtator.support.util.HexDump;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class EntryKey
{
	/**
	 * MessageDigest is not thread-safe, so each thread reuses its own instance.
	 */
	private static final ThreadLocal<MessageDigest> sha1Digests = new ThreadLocal<MessageDigest>();
	
	private final String url;
	private volatile String hash;
	
	
	private EntryKey(String url)
	{
		if (!url.startsWith("evtator:/"))
			throw new IllegalArgumentException("Only evtator urls can be used as file cache keys: " + url);
		
		if (!url.startsWith("evtator:///"))
			url = "evtator:///" + url.substring(url.startsWith("evtator://") ? 10 : 9);
		this.url = url;
		calculateKeyHash();
	}
	
	
	private EntryKey(String url, String hash)
	{
		this.hash = hash;
		this.url = url;
	}
	
	
	private void calculateKeyHash()
	{
		try
		{
			MessageDigest digest = sha1Digests.get();
			// A reused digest is reset so that earlier input does not leak into this hash.
			if (digest != null)
				digest.reset();
			else
			{
				digest = MessageDigest.getInstance("SHA-1");
				sha1Digests.set(digest);
			}
			digest.update(url.getBytes(StandardCharsets.UTF_8));
			hash = HexDump.toHex(digest.digest());
		}
		catch (Exception e)
		{
			hash = HexDump.toHex(this.hashCode());
			if (hash.length() < 8)
			{
				StringBuilder buf = new StringBuilder(hash);
				// Pads on the right with '0' to 8 characters, e.g. "1a2b" becomes "1a2b0000".
				while (buf.length() < 8)
					buf.append('0');
				hash = buf.toString();
			}
		}
	}
	
	
	public static EntryKey fromURL(String url)
	{
		return new EntryKey(url);
	}
	
	
	public static EntryKey fromHash(String hash)
	{
		// The URL stays null, so getURL and toString return null for this key.
		return new EntryKey(null, hash);
	}
	
	
	public String asString()
	{
		return url;
	}
	
	
	public String getURL()
	{
		return url;
	}
	
	
	@Override
	public int hashCode()
	{
		return hash.hashCode();
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof EntryKey))
			return false;
		return ((EntryKey) obj).hash.equals(hash);
	}
	
	
	@Override
	public String toString()
	{
		return url;
	}
	
	
	public String getKeyHash()
	{
		return hash;
	}
}
