package com.evtator.client.support.application;

/**
 * Base class of a SelectionListener
 */
public abstract class AbstractSelectionListener<S extends Selection> implements TypedSelectionListener<S>
{
  /** The class for which selections the listener will be activated */
  private final Class<S> selectionClass;

  /**
   * The given class is returned unchanged by getSelectionClass; the constructor does not check it
   * for null.
   */
  public AbstractSelectionListener(Class<S> selectionClass)
  {
    this.selectionClass = selectionClass;
  }

  /** {@inheritDoc} */
  public Class<S> getSelectionClass()
  {
    return selectionClass;
  }
}
