/*
 * Turns a parsed XML tree of styled stories into editor content plus the style, tag, variable,
 * user and condition definitions each story needs. A load call finds each SnippetRoot or Document
 * element and walks it in document order, collecting definitions into lists. When it reaches the
 * first Story element, it freezes those lists into arrays and walks the story. During the walk an
 * ImportState carries the current paragraph and character style, and text and elements are pushed
 * into the story's ElementContentNode. Each finished story is kept as a StoryInfo, and the create
 * methods later build editor definitions, models or document infos from that list. The language
 * filter must therefore be set before loading, while the change-tracking switch only matters
 * before the create methods run.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.ColorDefMap;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingSupport;
import com.evtator.client.support.applet.structureeditor.ElementContentHandler;
import com.evtator.client.support.applet.structureeditor.impl.EStyleConstants;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.xml.sax.InputSource;

/**
 * Instances keep every loaded story in storyList, so a second load call appends further stories
 * instead of replacing the earlier ones.
 */
public class ICMLReader {

    private static Logger logger = Logger.getLogger(ICMLReader.class.getName());

    /**
     * Preference flag read from prefsOpt. When it is true, createSpecialCharacterDefs offers
     * column, frame and page breaks as atomic elements; otherwise it offers them as break
     * character styles.
     */
    public static final String PREF_IS_INCX = "is-incx";

    /**
     * Optional preferences node. createRichTextEditorDef and createSpecialCharacterDefs check it
     * for null before reading the user name, user color or the flag above.
     */
    private final ElementTreeNode prefsOpt;

    /**
     * Read only when editor definitions are built, so it can still be changed after loading and
     * before createRichTextEditorModels or createRichTextDocumentInfos.
     */
    private boolean changeTrackingDisabled;

    /**
     * When non-null, loadCharacterStyleRange drops each range whose resolved language differs from
     * this value, or that has no language on either its character or paragraph style. It must be
     * set before a load call to take effect.
     */
    private String filterLanguage;

    /**
     * One entry per loaded Story, in load order. The arrays returned by the create methods and by
     * getStoryInfos use the same indexes.
     */
    private List<StoryInfo> storyList = MiscUtil.newArrayList();

    public ICMLReader(ElementTreeNode prefsOpt) {
        this.prefsOpt = prefsOpt;
    }

    public void setChangeTrackingDisabled(boolean disabled) {
        changeTrackingDisabled = disabled;
    }

    public void setFilterLanguage(String language) {
        this.filterLanguage = language;
    }

    /**
     * Expects the parsed root to hold normstory children. The parsed tree is returned so the
     * caller can keep it alongside the loaded stories.
     */
    public ElementTreeNode loadStories(InputSource inputSource) throws Exception {
        ElementTreeNode node = ElementTreeNode.read(inputSource);
        loadStories(node);
        return node;
    }

    /**
     * The whole parsed tree is treated as one story whose id is "0".
     */
    public ElementTreeNode loadDocument(InputSource inputSource) throws Exception {
        ElementTreeNode node = ElementTreeNode.read(inputSource, true, false);
        loadDocument(node);
        return node;
    }

    public void loadDocument(ElementTreeNode node) {
        loadStory(node, "0");
    }

    public void loadStories(ElementTreeNode node) {
        // Only normstory children are loaded, each under its required idx attribute; a child
        // without idx makes getAttributeEx throw and stops the loop.
        for (ElementTreeNode child:node.children) {
            if ("normstory".equals(child.elementName)) {
                String storyId = getAttributeEx(child, "idx");
                loadStory(child, storyId);
            }
        }
    }

    private void loadStory(ElementTreeNode node, String storyId) {
        // Every SnippetRoot or Document child is handled on its own, so each gets its own fresh
        // definition lists and can add its own story.
        for (ElementTreeNode child:node.children) {
            if ("SnippetRoot".equals(child.elementName) || "Document".equals(child.elementName)) {
                loadSnippetRoot(child, storyId);
            }
        }
    }

    private void loadSnippetRoot(ElementTreeNode node, String storyId) {
        // New lists per root keep styles, tags, users and conditions of one root from leaking into
        // another root's story.
        List<RichTextEditorDef.TagDef> tagDefList = new ArrayList<RichTextEditorDef.TagDef>();
        List<RichTextEditorDef.TextVariableDef> textVariableDefList = new ArrayList<RichTextEditorDef.TextVariableDef>();
        List<StyleInfo> characterStyleInfoList = new ArrayList<StyleInfo>();
        List<StyleInfo> paragraphStyleInfoList = new ArrayList<StyleInfo>();
        List<UserInfo> userInfoList = new ArrayList<UserInfo>();
        List<ConditionInfo> conditionInfos = new ArrayList<ConditionInfo>();
        // The story built inside keeps references to userInfoList and conditionInfos rather than
        // arrays, so users added later by getDocumentUser show up in the StoryInfo too.
        loadSnippetRoot2(node, storyId, tagDefList, textVariableDefList, characterStyleInfoList,
                paragraphStyleInfoList, userInfoList, /*appliedLanguage*/null, conditionInfos);
    }

    /**
     * Style groups recurse with the same lists, so styles from nested groups land in one flat list
     * in document order. Because BasedOn lookups only see styles already in the list, a parent
     * style is found only if it appears earlier in the tree than its child.
     */
    private void loadSnippetRoot2(ElementTreeNode node, String storyId, List<RichTextEditorDef.TagDef> tagDefList,
            List<RichTextEditorDef.TextVariableDef> textVariableDefList, List<StyleInfo> characterStyleInfoList,
            List<StyleInfo> paragraphStyleInfoList, List<UserInfo> userInfoList, String appliedLanguage,
            List<ConditionInfo> conditionInfos) {
        // Local to each call, so only the first Story at this level is loaded; later Story
        // siblings are skipped, though text frames can still load them by id.
        boolean storyLoaded = false;
        for (ElementTreeNode child:node.children) {
            // Text nodes such as whitespace between definitions are skipped before any name test.
            if (!child.isElementNode()) {
                continue;
            }
            else if ("CharacterStyle".equals(child.elementName)) {
                loadCharacterStyle(child, characterStyleInfoList);
            }
            else if ("ParagraphStyle".equals(child.elementName)) {
                loadParagraphStyle(child, characterStyleInfoList, paragraphStyleInfoList);
            }
            else if ("RootParagraphStyleGroup".equals(child.elementName)) {
                // Group elements only nest definitions, so the same lists are passed down and
                // filled in place.
                loadSnippetRoot2(child, storyId, tagDefList, textVariableDefList,
                        characterStyleInfoList, paragraphStyleInfoList, userInfoList, appliedLanguage, conditionInfos);
            }
            else if ("ParagraphStyleGroup".equals(child.elementName)) {
                loadSnippetRoot2(child, storyId, tagDefList, textVariableDefList,
                        characterStyleInfoList, paragraphStyleInfoList, userInfoList, appliedLanguage, conditionInfos);
            }
            else if ("RootCharacterStyleGroup".equals(child.elementName)) {
                loadSnippetRoot2(child, storyId, tagDefList, textVariableDefList,
                        characterStyleInfoList, paragraphStyleInfoList, userInfoList, appliedLanguage, conditionInfos);
            }
            else if ("CharacterStyleGroup".equals(child.elementName)) {
                loadSnippetRoot2(child, storyId, tagDefList, textVariableDefList,
                        characterStyleInfoList, paragraphStyleInfoList, userInfoList, appliedLanguage, conditionInfos);
            }
            else if ("XMLTag".equals(child.elementName)) {
                loadXMLTag(child, tagDefList);
            }
            else if ("TextVariable".equals(child.elementName)) {
                loadTextVariable(child, textVariableDefList);
            }
            else if ("DocumentUser".equals(child.elementName)) {
                loadDocumentUser(child, userInfoList);
            }
            else if ("Condition".equals(child.elementName)) {
                loadCondition(child, conditionInfos);
            }
            else if (!storyLoaded && "Story".equals(child.elementName)) {
                // First encountered story: build styles, tag defs and text variable defs before
                // we load the story itself.
                if (characterStyleInfoList.size() == 0) {
                    // Create a default character style, if missing
                    characterStyleInfoList.add(new StyleInfo("$ID/[No character style]", "CharacterStyle/$ID/[No character style]",
                            ElementTreeNode.createBranchNode("CharacterStyle")));
                }
                // Each array needs at least one entry, because StoryInfo uses index zero as the
                // default style and findStyleEx falls back to it.
                if (paragraphStyleInfoList.size() == 0) {
                    // Create a default paragraph style, if missing
                    paragraphStyleInfoList.add(new StyleInfo("$ID/[No paragraph style]", "ParagraphStyle/$ID/[No paragraph style]",
                            ElementTreeNode.createBranchNode("ParagraphStyle")));
                }
                // The arrays are snapshots taken at this point. Styles, tags or variables listed
                // after the Story element still go into the lists, but they are not part of this
                // story's definitions.
                Style[] characterStyles = createStyles(characterStyleInfoList);
                Style[] paragraphStyles = createStyles(paragraphStyleInfoList);
                RichTextEditorDef.TagDef[] tagDefs = tagDefList.toArray(new RichTextEditorDef.TagDef[tagDefList.size()]);
                RichTextEditorDef.TextVariableDef[] textVariableDefs = textVariableDefList.toArray(
                        new RichTextEditorDef.TextVariableDef[textVariableDefList.size()]);
                ElementContentNode elementContent = new ElementContentNode();
                // TrackChanges is a boolean attribute of the Story element and is later passed to
                // the editor model for this story.
                boolean trackChanges = ElementTreeUtil.getBoolean(child, "TrackChanges");
                StoryInfo storyInfo = new StoryInfo(storyId, trackChanges, characterStyles, paragraphStyles, tagDefs, textVariableDefs,
                        elementContent, userInfoList, conditionInfos);
                // The content tree is filled completely before the StoryInfo is registered, so
                // storyList never holds a half-loaded story.
                loadStoryIntern(child, storyInfo);
                storyList.add(storyInfo);
                storyLoaded = true;
            }
        }
    }

