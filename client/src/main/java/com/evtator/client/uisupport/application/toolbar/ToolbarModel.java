package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The model of the toolbar.
 */
public class ToolbarModel
{
    private static Logger logger = Logger.getLogger(ToolbarModel.class.getName());

    /** Whether the toolbar model is editable. */
    private boolean isEditable = true;

    /** The list of elements. */
    private List<ToolbarElement> elements;

    /** Whether the toolbar model reflects the 'default/stock' toolbar. */
    private boolean isDefault;

    /** Change listeners of the model. */
    private List<ToolbarModelListener> listeners;

    /** Whether the change callbacks to the listeners are disabled. */
    private boolean isFireUpdateDisabled = false;

    /**
     * Creates the toolbar model.
     */
    public ToolbarModel()
    {
        this.elements = new ArrayList<>();
        this.listeners = new ArrayList<>();
    }

    /**
     * Sets whether the model is editable.
     *
     * @param isEditable whether the model is editable.
     */
    public void setEditable(boolean isEditable)
    {
        this.isEditable = isEditable;
    }

    /**
     * Returns whether the model is editable.
     *
     * @return whether the model is editable.
     */
    public boolean isEditable()
    {
        return isEditable;
    }

    /**
     * Returns the toolbar element at the given index.
     *
     * @param index the index.
     * @return the toolbar element at the given index.
     */
    public ToolbarElement get(int index)
    {
        return elements.get(index);
    }

    /**
     * Returns the toolbar elements count of this model.
     *
     * @return the toolbar elements count of this model.
     */
    public int getSize()
    {
        return elements.size();
    }

    /**
     * Inserts an element to the model.
     *
     * @param element the toolbar element, may be null.
     * @param index the index at which to insert before the current item at that index, or at the end of the list if the index is out of range.
     */
    public void insert(ToolbarElement element, int index)
    {
        if (element == null)
        {
            logger.warning("insert(): Ignore null toolbar element"); //$NON-NLS-1$
            return;
        }
        int size = elements.size();
        // An index equal to size also takes this path, so any out-of-range index appends; for
        // example with 3 elements, both index 7 and index -1 insert at position 3.
        if (index < 0 || index >= size)
        {
            // insert at the end
            index = size;
        }

        elements.add(index, element);
        fireElementsInserted(index, index);
    }

    /**
     * Adds an element to the model at the end.
     * If element is null then nothing happen.
     *
     * @param element the toolbar element, may be null.
     */
    public void add(ToolbarElement element)
    {
        if (element == null)
        {
            logger.warning("add(): Ignore null toolbar element"); //$NON-NLS-1$
            return;
        }
        // Inserting at the current size always counts as out of range, so add appends through
        // insert and fires a single inserted event.
        int index = getSize();
        insert(element, index);
    }

    /**
     * Removes a certain element.
     *
     * @param index index.
     */
    public void remove(int index)
    {
        elements.remove(index);
        fireElementsRemoved(index, index);
    }

    /**
     * Removes a certain element.
     *
     * @param element the toolbar element, may be null.
     */
    public void remove(ToolbarElement element)
    {
        int index = elements.indexOf(element);
        if (index >= 0)
        {
            remove(index);
        }
    }

    /**
     * Clears them model and fires a change event.
     */
    public void clear()
    {
        int size = getSize();
        // An empty model fires nothing, and a model of 4 elements reports the removal as the range
        // 0 to 3.
        if (size > 0)
        {
            elements.clear();
            fireElementsRemoved(0, size - 1);
        }
    }

