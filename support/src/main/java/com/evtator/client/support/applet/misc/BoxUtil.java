package com.evtator.client.support.applet.misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Utility methods for working with {@link Box#createVerticalBox()} and {@link Box#createHorizontalBox()}.
 */
public class BoxUtil {
	
	public static JComponent createHBox() {
		// Transparent panel instead of Box so the row does not paint its own background.
		TransparentPanel panel = new TransparentPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		return panel;
	}
    /**
     * Adds a component to a VBox (works for both horizontal and vertical boxes)
     * @param vbox A VBox, must be created via either {@link Box#createVerticalBox()} or {@link Box#createHorizontalBox()}.
     * @param component a single component
     */
    public static void addToVBox(Container vbox, Component component) {
		vbox.add(component);
	}

    /**
     * Adds a component to a VBox (works for both horizontal and vertical boxes)
     * @param vbox A VBox, must be created via either {@link Box#createVerticalBox()} or {@link Box#createHorizontalBox()}.
     * @param align Either {@link SwingConstants#LEFT}, {@link SwingConstants#CENTER}, or {@link SwingConstants#RIGHT}
     * @param component The component to be added
     */
    public static void addToVBox(Container vbox, Component component, int align) {
		// Glue takes the leftover width: glue after the component pushes it left, glue on both
		// sides centers it, glue before pushes it right.
		if (align == SwingConstants.LEFT) {
			Box hbox = Box.createHorizontalBox();
			hbox.add(component);
			hbox.add(Box.createHorizontalGlue());
			vbox.add(hbox);
		}
		else if (align == SwingConstants.CENTER) {
			Box hbox = Box.createHorizontalBox();
			hbox.add(Box.createHorizontalGlue());
			hbox.add(component);
			hbox.add(Box.createHorizontalGlue());
			vbox.add(hbox);
		}
		else if (align == SwingConstants.RIGHT) {
			Box hbox = Box.createHorizontalBox();
			hbox.add(Box.createHorizontalGlue());
			hbox.add(component);
			vbox.add(hbox);
		}
		else {
			throw new IllegalArgumentException("Illegal value for align, must be one of SwingConnstants.{LEFT, CENTER, RIGHT}");
		}
	}

    /**
     * Creates a horizontal line with the given color and hight, expanding to full width.
     * @param height pixel height
     * @param color the color
     * @return a horizontal line that expands to full width
     */
    public static JComponent createHLine(int height, Color color) {
		return createHLine(height, color, height);
	}

    /**
     * Creates a horizontal line with the given color, hight and total height (e.g. when the line should 
     * be drawn in a transparent area rather than touching the next panel/whatever in the VBox).
     * @param height pixel height
     * @param color the color
     * @param totalHeight If larger than <code>height</code>, the pixels above and below the line within
     * <code>totalHeight</code> will not be drawn.
     * @return a horizontal line that expands to full width
     */
    public static JComponent createHLine(int height, Color color, int totalHeight) {
		Box hbox = Box.createHorizontalBox();
		hbox.setOpaque(true);
		hbox.setBackground(color);
		// The zero-width rigid area fixes the line's height; the glue lets it stretch to the full
		// width.
		hbox.add(Box.createRigidArea(new Dimension(0, height)));
		hbox.add(Box.createHorizontalGlue());
		// For example height 1 and totalHeight 5: the colored strip keeps its own height and a 5
		// pixel strut pads the row.
		if (totalHeight > height) {
			// Named vbox but built as a horizontal box, holding the strut beside the line.
			Box vbox = Box.createHorizontalBox();
			vbox.add(Box.createRigidArea(new Dimension(0, totalHeight)));
			vbox.add(hbox);
			return vbox;
		}
		else {
			return hbox;
		}
	}

    /**
     * Works like {@link BoxLayout#X_AXIS} layout, but allows a component to be centered at its minimum size -- this
     * is needed for panels to be able to fit "the area between two fixed elements".
     * The idea is to set "fixed" components to min size (etc.) and let {@link BoxLayout#X_AXIS} do its job, and use
     * {@link BorderLayout#CENTER} for a panel to be positioned "in the middle" at reduced size.
     * @param hbox An hbox in the sense of {@link #createHBox()} or {@link Box#createHorizontalBox()}.
     * @param component A component
     * @param centerPos Whether the component is to be placed in the center position
     */
    public static void addToHBox(Container hbox, JComponent component, boolean centerPos) {
		JComponent c;
		if (centerPos) {
			// BorderLayout stretches the sole child to fill the panel, so the wrapped component
			// takes the space left by its fixed neighbours.
			JPanel p = new JPanel(new BorderLayout(0, 0));
			p.add(component);
			c = p;
		}
		else {
			c = component;
		}
		hbox.add(c);
	}
    
	/* ---------------------------------------------------------------------------------------------------- */

    public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame f = new JFrame("Box Test");
				Container vbox = Box.createVerticalBox();
				f.getContentPane().add(vbox);
				addToVBox(vbox, new TestComponent());
				addToVBox(vbox, new TestComponent(), SwingConstants.LEFT);
				addToVBox(vbox, new TestComponent(), SwingConstants.CENTER);
				addToVBox(vbox, new TestComponent(), SwingConstants.RIGHT);
				
				Box h = Box.createHorizontalBox();
				BoxUtil.addToHBox(h, new JLabel("Fixed Fixed"), false);
				BoxUtil.addToHBox(h, new JLabel("Center Center Center Center"), true);
				BoxUtil.addToHBox(h, new JLabel("Fixed Fixed"), false);
				addToVBox(vbox, h);
				
				f.pack();
				f.setVisible(true);
				f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			}
		});
   	}

    private static class TestComponent extends Component {

		public TestComponent() {
			super();
		}
    	
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(100, 16);
		}

    	@Override
		public Dimension getMinimumSize() {
			return new Dimension(5, 16);
		}
    	
    	@Override
		public Dimension getMaximumSize() {
			// The maximum width is unbounded so BoxLayout can stretch the test bar; the height
			// stays at 16.
			return new Dimension(Short.MAX_VALUE, 16);
		}
     	
    	@Override
		public void paint(Graphics g) {
			g.setColor(Color.BLUE);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
    }
}
