package com.evtator.client.uisupport.groupedlistview;

import com.evtator.client.support.applet.misc.ListModel;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Group;
import com.evtator.client.uisupport.util.ListSelectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * @param <T> Type of element
 */
class SelectionManager<T> {

    private final GroupedListViewInterface<T> groupedListView;
    private final DefaultListSelectionModel listSelectionModel = new DefaultListSelectionModel();
    private final ListSelectionManager.SelectionItemContainer selectionItemContainer;
    private final ListSelectionManager listSelectionManager;
    private final List<SelectionItem<T>> selectedItems = new ArrayList<>();
    private List<ChangeListener> selectionChangeListeners = new ArrayList<>();

    public SelectionManager(GroupedListViewInterface<T> groupedListView, ListSelectionManager.ItemActionHandler contextMenuHandler) {
        this.groupedListView = groupedListView;
        selectionItemContainer = new SelectionItemContainerImpl();
        listSelectionManager = new ListSelectionManager(listSelectionModel, selectionItemContainer,
            ListSelectionManager.ExtMode.RANGE_ANCHOR, contextMenuHandler);
    }

    /**
     * Installs the mouse listener and keyboard actions on the view component.
     */
    public void install() {
        listSelectionManager.installMouseListener(groupedListView.getComponent());
        listSelectionManager.installKeyboardActions(groupedListView.getComponent(), true);
    }

    /**
     * @return Returns the listSelectionModel.
     */
    public ListSelectionModel getListSelectionModel() {
        return listSelectionModel;
    }

    private class SelectionItemContainerImpl implements ListSelectionManager.SelectionItemContainer {

        @Override
        public int up(int itemIndex) {
            // Moving up from any item but the first steps back by one; from index 0 there is no
            // wrap and -1 is returned.
            if (itemIndex > 0) {
                return itemIndex - 1;
            }
            int itemCount = itemCount();
            // A negative index means no current item, so moving up starts at the last item; with
            // an empty model -1 is returned.
            if (itemIndex < 0 && itemCount > 0) {
                return itemCount - 1;
            }
            return -1;
        }

        @Override
        public int down(int itemIndex) {
            // From a negative index Math.max maps the result to 0, so moving down with no current
            // item starts at the first item; from the last item -1 is returned.
            if (itemIndex < itemCount() - 1 && itemCount() > 0) {
                return Math.max(0, itemIndex + 1);
            }
            return -1;
        }

        /**
         * Items form a single column, so horizontal moves never lead to another item.
         */
        @Override
        public int left(int itemIndex) {
            return -1;
        }

        @Override
        public int right(int itemIndex) {
            return -1;
        }

        /**
         * Selection changed.
         */
        @Override
        public void handleSelectionChange() {
            // The view is repainted only after 'selectedItems' is rebuilt, so it reads the new
            // state; true makes the listeners fire even when the count is unchanged.
            updateSelectedItems(true);
            groupedListView.updateViewSelection();
        }

        @Override
        public int itemCount() {
            return GroupedListUtil.itemCount(groupedListView.getModel());
        }

        @Override
        public int itemIndexAt(int x, int y) {
            return GroupedListViewUtil.itemIndexAt(groupedListView, x, y);
        }

        @Override
        public void showItem(int index) {
            GroupViewInterface<T> groupView = GroupedListViewUtil.groupViewForAbsoluteIndex(groupedListView, index);
            // An index past the last item gives -1 here and nothing is scrolled.
            int localIndex = localIndex(index);
            if (groupView != null && localIndex >= 0) {
                groupView.show(localIndex);
            }
        }
    }

    public boolean isSelected(int absoluteIndex) {
        return listSelectionModel.isSelectedIndex(absoluteIndex);
    }

    private void addToSelection(int absoluteIndex) {
        listSelectionModel.addSelectionInterval(absoluteIndex, absoluteIndex);
    }

    private void clearSelection() {
        listSelectionModel.clearSelection();
    }

    /**
     * The selection mapping, usually modifies the 'selectedItems'.
     */
    public void update() {
        // The snapshot reads 'selectedItems' itself, which stays unchanged until
        // updateSelectedItems at the end, so the old selection is still readable after
        // clearSelection.
        List<SelectionItem<T>> selection = selectionItems();
        clearSelection();
        int absIndex = 0;
        ListModel<Group<T>> model = groupedListView.getModel();
        for (int i = 0; i < model.size(); i++) {
            Group<T> group = model.get(i);
            // scan all groups
            for (int j = 0; j < group.items.size(); j++) {
                // scan all items in group
                for (int k = 0; k < selection.size(); k++) {
                    SelectionItem<T> selectionItem = selection.get(k);
                    if (MiscUtil.isEqual(selectionItem.groupId, group.id)
                        && MiscUtil.isSameElement(selectionItem.item, group.items.get(j))) {
                        addToSelection(absIndex);
                        if (selectionItem.isAnchor) {
                            setAnchorIndex(absIndex);
                        }
                        if (selectionItem.isCursor) {
                            setCursorIndex(absIndex);
                        }
                        // One match is enough to select this position, so later duplicates in the
                        // snapshot are skipped.
                        break;
                    }
                }
                // The absolute index advances for every item, selected or not, to stay in step
                // with the flat selection model.
                absIndex++;
            }
        }
        // False fires listeners only when the number of selected items changed, so a remap that
        // keeps the same count stays silent.
        updateSelectedItems(false);
    }

