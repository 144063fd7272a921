package com.evtator.client.support.asset.data;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileURL;
import com.evtator.support.io.URLUtil;
import com.evtator.support.xml.AXml;

import java.net.MalformedURLException;

/**
 * Client side wrapper for {@link Asset} ref data object.  
 */
public class ClientAsset
{
	private final Asset asset;
	
	protected ClientAsset(Asset asset)
	{
		this.asset = asset;
	}
	
	public static ClientAsset wrap(Asset asset)
	{
		return new ClientAsset(asset);
	}

	public static ClientAsset wrap(AssetRef assetRef)
	{
		return new ClientAsset(assetRef.getAsset());
	}
	
	
	/**
	 * @return the wrapped asset data object. 
	 */
	public final Asset getAsset()
	{
		return asset;
	}

	/**
	 * @return the local input file as set by {@link #setLocalFormularInputFile(FileBase)}.  
	 */
	public FileBase getLocalFormularInputFile()
	{
		AXml checkedOutInfo = asset.getCheckedoutInfo();
		// Null when the asset is not checked out or no input-form-file attribute is set.
		return checkedOutInfo != null ? fromLocalURL(checkedOutInfo.getAttr("input-form-file", null)) : null;
	}
	
	/**
	 * Set the File URL of a local input file for this asset.
	 * This sets a check out of this asset.  
	 */
	public void setLocalFormularInputFile(FileBase file)
	{
		String fileURL = toLocalURL(file);
		// A null file creates no check-out info. Existing info gets its attribute cleared.
		AXml checkedOutInfo = asset.createOrGetCheckedoutInfo(file != null);
		if (checkedOutInfo != null)
			checkedOutInfo.setAttr("input-form-file", fileURL);
	}

	/**
	 * Set the asset ID and asset contentVersion for a local input asset URL for this asset.
	 * This sets a check out of this asset.  
	 */
	public void setLocalFormularInputAssetRef(AssetRef inputAssetRef)
	{
		AXml checkedOutInfo = asset.createOrGetCheckedoutInfo(true);
		checkedOutInfo.setAttr("input-form-asset-id", inputAssetRef.getId());
		checkedOutInfo.setAttr("input-form-content-version", inputAssetRef.getAsset().getContentVersion());
	}
	
	/**
	 * @return the asset ID as set by {@link #setLocalFormularInputAssetRef(AssetRef)}.  
	 */
	public long getLocalFormularInputID()
	{
		AXml checkedOutInfo = asset.getCheckedoutInfo();
		// -1 means there is no check-out info or no ID was set.
		return checkedOutInfo != null ? checkedOutInfo.getAttrLong("input-form-asset-id", (long)-1) : -1;
	}

	/**
	 * @return the content version as set by {@link #setLocalFormularInputAssetRef(AssetRef)}.  
	 */
	public int getLocalFormularInputContentVersion()
	{
		AXml checkedOutInfo = asset.getCheckedoutInfo();
		return checkedOutInfo != null ? checkedOutInfo.getAttrInt("input-form-content-version", -1) : -1;
	}
	
	/**
	 * Reverses toLocalURL. A relative "file:" URL is resolved against the local check-out folder,
	 * or without a base when there is no folder.
	 */
	private static FileBase fromLocalURL(String localURL)
	{
		if (localURL == null)
			return null;
		assert localURL.startsWith("file:") : "illegal local file URL: " + localURL;
		try
		{
			// check for local check-out directory and construct absolute file URL if relative input form URL is given
			if (!URLUtil.isAbsoluteFilePath(localURL))
			{
				DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();
				FileBase localFolder;
				try
				{
					localFolder = assetManager.getLocalFolder(false);
				}
				catch (UserCancelledException ex)
				{
					// Cancelling is turned into an unchecked exception, so callers handle no
					// checked one.
					throw new IllegalStateException();
				}
				if (localFolder != null)
				{
					FileURL fileURL = new FileURL(localFolder.toString(), localURL);
					return ClientFileFactory.getInstance().toFileBase(fileURL);
				}
			}
			FileURL fileURL = new FileURL((String)null, localURL);
			return ClientFileFactory.getInstance().toFileBase(fileURL);
		}
		catch (MalformedURLException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Files inside the local check-out folder are stored relative. Folder "file:/work/co" and file
	 * "file:/work/co/a/in.xml" give "file:a/in.xml". Other files keep their full URL.
	 */
	private static String toLocalURL(FileBase file)
	{
		if (file == null)
			return null;
		
		String fileURL = file.toString();
		
		DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();
		FileBase localFolder;
		try
		{
			localFolder = assetManager.getLocalFolder(false);
		}
		catch (UserCancelledException ex)
		{
			throw new IllegalStateException();
		}
		if (localFolder != null)
		{
			String localFolderURL = localFolder.toString();
			// The trailing slash limits the prefix match to whole folders, so "file:/work/co2/x"
			// does not match "file:/work/co".
			if (!localFolderURL.endsWith("/"))
				localFolderURL += "/";
			if (fileURL.startsWith(localFolderURL))
				fileURL = "file:" + fileURL.substring(localFolderURL.length(), fileURL.length());
		}

		return fileURL;
	}
}
