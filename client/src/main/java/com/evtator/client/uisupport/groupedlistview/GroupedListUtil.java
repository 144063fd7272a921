package com.evtator.client.uisupport.groupedlistview;

import com.evtator.client.support.applet.misc.ListModel;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Group;

/**
 * Utility for views handling a grouped list
 */
public class GroupedListUtil {

	/**
	 * Returns the item at the specified index
	 * 
	 * @param index the absolute index
	 * @return the item, or null if the index is beyond all groups
	 */
	public static <T> T itemAt(ListModel<Group<T>> model, int index) {
		// addCount is the absolute index of the first item of group i; with group sizes 3 and 4,
		// index 5 maps to item 2 of group 1.
		int addCount = 0;
		for (int i = 0; i < model.size(); i++) {
			Group<T> g = model.get(i);
			if (index < addCount + g.items.size()) {
				return g.items.get(index - addCount);
			}
			addCount += g.items.size();
		}
		// Null is also returned for a negative index only if no group is visited; with a non-empty
		// first group a negative index reaches get().
		return null;
	}

	/**
	 * Returns the number of items contained in all groups
	 */
	public static <T> int itemCount(ListModel<Group<T>> model) {
		int count = 0;
		for (int i = 0; i < model.size(); i++) {
			Group<T> g = model.get(i);
			count += g.items.size();
		}
		return count;
	}

	/**
	 * Returns the index of an object.
	 * @param item the item to look for
	 * 
	 * @return the absolute index or -1 if the item can't be found
	 */
	public static <T> int indexOf(ListModel<Group<T>> model, T item) {
		int addCount = 0;
		for (int i = 0; i < model.size(); i++) {
			Group<T> g = model.get(i);
			for (int j = 0; j < g.items.size(); j++) {
				// Items are compared with MiscUtil.isSameElement, and the first match across
				// groups in order wins.
				if (MiscUtil.isSameElement(item, g.items.get(j))) {
					return addCount + j;
				}				
			}
			addCount += g.items.size();
		}
		return -1;
	}

	/**
	 * @param absoluteIndex	the absolute index i.e. count all items in all groups starting at the first group
	 * @return	the index of the group to which the item belongs to, or -1 if no group 
	 */
	public static <T> int groupIndex(ListModel<Group<T>> model, int absoluteIndex) {
		int addCount = 0;
		for (int i = 0; i < model.size(); i++) {
			Group<T> g = model.get(i);
			// Empty groups are skipped since their range is empty; an index past the last item
			// gives -1.
			if (absoluteIndex < addCount + g.items.size()) {
				return i;
			}
			addCount += g.items.size();
		}
		return -1;
	}
	
}
