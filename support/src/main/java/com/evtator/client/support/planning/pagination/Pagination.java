/*
 * Builds page layouts for a list of ads by running a grammar of Formatter classes through a
 * FormatterEngine over a shared State. A page sequence calls a page, which tries a non-last and
 * then a last variant of a root frame. Frames split horizontally into left and right, or
 * vertically into top and bottom, or fill a block with ads, and an end frame is only allowed once
 * no ads are left. The format methods queue calls and ops, and the finish methods build the result
 * from the before and after states, prepending pages and joining saved and current frames. Each
 * root frame built is also recorded in pageVariants by page index.
 */
package com.evtator.client.support.planning.pagination;

import com.evtator.client.support.misc.formatter.Fail;
import com.evtator.client.support.misc.formatter.Formatter;
import com.evtator.client.support.misc.formatter.FormatterEngine;
import com.evtator.client.support.misc.formatter.ObjFct;
import com.evtator.client.support.misc.formatter.Op;
import com.evtator.client.support.misc.formatter.OrElseFormatter;
import com.evtator.client.support.planning.pagination.FrameRequ.Orientation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class Pagination {

	private final Environment environment;
	/**
	 * Indexed by page index and grown on demand by Page1F; this class only adds entries, so a
	 * variant stays recorded even if a later check on that path fails.
	 */
	private List<List<Page>> pageVariants = new ArrayList<List<Page>>();


	public Pagination(Environment environment) {
		this.environment = environment;
	}

	// page-seq0 => (page | fail) page-seq0? | fail
	public class PageSeq0F extends Formatter<State> {
		@Override
		public void format(State state, FormatterEngine<State> f) {
			// A real page sequence is tried first; only the alternative skips the current target
			// page and carries on from the next index, as in the grammar line above.
			f.call(new OrElseFormatter<State>(new PageSeqF(), new AdvancePageSeq0F()));
		}
	}

	/**
	 * Skips one target page by raising pageIdx and recursing, and fails once pageIdx reaches the
	 * number of target pages, e.g. with 3 target pages, pageIdx 2 becomes 3 and fails.
	 */
	private class AdvancePageSeq0F extends Formatter<State> {
		@Override
		public void format(State state, FormatterEngine<State> f) {
			state.pageIdx += 1;
			if (state.pageIdx >= environment.getTargetPageList().size()) {
				f.fail("No more target pages");
			} else {
				f.call(new PageSeq0F());
			}
		}
		@Override
		public void finish(FormatterEngine<State> f,
											 State stateBefore, State state)
		{
			// The target page skipped on this path is represented
			// by a synthesized page holding a null frame.
			FrameRequ frameRequ = rootFrameRequ(stateBefore, false);
			// The request uses stateBefore, so it describes the skipped page and not the advanced
			// index.
			state.pageList = PaginationUtil.prepend(new Page(new NullFrame(frameRequ), false), state.pageList);
			// Restores page to its value before this formatter, as PageSeqF.finish does, so the
			// result of the sequence is carried only in pageList.
			state.page = stateBefore.page;
		}
	}

	// page-seq => page page-seq0
	private class PageSeqF extends Formatter<State> {
		@Override
		public void format(State state, FormatterEngine<State> f) {
			// Fails when all ads are placed or when no target page is left at pageIdx.
			if (state.isEndOfInput(environment) ||
					state.pageIdx >= environment.getTargetPageList().size())
			{
				f.fail("End of input or target pages");
			} else {
				f.call(new PageF());
				// The rest of the sequence is attempted with tryCall, so a single page may end the
				// sequence.
				f.tryCall(new PageSeq0F());
			}
		}
		@Override
		public void finish(FormatterEngine<State> f,
											 State stateBefore, State state)
		{
			// Page1F.finish set state.page; prepending it puts this page ahead of the pages
			// already collected in pageList.
			state.pageList = PaginationUtil.prepend(state.page, state.pageList);
			state.page = stateBefore.page;
		}
	}

	// page -> page0 | page0-endpage
	// Note: it's not clear what exactly characterizes
	// a non end page. Just to be on the safe side we
	// we treat both cases explicitly. OrElseFormatter
	// obviously leads to inefficiency, especially when
	// the alternative requires many backtracks.
	// TODO: clarify page0 -> "end of input"
	private class PageF extends Formatter<State> {
		@Override
		public void format(State state, FormatterEngine<State> f) {
			f.beginCheckFail();
			// The non-last variant is listed first and the last-page variant is the fallback.
			f.orElseCall(new Page1F(false), new Page1F(true));
			f.endCheckFail("Failed to construct page");
		}
	}

	// page0-endpage -> frame
	// page0 -> frame
	private class Page1F extends Formatter<State> {

		/**
		 * Selects the root orientations (V for the last page, B or H otherwise, see rootFrameRequ)
		 * and which end-of-input check runs.
		 */
		private boolean isLastPage;

		public Page1F(boolean isLastPage) {
			this.isLastPage = isLastPage;
		}

		@Override
		public void format(State state, FormatterEngine<State> f) {
			// Builds the root frame for the current pageIdx; pageIdx only moves on in finish.
			f.call(new FrameF(rootFrameRequ(state, isLastPage)));
			// record page variants per page index
			f.apply(new Op<State>() {
				@Override
				public void apply(FormatterEngine<State> f, State state) throws Fail {
					// Pads the outer list so the index exists, e.g. with size 1 and pageIdx 3
					// three empty lists are added.
					while (state.pageIdx >= pageVariants.size()) {
						pageVariants.add(new ArrayList<Page>());
					}
					pageVariants.get(state.pageIdx).add(new Page(state.frame, isLastPage));
				}
			});
			// objFct picks between candidate states by the root frame's wasted space.
			f.opt(objFct);
			// A non-last page must leave ads over, and a last page must have placed them all.
			if (! isLastPage) {
				f.apply(checkNotEndOfInput);
			} else {
				f.apply(checkEndOfInput);
			}
		}

		@Override
		public void finish(FormatterEngine<State> f,
											 State stateBefore, State state)
			throws Fail
		{
			// Rejects a page that placed no ad, so a page sequence cannot grow without consuming
			// input.
			if (state.nextAdIdx == stateBefore.nextAdIdx) {
				throw new Fail("Page construction consumed no input (isLastPage=" + isLastPage +
											 ", nextAdIdx=" + state.nextAdIdx + " of " + environment.ads().size() + ")!");
			}
			Frame rootFrame = state.frame;
			state.page = new Page(rootFrame, isLastPage);
			// pageIdx moves on only after a successful page, so the next page reads the next
			// target page.
			state.pageIdx += 1;
		}

		@Override
		public String logDescription() {
			return "Page1F isLast: " + isLastPage;
		}
	}

	private abstract class AbstractFrameF extends Formatter<State> {
		/**
		 * Page, column range, vertical range, header flag and allowed orientations this frame is
		 * built for.
		 */
		protected final FrameRequ frameRequ;

		public AbstractFrameF(FrameRequ frameRequ) {
			this.frameRequ = frameRequ;
		}
	}

	// frame -> b-frame | h-frame | v-frame | e-frame
	public final class FrameF extends AbstractFrameF {
		public FrameF(FrameRequ frameRequ) {
			super(frameRequ);
		}
		@Override
		public void format(State state, FormatterEngine<State> f) {
			List<Formatter<State>> altFormatters = new ArrayList<Formatter<State>>();
			// Each allowed orientation adds one alternative; a colSpan below 1 adds none and
			// leaves altCall an empty list.
			if (frameRequ.orientations.contains(Orientation.B) && frameRequ.colSpan >= 1) {
				altFormatters.add(new BFrameF((frameRequ)));
			}
			if (frameRequ.orientations.contains(Orientation.H) && frameRequ.colSpan >= 1) {
				altFormatters.add(new HFrameF(frameRequ));
			}
			if (frameRequ.orientations.contains(Orientation.V) && frameRequ.colSpan >= 1) {
				altFormatters.add(new VFrameF((frameRequ)));
			}
			if (frameRequ.orientations.contains(Orientation.E) && frameRequ.colSpan >= 1) {
				altFormatters.add(new EFrameF((frameRequ)));
			}
			f.altCall(altFormatters);
		}
		@Override
		public void finish(FormatterEngine<State> f,
											 State stateBefore, State state) {
			// Restores savedFrame, so frames saved inside this subtree do not replace the one an
			// enclosing HFrameF1 or VFrame1F stored before building its second part.
			state.savedFrame = stateBefore.savedFrame;
		}
		@Override
		public String logDescription() {
			return "FrameF: " + frameRequ;
		}
	}

	  // b-frame -> b-frame-content
	private class BFrameF extends AbstractFrameF {
		public BFrameF(FrameRequ frameRequ) {
			super(frameRequ);
		}
		@Override
		public void format(State state, FormatterEngine<State> f) {
			// BFrameContentOp fills the block greedily and stops at the first ad or header that
			// does not fit.
			f.apply(new BFrameContentOp(frameRequ));
		}
		@Override
		public void finish(FormatterEngine<State> f,
											 State stateBefore, State state) {
			// Space is distributed once the content is final; the content is then cleared from the
			// state after being moved into the BFrame.
			state.bframeContent.distributeSpace();
			BFrame bframe = new BFrame(frameRequ, state.bframeContent);
			state.bframeContent = null;
			state.frame = bframe;
		}
	}

	// h-frame -> { 1 | ... | colSpan-1 } * h-frame1
	private class HFrameF extends AbstractFrameF {
		public HFrameF(FrameRequ frameRequ) {
			super(frameRequ);
		}
		@Override
		public void format(State state, FormatterEngine<State> f) {
			List<Formatter<State>> altSubFormatters = new ArrayList<Formatter<State>>();
			// One alternative per left width m from 1 to colSpan-1, e.g. colSpan 3 gives m=1 and
			// m=2, while colSpan 1 gives none.
			for (int m = 1; m < frameRequ.colSpan; m++) {
				altSubFormatters.add(new HFrameF1(frameRequ, m));
			}
			f.altCall(altSubFormatters);
		}
		@Override
		public String toString() {
			return "hframe";
		}
	}

	//  h-frame-m -> frame
	//(left-right order)
	public class HFrameF1 extends AbstractFrameF {

	  private final int m; // # columns on the left

		public HFrameF1(FrameRequ frameRequ, int m) {
			super(frameRequ);
			this.m = m;
		}

		@Override
		public void format(State state, FormatterEngine<State> f) {
			int pageIdx = frameRequ.pageIdx;
			int colIdx = frameRequ.colIdx;
			double yOffset = frameRequ.yOffset;
			double height = frameRequ.height;
			boolean forceHeader = frameRequ.forceHeader;
			int n = frameRequ.colSpan;
			// The left part may only be a block; the right part may be a block, a further
			// horizontal split or an end frame, so splits nest to the right only.
			EnumSet<Orientation> leftOrientations = FrameRequ.orientations(Orientation.B);
			EnumSet<Orientation> rightOrientations = FrameRequ.orientations(Orientation.H, Orientation.B, Orientation.E);
			FrameRequ frameRequ1 = new FrameRequ(environment, pageIdx, colIdx, m, yOffset, height, forceHeader, leftOrientations);
			// The right part starts m columns further on and takes the remaining n-m columns; its
			// header flag follows the repeat-on-new-column setting rather than the parent's.
			FrameRequ frameRequ2 = new FrameRequ(environment, pageIdx, colIdx + m, n - m, yOffset, height, environment.repeatHeaderOnNewColumn(), rightOrientations);
			f.call(new FrameF(frameRequ1));
			f.apply(new Op<State>() {
				@Override
				public void apply(FormatterEngine<State> f, State state) throws Fail {
					// Keeps the left frame, because building the right frame overwrites
					// state.frame.
					state.saveFrame(state.frame);
				}
			});
			f.call(new FrameF(frameRequ2));
		}

		@Override
		public void finish(FormatterEngine<State> f, State stateBefore, State state) {
			Frame rightFrame = state.frame;
			// Yields the left frame, since FrameF.finish restored savedFrame after the right part
			// was built.
			Frame leftFrame = state.savedFrame();
			HFrame hframe = new HFrame(frameRequ, leftFrame, rightFrame);
			state.frame = hframe;
		}
	}

	// v-frame -> top-off * v-frame1
	private class VFrameF extends AbstractFrameF {
		public VFrameF(FrameRequ frameRequ) {
			super(frameRequ);
		}

		@Override
		public void format(State state, FormatterEngine<State> f) {
			List<Formatter<State>> altSubFormatters = new ArrayList<Formatter<State>>();
			// Top heights start at minFrameHeight and rise by frameHeightStep while the bottom
			// keeps at least minFrameHeight, e.g. height 100, min 20, step 10 gives tops 20, 30,
			// ..., 80.
			double topPartHeight = environment.minFrameHeight();
			while (frameRequ.height - topPartHeight >= environment.minFrameHeight()) {
				altSubFormatters.add(new VFrame1F(frameRequ, topPartHeight));
				// the step size bounds the number of alternatives and thereby the backtracking
				topPartHeight += environment.frameHeightStep();
			}
			f.altCall(altSubFormatters);
		}

	}

	// v-frame-h -> frame
	public final class VFrame1F extends AbstractFrameF {

		private final double topPartHeight;

		public VFrame1F(FrameRequ frameRequ, double topPartHeight) {
			super(frameRequ);
			this.topPartHeight = topPartHeight;
	  }

		@Override
		public void format(State state, FormatterEngine<State> f) {
			// The bottom part may only be an end frame, which needs all ads placed, so a vertical
			// split leaves the space below the top part empty.
			EnumSet<Orientation> topOrientations = FrameRequ.orientations(Orientation.B, Orientation.H);
			EnumSet<Orientation> bottomOrientations = FrameRequ.orientations(Orientation.E);
			FrameRequ frameRequ1 =
				new FrameRequ(environment,
								frameRequ.pageIdx, frameRequ.colIdx, frameRequ.colSpan, frameRequ.yOffset, topPartHeight,
								frameRequ.forceHeader, topOrientations);
			// The bottom starts where the top ends and covers the same columns.
			FrameRequ frameRequ2 =
				new FrameRequ(environment,
								frameRequ.pageIdx, frameRequ.colIdx, frameRequ.colSpan, frameRequ.yOffset + topPartHeight, frameRequ.height - topPartHeight,
								frameRequ.forceHeader, bottomOrientations);
			f.call(new FrameF(frameRequ1));
			f.apply(new Op<State>() {
				@Override
				public void apply(FormatterEngine<State> f, State state) throws Fail {
					state.saveFrame(state.frame);
				}
			});
			f.call(new FrameF(frameRequ2));
		}

		@Override
		public void finish(FormatterEngine<State> f, State stateBefore, State state) {
			Frame bottomFrame = state.frame;
			Frame topFrame = state.savedFrame();
			VFrame vframe = new VFrame(frameRequ, topFrame, bottomFrame);
			state.frame = vframe;
		}
	}

	// e-frame
	private class EFrameF extends AbstractFrameF {

		public EFrameF(FrameRequ frameRequ) {
			super(frameRequ);
		}

		@Override
		public void format(State state, FormatterEngine<State> f) {
			// An end frame places nothing and is valid only after every ad is placed.
			if (! state.isEndOfInput(environment)) {
				f.fail("eframe only allowed at end of input");
				return;
			}
			state.frame = new EFrame(frameRequ);
		}
	}

	// Note: when starting a new column with ad - then just isSectionChange
	// doesn't find a change as long as we are in the same section.
	// Adding a headerForced parameter to machine behavior is a bit ugly...
	// Anyway, if nextAd +  forceHeader don't take care of the full header hierarchy.
	// Therefore, repeating the header in the new column won't work all the way up the section hierarchy.
	private void addHeaderIfNecessary(State state, FrameRequ frameRequ, boolean forceHeader)
		throws Fail
	{
		// Callers must not call this at the end of input;
		// the check brings such calls to the daylight.
		if (state.isEndOfInput(environment)) {
			throw new IllegalStateException("End of ads reached");
		}
		Ad nextAd = state.nextAd(environment);
		// With forceHeader set by both the caller and the request, sectionBefore is null, so
		// headerSections returns the current section's whole path from the root; otherwise it
		// returns only the sections below the part shared with the previous section.
		Section sectionBefore =
			(forceHeader && frameRequ.forceHeader) ? null : state.prevSection(environment);
		Section sectionAfter = state.currentSection(environment);
		List<Section> headerSections = PaginationUtil.headerSections(sectionBefore, sectionAfter);
		for (Section section : headerSections) {
			boolean sectionHasHeader = false;
			if (section != null) {
				int pageColCount = environment.getTargetPageList().get(state.pageIdx).columnCount;
				// A section counts as having a header if a header exists for any column span on
				// the page.
				sectionHasHeader = sectionHasHeader(nextAd, section, pageColCount);
			}
			if (sectionHasHeader) {
				Header header = null;
				if (section != null) {
					int pageColCount = environment.getTargetPageList().get(frameRequ.pageIdx).columnCount;
					header = environment.header(nextAd, section, frameRequ.colSpan, pageColCount);
				}
				// A forced header must exist for each such section or the op fails; without
				// forcing, a header is added only on a section change, and it must then exist too.
				if (frameRequ.forceHeader) {
					if (header != null) {
						state.bframeContent.addHeader(header, state.nextAdIdx);
					} else {
						throw new Fail("Header missing for section " + section);
					}
				} else if (isSectionChange(state)) {
					if (header != null) {
						state.bframeContent.addHeader(header, state.nextAdIdx);
					} else {
						throw new Fail("No header for " + section + " / " + frameRequ.colSpan);
					}
				}
			}
		}
	}

	/**
	 * Probes spans 1 to pageColCount and stops at the first non-null header; with no columns the
	 * result is false.
	 */
	private boolean sectionHasHeader(Ad ad, Section section, int pageColCount) {
		boolean sectionHasHeader = false;
		for (int i = 1; i <= pageColCount; i++) {
			if (environment.header(ad, section, i, pageColCount) != null) {
				sectionHasHeader = true;
				break;
			}
		}
		return sectionHasHeader;
	}

	private final Op<State> checkEndOfInput = new Op<State>() {
		@Override
		public void apply(FormatterEngine<State> f, State state) throws Fail {
			if (! state.isEndOfInput(environment)) {
				throw new Fail("checkEndOfInput");
			}
		}
	};

	private final Op<State> checkNotEndOfInput = new Op<State>() {
		@Override
		public void apply(FormatterEngine<State> f, State state) throws Fail {
			if (state.isEndOfInput(environment)) {
				throw new Fail("checkNotEndOfInput");
			}
		}
	};

	// b-frame-content -> ad* (fail)
	private class BFrameContentOp implements Op<State> {

		private final FrameRequ frameRequ;

		public BFrameContentOp(FrameRequ frameRequ) {
			this.frameRequ = frameRequ;
		}

		@Override
		public void apply(FormatterEngine<State> f, State state) throws Fail {
			// local strategy: put greedily as much as possible
			// on first column. Then next ...
			state.bframeContent = new BFrameContentColBased(frameRequ);
			// The content is replaced on every attempt; with no ads left the block stays empty.
			if (state.isEndOfInput(environment)) {
				return;
			}
			boolean isBeginning = true;
			while (! state.isEndOfInput(environment)) {
				// A snapshot before each ad lets a failing header or ad roll back to the last
				// complete content.
				BFrameContentInterface savedBFrameContent = state.bframeContent.copy();
				try {
					Ad nextAd = environment.ads().get(state.nextAdIdx);
					int pageColumnCount = environment.getTargetPageList().get(frameRequ.pageIdx).columnCount;
					// An ad wider than the page gets no header handling.
					boolean isFullPageAd = nextAd.columnSpan(frameRequ) > pageColumnCount;
					if (isBeginning) {
						// Only the first ad of a block may get a forced header; later ads get
						// headers only on a section change.
						if (!isFullPageAd && environment.hasHeader(nextAd)) { // the beginning of a 'frame' or 'page' (column)
							addHeaderIfNecessary(state, frameRequ, true);
						}
						isBeginning = false;
					} else if (isSectionChange(state) && !isFullPageAd && environment.hasHeader(nextAd)) { // the beginning of a new section
						addHeaderIfNecessary(state, frameRequ, false);
					}

					state.bframeContent.addAd(nextAd, state.nextAdIdx);
					state.nextAdIdx += 1;
				} catch (Fail fail) {
					// A Fail ends the block without failing the op: the snapshot comes back,
					// nextAdIdx still points at the ad that did not fit, and the block keeps what
					// fitted.
					state.bframeContent = savedBFrameContent;
					return;
				}
			}
		}
	}


	// Optimizing Functional for page S
	private final ObjFct<State> objFct = new ObjFct<State>() {
		@Override
		public State better(State s1, State s2) {
			// s2 wins only if it wastes strictly less space, so s1 wins ties.
			Frame rootFrame1 = s1.frame;
			Frame rootFrame2 = s2.frame;
			double wastedSpace1 = rootFrame1.wastedSpace();
			double wastedSpace2 = rootFrame2.wastedSpace();
			if (wastedSpace2 < wastedSpace1) {
				return s2;
			} else {  // tie breaker
				return s1;
			}
		}
	};

	private FrameRequ rootFrameRequ(State state, boolean isLastPage) {
		// Returns null when pageIdx lies past the target pages.
		if (environment.getTargetPageList().size() <= state.pageIdx) {
			return null;
		}
		int colIdx = 0;
		TargetPage targetPage = environment.getTargetPageList().get(state.pageIdx);
		int colSpan = targetPage.columnCount;
		double yOffset = targetPage.topMargin;
		// Usable height is paper height minus both margins, starting at the top margin, e.g. 297 -
		// 20 - 15 = 262.
		double height = targetPage.paperHeight - targetPage.topMargin - targetPage.bottomMargin;
		// Root frames force headers if either repeat setting is on.
		boolean forceHeader = environment.repeatHeaderOnNewPage() || environment.repeatHeaderOnNewColumn();
		// Only the last page may start with a vertical split, whose bottom must be an end frame.
		EnumSet<Orientation> orientations =
			isLastPage
			? FrameRequ.orientations(Orientation.V)
			: FrameRequ.orientations(Orientation.B, Orientation.H);
		FrameRequ frameRequ =
			new FrameRequ(environment, state.pageIdx, colIdx, colSpan, yOffset, height,
			               forceHeader, orientations);
		return frameRequ;
	}

	private boolean isSectionChange(State state) {
		return PaginationUtil.isSectionChange(environment, state);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<List<Page>> getPageVariants() {
		return pageVariants;
	}

}
