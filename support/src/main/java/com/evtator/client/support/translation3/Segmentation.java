package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.applet.structureeditor.ElementContentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.test.SegmentationTest;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Facility for segmentation (splitting a text of a translation object into segments).
 * For every text, a segment tree is built from an elementContentTree and a list of sentence Ranges.
 * Segments in the segment tree are sorted according to their order of occurrence in the elementContentTree.
 */
public class Segmentation {

    /**
     * The translation environment.
     */
    private final TranslationEnvironment env;

    /**
     * Constructs a Segmentation using provided environment.
     * @param env the environment for segmentation
     */
    public Segmentation(TranslationEnvironment env) {
        this.env = env;
    }

    public Nd<SegmentNodeInfo> createSegments(ElementContentNode content, StructureEditDef structureEditDef, TranslationLanguage language) {
        String text = text(content, structureEditDef);
        Nd<ElementContentNodeInfo> elementContentTree = createElementContentTree(content, -1);
        List<Range> rs = Segmentation.getSentences(text, 0, language.locale, env);
        Nd<SegmentNodeInfo> segmentTree = collectSegments(elementContentTree, rs, language, structureEditDef);
        // Indices are assigned after the tree is complete, so they follow the final document
        // order.
        createSegmentIds(segmentTree);
        return segmentTree;
    }

    public ElementContentNode getContentPart(ElementContentNode content, int start, int end) {
        // The tree is rebuilt from the content, so start and end must be offsets in the text that
        // text() would produce for this same content.
        Nd<ElementContentNodeInfo> elementContentTree = createElementContentTree(content, -1);
        ElementContentNode contentPart = getContent(elementContentTree, start, end);
        return contentPart;
    }

    public void createSegmentIds(Nd<SegmentNodeInfo> segmentTree) {
        SegmentIndexState state = new SegmentIndexState();
        createSegmentIds(segmentTree, state);
        // The total is stored on the root after numbering, so it equals the highest index plus
        // one.
        segmentTree.getInfo().properties().put(TranslationProperties.PROP_SEGMENT_COUNT, state.count);
    }

    private static class SegmentIndexState {

        public int count = 0;

    }

    private Nd<SegmentNodeInfo> collectSegments(Nd<ElementContentNodeInfo> nd, List<Range> rs,
            TranslationLanguage language, StructureEditDef structureEditDef) {
        Nd<SegmentNodeInfo> result = Nd.create(createSegmentNodeInfo(nd));
        int offset = nd.getInfo().contentStartOffset;
        int endOffset = nd.getInfo().contentEndOffset;
        for (Nd<ElementContentNodeInfo> child : nd.getChildren()) {
            if (!child.getInfo().content.isElementNode()) {
                continue;
            }
            if (!isSegmentSeparator(child.getInfo().content.getElementName(), structureEditDef)) {
                boolean covered = false;
                for (Range r : rs) {
                    // A non-separator element that lies inside one sentence range stays inline in
                    // that sentence's segment. It only becomes its own subtree when no range holds
                    // it, or when it spans the whole sentence exactly, up to trailing whitespace.
                    if (r.rangeStart <= child.getInfo().startOffset && child.getInfo().endOffset <= r.rangeEnd
                            && (r.rangeStart != child.getInfo().startOffset || r.rangeTrimmedEnd != child.getInfo().endOffset)) {
                        covered = true;
                        break;
                    }
                }
                if (covered) {
                    continue;
                }
            }
            // Text before the child becomes leaf segments of this node. The child becomes a nested
            // subtree, and the running offset jumps past the child's closing mark.
            collectSegments(nd, rs, offset, child.getInfo().startOffset, language, result);
            result.appendChild(collectSegments(child, rs, language, structureEditDef));
            offset = child.getInfo().endOffset;
        }
        // Text after the last element child. Here offset and endOffset are content offsets, so the
        // node's own marks are excluded.
        collectSegments(nd, rs, offset, endOffset, language, result);
        return result;
    }

    private void collectSegments(Nd<ElementContentNodeInfo> nd, List<Range> rs, int startOffset, int endOffset,
            TranslationLanguage language, Nd<SegmentNodeInfo> result) {
        // Relies on rs being sorted by offset with no overlaps, which getSentences produces. That
        // order is what allows the early break.
        for (Range r : rs) {
            if (r.rangeEnd <= startOffset) {
                continue;
            }
            if (r.rangeStart >= endOffset) {
                break; // the following would be outside the range, so we can break already
            }
            collectSegment(nd, r, startOffset, endOffset, language, result);
        }
    }

