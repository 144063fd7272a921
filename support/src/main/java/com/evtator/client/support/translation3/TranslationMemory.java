/*
 * Builds "trans" XML requests from segments, sends them to the server through
 * TranslationServerCommands, and reads the responses back into segment properties or TMEntry
 * lists. Each request holds one trans-unit per segment whose idx is the segment's
 * PROP_SEGMENT_INDEX, and responses are paired with segments by that same idx, so the index must
 * be set before any lookup. loadTMMatches works on a whole tree, load on one segment, updateTM
 * sends translated segments marked for storage, and containsMatchForSentence checks one plain
 * sentence. Tree walks recurse through element nodes and throw UnhandledException on nodes that
 * are neither segments nor element nodes.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil.XMLStartTag;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorFormatter;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
* <p>Methods for performing translation memory lookups.</p>
*/
public class TranslationMemory {
	private final TranslationEnvironment env;

	/** Access to translation commands on the server side. */
	private final TranslationServerCommands serverCommands;

	/**
	 * Read once from the preferences at construction; a value below 1.0 makes loadTMMatches ask
	 * for non-perfect matches as well.
	 */
	private final float tmMatchLimit;

	public TranslationMemory(TranslationEnvironment env) {
		this.env = env;
		this.serverCommands = new TranslationServerCommands(env);
		this.tmMatchLimit = Translation3Util.getTMMatchLimitFromPrefs();
	}

	/**
	 * Send command to load TM matches for the given segment tree from the server and add as properties to the
	 * segments.
	 */
	public void loadTMMatches(Nd<SegmentNodeInfo> segmentTree, Map<String, Style> sourceCharacterStyleMap)
			throws Exception {

		AXml transXml = new CXml("trans");
		// For example a limit of 0.8 sends "false", while 1.0 or more sends "true".
		transXml.setAttr("onlyPerfectMatches", (tmMatchLimit < 1.0f) ? "false" : "true");
		transXml.setAttr("limit", 100);

		// The order matters: the request is filled with one trans-unit per segment, sent, and
		// replaced by the server's response before matches are read from it.
		createLoadTMParam(segmentTree, transXml);
		transXml = loadTranslationMemory(transXml);
		getMatchesFromTM(segmentTree, transXml, sourceCharacterStyleMap);
	}

	/**
	 * Load TM matches for specific segment.
	 */
	public List<TMEntry> load(Segment segment, Map<String, Style> sourceCharacterStyleMapOpt)
			throws Exception {

		// Returns without contacting the server.
		if (!env.useTranslationMemory) {
			return Collections.emptyList();
		}

		AXml transXml = new CXml("trans");
		// Unlike loadTMMatches, this always asks for non-perfect matches, whatever the preference
		// says.
		transXml.setAttr("onlyPerfectMatches", "false");
		transXml.setAttr("limit", 100);

		createLoadTMParam(segment, transXml);
		transXml = loadTranslationMemory(transXml);
		return getTM(segment, transXml, sourceCharacterStyleMapOpt);
	}

	/**
	 * Update TM for each segment in the tree.
	 */
	public void updateTM(Nd<SegmentNodeInfo> sourceSegmentTree) throws Exception {
		boolean ignoreStyles = true;
		// Passes a null style map, so this overload uses no source character styles.
		updateTM(sourceSegmentTree, ignoreStyles, null);
	}

	public void updateTM(Nd<SegmentNodeInfo> sourceSegmentTree, boolean ignoreStyles, Map<String, Style> sourceCharacterStyleMapOpt)
			throws Exception {

		if (!env.useTranslationMemory) {
			return;
		}

		AXml transXml = new CXml("trans");
		// All qualifying segments of the tree are collected into one request sent in a single
		// call.
		createUpdateTMParam(sourceSegmentTree, ignoreStyles, sourceCharacterStyleMapOpt, transXml);
		serverCommands.updateTranslationMemory(transXml);
	}


	/**
	 * Create trans XML document to call the load TM command.
	 */
	private void createLoadTMParam(Nd<SegmentNodeInfo> segmentTreeNd, AXml transNode) {
		if (segmentTreeNd.getInfo().isSegment()) {
			Segment segment = segmentTreeNd.getInfo().segment;
			createLoadTMParam(segment, transNode);
		} else if (segmentTreeNd.getInfo().isElementNode()) {
			for (Nd<SegmentNodeInfo> child : segmentTreeNd.getChildren()) {
				createLoadTMParam(child, transNode);
			}
		} else {
			// Any node that is neither a segment nor an element node stops the walk.
			throw new UnhandledException(segmentTreeNd.getInfo());
		}
	}

