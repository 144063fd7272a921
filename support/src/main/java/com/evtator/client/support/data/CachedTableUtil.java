package com.evtator.client.support.data;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.model.corpus.impl.AssetRelTypedef;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.support.model.DataObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * This class provides method for accessing data of the cached tables. 
 * The {@link ApplicationSession} keeps every client side needed tables
 * in cache, to have sort orders etc. to have the same logic in one place 
 * in this class we provide common functionality.
 * 
 */
public final class CachedTableUtil {
	
	 /**
     * Returns a sorted list of all main {@link AssetTypedef}s of the given
     * asset type definitions, sorted by display name in the default locale.
     * 
     * @param assetTypedefs The list of all {@link AssetTypedef}s.
     * @param locale Not used.
     * @return The sorted list of all main {@link AssetTypedef}s.
     */
    public static List<AssetTypedef> getMainAssetTypes(Iterable<AssetTypedef> assetTypedefs, Locale locale) {
        List<AssetTypedef> mainAssetTypeList = new ArrayList<AssetTypedef>();
        for (AssetTypedef assetTypeDef : assetTypedefs) {              
            // check if the asset type is a main type
            String assetType = assetTypeDef.getAssetType();
            // A main type has exactly one dot, at the end; "text." is main, while "text.x." or
            // "text" are not.
            boolean isMainType = assetType.indexOf('.') == assetType.length() - 1;
            if (isMainType) {
            	mainAssetTypeList.add(assetTypeDef);
            }
        }
        // done
        return sort(mainAssetTypeList);
    }
	
	/**
	 * returns the cached asset relation types
	 * 
	 * @return a sorted list of {@link AssetRelTypedef}s.
	 */
	public static List<AssetRelTypedef> getAssetRelTypedefs() {
		CachedTable<AssetRelTypedef> assetRelTypeDefTable = ApplicationSession.getSession().getCachedTables().getTable(AssetRelTypedef.class);
		return sort(assetRelTypeDefTable.getRecords());
	}
	
	/**
	 * Sorts all dto objects based on the default locale.
	 * 
	 * @param <T>
	 * @param records
	 * @return sorted List of those records 
	 */
	public static <T extends DataObject<T>> List<T> sort(Iterable<T> records) {
		// Collator comparison orders names by language rules instead of raw char codes, so case
		// and accents sort naturally.
		final Collator collator = Collator.getInstance(Locale.getDefault());
		ArrayList<T> l = new ArrayList<T>();
		for (T record: records) {
			l.add(record);
		}
		// Sort list by display name
		Collections.sort(l, new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				// Missing display names count as empty strings and sort first, so the comparator
				// never sees null.
				String name1 = MiscUtil.dflt(o1.getDisplayName(), "");
				String name2 = MiscUtil.dflt(o2.getDisplayName(), "");
				return collator.compare(name1, name2);
			}
		});
		return l;
	}	
	
	/**
	 * Retrives all elements from the apropriate cached table
	 * and returns them collated sorted.
	 *  
	 * @param clazz the table to be collated
	 * 
	 * @return a List of all sorted elements
	 */
	public static <T extends DataObject<T>> List<T> getCachedTableRecordsSorted(Class<T> clazz) {
		CachedTable<T> table = ApplicationSession.getSession().getCachedTables().getTable(clazz);
		return sort(table.getRecords());
	}

	/**
	 * Sorts all dto objects by their display names in the locale of the current session.
	 * 
	 * @param <T>
	 * @param records
	 * @return sorted List of those records 
	 */
	private static <T extends DataObject<T>> List<T> sortWithLocal(Iterable<T> records) {
		// The collator uses the default locale, while display names are taken in the session
		// locale, so the two may differ.
		final Collator collator = Collator.getInstance(Locale.getDefault());
		ArrayList<T> l = new ArrayList<T>();
		for (T record: records) {
			l.add(record);
		}
		// Sort list by display name
		Collections.sort(l, new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				// The session locale is read on every comparison, so a change during sorting could
				// give an inconsistent order.
				String name1 = MiscUtil.dflt(o1.getDisplayName(ApplicationSession.getSession().getLocale()), "");
				String name2 = MiscUtil.dflt(o2.getDisplayName(ApplicationSession.getSession().getLocale()), "");
				return collator.compare(name1, name2);
			}
		});
		return l;
	}	
	
	/**
	 * Retrieves all elements from the apropriate cached table
	 * and returns them collated sorted.
	 * This uses the local of the session!
	 *  
	 * @param clazz the table to be collated
	 * 
	 * @return a List of all sorted elements
	 */
	public static <T extends DataObject<T>> List<T> getCachedTableRecordsSortedLocal(Class<T> clazz) {
		CachedTable<T> table = ApplicationSession.getSession().getCachedTables().getTable(clazz);
		return sortWithLocal(table.getRecords());
	}	
	
}
