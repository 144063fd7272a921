/*
 * Paints the highlights for every range in a text range list over a Swing text view, and hands the
 * drawing of each row segment to a HighlightPainter. paint turns each range's start and end
 * offsets into view rectangles. paintRange splits a range that spans several visual rows into one
 * strip per row. To do so it walks a ViewPos cursor row by row with rowEnd and positionBelow. All
 * offsets are mapped through one allocation rectangle that is fixed at construction.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.View;

public class TextRangeViewHighlightPainter implements Painter
{
	private static final Logger logger = MiscUtil.getLogger();

	private final View view;
	private final Rectangle allocation;
	private final TextRangeList textRangeList;
	private final HighlightPainter highlightPainter;

	public TextRangeViewHighlightPainter(View view, Shape allocation, TextRangeList textRangeList, HighlightPainter highlightPainter)
	{
		super();
		this.view = view;
		// Only the bounding rectangle of the allocation shape is kept, and every modelToView call
		// uses it.
		this.allocation = allocation.getBounds();
		this.textRangeList = textRangeList;
		this.highlightPainter = highlightPainter;
	}

	@Override
	public void paint(final Graphics g, JComponent c)
	{
		for (int i = 0; i < this.textRangeList.getRangeCount(); i++)
		{
			// If one range fails, the error is logged and the loop goes on with the next range.
			try
			{
				TextRange r = this.textRangeList.getRangeAtIndex(i);
				Rectangle r1 = modelToView(r.start);
				Rectangle r2 = modelToView(r.end);
				paintRange(g, r1, r2, r);
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Error while painting highlights", e);
			}
		}
	}

	/** Paint one range which might span several lines. */
    private void paintRange(Graphics g, Rectangle r0, Rectangle r1, TextRange r)
    {
    	if (r0 == null || r1 == null)
    		return;

    	// Equal y means the start and end lie on one visual row, so the width is the end x minus
    	// the start x, e.g. 40 - 12 = 28.
    	if (r0.y == r1.y)
    	{
    		// range is in one line --> single call
            this.highlightPainter.paintHighlight(g, r0.x, r0.y, r1.x - r0.x, r0.height, r);
            return;
    	}

    	ViewPos viewPos = new ViewPos();
    	viewPos.offs = r.start;
    	viewPos.pos = r0;

    	// in first line
    	rowEnd(viewPos);
        // The first row runs from the start x to the row end that rowEnd found.
        this.highlightPainter.paintHighlight(g, r0.x, r0.y, viewPos.pos.x - r0.x, r0.height, r);
        positionBelow(viewPos);

        // all complete intermediate lines
    	while (viewPos.pos.y < r1.y)
    	{
			rowEnd(viewPos);
			// Intermediate rows are painted from x 0 to the end of the row.
			this.highlightPainter.paintHighlight(g, 0, viewPos.pos.y, viewPos.pos.x, viewPos.pos.height, r);
	        positionBelow(viewPos);
    	}

    	// in last line
    	this.highlightPainter.paintHighlight(g, 0, r1.y, r1.x, r1.height, r);
	}

	/** Set offset to the position of the line end */
	private void rowEnd(ViewPos viewPos)
	{
		try
		{
			// Scans one character at a time until a newline, the last offset of the visual row or
			// the document end.
			int rowY = viewPos.pos.y;
			int len = this.view.getDocument().getLength();
			while (viewPos.offs < len
					&& !"\n".equals(this.view.getDocument().getText(viewPos.offs, 1))
					&& modelToView(viewPos.offs + 1).y == rowY)
				viewPos.offs++;
		}
		catch (BadLocationException e)
		{
			throw new RuntimeException(e);
		}
		// The cursor rectangle is refreshed here so that callers read the x of the row end.
		viewPos.pos = modelToView(viewPos.offs);
	}

	/** Position one line down */
	private void positionBelow(ViewPos viewPos)
	{
		// Remembers the starting row, then advances the offset one character at a time until the
		// mapped y differs. This leaves the cursor on the first offset of the next visual row.
		Rectangle r = viewPos.pos;
		while (viewPos.pos.y == r.y)
		{
			viewPos.offs++;
			viewPos.pos = modelToView(viewPos.offs);
		}
	}

	/**
	 * A mutable cursor shared by rowEnd and positionBelow: an offset and its view rectangle, kept
	 * in step with each other.
	 */
	private static class ViewPos
	{
		int offs;
		Rectangle pos;
	}

	private Rectangle modelToView(int offs)
	{
		try
		{
			// Forward bias maps the offset to the position of the character that follows it.
			return this.view.modelToView(offs, this.allocation, Position.Bias.Forward).getBounds();
		}
		catch (BadLocationException e)
		{
			throw new RuntimeException(e);
		}
	}
}
