package com.evtator.client.support.applet.misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * Paints a border using the specified color and width if the view component of the specified
 * scroll pane has the focus.
 */
class FocusScrollPaneBorder implements Border, ChangeListener {
	
	/** The controlling scroll pane. */
	private final EScrollPane scrollPane;

	/** The width of the border. */
	private final int thickness;
	
	/** The color used when the view component has the focus. */
	private final Color focusColor;

	/** The border insets. */
	private final Insets insets;

	/** Repaints the scroll pane when the view component gains or loses the focus. */
	private final FocusListener focusListener = new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				scrollPane.repaint();
			}
			@Override
			public void focusGained(FocusEvent e) {
				scrollPane.repaint();
			}
		};	

	private Component currentView;

	public FocusScrollPaneBorder(EScrollPane scrollPane, Color focusColor, int thickness) {
		this.scrollPane = scrollPane;
		this.focusColor = focusColor;
		this.thickness = thickness;
		this.insets = new Insets(thickness, thickness, thickness, thickness);
		setCurrentView();
	}

	// Border
	
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color sc = g.getColor();
		int borderThickness;
		Component v = scrollPane.getViewport().getView();
		// The focus color is used only when the view owns focus and the scroll pane is focusable.
		if (v != null && v.isFocusOwner() && scrollPane.isFocusable()) {
			g.setColor(focusColor);
			borderThickness = this.thickness;
		} else {
			// unfocused border
			Color bg = scrollPane.getBackground();
		
			if (showNonFocusedBorder(v)) {
				bg = Colors.getTabComponentBorderColor();
			}
			g.setColor(bg);
			// The unfocused border is one ring, drawn innermost (j = thickness - 1).
			borderThickness = 1;
		}
		
		// Rings are drawn from the inside outward. With thickness 3, focused draws at insets 2, 1
		// and 0, while unfocused draws only at inset 2.
		for (int i = 0; i < borderThickness; i++) {
			int j = this.thickness - 1 - i;
			g.drawRect(x + j, y + j, width - 1 - 2 * j, height - 1 - 2 * j);
		}
		g.setColor(sc);
	}
	
	@Override
	public boolean isBorderOpaque() {
		return true;
	}
	
	@Override
	public Insets getBorderInsets(Component c) {
		return this.insets;
	}
	
	private void setCurrentView() {
		Component newView = scrollPane.getViewport().getView();
		// Returning early on the same view keeps the focus listener from being added twice.
		if (newView == currentView)
			return;
		
		// The listener moves from the old view to the new one so only the current view triggers
		// repaints.
		if (currentView != null)
			currentView.removeFocusListener(focusListener);

		currentView = newView;
		
		if (currentView != null) {
			currentView.addFocusListener(focusListener);
		}
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		// The scroll pane is repainted, then the listener is rebound in case the view was
		// replaced.
		scrollPane.repaint();
		setCurrentView();
	}
	
	 private boolean showNonFocusedBorder(Component v) {
		// A non-null setting on the scroll pane wins. Otherwise tables and editable text
		// components show the border.
		Boolean f = scrollPane.showBorderWhenViewNotFocused();
		if (f != null) {
			return f;
		}
		if (v instanceof JTable) {
			return true;
		} else if (v instanceof JTextComponent) {
			JTextComponent tc = (JTextComponent) v;
			if (tc.isEditable()) {
				return true;
			}
		}
		return false;
	}
}
