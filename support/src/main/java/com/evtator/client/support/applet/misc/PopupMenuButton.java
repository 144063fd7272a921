package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.CSSwingUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button to show a popup menu when pressed. The triangle arrow indicates
 * that a popup menu will appear on click.
 */

public class PopupMenuButton extends JButton implements ActionListener
{
	private final int ARROW_WIDTH = 4;
	private final int ARROW_HEIGHT = 3;

	private JPopupMenu menu;
	private Polygon triangle;

	/**
	 * Construction of PopupMenuButton.
	 * @param icon icon of button
	 * @param menu the popup menu to be displayed on click
	 */
	public PopupMenuButton(Icon icon, JPopupMenu menu)
	{
		super(icon);
		this.menu = menu;
		this.triangle = new Polygon();
		this.triangle.addPoint(0, 0);
		// Triangle with a base ARROW_WIDTH+1 = 5 pixels wide and a height of ARROW_HEIGHT = 3,
		// pointing down from the origin.
		this.triangle.addPoint(ARROW_WIDTH + 1, 0);
		this.triangle.addPoint((ARROW_WIDTH + 1) / 2, ARROW_HEIGHT);

		CSSwingUtilities.setupToolbarButton(this);

		// getMargin returns a copy, so it must be set back. The right margin reserves room for the
		// arrow.
		Insets margin = getMargin();
		margin.right = ARROW_WIDTH;
		setMargin(margin);

		addActionListener(this);
	}

	/**
	 * Shows popup menu.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Opens the menu directly below the button.
		menu.show(this, 0, getHeight());
	}

	/**
	 * Draw button, its image (from icon) and the small arrow on the
	 * right edge.
	 */
	@Override
	public void paint(Graphics g)
	{
		// Calls paintComponent rather than super.paint, so border and children are not painted by
		// this method.
		super.paintComponent(g);

		Insets margin = getInsets();
		// Places the arrow in the bottom right corner, inside the insets.
		int arrowX = getWidth() - margin.right - 1;
		int arrowY = getHeight() - margin.bottom - ARROW_HEIGHT - 1;

		Color origColor = g.getColor();
		g.setColor(Colors.isDarkLookAndFeel() ? Color.LIGHT_GRAY : Color.DARK_GRAY);
		// Translating back afterwards keeps later drawing on g unshifted.
		g.translate(arrowX, arrowY);
		g.fillPolygon(triangle);
		g.translate(-arrowX, -arrowY);
		g.setColor(origColor);
	}
}
