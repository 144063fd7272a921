/*
 * Builds a column definition from one XML configuration element, reading each attribute into the
 * inherited ColumnDef fields with its default. The type is read first because it decides the
 * default alignment and whether the width is fixed. Multiline columns then recurse over elements
 * with the given name to build their rows. Attribute errors go to a logger-backed handler instead
 * of stopping construction.
 */
package com.evtator.client.support.etable;

import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.DialogDefConstants;
import com.evtator.support.util.dialogdef.LengthAttribute;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A column defined in the XML configuration
 *
 */
public class XmlETableColumn extends ColumnDef {

	private static Logger logger = Logger.getLogger(XmlETableColumn.class.getName());


    /**
     * Instantiates a new column def without an expression parse error handler
     *
     * @param configData xml object from XML file
     * @param columnDefElementName
     */
    public XmlETableColumn(final AXml configData, final String columnDefElementName) {
    	// Passes a null expression error handler, which is then handed on to every nested row and
    	// to the formula setup.
    	this(configData, columnDefElementName, null);
    }

    /**
     * Instantiates a new column def including formula
     *
     * @param configData xml object from XML file
     * @param columnDefElementName
     */
    public XmlETableColumn(final AXml configData, final String columnDefElementName, final ExprParseErrorHandler exprParseErrorHandler) {
        super();
        LogErrorHandler errorHandler = new LogErrorHandler(logger);

        // An absent type defaults to TEXT; parse problems are reported through errorHandler.
        this.type.set(configData, "type", ColumnType.class, ColumnType.TEXT, errorHandler);

        // default alignment depends on type
        switch (this.type.getValue()) {

        // Sets only a default that the align attribute read later can override; for example, a
        // NUMBER column with no align attribute ends up right-aligned.
        case ICON:
        case IMAGE:
        case COLOR:
            this.align.set(DialogDefConstants.HAlign.CENTER);
            break;
        case NUMBER:
            this.align.set(DialogDefConstants.HAlign.RIGHT);
            break;
        case TEXT:
            this.align.set(DialogDefConstants.HAlign.LEFT);
            break;
        default:
            this.align.set(DialogDefConstants.HAlign.LEFT);
            break;
        }

        // if multiline get rows
        if (ColumnType.MULTILINE == this.type.getValue()) {

	        List<ColumnDef> rowList = new ArrayList<ColumnDef>();
	        // Each element with the given name found from here becomes one row, built recursively
	        // with the same element name and flagged as a cell row; if none is found, the row list
	        // is empty.
	        AXml nextRowXml = configData.find(columnDefElementName);
	        while(nextRowXml!=null) {

	        	AXml rowXml = nextRowXml;
	        	nextRowXml = nextRowXml.findNext(columnDefElementName);

	        	// instantiate row
	        	XmlETableColumn row = new XmlETableColumn(rowXml, columnDefElementName, exprParseErrorHandler);
	        	row.isCellRow.set(true);
	        	rowList.add(row);
	        }

	        this.rows = rowList;
        }


        this.formula.set(configData, "formula");
        if (this.formula.getValue() != null) {
	        try {
	            // Expression setup failures are only logged, so a bad formula still lets the
	            // constructor finish.
	            DialogDefUtil.setExpr(this, exprParseErrorHandler);
	        } catch (Exception e) {
	        	XmlETableColumn.logger.log(Level.WARNING, "Error evaluating expression: " + this.formula.getValue(), e);
	        }
        }

        this.align.set(configData, "align", DialogDefConstants.HAlign.class, this.align.getValue(DialogDefConstants.HAlign.LEFT), errorHandler);

        this.isTree.set(configData, "tree", false);

        this.source.set(configData, "source");
        this.key.set(configData, "key");
        this.tooltip.set(configData, "tooltip");
        this.isSortable.set(configData, "sortable", true);
        this.mode.set(configData, "mode", "");

        this.dateFormat.set(configData, "date-format", "short");

        this.timeFormat.set(configData, "time-format", "short");

        this.label.set(configData, "label");

        this.negativeColor.set(configData, "negative-color", null, errorHandler);

        // Width is resizable by default except for icon columns: an ICON column without
        // widthresizable gets isFixedWidth true, and any other type gets false.
        this.isFixedWidth.set(!configData.getAttrBoolean("widthresizable", (ColumnType.ICON != this.type.getValue()) ));
        this.width.set(configData, "width", 20f, LengthAttribute.Unit.PX, errorHandler);

        this.format.set(configData, "format");

        // The minimum width is set only when minwidth is present; otherwise the field keeps
        // whatever ColumnDef gives it.
        if (configData.getAttrObject("minwidth") != null) {
            this.minWidth.set(configData,  "minwidth", 10f, LengthAttribute.Unit.PX, errorHandler);
        }

        this.defaultValue.set(configData.get("@defaultvalue"));

        this.isEditable.set(configData,  "editable", false);

        // The checked and unchecked values default to the strings 1 and 0.
        this.checkedValue.set(configData,  "checked-value", "1");
        this.uncheckedValue.set(configData,  "unchecked-value", "0");
    }
}
