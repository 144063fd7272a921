/*
 * A crop handle at a position in preview coordinates, wired to other handles. setPosition keeps a
 * right or bottom handle at least one pixel past its limit handles, and a left or top handle at
 * least one pixel before them. It then copies the clamped coordinate to its follow handles and
 * reports whether its own position changed. Grid and layer indices are only stored for callers.
 */
package com.evtator.client.support.pictureeditor;

import java.awt.Cursor;

public class Handle {
    /**
     * Public fields; setPosition writes follow handles directly, bypassing their own limits and
     * followers.
     */
    public int previewX;
    public int previewY;
    private final boolean isRight;
    private final boolean isBottom;
    private final Cursor cursor;
    private Handle[] limitHandlesX;
    private Handle[] limitHandlesY;
    private Handle[] followHandlesX;
    private Handle[] followHandlesY;
    protected int layerIndexX;
    protected int layerIndexY;
    protected Handle[][] grid;

    public Handle(int previewX, int previewY, boolean isRight, boolean isBottom, Cursor cursor) {
        this.previewX = previewX;
        this.previewY = previewY;
        this.isRight = isRight;
        this.isBottom = isBottom;
        this.cursor = cursor;
        // Layer index 2 marks the right or bottom side, 0 the left or top side.
        layerIndexX = isRight ? 2 : 0;
        layerIndexY = isBottom ? 2 : 0;
    }

    public void setLimitHandles(Handle[] limitHandlesX, Handle[] limitHandlesY) {
        this.limitHandlesX = limitHandlesX;
        this.limitHandlesY = limitHandlesY;
    }

    public void setFollowHandles(Handle[] followHandlesX, Handle[] followHandlesY) {
        this.followHandlesX = followHandlesX;
        this.followHandlesY = followHandlesY;
    }

    /**
     * Moves only this handle, with no limits and no followers.
     */
    public void setPositionSingle(int previewX, int previewY) {
        this.previewX = previewX;
        this.previewY = previewY;
    }
    
    public boolean setPosition(int previewX, int previewY) {
        // Example: a right handle whose limit handle is at x 40 and is asked for x 30 ends at 41.
        if (limitHandlesX != null) {
            // Limit horizontal movement
            for (Handle limitHandle : limitHandlesX) {
                if (isRight) {
                    previewX = Math.max(previewX, limitHandle.previewX + 1);
                } else {
                    previewX = Math.min(previewX, limitHandle.previewX - 1);
                }
            }
        }
        if (limitHandlesY != null) {
            // Limit vertical movement
            for (Handle limitHandle : limitHandlesY) {
                if (isBottom) {
                    previewY = Math.max(previewY, limitHandle.previewY + 1);
                } else {
                    previewY = Math.min(previewY, limitHandle.previewY - 1);
                }
            }
        }
        // Followers are updated even when this handle does not move, and their changes do not
        // count toward the returned flag.
        if (followHandlesX != null) {
            // Follow horizontal movement
            for (Handle followHandle : followHandlesX) {
                followHandle.previewX = previewX;
            }
        }
        if (followHandlesY != null) {
            // Follow vertical movement
            for (Handle followHandle : followHandlesY) {
                followHandle.previewY = previewY;
            }
        }
        // Compared before the fields are overwritten, so the flag reflects the clamped position
        // against the old one.
        boolean change = previewX != this.previewX || previewY != this.previewY;
        this.previewX = previewX;
        this.previewY = previewY;
        return change;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public int getLayerIndexX() {
        return layerIndexX;
    }

    public int getLayerIndexY() {
        return layerIndexY;
    }

    public void setHandleGrid(Handle[][] inGrid) {
        grid = inGrid;
    }

    public Handle[][] getHandleGrid() {
        return grid;
    }
}
