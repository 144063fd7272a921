package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.support.util.Check;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A container for a set of instances of {@link LayoutElement} that is optimized for retrieving
 * an element by its Uid.
 * <p>
 * This class implements the {@link Set} interface and additionally gives access to the backing
 * {@link Map} of elements by Uid.
 */
public final class LayoutElementSet<T extends LayoutElement> extends AbstractCollection<T> implements Set<T>
				{
  /**
   * The list holds every element in insertion order. The map holds only elements that have a Uid.
   * Every mutation must update both so they stay consistent.
   */
  private ArrayList<T> elementList;           // all elements in the container
  private Map<String, T> elementMap;          // our elements found by Uid

/**
 * Constructor.
 */
public LayoutElementSet()
  {
  elementList = new ArrayList<T>();
  elementMap = new HashMap<String, T>();
  }

//------------------------------------------------------------------------------------------------------------------//

/**
 * Get the element with the specified Uid.
 *
 * @param  uid  the Uid
 *
 * @return the element with the specified Uid
 */
public T getByUid(String uid) { return elementMap.get(uid); }

/**
 * Get the element with the specified Uid. An exception is thrown if the element is not found.
 *
 * @param  uid  the Uid
 *
 * @return the element with the specified Uid
 */
public T getByUidEx(String uid)
  {
  T result = elementMap.get(uid);

  Check.notNull(result, "layout element with uid {0} not found", uid);

  return result;
  }

/**
 * Get the element at the specified index.
 *
 * @param  index  the index
 *
 * @return the element at the specified index
 */
public T get(int index) { return elementList.get(index); }

/**
 * Get the backing element map.
 *
 * @return the map
 */
public Map<String, T> getElementMap() { return elementMap; }

//------------------------------------------------------------------------------------------------------------------//

@Override
public int size() { return elementList.size(); }

@Override
public boolean contains(Object o)
  {
  // Throws ClassCastException if the argument is not a LayoutElement. Elements without a Uid fall
  // back to a linear search of the list.
  String uid = ((LayoutElement)o).getUid();

  if (uid != null)
    { return elementMap.containsKey(uid); }
  else
    { return elementList.contains(o); }
  }

@Override
public Iterator<T> iterator()
  { return new MyIterator<T>(); }

@Override
public boolean add(T element)
  {
  // Duplicates are detected by Uid when one exists, and otherwise by list equality. A rejected
  // element is added to neither structure.
  String uid = element.getUid();

  if (uid != null)
    {
    if (elementMap.containsKey(uid))
      { return false; }
    else
      { elementMap.put(element.getUid(), element); }
    }
  else if (elementList.contains(element))
    { return false; }
  // New elements are appended, so iteration follows insertion order until sort is called.
  elementList.add(element);
  return true;
  }

// registers an element under its newly assigned Uid
void uidWasAssignedToElement(T element)
  { elementMap.put(element.getUidEx(), element); }

@Override
public boolean remove(Object element)
  {
  String uid = ((LayoutElement)element).getUid();

  if (uid != null)
    {
    // Removes the instance stored under the Uid, which may be a different object from the argument
    // but has the same Uid.
    T oldObject = elementMap.remove(((LayoutElement)element).getUid());
    if (oldObject != null)
      { elementList.remove(oldObject); }
    return oldObject != null;
    }
  else
    { return elementList.remove(element); }
  }

@Override
public boolean removeAll(Collection<?> c)
  {
  Iterator<?> iter = c.iterator();
  boolean changed = false;
  while (iter.hasNext())
    {
    // Reports a change if at least one element was removed. Elements not in the set are ignored.
    if (remove(iter.next()))
      { changed = true; }
    }
  return changed;
  }

@Override
public void clear()
  {
  elementList.clear();
  elementMap.clear();
  }

//--------------------------------------------------------------------------------------------------------------------//

private final class MyIterator<E extends T> implements Iterator<T>
  {
  private T currentElement;
  private Iterator<T> iter;

  MyIterator()
    { iter = elementList.iterator(); }

  @Override
  public boolean hasNext()
    { return iter.hasNext(); }

  @Override
  public T next()
    {
    currentElement = iter.next();
    return currentElement;
    }

  @Override
  public void remove()
    {
    // Removes the element from the list first, then drops its map entry. This uses the element
    // last returned by next, so it keeps both structures aligned.
    iter.remove();
    String uid = currentElement.getUid();
    if (uid != null)
      { elementMap.remove(uid); }
    }
  }

//--------------------------------------------------------------------------------------------------------------------//

public void sort(Comparator<LayoutElement> comparator)
  { Collections.sort(elementList, comparator); }
  }
