/*
 * Splits the content of a structure edit pane into a tree of translation segments, and converts
 * segment content to and from a compact element-tree form used for translation memory requests.
 * Segmentation walks the document and opens a nested SegmentNode, with one SegmentCell per cell
 * ID, wherever a segment-separator element has a handler; it cuts the remaining text into
 * sentences with a BreakIterator refined by an abbreviation table. Export writes text, style
 * changes (c/cref), placeholders (v), atomic elements and XML elements (x/xref/ot/ct), and import
 * reads the same vocabulary back into ElementContentNode trees. The cref and xref indexes point
 * into the logical style list and start-tag list built from the original segment content, so
 * export and import must use lists built the same way from the same content. The remaining helpers
 * trim trailing whitespace, compute highlight shapes and colours for aligned original and target
 * segment trees, and render content as plain text.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.HighlightPainter;
import com.evtator.client.support.applet.richtexteditor.AtomicElementCharacterStyle;
import com.evtator.client.support.applet.richtexteditor.CharacterStyleRun;
import com.evtator.client.support.applet.richtexteditor.CustomStyleAttrMapper;
import com.evtator.client.support.applet.richtexteditor.ExtendedCharacterStyle;
import com.evtator.client.support.applet.richtexteditor.ICMLReader;
import com.evtator.client.support.applet.richtexteditor.ModifiedStyle;
import com.evtator.client.support.applet.richtexteditor.Paragraph;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.RichTextContentManager;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentInfo;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedItemInfo;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Provides auxiliary methods for Translation2ContentPane.
 */
public class TranslationUtil {

    private static Logger logger = Logger.getLogger(TranslationUtil.class.getName());

    /**
     * Element name of the root node of every load and update request built by Memory.
     */
    public static final String NODE_NAME_TRANS = "trans";
    /**
     * Element name of the per-segment child of the trans root; load requests key it by the
     * segment's idx attribute.
     */
    public static final String NODE_NAME_TRANS_UNIT = "trans-unit";


    /**
     * Builds the root of the segment tree: one cell with a null cell ID that covers the whole
     * document range [0, length), filled by the recursive getSegments below.
     */
    public static SegmentNode getSegments(StructureEditPane editPane, TranslationEnvironment env) {
        SegmentNode sn = new SegmentNode(editPane);
        SegmentCell sc = new SegmentCell(sn, null);
        sn.append(sc);
        StructuredDocument document = editPane.getStructuredDocument();
        getSegments(sc, document, document.getRootNode(), 0, document.getLength(), env, 0);
        return sn;
    }


    /**
     * Fills cell sc from the half-open range [rangeStart, rangeEnd) of node. Without a segmented
     * descendant, the whole range becomes sentences. Otherwise it adds the sentences before that
     * element, then a nested SegmentNode whose cells each segment their own sub-document from
     * offset 0, and then it recurses on the rest of the range with the index raised by one.
     * Example: range 0..100 with a segmented element at 40..60 gives sentences 0..40, nested node
     * 0, then a recursive call on 60..100 with index 1.
     */
    private static void getSegments(SegmentCell sc, StructuredDocument document, StructureNode node, int rangeStart,
                                    int rangeEnd,
                                    TranslationEnvironment env, int nextSegmentNodeIndex) {
        StructureEditDef editDef = document.getModel().getEditDef();
        // Only the first segmented element in the range is found here; later ones are handled by
        // the tail recursion at the end of the else branch.
        StructureNode segmentedNode = findSegmentedNode(editDef, node, rangeStart, rangeEnd);
        if (segmentedNode == null) {
            Segment[] sentences = getSentences(sc, document, node, rangeStart, rangeEnd, env);
            for (Segment s : sentences) {
                sc.append(s);
            }
        } else {
            Segment[] sentencesBefore = getSentences(sc, document, node, rangeStart, segmentedNode.getStartOffset(),
                env);
            for (Segment s : sentencesBefore) {
                sc.append(s);
            }

            // findSegmentedNode only returns elements for which createHandler gave a non-null
            // handler, so handler is non-null here.
            SegmentNodeHandler handler = SegmentNode.createHandler(segmentedNode);
            SegmentNode sn = new SegmentNode(sc, nextSegmentNodeIndex, segmentedNode.getStartOffset(), segmentedNode,
                handler);
            Object[] cellIDs = handler.getCellIDs();
            for (Object cellID : cellIDs) {
                SegmentCell subsc = new SegmentCell(sn, cellID);
                StructuredDocument subDocument = subsc.getDocument(handler);
                // Each sub-document restarts nested-node numbering at 0, so the indexes count
                // nested nodes within one cell only.
                getSegments(subsc, subDocument, subDocument.getRootNode(), 0, subDocument.getLength(), env, 0);
                sn.append(subsc);
            }
            sc.append(sn);

            // The tail call starts at the end of the segmented element, so its text is never also
            // split into sentences of the outer cell.
            getSegments(sc, document, node, segmentedNode.getEndOffset(), rangeEnd, env, nextSegmentNodeIndex + 1);
        }
    }


    /**
     * Depth-first search for the first child that overlaps the range and is both a segment
     * separator in editDef and has a SegmentNode handler. Children that end at or before
     * rangeStart are skipped. The first child that starts at or after rangeEnd ends the search at
     * this level, which relies on children being in offset order. Overlapping children that do not
     * qualify are searched recursively.
     */
    private static StructureNode findSegmentedNode(StructureEditDef editDef, StructureNode node, int rangeStart,
                                                   int rangeEnd) {
        for (int i = 0; i < node.getChildCount(); i++) {
            StructureNode child = node.getChild(i);
            if (child.getEndOffset() > rangeStart) {
                if (child.getStartOffset() >= rangeEnd) {
                    return null;
                } else if (editDef.isSegmentSeparator(child.getElementName()) && SegmentNode.createHandler(child) != null) {
                    return child;
                } else {
                    StructureNode n = findSegmentedNode(editDef, child, rangeStart, rangeEnd);
                    if (n != null) {
                        return n;
                    }
                }
            }
        }
        return null;
    }


    /**
     * A half-open range of document offsets produced by sentence splitting.
     */
    public static class Range {
        public final int rangeStart;
        public final int rangeEnd;
        /**
         * True when the range holds only whitespace and hyphens, as decided by isEmpty.
         */
        public final boolean isEmpty;
        /**
         * Set only by collectSentences for non-empty paragraphs; it stays null for the single
         * range of an empty paragraph and for ranges built elsewhere.
         */
        public String text;


        public Range(int rangeStart, int rangeEnd, boolean isEmpty) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.isEmpty = isEmpty;
        }


