/*
 * Declares the classes that make up the structure editor configuration, with Config as the root
 * and each of its fields holding one of the nested element types or a list of them. The fields
 * carry DataBinding annotations such as @Doc and @Optional, and the classes extend
 * DataBinding.SyntaxElement. DTD declarations are the one polymorphic part: DTDDecl admits the
 * three classes named in its @Alt, and each of them passes itself to a DTDDeclHandler through
 * accept. Several entries point at one another by key, such as an import definition naming a
 * snippet and a filter. main hands Config.class to DataBinding.toSchema and prints the resulting
 * schema tree as XML.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.DataBinding;
import com.evtator.client.support.applet.misc.DataBinding.Alt;
import com.evtator.client.support.applet.misc.DataBinding.Any;
import com.evtator.client.support.applet.misc.DataBinding.Doc;
import com.evtator.client.support.applet.misc.DataBinding.HideElement;
import com.evtator.client.support.applet.misc.DataBinding.Name;
import com.evtator.client.support.applet.misc.DataBinding.Names;
import com.evtator.client.support.applet.misc.DataBinding.Optional;
import com.evtator.client.support.applet.misc.DataBinding.Text;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.Color;
import java.util.List;

/**
 * The {@link DataBinding.SyntaxElement} classes for the Structure Editor configuration.
 */
@SuppressWarnings("javadoc")
public class ConfigSchema
{
    /* Top level */

    @Names({ "config", "template" })
    public static class Config extends DataBinding.SyntaxElement
    {
        // Unlike the other fields here, this one gives its name explicitly through @Name.
        @Optional
        @Name("publicId")
        @Doc("Public id of DTD. Currently unused.")
        public String publicId;

        // Each LocalizationProperties groups the key and text entries for one locale.
        @Doc("Localizations used in input form.")
        @Optional
        public List<LocalizationProperties> localization;

        // Each Variant links a key and a display name to the root element name it stands for.
        @Doc("Variants corresponding to different possible root element names.\n"
            + "Only applicable for zip-based DTDs.")
        @Optional
        public List<Variant> variants;

        // Entries may mix Elementdecl, Attlist and Attrdecl. DTDReader.read(String,
        // ElementTreeNode) builds a node named dtd whose elementdecl and attrdecl children carry
        // attributes that mirror the fields of Elementdecl and Attrdecl.
        @Optional
        @Doc("DTD section. Not applicable for zip-based DTDs.")
        public List<DTDDecl> dtd;

        // Each Style applies to the names or paths in its selector list.
        @Optional
        @Doc("Stylesheet for XML elements.")
        public List<Style> styles;

        // Each handler binds one XML element name to a handler id.
        @Optional
        @Doc("Handlers for special XML elements not shown as tagged text (e.g., images).")
        public List<CustomContentHandler> customContentHandlers;

        // Unlike its siblings this is a single object, not a list, so at most one separator
        // section is held.
        @Optional
        @Doc("Segment separators used with translation.")
        public SegmentSeparators segmentSeparators;

        // The content is held as a raw ElementTreeNode rather than a bound class, so its shape is
        // not fixed by this schema.
        @Optional
        @Doc("Initial content used when creating a new asset by opening input form with Content Editor.")
        public ElementTreeNode content;

        // These are plain key and value pairs, hidden with @HideElement and documented by no @Doc.
        @HideElement
        @Optional
        public List<Option> options;

        // A snippet can be looked up by its key, which ImportDef.snippetKey names.
        @Optional
        @Doc("Content snippets. Snippets can be available directly for user, or can be referred to in import definitions.")
        public List<Snippet> snippets;

        // Each definition names a snippet to apply, and optionally a filter by key or given
        // inline.
        @Optional
        @Doc("Defining what elements to create when receiving external data through copy/paste or drag/drop operations")
        public List<ImportDef> importDefs;

        // A Filter declares only a key, which ImportDef.filterKey and
        // CustomContentHandler.filterKey can name.
        @Optional
        @Doc("Defines filters for accepted assets in certain operations (e.g., drop operations).")
        public List<Filter> filters;
    }

