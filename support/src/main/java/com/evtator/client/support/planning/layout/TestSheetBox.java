/*
 * Checks the sizes of a nested box tree: ShadowBox(BackgroundBox(HBox of icon, text, icon, icon)).
 * It prints the preferred sizes and whether each child has a fixed width, then lays the tree out
 * at a width far below what the icons need and prints the resulting sizes. Measuring uses an
 * offscreen 100 by 100 image, and the work runs on the Swing event thread.
 */
package com.evtator.client.support.planning.layout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Ueberpruefung von Darstellung und Breite
 * Test zur Bestimmung der minimalen Sheet-Box Hoehe 
 * 
 * ShadowBox(BGBox(HBox(IconBox+TextBox+IconBox+IconBox))) 
 *
 */
public class TestSheetBox {
    
    public static void main(String[] args) {
        final BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = bi.createGraphics();
        
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        final IconBox iconBox0 = new IconBox(new DummyIcon());
                        final TextBox textBox1 = new TextBox("Name von Box", new Font("Dialog", Font.PLAIN, 12), Color.BLACK);
                        final IconBox iconBox1 = new IconBox(new DummyIcon());
                        final IconBox iconBox2 = new IconBox(new DummyIcon());
                        final HBox hBox = new HBox(Arrays.asList(new AbstractBox[]{ iconBox0, textBox1, iconBox1, iconBox2 }));
                        final BackgroundBox backgroundBox = new BackgroundBox(hBox, Color.blue, false, false);
                        final ShadowBox shadowBox = new ShadowBox(backgroundBox, ShadowBox.Mode.TOP_BOTTOM);
                        // Both wrappers pass size queries straight down, so this reports the
                        // HBox's values: a preferred width of 45 plus the text width, and a
                        // preferred height equal to the larger of 15 and the text's line height.
                        System.out.println("HBox: " + "getPreferredHeight(): " + shadowBox.getPreferredHeight(g) + "/ getPreferredWidth() " + shadowBox.getPreferredWidth(g));
                        for (Box box : hBox.getComponents()) {
                            // Only the TextBox reports a width that is not fixed, so it is printed
                            // as Text and the three icons as Icon.
                            if (box.hasFixedWidth()) {
                                System.out.println("Icon: " + "getPreferredHeight(): " + box.getPreferredHeight(g) + "/ getPreferredWidth() " + box.getPreferredWidth(g));
                            } else {
                                System.out.println("Text: " + "getPreferredHeight(): " + box.getPreferredHeight(g) + "/ getPreferredWidth() " + box.getPreferredWidth(g));
                            }
                        }
                        
                        System.out.println(this.getClass().getSimpleName() + ": test -1");
                        // With text width W, the totals are min 45 and preferred and max 45 + W,
                        // so alpha = (15 - 45 - W) / W. Each icon keeps 15, and the text box gets
                        // W + alpha * W, which rounds to -30.
                        shadowBox.layout(g, 0, 0, 15, 100);
                        
                        System.out.println("HBox: " + "hasFixedWidth: " + hBox.hasFixedWidth());
                        System.out.println("shadowBox: " + "box.getHeight(): " + shadowBox.getHeight() + "/ box.getWidth() " + shadowBox.getWidth());
                        for (Box box : hBox.getComponents()) {
                            if (box.hasFixedWidth()) {
                                System.out.println("Icon: " + "box.getHeight(): " + box.getHeight() + "/ box.getWidth() " + box.getWidth());
                            } else {
                                System.out.println("Text: " + "box.getHeight(): " + box.getHeight() + "/ box.getWidth() " + box.getWidth());
                            }
                        }
                    }
                });
    }

    /**
     * Has a fixed 15 by 15 size and paints nothing, so only its size enters the layout.
     */
    static class DummyIcon implements Icon {
        @Override
        public int getIconHeight() {
            return 15;
        }
        
        @Override
        public int getIconWidth() {
            return 15;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }
        
    }
}
