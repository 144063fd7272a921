/*
 * Builds a target segment tree with the same shape as a source segment tree. Each target segment
 * is filled from recorded translations, translation memory entries, a previous source and target
 * pair, or a copy of the source text. The match methods walk the source recursively and pick
 * content per segment; they use pairs collected from a previous source and target only when
 * translation memory is off. matchWithTargetMapping instead flattens an existing target into one
 * text and runs a depth-first search that cuts it into pieces matching successive previous source
 * segments; unchanged source segments then take those pieces in order from MatchingResults, keyed
 * by source text. Every target segment built here records a TargetState and the source's segment
 * index.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedItemInfo;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.misc.Nd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Matches source and target segments if translations are absent.
 * Source nodes and corresponding target nodes must have same structure, but maybe different amount of text-segments.
 */
public class SourceTargetMatcher {
	private static final Logger logger = MiscUtil.getLogger();

	/**
	 * Stored under PROP_TARGET_STATE on every target segment built here. MATCH_AMBIGUOUS is set
	 * both when several recorded translations exist and when a fuzzy translation memory entry
	 * fills the segment.
	 */
	public static enum TargetState {
		MATCH, // Unique match
		MATCH_AMBIGUOUS, // Ambiguous match
		NO_MATCH, // unknown target state after copy source content
		PREV_TRANSLATION; // This segment was translated in a prev. version NOT YET USED
	}

	/**
	 * Minimum rounded relevance a translation memory entry needs to fill a segment that has no
	 * recorded translation. It is read from preferences once per instance, and a value of 1.0 or
	 * more turns this fuzzy fill off in both matching paths.
	 */
	final private float tmMatchLimit;
	final private TranslationEnvironment env;

	public SourceTargetMatcher(TranslationEnvironment env) {
		this.env = env;

		tmMatchLimit = Translation3Util.getTMMatchLimitFromPrefs();
	}

	public Nd<SegmentNodeInfo> match(Nd<SegmentNodeInfo> sourceNd, Nd<SegmentNodeInfo> targetNd,
			Map<String, Style> paragraphStyleMap, Map<String, Style> characterStyleMap) {
		// Delegates with sourceNd passed as both the source and the previous source, and with null
		// for both style maps.
		return match(sourceNd, sourceNd, targetNd, null, null);
	}

	public Nd<SegmentNodeInfo> match(Nd<SegmentNodeInfo> sourceNd, Nd<SegmentNodeInfo> prevSourceNdOpt,
			Nd<SegmentNodeInfo> targetNd, Map<String, Style> paragraphStyleMapOpt,
			Map<String, Style> characterStyleMapOpt) {
		// Stays null unless a previous source is given and translation memory is off; the
		// recursive match then skips every lookup that uses previous translations.
		Map<ElementContentNode, ElementContentNode> prevTransInfo = null;

		if (prevSourceNdOpt != null && !env.useTranslationMemory) {
			prevTransInfo = MiscUtil.newHashMap();
			// Pairs each previously translated source content with the target content found at the
			// same position, for segments that have several recorded translations or none.
			collectPrevTransInfo(prevSourceNdOpt, targetNd, prevTransInfo, paragraphStyleMapOpt,
					characterStyleMapOpt);
		}

		return match(sourceNd, prevTransInfo, paragraphStyleMapOpt, characterStyleMapOpt);
	}

