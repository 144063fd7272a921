/*
 * Parses the resource at a URL with a validating SAX parser and turns the DTD declarations it
 * reports into one of two outputs. The first read method converts each declaration into calls on a
 * DTDHandler, with attribute types and modes mapped by toAttributeType and toAttributeMode and
 * source positions taken from the locator. The second read method stores the raw declaration
 * strings as elementdecl and attrdecl children of a new dtd node placed first in a template tree.
 * Both run the parse in a privileged block and share one factory that is created lazily.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.DTDRef;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeNode.PositionDescr;
import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.structureeditor.DTDHandler;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.AttributeDef;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.AttributeMode;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.AttributeType;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.EntitiesType;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.EntityType;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.EnumType;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.IDREFSType;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.IDREFType;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.IDType;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.NMTokenType;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.NMTokensType;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef.StringType;
import com.evtator.client.support.applet.util.DoPrivilegedHelper;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Reader for DTD files.
 */
public class DTDReader
{
    /**
     * Created on first use by getSAXParserFactory and reused by later calls of either read method
     * on the same reader.
     */
    private SAXParserFactory saxParserFactory;

    /** Read DTD and generate edit definition via handler */
    public void read(String url, final DTDHandler structureEditorBuilder) throws Exception
    {
        // A new parser is made on each call, so parser properties and handlers set below stay with
        // this one parse.
        SAXParser saxParser = getSAXParserFactory().newSAXParser();
        HandlerImpl handler = new HandlerImpl(structureEditorBuilder);

        // Lexical and declaration events are SAX2 extensions, so the handler is registered through
        // these properties; the lexical property is what delivers startDTD and the declaration
        // property delivers elementDecl and attributeDecl.
        saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        saxParser.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
        saxParser.getXMLReader().setDTDHandler(handler);

        InputSource inputSource = new InputSource(url);

        try {
            // parse within a privileged block
            AccessController.doPrivileged(DoPrivilegedHelper.parseAction(saxParser, handler, inputSource));
        } catch (PrivilegedActionException e) {
            // Unwraps the checked exception thrown inside the action so that callers see the
            // original; runtime exceptions such as StructureEditorBuilderException are not wrapped
            // by doPrivileged and pass through directly.
            throw e.getException();
        }
    }

