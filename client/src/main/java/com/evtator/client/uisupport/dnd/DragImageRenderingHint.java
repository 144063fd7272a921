package com.evtator.client.uisupport.dnd;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Rendering hint key set on the graphics that paints a drag image, so components can tell that
 * paint apart from normal painting.
 */
public class DragImageRenderingHint extends RenderingHints.Key {

	public static final RenderingHints.Key KEY = new DragImageRenderingHint();
	
	private DragImageRenderingHint() {
		super(0);
	}

	@Override
	public boolean isCompatibleValue(Object val) {
		// Only Boolean values or null are accepted for this key.
		return val == null || val instanceof Boolean;
	}

	/**
	 * @pre g must be an instance of Graphics2D
	 */
	public static boolean isPaintingDragImage(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Object hint = g2.getRenderingHint(KEY);
		// A missing or non-Boolean hint counts as not painting a drag image.
		return hint instanceof Boolean && ((Boolean) hint).booleanValue(); 
	}

	/**
	 * @pre g must be an instance of Graphics2D
	 */
	public static void setRenderingHint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(KEY, Boolean.TRUE);
	}
}
