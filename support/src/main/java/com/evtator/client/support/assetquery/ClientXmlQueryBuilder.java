/*
 * Turns a query XML tree into a QOp condition tree over the asset table. buildQuery walks child
 * elements recursively: "expr" becomes a builder expression, "condition" becomes one or two
 * QFeature parts after the feature key is looked up in the session's cached Feature table, and
 * "and", "or" and "not" open nested operators that the same walk fills. Wherever an expr or
 * condition carries the operator "!=", it is rewritten to "=" and wrapped in a not. Two static
 * helpers turn '*' and '?' patterns into SQL LIKE syntax with '@' as the escape character, and
 * turn that LIKE syntax into an anchored regular expression.
 */
package com.evtator.client.support.assetquery;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.QAsset;
import com.evtator.support.model.QBuilder;
import com.evtator.support.model.QColumn;
import com.evtator.support.model.QExpr;
import com.evtator.support.model.QOp;
import com.evtator.support.model.QPart;
import com.evtator.support.model.QTable;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.Arrays;
import java.util.Locale;

/**
 * Build query <code>QOp</code> from XML elements <code>query</code>
 * and <code>asset</code>.
 *
 */
public class ClientXmlQueryBuilder
{
    /**
     * Query builder whose main table is QAsset; valueOption is set to null by the constructor and
     * is handed to every QFeature the feature methods create.
     */
    public static class AssetQBuilder extends QBuilder
    {
        protected String valueOption;

        public AssetQBuilder()
        {
            valueOption = null;
        }

        public QTable getMainTable()
        {
            return QAsset.getInstance();
        }

        /**
         * Maps '*' to '%' and '?' to '_', and escapes literal '%', '_' and '@' with a leading '@';
         * for example "a*b_c" becomes "a%b@_c".
         */
        public static String wildcardsToSQL(String s)
        {
            StringBuilder buf = new StringBuilder();
            for (int i=0; i<s.length(); i++)
            {
                char c = s.charAt(i);
                switch (c)
                {
                case '*':
                    // *->%
                    buf.append('%');
                    break;
                case '?':
                    // ?->_
                    buf.append('_');
                    break;

                case '%':
                case '_':
                case '@':
                    // %_@->@%@_@@
                    buf.append('@').append(c);
                    break;
                default:
                    buf.append(c);
                    break;
                }
            }
            return buf.toString();
        }

        /**
         * Convert a wildcard expression to a regular expression with characters escaped.
         *
         * @param wildcard
         * @return a regular expression matching the whole input
         */
        public static String wildcardToRegex(String wildcard)
        {
            // Reads its input in the LIKE form that wildcardsToSQL produces: '%' becomes ".*", '_'
            // becomes ".", and '@' before '%', '_' or '@' yields that character literally; for
            // example "a%b@_c" becomes "^a.*b_c$".
            StringBuilder s = new StringBuilder(wildcard.length());
            s.append('^');
            int length = wildcard.length();
            for (int i = 0; i < length; i++)
            {
               char c = wildcard.charAt(i);
               switch(c)
               {
                  // Escape regexp specific chars
                  case '\\' :
                  case '[' :
                  case ']' :
                  case '$' :
                  case '^' :
                  case '.' :
                  case '(' :
                  case ')' :
                  case '{' :
                  case '}' :
                  case '|' :
                  case '+' :
                     s.append("\\");
                     s.append(c);
                     break;

                  case '%' :
                     s.append(".*");
                     break;

                  case '_' :
                     s.append(".");
                     break;

                  // An '@' at the end, or one followed by any other character, falls through to
                  // the default case and is kept as a literal '@'.
                  case '@' :
                     if (i+1 < length)
                     {
                        char c2 = wildcard.charAt(i + 1);
                        if (c2 == '%' || c2 == '_' || c2 == '@')
                        {
                           s.append(c2);
                           ++i;
                           break;
                        }
                     }
                  // Characters not listed above, such as '*' and '?', are appended unescaped
                  // and keep their regex meaning.
                  default :
                     s.append(c);
               }
            }
            s.append('$');
            return s.toString();
        }

