package com.evtator.client.support.misc;

import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.client.support.applet.misc.ListModel;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of data items, implementing the {@link IdentifiableElement} interface
 * for use in {@link ListModel}s.
 */
public class Group<T> implements IdentifiableElement {

    /** The id to identify this group. */
    public final Object id;
    /** A title to be used for display. */
    public final String title;
    /** A list of items associated to this group. */
    public final ListModel<T> items;
    /** A general object to be used for any purpose. */
    public final Object info;

    /**
     * Listener for groups.
     */
    public interface GroupListener {
        /**
         * Index ranges are forwarded unchanged from the item list model.
         */
        public void elementsAdded(Group<?> group, int iStart, int iEnd);
        public void elementsRemoved(Group<?> group, int iStart, int iEnd);
        public void elementsChanged(Group<?> group, int iStart, int iEnd);
        public void dataChanged(Group<?> sourceModel);
    }

    /** List of {@link GroupListener}s. */
    private List<GroupListener> listenerList = new ArrayList<GroupListener>();

    /**
     * Creates a new group.
     *
     * @param id the id identifying the group
     * @param title a title for the group to be displayed
     * @param items the list of items to associate to the group
     * @param info some general object, may be <code>null</code>
     */
    public Group(Object id, String title, ListModel<T> items, Object info) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.info = info;

        // make GroupListener from item list model listener
        items.addListener(new ListModel.GenericListModelListener() {

            @Override
            public void dataChanged(ListModel<?> sourceModel) {
                // The size is read on every pass, so a listener added during dispatch is also
                // notified.
                for (int i = 0; i < listenerList.size(); i++) {
                    listenerList.get(i).dataChanged(Group.this);
                }
            }

            @Override
            public void elementsAdded(ListModel<?> sourceModel, int iStart, int iEnd) {
                for (int i = 0; i < listenerList.size(); i++) {
                    listenerList.get(i).elementsAdded(Group.this, iStart, iEnd);
                }
            }

            @Override
            public void elementsChanged(ListModel<?> sourceModel, int iStart, int iEnd) {
                for (int i = 0; i < listenerList.size(); i++) {
                    listenerList.get(i).elementsChanged(Group.this, iStart, iEnd);
                }
            }

            @Override
            public void elementsRemoved(ListModel<?> sourceModel, int iStart, int iEnd) {
                for (int i = 0; i < listenerList.size(); i++) {
                    listenerList.get(i).elementsRemoved(Group.this, iStart, iEnd);
                }
            }

        });
    }

    @Override
    public boolean isSameElement(Object otherElement) {
        // Groups match when their ids are equal per MiscUtil.isEqual; title, items and info are
        // ignored. The argument is cast to Group.
        return MiscUtil.isEqual(((Group<?>) otherElement).id, id);
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice, and remove drops one
     * occurrence.
     */
    public void addListener(GroupListener l) {
        listenerList.add(l);
    }

    public void removeListener(GroupListener l) {
        listenerList.remove(l);
    }
}