        @Override
        public String toString() {
            return "Range: " + rangeStart + ".." + rangeEnd + " (" + text + ")";
        }
    }


    /**
     * Asks XMLSegmentation for the sentence ranges of [rangeStart, rangeEnd) and wraps each range
     * in a Segment that holds its own copy of the content, tagged with the source locale from env.
     */
    private static Segment[] getSentences(SegmentCell sc, StructuredDocument document, StructureNode node,
                                          int rangeStart, int rangeEnd, TranslationEnvironment env) {
        XMLSegmentation xmlSegmentation = new XMLSegmentation(document.getModel().getEditDef(), env);
        List<Range> segmentRanges = xmlSegmentation.segments(document, node, rangeStart, rangeEnd);
        Segment[] segments = new Segment[segmentRanges.size()];
        for (int i = 0; i < segments.length; i++) {
            Range range = segmentRanges.get(i);
            ElementContentNode content = StructuredDocumentUtil.copy(document, range.rangeStart, range.rangeEnd);
            segments[i] = new Segment(env.autoTranslatedContentHandler, sc, range.rangeStart, range.rangeEnd,
                env.origLocale,
                content);
            // Only the true case is passed on, so the segment keeps its default emptiness for
            // non-empty ranges.
            if (range.isEmpty) {
                segments[i].setIsEmpty(true);
            }
        }
        return segments;
    }


    /**
     * Returns all sentences of a given text. The text is first split into paragraphs at line breaks and tabs.
     */
    public static Range[] getSentences(String text, int startOffset, StructuredDocument documentOpt,
                                       TranslationEnvironment env) {
        // Each paragraph piece ends just after a '\n' or '\t', so the separator stays with the
        // text before it. Example: "Ab.\tCd" gives pieces "Ab.\t" (0..4) and "Cd" (4..6), shifted
        // by startOffset. Empty text yields one empty range at startOffset.
        List<Range> rangeList = new ArrayList<>();
        int pStartOffset = 0;
        int pEndOffset = findNextEndOffset(text, 0);
        for (boolean moreParagraphs = true; moreParagraphs; ) {
            // The flag is computed before the piece is processed, so the piece that reaches
            // text.length() is handled once and the loop then stops; text ending in '\n' therefore
            // produces no trailing empty piece.
            moreParagraphs = pEndOffset < text.length();
            String pText = text.substring(pStartOffset, pEndOffset);
            collectSentences(rangeList, pStartOffset + startOffset, pText, documentOpt, env);
            pStartOffset = pEndOffset;
            pEndOffset = findNextEndOffset(text, pEndOffset);
        }
        return rangeList.toArray(new Range[rangeList.size()]);
    }


    /**
     * Returns the index just after the earliest '\n' or '\t' at or after startIndex, or
     * text.length() if neither occurs. Example: "a\tb\nc" from 0 gives 2; from 2 it gives 4; from
     * 4 it gives 5.
     */
    private static int findNextEndOffset(String text, int startIndex) {
        int nextOffset1 = text.indexOf('\n', startIndex);
        if (nextOffset1 < 0) {
            nextOffset1 = Integer.MAX_VALUE;
        }
        int nextOffset2 = text.indexOf('\t', startIndex);
        if (nextOffset2 < 0) {
            nextOffset2 = Integer.MAX_VALUE;
        }
        int nextOffset = Math.min(nextOffset1, nextOffset2);
        if (nextOffset == Integer.MAX_VALUE) {
            nextOffset = text.length();
        } else {
            nextOffset++; // add one to include '\n' or '\t'
        }
        return nextOffset;
    }


    /**
     * Appends the sentence ranges of one paragraph piece p that starts at document offset pOffset.
     * A piece of only whitespace and hyphens becomes a single empty range without text, and is not
     * passed through the break iterator.
     */
    private static void collectSentences(List<Range> rangeList, int pOffset, String p, StructuredDocument documentOpt,
                                         TranslationEnvironment env) {
        if (isEmpty(p, 0, p.length())) {
            int endOffset = pOffset + p.length();
            rangeList.add(new Range(pOffset, endOffset, true));
        } else {
            // Uses the sentence rules of the default locale.
            BreakIterator breakIterator = BreakIterator.getSentenceInstance();
            // Hyphens are replaced by a letter so that the break iterator sees them as part of a
            // word. The replacement has the same length, so the boundaries it returns are valid
            // offsets into p.
            breakIterator.setText(p.replace('-', 'A'));
            int currentStartOffset = breakIterator.first();
            // nextEndOffset returns -1 (BreakIterator.DONE) when no boundaries remain, which ends
            // the loop.
            int endOffset = nextEndOffset(breakIterator, p, env);
            while (endOffset != -1) {
                int docStartOffset = pOffset + currentStartOffset;
                int docEndOffset = pOffset + endOffset;
                // Each sentence is checked separately, so a run of blanks between two boundaries
                // is marked empty even inside a non-empty paragraph.
                Range range = new Range(docStartOffset, docEndOffset, isEmpty(p, currentStartOffset, endOffset));

                range.text = p.substring(currentStartOffset, endOffset);
                rangeList.add(range);
                currentStartOffset = endOffset;
                endOffset = nextEndOffset(breakIterator, p, env);
            }
        }
    }


    /**
     * Advances to the next sentence boundary, skipping boundaries that follow an abbreviation so
     * that the sentence continues past it. If an abbreviation is at the last boundary, that
     * boundary is kept so the text is still closed. Example: in "Dr. Smith came." with "Dr." in
     * the table, a break after "Dr. " (4) is skipped and 15 is returned.
     */
    private static int nextEndOffset(BreakIterator breakIterator, String text, TranslationEnvironment env) {
        int endOffset = breakIterator.next();
        if (endOffset == -1) {
            return endOffset;
        } else if (isAbbreviation(text, endOffset, env)) {
            // The recursion also skips several abbreviations in a row.
            int nextEndOffset = nextEndOffset(breakIterator, text, env);
            if (nextEndOffset == -1) {
                return endOffset;
            } else {
                return nextEndOffset;
            }
        } else {
            return endOffset;
        }
    }


    /**
     * Returns true if range does not contain any characters that need translation (e.g. words)
     */
    public static boolean isEmpty(String text, int startOffset, int endOffset) {
        // An empty range (startOffset equal to endOffset) counts as empty. Hyphens count as empty
        // just like whitespace, so a lone "-" needs no translation.
        for (int i = startOffset; i < endOffset; i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && c != '-') {
                return false;
            }
        }
        return true;
    }


    /**
     * Decides whether the text just before a break ends with an abbreviation. Trailing whitespace
     * is ignored first. The last whitespace-delimited word, including its punctuation, is looked
     * up in the environment's table. Otherwise a lone uppercase letter plus '.' counts when it
     * starts the text or follows a non-letter. Example: "J." counts, but "USA." does not because
     * 'S' is a letter.
     */
    private static boolean isAbbreviation(String text, int endOffset, TranslationEnvironment env) {
        while (endOffset > 0 && Character.isWhitespace(text.charAt(endOffset - 1))) {
            endOffset--;
        }
        // Fewer than two non-blank characters cannot hold the letter-and-period pattern, and this
        // also keeps the charAt calls below in range.
        if (endOffset < 2) {
            return false;
        }
        int lastWordOffset = endOffset;
        while (lastWordOffset > 0 && !Character.isWhitespace(text.charAt(lastWordOffset - 1))) {
            lastWordOffset--;
        }
        if (lastWordOffset < endOffset) {
            String lastWord = text.substring(lastWordOffset, endOffset);
            AbbreviationsTable at = env.abbreviationsTable;
            if (at.isAbbreviation(lastWord)) {
                return true;
            }
        }
        if (text.charAt(endOffset - 1) != '.') {
            return false;
        }
        char c = text.charAt(endOffset - 2);
        // When endOffset - 2 is 0, the || stops before endOffset - 3, which would be -1.
        if (Character.isLetter(c) && Character.isUpperCase(c) &&
                (endOffset - 2 == 0 || !Character.isLetter(text.charAt(endOffset - 3)))) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Flattens the tree into its leaf Segments in document order, going depth-first through cells
     * and nested nodes.
     */
    public static Segment[] getLeafSegments(SegmentNode container) {
        List<Segment> segmentList = new ArrayList<>();
        collectLeafSegments(container, segmentList);
        return segmentList.toArray(new Segment[segmentList.size()]);
    }


    private static void collectLeafSegments(SegmentNode container, List<Segment> segmentList) {
        for (SegmentCell cellSegmentContainer : container.getChildren()) {
            collectLeafSegments(cellSegmentContainer, segmentList);
        }
    }


    /**
     * Any item that is not a Segment is cast to SegmentNode, so a cell may hold only these two
     * item types.
     */
    private static void collectLeafSegments(SegmentCell sc, List<Segment> segmentList) {
        for (SegmentCellItem item : sc.getItemList()) {
            if (item instanceof Segment) {
                segmentList.add((Segment)item);
            } else {
                SegmentNode sn = (SegmentNode)item;
                for (SegmentCell subsc : sn.getChildren()) {
                    collectLeafSegments(subsc, segmentList);
                }
            }
        }
    }


    /**
     * Appends content at the end of targetDocument. The character style is set as the input style
     * of the rich text content manager before the insertion, and the paragraph style is applied
     * afterwards at the old end offset. The cast requires the document to use a
     * RichTextContentManager.
     */
    public static void addContent(StructuredDocument targetDocument, ElementContentNode content,
                                  Style initParagraphStyle, Style initCharacterStyle) {
        int startOffset = targetDocument.getLength();
        RichTextContentManager tcm = (RichTextContentManager)targetDocument.getTextContentManager();
        tcm.setInputStyle(initCharacterStyle);
        targetDocument.replaceContent(content, startOffset, startOffset, true);
        RichTextEditorUtil.setParagraphStyle(targetDocument, startOffset, initParagraphStyle);
    }



    public static boolean isEqualContent(ElementContentNode content1, ElementContentNode content2) {
        return content1.isEqualContent(content2);
    }



    /**
     * Builds translation memory request trees from segment trees and turns the response trees back
     * into TranslationMemoryEntry lists. A request is a trans root with one trans-unit per
     * segment, and the response is matched to segments by the trans-unit idx attribute.
     */
    public static class Memory {

        /**
         * Adds exactly one list to result for the segment, even when nothing matches, so the
         * position of a list in result matches the order in which segments are visited. A direct
         * source/target pair in the matching trans-unit becomes the perfect match. With
         * onlyPerfectMatches false, each alt child becomes an additional entry unless one with
         * equal source and target content is already in the list.
         */
        public static void getTranslationMemory(Map<String, Style> characterStyleMap, Segment origSegment,
                                                boolean onlyPerfectMatches,
                                                List<List<TranslationMemoryEntry>> result, ElementTreeNode transNode,
                                                Handler<Throwable> errorHandler) {
            ElementContentNode origSegmentContent = origSegment.getAutoTranslatedContentInfo().contentWithPlaceholders;
            // The style and start-tag lists come from the same placeholder content that
            // createLoadTMParamSub exported, so cref and xref indexes in the response resolve to
            // the same styles and tags.
            List<Style> logicalCharacterStyleList = getLogicalStyles(origSegmentContent);
            List<XMLStartTag> xmlStartTags = getXMLStartTags(origSegmentContent);

            List<TranslationMemoryEntry> tmes = new ArrayList<>();
            result.add(tmes);

            ElementTreeNode transUnitNode = findChildNodeWithIdx(transNode, origSegment.getIdx());
            if (transUnitNode == null) {
                return;
            }

            ElementTreeNode sourceNode = transUnitNode.findChild("source");
            ElementTreeNode targetNode = transUnitNode.findChild("target");
            if (sourceNode != null && targetNode != null) {
                // The segment gets -1 when the source node has no id attribute.
                origSegment.setID(sourceNode.getAttrInt("id", -1));
                TranslationMemoryEntry tme = createTME(transUnitNode, characterStyleMap, true,
                    logicalCharacterStyleList, xmlStartTags, errorHandler);
                if (tme != null) {
                    tmes.add(tme);
                }
            }

            if (!onlyPerfectMatches) {
                for (ElementTreeNode altNode : transUnitNode.children) {
                    if (!"alt".equals(altNode.elementName)) {
                        continue;
                    }
                    TranslationMemoryEntry tme
                            = createTME(altNode, characterStyleMap, false, logicalCharacterStyleList, xmlStartTags,
                        errorHandler);
                    if (tme != null) {
                        boolean found = false;
                        // Linear duplicate check against everything collected so far, including
                        // the perfect match added above.
                        for (int i = 0; i < tmes.size(); i++) {
                            TranslationMemoryEntry tme2 = tmes.get(i);
                            if (TranslationUtil.isEqualContent(tme.origSegmentContent, tme2.origSegmentContent)
                                    &&
                                    TranslationUtil.isEqualContent(tme.targetSegmentContent, tme2.targetSegmentContent)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            tmes.add(tme);
                        }
                    }
                }
            }
        }


        /**
         * Visits cells and items depth-first, in the same order that createLoadTMParamSub writes
         * trans-units, and adds one result list per Segment. Items that are neither a Segment nor
         * a SegmentNode are skipped.
         */
        public static void getTranslationMemory(Map<String, Style> characterStyleMap, SegmentNode origSegments,
                                                boolean onlyPerfectMatches,
                                                List<List<TranslationMemoryEntry>> result, ElementTreeNode transNode,
                                                Handler<Throwable> errorHandler) {
            for (SegmentCell cell : origSegments.getChildren()) {
                for (SegmentCellItem item : cell.getItemList()) {
                    if (item instanceof Segment) {
                        getTranslationMemory(characterStyleMap, (Segment)item, onlyPerfectMatches, result,
                            transNode, errorHandler);
                    } else if (item instanceof SegmentNode) {
                        getTranslationMemory(characterStyleMap, (SegmentNode)item, onlyPerfectMatches, result,
                            transNode, errorHandler);
                    }
                }
            }
        }


        /**
         * Builds one entry from a node with source and target children; it returns null when
         * either child is missing or its import fails. A perfect match is imported with styles and
         * placeholders. An alternative is imported as plain text, with its placeholders rendered
         * as bracketed numbers.
         */
        private static TranslationMemoryEntry createTME(ElementTreeNode node, Map<String, Style> characterStyleMap,
                                                        boolean isPerfectMatch, List<Style> logicalCharacterStyleList,
                                                        List<XMLStartTag> xmlStartTags, Handler<Throwable> errorHandler) {
            ElementTreeNode sourceRootNode = node.findChild("source");
            ElementTreeNode targetRootNode = node.findChild("target");
            if (sourceRootNode != null && targetRootNode != null) {
                ElementContentNode sourceContent = importContentOpt(sourceRootNode, characterStyleMap, !isPerfectMatch,
                    !isPerfectMatch, logicalCharacterStyleList, null, xmlStartTags, errorHandler);
                ElementContentNode targetContent = importContentOpt(targetRootNode, characterStyleMap, !isPerfectMatch,
                    !isPerfectMatch, logicalCharacterStyleList, null, xmlStartTags, errorHandler);
                if (sourceContent != null && targetContent != null) {
                    // The roots were created with the wrapper's name and attributes, such as id;
                    // clearing the attributes keeps those values out of the entry content.
                    sourceContent.getAttributes().clear();
                    targetContent.getAttributes().clear();
                    int targetSegmentID = targetRootNode.getAttrInt("id", -1);
                    float relevance;
                    if (isPerfectMatch) {
                        relevance = 1.0f;
                    } else {
                        relevance = 0.0f;
                        // If the relevance attribute is missing or not a number, the failure is
                        // logged and the relevance stays 0. Example: relevance "0.95" becomes
                        // 0.9405 after the scaling below.
                        try {
                            relevance = Float.parseFloat(node.getAttr("relevance"));
                        } catch (Exception e) {
                            logger.log(Level.WARNING, e.getMessage(), e);
                        }
                        relevance *= 0.99f; // keeps non-perfect matches below 100%
                    }
                    TranslationMemoryEntry tme = new TranslationMemoryEntry(sourceContent, targetContent,
                        targetSegmentID, relevance);
                    return tme;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }



        /**
         * Request for a single segment: it asks for at most 20 entries and holds one trans-unit.
         */
        public static ElementTreeNode createLoadTMParam(Segment segment, boolean onlyPerfectMatches) {
            ElementTreeNode transNode = ElementTreeNode.createBranchNode(NODE_NAME_TRANS, null);
            transNode.setAttr("onlyPerfectMatches", onlyPerfectMatches ? "true" : "false");
            transNode.setAttr("limit", "20");

            createLoadTMParamSub(transNode, segment);
            return transNode;
        }


        /**
         * Request covering every segment of the tree, with the same limit of 20 entries.
         */
        public static ElementTreeNode createLoadTMParam(SegmentNode origSegments, boolean onlyPerfectMatches,
                                                         boolean ignoreStyles) {
            ElementTreeNode transNode = ElementTreeNode.createBranchNode(NODE_NAME_TRANS);
            transNode.setAttr("onlyPerfectMatches", onlyPerfectMatches ? "true" : "false");
            transNode.setAttr("limit", "20");

            createLoadTMParamSub(origSegments, onlyPerfectMatches, transNode);
            return transNode;
        }


        /**
         * Writes one trans-unit per Segment in depth-first order, the order that
         * getTranslationMemory(…, SegmentNode, …) later relies on.
         */
        private static void createLoadTMParamSub(SegmentNode container, boolean onlyPerfectMatches,
                                                 ElementTreeNode transNode) {
            for (SegmentCell sc : container.getChildren()) {
                for (SegmentCellItem item : sc.getItemList()) {
                    if (item instanceof Segment) {
                        Segment segment = (Segment)item;
                        createLoadTMParamSub(transNode, segment);
                    } else if (item instanceof SegmentNode) {
                        createLoadTMParamSub((SegmentNode)item, onlyPerfectMatches, transNode);
                    }
                }
            }
        }


        /**
         * Adds a trans-unit with the segment's idx and a source child holding the exported
         * placeholder content. The content's own initial character style is used as the starting
         * export style, so no c or cref node is written before the first run when that run has
         * this style.
         */
        private static void createLoadTMParamSub(ElementTreeNode transNode, Segment segment) {
            ElementTreeNode transUnitNode = ElementTreeNode.createBranchNode(NODE_NAME_TRANS_UNIT, new HashMap());
            transUnitNode.setAttr("idx", segment.getIdx());
            transNode.addChild(transUnitNode);

            ElementTreeNode sourceNode = ElementTreeNode.createBranchNode("source", null);
            transUnitNode.addChild(sourceNode);

            ElementContentNode origContent = segment.getAutoTranslatedContentInfo().contentWithPlaceholders;
            List<Style> origLogicalStyles = getLogicalStyles(origContent);
            Style initialLogicalCharacterStyle = getInitialCharacterStyle(origContent);
            List<TranslationUtil.XMLStartTag> origXmlStartTags = getXMLStartTags(origContent);
            exportContent(origContent, sourceNode, origLogicalStyles, initialLogicalCharacterStyle, origXmlStartTags);
        }


        /**
         * Builds an update request that pairs the original and target trees position by position.
         */
        public static ElementTreeNode createUpdateTMParam(SegmentNode origSegments, SegmentNode targetSegments,
                                                           boolean ignoreStyles) {
            ElementTreeNode transNode = ElementTreeNode.createBranchNode(NODE_NAME_TRANS);

            createUpdateTMParamSub(origSegments, targetSegments, transNode);
            return transNode;
        }


        /**
         * A null tree on either side adds nothing. Both trees must have the same shape: equal cell
         * counts and equal item counts per cell are checked, and an original Segment must face a
         * target Segment (the cast fails otherwise). Only committed original segments are written.
         */
        private static void createUpdateTMParamSub(SegmentNode origSegments, SegmentNode targetSegments,
                                                   ElementTreeNode transNode) {
            if (origSegments == null || targetSegments == null) {
                return;
            }
            List<SegmentCell> origChildren = origSegments.getChildren();
            List<SegmentCell> targetChildren = targetSegments.getChildren();
            if (origChildren.size() != targetChildren.size()) {
                throw new IllegalArgumentException("counts of orig and target segment nodes differ");
            }
            for (int i = 0; i < origChildren.size(); i++) {
                SegmentCell origSC = origChildren.get(i);
                SegmentCell targetSC = targetChildren.get(i);
                if (origSC.getItemList().size() != targetSC.getItemList().size()) {
                    throw new IllegalArgumentException("counts of orig and target cell segment items differ");

                }
                for (int j = 0; j < origSC.getItemList().size(); j++) {
                    SegmentCellItem origItem = origSC.getItemList().get(j);
                    SegmentCellItem targetItem = targetSC.getItemList().get(j);
                    if (origItem instanceof Segment) {
                        Segment origSegment = (Segment)origItem;
                        Segment targetSegment = (Segment)targetItem;
                        if (origSegment.isCommittedOrigSegment()) {
                            ElementTreeNode transUnitNode = ElementTreeNode.createBranchNode(NODE_NAME_TRANS_UNIT);
                            transNode.addChild(transUnitNode);

                            ElementTreeNode sourceNode = ElementTreeNode.createBranchNode("source");
                            transUnitNode.addChild(sourceNode);

                            ElementTreeNode targetNode = ElementTreeNode.createBranchNode("target");
                            transUnitNode.addChild(targetNode);

                            // Negative ids mean that no id is known, so the attribute is omitted.
                            if (origSegment.getID() >= 0) {
                                sourceNode.setAttr("id", "" + origSegment.getID());
                            }
                            if (targetSegment.getID() >= 0) {
                                targetNode.setAttr("id", "" + targetSegment.getID());
                            }

                            ElementContentNode origContent = origSegment.getAutoTranslatedContentInfo().contentWithPlaceholders;
                            List<Style> origLogicalStyles = getLogicalStyles(origContent);
                            Style initialLogicalCharacterStyle = getInitialCharacterStyle(origContent);
                            // Reduced to its logical style, so that a first run whose style has
                            // this logical style writes no style node.
                            if (initialLogicalCharacterStyle != null) {
                                initialLogicalCharacterStyle = initialLogicalCharacterStyle.getLogicalStyle();
                            }
                            List<TranslationUtil.XMLStartTag> origXmlStartTags = getXMLStartTags(origContent);

                            exportContent(origContent, sourceNode, origLogicalStyles, initialLogicalCharacterStyle,
                                origXmlStartTags);

                            // The target text comes from the original segment's perfect match, not
                            // from targetSegment; only the id above is taken from targetSegment.
                            ElementContentNode targetContent = origSegment.getPerfectMatch().targetSegmentContent;
                            // The target is exported with the original's style and tag lists, so
                            // its cref and xref indexes share the original's index space. Target
                            // styles missing from that list are written in full as c nodes.
                            exportContent(targetContent, targetNode, origLogicalStyles, initialLogicalCharacterStyle,
                                origXmlStartTags);

                            List<Style> targetLogicalStyles = getLogicalStyles(targetContent);
                            if (targetLogicalStyles.size() > origLogicalStyles.size()) {
                                logger.warning("target content contains more logical styles than origContent");
                                for (Style s : origLogicalStyles) {
                                    logger.warning("origStyle: " + s);
                                }
                                for (Style s : targetLogicalStyles) {
                                    logger.warning("targetStyle: " + s);
                                }
                            }
                        }
                    } else {
                        SegmentNode origSubSegments = (SegmentNode)origItem;
                        SegmentNode targetSubSegments = (SegmentNode)targetItem;
                        createUpdateTMParamSub(origSubSegments, targetSubSegments, transNode);
                    }
                }
            }
        }
    }


    /**
     * Returns the first element child whose idx attribute equals idx, or null. idx must be
     * non-null.
     */
    private static ElementTreeNode findChildNodeWithIdx(ElementTreeNode transXml, String idx) {
        for (ElementTreeNode child : transXml.children) {
            if (child.isElementNode() && idx.equals(child.getAttr("idx"))) {
                return child;
            }
        }
        return null;
    }


    /**
     * Tracks the character style in effect at the current output position. It is shared across
     * nested elements and text nodes, so a style node is written only where the style changes.
     */
    private static class ExportState {
        public Style characterStyle;
    }


    /**
     * Export driven by the content alone: the style list, the start tags and the initial style are
     * all derived from content.
     */
    public static void exportContent(ElementContentNode content, ElementTreeNode parentNode) {
        List<Style> logicalCharacterStyles = getLogicalStyles(content);
        List<XMLStartTag> xmlStartTags = getXMLStartTags(content);
        ExportState exportState = new ExportState();
        exportState.characterStyle = getInitialCharacterStyle(content);
        exportContent(content, parentNode, logicalCharacterStyles, xmlStartTags, exportState);
    }


    /**
     * Export with caller-supplied lists and starting style, so that several contents (source and
     * target) can share one index space.
     */
    public static void exportContent(ElementContentNode content, ElementTreeNode parentNode,
                                     List<Style> logicalCharacterStyles, Style initialLogicalCharacterStyle,
                                     List<XMLStartTag> xmlStartTags) {
        ExportState exportState = new ExportState();
        exportState.characterStyle = initialLogicalCharacterStyle;
        exportContent(content, parentNode, logicalCharacterStyles, xmlStartTags, exportState);
    }



    /**
     * Walks the children of content and appends nodes to parentNode. Placeholders become v nodes.
     * Complete elements become nested x or xref nodes. Elements open at the right or left are
     * flattened into ot or ct markers beside their children. Text goes through exportTextContent.
     * An element open at both sides throws a RuntimeException, and unknown node types throw an
     * IllegalStateException.
     */
    private static void exportContent(ElementContentNode content, ElementTreeNode parentNode,
                                      List<Style> logicalCharacterStyles, List<XMLStartTag> xmlStartTags,
                                      ExportState state) {

        for (ElementContentNode child : content.getChildren()) {
            if (child.isElementNode()) {
                if ("$placeholder$".equals(child.getElementName())) {
                    // The style of a placeholder is the first non-null run style found inside it;
                    // a change of logical style is written before the v node.
                    Style cs = getInitialCharacterStyle(child);
                    if (!isSameLogicalStyle(cs, state.characterStyle)) {
                        // cref refers to a position in logicalCharacterStyles; a style that is not
                        // in the list is written in full as a c node.
                        int styleIdx = logicalCharacterStyles.indexOf(cs);
                        if (styleIdx >= 0) {
                            ElementTreeNode cNode = ElementTreeNode.createBranchNode("cref");
                            cNode.setAttr("idx", "" + styleIdx);
                            parentNode.addChild(cNode);
                        } else {
                            ElementTreeNode cNode = ElementTreeNode.createBranchNode("c");
                            exportStyle(cs, cNode);
                            parentNode.addChild(cNode);
                        }
                    }
                    state.characterStyle = cs;

                    ElementTreeNode vNode = ElementTreeNode.createBranchNode("v");
                    vNode.setAttr("i", "" + child.getAttrInt("index", -1));
                    parentNode.addChild(vNode);
                } else {
                    // An element open at the right has its start in this content but its end
                    // elsewhere. It is written as an ot marker with its name and prefixed
                    // attributes, and its children follow in the same parent. Example: element "b"
                    // with {k=v} gives ot name="b" a-k="v".
                    if (child.isOpenAtRight())
                    {
                        if (child.isOpenAtLeft())
                            throw new RuntimeException("Cannot handle element open at left *and* right");

                        Map<String,String> exportAttributes = new HashMap<String, String>();
                        exportAttributes.put( "name", child.getElementName() );
                        encodeAttributes( child.getAttributes(), exportAttributes );
                        ElementTreeNode otNode = ElementTreeNode.createBranchNode( "ot", exportAttributes );
                        parentNode.addChild( otNode );

                        exportContent( child, parentNode, logicalCharacterStyles, xmlStartTags, state );
                    }
                    else if (child.isOpenAtLeft())
                    {
                        if (child.isOpenAtRight())
                            throw new RuntimeException("Cannot handle element open at left *and* right");

                        // An element open at the left has its end in this content, so its children
                        // come first and the ct marker after them.
                        exportContent( child, parentNode, logicalCharacterStyles, xmlStartTags, state );

                        Map<String,String> exportAttributes = new HashMap<String, String>();
                        exportAttributes.put( "name", child.getElementName() );
                        encodeAttributes( child.getAttributes(), exportAttributes );
                        ElementTreeNode ctNode = ElementTreeNode.createBranchNode( "ct", exportAttributes );
                        parentNode.addChild( ctNode );
                    }
                    else
                    {
                        // A complete element becomes xref when its name and attribute map equal an
                        // entry in xmlStartTags. indexOf returns the first equal entry, and equal
                        // tags rebuild the same element on import.
                        XMLStartTag startTag = new XMLStartTag(child.getElementName(), child.getAttributes());
                        int i = xmlStartTags.indexOf(startTag);
                        if (i >= 0) {
                            ElementTreeNode xNode = ElementTreeNode.createBranchNode("xref");
                            xNode.setAttr("idx", String.valueOf(i));
                            exportContent(child, xNode, logicalCharacterStyles, xmlStartTags, state);
                            parentNode.addChild(xNode);
                        } else {
                            Map<String,String> exportAttributes = new HashMap<String, String>();
                            exportAttributes.put( "name", child.getElementName() );
                            encodeAttributes( child.getAttributes(), exportAttributes );
                            ElementTreeNode xNode = ElementTreeNode.createBranchNode( "x", exportAttributes );
                            exportContent(child, xNode, logicalCharacterStyles, xmlStartTags, state);
                            parentNode.addChild(xNode);
                        }
                    }
                }
            } else if (child.isTextContentNode()) {
                exportTextContent(child.getTextContent(), parentNode, logicalCharacterStyles, state);
            } else {
                throw new IllegalStateException("Unexpected type of element content node");
            }
        }
    }


    /**
     * Writes rich text run by run, adding a style node before a run whose style differs from the
     * tracked one. Paragraph boundaries produce no node here, so the runs of all paragraphs follow
     * one another. Plain text is written as one text node and leaves the tracked style untouched.
     */
    private static void exportTextContent(TextContent textContent, ElementTreeNode parent,
                                          List<Style> logicalCharacterStyles, ExportState state) {
        if (textContent instanceof RichTextContent) {
            RichTextContent richTextContent = (RichTextContent)textContent;
            Paragraph[] paragraphs = richTextContent.getParagraphs();
            for (Paragraph p : paragraphs) {
                CharacterStyleRun[] characterStyleRuns = p.characterStyleRuns;
                for (CharacterStyleRun c : characterStyleRuns) {
                    boolean addText = true;

                    // Styles are compared by identity first, so a run that reuses the tracked
                    // style object writes no style node.
                    if (c.characterStyle != state.characterStyle) {
                        if (c.characterStyle instanceof AtomicElementCharacterStyle) {
                            ElementTreeNode atomicElement = ((AtomicElementCharacterStyle)c.characterStyle).getElementTreeNode();

                            ElementTreeNode aNode = ElementTreeNode.createBranchNode("atomic");
                            // An atomic run is written as a copy of its element subtree and not as
                            // text, and its style becomes the tracked style.
                            aNode.addChild(atomicElement.copySubtree());
                            parent.addChild(aNode);

                            addText = false;

                        } else if (!isSameLogicalStyle(c.characterStyle, state.characterStyle)) {
                            int styleIdx = logicalCharacterStyles.indexOf(c.characterStyle);
                            if (styleIdx >= 0) {
                                ElementTreeNode cNode = ElementTreeNode.createBranchNode("cref");
                                cNode.setAttr("idx", "" + styleIdx);
                                parent.addChild(cNode);
                            } else {
                                ElementTreeNode cNode = ElementTreeNode.createBranchNode("c");
                                exportStyle(c.characterStyle, cNode);
                                parent.addChild(cNode);
                            }
                        }
                        state.characterStyle = c.characterStyle;
                    }
                    if (addText) {
                        ElementTreeNode textNode = ElementTreeNode.createTextNode(c.text);
                        parent.addChild(textNode);
                    }
                }
            }
        } else if (textContent instanceof PlainTextContent) {
            ElementTreeNode textNode = ElementTreeNode.createTextNode(textContent.getPlainText());
            parent.addChild(textNode);
        }
    }


    /**
     * Compares the logical styles by identity. Two nulls are equal; null and a non-null style are
     * not.
     */
    private static boolean isSameLogicalStyle(Style s1, Style s2) {
        if (s1 != null) {
            s1 = s1.getLogicalStyle();
        }
        if (s2 != null) {
            s2 = s2.getLogicalStyle();
        }
        return s1 == s2;
    }


    /**
     * Writes a style as attributes of node; a null style leaves node without an s attribute. A
     * custom style stores the key of the root of its base chain (the style that is its own base)
     * and a cs child with a copy of its logical style's config node, which must exist. Any other
     * style stores the key of its logical style.
     */
    private static void exportStyle(Style s, ElementTreeNode node) {
        if (s == null) {
            return;
        }
        if (s.isCustomStyle()) {
            Style baseStyle = s.getBaseStyle();
            // The loop ends at a style whose base is itself; the chain must reach such a style.
            while (baseStyle.getBaseStyle() != baseStyle) {
                baseStyle = baseStyle.getBaseStyle();
            }
            node.setAttr("s", getStyleKeyEx(baseStyle));

            ElementTreeNode origNode = s.getLogicalStyle().getConfigNode();
            if (origNode == null) {
                throw new IllegalStateException("Custom style needs configNode, style: " + s);
            }

            ElementTreeNode csNode = ElementTreeNode.createBranchNode("cs");
            node.addChild(csNode);

            ElementTreeNode configNodeCopy = origNode.copySubtree();
            csNode.addChild(configNodeCopy);
        } else {
            String key = s.getLogicalStyle().getKey();
            node.setAttr("s", key);
        }
    }


    /**
     * Returns the style key and throws IllegalStateException when it is null, so that no s
     * attribute is written without a value.
     */
    private static String getStyleKeyEx(Style cs) {
        String key = cs.getKey();
        if (key == null) {
            throw new IllegalStateException("No key for style: " + cs);
        }
        return key;
    }


    /**
     * Prefix for element attributes in x, ot and ct nodes, which keeps them apart from the name
     * attribute. Example: an element attribute "name" is written as "a-name".
     */
    private static final String ENCODE_ATTR_PREFIX = "a-";

    private static void encodeAttributes(Map<String,String> attributes, Map<String,String> exportAttributes)
    {
        for (Map.Entry<String,String> entry : attributes.entrySet()) {
            exportAttributes.put(ENCODE_ATTR_PREFIX + entry.getKey(), entry.getValue());
        }
    }



    /**
     * An element name plus attributes with value equality, used to match elements between export
     * and import through xref indexes.
     */
    public static class XMLStartTag {
        public final String elementName;
        public final Map<String, String> attributes;


        public XMLStartTag(String elementName, Map<String, String> attributes) {
            this.elementName = elementName;
            // The attributes are copied, so later changes to the caller's map do not change
            // equality or the hash.
            this.attributes = new HashMap<>(attributes);
        }


        @Override
        public int hashCode() {
            return MiscUtil.hashCode(elementName, attributes);
        }


        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof XMLStartTag)) {
                return false;
            }
            XMLStartTag other = (XMLStartTag)obj;
            return MiscUtil.isEqual(elementName, other.elementName) &&
                    MiscUtil.isEqual(attributes, other.attributes);
        }

    }


    /**
     * Buffers imported text: runs gather in csrList until a paragraph ends, and paragraphs gather
     * until they are flushed as one text node into the current element. characterStyle is the
     * style given to new runs.
     */
    private static class ImportState {
        public Style paragraphStyle;
        public Style characterStyle;
        public List<Paragraph> paragraphList = new ArrayList<>();
        public List<CharacterStyleRun> csrList = new ArrayList<>();
    }



    /**
     * Imports a source or target node into a new root that is open on both sides, named after node
     * and copying its attributes. initialCharacterStyleOpt styles the text that comes before any c
     * or cref. Any exception is passed to errorHandler if one is given, logged, and turned into a
     * null result.
     */
    public static ElementContentNode importContentOpt(ElementTreeNode node, Map<String, Style> characterStyleMap,
        boolean onlyPlainText, boolean noPlaceholders, List<Style> logicalCharacterStyleList, 
        Style initialCharacterStyleOpt,
        List<XMLStartTag> xmlStartTags, Handler<Throwable> errorHandler)
    {
        ElementContentNode result = null;
        try {
            result = new ElementContentNode(node.elementName, new HashMap(node.getAttributes()));
            result.setIsOpenAtLeft(true);
            result.setIsOpenAtRight(true);

            ImportState state = new ImportState();
            state.characterStyle = initialCharacterStyleOpt;
            importContent(node, result, result, characterStyleMap, state, onlyPlainText, noPlaceholders,
                logicalCharacterStyleList, xmlStartTags);
            return result;
        } catch (Exception e) {
            String text = AppletUtil.createXml(node);
            // Keeps the quoted XML within 500 characters: 497 characters plus "...".
            if (text.length() > 500 - 3) {
                text = text.substring(0, 500 - 3) + "...";
            }
            if (errorHandler != null) {
                errorHandler.handle(new RuntimeException("Unable to import translation memory entry: " + text, e));
            }
            logger.log(Level.SEVERE, "Unable to import translation memory entry: " + text, e);
            return null;
        }
    }


    /**
     * Reads the export vocabulary back, appending to resultCurrentElement. Before any node that
     * creates an element, pending text is flushed, so text and elements keep their order. In
     * plain-text mode, element and style nodes add no structure: their text still flows into the
     * current element. The current element can change inside the loop through ot and ct, and the
     * final flush goes to whichever element is current then.
     */
    private static void importContent(ElementTreeNode node, ElementContentNode resultRoot,
                                      ElementContentNode resultCurrentElement, Map<String, Style> characterStyleMap,
                                      ImportState state,
                                      boolean onlyPlainText, boolean noPlaceholders,
                                      List<Style> logicalCharacterStyleList,
                                      List<XMLStartTag> xmlStartTags) {
        for (ElementTreeNode child : node.children) {
            if ("x".equals(child.elementName)) {
                addTextContent(resultCurrentElement, state, onlyPlainText);
                if (!onlyPlainText) {
                    String elementName = child.getAttr("name");
                    // Only attributes with the a- prefix are restored; the name attribute becomes
                    // the element name.
                    ElementContentNode resultChild = new ElementContentNode(elementName, decodeAttributes(child.getAttributes()));
                    importContent(child, resultRoot, resultChild, characterStyleMap, state, onlyPlainText,
                        noPlaceholders, logicalCharacterStyleList, xmlStartTags);
                    resultCurrentElement.appendChild(resultChild);
                } else
                {
                    importContent(child, resultRoot, resultCurrentElement, characterStyleMap, state, onlyPlainText,
                        noPlaceholders, logicalCharacterStyleList, xmlStartTags);
                }
            } else if ("xref".equals(child.elementName)) {
                addTextContent(resultCurrentElement, state, onlyPlainText);
                int idx = child.getAttrInt("idx", -1);
                // An out-of-range or missing idx, like plain-text mode, merges the children into
                // the current element without a wrapper.
                if (!onlyPlainText && idx >= 0 && idx < xmlStartTags.size()) {
                    XMLStartTag startTag = xmlStartTags.get(idx);
                    ElementContentNode resultChild
                            = new ElementContentNode(startTag.elementName, new HashMap(startTag.attributes));
                    importContent(child, resultRoot, resultChild, characterStyleMap, state, onlyPlainText,
                        noPlaceholders, logicalCharacterStyleList,
                        xmlStartTags);
                    resultCurrentElement.appendChild(resultChild);
                } else {
                    importContent(child, resultRoot, resultCurrentElement, characterStyleMap, state, onlyPlainText,
                        noPlaceholders, logicalCharacterStyleList,
                        xmlStartTags);
                }
            } else if ("p".equals(child.elementName)) {
                // Ends the current paragraph; the runs after it start a new Paragraph in the same
                // text node.
                addParagraph(state);
            } else if ("c".equals(child.elementName)) {
                if (!onlyPlainText) {
                    // An unknown style key makes importStyleOpt return null, which resets the
                    // current style.
                    state.characterStyle = importStyleOpt(child, characterStyleMap, characterAttrMapper);
                }
            } else if ("cref".equals(child.elementName)) {
                int styleIdx = child.getAttrInt("idx", -1);
                // An out-of-range index is ignored, and the current style is kept.
                if (!onlyPlainText && styleIdx >= 0 && styleIdx < logicalCharacterStyleList.size()) {
                    state.characterStyle = logicalCharacterStyleList.get(styleIdx);
                }
            } else if ("atomic".equals(child.elementName)) {
                if (!onlyPlainText) {
                    Style cs = state.characterStyle;
                    // The atomic element is the first element child of the node; the run takes the
                    // current character style.
                    CharacterStyleRun csr = RichTextEditorUtil.createAtomicElementStyleRun(getChildElement(child), cs);
                    state.csrList.add(csr);
                }
            } else if ("v".equals(child.elementName)) {
                int index = child.getAttrInt("i", -1);
                if (index < 0) {
                    throw new IllegalStateException("missing index attribute 'i'");
                }
                Style cs = state.characterStyle;
                if (noPlaceholders)
                {
                    // Without placeholders, the index is shown 1-based in brackets: i=0 becomes
                    // "[1]".
                    state.csrList.add(new CharacterStyleRun("[" + (index + 1) + "]", cs));
                }
                else
                {
                    addTextContent( resultCurrentElement, state, onlyPlainText );
                    // A placeholder element holding a one-character "-" text with the current
                    // style.
                    ElementContentNode resultChild = RichTextEditorUtil.createPlaceholder( index,
                            new ElementContentNode( new RichTextContent( cs, "-" ) ) );
                    resultCurrentElement.appendChild(resultChild);
                 }
            } else if ("ot".equals(child.elementName)) {
                // Opening tags may only occur inside an element whose end lies outside this
                // content.
                if (!resultCurrentElement.isOpenAtRight())
                    throw new RuntimeException( "Opening tag allowed only in element open at right" );

                String tagName = child.getAttr( "name" );
                addTextContent( resultCurrentElement, state, onlyPlainText );

                if ( !onlyPlainText )
                {
                    ElementContentNode resultChild = new ElementContentNode( tagName,
                            decodeAttributes( child.getAttributes() ) );
                    resultChild.setIsOpenAtRight( true );
                    resultCurrentElement.appendChild( resultChild );
                    // The new element becomes current, so the siblings that follow the ot node end
                    // up inside it.
                    resultCurrentElement = resultChild;
                }
            } else if ("ct".equals(child.elementName)) {
                // A closing tag means everything imported so far belongs inside an element that
                // started earlier.
                if (!resultCurrentElement.isOpenAtLeft())
                    throw new RuntimeException( "Closing tag allowed only in element open at left" );

                String tagName = child.getAttr( "name" );
                addTextContent( resultCurrentElement, state, onlyPlainText );
                if ( !onlyPlainText )
                {
                    ElementContentNode newResultRootChild
                        = new ElementContentNode( tagName, decodeAttributes( child.getAttributes() ) );
                    newResultRootChild.setIsOpenAtLeft( true );
                    // All children of the root so far are moved into the new element, which
                    // becomes the root's only child, and output continues at the root. Example:
                    // text "abc", then ct name="b", then "def" gives root[b[abc], def].
                    for ( ElementContentNode resultRootChild : resultRoot.getChildren() )
                        newResultRootChild.appendChild( resultRootChild );
                    resultRoot.removeAllChildren();
                    resultRoot.appendChild( newResultRootChild );
                    resultCurrentElement = resultRoot;
                }
            } else if (child.isTextNode()) {
                String text = child.getTextContent();
                CharacterStyleRun csr = new CharacterStyleRun(text, state.characterStyle);
                state.csrList.add(csr);
            } else {
                // Unknown elements abort the import; importContentOpt catches the exception and
                // returns null.
                throw new IllegalStateException("Unexpected element: " + child.elementName);
            }
        }
        addTextContent(resultCurrentElement, state, onlyPlainText);
    }


    /**
     * Turns the buffered runs into a Paragraph with no paragraph style; with no runs it does
     * nothing, so repeated p nodes create no empty paragraphs.
     */
    private static void addParagraph(ImportState state) {
        if (state.csrList.isEmpty()) {
            return;
        }
        CharacterStyleRun[] characterStyleRuns = state.csrList.toArray(new CharacterStyleRun[state.csrList.size()]);
        Paragraph p = new Paragraph(null, characterStyleRuns);
        state.paragraphList.add(p);

        state.csrList.clear();
    }


    /**
     * Flushes all buffered text into node as one text node. Nothing is appended when no runs are
     * buffered, and in plain-text mode the content is converted to plain text first.
     */
    private static void addTextContent(ElementContentNode node, ImportState state, boolean onlyPlainText) {
        addParagraph(state);
        if (state.paragraphList.size() > 0) {
            Paragraph[] paragraphs = state.paragraphList.toArray(new Paragraph[state.paragraphList.size()]);
            Style defaultParagraphStyle
                    = paragraphs.length > 0 ? paragraphs[0].paragraphStyle : state.paragraphStyle;
            RichTextContent textContent = new RichTextContent(defaultParagraphStyle, paragraphs);
            state.paragraphList.clear();

            if (onlyPlainText) {
                textContent = textContent.toPlainTextContent();
            }
            node.appendChild(new ElementContentNode(textContent));
        }
    }


    /**
     * Returns the first element child, skipping text nodes, or null.
     */
    private static ElementTreeNode getChildElement(ElementTreeNode node) {
        for (ElementTreeNode child : node.children) {
            if (child.isElementNode()) {
                return child;
            }
        }
        return null;
    }


    /**
     * Looks up the style named by the s attribute. It returns null when the map is null, the
     * attribute is missing or the key is unknown. A cs child turns the style into a modified style
     * whose attributes are read from cs by csam.
     */
    private static Style importStyleOpt(ElementTreeNode node, Map<String, Style> styleMap,
                                         CustomStyleAttrMapper csam) {
        if (styleMap == null) {
            return null;
        }
        String key = node.getAttr("s");
        if (key == null) {
            return null;
        }
        Style style = styleMap.get(key);
        if (style == null) {
            return null;
        }
        ElementTreeNode csNode = null;
        for (ElementTreeNode child : node.children) {
            if ("cs".equals(child.elementName)) {
                csNode = child;
                break;
            }
        }
        if (csNode != null) {
            SimpleAttributeSet as = new SimpleAttributeSet();
            csam.configureAttributes(as, csNode);
            ModifiedStyle modifiedStyle = style.getModifiedStyle(csNode, as);
            style = modifiedStyle;
        }
        return style;
    }


    /**
     * Reads character attributes from a cs node with the ICML reader's character rules; used for
     * every c node during import.
     */
    private static CustomStyleAttrMapper characterAttrMapper = new CustomStyleAttrMapper() {
        @Override
        public void configureAttributes(MutableAttributeSet as, ElementTreeNode node) {
            ICMLReader.configureCharacterAttributes(node, as);
        }
    };


    /**
     * Keeps only attributes with the a- prefix and strips it, together with any further hyphens
     * right after it: "a-lang" becomes "lang". Attributes such as name that lack the prefix are
     * dropped.
     */
    private static Map<String,String> decodeAttributes(Map<String, String> attributes)
    {
        Map<String,String> result = new HashMap<String,String>();
        for (Map.Entry<String,String> entry : attributes.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith( ENCODE_ATTR_PREFIX )) {
                int index = 1;
                while (key.charAt( index ) == '-')
                    index++;
                result.put(key.substring(index), entry.getValue());
            }
        }
        return result;
    }


    /**
     * Looks only at the last child: null when there are no children, when the last child is not
     * text, or when it has no trailing whitespace.
     */
    public static TextContent getTrailingWhitespaceOpt(ElementContentNode content) {
        List<ElementContentNode> children = content.getChildren();
        if (children.size() == 0) {
            return null;
        }
        ElementContentNode lastChild = children.get(children.size() - 1);
        if (!lastChild.isTextContentNode()) {
            return null;
        }
        TextContent textContent = lastChild.getTextContent();
        return getTrailingWhitespaceOpt(textContent);
    }


    /**
     * Removes trailing whitespace from the last child when it is text. It returns content itself
     * when there are no children or the last child is not text; otherwise it returns a new node
     * with copies of the other children and the same open flags.
     */
    public static ElementContentNode trimEnd(ElementContentNode content) {
        List<ElementContentNode> children = content.getChildren();
        if (children.size() == 0) {
            return content;
        }
        ElementContentNode lastChild = children.get(children.size() - 1);
        if (!lastChild.isTextContentNode()) {
            return content;
        }
        TextContent textContent = lastChild.getTextContent();
        ElementContentNode result = new ElementContentNode(content.getElementName(), new HashMap(content.getAttributes()));
        result.setIsOpenAtLeft(content.isOpenAtLeft());
        result.setIsOpenAtRight(content.isOpenAtRight());
        for (int i = 0; i < children.size()-1; i++) {
            result.appendChild(children.get(i).copyTree());
        }
        result.append(trimEnd(textContent));
        return result;
    }


    /**
     * Returns textContent itself when nothing trails; otherwise a copy cut at the first trailing
     * whitespace character. Only rich and plain text are supported.
     */
    private static TextContent trimEnd(TextContent textContent) {
        String plainText = textContent.getPlainText();
        int idx = getLastWhitespaceIdx(plainText);
        if (idx == plainText.length()) {
            return textContent;
        }
        if (textContent instanceof RichTextContent) {
            RichTextContent richTextContent = (RichTextContent)textContent;
            RichTextContent trimmedContent = RichTextEditorUtil.copy(richTextContent, 0, idx);
            return trimmedContent;
        } else if (textContent instanceof PlainTextContent) {
            return new PlainTextContent(plainText.substring(0, idx));
        } else {
            throw new IllegalArgumentException("Unexpected type of text content: " + textContent);
        }
    }


    /**
     * The whitespace tail of the text, or null when there is none. Example: "Hi.  " gives idx 3
     * and returns "  "; all-blank text returns the whole of it.
     */
    public static TextContent getTrailingWhitespaceOpt(TextContent textContent) {
        String plainText = textContent.getPlainText();
        int idx = getLastWhitespaceIdx(plainText);
        if (idx == plainText.length()) {
            return null;
        }
        if (textContent instanceof RichTextContent) {
            RichTextContent richTextContent = (RichTextContent)textContent;
            RichTextContent wsContent = RichTextEditorUtil.copy(richTextContent, idx, plainText.length());
            return wsContent;
        } else if (textContent instanceof PlainTextContent) {
            return new PlainTextContent(plainText.substring(idx, plainText.length()));
        } else {
            throw new IllegalArgumentException("Unexpected type of text content: " + textContent);
        }
    }


    /**
     * Length of the text without trailing whitespace: "ab " gives 2, "" and "   " give 0.
     */
    private static int getLastWhitespaceIdx(String text) {
        int idx = text.length() - 1;
        while (idx >= 0 && Character.isWhitespace(text.charAt(idx))) {
            idx--;
        }
        return idx + 1;
    }


    /**
     * Adds one highlight area per segment to each painter, using the original and target segment
     * trees of the model.
     */
    public static void colorizeText(TranslationContentModel model, HighlightPainter origHighlightPainter,
                                    HighlightPainter targetHighlightPainter, Color matchBg, Color noMatchBg,
                                    Color warningBg, Dimension origViewSize, Dimension targetViewSize,
                                    StructureEditPane origEditPane, StructureEditPane targetEditPane)
    {
        SegmentNode origSegments = model.getOrigSegmentContainer();
        SegmentNode targetSegments = model.getTargetSegmentContainer();
        colorizeText(origSegments, targetSegments, origHighlightPainter, targetHighlightPainter, matchBg, noMatchBg,
            warningBg, origViewSize, targetViewSize, origEditPane, targetEditPane);
    }


    /**
     * Walks the original tree and takes the target item at the same cell and item position, so
     * both trees must have the same shape. The colour depends only on the original segment's state
     * and warnings, and the target gets the same colour.
     */
    private static void colorizeText(SegmentNode origSegments, SegmentNode targetSegments,
                                     HighlightPainter origHighlightPainter, HighlightPainter targetHighlightPainter,
                                     Color matchBg, Color noMatchBg, Color warningBg, Dimension origViewSize,
                                     Dimension targetViewSize,
                                     StructureEditPane origEditPane, StructureEditPane targetEditPane)
    {
        List<SegmentCell> origChildren = origSegments.getChildren();
        for (int i = 0; i < origChildren.size(); i++) {
            SegmentCell origSC = origChildren.get(i);
            List<SegmentCell> targetChildren = targetSegments.getChildren();
            SegmentCell targetSC = targetChildren.get(i);

            List<SegmentCellItem> origItemList = origSC.getItemList();
            for (int j = 0; j < origItemList.size(); j++) {
                SegmentCellItem origItem = origItemList.get(j);
                List<SegmentCellItem> targetItemList = targetSC.getItemList();
                SegmentCellItem targetItem = targetItemList.get(j);
                if (origItem instanceof Segment) {
                    Segment origSegment = (Segment)origItem;
                    Segment targetSegment = (Segment)targetItem;
                    Color origBg, targetBg;
                    switch (origSegment.getState()) {
                        case NO_MATCH:
                            origBg = noMatchBg;
                            break;
                        // MATCH and every other state except NO_MATCH fall here; any warning turns
                        // the match colour into the warning colour.
                        case MATCH: default:
                            if (origSegment.getWarningList().size() > 0) {
                                origBg = warningBg;
                            } else {
                                origBg = matchBg;
                            }
                            break;
                    }
                    targetBg = origBg;

                    Shape origSegmentShape = origSegment.getShape();
                    Shape targetSegmentShape = targetSegment.getShape();

                    origHighlightPainter.addHighlightArea(origSegmentShape, origBg);
                    targetHighlightPainter.addHighlightArea(targetSegmentShape, targetBg);
                } else {
                    SegmentNode origSubSegments = (SegmentNode)origItem;
                    SegmentNode targetSubSegments = (SegmentNode)targetItem;
                    colorizeText(origSubSegments, targetSubSegments, origHighlightPainter, targetHighlightPainter,
                        matchBg, noMatchBg, warningBg, origViewSize, targetViewSize,
                        origEditPane, targetEditPane);
                }
            }
        }
    }



    /**
     * Computes the outline of every segment, starting at the origin of the edit pane.
     */
    public static void computeSegmentShapes(SegmentNode sn, StructureEditPane editPane) {
        computeSegmentShapes(sn, editPane, new Point(0, 0));
    }


    /**
     * Each nested node is placed relative to the location of the cell that holds it, and its
     * cells' bounds become the origin for deeper nodes, so shapes end up in the top-level
     * coordinate space.
     */
    private static void computeSegmentShapes(SegmentNode sn, StructureEditPane editPane, Point parentCellLocation) {
        Point segmentNodeLocation = sn.getLocation(parentCellLocation);
        for (SegmentCell sc : sn.getChildren()) {
            Rectangle cellBounds = sn.getCellBounds(sc.getCellID(), segmentNodeLocation);
            for (SegmentCellItem sci : sc.getItemList()) {
                if (sci instanceof Segment) {
                    Segment s = (Segment)sci;
                    s.setShape(getSegmentShape(s, editPane, cellBounds));
                } else {
                    computeSegmentShapes((SegmentNode)sci, editPane, cellBounds.getLocation());
                }
            }
        }
    }


    /**
     * Outline of the segment inside its cell, ending before any trailing whitespace. The cell is
     * narrowed by the paragraph indents, and the range rectangles are moved left by the left
     * indent. Example: cell x=10, width 200, left indent 12 and right indent 8 give x=22 and width
     * 180.
     */
    private static Shape getSegmentShape(Segment segment, StructureEditPane editPane, Rectangle cellBounds) {
        // Copied because the same cell rectangle is passed for every segment of the cell; changing
        // it here would shift later segments.
        cellBounds = new Rectangle(cellBounds);
        int startOffset = segment.getStartOffset();
        int endOffset = segment.getEndOffset();
        TextContent trailingWhitespaceOpt = segment.getTrailingWhitespaceOpt();
        if (trailingWhitespaceOpt != null) {
            endOffset -= trailingWhitespaceOpt.getPlainText().length();
        }
        Pair<Rectangle, Rectangle> rangeBounds = segment.getContainer().getRangeBounds(startOffset, endOffset);
        Element pElement = editPane.getStructuredDocument().getParagraphElement(startOffset);
        float leftIndent = StyleConstants.getLeftIndent(pElement.getAttributes());
        float rightIndent = StyleConstants.getRightIndent(pElement.getAttributes());

        cellBounds.x += Math.round(leftIndent);
        cellBounds.width -= Math.round(leftIndent + rightIndent);
        rangeBounds.first.x = (int)(rangeBounds.first.x - leftIndent);
        rangeBounds.second.x = (int)(rangeBounds.second.x - leftIndent);

        Shape outlineShape = RichTextEditorUtil.createSegmentOutline(cellBounds.x, cellBounds.y, cellBounds.width - 1,
            rangeBounds.first, rangeBounds.second);
        return outlineShape;
    }


    /**
     * Creates a copy of the given definition in which the default paragraph style is replaced by a variant
     * using the font "Dialog" at size 12.
     */
    public static RichTextEditorDef createSegmentRichTextEditorDef(RichTextEditorDef base) {
        String storyId = base.getStoryId();
        RichTextEditorDef.TagDef[] tagDefs = base.getTagDefs();
        RichTextEditorDef.TextVariableDef[] textVariableDefs = base.getTextVariableDefs();
        Style[] paragraphStyles = base.getParagraphStyles();
        Style[] characterStyles = base.getCharacterStyles();
        Style defaultParagraphStyle = base.getDefaultParagraphStyle();
        Style defaultCharacterStyle = base.getDefaultCharacterStyle();
        RichTextEditorDef.SpecialCharacterDef[] specialCharacterDefs = base.getSpecialCharacterDefs();

        // Only the first entry identical to the default paragraph style is replaced. If the
        // default is not in the array, it stays unchanged.
        for (int i = 0; i < paragraphStyles.length; i++) {
            if (paragraphStyles[i] != defaultParagraphStyle) {
                continue;
            }
            SimpleAttributeSet as = new SimpleAttributeSet();
            StyleConstants.setFontFamily(as, "Dialog");
            StyleConstants.setFontSize(as, 12);

            // The replacement keeps the name, key and config node, but its attributes hold only
            // the font family and size.
            defaultParagraphStyle = Style.create(defaultParagraphStyle.getName(), defaultParagraphStyle.getKey(), as, defaultParagraphStyle.getConfigNode());
            paragraphStyles[i] = defaultParagraphStyle;
            break;
        }

        return new RichTextEditorDef(storyId, tagDefs, textVariableDefs, paragraphStyles, characterStyles,
            defaultParagraphStyle, defaultCharacterStyle, null, specialCharacterDefs, null, null);
    }


    /**
     * Returns the given content unchanged, as the same instance.
     */
    public static ElementContentNode normalizeContent(ElementContentNode content) {
        return content;
    }


    /**
     * Depth-first search of the descendants; true at the first rich text node.
     */
    private static boolean containsRichTextContent(ElementContentNode content) {
        for (ElementContentNode child : content.getChildren()) {
            if (child.isTextContentNode() && child.getTextContent() instanceof RichTextContent) {
                return true;
            }
            if (containsRichTextContent(child)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds a copy in which every run style is reduced to its logical style and set to null when
     * it equals the logical style of the previous run, or initialLogicalCS for the first run.
     * Example: with a null start, runs styled Bold, Bold, Italic become Bold, null, Italic.
     */
    public static ElementContentNode normalizeContent(ElementContentNode content, Style initialLogicalCS) {
        return normalizeContent(content, new NormalizeContentState(initialLogicalCS));
    }


    /**
     * The logical style of the most recent run; it is carried across paragraphs and text nodes in
     * document order.
     */
    private static class NormalizeContentState {
        public Style logicalCS;

        public NormalizeContentState(Style initialLogicalCS) {
            this.logicalCS = initialLogicalCS;
        }
    }


    private static ElementContentNode normalizeContent(ElementContentNode content, NormalizeContentState state) {
        if (content.isElementNode()) {
            ElementContentNode newContent = new ElementContentNode(content.getElementName(), new HashMap(content.getAttributes()));
            newContent.setIsOpenAtLeft(content.isOpenAtLeft());
            newContent.setIsOpenAtRight(content.isOpenAtRight());
            for (ElementContentNode child : content.getChildren()) {
                newContent.appendChild(normalizeContent(child, state));
            }
            return newContent;
        } else if (content.isTextContentNode()) {
            // Plain text has no styles and is returned as the same node.
            if (content.getTextContent() instanceof PlainTextContent) {
                return content;
            }
            RichTextContent textContent = (RichTextContent)content.getTextContent();
            Paragraph[] newPs = new Paragraph[textContent.paragraphs.length];
            for (int i = 0; i < newPs.length; i++) {
                Paragraph p = textContent.paragraphs[i];
                CharacterStyleRun[] newCs = new CharacterStyleRun[p.characterStyleRuns.length];
                for (int j = 0; j < newCs.length; j++) {
                    CharacterStyleRun c = p.characterStyleRuns[j];
                    Style logicalCS = null;
                    if (c.characterStyle != null) {
                        logicalCS = c.characterStyle.getLogicalStyle();
                    }
                    Style cs = null;
                    if (logicalCS != null && !logicalCS.equals(state.logicalCS)) {
                        cs = logicalCS;
                    }
                    // An extended style is rebuilt around the reduced style, which may be null.
                    if (c.characterStyle instanceof ExtendedCharacterStyle) {
                        cs = ((ExtendedCharacterStyle)c.characterStyle).create(cs);
                    }
                    newCs[j] = new CharacterStyleRun(c.text, cs);
                    // A run without a style sets the state to null, so the next styled run always
                    // keeps its style.
                    state.logicalCS = logicalCS;
                }
                // Paragraph styles are dropped; only the content's default paragraph style is
                // kept.
                newPs[i] = new Paragraph(null, newCs);
            }
            return new ElementContentNode(new RichTextContent(textContent.defaultParagraphStyleOpt, newPs));
        } else {
            throw new RuntimeException("Unreachable");
        }
    }


    /**
     * Depth-first search for a character style. Each rich text node contributes only the style of
     * its first run; if that is null, the search moves on to the next node. Plain text is skipped,
     * and null is returned when nothing is found.
     */
    public static Style getInitialCharacterStyle(ElementContentNode content) {
        if (content.isElementNode()) {
            for (ElementContentNode child : content.getChildren()) {
                Style s = getInitialCharacterStyle(child);
                if (s != null) {
                    return s;
                }
            }
        } else if (content.isTextContentNode() && content.getTextContent() instanceof RichTextContent) {
            return getInitialCharacterStyle((RichTextContent)content.getTextContent());
        }
        return null;
    }


    /**
     * Without a handler, the content is wrapped unchanged, with no auto-translated items and a
     * false flag.
     */
    public static AutoTranslatedContentInfo getAutoTranslatedContentInfo(AutoTranslatedContentHandler handler,
                                                                         ElementContentNode content, Locale locale) {
        if (handler == null) {
            return new AutoTranslatedContentInfo(content, new AutoTranslatedItemInfo[0], false);
        }
        return handler.getAutoTranslatedContentInfo(content, locale);
    }


    /**
     * Without a handler, the content is returned unchanged and infos are ignored.
     */
    public static ElementContentNode fillPlaceholders(TranslationEnvironment env, ElementContentNode content,
                                                      AutoTranslatedItemInfo[] infos) {
        if (env.autoTranslatedContentHandler == null) {
            return content;
        }
        return env.autoTranslatedContentHandler.fillPlaceholders(content, infos, env.origLocale, env.targetLocale);
    }


    /**
     * Added to a placeholder index to form the single character that stands for that placeholder
     * in plain-text output.
     */
    public static final int UNICODE_CIRCLED_DIGIT = 0x2474;


    /**
     * Only the children are rendered, so the root element itself adds no markers.
     */
    public static String getElementContentAsPlainText(ElementContentNode elementContent) {
        StringBuilder sb = new StringBuilder();
        for (ElementContentNode child : elementContent.getChildren()) {
                getElementContentAsPlainText(child, sb);
        }
        return sb.toString();
    }


    /**
     * A placeholder becomes one character from its index, or UNICODE_CIRCLED_DIGIT - 1 when the
     * index is missing. Other elements are framed by a marker character on each side that is
     * closed, so an element open at the right shows only its leading marker. Each atomic run
     * becomes one character regardless of its text.
     */
    private static void getElementContentAsPlainText(ElementContentNode elementContent, StringBuilder sb) {
        if (elementContent.isElementNode()) {
            String elementName = elementContent.getElementName();
            if ("$placeholder$".equals(elementName)) {
                int idx = elementContent.getAttrInt("index", -1);
                char cc = (char)(UNICODE_CIRCLED_DIGIT + idx);
                sb.append(cc);
            } else {
                if (!elementContent.isOpenAtLeft())
                    sb.append( "\u203a" );
                for (ElementContentNode child : elementContent.getChildren()) {
                    getElementContentAsPlainText(child, sb);
                }
                if (!elementContent.isOpenAtRight())
                    sb.append( "\u2039" );
            }
        } else if (elementContent.isTextContentNode()) {
            TextContent textContent = elementContent.getTextContent();
            if (textContent instanceof RichTextContent) {
                RichTextContent richTextContent = (RichTextContent)textContent;
                for (Paragraph p : richTextContent.paragraphs) {
                    for (CharacterStyleRun c : p.characterStyleRuns) {
                        if (c.characterStyle instanceof AtomicElementCharacterStyle) {
                            sb.append("\u25A1"); // white square
                        } else {
                            sb.append(c.text);
                        }
                    }
                }
            } else {
                sb.append(textContent.getPlainText());
            }
        }
    }


    /**
     * Distinct logical character styles in order of first use; these positions are the indexes
     * that cref nodes refer to. The list is empty when the content has no rich text.
     */
    public static List<Style> getLogicalStyles(ElementContentNode content) {
        List<Style> result = new ArrayList<>();
        if (TranslationUtil.containsRichTextContent(content)) {
            getLogicalStyles(content, result);
        }
        return result;
    }


    /**
     * Appends logical styles not yet in result and skips runs without a style. Nodes that are
     * neither elements nor text throw an exception.
     */
    public static void getLogicalStyles(ElementContentNode content, List<Style> result) {
        if (content.isElementNode()) {
            for (ElementContentNode child : content.getChildren()) {
                getLogicalStyles(child, result);
            }
        } else if (!content.isTextContentNode()) {
            throw new IllegalArgumentException("Unexpected type of element content: " + content);
        } else if (content.getTextContent() instanceof RichTextContent) {
            RichTextContent textContent = (RichTextContent)content.getTextContent();
            for (Paragraph p : textContent.paragraphs) {
                for (CharacterStyleRun c : p.characterStyleRuns) {
                    Style cs = c.characterStyle;
                    if (cs != null) {
                        cs = cs.getLogicalStyle();
                        if (!result.contains(cs)) {
                            result.add(cs);
                        }
                    }
                }
            }
        }
    }


    /**
     * Start tags of all descendant elements in preorder, excluding the root and placeholders;
     * duplicates are kept, so positions match the xref indexes used by export.
     */
    public static List<XMLStartTag> getXMLStartTags(ElementContentNode content) {
        List<XMLStartTag> result = MiscUtil.newArrayList();
        for (ElementContentNode child : content.getChildren()) {
            collectXMLStartTags(child, result);
        }
        return result;
    }




    private static void collectXMLStartTags(ElementContentNode node, List<XMLStartTag> result) {
        // Placeholders are not listed, but their children are still visited.
        if (node.isElementNode() && !"$placeholder$".equals(node.getElementName())) {
            result.add(new XMLStartTag(node.getElementName(), node.getAttributes()));
        }
        for (ElementContentNode child : node.getChildren()) {
            collectXMLStartTags(child, result);
        }
    }


    /**
     * Style of the first run of the first paragraph that has runs, which may be null; null when
     * there are no runs at all.
     */
    private static Style getInitialCharacterStyle(RichTextContent content) {
        for (Paragraph p : content.paragraphs) {
            for (CharacterStyleRun c : p.characterStyleRuns) {
                return c.characterStyle;
            }
        }
        return null;
    }


    /**
     * Calls handler for each Segment, depth-first in document order. Cell items other than Segment
     * and SegmentNode cause a RuntimeException.
     */
    public static void iterateOverSegments(SegmentNode node, Handler<Segment> handler) {
        for (SegmentCell cell : node.getChildren()) {
            for (SegmentCellItem item : cell.getItemList()) {
                if (item instanceof Segment) {
                    handler.handle((Segment)item);
                } else if (item instanceof SegmentNode) {
                    iterateOverSegments((SegmentNode)item, handler);
                } else {
                    throw new RuntimeException("Unexpected type of segment cell item: " + item);
                }
            }
        }
    }
}
