/*
 * Collects element declarations, attribute definitions, styles, shortcuts, custom-content handler
 * bindings, segment separators, snippets, data filters, import definitions and template content,
 * then assembles them into a StructureEditDef and a StructureModel. Input arrives in three ways:
 * direct calls, DTD declarations passed back through the DTDHandler methods, and a configuration
 * XML tree that DataBinding maps onto ConfigSchema.Config before the load* helpers process it.
 * Problems are not thrown as they occur; each one becomes an ERROR or WARNING entry in a shared
 * list. The public loadTemplate variants then call finish, which throws if any error was recorded
 * and otherwise hands the warnings to the message handler. createEditDef copies the collected
 * state into a DefaultStructureEditDef, and createStructureModel builds on it.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.misc.ConfigurationException;
import com.evtator.client.support.applet.misc.DTDRef;
import com.evtator.client.support.applet.misc.DataBinding;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeNode.PositionDescr;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.misc.ErrorMessage;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Handlers;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.misc.OperationCanceledException;
import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.misc.Selector;
import com.evtator.client.support.applet.richtexteditor.PlaceholderCustomContentHandler;
import com.evtator.client.support.applet.structureeditor.impl.ConfigSchema;
import com.evtator.client.support.applet.structureeditor.impl.ConfigSchema.Att;
import com.evtator.client.support.applet.structureeditor.impl.ConfigSchema.Attlist;
import com.evtator.client.support.applet.structureeditor.impl.ConfigSchema.Attrdecl;
import com.evtator.client.support.applet.structureeditor.impl.ConfigSchema.DTDDeclHandler;
import com.evtator.client.support.applet.structureeditor.impl.ConfigSchema.Elementdecl;
import com.evtator.client.support.applet.structureeditor.impl.ConfigSchema.Property;
import com.evtator.client.support.applet.structureeditor.impl.DTDReader;
import com.evtator.client.support.applet.structureeditor.impl.DefaultStructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.DefaultStyleSheet;
import com.evtator.client.support.applet.structureeditor.impl.EStyleConstants;
import com.evtator.client.support.applet.structureeditor.impl.ElementTypeDecl;
import com.evtator.client.support.applet.structureeditor.impl.PlainTextContentManager;
import com.evtator.client.support.applet.structureeditor.impl.RegExpMatcher;
import com.evtator.client.support.applet.structureeditor.impl.RegExpMatcher.Matcher;
import com.evtator.client.support.applet.structureeditor.impl.RegExpMatcher.RegExp;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.AttributeDef;
import com.evtator.client.support.applet.structureeditor.impl.StyleSheet;
import com.evtator.client.support.applet.structureeditor.impl.TextContentManager;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.XMLElementContentProvider;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.ImportDef;
import com.evtator.client.support.applet.structureeditor.impl.misc.Snippet;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.DetailedMessage;
import com.evtator.client.support.applet.util.ErrorHandler;
import com.evtator.client.support.applet.util.Fct;
import com.evtator.client.support.applet.util.Functions;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.ParsableValueKey;
import com.evtator.client.support.applet.util.PropertySet;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.KeyStroke;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

import org.xml.sax.InputSource;

/**
 * Utility class for creating a {@link StructureEditDef}.
 * All parse errors are collected in a list. Obtain this list with {@link #getErrors()}.<br>
 * <br>
 * The method {@link #finish()} throws a {@link ConfigurationException} if there are errors (XML parse errors
 * or DTD content spec parse errors). If there are only warnings, finish() passes them to the message handler.
 */
public class StructureEditorBuilder2 implements DTDHandler, Cloneable {

    /**
     * Receives the combined warning text from finish when warnings were recorded but no errors.
     */
    private final Handler<DetailedMessage> messageHandler;
    /**
     * Errors and warnings in the order they were reported, each with a position. The list is never
     * cleared, so every finish call sees all messages recorded since construction or since
     * cloning.
     */
    private List<ErrorMessage> errorList = MiscUtil.newArrayList();
    private String mimeType;
    /**
     * Set by the constructor or the setter, and replaced whenever template content is loaded,
     * either from the configuration's content element or from a template file.
     */
    private String rootElementName;
    /**
     * Element name to content matcher. Its key set is the set of declared element names, used by
     * the duplicate check and by the undefined-name warnings in loadStyles. Insertion order
     * becomes the order of element names and tag actions in createEditDef.
     */
    private Map<String, Matcher> contentSpecMap = new LinkedHashMap<String, Matcher>();

    /** For each element name, the content spec unparsed. */
    private Map<String, String> contentSpecMapUnparsed = new LinkedHashMap<String, String>();
    /**
     * Element name to a one-character shortcut; createEditDef turns each into ctrl-shift and
     * alt-shift keystrokes.
     */
    private Map<String, String> shortcutMap = new HashMap<String, String>();
    /**
     * createEditDef resolves these IDs through customContentHandlerMap and drops any element whose
     * ID has no registered handler.
     */
    private Map<String, String> customContentHandlerIdMap = new HashMap<String, String>(); // Element name -> Custom-content handler ID
    /**
     * Handler ID to handler instance, filled by the constructor and by
     * registerCustomComponentHandler.
     */
    private Map<String, CustomContentHandler> customContentHandlerMap = new HashMap<String, CustomContentHandler>();
    /**
     * Element name to the configuration node of its custom-content-handler entry, handed to the
     * edit def as-is.
     */
    private Map<String, ElementTreeNode> customContentHandlerConfigMap = new HashMap<String, ElementTreeNode>();
    /**
     * Styles keyed by tag path, which is either a bare element name or a slash-separated path
     * taken from a style selector.
     */
    private DefaultStyleSheet styleSheet = new DefaultStyleSheet();
    /**
     * Element name to its attribute definitions in declaration order; names are unique within each
     * list.
     */
    private Map<String, List<StructureEditDef.AttributeDef>> attributeDefMap = new HashMap<String, List<StructureEditDef.AttributeDef>>();
    private Set<String> segmentSeparators = new HashSet<String>();
    /**
     * Snippet key to snippet; LinkedHashMap keeps first-definition order even when a later snippet
     * with the same key replaces an earlier one.
     */
    private Map<String, Snippet> snippetMap = new LinkedHashMap<String, Snippet>();
    private List<ImportDef> importDefs = new ArrayList<ImportDef>();
    /**
     * Filter key to filter configuration node. ImportDef receives this map, so filters must be
     * loaded before import definitions.
     */
    private Map<String, ElementTreeNode> dataFilterMap = new HashMap<>();
    /**
     * Root node of the initial document; its element name also becomes rootElementName.
     */
    private ElementTreeNode templateContent;
    private DTDRef dtdRef;
    /**
     * createStructureModel passes the negation of this flag to setNoDTD.
     */
    private boolean templateLoaded; // true if a template or loadTemplateNoEx() was already called on this object

