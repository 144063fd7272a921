/*
 * Gutter component that draws the 1-based number of each paragraph of a JTextPane, right-aligned
 * and at the baseline of the paragraph's first line. Its width fits four digits in the pane's
 * font. It is recomputed, with relayout and repaint, whenever the pane's font property changes.
 * Painting walks the paragraphs from the top, skips those above the visible rectangle and stops
 * after the first one reaching below it.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

public class LineNumbersGutterComponent extends AbstractGutterComponent {

   static final Logger logger = MiscUtil.getLogger();

   private static final int PAD = 2;

   private final JTextPane textPane;
   private int width;

   public LineNumbersGutterComponent(final JTextPane textPane) {
	  this.textPane = textPane;
	  initWidth();
	  textPane.addPropertyChangeListener("font", new PropertyChangeListener() {
		 @Override
		 public void propertyChange(PropertyChangeEvent evt) {
			initWidth();
			revalidate();
			repaint();
		 }
	  });
   }

   private void initWidth() {
	  // room for four digits plus padding on both sides
	  width = 2 * PAD + (int)Math.round(textPane.getFont().getStringBounds("0000", Util.getScreenFontRenderContext()).getWidth());
   }

   @Override
   protected int gutterComponentWidth() {
	  return width;
   }

   @Override
   public void paint(Graphics g) {
	  g.setColor(gutterForeground());    
      final Rectangle vr = getVisibleRect();

      g.setFont(textPane.getFont());
      int asc = g.getFontMetrics().getAscent();

      Element rootElement = textPane.getStyledDocument().getParagraphElement(0).getParentElement();

      for (int i = 0; i < rootElement.getElementCount(); i++) {
         Element pe = rootElement.getElement(i);
         try {
			Rectangle r = textPane.modelToView(pe.getStartOffset());
			if (r.y + r.height >= vr.y) {
			   String str = String.valueOf(i + 1);
			   int strWidth = g.getFontMetrics().stringWidth(str);
			   // Right-aligned: a label 7 pixels wide is drawn at x = width - 7 - 2, so it ends
			   // PAD pixels before the right edge; labels wider than four digits extend further
			   // left.
			   g.drawString(str, width - strWidth - PAD, r.y + asc);
			   if (r.y + r.height > vr.y + vr.height) {
				  break;
			   }
			}
         } catch (BadLocationException e) {
            logger.log(Level.WARNING, "Error when painting line number", e);
         }
      }
   }
}
