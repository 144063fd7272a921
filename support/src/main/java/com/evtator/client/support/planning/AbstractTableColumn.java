package com.evtator.client.support.planning;

import com.evtator.support.expr.Expr;

import java.util.HashMap;

import javax.swing.SwingConstants;

/**
 * Plain configuration holder for one table column. Fields are public and set directly by
 * subclasses such as the planning column constructor; widgetType holds one of the TYPE_ constants.
 */
public class AbstractTableColumn
{
    /** Constant for a column which displays pure text (readonly) */
    public final static int TYPE_STATICTEXT = 0;

    /** Constant for a column which displays an image (readonly) */
    public final static int TYPE_STATICIMAGE = 1;

    /** Constant for a column which displays an icon (readonly) */
    public final static int TYPE_STATICICON = 2;

    /** Constant for a column which displays text as html (readonly) */
    public final static int TYPE_STATICHTML = 3;

    /** Constant for a column which displays text as date (readonly) */
    public final static int TYPE_STATICDATE = 4;

    /** Constant for a column which displays text as html but may be editable */
    public final static int TYPE_MULTILINE = 5;

    /** Constant for a column which displays text as number */
    public final static int TYPE_STATICNUMBER = 6;

    /** Constant for a column which displays text as large text area */
    public final static int TYPE_STATICLONGTEXT = 7;

    /** Constant for a column which displays text as checkbox */
    public final static int TYPE_STATICBOOL = 8;
    
    /** Constant for a column which displays text as color star/short string */
    public final static int TYPE_STATICCOLOR = 9;
    
    /** Column properties, as simple key/value pairs */
    public HashMap<String, String> properties = new HashMap<String, String>();
    
    /** Index of the column. */
    public int index;
    
    /**
     * Returns the stored value for key, or dflt when the key is absent or mapped to null. An empty
     * string value is returned as is, not replaced by dflt.
     */
    public String getProperty( String key, String dflt ) {
        String val = properties.get( key );
        if( val == null) {
            return dflt;
        }
        return val;
    }
    
    /** Visible label. */
    public String label = null;

    /** Widget Type = column renderer and constructor */
    public int widgetType = TYPE_STATICTEXT;

    /** Formula to be evaluated for this column. */
    public Object formula;
    
    /** Parsed expression for formula, for optimized evaluation. */
    public Expr expr;

    /** Default value. */
    public Object defaultValue = null;
    
    /** Whether this is the tree column */
    public boolean isTreeColumn = false;
    
    /** Source of value to be presented. */
    public String source;
    
    /** Formatting string of value to be presented. */
    public String format;

    /** Formatting string of format */
    public String mode = "";

    /** Formatting string of dateformat */
    public String dateFormat = "short";

    /** Formatting string of timeformat */
    public String timeFormat = "short";
    
    /** Alignment, as a SwingConstants value. */
    public int alignment = SwingConstants.LEFT;
    
    /** The rows of a cell, in case the cell uses multiple rows. */
    public AbstractTableColumn[] rows;

    /** True if this column is a cell row. */
    public boolean isCellRow;

    
}
