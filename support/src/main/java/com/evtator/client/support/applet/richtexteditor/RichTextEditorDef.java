/*
 * Holds the definition a rich text editor is built from: XML tag definitions, text variables,
 * paragraph and character styles with their defaults, special character definitions, change
 * tracking data, condition data and the applied language. The nested types describe those parts.
 * Special characters come in two kinds behind one interface, each able to build its own content
 * node for a given character style. A plain Unicode character becomes one character of text. An
 * atomic element wraps an element tree node in a style run. A subclass of the Unicode kind adds an
 * icon and extra attributes to the style it is given.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.util.CSSwingUtilities;

import java.awt.Color;
import java.util.List;

import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Container for a rich text edit def (tag, style and special character defs)
 */
public class RichTextEditorDef {
    /**
     * One XML tag the editor offers. The model uses key as the element name and allowable token,
     * shows tagName without its "XMLTag/" prefix as the display name, and returns color when the
     * style sheet is asked for the tag color.
     */
    public static class TagDef {
        public final String key;
        public final String tagName;
        public final Color color;
        public TagDef(String key, String tagName, Color color) {
            this.key = key;
            this.tagName = tagName;
            this.color = color;
        }
    }

    /**
     * A key and name pair for one text variable, held unchanged for the editor.
     */
    public static class TextVariableDef {
        public final String key;
        public final String name;
        public TextVariableDef(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    /**
     * Common contract for entries that can be inserted as special characters; menuPath places the
     * entry in a menu and name labels it.
     */
    public static interface SpecialCharacterDef {
        String name();
        Character getCharacter(); //may return null
        /**
         * Builds the content node to insert at the caret, styled by the given character style.
         */
        ElementContentNode createContent(Style characterStyle);
        String menuPath();
    }

    /**
     * A special character that is a single Unicode char; the isNewLine and isBlank flags are
     * stored for callers to read.
     */
    public static class UnicodeCharacterDef implements SpecialCharacterDef {
        public final char character;
        public final char displayCharacter;
        public final String menuPath;
        public final String name;
        public final boolean isNewLine;
        public final boolean isBlank;

        public UnicodeCharacterDef(char c, char displayCharacter, String menuPath,
                String name, boolean isNewLine, boolean isBlank) {
            this.character = c;
            this.displayCharacter = displayCharacter;
            this.menuPath = menuPath;
            this.name = name;
            this.isNewLine = isNewLine;
            this.isBlank = isBlank;
        }

        @Override
        public String name() {
            return name;
        }
        @Override
        public Character getCharacter() {
            return character;
        }
        @Override
        public ElementContentNode createContent(Style characterStyle) {
            // Produces one-character text content; the char is turned into a String by
            // concatenation, and the first content argument is left null.
            return new ElementContentNode(new RichTextContent(null, characterStyle, "" + character));
        }
        @Override
        public String menuPath() {
            return menuPath;
        }
        @Override
        public String toString() {
            // Shows the numeric char code, so a non-breaking space (char 160) prints as
            // "char(160)" instead of an invisible glyph.
            return "char(" + (int)character + ")";
        }
    }

    /**
     * A special character that inserts a whole element rather than a char, which is why
     * getCharacter answers null.
     */
    public static class AtomicElementDef implements SpecialCharacterDef {
        public final ElementTreeNode node;
        public final String name;
        public final String menuPath;

        public AtomicElementDef(ElementTreeNode node, String name, String menuPath) {
            this.name = name;
            this.node = node;
            this.menuPath = menuPath;
        }

        /**
         * Builds the element itself: a branch node named "Special" whose "name" attribute carries
         * specialElementName.
         */
        public AtomicElementDef(String specialElementName, String name, String menuPath) {
            this.name = name;
            this.node = ElementTreeNode.createBranchNode("Special");
            this.node.setAttr("name", specialElementName);
            this.menuPath = menuPath;
        }

        @Override
        public String name() {
            return name;
        }
        @Override
        public Character getCharacter() {
            return null;
        }
        @Override
        public ElementContentNode createContent(Style logicalCharacterStyle) {
            // The element node is wrapped in a character style run based on the logical style, and
            // the content is built from that run, not from a text string.
            CharacterStyleRun csr = RichTextEditorUtil.createAtomicElementStyleRun(node, logicalCharacterStyle);
            return new ElementContentNode(new RichTextContent(logicalCharacterStyle, csr));
        }
        @Override
        public String menuPath() {
            return menuPath;
        }
    }

    /**
     * A Unicode special character that, on insertion, styles its char with an icon and extra
     * attributes on top of the current character style; the display char is always the char
     * itself.
     */
    public static class SpecialCharacterStyleElement extends UnicodeCharacterDef {
        private final ElementTreeNode configNode;
        private final AttributeSet addAttributes;
        private final Icon icon;

        public SpecialCharacterStyleElement(char c, ElementTreeNode configNode,
                AttributeSet addAttributes, String menuPath,
                String name, boolean isNewLine, boolean isBlank) {
            super(c, c, menuPath, name, isNewLine, isBlank);
            this.configNode = configNode;
            this.addAttributes = addAttributes;
            // The icon shows the entry's name in blue with a frame, in the small system font, and
            // is built once per definition and reused for every insertion.
            this.icon = new SmallTextIcon(name, Color.BLUE, true, CSSwingUtilities.getSmallSystemFont());
        }

        @Override
        public ElementContentNode createContent(Style characterStyle) {
            // First the current style is modified by configNode, then wrapped in a
            // SpecialCharacterStyle that carries the icon and a copy of addAttributes, so the
            // stored attribute set is not shared with the new style.
            ModifiedStyle modifiedStyle = ModifiedStyle.create(characterStyle, configNode, characterStyle);
            SpecialCharacterStyle specialCharacterStyle = SpecialCharacterStyle.create(modifiedStyle, icon, new SimpleAttributeSet(addAttributes));
            return super.createContent(specialCharacterStyle);
        }
    }

    private final String storyId;
    private final TagDef[] tagDefs;
    private final TextVariableDef[] textVariableDefs;
    private final Style[] paragraphStyles;
    private final Style[] characterStyles;
    private final Style defaultParagraphStyle;
    private final Style defaultCharacterStyle;
    private final RichTextEditorDef.SpecialCharacterDef[] specialCharacterDefs;
    private final ICMLReader.ChangeTrackingInfo changeTrackingInfo;
    private final String appliedLanguage;
    private final List<ICMLReader.ConditionInfo> conditionInfos;

    /**
     * Arrays and the list are stored as given and the getters return them as they are, without
     * copying, so changes a caller makes to them show up through this definition.
     */
    public RichTextEditorDef(String storyId, TagDef[] tagDefs,
            TextVariableDef[] textVariableDefs,
            Style[] paragraphStyles, Style[] characterStyles,
            Style defaultParagraphStyle, Style defaultCharacterStyle,
            String appliedLanguage, SpecialCharacterDef[] specialCharacterDefs,
            ICMLReader.ChangeTrackingInfo changeTrackingInfo, List<ICMLReader.ConditionInfo> conditionInfos) {
        this.storyId = storyId;
        this.tagDefs = tagDefs;
        this.textVariableDefs = textVariableDefs;
        this.paragraphStyles = paragraphStyles;
        this.characterStyles = characterStyles;
        this.defaultParagraphStyle = defaultParagraphStyle;
        this.defaultCharacterStyle = defaultCharacterStyle;
        this.appliedLanguage = appliedLanguage;
        this.specialCharacterDefs = specialCharacterDefs;
        this.changeTrackingInfo = changeTrackingInfo;
        this.conditionInfos = conditionInfos;
    }

    /**
     * Returns the story id
     */
    public String getStoryId() {
        return this.storyId;
    }

    public TagDef[] getTagDefs() {
        return this.tagDefs;
    }

    public TextVariableDef[] getTextVariableDefs() {
        return this.textVariableDefs;
    }

    public Style[] getParagraphStyles() {
        return this.paragraphStyles;
    }

    public Style[] getCharacterStyles() {
        return this.characterStyles;
    }

    public Style getDefaultParagraphStyle() {
        return this.defaultParagraphStyle;
    }
    public Style getDefaultCharacterStyle() {
        return this.defaultCharacterStyle;
    }

    public SpecialCharacterDef[] getSpecialCharacterDefs() {
        return this.specialCharacterDefs;
    }
    public ICMLReader.ChangeTrackingInfo getChangeTrackingInfo() {
        return this.changeTrackingInfo;
    }

    /**
     * Gets the applied language
     */
    public String getAppliedLanguage() {
        return this.appliedLanguage;
    }

    /**
     * Gets the list of conditions used
     */
    public List<ICMLReader.ConditionInfo> getConditionInfos() {
        return this.conditionInfos;
    }
}
