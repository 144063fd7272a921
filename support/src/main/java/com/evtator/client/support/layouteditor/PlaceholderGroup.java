/*
 * Gathers the boxes of a document that carry one group id, takes the group name from the first of
 * them and keeps a collection id found on their placements, or -1 when no box is placed.
 */
package com.evtator.client.support.layouteditor;

import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of placeholders.
 */
public class PlaceholderGroup extends GroupIdent {

    protected final long collectionId;
    protected final ArrayList<Box> boxes;

    public PlaceholderGroup(int id, Document document) {
        super(id, null);
        this.boxes = new ArrayList<Box>();

        document.getBoxesByGroupId(id, boxes);
        long colId = -1;
        if (!boxes.isEmpty()) {
            // set name of group from boxes
            name = boxes.get(0).getGroupName();

            // The first placed box with a positive collection id wins; if none is positive, the
            // value of the last placed box is kept, so boxes with ids 0 then 5 give 5, and 0 then
            // -3 give -3.
            for (Box box : boxes) {
                if (box.hasPlacement()) {
                    colId = box.getPlacement().getCollectionId();
                    if (colId > 0) {
                        break;
                    }
                }
            }
        }
        this.collectionId = colId;
    }

    public final List<Box> getBoxes() {
        return boxes;
    }

    public final long getCollectionId() {
        return collectionId;
    }
}
