/*
 * Paints extra decoration onto a given Swing component's graphics.
 */
package com.evtator.client.support.applet.misc;

import java.awt.Graphics;

import javax.swing.JComponent;

public interface Painter
{

	public void paint(Graphics g, JComponent c);

}