	private void createLoadTMParam(Segment segment, AXml transNode) {
		// The default of -1 stands for a missing index and is rejected, since the response could
		// not be matched back to the segment.
		int idx = segment.properties.get(TranslationProperties.PROP_SEGMENT_INDEX, -1);
		if (idx < 0) throw new IllegalStateException("No index attached to segment");
		AXml transUnitNode = transNode.appendNewChild("trans-unit");
		transUnitNode.setAttr("idx", String.valueOf(idx));

		// Auto-translated content with placeholders is preferred over trimmed content; the reading
		// side makes the same choice for its initial character style.
		ElementContentNode content = (segment.autoTranslatedContentInfo != null)
				? segment.autoTranslatedContentInfo.contentWithPlaceholders : segment.trimmedContent;
		ElementTreeNode sourceNode = ElementTreeNode.createBranchNode("source");
		TranslationUtil.exportContent(content, sourceNode);
		transUnitNode.appendChild(CXmlContentConversion.createCXml(sourceNode));
	}

	private AXml loadTranslationMemory(AXml transXml) throws Exception {
		return serverCommands.performCommand(
				TranslationServerCommands.Command.LOAD_TM,
				transXml);
	}

	/**
	 * Parse trans-unit results and write translation candidates in segment properties.
	 */
	private void getMatchesFromTM(Nd<SegmentNodeInfo> segmentTree, AXml transXml,
			Map<String, Style> sourceCharacterStyleMap) {

		if (segmentTree.getInfo().isSegment()) {
			Segment segment = segmentTree.getInfo().segment;
			// Uses the auto-translated content with placeholders when present, else the trimmed content.
			Style initialCharacterStyle = TranslationUtil.getInitialCharacterStyle(
					(segment.autoTranslatedContentInfo != null)
							? segment.autoTranslatedContentInfo.contentWithPlaceholders : segment.trimmedContent);
			int idx = segment.properties.get(TranslationProperties.PROP_SEGMENT_INDEX, -1);
			// A segment whose idx has no trans-unit in the response is left unchanged.
			AXml transUnitXml = transXml.find("trans-unit@idx", String.valueOf(idx));
			if (transUnitXml != null) {
				List<ElementContentNode> targetContentList = null;
				// The list is created lazily, so with no target elements both content properties
				// below are set to null. Each target overwrites the TM segment id, so the last one
				// wins: targets with ids 5 then 9 leave 9.
				for (AXml targetXml : transUnitXml.findAll("target")) {
					ElementTreeNode targetNode = AppletUtil.buildElementTreeNode(targetXml.toString());
					ElementContentNode targetContent = TranslationUtil.importContentOpt(
							targetNode,
							sourceCharacterStyleMap,
							false,
							false,
							segment.logicalCharacterStyles,
							initialCharacterStyle,
							segment.xmlStartTags,
							null);

					if (targetContentList == null) targetContentList = MiscUtil.newArrayList();
					targetContentList.add(targetContent);
					segment.properties.put(TranslationProperties.PROP_TRANSLATION_MEMORY_SEGMENT_ID, targetXml.getInteger("@id"));
				}
				// The same list object is stored under both keys.
				segment.properties.put(TranslationProperties.PROP_TARGET_CONTENT, targetContentList);
				segment.properties.put(TranslationProperties.PROP_PERFECT_MATCHES, targetContentList);

				// getTM parses the same trans-unit again, this time including the alt candidates.
				segment.properties.put(TranslationProperties.PROP_MATCHES,
						getTM(segment, transXml, sourceCharacterStyleMap));
			}
		} else if (segmentTree.getInfo().isElementNode()) {
			for (Nd<SegmentNodeInfo> child: segmentTree.getChildren()) {
				getMatchesFromTM(child, transXml, sourceCharacterStyleMap);
			}
		} else {
			throw new UnhandledException(segmentTree.getInfo());
		}
	}


	/**
	 * A single TM entry with source and one translation candidate.
	 */
	public static class TMEntry {
		public final ElementContentNode sourceContent;
		public final ElementContentNode targetContent;
		public final String sourceText;
		public final String targetText;
		/**
		 * 1.0 for direct targets; for alt candidates it comes from the relevance attribute, or 0.0
		 * when it is missing.
		 */
		public final float relevance;
		public final List<Style> characterStyles;
		public final List<XMLStartTag> xmlStartTags;
		/**
		 * Read from an alt's prefix attribute; always false for direct targets.
		 */
		public final boolean prefix;