    /**
     * Builds a StyleInfo from a CharacterStyle element. The subtree is kept as the config node,
     * explicit attributes are mapped to Swing attributes, and a BasedOn reference becomes the
     * resolve parent, so attributes the style leaves unset are looked up in the parent. A BasedOn
     * of type string is matched by name, any other by Self key. Name and Self are required; a
     * missing one throws and aborts the load.
     */
    private void loadCharacterStyle(ElementTreeNode node, List<StyleInfo> characterStyleInfoList) {
        ElementTreeNode configNode = node.copySubtree();
        String name = getAttributeEx(node, "Name");
        String key = getAttributeEx(node, "Self");
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        configureCharacterAttributes(node, attributes);
        // Check if this style is based on another style
        ElementTreeNode propertiesNode = node.findChild("Properties");
        if (propertiesNode != null) {
            ElementTreeNode basedOnNode = propertiesNode.findChild("BasedOn");
            if (basedOnNode != null) {
                StyleInfo parentStyle;
                if ("string".equals(basedOnNode.getAttr("type"))) {
                    parentStyle = findStyle(null, basedOnNode.getTextContent(), characterStyleInfoList);
                }
                else {
                    parentStyle = findStyle(basedOnNode.getTextContent(), null, characterStyleInfoList);
                }
                if (parentStyle != null) {
                    // The parent's own attribute set is used, not a copy, so lookups of unset
                    // attributes go through the parent's current values.
                    attributes.setResolveParent(parentStyle.attributeSet);
                }
                else {
                    // A missing parent only logs a warning; the style is still added, without
                    // inheritance.
                    logger.warning("Parent character style not found: " + basedOnNode.getTextContent() + " (child key: " + key + ")");
                }
            }
        }
        StyleInfo characterStyle = new StyleInfo(name, key, configNode);
        characterStyleInfoList.add(characterStyle);
        // attributeSet is final and created empty in StyleInfo, so the collected attributes are
        // copied into it here.
        characterStyle.attributeSet.addAttributes(attributes);
        // The resolve parent is set again on the stored set so the BasedOn link found above is
        // kept on the set that createStyles hands to Style.create.
        if (attributes.getResolveParent() != null) {
            characterStyle.attributeSet.setResolveParent(attributes.getResolveParent());
        }
    }

    /**
     * Maps character formatting attributes of a style definition or a CharacterStyleRange onto
     * Swing attributes, and returns whether the node carries anything that needs its own style.
     * For example, a range with only AppliedCharacterStyle and AppliedLanguage returns false and
     * uses the named style unchanged. With PointSize="12" added, it sets FontSize to 12 and
     * returns true, which makes the caller build a modified style.
     */
    public static boolean configureCharacterAttributes(ElementTreeNode node, MutableAttributeSet attributes) {
        boolean change = false;
        // Only a present attribute is applied, so an absent Underline keeps whatever the style
        // inherits.
        if (node.getAttr("Underline") != null) {
            StyleConstants.setUnderline(attributes, ElementTreeUtil.getBoolean(node, "Underline"));
            change = true;
        }
        // Both flags are cleared first, so the value fully replaces inherited weight and slant.
        // For example, "Bold Italic" lowercases to "bold italic" and sets both flags, "Oblique"
        // sets only italic, and "Regular" clears both.
        String fontStyle = node.getAttr("FontStyle", null);
        if (fontStyle != null) {
            // Reset to Plain
            StyleConstants.setItalic(attributes, false);
            StyleConstants.setBold(attributes, false);
            fontStyle = fontStyle.toLowerCase();
            if (fontStyle.contains("bold")) {
                StyleConstants.setBold(attributes, true);
            }
            if (fontStyle.contains("italic") || fontStyle.contains("oblique")) {
                StyleConstants.setItalic(attributes, true);
            }
            change = true;
        }
        // The size is parsed as a float and rounded to an integer, so "10.5" becomes 11. A value
        // that does not parse still counts as a change.
        change |= setStyleAttrInt(node, attributes, "PointSize", StyleConstants.FontSize);
        String position = node.getAttr("Position");
        // Superscript and subscript always exclude each other; setting one clears the other.
        if ("Superscript".equals(position)) {
            StyleConstants.setSuperscript(attributes, true);
            StyleConstants.setSubscript(attributes, false);
            change = true;
        }
        else if ("Subscript".equals(position)) {
            StyleConstants.setSubscript(attributes, true);
            StyleConstants.setSuperscript(attributes, false);
            change = true;
        }
        else if (position != null) {
            if (!"Normal".equals(position)) {
                logger.warning("Unsupported ICML Position value '" + position + "'");
            }
            // Reset sub/superscript
            StyleConstants.setSubscript(attributes, false);
            StyleConstants.setSuperscript(attributes, false);
            change = true;
        }

        // Strike-through
        if (node.getAttr("StrikeThru") != null) {
            StyleConstants.setStrikeThrough(attributes, ElementTreeUtil.getBoolean(node, "StrikeThru"));
            change = true;
        }

        // Properties (font family)
        ElementTreeNode propertiesNode = node.findChild("Properties");
        // A Properties child counts as a change even when it has no AppliedFont child.
        if (propertiesNode != null) {
            ElementTreeNode appliedFontNode = propertiesNode.findChild("AppliedFont");
            if (appliedFontNode != null) {
                String fontFamily = appliedFontNode.getTextContent();
                StyleConstants.setFontFamily(attributes, fontFamily);
            }
            change = true;
        }

        // Applied conditions are stored as an attribute not known by Swing
        String appliedConditions = node.getAttr("AppliedConditions");
        if (appliedConditions != null) {
            attributes.addAttribute("AppliedConditions", appliedConditions);
        }

        // On ranges every attribute other than the two named ones counts, including attributes no
        // branch above maps. A range then gets a modified style that keeps its node even if no
        // Swing attribute differs.
        if ("CharacterStyleRange".equals(node.elementName)) {
            for (String attr:node.getAttributes().keySet()) {
                if (!"AppliedCharacterStyle".equals(attr) && !"AppliedLanguage".equals(attr)) {
                    // We have a customization other than the applied character style or the applied language
                    change = true;
                    break;
                }
            }
        }
        return change;
    }

