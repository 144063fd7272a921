/*
 * Defines typed keys for values the translation code attaches to segment and node properties; each
 * Key pairs a string name with the value type it holds. In the code here, TranslationDiff writes
 * the content diff, and TranslationMemory reads the segment index, translated and store flags and
 * target content, and writes target content, perfect matches, matches and the TM segment id.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.TermOccurrence;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.translation3.ContentDiff.RichTextContentItem;
import com.evtator.client.support.translation3.SequenceMatcher.MatchItem;
import com.evtator.client.support.translation3.SequenceMatcher.MatchState;
import com.evtator.client.support.translation3.SequenceMatcher.TextDiffItem;
import com.evtator.client.support.translation3.SourceTargetMatcher.TargetState;
import com.evtator.client.support.translation3.TranslationMemory.TMEntry;

import java.util.List;

/**
 * <p>Static class that defines the names of property keys that can be assigned to Nd structures
 * within the translation code.</p>*/
public class TranslationProperties {
	public static final Key<MatchState> PROP_MATCH_STATE = Key.create("match-state");

	public static final Key<TargetState> PROP_TARGET_STATE = Key.create("target-state");

	/**
	 * Diff that TranslationDiff computes from the raw content of a changed segment pair and stores
	 * on the target segment.
	 */
	public static final Key<ElementContentNode> PROP_CONTENT_DIFF =
			Key.create("content-diff");

	public static final Key<List<TextDiffItem>> PROP_TEXT_DIFF =
			Key.create("text-diff");

	public static final Key<List<MatchItem<RichTextContentItem>>> PROP_RICH_TEXT_DIFF =
			Key.create("richtext-diff");

	/**
	 * Links a segment to the idx of its trans-unit in TM requests and responses; lookups use -1 as
	 * the missing value and reject it.
	 */
	public static final Key<Integer> PROP_SEGMENT_INDEX =
			Key.create("segment-idx");

	/**
	 * Taken from a target's id attribute in a TM response; with several targets the last one read
	 * stays.
	 */
	public static final Key<Integer> PROP_TRANSLATION_MEMORY_SEGMENT_ID =
			Key.create("segment-id");

	public static final Key<Integer> PROP_SEGMENT_COUNT =
			Key.create("segment-count");

	/**
	 * After loadTMMatches this holds the same list object as the target content.
	 */
	public static final Key<List<ElementContentNode>> PROP_PERFECT_MATCHES =
			Key.create("perfect-matches");

	/**
	 * TMEntry list built from a TM response, direct targets first and alt candidates after them.
	 */
	public static final Key<List<TMEntry>> PROP_MATCHES =
			Key.create("matches");

	/**
	 * updateTM sends a segment to the TM only when this list has exactly one element.
	 */
	public static final Key<List<ElementContentNode>> PROP_TARGET_CONTENT =
			Key.create("target-content");

	/**
	 * A segment is sent to the TM only when this and the store-in-TM flag are both true.
	 */
	public static final Key<Boolean> PROP_TRANSLATED =
			Key.create("translated");

	public static final Key<Boolean> PROP_STORE_IN_TM =
			Key.create("store-in-tm");

	public static final Key<List<TermOccurrence>> PROP_SOURCE_TERM_OCCURRENCES =
			Key.create("source-term-occurrences");
}