		public TMEntry(ElementContentNode sourceContent, ElementContentNode targetContent, float relevance,
				SegmentEditorFormatter formatter, List<Style> characterStyles, List<XMLStartTag> xmlStartTags, boolean prefix) {
			this.sourceContent = sourceContent;
			this.targetContent = targetContent;
			this.relevance = relevance;
			this.characterStyles = characterStyles;
			this.xmlStartTags = xmlStartTags;
			this.prefix = prefix;
			// Both texts are formatted once here, with the same styles and start tags for source
			// and target.
			this.sourceText = formatter.format(sourceContent, characterStyles, xmlStartTags);
			this.targetText = formatter.format(targetContent, characterStyles, xmlStartTags);
		}
	}

	/**
	 * Returns one entry per usable target of the segment's trans-unit, each paired with the unit's
	 * source at relevance 1.0, followed by one entry per alt with its own source, target and
	 * relevance. Throws RuntimeException when the response has no trans-unit for the segment's
	 * idx.
	 */
	private List<TMEntry> getTM(Segment segment, AXml transXml, Map<String, Style> sourceCharacterStyleMapOpt) {

		SegmentEditorFormatter formatter = SegmentEditorFormatter.createDefaultInstance();
		Style initialCharacterStyle = TranslationUtil.getInitialCharacterStyle(
				(segment.autoTranslatedContentInfo != null)
						? segment.autoTranslatedContentInfo.contentWithPlaceholders : segment.trimmedContent);
		int idx = segment.properties.get(TranslationProperties.PROP_SEGMENT_INDEX, -1);
		AXml transUnitXml = transXml.find("trans-unit@idx", String.valueOf(idx));
		if (transUnitXml != null) {
			List<TMEntry> result = MiscUtil.newArrayList();

			AXml sourceXml = transUnitXml.findEx("source");
			ElementTreeNode sourceNode = AppletUtil.buildElementTreeNode(sourceXml.toString());
			ElementContentNode sourceContent = TranslationUtil.importContentOpt(
					sourceNode,
					sourceCharacterStyleMapOpt,
					false,
					false,
					segment.logicalCharacterStyles,
					initialCharacterStyle,
					segment.xmlStartTags,
					null);

			// Every direct target shares the single source imported above.
			for (AXml targetXml : transUnitXml.findAll("target")) {
				ElementTreeNode targetNode = AppletUtil.buildElementTreeNode(targetXml.toString());
				ElementContentNode targetContent = TranslationUtil.importContentOpt(
						targetNode,
						sourceCharacterStyleMapOpt,
						false,
						false,
						segment.logicalCharacterStyles,
						initialCharacterStyle,
						segment.xmlStartTags,
						null);

				// A pair where either import produced null is left out of the result.
				if (sourceContent != null && targetContent != null) {
					TMEntry tmEntry = new TMEntry(sourceContent, targetContent, 1.0f, formatter,
							segment.logicalCharacterStyles, segment.xmlStartTags, false);

					result.add(tmEntry);
				}
			}

			for (AXml altXml : transUnitXml.findAll("alt")) {
				float relevance = altXml.getFloat("@relevance", 0.0f);

				sourceXml = altXml.findEx("source");
				sourceNode = AppletUtil.buildElementTreeNode(sourceXml.toString());
				// Alt content is imported without a character style map, unlike the direct
				// targets, which use sourceCharacterStyleMapOpt.
				sourceContent = TranslationUtil.importContentOpt(
						sourceNode,
						null,
						false,
						false,
						segment.logicalCharacterStyles,
						initialCharacterStyle,
						segment.xmlStartTags,
						null);

				AXml targetXml = altXml.findEx("target");
				ElementTreeNode targetNode = AppletUtil.buildElementTreeNode(targetXml.toString());
				ElementContentNode targetContent = TranslationUtil.importContentOpt(
						targetNode,
						null,
						false,
						false,
						segment.logicalCharacterStyles,
						initialCharacterStyle,
						segment.xmlStartTags,
						null);

				if (sourceContent != null && targetContent != null) {
					boolean prefix = altXml.getBoolean("@prefix", false);

					TMEntry tmEntry = new TMEntry(sourceContent, targetContent, relevance, formatter,
							segment.logicalCharacterStyles, segment.xmlStartTags, prefix);
					result.add(tmEntry);
				}
			}

			return result;
		} else {
			throw new RuntimeException("trans-unit node not found for segment " +
					"with idx=" + idx + " in result from TM");
		}
	}


