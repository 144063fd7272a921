/*
 * Holds one translation memory result: the source and target content trees, the target segment id
 * and a relevance score. The plain text of both trees is computed once in the constructor and kept
 * in origSegmentText and targetSegmentText.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

public class TranslationMemoryEntry {
  public final ElementContentNode origSegmentContent;
  public final ElementContentNode targetSegmentContent;
  public final int targetSegmentID;
  public final String origSegmentText;
  public final String targetSegmentText;
  public final float relevance;

  public TranslationMemoryEntry(ElementContentNode origSegmentContent, ElementContentNode targetSegmentContent,
      int targetSegmentID, float relevance) {
    this.origSegmentContent = origSegmentContent;
    this.targetSegmentContent = targetSegmentContent;
    this.targetSegmentID = targetSegmentID;
    this.origSegmentText = TranslationUtil.getElementContentAsPlainText(origSegmentContent);
    this.targetSegmentText = TranslationUtil.getElementContentAsPlainText(targetSegmentContent);
    this.relevance = relevance;
  }
}
