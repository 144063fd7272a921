/*
 * A text range tagged with a change type, date, user id, display name and highlight color, read by
 * the change-tracking painters, lists and info display.
 */
package com.evtator.client.support.applet.richtexteditor.changetracking;

import com.evtator.client.support.applet.textediting.TextRange;

import java.awt.Color;
import java.util.Date;

/** Extended text range with user and change type info. */
public class ChangeRange extends TextRange {
    public final ChangeType type;
    /**
     * The only non-final field declared here, so merging adjacent ranges can move the date to the
     * later one.
     */
    public Date date;
    public final String userId;
    public final String userName;
    public final Color color;

    public ChangeRange(int start, int end, ChangeType type, Date date, String userId, String userName,
            Color color) {
        super(start, end, null);
        this.type = type;
        this.date = date;
        this.userId = userId;
        this.userName = userName;
        this.color = color;
    }

    @Override
    public String toString() {
        return "(" + type + "/" + userName + "/" + super.toString() + ")";
    }
}
