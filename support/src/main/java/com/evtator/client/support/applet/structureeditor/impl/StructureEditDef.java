package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.DTDRef;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.ImportDef;
import com.evtator.client.support.applet.structureeditor.impl.misc.Snippet;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.ParsableValueKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.KeyStroke;

/**
 * This interface specifies the actually edited data.
 */
public interface StructureEditDef {

    /**
     * When true, element names in menus are sorted.
     */
    ParsableValueKey.BooleanKey OPTION_KEY_SORT_ELEMENT_NAMES = new ParsableValueKey.BooleanKey("sort-element-names-in-menus");

    /**
     * When true, the DTD declaration is left out when the document is written.
     */
    ParsableValueKey.BooleanKey OPTION_KEY_OMIT_DTD_DECL_ON_WRITE = new ParsableValueKey.BooleanKey("omit-dtd-decl-on-write");

    /**
     * Namespace prefix used for XInclude elements.
     */
    ParsableValueKey.StringKey OPTION_KEY_XINCLUDE_NS_PREFIX = new ParsableValueKey.StringKey("xinclude-ns-prefix");

    /**
     * This is the name of the MIME type supported by instances of this
     * interface, for example "text/xml" for XML.
     */
    String getMimeType();

    /**
     * This is the stylesheet that defines the user interface, when it
     * is displayed.
     */
    StyleSheet getStyleSheet();

    /**
     * These are the names of all valid elements in this edited data,
     * when it should be possible for the user to choose such an
     * elements. So the hierarchy is not described here.
     */
    String[] getElementNames();

    /**
     * Returns true, iff the element with the given name is an
     * internal element, i.e. an element that is only
     * inserted automatically and can not be chosen as
     * abstract element type by the user.
     */
    boolean isInternalElementName(String elementName);

    /**
     * Returns an array containing elements that can be used for
     * inserting and removing tags in the user interface. Each such
     * tag is associated with preferred key strokes.
     */
    StructureEditDef.AddRemoveTagActionDef[] getAddRemoveTagActionDefs();

    /**
     * Returns a "regexp matcher" for the given element. The content of
     * the element is a validated sequence of nodes that matches this
     * expression.
     * If null is returned, the parent element is leaf
     * element which may not have any children.
     */
    RegExpMatcher.Matcher getContentSpec(String elementName);

    /**
     * Returns a short description of the content spec of the
     * given element in a user friendly format, for displaying
     * it for example in a status line. This can be simply your
     * DTD syntax, for example:
     *
     * <PRE>
     *    (ERROR | FORM)*
     *    (PARA | TABLE | GRAPHIC)+
     * </PRE>
     *
     * For illegal content specs, simply return the empty string "".
     */
    String getContentSpecDescr(String elementName);

    /**
     * Returns the name of the root element of the opened data.
     */
    String getRootElementName();

    /**
     * Returns the DTD reference for the opened data. The DTD reference
     * must not be modified and the result of this method may be null.
     */
    DTDRef getDTDRef();

    /**
     * Returns some initial content that is used as template for new content.
     * The result of this method may be <code>null</code>.
     */
    ElementContentProvider getTemplateContent();

    /**
     * Returns the custom content handler for the given element or <code>null</code>
     * if the element is edited through the normal (non-custom) edit pane.
     */
    CustomContentHandler getCustomContentHandler(String elementName);

    /**
     * Get the configuration for a custom content handler
     * @param elementName
     * @return the configuration item or <code>null</code> if no could be found
     */
    ElementTreeNode getCustomContentHandlerConfigItem(String elementName);

    /**
     * @return all custom content handlers registered for this document
     */
    Iterable<CustomContentHandler> getCustomContentHandlers();

    /**
     * Returns the attribute definitions for the given element.
     */
    AttributeDef[] getAttributeDefs(String elementName);

    /**
     * Returns the set of tokens (element names, declared entity names and
     * tokens for data) that may be contained by the given element name.
     * Must not be <code>null</code>
     * Must not be modified by the caller
     */
    Set<Object> getAllowableTokens(String elementName);

    /**
     * Returns whether the given element is a segment separator.
     */
    boolean isSegmentSeparator(String elementName);

    /**
     * Returns an auxiliary option for the given key. Default option values are
     * determined by the given default value.
     */
    <T> T getOption(Key<T> key, T defaultValue);