    /**
     * Moves an element to a new position, or removes it if the new position is out of range.
     *
     * @param oldIndex the current index of the element.
     * @param newIndex the index to move the element to.
     */
    public void move(int oldIndex, int newIndex)
    {
        if (oldIndex == newIndex)
        {
            return;
        }
        if (oldIndex < 0 || oldIndex >= elements.size())
        {
            return;
        }
        // newIndex may equal size, meaning "after the last element". Any target beyond that, or
        // negative, removes the element instead of moving it.
        if (newIndex < 0 || newIndex > elements.size())
        {
            // target out of range, remove the element
            remove(oldIndex);
            return;
        }

        ToolbarElement element = elements.remove(oldIndex);
        // Once the element is taken out, later positions shift down by one, so a forward move
        // inserts at newIndex - 1. For example, moving 0 to 3 in [a,b,c] gives [b,c,a].
        if (newIndex > oldIndex)
        {
            elements.add(newIndex - 1, element);
        }
        else
        {
            elements.add(newIndex, element);
        }
        // A move reports the whole current range as changed, not just the two positions involved.
        fireElementsChanged(0, getSize() - 1);
    }

    /**
     * Returns whether this is the default toolbar.
     *
     * @return whether this is the default toolbar.
     */
    public boolean isDefault()
    {
        return isDefault;
    }

    /**
     * Sets whether the toolbar model reflects the default toolbar.
     *
     * @param isDefault whether the toolbar model reflects the default toolbar.
     */
    public void setIsDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    /**
     * Sets whether the change callbacks to the listeners are disabled.
     *
     * @param isFireUpdateDisabled whether the change callbacks should be disabled.
     */
    public void setIsFireUpdateDisabled(boolean isFireUpdateDisabled)
    {
        this.isFireUpdateDisabled = isFireUpdateDisabled;
    }

    /**
     * Fires a model change event, indicating that item(s) were inserted to the model.
     *
     * @param startIndex start index.
     * @param endIndex end index (inclusive).
     */
    protected void fireElementsInserted(int startIndex, int endIndex)
    {
        if (isFireUpdateDisabled)
        {
            return;
        }
        // Listeners are iterated directly, so adding or removing a listener from inside a callback
        // throws ConcurrentModificationException.
        for (ToolbarModelListener listener : listeners)
        {
            listener.elementsInserted(startIndex, endIndex);
        }
    }

    /**
     * Fires a model change event, indicating that item(s) were removed from the model.
     *
     * @param startIndex start index.
     * @param endIndex end index (inclusive).
     */
    protected void fireElementsRemoved(int startIndex, int endIndex)
    {
        if (isFireUpdateDisabled)
        {
            return;
        }
        for (ToolbarModelListener listener : listeners)
        {
            listener.elementsRemoved(startIndex, endIndex);
        }
    }

    /**
     * Fires a model change event, indicating that item(s) of the model changed.
     *
     * @param startIndex start index.
     * @param endIndex end index (inclusive).
     */
    protected void fireElementsChanged(int startIndex, int endIndex)
    {
        if (isFireUpdateDisabled)
        {
            return;
        }
        for (ToolbarModelListener listener : listeners)
        {
            listener.elementsChanged(startIndex, endIndex);
        }
    }

    /**
     * Fires a model change event for the whole model.
     */
    public void fireElementsChanged()
    {
        // Passing -1, -1 means the whole model, not a real index range, so listeners must check
        // for this before indexing.
        fireElementsChanged(-1, -1);
    }

    /**
     * Adds a change listener to the model.
     * This method is not synchronized/safe for concurrent change notifications.
     *
     * @param listener the listener to add.
     */
    public void addListener(ToolbarModelListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Removes a change listener from the model.
     * This method is not synchronized/safe for concurrent change notifications.
     *
     * @param listener the listener to remove
     */
    public void removeListener(ToolbarModelListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Dumps the toolbar model (for debug).
     */
    public void dump()
    {
        Debug.log("Toolbar model:"); //$NON-NLS-1$
        for (int i = 0; i < elements.size(); i++)
        {
            Debug.log((i + 1) + ". " + elements.get(i)); //$NON-NLS-1$
        }
        Debug.log("--"); //$NON-NLS-1$
    }
}
