/*
 * Panel beside an ETextPane that paints, in order: the pane's background, a tint on every
 * paragraph touched by the selection while the pane has focus, its child components, and a
 * vertical separator near its right edge. It repaints on every caret change so the tint follows
 * the selection. It reports the text pane's height as its preferred, minimum and maximum height so
 * it stays as tall as the text.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

public class Gutter extends JPanel {

   private static final Logger logger = MiscUtil.getLogger();

   private final ETextPane textPane;
   private final Color highlightBgColor;

   public Gutter(final ETextPane textPane) {
	  setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	  setOpaque(false);
	  setBackground(null);
	  // The 5-pixel right inset leaves room for the 2-pixel separator drawn at width-4.
	  setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
	  this.textPane = textPane;
	  highlightBgColor = Colors.isDarkLookAndFeel() ? new Color(32, 64, 32) : new Color(222,255,222);

	  textPane.addCaretListener(new CaretListener() {
		 @Override
		 public void caretUpdate(CaretEvent event) {
			repaint();
		 }
	  });
   }

   @Override
   public void paint(Graphics g) {
	  // fill background with background color
	  Color c = g.getColor();
	  g.setColor(textPane.getBackground());
	  g.fillRect(0, 0, getWidth(), getHeight());
	  g.setColor(c);

	  // paint background for selected paragraphs
	  int selStart = textPane.getSelectionStart();
	  int selEnd = textPane.getSelectionEnd();
	  // The parent of the first paragraph is the document root, whose children are the paragraphs
	  // in order.
	  Element rootElement = textPane.getStyledDocument().getParagraphElement(0).getParentElement();
	  final Rectangle vr = getVisibleRect();
	  Insets insets = getInsets();
	  for (int i = 0; i < rootElement.getElementCount(); i++) {
		 Element pe = rootElement.getElement(i);
		 // Paragraphs come in document order, so once one starts past the selection end, no later
		 // one can be selected.
		 if (pe.getStartOffset() > selEnd) {
			break;
		 }
		 try {
			Rectangle r = textPane.modelToView(pe.getStartOffset());
			// getEndOffset is one past the paragraph's last character, so end-1 locates its last
			// line.
			Rectangle r2 = textPane.modelToView(pe.getEndOffset() - 1);
			// Paragraphs ending above the visible area are skipped, and the loop stops after the
			// first one reaching below it.
			if (r2.y + r2.height >= vr.y) {
			   // A paragraph is tinted when it overlaps the selection; for example, a caret at 10
			   // with no selection tints the paragraph spanning 5 to 20, since 10 < 20 and 10 >=
			   // 5.
			   boolean inSelection = textPane.isFocusOwner() && selStart < pe.getEndOffset() && selEnd >= pe.getStartOffset();
			   if (inSelection) {
				  g.setColor(highlightBgColor);
				  g.fillRect(insets.left, r.y, getWidth() - insets.left - insets.right, r2.y + r2.height - r.y);
			   }
			   if (r2.y + r2.height > vr.y + vr.height) {
				  break;
			   }
			}
		 } catch (BadLocationException e) {
			logger.log(Level.WARNING, "Error when painting gutter", e);
		 }
	  }

	  // Children are painted after the tint so they draw over it; the separator comes last, on
	  // top.
	  super.paint(g);
	  
	  // paint separator
	  g.setColor(Colors.isDarkLookAndFeel() ? new Color(67,90,95): Color.GRAY);
	  g.fillRect(getWidth() - 4, 0, 2, getHeight());
   }

   @Override
   public Dimension getPreferredSize() {
	  Dimension d = super.getPreferredSize();
	  d.height = textPane.getHeight();
	  return d;
   }

   @Override
   public Dimension getMinimumSize() {
	  Dimension d = super.getMinimumSize();
	  d.height = textPane.getHeight();
	  return d;
   }

   @Override
   public Dimension getMaximumSize() {
	  Dimension d = super.getMaximumSize();
	  d.height = textPane.getHeight();
	  return d;
   }
}