    /**
     * Aktualisiert 'selectedItems' aus dem 'listSelectionModel' und informiert die Listener.
     *
     * @param isSelectionChange informiert die Listener auch dann, wenn sich die Anzahl nicht ge\u00e4ndert hat
     */
    public void updateSelectedItems(boolean isSelectionChange) {
        // The old count is kept to decide whether a change must be reported when isSelectionChange
        // is false.
        int count = selectedItems.size();
        selectedItems.clear();
        int absIndex = 0;
        for (int i = 0; i < groupedListView.getModel().size(); i++) {
            Group<T> group = groupedListView.getModel().get(i);
            for (int j = 0; j < group.items.size(); j++) {
                if (isSelected(absIndex)) {
                    selectedItems.add(new SelectionItem<T>(group.id, group.items.get(j),
                        listSelectionManager.getAnchorIndex() == absIndex, listSelectionManager.getCursorIndex() == absIndex));
                }
                absIndex++;
            }
        }

        if (isSelectionChange || count != selectedItems.size()) {
            fireSelectionChanged();
        }
    }

    /**
     * Setzt den Anchor-Index.
     *
     * @param absIndex the absIndex
     */
    public void setAnchorIndex(int absIndex) {
        listSelectionManager.setAnchorIndex(absIndex);
    }

    /**
     * Setzt den Cursor-Index.
     *
     * @param absIndex the absIndex
     */
    public void setCursorIndex(int absIndex) {
        listSelectionManager.setCursorIndex(absIndex);
    }

    /**
     * Returns selected items enhances with information about which element of the groups is the anchor or the cursor.
     *
     * @return the selection items
     */
    private List<SelectionItem<T>> selectionItems() {
        return Collections.unmodifiableList(selectedItems);
    }

    /**
     * Holt die selektierten Items.
     *
     * @return Liste der selektierten Items
     */
    public List<T> selectedItems() {
        List<T> selectedItems = new ArrayList<>();
        for (SelectionItem<T> selectionItem : selectionItems()) {
            selectedItems.add(selectionItem.item);
        }
        return selectedItems;
    }

    /**
     * Selektiert das angegeben Item.
     *
     * @param index Index eines Items
     */
    public void select(int index) {
        // Out-of-range indexes and an already selected item leave the selection untouched and fire
        // nothing.
        if (index < 0 || index >= GroupedListUtil.itemCount(groupedListView.getModel())) {
            return;
        }
        if (isSelected(index)) {
            return;
        }
        // Replaces any earlier selection with the single item.
        getListSelectionModel().setSelectionInterval(index, index);
        // The listeners are informed before anchor and cursor move, so the anchor and cursor flags
        // in 'selectedItems' can still point to the old positions.
        updateSelectedItems(true);
        setAnchorIndex(index);
        setCursorIndex(index);
        groupedListView.updateViewSelection();
    }

    /**
     * Selektiert die angegeben Items. Anchor und Cursor werden auf das Item mit dem h\u00f6chsten Index gesetzt.
     *
     * @param positions Liste prinzipiell beliebiger Indexpositionen von Items
     */
    public void select(int[] positions) {
        // cursor muss immer gesetzt werden
        int maxIndex = -1;
        for (int i = 0; i < positions.length; i++) {
            maxIndex = Math.max(maxIndex, positions[i]);
        }
        listSelectionModel.clearSelection();
        for (int i = 0; i < positions.length; i++) {
            // Positions are added one by one, so their order and duplicates do not matter.
            listSelectionModel.addSelectionInterval(positions[i], positions[i]);
        }
        updateSelectedItems(true);
        setAnchorIndex(maxIndex);
        setCursorIndex(maxIndex);
        groupedListView.updateViewSelection();
    }

    /**
     * Auswahl.
     *
     * @param <T> Typ des Elements
     */
    public static class SelectionItem<T> {

        public final Object groupId;
        public final T item;
        public final boolean isAnchor;
        public final boolean isCursor;

        public SelectionItem(Object groupId, T item, boolean isAnchor, boolean isCursor) {
            this.groupId = groupId;
            this.item = item;
            this.isAnchor = isAnchor;
            this.isCursor = isCursor;
        }
    }

    /**
     * Add the selection change listener.
     *
     * @param listener the listener
     */
    public void addSelectionChangeListener(ChangeListener listener) {
        selectionChangeListeners.add(listener);
    }

    /**
     * Remove the selection change listener.
     *
     * @param listener the listener
     */
    public void removeSelectionChangeListener(ChangeListener listener) {
        selectionChangeListeners.remove(listener);
    }

    private void fireSelectionChanged() {
        for (int i = 0; i < selectionChangeListeners.size(); i++) {
            // A new event is created for each listener.
            selectionChangeListeners.get(i).stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Calculates the index of an item within its group.
     *
     * @param absoluteIndex the absolute index over all groups
     * @return index within the group, or -1 if out of range
     */
    private int localIndex(int absoluteIndex) {
        int addCount = 0;
        ListModel<Group<T>> model = groupedListView.getModel();
        for (int i = 0; i < model.size(); i++) {
            Group<T> g = model.get(i);
            // Walks the groups adding up their sizes until the group holding the index is found;
            // e.g. sizes 3 and 2 map absolute index 4 to local index 1. Negative input returns
            // itself, since it is below the first bound.
            if (absoluteIndex < addCount + g.items.size()) {
                return absoluteIndex - addCount;
            }
            addCount += g.items.size();
        }
        return -1;
    }
}
