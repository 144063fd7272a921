/*
 * Builds a table column definition from one column's configuration XML. The widgettype attribute
 * selects the widget constant and a default alignment. After that, the formula, an explicit
 * alignment, the tree flag, source, formats and label are read, and the attributes are copied into
 * the properties map. For multiline columns, each child element named by columnDefElementName
 * becomes a nested row column. That row is built by this same constructor and marked as a cell
 * row, so rows may nest further.
 */
package com.evtator.client.support.planning;

import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

public class PlanningTableColumn extends AbstractTableColumn
{

    public PlanningTableColumn(AXml configData, int index, String columnDefElementName)
    {
        this.index = index;
        // A missing widgettype means statictext, and any unknown value also falls to
        // TYPE_STATICTEXT in the final else.
        String widgetTypeStr = configData.get("@widgettype", "statictext");
        if (widgetTypeStr.equals("statictext"))
        {
            widgetType = TYPE_STATICTEXT;
        }
        else if (widgetTypeStr.equals("staticimage"))
        {
            widgetType = TYPE_STATICIMAGE;
        }
        else if (widgetTypeStr.equals("staticicon"))
        {
            widgetType = TYPE_STATICICON;
            // This type-based alignment is only a default; a later align attribute overrides it.
            alignment = SwingConstants.RIGHT;
        }
        else if (widgetTypeStr.equals("statichtml"))
        {
            widgetType = TYPE_STATICHTML;
        }
        else if (widgetTypeStr.equals("staticdate"))
        {
            widgetType = TYPE_STATICDATE;
        }
        else if (widgetTypeStr.equals("multiline"))
        {
            widgetType = TYPE_MULTILINE;
            List<PlanningTableColumn> rowList = new ArrayList<PlanningTableColumn>();
            // The next sibling is looked up before the row is built. Each row gets the parent's
            // index and is built from its own element, so a multiline row can have rows of its
            // own. With no matching child, rows is an empty array.
            AXml nextRowXml = configData.find(columnDefElementName);
            AXml rowXml;
            while (nextRowXml != null)
            {
                rowXml = nextRowXml;
                nextRowXml = nextRowXml.findNext(columnDefElementName);
                PlanningTableColumn row = new PlanningTableColumn(rowXml, index, columnDefElementName);
                row.isCellRow = true;
                rowList.add(row);
            }
            rows = new PlanningTableColumn[rowList.size()];
            rows = rowList.toArray(rows);
        }
        else if (widgetTypeStr.equals("staticnumber"))
        {
            widgetType = TYPE_STATICNUMBER;
            alignment = SwingConstants.RIGHT;
        }
        else if (widgetTypeStr.equals("staticbool"))
        {
            widgetType = TYPE_STATICBOOL;
            alignment = SwingConstants.CENTER;
        }
        else if (widgetTypeStr.equals("staticlongtext"))
        {
            widgetType = TYPE_STATICLONGTEXT;
            alignment = SwingConstants.CENTER;
        }
        else if (widgetTypeStr.equals("staticcolor"))
        {
            widgetType = TYPE_STATICCOLOR;
            alignment = SwingConstants.CENTER;
        }
        else
        {
            widgetType = TYPE_STATICTEXT;
        }
        // The raw attribute object is kept in formula, and its string form is parsed once into
        // expr with no error handler.
        formula = configData.getAttrObject("formula");
        if (formula != null)
        {
            ExprParseErrorHandler errorHandler = null;

            expr = ExprEvaluator.parseExpr(formula.toString(), errorHandler);
        }

        // Only left, center and right change the alignment. For example, staticnumber with
        // align="left" becomes LEFT, while align="middle" or no align attribute keeps RIGHT.
        String alignmentName = configData.get("@align");
        if ("left".equals(alignmentName))
        {
            alignment = SwingConstants.LEFT;
        }
        else if ("center".equals(alignmentName))
        {
            alignment = SwingConstants.CENTER;
        }
        else if ("right".equals(alignmentName))
        {
            alignment = SwingConstants.RIGHT;
        }
        isTreeColumn = configData.getBoolean("@tree", false);
        source = configData.get("@source");
        // Missing mode defaults to an empty string, and missing date or time formats default to
        // short.
        mode = configData.getAttr("mode", "");
        dateFormat = configData.getAttr("date-format", "short");
        timeFormat = configData.getAttr("time-format", "short");
        label = configData.getAttr("label");
        format = configData.get("@format");
        defaultValue = configData.get("@defaultvalue");
        
        // store any undefined attributes as properties special attributes: checked, unchecked
        String s = configData.getAttr("checked-value", null);
        if( s == null) { // check alternative naming "checked-value" or "checkedvalue"
            s = configData.getAttr("checkedvalue", "1");
        }
        properties.put( "checkedvalue", s);

        s = configData.getAttr("unchecked-value", null);
        if( s == null) { // check alternative naming "unchecked-value" or "uncheckedvalue"
            s = configData.getAttr("uncheckedvalue", "0");
        }
        properties.put( "uncheckedvalue", s);
        
        // Attributes are copied only under keys not yet present, so the resolved checkedvalue and
        // uncheckedvalue win over raw attributes of those names. With checkedvalue="T" and
        // checked-value="Y", the map holds checkedvalue=Y and checked-value=Y.
        String[] attrNames = configData.getAttrNames();
        for (String attrName : attrNames) {
            if( !properties.containsKey( attrName)) {
                properties.put(attrName, configData.getAttr(attrName));
            }
        }
     }

}
