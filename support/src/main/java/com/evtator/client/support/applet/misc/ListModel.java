package com.evtator.client.support.applet.misc;

import java.util.Collection;

/**
 * Represents a list of elements.
 * The list model can be manipulated by setting, removing, inserting elements.
 * Listeners can be added to listen to changes.
 *
 */
public interface ListModel<T> {

    /**
     * Returns current number of elements in the list model.
     *
     * @return the number of elements
     */
    int size();


    /**
     * Returns the element at the given position.
     *
     * @param index the position of the element to return
     *
     * @return the element
     *
     * @publicAPI
     */
    T get(int index);

    /**
     * Sets the element at the given position.
     *
     * @param index the position of the element to set
     */
    void set(int index, T element);

    /**
     * Fills the list with the given elements.
     *
     * @param elements the elements to add to the list
     *
     * @publicAPI
     */
    void setElements(Collection<? extends T> elements);

    /**
     * Removes the elements in the range specified by the parameters.
     *
     * @param startIdx index of first element to be removed
     * @param endIdx end of range of elements to be removed (inclusive!)
     *
     * @publicAPI
     */
    void remove(int startIdx, int endIdx);

    /**
     * Inserts one element at the given position.
     * All elements at idx and above are moved one value up.
     *
     * @param position the position of the insertion
     * @param element the element be inserted
     *
     * @publicAPI
     */
    void insert(int position, T element);

    /**
     * Adds a listener which will be notified about state changes of the list (e.g. added/removed)
     *
     * @param listener the listener to be added
     *
     * @publicAPI
     */
    void addListener(GenericListModelListener listener);

    /**
     * Removes the given listener from this list model.
     *
     * @param listener the listener to be removed
     *
     * @publicAPI
     */
    void removeListener(GenericListModelListener listener);


    /**
     * Index ranges given to these callbacks are inclusive at both ends, like ListModel.remove.
     */
    public interface GenericListModelListener {
        /**
         * The method which is called when elements have been added.
         *
         * @param listModel the list model where the elements have been added
         * @param startIdx the first idx of the added elements
         * @param endIdx the last idx of the added elements
         *
         * @publicAPI
         */
        void elementsAdded(ListModel<?> listModel, int startIdx, int endIdx);

        /**
         * The method which is called when elements have been removed.
         *
         * @param listModel the list model where the elements have been removed
         * @param startIdx the first idx of the removed elements
         * @param endIdx the last idx of the removed elements
         *
         * @publicAPI
         */
        void elementsRemoved(ListModel<?> listModel, int startIdx, int endIdx);

        /**
         * The method which is called when elements have been changed.
         *
         * @param listModel the list model where the elements have been changed
         * @param startIdx the first idx of the changed elements
         * @param endIdx the last idx of the changed elements
         *
         * @publicAPI
         */
        void elementsChanged(ListModel<?> listModel, int startIdx, int endIdx);

        /**
         * The method which is called when the complete data has been changed.
         *
         * @param listModel the list model whose data has been changed
         *
         * @publicAPI
         */
        void dataChanged(ListModel<?> listModel);
    }
}
