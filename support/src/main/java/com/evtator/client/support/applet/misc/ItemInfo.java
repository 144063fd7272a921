package com.evtator.client.support.applet.misc;

/**
 * An item with the name it is shown under, e.g. in a combo box or a selection list.
 */
public class ItemInfo<T> {
    public final T item;
    public final String displayName;

    public ItemInfo(T item, String displayName) {
        this.item = item;
        this.displayName = displayName;
    }

    public static <T> ItemInfo<T> create(T item, String displayName) {
        return new ItemInfo<T>(item, displayName);
    }

    /**
     * Returns the display name, so components that show items through toString, such as a
     * JComboBox with its default renderer, show that name.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
