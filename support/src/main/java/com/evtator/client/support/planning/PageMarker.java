package com.evtator.client.support.planning;

import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;

/**
 * Page marker class which is put to the scale bar.
 */
public class PageMarker
{
    private double position;
    private String label;

    /** label expression to be used to compose the label from other marker attributes */
    private Expr labelExpression = null;
    
    /**
     * Returns the expression used to compose the label.
     * 
     * @return the expression to compose the label
     */
    public Expr getLabelExpression()
    {
        return labelExpression;
    }

    /**
     * Returns the position of the marker.
     * 
     * @return the position
     */
    public double getPosition()
    {
        return position;
    }

    /**
     * Returns the label of the marker.
     *
     * @return label
     */
    public String getLabel()
    {
        // A null label is reported as an empty string.
        if (label == null)
            return "";
        return label;
    }

    /**
     * Constructs a page marker.
     * 
     * @param pos The position
     * @param label The text
     * @param labelExpr The label expression
     */
    public PageMarker(double pos, String label, String labelExpr)
    {
        this.position = pos;
        this.label = label;
        // The expression is parsed only for non-blank text, so a blank string leaves
        // getLabelExpression null.
        if (labelExpr != null && labelExpr.trim().length() != 0)
        {
            labelExpression = ExprEvaluator.parseExpr(labelExpr, null);
        }
    }
}
