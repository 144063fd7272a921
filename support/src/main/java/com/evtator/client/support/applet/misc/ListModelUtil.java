package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.MiscUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utility functions when working with {@link ListModel}.
 *
 */
public class ListModelUtil {

    /**
     * Returns true if the given item is an element in the list model.
     *
     * @param listModel the list model to search
     * @param item the item to search
     *
     * @return true if item is in list model, false otherwise
     */
    public static <T> boolean contains(ListModel<T> listModel, T item) {
        // Equality goes through MiscUtil.isEqual, not IdentifiableElement, so a null item can
        // match a null element.
        for (int i = 0; i < listModel.size(); i++) {
            if (MiscUtil.isEqual(listModel.get(i), item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the elements in the list model.
     * Implemented by extracting the elements and calling {@link ListModel#setElements(java.util.Collection)}.
     *
     * @param listModel the list model to sort
     * @param comparator the comparator used for sorting
     */
    public static <T> void sort(ListModel<T> listModel, Comparator<T> comparator) {
        // Elements are copied first because setElements replaces the whole content, which the
        // listeners see as one change.
        List<T> elements = new ArrayList<T>(listModel.size());
        for (int i = 0; i < listModel.size(); i++) {
            elements.add(listModel.get(i));
        }
        // Collections.sort is stable, so equal elements keep their relative order.
        Collections.sort(elements, comparator);
        listModel.setElements(elements);
    }
}
