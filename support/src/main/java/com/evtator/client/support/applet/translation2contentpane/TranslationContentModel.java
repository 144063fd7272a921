/*
 * Holds the state of one translation: the original and target segment trees, their flat leaf
 * segment arrays, translation memory perfect matches and the current segment index. createSegments
 * must run first, because setTermOccurrences, buildTargetSegments and the index accessors all read
 * origSegments. buildTargetSegments then copies each original cell into the target editor,
 * replaces each leaf segment with its perfect match translation or the original text, and records
 * counts in properties. Both leaf arrays are indexed the same way, so index i in one refers to the
 * same segment as index i in the other.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.ElementContentUtil;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.XMLElementContentExporter;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentInfo;
import com.evtator.client.support.applet.translationeditor.TranslationEditor;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.PropertySet;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranslationContentModel {
  public static final Key<Integer> PROPERTY_KEY_NONTRANSLATED_COUNT =
      Key.create("nontranslated-segment-count");
  public static final Key<Integer> PROPERTY_KEY_WARNING_COUNT = Key.create("warning-count");

  public final TranslationEnvironment env;

  /**
   * Indexed like origSegments; entry i is the perfect match for original segment i.
   * buildTargetSegments checks this list for null.
   */
  private List<TranslationMemoryEntry> perfectMatches = new ArrayList<TranslationMemoryEntry>();
  private List<TranslationMemoryEntry> currSegmentTranslationMemory = new ArrayList<TranslationMemoryEntry>();

  private ElementContentProvider origSegmentContent;

  private SegmentNode origSegmentContainer;
  private Segment[] origSegments;
  private SegmentNode targetSegmentContainer;
  private Segment[] targetSegments;

  /**
   * Index into origSegments for the segment being edited; updatePerfectMatchListAfterCommit reads
   * it.
   */
  private int currentSegmentIndex;

  private PropertySet properties = new PropertySet();

  public TranslationContentModel(TranslationEnvironment env) {
    this.env = env;
  }

  public String getOrigAssetLanguage() {
    return env.origAssetLanguage;
  }

  public String getTargetAssetLanguage() {
    return env.targetAssetLanguage;
  }

  public void setPerfectMatches(List<TranslationMemoryEntry> value) {
    perfectMatches = value;
  }

  public List<TranslationMemoryEntry> getPerfectMatches() {
    return perfectMatches;
  }

  public void setCurrSegmentTranslationMemory(List<TranslationMemoryEntry> value) {
    currSegmentTranslationMemory = value;
  }

  public List<TranslationMemoryEntry> getCurrSegmentTranslationMemory() {
    return currSegmentTranslationMemory;
  }

  public void setTermOccurrences(List<List<TermOccurrence>> termOccsList) {
    // Entry i of the list belongs to original segment i; if the list is null or shorter, the
    // remaining segments get an empty array. Example: 3 segments and a list of 2 leave segment 2
    // with no term occurrences.
    for (int i = 0; i < origSegments.length; i++) {
      if (termOccsList != null && termOccsList.size() > i) {
        List<TermOccurrence> termOccs = termOccsList.get(i);
        origSegments[i].setTermOccs(termOccs.toArray(new TermOccurrence[termOccs.size()]));
      } else {
        origSegments[i].setTermOccs(new TermOccurrence[0]);
      }
    }
  }

  public void setSelectedOrigSegment(ElementContentProvider value) {
    origSegmentContent = value;
  }

  public ElementContentProvider getSelectedOrigSegment() {
    return origSegmentContent;
  }

  public void exportOrigSegmentContent(Writer writer)
      throws XMLElementContentExporter.XMLElementContentExportException {
    XMLElementContentExporter.export(origSegmentContent, writer);
  }

  public String getSelectedOrigSegmentAsXML() throws XMLElementContentExporter.XMLElementContentExportException {
    StringWriter writer = new StringWriter();
    this.exportOrigSegmentContent(writer);
    return writer.toString();
  }

  public void createSegments(StructureEditPane origEditPane) {
    // Builds the segment tree from the original pane, then flattens its leaves; later index-based
    // calls depend on this order.
    origSegmentContainer = TranslationUtil.getSegments(origEditPane, env);
    origSegments = TranslationUtil.getLeafSegments(origSegmentContainer);
  }

  /**
   * Create target segments.
   */
  public void buildTargetSegments(TranslationEditor targetEditor) {
    // Attaches perfect matches by index before the tree is walked, because buildTargetSegmentsSub
    // reads each segment's perfect match to choose its content.
    if (perfectMatches != null) {
      for (int i = 0; i < origSegments.length; i++) {
        if (i < perfectMatches.size()) {
          origSegments[i].setPerfectMatch(perfectMatches.get(i));
        }
      }
    }

    targetSegmentContainer = new SegmentNode(targetEditor.getEditPane());
    buildTargetSegmentsSub(origSegmentContainer, targetSegmentContainer, targetEditor);
    targetSegments = TranslationUtil.getLeafSegments(targetSegmentContainer);

    // Both trees are built from the same walk, so equal leaf counts are expected; a mismatch would
    // break the index pairing used everywhere else.
    if (origSegments.length != targetSegments.length) {
      throw new RuntimeException("origSegments and targetSegments lenghts differ: " + origSegments.length + "!="
          + targetSegments.length);
    }

    // nontranslated segment count
    int nontranslatedSegmentCount = 0;
    for (Segment segment : origSegments) {
      // A segment counts as not translated unless its state is MATCH, which buildTargetSegmentsSub
      // sets for perfect matches, empty segments and placeholder-only segments.
      if (!Segment.State.MATCH.equals(segment.getState())) {
        nontranslatedSegmentCount++;
      }
    }
    properties.put(PROPERTY_KEY_NONTRANSLATED_COUNT, nontranslatedSegmentCount);

    // Must run after targetSegments is set, because computeWarnings reads target segments by
    // index.
    computeWarnings();
    int warningCount = 0;
    for (Segment segment : origSegments) {
      warningCount += segment.getWarningList().size();
    }
    properties.put(PROPERTY_KEY_WARNING_COUNT, warningCount);
  }

  /**
   * Walks the original tree depth first and builds a parallel target tree. For each cell it copies
   * the original content into the target document, then replaces each leaf segment's range in
   * place. When it is done it commits the finished content through the target handler.
   */
  private void buildTargetSegmentsSub(SegmentNode origSN, SegmentNode targetSN, TranslationEditor targetEditor) {
    SegmentNodeHandler origSNHandler = origSN.getHandler();
    SegmentNodeHandler targetSNHandler = targetSN.getHandler();
    for (SegmentCell origSC : origSN.getChildren()) {
      SegmentCell targetSC = new SegmentCell(targetSN, origSC.cellID);
      targetSN.append(targetSC);

      // copy original structured document contents
      StructuredDocument origDocument = origSC.getDocument(origSNHandler);
      StructuredDocument targetDocument = targetSC.getDocument(targetSNHandler);
      // Starts from a copy of the original content, so text outside any segment and nested
      // structure carry over unchanged.
      targetDocument.setContentImpl(StructuredDocumentUtil.getElementContent(origDocument), false);

      List<Util.BiasPosition> segmentStartPositions = MiscUtil.newArrayList();
      List<Util.BiasPosition> segmentEndPositions = MiscUtil.newArrayList();
      for (SegmentCellItem item : origSC.getItemList()) {
        // Offsets are taken as positions that move with edits, because replacing an earlier
        // segment with a translation of another length shifts every later segment's offsets.
        segmentStartPositions.add(Util.createForwardBiasPosition(targetDocument, item.getStartOffset()));
        segmentEndPositions.add(Util.createForwardBiasPosition(targetDocument, item.getEndOffset()));
      }

      for (int itemIdx = 0; itemIdx < origSC.getItemList().size(); itemIdx++) {
        SegmentCellItem item = origSC.getItemList().get(itemIdx);

        if (item instanceof SegmentNode) {
          SegmentNode origSubSN = (SegmentNode) item;

          // The nested node is found in the target document at the position's current offset,
          // which already takes in replacements made to earlier items.
          int offset = segmentStartPositions.get(itemIdx).getOffset();
          StructureNode targetNode = StructuredDocumentUtil.getNodeAt(targetDocument, offset);
          SegmentNodeHandler handler = SegmentNode.createHandler(targetNode);
          SegmentNode targetSubSN = new SegmentNode(targetSC, origSubSN.getIndex(), offset, targetNode, handler);
          buildTargetSegmentsSub(origSubSN, targetSubSN, targetEditor);
          targetSC.append(targetSubSN);
        }
        else {
          Segment origSegment = (Segment) item;

          TranslationMemoryEntry pm = origSegment.getPerfectMatch();
          AutoTranslatedContentInfo autoTranslatedContentInfo = origSegment.getAutoTranslatedContentInfo();
          ElementContentNode content;
          if (pm != null) {
            content = pm.targetSegmentContent;
            // The translation memory text is trimmed at the end, its placeholders are filled from
            // this segment's auto-translated items, and the original's trailing whitespace is
            // appended. Example: an original of "Save. " with a match of "Speichern." becomes
            // "Speichern. ". Whitespace is not added when the filled content is empty.
            content = TranslationUtil.trimEnd(content);
            content = TranslationUtil.fillPlaceholders(env, content, autoTranslatedContentInfo.autoTranlatedItemInfos);
            TextContent trailingWS = TranslationUtil.getTrailingWhitespaceOpt(origSegment.getContent());
            if (trailingWS != null && !ElementContentUtil.isEmpty(content)) {
              content.append(trailingWS);
            }
          }
          else {
            content = origSegment.getContent();
          }

          int replaceStart = segmentStartPositions.get(itemIdx).getOffset();
          segmentStartPositions.get(itemIdx).dispose();
          // The start is re-created with backward bias so that, after replaceContent inserts at
          // exactly this offset, it stays before the new text rather than moving past it; the
          // forward-biased end moves to the end of the new text.
          segmentStartPositions.set(itemIdx, Util.createBackwardBiasPosition(targetDocument, replaceStart));
          int replaceEnd = segmentEndPositions.get(itemIdx).getOffset();
          targetDocument.replaceContent(content, replaceStart, replaceEnd, false);

          Segment targetSegment = new Segment(env.autoTranslatedContentHandler, targetSC,
              segmentStartPositions.get(itemIdx).getOffset(), segmentEndPositions.get(itemIdx).getOffset(),
              env.targetLocale, content);

          // No translation is needed when a perfect match exists, the source is empty, or it
          // consists only of placeholders; the same state is set on both the original and target
          // segments.
          boolean isTranslationNotNecessary =
              pm != null || origSegment.isEmpty() || origSegment.getAutoTranslatedContentInfo().consistsOnlyOfPlaceholders;
          Segment.State state = isTranslationNotNecessary ? Segment.State.MATCH : Segment.State.NO_MATCH;
          origSegment.setState(state);
          targetSegment.setState(state);

          targetSC.append(targetSegment);
        }
      }

      // Each position is released once the cell is done; the disposed start positions were already
      // replaced in the list.
      for (Util.BiasPosition bp : segmentStartPositions) {
        bp.dispose();
      }
      for (Util.BiasPosition bp : segmentEndPositions) {
        bp.dispose();
      }

      // commit changes
      targetSNHandler.commitCellContent(origSC.cellID,
          StructuredDocumentUtil.getElementContent(targetDocument));
    }
  }

  public int getSegmentCount() {
    if (origSegments != null && targetSegments != null) {
      // Throws until both createSegments and buildTargetSegments have run.
      return Math.min(origSegments.length, targetSegments.length);
    }
    throw new IllegalStateException("No segments computed yet");
  }

  public SegmentNode getOrigSegmentContainer() {
    return origSegmentContainer;
  }

  public SegmentNode getTargetSegmentContainer() {
    return targetSegmentContainer;
  }

  public int getOrigSegmentCount() {
    return origSegments.length;
  }

  public Segment getOrigSegment(int index) {
    return origSegments[index];
  }

  public Segment getTargetSegment(int index) {
    return targetSegments[index];
  }

  public void setCurrentSegmentIndex(int i) {
    currentSegmentIndex = i;
  }

  public int getCurrentSegmentIndex() {
    return currentSegmentIndex;
  }

  /**
   * After the current segment is committed, its perfect match is shared with every other segment
   * that has none and whose placeholder content is equal. Example: if segments 0 and 3 both read
   * "Click {1}." and 0 is committed, segment 3 gets the same entry and is marked as not committed.
   * Segments that already have a match are left unchanged.
   */
  public void updatePerfectMatchListAfterCommit() {
    Segment s1 = origSegments[currentSegmentIndex];
    if (s1.getPerfectMatch() == null) {
      return;
    }

    perfectMatches.set(currentSegmentIndex, s1.getPerfectMatch());
    for (int j = 0; j < origSegments.length; j++) {
      if (j != currentSegmentIndex) {
        Segment s2 = origSegments[j];

        if (s2.getPerfectMatch() == null) {
          ElementContentNode content1 = s1.getAutoTranslatedContentInfo().contentWithPlaceholders;
          ElementContentNode content2 = s2.getAutoTranslatedContentInfo().contentWithPlaceholders;
          if (TranslationUtil.isEqualContent(content1, content2)) {
            s2.setPerfectMatch(s1.getPerfectMatch());
            s2.setCommittedOrigSegment(false);
            perfectMatches.set(j, s1.getPerfectMatch());
          }
        }
      }
    }
  }

  /**
   * Compute warnings for all Segments.
   */
  private void computeWarnings() {
    for (int i = 0; i < origSegments.length; i++) {
      Segment origSegment = origSegments[i];

      List<String> warningList;
      // Terminology warnings are computed only for segments with a perfect match, comparing
      // original and target plain text (placeholders included) against the term occurrences. All
      // other segments get an empty list.
      if (origSegment.getPerfectMatch() != null) {
        Segment targetSegment = targetSegments[i];

        String origText = TranslationUtil.getElementContentAsPlainText(origSegment.getAutoTranslatedContentInfo().contentWithPlaceholders);
        String targetText =
            TranslationUtil.getElementContentAsPlainText(targetSegment.getAutoTranslatedContentInfo().contentWithPlaceholders);
        warningList = TerminologyUtil.computeWarnings(origText, origSegment.getTermOccs(), targetText);
      }
      else {
        warningList = Collections.emptyList();
      }

      // The segment's own list is cleared and refilled in place rather than replaced, so callers
      // holding that list see the new warnings.
      origSegment.getWarningList().clear();
      origSegment.getWarningList().addAll(warningList);
    }
  }

  public PropertySet getProperties() {
    return properties;
  }
}
