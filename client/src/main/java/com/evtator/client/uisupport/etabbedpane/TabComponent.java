/*
 * Draws one tab header: a label with the title and icon, plus a close button when the item is
 * closeable by the user. The whole header sits over the active or inactive background painter.
 * Title, icon and tooltip come first from client properties on the tab's component, and a property
 * listener updates the label when those properties change. A mouse release, or a pointer resting
 * for half a second during a drag, shows the tab. Both actions and the close button find the tab's
 * index by its component at the moment they run.
 */
package com.evtator.client.uisupport.etabbedpane;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.MiniButton;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.uisupport.dnd.DropContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * The custom component passed into the tabbed pane when using more
 * complex tabs (an icon and a close button).
 */
@SuppressWarnings("serial")
public class TabComponent extends JComponent implements MouseListener, DropContainer {
	private final TabbedPane tabbedPane;
	private TabItem tabItem;
	private boolean isCurrentTab;
	private JLabel label;
	/**
	 * This one-shot timer shows the tab after a drag has hovered over it for 500 ms.
	 */
	private final Timer dragOverTimer;

	public TabComponent(final TabbedPane tabbedPane, final TabItem tabItem) {
		super();
		setLayout(new BorderLayout());
		this.tabbedPane = tabbedPane;
		this.tabItem = tabItem;
		label = new JLabel(tabItem.getTitle(), getTabIcon(), SwingConstants.LEFT);
		label.setBorder(BorderFactory.createEmptyBorder(4, 5, 3, 3));
		label.setFont(TabbedPaneUIProperties.getInstance().getInactiveTabFont());
		label.setForeground(TabbedPaneUIProperties.getInstance().getForeground());
		add(label, BorderLayout.CENTER);
		if (tabItem.closeableByUser) {
			Box closeButtonPanel = Box.createVerticalBox();
			MiniButton closeButton = new MiniButton(TabbedPaneUIProperties.getInstance().getTabCloseIcon());
			add(closeButtonPanel, BorderLayout.EAST);
			closeButtonPanel.add(Box.createVerticalGlue());
			closeButtonPanel.add(closeButton);
			closeButtonPanel.add(Box.createVerticalGlue());
			closeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The index is looked up when the button is clicked rather than stored, so the
					// request uses the tab's position at that moment.
					tabbedPane.requestCloseTab(tabbedPane.getIndexOfTabComponent(tabItem.component));
				}
				});
		}
		this.setOpaque(false);
		// This calls the unguarded setter because isCurrentTab already defaults to false, so
		// setIsCurrentTab would return without doing anything.
		setIsCurrentTab2(false);
		addMouseListener(this);
		setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
		setToolTipText(getTabTooltip());
		if (tabItem.component instanceof JComponent) {
			JComponent jc = (JComponent) tabItem.component;
			jc.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Only these three property names are handled. Each one rereads its value
					// through the same getter used at construction, so the property still takes
					// priority over the item's own value.
					if ("tab-title-client-property".equals(evt.getPropertyName())) {
						label.setText(tabItem.getTitle());
					} else if ("tab-icon-client-property".equals(evt.getPropertyName())) {
						label.setIcon(getTabIcon());
					} else if ("tab-tooltip-client-property".equals(evt.getPropertyName())) {
						setToolTipText(getTabTooltip());
					}
				}
			});
		}
		dragOverTimer = new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tabbedPane.showTab(tabbedPane.getIndexOfTabComponent(tabItem.component));
			}
		});
		dragOverTimer.setRepeats(false);
	}

	public TabItem getTabItem() {
		return tabItem;
	}

	public boolean isCurrentTab() {
		return isCurrentTab;
	}

	/**
	 * The early return skips the font change and repaint when the state is unchanged.
	 */
	public void setIsCurrentTab(boolean isCurrentTab) {
		if (isCurrentTab == this.isCurrentTab) {
			return;
		}
		setIsCurrentTab2(isCurrentTab);
	}
	
	private void setIsCurrentTab2(boolean isCurrentTab) {
		this.isCurrentTab = isCurrentTab;
		if (isCurrentTab) {
			label.setFont(TabbedPaneUIProperties.getInstance().getActiveTabFont());
		} else {
			label.setFont(TabbedPaneUIProperties.getInstance().getInactiveTabFont());
		}
		repaint();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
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
		tabbedPane.showTab(tabbedPane.getIndexOfTabComponent(tabItem.component));
	}

	@Override
	public void paint(Graphics g) {
		// The current tab uses the active painter only. An inactive tab also gets a bottom border
		// line, except in the dark look and feel.
		if (isCurrentTab) {
			TabbedPaneUIProperties.getInstance().getActiveTabBackgroundPainter().paint((Graphics2D)g, 0, 0, getWidth(), getHeight());
		} else {
		   TabbedPaneUIProperties.getInstance().getInactiveTabBackgroundPainter().paint((Graphics2D)g, 0, 0, getWidth(), getHeight());
			if (!Colors.isDarkLookAndFeel()) {
				Color sc = g.getColor();
				g.setColor(Colors.getTabComponentBorderColor());
				g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1 );
				g.setColor(sc);
			}
		}
		// The label and close button are painted after the background so that they appear on top
		// of it.
		super.paint(g);
	}
	
	/**
	 * A non-null icon client property takes priority; otherwise the icon given to the TabItem is
	 * used.
	 */
	private Icon getTabIcon() {
		if (tabItem.component instanceof JComponent) {
			JComponent jc = (JComponent) tabItem.component;
			Icon icon = AppletUtil.getClientProperty(jc, "tab-icon-client-property", Icon.class);
			if (icon != null) {
				return icon;
			} 
		}
		return tabItem.icon;
	}
	
	/**
	 * There is no fallback here: with no property, or with a non-JComponent, this returns null and
	 * the tab has no tooltip.
	 */
	private String getTabTooltip() {
		if (tabItem.component instanceof JComponent) {
			JComponent jc = (JComponent)tabItem.component;
			return AppletUtil.getClientProperty(jc, "tab-tooltip-client-property", String.class);
		}
		return null;
	}

	public void scrollToVisible() {
		scrollRectToVisible(getBounds());
	}

	//
	//	DropContainer
	//

	@Override
	public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
		return null;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	/**
	 * A value of -1 means no earlier drag location has been recorded.
	 */
	private int lastDragX = -1;
	private int lastDragY = -1;
	
	@Override
	public void handleDrag(int x, int y) {
		// The comparison must run before the stored location is overwritten.
		boolean isLastDragLoc = isLastDragLoc(x, y);
		lastDragX = x;
		lastDragY = y;
		if (isLastDragLoc) {
			return;
		}
		// Any real move restarts the delay, so the tab only opens once the pointer rests. A
		// negative coordinate stops the timer without restarting it.
		dragOverTimer.stop();
		// dragging over an inactive tab shows it after a short delay
		if (!isCurrentTab && x >= 0 && y >= 0) {
			dragOverTimer.start();
		}
	}
	
	private boolean isLastDragLoc(int x, int y) {
		int threshold = 3;
		if (x >= 0 && y >= 0) {
			// Moves of less than 3 px on both axes count as the same spot. For example, (10,10)
			// then (11,12) keeps the timer running, while (10,10) then (14,10) restarts it.
			return lastDragX >= 0 && Math.abs(x - lastDragX) < threshold && lastDragY >= 0 && Math.abs(y - lastDragY) < threshold;
		} else {
			// A negative location counts as repeated only when the stored values are exactly -1.
			return lastDragX == -1 && lastDragY == -1;
		}
	}

	@Override
	public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
		// Drops are always refused; this tab only reacts to hovering.
		return false;
	}
}
