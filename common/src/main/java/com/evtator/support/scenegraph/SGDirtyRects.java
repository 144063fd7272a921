package com.evtator.support.scenegraph;

/** Regions of the device that need repainting. */
public final class SGDirtyRects {

    private SGDirtyRects() {
    }

    /** Device pixels from (x1, y1) inclusive to (x2, y2) exclusive. */
    public static final class DirtyRect {
        public final int x1;
        public final int y1;
        public final int x2;
        public final int y2;

        /**
         * The ends are exclusive, so (10, 10, 20, 15) covers 10 by 5 pixels.
         */
        public DirtyRect(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }
}
