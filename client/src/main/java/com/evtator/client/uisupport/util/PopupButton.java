/*
 * Draws, while hasPopup is set, an arrow icon from the look and feel over the button's
 * bottom-right corner after the normal painting.
 */
package com.evtator.client.uisupport.util;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;

public class PopupButton extends JButton {
	
	private boolean hasPopup = true;
	
	/**
	 * Only this constructor makes the button non-focusable.
	 */
	public PopupButton(Action action) {
		super(action);
		this.setFocusable(false);
	}

	public PopupButton(String text, Icon icon) {
		super(text, icon);
	}
	
	public void setHasPopup(boolean hasPopup) {
		this.hasPopup = hasPopup;
		validate();
		repaint();
	}

	public boolean hasPopup() {
		return hasPopup;
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (hasPopup) {
			String arrowIconKey = isEnabled() ? "PopupMenuButton.arrow" : "PopupMenuButton.arrow.disabled";
			Icon arrowIcon = UIManager.getIcon(arrowIconKey);
			Dimension size = getSize();
			int xoffset = 0;
			int yoffset = 0;
			// Nothing extra is drawn when the key has no icon. With both offsets at 0, a 7x4 arrow
			// on a 30x20 button is drawn at 23,16.
			if (arrowIcon != null) {
				arrowIcon.paintIcon(this, g, size.width - arrowIcon.getIconWidth() - xoffset,
				                            size.height - arrowIcon.getIconHeight() - yoffset);
			}
		}
	}

}
