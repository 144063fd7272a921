package com.evtator.client.uisupport.util;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * Helper class for handling a dirty rectangle.
 */
public class RestoreManager {
	
	private Component component;
	/**
	 * A single buffer is reused, so the stored rectangle is never the caller's own object.
	 */
	private final Rectangle rectangleBuf = new Rectangle();
	private Rectangle dirtyRectangle;
	
	public RestoreManager(Component component) {
		this.component = component;
	}
	
	/**
	 * Restore a dirty rectangle.
	 * 
	 * @param newDirtyRectangle The new dirty rectangle. Can be null.
	 */
	public void restore(Rectangle newDirtyRectangle) {
		// The old and new areas are repainted together, so the previous mark is cleared and the
		// new one drawn in one request.
		Rectangle repaintRect = this.union(this.dirtyRectangle, newDirtyRectangle);
		if (repaintRect != null) {
			// repaint with one extra pixel on each side
			this.component.repaint(repaintRect.x - 1, repaintRect.y - 1, repaintRect.width + 2, repaintRect.height + 2);
		}
		if (newDirtyRectangle == null) {
			this.dirtyRectangle = null;
		} else {
			this.dirtyRectangle = rectangleBuf;
			// Copied so that later changes to the caller's rectangle do not alter the stored area.
			this.dirtyRectangle.setBounds(newDirtyRectangle);
		}
	}
	
	public void clean() {
		this.restore(null);
	}
	
	public boolean isClean() {
		return this.dirtyRectangle == null;
	}

	private Rectangle union(Rectangle r1, Rectangle r2) {
		if (r1 == null) {
			return r2;
		}
		if (r2 == null) {
			return r1;
		}
		// For example (0,0,10,10) united with (20,0,5,5) gives (0,0,25,10).
		return r1.union(r2);
	}
}
