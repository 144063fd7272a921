package com.evtator.client.support.misc;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ErrorMessage;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Handlers;
import com.evtator.client.support.applet.structureeditor.StructureEditorBuilder2;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.Value;
import com.evtator.client.support.applet.util.Values;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathException;
import com.evtator.support.xml.xpath.XslExprImpl;
import com.evtator.support.xml.xpath.XslParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** Validates editor content. Currently, XML schema validation is implemented. */
public class ValidationManager {
	private static Logger logger = MiscUtil.getLogger();

	private XmlSchemaManager xmlSchemaManager = new XmlSchemaManager();
	private Map<String,Checker> semanticCheckerMap = MiscUtil.newHashMap();

	public ValidationManager() {
		// Semantic checkers are keyed by the document's xmlns attribute; only XSL content reaches
		// them, through XslValidator.applyChecker.
		String targetNamespace = "http://www.evtator.de/xml/4.2/content-editor-inputform-schema.xsd";

		semanticCheckerMap.put(targetNamespace, new Checker() {
			@Override
			public void check(ElementTreeNode node, Handler<ErrorMessage> errorHandler) {
				// The node is loaded as a structure editor template, and every error the builder
				// collects is forwarded unchanged to the handler.
				StructureEditorBuilder2 seb = new StructureEditorBuilder2("text/xml", null);
				seb.loadTemplateNoEx(node);

				for (ErrorMessage m : seb.getErrors()) {
					errorHandler.handle(m);
				}
			}
		});
	}
	
	/** Returns <code>ContentValidator</code> capable of validating the give mime type, or a dummy validator that does nothing. */
	public ContentValidator getValidator(String mimetype) {
		// ICML and MIF content is validated as plain XML; any other type, including null, falls
		// through to NullValidator.
		if ("text/xml".equals(mimetype) || 
				"application/vnd.adobe.incopy-icml".equals(mimetype) || 
				"application/vnd.mif".equals(mimetype)) {
			return new XmlValidator();
		}
		if ("application/xslt+xml".equals(mimetype)) {
			return new XslValidator();
		}
		// Currently, we don't have any other standard validators, 
		// so return a null validator that returns no messages, for all other types.
		return new NullValidator();
	}
		
	/** Performs validation of text content. */
	public interface ContentValidator {
		/** Validates text and returns validation results. */
		public List<ErrorMessage> validate(String text);
	}
	
	/** Dummy Null validator, that never finds any error messages. */
	class NullValidator implements ContentValidator {
		@Override
		public List<ErrorMessage> validate(String text) {
			return Collections.emptyList();
		}
	}
	
	/** Performs validation of xml content. The namespace of the XML content 
	  * is determined, a matching xml schema is loaded, and the content is validated. */
	class XmlValidator implements ContentValidator {
		
		@Override
		public List<ErrorMessage> validate(String text) {
			List<ErrorMessage> messages = new ArrayList<ErrorMessage>();
			checkSchema(text, messages);
			return messages;
		}
		
		/**
		 * Schema errors and warnings are appended to messages, and validation continues after
		 * them; only a fatal error stops it, and it is reported as one error at the failing line.
		 */
		private void checkSchema(final String text, final List<ErrorMessage> messages) {
			try {
				InputSource inputSource = new InputSource(new StringReader(text));
				
				String schemaLang = "http://www.w3.org/2001/XMLSchema";
				SchemaFactory factory = SchemaFactory.newInstance(schemaLang);
				// A schema with no sources lets each document name its own schemas, which are then
				// loaded through the resource resolver.
				Schema schema = factory.newSchema();
				Validator validator = schema.newValidator();
				// Dynamic validation checks only documents that declare a schema, so content
				// without one yields no schema errors.
				validator.setFeature("http://apache.org/xml/features/validation/dynamic", true); 
				validator.setFeature("http://apache.org/xml/features/validation/schema-full-checking", false);
				validator.setErrorHandler(new ErrorHandler() {
					@Override
					public void warning(SAXParseException exception) throws SAXException {
						handleWarning(exception.getLineNumber(), exception.getMessage(), messages);
					}
					
					@Override
					public void fatalError(SAXParseException exception) throws SAXException {
						// Rethrowing ends validation; the catch below turns this into a single
						// error message.
						throw exception;
					}
					
					@Override
					public void error(SAXParseException exception) throws SAXException {
						handleError(exception.getLineNumber(), exception.getMessage(), messages);
					}
				});
				validator.setResourceResolver(xmlSchemaManager.getLSResourceResolver());
				SAXSource source = new SAXSource(inputSource);
				validator.validate(source);
		
			} catch (SAXParseException ex) {
				handleError(ex.getLineNumber(), ex.getMessage(), messages);
			} catch (Exception ex) {
				// Any failure other than a parse error, such as schema setup, escapes as an
				// unchecked exception instead of a message.
				throw new RuntimeException(ex);
			}
		}
	}

