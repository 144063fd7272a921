/*
 * Keeps the current selection of asset elements as one snapshot object held in an AtomicReference,
 * so a reader always gets a whole selection and never a half-written one. Each setSelection
 * variant builds a fresh array from its input and wraps it in a SelectionContainer, which rejects
 * null entries. It then stores the container and notifies the registered SelectionListeners. The
 * setters and fireSelectionChanged assert that they run on the Swing event dispatch thread.
 * cleanup swaps in a snapshot with duplicate elements merged and does not notify listeners.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.model.corpus.impl.AssetElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class AssetElementSelectionImpl implements WritableAssetElementSelection
{
  private static final Logger logger = Logger.getLogger(AssetElementSelection.class.getName());
  private final ThreadSafeListeners<SelectionListener> listeners = new ThreadSafeListeners<SelectionListener>("AssetElementSelectionListener");
  /**
   * Immutable wrapper for the selected elements
   */
  private static final class SelectionContainer
  {
    final AssetElement[] selectedElements;

    SelectionContainer()
    {
      selectedElements = new AssetElement[0];
    }

    /**
     * The array is stored without copying; the shown callers always pass an array they created
     * themselves.
     */
    SelectionContainer(AssetElement[] elements)
    {
      // input check
      for (AssetElement element : elements)
      {
        if (element == null)
        {
          throw new NullPointerException("selected assetElement is null");
        }
      }
      this.selectedElements = elements;
    }

    int size()
    {
      return selectedElements.length;
    }
    
    /**
     * merge double entries
     */
    SelectionContainer cleanUp()
    {
      // Duplicates are judged by AssetElement equals/hashCode, and the result follows HashSet
      // iteration order rather than selection order. For example, [a, b, a] becomes two elements
      // in unspecified order.
      HashSet<AssetElement> collect = new HashSet<AssetElement>();
      for (AssetElement ae : selectedElements)
        collect.add(ae);

      return new SelectionContainer(collect.toArray(new AssetElement[collect.size()]));
    }
  }

  private AtomicReference<SelectionContainer> container = new AtomicReference<SelectionContainer>(new SelectionContainer());

  public Class<AssetElementSelection> getSelectionClass()
  {
    return AssetElementSelection.class;
  }

  public Iterable<AssetElement> getSelectedItems()
  {
    // Arrays.asList gives a fixed-size view of the snapshot read at call time. After a later
    // setSelection, the returned list still shows the old elements.
    return Arrays.asList(container.get().selectedElements);
  }

  public void addSelectionListener(SelectionListener listener)
  {
    if (logger.isLoggable(Level.FINER))
    {
      logger.finer("addSelectionListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
    }
    listeners.addListener(listener);
  }

  public void removeSelectionListener(SelectionListener listener)
  {
    if (logger.isLoggable(Level.FINER))
    {
      logger.finer("removeSelectionListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
    }
    listeners.removeListener(listener);
  }

  public void fireSelectionChanged()
  {
    // must be called on EDT, as listeners touched to Swing-Components !!!
    assert SwingUtilities.isEventDispatchThread() : "AssetElementSelection.setSelection must be called in EDT";

    for (SelectionListener listener : listeners)
    {
      // The new container is stored before this loop runs, so listeners reading this selection
      // through its getters see the new state.
      listener.selectionChanged(this);
    }
  }

  public int size()
  {
    return container.get().size();
  }

  public boolean isEmpty()
  {
    return size() == 0;
  }

  public AssetElement[] getElements()
  {
    // This returns the snapshot's own array, not a copy.
    return container.get().selectedElements;
  }

  public void clear()
  {
    // A null array becomes an empty selection, and listeners are still notified.
    setSelection((AssetElement[])null);
  }

  public void setSelection(AssetElement[] elements)
  {
    // must be called on EDT, as listeners touched to Swing-Components !!!
    assert SwingUtilities.isEventDispatchThread() : "AssetElementSelection.setSelection must be called in EDT";

    AssetElement[] newElements;
    if (elements != null)
    {
      newElements = new AssetElement[elements.length];
      // A null entry makes the SelectionContainer constructor throw before the reference is set.
      // In that case the old selection stays and no listener fires.
      System.arraycopy(elements, 0, newElements, 0, elements.length);
    }
    else
    {
      newElements = new AssetElement[0];
    }
    container.set(new SelectionContainer(newElements));
    if (logger.isLoggable(Level.FINE))
    {
      logger.fine("element selection changed: " + this);
    }
    fireSelectionChanged();
  }

  public void setSelection(Collection<AssetElement> elements)
  {
    // must be called on EDT, as listeners touched to Swing-Components !!!
    assert SwingUtilities.isEventDispatchThread() : "AssetElementSelection.setSelection must be called in EDT";

    AssetElement[] newElements;
    // Null and an empty collection both give an empty selection. The array is sized from size(),
    // so the iteration must yield exactly that many elements.
    if (elements != null && !elements.isEmpty())
    {
      newElements = new AssetElement[elements.size()];
      int i = 0;
      for (AssetElement element : elements)
      {
        newElements[i++] = element;
      }
    }
    else
    {
      newElements = new AssetElement[0];
    }
    container.set(new SelectionContainer(newElements));
    if (logger.isLoggable(Level.FINE))
    {
      logger.fine("element selection changed: " + this);
    }
    fireSelectionChanged();
  }

  public void setSelection(AssetElement assetElement)
  {
    // must be called on EDT, as listeners touched to Swing-Components !!!
    assert SwingUtilities.isEventDispatchThread() : "AssetElementSelection.setSelection must be called in EDT";

    AssetElement[] newElements;
    if (assetElement != null)
    {
      // A null element clears the selection, the same as clear().
      newElements = new AssetElement[] { assetElement };
    }
    else
    {
      newElements = new AssetElement[0];
    }
    container.set(new SelectionContainer(newElements));
    if (logger.isLoggable(Level.FINE))
    {
      logger.fine("element selection changed: " + this);
    }
    fireSelectionChanged();
  }

  @Override
  public String toString()
  {
    return Arrays.toString(container.get().selectedElements);
  }
  
  /**
   * Clean up possible garbage objects.
   */
  public void cleanup()
  {
    // A new AtomicReference object replaces the old one, instead of the existing reference being
    // updated with set.
    container = new AtomicReference<AssetElementSelectionImpl.SelectionContainer>(container.get().cleanUp());
  }
}