    /** Read DTD and generate element tree node template via handler. */
    public void read(String url, ElementTreeNode templateNode) throws Exception
    {
        ElementTreeNode dtdNode = ElementTreeNode.createBranchNode("dtd");
        // The node is attached before parsing starts, so if the parse fails partway the template
        // keeps whatever declarations were added up to that point.
        templateNode.addChild(0, dtdNode);

        SAXParser saxParser = getSAXParserFactory().newSAXParser();
        // Unlike the first read method, this handler stores raw strings and does no type or mode
        // conversion.
        HandlerImpl2 handler = new HandlerImpl2(dtdNode);

        saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        saxParser.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
        saxParser.getXMLReader().setDTDHandler(handler);

        InputSource inputSource = new InputSource(url);

        try {
            // parse within a privileged block
            AccessController.doPrivileged(DoPrivilegedHelper.parseAction(saxParser, handler, inputSource));
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    private SAXParserFactory getSAXParserFactory() throws ParserConfigurationException, SAXNotRecognizedException,
            SAXNotSupportedException
    {
        // Configured only once; later calls return the same factory unchanged.
        if (saxParserFactory == null) {
            saxParserFactory = SAXParserFactory.newInstance();
            // A validating parser checks the document against its DTD as it parses.
            saxParserFactory.setValidating(true);
            // External entities are resolved so that declarations held in an external DTD subset
            // or in parameter entities are read and reported.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", true);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", true);
        }
        return saxParserFactory;
    }

    private class HandlerImpl extends DefaultHandler2
    {
        private final DTDHandler structureEditorBuilder;
        /**
         * Set by the parser through setDocumentLocator before it reports events; it stays null if
         * the parser never calls that method.
         */
        private Locator locator;

        public HandlerImpl(DTDHandler structureEditorBuilder)
        {
            super();
            this.structureEditorBuilder = structureEditorBuilder;
        }

        @Override
        public void setDocumentLocator(Locator locator)
        {
            this.locator = locator;
        }

        @Override
        public void startDTD(String name, String publicId, String systemId) throws SAXException
        {
            // Either id may be null when the document type declaration omits it.
            structureEditorBuilder.setDTDRef(new DTDRef(publicId, systemId));
        }

        @Override
        public void elementDecl(String name, String model) throws SAXException
        {
            // The model is the content model as the parser reports it, such as (title,para*) or
            // EMPTY.
            structureEditorBuilder.addElementName(name, model, pos());
        }

        @Override
        public void attributeDecl(String eName, String aName, String type, String mode, String value) throws SAXException
        {
            try {
                // Mode is converted before type, so a declaration with both an unsupported mode
                // and an unsupported type reports the mode.
                AttributeMode attributeMode = toAttributeMode(mode);
                structureEditorBuilder.addAttributeDef(eName,
                    new AttributeDef(aName, toAttributeType(type), attributeMode, value), pos());
            } catch (Exception e) {
                // wrap into a runtime exception
                throw new StructureEditorBuilderException("Error in declaration at " + locatorInfo() + ": " + e, e);
            }
        }

        private PositionDescr pos()
        {
            // the locator may not have been set by the parser
            if (locator != null) {
                // Converts the locator's current line and column into the position passed to the
                // builder.
                return PositionDescr.create(locator.getLineNumber(), locator.getColumnNumber());
            } else {
                return PositionDescr.UNKNOWN_POSITION_DESCR;
            }
        }

        private String locatorInfo()
        {
            return locator.getSystemId()+", line "+locator.getLineNumber()+", col "+locator.getColumnNumber();
        }
    }

    private static class StructureEditorBuilderException extends RuntimeException
    {
        public StructureEditorBuilderException(String msg, Exception cause)
        {
            super(msg, cause);
        }
    }

    /**
     * Overrides neither setDocumentLocator nor startDTD, so no positions and no DTD reference are
     * recorded in the template.
     */
    private class HandlerImpl2 extends DefaultHandler2
    {
        private final ElementTreeNode dtdNode;

        public HandlerImpl2(ElementTreeNode dtdNode)
        {
            this.dtdNode = dtdNode;
        }

        @Override
        public void elementDecl(String name, String model) throws SAXException
        {
            ElementTreeNode elementDeclNode = ElementTreeNode.createBranchNode("elementdecl");
            elementDeclNode.setAttr("name", name);
            elementDeclNode.setAttr("content", model);
            // Children are appended in the order the parser reports the declarations.
            dtdNode.addChild(elementDeclNode);
        }

        @Override
        public void attributeDecl(String eName, String aName, String type, String mode, String value) throws SAXException
        {
            ElementTreeNode attrDeclNode = ElementTreeNode.createBranchNode("attrdecl");
            attrDeclNode.setAttr("element-name", eName);
            attrDeclNode.setAttr("attr-name", aName);
            attrDeclNode.setAttr("type", type);
            // SAX gives a null mode when the declaration has only a default value, and a null
            // value when it has none.
            attrDeclNode.setAttr("mode", mode);
            attrDeclNode.setAttr("value", value);
            dtdNode.addChild(attrDeclNode);
        }
    }

    /** attr type: CDATA | ID | ... | enum */
    public static AttributeType toAttributeType(String type) throws ParseException
    {
        // A null type is treated like CDATA.
        if (type == null) {
            // no type given: default to string
            return new StringType();
        } else if ("CDATA".equals(type)) {
            return new StringType();
        } else if ("ID".equals(type)) {
            return new IDType();
        } else if ("IDREF".equals(type)) {
            return new IDREFType();
        } else if ("IDREFS".equals(type)) {
            return new IDREFSType();
        } else if ("NMTOKEN".equals(type)) {
            return new NMTokenType();
        } else if ("NMTOKENS".equals(type)) {
            return new NMTokensType();
        } else if ("ENTITY".equals(type)) {
            return new EntityType();
        } else if ("ENTITIES".equals(type)) {
            return new EntitiesType();
        } else if (type.startsWith("(") && type.charAt(type.length()-1) == ')') {
            String optionsStr = type.substring(1, type.length()-1);
            List<String> options = Arrays.asList(optionsStr.split("[|]"));
            return new EnumType(options);
        } else if (type.startsWith("NOTATION (") && type.charAt(type.length()-1) == ')') {
            String optionsStr = type.substring("NOTATION (".length(), type.length()-1);
            List<String> options = Arrays.asList(optionsStr.split("[|]"));
            return new EnumType(options);
        } else {
            throw new ParseException("Unsupported attribute type '"+type+"'");
        }
    }

    /** mode: REQUIRED | FIXED | IMPLIED */
    public static StructureEditDef.AttributeMode toAttributeMode(String mode) throws ParseException
    {
        // SAX reports a null mode for a declaration like align CDATA "left" that gives only a
        // default value, so that declaration maps to IMPLIED.
        if (mode == null) {
            // no mode given: default to implied
            return StructureEditDef.AttributeMode.IMPLIED;
        } else if ("#IMPLIED".equals(mode)) {
            return StructureEditDef.AttributeMode.IMPLIED;
        } else if ("#REQUIRED".equals(mode)) {
            return StructureEditDef.AttributeMode.REQUIRED;
        } else if ("#FIXED".equals(mode)) {
            return StructureEditDef.AttributeMode.FIXED;
        } else {
            throw new ParseException("Unsupported attribute mode '"+mode+"'");
        }
    }

}
