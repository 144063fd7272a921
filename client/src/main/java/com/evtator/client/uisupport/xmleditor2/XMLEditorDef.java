package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class encapsulates the definitions for the XMLEditor.
 */
public final class XMLEditorDef implements XMLConfig {

    private AXml xml;
    private CompensationValues compensation;
    private Map<String, StyleDef> styleMap;
    private Map<String, StyleDef> defaultForStyleMap;
    private Map<String, XMLDialogPart> dialogPartMap;

    /**
     * @param xml
     * @param defaultStylesXml
     * @see #XMLEditorDef(AXml, AXml, CompensationValues)
     */
    public XMLEditorDef(AXml xml, AXml defaultStylesXml) {
        // Starts with empty compensation values.
        this(xml, defaultStylesXml, new CompensationValues());
    }

    /**
     * Creates a new EditorDef from the given XML definition.
     *
     * @param xml
     * @param defaultStylesXml
     * @param compensation
     */
    public XMLEditorDef(AXml xml, AXml defaultStylesXml, CompensationValues compensation) {
        styleMap = new HashMap<>();
        defaultForStyleMap = new HashMap<>();
        dialogPartMap = new HashMap<>();

        this.xml = xml;
        this.compensation = compensation;

        if (defaultStylesXml != null) {
            // Default styles are stored first, so styles of the same name in xml replace them.
            createStyleDefs(defaultStylesXml, this);
        }
        createStyleDefs(xml, this);

        // check if default style "" exists, otherwise create it
        if (getStyleDef("") == null) {
            AXml styleXml = AXml.createElement("xe:style");
            styleXml.setAttr("name", "");
            styleXml.setAttr("margin", 1);
            StyleDef styleDef = new StyleDef(styleXml);
            addStyleDef(styleDef);
        }
        // Parents resolve only after all styles, including the fallback, are stored.
        StyleDef.resolveParentStyles(styleMap.values(), this);
    }

    /**
     * Returns XMl root of this editor.
     */
    public AXml getXml() {
        return xml;
    }

    /** {@inheritDoc} */
    @Override
    public CompensationValues getCompensationValues() {
        return compensation;
    }

    public void setCompensationValues(CompensationValues compensation) {
        this.compensation = compensation;
    }

    /** {@inheritDoc} */
    @Override
    public StyleDef getStyleDef(String name) {
        return styleMap.get(name);
    }

    /** {@inheritDoc} */
    @Override
    public StyleDef getDefaultStyleDefFor(String widgetName) {
        return defaultForStyleMap.get(widgetName);
    }

    /**
     * Returns the filter definition with given key, but throws exception when key is not found.
     *
     * @param name
     * @return named {@link FilterSet}
     * @see #getFilter(String)
     */
    public FilterSet getFilterEx(String name) {
        FilterSet filter = getFilter(name);
        // Since getFilter always returns null, this call always throws.
        Check.notNull(filter, "filter \"{0}\" not found", name);
        return filter;
    }

    /**
     * Returns the filter definition with given key; no filter definitions are held, so this always
     * returns {@code null}.
     *
     * @param name
     * @return {@code null}
     */
    public FilterSet getFilter(String name) {
        return null;
    }

    /**
     * Creates a new {@link XMLDialogPart} for given part key, but throws exception when not part
     * with given key is found in this definition.
     *
     * @param key part id to create from the current editor definition
     * @return new {@link XMLDialogPart} instance
     * @see #createDialogPart(String)
     */
    public XMLDialogPart createDialogPartEx(String key) {
        XMLDialogPart dialogPart = createDialogPart(key);
        Check.notNull(dialogPart, "part with key \"{0}\" not found", key);
        return dialogPart;
    }

    /**
     * Creates a new {@link XMLDialogPart} for given part key, but returns {@code null}
     *  when no part with given key is found in this definition.
     *
     * @param key part id to create from the current editor definition
     * @return a new {@link XMLDialogPart} instance or {@code null}
     */
    public XMLDialogPart createDialogPart(String key) {
        XMLDialogPart dialogPart = dialogPartMap.get(key);
        if (dialogPart != null) {
            // Each caller gets a new instance that shares the cached part's XML and style maps but
            // has its own param slot.
            return dialogPart.instance();
        }

        // Finds the first xe:part whose id equals the key.
        AXml dialogPartNd = xml.find("xe:part@id", key);
        if (dialogPartNd == null) {
            return null;
        }

        dialogPart = new XMLDialogPart(this, dialogPartNd);
        // Caches the first part built for a key, so the style-defs of that part are read only
        // once.
        dialogPartMap.put(key, dialogPart);
        return dialogPart.instance();
    }

