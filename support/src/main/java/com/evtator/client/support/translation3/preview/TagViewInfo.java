/*
 * Presents a tag icon as a layout view whose size and baseline come from a DefaultTagIcon. The
 * icon's label uses the small system font, and contentFont is passed to the icon as well. Layout
 * only records the position, and painting treats y as the baseline.
 */
package com.evtator.client.support.translation3.preview;

import com.evtator.client.support.applet.structureeditor.impl.BaselineIcon;
import com.evtator.client.support.applet.structureeditor.impl.DefaultTagIcon;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.preview.view.AbstractView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

public class TagViewInfo<T> extends AbstractView<T> {

	private final BaselineIcon	icon;

	public TagViewInfo(Nd<T> nd, boolean isCloseTag, String displayName, Color color, Font contentFont) {
		super(nd);
		this.icon = new DefaultTagIcon(isCloseTag, displayName, color,
				CSSwingUtilities.getSmallSystemFont(), contentFont);
	}

	@Override
	public int width() {
		return icon.getIconWidth();
	}

	@Override
	public int ascent() {
		// Ascent is the icon's baseline offset rounded; descent is the rest of the icon height
		// below it.
		return Math.round(icon.getBaseLineOffset());
	}

	@Override
	public int descent() {
		return Math.round(icon.getIconHeight() - icon.getBaseLineOffset());
	}

	@Override
	public void layout(int x, int y) {
		setLocation(x, y);
	}

	@Override
	public void paint(Graphics2D g) {
		// Drawing at y - ascent puts the icon's baseline on the view's y; no component is passed
		// to the icon.
		icon.paintIcon(null, g, x, y - ascent());
	}
}
