package com.evtator.client.support.rmi;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;

/**
 * Define options to ensure appropriate file conversions for upload as well as for download. 
 */
public enum FileConversionOption {
	/** Raw uninterpreted bytes. */
	RAW,
	
	/** Represents or contains a mac os bundle which has been zipped up. */
	MAC_BUNDLE_ZIPPED;

	/**
	 * Determine the file conversion option required to downloading file data stored in given asset.
	 * 
	 * @param storage Storage meta data as contained in asset
	 * @return Determined file conversion option; <code>RAW</code> if nothing is (known to be) required
	 */
	public static FileConversionOption forReadFrom(StorageItem storage) {
		// Without storage data nothing can be inferred, so the bytes are read unchanged.
		if (storage == null) {
			return RAW;
		}
		String internalMimetype = storage.getMimetypeInternal();
		// A conversion is only needed when the internal mimetype is set and differs from the
		// public one, e.g. a zip stored for a bundle type.
		if (internalMimetype == null || internalMimetype.equals(storage.getMimetype())) {
			return RAW;
		}
		if ("application/zip".equals(internalMimetype)) {
			return MAC_BUNDLE_ZIPPED;
		}

		return RAW;
	}
	
	/**
	 * Determine the file conversion option for uploading file data to new or existing asset, based on mimetype
	 * category of asset's storage.
	 * 
	 * @param storage Optional; storage meta data as contained in asset; may be {@code null} for new asset
	 * @return Determined file conversion option; <code>RAW</code> if nothing is (known to be) required
	 */
	public static FileConversionOption forWriteTo(StorageItem storage) {
		if (storage == null || storage.getMimetype() == null) {
			return RAW;
		}

		// The bundle decision comes from the cached mimetype table entry for the storage's
		// mimetype key.
		Mimetype mimetypeObj = ApplicationSession.getSession().getCachedTablesEx().getEntry(storage.getMimetypeKey());
		if (mimetypeObj != null && mimetypeObj.isOsxBundle()) {
			// asset has storage of OS X bundle type => use mac bundle stuff
			return MAC_BUNDLE_ZIPPED;
		}

		return RAW;
	}

	/**
	 * Determine the mimetype to set when finishing upload to an asset's storage, based on conversion option in effect.
	 * 
	 * @return The mimetype to set; or <code>null</code> if none required
	 */
	public String getResultMimetype() {
		// RAW needs no mimetype override and falls through to null.
		switch (this) {
			case MAC_BUNDLE_ZIPPED:
				return "application/zip";
		}
		return null;
	}
}
