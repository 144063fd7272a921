/*
 * Keeps a borderless, non-focusable dialog against the right edge of its owner frame's content
 * pane; its right border can be dragged to change its width. attachToOwner recomputes the bounds
 * whenever the owner moves, resizes, shows or hides, and the panel comes to the front when the
 * owner gains focus. A mouse listener on the whole toolkit sets the resize cursor and changes the
 * width while dragging.
 */
package com.evtator.client.uisupport.util;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class SidePanel extends JDialog {
	public final static int BORDER_WIDTH = 4;
	private JFrame owner;
	
	public SidePanel(JFrame owner) {
		super(owner, false);
		this.owner = owner;
		
		setUndecorated(true);
		// The panel never takes keyboard focus away from the owner.
		setFocusableWindowState(false);

		((JComponent) this.getContentPane()).setBorder(BORDER);
		setSize(200, 100);
		setVisible(true);
		this.setBackground(Color.WHITE);
		attachToOwner();		
		
		owner.addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				attachToOwner();
			}
		    public void componentResized(ComponentEvent e) {
				attachToOwner();
			}
			public void componentShown(ComponentEvent e) {
				attachToOwner();
				SidePanel.this.setVisible(true);
			}
		    public void componentHidden(ComponentEvent e) {
				attachToOwner();
				SidePanel.this.setVisible(false);
			}
		});
		
		owner.addWindowFocusListener(new WindowFocusListener() {
			public void windowGainedFocus(WindowEvent e) {
				SidePanel.this.toFront();
			}

			public void windowLostFocus(WindowEvent e) {
			}
		});

		getToolkit().addAWTEventListener(new AWTEventListenerImpl(), 
			AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	/**
	 * The content pane's location is moved to the pane's right edge and converted to screen
	 * coordinates. heightDiff is the gap between that point and the frame top, and it is trimmed
	 * from both the top and the bottom. Example: frame y 100, height 600, converted y 122 gives
	 * heightDiff 22 and height 556. The width is kept.
	 */
	private void attachToOwner() {
		Component rootPane = owner.getContentPane();
		Point p = rootPane.getLocation();
		p.x = rootPane.getSize().width;
		SwingUtilities.convertPointToScreen(p, rootPane);
		int heightDiff = p.y - owner.getY();
		SidePanel.this.setBounds(p.x, p.y, SidePanel.this.getWidth(), owner.getHeight() - 2 * heightDiff);
	}
	
	private static final Border BORDER = new BorderImpl(); 
	/**
	 * Left inset is 0; paintBorder fills light gray strips BORDER_WIDTH wide along the top, right
	 * and bottom edges.
	 */
	private static class BorderImpl implements Border {
		private final Insets insets = new Insets(BORDER_WIDTH, 0, BORDER_WIDTH, BORDER_WIDTH);
		public Insets getBorderInsets(Component c) {
			return insets;
		}
		public boolean isBorderOpaque() {
			return false;
		}
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Color origColor = g.getColor();
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(x, y, width, BORDER_WIDTH);
			g.fillRect(x + width - BORDER_WIDTH, y, BORDER_WIDTH, height);
			g.fillRect(x, y + height - BORDER_WIDTH, width, BORDER_WIDTH);
			g.setColor(origColor);
		}
	}
	
	/**
	 * Sees mouse events from every component. Each point is converted into this dialog's
	 * coordinates, and the rightmost BORDER_WIDTH pixels serve as the resize handle.
	 */
	private class AWTEventListenerImpl implements AWTEventListener {
		Point startDragLoc = null;
		int startDragWidth;
		public void eventDispatched(AWTEvent event) {
			if (!(event instanceof MouseEvent)) return;
			MouseEvent me = (MouseEvent) event;
			Point p = me.getPoint();
			p = SwingUtilities.convertPoint(me.getComponent(), p, SidePanel.this);
			boolean inside = p.x >= 0 && p.x < SidePanel.this.getWidth() && p.y >= 0 && p.y < SidePanel.this.getHeight();
			if (me.getID() == MouseEvent.MOUSE_MOVED && inside) {
				// mouse over the right border?
				Cursor cursor;
				if (p.x >= SidePanel.this.getWidth() - BORDER_WIDTH) {
					cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
				} else {
					cursor = null;
				}
				getContentPane().setCursor(cursor);
				owner.setCursor(cursor);
			} else if (me.getID() == MouseEvent.MOUSE_PRESSED && inside) {
				if (p.x >= SidePanel.this.getWidth() - BORDER_WIDTH) {
					// start dragging
					startDragLoc = p;
					startDragWidth = SidePanel.this.getWidth();
				}
			} else if (me.getID() == MouseEvent.MOUSE_DRAGGED) {
				if (startDragLoc != null) {
					int deltaW = p.x - startDragLoc.x;
					// Width follows the offset from where the press began; it never drops below
					// the border width, so the resize handle stays grabbable.
					SidePanel.this.setSize(Math.max(BORDER_WIDTH, startDragWidth + deltaW), SidePanel.this.getHeight());
				}
			} else if (me.getID() == MouseEvent.MOUSE_RELEASED) {
				// A release anywhere ends the drag and resets the cursor on both windows.
				startDragLoc = null;
				getContentPane().setCursor(null);
				owner.setCursor(null);
			}
		}
	}
}