    /**
     * Same steps as loadCharacterStyle, applied to paragraph styles. Parents are looked up only
     * among the paragraph styles collected so far.
     */
    private void loadParagraphStyle(ElementTreeNode node, List<StyleInfo> characterStyleInfoList, List<StyleInfo> paragraphStyleInfoList) {
        ElementTreeNode configNode = node.copySubtree();
        String name = getAttributeEx(node, "Name");
        String key = getAttributeEx(node, "Self");
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        // Character attributes are applied first, so a paragraph style can also carry font, size
        // and position settings that its text inherits.
        configureCharacterAttributes(node, attributes);
        configureParagraphAttributes(node, attributes);
        // Check if this style is based on another style
        ElementTreeNode propertiesNode = node.findChild("Properties");
        if (propertiesNode != null) {
            ElementTreeNode basedOnNode = propertiesNode.findChild("BasedOn");
            if (basedOnNode != null) {
                StyleInfo parentStyle;
                if ("string".equals(basedOnNode.getAttr("type"))) {
                    parentStyle = findStyle(null, basedOnNode.getTextContent(), paragraphStyleInfoList);
                }
                else {
                    parentStyle = findStyle(basedOnNode.getTextContent(), null, paragraphStyleInfoList);
                }
                if (parentStyle != null) {
                    attributes.setResolveParent(parentStyle.attributeSet);
                }
                else {
                    logger.warning("Parent paragraph style not found: " + basedOnNode.getTextContent() + " (child key: " + key + ")");
                }
            }
        }
        StyleInfo paragraphStyle = new StyleInfo(name, key, configNode);
        paragraphStyleInfoList.add(paragraphStyle);
        paragraphStyle.attributeSet.addAttributes(attributes);
        if (attributes.getResolveParent() != null) {
            paragraphStyle.attributeSet.setResolveParent(attributes.getResolveParent());
        }
    }

    /**
     * Maps paragraph attributes of a style definition or a ParagraphStyleRange onto Swing
     * attributes and returns whether anything needs its own style. Both spaced and camel-case
     * center and right values are accepted. Any value containing "justified", in any case, such as
     * "LeftJustified", selects justified. A left or unknown Justification sets nothing and does
     * not count by itself, though the range scan below still counts it.
     */
    public static boolean configureParagraphAttributes(ElementTreeNode node, MutableAttributeSet attributes) {
        boolean change = false;
        String alignment = node.getAttr("Justification");
        if ("center align".equals(alignment) || "CenterAlign".equals(alignment)) {
            StyleConstants.setAlignment(attributes, StyleConstants.ALIGN_CENTER);
            change = true;
        }
        else if ("right align".equals(alignment) || "RightAlign".equals(alignment)) {
            StyleConstants.setAlignment(attributes, StyleConstants.ALIGN_RIGHT);
            change = true;
        }
        else if (alignment != null && alignment.toLowerCase().contains("justified")) {
            StyleConstants.setAlignment(attributes, StyleConstants.ALIGN_JUSTIFIED);
            change = true;
        }
        // Each spacing or indent value present is stored as a Float under the Swing key. An
        // unparseable value is skipped with a warning but still marks a change.
        change |= setStyleAttrFloat(node, attributes, "SpaceBefore", StyleConstants.SpaceAbove);
        change |= setStyleAttrFloat(node, attributes, "SpaceAfter", StyleConstants.SpaceBelow);
        change |= setStyleAttrFloat(node, attributes, "LeftIndent", StyleConstants.LeftIndent);
        change |= setStyleAttrFloat(node, attributes, "RightIndent", StyleConstants.RightIndent);
        // NextStyle is kept as the raw style key and is not resolved against the loaded styles
        // here.
        String nextParagraphStyleKey = node.getAttr("NextStyle");
        if (nextParagraphStyleKey != null) {
            RichTextEditorUtil.setNextParagraphStyle(attributes, nextParagraphStyleKey);
            change = true;
        }

        String listType = node.getAttr("BulletsAndNumberingListType");
        // Any list type except NoList marks the paragraph as a list item; the list type itself is
        // not kept as an attribute.
        if (listType != null && !"NoList".equals(listType)) {
            Util.setIsListItem(attributes, true);
            change = true;
        }

        // Any properties count as a customization
        ElementTreeNode propertiesNode = node.findChild("Properties");
        if (propertiesNode != null) {
            change = true;
        }

        // On a range, any attribute besides AppliedParagraphStyle counts as a customization, even
        // if nothing above mapped it.
        if ("ParagraphStyleRange".equals(node.elementName)) {
            for (String attr:node.getAttributes().keySet()) {
                if (!"AppliedParagraphStyle".equals(attr)) {
                    // We have a customization other than the applied paragraph style
                    change = true;
                    break;
                }
            }
        }
        return change;
    }

    /**
     * Converts StyleInfos into Style objects in list order, so index zero stays the default style
     * that StoryInfo relies on. The placeholder names of the default styles and the normal
     * paragraph style are replaced by localized display names, and a style without a name is shown
     * as its key in brackets.
     */
    private static Style[] createStyles(List<StyleInfo> styleList) {
        Style[] styles = new Style[styleList.size()];
        for (int i = 0; i < styles.length; i++) {
            StyleInfo info = styleList.get(i);
            String name = info.name;
            if ("$ID/[No character style]".equals(name)) {
                name = RichTextEditor.getLocalizedString("no-character-style-descr");
            }
            else if ("$ID/[No paragraph style]".equals(name)) {
                name = RichTextEditor.getLocalizedString("no-paragraph-style-descr");
            }
            else if ("$ID/NormalParagraphStyle".equals(name)) {
                name = RichTextEditor.getLocalizedString("normal-paragraph-style-descr");
            }
            else if (name == null) {
                name = "[key='" + info.key + "']";
            }
            styles[i] = Style.create(name, info.key, info.attributeSet, info.configNode);
        }
        return styles;
    }

    /**
     * Matches by exact key. An unknown key logs a warning and falls back to the first style. It
     * throws only when the array is empty, which does not happen for stories built by
     * loadSnippetRoot2 because a default is added to each empty list first.
     */
    private static Style findStyleEx(String key, Style[] styles) {
        for (Style s:styles) {
            if (key.equals(s.getKey())) {
                return s;
            }
        }
        // Fall back to the first style in the list
        if (styles.length > 0) {
            logger.warning("Style not found: " + key + ", using " + styles[0].getKey());
            return styles[0];
        }
        throw new RuntimeException("Style not found: " + key + " and no default style present.");
    }

    /**
     * Self and Name are both required; the tag definition is created with no third value.
     */
    private void loadXMLTag(ElementTreeNode node, List<RichTextEditorDef.TagDef> tagDefList) {
        String key = getAttributeEx(node, "Self");
        String tagName = getAttributeEx(node, "Name");
        RichTextEditorDef.TagDef tagDef = new RichTextEditorDef.TagDef(key, tagName, null);
        tagDefList.add(tagDef);
    }

    /**
     * Records a condition with an indicator color. A condition without Self is ignored. An
     * enumerated IndicatorColor is lowercased and looked up in ColorDefMap. If that gives no
     * color, the first available color name not already used by an earlier condition (compared
     * ignoring case) is taken, and if every name is used, blue is chosen.
     */
    private void loadCondition(ElementTreeNode node, List<ConditionInfo> conditionInfos) {
        // Example:
        // <Condition Self="uf846" Indicator="0" Name="Altered" Visible="true" Print="true" Highlight="false" TextColor="Color/null">
        // <Properties>
        // <IndicatorColor type="enumeration">BlueToggle</IndicatorColor></Properties>
        // </Condition>
        String id = node.getAttr("Self");
        if (id != null) {
            Color color = null;
            String colorName = null;
            ElementTreeNode colorNode = node.find("Properties/IndicatorColor");
            if (colorNode != null && "enumeration".equals(colorNode.getAttr("type"))) {
                colorName = colorNode.getTextContent();
                if (colorName != null) {
                    colorName = colorName.toLowerCase();
                    color = ColorDefMap.get(colorName);
                }
            }
            if (color == null) {
                // Try to get a not yet used color:
                Set<String> allColorNames = ColorDefMap.getAvailableNames();
                // Which free color is picked depends on the iteration order of the set returned by
                // ColorDefMap.getAvailableNames.
                for (String definedName:allColorNames) {
                    boolean used = false;
                    for (ConditionInfo conditionInfo:conditionInfos) {
                        // Every ConditionInfo added by this method has a non-null color name,
                        // because of the blue fallback below, so the comparison is safe on entries
                        // this method created.
                        if (conditionInfo.colorName.equalsIgnoreCase(definedName)) {
                            used = true;
                            break;
                        }
                    }
                    if (!used) {
                        colorName = definedName;
                        color = ColorDefMap.get(definedName);
                        break;
                    }
                }
            }
            // Also covers a case where no lookup succeeded but a name was left set, so name and
            // color always agree.
            if (color == null || colorName == null) {
                colorName = "blue";
                color = Color.BLUE;
            }
            conditionInfos.add(new ConditionInfo(id, color, colorName));
        }
    }

