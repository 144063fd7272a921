package com.evtator.client.support.applet.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * A panel that allows to constrain the minimum, preferred and maximum widths and/or
 * heights of the embedded component, regardless of what the component returns itself.
 * The panel is transparent
 */
@SuppressWarnings("serial")
public class ConstrainedSizePanel extends JPanel {
	
	/**
	 * Any negative value leaves the dimension to the child's own size, since only values >= 0
	 * override it.
	 */
	private int minWidth = -1;
	
	private int prefWidth = -1;
	
	private int maxWidth = -1;
	
	private int minHeight = -1;
	
	private int prefHeight = -1;
	
	private int maxHeight = -1;
	
	/**
	 * @param minWidth -1, if not to be constrained
	 * @param maxWidth -1, if not to be constrained
	 * @param minHeight -1, if not to be constrained
	 * @param maxHeight -1, if not to be constrained
	 */
	public ConstrainedSizePanel(final int minWidth, final int prefWidth,
			final int maxWidth,
			final int minHeight, final int prefHeight,
			final int maxHeight,
			final Component child) {
		super(new BorderLayout());
		this.minWidth = minWidth;
		this.prefWidth = prefWidth;
		this.maxWidth = maxWidth;
		this.minHeight = minHeight;
		this.prefHeight = prefHeight;
		this.maxHeight = maxHeight;
		add(child, BorderLayout.CENTER);
		setOpaque(false);
	}
	
	/** same value for minWidth and maxWidth, same value for minHeight and maxHeight */
	public ConstrainedSizePanel(final int width, final int height, final Component child) {
		// Sets minimum, preferred and maximum all to the same value, so the size is fully fixed,
		// e.g. (100, 20) gives 100x20 whatever the child reports.
		this(width, width, width, height, height, height, child);
	}

	/** don't constrain the size */
	public ConstrainedSizePanel(final Component child) {
		this(-1, -1, -1, -1, -1, -1, child);
	}
	
	public ConstrainedSizePanel withMinWidth(final int minWidth) {
		this.minWidth = minWidth;
		return this;
	}

	public ConstrainedSizePanel withPrefWidth(final int prefWidth) {
		this.prefWidth = prefWidth;
		return this;
	}

	public ConstrainedSizePanel withMaxWidth(final int maxWidth) {
		this.maxWidth = maxWidth;
		return this;
	}

	public ConstrainedSizePanel withMinHeight(final int minHeight) {
		this.minHeight = minHeight;
		return this;
	}

	public ConstrainedSizePanel withPrefHeight(final int prefHeight) {
		this.prefHeight = prefHeight;
		return this;
	}

	public ConstrainedSizePanel withMaxHeight(final int maxHeight) {
		this.maxHeight = maxHeight;
		return this;
	}
	
	/**
	 * sets the same value for minWidth and maxWidth
	 */
	public ConstrainedSizePanel withWidth(final int width) {
		return withMinWidth(width).withPrefWidth(width).withMaxWidth(width);
	}

	/**
	 * sets the same value for minHeight and maxHeight
	 */
	public ConstrainedSizePanel withHeight(final int height) {
		return withMinHeight(height).withPrefHeight(height).withMaxHeight(height);
	}
	
	/**
	 * Sets the width to be filled in a flow layout
	 */
	public ConstrainedSizePanel withFillWidth(final int prefWidth) {
		// A minimum of 10 and a maximum of Short.MAX_VALUE let a layout stretch the panel as far
		// as space allows while still honouring the given preferred width.
		return withMinWidth(10).withPrefWidth(prefWidth).withMaxWidth(Short.MAX_VALUE);
	}

	/**
	 * Sets the height to be filled in a flow layout
	 */
	public ConstrainedSizePanel withFillHeight(final int prefHeight) {
		return withMinHeight(10).withPrefHeight(prefHeight).withMaxHeight(Short.MAX_VALUE);
	}
	
	@Override
	public Dimension getPreferredSize() {
		// Only the constrained axes are overridden; the others keep the size computed by the
		// layout from the child.
		final Dimension d = super.getPreferredSize();
		if (prefWidth >= 0) {
			d.width = prefWidth;
		}
		if (prefHeight >= 0) {
			d.height = prefHeight;
		}
		return d;
	}
	
	@Override
	public Dimension getMinimumSize() {
		final Dimension d = super.getMinimumSize();
		if (minWidth >= 0) {
			d.width = minWidth;
		}
		if (minHeight >= 0) {
			d.height = minHeight;
		}
		return d;
	}
	
	@Override
	public Dimension getMaximumSize() {
		final Dimension d = super.getMaximumSize();
		if (maxWidth >= 0) {
			d.width = maxWidth;
		}
		if (maxHeight >= 0) {
			d.height = maxHeight;
		}
		return d;
	}
}