    /**
     * The only option names the configuration may use; any other name in the options section is
     * recorded as an error.
     */
    private static final Map<String, ParsableValueKey<?>> OPTION_KEYS = new HashMap<>();
    static {
        OPTION_KEYS.put(StructureEditDef.OPTION_KEY_SORT_ELEMENT_NAMES.name, StructureEditDef.OPTION_KEY_SORT_ELEMENT_NAMES);
        OPTION_KEYS.put(StructureEditDef.OPTION_KEY_OMIT_DTD_DECL_ON_WRITE.name, StructureEditDef.OPTION_KEY_OMIT_DTD_DECL_ON_WRITE);
        OPTION_KEYS.put(StructureEditDef.OPTION_KEY_XINCLUDE_NS_PREFIX.name, StructureEditDef.OPTION_KEY_XINCLUDE_NS_PREFIX);
    }
    /**
     * Parsed option values, keyed by the entries of OPTION_KEYS and passed into the
     * DefaultStructureEditDef.
     */
    private PropertySet options = new PropertySet();

    /**
     * Each collection field gets a new container holding the same entries, options are copied into
     * a fresh PropertySet, and the template tree is copied with copySubtree. Adding a key to a
     * top-level map of the clone therefore leaves the original's map unchanged. The
     * loaded-template flag, root name and recorded messages carry over, so later loads on the
     * clone build on the original's state.
     */
    @Override
    public StructureEditorBuilder2 clone() throws CloneNotSupportedException {
        StructureEditorBuilder2 newBuilder;
        newBuilder = (StructureEditorBuilder2) super.clone();
        // Collection fields:
        if (attributeDefMap != null) {
            newBuilder.attributeDefMap = new HashMap<>(attributeDefMap);
        }
        if (contentSpecMap != null) {
            newBuilder.contentSpecMap = new LinkedHashMap<>(contentSpecMap);
        }
        if (contentSpecMapUnparsed != null) {
            newBuilder.contentSpecMapUnparsed = new LinkedHashMap<>(contentSpecMapUnparsed);
        }
        if (customContentHandlerConfigMap != null) {
            newBuilder.customContentHandlerConfigMap = new HashMap<>(customContentHandlerConfigMap);
        }
        if (customContentHandlerIdMap != null) {
            newBuilder.customContentHandlerIdMap = new HashMap<>(customContentHandlerIdMap);
        }
        if (customContentHandlerMap != null) {
            newBuilder.customContentHandlerMap = new HashMap<>(customContentHandlerMap);
        }
        if (dataFilterMap != null) {
            newBuilder.dataFilterMap = new HashMap<>(dataFilterMap);
        }
        if (errorList != null) {
            newBuilder.errorList = new ArrayList<>(errorList);
        }
        if (importDefs != null) {
            newBuilder.importDefs = new ArrayList<>(importDefs);
        }
        if (options != null) {
            newBuilder.options = new PropertySet();
            newBuilder.options.copyPropertiesFrom(options);
        }
        if (segmentSeparators != null) {
            newBuilder.segmentSeparators = new HashSet<>(segmentSeparators);
        }
        if (shortcutMap != null) {
            newBuilder.shortcutMap = new HashMap<>(shortcutMap);
        }
        if (snippetMap != null) {
            newBuilder.snippetMap = new LinkedHashMap<>(snippetMap);
        }
        if (templateContent != null) {
            newBuilder.templateContent = templateContent.copySubtree();
        }
        return newBuilder;
    }

    /**
     * @param rootElementName The name of the root element (or null, if a template is loaded later on).
     * @param messageHandler For messages like confirmation to continue with warnings.
     */
    public StructureEditorBuilder2(String mimeType, String rootElementName, Handler<DetailedMessage> messageHandler) {
        this.mimeType = mimeType;
        this.rootElementName = rootElementName;
        this.messageHandler = messageHandler;
        // Every builder starts with the "$placeholder$" element bound to a
        // PlaceholderCustomContentHandler, so that element always appears among the element names.
        // It has no content spec and an unknown position because it does not come from any
        // configuration file.
        PlaceholderCustomContentHandler placeholderContentHandler = new PlaceholderCustomContentHandler();
        this.customContentHandlerIdMap.put("$placeholder$", placeholderContentHandler.getID());
        this.customContentHandlerMap.put(placeholderContentHandler.getID(), placeholderContentHandler);
        addElementName("$placeholder$", (String) null, PositionDescr.UNKNOWN_POSITION_DESCR);
    }

    public StructureEditorBuilder2(String mimeType, Handler<DetailedMessage> messageHandler) {
        // The root element name starts as null; it is expected to come from a template loaded
        // later or from setRootElementName.
        this(mimeType, null, messageHandler);
    }

    public List<ErrorMessage> getErrors() {
        // Returns a read-only view of the live list; messages recorded later also appear in it.
        return Collections.unmodifiableList(errorList);
    }

    public void setRootElementName(String rootElementName) {
        this.rootElementName = rootElementName;
    }

    @Override
    public void setDTDRef(DTDRef dtdRef) {
        // Called through the DTDHandler interface, for example while DTDReader processes a
        // template; the value is passed into the edit def unchanged.
        this.dtdRef = dtdRef;
    }

