/*
 * Holds the table's row objects in its own list beside the DefaultTableModel state and reports
 * each change to ETableModelListeners as an inclusive row range. Every mutator updates the list
 * first and fires afterwards, so listeners already see the new contents; setElements wraps its
 * delete and insert events between a will-replace and a replaced notification.
 */
package com.evtator.client.uisupport.etable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public class ETableModel extends DefaultTableModel
{

	private List<Object> elements = new ArrayList<Object>();

	public ETableModel()
	{
	}

	public Object getElement(int row)
	{
		// Only the upper bound is checked, so a row at or past the end gives null.
		if (elements.size() > row)
			return elements.get(row);
		return null;
	}

	public List<Object> getElements()
	{
		return elements;
	}

	public boolean isCellEditable(int row, int column)
	{
		return true;
	}

	/**
	 * Matches by identity, like indexOf, whereas contains uses equals, so an equal but distinct
	 * object counts as contained yet has index -1.
	 */
	public int getIndexOf(Object node)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			Object row = elements.get(i);
			if (row == node)
			{
				return i;
			}
		}
		return -1;
	}

	public boolean contains(Object node)
	{
		return elements.contains(node);
	}

	public int getSize()
	{
		return elements.size();
	}

	public int indexOf(Object node)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			if (elements.get(i) == node)
				return i;
		}
		return -1;
	}

	public void elementChanged(int row)
	{
		if (row < 0 || row >= elements.size())
			return;

		fireElementsChanged(row, row);
	}

	public void elementsChanged()
	{
		if (elements.size() == 0)
			return;

		fireElementsChanged(0, elements.size() - 1);
	}

	/**
	 * The comparator receives original positions, not elements, so it must look the elements up
	 * itself; for [C, A, B] compared by element the indices sort to [1, 2, 0] and the list becomes
	 * [A, B, C]. An empty list still fires a change for the range 0 to -1.
	 */
	public void sort(Comparator<Integer> comperator)
	{
		Object[] elementsArray = elements.toArray();
		Integer[] indexArray = new Integer[elementsArray.length];
		for (int i = 0; i < elementsArray.length; i++)
		{
			indexArray[i] = i;
		}

		Arrays.sort(indexArray, comperator);

		// fill back to elements
		for (int i = 0; i < elementsArray.length; i++)
		{
			elements.set(i,
				elementsArray[indexArray[i].intValue()]);
		}

		fireElementsChanged(0, elements.size() - 1);
		fireSortingChanged();
	}

	public void insert(int index, Object elem)
	{
		// A negative index appends, which is how add works.
		if (index < 0)
			index = elements.size();

		elements.add(index, elem);

		fireElementsInserted(index, index);
	}

	public void delete(int index)
	{
		elements.remove(index);
		fireElementsDeleted(index, index);
	}

	public void clear()
	{
		int n = getSize();
		// An empty model fires no delete event.
		if (n == 0)
			return;
		elements.clear();
		fireElementsDeleted(0, n - 1);
	}

	public void setElement(int index, Object elem)
	{
		elements.set(index, elem);
		fireElementsChanged(index, index);
	}

	public void setElements(List<?> members)
	{
		fireWillReplaceElements();

		// The finally block sends elementsReplaced even when clearing, adding or a listener
		// throws, so it always pairs with willReplaceElements.
		try
		{
			int oldSize = elements.size();
			if (oldSize > 0)
			{
				elements.clear();
				fireElementsDeleted(0, oldSize - 1);
			}
	
			if (members.size() > 0)
			{
				elements.addAll(members);
				fireElementsInserted(0, members.size() - 1);
			}
		}
		finally
		{
			fireElementsReplaced();
		}
	}

	public void insertSorted(Object node, Comparator<Object> comparator)
	{
		int i = 0;
		// The scan stops at the first element that compares greater, so the node goes after any
		// equal ones; inserting 2 into [1, 2, 3] puts it at index 2.
		while (i < elements.size() && comparator.compare(node,
			elements.get(i)) >= 0)
		{
			i++;
		}
		insert(i, node);
	}

	public void add(Object node)
	{
		insert(-1, node);
	}

	// Listeners

	private List<ETableModelListener> listeners = new ArrayList<ETableModelListener>();

	public void addETableModelListener(ETableModelListener listener)
	{
		listeners.add(listener);
	}

	public void removeETableModelListener(ETableModelListener listener)
	{
		listeners.remove(listener);
	}

	private void fireElementsInserted(int start, int end)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			ETableModelListener listener = listeners.get(i);
			listener.elementsInserted(start, end);
		}
	}

	private void fireElementsDeleted(int start, int end)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			ETableModelListener listener = listeners.get(i);
			listener.elementsDeleted(start, end);
		}
	}

	private void fireElementsChanged(int start, int end)
	{
		for (ETableModelListener listener : listeners)
		{
			listener.elementsChanged(start, end);
		}
	}

	private void fireSortingChanged()
	{
		for (ETableModelListener listener : listeners)
		{
			listener.sortingChanged();
		}
	}
	
	private void fireWillReplaceElements()
	{
		for (ETableModelListener listener : listeners)
		{
			listener.willReplaceElements();
		}
	}

	private void fireElementsReplaced()
	{
		for (ETableModelListener listener : listeners)
		{
			listener.elementsReplaced();
		}
	}

	/**
	 * Each start and end pair is inclusive, so a single row is reported as (row, row).
	 */
	public interface ETableModelListener
	{
		public void elementsInserted(int start, int end);

		public void elementsDeleted(int start, int end);

		public void elementsChanged(int start, int end);

		public void sortingChanged();
		
		public void willReplaceElements();
		
		public void elementsReplaced();
	}
}
