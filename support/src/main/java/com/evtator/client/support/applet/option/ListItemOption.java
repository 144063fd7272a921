/*
 * Keeps a value that must match one of the value items in an ordered list of value and separator
 * items, and notifies item-list listeners separately from the value listeners inherited from Var.
 * Items come from an ItemList builder, and both the constructor and setItems choose the starting
 * value with initialValue, falling back to the first value item when the requested value is
 * absent. setValue checks every write against the current items through isValidValue. setItems,
 * appendItems and setTextForValue each end by firing an item-list ChangeEvent. Separators carry
 * text only and never match a value.
 */
package com.evtator.client.support.applet.option;

import com.evtator.client.support.applet.misc.var.Var;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An option with a fixed list of items to choose from.
 * - setValue(V v) throws IllegalArgumentException if given value is not part of itemList
 * - handles list of items (items can be replaced or appended, item texts can change)
 * - the value is always part of the item list
 */
public class ListItemOption<T> extends Var<T> {
    /**
     * Live item list; when built from an ItemList it is the very list that ItemList.getItems
     * returns, so items added to that ItemList afterwards appear here without any item-list event.
     */
    private final List<Item<T>> items;

    public ListItemOption() {
        super(null);
        this.items = new ArrayList<Item<T>>();
    }

    public ListItemOption(ItemList<T> items) {
        this(items, null);
    }

    /**
     * @param initialValue if value is not part of the item list, then the first value item is selected
     */
    public ListItemOption(ItemList<T> items, T initialValue) {
        // Example: with items [separator, V1, V2], initialValue V5 starts at V1, initialValue V2
        // starts at V2, and an empty list starts at null.
        super(initialValue(items.getItems(), initialValue));
        this.items = items.getItems();
    }

