/*
 * Builds the icons that mark where each element starts and ends in the structured editor, taking
 * shape, colour, display name and fonts from the style sheet by element path. getOpenTag and
 * getCloseTag wrap these icons in Tag objects. An open tag whose element has a custom content
 * handler that asks for a start-tag component gets a composite of the icon and that component
 * instead. Icons are cached per full path, in separate maps for open and close tags.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.StyleSheet.TagType;
import com.evtator.client.support.applet.util.CSSwingUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class TagFactory
{
    /**
     * Small system font for the tag label, passed to every icon type except LABEL; the content
     * font is looked up per path.
     */
    private static final Font FONT = CSSwingUtilities.getSmallSystemFont();

    private final StyleSheet styleSheet;
    private final StructuredDocument structuredDocument;

    /**
     * When true, any path whose tag type resolves to NAMED is drawn as UNNAMED instead.
     */
    private final boolean hideTagNames;

    /**
     * Caches keyed by full element path, not bare name, so one element name under different
     * parents can look different; entries are only added, never removed here.
     */
    private HashMap<String,TagIcon> openTagIconStore = new HashMap<String,TagIcon>();
    private HashMap<String,TagIcon> closeTagIconStore = new HashMap<String,TagIcon>();

    public TagFactory(StyleSheet styleSheet, StructuredDocument structuredDocument, boolean hideTagNames)
    {
        this.styleSheet = styleSheet;
        this.structuredDocument = structuredDocument;
        this.hideTagNames = hideTagNames;
    }

    public boolean getHideTagNames()
    {
        return hideTagNames;
    }

    /**
     * The icon comes from the cache, but a custom component is created on every call and attached
     * to the node through StructuredDocumentUtil before it is wrapped.
     */
    public Tag getOpenTag(StructureNode node, String tagPath, ElementContentNode content, boolean readOnly, int offset)
    {
        String tagName = node.getElementName();
        TagIcon tagIcon = getOpenTagIcon(tagPath);
        StructureEditDef editDef = structuredDocument.getModel().getEditDef();
        CustomContentHandler customContentHandler = editDef.getCustomContentHandler(tagName);
        // With no handler for this element name, or a handler that does not ask for a start-tag
        // component, the icon-only Tag is returned.
        if (customContentHandler != null && customContentHandler.useCustomComponentInStartTag())
        {
            ElementTreeNode configItem = editDef.getCustomContentHandlerConfigItem(tagName);
            JComponent customComponent = customContentHandler.createComponent(structuredDocument, node, configItem, content, readOnly, offset);
            StructuredDocumentUtil.setCustomComponent(node, customComponent);
            return new Tag(tagIcon, new OpenTagComponent(tagIcon, customComponent));
        }
        return new Tag(tagIcon);
    }

    /**
     * Unlike getOpenTag, the path comes from the node itself, and a close tag never gets a custom
     * component.
     */
    public Tag getCloseTag(StructureNode node)
    {
        String tagPath = node.getElementNamePath();
        TagIcon tagIcon = getCloseTagIcon(tagPath);
        return new Tag(tagIcon);
    }

    /**
     * The last path segment is the fallback display name: for "book/chapter/title" lastIndexOf
     * returns 12, giving "title"; a path without '/' gives -1 and is used whole.
     */
    private TagIcon getOpenTagIcon(String tagPath)
    {
        String tagName = tagPath;
        int i = tagPath.lastIndexOf('/');
        if (i >= 0)
            tagName = tagPath.substring(i + 1);

        TagIcon tagIcon = openTagIconStore.get(tagPath);
        if (tagIcon == null)
        {
            AttributeSet as = styleSheet.getAttributes(tagPath);
            // A path with no style sheet entry still gets an icon, with its font derived from an
            // empty attribute set.
            if (as == null)
                as = SimpleAttributeSet.EMPTY;

            Font contentFont = structuredDocument.getFont(as);

            TagType tagType = getOpenTagType(tagPath);

            // Uses the TAG_DISPLAY_NAME property for the path, with the bare element name passed
            // as the default.
            String displayName = styleSheet.getProperty(tagPath, StyleSheet.TAG_DISPLAY_NAME, tagName);
            // false marks each icon built here as an open tag; LABEL icons take only the content
            // font.
            switch (tagType)
            {
                case NAMED:
                    tagIcon = new DefaultTagIcon(false, displayName, getColor(tagPath), FONT, contentFont);
                    break;
                case UNNAMED:
                    tagIcon = new AngleTagIcon(false, displayName, getColor(tagPath), FONT, contentFont);
                    break;
                case BRACKET:
                    tagIcon = new BracketTagIcon(false, displayName, getColor(tagPath), FONT, contentFont);
                    break;
                case DOT:
                    tagIcon = new DotTagIcon(false, displayName, getColor(tagPath), FONT, contentFont);
                    break;
                case LABEL:
                    tagIcon = new LabelTagIcon(false, displayName, getColor(tagPath), contentFont);
                    break;
                case HLINE:
                    tagIcon = new HLineTagIcon(false, displayName, getColor(tagPath), FONT, contentFont);
                    break;
                default:
                    throw new RuntimeException("Unreachable");
            }
            openTagIconStore.put(tagPath, tagIcon);
        }
        return tagIcon;
    }

    /**
     * Same as getOpenTagIcon, except that it reads CLOSE_TAG_TYPE, passes true for the close flag
     * and caches in closeTagIconStore, so one path can have different open and close shapes.
     */
    private TagIcon getCloseTagIcon(String tagPath)
    {
        String tagName = tagPath;
        int i = tagPath.lastIndexOf('/');
        if (i >= 0)
            tagName = tagPath.substring(i + 1);

        TagIcon tagIcon = closeTagIconStore.get(tagPath);
        if (tagIcon == null)
        {
            AttributeSet as = styleSheet.getAttributes(tagPath);
            if (as == null)
                as = SimpleAttributeSet.EMPTY;

            Font contentFont = structuredDocument.getFont(as);

            TagType tagType = getCloseTagType(tagPath);

            String displayName = styleSheet.getProperty(tagPath, StyleSheet.TAG_DISPLAY_NAME, tagName);
            switch (tagType)
            {
                case NAMED:
                    tagIcon = new DefaultTagIcon(true, displayName, getColor(tagPath), FONT, contentFont);
                    break;
                case UNNAMED:
                    tagIcon = new AngleTagIcon(true, displayName, getColor(tagPath), FONT, contentFont);
                    break;
                case BRACKET:
                    tagIcon = new BracketTagIcon(true, displayName, getColor(tagPath), FONT, contentFont);
                    break;
                case DOT:
                    tagIcon = new DotTagIcon(true, displayName, getColor(tagPath), FONT, contentFont);
                    break;
                case LABEL:
                    tagIcon = new LabelTagIcon(true, displayName, getColor(tagPath), contentFont);
                    break;
                case HLINE:
                    tagIcon = new HLineTagIcon(true, displayName, getColor(tagPath), FONT, contentFont);
                    break;
                default:
                    throw new RuntimeException("Unreachable");
            }
            closeTagIconStore.put(tagPath, tagIcon);
        }
        return tagIcon;
    }

    /**
     * Defaults to NAMED when the style sheet sets no type; with hideTagNames, NAMED turns a
     * DefaultTagIcon into an AngleTagIcon, and other types stay as configured.
     */
    private TagType getOpenTagType(String tagPath)
    {
        TagType tagType = styleSheet.getProperty(tagPath, StyleSheet.OPEN_TAG_TYPE, TagType.NAMED);
        if (TagType.NAMED.equals(tagType) && hideTagNames)
            tagType = TagType.UNNAMED;
        return tagType;
    }

    private TagType getCloseTagType(String tagPath)
    {
        TagType tagType = styleSheet.getProperty(tagPath, StyleSheet.CLOSE_TAG_TYPE, TagType.NAMED);
        if (TagType.NAMED.equals(tagType) && hideTagNames)
            tagType = TagType.UNNAMED;
        return tagType;
    }

    private Color getColor(String tagPath)
    {
        return styleSheet.getProperty(tagPath, StyleSheet.TAG_COLOR, StyleSheet.DEFAULT_TAG_COLOR);
    }

    private static class OpenTagComponent extends JComponent
    {
        public OpenTagComponent(TagIcon icon, JComponent component)
        {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            JComponent label = new IconComponent(icon);
            add(label);
            add(component);

            // BoxLayout lines up each child's alignment point, so the point three quarters down
            // the icon sits level with the bottom edge of the custom component.
            label.setAlignmentY(0.75f);
            component.setAlignmentY(1f);
        }
    }

    /**
     * Preferred, minimum and maximum sizes all equal the icon size measured once at construction,
     * so BoxLayout neither stretches nor shrinks it.
     */
    private static class IconComponent extends JComponent
    {
        private final Icon icon;
        private final Dimension size;

        public IconComponent(Icon icon)
        {
            this.icon = icon;
            size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
        }

        @Override
        public Dimension getPreferredSize()
        {
            return size;
        }

        @Override
        public Dimension getMinimumSize()
        {
            return size;
        }

        @Override
        public Dimension getMaximumSize()
        {
            return size;
        }

        @Override
        public void paint(Graphics g)
        {
            // Draws the icon at the component origin; nothing else is painted.
            icon.paintIcon(this, g, 0, 0);
        }

    }

}
