/*
 * Highlights, in the target segment's edit pane, every place where the translation of one of the
 * orig segment's terms appears. The constructor gathers the lowercased translations once; each
 * startValidation call widens the dirty range to whole paragraphs, drops the ranges there and
 * searches that lowercased text again for every translation. invalidate clears all ranges at once.
 * The shared TextRangeManager holds the found ranges, and the validator is always told the pass is
 * finished, even when it fails.
 */
package com.evtator.client.support.applet.translation2contentpane.termhighlighting;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeManager;
import com.evtator.client.support.applet.textediting.validation.ValidateAction;
import com.evtator.client.support.applet.textediting.validation.ValidateActionOwner;
import com.evtator.client.support.applet.translation2contentpane.Segment;
import com.evtator.client.support.applet.translation2contentpane.TermOccurrence;
import com.evtator.client.support.applet.translation2contentpane.TerminologyUtil;

import java.util.HashSet;
import java.util.Set;

import javax.swing.text.Element;

/**
 * The TargetSegmentTermHighlightingAction is listener to changes in the target text pane
 * and searches for occurrences of the translations of the orig segment's terms.
 *
 */
public class TargetSegmentTermHighlightingAction implements ValidateAction {

	private final StructureEditPane editPane;
	private final TextRangeManager textRangeManager;
	/**
	 * Holds each distinct translation once, so a translation shared by several term occurrences is
	 * searched only once per pass.
	 */
	private Set<String> lowerCaseTermSet = new HashSet<>();


	public TargetSegmentTermHighlightingAction(StructureEditPane editPane, TextRangeManager textRangeManager, Segment origSegment) {
		this.editPane = editPane;
		this.textRangeManager = textRangeManager;
		for (TermOccurrence to : origSegment.getTermOccs()) {
			// Lowercasing both the translations and the document text makes the search ignore
			// case.
			lowerCaseTermSet.add(to.translation.toLowerCase());
		}
	}

	public void invalidate(ValidateActionOwner validator) {
		this.textRangeManager.clear();
		this.editPane.repaint();
	}

	public void startValidation(ValidateActionOwner validator, int dirtyRangeStart, int dirtyRangeEnd) {
		try {
			StructuredDocument document = editPane.getStructuredDocument();
			// Widening to whole paragraphs means an edit inside a word still re-checks the words
			// around it; for example, dirty range 15..18 in a paragraph spanning 10..40 gives a
			// check range of 10..40.
			Element pElement1 = document.getParagraphElement(dirtyRangeStart);
			Element pElement2 = document.getParagraphElement(dirtyRangeEnd);
			int checkRangeStart = pElement1.getStartOffset();
			int checkRangeEnd = pElement2.getEndOffset();
			// dirtyRangeEnd or the endOffset of pElement2 may be document.length+1,
            //  but you can't get text with offset equal to document.getLength()!
            checkRangeEnd = Math.min(checkRangeEnd, document.getLength());
			// Indexes in this text are relative to checkRangeStart, which is why addOccurrences
			// adds it back as baseOffset.
			String text = null;
			text = document.getText(checkRangeStart, checkRangeEnd-checkRangeStart).toLowerCase();

			// Old ranges in the checked span go first, so a match the edit destroyed does not stay
			// highlighted.
			this.textRangeManager.removeRanges(checkRangeStart, checkRangeEnd);

			for (String word : lowerCaseTermSet) {
				addOccurrences(text, word, checkRangeStart);
			}

			this.editPane.repaint();
		} finally {
			// Runs in finally so that an exception from getText or the search still ends the
			// validation pass.
			validator.validateActionFinished();
		}
	}

	public void cancelBackgroundTask() {
		// nothing to do
	}

	/**
	 * Finds non-overlapping matches from left to right and adds a range only where TerminologyUtil
	 * accepts the match as a term occurrence.
	 */
	private void addOccurrences(String text, String word, int baseOffset) {
		final int wordLength = word.length();

		for (int i = 0; i < text.length(); ) {
			int nextIndex = text.indexOf(word, i);

			if (nextIndex >= 0) {
				if (TerminologyUtil.isTermOccurrence(text, word, nextIndex)) {
					this.textRangeManager.addRange(
							new TextRange(baseOffset + nextIndex, baseOffset + nextIndex + wordLength, null));
				}

				// Skips past the whole match, so "aa" in "aaa" is found only at 0; with "ab" in
				// "abab" the matches are at 0 and 2. Math.max keeps the loop moving for an empty
				// word, whose indexOf would otherwise return i again.
				i = nextIndex + Math.max(wordLength, 1);
			} else {
				// No further match, so the loop ends.
				i = text.length();
			}
		}
	}
}