        public static String getMapping(QColumn col)
        {
            // A column whose table is not a QTable, including a null table, fails this test and
            // throws.
            if (col.table instanceof QTable)
            {
                String table = col.table.tableDef.getNodeName();
                if ("asset".equals(table)) table = "";
                StringBuilder sb = new StringBuilder(table);
                sb.append("@").append(col.columnDef.getAttrName());
                return sb.toString();
            }
            else throw new IllegalArgumentException("QColumn.table not a QTable!");
        }

        /**
         * The six-argument overload packs value and value2 into a two-element array with multi
         * false, while featureMulti keeps an Object[] value as alternatives with multi true.
         */
        public QFeature feature(String featureKey, int storage, String op, Object value)
        {
            return new QFeature(featureKey, storage, op, value, valueOption);
        }
        public QFeature feature(String featureKey, int storage, String op, Object value,
                                String op2, Object value2)
        {
            return new QFeature(featureKey, storage, op, value, op2, value2, valueOption);
        }
        public QFeature featureMulti(String featureKey, int storage, String op, Object value)
        {
            return new QFeature(featureKey, storage, op, value, valueOption, true);
        }

        /**
         * Returns a fresh, stateless registry on each call, since lookups go through the current
         * ApplicationSession.
         */
        public AssetIIndexRegistry getRegistry()
        {
            return new AssetIIndexRegistry();
        }

    }

    public static class AssetIIndexRegistry
    {

        public AssetRegistryEntry getRegistryEntryByFeatureKey(String featureKey)
        {
            ApplicationSession appSession = ApplicationSession.getSession();
            // Looks the feature up by a primary key built from the key; if the feature is not in
            // the cached tables, the method returns null.
            Feature feature = appSession.getCachedTables().getEntry(Feature.newPk(featureKey));
            if (feature != null)
            {
                // The javaType of entries built here is always null.
                return new AssetRegistryEntry(feature.getKey(), feature.getValueType(), feature.getStorage(), null, feature.getAttributeMapping());
            }
            return null;
        }
    }

    public static class AssetRegistryEntry
    {
        public String featureKey;
        public FeatureBase.FeatureValueType valueType;
        public FeatureBase.FeatureStorage storage;
        public TypeConversion.JavaType javaType;
        public String mapping;

        public AssetRegistryEntry(String featureKey, FeatureBase.FeatureValueType valueType, FeatureBase.FeatureStorage storage, TypeConversion.JavaType javaType, String mapping)
        {
            this.featureKey = featureKey;
            this.valueType = valueType;
            this.storage = storage;
            this.javaType = javaType;
            this.mapping = mapping;
        }

    }

    /**
     * Part of a query.
     */
    public static class QFeature implements QPart
    {
        /**
         * These fields are package-private, and processCondition writes op directly when it turns
         * "!=" into a negation.
         */
        String featureKey;
        int storage;
        String  op;
        String  op2;
        Object  value;
        String  valueOption;
        String  unit;

        boolean multi;  // special meaning for value as Object[]:
                        // if multi==true:   value= Object[] of alternative values,
                        // if multi==false:  value= Object[] with value= [lower-bound, upper-bound]

        public QFeature(String featureKey, int storage, String op, Object value, String valueOption)
        {
            this.featureKey = featureKey;
            this.storage = storage;
            this.op = op;
            this.value = value;
            this.valueOption = valueOption;
        }
        public QFeature(String featureKey, int storage, String op, Object value, String op2, Object value2, String valueOption)
        {
            // Stores the pair as value = [value, value2]; multi false marks the array as a lower
            // and upper bound rather than alternatives.
            this(featureKey, storage, op, new Object[] { value, value2 }, valueOption);
            this.multi = false;
            this.op2 = op2;
        }
        public QFeature(String featureKey, int storage, String op, Object value, String valueOption, boolean multi)
        {
            this(featureKey, storage, op, value, valueOption);
            this.multi = multi;
        }