    /**
     * Self and Name are both required; a missing one throws and aborts the load.
     */
    private void loadTextVariable(ElementTreeNode node, List<RichTextEditorDef.TextVariableDef> textVariableDefList) {
        String key = getAttributeEx(node, "Self");
        String name = getAttributeEx(node, "Name");
        RichTextEditorDef.TextVariableDef textVariableDef = new RichTextEditorDef.TextVariableDef(key, name);
        textVariableDefList.add(textVariableDef);
    }

    /**
     * Records a document user. Without an enumerated UserColor, the name stays "Yellow" while the
     * color is cyan. With one, the name is the element text, and the color is looked up by its
     * lowercase form with cyan as the fallback. Users read here are marked not new, unlike users
     * created by getDocumentUser.
     */
    private void loadDocumentUser(ElementTreeNode node, List<UserInfo> userInfoList) {
        String userId = getAttributeEx(node, "Self");
        String userName = getAttributeEx(node, "UserName");
        Color userColor = Color.CYAN;
        ElementTreeNode userColorNode = node.find("Properties/UserColor");
        String userColorName = "Yellow";
        if (userColorNode != null && "enumeration".equals(userColorNode.getAttr("type"))) {
            userColorName = userColorNode.getTextContent();
            userColor = ColorDefMap.get(userColorName.toLowerCase(), userColor);
        }
        userInfoList.add(new UserInfo(userId, userName, userColorName, userColor, false));
    }

    /**
     * Walks a Story, or an XMLElement directly under one, and handles only paragraph ranges,
     * nested elements and change markers; other children are ignored. Each call starts a fresh
     * ImportState, so an XMLElement at this level restarts with the default styles instead of
     * inheriting the styles of ranges before it.
     */
    private void loadStoryIntern(ElementTreeNode node, StoryInfo storyInfo) {
        ImportState state = new ImportState();
        // Set the default styles as base for using the modified-style infrastructure
        state.paragraphStyle = storyInfo.dfltParagraphStyle();
        state.characterStyle = storyInfo.dfltCharacterStyle();
        for (ElementTreeNode child:node.children) {
            if (!child.isElementNode()) {
                continue;
            }
            if ("ParagraphStyleRange".equals(child.elementName)) {
                logger.fine("(root) paragraph style range");
                loadParagraphStyleRange(child, storyInfo, state);
            }
            else if ("XMLElement".equals(child.elementName)) {
                loadStoryIntern(child, storyInfo);
            }
            else if ("Change".equals(child.elementName)) {
                // Register change tracking infos as a special element
                Map<String, String> attrs = ChangeTrackingSupport.createChangeAttributeSet(child);
                storyInfo.content.handleElementStart("$change$", attrs, false);
                loadXMLElementContent(child, storyInfo, state);
                storyInfo.content.handleElementEnd(false);
            }
        }
    }

    /**
     * Picks the paragraph style for a range, builds a modified style when the range has its own
     * overrides, and stores it in the shared state for the content that follows. It then emits an
     * empty text carrying only the paragraph style, so a range with no characters still produces a
     * paragraph.
     */
    private void loadParagraphStyleRange(ElementTreeNode node, StoryInfo storyInfo, ImportState state) {
        // Check if there's an applied paragraph style defined
        Style paragraphStyle = state.paragraphStyle;
        // Without AppliedParagraphStyle the range keeps the paragraph style already in the state,
        // for example that of an enclosing range when it is nested inside an XMLElement.
        String key = node.getAttr("AppliedParagraphStyle");
        if (key != null) {
            paragraphStyle = findStyleEx(key, storyInfo.paragraphStyles);
            if (paragraphStyle == null) {
                throw new IllegalStateException("Referenced paragraph style not found: " + key);
            }
        }
        SimpleAttributeSet as = new SimpleAttributeSet();
        boolean customizationsPresent = configureParagraphAttributes(node, as);
        if (customizationsPresent) {
            // Create a modified paragraph style
            ModifiedStyle modifiedStyle = paragraphStyle.getModifiedStyle(node, as);
            paragraphStyle = modifiedStyle;
        }
        state.paragraphStyle = paragraphStyle;
        storyInfo.content.handleText(new RichTextContent(paragraphStyle, null, ""));
        // Each paragraph style range starts with the default character style
        state.characterStyle = storyInfo.dfltCharacterStyle();
        loadParagraphStyleRangeContent(node, storyInfo, state);
    }

    /**
     * Stricter than the character level: any child not named here throws and aborts the whole
     * load, whereas unknown children of a character range become atomic elements.
     */
    private void loadParagraphStyleRangeContent(ElementTreeNode node, StoryInfo storyInfo, ImportState state) throws IllegalStateException {
        for (ElementTreeNode child:node.children) {
            if (!child.isElementNode()) {
                continue;
            }
            if ("CharacterStyleRange".equals(child.elementName)) {
                loadCharacterStyleRange(child, storyInfo, state);
            }
            else if ("XMLElement".equals(child.elementName)) {
                loadXMLElement(child, storyInfo, state);
            }
            else if ("Properties".equals(child.elementName)) {
                // Ignore
            }
            else if ("Change".equals(child.elementName)) {
                // Register change tracking infos as a special element
                Map<String, String> attrs = ChangeTrackingSupport.createChangeAttributeSet(child);
                storyInfo.content.handleElementStart("$change$", attrs, false);
                loadXMLElementContent(child, storyInfo, state);
                storyInfo.content.handleElementEnd(false);
            }
            else {
                throw new IllegalStateException("Unexpected child in ParagraphStyleRange: " + child.elementName);
            }
        }
    }

    /**
     * Resolves the character style for a range, records the story's language, applies the language
     * filter and then loads the range content. Without AppliedCharacterStyle, the style in the
     * state is kept, falling back to the story default when none is set.
     */
    private void loadCharacterStyleRange(ElementTreeNode node, StoryInfo storyInfo, ImportState state) {
        Style characterStyle = MiscUtil.dflt(state.characterStyle, storyInfo.dfltCharacterStyle());
        String key = node.getAttr("AppliedCharacterStyle");
        if (key != null) {
            characterStyle = findStyleEx(key, storyInfo.characterStyles);
            if (characterStyle == null) {
                throw new IllegalStateException("Referenced character style not defined: " + key);
            }
        }
        // Only the first AppliedLanguage seen in the story is kept; later ranges with another
        // language do not change it.
        if (storyInfo.appliedLanguage == null) {
            String lang = node.getAttr("AppliedLanguage");
            if (lang != null) {
                storyInfo.appliedLanguage = lang;
            }
        }
        SimpleAttributeSet as = new SimpleAttributeSet();
        boolean customizationsPresent = configureCharacterAttributes(node, as);
        // Any customization, even an attribute that was not mapped, produces a modified style that
        // keeps this range's node.
        if (customizationsPresent) {
            // Create a modified character style
            ModifiedStyle modifiedStyle = characterStyle.getModifiedStyle(node, as);
            characterStyle = modifiedStyle;
        }
        // The state is updated before the filter runs, so a range that is filtered out still sets
        // the character style inherited by later ranges without AppliedCharacterStyle.
        state.characterStyle = characterStyle;
        // Example with filterLanguage "de": a style whose language is "en" skips the range. A
        // style with no language whose paragraph style resolves to "de" loads the range. When
        // neither style has a language, the range is skipped.
        if (this.filterLanguage != null) {
            // The language is searched on the style's config node and then up its base style
            // chain.
            String appliedLanguage = getAppliedLanguageOpt(characterStyle);
            if (appliedLanguage != null) {
                if (!appliedLanguage.equals(filterLanguage)) {
                    return;
                }
            } else {
                // empty language; check paragraph style
                appliedLanguage = getAppliedLanguageOpt(state.paragraphStyle);
                if (appliedLanguage == null)     {
                    return;
                } else if (!appliedLanguage.equals(filterLanguage)) {
                    return;
                }
            }
        }
        // Empty table cells contain a trailing CharacterStyleRange element; ensure the character style of that node is
        // applied in the editor (temporarily) by adding an empty text with the style.
        if (isNodeInEmptyCell(node)) {
            storyInfo.content.handleText(new RichTextContent(state.paragraphStyle, state.characterStyle, ""));
        }
        loadCharacterStyleRangeContent(node, state, storyInfo);
    }