    // localization

    @Name("properties")
    public static class LocalizationProperties extends DataBinding.SyntaxElement
    {
        @Doc("Locale (e.g., 'en'). Empty for default locale.")
        public String locale;

        /**
         * Each LocalizationEntry pairs a key with the localized text.
         */
        @HideElement
        @Doc("Localization items.")
        public List<LocalizationEntry> entries;
    }

    @Name("entry")
    public static class LocalizationEntry extends DataBinding.SyntaxElement
    {
        @Doc("Entry key.")
        public String key;

        @Text
        @HideElement
        @Doc("Localization text")
        public String text;
    }

    /**
     * Variants are told apart by key; rootElementName ties a variant to the name of the XML root
     * element.
     */
    public static class Variant extends DataBinding.SyntaxElement
    {
        @Doc("Variant key.")
        public String key;

        @Doc("Display name in selection dialog.")
        public String displayName;

        @Doc("Name of XML root element.")
        public String rootElementName;
    }

    /* DTD */

    public interface DTDDeclHandler
    {
        /**
         * Of the three overloads, only this one declares no ParseException, so handling an element
         * declaration cannot throw that checked exception.
         */
        void handle(Elementdecl elementDecl);
        void handle(Attlist attList) throws ParseException;
        void handle(Attrdecl attrDecl) throws ParseException;
    }

    @Alt({Elementdecl.class, Attlist.class, Attrdecl.class})
    public interface DTDDecl
    {
        // Each implementation calls h.handle(this), so the compiler picks the handle overload that
        // matches the concrete class: an Attlist reaches handle(Attlist).
        void accept(DTDDeclHandler h) throws ParseException;

        // Each implementation returns the object itself.
        DataBinding.SyntaxElement syntaxElement();
    }

    public static class Elementdecl extends DataBinding.SyntaxElement implements DTDDecl
    {
        @Doc("XML element name.")
        public String name;

        /**
         * The content model in DTD syntax, such as (title,para*) or EMPTY; DTDReader fills the
         * same value from the model string the parser reports.
         */
        @Doc("Element content specification. See See section 'Element content' in XML specification.")
        public String content;

        @Override
        public void accept(DTDDeclHandler h) throws ParseException
        {
            // handle(Elementdecl) throws no ParseException, but accept still declares it to match
            // the interface.
            h.handle(this);
        }

        @Override
        public DataBinding.SyntaxElement syntaxElement()
        {
            return this;
        }
    }

    /**
     * Groups several Att entries under one element name; Attrdecl instead declares one attribute
     * per entry.
     */
    public static class Attlist extends DataBinding.SyntaxElement implements DTDDecl
    {
        @Doc("XML element name.")
        public String elementName;

        @HideElement
        @Doc("List of allowed attributes.")
        public List<Att> attlist;

        @Override
        public void accept(DTDDeclHandler h) throws ParseException
        {
            h.handle(this);
        }

        @Override
        public DataBinding.SyntaxElement syntaxElement()
        {
            return this;
        }
    }

    /**
     * Has the same fields as Attrdecl except for the element name, which comes from the enclosing
     * Attlist.
     */
    public static class Att extends DataBinding.SyntaxElement
    {
        @Doc("Attribute name")
        public String name;

        /**
         * Written in DTD syntax, the same strings DTDReader.toAttributeType maps, such as CDATA or
         * (left|right).
         */
        @Optional
        @Doc("Attribute type. See section 'Attribute Types' in XML specification.")
        public String type;

        /**
         * DTDReader.toAttributeMode maps these strings, and it treats a missing mode as #IMPLIED.
         */
        @Optional
        @Doc("Mode (#IMPLIED, #REQUIRED or #FIXED). See section 'Attribute defaults' in XML specification.")
        public String mode;

        @Optional
        @Doc("Default value. See section 'Attribute defaults' in XML specification.")
        public String value;
    }

    /**
     * One attribute of one element per entry.
     */
    public static class Attrdecl extends DataBinding.SyntaxElement implements DTDDecl
    {
        @Doc("XML element name.")
        public String elementName;