        public void setUnit(String unit)
        {
            this.unit = unit;
        }

        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            // Arrays print each element followed by ", ", the last included; key "w", ops ">=" and
            // "<=", values 1 and 2 give "feature(w >=/<= [1, 2, ])".
            buf.append("feature(").append(featureKey).append(" ").append(op);
            if (op2 != null)
                buf.append("/").append(op2);
            buf.append(" ");
            if (value instanceof Object[])
            {
                buf.append("[");
                for (Object o : (Object[])value)
                    buf.append(o instanceof Object[] ? Arrays.toString((Object[])o) : o).append(", ");
                buf.append("]");
            }
            else
                buf.append(value);
            buf.append(")");
            return buf.toString();
        }

    }

    /**
     * Build a query from <code>queryXml</code> with a default builder and
     * registry.
     *
     * @param queryXml
     * @return the query built from <code>queryXml</code>
     */
    public QOp buildQuery(AXml queryXml)
    {
        // Uses a fresh builder, partyId -1, a null locale and a fresh registry.
        return buildQuery(queryXml, new AssetQBuilder(), -1, null, new AssetIIndexRegistry());
    }

    public QOp buildQuery(AXml queryXml
                            , AssetQBuilder qb
                            , int partyId
                            , Locale locale
                            , AssetIIndexRegistry registry
                            )
    {
        // The root AND collects every top-level part, so sibling elements in queryXml are combined
        // with and.
        QOp part = qb.and();
        return buildQuery(queryXml, part, qb, partyId, locale, registry);
    }

    public QOp buildQuery(AXml queryXml
                            , QOp part
                            , AssetQBuilder qb
                            , int partyId
                            , Locale locale
                            , AssetIIndexRegistry registry
                            )
    {
        // getMainTable must return a QAsset, or this cast fails.
        QAsset tAsset = (QAsset)qb.getMainTable();
        processQueryNodes(queryXml, part, tAsset, qb, partyId, locale, registry);
        return part;
    }

    protected void processQueryNodes(AXml parent, QOp part, QAsset tAsset, AssetQBuilder qb, int partyId, Locale locale, AssetIIndexRegistry registry)
    {
        // Each node returned by findAll is turned into zero or one part and added to part in
        // order.
        for (AXml node : parent.findAll())
        {
            processQueryNode(node, part, tAsset, qb, partyId, locale, registry);
        }
    }

    private void processQueryNode(AXml node, QOp part, QAsset tAsset, AssetQBuilder qb, int partyId, Locale locale, AssetIIndexRegistry registry)
    {
        boolean facetFlag = false;
        if ("expr".equalsIgnoreCase(node.getNodeName()))
        {
            // The op attribute defaults to "=", and lhs and rhs are passed to the builder as raw
            // attribute strings.
            QExpr expr = qb.expr(node.getAttr("lhs"), node.getAttr("op", "="), node.getAttr("rhs"));
            // The builder receives a positive "=" comparison wrapped in a not instead of "!=".
            if ("!=".equals(expr.op))
            {
                expr.op = "=";
                part.add(qb.not(expr));
            }
            else
            {
                part.add(expr);
            }
        }
        else if ("condition".equalsIgnoreCase(node.getNodeName()))
        {
            QPart qp = null;
            String key = node.getAttr("name");
            // A condition without a name attribute adds nothing.
            if (key != null)
            {
                String key2 = node.getAttr("name2");
                // With one key, op2 and value2 go to the same feature as a second bound; with
                // name2, op2 and value2 form an independent condition on the second key.
                if (key2 == null)
                {
                    QPart p = processCondition(key, node.getAttr("op"), readValue(node), node.getAttr("op2"), readValue(node, "value2"), facetFlag, node, tAsset, qb, partyId, locale, registry);
                    if (p != null)
                        qp = p;
                }
                else
                {
                    QPart p = processCondition(key, node.getAttr("op"), readValue(node), null, null, facetFlag, node, tAsset, qb, partyId, locale, registry);
                    QPart p2 = processCondition(key2, node.getAttr("op2"), readValue(node, "value2"), null, null, facetFlag, node, tAsset, qb, partyId, locale, registry);
                    // When both keys give a part, the two parts are joined with and.
                    if (p != null && p2 != null)
                        qp = qb.and(p, p2);
                    else if (p != null)
                        qp = p;
                    else if (p2 != null)
                        qp = p2;
                }
                part.add(qp);
            }
        }
        else
        {
            QOp op = null;
            // Element names other than expr, condition, and, or and not are skipped together with
            // all their children.
            if ("and".equalsIgnoreCase(node.getNodeName())) op = qb.and();
            else if ("or".equalsIgnoreCase(node.getNodeName())) op = qb.or();
            else if ("not".equalsIgnoreCase(node.getNodeName())) op = qb.not();
            if (op != null)
            {
                // Children are processed into the new operator before it is attached to part.
                processQueryNodes(node, op, tAsset, qb, partyId, locale, registry);
                part.add(op);
            }
        }
    }

    private QPart processCondition(String key, String op, Object value, String op2, Object value2, boolean facetFlag, AXml node, QAsset tAsset, AssetQBuilder qb, int partyId, Locale locale, AssetIIndexRegistry registry)
    {
        QFeature qf;

        // An unknown feature key throws IllegalArgumentException and aborts the whole build.
        AssetRegistryEntry e = registry.getRegistryEntryByFeatureKey(key);
        if (e == null)
        {
            throw new IllegalArgumentException("Asset Feature "+key+" not found!");
        }
        // The case is chosen by the value: a second value gives a range, an array (from sepchar)
        // gives alternatives, and anything else gives a single comparison; a missing or empty op
        // defaults to "=" in each case.
        if (value2 != null)
        {
            if (op == null || op.length() == 0)
               op = "=";
            qf = qb.feature(key, e.storage.getDBValue(), op, value, op2, value2);
        }
        else if (value instanceof Object[])
        {
            if (op == null || op.length() == 0)
                op = "=";
            qf = qb.featureMulti(key, e.storage.getDBValue(), op, value);
        }
        else
        {
            // A string value is treated as a wildcard pattern for STRING features with no op or
            // LIKE, and for HIERARCHICAL features with no op, LIKE or "="; for example "ab*" on a
            // STRING feature without op becomes LIKE "ab%", while split array values never reach
            // this conversion.
            if (value instanceof String &&
                ((e.valueType == FeatureBase.FeatureValueType.STRING && (op==null || op.length()==0 || "LIKE".equalsIgnoreCase(op))) || 
                 (e.valueType == FeatureBase.FeatureValueType.HIERARCHICAL && (op==null || op.length()==0 || "LIKE".equalsIgnoreCase(op) || "=".equals(op)))) )
            {
                value = AssetQBuilder.wildcardsToSQL((String)value);
                op = "LIKE";
            }
            else if (op == null || op.length() == 0)
               op = "=";
            qf = qb.feature(key, e.storage.getDBValue(), op, value);
        }
        // The value-unit attribute comes from the condition node, so in the two-key form both
        // parts get the same unit.
        qf.setUnit(node.getAttr("value-unit"));
        // op can only be "!=" here if the node supplied it and it was not replaced by LIKE; the
        // feature then carries "=" and is returned inside a not.
        if ("!=".equals(op))
        {
            qf.op = "=";
            return qb.not(qf);
        }
        else
        {
            return qf;
        }
    }

    protected Object readValue(AXml node)
    {
        return readValue(node, "value");
    }

    protected Object readValue(AXml node, String attr)
    {
        // A missing attribute yields null, which processCondition reads as no second value.
        String value = node.getAttr(attr);
        if (value == null)
            return null;
        // The sepchar attribute applies to both value and value2 and is passed to String.split as
        // a regular expression; "a,b,c" with sepchar "," yields {"a", "b", "c"}.
        String sep = node.getAttr("sepchar");
        if (sep == null)
            return value;
        else
            return value.split(sep);
    }

    /**
     * Do a manual query test with query <code>AXml</code> <code>queryXml</code>
     * and application data <code>AXml</code> <code>assetXml</code>.
     *
     * @param args
     */
    public static void main(String[] args)
    {
        AXml queryXml = null;
        AXml assetXml = null;

        QOp query = new ClientXmlQueryBuilder().buildQuery(queryXml);
        ClientAssetFilter filter = new ClientAssetFilter(query, new AssetQBuilder());
        filter.filter(assetXml);
    }

}
