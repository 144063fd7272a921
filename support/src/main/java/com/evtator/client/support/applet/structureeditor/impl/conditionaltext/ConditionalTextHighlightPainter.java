package com.evtator.client.support.applet.structureeditor.impl.conditionaltext;

import com.evtator.client.support.applet.structureeditor.impl.conditionaltext.ConditionalTextRangeList.ConditionalTextInfo;
import com.evtator.client.support.applet.structureeditor.impl.misc.TextRangeHighlightPainter;
import com.evtator.client.support.applet.textediting.HighlightPainter;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.text.JTextComponent;

/**
 * Annotation painting class which shows underlines for conditional text.
 */
public class ConditionalTextHighlightPainter extends TextRangeHighlightPainter {

	/**
	 * Constructs a new conditional text highlight painter.
	 * 
	 * @param textComponent the text component where the highlighting should be shown
	 * @param textRangeList the list of text ranges which should be highlighted 
	 * 				(this list must hold information about the conditions)
	 * @param name name of this highlighter
	 */
	public ConditionalTextHighlightPainter(JTextComponent textComponent, TextRangeList textRangeList, String name) {
		
		super(textComponent, textRangeList, name);
	}

	/**
	 * Generate a special highlight painter for the mark range.
	 */
	@Override
	protected HighlightPainter highlightPainter(TextRange r) {
		
		return new HighlightPainter() {

			// The color and count persist across calls of this painter and are overwritten
			// whenever the range carries a ConditionalTextInfo.
			private Color color = Color.BLUE;
			private int colorCount = 1;

			// The stroke is a dashed line 1.5 pixels wide, with 10 pixels drawn and 4 pixels
			// skipped.
			Stroke oneColorStroke = new BasicStroke( 1.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] { 10f, 4f},	0.0f);

			@Override
			public void paintHighlight(Graphics g, int x, int y, int width, int height, TextRange range) {
				
				Graphics2D g2 = (Graphics2D) g;
				Stroke origStroke = g2.getStroke();
				
				Object rangeInfo = range.info;
				
				Iterable<Color> colors = null;
				if (rangeInfo instanceof ConditionalTextInfo) {

					ConditionalTextInfo conditionalTextInfo = (ConditionalTextInfo) rangeInfo;
					// A count of 0 falls through to the multi-color branch with colors null, so
					// nothing is drawn.
					colorCount = conditionalTextInfo.getNumberOfColors();
					if (colorCount == 1)
						color = conditionalTextInfo.getColors().iterator().next();
					else if (colorCount > 1)
						colors = conditionalTextInfo.getColors();
				}
					
				if (colorCount == 1) {
					
					g2.setColor(color);
					g2.setStroke(oneColorStroke);
					// The underline sits on the last pixel row of the highlighted area.
					int y1 = y + height - 1;
					g2.drawLine(x, y1, x + width, y1);
				} else {
					
					if (colors != null) {
						
						g2.setStroke(oneColorStroke);
						int y1 = y + height - 1;

						// Each further condition color is drawn 2 pixels higher, so the lines are
						// stacked. Example: with height 20 and y 0, the lines are at rows 19, 17,
						// 15 and so on.
						for (Color col : colors) {
						
							g2.setColor(col);
							g2.drawLine(x, y1, x + width, y1);
							y1 -= 2;
						}
					}
				}
				
				// The original stroke is restored because the Graphics object is shared with other
				// painters.
				g2.setStroke(origStroke);
			}
		};
	}
}
