package com.evtator.support.xml;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Elements found ({@link AXml#findAll(String)}), or an element and its following sibling elements
 * (of the same name, or all): readable as list and as iterator at once.
 */
public class XmlIterator<T extends AXml> extends AbstractList<T> implements Iterator<T> {

    private final AXml first;
    private final boolean sameName;
    private final List<T> list;
    /**
     * Built on first get or size and then kept, so sibling changes made afterwards are not
     * reflected in the list view.
     */
    private List<T> siblings;
    private int index;
    private AXml next;
    private AXml last;

    /** Over the elements of the list. */
    XmlIterator(List<T> list) {
        this.list = list;
        this.first = null;
        this.sameName = false;
    }

    /** The element and its following siblings of the same name. */
    public XmlIterator(AXml first) {
        this(first, true);
    }

    /** @param sameName only siblings of the first element's name, else all sibling elements */
    public XmlIterator(AXml first, boolean sameName) {
        this.first = first;
        this.sameName = sameName;
        this.next = first;
        this.list = null;
    }

    private AXml after(AXml x) {
        // findNext is used for same-name siblings, getNextSiblingElement for any following
        // element.
        return sameName ? x.findNext() : x.getNextSiblingElement();
    }

    @SuppressWarnings("unchecked")
    private List<T> list() {
        // A list-backed instance uses its list directly, and the sibling walk runs at most once.
        if (list == null && siblings == null) {
            siblings = new ArrayList<>();
            for (AXml x = first; x != null; x = after(x)) {
                siblings.add((T) x);
            }
        }
        return list != null ? list : siblings;
    }

    @Override
    public T get(int i) {
        return list().get(i);
    }

    @Override
    public int size() {
        return list().size();
    }

    @Override
    public Iterator<T> iterator() {
        // Returns a new iterator on each call, so a for-each loop always starts at the first
        // element, whatever this object's own next() position is.
        return list != null ? new XmlIterator<>(list) : new XmlIterator<T>(first, sameName);
    }

    @Override
    public boolean hasNext() {
        return list != null ? index < list.size() : next != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (list != null) {
            last = list.get(index++);
        } else {
            last = next;
            // The following sibling is fetched before the caller gets the element, so remove() on
            // it does not break the walk.
            next = after(next);
        }
        return (T) last;
    }

    /** Removes the element last returned from its tree. */
    @Override
    public void remove() {
        if (last == null) {
            throw new IllegalStateException();
        }
        last.remove();
        // Cleared, so a second remove() without a next() in between throws.
        last = null;
    }
}