    /**
     * Returns a map that resolves snippet names to their corresponding definition.
     */
    public Map<String, Snippet> getSnippetMap();

    /** @return the list with all import handles or <code>null</code>/empty list for no import handles.
     * The list and its content is considered static and must not be modified. */
    public List<ImportDef> getImportDefs();

    /**
     * Get the configuration node for a data filter
     * @param elementName the element name of the root element processed by the filter
     * @return the configuration item or <code>null</code> if no could be found
     */
    ElementTreeNode getDataFilter(String elementName);

    /**
     * Immutable definition of one attribute of an element: name, type, mode and value.
     */
    class AttributeDef {

        /**
         * The name of the attribute.
         */
        public final String name;

        /**
         * The type of the attribute.
         */
        public final AttributeType type;

        /**
         * The mode how the attribute is used (compare with "#REQUIRED", "#IMPLIED"
         * and "#FIXED" in DTDs).
         */
        public final AttributeMode mode;

        /**
         * The value of the attribute.
         */
        public final String value;

        /**
         * Creates an attribute definition.
         */
        public AttributeDef(String name, AttributeType type, AttributeMode mode, String value) {
            // Fields are final and assigned once; value is stored as passed and may be null.
            this.name = name;
            this.type = type;
            this.mode = mode;
            this.value = value;
        }
    }

    /**
     * Modes follow the DTD keywords #REQUIRED, #IMPLIED and #FIXED.
     */
    enum AttributeMode {
        REQUIRED,
        IMPLIED,
        FIXED;
    }

    /**
     * Immutable pairing of a tag name with the keystrokes that add or remove it.
     */
    class AddRemoveTagActionDef {

        /**
         * The tag name.
         */
        public final String tagName;

        /**
         * The key stroke to insert a tag with the given tag name.
         */
        public final KeyStroke addKeyStroke;

        /**
         * The key stroke to remove a tag with the given tag name.
         */
        public final KeyStroke removeKeyStroke;

        /**
         * Creates an add/remove tag action definition for the given tag name.
         */
        public AddRemoveTagActionDef(String tagName, KeyStroke addKeyStroke, KeyStroke removeKeyStroke) {
            // The keystrokes are stored as passed and may be null.
            this.tagName = tagName;
            this.addKeyStroke = addKeyStroke;
            this.removeKeyStroke = removeKeyStroke;
        }
    }

    /**
     * The attribute type.
     */
    interface AttributeType {

        /**
         * Validates the given value. If the value should
         * not be used as a value for the attribute of this type,
         * an exception is thrown.
         */
        void validateValue(String value, StructureNode rootNode, StructureEditDef editDef)
            throws Exception;

        /**
         * If this type is a string-enumeration, this method
         * returns the list of all these options. Otherwise,
         * null is returned.
         */
        List<String> options();
    }

    /**
     * W3C attribute type "CDATA".
     */
    class StringType implements AttributeType {

        /**
         * Since actually any String is OK, simply returns.
         */
        @Override
        public void validateValue(String value, StructureNode rootNode, StructureEditDef editDef) {
        }

        /**
         * Returns null, since this is no String enumeration.
         */
        @Override
        public List<String> options() {
            // Null, not an empty list, signals that this type is not an enumeration.
            return null;
        }
    }

    /**
     * The attribute type represents an XML ID attribute. The value of such an
     * attribute is correct, iff it is a well-formed XML name (but not checked
     * for uniqueness).
     */
    class IDType implements AttributeType {

        /**
         * Checks that the given value is a well formed XML name.
         * Otherwise, an exception is thrown.
         */
        @Override
        public void validateValue(String value, StructureNode rootNode, StructureEditDef editDef)
            throws Exception {
            // Uniqueness of the ID in the document is not checked here; rootNode and editDef are
            // unused.
            Util.checkIsXMLName(value);
        }

        /**
         * Returns null, since this is no String enumeration.
         */
        @Override
        public List<String> options() {
            return null;
        }
    }

    /**
     * The attribute type represents an XML IDREF attribute. The value of such an
     * attribute is correct, iff it is a well-formed XML name.
     */
    class IDREFType implements AttributeType {

        /**
         * Checks that the given value is a well formed XML name.
         * Otherwise, an exception is thrown.
         */
        @Override
        public void validateValue(String value, StructureNode rootNode, StructureEditDef editDef)
            throws Exception {
            // Only the syntax is checked; whether an element with this ID exists is not checked.
            Util.checkIsXMLName(value);
        }

