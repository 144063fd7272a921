/*
 * Counts the characters and words of a StructuredDocument, both in total and within a selection
 * range, once at construction. processNode walks the structure tree and adds the text lying
 * between child nodes to the character counts. An element whose custom content handler supplies
 * its own statistics is counted from those figures and not descended into. Word counts combine the
 * handler figures with a word count over the document text and the selected text, and the results
 * do not follow later edits.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;

/**
 * Computes statistics data like character and word count.
 */
public class DocumentStatistics implements StatisticsInfo
{

  private int charCount, wordCount;
  private int selectedCharCount, selectedWordCount;

  public DocumentStatistics(StructuredDocument document)
  {
    // With the empty range 0..0, every text gap overlaps the selection by zero, so the
    // text-derived selected character count is zero.
    this(document, 0, 0);
  }

  public DocumentStatistics(StructuredDocument document, int selStart, int selEnd)
  {
    init(document, selStart, selEnd);
  }

  /**
   * selEnd must not be less than selStart, because getText receives selEnd - selStart as its
   * length.
   */
  private void init(StructuredDocument document, int selStart, int selEnd)
  {
    charCount = 0;
    wordCount = 0;
    selectedCharCount = 0;
    selectedWordCount = 0;
    StructureNode rootNode = document.getRootNode();
    processNode(rootNode, document, selStart, selEnd);
    String text = document.getText(0, document.getLength());
    wordCount += TextUtil.countWords(text);
    text = document.getText(selStart, selEnd - selStart);
    selectedWordCount += TextUtil.countWords(text);
  }

  private void processNode(StructureNode node, StructuredDocument document, int selStart, int selEnd)
  {
    // The root node is never passed to a handler, so its children are always walked.
    if (node.getParent() != null)
    { // only for non-root node
      CustomContentHandler handler = document.getModel().getEditDef().getCustomContentHandler(node.getElementName());
      if (handler != null)
      {
        StatisticsInfo si = handler.getStatisticsInfo(document, node);
        if (si != null)
        {
          charCount += si.getCharCount();
          wordCount += si.getWordCount();
          // Handler figures count toward the selection only when the node lies entirely inside it;
          // a partly selected handler node adds nothing to the selected counts.
          if (selStart <= node.getStartOffset() && node.getEndOffset() <= selEnd)
          {
            // node completely inside selection:
            selectedCharCount += si.getCharCount();
            selectedWordCount += si.getWordCount();
          }
          // Skipping the children here keeps the handler's content from also being counted as
          // plain text gaps.
          return;
        }
      }
    }
    int offset = node.getContentStartOffset();
    int childCount = node.getChildCount();
    for (int i = 0; i < childCount; ++i)
    {
      StructureNode child = node.getChild(i);
      // Only the gap from offset to the child's start is counted; offset then jumps past the
      // child's end, leaving the child's own content to the recursive call. For content 10..50
      // with one child at 20..30, this adds 10 before the child and then 20 after it.
      charCount += Math.max(0, child.getStartOffset() - offset);
      // Adds the overlap of the gap [offset, childStart) with [selStart, selEnd), clamped at zero;
      // a gap of 10..20 with a selection of 15..40 adds 5.
      selectedCharCount += Math.max(0, Math.min(child.getStartOffset(), selEnd) - Math.max(offset, selStart));
      processNode(child, document, selStart, selEnd);
      offset = child.getEndOffset();
    }
    charCount += Math.max(0, node.getContentEndOffset() - offset);
    selectedCharCount += Math.max(0, Math.min(node.getContentEndOffset(), selEnd) - Math.max(offset, selStart));
  }

  public int getCharCount()
  {
    return charCount;
  }

  public int getWordCount()
  {
    return wordCount;
  }

  public int getSelectedCharCount()
  {
    return selectedCharCount;
  }

  public int getSelectedWordCount()
  {
    return selectedWordCount;
  }

}
