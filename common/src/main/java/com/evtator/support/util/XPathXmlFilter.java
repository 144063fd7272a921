package com.evtator.support.util;

import java.util.Collection;

import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.model.DataObject;
import com.evtator.support.xml.AXml;

/**
 * Accepts the XML elements for which an expression is true, evaluated with the element in the
 * default slot (""). The result counts as true as in XPath: a true boolean, a number other than 0,
 * a non-empty string or a non-empty node set.
 */
public class XPathXmlFilter {

    protected final String filterExpressionString;
    private ExprParseErrorHandler errorHandler;
    /**
     * Parsed on first use and kept. Cleared when the error handler changes, so the next parse uses
     * the new handler.
     */
    private Expr expr;

    public XPathXmlFilter(String expression) {
        this.filterExpressionString = expression;
    }

    /** The filter of a definition element: its "condition" attribute, else its text. */
    public XPathXmlFilter(AXml filterXml) {
        // The attribute wins when present, even if empty; only without it is the text used.
        this(filterXml.getAttr("condition") != null ? filterXml.getAttr("condition") : filterXml.getTextValue());
    }

    /** A filter for the expression; null for a null or blank expression. */
    public static XPathXmlFilter fromExpression(String expression) {
        return expression == null || expression.trim().isEmpty() ? null : new XPathXmlFilter(expression);
    }

    /** Receives the parse errors of the expression (by default they are thrown). */
    public void setErrorHandler(ExprParseErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        this.expr = null;
    }

    public boolean accepts(AXml xml) {
        // A new evaluator per call, so concurrent calls share only the parsed expression.
        ExprEvaluator evaluator = new ExprEvaluator();
        evaluator.putXml("", xml);
        return isTrue(evaluator.evalExpr(getExpr()));
    }

    public boolean accepts(DataObject<?> dto) {
        return accepts(dto.xml());
    }

    /**
     * Synchronized so that concurrent first calls all see one parsed expression.
     */
    private synchronized Expr getExpr() {
        if (expr == null) {
            expr = errorHandler != null ? ExprEvaluator.parseExpr(filterExpressionString, errorHandler)
                    : ExprEvaluator.parseExpr(filterExpressionString);
        }
        return expr;
    }

    private static boolean isTrue(Object result) {
        if (result == null) {
            return false;
        }
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        if (result instanceof Number) {
            double d = ((Number) result).doubleValue();
            // NaN counts as false, as in XPath.
            return d != 0 && !Double.isNaN(d);
        }
        if (result instanceof String) {
            return !((String) result).isEmpty();
        }
        if (result instanceof Collection) {
            return !((Collection<?>) result).isEmpty();
        }
        if (result instanceof Iterable) {
            return ((Iterable<?>) result).iterator().hasNext();
        }
        if (result instanceof Object[]) {
            return ((Object[]) result).length > 0;
        }
        // Any other non-null object counts as true.
        return true;
    }
}