    private void collectSegment(Nd<ElementContentNodeInfo> nd, Range r, int startOffset, int endOffset,
            TranslationLanguage language, Nd<SegmentNodeInfo> result) {
        // A sentence that crosses the window edge is clipped to it. Clipping can leave an empty
        // piece, for example when the window ends exactly at the sentence start, and empty pieces
        // create no segment.
        int start = Math.max(r.rangeStart, startOffset);
        int end = Math.min(r.rangeEnd, endOffset);
        if (end > start) {
            Segment segment = new Segment(language, getContent(nd, start, end), env);
            result.appendChild(Nd.create(new SegmentNodeInfo(segment)));
        }
    }

    private SegmentNodeInfo createSegmentNodeInfo(Nd<ElementContentNodeInfo> nd) {
        ElementContentNode content = nd.getInfo().content;
        // Wrapped so that segment nodes cannot change the attribute map they read from the
        // content.
        Map<String, String> attributes = Collections.unmodifiableMap(content.getAttributes());
        return new SegmentNodeInfo(new ElementNodeInfo(content.getElementName(), attributes));
    }

    private boolean isSegmentSeparator(String elementName, StructureEditDef editDef) {
        // "$group$" always separates segments, even with no edit definition. A null editDef means
        // no other element separates.
        if ("$group$".equals(elementName)) {
            return true;
        }
        return editDef != null && editDef.isSegmentSeparator(elementName);
    }

    private void text(ElementContentNode content, StructureEditDef editDef, StringBuilder sb) {
        if (!content.isElementNode()) {
            throw new IllegalArgumentException("Only applicable to element nodes");
        }
        for (ElementContentNode child : content.getChildren()) {
            if (child.isTextContentNode()) {
                sb.append(child.getTextContent().getPlainText());
            } else if (child.isElementNode()) {
                boolean isSegmentSeparator = isSegmentSeparator(child.getElementName(), editDef);
                // Separator elements are wrapped in line breaks, so getSentences starts a new
                // paragraph at their edges. Other elements get one-character parentheses that stay
                // inside a sentence. Both marks are one character long, so
                // createElementContentTree can count offsets without looking at the edit
                // definition.
                sb.append(isSegmentSeparator ? '\n' : '(');
                text(child, editDef, sb);
                sb.append(isSegmentSeparator ? '\n' : ')');
            } else {
                throw new IllegalStateException("Unknown type of ElementContentNode");
            }
        }
    }

    private String text(ElementContentNode content, StructureEditDef editDef) {
        StringBuilder sb = new StringBuilder();
        text(content, editDef, sb);
        return sb.toString();
    }

    /**
     * A sentence range within a text.
     * The end offset points after the last character of the range.
     */
    public static class Range {

        /**
         * The start offset.
         */
        public final int rangeStart;
        /**
         * The end offset.
         */
        public final int rangeEnd;
        /**
         * The text.
         */
        public String text;
        /**
         * Stop offset as by 'rangeEnd', but excluding whitespace characters at the end.
         */
        public int rangeTrimmedEnd;

        /**
         * Constructor for a new instance.
         *
         * @param rangeStart the start offset
         * @param rangeEnd the end offset
         * @param isEmpty whether the range contains only whitespace or hyphens
         */
        public Range(int rangeStart, int rangeEnd, boolean isEmpty) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }

