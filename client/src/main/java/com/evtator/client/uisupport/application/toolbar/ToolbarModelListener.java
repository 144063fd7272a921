package com.evtator.client.uisupport.application.toolbar;

/**
 * The model change listener.
 */
public interface ToolbarModelListener
{
    /**
     * Callback, indicating that item(s) were inserted to the model.
     *
     * @param startIndex start index.
     * @param endIndex end index (inclusive).
     */
    void elementsInserted(int startIndex, int endIndex);

    /**
     * Callback, indicating that item(s) were removed from the model.
     *
     * @param startIndex start index.
     * @param endIndex end index (inclusive).
     */
    void elementsRemoved(int startIndex, int endIndex);

    /**
     * Callback, indicating that item(s) of the model changed.
     *
     * @param startIndex start index.
     * @param endIndex end index (inclusive).
     */
    void elementsChanged(int startIndex, int endIndex);
}
