package com.evtator.client.support.applet.structureeditor.impl.misc;

import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.textediting.HighlightPainter;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeList;
import com.evtator.client.support.applet.textediting.TextRangeListUtil;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

/**
 * Implementation of Painter which paints highlights for the text ranges of a text range list.
 * <p>
 *   The highlight painter to be used for each range is provided by subclasses.
 */
public abstract class TextRangeHighlightPainter implements Painter
{
    private static final Logger logger = MiscUtil.getLogger();
    private final JTextComponent textComponent;
    private final TextRangeList textRangeList;
    private final String name;

    public TextRangeHighlightPainter( JTextComponent textComponent, TextRangeList textRangeList, String name )
    {
        this.textComponent = textComponent;
        this.textRangeList = textRangeList;
        this.name = name;
    }

    /**
     * Returns the HighlightPainter for given text range.
     *
     * @param r    the text range
     * @return the highlight painter or null, if this range should not be painted
     */
    protected abstract HighlightPainter highlightPainter( TextRange r );

    /**
     * Exceptions are logged and never propagated, so a failing range cannot break the rest of the
     * component's painting.
     */
    @Override
    public void paint( Graphics g, JComponent c )
    {
        try
        {
            Rectangle clipBounds = g.getClipBounds();
            // find range to be painted
            int startOffset, endOffset;
            if ( clipBounds != null )
            {
                startOffset = textComponent.viewToModel( clipBounds.getLocation() );
                endOffset = textComponent.viewToModel( new Point( clipBounds.x + clipBounds.width, clipBounds.y + clipBounds.height ) );
                // widen the range by one offset on each side, if possible
                if ( startOffset > 0 )
                    --startOffset;
                // The end is widened only while it stays below length - 1, so endOffset never
                // exceeds the last character offset.
                if ( endOffset < textComponent.getDocument().getLength() - 1 )
                    ++endOffset;
            }
            else
            {
                // Full repaint requested.
                startOffset = 0;
                endOffset = textComponent.getDocument().getLength();
            }
            int startIndex = TextRangeListUtil.findStartIndex( textRangeList, startOffset );
            int endIndex = TextRangeListUtil.findEndIndex( textRangeList, endOffset );

            // get left x and width to be used for ranges that end at end of line and start in range
            Insets insets = textComponent.getInsets();
            int width = textComponent.getWidth() - insets.left - insets.right;

            // Ranges are painted only between the indices that cover the clip region; each range
            // has its own try, so one bad range does not stop the others.
            for ( int i = startIndex; i < endIndex; ++i )
            {
                try
                {
                    TextRange r = textRangeList.getRangeAtIndex( i );
                    paintRange( g, r, insets.left, width );
                }
                catch ( Throwable t )
                {
                    logger.log( Level.WARNING, "Error while painting text range highlight", t );
                }
            }
        }
        catch ( Throwable t )
        {
            logger.log( Level.WARNING, "Error while painting text range highlights", t );
        }
    }

    /**
     * Paints the given text range.
     *
     * @param g    the graphics to paint with
     * @param r    the range to paint
     * @param xLeft    the left x ordinate to be used for ranges that end at end of line and start in range
     * @param width    the width to be used for ranges that end at end of line and start in range
     */
    private void paintRange( Graphics g, TextRange r, int xLeft, int width )
    {
        Rectangle r0 = null, r1 = null;
        r0 = modelToView( r.start, "range start" );
        r1 = modelToView( r.end, "range end" );
        // Offsets with no view are skipped without painting.
        if ( r0 == null || r1 == null )
            return;  // skip not visibles
        HighlightPainter highlightPainter = highlightPainter( r );
        if ( highlightPainter == null )
            return;
        if ( r0.y == r1.y )
            // Range on same line. Simply calculate width and paint.
            highlightPainter.paintHighlight( g, r0.x, r0.y, r1.x - r0.x, r0.height, r );
        else
        {
            // Range spans multiple rows. Go from start via rowEnd of start to rowEnd of last line.
            Rectangle rowEndRect = rowEnd( r.start );
            // paint underline from start to rowEnd of first line
            highlightPainter.paintHighlight( g, r0.x, r0.y, rowEndRect.x + rowEndRect.width - r0.x, r0.height, r );
            // hand over to down navigation from start until reaching line of last character
            int offs = positionBelow( r.start, r0 );
            // positionBelow sets r0.y to Integer.MAX_VALUE when there is no row below, which ends
            // this loop.
            while ( r0.y < r1.y )
            {
                // paint complete line end to end
                rowEndRect = rowEnd( offs );
                highlightPainter.paintHighlight( g, xLeft, r0.y, rowEndRect.x + rowEndRect.width - xLeft, r0.height, r );
                offs = positionBelow( offs, r0 );
            }
            // paint line from left until end of last character
            highlightPainter.paintHighlight( g, xLeft, r1.y, r1.x - xLeft, r1.height, r );
        }
    }

