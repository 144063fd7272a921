package com.evtator.client.uisupport.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A simple grid-builder, that allows for more intuitive adding components
 * into a GridBagLayout).
 */
public class Grid extends JPanel {

	/**
	 * Per-cell options built fluently from conf(); values of -1 mean unset.
	 */
	public static class Config {
		private int gridwidth = 1;
		private Insets insets;
		private int fill = GridBagConstraints.NONE;
		private double weightx;
		private double weighty;
		private Pos pos;
		private boolean dontSqueeze;
		private int prefWidth = -1;
		private int prefHeight = -1;
		private int minWidth = -1;
		private int minHeight = -1;
		private int index = -1;

		private Config() {}

		public Config span(int span) {
			gridwidth = span;
			return this;
		}

		public Config pad(int top, int left, int bottom, int right) {
			insets = new Insets(top, left, bottom, right);
			return this;
		}

		/**
		 * fill(false, false) leaves the previous fill value unchanged, NONE by default.
		 */
		public Config fill(boolean horizontal, boolean vertical) {
			if (horizontal) {
				if (vertical) {
					fill = GridBagConstraints.BOTH;
				} else {
					fill = GridBagConstraints.HORIZONTAL;
				}
			} else {
				if (vertical) {
					fill = GridBagConstraints.VERTICAL;
				}
			}
			return this;
		}

		public Config grow(double growHorizontal, double growVertical) {
			weightx = growHorizontal;
			weighty = growVertical;
			return this;
		}

		public Config pos(Pos pos) {
			this.pos = pos;
			return this;
		}

		/** Don't let the minimum width be lowered */
		public Config dontSqueeze() {
			dontSqueeze = true;
			return this;
		}

		public Config prefWidth(int prefWidth) {
			this.prefWidth = prefWidth;
			return this;
		}

		public Config prefHeight(int prefHeight) {
			this.prefHeight = prefHeight;
			return this;
		}

		public Config minWidth(int minWidth) {
			this.minWidth = minWidth;
			return this;
		}

		public Config minHeight(int minHeight) {
			this.minHeight = minHeight;
			return this;
		}

		/** Insert this componen *before* the given column in case of a singel-row layout */
		public Config insertAt(int index) {
			this.index = index;
			return this;
		}
	}

	private static class Pos {

		final int pos;

		Pos(int pos) {
			this.pos = pos;
		}
	}

	private static class MyGridBagConstraints extends GridBagConstraints {
		/** Don't let the minimum width be lowered */
		boolean dontSqueeze;
		int prefWidth = -1;
		int prefHeight = -1;
		int minWidth = -1;
		int minHeight = -1;
	}

	private static class MyGridBagLayout extends GridBagLayout {
		@Override
		protected GridBagConstraints lookupConstraints(Component comp) {
			// The cast holds only because every cell is added with MyGridBagConstraints.
			MyGridBagConstraints result = (MyGridBagConstraints) super.lookupConstraints(comp);

			// Since we only can reset minimum size but not use it directly as information,
			// turn prefWidth/Height info here directly into preferred size...
			if (result.prefWidth >= 0 || result.prefHeight >= 0) {
				comp.setPreferredSize(null);
				Dimension dim = comp.getPreferredSize();
				if (result.prefWidth >= 0) {
					dim.width = result.prefWidth;
				}
				if (result.prefHeight >= 0) {
					dim.height = result.prefHeight;
				}
				comp.setPreferredSize(dim);
			}

			// Since we only can reset minimum size but not use it directly as information, we can only set it to large values
			if (result.dontSqueeze) {
				// The minimum is pinned to the preferred size, so the layout cannot shrink the
				// component below it.
				comp.setMinimumSize(comp.getPreferredSize());
			} else if (result.minWidth >= 0 || result.minHeight >= 0) {
				// Clearing first lets the computed minimum fill in the axis that was not given.
				comp.setMinimumSize(null);
				Dimension dim = comp.getMinimumSize();
				if (result.minWidth >= 0) {
					dim.width = result.minWidth;
				}
				if (result.minHeight >= 0) {
					dim.height = result.minHeight;
				}
				comp.setMinimumSize(dim);
			}
			return result;
		}
	}

	public static final Pos CENTER = new Pos(GridBagConstraints.CENTER);
	public static final Pos NORTH = new Pos(GridBagConstraints.NORTH);
	public static final Pos NORTHEAST = new Pos(GridBagConstraints.NORTHEAST);
	public static final Pos EAST = new Pos(GridBagConstraints.EAST);
	public static final Pos SOUTHEAST = new Pos(GridBagConstraints.SOUTHEAST);
	public static final Pos SOUTH = new Pos(GridBagConstraints.SOUTH);
	public static final Pos SOUTHWEST = new Pos(GridBagConstraints.SOUTHWEST);
	public static final Pos WEST = new Pos(GridBagConstraints.WEST);
	public static final Pos NORTHWEST = new Pos(GridBagConstraints.NORTHWEST);


	public static int globalHorizontalPadding = 4;
	public static int globalVerticalPadding = 4;

	private final int colCount;
	private int horizontalPadding = globalHorizontalPadding;
	private int verticalPadding = globalVerticalPadding;

	/*
	 * determined when adding cells.
	 */
	private GridBagConstraints lastGbc;
	/**
	 * Once true, the last column is no longer widened automatically for later cells.
	 */
	private boolean weightxSet;

