/*
 * Models one segment of a cell's text between fixed start and end offsets. It holds the raw
 * content and locale, plus the match, ID, shape, term and warning data that other code sets.
 * Auto-translated info and trailing whitespace are derived lazily from the content and cached
 * until invalidate clears them. Its index string joins the container's index with its position in
 * the container's item list.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentInfo;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Segment extends SegmentCellItem {

	public static enum State {NO_MATCH, MATCH};

	private final AutoTranslatedContentHandler autoTranslatedContentHandler;
	private final SegmentCell container;
	private final int startOffset;
	private final int endOffset;
	private final Locale locale;
	private final ElementContentNode rawContent;
	/**
	 * Stays -1 until setID is called.
	 */
	private int ID = -1;
	private boolean isCommittedOrigSegment;
	/**
	 * Starts as NO_MATCH until setState changes it.
	 */
	private State state = State.NO_MATCH;
	private TranslationMemoryEntry perfectMatch;
	private String idx;
	private Shape shape;
	private boolean isEmpty;
	private AutoTranslatedContentInfo autoTranslatedContentInfo;
	private TextContent trailingWhiteSpaceOpt;
	private TermOccurrence[] termOccs;
	private final List<String> warningList = new ArrayList<>();

	/**
	 * Creates a new segment.
	 */
	public Segment(AutoTranslatedContentHandler autoTranslatedContentHandler,
			SegmentCell container, int startOffset, int endOffset,
			Locale locale, ElementContentNode rawContent)
	{
		this.autoTranslatedContentHandler = autoTranslatedContentHandler;
		this.container = container;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.locale = locale;
		this.rawContent = rawContent;
	}

	/**
	 * Returns the raw segment content.
	 */
	public ElementContentNode getContent() {
		return rawContent;
	}

	/**
	 * Returns the segment content without trailing white spaces.
	 */
	public ElementContentNode getContentTrimmed() {
		ElementContentNode content = rawContent;
		content = TranslationUtil.trimEnd(content);
		return content;
	}

	public AutoTranslatedContentInfo getAutoTranslatedContentInfo() {
		// Computed on the first call from the trimmed content and the locale, then reused until
		// invalidate runs.
		if (autoTranslatedContentInfo == null) {
			autoTranslatedContentInfo = TranslationUtil.getAutoTranslatedContentInfo(autoTranslatedContentHandler, getContentTrimmed(), locale);
		}
		return autoTranslatedContentInfo;
	}

	public TextContent getTrailingWhitespaceOpt() {
	   if (trailingWhiteSpaceOpt == null)
	   	trailingWhiteSpaceOpt = TranslationUtil.getTrailingWhitespaceOpt(getContent());
		return trailingWhiteSpaceOpt;
	}

	public SegmentCell getContainer() {
		return container;
	}

	public int getStartOffset() {
		return startOffset;
	}
	
	public int getEndOffset() {
		return endOffset;
	}

	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}
	
	public boolean isCommittedOrigSegment() {
		return isCommittedOrigSegment;
	}
	
	public void setCommittedOrigSegment(boolean f) {
		this.isCommittedOrigSegment = f;
	}

	public void setState(State state) {
		this.state = state;
	}
	
	public State getState() {
		return state;
	}

	public void setPerfectMatch(TranslationMemoryEntry perfectMatch) {
		this.perfectMatch = perfectMatch;
	}

	public TranslationMemoryEntry getPerfectMatch() {
		return perfectMatch;
	}

	public String getIdx() {
		if (idx == null) {
			// When idx is null, the index is rebuilt from the segment's position in the container
			// on each call; e.g. container index "0.1" and position 2 give "0.1.2". A segment
			// missing from its container's list throws.
			int i = container.getItemList().indexOf(this);
			if (i < 0)
				throw new RuntimeException("segment not found in surrounding container!");
			return container.getIdx() + "." + i;
		}
		
		return idx;
	}

	public Shape getShape() {
		return shape;
	}

	public void setShape(Shape shape) {
		this.shape = shape;
	}

	@Override
	public void updateSegmentNodesRec(StructureEditPane editPane) {
		// Do nothing
	}

	public void setIsEmpty(boolean f) {
		this.isEmpty = f;
	}
	
	public boolean isEmpty() {
		return isEmpty;
	}

	public void invalidate() {
		// Clears only the cached derived values, so they are recomputed from the content on next
		// access; all other fields keep their values.
		autoTranslatedContentInfo = null;
		trailingWhiteSpaceOpt = null;
	}

	public void setTermOccs(TermOccurrence[] termOccs) {
		this.termOccs = termOccs;
	}

	public TermOccurrence[] getTermOccs() {
		return termOccs;
	}

	public List<String> getWarningList() {
		return warningList;
	}

	/**
	 * Returns the locale of the segment.
	 */
	public Locale getLocale() {
		return locale;
	}
}
