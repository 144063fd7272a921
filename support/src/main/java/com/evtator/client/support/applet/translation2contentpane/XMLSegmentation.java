package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil.Range;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.List;

/**
 * XML segmentation according to language rules.
 */
public class XMLSegmentation {

  private final StructureEditDef editDef;
  private final TranslationEnvironment env;

  public XMLSegmentation(StructureEditDef editDef, TranslationEnvironment env) {
    this.editDef = editDef;
    this.env = env;
  }

  /**
   * Split the content of the given node into segments.
   * 
   * @param document
   *          The StructuredDocument the node belongs to.
   * @param node
   *          The node for which content to calculate the segments. Must be in document.
   * @param rangeStart
   *          Restrict segments to start at rangeStart
   * @param rangeEnd
   *          Restrict segments to end before rangeEnd
   * @return a non-null List of segment ranges: The list contains Ranges (start-end offsets) for which the Range.isEmpty
   *         flag is false.
   */
  public List<Range> segments(StructuredDocument document, StructureNode node, int rangeStart, int rangeEnd) {
    List<Range> result = MiscUtil.newArrayList();
    collectSegments(document, node, rangeStart, rangeEnd, result);
    return result;
  }

  /**
   * Walks one node's content. Separator children cut it into independent pieces, and each
   * separator is then segmented on its own, recursively.
   */
  private void collectSegments(StructuredDocument document, StructureNode node, int rangeStart, int rangeEnd,
      List<Range> result) {
    int offset = node.getContentStartOffset();
    if (offset >= rangeEnd) {
      return; // empty
    }

    for (int i = 0; i < node.getChildCount(); i++) {
      StructureNode child = node.getChild(i);

      // segment separators split the content and are segmented on their own
      if (isSegmentSeparator(child.getElementName())) {
        // The text before the separator is clipped to the requested range. A start beyond the end
        // yields nothing, because the range overload returns early.
        collectSegments(document, Math.max(offset, rangeStart), Math.min(child.getStartOffset(), rangeEnd), result);
        collectSegments(document, child, rangeStart, rangeEnd, result);
        offset = child.getEndOffset();
      }
    }

    collectSegments(document, Math.max(offset, rangeStart), Math.min(node.getContentEndOffset(), rangeEnd), result);
  }

  private boolean isSegmentSeparator(String elementName) {
    return editDef.isSegmentSeparator(elementName);
  }

  /*
   * Splits the given offset range into sentences and adds the non-empty parts of each sentence as segments.
   */
  private void collectSegments(StructuredDocument document, int startOffset, int endOffset, List<Range> result) {
    if (endOffset <= startOffset) {
      return; // empty
    }

    // plain text of the range, tags replaced by placeholder characters
    String text = text(document, startOffset, endOffset);
    Range[] sentences = TranslationUtil.getSentences(text, startOffset, document, env);

    for (Range s : sentences) {
      if (s.isEmpty) {
        continue;
      }

      // a sentence may be split into several ranges by the document structure
      List<TextRange> rs = Util.computeRemoveRanges(document, s.rangeStart, s.rangeEnd - s.rangeStart);

      // Each structural piece is trimmed and stripped of wrapping tags; pieces that become empty
      // are dropped.
      for (TextRange tr : rs) {
        Range r = range(document, tr.start, tr.end);
        r = removeEnclosingTags(document, r);
        if (!r.isEmpty) {
          result.add(r);
        }
      }
    }
  }

  // Creates a range for start-end in the StructuredDocument, with trailing whitespace trimmed.
  private Range range(StructuredDocument document, int start, int end) {
    String text = document.getText(start, end - start);

    // Only the end moves; the start offset stays, so leading whitespace remains in the range.
    text = TextUtil.trimRight(text);
    end = start + text.length();

    Range range = new Range(start, end, TranslationUtil.isEmpty(text, 0, text.length()));
    range.text = text;
    return range;
  }

  private String text(StructuredDocument document, int startOffset, int endOffset) {
    StringBuilder sb = new StringBuilder();
    StructureNode node = StructuredDocumentUtil.getEnclosingNode(document, startOffset, endOffset);
    text(document, node, startOffset, endOffset, sb);
    return sb.toString();
  }

  // Elements with start and end tag must be represented by one char each for the start and the end tag.
  // We use parantheses for these tags and "x" for other elements.
  private void text(StructuredDocument document, StructureNode node, int startOffset, int endOffset, StringBuilder sb) {
    int offset = node.getContentStartOffset();
    for (int i = 0; i < node.getChildCount(); i++) {
      StructureNode child = node.getChild(i);

      text(document, offset, child.getStartOffset(), startOffset, endOffset, sb);

      if (StructuredDocumentUtil.hasStartAndEndTag(editDef, child.getElementName())) {
        // cell
        if (child.getContentStartOffset() != child.getStartOffset() + 1
            || child.getEndOffset() != child.getContentEndOffset() + 1) {
          throw new IllegalStateException("Start or end tag not represented by a single character in content");
        }
        text("(", child.getStartOffset(), child.getContentStartOffset(), startOffset, endOffset, sb);
        text(document, child, startOffset, endOffset, sb);
        text(")", child.getContentEndOffset(), child.getEndOffset(), startOffset, endOffset, sb);
      }
      else {
        // atom
        if (child.getEndOffset() - child.getStartOffset() != 1) {
          throw new IllegalStateException("Child has neither start and end tag nor is represented by a single character in content");
        }
        text("x", child.getStartOffset(), child.getEndOffset(), startOffset, endOffset, sb);
      }

      offset = child.getEndOffset();
    }

    text(document, offset, node.getContentEndOffset(), startOffset, endOffset, sb);
  }

  private void text(StructuredDocument document, int s1, int e1, int s2, int e2, StringBuilder sb) {
    int s = Math.max(s1, s2);
    int e = Math.min(e1, e2);
    if (e > s) {
      sb.append(document.getText(s, e - s));
    }
  }

  /**
   * Appends the placeholder only when its span overlaps the requested range, so a range that cuts
   * a tag off omits that tag's character.
   */
  private void text(String text, int s1, int e1, int s2, int e2, StringBuilder sb) {
    int s = Math.max(s1, s2);
    int e = Math.min(e1, e2);
    if (e > s) {
      sb.append(text);
    }
  }

  // remove enclosing element tags at segment boundaries
  private Range removeEnclosingTags(StructuredDocument document, Range r) {
    StructureNode n = StructuredDocumentUtil.getNodeAt(document, r.rangeStart);
    if (n != null && n.getEndOffset() == r.rangeEnd) {
      return removeEnclosingTags(document, range(document, n.getContentStartOffset(), n.getContentEndOffset()));
    }
    else {
      return r;
    }
  }
}
