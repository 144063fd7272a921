package com.evtator.client.uisupport.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * JCheckBox extension displaying a multi state status for partly true/false model values (e.g. a list of
 * selections/deselections).
 */
public class MultiStateCheckBox extends JCheckBox {
	
	/**
	 * Enumeration for all possible states.
	 */
	public static enum TriState {
		NOT_SELECTED, PARTLY_SELECTED, SELECTED;
	}

	private final static Stroke stroke1Px = new BasicStroke(1.0f);
	private TriState state = TriState.NOT_SELECTED;
	private static final int CHECKBOX_SIZE = 13;
	private static final int X_OFFSET = 4;

	/**
	 * Returns true if multiple states are currently reflected by the checkbox representation
	 * ({@link #setMultiState(boolean)}). {@link JCheckBox#isSelected()} will return false in this case.
	 * 
	 * @return true if the check box is in the partly selected state
	 */
	public boolean isMultiState() {
		// Only PARTLY_SELECTED is stored authoritatively; the other two states are re-derived from
		// isSelected() by getState().
		return getState() == TriState.PARTLY_SELECTED;
	}

	/**
	 * Activates or deactivates the "multi state" status. Deactivating it falls back to the selected state of the
	 * check box.
	 * 
	 * @param isMultiState
	 */
	public void setMultiState(boolean isMultiState) {
		if (isMultiState) {
			this.state = TriState.PARTLY_SELECTED;
			// Cleared so that isSelected() reports false while partly selected, as the class
			// contract promises.
			setSelected(false);
		} else {
			// Leaving multi state adopts whatever the underlying selection currently is; in any
			// other state the call only repaints.
			if (this.state == TriState.PARTLY_SELECTED) {
				this.state = isSelected() ? TriState.SELECTED : TriState.NOT_SELECTED;
			}
		}
		repaint();
	}
	
	/**
	 * Set the multi state.
	 * 
	 * @param state The state to set.
	 */
	public void setState(TriState state) {
		// The field is set before setSelected so that the stored state already holds when
		// selection listeners run.
		this.state = state;
		switch (state) {
			case NOT_SELECTED:
				setSelected(false);
				break;
			case PARTLY_SELECTED:
				setSelected(false);
				break;
			case SELECTED:
				setSelected(true);
				break;
		}
		repaint();
	}
	
	/**
	 * @return The state of the check box.  
	 */
	public TriState getState() {
		if (this.state == TriState.PARTLY_SELECTED && !isSelected()) {
			return TriState.PARTLY_SELECTED;
		} else {
			// A plain setSelected() call or a click does not touch the field, so it is
			// resynchronised here from the real selection.
			this.state = isSelected() ? TriState.SELECTED : TriState.NOT_SELECTED;
			return this.state;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (getState() != TriState.PARTLY_SELECTED) {
			super.paintComponent(g);
			return;
		}
		// The normal (unchecked) box is painted first and the dash is drawn on top of it.
		super.paintComponent(g);
		Insets insets = getInsets();
		if (insets == null) {
			insets = new Insets(0, 0, 0, 0);
		}
		int x = insets.left + X_OFFSET;
		// With CHECKBOX_SIZE 13 this gives insets.top + 6 - 2 = insets.top + 4; two lines at y and
		// y + 1 form a 5 by 2 pixel dash.
		int y = insets.top + (CHECKBOX_SIZE / 2) - 2;
		Color oldColor = g.getColor();
		g.setColor(UIManager.getColor("CheckBox.foreground"));
		((Graphics2D) g).setStroke(stroke1Px);
		g.drawLine(x, y, x + 4, y);
		g.drawLine(x, y + 1, x + 4, y + 1);
		g.setColor(oldColor);
	}
}
