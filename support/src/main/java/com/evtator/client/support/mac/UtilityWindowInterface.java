/*
 * Declares the window operations that code working with utility windows relies on, so callers can
 * show, size, title and dispose one without knowing its concrete class; getWindow exposes the
 * underlying AWT Window when direct access is needed.
 */
package com.evtator.client.support.mac;

import java.awt.Container;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JRootPane;

/**
 * Interface for generic handling of Utility Windows.
 */
public interface UtilityWindowInterface
{
	public Window getWindow();

	public void setVisible(boolean flag);

	public void dispose();

	public JRootPane getRootPane();


	public Container getContentPane();

	public void setTitle(String title);

	public String getTitle();

	public Rectangle getBounds();

	public void setBounds(int x, int y, int width, int height);

	public void setSize(int width, int height);

	public boolean isVisible();

	public boolean isKeyWindow();

	public void setMenuBar(MenuBar menuBar);

	public void setFireWindowClosingEvents(boolean flag);
}
