package com.evtator.client.uisupport.etabbedpane;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.MiniButton;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DropContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JViewport;
import javax.swing.Timer;

/**
 * Tab list appearing in the tabbed pane header.
 */
public class TabListPanel extends TransparentPanel implements ActionListener {

	/** {@link ActionEvent action command} used for scrolling left. */
	private static final String CMD_SCROLL_LEFT = "<";
	/** {@link ActionEvent action command} used for scrolling right. */
	private static final String CMD_SCROLL_RIGHT = ">";
	/** {@link ActionEvent action command} used for popup menu. */
	private static final String CMD_MENU = "menu";
	/** {@link ActionEvent action command} used for tab addition. */
	private static final String CMD_ADD_TAB = "add";

	/** Enclosing {@link TabbedPane}. */
	private final TabbedPane tabbedPane;
	/** Component for components of type {@link TabComponent}. */
	private JComponent tabListComponent;
	/** Viewport component. */
	private JViewport tabListViewPort;
	/** Viewport component row, tab list and buttons .*/
	private JComponent tabListOuterComponent;
	/** Scroll left button. */
	private JButton scrollLeftButton;
	/** Scroll right button. */
	private JButton scrollRightButton;
	/** Add tab button. */
	private JButton addTabButton;
	/** Popup menu button. */
	private JButton menuPopupButton;
	/** Current size of tab list panel. */
	private Dimension currentSize;
	/** The listener for displaying popup menu. Set to a {@link DefaultTabListListener} by default. */
	private ActionListener tabListListener;

	/**
	 * Set the tab listing listener. If there was one previously, it gets replaced.
	 * @param tabListListener A listener for displaying a tabs menu.
	 */
	public void setTabListListener(ActionListener tabListListener) {
		// The current listener is detached before the new one is attached, so the menu button
		// never fires two listeners; the field starts as a DefaultTabListListener, so there is
		// always one to remove.
		menuPopupButton.removeActionListener(this.tabListListener);
		menuPopupButton.addActionListener(tabListListener);
		this.tabListListener = tabListListener;
	}

	public TabListPanel(TabbedPane tabbedPane) {
		super(new BorderLayout());
		this.tabbedPane = tabbedPane;
		init();
	}

	private void init() {
		tabListComponent = new JComponent() {
		};
		tabListComponent.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
		tabListViewPort = new JViewport() {
			@Override
			public Dimension getMaximumSize() {
				// The preferred width is copied into the maximum, so the horizontal box cannot
				// stretch the viewport past its content; the add button then sits right after the
				// last tab and the glue takes the spare width.
				Dimension d = super.getMaximumSize();
				// --> otherwise viewport is sized larger and is empty in the right side (addTab button spread out over the main panel)
				d.width = getPreferredSize().width;
				return d;
			}
		};
		tabListViewPort.setView(tabListComponent);
		tabListViewPort.setOpaque(false);
		tabListViewPort.setBackground(null);
		addTabButton = new MiniButton(TabbedPaneUIProperties.getInstance().getAddTabIcon());
		addTabButton.setActionCommand(CMD_ADD_TAB);
		addTabButton.addActionListener(this);
		DnDUtil.setDropContainer(addTabButton, new DropContainer() {
			/** Timer for tab selection/activation. */
			Timer activateTimer = new Timer(500, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// fire the add tab action
					TabListPanel.this.actionPerformed(new ActionEvent(addTabButton, ActionEvent.ACTION_PERFORMED, CMD_ADD_TAB));
				}
			});
			{
				// One-shot timer, so a drag hovering in place adds exactly one tab rather than one
				// every 500 ms.
				activateTimer.setRepeats(false);
			}
			/** X coordinate of last drag. */
			int lastX = -1;
			/** Y coordinate of last drag. */
			int lastY = -1;

			@Override
			public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
				// The button is never a drop target; returning false refuses every drop, and
				// dragging over it only triggers the delayed add action.
				return false;
			}