    /**
     * Looks for a Cell as the parent or grandparent, which covers Cell, then ParagraphStyleRange,
     * then CharacterStyleRange. The cell counts as empty when nothing in its subtree holds text.
     */
    private static boolean isNodeInEmptyCell(ElementTreeNode node) {
        ElementTreeNode cellNode = node.parent;
        if (cellNode == null) {
            return false;
        }
        if (!"Cell".equals(cellNode.elementName)) {
            cellNode = cellNode.parent;
            if (cellNode == null || !"Cell".equals(cellNode.elementName)) {
                // Not in cell or row
                return false;
            }
        }
        boolean hasTextChild = hasTextChild(cellNode);
        return !hasTextChild;
    }

    /**
     * Searches the whole subtree depth first. A Content or Contents element anywhere below counts
     * as text, and other elements are searched further down. A node without children returns
     * false.
     */
    private static boolean hasTextChild(ElementTreeNode node) {
        if (node.children == null || node.children.isEmpty()) {
            return false;
        }
        else {
            for (ElementTreeNode child:node.children) {
                if (isContentNode(child) && (!child.isTextNode() || (child.getTextContent().length() > 0))) {
                    return true;
                }
                if (hasTextChild(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the children of a character range with the current state. Bare text between elements
     * is ignored, because text only comes from Content elements. Elements not named in any branch
     * become atomic elements instead of failing.
     */
    private void loadCharacterStyleRangeContent(ElementTreeNode node, ImportState state, StoryInfo storyInfo) {
        for (ElementTreeNode child:node.children) {
            if (child.isTextNode()) {
                // Text is only taken from Content elements
                continue;
            }
            else if (isContentNode(child)) {
                loadContent(child, state, storyInfo);
            }
            else if ("Br".equals(child.elementName)) {
                // The break type is read from the enclosing range, not the Br element. That
                // matches the CharacterStyleRange config node built by
                // createBreakElementCharStyleConfigNode.
                String paragraphBreakType = node.getAttr("ParagraphBreakType");
                if (paragraphBreakType != null) {
                    SimpleAttributeSet addAttributes = new SimpleAttributeSet();
                    EStyleConstants.setForceLineBreak(addAttributes, true);
                    String name = RichTextEditor.getLocalizedString("paragraph-break-type-" + paragraphBreakType);
                    Icon icon = new SmallTextIcon(name, Color.BLUE, true, CSSwingUtilities.getSmallSystemFont());
                    // The break is shown with a small blue label icon and forces a line break, so
                    // column, frame or page breaks stay visible in the editor.
                    SpecialCharacterStyle specialCharacterStyle = SpecialCharacterStyle.create(state.characterStyle, icon, addAttributes);
                    Style stateCharacterStyle = state.characterStyle;
                    // The character style is swapped only for the newline and then restored, so
                    // text after the break keeps the range's normal style.
                    state.characterStyle = specialCharacterStyle;
                    addText(storyInfo.content, "\n", state);
                    state.characterStyle = stateCharacterStyle;
                }
                else {
                    addText(storyInfo.content, "\n", state);
                }
            }
            else if ("XMLElement".equals(child.elementName)) {
                loadXMLElement(child, storyInfo, state);
            }
            else if ("TextVariableInstance".equals(child.elementName)) {
                // Text variables take the current paragraph and character style, so they appear
                // formatted like the text around them.
                RichTextEditorUtil.addTextVariable(storyInfo.content, state.paragraphStyle, state.characterStyle, child);
            }
            else if ("Properties".equals(child.elementName)) {
                // Ignore
            }
            else if ("Table".equals(child.elementName)) {
                loadTable(child, storyInfo, state);
            }
            else if ("TextFrame".equals(child.elementName)) {
                loadTextFrame(child, storyInfo, state);
            }
            else if ("Change".equals(child.elementName)) {
                // Register change tracking infos as a special element
                Map<String, String> attrs = ChangeTrackingSupport.createChangeAttributeSet(child);
                storyInfo.content.handleElementStart("$change$", attrs, false);
                loadXMLElementContent(child, storyInfo, state);
                storyInfo.content.handleElementEnd(false);
            }
            else if ("Footnote".equals(child.elementName)) {
                loadFootnote(child, storyInfo, state);
            }
            else {
                addAtomicElement(child, state, storyInfo);
            }
        }
    }

    /**
     * Wraps a footnote in a $footnote$ element that records the styles around it. The footnote
     * body is loaded with its own state starting from the defaults, so styles inside the footnote
     * do not leak back into the main text. Only ParagraphStyleRange children are loaded; any other
     * child is ignored.
     */
    private void loadFootnote(ElementTreeNode node, StoryInfo storyInfo, ImportState state) {
        Map<String, String> attrs = new HashMap<String, String>(node.getAttributes());
        storyInfo.content.handleElementStart("$footnote$", attrs, false, state.paragraphStyle, state.characterStyle);
        ImportState newState = new ImportState();
        newState.paragraphStyle = storyInfo.dfltParagraphStyle();
        newState.characterStyle = storyInfo.dfltCharacterStyle();
        for (ElementTreeNode child:node.children) {
            if ("ParagraphStyleRange".equals(child.elementName)) {
                loadParagraphStyleRange(child, storyInfo, newState);
            }
        }
        storyInfo.content.handleElementEnd(false);
    }

    /**
     * Text children keep their text as is, apart from the paragraph separator handling in addText;
     * element children inside a Content node become atomic elements.
     */
    private static void loadContent(ElementTreeNode node, ImportState state, StoryInfo storyInfo) {
        // Contents node
        for (ElementTreeNode child:node.children) {
            if (child.isTextNode()) {
                addText(storyInfo.content, child.getTextContent(), state);
            }
            else {
                addAtomicElement(child, state, storyInfo);
            }
        }
    }

    /**
     * The atomic element is wrapped in a run built from the current character style, so it picks
     * up the formatting around it.
     */
    private static void addAtomicElement(ElementTreeNode child, ImportState state, StoryInfo storyInfo) {
        Style paragraphStyle = state.paragraphStyle;
        Style characterStyle = state.characterStyle;
        CharacterStyleRun csr = RichTextEditorUtil.createAtomicElementStyleRun(child, characterStyle);
        RichTextContent rtc = new RichTextContent(paragraphStyle, csr);
        storyInfo.content.handleText(rtc);
    }

    /**
     * The empty text first passes the current styles to the content handler before the element
     * opens, and throws if either style is missing. MarkupTag is required, and the element's
     * attributes come from its XMLAttribute children.
     */
    private void loadXMLElement(ElementTreeNode node, StoryInfo storyInfo, ImportState state) {
        addText(storyInfo.content, "", state);
        String tagKey = getAttributeEx(node, "MarkupTag");
        Map<String, String> attributes = getXMLAttributes(node);
        storyInfo.content.handleElementStart(tagKey, attributes, false);
        loadXMLElementContent(node, storyInfo, state);
        storyInfo.content.handleElementEnd(false);
    }

    /**
     * Loads the body of an XMLElement or Change using the caller's state, so style changes made by
     * ranges inside carry on after the element ends. Unlike loadContent, a Content element here is
     * added as its whole text, with no atomic elements for nested children.
     */
    private void loadXMLElementContent(ElementTreeNode node, StoryInfo storyInfo, ImportState state) throws IllegalStateException {
        for (ElementTreeNode child:node.children) {
            if (!child.isElementNode()) {
                continue;
            }
            if (isContentNode(child)) {
                addText(storyInfo.content, child.getTextContent(), state);
            }
            else if ("Br".equals(child.elementName)) {
                addText(storyInfo.content, "\n", state);
            }
            else if ("XMLElement".equals(child.elementName)) {
                loadXMLElement(child, storyInfo, state);
            }
            else if ("CharacterStyleRange".equals(child.elementName)) {
                loadCharacterStyleRange(child, storyInfo, state);
            }
            else if ("ParagraphStyleRange".equals(child.elementName)) {
                loadParagraphStyleRange(child, storyInfo, state);
            }
            else if ("XMLAttribute".equals(child.elementName)) {
                // Handled by getXMLAttributes
            }
            else if ("TextFrame".equals(child.elementName)) {
                loadTextFrame(child, storyInfo, state);
            }
            else if ("Change".equals(child.elementName)) {
                // Register change tracking infos as a special element
                Map<String, String> attrs = ChangeTrackingSupport.createChangeAttributeSet(child);
                storyInfo.content.handleElementStart("$change$", attrs, false);
                loadXMLElementContent(child, storyInfo, state);
                storyInfo.content.handleElementEnd(false);
            }
            else {
                addAtomicElement(child, state, storyInfo);
            }
        }
    }

    /**
     * Maps a Table to a $table$ element that remembers the surrounding styles. Rows and columns
     * become empty row and column markers carrying their attributes, cells become cell elements,
     * and Properties are copied unchanged. Any other element child throws.
     */
    private void loadTable(ElementTreeNode node, StoryInfo storyInfo, ImportState state) {
        // A table is loaded like a content node, ie. not merged with the modified-style infrastructure (which is only
        // used for character- and paragraph ranges).
        Map<String, String> tableAttributes = new HashMap<String, String>(node.getAttributes());
        storyInfo.content.handleElementStart("$table$", tableAttributes, false,
                state.paragraphStyle, state.characterStyle);
        for (ElementTreeNode child:node.children) {
            if (!child.isElementNode()) {
                continue;
            }
            if ("Row".equals(child.elementName)) {
                handleEmptyElement(child, "row", storyInfo.content);
            }
            else if ("Column".equals(child.elementName)) {
                handleEmptyElement(child, "column", storyInfo.content);
            }
            else if ("Cell".equals(child.elementName)) {
                Map<String, String> attributes = new HashMap<String, String>(child.getAttributes());
                storyInfo.content.handleElementStart("cell", attributes, false);
                loadCell(child, storyInfo);
                storyInfo.content.handleElementEnd(false);
            }
            else if ("Properties".equals(child.elementName)) {
                // Keep the properties as they are
                storyInfo.content.appendChild(ElementContentNode.create(child));
            }
            else {
                throw new RuntimeException("Unexpected child in Table element: " + child.elementName);
            }
        }
        storyInfo.content.handleElementEnd(false);
    }

    /**
     * A cell may hold plain ranges or InsertionPoint elements. The latter are wrapped in an
     * InsertionPoint element and loaded like a paragraph range, sharing the cell's local state.
     */
    private void loadCell(ElementTreeNode node, StoryInfo storyInfo) {
        // Create a local state. Ignore character styles of outer tables.
        ImportState state = new ImportState();
        state.paragraphStyle = storyInfo.dfltParagraphStyle();
        state.characterStyle = storyInfo.dfltCharacterStyle();
        for (ElementTreeNode child:node.children) {
            if ("ParagraphStyleRange".equals(child.elementName)) {
                loadParagraphStyleRange(child, storyInfo, state);
            }
            else if ("InsertionPoint".equals(child.elementName)) {
                storyInfo.content.handleElementStart("InsertionPoint", new HashMap(child.getAttributes()), false);
                loadParagraphStyleRange(child, storyInfo, state);
                storyInfo.content.handleElementEnd(false);
            }
        }
    }

    /**
     * Loads the story named by ParentStory as a nested story and attaches it through a $textframe$
     * element. The nested story shares this story's definitions and user and condition lists, but
     * uses its own content root and always has change tracking off. The frame keeps its own
     * attributes, plus the story id, a unitless width and the serialized original frame.
     */
    private void loadTextFrame(ElementTreeNode node, StoryInfo storyInfo, ImportState state) {
        String storyId = node.getAttr("ParentStory");
        ElementTreeNode storyNode = findStoryNode(node, storyId);
        // An unresolvable story reference aborts the whole load instead of dropping the frame.
        if (storyNode == null) {
            throw new IllegalStateException("Referenced story not found for id '" + storyId + "'");
        }
        StoryInfo refStoryInfo = new StoryInfo(storyId, /*trackChanges*/false, storyInfo.characterStyles, storyInfo.paragraphStyles,
                storyInfo.tagDefs, storyInfo.textVariableDefs, new ElementContentNode(), storyInfo.userInfoList,
                storyInfo.conditonInfos);
        // Load into separate content root
        loadStoryIntern(storyNode, refStoryInfo);
        // The width defaults to 200 and otherwise comes from TextColumnFixedWidth rounded to the
        // nearest integer, so 150.4 gives 150 and 150.5 gives 151.
        int width = 200;
        ElementTreeNode prefNode = node.findChild("TextFramePreference");
        if (prefNode != null) {
            double w = prefNode.getAttrDouble("TextColumnFixedWidth", 200.0);
            width = (int)Math.round(w);
        }
        ElementContentNode textFrameContentNode = new ElementContentNode(
                "$textframe$", new HashMap(node.getAttributes()));
        textFrameContentNode.setParagraphStyle(state.paragraphStyle);
        textFrameContentNode.getAttributes().put("$storyID$", storyId);
        // Add width without unit; hence name this attribute differently than the ICML attribute.
        textFrameContentNode.getAttributes().put("$width$", ""+width);
        // Provide the original content
        textFrameContentNode.getAttributes().put("$orig_content$", AppletUtil.createXml(node));
        // The nested story's content is handed to the frame node, and only the frame node is added
        // to the outer content.
        refStoryInfo.content.provideContent(textFrameContentNode);
        storyInfo.content.appendChild(textFrameContentNode);
    }

    /**
     * Walks up from node to the enclosing Story and then searches that Story's siblings for one
     * whose Self equals storyId. If there is no enclosing Story, or storyId is null, the resulting
     * RuntimeException is logged and null is returned instead of propagating.
     */
    public static ElementTreeNode findStoryNode(ElementTreeNode node, String storyId) {
        try {
            // Walk up to the enclosing story
            while (!"Story".equals(node.elementName)) {
                node = node.parent;
            }
            // Search the siblings of the enclosing story
            node = node.parent;
            for (ElementTreeNode child:node.children) {
                if ("Story".equals(child.elementName) && storyId.equals(child.getAttr("Self"))) {
                    return child;
                }
            }
        }
        catch (RuntimeException e) {
            // Be lenient in case we don't find a story correctly.
            logger.log(Level.WARNING, "Error while looking up referenced story", e);
        }
        return null;
    }

    /**
     * Emits a start and an immediately closed end for the target element, carrying a copy of the
     * source attributes.
     */
    private static void handleEmptyElement(ElementTreeNode node, String targetElementName, ElementContentHandler handler) {
        Map<String, String> attributes = new HashMap<String, String>(node.getAttributes());
        handler.handleElementStart(targetElementName, attributes, false);
        handler.handleElementEnd(false);
    }

    private static RichTextEditorDef.TagDef findTagDefEx(String key, RichTextEditorDef.TagDef[] tagDefs) {
        for (RichTextEditorDef.TagDef td:tagDefs) {
            if (key.equals(td.key)) {
                return td;
            }
        }
        throw new RuntimeException("TagDef not found: " + key);
    }

    /**
     * Name and Value are required on each XMLAttribute child. A repeated name keeps the last
     * value, because the map entry is overwritten.
     */
    private static Map<String, String> getXMLAttributes(ElementTreeNode node) {
        Map<String, String> attributes = new HashMap<String, String>();
        for (ElementTreeNode child:node.children) {
            if ("XMLAttribute".equals(child.elementName)) {
                String name = getAttributeEx(child, "Name");
                String value = getAttributeEx(child, "Value");
                attributes.put(name, value);
            }
        }
        return attributes;
    }

    /**
     * Both styles must be set in the state; otherwise the load stops with the offending text in
     * the message.
     */
    private static void addText(ElementContentNode elementContent, String text, ImportState state) {
        Style paragraphStyle = state.paragraphStyle;
        Style characterStyle = state.characterStyle;
        if (paragraphStyle == null) {
            throw new IllegalStateException("paragraph style not defined for text '" + text + "'");
        }
        if (characterStyle == null) {
            throw new IllegalStateException("character style not defined for text '" + text + "'");
        }
        // Translate paragraph separator to a regular space
        text = text.replace('\u2029', ' ');
        elementContent.handleText(new RichTextContent(paragraphStyle, characterStyle, text));
    }

    /**
     * Builds the editor definition for one story. Change-tracking info is created only when
     * tracking is enabled and a non-empty user name comes from the preferences or from
     * RichTextEditorUtil.getCurrentUserName. The matching document user is found or created by
     * getDocumentUser before ChangeTrackingInfo is built, so its id and color are in that info's
     * maps.
     */
    private static RichTextEditorDef createRichTextEditorDef(StoryInfo storyInfo, ElementTreeNode prefsOpt,
            boolean changeTrackingDisabled) {
        ChangeTrackingInfo cti = null;
        if (!changeTrackingDisabled) {
            String userName = null;
            String userColorName = "Yellow";
            if (prefsOpt != null) {
                userName = prefsOpt.getAttr("document-user-name");
                userColorName = prefsOpt.getAttr("document-user-color", "Yellow");
            }
            if (userName == null) {
                userName = RichTextEditorUtil.getCurrentUserName();
            }
            if (userName != null && userName.length() > 0) {
                userName = userName.trim();
                UserInfo userInfo = getDocumentUser(userName, userColorName, storyInfo.userInfoList);
                cti = new ChangeTrackingInfo(storyInfo.userInfoList, userInfo);
            }
        }
        return new RichTextEditorDef(storyInfo.storyId, storyInfo.tagDefs, storyInfo.textVariableDefs,
                storyInfo.paragraphStyles, storyInfo.characterStyles,
                storyInfo.dfltParagraphStyle(), storyInfo.dfltCharacterStyle(),
                storyInfo.appliedLanguage, createSpecialCharacterDefs(prefsOpt), cti,
                    storyInfo.conditonInfos);
    }

    /**
     * Builds one model per loaded story, in storyList order, and fills each with its loaded
     * content. contentLocale may be null, as createRichTextEditorModelsNoLocale shows.
     */
    public RichTextEditorModel[] createRichTextEditorModels(Locale contentLocale) {
        RichTextEditorModel[] models = new RichTextEditorModel[storyList.size()];
        for (int i = 0; i < models.length; i++) {
            StoryInfo storyInfo = storyList.get(i);
            models[i] = new RichTextEditorModel(createRichTextEditorDef(storyInfo, prefsOpt, changeTrackingDisabled),
                    storyInfo.trackChanges, contentLocale, prefsOpt);
            models[i].getStructureModel().getStructuredDocument()
                .setSpecialCharacterColor(Util.getSpecialCharacterColor(prefsOpt));
            models[i].init(storyInfo.content);
        }
        return models;
    }

    /** Creates models with no preset content locale. */
    public RichTextEditorModel[] createRichTextEditorModelsNoLocale() {
        return createRichTextEditorModels(null);
    }

    /**
     * Produces the same definitions as createRichTextEditorModels together with the structure edit
     * definition, the loaded content and the style maps, without building models. Each call builds
     * fresh definitions; a document user created by an earlier call is found again by name and
     * reused.
     */
    public RichTextDocumentInfo[] createRichTextDocumentInfos() {
        RichTextDocumentInfo[] result = new RichTextDocumentInfo[storyList.size()];
        for (int i = 0; i < result.length; i++) {
            StoryInfo storyInfo = storyList.get(i);
            RichTextEditorDef richTextEditorDef = createRichTextEditorDef(storyInfo, prefsOpt, changeTrackingDisabled);
            ElementContentNode content = storyInfo.content;
            RichTextEditorModel.EditDefInfo editDefInfo = RichTextEditorModel.createEditDefInfo(richTextEditorDef);
            StructureEditDef structureEditDef = editDefInfo.structureEditDef;
            result[i] = new RichTextDocumentInfo(richTextEditorDef, structureEditDef, content,
                    editDefInfo.paragraphStyleMap, editDefInfo.characterStyleMap);
        }
        return result;
    }

    /**
     * Order of the result: the invisible Unicode character definitions, then three break entries,
     * then the indent-to-here element. With PREF_IS_INCX set, the breaks are atomic elements named
     * ColumnBreak, FrameBreak and PageBreak; otherwise they are break character styles that
     * loadCharacterStyleRangeContent can read back.
     */
    public static RichTextEditorDef.SpecialCharacterDef[] createSpecialCharacterDefs(ElementTreeNode prefsOpt) {
        List<RichTextEditorDef.SpecialCharacterDef> specialCharacterDefList =
            new ArrayList<RichTextEditorDef.SpecialCharacterDef>();
        List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharDefs = Util.createInvisibleUnicodeCharDefs(prefsOpt);
        specialCharacterDefList.addAll(unicodeCharDefs);
        if (prefsOpt != null && ElementTreeUtil.getBoolean(prefsOpt, PREF_IS_INCX)) {
            specialCharacterDefList.add(new RichTextEditorDef.AtomicElementDef("ColumnBreak", RichTextEditor.getLocalizedString("column-break-label"), "/"));
            specialCharacterDefList.add(new RichTextEditorDef.AtomicElementDef("FrameBreak", RichTextEditor.getLocalizedString("frame-break-label"), "/"));
            specialCharacterDefList.add(new RichTextEditorDef.AtomicElementDef("PageBreak", RichTextEditor.getLocalizedString("page-break-label"), "/"));
        }
        else {
            specialCharacterDefList.add(createBreakCharDef("NextColumn"));
            specialCharacterDefList.add(createBreakCharDef("NextFrame"));
            specialCharacterDefList.add(createBreakCharDef("NextPage"));
        }
        // The node built here is the element that the indent-to-here entry inserts into the text.
        ElementTreeNode indentToHereNode = ElementTreeNode.createPINode(null, "ACE", "7", ElementTreeNode.PositionDescr.UNKNOWN_POSITION_DESCR);
        specialCharacterDefList.add(new RichTextEditorDef.AtomicElementDef(indentToHereNode,
            RichTextEditor.getLocalizedString("indent-to-here-label"), "/"));
        return specialCharacterDefList.toArray(new RichTextEditorDef.SpecialCharacterDef[specialCharacterDefList.size()]);
    }

    /**
     * A break is a newline whose config node is a CharacterStyleRange with ParagraphBreakType set.
     * That is the same shape the loader turns back into a labeled break, so inserted breaks and
     * loaded breaks look alike.
     */
    private static RichTextEditorDef.SpecialCharacterDef createBreakCharDef(String breakType) {
        AttributeSet addAttributes = createBreakElementAddAttributes();
        ElementTreeNode configNode = createBreakElementCharStyleConfigNode(breakType);
        String name = RichTextEditor.getLocalizedString("paragraph-break-type-" + breakType);
        return new RichTextEditorDef.SpecialCharacterStyleElement('\n', configNode, addAttributes, "/", name,
                true, false);
    }

    /**
     * The forced line break makes the newline end the visual line, just like the breaks built
     * while loading.
     */
    private static AttributeSet createBreakElementAddAttributes() {
        SimpleAttributeSet result = new SimpleAttributeSet();
        EStyleConstants.setForceLineBreak(result, true);
        return result;
    }

    private static ElementTreeNode createBreakElementCharStyleConfigNode(String breakType) {
        ElementTreeNode node = ElementTreeNode.createBranchNode("CharacterStyleRange");
        node.setAttr("ParagraphBreakType", breakType);
        return node;
    }

    /**
     * Returns a new array each call, holding the same StoryInfo objects held in storyList.
     */
    public StoryInfo[] getStoryInfos() {
        StoryInfo[] storyInfos = new StoryInfo[storyList.size()];
        for (int i = 0; i < storyInfos.length; i++) {
            storyInfos[i] = storyList.get(i);
        }
        return storyInfos;
    }

    /**
     * Turns a missing required attribute into a RuntimeException that names the attribute, the
     * element and its position.
     */
    private static String getAttributeEx(ElementTreeNode node, String name) {
        String value = node.getAttr(name);
        if (value == null) {
            throw new RuntimeException("Missing attribute '" + name + "' at '" + node.elementName +
                    "' node at " + node.positionDescr);
        }
        return value;
    }

    /**
     * Both key and name are trimmed before comparing. The first style in list order that matches
     * either the key or the name is returned, and null is returned when none matches.
     */
    private static StyleInfo findStyle(String key, String name, List<StyleInfo> styleInfoList) {
        if (key == null && name == null) {
            throw new IllegalArgumentException("Key or name reuired to look up style");
        }
        if (key != null) {
            key = key.trim();
        }
        if (name != null) {
            name = name.trim();
        }
        for (StyleInfo s:styleInfoList) {
            if (key != null && key.equals(s.key)) {
                return s;
            }
            if (name != null && name.equals(s.name)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns true whenever the attribute is present, even when its value cannot be parsed and
     * nothing is stored.
     */
    private static boolean setStyleAttrFloat(ElementTreeNode node, MutableAttributeSet as, String srcName, Object styleAttrKey) {
        boolean change = false;
        String value = node.getAttr(srcName);
        if (value != null) {
            try {
                float floatValue = Float.valueOf(value);
                as.addAttribute(styleAttrKey, new Float(floatValue));
            }
            catch (NumberFormatException e) {
                logger.warning("Ignore unparseable float attribute '" + value +
                        "' from attribute '" + srcName + "' at " + node.positionDescr);
            }
            change = true;
        }
        return change;
    }

    /**
     * Parses as a float and rounds, so "11.6" becomes 12. As with the float variant, an
     * unparseable value still counts as a change.
     */
    private static boolean setStyleAttrInt(ElementTreeNode node, MutableAttributeSet as, String srcName, Object styleAttrKey) {
        boolean change = false;
        String value = node.getAttr(srcName);
        if (value != null) {
            try {
                int intValue = Math.round(Float.valueOf(value));
                as.addAttribute(styleAttrKey, new Integer(intValue));
            }
            catch (NumberFormatException e) {
                logger.warning("Ignore unparsable int attribute '" + value +
                        "' from attribute '" + srcName + "' at " + node.positionDescr);
            }
            change = true;
        }
        return change;
    }

    /**
     * Only element nodes named Contents or Content count; text nodes never do.
     */
    private static boolean isContentNode(ElementTreeNode node) {
        return node.isElementNode() && ("Contents".equals(node.elementName) || "Content".equals(node.elementName));
    }

    // Nested classes *********************************************************************************************

    private static class StyleInfo {
        final String name;
        final String key;
        /**
         * Filled by the style loaders after construction with the mapped attributes and the
         * resolve parent.
         */
        final SimpleAttributeSet attributeSet = new SimpleAttributeSet();
        /**
         * The copied definition subtree, passed on to Style.create and later available through the
         * style's config node.
         */
        final ElementTreeNode configNode;
        public StyleInfo(String name, String key, ElementTreeNode configNode) {
            this.name = name;
            this.key = key;
            this.configNode = configNode;
        }
    }

    public static class StoryInfo {
        public final String storyId;
        public final boolean trackChanges;
        public final Style[] characterStyles;
        public final Style[] paragraphStyles;
        public final RichTextEditorDef.TagDef[] tagDefs;
        public final RichTextEditorDef.TextVariableDef[] textVariableDefs;
        /**
         * Root of the loaded content; handed to the editor model or document info unchanged.
         */
        public final ElementContentNode content;
        /**
         * Shared with the definition lists and with nested text-frame stories, and extended by
         * getDocumentUser when a new user is needed.
         */
        public final List<UserInfo> userInfoList;
        public final List<ConditionInfo> conditonInfos;
        /**
         * Set by the first character range that carries AppliedLanguage and passed into the editor
         * definition; null if no range has one.
         */
        public String appliedLanguage;
        public StoryInfo(String storyId, boolean trackChanges, Style[] characterStyles, Style[] paragraphStyles,
                RichTextEditorDef.TagDef[] tagDefs, RichTextEditorDef.TextVariableDef[] textVariableDefs,
                ElementContentNode content, List<UserInfo> userInfoList, List<ConditionInfo> conditionInfos) {
            this.storyId = storyId;
            this.trackChanges = trackChanges;
            this.characterStyles = characterStyles;
            this.paragraphStyles = paragraphStyles;
            this.tagDefs = tagDefs;
            this.textVariableDefs = textVariableDefs;
            this.content = content;
            this.userInfoList = userInfoList;
            this.conditonInfos = conditionInfos;
        }
        /**
         * Index zero holds the first style defined in the root, or the placeholder added when none
         * was defined.
         */
        public Style dfltParagraphStyle() {
            return paragraphStyles[0];
        }
        public Style dfltCharacterStyle() {
            return characterStyles[0];
        }
    }

    public static class ConditionInfo {
        public final String id;
        public final Color color;
        public final String colorName;
        public ConditionInfo(String id, Color color, String colorName) {
            this.id = id;
            this.color = color;
            this.colorName = colorName;
        }
    }

    public static class UserInfo {
        public final String id;
        public final String name;
        /**
         * Color name and color are not final, because getDocumentUser overwrites them for the
         * current user with the color from the preferences.
         */
        public String colorName;
        public Color color;
        /**
         * True only for users created by getDocumentUser, false for users read from the document.
         */
        public final boolean isNew;
        public UserInfo(String id, String name, String colorName, Color color, boolean isNew) {
            this.id = id;
            this.name = name;
            this.colorName = colorName;
            this.color = color;
            this.isNew = isNew;
        }
    }

    public static class ChangeTrackingInfo {
        public final List<UserInfo> userInfoList;
        public final UserInfo user;
        public final Map<String, String> userNameMap = MiscUtil.newHashMap();
        public final Map<String, Color> colorMap = MiscUtil.newHashMap();
        /**
         * The maps are filled once here, while the list is only wrapped in a read-only view. Users
         * added to the underlying list later show up in the list but not in the maps.
         */
        public ChangeTrackingInfo(List<UserInfo> userInfoList, UserInfo user) {
            this.userInfoList = Collections.unmodifiableList(userInfoList);
            for (UserInfo userInfo:userInfoList) {
                userNameMap.put(userInfo.id, userInfo.name);
                colorMap.put(userInfo.id, userInfo.color);
            }
            this.user = user;
        }
        public void debug(StringBuilder sb) {
            sb.append("Change tracking info:\n");
            sb.append("  doc users: " + userInfoList + "\n");
            if (user != null) {
                sb.append("  userId: " + user.id + "\n");
                sb.append("  userName: " + user.name + "\n");
            }
            else {
                sb.append("  no document user\n");
            }
        }
    }

    /**
     * Finds the user by exact name and recolors it with the preferred color, falling back to
     * yellow when the name is unknown. Otherwise it creates a new user marked as new and appends
     * it to the shared list.
     */
    private static UserInfo getDocumentUser(String userName, String userColorName, List<UserInfo> userInfoList) {
        for (UserInfo userInfo:userInfoList) {
            if (userInfo.name.equals(userName)) {
                userInfo.colorName = userColorName;
                userInfo.color = ColorDefMap.get(userColorName.toLowerCase(), Color.YELLOW);
                return userInfo;
            }
        }
        // Not found so create
        String userId = createDocumentUserId(userInfoList, userInfoList.size());
        UserInfo userInfo = new UserInfo(userId, userName, userColorName,
                ColorDefMap.get(userColorName.toLowerCase(), Color.YELLOW), true);
        userInfoList.add(userInfo);
        return userInfo;
    }

    /**
     * Raises tryId by one and tries again until no user in the list has the candidate id.
     */
    private static String createDocumentUserId(List<UserInfo> userInfoList, int tryId) {
        String id = "dDocumentUser" + tryId;
        for (UserInfo userInfo:userInfoList) {
            if (id.equals(userInfo.id)) {
                return createDocumentUserId(userInfoList, tryId + 1);
            }
        }
        return id;
    }

    /**
     * Returns the AppliedLanguage of the style's config node, or else the first one found up the
     * base style chain, or null when none is found.
     */
    private String getAppliedLanguageOpt(Style style) {
        ElementTreeNode configNode = style.getConfigNode();
        if (configNode != null) {
            String attr = configNode.getAttr("AppliedLanguage");
            if (attr != null) {
                return attr;
            }
        }
        if (style.getBaseStyle() != null) {
            return getAppliedLanguageOpt(style.getBaseStyle());
        }
        return null;
    }

    // Private classes *********************************************************************************************

    private static class ImportState {
        /**
         * Current paragraph and character styles during a walk. Fresh instances are made for each
         * story, footnote and table cell, while XML elements and change markers share the caller's
         * instance.
         */
        Style paragraphStyle;
        Style characterStyle;
    }

    /**
     * Holds everything needed to edit a story without a model: its definitions, the derived
     * structure definition, the loaded content and the style maps from
     * RichTextEditorModel.createEditDefInfo.
     */
    public static class RichTextDocumentInfo {
        public final RichTextEditorDef richTextEditorDef;
        public final StructureEditDef structureEditDef;
        public final ElementContentNode content;
        public final Map<String, Style> paragraphStyleMap;
        public final Map<String, Style> characterStyleMap;
        public RichTextDocumentInfo(RichTextEditorDef richTextEditorDef,
                StructureEditDef structureEditDef, ElementContentNode content,
                Map<String, Style> paragraphStyleMap, Map<String, Style> characterStyleMap) {
            this.richTextEditorDef = richTextEditorDef;
            this.structureEditDef = structureEditDef;
            this.content = content;
            this.paragraphStyleMap = paragraphStyleMap;
            this.characterStyleMap = characterStyleMap;
        }
    }

}
