/*
 * Terminology support for segment translation. createLoadTermsParam builds a "trans" request tree
 * with one trans-unit per segment, listing that segment's words. getTermOccurrences reads a search
 * result tree back into one list of TermOccurrence per segment by matching each term's source
 * words against the segment's words. computeWarnings checks a target text by comparing per-term
 * counts. Words come from a locale-aware BreakIterator run over the plain text of the segment's
 * placeholder content, keeping only tokens with a letter; requests and result matching share this
 * splitting, so result offsets refer to that text.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminologyUtil {
    /**
     * Compares the original text with the term information in the given TermOccurrence objects and the given target text.
     * Based upon this comparison, returns a list of warning messages describing the differences that have been found.
     */
    public static List<String> computeWarnings(String origSegmentText, TermOccurrence[] termOccurrences, String targetSegmentText) {
        List<String> warningList = new ArrayList<String>();

        // Counts per distinct term text. For a duplicate term the last translation wins: "tree"
        // seen twice with translations A then B gives count 2 and translation B.
        Map<String, Integer> termCountMap = new HashMap<String, Integer>();
        Map<String, String> translationMap = new HashMap<String, String>();
        for (TermOccurrence to : termOccurrences) {
            // count original term
            String term = to.text;
            int count = termCountMap.containsKey(term) ? (termCountMap.get(term) + 1) : 1;
            termCountMap.put(term, count);
            // save translation
            translationMap.put(term, to.translation);
        }

        // check occurrence of translated terms
        for (Map.Entry<String, Integer> entry : termCountMap.entrySet()) {
            String term = entry.getKey();
            int count = entry.getValue();
            String translation = translationMap.get(term);
            // A term seen twice in the source but whose translation appears once in the target
            // adds one warning; warning order follows HashMap iteration and is not defined.
            int count2 = countOccurences(targetSegmentText, translation);
            if (count != count2) {
                String msg = Resources.getLocalizedString("translation-warning-differing-term-count", term, translation);
                warningList.add(msg);
            }
        }
        return warningList;
    }

    /**
     * Counts the occurrences of term in text. Respects word boundaries (the term has to be enclosed by non-letters).
     * Ignores letter case.
     */
    private static int countOccurences(String text, String term) {
        // Both strings are lowercased for case-insensitive matching. Example: text "Cat, cats,
        // CAT" and term "cat" match at 0, 5 and 11; the match at 5 is followed by the letter 's'
        // and is rejected, so the count is 2.
        text = text.toLowerCase();
        term = term.toLowerCase();
        int count = 0;
        int offset = 0;
        while (offset < text.length()) {
            int offset2 = text.indexOf(term, offset);
            if (offset2 >= 0) {
                if (isTermOccurrence(text, term, offset2)) {
                    count++;
                }
                // Skipping past the whole match means overlapping occurrences are not counted. An
                // empty term advances by one character.
                offset = offset2 + Math.max(term.length(), 1);
            } else {
                // No further match, so the loop ends.
                offset = text.length();
            }
        }
        return count;
    }

    /**
     * True when the characters just before offset and just after offset plus the term's length are
     * non-letters or lie outside the text; it does not check that the term itself is present at
     * offset.
     */
    public static boolean isTermOccurrence(String text, String term, int offset) {
        if (((offset <= 0) || !Character.isLetter(text.charAt(offset - 1))) &&
            ((offset + term.length() >= text.length()) || !Character.isLetter(text.charAt(offset + term.length())))) {
            return true;
        } else {
            return false;
        }
    }

    /** Creates the term lookup parameter containing the words of all segments in the given segment tree */
    public static ElementTreeNode createLoadTermsParam(SegmentNode origSegments) {
        ElementTreeNode transNode = ElementTreeNode.createBranchNode("trans");
        // The limit attribute is set to the string form of Integer.MAX_VALUE.
        transNode.setAttr("limit", String.valueOf(Integer.MAX_VALUE));

        createLoadTermsParamSub(origSegments, transNode);

        return transNode;
    }

    /**
     * Depth-first walk: each segment gets a trans-unit in item order, and nested nodes are
     * expanded where they appear among a cell's items.
     */
    private static void createLoadTermsParamSub(SegmentNode container, ElementTreeNode transNode) {
        for (SegmentCell sc : container.getChildren()) {
            for (SegmentCellItem item : sc.getItemList()) {
                if (item instanceof Segment) {
                    Segment segment = (Segment) item;
                    createLoadTermsParamSub(transNode, segment);
                } else if (item instanceof SegmentNode) {
                    createLoadTermsParamSub((SegmentNode) item, transNode);
                }
            }
        }
    }

    /**
     * offset is the start of the token in the segment's plain text, and text is the trimmed token.
     */
    private static class WordOccurrence {
        public final int offset;
        public final String text;

        public WordOccurrence(int offset, String text) {
            this.offset = offset;
            this.text = text;
        }
    }

    private static List<WordOccurrence> getWordOccurrences(Segment segment) {
        // Offsets in the returned list refer to this plain text of the placeholder content, not to
        // the styled document.
        ElementContentNode origContent = segment.getAutoTranslatedContentInfo().contentWithPlaceholders;
        String text = TranslationUtil.getElementContentAsPlainText(origContent);

        BreakIterator breakIterator = BreakIterator.getWordInstance(segment.getLocale());
        breakIterator.setText(text);
        List<WordOccurrence> wordOccList = new ArrayList<WordOccurrence>();
        int currentStartOffset = breakIterator.first();
        // Each pair of consecutive boundaries is one token, and isWord drops whitespace and
        // punctuation tokens: "Red car." yields Red at 0 and car at 4.
        for (int endOffset = breakIterator.next(); endOffset != BreakIterator.DONE; endOffset = breakIterator.next()) {
            String word = text.substring(currentStartOffset, endOffset);
            word = word.trim();
            if (isWord(word)) {
                wordOccList.add(new WordOccurrence(currentStartOffset, word));
            }
            currentStartOffset = endOffset;
        }
        return wordOccList;
    }

    private static void createLoadTermsParamSub(ElementTreeNode transNode, Segment segment) {
        List<WordOccurrence> wordOccList = getWordOccurrences(segment);

        // join wordOccList with blanks
        StringBuilder sb = new StringBuilder();
        // Words are joined with single blanks, so the example above becomes "Red car".
        boolean isFirst = true;
        for (WordOccurrence wo : wordOccList) {
            if (!isFirst) {
                sb.append(' ');
            }
            sb.append(wo.text);
            isFirst = false;
        }

        // write word list as trans-unit
        ElementTreeNode transUnitNode = ElementTreeNode.createBranchNode("trans-unit");
        // The idx attribute is what getTermOccurrences compares with segment.getIdx() to link
        // results back to their segment.
        transUnitNode.setAttr("idx", segment.getIdx());
        transNode.addChild(transUnitNode);
        ElementTreeNode sourceNode = ElementTreeNode.createBranchNode("source", null);
        transUnitNode.addChild(sourceNode);
        sourceNode.addChild(ElementTreeNode.createTextNode(sb.toString()));
    }

    /** contains at least one letter */
    private static boolean isWord(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Reads the given term search result (dictNode) and fills the given list of list with term occurrences. */
    public static void getTermOccurrences(SegmentNode origSegments, final List<List<TermOccurrence>> termOccsList, final ElementTreeNode dictNode) {
        TranslationUtil.iterateOverSegments(origSegments, new Handler<Segment>() {
            @Override
            public void handle(Segment segment) {
                // One list is added for each segment visited, even when empty (for example when
                // dictNode is null), so list positions follow the visiting order.
                List<TermOccurrence> termOccs = new ArrayList<TermOccurrence>();
                if (dictNode != null) {
                    // All trans-units are scanned, so several trans-units carrying the same idx
                    // all contribute occurrences.
                    for (ElementTreeNode n : dictNode.children) {
                        if (n.isElementNode() && "trans-unit".equals(n.elementName)) {
                            if (segment.getIdx().equals(n.getAttr("idx"))) {
                                // Word offsets are recomputed from the segment itself rather than
                                // from the returned source text.
                                List<WordOccurrence> sourceWordOccs = getWordOccurrences(segment);
                                ElementTreeNode sourceNode = n.findChild("source");
                                ElementTreeNode targetNode = n.findChild("target");
                                if (sourceNode != null) {
                                    String sourceText = sourceNode.getTextContent();
                                    if (targetNode != null) {
                                        String targetText = targetNode.getTextContent();
                                        termOccs.addAll(getTermOccurrences(sourceWordOccs, sourceText, targetText));
                                    }

                                    // alt entries are read only when the main source exists, and
                                    // each needs both a source and a target.
                                    for (ElementTreeNode altNode : n.children) {
                                        if (altNode.isElementNode() && "alt".equals(altNode.elementName)) {
                                            sourceNode = altNode.findChild("source");
                                            targetNode = altNode.findChild("target");
                                            if ((sourceNode != null) && (targetNode != null)) {
                                                sourceText = sourceNode.getTextContent();
                                                String targetText = targetNode.getTextContent();
                                                termOccs.addAll(getTermOccurrences(sourceWordOccs, sourceText, targetText));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // remove occurrences that are included in other ones
                    for (int i = termOccs.size() - 1; i >= 0; i--) {
                        for (int j = 0; j < termOccs.size(); j++) {
                            if (j != i) {
                                TermOccurrence t1 = termOccs.get(i);
                                TermOccurrence t2 = termOccs.get(j);
                                if ((t2.startOffset <= t1.startOffset) && (t2.endOffset >= t1.endOffset)) {
                                    termOccs.remove(i);
                                    // After the removal, index i no longer refers to t1, so the
                                    // inner loop must stop.
                                    break;
                                }
                            }
                        }
                    }
                }

                termOccsList.add(termOccs);
            }
        });
    }

    /** Finds all the occurrences of termSourceText in text as sourceWordOccs and returns them as TermOccurrences with source text (word occurrence) and target text */
    private static List<TermOccurrence> getTermOccurrences(List<WordOccurrence> sourceWordOccs, String termSourceText, String termTargetText) {
        List<TermOccurrence> result = new ArrayList<TermOccurrence>();

        String[] termSourceWords = termSourceText.split(" ");
        if (termSourceWords.length == 0) {
            // no words to match
            return result;
        }

        // Every start position is tried, so overlapping matches of the same term are all reported.
        for (int i = 0; i < sourceWordOccs.size(); i++) {
            if (match(sourceWordOccs, i, termSourceWords)) {
                int startOffset = sourceWordOccs.get(i).offset;
                WordOccurrence lastWordOcc = sourceWordOccs.get(i + termSourceWords.length - 1);
                // Example: words Red at 0 and car at 4 with term "red car" give the range [0, 7).
                int endOffset = lastWordOcc.offset + lastWordOcc.text.length();
                result.add(new TermOccurrence(-1, termSourceText, startOffset, endOffset, termTargetText));
            }
        }
        return result;
    }

    /** Compares sourceWordOccs, starting at the given index with the given sourceWords */
    private static boolean match(List<WordOccurrence> sourceWordOccs, int index, String[] sourceWords) {
        // This bound check keeps the caller's lookup of the last matched word within the list.
        if (index + sourceWords.length > sourceWordOccs.size()) {
            return false;
        }
        for (int i = 0; i < sourceWords.length; i++) {
            // Words are compared one by one, ignoring case.
            if (!sourceWordOccs.get(index + i).text.equalsIgnoreCase(sourceWords[i])) {
                return false;
            }
        }
        return true;
    }
}
