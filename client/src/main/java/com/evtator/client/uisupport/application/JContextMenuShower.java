package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * utility class for showing context menus.
 * The context menus need not be created on every context menu request, instead a {@link PopupMenuFactory}
 * is passed that is used to create the context menu only on demand.
 */
public class JContextMenuShower extends MouseAdapter implements Runnable {

	/**
	 * Called on every menu request. Returning null shows nothing.
	 */
	public interface PopupMenuFactory {
		JPopupMenu createPopupMenu();
	}

	/** the context menu factory used to lazily create the context menus */
	private PopupMenuFactory menuFactory;

	/** the window that must be active to accept a context-click */
	private AppWindow win;

	/**
	 * if <code>false</code> no context menu will be activated.
	 */
	private boolean enabled = true;
	/**
	 * Only the latest trigger is kept. If two triggers queue before run(), both runs show the menu
	 * at the later event.
	 */
	private MouseEvent lastEvent;

	public JContextMenuShower(PopupMenuFactory menuFactory) {
		this.menuFactory = menuFactory;
	}

	/**
	 * @param menuFactory
	 * @param win the window that must be active to accept a context-click.
	 */
	public JContextMenuShower(PopupMenuFactory menuFactory, AppWindow win) {
		this.menuFactory = menuFactory;
		this.win = win;
	}

	@Override
	public void mousePressed(MouseEvent event) {
		if (!enabled || win != null && !win.isContextMenuEnabled()) {
			return;
		} else {
			if (isPopupTrigger(event)) {
				// the context menu is shown later in another event via invokeLater()
				showContextMenuLater(event);
			}
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent event) {
		// Non-trigger releases, and releases while disabled, only activate the window.
		if ( (isPopupTrigger(event)) && (enabled) && !(win != null && !win.isContextMenuEnabled()) ) {
			// the context menu is shown later in another event via invokeLater()
			showContextMenuLater(event);
		} else {
			activateWindow();
		}
	}

	private void showContextMenuLater(MouseEvent event) {
		lastEvent = event;
		// Deferred so the menu opens after the current mouse event has finished dispatching.
		SwingUtilities.invokeLater(this);
	}

	@Override
	public void run() {
		showContextMenu(lastEvent);
	}
	
	/**
	 * Returns the created menu, or null when the factory supplies none.
	 */
	public JPopupMenu showContextMenu(MouseEvent event) {
		JPopupMenu contextMenu = menuFactory.createPopupMenu();
		if (contextMenu != null) {
			showContextMenu(contextMenu, event.getComponent(), event.getX(), event.getY());
		}
		return contextMenu;
	}
	
	public static void showContextMenu(final JPopupMenu menu, Component component, int x, int y) {
		setSeparatorsVisible(menu);

		if (AbstractUIApplication.isSynthetica()) {
			// Synthetica: give all top level menu items an icon if any invisible item has one
			boolean hasInvisibleItemsWithIcon = false;
			// Only direct children are checked, not submenu contents. The placeholder is 16 wide
			// and 0 high, so it takes horizontal space without changing item height.
			for (int i = 0; i < menu.getComponentCount(); i++) {
				Component c = menu.getComponent(i);
				if (c instanceof JMenuItem) {
					JMenuItem ji = (JMenuItem) c;
					Icon icon = ji.getIcon();
					if ((!ji.isVisible()) && (icon != null)) {
						hasInvisibleItemsWithIcon = true;
					}
				}
			}
			if (hasInvisibleItemsWithIcon) {
				Icon emptyIcon = new Icon() {
					public void paintIcon(Component c, Graphics g, int x, int y) {
					}
					public int getIconWidth() {
						return 16;
					}
					public int getIconHeight() {
						return 0;
					}
				};
				for (int i = 0; i < menu.getComponentCount(); i++) {
					Component c = menu.getComponent(i);
					if (c instanceof JMenuItem) {
						JMenuItem ji = (JMenuItem) c;
						Icon icon = ji.getIcon();
						if (icon == null) {
							ji.setIcon(emptyIcon);
						}
					}
				}
			}
		}
		
		UIUtilities.showPopupMenu(menu, component, x, y);
	}

	/**
	 * Brings the window to front on Mac if it is not active.
	 */
	private void activateWindow() {
		if (
				win != null &&
				AppEnvironment.isMacintosh() &&
				win instanceof Window &&
				!((Window)win).isActive()
		){
			((Window)win).toFront();
		}
	}

	private JPopupMenu dummyMenu = new JPopupMenu();

	/**
	 * On Mac only releases count, and only while the window is active when win is a Window.
	 * Elsewhere the look and feel decides.
	 */
	private boolean isPopupTrigger(MouseEvent e) {
		if (AppEnvironment.isMacintosh()) {
			if (e.getID() != MouseEvent.MOUSE_RELEASED)
				return false;
			if (win instanceof Window && !((Window)win).isActive()) {
				return false;
			}
			return MacUIUtilities.isPopupEvent(e);
		} else {
			return dummyMenu.isPopupTrigger(e);
		}
	}

	/**
	 * @param enabled if <code>false</code> no context menu will be activated.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Recursively hides leading, repeated and trailing separators. A separator shows only after an
	 * enabled non-separator item. For example, [sep, A, sep, sep, disabled B] shows no separator.
	 */
	private static void setSeparatorsVisible(Container contextMenu) {

		Component[] subComponents = contextMenu.getComponents();
		if (subComponents == null)
			return;

		boolean nextSeparatorVisible = false;
		Component trailingSeparator = null;
		for (Component subComponent : subComponents) {
			if (subComponent instanceof Container) {
				setSeparatorsVisible((Container) subComponent);
			}
			if (subComponent instanceof JSeparator) {
				if (nextSeparatorVisible) {
					subComponent.setVisible(true);
					nextSeparatorVisible = false;
					trailingSeparator = subComponent;
				} else {
					subComponent.setVisible(false);
				}
			} else {
				if (subComponent.isEnabled()) {
					nextSeparatorVisible = true;
					trailingSeparator = null;
				}
			}
		}
		// A separator with no enabled item after it would end the menu, so it is hidden.
		if (trailingSeparator != null) {
			trailingSeparator.setVisible(false);
		}
	}

}