	/**
	 * Create trans XML document to call the update TM command.
	 */
	private static void createUpdateTMParam(Nd<SegmentNodeInfo> sourceSegmentNd,
			boolean ignoreStyles, Map<String, Style> sourceCharacterStyleMapOpt, AXml transXml) {

		// Adds one trans-unit for each segment that is translated, marked for storage and has
		// exactly one target content; element nodes are walked recursively.
		if (sourceSegmentNd.getInfo().isSegment()) {
			Segment segment = sourceSegmentNd.getInfo().segment;
			boolean translated = segment.properties.getBoolean(TranslationProperties.PROP_TRANSLATED);
			boolean storeInTM = segment.properties.getBoolean(TranslationProperties.PROP_STORE_IN_TM);
			// -1 stands for a segment that has no TM segment id.
			int segmentId = segment.properties.getInt(TranslationProperties.PROP_TRANSLATION_MEMORY_SEGMENT_ID, -1);

			ElementContentNode targetContent = null;
			List<ElementContentNode> targetContentList = segment.properties.get(
					TranslationProperties.PROP_TARGET_CONTENT);
			// Zero or several candidates leave targetContent null, so such a segment is skipped.
			if (targetContentList != null && targetContentList.size() == 1) {
				targetContent = targetContentList.get(0);
			}
			if (translated && storeInTM && targetContent != null) {
				AXml transUnitXml = new CXml("trans-unit");
				transXml.appendChild(transUnitXml);

				// Requires autoTranslatedContentInfo to be set on every segment that reaches this
				// point; without it this line throws NullPointerException.
				ElementContentNode sourceContent = segment.autoTranslatedContentInfo.contentWithPlaceholders;

				List<Style> sourceLogicalStyles = TranslationUtil.getLogicalStyles(sourceContent);
				Style initialCharacterStyle = TranslationUtil.getInitialCharacterStyle(sourceContent);
				// The initial style is reduced to its logical style when one is present.
				if (initialCharacterStyle != null) initialCharacterStyle = initialCharacterStyle.getLogicalStyle();
				List<XMLStartTag> sourceXmlStartTags = TranslationUtil.getXMLStartTags(sourceContent);

				ElementTreeNode sourceNode = ElementTreeNode.createBranchNode("source");
				ElementTreeNode targetNode = ElementTreeNode.createBranchNode("target");

				boolean overwriteExistingTranslations = false;
				if (overwriteExistingTranslations && segmentId >= 0) {
					sourceNode.setAttr("id", String.valueOf(segmentId));
					targetNode.setAttr("id", String.valueOf(segmentId));
				}

				TranslationUtil.exportContent(
						sourceContent, sourceNode,
						sourceLogicalStyles, initialCharacterStyle, sourceXmlStartTags);
				transUnitXml.appendChild(CXmlContentConversion.createCXml(sourceNode));

				// The target is exported with the source's logical styles, initial style and start
				// tags, so both sides refer to the same styles and tags.
				TranslationUtil.exportContent(
						targetContent, targetNode,
						sourceLogicalStyles, initialCharacterStyle, sourceXmlStartTags);
				transUnitXml.appendChild(CXmlContentConversion.createCXml(targetNode));
			}
		} else if (sourceSegmentNd.getInfo().isElementNode()) {
			for (Nd<SegmentNodeInfo> child: sourceSegmentNd.getChildren()) {
				createUpdateTMParam(child, ignoreStyles, sourceCharacterStyleMapOpt, transXml);
			}
		} else {
			throw new UnhandledException(sourceSegmentNd.getInfo());
		}
	}

	/**
	 * Performs translation memory lookup for 'testSentence' with given languages and parameters and
	 * returns true if a translation was found.
	 */
	public boolean containsMatchForSentence(
			String testSentence,
			String sourceLang,
			String targetLang,
			String domain,
			String domain2 ) {
		// Read from the preferences on each call rather than from the field.
		float tmMatchLimit = Translation3Util.getTMMatchLimitFromPrefs();

		AXml transXml = new CXml("trans");
		transXml.setAttr("onlyPerfectMatches", (tmMatchLimit < 1.0f) ? "false" : "true");
		transXml.setAttr("limit", 100);
		transXml.setAttr("source-language", sourceLang);
		transXml.setAttr("target-language", targetLang);
		transXml.setAttr("domain", domain);
		transXml.setAttr("domain2", domain2);

		AXml transUnitNode = new CXml("trans-unit");
		// A single unit with fixed idx 0 is enough, since only the presence of a target is
		// checked.
		transUnitNode.setAttr("idx", "0");
		AXml sourceNode = new CXml("source");
		// The sentence goes in trimmed, as plain text, without style conversion.
		sourceNode.setTextValue(testSentence.trim());
		transUnitNode.appendChild(sourceNode);
		transXml.appendChild(transUnitNode);

		try {
			transXml = loadTranslationMemory(transXml);
		} catch (Exception e) {
			return false;
		}

		// True when the response has a target under a trans-unit.
		boolean hasTarget = transXml.get("trans-unit.target") != null;
		return hasTarget;
	}
}
