/*
 * Paints an error or warning icon in an ETextPane's gutter beside each range of the pane's error
 * range list, and shows that range's message as an HTML tooltip over its line. Both paint and
 * getToolTipText map a range's start offset to a view rectangle with modelToView and use only its
 * vertical position. A range whose info is an ErrorMessage of type WARNING gets the warning icon;
 * every other range gets the error icon. Tooltip text comes either from a plain String info or
 * from an ErrorMessage's htmlBodyMessage.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.ErrorMessage;
import com.evtator.client.support.applet.misc.NullIcon;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;

/**
 * Class which paints error and warning markers for the error ranges in the gutter
 * component of an <code>ETextPane</code> 
 *
 */

public class ErrorMarkerGutterComponent extends AbstractGutterComponent
{
    private final Logger logger = MiscUtil.getLogger();
    private final ETextPane textPane;
    private final TextRangeList errorRangeList;
    private final Icon errorMarkerIcon;
    private final Icon warningMarkerIcon;


    public ErrorMarkerGutterComponent(ETextPane textPane) {
        this.textPane = textPane;
        this.errorRangeList = textPane.getErrorRangeManager();
        this.errorMarkerIcon = MiscUtil.dflt(Resources.getIcon("Error-16.png"), NullIcon.getInstance());
        this.warningMarkerIcon = MiscUtil.dflt(Resources.getIcon("warn.png"), NullIcon.getInstance());

        // Registering with the shared ToolTipManager is what makes Swing ask this component for
        // getToolTipText on mouse hover.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    protected int gutterComponentWidth() {
        // Fixed gutter width of 16 pixels; icons are painted at x 0.
        return 16;
    }

    @Override
    public void paint(Graphics g) {

        for (int i = 0; i < errorRangeList.getRangeCount(); i++) {
            TextRange range = errorRangeList.getRangeAtIndex(i);
            // Any info other than an ErrorMessage of type WARNING, including null, is treated as
            // an error.
            boolean isWarning = (range.info instanceof ErrorMessage) ? ((ErrorMessage)range.info).type==ErrorMessage.Type.WARNING : false;
            Icon icon = isWarning ? warningMarkerIcon : errorMarkerIcon;
            try {
                // Icons are drawn at the y of the range's first character, so a multi-line range
                // shows one icon on its first line.
                Rectangle r = textPane.modelToView(range.start);
                icon.paintIcon(this, g, 0, r.y);
            } catch (BadLocationException e) {
                // A range whose start no longer maps to a view position is logged and skipped, so
                // the remaining markers still paint.
                logger.log(Level.WARNING, "Error painting error marker", e);
            }
        }        
    }
    
    @Override
    public String getToolTipText(MouseEvent event) {
        int y = event.getY();
        Rectangle vr = getVisibleRect();
        for (int i = 0; i < errorRangeList.getRangeCount(); i++) {
            TextRange range = errorRangeList.getRangeAtIndex(i);
            try {
                Rectangle r = textPane.modelToView(range.start);
                // Matches when the mouse is within the line's height. Example: r.y 32, height 16
                // matches y from 32 to 47.
                if (r.y <= y && y < r.y + r.height) {
                    if (range.info instanceof String) {
                        return CSSwingUtilities.createHtmlTooltipText((String)range.info);
                    }
                    if (range.info instanceof ErrorMessage) {
                        return CSSwingUtilities.createHtmlTooltipText(((ErrorMessage)range.info).htmlBodyMessage);
                    }
                }
                // Scanning stops once a range's line reaches below the visible area, so ranges
                // after it in the list are not checked.
                if (r.y + r.height > vr.y + vr.height) {
                    break;
                }
            }
            catch (BadLocationException e) {
                logger.log(Level.WARNING, "Error while determining tool tip to display", e);
            }
        }
        // Falls back to the component's normal tooltip when no range line is under the mouse.
        return super.getToolTipText(event);
    }
}
