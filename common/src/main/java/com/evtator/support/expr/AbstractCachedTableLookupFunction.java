package com.evtator.support.expr;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathFunct;

/**
 * The function <code>cachelookup(table [, key, value]... [, attribute])</code> over the cached
 * tables, in expressions and (as <code>cs:cachelookup</code>) in XPath: with the table alone it
 * gives all records (an element holding them), with key/value pairs the first record whose
 * attributes have those values, and with a trailing attribute name that attribute of the record.
 */
public abstract class AbstractCachedTableLookupFunction implements CustomFunction, XPathFunct.XPathFunction {

    public static final String NAME = "cachelookup";

    /** All records of the table, as children of one element. */
    public abstract AXml lookup(String tableName);

    /** The first record whose attributes keys[i] have the values values[i], or null. */
    public abstract Object lookup(String tableName, String[] keys, Object[] values);

    /** Whether the attributes of the record have the values (compared as by {@link ExprEvaluator#isEqual}). */
    protected static boolean matches(AXml record, String[] keys, Object[] values) {
        for (int i = 0; i < keys.length; i++) {
            // A leading '@' is accepted, so "@id" and "id" name the same attribute.
            String key = keys[i].startsWith("@") ? keys[i].substring(1) : keys[i];
            if (!ExprEvaluator.isEqual(record.getAttrObject(key), values[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object call(Object[] args) {
        if (args.length == 0 || args[0] == null) {
            throw new EvaluationError(NAME + ": table name expected");
        }
        String table = args[0].toString();
        if (args.length == 1) {
            return lookup(table);
        }
        // An even argument count means a trailing attribute name: with 4 arguments (table, k1, v1,
        // attr) there is 1 pair, with 5 there are 2 pairs and no attribute.
        int pairs = (args.length - 1) / 2;
        String[] keys = new String[pairs];
        Object[] values = new Object[pairs];
        for (int i = 0; i < pairs; i++) {
            keys[i] = String.valueOf(args[1 + 2 * i]);
            values[i] = args[2 + 2 * i];
        }
        Object record = lookup(table, keys, values);
        // With a trailing attribute but no record, or a result that is not an element, the call
        // gives null rather than the record.
        if (args.length % 2 == 0 && record instanceof AXml) {
            String attr = String.valueOf(args[args.length - 1]);
            return ((AXml) record).getAttrObject(attr.startsWith("@") ? attr.substring(1) : attr);
        }
        return args.length % 2 == 0 ? null : record;
    }

    /**
     * The lookup uses no evaluator state.
     */
    @Override
    public void setEvaluatorContext(ExprEvaluator evaluator) {
    }

    @Override
    public XPathFunct.XPathFunctionKey[] getKeys() {
        return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
                "http://www.evtator.com/xml/3.0.0/xpath-functions", NAME, 1, Integer.MAX_VALUE) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // The table (index 0), the keys and an even-count trailing attribute (odd indexes)
            // become strings; values keep their XPath type, so isEqual can compare numbers by
            // value.
            values[i] = i == 0 || i % 2 == 1 ? XPathFunct.assureStringArgumentOrNull(context, args[i])
                    : XPathFunct.assureAnyTypeArgument(context, args[i]);
        }
        return call(values);
    }
}
