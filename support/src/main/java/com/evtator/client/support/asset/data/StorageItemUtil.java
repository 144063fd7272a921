package com.evtator.client.support.asset.data;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.util.FileUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.impl.StorageKeydef;
import com.evtator.support.util.Check;
import com.evtator.support.util.MiscUtilities;

import java.util.List;

/** Some StorageItem util methods */
public final class StorageItemUtil
{
	/** Fallback asset name used when the asset name yields an empty file name */
	private static final String ASSET_NONAME = "noname";

	/**
	 * Resolves cached tables by the asset's own database name, so lookups follow the item's dbid
	 * rather than the active session database.
	 */
	private static CachedTables getCachedTables(StorageItem si)
	{
		return CachedTables.getInstance(si.getAssetDTO().getDBName());
	}

	/**
	 * Returns a name/label for the storage key, taken from storage_keydef.name. Corresponding entry is taken from the
	 * cached table according to the dbid (ie not necessarily from active database!)
	 *
	 * @param si StorageItem (not null)
	 * @return key description
	 */
	public static String getKeyDescription(StorageItem si)
	{
		StorageKeydef storageKeyDef = getCachedTables(si).getEntry(StorageKeydef.newPk(si.getKey()));

		// An unknown key falls back to the raw key string, so the result is never null when the
		// key itself is not null.
		if (storageKeyDef == null)
		{
			return si.getKey();
		}
		else
		{
			return storageKeyDef.getName();
		}
	}

	/**
	 * Returns a name/label for the storage key, taken from storage_keydef.name.
	 * Corresponding entry is taken from the cached table of the active database.
	 *
	 * @param key storageKey
	 * @return key description
	 */
	public static String getKeyDescription(String key)
	{
		// This overload looks up the active session's tables, which can differ from the item's
		// database used by the other overload.
		StorageKeydef storageKeyDef = ApplicationSession.getSession().getCachedTablesEx().getEntry(StorageKeydef.newPk(key));

		if (storageKeyDef == null)
		{
			return key;
		}
		else
		{
			return storageKeyDef.getName();
		}
	}

	/**
	 * Returns a valid file name for the local storage item.<br>
	 *
	 * File name construction:<br>
	 * <b>&lt;asset name&gt;[_&lt;storage key&gt;][_&lt;relpath id&gt;]&lt;ex
	 * tension incl dot&gt;</b><br>
	 *
	 * Example: <code>prod.0001.1337091731117_w300_h100_768e65.jpg</code>
	 *
	 * @param si StorageItem (not null)
	 * @param maxFilenameLength
	 *            maximum length of returned filename
	 * @param addStorageID
	 *            Include the unique 'file' storage id (see file name
	 *            construction above)
	 * @return file name
	 * @see #createNewLocalFileName(StorageItem, int)
	 */
	public static String createExportFileName(StorageItem si, int maxFilenameLength, boolean addStorageID)
	{
		// Checks the length before any name is built; zero or a negative value fails here instead
		// of inside the truncation.
		Check.isTrue(maxFilenameLength > 0, "createExportFileName: maxLength must be > 0");

		if (addStorageID)
		{
			return createExportFileNameWithStorageId(si, maxFilenameLength);
		}
		else
		{
			return createExportFileNameWithoutStorageId(si, maxFilenameLength);
		}
	}

	private static String createExportFileNameWithoutStorageId(StorageItem si, int maxFilenameLength)
	{
		String filename;

		// Names starting with "info." in any case get a leading underscore, so "Info.txt" becomes
		// "_Info.txt"; that branch never uses the "noname" fallback.
		if (si.getAsset().getName().toLowerCase().startsWith("info."))
		{
			filename =
				MiscUtilities.replaceCharsForbiddenInFileNames("_" + si.getAsset().getName(), AppEnvironment.isWindows());
		}
		else
		{
			filename =
				MiscUtilities.replaceCharsForbiddenInFileNames(si.getAsset().getName(), AppEnvironment.isWindows());

			// A name made only of removed characters would otherwise leave just the suffix as the
			// file name.
			if (filename.equals(""))
			{
				filename = ASSET_NONAME;
			}
		}

		String suffix = "";

		// The "master" key is left out of the name, and any other key is cleaned the same way as
		// the asset name.
		if (!si.getKey().equals("master"))
		{
			suffix += "_" + MiscUtilities.replaceCharsForbiddenInFileNames(si.getKey(), AppEnvironment.isWindows());
		}

		int eIdx = si.getElementIdx();

		// Element index 0 adds nothing; index 3 adds "_3".
		if (eIdx > 0)
			suffix += "_" + eIdx;

		// An internal mimetype, when present, wins over the mimetype key for the extension lookup.
		Mimetype mimet = null;
		if (si.getMimetypeInternal() == null)
			mimet = StorageItemUtil.getCachedTables(si).getEntry(si.getMimetypeKey());
		else
			mimet = StorageItemUtil.getCachedTables(si).getEntry(Mimetype.newPk(si.getMimetypeInternal()));

		// A mimetype missing from the cached tables gives no extension.
		String ext = mimet == null ? null : mimet.getExtension();
		if (ext  == null)
			ext = "";

		// Drops an extension the name already carries so it is not doubled: "photo.jpg" with
		// ".jpg" becomes "photo" + suffix + ".jpg".
		if (!ext.isEmpty() && filename.toLowerCase().endsWith(ext.toLowerCase()))
		{
			filename = filename.substring(0, filename.length() - ext.length());
		}

		suffix += ext;

		// Only the name part is passed separately from the suffix, so key, index and extension are
		// passed as a unit to the length limit.
		String ret = FileUtil.truncateFileName(filename, suffix, maxFilenameLength);

		return ret;
	}

