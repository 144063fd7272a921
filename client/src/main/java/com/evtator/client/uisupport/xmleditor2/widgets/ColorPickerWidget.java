/*
 * Shows a colour value as a small bevelled swatch in the bottom-right corner of a fixed-size
 * panel. The source value is parsed with Color.decode, and the panel background is the fallback
 * when it is absent or cannot be parsed; a black bar marks a source with several values. A click
 * opens the Swing colour chooser and stores the picked colour as a decimal RGB string. The mouse
 * listener is attached only while the widget is not read-only, so read-only widgets cannot open
 * the chooser.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.xmleditor2.Insets;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JColorChooser;

public class ColorPickerWidget extends XMLWidget implements MouseListener, FocusListener {

	private ColorPicker colorPicker;
	private Color defaultColor;

	public ColorPickerWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("colorpicker", widgetXml, xmlEditor, dialogPart, model, false);
	}

	@Override
	protected void createComponents() {
		if (xmlEditor.isHeadless()) {
			return;
		}
		component = colorPicker = new ColorPicker();
		colorPicker.addFocusListener(this);

		applyStyles(component);
		setPreferredSize();
		// Captured after applyStyles, so the fallback colour is the styled background of the
		// panel.
		defaultColor = colorPicker.getBackground();
		colorPicker.addMouseListener(this);
	}

	@Override
	public void destroy(boolean removeFromTree) {
		if (colorPicker != null) {
			colorPicker.removeMouseListener(this);
		}
		super.destroy(removeFromTree);
	}

	/**
	 * Fixes the size at 16 pixels plus border and padding: insets of 2 on the left and 2 on the
	 * right give a width of 20. Min and max are pinned to that size so layouts cannot stretch the
	 * swatch. Width is replaced only when it is -1, and height when it is zero or less.
	 */
	private void setPreferredSize() {
		Insets insets = style.getBorderAndPaddingInsets();
		if (constr.prefSize.width == -1) {
			constr.prefSize.width = 16 + insets.left + insets.right;
		}
		if (constr.prefSize.height <= 0) {
			constr.prefSize.height = 16 + insets.top + insets.bottom;
		}
		constr.minSize.setSize(constr.prefSize);
		constr.maxSize.setSize(constr.prefSize);
	}

	// -------------------- XMLWidget -------------------------------------------------------------

	@Override
	protected void updateContent(boolean force) {
		if (xmlEditor.isHeadless()) {
			return;
		}

		final Value value = model.getSourceValue();
		if (value.isMultiValue()) {
			Color defaultColor = this.defaultColor;
		}
		// "#ff0000" gives red, while a value Color.decode rejects, or a null string, gives the
		// default colour.
		Color color = toColor(value.toString(), this.defaultColor);
		colorPicker.setState(color, value.isMultiValue());
	}

	@Override
	protected void renderWidgetState(Value value, boolean checkEnabledStates) {
		Color highlightColor;
		// A valid, non-deleted value keeps the decoded colour; otherwise the background highlight
		// replaces it, if one is defined.
		if (value.hasValidContent() && !value.isDeletedObject()) {
			highlightColor = colorPicker.getColor();
		} else {
			highlightColor = getBackgroundHighlightColor(value, colorPicker.getColor());
		}
		if (highlightColor != null) {
			colorPicker.setColor(highlightColor);
		}

		// Removing first keeps repeated render calls from registering the same listener more than
		// once, since AWT accepts duplicates.
		colorPicker.removeMouseListener(this);
		if (!isReadonly()) {
			colorPicker.addMouseListener(this);
		}

		renderEnabledAndReadonlyState(value);
	}

	// -------------------- Color Picker ----------------------------------------------------------

	private static final class ColorPicker extends TransparentPanel {

		private boolean isMultiValue;
		private Color color;

		/**
		 * Unlike setColor, this also revalidates and repaints, so the change shows at once.
		 */
		public void setState(Color color, boolean isMultiValue) {
			this.isMultiValue = isMultiValue;
			this.color = color;
			revalidate();
			repaint();
		}

		Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Dimension size = getSize();
			// The 10x10 swatch ends 2 pixels in from the right and bottom edges: on a 20x20 panel
			// it spans 8 to 17.
			int x = size.width - 12;
			int y = size.height - 12;

			Color oldColor = g.getColor();
			g.setColor(color);
			// set to 3D (raised bevel) border
			g.fill3DRect(x, y, 10, 10, true);
			g.setColor(oldColor);

			if (!isMultiValue) {
				return;
			}

			// bottom right: draw indicator of multiple values
			x = size.width - 10;
			y = size.height - 9;
			oldColor = g.getColor();
			g.setColor(Color.black);
			g.fillRect(x, y, 6, 4);
			g.setColor(oldColor);
		}
	}

	private Color toColor(String value, Color defaultColor) {
		if (value == null) {
			return defaultColor;
		}
		try {
			return Color.decode(value);
		} catch (NumberFormatException e) {
			return defaultColor;
		}
	}

	// -------------------- FocusListener ---------------------------------------------------------

	@Override
	public void focusGained(FocusEvent e) {
		if (!isDestroyed()) {
			changeFocus(this, e);
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	// -------------------- MouseListener ---------------------------------------------------------

	@Override
	public void mouseClicked(MouseEvent e) {
		Color currentColor = null;
		final Value value = model.getSourceValue();
		// For several values there is no single colour to preset, so the chooser gets null.
		if (!value.isMultiValue()) {
			currentColor = toColor(value.toString(), null);
		}

		// The dialog is parented to the editor window, or to its Swing component when there is no
		// window.
		Component owner = xmlEditor.getWindow();
		if (owner == null) {
			owner = xmlEditor.getSwingComponent();
		}
		Color newColor = JColorChooser.showDialog(owner, null, currentColor);
		// A null result means the dialog was cancelled, and nothing changes.
		if (newColor != null) {
			// Masking drops the alpha byte and the string is decimal: opaque red 0xFFFF0000
			// becomes "16711680", which Color.decode parses back to red.
			String rgb = String.valueOf(newColor.getRGB() & 0xffffff);
			newColor = toColor(rgb, defaultColor);
			// The swatch is updated directly, and the multi-value mark is cleared, before the
			// value is written to the model.
			colorPicker.setState(newColor, false);

			model.setSourceValueWithCorrectContext(rgb);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

}