    /**
     * @param name The element name.
     * @param contentSpec Content specification for the element. May be null.
     *        This string must fulfill the rules for the value contentspec of the <i>element decl</i> in a DTD.
     *        See ElementTypeDecl#parseContentSpec(String).<br><br>
     *        <i>Example:</i> element <tt>C</tt> may have 0 or more children which must be of element types <tt>A</tt> or <tt>B</tt>,
     *        in arbitrary order: <tt>&lt;!ELEMENT C (A|B)*&gt;</tt><br>
     *        In an XML document, element <tt>C</tt> looks like: <tt>&lt;C&gt;&lt;A&gt;...&lt;/A&gt;&lt;B&gt;...&lt;/B&gt;&lt;/C&gt;</tt>
     * @param shortcut The shortcut (a single character) to be used to add a tag of this type in the structure editor. Null = no shortcut.
     *        The shortcut and with Ctrl-Shift-pressed is the keyboard shortcut for tag insertion.
     *        The shortcut and with alt-shift pressed is the keyboard shortcut for tag removal.
     * @param tagColor The color that is used in the structure editor for all tag characters (start/end) of this element type.
     */
    public void addElementName(String name, String contentSpec, String shortcut, Color tagColor, PositionDescr pos) {
        // A second definition of the same name is an error, and the first definition is kept
        // entirely; its shortcut and color are not overwritten.
        if (contentSpecMap.containsKey(name)) {
            error("Duplicate definition of element name '" + name + "'", pos);
            return;
        }
        getMutableAttributeSet(name); // Always add the tag style for this name, even if the content spec is invalid.
        RegExp re = null;
        if (contentSpec != null) {
            // A spec that fails to parse is recorded as an error, then stored as null, so the
            // element is still declared and createEditDef later gives it no description.
            try {
                re = ElementTypeDecl.parseContentSpec(contentSpec);
            } catch (Exception e) {
                error("Invalid content spec for element '" + name + "': '" + contentSpec + "'", pos);
                contentSpec = null;
            }
        }
        contentSpecMapUnparsed.put(name, contentSpec);
        // re is null when no spec was given or the spec was invalid, and the matcher is built from
        // that null.
        contentSpecMap.put(name, RegExpMatcher.createMatcher(re));
        if (shortcut != null) {
            // Surrounding whitespace is removed first, so " b " is stored as "b". "ab" only
            // produces a warning and no shortcut, while the element itself stays declared.
            shortcut = shortcut.trim();
            if (shortcut.length() != 1) {
                warning("Invalid shortcut for element '" + name + "': must consist of a single character", pos);
            } else {
                shortcutMap.put(name, shortcut);
            }
        }
        if (tagColor != null) {
            styleSheet.setProperty(name, StyleSheet.TAG_COLOR, tagColor);
        }
    }

    /**
     * @param name The element name.
     * @param tagColor The color that is used in the structure editor for all tag characters (start/end) of this element type.
     */
    public void addElementName(String name, Color tagColor, PositionDescr pos) {
        // Declares an element with no content spec and no shortcut, only a tag color.
        addElementName(name, (String) null, null, tagColor, pos);
    }

    @Override
    public void addElementName(String name, String contentModel, PositionDescr pos) {
        // DTDHandler entry point: declares the element with its content model but no shortcut or
        // color.
        addElementName(name, contentModel, null, null, pos);
    }

    @Override
    public void addAttributeDef(String elementName, AttributeDef attributeDef, PositionDescr pos) {
        // Attribute lists are created on first use per element. A second attribute with the same
        // name on the same element is an error, and the first definition stays.
        List<AttributeDef> attributeDefList = attributeDefMap.get(elementName);
        if (attributeDefList == null) {
            attributeDefList = new ArrayList<AttributeDef>();
            attributeDefMap.put(elementName, attributeDefList);
        } else {
            for (AttributeDef ad : attributeDefList) {
                if (ad.name.equals(attributeDef.name)) {
                    error("Duplicate definition of attribute '" + attributeDef.name + "' for element '" + elementName + "'", pos);
                    return;
                }
            }
        }
        attributeDefList.add(attributeDef);
    }

    /**
     * @param elementName The element name.
     * @param shortcut The shortcut (a single character) to be used to add a tag of this element type in the structure editor. Null = no shortcut.
     *        The shortcut and with Ctrl-Shift-pressed is the keyboard shortcut for tag insertion.
     */
    public void setShortcut(String elementName, String shortcut) {
        // Overwrites any earlier shortcut and, unlike addElementName, does no trimming or length
        // check. A null value means createEditDef produces no keystrokes for the element.
        this.shortcutMap.put(elementName, shortcut);
    }

    /**
     * @param elementName The element name.
     * @param id The id of the content handler that shall be used for this element name. Null = no content handler.
     */
    public void setCustomContentHandlerId(String elementName, String id) {
        // Only the ID is stored; the handler itself must be registered under that ID before
        // createEditDef, otherwise the binding is dropped there.
        this.customContentHandlerIdMap.put(elementName, id);
    }

    public void loadTemplate(InputSource inputSource) throws Exception {
        // Parse failures propagate as exceptions; only problems found after parsing are collected
        // in the error list.
        ElementTreeNode node = ElementTreeNode.read(inputSource);
        loadTemplate(node);
    }

    public void loadTemplate(ElementTreeNode node) throws ConfigurationException {
        // finish throws for any error recorded so far, including errors from earlier calls on this
        // builder, not only from this template.
        loadTemplateNoEx(node);
        finish();
    }

    public void loadTemplateOrSeparators(ElementTreeNode node) throws ConfigurationException {
        // Same as loadTemplate(ElementTreeNode), but it also accepts a "cmd" root that carries
        // segment separators.
        loadTemplateNoEx2(node);
        finish();
    }

    /** Load configuration from template or sparate XML file.
     *  Errors can be received with {@link #getErrors()}.
     */
    public void loadTemplateNoEx2(ElementTreeNode node) {
        // The flag is set before the root check, so even a rejected root makes
        // createStructureModel treat a template as loaded.
        templateLoaded = true;
        if (!("template".equals(node.elementName) || "config".equals(node.elementName))) {
            // A root named "cmd" passes only if it has a "segment-separators" child: for example,
            // a cmd element with that child is accepted, and an empty cmd element is an error.
            if (!("cmd".equals(node.elementName)) || node.findChild("segment-separators") == null) {
                error("Root element must be 'template', got " + node.elementName, node.positionDescr);
                return;
            }
        }
        bindConfigAndLoad(node);
    }

    /** Load configuration from template XML file.
     *  Errors can be received with {@link #getErrors()}.
     */
    public void loadTemplateNoEx(ElementTreeNode node) {
        templateLoaded = true;
        // Accepts "template" or "config" as the root element name; anything else is one error and
        // nothing is loaded.
        if (!("template".equals(node.elementName) || "config".equals(node.elementName))) {
            error("Root element must be 'template', got " + node.elementName, node.positionDescr);
            return;
        }
        bindConfigAndLoad(node);
    }

