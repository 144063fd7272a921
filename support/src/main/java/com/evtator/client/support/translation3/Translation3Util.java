/*
 * Static helpers for the segment-based translation editor, grouped in three areas. Some read user
 * preferences: translation-memory domains, auto-translated content config, special characters and
 * the match limit. Some walk segment trees by segment index. Others build target content and
 * commit a translation into a story. commitSegmentTranslation ties the tree helpers together: it
 * finds the source and target nodes for an index, builds a new target segment and swaps it into
 * the target tree and into the story's leaf list.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.richtexteditor.Paragraph;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentInfo;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation2.Translation2Util;
import com.evtator.client.support.translation3.segmenteditor.SpecialCharacterDef;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class Translation3Util {

    private static final Logger logger = MiscUtil.getLogger();

    public enum SourceOrTarget {
        SOURCE, TARGET
    }

    public static DomainAccess getTranslationDomainAccess(AssetRef targetAssetRef) {
        final ApplicationSession appSession = ApplicationSession.getSession();
        String domain = targetAssetRef.getAsset().getDomain();
        String domain2 = "root.";
        AXml prefXml = appSession.getUserPreferences().getXml().find("translation.translation-memory");
        if (prefXml != null) {
            String s = prefXml.get("@domain", "");
            if (s.length() > 0) {
                domain = s;
            }
            s = prefXml.get("@domain2", "");
            if (s.length() > 0) {
                domain2 = s;
            }
        }
        return new DomainAccess(domain, domain2);
    }

    /**
     * Falls back to an empty autotranslated-content element when the preference node is missing,
     * so a handler is always returned.
     */
    public static AutoTranslatedContentHandler createAutoTranslatedContentHandler() {
        ApplicationSession appSession = ApplicationSession.getSession();
        AXml autoTranslatedContentConfig = null;
        AXml prefXml = appSession.getUserPreferences().getXml().find("translation3");
        if (prefXml != null) {
            autoTranslatedContentConfig = prefXml.find("autotranslated-content");
        } else {
            logger.warning("No preferences node found");
        }
        if (autoTranslatedContentConfig == null) { // Ensure we get a content handler
            autoTranslatedContentConfig = new CXml("autotranslated-content");
        }

        ElementTreeNode node = AppletUtil.buildElementTreeNode(autoTranslatedContentConfig.toString());
        return new AutoTranslatedContentHandler(node);
    }

    /**
     * Each abbreviation is trimmed before it is added to the table.
     */
    public static AbbreviationsTable createAbbreviationsTable(String language, AssetRef targetAssetRef) {
        final ApplicationSession appSession = ApplicationSession.getSession();
        AbbreviationsTable at = new AbbreviationsTable();
        DomainAccess domainAccess = Translation3Util.getTranslationDomainAccess(targetAssetRef);
        List<String> abbreviations =
            Translation2Util.getAbbreviations(appSession.getCachedTables(), language, domainAccess);
        for (String text : abbreviations) {
            at.addAbbreviation(text.trim());
        }
        return at;
    }

    /**
     * Searches depth first in pre-order and returns the first segment node with that index. It
     * returns null when no node in the subtree has it.
     */
    public static Nd<SegmentNodeInfo> findSegmentNode(Nd<SegmentNodeInfo> nd, int segmentIndex) {
        if (nd.getInfo().isSegment()
            && nd.getInfo().segment.properties.get(TranslationProperties.PROP_SEGMENT_INDEX, -1) == segmentIndex) {
            return nd;
        }
        for (Nd<SegmentNodeInfo> child : nd.getChildren()) {
            Nd<SegmentNodeInfo> r = Translation3Util.findSegmentNode(child, segmentIndex);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Sets the state on every segment node in the tree, including any segments nested below
     * another segment.
     */
    public static void markSegments(Nd<SegmentNodeInfo> tree, SequenceMatcher.MatchState state) {
        if (tree.getInfo().isSegment()) {
            tree.getInfo().segment.properties.put(TranslationProperties.PROP_MATCH_STATE, state);
        }
        for (Nd<SegmentNodeInfo> child : tree.getChildren()) {
            markSegments(child, state);
        }
    }

    /**
     * The style is wrapped in a single Ref that the whole recursion shares. This is how it gets
     * applied once across the whole tree rather than once per node.
     */
    public static ElementContentNode createTargetContent(ElementContentNode translationContent,
        Style initialParagraphStyle) {
        return createTargetContent(translationContent, Ref.create(initialParagraphStyle));
    }

    /**
     * Rebuilds the tree with the same element names, a new attribute map for each element, and
     * children in their original order.
     */
    private static ElementContentNode createTargetContent(ElementContentNode translationContent,
        Ref<Style> state) {
        ElementContentNode result = new ElementContentNode(translationContent.getElementName(),
            new HashMap<>(translationContent.getAttributes()));
        for (ElementContentNode child : translationContent.getChildren()) {
            if (child.isElementNode()) {
                result.appendChild(createTargetContent(child, state));
            } else if (child.isTextContentNode()) {
                result.append(createTargetTextContent(child.getTextContent(), state));
            } else {
                throw new UnhandledException(child);
            }
        }
        return result;
    }

    /**
     * Only the first paragraph reached in document order gets the initial style, because the Ref
     * is cleared right after use. For example, with two rich text nodes of two paragraphs each,
     * only the first paragraph of the first node changes. Text content that is not rich text is
     * returned as the same instance and leaves the style pending for the next rich text.
     */
    private static TextContent createTargetTextContent(TextContent textContent, Ref<Style> state) {
        if (textContent instanceof RichTextContent) {
            RichTextContent t = (RichTextContent) textContent;
            Paragraph[] newParagraphs = new Paragraph[t.paragraphs.length];
            for (int i = 0; i < newParagraphs.length; i++) {
                Paragraph p = t.paragraphs[i];
                if (state.get() != null) {
                    p = new Paragraph(state.get(), p.characterStyleRuns);
                    state.set(null);
                }
                newParagraphs[i] = p;
            }
            return new RichTextContent(t.defaultParagraphStyleOpt, newParagraphs);
        } else {
            return textContent;
        }
    }

    /**
     * Trims the end of the translation, fills placeholders when a handler exists, and then appends
     * the source segment's trailing white space, if it has any.
     */
    public static Segment createTargetSegment(Segment sourceSegment, ElementContentNode translationContent,
        TranslationEnvironment env) {
        AutoTranslatedContentInfo autoTranslatedContentInfo = sourceSegment.autoTranslatedContentInfo;
        ElementContentNode rawContent = translationContent;
        rawContent = TranslationUtil.trimEnd(rawContent);
        if (env.autoTranslatedContentHandler != null) {
            rawContent =
                env.autoTranslatedContentHandler.fillPlaceholders(rawContent, autoTranslatedContentInfo.autoTranlatedItemInfos,
                                                                  env.sourceLanguage.locale, env.targetLanguage.locale);
        }

        // Append the source segment's trailing white space before creating the target segment
        TextContent trailingWS = sourceSegment.trailingWhiteSpaceOpt;
        if (trailingWS != null) {
            rawContent.append(trailingWS);
        }
        Segment targetSegment = new Segment(env.targetLanguage, rawContent, env);
        return targetSegment;
    }

    public static String getElementContentAsPlainText(ElementContentNode elementContent) {
        return TranslationUtil.getElementContentAsPlainText(elementContent);
    }

    /**
     * The index must exist in both segment trees, because findSegmentNode returns null otherwise
     * and the next dereference throws. story.targetLeafNodes is updated at the same position, so
     * it must be addressed by segment index too.
     */
    public static void commitSegmentTranslation(TranslationStory story, int selectedIndex, ElementContentNode targetContent,
        TranslationEnvironment env) {
        Nd<SegmentNodeInfo> sourceSegmentTree = story.sourceSegmentTree;
        Nd<SegmentNodeInfo> targetSegmentTree = story.targetSegmentTree;

        // Set status as manually translated in source segment
        Nd<SegmentNodeInfo> sourceSegmentNode =
            Translation3Util.findSegmentNode(sourceSegmentTree, selectedIndex);
        Segment sourceSegment = sourceSegmentNode.getInfo().segment;
        Segment newSegment = Translation3Util.createTargetSegment(sourceSegment, targetContent, env);

        // Uses the new segment's placeholder content, so it compares like with like against the
        // stored perfect matches.
        boolean isNewTranslation =
                Translation3Util.isNewTranslation(sourceSegment, newSegment.autoTranslatedContentInfo.contentWithPlaceholders);
        Nd<SegmentNodeInfo> targetSegmentNode =
            Translation3Util.findSegmentNode(targetSegmentTree, selectedIndex);
        Segment targetSegment = targetSegmentNode.getInfo().segment;
        sourceSegment.properties.put(TranslationProperties.PROP_TRANSLATED, true);
        sourceSegment.properties.put(TranslationProperties.PROP_TARGET_CONTENT,
                                     Collections.singletonList(newSegment.autoTranslatedContentInfo.contentWithPlaceholders));
        // The translation is sent to the translation memory only when it differs from every
        // perfect match.
        sourceSegment.properties.put(TranslationProperties.PROP_STORE_IN_TM, isNewTranslation);

        // Copy properties from existing target segment
        newSegment.properties.copyPropertiesFrom(targetSegment.properties);
        // These puts come after copyPropertiesFrom so that they override any old values copied
        // from the previous target segment.
        newSegment.properties.put(TranslationProperties.PROP_TRANSLATED, true);
        newSegment.properties.put(TranslationProperties.PROP_TARGET_STATE, SourceTargetMatcher.TargetState.MATCH);
        newSegment.properties.put(TranslationProperties.PROP_STORE_IN_TM, isNewTranslation);

        // Replace old by new target segment node
        Nd<SegmentNodeInfo> newSegmentNode = Nd.create(new SegmentNodeInfo(newSegment));
        // The node is replaced both in the tree and in the leaf list so that the two stay in step.
        targetSegmentNode.replace(newSegmentNode);
        story.targetLeafNodes.set(selectedIndex, newSegmentNode);
    }

    /**
     * Returns true when there are no perfect matches or when none of them has equal content.
     */
    private static boolean isNewTranslation(Segment sourceSegment, ElementContentNode targetContent) {
        List<ElementContentNode> perfectMatches = sourceSegment.properties.get(TranslationProperties.PROP_PERFECT_MATCHES);
        if (perfectMatches == null) {
            return true;
        }
        for (ElementContentNode n : perfectMatches) {
            if (isEqualContent(n, targetContent)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both arguments must be element nodes, or IllegalArgumentException is thrown. The two roots'
     * own names and attributes are not compared, only their children, pairwise and in order.
     */
    private static boolean isEqualContent(ElementContentNode n1, ElementContentNode n2) {
        if (!n1.isElementNode() || !n2.isElementNode()) {
            throw new IllegalArgumentException("Two element nodes required");
        }
        if (n1.getChildren().size() != n2.getChildren().size()) {
            return false;
        }
        for (int i = 0; i < n1.getChildren().size(); i++) {
            if (!n1.getChildren().get(i).isEqualContent(n2.getChildren().get(i))) {
                return false;
            }
        }
        return true;
    }

    public static List<SpecialCharacterDef> getSpecialCharacterDefsFromPrefs() {
        ApplicationSession appSession = ApplicationSession.getSession();
        List<SpecialCharacterDef> result = MiscUtil.newArrayList();
        // Definitions missing the character or name attribute are logged and skipped. A missing
        // display character falls back to a default.
        for (AXml def : appSession.getUserPreferences().getXml().findAll("translation3.special-characters.character-def")) {
            String characterStr = def.get("@character");
            String displayCharacterStr = def.get("@display-character", "\u2027");
            String name = def.get("@name");
            if (characterStr == null) {
                logger.severe("Ignore illegal character definition (missing attribute 'character')");
                continue;
            }
            if (name == null) {
                logger.severe("Ignore illegal character definition (missing attribute 'name')");
                continue;
            }
            // A length other than 1 is only logged as a warning, and the first character is still
            // used, so "ab" becomes 'a'.
            if (characterStr.length() != 1) {
                logger.warning("Illegal character definition: attribute 'character' must contain a single character");
            }
            if (displayCharacterStr.length() != 1) {
                logger
                    .warning("Illegal display character definition: attribute 'display-character' must contain a single character");
            }
            char c = characterStr.charAt(0);
            char displayChar = displayCharacterStr.charAt(0);
            result.add(new SpecialCharacterDef(c, displayChar, name));
        }
        return result;
    }

    public static float getTMMatchLimitFromPrefs() {
        ApplicationSession appSession = ApplicationSession.getSession();
        // Reads a whole-number percent, defaulting to "100", and turns it into a factor: "85"
        // gives 0.85. A value that does not parse as an int, such as "85.5", is logged and gives
        // 1.0.
        String matchLimitStr = appSession.getUserPreferencesXml().get("translation3@tm-match-limit", "100");
        float matchFactor = 1f;
        try {
            int matchPercent = Integer.parseInt(matchLimitStr);
            matchFactor = matchPercent / 100f;
        } catch (Exception e) {
            logger.warning("Illegal match limit of: " + matchLimitStr);
        }
        return matchFactor;
    }
}
