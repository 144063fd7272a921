package com.evtator.client.support.applet.translation2contentpane.termhighlighting;

import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.structureeditor.impl.misc.TextRangeHighlightPainter;
import com.evtator.client.support.applet.textediting.HighlightPainter;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeManager;
import com.evtator.client.support.applet.translation2contentpane.Segment;
import com.evtator.client.support.applet.translation2contentpane.TermOccurrence;
import com.evtator.client.support.applet.util.MiscUtil;

import javax.swing.text.JTextComponent;

/**
 * Highlights terms in a segment editor for the base segment (= the orig pane).
 * The method getRangeAtOffset() can be used to find the TermOccurrence at a given offset.
 *
 */
public class OrigSegmentTermHighlighter extends TextRangeHighlightPainter implements Disposable {

	/**
	 * Owned by this highlighter: dispose() releases it, and it is the same manager handed to the
	 * superclass for painting.
	 */
	private final TextRangeManager textRangeManager;
	/**
	 * One shared painter instance serves every range, since term highlights do not vary per
	 * occurrence.
	 */
	private final HighlightPainter highlightPainter = new TermHighlightPainter();

	private OrigSegmentTermHighlighter(final JTextComponent textComponent, final TextRangeManager textRangeManager, final Segment origSegment) {
		super(textComponent, textRangeManager, "Orig segment term highlighter");

		this.textRangeManager = textRangeManager;

		// Each term occurrence becomes one range spanning startOffset to endOffset in the orig
		// pane's document; an empty list leaves nothing highlighted.
		for (TermOccurrence to : origSegment.getTermOccs()) {
			// save the TermOccurrence in the TextRange as client property object

			textRangeManager.addRange(
					new TextRange(to.startOffset, to.endOffset, to));
		}
	}

	@Override
	protected HighlightPainter highlightPainter(TextRange r) {
		return highlightPainter;
	}

	/**
	 * This method creates an OrigSegmentTermHighlighter for the given textComponent.
	 */
	public static OrigSegmentTermHighlighter create(JTextComponent textComponent, final Segment origSegment) {
		// The manager is built on the component's current document, so a later document swap on
		// the component is not tracked.
		return new OrigSegmentTermHighlighter(textComponent, new TextRangeManager(textComponent.getDocument()), origSegment);
	}

	/**
	 * Gets the range at the given offset.
	 * @param offset the offset for that the range is needed
	 * @return the TextRange that contains the given offset or null if there is no such TextRange
	 */
	public TextRange getRangeAtOffset(int offset) {
		// Returns null between terms; otherwise the range's client object is the TermOccurrence
		// stored in the constructor.
		return textRangeManager.getRangeAtOffset(offset);
	}

    @Override
	public void dispose() {
		MiscUtil.dispose(textRangeManager);
	}
}
