package com.evtator.client.support.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Look ahead iterator. You can look ahead without exhausting the wrapped iterator.
 * 
 * @param <T> Content type.
 */
public class LookAheadIterator<T> implements Iterator<T> {
    
    // ------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------
    /** Connected base iter. */
    protected final Iterator<T> iter;
    /** List of 1 or more looked-ahead elements. */
    protected List<T> lookAheadList;
    
    
    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    public LookAheadIterator(Iterator<T> iter) {
        // No elements are read at construction; the look-ahead buffer is created lazily.
        this.iter = iter;
    }
    
    // ------------------------------------------------------------------------
    // Public Access
    // ------------------------------------------------------------------------
    /**
     * Looks ahead one more element beyond the already looked-ahead ones, without changing the elements
     * returned by subsequent calls to next.
     * 
     * @return the next element of the backing iterator, or null
     */
    public T lookAheadOneMore() {
        
        // The buffer is created even when nothing can be read, so hasNext and next see an empty
        // list rather than null.
        if (lookAheadList == null) {
            lookAheadList = new ArrayList<T>(10);
        }
        
        // A null return means either exhaustion or a null element from the wrapped iterator; the
        // two cannot be told apart here.
        if (!iter.hasNext()) {
            return null;
        }
        
        T nextElement = iter.next();
        lookAheadList.add(nextElement);
        
        return nextElement;
        
    }
    
    /**
     * Look ahead up to count number of elements.
     * 
     * @param count Number of maximum elements to look ahead.
     * @return List of the next elements that will be returned by calls to next.
     */
    public List<T> lookAhead(int count) {
        if (lookAheadList == null) {
            // Count is only a capacity hint at first creation; the loop below counts from the
            // buffered size.
            lookAheadList = new ArrayList<T>(count);
        }
        // Elements already buffered count toward the limit, e.g. count 5 with 3 buffered reads at
        // most 2 more; a count below the buffered size reads nothing and returns the whole buffer.
        count -= lookAheadList.size();
        for (int i = 0; i < count && iter.hasNext(); i++) {
            lookAheadList.add(iter.next());
        }
        // The live buffer is returned, so changes to it change what next returns.
        return lookAheadList;
    }
    
    // ------------------------------------------------------------------------
    // Implementation of Iterator
    // ------------------------------------------------------------------------
    @Override
	public boolean hasNext() {
        if (lookAheadList != null && !lookAheadList.isEmpty()) {
            return true;
        } else {
            return iter.hasNext();
        }
    }

    @Override
	public T next() {
        if (lookAheadList != null && !lookAheadList.isEmpty()) {
            // Buffered elements are handed out first, in the order they were looked ahead, keeping
            // the original sequence.
            return lookAheadList.remove(0);
        } else {
            return iter.next();
        }
    }

    @Override
	public void remove() {
        // Removal is refused because buffered elements were already consumed from the wrapped
        // iterator.
        throw new UnsupportedOperationException("remove");
    }
    
}