	/**
	 * Builds one element, named after the node's element or "root", whose children are the
	 * contents of the node's segments laid end to end, so the whole target can be read as one
	 * plain text. Non-text raw content is unwrapped one level. When the node has no segment
	 * children but is itself a segment, its own content is unwrapped up to two levels instead.
	 */
	private ElementContentNode getFlatContentNode(Nd<SegmentNodeInfo> node) {
		String name = "root";
		ElementNodeInfo elementNodeInfo = node.getInfo().elementNodeInfo;
		if (elementNodeInfo != null && elementNodeInfo.elementName != null) {
			name = elementNodeInfo.elementName;
		}

		ElementContentNode result = new ElementContentNode(name);

		for (Nd<SegmentNodeInfo> child : node.getChildren()) {
			Segment segment = child.getInfo().segment;
			if (segment != null) {
				ElementContentNode rawContent = segment.rawContent;
				if (rawContent != null) {
					if (rawContent.isTextContentNode()) {
						result.appendChild(rawContent);
					} else {
						for (ElementContentNode childContent : rawContent.getChildren()) {
							result.appendChild(childContent);
						}
					}
				}
			}
		}

		// Reached for a target that is a lone segment; its content would otherwise give an empty
		// flat node and no text to map against.
		if (result.getChildren().size() == 0 && node.getInfo().isSegment()) {
			ElementContentNode rawContent = node.getInfo().segment.rawContent;
			if (rawContent != null) {
				if (rawContent.isTextContentNode()) {
					result.appendChild(rawContent);
				} else {
					for (ElementContentNode childContent : rawContent.getChildren()) {
						if (childContent.isTextContentNode()) {
							result.appendChild(childContent);
						} else {
							for (ElementContentNode grandChild : childContent.getChildren()) {
								result.appendChild(grandChild);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Wraps both segments in temporary nodes only to reuse mergeSegmentNodes; the result keeps
	 * segment1's language and properties.
	 */
	private Segment mergeSegments(Segment segment1, Segment segment2) {
		Nd<SegmentNodeInfo> segmentNode1 = Nd.create(new SegmentNodeInfo(segment1));
		Nd<SegmentNodeInfo> segmentNode2 = Nd.create(new SegmentNodeInfo(segment2));

		List<Nd<SegmentNodeInfo>> nodesToMerge = new ArrayList<Nd<SegmentNodeInfo>>();
		nodesToMerge.add(segmentNode1);
		nodesToMerge.add(segmentNode2);

		Nd<SegmentNodeInfo> mergedSegmentNode = mergeSegmentNodes(nodesToMerge);
		Segment mergedSegment = mergedSegmentNode.getInfo().segment;

		return mergedSegment;
	}

	/**
	 * Creates one node of type segment which consists of all segments of the
	 * given list of source node.
	 */
	public Nd<SegmentNodeInfo> mergeSegmentNodes(List<Nd<SegmentNodeInfo>> nodesToMerge) {
		// Returns a segment node whose content is a copy of the first node's raw content, with the
		// children of each later node's raw content appended. Language and properties come from
		// the first node that has them. A non-segment node in the list raises
		// IllegalArgumentException.
		ElementContentNode mergedRawContent = null;
		TranslationLanguage language = null;
		PropertySet properties = null;

		for (Nd<SegmentNodeInfo> node : nodesToMerge) {
			Segment segment = node.getInfo().segment;
			if (segment == null) {
				throw new IllegalArgumentException("Only segment nodes can be merged.");
			}
			ElementContentNode rawContent = segment.rawContent;

			if (mergedRawContent == null) {
				// Copied so that the appends below extend the copy rather than the first segment's
				// own tree.
				mergedRawContent = rawContent.copyTree();
			} else {
				for (ElementContentNode childContent : rawContent.getChildren()) {
					mergedRawContent.appendChild(childContent);
				}
			}

			if (language == null) {
				language = segment.language;
			}

			if (properties == null) {
				properties = segment.properties;
			}
		}

		Segment mergedSegment = new Segment(language, mergedRawContent, env);
		mergedSegment.properties.copyPropertiesFrom(properties);

		SegmentNodeInfo mergedSegmentNodeInfo = new SegmentNodeInfo(mergedSegment);
		Nd<SegmentNodeInfo> mergedNode = Nd.create(mergedSegmentNodeInfo);

		return mergedNode;
	}

	/**
	 * Builds the target counterpart of source by reusing how an existing target was split against
	 * the previous source. When both prevSource and target are given, the flattened target text is
	 * first cut into pieces assigned to previous source segments, and unchanged source segments
	 * take those pieces. All other cases fall back to a recorded translation, a translation memory
	 * hit or a copy of the source. An element source yields an element with copied attributes; a
	 * segment source yields a single segment node.
	 */
	public Nd<SegmentNodeInfo> matchWithTargetMapping(Nd<SegmentNodeInfo> source,
			Nd<SegmentNodeInfo> prevSource, Nd<SegmentNodeInfo> target,
			Map<String, Style> paragraphStyleMap, Map<String, Style> characterStyleMap) {
		Nd<SegmentNodeInfo> newTarget = null;

		SegmentNodeInfo sourceInfo = source.getInfo();
		if (sourceInfo.isElementNode()) {
			ElementNodeInfo elementNodeInfo = sourceInfo.elementNodeInfo;
			ElementNodeInfo newElementNodeInfo =
					new ElementNodeInfo(elementNodeInfo.elementName,
							new HashMap<String, String>(elementNodeInfo.attributes));
			newTarget = Nd.create(new SegmentNodeInfo(newElementNodeInfo));
		} else if (sourceInfo.isSegment()) {
			// A lone segment is wrapped in a temporary root so the child loop below handles it.
			// newTarget stays null, which makes the loop return the first segment node directly.
			Nd<SegmentNodeInfo> temp =
					Nd.create(new SegmentNodeInfo(new ElementNodeInfo("root", null)));
			temp.appendChild(source);
			source = temp;
		} else {
			throw new UnhandledException(sourceInfo);
		}
		// Filled once per level by the search below and then consumed through
		// tryTakeFirstMatching, so each matching serves at most one source segment.
		MatchingResults bestMatchingResults = new MatchingResults();

		if (prevSource != null && target != null) {
			// The target is flattened to one text so pieces can be cut at any character offset,
			// whatever the boundaries of its existing segments.
			ElementContentNode flatTargetContent = getFlatContentNode(target);
			String flatTargetText = TranslationUtil.getElementContentAsPlainText(flatTargetContent);
			tryMapSourceToTargetText(prevSource, flatTargetContent, flatTargetText,
					bestMatchingResults);
		}

		// Index into the children of prevSource and target that corresponds to the current source
		// child. Non-segment children use it directly. Segments advance it by one, or by the
		// merged count after a 1:n merge; NEW segments do not advance it.
		int prevSourceNonSegmentIndex = 0;
		int sourceChildCount = source.getChildCount();
		for (int sourceIndex = 0; sourceIndex < sourceChildCount; ++sourceIndex) {
			Nd<SegmentNodeInfo> sourceChild = source.getChild(sourceIndex);

			Segment sourceSegment = sourceChild.getInfo().segment;

			if (sourceSegment == null) {
				// Nodes which are no segments are matched recursively against the prev. source
				// and target child at the same position.

				Nd<SegmentNodeInfo> sourceNonSegment = sourceChild;
				Nd<SegmentNodeInfo> prevSourceNonSegment = null;
				// A missing counterpart becomes null; the recursive call then skips the target
				// mapping, because that needs both prevSource and target.
				if (prevSource != null && prevSourceNonSegmentIndex < prevSource.getChildCount()) {
					prevSourceNonSegment = prevSource.getChild(prevSourceNonSegmentIndex);
				}
				Nd<SegmentNodeInfo> targetNonSegment = null;
				if (target != null && prevSourceNonSegmentIndex < target.getChildCount()) {
					targetNonSegment = target.getChild(prevSourceNonSegmentIndex);
				}

				// newTarget is null only when source was a lone segment, whose wrapper holds no
				// non-segment child.
				if (newTarget != null) {
					Nd<SegmentNodeInfo> node =
							matchWithTargetMapping(sourceNonSegment, prevSourceNonSegment,
									targetNonSegment, paragraphStyleMap, characterStyleMap);
					newTarget.appendChild(node);
				}
				++prevSourceNonSegmentIndex;
				continue;
			}

			String sourceSegmentText =
					TranslationUtil.getElementContentAsPlainText(sourceSegment.rawContent);
			PropertySet sourceSegmentProperties = sourceSegment.properties;
			int prevSourceNonSegmentIncrement = 1;
			Segment newTargetSegment = null;
			TargetState targetState = TargetState.NO_MATCH;

			SequenceMatcher.MatchState matchState =
					sourceSegmentProperties.get(TranslationProperties.PROP_MATCH_STATE);
			if (matchState == SequenceMatcher.MatchState.REMOVED) {
				// removed item must have empty translation content
				ElementContentNode newTargetContent = new ElementContentNode();
				newTargetSegment = new Segment(env.targetLanguage, newTargetContent, env);
			} else if (sourceSegment.doesNotNeedTranslation) {
				// not translatable segment gets 1:1 translation, also keep segment ID
				targetState = TargetState.MATCH;
				// The source segment is marked translated here, and the new target segment is
				// marked the same way further down.
				sourceSegmentProperties.put(TranslationProperties.PROP_TRANSLATED, Boolean.TRUE);
				ElementContentNode targetContent = sourceSegment.rawContent.copyTree();
				newTargetSegment = new Segment(env.targetLanguage, targetContent, env);
			} else {
				// unchanged item may find existing translation in map constructed during source mapping or prev. target
				// more than one segments can go into a unchanged source segment but also more than one segments can go out of it
				if (matchState == SequenceMatcher.MatchState.UNCHANGED) {
					// Matchings are keyed by the plain text of previous source segments, so an
					// unchanged segment finds its piece through its own text. Repeated identical
					// texts take their pieces in the order they were added.
					Matching matching = bestMatchingResults.tryTakeFirstMatching(sourceSegmentText);
					// Matchings from the source-text candidate carry NO_MATCH and are ignored.
					// Matchings built from leftover target segments carry a null state, pass this
					// check and supply content, while targetState stays NO_MATCH.
					if (matching != null && matching.matchState != TargetState.NO_MATCH) {
						// Use target content from translation or previous target segments structure (if any)
						ElementContentNode newTargetContent = matching.targetElementContentNode;

						// The content part can be null; newTargetSegment then stays null and the
						// fallbacks below fill it, with targetState already taken from the
						// matching.
						if (newTargetContent != null) {
							newTargetSegment =
									Translation3Util.createTargetSegment(sourceSegment,
											newTargetContent, env);
						}

						if (matching.matchState != null) {
							targetState = matching.matchState;
						}

						int matchingSegmentCount = matching.sourceSegmentCount;
						// A count above one comes from a translation memory entry that spanned
						// several previous source segments. The same number of following source
						// segments is merged, so source and target stay aligned.
						if (matchingSegmentCount > 1) {
							// found 1:n matching so try to merge source segments for further matching
							List<Nd<SegmentNodeInfo>> nodesToMerge =
									new ArrayList<Nd<SegmentNodeInfo>>();
							nodesToMerge.add(sourceChild);

							// Clamped to the child count. Example: sourceIndex 2, count 3 and 4
							// children give stopIndex 4. Only index 3 is collected, the list holds
							// 2 of 3 nodes, and no merge happens.
							int stopIndex = Math.min(sourceIndex + matchingSegmentCount, sourceChildCount);
							for (int index = sourceIndex + 1; index < stopIndex; ++index) {
								Nd<SegmentNodeInfo> nextSourceChild = source.getChild(index);
								Segment nextSegment = nextSourceChild.getInfo().segment;

								if (nextSegment == null) {
									break; // If segment could not be found we cannot merge. If a source element exists
									// which is no segment, this must be unchanged, so we do not have to merge.
								}
								SequenceMatcher.MatchState nextMatchState =
										nextSegment.properties.get(TranslationProperties.PROP_MATCH_STATE);
								if (nextMatchState != SequenceMatcher.MatchState.UNCHANGED) {
									break; // do not merge for match-states other than unchanged
								}
								nodesToMerge.add(nextSourceChild);
							}
							// The merge happens only if every covered segment was collected, that
							// is, all of them are segments marked UNCHANGED.
							if (nodesToMerge.size() == matchingSegmentCount) {
								// Each removal shifts the next child down to sourceIndex, so
								// removing at the same index stopIndex minus sourceIndex times
								// drops exactly the collected nodes.
								for (int index = sourceIndex; index < stopIndex; ++index) {
									source.removeChild(sourceIndex);
								}

								Nd<SegmentNodeInfo> mergedNode =
										mergeSegmentNodes(nodesToMerge);
								source.insertChild(sourceIndex, mergedNode);

								// Segment IDs are regenerated from the topmost ancestor because
								// the merge changed the number of segments in the whole tree.
								Nd<SegmentNodeInfo> rootSource = source;
								while (rootSource.getParent() != null) {
									rootSource = rootSource.getParent();
								}

								Segmentation segmentation = new Segmentation(env);
								segmentation.createSegmentIds(rootSource);

								// The loop bound is refreshed because the children shrank by count
								// minus one.
								sourceChildCount = source.getChildCount();

								prevSourceNonSegmentIncrement = matchingSegmentCount;
							}
						}
					}
				}
				// Reached when no mapped piece gave content. Recorded translations come first,
				// then the best fuzzy translation memory entry, then a copy of the source.
				if (newTargetSegment == null) {
					// single entry can become segment of translation
					List<ElementContentNode> translationEntries =
							sourceSegmentProperties
									.get(TranslationProperties.PROP_TARGET_CONTENT);

					if (translationEntries != null && translationEntries.size() > 0) {
						ElementContentNode translationContent = translationEntries.get(0);
						Style initialParagraphStyle =
								RichTextEditorUtil.getInitialParagraphStyle(sourceSegment.rawContent);
						ElementContentNode newTargetContent =
								Translation3Util.createTargetContent(
										translationContent, initialParagraphStyle);
						newTargetSegment =
								Translation3Util.createTargetSegment(
										sourceSegment, newTargetContent, env);
						if (translationEntries.size() > 1) {
							targetState = TargetState.MATCH_AMBIGUOUS;
						} else {
							targetState = TargetState.MATCH;
						}
					} else {
						if (tmMatchLimit < 1.0f) {
							List<TranslationMemory.TMEntry> matches = sourceSegmentProperties.get(TranslationProperties.PROP_MATCHES);
							if (matches != null) {
								float maxRelevance = 0;
								ElementContentNode maxTranslationContent = null;
								for (TranslationMemory.TMEntry entry : matches) {
									// Relevance is rounded to two decimals before comparing.
									// Example: 0.846 becomes round(84.6) / 100 = 0.85 and passes a
									// limit of 0.85. Strict greater-than keeps the first of equal
									// values, and entries that round to 0 never win because
									// maxRelevance starts at 0.
									float shownRelevance = Math.round(entry.relevance * 100) / 100f;
									if (shownRelevance > maxRelevance && shownRelevance >= tmMatchLimit) {
										maxRelevance = shownRelevance;
										maxTranslationContent = entry.targetContent;
									}
								}

								if (maxTranslationContent != null) {
									Style initialParagraphStyle =
											RichTextEditorUtil.getInitialParagraphStyle(sourceSegment.rawContent);
									ElementContentNode newTargetContent =
											Translation3Util.createTargetContent(
													maxTranslationContent, initialParagraphStyle);
									newTargetSegment =
											Translation3Util.createTargetSegment(
													sourceSegment, newTargetContent, env);

									targetState = TargetState.MATCH_AMBIGUOUS;
								}
							}
						}

						// With nothing found, the source content is copied. The state stays
						// NO_MATCH unless a mapped matching without content already set it.
						if (newTargetSegment == null) {
							ElementContentNode targetContent =
									sourceSegment.rawContent.copyTree();
							newTargetSegment = new Segment(env.targetLanguage, targetContent, env);
						}
					}
				}
			}

			// new items have no previous source node so do not increment non segment nodes
			if (matchState != SequenceMatcher.MatchState.NEW) {
				// prevSourceNonSegmentIncrement is 1 except after a successful 1:n merge.
				prevSourceNonSegmentIndex += prevSourceNonSegmentIncrement;
			}
			newTargetSegment.properties.put(TranslationProperties.PROP_TARGET_STATE, targetState);
			newTargetSegment.properties.copyPropertyFrom(TranslationProperties.PROP_SEGMENT_INDEX,
					sourceSegmentProperties);
			if (sourceSegment.doesNotNeedTranslation) {
				newTargetSegment.properties.put(TranslationProperties.PROP_TRANSLATED, Boolean.TRUE);
			}

			Nd<SegmentNodeInfo> newTargetChild = Nd.create(new SegmentNodeInfo(newTargetSegment));
			if (newTarget == null) {
				return newTargetChild; // In case of segment return only segment node.
			}
			newTarget.appendChild(newTargetChild);
		}

		return newTarget;
	}

	/**
	 * One piece of the target assigned to a previous source text. The first constructor is used by
	 * the search and records the half-open span from targetTextStart to targetTextEnd in the
	 * flattened target text. The second holds ready content for a leftover target segment, with no
	 * span and a null state. For search matchings, targetElementContentNode is filled in later
	 * from the span.
	 */
	private static class Matching {
		private int targetTextStart;
		private int targetTextEnd;
		private String matchedTargetText;
		private TargetState matchState;
		/**
		 * Number of consecutive source segments the piece covers; it is above one only for
		 * translation memory prefix matches.
		 */
		private int sourceSegmentCount;
		private String initialSourceText;
		private ElementContentNode targetElementContentNode;

		public Matching(int targetTextStart, int targetTextEnd, String translationText, TargetState matchState, int sourceSegmentCount, String initialSourceText) {
			this.targetTextStart = targetTextStart;
			this.targetTextEnd = targetTextEnd;
			this.matchedTargetText = translationText;
			this.matchState = matchState;
			this.sourceSegmentCount = sourceSegmentCount;
			this.initialSourceText = initialSourceText;
		}

		public Matching(ElementContentNode targetElementContentNode, int sourceSegmentCount, String initialSourceText) {
			this.targetElementContentNode = targetElementContentNode;
			this.sourceSegmentCount = sourceSegmentCount;
			this.initialSourceText = initialSourceText;
		}

		@Override
		public String toString() {
			if (matchedTargetText != null) {
				return matchedTargetText;
			}

			return super.toString();
		}
	}

	/**
	 * State of one search branch: matchings grouped by previous source text in the order they were
	 * added, the total number of source segments they cover, and the target offset where the
	 * latest one ends.
	 */
	private static class MatchingResults {
		private Map<String, List<Matching>> matchingMap =
				new HashMap<String, List<Matching>>();
		private int numberOfMatchedSourceSegments;
		private int lastTargetTextEnd;

		public void addMatching(Matching matching) {
			String initialSourceText = matching.initialSourceText;
			List<Matching> matchings = matchingMap.get(initialSourceText);
			if (matchings == null) {
				matchings = new ArrayList<Matching>();
				matchingMap.put(initialSourceText, matchings);
			}

			matchings.add(matching);
			// The search consumes segments in order, so this count is also the length of the
			// matched prefix of the source segments.
			numberOfMatchedSourceSegments += matching.sourceSegmentCount;
			lastTargetTextEnd = matching.targetTextEnd;
		}

		/**
		 * Takes the first matching for the given source text out of the map, so
		 * further invocations get the following matchings for this text.
		 * Returns <code>null</code> if no matching is present for this text.
		 */
		public Matching tryTakeFirstMatching(String sourceInitialText) {
			List<Matching> matchings = matchingMap.get(sourceInitialText);
			if (matchings == null) {
				return null;
			}

			int size = matchings.size();
			// An empty list would break the invariant, because a list is removed from the map as
			// soon as its last element is taken.
			if (size <= 0) {
				throw new IllegalStateException("All matchings already taken.");
			}

			Matching firstMatching = matchings.remove(0);
			if (matchings.size() == 0) {
				matchingMap.remove(sourceInitialText);
			}

			return firstMatching;
		}

		/**
		 * The lists are copied from replaceResults rather than shared. Later additions through
		 * either object do not affect the other.
		 */
		public void replaceMatchings(MatchingResults replaceResults) {
			matchingMap.clear();

			numberOfMatchedSourceSegments = replaceResults.numberOfMatchedSourceSegments;
			lastTargetTextEnd = replaceResults.lastTargetTextEnd;
			for (Map.Entry<String, List<Matching>> entry : replaceResults.matchingMap.entrySet()) {
				matchingMap.put(entry.getKey(), new ArrayList<Matching>(entry.getValue()));
			}
		}

		/**
		 * Ranks by covered source segments first, then by how far into the target text the last
		 * piece ends. Example: 3 segments ending at 40 beat 3 ending at 35, but lose to 4 ending
		 * at 10.
		 */
		public boolean areBetterThan(MatchingResults matchingResults) {
			if (numberOfMatchedSourceSegments > matchingResults.numberOfMatchedSourceSegments) {
				return true;
			}
			if (numberOfMatchedSourceSegments == matchingResults.numberOfMatchedSourceSegments && lastTargetTextEnd > matchingResults.lastTargetTextEnd) {
				return true;
			}

			return false;
		}

		/**
		 * The clone copies the map and its lists, so both objects share only the Matching objects.
		 * canMappingBeFinished depends on this snapshot to roll back after a failed branch.
		 */
		public MatchingResults cloneMatchingResults() {
			MatchingResults newMatchingResults = new MatchingResults();

			newMatchingResults.numberOfMatchedSourceSegments = numberOfMatchedSourceSegments;
			newMatchingResults.lastTargetTextEnd = lastTargetTextEnd;

			Map<String, List<Matching>> newMatchingMap = newMatchingResults.matchingMap;
			for (Map.Entry<String, List<Matching>> entry : matchingMap.entrySet()) {
				newMatchingMap.put(entry.getKey(), new ArrayList<Matching>(entry.getValue()));
			}

			return newMatchingResults;
		}

		@Override
		public String toString() {
			if (matchingMap != null) {
				return matchingMap.toString();
			}

			return super.toString();
		}
	}

	/**
	 * Tries to map every part of the source to the target text, so that the translation part of every source segment start from the begin of the text.
	 */
	private boolean tryMapSourceToTargetText(Nd<SegmentNodeInfo> source,
			ElementContentNode targetContent, String targetText,
			MatchingResults bestMatchingResults) {
		// Runs the search over the segment children of source, then turns the winning text spans
		// into content parts of the target. If no full mapping exists, the target content after
		// the last mapped piece is re-segmented, and its segments go one each to the unmatched
		// source segments in order.
		List<Segment> sourceSegments = new ArrayList<Segment>();

		for (Nd<SegmentNodeInfo> node : source.getChildren()) {
			Segment segment = node.getInfo().segment;
			if (segment != null) {
				sourceSegments.add(segment);
			}
		}

		int sourceSegmentIndex = 0;
		int sourceSegmentCount = sourceSegments.size();
		int targetTextPosition = 0;

		MatchingResults currentMatchingResults = new MatchingResults();
		boolean result = tryMapSourceToTargetText(sourceSegments, sourceSegmentIndex, sourceSegmentCount, targetText, targetTextPosition, currentMatchingResults, bestMatchingResults);

		Segmentation segmentation = new Segmentation(env);

		// Content parts are cut here, before the leftover matchings below are added; those already
		// carry their content and have no span.
		for (List<Matching> matchings : bestMatchingResults.matchingMap.values()) {
			for (Matching matching : matchings) {
				ElementContentNode contentPart = segmentation.getContentPart(targetContent, matching.targetTextStart, matching.targetTextEnd);
				matching.targetElementContentNode = contentPart;
			}
		}

		if (!result) {
			logger.info("Only " + bestMatchingResults.numberOfMatchedSourceSegments + " of " + sourceSegmentCount + " segments could be mapped from source to target. Maybe corresponding entries in translation memomory are missing.");

			int numberOfMatchedSourceSegments = bestMatchingResults.numberOfMatchedSourceSegments;
			// Because the search consumes segments strictly in order, the matched ones are the
			// first numberOfMatchedSourceSegments, so the unmatched ones start at that index.
			if (sourceSegmentCount > numberOfMatchedSourceSegments) {
				// remaining target content is segmented and mapped to the unmatched source segments
				int lastTargetTextIndex = bestMatchingResults.lastTargetTextEnd;

				ElementContentNode remainingContentPart = targetContent;
				// An end of 0 means no piece was mapped, so the whole target content is
				// re-segmented.
				if (lastTargetTextIndex > 0) {
					remainingContentPart =
							segmentation.getContentPart(
									targetContent, lastTargetTextIndex, Integer.MAX_VALUE);
				}

				if (remainingContentPart != null) {
					Nd<SegmentNodeInfo> restSegmentNode =
							segmentation.createSegments(
									remainingContentPart, null, env.targetLanguage);
					if (restSegmentNode != null) {
						int restChildCount = restSegmentNode.getChildCount();

						// Pairs by position. Example: 5 source segments, 3 matched, and a
						// remainder that segments into 1 piece. Index 3 gets rest segment 0, and
						// index 4 stops the loop because rest index 1 is out of range.
						for (int index = numberOfMatchedSourceSegments; index < sourceSegmentCount; ++index) {
							Segment sourceSegment = sourceSegments.get(index);
							String initialSourceText = TranslationUtil.getElementContentAsPlainText(sourceSegment.rawContent);

							int restChildIndex = index - numberOfMatchedSourceSegments;
							if (restChildIndex >= restChildCount) {
								break;
							}

							Nd<SegmentNodeInfo> child = restSegmentNode.getChild(restChildIndex);
							Segment segment = child.getInfo().segment;
							if (segment != null) {
								Matching matching = new Matching(segment.rawContent, 1, initialSourceText);
								bestMatchingResults.addMatching(matching);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Finds one mapping using a recursive depth first search, starting from the given source index.
	 * The current state of mapping is stored in currentMatchingResults. For each node all possible mappings are tried.
	 * If more mappings become possible thru translation memory, these are also added.
	 *
	 * If all mappings are tried the recursion stops. After each mapping the best mappings are stored in bestMatchingResults.
	 * In stop-state these results should be returned from here and above, such that mappings of parents are stored in bestMatchingResults.
	 *
	 * @return <code>true</code>, if a mapping was found, otherwise <code>false</code>.
	 */
	private boolean tryMapSourceToTargetText(List<Segment> sourceSegments, int sourceSegmentIndex,
			int sourceSegmentCount, String targetText, int targetTextPosition,
			MatchingResults currentMatchingResults, MatchingResults bestMatchingResults) {
		// Check if a stop criterion is reached
		if (sourceSegmentIndex >= sourceSegmentCount && targetTextPosition >= targetText.length()) {
			// We want a match at a segment boundary of both source and target

			bestMatchingResults.replaceMatchings(currentMatchingResults);
			// Success needs both sides used up at the same moment, so the caller stops trying
			// candidates only on a complete mapping.
			return true;
		}

		// If all source segments are used but target text remains, nothing more can be tried, and
		// the method falls through to false.
		if (sourceSegmentIndex < sourceSegmentCount) {
			// Source segment not mapped yet, so we search for matches in target

			Segment sourceSegment = sourceSegments.get(sourceSegmentIndex);
			// Used as the key for every matching found in this call, even when a matching covers
			// further segments.
			String initialSourceText = TranslationUtil.getElementContentAsPlainText(sourceSegment.rawContent);
			PropertySet sourceSegmentProperties = sourceSegment.properties;

			List<TranslationMemory.TMEntry> nonPerfectMatches =
					sourceSegmentProperties.get(TranslationProperties.PROP_MATCHES);
			if (nonPerfectMatches == null) {
				nonPerfectMatches = Collections.emptyList();
			}

			// Collects matches from translation memory. This perhaps maps more than one source segment.
			for (TranslationMemory.TMEntry tmEntry : nonPerfectMatches) {
				// Only prefix entries below full relevance are tried here. Segments are merged one
				// by one from the next index until the trimmed combined text equals the entry's
				// source text or grows longer than it. A single segment is never compared in this
				// loop, so these matchings always cover at least two segments.
				if (tmEntry.relevance < 1.0f && tmEntry.prefix) {
					boolean sourceTextMatching = false;
					int nextSourceSegmentIndex = sourceSegmentIndex + 1;
					int numberOfMatchedSegments = 1;

					String tmEntrySourceText =
							TranslationUtil.getElementContentAsPlainText(tmEntry.sourceContent);
					Segment combinedSegment = sourceSegment;

					if (tmEntrySourceText != null) {
						for (; nextSourceSegmentIndex < sourceSegmentCount; nextSourceSegmentIndex++) {
							Segment furtherSourceSegment = sourceSegments.get(nextSourceSegmentIndex);
							++numberOfMatchedSegments;
							combinedSegment = mergeSegments(combinedSegment, furtherSourceSegment);

							ElementContentNode combinedContent = combinedSegment.rawContent;
							if (combinedSegment.autoTranslatedContentInfo != null &&
									combinedSegment.autoTranslatedContentInfo.contentWithPlaceholders != null) {
								combinedContent = combinedSegment.autoTranslatedContentInfo.contentWithPlaceholders;
							}
							String combinedSourceSegmentText =
									TranslationUtil.getElementContentAsPlainText(combinedContent);
							if (combinedSourceSegmentText != null) {
								combinedSourceSegmentText = combinedSourceSegmentText.trim();
								if (combinedSourceSegmentText.length() > tmEntrySourceText.length()) {
									break;
								} else if (combinedSourceSegmentText.equals(tmEntrySourceText)) {
									sourceTextMatching = true;
									break;
								}
							}
						}
					}

					if (sourceTextMatching) {
						ElementContentNode tmEntryTargetContent = tmEntry.targetContent;
						tmEntryTargetContent =
								applySourcePropertiesToTranslationContent(
										tmEntryTargetContent, combinedSegment);

						String tmEntryTargetText =
								TranslationUtil.getElementContentAsPlainText(tmEntryTargetContent);
						if (tmEntryTargetText != null &&
								targetText.startsWith(tmEntryTargetText, targetTextPosition)) {
							// The inner loop stopped on the last merged segment, so the next
							// unmapped one is one past it. Example: index 2 with an entry covering
							// segments 2 to 4 stops at 4 with count 3, which gives a new index of
							// 5.
							int newSourceSegmentIndex = nextSourceSegmentIndex + 1;
							int newTargetTextPosition = targetTextPosition + tmEntryTargetText.length();
							TargetState matchState = TargetState.MATCH;

							Matching matching = new Matching(targetTextPosition, newTargetTextPosition, tmEntryTargetText, matchState, numberOfMatchedSegments, initialSourceText);

							if (canMappingBeFinished(sourceSegments, newSourceSegmentIndex, sourceSegmentCount, targetText, newTargetTextPosition, currentMatchingResults, bestMatchingResults, matching)) {
								return true; // escape from loop and recursion if we found a stop criterion
							} // else perhaps we can find a further matching for the current source segment
						}
					}
				}
			}

			// if source segment is matched, whole target text from source is used,
			// but only if also trailing couldn't be matched (see condition above)
			List<ElementContentNode> translationEntries = sourceSegmentProperties.get(TranslationProperties.PROP_TARGET_CONTENT);

			// Candidates are the recorded translations or, when none are recorded, the translation
			// memory targets with relevance exactly 1.0. A recorded list is copied so that adding
			// the source below does not alter the stored property.
			if (translationEntries == null) {
				translationEntries = new ArrayList<ElementContentNode>();
				List<TranslationMemory.TMEntry> matches = sourceSegmentProperties.get(TranslationProperties.PROP_MATCHES);
				if (matches != null) {
					for (TranslationMemory.TMEntry tmEntry : matches) {
						if (tmEntry.relevance == 1.0f && tmEntry.targetContent != null) {
							translationEntries.add(tmEntry.targetContent);
						}
					}
				}
			} else {
				translationEntries = new ArrayList<>(translationEntries);
			}

			// The source is always the last candidate, so target text that still holds copied
			// source can be mapped; a piece matched this way is marked NO_MATCH.
			translationEntries.add(sourceSegment.rawContent);
			int entriesSize = translationEntries.size();

			for (int entryIndex = 0; entryIndex < entriesSize; entryIndex++) {
				ElementContentNode translationEntry = translationEntries.get(entryIndex);
				translationEntry = applySourcePropertiesToTranslationContent(translationEntry, sourceSegment);

				String translationEntryText = TranslationUtil.getElementContentAsPlainText(translationEntry);

				// A candidate must equal the target text exactly from the current position. Each
				// candidate that fits is explored in depth before the next one is tried.
				if (targetText.startsWith(translationEntryText, targetTextPosition)) {
					int newSourceSegmentIndex = sourceSegmentIndex + 1;
					int newTargetTextPosition = targetTextPosition + translationEntryText.length();
					TargetState matchState = TargetState.MATCH;
					if (entryIndex == entriesSize - 1) {
						matchState = TargetState.NO_MATCH; // TODO interpretation?
					}

					Matching matching = new Matching(targetTextPosition, newTargetTextPosition, translationEntryText, matchState, 1, initialSourceText);

					if (canMappingBeFinished(sourceSegments, newSourceSegmentIndex, sourceSegmentCount, targetText, newTargetTextPosition, currentMatchingResults, bestMatchingResults, matching)) {
						return true; // escape from loop and recursion if we found a stop criterion
					} // else perhaps we can find a further matching for the current source segment
				}
			}
		}

		// All possibilities are tried.
		return false;
	}

	/**
	 * Tries one candidate piece by taking a snapshot, adding the piece and recursing; it returns
	 * true only when the recursion reached the end of both source and target.
	 */
	private boolean canMappingBeFinished(List<Segment> sourceSegments, int newSourceSegmentIndex, int sourceSegmentCount, String targetText, int newTargetTextPosition, MatchingResults currentMatchingResults, MatchingResults bestMatchingResults, Matching matching) {
		// We try this mapping with a recursive call
		MatchingResults oldCurrentMatchingResults = currentMatchingResults.cloneMatchingResults();

		currentMatchingResults.addMatching(matching);
		if (tryMapSourceToTargetText(sourceSegments, newSourceSegmentIndex, sourceSegmentCount, targetText, newTargetTextPosition, currentMatchingResults, bestMatchingResults)) {
			return true; // escape from loop and recursion because we found a stop criterion.
		}

		// Failed branches still count: the one that covers the most segments, then reaches
		// furthest, is kept for the leftover handling.
		if (currentMatchingResults.areBetterThan(bestMatchingResults)) {
			bestMatchingResults.replaceMatchings(currentMatchingResults);
		}
		// Rolls back to the snapshot so the caller's next candidate starts from the same state as
		// this one.
		currentMatchingResults.replaceMatchings(oldCurrentMatchingResults);

		return false;
	}

	private ElementContentNode applySourcePropertiesToTranslationContent(
			ElementContentNode translationContent, Segment sourceSegment) {
		// Placeholders are filled before trimming; the source segment's trailing whitespace, if
		// any, is then appended in place of the candidate's own, so candidate ends line up with
		// the whitespace that followed that segment.
		translationContent = tryFillPlaceholders(translationContent, sourceSegment);
		translationContent = TranslationUtil.trimEnd(translationContent);

		if (sourceSegment.trailingWhiteSpaceOpt != null) {
			translationContent.append(sourceSegment.trailingWhiteSpaceOpt);
		}
		return translationContent;
	}

	/**
	 * Returns content unchanged unless a handler, both locales and at least one auto-translated
	 * item are present; a null result from the handler also falls back to content.
	 */
	private ElementContentNode tryFillPlaceholders(ElementContentNode content, Segment segment) {
		AutoTranslatedContentHandler autoTranslatedContentHandler = env.autoTranslatedContentHandler;
		Locale sourceLocale = null;
		if (env.sourceLanguage != null) {
			sourceLocale = env.sourceLanguage.locale;
		}
		Locale targetLocale = null;
		if (env.targetLanguage != null) {
			targetLocale = env.targetLanguage.locale;
		}
		AutoTranslatedItemInfo[] autoTranslatedItemInfos = null;
		if (segment.autoTranslatedContentInfo != null) {
			autoTranslatedItemInfos = segment.autoTranslatedContentInfo.autoTranlatedItemInfos;
		}
		if (autoTranslatedContentHandler != null && sourceLocale != null && targetLocale != null &&
				autoTranslatedItemInfos != null && autoTranslatedItemInfos.length > 0) {
			ElementContentNode result =
					autoTranslatedContentHandler.fillPlaceholders(content, autoTranslatedItemInfos,
							sourceLocale, targetLocale);
			if (result != null) {
				return result;
			}
		}
		return content;
	}

	/**
	 * Element nodes are copied with their attributes, and each child is matched recursively, so
	 * the result mirrors the source shape. For a segment, the order is: removed, not translatable,
	 * recorded translations, previous translation pairs, fuzzy translation memory, then a copy of
	 * the source.
	 */
	private Nd<SegmentNodeInfo> match(Nd<SegmentNodeInfo> sourceNd,
			Map<ElementContentNode, ElementContentNode> prevTransInfo,
			Map<String, Style> paragraphStyleMap, Map<String, Style> characterStyleMap) {
		if (sourceNd.getInfo().isElementNode()) {
			ElementNodeInfo elementNodeInfo = sourceNd.getInfo().elementNodeInfo;
			ElementNodeInfo newElementNodeInfo =
					new ElementNodeInfo(elementNodeInfo.elementName,
							new HashMap<String, String>(elementNodeInfo.attributes));
			Nd<SegmentNodeInfo> result = Nd.create(new SegmentNodeInfo(newElementNodeInfo));

			for (Nd<SegmentNodeInfo> childNd : sourceNd.getChildren()) {
				result.appendChild(match(childNd, prevTransInfo, paragraphStyleMap,
						characterStyleMap));
			}

			return result;
		} else if (sourceNd.getInfo().isSegment()) {
			Segment segment = sourceNd.getInfo().segment;

			TargetState targetState = TargetState.NO_MATCH;
			ElementContentNode translationContent = null;

			SequenceMatcher.MatchState matchState =
					segment.properties.get(TranslationProperties.PROP_MATCH_STATE);
			if (matchState == SequenceMatcher.MatchState.REMOVED) {
				// delete content of removed segment
				translationContent = new ElementContentNode();
			} else if (segment.doesNotNeedTranslation) {
				// not translatable segment gets 1:1 translation, also keep segment ID
				targetState = TargetState.MATCH;
				// translationContent stays null here, so the source is copied below while the
				// state is MATCH.
				segment.properties.put(TranslationProperties.PROP_TRANSLATED, Boolean.TRUE);
			} else {
				List<ElementContentNode> translationContentList =
						segment.properties.get(TranslationProperties.PROP_TARGET_CONTENT);

				if (translationContentList != null) { // match, may be ambiguous
					// One recorded translation is a MATCH. Several are resolved with the previous
					// pairs, or else the first is taken as ambiguous. An empty list leaves the
					// segment to the fuzzy step.
					if (translationContentList.size() == 1) {
						translationContent = translationContentList.get(0);
						targetState = TargetState.MATCH;
					} else if (translationContentList.size() > 1) {
						// The candidate whose text equals the earlier target for the same source
						// text wins. If none is equal, translationContent stays null, and the
						// fuzzy step below may still fill it.
						if (prevTransInfo != null) {
							String sourceText =
									TranslationUtil.getElementContentAsPlainText(segment.autoTranslatedContentInfo.contentWithPlaceholders);

							for (Map.Entry<ElementContentNode, ElementContentNode> entry : prevTransInfo.entrySet()) {
								String entryText =
										TranslationUtil.getElementContentAsPlainText(entry.getKey());
								if (sourceText.equals(entryText)) {
									for (ElementContentNode c : translationContentList) {
										String candidateText =
												TranslationUtil.getElementContentAsPlainText(c);
										String entryValueText =
												TranslationUtil.getElementContentAsPlainText(entry.getValue());
										if (candidateText.equals(entryValueText)) {
											translationContent = c;
											targetState = TargetState.MATCH;
											break;
										}
									}
									break;
								}
							}
						} else {
							translationContent = translationContentList.get(0);
							targetState = TargetState.MATCH_AMBIGUOUS;
						}
					}
				} else if (prevTransInfo != null) {
					// Without recorded translations, the first previous source whose styled
					// content equals this segment's placeholder content supplies its styled
					// target.
					for (Map.Entry<ElementContentNode, ElementContentNode> entry : prevTransInfo.entrySet()) {
						ElementContentNode prevSourceContent =
								StyleMatching.matchStyle(entry.getKey(), paragraphStyleMap,
										characterStyleMap);
						if (segment.autoTranslatedContentInfo.contentWithPlaceholders.isEqualContent(prevSourceContent)) {
							translationContent =
									StyleMatching.matchStyle(entry.getValue(), paragraphStyleMap,
											characterStyleMap);
							targetState = TargetState.MATCH;
							break;
						}
					}
				}

				// The fuzzy fill runs only when every earlier step failed and the limit is below
				// 1.0; it uses the same two-decimal rounding as matchWithTargetMapping.
				if (targetState == TargetState.NO_MATCH && tmMatchLimit < 1.0f) {
					List<TranslationMemory.TMEntry> matches = segment.properties.get(TranslationProperties.PROP_MATCHES);
					if (matches != null) {
						float maxRelevance = 0;
						ElementContentNode maxTranslationContent = null;
						for (TranslationMemory.TMEntry entry : matches) {
							float shownRelevance = Math.round(entry.relevance * 100) / 100f;
							if (shownRelevance > maxRelevance && shownRelevance >= tmMatchLimit) {
								maxRelevance = shownRelevance;
								maxTranslationContent = entry.targetContent;
							}
						}

						if (maxTranslationContent != null) {
							translationContent = maxTranslationContent;
							targetState = TargetState.MATCH_AMBIGUOUS;
						}
					}
				}
			}
			Segment newSegment = null;

			// Any chosen translation is rebuilt with the source's initial paragraph style;
			// otherwise the source content is copied into the target language.
			if (translationContent != null) {
				Style initialParagraphStyle =
						RichTextEditorUtil.getInitialParagraphStyle(segment.rawContent);
				ElementContentNode targetContent =
						Translation3Util.createTargetContent(translationContent,
								initialParagraphStyle);
				newSegment =
						Translation3Util.createTargetSegment(segment, targetContent, env);
			} else {
				ElementContentNode targetContent = segment.rawContent.copyTree();
				newSegment = new Segment(env.targetLanguage, targetContent, env);
			}
			newSegment.properties.put(TranslationProperties.PROP_TARGET_STATE, targetState);
			newSegment.properties.copyPropertyFrom(TranslationProperties.PROP_SEGMENT_INDEX,
					segment.properties);
			if (segment.doesNotNeedTranslation) {
				newSegment.properties.put(TranslationProperties.PROP_TRANSLATED, Boolean.TRUE);
			}
			return Nd.create(new SegmentNodeInfo(newSegment));
		}
		throw new UnhandledException(sourceNd.getInfo());
	}

	/**
	 * Walks previous source and target children side by side, up to the shorter child count.
	 * Segment pairs are stored only when their styled placeholder contents differ, so untranslated
	 * copies are left out; element pairs with the same name are walked recursively. The first pair
	 * that fits neither case ends the walk at this level only, and callers higher up go on with
	 * their next children.
	 */
	private void collectPrevTransInfo(Nd<SegmentNodeInfo> prevSourceNd,
			Nd<SegmentNodeInfo> targetNd,
			Map<ElementContentNode, ElementContentNode> prevTransInfo,
			Map<String, Style> paragraphStyleMapOpt, Map<String, Style> characterStyleMapOpt) {
		if (!prevSourceNd.getInfo().isElementNode() || !targetNd.getInfo().isElementNode()) {
			return;
		}

		for (int i = 0; i < prevSourceNd.getChildCount() && i < targetNd.getChildCount(); ++i) {
			Nd<SegmentNodeInfo> sourceChild = prevSourceNd.getChild(i);
			Nd<SegmentNodeInfo> targetChild = targetNd.getChild(i);

			if (sourceChild.getInfo().isSegment() && targetChild.getInfo().isSegment()) {
				ElementContentNode sourceContent =
						sourceChild.getInfo().segment.autoTranslatedContentInfo.contentWithPlaceholders;
				ElementContentNode targetContent =
						targetChild.getInfo().segment.autoTranslatedContentInfo.contentWithPlaceholders;

				sourceContent =
						StyleMatching.matchStyle(sourceContent, paragraphStyleMapOpt,
								characterStyleMapOpt);
				targetContent =
						StyleMatching.matchStyle(targetContent, paragraphStyleMapOpt,
								characterStyleMapOpt);
				if (!targetContent.isEqualContent(sourceContent)) {
					prevTransInfo.put(sourceContent, targetContent);
				}
			} else if (sourceChild.getInfo().isElementNode() && targetChild.getInfo().isElementNode()
					&& MiscUtil.isEqual(sourceChild.getInfo().elementNodeInfo.elementName,
							targetChild.getInfo().elementNodeInfo.elementName)) {
				collectPrevTransInfo(sourceChild, targetChild, prevTransInfo,
						paragraphStyleMapOpt, characterStyleMapOpt);
			} else {
				// Mapping can be wrong if structure scrambled
				return;
			}
		}
	}
}