        @Override
        public String toString() {
            return "Range: " + rangeStart + ".." + rangeEnd + " (" + text + ")";
        }

    }

    private static class ElementContentNodeInfo {

        public final ElementContentNode content;
        public final int startOffset;
        public final int endOffset;
        public final int contentStartOffset;
        public final int contentEndOffset;

        public ElementContentNodeInfo(ElementContentNode content, int startOffset, int endOffset,
                int contentStartOffset, int contentEndOffset) {
            this.content = content;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.contentStartOffset = contentStartOffset;
            this.contentEndOffset = contentEndOffset;
        }

        @Override
        public String toString() {
            String c = content.isElementNode()
                    ? "element '" + content.getElementName() + "'" : "text '" + content.getTextContent().getPlainText() + "'";
            return c + " [" + startOffset + ".." + endOffset + "]/[" + contentStartOffset + ".." + contentEndOffset + "]";
        }

    }

    private Nd<ElementContentNodeInfo> createElementContentTree(ElementContentNode node, int startOffset) {
        if (!node.isElementNode()) {
            throw new IllegalArgumentException("Branch node required");
        }
        // The root is called with -1 so that its own '(' falls before the text and its content
        // starts at offset 0. Each element takes one character for its opening and one for its
        // closing mark, matching the '(' ')' or '\n' '\n' that text() writes. For example, a root
        // holding "ab" and then an element holding "c" gives the text "ab(c)". The root is
        // [-1..6]/[0..5] and the child is [2..5]/[3..4].
        int offset = startOffset + 1; // starting '('
        List<Nd<ElementContentNodeInfo>> children = MiscUtil.newArrayList();
        for (ElementContentNode child : node.getChildren()) {
            if (child.isTextContentNode()) {
                int length = child.getTextContent().getLength();
                ElementContentNodeInfo info = new ElementContentNodeInfo(child, offset, offset + length, offset, offset + length);
                children.add(Nd.create(info));
                offset += length;
            } else if (child.isElementNode()) {
                Nd<ElementContentNodeInfo> c = createElementContentTree(child, offset);
                children.add(c);
                offset = c.getInfo().endOffset;
            } else {
                throw new IllegalStateException();
            }
        }
        ElementContentNodeInfo info = new ElementContentNodeInfo(node, startOffset, offset + 1, // ending ')'
                startOffset + 1, offset);
        return Nd.create(info, children);
    }

    private ElementContentNode getContent(Nd<ElementContentNodeInfo> content, int rangeStart, int rangeEnd) {
        ElementContentNode elementContent = content.getInfo().content;
        if (!elementContent.isElementNode()) {
            throw new IllegalArgumentException("Element node required");
        }
        ElementContentNode result = new ElementContentNode(elementContent.getElementName());
        for (Nd<ElementContentNodeInfo> child : content.getChildren()) {
            ElementContentNode childContent = child.getInfo().content;
            if (childContent.isTextContentNode()) {
                int contentStartOffset = child.getInfo().contentStartOffset;
                int contentEndOffset = child.getInfo().contentEndOffset;
                // Converts document offsets to offsets local to the text node. For example, a node
                // with content [10..20] and the range [15..30] gives the local span 5..10.
                int start = Math.max(rangeStart, contentStartOffset) - contentStartOffset;
                int end = Math.min(rangeEnd, contentEndOffset) - contentStartOffset;
                if (end > start) {
                    result.append(ElementContentUtil.copyText(childContent.getTextContent(), start, end));
                }
            } else if (childContent.isElementNode()) {
                // Element children are copied only when they lie fully inside the range. A partly
                // covered element is left out of the copy completely.
                if (rangeStart <= child.getInfo().startOffset && child.getInfo().endOffset <= rangeEnd) {
                    result.appendChild(childContent.copyTree());
                }
            } else {
                throw new IllegalStateException("Unexpected type of element content node");
            }
        }
        return result;
    }

    /**
     * Collect the ranges for each sentence detected.
     * @return the list of ranges
     */
    public static List<Range> getSentences(String text, int startOffset, Locale locale, TranslationEnvironment env) {
        List<Range> rangeList = new ArrayList<Range>();
        // The loop runs at least once, so empty text still yields one empty range, 0..0.
        int pStartOffset = 0;
        int pEndOffset = findNextEndOffset(text, 0);
        boolean moreParagraphs = true;
        while (moreParagraphs) {
            // The check is made before splitting, so the final piece, without a trailing
            // delimiter, is still processed.
            moreParagraphs = pEndOffset < text.length();
            String p = text.substring(pStartOffset, pEndOffset);

            collectSentences(rangeList, pStartOffset + startOffset, p, locale, env);

            pStartOffset = pEndOffset;
            pEndOffset = findNextEndOffset(text, pEndOffset);
        }
        return rangeList;
    }

    private static void collectSentences(List<Range> rangeList, int pOffset, String p, Locale locale, TranslationEnvironment env) {
        int startPos = rangeList.size();

        if (isEmpty(p, 0, p.length())) {
            int endOffset = pOffset + p.length();
            rangeList.add(new Range(pOffset, endOffset, true));
        } else {
            BreakIterator breakIterator = BreakIterator.getSentenceInstance(locale);
            // Replacing one character with another keeps the length, so break offsets still index
            // the original p.
            breakIterator.setText(p.replace('-', 'A')); // hyphens are treated as letters for sentence detection
            int currentStartOffset = breakIterator.first();
            int endOffset = nextEndOffset(breakIterator, p, env);
            while (endOffset != -1) {
                int docStartOffset = pOffset + currentStartOffset;
                int docEndOffset = pOffset + endOffset;
                Range range = new Range(docStartOffset, docEndOffset, isEmpty(p, currentStartOffset, endOffset));
                range.text = p.substring(currentStartOffset, endOffset);
                // rangeTrimmedEnd is set only here and in no other constructor path.
                // Whitespace-only paragraphs and merged ranges keep it at 0.
                String trimmedText = TextUtil.trimRight(range.text);
                range.rangeTrimmedEnd = range.rangeStart + trimmedText.length();
                rangeList.add(range);
                currentStartOffset = endOffset;
                endOffset = nextEndOffset(breakIterator, p, env);
            }
        }

        TranslationMemory tm = new TranslationMemory(env);
        // Runs only over ranges added for this paragraph, so merges never cross a paragraph
        // boundary.
        for (int i = startPos ; i < rangeList.size() - 1; i++) {
            Range range1 = rangeList.get(i);
            Range range2 = rangeList.get(i + 1);
            String tempMergedSentence = range1.text + range2.text;
            if (tm.containsMatchForSentence(tempMergedSentence, env.sourceLanguage.languageKey, env.targetLanguage.languageKey,
                    env.domainAccess.getDomainID(), env.domainAccess.getDomain2ID())) {
                Range mergedRange = new Range(range1.rangeStart, range2.rangeEnd, false);
                mergedRange.text = tempMergedSentence;
                // The merged range replaces the pair. The decrement makes the same index be
                // checked again, so a chain of sentences can merge step by step while the
                // translation memory knows the longer sentence.
                rangeList.set(i + 1, mergedRange);
                rangeList.remove(i);
                i--;
            }
        }
    }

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
            // The delimiter belongs to the paragraph it ends. For example, in "a\nb" the first
            // paragraph is 0..2 and the next starts at 2.
            nextOffset += 1; // include the delimiter
        }
        return nextOffset;
    }

    /**
     * A break right after an abbreviation is skipped, and the search moves on to the next break,
     * recursively. If the abbreviation ends at the last break, that break is kept so the text is
     * still closed off.
     */
    private static int nextEndOffset(BreakIterator breakIterator, String text, TranslationEnvironment env) {
        int endOffset = breakIterator.next();
        if (endOffset != -1) {
            if (isAbbreviation(text, endOffset, env)) {
                int nextEndOffset = nextEndOffset(breakIterator, text, env);
                if (nextEndOffset != -1) {
                    return nextEndOffset;
                }
            }
        }
        return endOffset;
    }

    private static boolean isEmpty(String text, int startOffset, int endOffset) {
        for (int i = startOffset; i < endOffset; i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && (c != '-')) {
                return false;
            }
        }
        return true;
    }

    private static boolean isAbbreviation(String text, int endOffset, TranslationEnvironment env) {
        // Trailing whitespace is ignored, because the sentence iterator puts the break after the
        // spaces.
        while (endOffset > 0 && Character.isWhitespace(text.charAt(endOffset - 1))) {
            endOffset--;
        }
        if (endOffset < 2) {
            return false;
        }
        int lastWordOffset = endOffset;
        while (lastWordOffset > 0 && !Character.isWhitespace(text.charAt(lastWordOffset - 1))) {
            lastWordOffset--;
        }
        if (lastWordOffset < endOffset) {
            String lastWord = text.substring(lastWordOffset, endOffset);
            AbbreviationsTable abbreviations = env.abbreviationsTable;
            if (abbreviations != null && abbreviations.isAbbreviation(lastWord)) {
                return true;
            }
        }
        // Without a table match, only a single uppercase letter followed by '.' counts. For
        // example, "J." is an abbreviation and "AB." is not. The endOffset < 2 check above keeps
        // the charAt calls in bounds.
        if (text.charAt(endOffset - 1) != '.') {
            return false;
        }
        char c = text.charAt(endOffset - 2);
        if (Character.isLetter(c) && Character.isUpperCase(c)) {
            if (endOffset - 2 == 0 || !Character.isLetter(text.charAt(endOffset - 3))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers segments in depth-first pre-order, which is document order. It starts at 0, and the
     * shared state carries the counter across subtrees.
     */
    private void createSegmentIds(Nd<SegmentNodeInfo> segmentTree, SegmentIndexState state) {
        if (segmentTree.getInfo().isSegment()) {
            Segment segment = segmentTree.getInfo().segment;
            segment.properties.put(TranslationProperties.PROP_SEGMENT_INDEX, state.count++);
        }
        for (Nd<SegmentNodeInfo> child : segmentTree.getChildren()) {
            createSegmentIds(child, state);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        Nd<SegmentNodeInfo> segmentTree = SegmentationTest.testSegmentTree(SegmentationTest.testTranslationEnvironment());
        System.err.println("Segmentation result: " + segmentTree);
    }

}