	/** Performs validation of XSL. */
	class XslValidator extends XmlValidator { // extends XmlValidator, so that we use the XmlSchema as well.
		XslValidator() {
			// nothing to do
		}

		@Override
		public List<ErrorMessage> validate(final String text) {
			List<ErrorMessage> messages = super.validate(text);
			// The parsed tree is cached, so checkXSL and applyChecker share a single parse, and it
			// is parsed only if schema validation produced no messages.
			final Value<ElementTreeNode> nodeValue = Values.cached(new Value<ElementTreeNode>() {
				@Override
				public ElementTreeNode get() {
					try {
						return ElementTreeNode.read(new InputSource(new StringReader(text)));
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Unexpected error parsing XML", e);
						return null;
					}
				}
			});

			// Each stage runs only while the previous stages found nothing, so at most one stage
			// reports, and a schema warning also skips the XSL checks.
			if (messages.size() == 0) {
				checkXSL(nodeValue, messages);
			}
			
			if (messages.size() == 0) {
				applyChecker(nodeValue, messages);
			}
			
			return messages;
		}
		
		private void checkXSL(final Value<ElementTreeNode> nodeValue, final List<ErrorMessage> messages) {
			ElementTreeNode node = nodeValue.get();
			// A document that cannot be parsed adds no message here; the failure is only logged.
			if (node == null) {
				return;
			}

			Map<AXml,ElementTreeNode.PositionDescr> positionInfo = MiscUtil.newHashMap();
			// positionInfo maps each converted element back to its source position, so XSL errors
			// can carry line numbers.
			AXml cxml = CXmlContentConversion.createCXml(node, positionInfo);

			try {
				XslExprImpl.XslStylesheet stylesheet = new XslParser().parseLazy(cxml);
				if (stylesheet.getParseErrors() != null) {
					for (XPathException e : stylesheet.getParseErrors()) {
						// This relies on every reported error pointing at an element that was
						// recorded during conversion.
						int lineNo = positionInfo.get(e.xml).line;
						handleError(lineNo, e.getLocalizedMessage(), messages);
					}
				}

			} catch (XPathException e) {
				// We should not get a parse exception here. It would mean there is a bug in parseLazy.
				logger.log(Level.SEVERE, "Unexpected parse exception from XslParser.parseLazy", e);
				int lineNo = positionInfo.get(e.xml).line;
				handleError(lineNo, e.getLocalizedMessage(), messages);
			}
		}
		
		private void applyChecker(final Value<ElementTreeNode> nodeValue, List<ErrorMessage> messages) {
			ElementTreeNode node = nodeValue.get();
			if (node == null) {
				return;
			}
			// Checkers are looked up by the root's xmlns attribute, so a root using a prefixed
			// namespace finds no checker.
			String namespace = node.getAttr("xmlns");
			Checker checker = semanticCheckerMap.get(namespace);
			if (checker != null) {
				checker.check(node, Handlers.collectHandler(messages));
			}
		}
		
	}
	
	/** Performs further validation after syntax/schema validation was successful. 
	  * These checks are called semantic checks and are intended to validate contents that
	  * depend on runtime dependend information that may not be known at development time.
	  */
	public interface Checker {
		/** Performs a semantic check on the given xml content and calls the given handler for validate 
		  * messages that can be displayed. */
		public void check(ElementTreeNode node, Handler<ErrorMessage> errorHandler);
	}
	
	/**
	 * Column -1 marks the message as having only a line position.
	 */
	private static void handleError(int lineNo, String message, List<ErrorMessage> messages) {
		messages.add(new ErrorMessage(ErrorMessage.Type.ERROR, 
				ElementTreeNode.PositionDescr.create(lineNo, -1), message));
	}
	
	private static void handleWarning(int lineNo, String message, List<ErrorMessage> messages) {
		messages.add(new ErrorMessage(ErrorMessage.Type.WARNING, 
				ElementTreeNode.PositionDescr.create(lineNo, -1), message));
	}
}
