/*
 * Stacks a small toggle button, optionally followed by a caption, above a content panel that
 * callers fill through getContainerPane. Clicking the button flips the expanded flag, shows or
 * hides the content panel, and swaps the button between the look and feel's tree expanded and
 * collapsed icons. The constructor's initial state sets both the content panel's visibility and
 * the button's first icon.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.AppEnvironment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A container pane, that provides an expand button to hide or show it's container pane.
 */
public class ExpandContainer extends JPanel {

  protected JButton expandButton;
  protected JPanel containerPane;
  protected boolean expanded;

  public ExpandContainer(String caption, boolean expanded) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    // This must be assigned before createExpandButton runs, because that method reads it to pick
    // the initial icon.
    this.expanded = expanded;
    
    expandButton = createExpandButton();
    expandButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        toggleExpanded();
      }
    });

    // With a non-empty caption, the button and label share a horizontal box, and on Windows a
    // 5-pixel strut separates them. A null or empty caption adds the bare button.
    if (caption != null && caption.length() > 0) {
      Box buttonPanel = new Box(BoxLayout.X_AXIS);
      buttonPanel.add(expandButton);
      if (AppEnvironment.isWindows()) {
        buttonPanel.add(Box.createHorizontalStrut(5));
      }
      buttonPanel.add(new JLabel(caption));
      // Left alignment on every row keeps the vertical BoxLayout from placing the rows at
      // different horizontal offsets.
      buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
      add(buttonPanel);
    }
    else {
      add(expandButton);
      expandButton.setAlignmentX(Component.LEFT_ALIGNMENT);
    }
    // add container pane
    containerPane = new JPanel(new BorderLayout());
    containerPane.setAlignmentX(Component.LEFT_ALIGNMENT);
    containerPane.setVisible(expanded);
    add(containerPane);
   
  }

  /**
   * get container pane
   *
   */
  public JPanel getContainerPane() {
    return containerPane;
  }

  /**
   * Toggle expand state of container.
   */
  protected void toggleExpanded() {
    expanded = !expanded;
    containerPane.setVisible(expanded);
    
    if (expanded) {
      expandButton.setIcon(UIManager.getIcon("Tree.expandedIcon"));
    } else {
      expandButton.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
    }
    
    // Revalidation makes the layout recompute space after the content panel's visibility changed.
    revalidate();
    repaint();
  }

  /**
   * create an expand button
   *
   * @return expand button
   */
  private JButton createExpandButton() {

    JButton expandButton = new JButton() {
      @Override
      public void paint(Graphics g) {
        // Only the icon is drawn, centered, with no border, background or text. For example, a
        // 16x16 icon on a 40x20 button is painted at (12, 2).
        Icon icon = getIcon();
        if (icon != null) {
          int x = getWidth() / 2 - icon.getIconWidth() / 2;
          int y = getHeight() / 2 - icon.getIconHeight() / 2;
          icon.paintIcon(this, g, x, y);
        }
      }
    };

    Icon icon = UIManager.getIcon("Tree.collapsedIcon");
    expandButton.setIcon(expanded ? UIManager.getIcon("Tree.expandedIcon") : icon);
    expandButton.setText("");

    // calculate minimum, maxium and preferred size
    Dimension size1 = new Dimension(icon.getIconWidth(), icon.getIconHeight());

    Icon icon2 = UIManager.getIcon("Tree.expandedIcon");
    Dimension size2 = new Dimension(icon2.getIconWidth(), icon2.getIconHeight());
    // The button takes the larger width and height of the two icons, so it keeps the same size
    // when the icon is swapped.
    Dimension size = new Dimension(Math.max(size1.width, size2.width), Math.max(size1.height, size2.height));

    expandButton.setMinimumSize(size);
    expandButton.setMaximumSize(size);
    expandButton.setPreferredSize(size);

    expandButton.setBorderPainted(false);
    expandButton.setContentAreaFilled(false);
    expandButton.setFocusable(false);

    return expandButton;
  }

}
