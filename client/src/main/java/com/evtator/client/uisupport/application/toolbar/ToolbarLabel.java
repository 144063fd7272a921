/*
 * A JLabel used as a toolbar icon or caption that swaps its icon and text color when its enabled
 * state changes. It can also paint a popup-menu arrow in its bottom-right corner. The icon
 * constructor pads the icon to 20×20 and prepares disabled and armed copies, while the text
 * constructor leaves those icons null. As a PropertyChangeListener it follows its action's hasMenu
 * and enabled properties.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.UIAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ToolbarLabel extends JLabel implements PropertyChangeListener {

	/**
	 * Both deltas are zero, so the size overrides return the inherited sizes unchanged.
	 */
	private static final int WIDTH_DELTA = 0;
	private static final int HEIGHT_DELTA = 0;

	private Action action;
	private Icon enabledIcon;
	private Icon disabledIcon;
	private Icon armedIcon;
	
	private boolean showPopupIndicator = false;
	private boolean isArmed;
	
	public ToolbarLabel(Action action, Icon icon) {
		this.action = action;
		
		// Padding happens first so that all three icon variants are derived from the same 20×20
		// icon.
		icon = new MacUIUtilities.PaddedIcon(icon, 20, 20);
		super.setIcon(icon);
		super.setHorizontalAlignment(JLabel.LEFT);
		
		enabledIcon = icon;
		disabledIcon = AppletUtil.createDeactivatedIcon(icon);
		armedIcon = MacUIUtilities.createArmedIcon(icon);
	}

	public ToolbarLabel(Action action, String text) {
		super(text, null, JLabel.CENTER);
		this.action = action;
	}

	public void setShowPopupIndicator(boolean showPopupIndicator) {
		this.showPopupIndicator = showPopupIndicator;
	}

	public void setEnabled(boolean enabled) {
		// Returning early avoids swapping the icon and color when nothing changed.
		if (enabled == this.isEnabled()) {
			return;
		}

		super.setEnabled(enabled);
		if (enabled) {
			// For a label built from text, enabledIcon and disabledIcon are null, so this leaves
			// it without an icon.
			setIcon(enabledIcon);
			setForeground(Color.BLACK);
		} else {
			setIcon(disabledIcon);
			setForeground(Color.LIGHT_GRAY);
		}
		repaint();
	}

	public void setArmed(boolean isArmed) {
		if (isArmed == this.isArmed) {
			return;
		}
		
		this.isArmed = isArmed;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (showPopupIndicator) {
			Dimension size = getSize();
			boolean isEnabled = isEnabled();
			if (isEnabled) {
				Window w = SwingUtilities.getWindowAncestor(this);
				// An inactive window shows the disabled arrow even when the label is enabled.
				if (w != null && !w.isActive()) {
					isEnabled = false;
				}
			}
			String arrowIconKey = (isEnabled) ? "PopupMenuButton.arrow" : "PopupMenuButton.arrow.disabled";
			Icon arrowIcon = UIManager.getIcon(arrowIconKey);
			// The arrow is anchored to the bottom-right corner; for example, a 30×30 label with a
			// 7×4 arrow paints it at (23, 26).
			arrowIcon.paintIcon(this, g, size.width - arrowIcon.getIconWidth(), size.height - arrowIcon.getIconHeight());
		}
	}

	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		d.width += WIDTH_DELTA;
		d.height += HEIGHT_DELTA;
		return d;
	}

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.width += WIDTH_DELTA;
		d.height += HEIGHT_DELTA;
		return d;
	}

	public Dimension getMaximumSize() {
		Dimension d = super.getMaximumSize();
		d.width += WIDTH_DELTA;
		d.height += HEIGHT_DELTA;
		return d;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		// Only a hasMenu event from a UIAction toggles the arrow.
		if (("hasMenu".equals(propertyName)) && action instanceof UIAction) {
			UIAction uiAction = (UIAction) action;
			setShowPopupIndicator(uiAction.hasMenu());
			repaint();
		}
		
		// Every event, hasMenu included, re-reads the enabled state, and a label without an action
		// stays enabled.
		if (action != null) {
			this.setEnabled(action.isEnabled());
		} else {
			this.setEnabled(true);
		}
		repaint();
	}

}
