/*
 * Runs an XPathExpr as an evaluator expression: it gathers the context element and the variable
 * bindings from the evaluator, then evaluates in a fresh XPathContext. The callable form reads
 * both when it is created, not when it runs.
 */
package com.evtator.support.expr;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathNodes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * An XPath (or XSL) expression evaluated as an {@link Expr}: the first element of the slot "" is
 * the context node, every slot is a variable holding its elements, and so is every variable of
 * the evaluator.
 */
public class XPathAdapterExpr extends AsyncEvalExpr {

    private final XPathExpr expr;

    public XPathAdapterExpr(XPathExpr expr) {
        this(expr, String.valueOf(expr));
    }

    XPathAdapterExpr(XPathExpr expr, String text) {
        super(text);
        this.expr = expr;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        return eval(evaluator.getContextXml(), bindings(evaluator));
    }

    @Override
    public Callable<Object> createEvalCallable(ExprEvaluator evaluator) {
        // Read now, so the callable later uses the context and bindings from this moment without
        // calling the evaluator again.
        final AXml context = evaluator.getContextXml();
        final Map<String, Object> bindings = bindings(evaluator);
        return new Callable<Object>() {
            @Override
            public Object call() {
                return eval(context, bindings);
            }
        };
    }

    private static Map<String, Object> bindings(ExprEvaluator evaluator) {
        Map<String, Object> bindings = new HashMap<String, Object>();
        for (String slot : evaluator.getSlotNames()) {
            AXml[] xmls = evaluator.getXmls(slot);
            // The slot named "" is not bound, and slots with no elements are skipped.
            if (slot.length() > 0 && xmls != null) {
                bindings.put(slot, new XPathNodes(Arrays.asList(xmls)));
            }
        }
        // Added after the slots, so an evaluator variable replaces a slot of the same name.
        bindings.putAll(evaluator.refValueMap);
        return bindings;
    }

    private Object eval(AXml context, Map<String, Object> bindings) {
        XPathContext ctx = new XPathContext(context);
        for (Map.Entry<String, Object> e : bindings.entrySet()) {
            ctx.setVariable(e.getKey(), e.getValue());
        }
        return expr.eval(ctx);
    }
}
