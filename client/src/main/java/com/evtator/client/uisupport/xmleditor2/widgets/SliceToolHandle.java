package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.pictureeditor.Handle;
import com.evtator.client.uisupport.xmleditor2.widgets.util.Slice;
import com.evtator.client.uisupport.xmleditor2.widgets.util.Slice.SLICE_TYPE;

import java.awt.Cursor;

/**
 * Handle on the split line between the two children of a slice. It moves only across the line:
 * along x for a horizontal split, along y for a vertical one.
 */
public class SliceToolHandle extends Handle {
    /**
     * Null until setHandleType; a handle without a type moves freely on both axes.
     */
    private SLICE_TYPE type;
    private Slice parentSlice;

    public SliceToolHandle(int previewX, int previewY, Cursor cursor) {
        super(previewX, previewY, false, false, cursor);
    }

    public SLICE_TYPE getType() {
        return type;
    }

    public void setHandleType(SLICE_TYPE type) {
        this.type = type;
    }

    /** The slice whose children this handle divides. */
    public Slice getParentSlice() {
        return parentSlice;
    }

    public void setParentSlice(Slice parentSlice) {
        this.parentSlice = parentSlice;
    }

    @Override
    public boolean setPosition(int previewX, int previewY) {
        // A horizontal split keeps y, so the handle moves only along x; a vertical split keeps x.
        if (type == SLICE_TYPE.HORIZONTAL) {
            previewY = this.previewY;
        } else if (type == SLICE_TYPE.VERTICAL) {
            previewX = this.previewX;
        }
        return super.setPosition(previewX, previewY);
    }
}