    /**
     * Scans in list order, remembering the first value item as the fallback and returning at the
     * first value equal to initialValue by isEqual; separators are skipped, and with no value
     * items the result is null.
     */
    private static <T> T initialValue(List<Item<T>> items, T initialValue) {
        T dfltValue = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).hasValue()) {
                T v = items.get(i).getValue();
                if (dfltValue == null) {
                    dfltValue = v;
                }
                if (isEqual(v, initialValue)) {
                    return v;
                }
            }
        }
        return dfltValue;
    }

    public List<Item<T>> getItems() {
        return items;
    }

    public void setItems(ItemList<T> items, T value) {
        T newValue = initialValue(items.getItems(), value);
        // Copies the source first because items.getItems() can be this.items itself when the
        // option was built from that same ItemList, and clearing would then empty the source
        // before addAll.
        List<Item<T>> newItems = new ArrayList<Item<T>>(items.getItems());
        this.items.clear();
        this.items.addAll(newItems);
        // Set only after the new items are in place, so setValue validates against them; a new
        // list holding separators but no value items yields null, which setValue rejects with
        // IllegalArgumentException.
        setValue(newValue);
        fireItemListChanged();
    }

    public void setItems(ItemList<T> items) {
        // Passes the current value so it is kept when the new list contains it; otherwise the
        // first value item is chosen.
        setItems(items, value);
    }

    public void appendItems(ItemList<T> items) {
        // Appends without revalidating or changing the current value.
        this.items.addAll(items.getItems());
        fireItemListChanged();
    }

    /**
     * Returns the values of value items in list order, leaving out separators and keeping
     * duplicates.
     */
    public List<T> getOptions() {
        List<T> result = new ArrayList<T>();
        for (Item<T> item : items) {
            if (item.hasValue()) {
                result.add(item.getValue());
            }
        }
        return result;
    }


    @Override
    public void setValue(T value) {
        // A rejected value never reaches Var, so the old value stays.
        if (!isValidValue(value)) {
            throw new IllegalArgumentException("Value not in item list: " + value);
        }
        super.setValue(value);
    }

    public boolean isValidValue(T value) {
        // An empty list accepts only null; otherwise a value is valid only if some value item
        // holds an equal value, so null passes only when a value item holds null.
        return (items.size() == 0 && value == null) || containsValue(value);
    }

    public boolean containsValue(T value) {
        for (Item<T> item : items) {
            if (item.hasValue() && isEqual(item.getValue(), value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * List entry shown to the user: hasValue is false for separators, whose getValue is null, and
     * isSelectableByUser lets a value item be shown but not picked.
     */
    public interface Item<T> {
        boolean hasValue();
        T getValue();
        boolean isSelectableByUser();
        void setText(String s);
    }

    private static class SeparatorItem<T> implements Item<T> {
        private String text;

        public SeparatorItem(String text) {
            this.text = text;
        }

        @Override
        public T getValue() {
            return null;
        }

        @Override
        public boolean hasValue() {
            return false;
        }

        @Override
        public boolean isSelectableByUser() {
            return false;
        }

        @Override
        public void setText(String text) {
            this.text = text;
        }


        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Value item whose name is the display text returned by toString and replaced by setText.
     */
    private static class ValueItem<T> implements Item<T> {
        private T value;
        private String name;
        private boolean isSelectable;

        public ValueItem(T value, String name, boolean isSelectable) {
            this.value = value;
            this.name = name;
            this.isSelectable = isSelectable;
        }

        @Override
        public boolean hasValue() {
            return true;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public boolean isSelectableByUser() {
            return isSelectable;
        }


        @Override
        public void setText(String text) {
            name = text;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Definition of possible value items.
     */
    public static class ItemList<T> {
        private List<Item<T>> itemList = new ArrayList<Item<T>>();

        /**
         * Create new item list with no entries.
         */
        public static <T> ItemList<T> create() {
            return new ItemList<T>();
        }

        /**
         * Create new item list filled with given values.
         */
        public static <T> ItemList<T> create(Collection<? extends T> values) {
            ItemList<T> result = new ItemList<T>();
            for (T item : values) {
                result.addValue(item);
            }
            return result;
        }

        /**
         * Add a separator.
         */
        public void addSeparator(String text) {
            Item<T> item = ListItemOption.createSeparatorItem(text);
            itemList.add(item);
        }

        /**
         * Add an entry with the value as visible text. If value is not a string and string representation
         * is expected use {@link #addValue(Object, String)} instead.
         */
        public void addValue(T value) {
            // String concatenation turns a null value into the text "null".
            addValue(value, "" + value);
        }

        /**
         * Add an entry with the given name.
         */
        public void addValue(T value, String name) {
            itemList.add(ListItemOption.createValueItem(value, name, true));
        }

        /**
         * Add an entry with the given name but make it not selectable.
         */
        public void addUnselectableValue(T value, String name) {
            itemList.add(ListItemOption.createValueItem(value, name, false));
        }

        public ListItemOption<T> createOption() {
            return new ListItemOption<T>(this);
        }
        public ListItemOption<T> createOption(T initialValue) {
            return new ListItemOption<T>(this, initialValue);
        }

        public List<Item<T>> getItems() {
            return itemList;
        }
    }

    private static <T> Item<T> createSeparatorItem(String text) {
        return new SeparatorItem<T>(text);
    }

    private static <T> Item<T> createValueItem(T value, String name, boolean isSelectable) {
        return new ValueItem<T>(value, name, isSelectable);
    }

    /**
     * Null-safe equality: two nulls are equal, otherwise the result is v1.equals(v2).
     */
    public static <T> boolean isEqual(T v1, T v2) {
        if (v1 == null) {
            return v2 == null;
        } else {
            return v1.equals(v2);
        }
    }

    public void setTextForValue(T value, String text) {
        // Renames every item holding the value, and fires the item-list event even when no item
        // matched.
        for (Item<T> item : items) {
            if (item.hasValue() && isEqual(item.getValue(), value)) {
                item.setText(text);
            }
        }
        fireItemListChanged();
    }

    /// Item list change listener

    private List<ChangeListener> itemListChangeListeners = new ArrayList<ChangeListener>();;

    public void addItemListChangeListener(ChangeListener l) {
        itemListChangeListeners.add(l);
    }

    public void removeItemListChangeListener(ChangeListener l) {
        itemListChangeListeners.remove(l);
    }

    /**
     * Iterates the live listener list, so a listener must not add or remove item-list listeners
     * from inside stateChanged.
     */
    private void fireItemListChanged() {
        ChangeEvent changeEvent = new ChangeEvent(this);
        for (ChangeListener l : itemListChangeListeners) {
            l.stateChanged(changeEvent);
        }
    }

    /**
     * Clears only the item-list listeners kept in this class.
     */
    public void removeAllListeners() {
        itemListChangeListeners.clear();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("[");
        boolean first = true;
        for (Item<T> item : getItems()) {
            if (!first) {
                buf.append(", ");
            } else {
                first = false;
            }
            // Separators print as their text followed by =null.
            buf.append(item.toString()).append("=").append(item.getValue());
        }
        buf.append("]");
        return buf.toString();
    }
}
