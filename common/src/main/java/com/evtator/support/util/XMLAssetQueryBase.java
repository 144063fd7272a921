package com.evtator.support.util;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Xml;

import java.util.Locale;

/**
 * An asset query held as search XML:
 * <pre>
 * &lt;query type="asset" [query-mode="history|checkedout"] [sql="true"] [expand-only="true"]&gt;
 *   &lt;condition name="evtator:asset.id" [op="="] value="42" [sepchar=","]/&gt;  (all combined by AND)
 *   &lt;and|or|not&gt; conditions &lt;/...&gt;
 *   &lt;relation type=".." target=".."&gt;&lt;source/&gt;&lt;target/&gt;&lt;link/&gt;&lt;/relation&gt;
 *   &lt;tree direction="children|parents|both" recursive=".." include-start-asset=".."&gt;
 *     &lt;start-asset id=".." [version=".."]/&gt; &lt;rel-filter type=".." [element="false"]/&gt;
 *   &lt;/tree&gt;
 *   &lt;sortorders&gt;&lt;order by="@name" ascending="true"/&gt;&lt;/sortorders&gt;
 * &lt;/query&gt;
 * </pre>
 * Conditions with the operators "isnull" and "isnotnull" need no value.
 */
public class XMLAssetQueryBase {

    /** Which assets are searched besides the current versions (the default, mode null). */
    public enum QueryMode { HISTORY, CHECKEDOUT }

    /** The function condition of the query of the user's tasks. */
    private static final String MY_TASKS = "evtator:function.my-tasks";

    /**
     * Not copied unless cloning is requested, so changes here show in the caller's XML and vice
     * versa. root() casts it, so it must be an AXml.
     */
    protected Xml searchXml;
    /**
     * Stays -1 while the query is not a stored one.
     */
    private int id = -1;
    private String name;

    public XMLAssetQueryBase() {
        this((String) null);
    }

    public XMLAssetQueryBase(String name) {
        this.name = name;
        this.searchXml = AXml.createElement("query").setAttr("type", "asset");
    }

    public XMLAssetQueryBase(Xml searchXml) {
        this(searchXml, false);
    }

    /** @param cloneXml whether the query works on a copy of the search XML */
    public XMLAssetQueryBase(Xml searchXml, boolean cloneXml) {
        this(-1, null, searchXml, cloneXml);
    }

    public XMLAssetQueryBase(int id, String name, Xml searchXml) {
        this(id, name, searchXml, false);
    }

    public XMLAssetQueryBase(int id, String name, Xml searchXml, boolean cloneXml) {
        this.id = id;
        this.name = name;
        if (searchXml == null) {
            this.searchXml = AXml.createElement("query").setAttr("type", "asset");
        } else {
            // Cloning casts the given XML to AXml, so it must be one.
            this.searchXml = cloneXml ? ((AXml) searchXml).cloneMutableDeep() : searchXml;
        }
    }

    /** The id of a stored query, -1 for none. */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Xml getSearchXml() {
        return searchXml;
    }

    /** The XSL stylesheet element of the search XML ("xsl:stylesheet"), null if there is none. */
    public Xml getXslStylesheet() {
        return root().find("xsl:stylesheet");
    }

    public boolean isSQLMode() {
        return searchXml.getAttrBoolean("sql", false);
    }

    public void setQueryMode(QueryMode mode) {
        // Mode null stands for the current versions. Other modes are written in lower case, e.g.
        // HISTORY as "history".
        searchXml.setAttr("query-mode", mode == null ? null : mode.name().toLowerCase(Locale.ROOT));
    }

    /** Whether only the expansion (tree) part of the query is run. */
    public void setExpandOnly(boolean expandOnly) {
        // Only true is written; false passes null.
        searchXml.setAttr("expand-only", expandOnly ? "true" : null);
    }

    /** Whether this is the query of the user's tasks. */
    public boolean isMyTaskQuery() {
        return root().find("condition@name", MY_TASKS) != null;
    }

    // ---- conditions ----

    public Xml addCondition(String key, Object value) {
        // Conditions placed directly under the query element are combined by AND.
        return addCondition(searchXml, key, null, value);
    }

    public Xml addCondition(String key, String operator, String value) {
        return addCondition(searchXml, key, operator, value);
    }

    public Xml addCondition(Xml parent, String key, Object value) {
        return addCondition(parent, key, null, value);
    }

    /** Adds a condition "key operator value" (operator null for "=") to the parent element. */
    public Xml addCondition(Xml parent, String key, String operator, Object value) {
        // The parent must be an AXml, such as an element returned by createAnd, createOr or
        // createNot.
        AXml c = ((AXml) parent).appendNewChild("condition");
        c.setAttr("name", key);
        if (operator != null) {
            c.setAttr("op", operator);
        }
        // A null value leaves out the value attribute, which the unary operators "isnull" and
        // "isnotnull" rely on.
        if (value != null) {
            // Converted by TypeConversion.toString, so dates are written as xs date/time values
            // and a one-element list as its element.
            c.setAttr("value", TypeConversion.toString(value));
        }
        return c;
    }

