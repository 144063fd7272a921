/*
 * Looks up dictionary terms for every segment of a source segment tree and records where each term
 * occurs in that segment's text. loadTerminology walks the tree once to build a single request
 * holding one trans-unit per segment, sends it as a dictionary query, then walks the tree again to
 * match the returned source terms against each segment's words. Segments and response entries are
 * paired only through the segment index property, so every segment must carry one before loading.
 * Words come from a locale-aware BreakIterator over the plain text of the placeholder content, and
 * terms match whole words, ignoring case.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.TermOccurrence;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.misc.Nd;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

public class Terminology {

    private final TranslationServerCommands serverCommands;

    public Terminology(TranslationEnvironment env) {
        this.serverCommands = new TranslationServerCommands(env);
    }

    /**
     * Blocks on the server round trip. If performCommand throws, the exception propagates before
     * any segment is touched, so no segment gets term occurrences.
     */
    public void loadTerminology(Nd<SegmentNodeInfo> sourceSegmentTree) throws Exception {
        AXml transXml = new CXml("trans");
        transXml.setAttr("limit", Integer.MAX_VALUE);
        createLoadTerminologyParam(sourceSegmentTree, transXml);
        transXml = serverCommands.performCommand(TranslationServerCommands.Command.QUERY_DICTIONARY, transXml);
        getTerminology(sourceSegmentTree, transXml);
    }

    /**
     * Recurses through element nodes and turns each segment node into one trans-unit, in tree
     * order. Children of a segment node are not visited, and any other kind of node throws
     * UnhandledException.
     */
    private void createLoadTerminologyParam(Nd<SegmentNodeInfo> segmentTreeNd, AXml transXml) {
        if (segmentTreeNd.getInfo().isSegment()) {
            Segment segment = segmentTreeNd.getInfo().segment;
            createLoadTerminolgyParam(segment, transXml);
        } else if (segmentTreeNd.getInfo().isElementNode()) {
            for (Nd<SegmentNodeInfo> child : segmentTreeNd.getChildren()) {
                createLoadTerminologyParam(child, transXml);
            }
        } else {
            throw new UnhandledException(segmentTreeNd.getInfo());
        }
    }

    private void createLoadTerminolgyParam(Segment segment, AXml transXml) {
        // The default of -1 marks a missing index; valid indexes are zero or more.
        int idx = segment.properties.get(TranslationProperties.PROP_SEGMENT_INDEX, -1);
        if (idx < 0) {
            throw new IllegalStateException("No index attached to segment");
        }

        // The query text keeps only the letter-bearing words, joined by single spaces. For
        // example, "Hello, world!" breaks into "Hello", ",", " ", "world" and "!", and becomes
        // "Hello world".
        List<WordOccurrence> wordOccList = getWordOccurrences(segment);
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (WordOccurrence wo : wordOccList) {
            if (!isFirst) {
                sb.append(' ');
            }
            sb.append(wo.text);
            isFirst = false;
        }

        AXml transUnitXml = transXml.appendNewChild("trans-unit");
        transUnitXml.setAttr("idx", String.valueOf(idx));
        AXml sourceXml = transUnitXml.appendNewChild("source");
        sourceXml.appendChild(CXml.createTextNode(sb.toString()));
    }

    /**
     * Offsets are relative to the plain text of contentWithPlaceholders. The same text is rebuilt
     * here on every call, which keeps the offsets used for building the query and for matching
     * terms in the same coordinates.
     */
    private static List<WordOccurrence> getWordOccurrences(Segment segment) {
        ElementContentNode origContent = segment.autoTranslatedContentInfo.contentWithPlaceholders;
        String text = TranslationUtil.getElementContentAsPlainText(origContent);

        BreakIterator breakIterator = BreakIterator.getWordInstance(segment.language.locale);
        breakIterator.setText(text);

        List<WordOccurrence> wordOccList = new ArrayList<Terminology.WordOccurrence>();
        int currentStartOffset = breakIterator.first();
        // Each span runs from the previous boundary to the next one, so consecutive spans together
        // cover the whole text.
        for (int endOffset = breakIterator.next(); endOffset != BreakIterator.DONE; endOffset =
            breakIterator.next()) {
            // The stored offset is the start of the break span, taken before trimming.
            String word = text.substring(currentStartOffset, endOffset);
            word = word.trim();
            if (isWord(word)) {
                wordOccList.add(new WordOccurrence(currentStartOffset, word));
            }
            currentStartOffset = endOffset;
        }
        return wordOccList;
    }

    /**
     * Accepts a token when it contains at least one letter. "A4" passes, while "42", "," and
     * whitespace do not.
     */
    private static boolean isWord(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors createLoadTerminologyParam: it visits the same nodes and throws on the same unknown
     * node kinds.
     */
    private void getTerminology(Nd<SegmentNodeInfo> segmentTreeNd, AXml transXml) {
        if (segmentTreeNd.getInfo().isSegment()) {
            Segment segment = segmentTreeNd.getInfo().segment;
            getTerminology(segment, transXml);
        } else if (segmentTreeNd.getInfo().isElementNode()) {
            for (Nd<SegmentNodeInfo> child : segmentTreeNd.getChildren()) {
                getTerminology(child, transXml);
            }
        } else {
            throw new UnhandledException(segmentTreeNd.getInfo());
        }
    }

    private void getTerminology(Segment segment, AXml transXml) {
        int idx = segment.properties.get(TranslationProperties.PROP_SEGMENT_INDEX, -1);
        if (idx < 0) {
            throw new IllegalStateException("No index attached to segment");
        }

        List<TermOccurrence> termOccs = new ArrayList<>();
        // Response nodes whose idx is missing read as -1, so they never match a valid segment
        // index.
        for (AXml n : transXml.findAll()) {
            if (idx != n.getAttrInt("idx", -1)) {
                continue;
            }
            List<WordOccurrence> sourceWordOccs = getWordOccurrences(segment);

            AXml sourceXml = n.find("source");
            AXml targetXml = n.find("target");
            // An entry without a source element is skipped together with all of its alt children.
            if (sourceXml == null) continue; // Ignore
            String sourceText = sourceXml.getTextValue();
            // The main target is optional; the alt children are still processed when it is absent.
            if (targetXml != null) {
                String targetText = targetXml.getTextValue();
                termOccs.addAll(getTermOccurrences(sourceWordOccs, sourceText, targetText));
            }

            // Each alt that has both a source and a target adds its own occurrences, matched
            // against the same word list as the main entry.
            for (AXml altXml : n.findAll("alt")) {
                sourceXml = altXml.find("source");
                targetXml = altXml.find("target");
                if (sourceXml == null || targetXml == null) continue; // Ignore
                sourceText = sourceXml.getTextValue();
                String targetText = targetXml.getTextValue();
                termOccs.addAll(getTermOccurrences(sourceWordOccs, sourceText, targetText));
            }
        }

        // Remove terms covered by another term (e.g. term 'b' is covered by 'a b')
        for (int i = termOccs.size() - 1; i >= 0; i--) {
            // Walking i downwards means remove(i) never shifts an index that is still to be
            // visited, and break leaves the inner loop once t1 is gone. Bounds are inclusive, so
            // two occurrences with identical spans cover each other: the later one is removed
            // first, and the earlier one then survives because its twin is gone.
            for (int j = 0; j < termOccs.size(); j++) {
                if (j == i) {
                    continue; // do not check itself
                }
                TermOccurrence t1 = termOccs.get(i);
                TermOccurrence t2 = termOccs.get(j);
                if (t2.startOffset <= t1.startOffset && t2.endOffset >= t1.endOffset) {
                    termOccs.remove(i);
                    break;
                }
            }
        }

        // Stored even when the list is empty, so every processed segment gets the property.
        segment.properties.put(TranslationProperties.PROP_SOURCE_TERM_OCCURRENCES, termOccs);
    }

    private static List<TermOccurrence> getTermOccurrences(List<WordOccurrence> sourceWordOccs,
        String termSourceText, String termTargetText) {
        List<TermOccurrence> result = new ArrayList<>();
        String[] termSourceWords = termSourceText.split(" ");
        if (termSourceWords.length == 0) {
            return result;
        }
        for (int i = 0; i < sourceWordOccs.size(); i++) {
            if (match(sourceWordOccs, i, termSourceWords)) {
                int startOffset = sourceWordOccs.get(i).offset;
                // match has already checked that i plus the term length fits in the list, so this
                // index is in range.
                WordOccurrence lastWordOcc = sourceWordOccs.get(i + termSourceWords.length - 1);
                // The end is exclusive: the offset of the last word plus its length, for example 8
                // + 3 = 11 for "car".
                int endOffset = lastWordOcc.offset + lastWordOcc.text.length();
                result.add(new TermOccurrence(-1, termSourceText, startOffset, endOffset, termTargetText));
            }
        }
        return result;
    }

    /**
     * Compares consecutive words to the term's words one by one, ignoring case.
     */
    private static boolean match(List<WordOccurrence> sourceWordOccs, int index, String[] sourceWords) {
        if (index + sourceWords.length > sourceWordOccs.size()) {
            return false; // Not enough words left
        }
        for (int i = 0; i < sourceWords.length; i++) {
            if (!sourceWordOccs.get(index + i).text.equalsIgnoreCase(sourceWords[i])) {
                return false; // One mismatch is enough
            }
        }
        return true;
    }

    /**
     * A trimmed word together with the start offset of its break span in the segment's plain text.
     */
    private static class WordOccurrence {
        public final int offset;
        public final String text;

        public WordOccurrence(int offset, String text) {
            super();
            this.offset = offset;
            this.text = text;
        }
    }
}
