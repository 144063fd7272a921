package com.evtator.client.support.misc;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.AsyncCommand;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XMLSorter;
import com.ibm.icu.text.CollationKey;
import com.ibm.icu.text.Collator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Option with a value, a label and optional xml.
 */
public class Option implements XMLSorter.XmlObject, Cloneable {

    /**
     * Interface to order a option list. Use
     * Option.getLabelSorter for default implementation.
     */
    public interface OptionSorter {
        void sortOptions(List<? extends Option> options);
    }

    /**
     * Compares options labels through a collator.
     */
    private static final class OptionComparator implements Comparator<Option> {
        private boolean ascending = true;

        public OptionComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(Option o1, Option o2) {
            // The collation key is cached per option and rebuilt when the collator changes.
            int res = o1.getLabelCollationKey().compareTo(o2.getLabelCollationKey());
            // Negating flips the order for descending sorts; compareTo never returns
            // Integer.MIN_VALUE for collation keys, so the negation cannot overflow.
            return ascending ? res : -res;
        }
    }

    /**
     * @param ascending
     * @return a label sorter
     */
    public static OptionSorter getLabelSorter(final boolean ascending) {
        // Each call returns a new sorter; the ascending flag is fixed when it is created.
        return new OptionSorter() {
            @Override
            public void sortOptions(List<? extends Option> options) {
                // check change in language
                if (!LOC.equals(ApplicationSession.getSession().getLocale())) {
                    // The locale and collator are static, so a language switch in one sorter
                    // changes the ordering used by every option.
                    LOC = ApplicationSession.getSession().getLocale();
                    COLLATOR = Collator.getInstance(LOC);
                }
                Collections.sort(options, new OptionComparator(ascending));
            }
        };
    }

    /**
     * Read once at class load; the session must already exist before Option is first touched, or
     * this initializer fails.
     */
    private static Locale LOC = ApplicationSession.getSession().getLocale();
    private static Collator COLLATOR = Collator.getInstance(LOC);

    /**
     * Null (not set, empty value) option
     */
    public static final Option NULL = new Option(null, "", null);

    /**
     * The java object value.
     */
    public Object value;

    /**
     * Language dependend label.
     */
    public final String label;

    /**
     * Language dependend label used in popups.
     */
    private String popupLabel = null;

    /**
     * Xml describing the option.
     */
    public AXml xml;

    /**
     * Option is selected or not
     */
    private boolean selected;

    /**
     * Supports multiple selected values or not
     */
    private final boolean multiValue;

    /**
     * True if this option is an "unknown" option
     */
    private final boolean unknown;


    /**
     * Lazily built from getPopupLabel() and cleared whenever the popup label changes.
     */
    private CollationKey labelKey = null;

    /**
     * Collator that built labelKey.
     */
    private Collator labelKeyCollator = null;

    /**
     * A joker like '*'
     *
     * @param arg  Object.
     *
     * @return false, if arg is not a joker
     *         true, if arg is a String and ends with *
     */
    public static boolean isJokerValue(Object arg) {
        // Any string ending in '*' counts, not only "*" itself, so "abc*" is a joker value too.
        return arg instanceof String && ((String)arg).endsWith("*");
    }

    /**
     * JOKER option.
     */
    public static final Option JOKER = new Option("*", "*", null);
    public Option(Object value, String label, AXml xml) {
        this(value, label, xml, false, false, false);
    }
    public Option(Object value, String label, AXml xml, boolean selected, boolean multivalue, boolean unknown) {
        this.value = value;
        // A null label becomes "", so label is never null and equals/hashCode can use it without
        // checks.
        this.label = label!=null ? label : "";
        this.xml = xml;
        this.selected = selected;
        this.multiValue = multivalue;
        this.unknown = unknown;
    }
    @Override
    public Option clone() {
        try {
            // Shallow copy: value, xml and the cached collation key are shared with the original.
            return (Option) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
    @Override
    public int hashCode() {
        // The popup label takes part in identity, so two options with the same value but different
        // popup labels are not equal.
        String string = label;
        if (popupLabel != null) {
            string = string + popupLabel;
        }
        // Mutable value feeds the hash, so changing value while the option sits in a hash set
        // makes it unfindable.
        return value == null ? string.hashCode() : string.hashCode() + value.hashCode();
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match keeps subclasses unequal to plain options even with the same value and
        // labels.
        if (obj.getClass() != getClass())
            return false;
        final Option other = (Option) obj;
        if (this.value == null && other.value == null) {
            return isEqualsLabels(other);
        }
        if (this.value == null || other.value == null) {
            return false;
        }

        return this.value.equals(other.value) && isEqualsLabels(other);
    }

    private boolean isEqualsLabels(Option other) {
        if (!other.label.equals(label)) {
            return false;
        }
        if (other.popupLabel == null && this.popupLabel == null) {
            return true;
        }
        if (other.popupLabel != null && this.popupLabel != null) {
            return other.popupLabel.equals(this.popupLabel);
        }
        return false;
    }
    public AXml getXml() {
        return xml;
    }

    public boolean isNull() {
        return value == null;
    }
    public boolean isSelected() {
        return selected;
    }
    public boolean isCommand() {
        return false;
    }
    public AsyncCommand createCommand() {
        return null;
    }
    public void setSelected(boolean v) {
        selected = v;
    }
    public boolean isMultiValue() {
        return multiValue;
    }
    public boolean isUnknown() {
        return unknown;
    }
    public long getCount() {
        // -1 means no count, either because there is no xml or the attribute is missing.
        return xml!=null ?  xml.getAttrLong("corpus:count", -1) : -1;
    }

    public boolean isAll() {
        if (value != null) {            // java value != null -> not "All"
            return false;
        }
        // A null value is "All" when there is no xml at all, or the xml marks the option as empty.
        return xml == null || xml.getAttrBoolean("corpus:is_empty", false);
    }

    public Object getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Access method for option labels
     *
     * @return collation key used for string collation when comparing strings.
     */
    public CollationKey getLabelCollationKey() {
        Collator collator = COLLATOR;
        if (labelKey == null || labelKeyCollator != collator) {
            // The popup label, if set, is the collation text; otherwise the plain label.
            labelKey = collator.getCollationKey(getPopupLabel());
            labelKeyCollator = collator;
        }
        return labelKey;
    }

    public String getPopupLabel() {
        if (popupLabel != null) {
            return popupLabel;
        }
        return label;
    }

    /**
     * @param popupLabel The popup label to set.
     */
    public void setPopupLabel(String popupLabel) {
        this.popupLabel = popupLabel;
        // Drops the cached key so the next sort collates the new text.
        labelKey = null;
    }

    @Override
    public String toString() {
        // An empty label shows the popup label instead, when one is set.
        if (label.length() == 0 && popupLabel != null) {
            return popupLabel;
        }
        return label;
    }
    public String toDebugString() {
        String result = label + " (" + value + ")";
        if (selected) {
            result += " *selected*";
        }
        return result;
    }
}
