/*
 * Orders AXml rows by a list of sort columns, each made of a key passed to AXml.get, a value class
 * and a direction. addSortColumn fills three parallel lists at the same index, so columns are
 * compared in the order they were added and a later column only breaks ties of the earlier ones.
 * Each cell is converted by value() to the column's class and compared by compareValues, with
 * strings going through a Collator for the locale. sortCXml sorts rows in place, and
 * sortXmlObjects sorts wrapper objects by their XML with the same rules.
 */
package com.evtator.support.xml;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Sorts XML rows by values at paths ("@name", "a.b@c"), each column with a data type and a
 * direction. Missing values sort first.
 */
public class XMLSorter implements Comparator<AXml> {

    /** An object sorted by its XML. */
    public interface XmlObject {
        AXml getXml();
    }

    /**
     * Parallel lists: index i of each list describes sort column i.
     */
    private final List<String> keys;
    private final List<Class<?>> types;
    private final List<Boolean> ascending;
    private final Collator collator;

    public XMLSorter(int columns, Locale locale) {
        keys = new ArrayList<>(columns);
        types = new ArrayList<>(columns);
        ascending = new ArrayList<>(columns);
        collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
    }

    /** The class of a data type name: number, int(eger), long, date/dateTime, boolean, else String. */
    public static Class<?> getDataTypeClass(String dataType) {
        // Matching ignores case, so "DateTime" gives XsDateTime; null and unknown names give
        // String.
        switch (dataType == null ? "" : dataType.toLowerCase(Locale.ROOT)) {
        case "number":
        case "double":
        case "float":
            return Double.class;
        case "int":
        case "integer":
            return Integer.class;
        case "long":
            return Long.class;
        case "date":
        case "datetime":
        case "time":
            return XsDateTime.class;
        case "boolean":
            return Boolean.class;
        default:
            return String.class;
        }
    }

    public void addSortColumn(String key, Class<?> type, boolean ascending) {
        keys.add(key);
        types.add(type);
        this.ascending.add(ascending);
    }

    @Override
    public int compare(AXml a, AXml b) {
        for (int i = 0; i < keys.size(); i++) {
            int c = compareValues(value(a.get(keys.get(i)), types.get(i)), value(b.get(keys.get(i)), types.get(i)));
            if (c != 0) {
                // The sign flip also applies to the null order, so in a descending column missing
                // values come last.
                return ascending.get(i) ? c : -c;
            }
        }
        return 0;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private int compareValues(Object x, Object y) {
        if (x == null || y == null) {
            // Null is less than any value, and two nulls are equal.
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof String) {
            return collator.compare(x, y);
        }
        return ((Comparable) x).compareTo(y);
    }

    private static Object value(String s, Class<?> type) {
        // String columns compare the text as it is, without trimming.
        if (s == null || type == String.class) {
            return s;
        }
        try {
            String t = s.trim();
            if (type == Double.class) {
                return Double.valueOf(t);
            } else if (type == Integer.class) {
                return Integer.valueOf(t);
            } else if (type == Long.class) {
                return Long.valueOf(t);
            } else if (type == Boolean.class) {
                return Boolean.valueOf(t);
            } else if (type == XsDateTime.class) {
                return XsDateTime.fromString(t);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return s;
    }

    public void sortCXml(List<AXml> rows) {
        Collections.sort(rows, this);
    }

    public void sortXmlObjects(List<? extends XmlObject> objects) {
        Collections.sort(objects, (x, y) -> compare(x.getXml(), y.getXml()));
    }
}