    /**
     * Returns modelToView, throws an Exception with offset, reason and description when a BadLocationException occurs.
     *
     * @return the result of modelToView
     */
    private Rectangle modelToView( int offset, String dbgDescr )
    {
        try
        {
            return textComponent.modelToView( offset );
        }
        catch ( BadLocationException e )
        {
            throw new RuntimeException( "modelToView: illegal offset " + offset + ", doc length: "
                    + textComponent.getDocument().getLength() + " (" + dbgDescr + ") occured for highlighter '" + name + "'",
                    e );
        }
    }

    /**
     * Side effect: rect is overwritten with the view rectangle of the position below.
     */
    private int positionBelow( int offs, Rectangle rect )
    {
        try
        {
            int positionBelow = Utilities.getPositionBelow( textComponent, offs, 0 );
            if ( positionBelow >= 0 )
                rect.setBounds( modelToView( positionBelow, "position below" ) );
            else
                rect.y = Integer.MAX_VALUE;
            return positionBelow;
        }
        catch ( BadLocationException e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Returns the rectangle to use for underlining up to the row end of the given offset.
     *
     * @param offs the start offset
     * @return the rowEnd rectangle to be used for drawing an underline, never null
     */
    private Rectangle rowEnd( int offs )
    {
        try
        {
            int rowEndOffs = Utilities.getRowEnd( textComponent, offs );
            // take the position after the row end, biased backward
            Rectangle rowEndRect = textComponent.getUI().modelToView( textComponent, rowEndOffs + 1, Position.Bias.Backward );
            Document d = textComponent.getDocument();
            if ( d instanceof StructuredDocument && d.getLength() > rowEndOffs  && extendRowEnd( d, rowEndOffs ) )
            {
                StructuredDocument document = (StructuredDocument) d;
                if ( document.getShowSpecialCharactersOption().getValue( Boolean.FALSE ).booleanValue() )
                    // special characters shown: extend over the eol mark
                    rowEndRect.x += rowEndRect.height * 2/3;
            }
            return rowEndRect;
        }
        catch ( BadLocationException e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Returns true when row end rectangle should be extended.
     * <p>
     *   Returns false when this is not a styled document, when the character at the row end is not a line end
     *   or when an icon is defined for the eol char.
     */
    private boolean extendRowEnd( Document d, int rowEndOffs )
    {
        if ( !(d instanceof StyledDocument) )
            return false;
        StyledDocument sd = (StyledDocument) d;
        try
        {
            // Reads one character, so the caller must ensure rowEndOffs < length, as rowEnd
            // checks.
            if ( d.getText( rowEndOffs, 1 ).charAt( 0 ) != '\n' )
                // character at rowEnd not line end
                return false;
            Element characterElement = sd.getCharacterElement( rowEndOffs );
            AttributeSet as = characterElement.getAttributes();
            if ( StyleConstants.getIcon( as ) != null )
                // icon present: ranges end left of icon
                return false;
            return true;
        }
        catch ( BadLocationException e )
        {
            throw new RuntimeException( e );
        }
    }

}
