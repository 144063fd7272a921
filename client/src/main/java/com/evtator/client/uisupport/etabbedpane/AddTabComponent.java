/*
 * Wraps the add-tab button so that it looks like an inactive tab. paint draws the shared
 * inactive-tab background, adds a bottom border line outside the dark look and feel, and then lets
 * the transparent button draw on top. Preferred and maximum widths are both pinned to the minimum
 * width.
 */
package com.evtator.client.uisupport.etabbedpane;

import com.evtator.client.support.applet.misc.Colors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * The custom component for the add-tab button.
 *
 * <p>This component looks like the other tabs in the tabbed pane.</p>
 */
public class AddTabComponent extends JComponent {

   public AddTabComponent(JButton addTabButton) {
      setLayout(new BorderLayout());
      add(addTabButton, BorderLayout.CENTER);
      // The button is made fully transparent so the tab background painted by this component shows
      // through it.
      addTabButton.setOpaque(false);
      addTabButton.setBorderPainted(false);
      addTabButton.setContentAreaFilled(false);
   }

   @Override
   public void paint(Graphics g) {
      TabbedPaneUIProperties.getInstance().getInactiveTabBackgroundPainter().paint((Graphics2D)g, 0, 0, getWidth(), getHeight());
      if (!Colors.isDarkLookAndFeel()) {
         Color sc = g.getColor();
         g.setColor(Colors.getTabComponentBorderColor());
         g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
         g.setColor(sc);
      }
      // Children are painted last so that the button lies over the background and the border line.
      super.paint(g);
   }

   @Override
   public Dimension getPreferredSize() {
      Dimension preferredSize = super.getPreferredSize();
      // Pinning the width to the minimum keeps layouts from stretching the button into a wide tab.
      preferredSize.width = getMinimumSize().width;
      return preferredSize;
   }

   @Override
   public Dimension getMaximumSize() {
      Dimension maximumSize = super.getMaximumSize();
      maximumSize.width = getMinimumSize().width;
      return maximumSize;
   }
}
