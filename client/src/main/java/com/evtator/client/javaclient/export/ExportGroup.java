package com.evtator.client.javaclient.export;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;

/**
 * Holds information about one export sequence.
 * Each export group is associated with one mime type and one storage type at a time.
 */
final class ExportGroup
{
	/**
	 * isNoFileGroup() compares against this exact instance, so the no-file group is only
	 * recognised through createNoFileGroup(). A storage with this key built through the other
	 * constructor is not treated as the no-file group.
	 */
	private static final String NO_FILE_KEY = "No file";
	private String key;
	private String storageKey;
	private String storageDescription;
	private Mimetype mimetype;
	/**
	 * Starts at 1 because creating the group counts its first storage; incrCounter() counts each
	 * later duplicate.
	 */
	private int counter = 1;
	private boolean selected;

	/**
	 * Create a new export group for the given storage.
	 * @param storage storage to create export group for
	 */
	public ExportGroup(StorageItem storage)
	{
		// The key joins storage key and mimetype with a hyphen, for example "master-" followed by
		// the mimetype, so the same storage key with different mimetypes gives separate groups.
		this.key = this.makeKey(storage);
		this.storageKey = storage.getKey();
		this.storageDescription = StorageItemUtil.getKeyDescription(storage);
		// mimetypes are cached in the runtime cache
		this.mimetype = ApplicationSession.getSession().getCachedTablesEx().getEntry(Mimetype.newPk(storage.getMimetype()));
		// Only master groups start out selected.
		this.selected = "master".equals(this.storageKey);
	}

	/**
	 * Constructor for the group of assets without files.
	 */
	private ExportGroup()
	{
		this.key = NO_FILE_KEY;
		this.storageKey = this.key;
		this.storageDescription = this.key;
		// Null mimetype: callers must check isNoFileGroup() before calling getMimetype().
		this.mimetype = null;
		// The no-file group starts out selected.
		this.selected = true;
	}

	private String makeKey(StorageItem storage)
	{
		return storage.getKey() + "-" + storage.getMimetype();
	}

	/**
	 * Create group for a content-less asset.
	 *
	 * @return the new group for assets without files
	 */
	public static ExportGroup createNoFileGroup()
	{
		return new ExportGroup();
	}

	/**
	 * @return never null
	 */
	public Object getKey()
	{
		return key;
	}

	/**
	 * Check an other than this storage to belong to this export group.
	 *
	 * @param storage storage to check
	 * @return true in case passed storage belongs to this export group
	 */
	public boolean isForStorage(StorageItem storage)
	{
		return key.equals(this.makeKey(storage));
	}

	/**
	 * @return amount of assets of this export group
	 */
	public int getCounter()
	{
		return counter;
	}

	/**
	 * @return mime type of this export group
	 */
	public Mimetype getMimetype()
	{
		return mimetype;
	}

	/**
	 * @return the storage description for this export group
	 */
	public String getStorageDescription()
	{
		return storageDescription;
	}

	/**
	 * Is this export group selected?
	 *
	 * @return true if selected
	 */
	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * Select this export group.
	 *
	 * @param selected new selection state
	 */
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * @return true for the group created by <code>createNoFileGroup()</code>
	 */
	public boolean isNoFileGroup()
	{
		return storageKey == NO_FILE_KEY;
	}

	/**
	 * @return the storage key for this export group
	 */
	public String getStorageKey()
	{
		return storageKey;
	}

	/**
	 * Increase the counter.
	 */
	public void incrCounter()
	{
		this.counter++;
	}
}
