/*
 * Merges a previous and a current segment tree into one tree that keeps removed, new and matched
 * nodes side by side, each marked with its match state. diff gives SequenceMatcher a cost
 * function: segment pairs cost what ContentDiff reports for their trimmed content, element nodes
 * cost 0 when their element names agree and 1 otherwise, and mixed pairs cost 1. match walks the
 * aligned items, recursing only into unchanged element pairs and attaching a content diff to
 * changed segment pairs. diff then has Segmentation create segment ids on the finished merged
 * tree.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.ContentDiff.ContentDiffResult;
import com.evtator.client.support.translation3.SequenceMatcher.ElementMatcher;
import com.evtator.client.support.translation3.SequenceMatcher.MatchItem;
import com.evtator.client.support.translation3.SequenceMatcher.MatchState;

import java.util.List;
import java.util.Map;

/**
* <p>Diff operations for segment trees.</p>
*/
public class TranslationDiff {
	/**
	 * Passed on to Segmentation when ids are created for the merged tree.
	 */
	private final TranslationEnvironment env;

	public TranslationDiff(TranslationEnvironment env) {
		this.env = env;
	}

	public Nd<SegmentNodeInfo> diff(final Nd<SegmentNodeInfo> prevSegmentTree,
			Nd<SegmentNodeInfo> segmentTree,
			final Map<String, Style> paragraphStyleMapOpt,
			final Map<String,Style> characterStyleMapOpt) {

		ElementMatcher<Nd<SegmentNodeInfo>>infoMatcher = new ElementMatcher<Nd<SegmentNodeInfo>>() {
			@Override
			public boolean isDiscrete() {
				// Marks the costs as non-discrete for the matcher, since segment pairs return
				// ContentDiff's cost rather than only 0 or 1.
				return false;
			}

			@Override
			public double match(Nd<SegmentNodeInfo> n1, Nd<SegmentNodeInfo> n2) {
				SegmentNodeInfo info1 = n1.getInfo();
				SegmentNodeInfo info2 = n2.getInfo();
				// The cost compares trimmed content, while the diff stored later in match compares
				// raw content.
				if (info1.isSegment() && info2.isSegment()) {
					ElementContentNode content1 = info1.segment.trimmedContent;
					ElementContentNode content2 = info2.segment.trimmedContent;
					ContentDiffResult contentDiff = new ContentDiff().contentDiff(
							content1,
							content2,
							paragraphStyleMapOpt,
							characterStyleMapOpt);

					return contentDiff.cost;
				} else if (info1.isElementNode() && info2.isElementNode()) {
					boolean isEqual = info1.elementNodeInfo.elementName.equals(
							info2.elementNodeInfo.elementName);
					// The cost is 0.0 only when both element names are equal, so two element nodes
					// with different names cost 1.0, the same as a mismatch.
					return isEqual == true ? 0.0 : 1.0;
				} else {
					// A segment paired with an element node always costs 1.0.
					return 1.0;
				}
			}
		};

		// The root of the result takes its info from the current tree, not from the previous one.
		Nd<SegmentNodeInfo> result = match(infoMatcher, prevSegmentTree, segmentTree, paragraphStyleMapOpt,
				characterStyleMapOpt);

		// Ids are created only after the whole merged tree, including removed nodes, has been
		// assembled.
		new Segmentation(env).createSegmentIds(result);
		return result;
	}

	/**
	 * Match corresponding elements of two trees.
	 */
	private Nd<SegmentNodeInfo> match(ElementMatcher<Nd<SegmentNodeInfo>> elementMatcher,
			Nd<SegmentNodeInfo> n1, Nd<SegmentNodeInfo> n2, Map<String, Style> paragraphStyleMapOpt,
			Map<String,Style> characterStyleMapOpt) {

		// The order of the returned items decides the order of the children in the result.
		List<MatchItem<Nd<SegmentNodeInfo>>> matchResult = SequenceMatcher.matchTree(elementMatcher, n1, n2);

		// The new node carries the target's info, so the previous node's info is not kept at this
		// level.
		Nd<SegmentNodeInfo> result = Nd.create(n2.getInfo());

		for (MatchItem<Nd<SegmentNodeInfo>> m : matchResult) {
			MatchState state = m.getMatchState();
			if (state == MatchState.REMOVED) {
				// Removed subtrees come from the previous tree and are marked REMOVED, so they
				// stay visible in the merged tree.
				result.appendChild(m.sourceElement);
				Translation3Util.markSegments(m.sourceElement, MatchState.REMOVED);
			} else if (state == MatchState.NEW) {
				result.appendChild(m.targetElement);
				Translation3Util.markSegments(m.targetElement, MatchState.NEW);
			} else if (m.sourceElement.getInfo().isElementNode() && m.targetElement.getInfo().isElementNode()
					&& state == MatchState.UNCHANGED) {
				// Only unchanged element pairs are merged recursively; element pairs in any other
				// state fall through to the else branch and are taken from the target as a whole.
				result.appendChild(match(elementMatcher, m.sourceElement, m.targetElement, paragraphStyleMapOpt,
						characterStyleMapOpt));
			} else {

				// A local cost of 0 means the segments matched exactly, so no content diff is
				// computed for them.
				if (m.sourceElement.getInfo().isSegment() && m.targetElement.getInfo().isSegment() &&
						m.localCost != 0) {

					ContentDiffResult contentDiff = new ContentDiff().contentDiff(
							m.sourceElement.getInfo().segment.rawContent,
							m.targetElement.getInfo().segment.rawContent,
							paragraphStyleMapOpt,
							characterStyleMapOpt);

					// The diff is stored on the target segment, which is the node appended to the
					// result.
					m.targetElement.getInfo().properties().put(
							TranslationProperties.PROP_CONTENT_DIFF,
							contentDiff.diffContent);
				}


				result.appendChild(m.targetElement);
				// The target subtree is appended and marked with the pair's own state, such as
				// UNCHANGED or a changed state.
				Translation3Util.markSegments(m.targetElement, state);
			}
		}
		return result;
	}
}