	/**
	 * @param columnCount 0 or less for no limit for columns
	 */
	public Grid(int columnCount) {
		this.colCount = columnCount;
		setLayout(new MyGridBagLayout());
	}

	public Grid pad(int horizontalPadding, int verticalPadding) {
		this.horizontalPadding = horizontalPadding;
		this.verticalPadding = verticalPadding;
		return this;
	}

	/** Only until cells have stopped to be added, or a grow config has been used for a cell */
	public Grid dontGrowAutomatically() {
		// Zeroes weightx for all cells added so far, undoing the automatic weight on the last
		// column.
		if (!weightxSet) {
			weightxSet = true;
			Component[] comps = getComponents();
			for (int ii = 0; ii < comps.length; ii++) {
				((MyGridBagLayout) getLayout()).lookupConstraints(comps[ii]).weightx = 0.0;
			}
		}
		return this;
	}

	public Grid cell(Component comp) {
		return cell(null, comp);
	}

	public Grid cell(Config config, Component comp) {
		MyGridBagConstraints gbc = new MyGridBagConstraints();
		if (lastGbc == null) {
			gbc.gridx = 0;
			gbc.gridy = 0;
		} else if (config == null || config.index < 0 || colCount > 0 || config.index > lastGbc.gridx) {
			gbc.gridx = lastGbc.gridx + lastGbc.gridwidth;
			gbc.gridy = lastGbc.gridy;
			// Wraps to a new row when the span passes the column count; with 3 columns, a cell
			// after x=2 goes to x=0 on the next row.
			if (colCount > 0 && gbc.gridx >= colCount) {
				gbc.gridx = 0;
				gbc.gridy++;
			}
		} else {
			gbc.gridx = config.index;
			gbc.gridy = 0;
			// Increase index of all others
			Component[] comps = getComponents();
			for (int ii = 0; ii < comps.length; ii++) {
				GridBagConstraints usedGbc = ((MyGridBagLayout) getLayout()).lookupConstraints(comps[ii]);
				// Shifts cells at or after the index one column right to make room.
				if (usedGbc.gridx >= config.index) {
					usedGbc.gridx++;
				}
			}
			lastGbc.gridx++;
		}

		// Automatically set the weight for intended maximum components per row.
		// If more come in, the weights can be set back again by calling dontGrowAutomatically()
		if (gbc.gridx == colCount - 1 && !weightxSet) {
			gbc.weightx = 1.0;
		}

		gbc.anchor = WEST.pos;

		if (!(comp instanceof Grid)) { // Don't make a small border inside a Grid
			// Nested grids get no insets, and then the config padding below fails because
			// gbc.insets is null.
			gbc.insets = new Insets(verticalPadding, horizontalPadding, verticalPadding, horizontalPadding);
		}

		if (config != null) {
			gbc.gridwidth = config.gridwidth;

			if (config.insets != null) {
				// Config padding adds to the grid padding instead of replacing it.
				gbc.insets.top += config.insets.top;
				gbc.insets.left += config.insets.left;
				gbc.insets.bottom += config.insets.bottom;
				gbc.insets.right += config.insets.right;
			}

			gbc.fill = config.fill;

			// An explicit horizontal grow turns off automatic weights for the whole grid.
			if (config.weightx > 0.0) {
				dontGrowAutomatically();
				gbc.weightx = config.weightx;
			}
			gbc.weighty = config.weighty;

			if (config.pos != null) {
				gbc.anchor = config.pos.pos;
			}

			// Set data on the MyGridBagConstraints
			// (which are interpreted in MyGridBagLayout.lookupConstraints once.)
			gbc.dontSqueeze = config.dontSqueeze;
			gbc.prefWidth = config.prefWidth;
			gbc.prefHeight = config.prefHeight;
			gbc.minWidth = config.minWidth;
			gbc.minHeight = config.minHeight;
		}

		add(comp, gbc);        // Add the component to the panel with the constraints
		// The next cell is placed relative to the rightmost one.
		if (lastGbc == null || gbc.gridy != lastGbc.gridy || gbc.gridx >= lastGbc.gridx) {
			lastGbc = gbc;
		}
		return this;
	}

	public static Config conf() {
		return new Config();
	}

	public static void main(String[] args) {
		JFrame fr = new JFrame();
		fr.getContentPane().setLayout(new BorderLayout());
		fr.getContentPane().add(
			new Grid(2)
				.cell(
					conf().span(2),
					new Grid(0)
						.cell(new JButton("z1 s1+2 a"))
						.cell(new JButton("z1 s1+2 b"))
						.cell(new JButton("z1 s1+2 c")))
				.cell(conf().span(2).grow(0.0, 1.0).fill(true, true), new JButton("z2 s1+2"))
				.cell(conf().grow(0.0, 1.0).fill(true, false).pad(0, 0, 0, 40), new JButton("z3 s1"))
				.cell(conf().fill(false, true), new JButton("z3 s2"))
				.cell(conf().pos(CENTER), new JButton("z4 s1"))
				.cell(new JButton("z4 s2"))
				.cell(conf().grow(1.0, 0.0).fill(true, false), new JButton("z5 s1"))
				.cell(Box.createGlue())
				.cell(
					new Grid(0)
						.cell(new JButton("z6 s1 a"))
						.cell(new JButton("z6 s1 b")))
				.cell(new JButton("z6 s2")),

			BorderLayout.CENTER);
		fr.pack();
		fr.setVisible(true);
	}
}
