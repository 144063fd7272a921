/*
 * Turns a note's items into an HTML tooltip. Each item becomes a bold line with the author's
 * display name, creation date and version, followed by its escaped content with inserted line
 * breaks. Items are separated by a horizontal rule.
 */
package com.evtator.client.javaclient.notes.view.layout;

import com.evtator.client.javaclient.notes.model.Item;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.support.application.ApplicationSession;

import java.text.DateFormat;
import java.util.List;

/**
 * Renders a note's items into the tooltip text shown on an asset's page panel when
 * the mouse is over a note's symbol.
 */
public class NoteToolTipFormatter {

    private DateFormat dateFormatter;

    public NoteToolTipFormatter(DateFormat dateFormat) {
        this.dateFormatter = dateFormat;
    }

    public String format(Note note) {

        List<Item> theItems = note.getItemList();
        // No items means no tooltip at all.
        if (theItems == null || theItems.size() == 0) {
            return null;
        }

        StringBuffer text = new StringBuffer("<html>");
        for (int i = 0; i < theItems.size(); i++) {
            String content = theItems.get(i).getContent();

            if (content == null) {
                // A single item without content discards what was built so far and yields an empty
                // string.
                return "";
            }
            // Escaping comes first so the <br> tags inserted below stay markup. The entities it
            // adds count as several characters each when positions are measured.
            content = escapeHtml(content);

            // insert a line break at the next space after every 100 characters
            int k = 100;
            int j = 0;
            // Each pass finds the first space at or after k and inserts <br> in front of it, or at
            // the end when no space follows. Inserted tags do not shift k. Example: 250 characters
            // with a space at 104 get one break there; then k is 200, and 300 < 254 fails. Text of
            // up to 200 characters gets no break.
            for (;k + 100 < content.length(); content = content.substring(0,j) + "<br>"+ content.substring(j, content.length())) {
                for (j = k; j < content.length(); j++) {
                    if (content.charAt(j) == ' ') {
                        break;
                    }
                }
            k+= 100;
            }
            text.append("<b>")
                .append(escapeHtml(NotesHelper.userIdToDisplayName(ApplicationSession.getSession(), theItems.get(i).getPartyId())))
                .append(", ")
                .append(dateFormatter.format(theItems.get(i).getCreationDate()))
                .append(", Version: ").append(escapeHtml(theItems.get(i).getVersionText()))
                .append("</b><br>")
                .append(content);
            if (i != theItems.size() - 1) {
                text.append("<br><hr>");
            }
        }
        text.append("</html>");

        String handleText = text.toString();
        return handleText;
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