    private void bindConfigAndLoad(ElementTreeNode node) {
        // Binding problems are recorded as errors at the node's position, and processing continues
        // with whatever was bound.
        ConfigSchema.Config config = DataBinding.bind(node, ConfigSchema.Config.class, new Handler<DataBinding.BindError>() {
            @Override
            public void handle(DataBinding.BindError object) {
                error(object.message, object.node.positionDescr);
            }
        });
        // DTD declarations are loaded first so the element names exist when loadStyles checks
        // selectors against contentSpecMap.
        loadDTD(config.dtd);
        loadStyles(config.styles);
        loadCustomContentHandlers(config.customContentHandlers);
        loadSegmentSeparators(config.segmentSeparators);
        if (config.content != null) {
            // Template content loaded earlier, for example from a variant template file, is kept,
            // and the configuration's content becomes an error.
            if (templateContent != null) {
                error("Template content redefined", config.content.positionDescr);
            } else {
                boolean found = false;
                // Non-element children such as whitespace text are skipped. The first element
                // child becomes the template and the root name; each further element child adds
                // one error.
                for (ElementTreeNode contentChild : config.content.children) {
                    if (contentChild.isElementNode()) {
                        if (found) {
                            error("Template content must contain exactly one child element", config.content.positionDescr);
                        } else {
                            templateContent = contentChild;
                            rootElementName = contentChild.elementName;
                            found = true;
                        }
                    }
                }
            }
        }
        if (config.options != null) {
            for (ConfigSchema.Option o : config.options) {
                // Option names are looked up exactly; unknown names are errors, and known ones are
                // parsed by putOption.
                ParsableValueKey<?> optionKey = OPTION_KEYS.get(o.key);
                if (optionKey == null) {
                    error("Unsupported option '" + o.key + "'", o.syntaxNode.positionDescr);
                } else {
                    putOption(optionKey, o.value, o.syntaxNode.positionDescr);
                }
            }
        }
        // Filters are loaded before import definitions because each ImportDef is built with
        // dataFilterMap.
        loadSnippets(config.snippets);
        loadDataFilters(config.filters);
        loadImportDefs(config.importDefs);
    }

    /**
     * The type parameter ties the parsed value to the key's type. A parse failure becomes an error
     * that quotes the raw text and the exception message, and the option stays unset.
     */
    private <T> void putOption(ParsableValueKey<T> optionKey, String textValue, PositionDescr posDescr) {
        try {
            options.put(optionKey, optionKey.parsableValue.valueOf(textValue));
        } catch (Exception e) {
            error("Illegal value for option '" + optionKey.name + "': '" + textValue + "' (" + e.getMessage() + ")", posDescr);
        }
    }

