/*
 * Extends the storage placement with an integer code, fixed at construction, which
 * getIdentifiedByString turns into a localized message about how an import detected a duplicate.
 */
package com.evtator.client.support.asset.placement;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.StorageItem;

public class AssetPlacementFile extends AssetPlacementStorage
{
	/**
	 * Set only by the constructor and read only through the getters.
	 */
	private final int identifiedBy;

	public AssetPlacementFile(AssetRef ar, AssetElement ae, StorageItem si, int identifiedBy)
	{
		super(ar, ae, si);
		this.identifiedBy = identifiedBy;
	}

	public int getIdentifiedBy()
	{
		return identifiedBy;
	}

	public String getIdentifiedByString(ApplicationSession as)
	{
		// identifiedBy values are single bit flags
		switch (identifiedBy)
		{
			case 1:
				return as.getLocalizedString("import-detected-duplicate-storage-id");

			case 2:
				return as.getLocalizedString("import-detected-duplicate-volume");

			case 4:
				return as.getLocalizedString("import-detected-duplicate-original-file-path");

			case 8:
				return as.getLocalizedString("import-detected-duplicate-original-file-name");

			case 16:
				return as.getLocalizedString("import-detected-duplicate-file-hashcode");
		}

		// Any other code yields an empty string, including 0 or a combination such as 3.
		return "";
	}
}
