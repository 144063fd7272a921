/*
 * Tests subtraction and intersection of text range lists, and moving the caret's line up in a text
 * pane.
 */
package com.evtator.client.support.applet.textediting;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TextRangeListUtilTest {

    /**
     * Renders each range as "start-end", with ":info" when info is set, separated by spaces, so a
     * whole list can be compared as one string.
     */
    private static String str(List<TextRange> ranges) {
        StringBuilder sb = new StringBuilder();
        for (TextRange r : ranges)
            sb.append(r.start).append('-').append(r.end).append(r.info != null ? ":" + r.info : "").append(' ');
        return sb.toString().trim();
    }

    @Test
    public void subtractSplitsAndKeepsInfo() {
        List<TextRange> r1 = Arrays.asList(new TextRange(0, 10, "e"), new TextRange(20, 25, null));
        List<TextRange> r2 = Arrays.asList(new TextRange(3, 5, null), new TextRange(22, 30, null));
        // Subtracting 3-5 splits 0-10 into 0-3 and 5-10, and both pieces keep info "e".
        // Subtracting 22-30 cuts 20-25 down to 20-22.
        assertEquals("0-3:e 5-10:e 20-22", str(TextRangeListUtil.subtract(r1, r2)));
        // The overlaps 3-5 and 22-25 are expected without info, although 3-5 lies inside the range
        // marked "e".
        assertEquals("3-5 22-25", str(TextRangeListUtil.intersect(r1, r2)));
    }

    /** Alt+Up with the caret at the start of a line and no selection moves that line up. */
    @Test
    public void moveLinesUpTakesTheCaretLine() {
        ETextPane pane = new ETextPane();
        pane.setText("a\nb\nc");
        new MoveLinesActionSupport(pane, null).install();
        // Offset 2 is the start of line "b", just after the first newline.
        pane.setCaretPosition(2);
        pane.getActionMap().get("move-lines-up").actionPerformed(new ActionEvent(pane, 0, null));
        assertEquals("b\na\nc", pane.getText());
    }
}