    /**
     * Scans entries starting with the given first entry and returns the first directory entry at
     * top level, that is, one whose only slash is the trailing one: "tpl/" gives "tpl", and
     * "tpl/sub/" is skipped. The stream is closed before returning, so it cannot be read again.
     */
    private String getZipFileDirName(ZipEntry firstZipEntry, ZipInputStream zipInputStream) throws ConfigurationException {
        try {
            String dirName = null;
            ZipEntry zipEntry = firstZipEntry;
            while (zipEntry != null) {
                if (zipEntry.isDirectory()) {
                    String name = zipEntry.getName();
                    // Ignore MAC OS X specific file(s):
                    if (!(name.indexOf('/') == name.length()-1) || "__MACOSX".equals(name)) {
                        zipEntry = zipInputStream.getNextEntry(); // name is either not a directory or a MAC OS X specific name.
                        continue;
                    }
                    dirName = name.substring(0, name.length()-1);
                    break;
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            if (dirName == null && zipEntry != null) {
                // No top-level directory entry found: derive it from the topmost parent of the entry's path
                File entryFile = new File(zipEntry.getName());
                while (entryFile.getParentFile() != null) {
                    entryFile = entryFile.getParentFile();
                    dirName = entryFile.getName();
                }
            }
            zipInputStream.close();
            // No top-level directory entry means a ConfigurationException with this message, which
            // the catch below rethrows unchanged.
            if (dirName == null) {
                throw new ConfigurationException("ZIP file must contain a single root directory with all files");
            }
            return dirName;
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure while reading entries, such as an I/O error, becomes a
            // ConfigurationException with a fixed message.
            throw new ConfigurationException("Error accessing ZIP file");
        }
    }

    public void loadTemplate(ZipEntry firstZipEntry, ZipInputStream zipInputStream, String url, String rootElementNameOpt) throws OperationCanceledException, Exception {
        String zipRootDir = getZipFileDirName(firstZipEntry, zipInputStream);
        // Builds a jar URL that points into the archive's root directory; for url "U" and
        // directory "tpl" this gives "jar:U!/tpl". The config and template files are then read
        // relative to it.
        String jarUrlBase = "jar:" + url + "!/" + zipRootDir;
        loadTemplate(jarUrlBase, null, rootElementNameOpt);
    }

    /**
     * @param urlBase The URL of the directory which contains the template and all other needed files.
     * @param templateVariantKeySelector Callback to select a template variant key.
     * @param rootElementNameOpt The root element name (in case of resolve).
     */
    @SuppressWarnings("null")
    public void loadTemplate(String urlBase, Selector<ItemInfo<String>> templateVariantKeySelector, String rootElementNameOpt) throws OperationCanceledException, Exception {
        // Reads "evtator-editor-config.xml" under urlBase, picks a template variant, reads the
        // template and the DTD it references, then applies the configuration and calls finish. A
        // null selection from the selector cancels the whole load with OperationCanceledException.
        templateLoaded = true;
        String configURL = urlBase + "/evtator-editor-config.xml";
        ElementTreeNode configNode = ElementTreeNode.read(new InputSource(configURL));
        ElementTreeUtil.localize(configNode);
        String templateVariantKey = "";
        ElementTreeNode variantsNode = configNode.findChild("variants"); // may return null

        if (variantsNode != null) {
            if (rootElementNameOpt != null) {
                // A given root element name selects the variant whose "root-element-name"
                // attribute matches. No match is only recorded as an error here, and the generic
                // template is used until finish throws.
                ElementTreeNode variantNode = ElementTreeUtil.findChildWithAttr(variantsNode, "variant", "root-element-name", rootElementNameOpt);
                if (variantNode == null) {
                    error("evtator-editor-config.xml contains no variant definition for root element name '" + rootElementNameOpt + "'", variantsNode.positionDescr);
                } else {
                    templateVariantKey = variantNode.getAttr("key");
                }
            } else if (templateVariantKeySelector != null) {
                // Without a root name, the selector chooses among the "key" and "display-name"
                // pairs of all variant children. Without a selector, the key stays empty and the
                // generic template is used.
                List<ItemInfo<String>> itemList = new ArrayList<>();
                for (ElementTreeNode child : variantsNode.children) {
                    if ("variant".equals(child.elementName)) {
                        String key = ElementTreeUtil.getAttrEx(child, "key");
                        String displayName = ElementTreeUtil.getAttrEx(child, "display-name");
                        itemList.add(new ItemInfo<String>(key, displayName));
                    }
                }
                ItemInfo<String> selectedItem = templateVariantKeySelector.select(itemList);
                if (selectedItem == null) {
                    throw new OperationCanceledException();
                }
                templateVariantKey = selectedItem.item;
            } // else templateVariantKey == "" -> see below.
        }
        String templateURL = null; // Null if template already loaded!
        // The key may be null if the matching variant has no key attribute; both null and empty
        // skip the variant template.
        if (templateVariantKey != null && templateVariantKey.length() > 0) {
            try {
                // For key "x" this reads "evtator-editor-template-x.xml"; if that file is missing,
                // a warning is recorded and the generic template below is used instead.
                templateURL = urlBase + "/evtator-editor-template-" + templateVariantKey + ".xml";
                templateContent = ElementTreeNode.read(new InputSource(templateURL));
                rootElementName = templateContent.elementName;
            } catch (FileNotFoundException e) {
                // fall back to generic template:
                warning("No specific template found for variant '" + templateVariantKey + "'", configNode.positionDescr);
            }
        }
        if (templateContent == null) {
            // Generic template:
            templateURL = urlBase + "/evtator-editor-template.xml";
            templateContent = ElementTreeNode.read(new InputSource(templateURL));
            rootElementName = templateContent.elementName;
        }
        // Read DTD:
        DTDReader dtdReader = new DTDReader();
        // This builder is passed as the DTDHandler, so the DTD's element and attribute
        // declarations arrive through addElementName, addAttributeDef and setDTDRef before the
        // configuration is bound.
        dtdReader.read(templateURL, this); // Read DTD from template and populate our fields
        // Read configuration:
        loadTemplate(configNode);
    }

    /**
     * Applies one key/value style property to the tag path. A fixed set of keys is handled here,
     * and any other key is searched in StyleSheet.PROPERTY_KEYS. Bad values and unknown keys only
     * produce warnings.
     */
    private void addStyleProperty(String tagPath, Property p) {
        String key = p.key;
        String value = p.value;
        if ("body-fg-color".equals(key)) {
            Color color = toColor(value, p.syntaxNode.positionDescr);
            // toColor has already recorded a warning for an unparsable value, so nothing more is
            // done here.
            if (color != null) { // otherwise, warning has already been created.
                StyleConstants.setForeground(getMutableAttributeSet(tagPath), color);
            }
        } else if ("body-bg-color".equals(key)) {
            Color color = toColor(value, p.syntaxNode.positionDescr);
            if (color != null) { // otherwise, warning has already been created.
                StyleConstants.setBackground(getMutableAttributeSet(tagPath), color);
            }
        } else if ("shortcut".equals(key)) {
            if (tagPath.indexOf('/') >= 0) {
                warning("shortcut can be defined for element name only, not for a path: '" + tagPath + "'", p.syntaxNode.positionDescr);
            } else {
                // Trimmed here, but not checked for a length of one.
                setShortcut(tagPath, value.trim());
            }
        } else if ("font-family".equals(key)) {
            StyleConstants.setFontFamily(getMutableAttributeSet(tagPath), value);
        } else if ("font-size".equals(key)) {
            Integer diff = null;
            // A leading sign makes the size relative: "+2" stores a difference of 2, "-3" a
            // difference of -3, and "12" an absolute size of 12.
            if (value.startsWith("-")) {
                diff = -1;
                value = value.substring(1);
            } else if (value.startsWith("+")) {
                diff = 1;
                value = value.substring(1);
            }
            try {
                int intValue = Integer.parseInt(value);
                if (diff == null) {
                    StyleConstants.setFontSize(getMutableAttributeSet(tagPath), intValue);
                } else {
                    EStyleConstants.setDiffFontSize(getMutableAttributeSet(tagPath), intValue * diff);
                }
            } catch (NumberFormatException e) {
                // The sign was already removed, so "+x" is reported as "x".
                warning("Invalid font size '" + value + "'", p.syntaxNode.positionDescr);
            }
        } else if ("font-style".equals(key)) {
            // Words are separated by single spaces; the empty pieces that double spaces produce
            // are skipped. "bold italic" sets both flags, and "normal" sets nothing, so it does
            // not clear a bold or italic set by another style for the same path.
            String[] styles = value.split(" ");
            for (String style : styles) {
                if (style == null || style.length() == 0) {
                    // OK
                } else if ("bold".equals(style)) {
                    StyleConstants.setBold(getMutableAttributeSet(tagPath), true);
                } else if ("italic".equals(style)) {
                    StyleConstants.setItalic(getMutableAttributeSet(tagPath), true);
                } else if ("normal".equals(style)) {
                    // OK
                } else {
                    warning("Unknown font style '" + style + "'", p.syntaxNode.positionDescr);
                }
            }
        } else if ("superscript".equals(key)) {
            // Boolean.valueOf gives true only for "true" in any letter case; every other text sets
            // false.
            StyleConstants.setSuperscript(getMutableAttributeSet(tagPath), Boolean.valueOf(value));
        } else if ("subscript".equals(key)) {
            StyleConstants.setSubscript(getMutableAttributeSet(tagPath), Boolean.valueOf(value));
        } else {
            boolean found = false;
            for (@SuppressWarnings("rawtypes") ParsableValueKey propertyKey : StyleSheet.PROPERTY_KEYS) {
                if (propertyKey.name.equals(key)) {
                    setStyleProperty(tagPath, propertyKey, value, p.syntaxNode.positionDescr);
                    found = true;
                    break;
                }
            }
            if (!found) {
                warning("Unknown style property '" + key + "', supported properties: " + supportedPropertyKeys(), p.syntaxNode.positionDescr);
            }
        }
    }

    /**
     * Lists only the generic PROPERTY_KEYS names joined by ", ", not the keys handled directly in
     * addStyleProperty.
     */
    private String supportedPropertyKeys() {
        Fct<Key<?>, String> f = new Fct<Key<?>, String>() {
            @Override
            public String f(Key<?> s) {
                return s.name;
            }
        };
        return MiscUtil.join(Functions.map(Arrays.asList(StyleSheet.PROPERTY_KEYS), f), ", ");
    }

    @SuppressWarnings("unchecked")
    private <T> void setStyleProperty(String elementName, ParsableValueKey<T> propertyKey, String value, PositionDescr pos) {
        try {
            styleSheet.setProperty(elementName, propertyKey, propertyKey.parsableValue.valueOf(value));
        } catch (ParseException e) {
            warning(e.getMessage(), pos);
        } catch (Exception e) {
            warning("Invalid value '" + value + "' for style property '" + propertyKey.name + "'", pos);
        }
    }

    /** Transforms the given string to a color.
     * @return The parsed color. null if the string has an invalid format. In this case, there is also a warning created internally.
     */
    private Color toColor(String s, PositionDescr pos) {
        // Returns null after recording a warning, so callers only need to skip a null result.
        try {
            return AppletUtil.toColor(s);
        } catch (ParseException e) {
            warning("Invalid color '" + s + "'", pos);
        }
        return null; // invalid color representation.
    }

    private MutableAttributeSet getMutableAttributeSet(String tagPath) {
        // Also used purely for its side effect, as in addElementName, so that a style entry exists
        // for the path.
        return styleSheet.getMutableAttributeSet(tagPath);
    }

    /**
     * Each declaration is dispatched through the visitor, so ATTLIST-style entries with several
     * attributes and single attribute entries end up in the same attributeDefMap.
     */
    private void loadDTD(List<ConfigSchema.DTDDecl> dtd) {
        if (dtd == null) {
            return;
        }
        StructureEditor.getLogger().info("loadDTD");
        DTDDeclHandler v = new DTDDeclHandler() {
            @Override
            public void handle(Attrdecl d) throws ParseException {
                AttributeDef attributeDef = new AttributeDef(d.attrName, DTDReader.toAttributeType(d.type),
                        DTDReader.toAttributeMode(d.mode), d.value);
                StructureEditorBuilder2.this.addAttributeDef(d.elementName, attributeDef, d.syntaxNode.positionDescr);
            }

            @Override
            public void handle(Attlist d) throws ParseException {
                // All attributes of one list share the list's position. If one attribute fails to
                // convert, those before it are already added and those after it are skipped.
                for (Att att : d.attlist) {
                    AttributeDef attributeDef = new AttributeDef(att.name, DTDReader.toAttributeType(att.type),
                            DTDReader.toAttributeMode(att.mode), att.value);
                    StructureEditorBuilder2.this.addAttributeDef(d.elementName, attributeDef, d.syntaxNode.positionDescr);
                }
            }

            @Override
            public void handle(Elementdecl d) {
                StructureEditorBuilder2.this.addElementName(d.name, d.content, d.syntaxNode.positionDescr);
            }
        };
        // A failing declaration is recorded as an error and the loop continues with the next one.
        for (ConfigSchema.DTDDecl decl : dtd) {
            try {
                decl.accept(v);
            } catch (ParseException e) {
                error("Invalid DTD declaration at " + decl.syntaxElement().syntaxNode.positionDescr + ": " + e.getMessage(), decl.syntaxElement().syntaxNode.positionDescr);
            }
        }
    }

    private void loadStyles(List<ConfigSchema.Style> styles) {
        if (styles == null) {
            return; // Nothing to do!
        }
        for (ConfigSchema.Style s : styles) {
            for (String selector : s.selector) {
                // Selectors starting with "#" or "@" skip the element-name check but still receive
                // the style properties below.
                if (selector.startsWith("#") || selector.startsWith("@")) {
                    // TODO style for ID, CLASS
                } else {
                    // Splits on slashes not preceded by a backslash, so "chapter/title" yields two
                    // names. An "@..." or "#..." suffix is then cut off, so "title@lang" is
                    // checked as "title".
                    String[] elementNames = selector.split("(?<!\\\\)/"); // negative lookbehind, don't split in the middle of escaped \/
                    for (String elementName : elementNames) {
                        if (elementName == null) continue;
                        int indexOfAt = elementName.indexOf('@');
                        if (indexOfAt >= 0) {
                            elementName = elementName.substring(0, indexOfAt);
                        } else {
                            int indexOfHash = elementName.indexOf('#');
                            if (indexOfHash >= 0) {
                                elementName = elementName.substring(0, indexOfHash);
                            }
                        }
                        // Undefined names are only warnings, and the style is still applied. Names
                        // declared after the styles are loaded would also be reported here.
                        if (!contentSpecMap.containsKey(elementName)) {
                            warning("Undefined element name '" + elementName + "' (selector: '" + selector + "')", s.syntaxNode.positionDescr);
                        }
                    }
                }
                // Unescape \/ -> /
                if (selector.indexOf('\\') != -1) {
                    // Removes every backslash, so "x\/y" becomes "x/y" before the style is stored.
                    selector = selector.replaceAll("\\\\", ""); // \\\\ represents the regular expression \\ which in turn represents \
                }
                // Process style properties:
                for (Property p : s.properties) {
                    addStyleProperty(selector, p);
                }
                // Process style attributes:
                String tagPath = selector;
                if (s.displayName != null) {
                    setStyleProperty(tagPath, StyleSheet.TAG_DISPLAY_NAME, s.displayName, s.syntaxNode.positionDescr);
                }
                if (s.bodyFgColor != null) {
                    StyleConstants.setForeground(getMutableAttributeSet(tagPath), s.bodyFgColor);
                }
                if (s.bodyBgColor != null) {
                    StyleConstants.setBackground(getMutableAttributeSet(tagPath), s.bodyBgColor);
                }
                if (s.shortcut != null) {
                    // Same rule as in addStyleProperty: shortcuts apply to bare element names
                    // only. This value is not trimmed.
                    if (tagPath.indexOf('/') >= 0) {
                        warning("shortcut can be defined for element name only, not for a path: '" + tagPath + "'", s.syntaxNode.positionDescr);
                    } else {
                        setShortcut(tagPath, s.shortcut);
                    }
                }
                if (s.fontFamily != null) {
                    StyleConstants.setFontFamily(getMutableAttributeSet(tagPath), s.fontFamily);
                }
                if (s.fontSize != null) {
                    String v = s.fontSize;
                    Integer diff = null;
                    // Same sign rule as the font-size property: "+1" is a relative change and "10"
                    // an absolute size.
                    if (v.startsWith("-")) {
                        diff = -1;
                        v = v.substring(1);
                    } else if (v.startsWith("+")) {
                        diff = 1;
                        v = v.substring(1);
                    }
                    try {
                        int intValue = Integer.parseInt(v);
                        if (diff == null) {
                            StyleConstants.setFontSize(getMutableAttributeSet(tagPath), intValue);
                        } else {
                            EStyleConstants.setDiffFontSize(getMutableAttributeSet(tagPath), intValue * diff);
                        }
                    } catch (NumberFormatException e) {
                        warning("Ignore unparsable font size: " + v, s.syntaxNode.positionDescr);
                    }
                }
                if (s.fontStyle != null) {
                    String v = s.fontStyle;
                    String[] styleNames = v.split(" ");
                    for (String style : styleNames) {
                        if (style == null || style.length() == 0) {
                            // OK
                        } else if ("bold".equals(style)) {
                            StyleConstants.setBold(getMutableAttributeSet(tagPath), true);
                        } else if ("italic".equals(style)) {
                            StyleConstants.setItalic(getMutableAttributeSet(tagPath), true);
                        } else if ("normal".equals(style)) {
                            // OK
                        } else {
                            warning("Ignore unknown font style: " + style, s.syntaxNode.positionDescr);
                        }
                    }
                }
                // These flags can only turn super- or subscript on; false leaves any earlier
                // setting untouched.
                if (s.superscript) {
                    StyleConstants.setSuperscript(getMutableAttributeSet(tagPath), true);
                }
                if (s.subscript) {
                    StyleConstants.setSubscript(getMutableAttributeSet(tagPath), true);
                }
            }
        }
    }

    private void loadCustomContentHandlers(List<ConfigSchema.CustomContentHandler> customContentHandlers) {
        if (customContentHandlers == null) {
            return; // Nothing to do!
        }
        // A later entry for the same element replaces both its handler ID and its configuration
        // node.
        for (ConfigSchema.CustomContentHandler cch : customContentHandlers) {
            setCustomContentHandlerId(cch.elementName, cch.handlerId);
            customContentHandlerConfigMap.put(cch.elementName, cch.syntaxNode);
        }
    }

    private void loadSegmentSeparators(ConfigSchema.SegmentSeparators sss) {
        if (sss == null) {
            return; // Nothing to do!
        }
        // Separators can be listed as element names on the container and as child entries; the set
        // removes duplicates.
        for (String elementName : sss.elementNames) {
            segmentSeparators.add(elementName);
        }
        if (sss.children != null) {
            for (ConfigSchema.SegmentSeparator child : sss.children) {
                segmentSeparators.add(child.elementName);
            }
        }
    }

    private void loadSnippets(List<ConfigSchema.Snippet> snippets) {
        if (snippets == null) {
            return; // Nothing to do!
        }
        for (ConfigSchema.Snippet s : snippets) {
            // Whitespace is trimmed from the snippet's node before it is stored. A snippet with an
            // existing key replaces the earlier one but keeps its position in iteration order.
            ElementTreeNode content = ElementTreeUtil.trimSpace(s.syntaxNode);
            snippetMap.put(s.key, new Snippet(s.key, s.title, s.menuPath, content, s.scope));
        }
    }

    private void loadImportDefs(List<ConfigSchema.ImportDef> defs) {
        if (defs == null) {
            return;
        }
        for (ConfigSchema.ImportDef id : defs) {
            try {
                // ImportDef may refer to filters in dataFilterMap. An invalid definition is
                // recorded as an error and skipped, and the others are still kept.
                ImportDef importDef = new ImportDef(id.syntaxNode, dataFilterMap);
                importDefs.add(importDef);
            } catch (ConfigurationException e) {
                error("Invalid import definition (" + e.getMessage() + ")", id.syntaxNode.positionDescr);
            }
        }
    }

    private void loadDataFilters(List<ConfigSchema.Filter> filters) {
        if (filters == null) {
            return;
        }
        for (ConfigSchema.Filter f : filters) {
            // A later filter with the same key replaces the earlier one.
            dataFilterMap.put(f.key, f.syntaxNode);
        }
    }


    public void registerCustomComponentHandler(CustomContentHandler handler) {
        // A handler with an ID already present replaces the earlier one. Registration may happen
        // after loading, as long as it happens before createEditDef.
        customContentHandlerMap.put(handler.getID(), handler);
    }

    /**
     * @see #finish()
     */
    public StructureEditDef createEditDef() {
        // Does not check the recorded errors; it builds from whatever was collected. One
        // add/remove action is created per declared element, in declaration order.
        List<String> elementNameList = new ArrayList<String>();
        List<StructureEditDef.AddRemoveTagActionDef> actionDefList = new ArrayList<StructureEditDef.AddRemoveTagActionDef>();
        for (Map.Entry<String, Matcher> entry : contentSpecMap.entrySet()) {
            elementNameList.add(entry.getKey());
            String shortcut = shortcutMap.get(entry.getKey());
            // For shortcut "b" the actions get "ctrl shift B" to add and "alt shift B" to remove;
            // without a shortcut both keystrokes are null.
            actionDefList.add( // shortcut may be null.
                new StructureEditDef.AddRemoveTagActionDef(entry.getKey(), getAddKeyStroke(shortcut), getRemoveKeyStroke(shortcut))
            );
        }
        StructureEditDef.AddRemoveTagActionDef[] actionDefs = actionDefList.toArray(new StructureEditDef.AddRemoveTagActionDef[actionDefList.size()]);
        String[] elementNames = elementNameList.toArray(new String[elementNameList.size()]);
        DefaultStructureEditDef editDef = new DefaultStructureEditDef(mimeType, rootElementName, dtdRef, options);
        editDef.setStyleSheet(styleSheet);
        editDef.setAddRemoveTagActionDefs(actionDefs);
        editDef.setElementNames(elementNames);
        if (templateContent != null) {
            editDef.setTemplateContent(new XMLElementContentProvider(templateContent));
        }
        Map<String, StructureEditDef.AttributeDef[]> attrDefMap = new HashMap<String, StructureEditDef.AttributeDef[]>();
        // Attribute lists become arrays keyed by element name; elements without attributes get no
        // entry.
        for (Map.Entry<String, List<StructureEditDef.AttributeDef>> entry : attributeDefMap.entrySet()) {
            StructureEditDef.AttributeDef[] attrDefs = entry.getValue().toArray(new StructureEditDef.AttributeDef[entry.getValue().size()]);
            attrDefMap.put(entry.getKey(), attrDefs);
        }
        editDef.setAttributeDefMap(attrDefMap);
        Map<String, CustomContentHandler> map = new HashMap<String, CustomContentHandler>();
        // Resolves element name to ID to handler; an ID with no registered handler leaves that
        // element out.
        for (Map.Entry<String, String> entry : customContentHandlerIdMap.entrySet()) {
            CustomContentHandler handler = customContentHandlerMap.get(entry.getValue());
            if (handler != null) {
                map.put(entry.getKey(), handler);
            }
        }
        editDef.setCustomContentHandlerMap(Collections.unmodifiableMap(map));
        editDef.setCustomContentHandlerConfigItemMap(Collections.unmodifiableMap(customContentHandlerConfigMap));
        Map<String, Set<Object>> allowableTokensMap = new HashMap<String, Set<Object>>();
        // Each element's matcher supplies the set of tokens its content may contain.
        for (String elementName : elementNames) {
            Matcher contentSpec = contentSpecMap.get(elementName);
            if (contentSpec != null) {
                Set<Object> allowableTokens = contentSpec.getAllowableTokens();
                allowableTokensMap.put(elementName, allowableTokens);
            }
        }
        editDef.setAllowableTokensMap(allowableTokensMap);
        for (String separator : segmentSeparators) {
            editDef.addSegmentSeparator(separator);
        }
        // The snippet, import and filter containers are passed here as the builder's own
        // instances, without copying in this method.
        editDef.setSnippetMap(snippetMap);

        editDef.setImportDefs(importDefs);

        editDef.setDataFilterMap(dataFilterMap);

        // Add content specs and content spec descriptions to editDef:
        Fct<Object, String> tokenDisplay = new Fct<Object, String>() {
            @Override
            public String f(Object s) {
                return styleSheet.getProperty(String.valueOf(s), StyleSheet.TAG_DISPLAY_NAME, String.valueOf(s));
            }
        };
        Map<String, String> contentSpecDescrMap = MiscUtil.newHashMap();
        // Specs that failed to parse were stored as null in addElementName, so only valid specs
        // are parsed again here to build the readable description; null specs get a null
        // description.
        for (Map.Entry<String, String> entry : contentSpecMapUnparsed.entrySet()) {
            String contentSpec = entry.getValue();
            RegExp re = null;
            String descr = null;
            if (contentSpec != null) {
                try {
                    re = ElementTypeDecl.parseContentSpec(contentSpec);
                    descr = RegExpMatcher.show(re, tokenDisplay);
                } catch (Exception e) {
                    // cannot happen here.
                    descr = null;
                }
            }
            contentSpecDescrMap.put(entry.getKey(), descr);
        }
        // Both maps are passed as new HashMaps, so later additions to the builder do not reach
        // this edit def through them.
        editDef.setContentSpecs(new HashMap<>(contentSpecMap), new HashMap<String, String>(contentSpecDescrMap));

        return editDef;
    }

    /**
     * Upper-casing with Locale.ROOT keeps the letter independent of the default locale;
     * KeyStroke.getKeyStroke returns null for a string it cannot parse.
     */
    private static KeyStroke getAddKeyStroke(String key) {
        if (key == null) {
            return null;
        }
        return KeyStroke.getKeyStroke("ctrl shift " + key.toUpperCase(Locale.ROOT));
    }

    private static KeyStroke getRemoveKeyStroke(String key) {
        if (key == null) {
            return null;
        }
        return KeyStroke.getKeyStroke("alt shift " + key.toUpperCase(Locale.ROOT));
    }

    /**
     * @param initialContent The Initial content of the document. May be null. In this case, the structure model is initialized with the template content or an empty structure.
     * @return The structure model. Never null.
     * @see #createEditDef()
     */
    public StructureModel createStructureModel(ElementContentProvider initialContent, Locale contentLocale, ElementTreeNode prefsOpt) {
        // The edit def is built fresh for each call, and invisible-character definitions and the
        // special-character color come from the optional preferences.
        StructureEditDef editDef = createEditDef();
        TextContentManager textContentManager = new PlainTextContentManager(Util.createInvisibleUnicodeCharDefs(prefsOpt));
        StructureModel structureModel = new StructureModel(editDef, textContentManager, contentLocale, prefsOpt);
        // Without a loaded template the model is marked as having no DTD.
        structureModel.setNoDTD(!templateLoaded);
        structureModel.getStructuredDocument().setSpecialCharacterColor(Util.getSpecialCharacterColor(prefsOpt));
        // Fallback order: the caller's content, then the template content, then an empty root
        // element.
        if (initialContent == null) {
            initialContent = editDef.getTemplateContent();
        }
        if (initialContent == null) {
            // Last resort: Empty root element:
            initialContent = new ElementContentProvider() {
                @Override
                public String getRootElementName() {
                    return editDef.getRootElementName();
                }

                @Override
                public Map<String, String> getRootAttributes() {
                    return null;
                }

                @Override
                public void provideContent(ElementContentHandler contentHandler) {
                }
            };
        }
        structureModel.init(initialContent);
        return structureModel;
    }

    /**
     * Immutable pair of a template variant key and its display name.
     */
    public static class VariantInfo {

        public final String key;
        public final String displayName;

        public VariantInfo(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }
    }

    /** Checks the collected messages. Warnings alone are passed to the message handler.
     * @throws ConfigurationException If there were errors (XML parsing problems, content spec parsing problems).
     */
    private void finish() throws ConfigurationException {
        // Anything not typed WARNING counts as an error.
        List<String> errors = MiscUtil.newArrayList();
        List<String> warnings = MiscUtil.newArrayList();
        for (ErrorMessage m : errorList) {
            if (m.type == ErrorMessage.Type.WARNING) {
                warnings.add(String.valueOf(m));
            } else {
                errors.add(String.valueOf(m));
            }
        }
        String warningsDescr = ErrorHandler.createCompoundErrorMessage(warnings, "Warnings:");
        // With any error, one exception carries all errors followed by all warnings as detail.
        // With only warnings, they go to the message handler and loading continues. With no
        // messages, nothing happens.
        if (errors.size() > 0) {
            String errorsDescr = ErrorHandler.createCompoundErrorMessage(errors, "Errors:");
            String messageDetail = errorsDescr + warningsDescr;
            throw new ConfigurationException("Loading of structure editor configuration failed", messageDetail);
        } else if (warnings.size() > 0) {
            Handlers.handle(messageHandler, new DetailedMessage("Warnings occurred when loading structure editor configuration", warningsDescr));
        }
    }

    private void error(String message, PositionDescr pos) {
        // Recorded errors make the next finish call throw.
        errorList.add(new ErrorMessage(ErrorMessage.Type.ERROR, pos, message));
    }

    private void warning(String message, PositionDescr pos) {
        // Warnings alone never stop loading; finish only reports them.
        errorList.add(new ErrorMessage(ErrorMessage.Type.WARNING, pos, message));
    }

}