			@Override
			public void handleDrag(int x, int y) {
				// Runs on every drag event over the add button; the timer restarts only when the
				// pointer moves to a new non-negative point, so the add action fires 500 ms after
				// the pointer last moved over the button.
				if (x >= 0 && y >= 0 && (x != lastX || y != lastY)) {
					// only new drag location with valid coordinates
					activateTimer.stop();
					activateTimer.start();
					lastX = x;
					lastY = y;
				} else if (x < 0 || y < 0) {
					// drag outside of container
					activateTimer.stop();
					lastX = -1;
					lastY = -1;
				}
			}

			@Override
			public JComponent getComponent() {
				return addTabButton;
			}

			@Override
			public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
				return null;
			}
		});

		tabListOuterComponent = Box.createHorizontalBox();
		tabListOuterComponent.add(tabListViewPort);
		tabListOuterComponent.add(new AddTabComponent(addTabButton));
		// Glue takes the leftover width, keeping the viewport and add button packed to the left.
		tabListOuterComponent.add(Box.createHorizontalGlue());
		add(tabListOuterComponent, BorderLayout.CENTER);

		// only used if space for tabs is not enough, visibility will get adjusted accordingly
		scrollLeftButton = new MiniButton(CSSwingUtilities.createLeftArrowIcon(TabbedPaneUIProperties.getInstance().getIconForeground()));
		scrollLeftButton.setActionCommand(CMD_SCROLL_LEFT);
		scrollLeftButton.addActionListener(this);
		add(scrollLeftButton, BorderLayout.WEST);
		// only used if space for tabs is not enough, visibility will get adjusted accordingly
		scrollRightButton = new MiniButton(CSSwingUtilities.createRightArrowIcon(TabbedPaneUIProperties.getInstance().getIconForeground()));
		scrollRightButton.setActionCommand(CMD_SCROLL_RIGHT);
		scrollRightButton.addActionListener(this);
		menuPopupButton = new MiniButton(CSSwingUtilities.createDownArrowIcon(TabbedPaneUIProperties.getInstance().getIconForeground()));
		menuPopupButton.setActionCommand(CMD_MENU);
		tabListListener = new DefaultTabListListener();
		menuPopupButton.addActionListener(tabListListener);
		// add space between tabs component and the menu button
		JPanel eastPanel = new TransparentPanel(new BorderLayout());
		eastPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		eastPanel.add(scrollRightButton, BorderLayout.EAST);
		eastPanel.add(menuPopupButton, BorderLayout.WEST);
		add(eastPanel, BorderLayout.EAST);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension size = getSize();
				// Resize events with an unchanged size are ignored; setup revalidates, and running
				// it again for the same size would only repeat the layout.
				if (size.equals(currentSize)) {
					return;
				} else {
					currentSize = size;
					setup();
				}
			}
		});

		// Backgrounds are set only for an opaque header, and setBackgroundColor changes nothing
		// outside dark mode.
		if (!tabbedPane.transparentHeader) {
			setBackgroundColor(this);
			setBackgroundColor(tabListComponent);
			// only used if space for tabs is not enough, visibility will be adjusted accordingly
			setBackgroundColor(scrollLeftButton);
			// menu button and scroll right button are in this panel
			setBackgroundColor(eastPanel);
			setBackgroundColor(menuPopupButton);
			// only used if space for tabs is not enough
			setBackgroundColor(scrollRightButton);
		}
		// Called last, after addTabButton exists, so the add button is shown only when the tabbed
		// pane has an add action.
		handleAddTabActionChanged();
	}

	public void addTabComponent(Component tabComponent, int index) {
		tabListComponent.add(tabComponent, index);
		setup();
	}

	public void removeTabComponent(int index) {
		tabListComponent.remove(index);
		// After a removal the tab list is validated and repainted at once so the freed space does
		// not show the old tab; setup then resizes the viewport.
		tabListComponent.validate();
		tabListComponent.repaint();
		setup();
	}

	public void removeAllTabComponents() {
		tabListComponent.removeAll();
		tabListComponent.validate();
		tabListComponent.repaint();
		setup();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Rectangle visibleRect = tabListComponent.getVisibleRect();
		String cmd = e.getActionCommand();
		if (CMD_SCROLL_RIGHT.equals(cmd)) {
			// scroll to make last visible tab the (non-visible) first tab
			int index = getTabIndexAt(visibleRect.x + visibleRect.width);
			// if no first tab is found then take the last one "ceteris paribus"
			if (index < 0 && tabListComponent.getComponentCount() > 0) {
				index = tabListComponent.getComponentCount() - 1;
			}
			if (index < 0) {
				return;
			}
			Rectangle componentBounds = tabListComponent.getComponent(index).getBounds();
			tabListComponent.scrollRectToVisible(componentBounds);
			tabListViewPort.repaint();
		} else if (CMD_SCROLL_LEFT.equals(cmd)) {
			// scroll to make the last hidden tab the first visible tab
			int index = getTabIndexAt(visibleRect.x - 1);
			// if no last hidden is found then take the first one "ceteris paribus"
			if (index < 0 && tabListComponent.getComponentCount() > 0) {
				index = 0;
			}
			if (index < 0) {
				return;
			}
			Rectangle componentBounds = tabListComponent.getComponent(index).getBounds();
			tabListComponent.scrollRectToVisible(componentBounds);
			tabListViewPort.repaint();
		} else if (CMD_ADD_TAB.equals(cmd)) {
			if (tabbedPane.getAddTabAction() != null) {
				tabbedPane.getAddTabAction().actionPerformed(e);
			}
		}
	}

	/**
	 * Find the <code>TabComponent</code> where {@link Component#getBounds()}.x <= x
	 * and {@link Component#getBounds()}.x + {@link Component#getBounds()}.width > x.
	 *
	 * @param x x coordinate (horizontal axis).
	 * @return Index of found tab component in the list. If nothing found returns -1.
	 */
	private int getTabIndexAt(int x) {
		for (int i = 0; i < tabListComponent.getComponentCount(); i++) {
			Rectangle r = tabListComponent.getComponent(i).getBounds();
			// The left edge is inclusive and the right edge exclusive, so neighbouring tabs never
			// both match; an x in a FlowLayout gap matches none.
			if (r.x <= x && x < (r.x + r.width)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Show/hide scroll buttons and size the viewport depending on the available width.
	 */
	private void setup() {
		// Width needed by all tabs minus this panel's left and right insets, compared against the
		// whole panel width to decide whether the scroll buttons are needed.
		Dimension d = tabListComponent.getMinimumSize();
		Insets insets = getInsets();
		d.width = d.width - insets.right - insets.left;
		if (d.width <= getWidth()) {
			scrollLeftButton.setVisible(false);
			scrollRightButton.setVisible(false);
			tabListViewPort.setSize(d);
		} else {
			scrollLeftButton.setVisible(true);
			scrollRightButton.setVisible(true);
			Dimension viewPortSize = new Dimension(d);
			// With scroll buttons shown, their widths are taken off the needed width; for example
			// 600 needed with two 16-pixel buttons gives a 568-pixel viewport.
			viewPortSize.width -= scrollLeftButton.getPreferredSize().width;
			viewPortSize.width -= scrollRightButton.getPreferredSize().width;
			tabListViewPort.setSize(viewPortSize);
		}
		// The viewport is revalidated first so the new size is in place before this panel lays out
		// and repaints.
		tabListViewPort.revalidate();
		validate();
		repaint();
	}

	/**
	 * Get currently active tab item component.
	 *
	 * @return Active tab item component or null if no active item found.
	 */
	public TabComponent getActiveTabComponent() {
		for (int i = 0; i < tabListComponent.getComponentCount(); i++) {
			Component c = tabListComponent.getComponent(i);
			if (c instanceof TabComponent && ((TabComponent) c).isCurrentTab()) {
				return (TabComponent) c;
			}
		}
		return null;
	}

	/**
	 * Handler implementation used in {@link DefaultTabListListener}. Adds menu items to a <code>JPopupMenu</code>.
	 * Each new section added with {@link #newSection()} is separated from the following section using a separator element.
	 */
	private static class PopupMenuItemHandler implements Handler<JMenuItem>{

		/** Popup menu where to add menu items. */
		private final JPopupMenu popupMenu;

		/** Set <code>true</code> for no separator to be present. */
		private boolean isBeginning = true;
		/** Set <code>true</code> if {@link #newSection()} was called. */
		private boolean isSectionBreak;

		public PopupMenuItemHandler(JPopupMenu popupMenu) {
			this.popupMenu = popupMenu;
		}

		@Override
		public void handle(JMenuItem object) {
			// A separator goes in only just before the first item of a new section, so an empty
			// section adds none and no separator ever ends the menu.
			if (isSectionBreak) {
				// separate sections with a line, i.e. separator
				popupMenu.addSeparator();
				isSectionBreak = false;
			}
			popupMenu.add(object);
			isBeginning = false;
		}

		/**
		 * Create a new section.
		 */
		public void newSection() {
			// A section started before any item adds no separator, so the menu never opens with a
			// separator line.
			if (!isBeginning) {
				isSectionBreak = true;
			}
		}
	}

	/**
	 * Default implementation of the tab listing listener. It will list all available tabs
	 * and allow for tab browsing.
	 */
	public class DefaultTabListListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			JPopupMenu popupMenu = new JPopupMenu();
			PopupMenuItemHandler menuItemHandler = new PopupMenuItemHandler(popupMenu);
			menuItemHandler.newSection();
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				final int index = i;
				TabItem tabItem = tabbedPane.getTabItem(i);
				// Captured when the menu is built; picking the already active tab does nothing
				// instead of showing it again.
				final boolean isActiveTab = tabbedPane.getActiveTabIndex() == i;
				JMenuItem menuItem = new JRadioButtonMenuItem(new AbstractAction(tabItem.getTitle()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (isActiveTab) {
							return;
						}
						tabbedPane.showTab(index);
					}
				});
				menuItem.setSelected(isActiveTab);
				menuItemHandler.handle(menuItem);
			}

			menuItemHandler.newSection();
			if (tabbedPane.getMenuItemGenerator() != null) {
				tabbedPane.getMenuItemGenerator().generate(menuItemHandler);
			}

			// generate menu items from current viewed tab
			menuItemHandler.newSection();
			TabComponent activeTabComponent = getActiveTabComponent();
			if (activeTabComponent != null) {
				TabItem tabItem = activeTabComponent.getTabItem();
				if (tabItem.menuItemGeneratorOpt != null) {
					tabItem.menuItemGeneratorOpt.generate(menuItemHandler);
				}
			}

			// isBeginning stays true only when no item was added, so an empty menu is never shown.
			if (!menuItemHandler.isBeginning) {
				// Opened directly below the menu button, aligned to its left edge.
				popupMenu.show(menuPopupButton, 0, menuPopupButton.getHeight());
			}
		}
	}

	/**
	 * Set background color for dark mode (will have no effect in other modes).
	 *
	 * @param c Component to set background color.
	 */
	private void setBackgroundColor(JComponent c) {
		if (Colors.isDarkLookAndFeel()) {
			c.setOpaque(true);
			c.setBackground(TabbedPaneUIProperties.getInstance().getBackground());
		}
	}

	/**
	 * Visibility (or other) changes of {@link #addTabButton} should be done here.
	 */
	public void handleAddTabActionChanged() {
		addTabButton.setVisible(tabbedPane.getAddTabAction() != null);
	}


	/**
	 * Get where all tab components are displayed (usually {@link JViewport}).
	 *
	 * @return A <code>JViewport</code> component.
	 */
	public JComponent getTabListViewportComponent() {
		return tabListViewPort;
	}

	@Override
	protected void paintChildren(Graphics g) {
		// The bottom border line is drawn only outside dark mode, and before the children, so
		// children painted over it cover it.
		if (!Colors.isDarkLookAndFeel()) {
			Color sc = g.getColor();
			g.setColor(Colors.getTabComponentBorderColor());
			g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
			g.setColor(sc);
		}
		super.paintChildren(g);
	}

	/**
	 * Get the component that displays the menu to select tabs.
	 *
	 * @return A component used to display the menu to select tabs.
	 */
	public JComponent getTabListMenuComponent() {
		return menuPopupButton;
	}
}
