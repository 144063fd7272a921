package com.evtator.client.support.etable;

import com.evtator.client.support.planning.AbstractTableColumn;
import com.evtator.support.util.dialogdef.DialogDefConstants;

import java.awt.Color;
import java.awt.Font;

/**
 * Includes all EditableTree related column information
 *
 */
public class ETableColumn extends AbstractTableColumn {

    /**
     * Used for column of type ROW
     */
    public ETableColumn[] rows;

    /**
     * ID
     */
    public String id;

    /**
     * Column header tool tip
     */
    public String headerToolTip;

    /**
     * If set to true column can be sorted
     */
    public boolean isSortable = true;

    /**
     * Color used for negative values of the column
     */
    public Color negativeColor = null;

    /**
     * If set to true column width can be changed
     */
    public boolean widthresizable = true;

    /**
     * The width of the column
     */
    public int width = 20;

    /**
     * Minimum width
     */
    public int widthmin = 10;

    /**
     * width maximum
     */
    public int widthmax = -1;

    /**
     * Is column currently editable
     */
    public boolean isEditable = false;

    /**
     * Font of header
     */
    public Font headerFont = null;

    /**
     * Font of column
     */
    public Font bodyFont = null;

    /**
     * Is column a label column
     *
     * @return True, if column is a label column
     */
    public boolean isLabelColumn() {

        // Widget type codes: 0 label, 1 image, 2 icon, 3 HTML, 7 text area; any other code answers
        // false to every check here.
        return (this.widgetType == 0);
    }

    /**
     * Is column a image column
     *
     * @return True, if column is a image column
     */
    public boolean isImageColumn() {

        return (this.widgetType == 1);
    }

    /**
     * Is column an HTML column
     *
     * @return True, if column is a HTML column
     */
    public boolean isHtmlColumn() {

        return (this.widgetType == 3);
    }

    /**
     * Is column an icon column
     *
     * @return True, if column is an icon column
     */
    public boolean isIconColumn() {

        return (this.widgetType == 2);
    }

    /**
     * Is column a text area column
     *
     * @return True, if column is a text area column
     */
    public boolean isTextAreaColumn() {

        return (this.widgetType == 7);
    }

    /**
     * Returns the preview type of the column. Possible sources are 'preview',
     * 'textpreview' and 'preview-or-textpreview'.
     *
     * @return the preview type of the column
     */
    public DialogDefConstants.PREVIEW_TYPE getPreviewType() {

    	// Any source other than the three names, including null, yields null, so callers must
    	// handle a missing preview type.
    	DialogDefConstants.PREVIEW_TYPE previewType = null;
    	if ("preview".equals(this.source)) {
            previewType = DialogDefConstants.PREVIEW_TYPE.PREVIEW;

        } else if ("textpreview".equals(this.source)) {
            previewType = DialogDefConstants.PREVIEW_TYPE.TEXT_PREVIEW;

        } else if ("preview-or-textpreview".equals(this.source)) {
            previewType = DialogDefConstants.PREVIEW_TYPE.BOTH;
        }
        return previewType;
    }
}