    public Xml addInCondition(String key, Iterable<?> values, char sepChar) {
        return addInCondition(searchXml, key, values, sepChar);
    }

    /** A condition matching any of the values, given as one value split at the separator. */
    public Xml addInCondition(Xml parent, String key, Iterable<?> values, char sepChar) {
        // [1, 2, 3] with ',' gives value "1,2,3" and sepchar ",". A value containing the separator
        // would be split there. No values give an empty value, which isEmptyCondition treats as
        // restricting nothing.
        StringBuilder buf = new StringBuilder();
        for (Object v : values) {
            if (buf.length() > 0) {
                buf.append(sepChar);
            }
            buf.append(TypeConversion.toString(v));
        }
        AXml c = (AXml) addCondition(parent, key, null, buf.toString());
        c.setAttr("sepchar", String.valueOf(sepChar));
        return c;
    }

    public Xml addIsNullCondition(Xml parent, String key) {
        return addCondition(parent, key, "isnull", null);
    }

    public Xml createAnd(Xml parent) {
        return ((AXml) parent).appendNewChild("and");
    }

    public Xml createOr() {
        return createOr(searchXml);
    }

    public Xml createOr(Xml parent) {
        return ((AXml) parent).appendNewChild("or");
    }

    public Xml createNot() {
        return createNot(searchXml);
    }

    public Xml createNot(Xml parent) {
        return ((AXml) parent).appendNewChild("not");
    }

    public Xml createRelation(Xml parent) {
        return ((AXml) parent).appendNewChild("relation");
    }

    /** Whether the operator needs no value ("isnull", "isnotnull"). */
    public static boolean isUnaryOperator(String op) {
        // Compared case-insensitively. A null operator is not unary.
        return "isnull".equalsIgnoreCase(op) || "isnotnull".equalsIgnoreCase(op);
    }

    /**
     * Whether a condition element restricts nothing: it has no name, or no value and no unary
     * operator.
     */
    public static boolean isEmptyCondition(AXml condition) {
        String n = condition.getAttr("name");
        if (n == null || n.isEmpty()) {
            return true;
        }
        String v = condition.getAttr("value");
        // An empty value still restricts when the operator is unary, e.g. op "isnull".
        return (v == null || v.isEmpty()) && !isUnaryOperator(condition.getAttr("op"));
    }

    // ---- sorting ----

    /** Adds a sort order after the existing ones, e.g. by "@name" or a feature key. */
    public void addSorting(String by, boolean ascending) {
        // Each call appends another order element. clearSorting removes the whole sortorders
        // element.
        AXml order = root().create("sortorders").appendNewChild("order");
        order.setAttr("by", by);
        order.setAttr("ascending", ascending);
    }

    public void clearSorting() {
        AXml sortorders = root().find("sortorders");
        if (sortorders != null) {
            sortorders.remove();
        }
    }

    // ---- tree queries ----

    /** The assets related to start assets by relations of given types. */
    public class TreeQuery {
        private final AXml xml;

        TreeQuery(String direction) {
            // A query has one tree part only, so an existing one is removed before the new one is
            // appended.
            AXml old = root().find("tree");
            if (old != null) {
                old.remove();
            }
            xml = root().appendNewChild("tree");
            xml.setAttr("direction", direction);
        }

        /** Whether relations are followed further than one step. */
        public void setRecursive(boolean recursive) {
            xml.setAttr("recursive", recursive);
        }

        /** Whether the start assets belong to the result. */
        public void setIncludeStartAsset(boolean include) {
            xml.setAttr("include-start-asset", include);
        }

        public void addStartAsset(long assetId) {
            // May be called several times; every start-asset element is a start.
            xml.appendNewChild("start-asset").setAttr("id", assetId);
        }

        public void addStartAsset(long assetId, int version) {
            xml.appendNewChild("start-asset").setAttr("id", assetId).setAttr("version", version);
        }

        /** Follows the relations of the element relation type (e.g. "actual"). */
        public void addRelFilter(String relType) {
            addRelFilter(relType, true);
        }

        /** @param elementRel whether the type is an element relation type, else an asset relation key */
        public void addRelFilter(String relType, boolean elementRel) {
            AXml f = xml.appendNewChild("rel-filter");
            f.setAttr("type", relType);
            if (!elementRel) {
                // Element relation types are the default, so the attribute is written only for
                // asset relation keys.
                f.setAttr("element", false);
            }
        }
    }

    /** Replaces the tree part by a query of the children of start assets. */
    public TreeQuery createChildTreeQuery() {
        return new TreeQuery("children");
    }

    public TreeQuery createParentTreeQuery() {
        return new TreeQuery("parents");
    }

    public TreeQuery createParentAndChildQuery() {
        return new TreeQuery("both");
    }

    private AXml root() {
        return (AXml) searchXml;
    }
}
