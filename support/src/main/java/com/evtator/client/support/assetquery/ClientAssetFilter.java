/*
 * Evaluates a query tree against one asset by recursive descent. filter hands the root operator to
 * matches, which dispatches on the part's type: operators combine the results of their children,
 * expressions compare two operands resolved against the asset, and feature conditions gather the
 * asset's values for the feature and test each one. The registry taken from the query builder at
 * construction decides where featureValues reads a feature from. Both expressions and features end
 * in compare, so they share one comparison rule.
 */
package com.evtator.client.support.assetquery;

import com.evtator.client.support.assetquery.ClientXmlQueryBuilder.AssetQBuilder;
import com.evtator.client.support.assetquery.ClientXmlQueryBuilder.AssetRegistryEntry;
import com.evtator.client.support.assetquery.ClientXmlQueryBuilder.QFeature;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.support.model.QBuilder;
import com.evtator.support.model.QColumn;
import com.evtator.support.model.QExpr;
import com.evtator.support.model.QOp;
import com.evtator.support.model.QPart;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tests an asset's XML against a query built by {@link ClientXmlQueryBuilder}, on the client,
 * without asking the server. A feature stored in the asset row is read from the attribute its
 * mapping names, other features from the asset's <code>asset_feature</code> children; a
 * multi-valued feature matches if one of its values does. Values compare as numbers where both
 * sides are numbers, else as text; LIKE patterns use the SQL wildcards '%' and '_'.
 */
public class ClientAssetFilter {
    /**
     * The attributes of an asset_feature element, tried in this order. The first one present is
     * the value, so an element that carries several attributes still contributes one value.
     */
    private static final String[] FEATURE_VALUE_ATTRS = { "value_key", "value_string", "value_long", "value_double", "value_asset_id" };

    private final QOp query;
    /**
     * Consulted by featureValues for each feature condition to learn whether the feature lives in
     * the asset row and under which mapping.
     */
    private final ClientXmlQueryBuilder.AssetIIndexRegistry registry;

    public ClientAssetFilter(QOp query, AssetQBuilder qb) {
        this.query = query;
        this.registry = qb.getRegistry();
    }

    /** Whether the asset matches the query. */
    public boolean filter(AXml assetXml) {
        return matches(query, assetXml);
    }

    private boolean matches(QPart part, AXml asset) {
        // A null part, including a null root query, matches every asset.
        if (part == null)
            return true;
        if (part instanceof QOp) {
            QOp op = (QOp) part;
            // OR stops at the first matching child and skips null children, so an OR with no
            // parts, or with only nulls, is false.
            if (QBuilder.OR.equals(op.op)) {
                for (QPart p : op.parts) {
                    if (p != null && matches(p, asset))
                        return true;
                }
                return false;
            }
            // Every other operator is treated as AND over all children, evaluated without stopping
            // early, and NOT negates that conjunction: NOT(a, b) is true unless both match. With
            // no parts AND gives true and NOT gives false, and a null child counts as a match.
            boolean all = true;
            for (QPart p : op.parts)
                all &= matches(p, asset);
            return QBuilder.NOT.equals(op.op) ? !all : all;
        }
        if (part instanceof QExpr) {
            QExpr e = (QExpr) part;
            // Both sides are resolved to concrete values first, so a column compared with a
            // literal reads the asset's attribute before comparing.
            return compare(operand(e.lhs, asset), e.op, operand(e.rhs, asset));
        }
        if (part instanceof QFeature)
            return matchesFeature((QFeature) part, asset);
        // Any other part type is rejected rather than silently matched.
        throw new IllegalArgumentException("Unsupported query part " + part);
    }

    /** A column or an "@attr" path gives the asset's value, anything else is taken as it is. */
    private static Object operand(Object o, AXml asset) {
        // A column is turned into the asset attribute path through the builder's static mapping.
        if (o instanceof QColumn)
            return asset.get(AssetQBuilder.getMapping((QColumn) o));
        // Only strings that start with '@' are read from the asset; for example "@name" yields the
        // attribute, while "name" is compared as literal text.
        if (o instanceof String && ((String) o).startsWith("@"))
            return asset.get((String) o);
        return o;
    }

    private boolean matchesFeature(QFeature f, AXml asset) {
        for (String v : featureValues(f.featureKey, asset)) {
            // An array value is either a list of alternatives (multi, where any one suffices) or a
            // range whose two bounds must both hold.
            if (f.value instanceof Object[]) {
                Object[] values = (Object[]) f.value;
                if (f.multi) {
                    for (Object alt : values) {
                        if (compare(v, f.op, alt))
                            return true;
                    }
                } else if (compare(v, f.op, values[0]) && compare(v, f.op2 != null ? f.op2 : f.op, values[1])) {
                    return true;
                }
            } else if (compare(v, f.op, f.value)) {
                return true;
            }
        }
        // An asset without any value for the feature matches nothing, even with "!=".
        return false;
    }

    private List<String> featureValues(String featureKey, AXml asset) {
        List<String> result = new ArrayList<String>();
        AssetRegistryEntry entry = registry.getRegistryEntryByFeatureKey(featureKey);
        // For a feature stored in the asset row, only the mapped attribute is read; "@" is
        // prefixed unless the mapping already contains one, so "title" becomes "@title".
        if (entry != null && entry.storage == FeatureBase.FeatureStorage.ASSET && entry.mapping != null) {
            String v = asset.get(entry.mapping.contains("@") ? entry.mapping : "@" + entry.mapping);
            if (v != null)
                result.add(v);
            // Returns here even when the attribute is missing, so asset-row features never fall
            // back to the child elements.
            return result;
        }
        // Otherwise every asset_feature child whose feature attribute equals the key adds at most
        // one value.
        for (AXml featureXml : asset.findAll("asset_feature")) {
            if (!featureKey.equals(featureXml.getAttr("feature")))
                continue;
            for (String attr : FEATURE_VALUE_ATTRS) {
                String v = featureXml.getAttr(attr);
                if (v != null) {
                    result.add(v);
                    break;
                }
            }
        }
        return result;
    }

    /** value op pattern; a missing value matches no comparison. */
    static boolean compare(Object value, String op, Object pattern) {
        // Null on either side fails every operator, including LIKE and "!=".
        if (value == null || pattern == null)
            return false;
        String v = value.toString();
        String p = pattern.toString();
        // The pattern is turned into a regular expression by the builder. It must match the whole
        // value, ignores case, and lets '.' cross line breaks.
        if ("LIKE".equalsIgnoreCase(op))
            return Pattern.compile(AssetQBuilder.wildcardToRegex(p), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v).matches();
        int c;
        try {
            // A numeric comparison is used only when both trimmed sides parse as doubles;
            // otherwise the comparison is case-sensitive text order. For example, "9" < "10" holds
            // numerically, but "9a" vs "10" compares as text and gives '9' > '1'.
            c = Double.compare(Double.parseDouble(v.trim()), Double.parseDouble(p.trim()));
        } catch (NumberFormatException e) {
            c = v.compareTo(p);
        }
        // A null operator means equality.
        switch (op == null ? "=" : op) {
        case "=": return c == 0;
        case "!=":
        case "<>": return c != 0;
        case "<": return c < 0;
        case "<=": return c <= 0;
        case ">": return c > 0;
        case ">=": return c >= 0;
        // Unknown operators throw instead of evaluating to false.
        default: throw new IllegalArgumentException("Unsupported operator " + op);
        }
    }
}
