/*
 * Moves a set of elements, matched by reference, to a target position and returns the reordered
 * copy, leaving the input list unchanged. The anchor is the first element at or after targetIndex
 * that is not selected. The selected elements are removed, then inserted in array order just
 * before the anchor, or at the end if there is no anchor.
 */
package com.evtator.client.support.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for dealing with lists.
 */
public class ListUtil {

    public static <T> List<T> moveElements(List<T> list, T[] selectedElements, int targetIndex) {
        int elementCount = list.size();
        // determine insert point
        T t = null;
        // Skips selected elements. For [A,B,C,D] with selection [B] and target 1, B is skipped and
        // C becomes the anchor.
        for (; targetIndex < elementCount; targetIndex++) {
            t = list.get(targetIndex);
            boolean selected = false;
            for (int i = 0; i < selectedElements.length; i++) {
                if (t == selectedElements[i]) {
                    selected = true;
                    break;
                }
            }
            if (selected == false) {
                break; // got the insert point
            }
            // Clearing t here means that running past the end leaves no anchor.
            t = null;
        }
        if (targetIndex < elementCount) {
            t = list.get(targetIndex);
        }
        // delete component(s)
        List<T> newList = new ArrayList<T>();
        for (T t2 : list) {
            boolean found = false;
            for (T t3 : selectedElements) {
                if (t2 == t3) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                newList.add(t2);
            }
        }
        // insert component(s)
        int newListTargetIndex = newList.size();
        // With [A,B,C,D], selection [B] and target 3, the anchor is D. The reduced list is [A,C,D]
        // and D sits at index 2, so the result is [A,C,B,D].
        if (t != null) {
            for (int i = 0; i < newList.size(); i++) {
                if (newList.get(i) == t) {
                    newListTargetIndex = i;
                    break;
                }
            }
        }

        for (T t2 : selectedElements) {
            newList.add(newListTargetIndex++, t2);
        }
        return newList;
    }
}
