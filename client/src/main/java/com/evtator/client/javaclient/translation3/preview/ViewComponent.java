/*
 * Paints a formatted preview of a segment tree and lets the user select a segment by clicking it.
 * Formatting is lazy: paintComponent rebuilds the view tree whenever update has cleared it or the
 * visible width has changed, then paints the tree and the selected segment's outline. The selected
 * segment index lives in an IntVar. Mouse presses write it, and an updater bound to it rebuilds
 * the outline, repaints and scrolls the outline into view. An index of -1 means nothing is
 * selected.
 */
package com.evtator.client.javaclient.translation3.preview;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.IntVar;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.Segment;
import com.evtator.client.support.translation3.SegmentNodeInfo;
import com.evtator.client.support.translation3.SequenceMatcher;
import com.evtator.client.support.translation3.TranslationProperties;
import com.evtator.client.support.translation3.preview.PreviewFormatter;
import com.evtator.client.support.translation3.preview.formatter.FormatterContext;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.client.support.translation3.preview.view.Views;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;

public class ViewComponent extends JComponent {
	
	private final Color selectionColor = Colors.getForegroundHighlightColor(new Color(0x20, 0x00, 0xff, 0xc0));
	
	private final Nd<SegmentNodeInfo> segmentTree;
	private final StructureEditDef structureEditDef;
	/**
	 * Holds the selected segment index, starting at -1 for no selection. Code outside this class
	 * can read or set it through getSelectionModel.
	 */
	private final IntVar selectionModel = new IntVar(-1);
	
	private View<SegmentNodeInfo> view;
	/**
	 * Width used for the last formatting; each paint compares it against the current visible
	 * width.
	 */
	private int currentWidth = -1;

	private Shape selectionShape;
	
	public ViewComponent(Nd<SegmentNodeInfo> segmentTree, StructureEditDef structureEditDef) {
		this.segmentTree = segmentTree;
		this.structureEditDef = structureEditDef;
		setBackground(Colors.getETextPaneBackground());
		setOpaque(true);
		
		Binding.bind(selectionModel, new Updater() {
			@Override
			public void update() {
				int index = selectionModel.getValue();
				// An outline needs a laid-out view, so before the first paint the shape stays
				// null, and paintComponent computes it once formatting has run.
				selectionShape = (index >= 0 && view != null) ? new SegmentOutline(view, index).shape : null;
				repaint();
				if (selectionShape != null) {
					// Scrolls only when a shape exists, so clearing the selection leaves the
					// scroll position unchanged.
					scrollRectToVisible(selectionShape.getBounds());
				}
			}
		});
		
		addMouseListener(new MouseListenerImpl());
	}
	
	public IntVar getSelectionModel() {
		return selectionModel;
	}
	
	/**
	 * Dropping the view makes the next paint reformat the whole tree and recompute the selection
	 * outline.
	 */
	public void update() {
		// Force formatting when next painting
		view = null;
		repaint();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void paintComponent(Graphics g) {
		AppletUtil.setDesktopRenderingHints(g);
		
		// Format and compute layout
		Insets insets = getInsets();
		// Uses the visible width rather than getWidth()
		int w = getVisibleRect().width - insets.left - insets.right;
		if (view == null || currentWidth != w) {
			PreviewFormatter formatter = new PreviewFormatter(structureEditDef, segmentTree, new FormatterContext());
			view = formatter.view(w);
			// Laying out at the top inset plus the view's ascent places the first baseline so that
			// the tallest ascent begins right at the top inset.
			view.layout(insets.left, insets.top + view.ascent());
			currentWidth = w;
			int selectedIndex = selectionModel.getValue();
			if (selectedIndex >= 0) {
				// The outline is recomputed here because its coordinates come from the fresh
				// layout.
				selectionShape = new SegmentOutline(view, selectedIndex).shape;
			} else {
				selectionShape = null;
			}
			revalidate(); // layout has changed
			repaint();
		}
		
		// Draw background
		if (isOpaque()) {
			Color c = g.getColor();
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(c);
		}
		
		// Draw view; Paint children
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		view.paint(g2);
		
		// Paint selection
		if (selectionShape != null) {
			Stroke origStroke = g2.getStroke();
			Color origColor = g2.getColor();
			g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.setColor(selectionColor);
			g2.draw(selectionShape);
			g2.setColor(origColor);
			g2.setStroke(origStroke);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		// Width follows the viewport when the component sits inside one, and grows to the view's
		// width if that is wider. Height is the view's full ascent plus descent. Before the first
		// formatting, a fixed 200 by 200 is reported.
		Dimension preferredSize = super.getPreferredSize();
		if (getParent() instanceof JViewport) {
			preferredSize.width = getParent().getWidth();
		}
		if (view != null) {
			preferredSize.width = Math.max(preferredSize.width, view.width());
			preferredSize.height = view.ascent() + view.descent();
			return preferredSize;
		} else {
			return new Dimension(200, 200);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#getMinimumSize()
	 */
	@Override
	public Dimension getMinimumSize() {
		return new Dimension(200, 200);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#getMaximumSize()
	 */
	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
	}

	private class MouseListenerImpl extends MouseAdapter {
		
		@SuppressWarnings("unchecked")
		@Override
		public void mousePressed(MouseEvent e) {
			if (view != null) {
				int x = e.getX();
				int y = e.getY();
				// Climbs from the deepest view under the press to the nearest ancestor tied to a
				// source node. If no view is hit, the selection is left as it is.
				View<SegmentNodeInfo> v = Views.deepestViewAt(view, x, y);
				while (v != null && v.getSource() == null) {
					v = v.nd().getParent().getInfo();
				}
				if (v != null && v.getSource() != null) {
					Nd<SegmentNodeInfo> source = v.getSource();
					int segmentIndex = -1;
					// A source that is not a segment, or a segment that needs no translation or
					// was matched as removed, sets -1 and so clears the selection.
					if (source.getInfo().isSegment()) {
						Segment segment = source.getInfo().segment;
						if(segment.doesNotNeedTranslation
							|| segment.properties.get(TranslationProperties.PROP_MATCH_STATE) == SequenceMatcher.MatchState.REMOVED) {
							// Not a real segment that is part of the translated content
							segmentIndex = -1;
						} else {
							// Select by the segment's index
							segmentIndex = segment.properties.getInt(TranslationProperties.PROP_SEGMENT_INDEX, -1);
						}
					}
					// This is the only place where the component itself changes the selection. The
					// outline then follows through the updater bound in the constructor.
					selectionModel.setValue(segmentIndex);
				}
			}
		}
	}
}