	/**
	 * Creates an export file name including relpath ID.
	 * @see #createExportFileName(StorageItem, int, boolean)
	 */
	public static String createExportFileNameWithStorageId(StorageItem si, int maxFilenameLength)
	{
		// filter out forbidden chars (especially '/' - a filename containing '/' or '\' leads to file not found errors!)
		String name =
			MiscUtilities.replaceCharsForbiddenInFileNames(si.getAsset().getName(), AppEnvironment.isWindows());

		if (name.equals(""))
		{
			name = ASSET_NONAME;
		}

		String key = "";
		// Worked value: relpath "12/768e65.jpg" yields "768e65", which becomes "_${768e65}" below.
		String relpath = StorageItemUtil.getRelPathID(si);

		if (!si.getKey().equals("master"))
		{
			key += "_" + MiscUtilities.replaceCharsForbiddenInFileNames(si.getKey(), AppEnvironment.isWindows());
		}
		// The relpath part is always added, even when empty, which gives "_${}".
		relpath = "_${" + relpath + "}";

		String ext = null;
		// Tries every extension known for the mimetype so that aliases such as ".jpeg" next to
		// ".jpg" are also stripped from the name.
		List<String> extensions = StorageItemUtil.getCachedTables(si).getMimetypeUtil().getExtensionsOfMimetype(si.getMimetype());

		// Strip the first known extension of the mimetype that the name ends with
		for (String e : extensions)
		{
			if (name.toLowerCase().endsWith(e.toLowerCase()))
			{
				ext = e;
				name = name.substring(0, name.length()-ext.length());
				break;
			}
		}

		// The extension actually found in the name is kept as is, so its case and alias carry over
		// into the result.
		if (ext == null)
			ext = StorageItemUtil.createExtension(si);

		// Avoid a doubled extension in the resulting file name
		if (name.toLowerCase().endsWith(ext.toLowerCase()))
			name = name.substring(0, name.length()-ext.length());

		String suffix = key + relpath + ext;

		return FileUtil.truncateFileName(name, suffix, maxFilenameLength);
	}

	private static String getRelPathID(StorageItem si)
	{
		// Get <id> part in relpath <int>/<id> | <int>/<id>.<ext>
		String retval = "";
		String relpath = si.getRelpath();
		// Without a '/' no id is taken and the result is empty.
		int retvalEnd = relpath.lastIndexOf('/');

		if (retvalEnd < 0)
			return retval;

		int extIdx = relpath.lastIndexOf('.');
		// A dot counts as an extension only after the last '/', so a dot in a directory name is
		// not cut at.
		if (extIdx > retvalEnd)
		{
			retval = relpath.substring(retvalEnd + 1, extIdx);
		}
		else
		{
			retval = relpath.substring(retvalEnd + 1);
		}

		return retval;
	}


	/**
	 * Creates an extension id from MimetypeKey (eg =>.gif).<br>
	 *
	 * @param si StorageItem (not null)
	 * @return extension (may be "", never null)
	 */
	public static String createExtension(StorageItem si)
	{
		String ext = "";

		String mimetypeKey = si.getMimetype();

		if (mimetypeKey != null)
		{
			Mimetype mimetype = StorageItemUtil.getCachedTables(si).getEntry(Mimetype.newPk(mimetypeKey));

			if (mimetype != null)
			{
				// The extension from the table may be null; it is then treated as empty.
				ext =  mimetype.getExtension();
				if (ext == null)
					ext = "";
			}

			// remove '.', may happen for some asset data (to be fixed there...)
			if (".".equals(ext))
			{
				ext = "";
			}
		}

		return ext;
	}


	/**
	 * Creates a local file name for the storage item.
	 * File name construction (no relpath id):<br>
	 * <b>&lt;asset name&gt;[_&lt;storage key&gt;][_&lt;element index&gt;]&lt;extension incl dot&gt;</b><br>
	 *
	 * * Example: <code>prod.0001.1337091731117.jpg</code>
	 *
	 * @param si StorageItem (not null)
	 * @param maxFilenameLength Maximum length of returned filename.
	 * @return file name
	 */
	public static String createNewLocalFileName(StorageItem si, int maxFilenameLength)
	{
		Check.isTrue(maxFilenameLength > 0, "createNewLocalFileName: maxLength must be > 0");

		String filename;

		if (si.getAsset().getName().toLowerCase().startsWith("info."))
		{
			filename =
				MiscUtilities.replaceCharsForbiddenInFileNames("_" + si.getAsset().getName(), AppEnvironment.isWindows());
		}
		else
		{
			filename =
				MiscUtilities.replaceCharsForbiddenInFileNames(si.getAsset().getName(), AppEnvironment.isWindows());

			if (filename.equals(""))
			{
				filename = ASSET_NONAME;
			}
		}

		String suffix = "";

		// Unlike the export names, the key is added here without removing forbidden characters.
		if (!si.getKey().equals("master"))
			suffix += "_" + si.getKey();

		int eIdx = si.getElementIdx();

		if (eIdx > 0)
			suffix += "_" + eIdx;

		String ext = createExtension(si);
		// This assumes createExtension gives a non-null value; an empty extension matches any name
		// and removes nothing.
		if (filename.toLowerCase().endsWith(ext.toLowerCase()))
			filename = filename.substring(0, filename.length()-ext.length());
		suffix += ext;

		String ret = FileUtil.truncateFileName(filename, suffix, maxFilenameLength);

		return ret;
	}

	public static StorageItem createTempStorage(Asset asset, String key, int elemIdx, String mimetype)
	{
		StorageItem temp = new StorageItem(asset, key, elemIdx, mimetype);

		// Marks the item as new so it is treated as not yet stored.
		temp.setNew(true);

		return temp;
	}

}
