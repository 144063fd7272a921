/*
 * Tracks where pagination stands while it walks the ads from an Environment: nextAdIdx points at
 * the next ad to place, and the section and ad queries read environment.ads() through it. The
 * frame, page and page-list fields carry the layout built so far. copy and restoreResults let a
 * caller snapshot the state and later roll the layout fields back.
 */
package com.evtator.client.support.planning.pagination;

import com.evtator.client.support.misc.formatter.IState;

import java.util.List;

/**
 * Holds the state of the pagination.
 */
public class State implements IState<State> {
	/**
	 * Index into environment.ads() of the next ad to place; a value equal to or above the list
	 * size means all input is used.
	 */
	public int nextAdIdx = 0;
	public int pageIdx = 0;

	public BFrameContentInterface bframeContent = null;
	public Frame savedFrame = null;
	public Frame frame;
	public Page page = null;
	public List<Page> pageList = PaginationUtil.emptyList();

	public State() {
	}
	private State(int nextAdIdx, int pageIdx,
		BFrameContentInterface currentBFrameContent, Frame savedFrame,
		Frame frame, Page page, List<Page> pageList) {
		this.nextAdIdx = nextAdIdx;
		this.pageIdx = pageIdx;
		this.bframeContent = currentBFrameContent;
		this.savedFrame = savedFrame;
		this.frame = frame;
		this.page = page;
		this.pageList = pageList;
	}

	public boolean isEndOfInput(Environment environment) {
		return nextAdIdx >= environment.ads().size();
	}

	/**
	 * @return the most recent section or null
	 */
	public Section prevSection(Environment environment) {
		if (nextAdIdx == 0)
			return null;
		int i = nextAdIdx - 1;
		// Scans back from the last used ad to the nearest one the environment reports as having a
		// header; e.g. nextAdIdx 3 with ads 2 and 1 headerless and ad 0 headed returns ad 0's
		// section.
		while (i >= 0 && !environment.hasHeader(environment.ads().get(i)))
			i--;
		if (i >= 0)
			return environment.ads().get(i).section();
		return null;
	}

	/**
	 * @return the current section or null
	 */
	public Section currentSection(Environment environment) {
		List<Ad> ads = environment.ads();
		if (nextAdIdx >= ads.size())
			return null;
		return ads.get(nextAdIdx).section();
	}

	public Ad nextAd(Environment environment) {
		List<Ad> ads = environment.ads();
		if (nextAdIdx >= ads.size())
			return null;
		return ads.get(nextAdIdx);
	}

	/**
	 * Throws instead of returning null, so saveFrame must have been called first.
	 */
	public Frame savedFrame() {
		if (savedFrame == null)
			throw new IllegalStateException("No saved frame");
		return savedFrame;
	}

	public void saveFrame(Frame frame) {
		savedFrame = frame;
	}

	@Override
	public State copy() {
		// Only bframeContent gets its own copy; the frames, page and pageList are shared with this
		// state, so changes to that list show through both.
		BFrameContentInterface copiedBFrameContent = bframeContent == null ? null
			: bframeContent.copy();
		return new State(nextAdIdx, pageIdx, copiedBFrameContent, savedFrame,
			frame, page, pageList);
	}
	@Override
	public void restoreResults(State state, State stateBefore) {
		// Writes into the state argument, not this one; only frame, page and pageList are taken
		// from stateBefore, while its counters and bframeContent stay as they are.
		state.frame = stateBefore.frame;
		state.page = stateBefore.page;
		state.pageList = stateBefore.pageList;
	}

	@Override
	public String toString() {
		return "State nextAdIdx:" + nextAdIdx;
	}


}
