/*
 * Holds one story's source and target segment trees with display definitions and optional style
 * maps. The constructor flattens each tree into its indexed segment leaves in depth-first order
 * and rejects the story unless both lists have the same length and every leaf's segment index
 * equals its list position. That rule lets a position serve as the index into both lists, which is
 * how the selection and translation-state queries look up segments.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Representation of a story to be translated.
 *
 * The story is represented by the <i>source</i> and <i>target</i> segment trees, both of the same
 * shape, containing the same count and index values of segment, thus ensuring a bidirectional
 * mapping of segments by index.
 */
public class TranslationStory {

	/**
	 * elementIdx is only stored here; its meaning comes from the caller.
	 */
	public final String					title;
	public final int					elementIdx;
	public final Nd<SegmentNodeInfo>	sourceSegmentTree;
	public final Nd<SegmentNodeInfo>	targetSegmentTree;
	public final StructureEditDef		sourceStructureEditDef;
	public final RichTextEditorDef		sourceRichTextEditorDef;
	/**
	 * The style maps are stored as given and may be null, as the Opt suffix suggests.
	 */
	public final Map<String, Style>		sourceParagraphStyleMapOpt;
	public final Map<String, Style>		sourceCharacterStyleMapOpt;

	public final List<Nd<SegmentNodeInfo>>	sourceLeafNodes;
	public final List<Nd<SegmentNodeInfo>>	targetLeafNodes;
	/** Total count of source and target segments. */
	public final int						segmentCount;

	public TranslationStory(String title, int elementIdx, Nd<SegmentNodeInfo> sourceSegmentTree, Nd<SegmentNodeInfo> targetSegmentTree,
			StructureEditDef sourceStructureEditDef, RichTextEditorDef sourceRichTextEditorDef,
			Map<String, Style> sourceParagraphStyleMapOpt, Map<String, Style> sourceCharacterStyleMapOpt) {

		this.title = title;
		this.elementIdx = elementIdx;
		this.sourceSegmentTree = sourceSegmentTree;
		this.targetSegmentTree = targetSegmentTree;
		this.sourceStructureEditDef = sourceStructureEditDef;
		this.sourceRichTextEditorDef = sourceRichTextEditorDef;
		this.sourceParagraphStyleMapOpt = sourceParagraphStyleMapOpt;
		this.sourceCharacterStyleMapOpt = sourceCharacterStyleMapOpt;

		List<Nd<SegmentNodeInfo>> l = MiscUtil.newArrayList();
		collectLeafNodes(sourceSegmentTree, l);
		this.sourceLeafNodes = Collections.unmodifiableList(l);
		l = MiscUtil.newArrayList();
		collectLeafNodes(targetSegmentTree, l);
		this.targetLeafNodes = l;

		// A count mismatch is checked first so the index loop below can read both lists at the
		// same position.
		if (sourceLeafNodes.size() != targetLeafNodes.size()) {
			throw new IllegalStateException(
					"Cannot handle source and target segment trees containing differing count of segments:" + sourceLeafNodes.size() + " != "
							+ targetLeafNodes.size());
		}

		// Check the segment index properties of source and target leaves.
		for (int i = 0; i < sourceLeafNodes.size(); ++i) {
			// A missing index property reads as -1 and can never equal i, so it fails the check;
			// with leaves indexed 0, 2 the second leaf throws, expecting 1.
			int sourceSegmentIndex = sourceLeafNodes.get(i).getInfo().segment.properties.getInt(TranslationProperties.PROP_SEGMENT_INDEX, -1);
			if (sourceSegmentIndex != i) {
				throw new IllegalStateException(
						"Unexpected source segment index property value: " + sourceSegmentIndex + ", expected: " + i);
			}
			int targetSegmentIndex = targetLeafNodes.get(i).getInfo().segment.properties.getInt(TranslationProperties.PROP_SEGMENT_INDEX, -1);
			if (targetSegmentIndex != i) {
				throw new IllegalStateException(
						"Unexpected target segment index property value: " + targetSegmentIndex + ", expected: " + i);
			}
		}

		this.segmentCount = sourceLeafNodes.size();
	}

	/**
	 * Out-of-range indexes, including negatives, return false instead of throwing. A segment is
	 * selectable unless it is flagged as not needing translation or its source match state is
	 * REMOVED.
	 */
	public boolean isSelectable(int index) {
		if (index < 0 || index >= segmentCount) {
			return false;
		}
		Segment segment = sourceLeafNodes.get(index).getInfo().segment;
		return !segment.doesNotNeedTranslation
				&& segment.properties.get(TranslationProperties.PROP_MATCH_STATE) != SequenceMatcher.MatchState.REMOVED;
	}

	/**
	 * True when the source segment is selectable and the target segment at the same index has a
	 * target state other than MATCH, including a state that is not set.
	 */
	public boolean isNontranslated(int index) {
		if (index < 0 || index >= segmentCount) {
			return false;
		}
		return isSelectable(index)
				&& targetLeafNodes.get(index).getInfo().segment.properties.get(TranslationProperties.PROP_TARGET_STATE) != SourceTargetMatcher.TargetState.MATCH;
	}

	private void collectLeafNodes(Nd<SegmentNodeInfo> nd, List<Nd<SegmentNodeInfo>> l) {
		// Recursion stops at the first segment with an index of zero or more, so its children are
		// never visited. Segments without the property default to -1 and are descended into like
		// other nodes.
		if (nd.getInfo().isSegment() && nd.getInfo().segment.properties.get(TranslationProperties.PROP_SEGMENT_INDEX, Integer.valueOf(-1)).intValue() >= 0) {
			// leaf nodes are segments with index property
			l.add(nd);
		} else {
			for (Nd<SegmentNodeInfo> childNd : nd.getChildren()) {
				collectLeafNodes(childNd, l);
			}
		}
	}
}