    /** {@inheritDoc} */
    @Override
    public void addStyleDef(StyleDef style) {
        styleMap.put(style.getName(), style);
        if (style.getDefaultFor() != null) {
            defaultForStyleMap.put(style.getDefaultFor(), style);
        }
    }

    /**
     * Create style defs from 'xe:style-defs' sections.
     * Platform specific sections (with a 'platform' attribute) will override the generic definitions.
     *
     * @param xml
     * @param config target where the style defs or stored.
     */
    static void createStyleDefs(AXml xml, XMLConfig config) {
        // check for platform specific style-defs
        boolean haveSpecialPlatforms = false;

        // first load all styledefs without platform
        AXml stylesNd = xml.find("xe:style-defs");
        // First pass: generic sections in document order; a later section replaces earlier styles
        // of the same name.
        while (stylesNd != null) {
            if (stylesNd.getAttr("platform") == null) {
                storeStyles(stylesNd, config);
            } else {
                haveSpecialPlatforms = true;
            }

            stylesNd = stylesNd.findNext("xe:style-defs");
        }

        if (haveSpecialPlatforms) {
            // now overwrite with platform specific styles
            stylesNd = xml.find("xe:style-defs");
            // Second pass: platform sections for this platform are stored after all generic ones,
            // so they override them whatever their position in the document.
            while (stylesNd != null) {
                if (XMLEditor.isMyPlatform(stylesNd.getAttr("platform"))) {
                    storeStyles(stylesNd, config);
                }
                stylesNd = stylesNd.findNext("xe:style-defs");
            }
        }
    }

    private static void storeStyles(AXml stylesNd, XMLConfig config) {
        AXml styleNd = stylesNd.find("xe:style");
        while (styleNd != null) {
            StyleDef styleDef = new StyleDef(styleNd);
            config.addStyleDef(styleDef);

            styleNd = styleNd.findNext("xe:style");
        }
    }

    /**
     * Instantiates an {@link XMLEditorDef} from an XML file.
     *
     * @param file           XML file that gives the editor config
     * @param defaultStylesXml
     * @return instance of {@link XMLEditorDef}
     * @throws IOException
     * @throws SAXException
     */
    public static XMLEditorDef parse(
            String file,
            AXml defaultStylesXml
    ) throws IOException, SAXException {
        AXml editorDefXml = parseXml(new File(file));
        return new XMLEditorDef(editorDefXml, defaultStylesXml);
    }

    private static XMLReader getXMLReader() throws SAXException {
        XMLReader parser = XMLReaderFactory.createXMLReader();
        // Prints the parser class in use to standard output on every parse.
        System.out.println("xmlReader=" + parser.getClass().getName());
        setFeature(parser, "http://xml.org/sax/features/namespaces", true);
        setFeature(parser, "http://xml.org/sax/features/namespace-prefixes", false);
        // Schema and dynamic validation are requested; unsupported features only print a warning,
        // so parsing still goes ahead on other parsers.
        setFeature(parser, "http://apache.org/xml/features/validation/schema", true);
        setFeature(parser, "http://apache.org/xml/features/validation/schema-full-checking", false);
        setFeature(parser, "http://apache.org/xml/features/validate-annotations", false);
        setFeature(parser, "http://apache.org/xml/features/validation/dynamic", true);
        setFeature(parser, "http://apache.org/xml/features/validation/warn-on-duplicate-attdef", true);
        setFeature(parser, "http://apache.org/xml/features/validation/warn-on-duplicate-attdef", true);
        setFeature(parser, "http://apache.org/xml/features/warn-on-duplicate-entitydef", true);

        return parser;
    }

    private static void setFeature(XMLReader parser, String key, boolean on) {
        try {
            parser.setFeature(key, on);
        } catch (SAXException e) {
            // Unsupported features are not fatal; the parser keeps its default for that feature.
            System.err.println("warning: parser feature not supported: " + key);
        }
    }

    private static AXml parseXml(File file) throws IOException, SAXException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            return parseXml(new InputSource(in));
        } finally {
            // The stream is closed even when parsing fails.
            if (in != null) {
                in.close();
            }
        }
    }

    private static AXml parseXml(InputSource in) throws SAXException, IOException {
        XMLReader xr = getXMLReader();
        CXmlUtil.CXmlSAXContentHandler contentHandler = new CXmlUtil.CXmlSAXContentHandler();
        xr.setContentHandler(contentHandler);
        // The handler also serves as lexical handler, so it receives lexical events such as
        // comments.
        xr.setProperty("http://xml.org/sax/properties/lexical-handler", contentHandler);
        xr.parse(in);
        return contentHandler.getRoot();
    }

}
