/*
 * Checks that inserting one element into a DefaultListModel reports an added range whose start and
 * end are both the inserted position, so the end index is inclusive.
 */
package com.evtator.client.support.applet.misc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DefaultListModelTest {

    @Test
    public void insertReportsTheOneInsertedIndex() {
        DefaultListModel<String> model = new DefaultListModel<String>(Arrays.asList("a", "c"));
        // Collects the start and end of each elementsAdded call in order; the other callbacks stay
        // empty because only additions are checked.
        final List<Integer> range = new ArrayList<Integer>();
        model.addListener(new ListModel.GenericListModelListener() {
            public void elementsAdded(ListModel<?> listModel, int startIdx, int endIdx) {
                range.add(startIdx);
                range.add(endIdx);
            }
            public void elementsRemoved(ListModel<?> listModel, int startIdx, int endIdx) {
            }
            public void elementsChanged(ListModel<?> listModel, int startIdx, int endIdx) {
            }
            public void dataChanged(ListModel<?> listModel) {
            }
        });
        // Inserting b at index 1 between a and c must give exactly one call, with start 1 and end
        // 1.
        model.insert(1, "b");
        assertEquals(Arrays.asList(1, 1), range);
    }
}
