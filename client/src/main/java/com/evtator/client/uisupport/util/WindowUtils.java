package com.evtator.client.uisupport.util;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Window utilities.
 *
 */
public final class WindowUtils {

	/**
	 * Hidden constructor.
	 */
	private WindowUtils() {}

	/**
	 * Centers the given window.
	 *
	 * @param window the window to center
	 */
	public static void centerWindow(Window window) {

		// Uses the primary screen size from the toolkit, not the window's own graphics
		// configuration, so on multi-monitor setups this centers on the default screen.
		Rectangle screenSize = new Rectangle(
				Toolkit.getDefaultToolkit().getScreenSize());

		Point centerPos = new Point(
				(int) screenSize.getCenterX(),
				(int) screenSize.getCenterY());

		Point location = new Point(
				centerPos.x - (window.getWidth() / 2),
				centerPos.y - (window.getHeight() / 2));

		// The window is moved only if it fits entirely on the screen; a window larger than the
		// screen keeps its current location.
		if (screenSize.contains(location.x, location.y, window.getWidth(), window.getHeight())) {

			window.setLocation(location);
		}
	}

	/**
	 * Moves the given window so that it is completly visible on the screen it was placed in.
	 *
	 * @param window the window to move
	 * @param minDistanceFromBorders minimum distance from screen borders
	 */
	public static void moveWindowToVisibleArea(Window window, int minDistanceFromBorders) {

		Rectangle screenBounds = window.getGraphicsConfiguration().getBounds();
		Rectangle windowBounds = window.getBounds();

		// Nothing is moved when the window already lies fully inside the bounds of the screen it
		// is placed on.
		if ((windowBounds.x < screenBounds.x)
				|| (windowBounds.y < screenBounds.y)
				|| ((windowBounds.x + windowBounds.width) > (screenBounds.x + screenBounds.width))
				|| ((windowBounds.y + windowBounds.height) > (screenBounds.y + screenBounds.height))) {

			Point newLocation = new Point(windowBounds.x, windowBounds.y);

			// Left overflow wins over right overflow; a window wider than the screen is pinned to
			// the left edge plus the margin.
			if (windowBounds.x < screenBounds.x) {

				// left window ist außerhalb des sichtbaren Bereichs
				newLocation.x = screenBounds.x + minDistanceFromBorders;

			} else if ((windowBounds.x + windowBounds.width) > (screenBounds.x + screenBounds.width)) {

				// rechter Fensterrand ist außerhalb des sichtbaren Bereichs
				newLocation.x = Math.max(screenBounds.x,
						(screenBounds.x + screenBounds.width) - windowBounds.width - minDistanceFromBorders);
			}

			// The vertical axis follows the same rule as the horizontal one: top overflow wins and
			// the top edge is kept on screen.
			if (windowBounds.y < screenBounds.y) {

				// oberer Fensterrand ist außerhalb des sichtbaren Bereichs
				newLocation.y = screenBounds.y + minDistanceFromBorders;

			} else if ((windowBounds.y + windowBounds.height) > (screenBounds.y + screenBounds.height)) {

				// unterer Fensterrand ist außerhalb des sichtbaren Bereichs
				newLocation.y = Math.max(screenBounds.y,
						(screenBounds.y + screenBounds.height) - windowBounds.height - minDistanceFromBorders);
			}

			window.setLocation(newLocation);
		}
	}
}
