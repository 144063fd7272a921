/*
 * Shows a button that acts as a drop-down: clicking it toggles a popup of radio menu items, one
 * per item, and choosing one selects that item, updates the button text and notifies change
 * listeners. The item array is fixed at construction; init builds the popup once, and setup
 * re-renders the button text, tooltip and radio checks from selectedItem after every change. A
 * Renderer turns items into labels, and a prototype value can cap the reported preferred and
 * maximum width. Items are matched by identity, not by equals.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimpleComboBox extends JButton {

	/**
	 * Rough pixel height per menu item; init multiplies the current item count by this and
	 * compares the result with the screen height to decide when to start a submenu.
	 */
	private static int ESTIMATEDSIZEOFITEMINPIXELPLUSSAFTYMARGIN = 30;

	public interface Renderer {
		String render(Object object);
	}

	/**
	 * Default label is toString, or an empty string for null, which is what setup shows when
	 * nothing is selected.
	 */
	private Renderer renderer = new Renderer() {
		@Override
		public String render(Object object) {
			return (object != null) ? object.toString() : "";
		}
	};

	private Object[] items;
	private JPopupMenu popupMenu;
	private JMenuItem[] menuItems;
	private Object selectedItem;
	/**
	 * Width cap applied by getPreferredSize and getMaximumSize; in effect there is no cap until
	 * setPrototypeDisplayValue measures a text.
	 */
	private int maxWidth = Short.MAX_VALUE;

	private List<ChangeListener> changeListeners = MiscUtil.newArrayList();

	/**
	 * The first item starts selected, or null for an empty array; init must run before setup
	 * because setup writes to menuItems.
	 */
	public SimpleComboBox(Object[] items) {
		this.items = items;
		selectedItem = (items.length > 0) ? items[0] : null;
		init();
		setup();
	}

	public void setEditable(boolean editable) {
	}

	/**
	 * The width is measured once with the current font, so a later setFont does not change the
	 * cap.
	 */
	public void setPrototypeDisplayValue(String prototypeDisplayValue) {
		FontRenderContext frc = new FontRenderContext(null, true, false);
		maxWidth = (int)Math.round(getFont().getStringBounds(prototypeDisplayValue, frc).getWidth());
		setup();
	}

	/**
	 * Only the menu labels are re-rendered here; the button text follows at the next setup, which
	 * runs on a selection or prototype change.
	 */
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
		for (int i = 0; i < items.length; i++) {
			menuItems[i].setText(renderer.render(items[i]));
		}
	}

	/**
	 * Reselecting the current item, or passing an object not in items, does nothing and fires no
	 * event; null clears the selection and does fire.
	 */
	public void setSelectedItem(Object item) {
		if (item == selectedItem) {
			return;
		}
		if (item == null) {
			selectedItem = null;
			setup();
			fireSelectedItemChanged();
			return;
		}
		for (Object o: items) {
			if (item == o) {
				selectedItem = item;
				setup();
				fireSelectedItemChanged();
				return;
			}
		}

	}

	public Object getSelectedItem() {
		return selectedItem;
	}

	public int getItemCount() {
		return items.length;
	}

	public Object getItemAt(int i) {
		return items[i];
	}

	private void init() {
		setIcon(CSSwingUtilities.createDownArrowIcon(Colors.getForeground()));
		setHorizontalTextPosition(SwingConstants.LEFT);
		if (AppEnvironment.isSynthetica()) {
			setMargin(new Insets(0, 0, 0, 0));
		}
		putClientProperty("Quaqua.Button.style", "bevel");

		popupMenu = new JPopupMenu();
		popupMenu.setFont(getFont());
		menuItems = new JMenuItem[items.length];
		// Tracks where the next item goes, starting with the popup itself and later switching to
		// nested submenus.
		JMenuHolder currentPopupMenu = new JMenuHolder() {
			@Override
			public JMenuItem add(JMenuItem menuItem) {
				return popupMenu.add(menuItem);
			}

			@Override
			public int getComponetsCount() {
				return popupMenu.getComponentCount();
			}
		};
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i] = new JRadioButtonMenuItem(renderer.render(items[i]));
			menuItems[i].setFont(getFont());
			final int ii = i;
			menuItems[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setSelectedItem(items[ii]);
				}
			});
			// With a 900-pixel-high screen, 31 items give 930 > 900, so at the 32nd item a '---->'
			// submenu is added and that item goes into it; each submenu counts only its own items
			// and chains another submenu once it fills as well.
			if (currentPopupMenu.getComponetsCount() * ESTIMATEDSIZEOFITEMINPIXELPLUSSAFTYMARGIN > Toolkit.getDefaultToolkit()
				.getScreenSize().getHeight()) {
				final JMenu jm = new JMenu();
				jm.setText("---->");
				jm.setFont(getFont());
				currentPopupMenu.add(jm);
				currentPopupMenu = new JMenuHolder() {
					int itemCount = 0;

					@Override
					public JMenuItem add(JMenuItem menuItem) {
						itemCount++;
						return jm.add(menuItem);
					}

					@Override
					public int getComponetsCount() {
						return itemCount;
					}

				};
			}
			currentPopupMenu.add(menuItems[i]);
		}

		// Clicking the button toggles the popup, placing it just below the button's lower-left
		// corner.
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (popupMenu.isVisible()) {
					popupMenu.setVisible(false);
				} else {
					popupMenu.show(SimpleComboBox.this, 0, getHeight());
				}
			}
		});
	}

	private void setup() {
		String s = renderer.render(selectedItem);
		setText(s);
		// The unclamped preferred width is compared with the clamped maximum, so the full text
		// appears as a tooltip only when it would be cut off.
		if (super.getPreferredSize().width > getMaximumSize().width) {
			setToolTipText(s);
		} else {
			setToolTipText(null);
		}
		for (int i = 0; i < items.length; i++) {
			// Radio items whose object is identical to the selection are checked, and all others
			// are cleared; with null none is checked.
			menuItems[i].setSelected(items[i] == selectedItem);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.width = Math.min(maxWidth, d.width);
		return d;
	}

	@Override
	public Dimension getMaximumSize() {
		Dimension d = super.getMaximumSize();
		d.width = Math.min(maxWidth, d.width);
		return d;
	}

	/**
	 * popupMenu is null until init runs, so font changes made before then reach only the button.
	 */
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (popupMenu != null) {
			popupMenu.setFont(font);
			for (JMenuItem mi: menuItems) {
				mi.setFont(font);
			}
		}
	}

	public void addSelectedItemChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	public void removeSelectedItemChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	/**
	 * Each listener receives its own ChangeEvent whose source is this combo box.
	 */
	private void fireSelectedItemChanged() {
		for (ChangeListener l: changeListeners) {
			l.stateChanged(new ChangeEvent(this));
		}
	}

	private interface JMenuHolder {
		JMenuItem add(JMenuItem menuItem);

		int getComponetsCount();
	}

}
