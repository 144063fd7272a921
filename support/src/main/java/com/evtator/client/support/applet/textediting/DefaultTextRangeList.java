/*
 * Keeps TextRange objects sorted by start offset. Each range spans [start, end) and carries an
 * info value, and the list can follow a Swing Document through a listener that TextRangeListUtil
 * builds. addRange inserts in start order and can first cut out whatever the new range overlaps.
 * removeRanges cuts a span out of every range, splitting any range that encloses it. Both end in
 * cleanup(), which drops empty ranges and merges neighbours that touch and have equal info.
 * Lookups by offset scan the list linearly and treat end as exclusive.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.List;

import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

//##
//#########################################################################################################################
//##
//##  PUBLIC
//##
//##    CLASS


public class DefaultTextRangeList implements MutableTextRangeList, Disposable {

  /**
   * Ranges are edited in place by removeRanges and cleanup, so a caller holding a TextRange sees
   * its start and end change.
   */
  private List <TextRange> rangeList = MiscUtil.newArrayList();
  
  private Document document;
  private DocumentListener documentListener;

  //#########################################################################################################################
  //##
  //##  PUBLIC
  //##
  //##    INSTALLATION, DISPOSABLE
  
  
  public void install(Document document) {
    // A second install without deinstall() is rejected. deinstall() clears the listener, so the
    // list can then be installed again.
    if (documentListener != null) {
      throw new IllegalStateException("Already installed");
    }
    documentListener = TextRangeListUtil.createDocumentListener(this);
    this.document = document;
    document.addDocumentListener(documentListener);
  }
  
  public void deinstall() {
    document.removeDocumentListener(documentListener);
    documentListener = null;
  }
  
  public void dispose() {
    deinstall();
  }

  //#
  //#########################################################################################################################
  //##
  //##  PUBLIC
  //##
  //##    INTERFACE
        
  // TextRangeList
  
  public void clear() {
    rangeList.clear();
  }
  
  public void addRange(TextRange range) {
    addRange(range, false);
  }
  
  public void addRange(TextRange range, boolean replace) {
    if (replace) {
      // With replace, the parts of existing ranges under [start, end) are cut away first, so the
      // new range does not overlap them.
      removeRanges(range.start, range.end);
    }
    int i = 0;
    while (i < rangeList.size() && rangeList.get(i).start < range.start) i++;
    // The new range goes before any existing range with the same start, because the scan stops at
    // the first start that is not smaller.
    rangeList.add(i, range);
    cleanup();
  }
  
  public void removeRanges(int start, int end) {
    // split enclosing ranges
    for (int i = rangeList.size() - 1; i >= 0; i--) {
      TextRange r = rangeList.get(i);
      // Spans are half-open, so a range that ends exactly at start, or begins exactly at end,
      // stays whole.
      if (r.start < end && r.end > start) {
        rangeList.remove(i);
        if (r.end > end) {
          int s = Math.max(r.start, end);
          if (r.end > s) {
            rangeList.add(i, new TextRange(s, r.end, r.info));
          }
        }
        // Removing [5,8) from [2,10) leaves [2,5) and [8,10). The right piece is inserted at i
        // first, and the left piece inserted at i then pushes it behind, which keeps start order.
        if (start > r.start) {
          int e = Math.min(r.end, start);
          if (e > r.start) {
            rangeList.add(i, new TextRange(r.start, e, r.info));
          }
        }
      }
    }
    // adjust ends/starts 
    for (int i = 0; i < rangeList.size(); i++) {
      TextRange changeRange = rangeList.get(i);
      if (start <= changeRange.start && changeRange.start <= end) {
        changeRange.start = Math.max(changeRange.start, end);
      }
      if (start <= changeRange.end && changeRange.end <= end) {
        changeRange.end = Math.min(changeRange.end, start);
      }
    }
    cleanup();
  }

  private void cleanup() {
    // remove empty ranges and merge adjacent ranges with equal info
    for (int i = rangeList.size() - 1; i >= 0; i--) {
      TextRange changeRange = rangeList.get(i);
      // Empty ranges are removed before the merge pass, so the neighbours on either side of one
      // can become adjacent and merge.
      if (changeRange.start >= changeRange.end) {
        rangeList.remove(i);
      }
    }
    for (int i = rangeList.size() - 1; i > 0; i--) {
      TextRange rangeAfter = rangeList.get(i);
      TextRange rangeBefore = rangeList.get(i - 1);
      // Walking backwards collapses a chain in one pass: [0,2), [2,4), [4,6) with equal info
      // become [0,6), because each merge extends the earlier range before that range is compared
      // with its own predecessor.
      if (rangeAfter.start == rangeBefore.end && MiscUtil.isEqual(rangeAfter.info, rangeBefore.info)) {
        rangeBefore.end = rangeAfter.end;
        rangeList.remove(i);
      }
    }
  }
  
  public int getRangeCount() {
    return rangeList.size();
  }

  public TextRange getRangeAtIndex(int i) {
    return rangeList.get(i);
  }
  
  /**
   * Returns the first match in start order. addRange without replace can leave overlapping ranges,
   * and getRangesAtOffset returns all of them.
   */
  public TextRange getRangeAtOffset(int offset) {
    for (TextRange r: rangeList) {
      if (r.start <= offset && offset < r.end) return r;
    }
    return null;
  }
  
  public List<TextRange> getRangesAtOffset(int offset) {
    List<TextRange> result = MiscUtil.newArrayList();
    for (TextRange r: rangeList) {
      if (r.start <= offset && offset < r.end) result.add(r);
    }
    return result;
  }

  public String toString() {
    return rangeList.toString();
  }
  
  //## End of PUBLIC / CLASS
  //#
  //#########################################################################################################################
  //##
}