        @Doc("Attribute name")
        public String attrName;

        @Optional
        @Doc("Attribute type. See section 'Attribute Types' in XML specification.")
        public String type;

        @Optional
        @Doc("Mode (#IMPLIED, #REQUIRED or #FIXED). See section 'Attribute defaults' in XML specification.")
        public String mode;

        @Optional
        @Doc("Default value. See section 'Attribute defaults' in XML specification.")
        public String value;

        @Override
        public void accept(DTDDeclHandler h) throws ParseException
        {
            h.handle(this);
        }

        @Override
        public DataBinding.SyntaxElement syntaxElement()
        {
            return this;
        }
    }

    /* Style and other config stuff */

    public static class Style extends DataBinding.SyntaxElement
    {
        @Doc("List of element names or paths this style applies to. A selector of the form path@attr refers to an attribute."
            + "A selector of the form #value or path@attr#value refers to an enumerated value.")
        public List<String> selector;

        @Optional
        @Doc("Foreground color.")
        public Color bodyFgColor;

        @Optional
        @Doc("Background color.")
        public Color bodyBgColor;

        @Optional
        @Doc("Keyboard shortcut. Only applicable to element names (not paths consisting of two or more element names)."
             + "\nOnly a character can be specified, modifiers are fixed Ctrl+Shift for add operation and"
             + "\nAlt+Shift for remove operation.")
        public String shortcut;

        @Optional
        @Doc("Font family. Only 'Dialog', 'Serif', 'SansSerif', and 'Monospaced' are guaranteed to exist on every platform.")
        public String fontFamily;

        @Optional
        @Doc("Font size. If prefixed with + or - the size is relative to parent element.")
        public String fontSize; // e.g. +2

        @Optional
        @Doc("Font style ('bold' and/or 'italic' separated by a blank.)")
        public String fontStyle;

        /**
         * A primitive boolean, so it is false whenever it is never assigned.
         */
        @Optional
        @Doc("Superscript property.")
        public boolean superscript;

        /**
         * A primitive boolean, so it is false whenever it is never assigned.
         */
        @Optional
        @Doc("Subscript property.")
        public boolean subscript;

        @Optional
        @Doc("Tag color.")
        public Color tagColor;

        @Optional
        @Doc("Display name of element.")
        public String displayName;

        /**
         * Takes one of the six TagType constants.
         */
        @Optional
        @Doc("Type of opening tag.")
        public TagType OpenTagType;

        @Optional
        @Doc("Type of closing tag.")
        public TagType CloseTagType;

        @Optional
        @Doc("Path at which given element shoud appear in menu hierarchy. Example: '/a/b/c'.")
        public String menuPath;

        /**
         * A primitive boolean, so it is false whenever it is never assigned.
         */
        @Optional
        @Doc("Smart newline property. If set, new elements are automatically created when entering a newline character.\n"
           + "Practical e.g. for list items.")
        public boolean smartNewLine;

        /**
         * Free-form key and value pairs held as Property entries.
         */
        @HideElement
        @Doc("Key/value properties.")
        public List<Property> properties;
    }

    /**
     * The six display styles that OpenTagType and CloseTagType can take.
     */
    public enum TagType
    {
        NAMED,
        UNNAMED,
        BRACKET,
        DOT,
        LABEL,
        HLINE
    }

    public static class Property extends DataBinding.SyntaxElement
    {
        public String key;
        public String value;
    }

    @Any
    public static class CustomContentHandler extends DataBinding.SyntaxElement
    {
        @Doc("XML element name.")
        public String elementName;

        @Doc("Handler id. Currently supported:\n"
            + "- 'asset': placed asset displayed using its preview image (if available) and a label consisting\n"
            + "           of asset icon and asset name\n"
            + "- 'asset-link': placed asset as a link containing marked up content; asset preview is shown in opening tag\n"
            + "- 'asset-link-nopreview': same as above but without asset preview in opening tag"
            )
        public String handlerId;