        /**
         * Returns null, since this is no String enumeration.
         */
        @Override
        public List<String> options() {
            return null;
        }
    }

    /**
     * The attribute type represents an XML IDREFS attribute. The value of such an
     * attribute is correct, iff it is a sequence of well-formed XML names.
     */
    class IDREFSType implements AttributeType {

        /**
         * Checks that the given value is a sequence of well formed XML names.
         * Otherwise, an exception is thrown.
         */
        @Override
        public void validateValue(String value, StructureNode rootNode, StructureEditDef editDef)
            throws Exception {
            // The whole value is checked as a list of names, not a single one.
            Util.checkIsXMLNames(value);
        }

        /**
         * Returns null, since this is no String enumeration.
         */
        @Override
        public List<String> options() {
            return null;
        }
    }

    /**
     * The attribute type represents an XML NMTOKEN attribute. The value of such an
     * attribute is correct, iff it is a well-formed XML name token.
     */
    class NMTokenType implements AttributeType {

        /**
         * Checks that the given value is a well formed XML name token.
         * Otherwise, an exception is thrown.
         */
        @Override
        public void validateValue(String value, StructureNode rootNode, StructureEditDef editDef) throws Exception {
            // Name tokens allow characters a name may not start with, so this check is looser than
            // the name check.
            Util.checkIsXMLNMToken(value);
        }

        /**
         * Returns null, since this is no String enumeration.
         */
        @Override
        public List<String> options() {
            return null;
        }
    }

    /**
     * The attribute type represents an XML NMTOKENS attribute. The value of such an
     * attribute is correct, iff it is a sequence of well-formed XML name tokens.
     */
    class NMTokensType implements AttributeType {

        /**
         * Checks that the given value is a sequence of well formed XML name tokens.
         * Otherwise, an exception is thrown.
         */
        @Override
        public void validateValue(String value, StructureNode rootNode, StructureEditDef editDef) throws Exception {
            // The value is checked as a list of name tokens.
            Util.checkIsXMLNMTokens(value);
        }

        /**
         * Returns null, since this is no String enumeration.
         */
        @Override
        public List<String> options() {
            return null;
        }
    }

    /**
     * The attribute type represents an XML ENTITY attribute.
     */
    class EntityType implements AttributeType {

        /**
         * Checks that the value is a well formed XML name; whether such an entity is declared is
         * not checked.
         */
        @Override
        public void validateValue(String value, StructureNode rootNode, StructureEditDef editDef) throws Exception {
            // Only the syntax of the name is checked.
            Util.checkIsXMLName(value);
        }

        /**
         * Returns null, since this is no String enumeration.
         */
        @Override
        public List<String> options() {
            return null;
        }
    }

    /**
     * The attribute type represents an XML ENTITIES attribute.
     */
    class EntitiesType implements AttributeType {

        /**
         * Checks that the given value is a sequence of well formed XML names.
         * Otherwise, an exception is thrown.
         */
        @Override
        public void validateValue(String value, StructureNode rootNode, StructureEditDef editDef) throws Exception {
            // Whether the named entities are declared is not checked.
            Util.checkIsXMLNames(value);
        }

        /**
         * Returns null, since this is no String enumeration.
         */
        @Override
        public List<String> options() {
            return null;
        }
    }

    /**
     * This is the attribute type used for string-enumerations. Not
     * even the case of the result of {@link #options()} must be changed,
     * since this strings must match accordingly.
     */
    class EnumType implements AttributeType {

        /**
         * The options list.
         */
        private final List<String> options;

        /**
         * Creates a string enumeration
         */
        public EnumType(List<String> options) {
            // The list is kept as given, not copied, so later changes by the caller change the
            // allowed values.
            this.options = options;
        }

        /**
         * If the given string is one of the <options>, no exception
         * is thrown. Otherwise, an exception is thrown.
         */
        @Override
        public void validateValue(String value, StructureNode rootNode, StructureEditDef editDef)
            throws Exception {
            // Matching uses equals, so it is case sensitive; a null value fails unless the list
            // contains null.
            if (!options.contains(value)) {
                // The message lists all allowed values so the user can see the choices.
                throw new Exception("Illegal value '" + value + "', expected: one of " + options);
            }
        }

        /**
         * Returns the options list.
         */
        @Override
        public List<String> options() {
            return options;
        }
    }
}