        @Optional
        public String filterKey;

        @Optional
        @Doc("Attribute name storing asset URL or asset id for handlers of placed assets.")
        public String assetRefAttribute;

        // for placed assets
        @HideElement
        public List<Transformation> transformations;
    }

    /**
     * One entry per transformation key inside a CustomContentHandler.
     */
    public static class Transformation extends DataBinding.SyntaxElement
    {
        @Doc("Transformation key this configuration pertains to; if \"\" provides default settings for all transformation keys")
        public String key;

        /**
         * A primitive boolean, so it is false whenever it is never assigned.
         */
        @Doc("[default: false] if set to true, no content-in-content preview is displayed")
        @Optional
        public boolean hidePreview;

        @Doc("[default: 300] (maximum) width of preview in pixels;\n"
            + "content is wrapped at this width; actual width can be smaller\n"
            + "if use-actual-preview-width is set")
        @Optional
        public int previewWidth;

        @Doc("[default: 50] maximum height of preview in pixels;\n"
            + "content is clipped at bottom accordingly")
        @Optional
        public int previewMaxHeight;

        /**
         * A primitive boolean, so it is false whenever it is never assigned.
         */
        @Doc("[default: false] if set to true, no additional\n"
            + "line showing asset icon and description is displayed")
        @Optional
        public boolean hideAssetInfo;

        /**
         * A primitive boolean, so it is false whenever it is never assigned.
         */
        @Doc("[default: false] if set to true and content is narrower than\n"
            + "preview-width, use actual (narrower) width")
        @Optional
        public boolean useActualPreviewWidth;
    }

    /**
     * Separator element names can be given in two places, the elementNames list and the optional
     * SegmentSeparator children.
     */
    public static class SegmentSeparators extends DataBinding.SyntaxElement
    {
        @Doc("Comma-separated names of elements acting as segment separators.")
        public List<String> elementNames;

        @Optional
        @HideElement
        public List<SegmentSeparator> children;
    }

    /**
     * Names one separator element as a child element instead of as part of the elementNames list.
     */
    public static class SegmentSeparator extends DataBinding.SyntaxElement
    {
        @Doc("Name of element acting as segment separators.")
        public String elementName;
    }

    /**
     * One entry of Config.options.
     */
    public static class Option extends DataBinding.SyntaxElement
    {
        @Doc("Option key.")
        public String key;

        @Doc("Option value.")
        public String value;
    }

    @Any
    public static class Snippet extends DataBinding.SyntaxElement
    {
        @Doc("Snippet key.")
        public String key;
        @Optional
        @Doc("Snippet title. Shown e.g. in menus.")
        public String title;
        @Optional
        @Doc("Menu path. E.g. '/a/b/c'. If missing or empty, snippet will not appear in menus.")
        public String menuPath;
        /**
         * A list of parent element names, so an empty list names no parent.
         */
        @Optional
        @Doc("Scope where snippet can be applied (comma-separated list of parent element names).")
        public List<String> scope;
    }

    /**
     * Both ways of giving a filter are optional, by filterKey naming a Filter or by the inline
     * filter tree.
     */
    public static class ImportDef extends DataBinding.SyntaxElement
    {
        @Doc("Key of snippet to apply on import.")
        public String snippetKey;

        @Optional
        @Doc("Key of filter for allowable import data.")
        public String filterKey;

        // you can define the filter directly on the ImportDef or using a filter key as above
        @Optional
        @Doc("Filter for allowable import data.")
        public ElementTreeNode filter;
    }

    @Any
    public static class Filter extends DataBinding.SyntaxElement
    {
        @Doc("Filter key.")
        public String key;
    }

    /**
     * Prints the schema derived from the Config class and the nested classes it refers to.
     */
    public static void main(String []args)
    {
        // The second argument is the schema location string that goes with the generated schema.
        ElementTreeNode schema = DataBinding.toSchema(Config.class,
            "http://www.evtator.com/xml/4.2/content-editor-inputform-schema.xsd");

        System.out.println(AppletUtil.createXml(schema, true));
    }
}
