/*
 * Maps XML element trees to plain Java objects and back by reflection over public fields, and
 * derives an XSD schema from the same field and annotation rules. bind walks the public
 * non-static, non-final fields of the target class and chooses a path by field type. Primitives,
 * enums, strings, colors and comma-separated lists of wrappers are read from attributes. @Text
 * strings come from child element text, other objects are bound recursively from child elements,
 * and other lists come from sequences of child elements. toNode writes the same shapes in reverse,
 * and toSchema walks the same fields to emit attributes, elements, groups and simple types.
 * Interfaces are resolved to a concrete class through their Alt annotation by matching element
 * names. Errors go to a Handler: the two-argument bind throws, while a collecting handler lets
 * binding continue and leaves the affected field at its default.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.io.StringReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.xml.sax.InputSource;

/**
 * Java-Annotation based mechanism to parse a DOM XML tree and binding the elements and attributes
 * to instances of java classes and vice versa.
 * Child elements are bound to instances of java classes
 * and attributes to String, numbers and enumeration based fields.
 * The java class of the element as well as the elements and attributes contraint are defined
 * by java annotations.
 *
 * @see Alt
 */
public class DataBinding {

    /**
     * Exception if an error occurred during binding a DOM XML tree to java instances.
     */
    public static class BindException extends RuntimeException {

        public BindException(BindError error) {
            // The exception message is the full BindError text, so it includes both the message
            // and the location of the offending node.
            super(error.toString());
        }
    }

    /**
     * Error information which occurred during binding a DOM XML tree to java instances.
     */
    public static class BindError {

        /**
         * Error text without location; toString adds the "Error: " prefix and the node location
         * after it.
         */
        public final String message;
        /**
         * Node that was being bound when the error was found; toString uses it to describe the
         * location.
         */
        public final ElementTreeNode node;

        /**
         * Constructor.
         *
         * @param message  error message.
         * @param node  node where the error occurred.
         */
        public BindError(String message, ElementTreeNode node) {
            this.message = message;
            this.node = node;
        }

        @Override
        public String toString() {
            // Concatenates prefix, message and the location description of the node, with no
            // separator added between message and location.
            return "Error: " + message + ElementTreeUtil.locationDescr(node);
        }
    }

    /**
     * Java-Annotation for a field of an java-class instance. Changes the XML attribute name. By default
     * the XML attribute name is derived from the java-camel-case field name (e.g. fieldName -> field-name).
     *
     * @see DataBinding
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface Name {
        // On a field, a non-empty value replaces the name derived from the field name, and an
        // empty one falls back to it. On a class, the value replaces the name derived from the
        // simple class name and is used even when empty.
        public String value();
    }

    /**
     * Java-Annotation for an java-class type and indicates that this java-class/XML document
     * can be used as a node for several XML tags.
     * Has influence on <CODE>DataBinding.toSchema(Class< ? > clazz, String targetNameSpace)</CODE>.
     * 
     * @see DataBinding
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface Names {
        // Only toSchema reads this annotation: each listed name becomes a top-level xs:element of
        // the class's type. Binding and writing ignore it.
        public String[] value();
    }

    /**
     * Java-Annotation for an field of an java-class instance. Indicates that the value is
     * stored as text of a child element of the parent node.
     *
     * @see DataBinding
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface Text {
    }
    /**
     * Java-Annotation for a java-class. Indicates any XML sub-elements and mixed content.
     *
     * For XML schema generation it is used to specify <any> documents.
     * 
     * @see DataBinding
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Any {
    }
    /**
     * Java-Annotation for an field of an java-class instance. Ignores the defined field during
     * parsing, binding to instances and writing an XML file.
     *
     * Can be used for example if operations on the object will not be stored in an XML file.
     * 
     * @see DataBinding
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface Ignore {
    }

    /**
     * Java-Annotation for a field of an java-class instance.
     * Indicates that the XML attribute or child element may be missing.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Optional {
    }

    /**
     * Java-Annotation for a field of an java-class instance. Documentation information which
     * can be used for documentation generation. Will be stored as XML document.
     *
     * @see DataBinding
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Doc {
        /**
         * createDoc splits the text at newlines and writes each line as a text node in
         * xs:documentation, with br elements between lines.
         */
        public String value();
    }

    /**
     * Java-Annotation for a field of an java-class instance. Indicates that the collection elements are
     * directly added inside/under the parent node (without a list element).
     *
     * @see DataBinding
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface HideElement {
    }
    
    /**
     * Java-Annotation for an java-interface. Defines sub-java-classes, represented by its XML sub-node tags.
     * Allows to parse an XML document node, defined in the <CODE>value()</CODE> java-classes super-classes by
     * the proper sub-class.
     *
     * @see DataBinding
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Alt {
        /**
         * Concrete classes that implement the annotated interface. The XML name of each class
         * (from Name, else its simple class name) is compared with the element name, and the first
         * match in array order is instantiated.
         */
        public Class< ? >[] value();
    }

    /**
     * Base class for generic usage as an syntax element.
     */
    public static class SyntaxElement {

        /**
         * Node in the overall document where this syntax element belongs to.
         */
        @Ignore
        public ElementTreeNode syntaxNode;
    }
    
    /**
     * @see #bind(ElementTreeNode, Class, Handler)
     */
    public static <T> T bind(ElementTreeNode node, Class<T> clazz) throws BindException {
    	// This handler throws on the first error, so binding stops there and the caller never
    	// receives a partially bound object.
    	return bind(node, clazz, new Handler<BindError>() {
            @Override
            public void handle(BindError error) {
                throw new BindException(error);
            }    	
    	});
    }

    /**
     * Converts the DOM XML tree into java-class instances.
     *
     * The object type will auto determined by evaluating the java-information of <CODE>clazz</CODE>.
     *
     * @return instance of <CODE>clazz</CODE>.
     * @see Name
     * @see Doc
     * @see Ignore
     * @see Text
     * @see Alt
     */
    public static <T> T bind(ElementTreeNode node, Class<T> clazz, Handler<BindError> errorHandler) {
        // A null node yields null, which lets handleElement pass a missing optional child straight
        // through; set then leaves the field at its default.
        if (node == null) {
            return null;
        }
        
        // Passing false means a concrete class is used without checking the element name, because
        // the caller has already chosen the node. Only interfaces are resolved here by element
        // name.
        Class<? extends T> clazz2 = getAltClass(node, clazz, false, errorHandler);
        if (clazz2 == null) {
            BindError error = new BindError("No class found for element '" + node.elementName + "' and interface " + clazz,
            		node);
            errorHandler.handle(error);
            return null;
        }

        T result = null;
        try {
        	// Needs an accessible no-argument constructor. A construction failure is thrown
        	// directly rather than routed to the error handler.
        	result = clazz2.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create instance of class " + clazz2, e);
        }

        // getFields returns public fields including inherited ones, so superclass fields are bound
        // too, while non-public fields are never touched. Branch order matters: any type not
        // matched earlier, interfaces included, is treated as a nested element named after the
        // field.
        for (Field field : clazz2.getFields()) {
            if (isIgnoredField(field)) {
                continue;
            }
            String xmlName = xmlName(field);
            Class<?> fieldClass = field.getType();
            if (fieldClass.isPrimitive() || fieldClass.isEnum()) {
                handlePrimitiveOrEnum(node, result, field, xmlName, errorHandler);
            } else if (fieldClass == String.class) {
                handleString(node, result, field, xmlName, errorHandler);
            } else if (fieldClass == Color.class) {
            	handleColor(node, result, field, xmlName, errorHandler);
            } else if (List.class.isAssignableFrom(fieldClass)) {
                handleList(node, result, field, xmlName, errorHandler);
            } else if (ElementTreeNode.class == fieldClass) {
                handleElementTreeNode(node, result, field, xmlName, errorHandler);
            } else {
                handleElement(node, result, field, xmlName, fieldClass, errorHandler);
            }
        }
        
        // Set after all fields are bound so the object can later refer to its source node; the
        // Ignore annotation on syntaxNode keeps the field loop from treating it as a child
        // element.
        if (result instanceof SyntaxElement) {
        	((SyntaxElement) result).syntaxNode = node;
        }
        
        return result;
    }

    /**
     * checkElementName is true only when bindList2 scans list children, where a concrete class
     * must also match the node's element name. Returns null when nothing matches, which bind
     * reports as an error and bindList2 treats as a child to skip.
     */
    private static <T> Class<? extends T> getAltClass(ElementTreeNode node, Class<T> clazz, boolean checkElementName, Handler<BindError> errorHandler) {
        if (!clazz.isInterface()) {
        	if (checkElementName && !isNodeForClass(node, clazz, errorHandler)) {
        		return null;
        	}
        	return clazz;
        }
        Alt altAnnot = clazz.getAnnotation(Alt.class);
        if (altAnnot == null) {
            // An interface without Alt cannot be resolved by any document, so this is thrown
            // instead of being passed to the handler.
            throw new IllegalStateException("Alt annotation missing on interface " + clazz);
        }
        for (Class< ? > altClazz : altAnnot.value()) {
            // asSubclass throws ClassCastException for an Alt entry that does not implement the
            // interface, even before its name is compared.
            Class<? extends T> altClazz2 = altClazz.asSubclass(clazz);
            if (xmlName(altClazz).equals(node.elementName)) {
                return altClazz2;
            }
        }
        return null;
    }

    private static boolean isIgnoredField(Field field) {
        // Every walk in this class calls this check: binding, writing, schema generation and
        // comparison. Static and final fields therefore never appear in XML.
        if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
            // ignore static and final fields
            return true;
        }
        if (field.isAnnotationPresent(Ignore.class)) {
            return true;
        }
        return false;
    }    

    /* Sets the child element node itself as field value.
     */
    private static <T> void handleElementTreeNode(ElementTreeNode node, T result, Field field, String xmlName,
			Handler<BindError> errorHandler) {
        // The child node is stored as it is rather than bound. A missing child gives null, and set
        // then leaves the field unchanged.
        ElementTreeNode childNode = getChildElement(node, xmlName, optional(field), errorHandler);
        set(field, result, childNode);
	}

    /**
     * Converts the DOM XML tree into a list of java-class instances.
     *
     * Works identically with <CODE>bind(ElementTreeNode node, Class<T> clazz)</CODE>
     * except that the parent node encloses an array of xml nodes which will be converted into a java list.
     *
     * @see #bind(ElementTreeNode, Class)
     * @return List containing java-class instances of <CODE>elemClass</CODE>.
     */
    public static <T> List<T> bindList(ElementTreeNode node, Class<T> elemClass, Handler<BindError> errorHandler) {
    	// Unlike bind, children whose element name matches no allowed class are skipped without an
    	// error.
    	return (List<T>) bindList2(node, elemClass, errorHandler);
    }

    private static <T> void handleList(ElementTreeNode node, T result, Field field, String xmlName, Handler<BindError> errorHandler) {
        // Throws IllegalStateException for a raw List and for wildcard or type-variable element
        // types.
        Class<?> elemClass = getListElemClass(field);
        // Special rule: List of String is parsed comma-separated as attribute
        if (isPrimitiveWrapperOrString(elemClass)) {
            // The whole list is held in one attribute named after the field. A missing attribute
            // returns here with the field unchanged; if the field is not Optional, getAttr has
            // already reported it.
            String listValue = getAttr(node, xmlName, elemClass, optional(field), errorHandler);
            if (listValue == null) {
                return;
            }
            // TextUtil.split receives the backslash that toNode writes before commas inside items.
            // Each item is then trimmed, so "1, 2,3" bound to a List<Integer> gives 1, 2 and 3. An
            // empty attribute gives an empty list rather than a list with one empty item.
            List<String> listElemValues = listValue.length() == 0 ? new ArrayList<String>() : TextUtil.split(listValue, ",", "\\");
            for (int i=0; i<listElemValues.size(); i++) {
                listElemValues.set(i, listElemValues.get(i).trim());
            }

            // Items are collected in a new list that is assigned only if every item parses. A
            // single bad item reports the whole attribute value and leaves the field unchanged.
            try {
                List<Object> list = new ArrayList<Object>();
                for (String elemValue : listElemValues) {
                    list.add(parsePrimitiveValueOrStringOrEnum(elemValue, elemClass));
                }
                set(field, result, list);
            } catch (ParseException e) {
                invalidAttributeValueError(listValue, xmlName, elemClass, node, errorHandler);
                return;
            }
        } else {
        	// With HideElement the items are direct children of the current node, mixed with other
        	// children. bindList2 keeps only elements that match the element class, so unrelated
        	// siblings are ignored.
        	ElementTreeNode childNode = !field.isAnnotationPresent(HideElement.class) ? 
        			getChildElement(node, xmlName, optional(field), errorHandler) : node;
            if (childNode == null) {
                return;
            }
            // Whenever the wrapper element exists, a list is assigned, possibly an empty one.
            List<Object> list = bindList2(childNode, elemClass, errorHandler);
            set(field, result, list);
        }
    }

    /**
     * Reads the first type argument of the declared generic type; for example, List<C> gives C.
     */
    private static Class< ? > getListElemClass(Field field) throws IllegalStateException {
        if (field.getGenericType() instanceof ParameterizedType) {
            Type type = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            if (type instanceof Class< ? >) {
                return (Class< ? >) type;
            }
        }
        throw new IllegalStateException("No list element class found for field " + field);
    }

    /**
     * Text and other non-element children are skipped. An element child is bound only if its name
     * matches the concrete element class, or one of the Alt classes when the element class is an
     * interface. Foreign elements are dropped without a report.
     */
    private static List<Object> bindList2(ElementTreeNode node, Class<?> elemClass, Handler<BindError> errorHandler) {
        List<Object> list = new ArrayList<Object>();
        for (ElementTreeNode elemNode : node.children) {
        	if (!elemNode.isElementNode()) {
        		continue;
        	}
            Class<?> altClass = getAltClass(elemNode, elemClass, true, errorHandler);
            if (altClass != null) {
            	// bind resolves the Alt class again from the same node, so it instantiates the
            	// class that was just found.
            	list.add(bind(elemNode, elemClass, errorHandler));
            }
        }
        return list;
    }

    /**
     * These are the element types stored as one comma-separated attribute; primitive types cannot
     * occur as list type arguments.
     */
    private static boolean isPrimitiveWrapperOrString(Class<?> clazz) {
        return clazz == Integer.class || clazz == Long.class || clazz == Float.class || clazz == Double.class ||
                clazz == Boolean.class || clazz == Character.class || clazz == String.class;
    }

    private static <T> void handleElement(ElementTreeNode node, T result, Field field, String xmlName, Class<?> fieldClass, Handler<BindError> errorHandler) {
        // The child element is looked up by the field's name, and bind does not check its element
        // name for a concrete class. A missing child gives null, so the field keeps its default.
        ElementTreeNode childNode = getChildElement(node, xmlName, optional(field), errorHandler);
        Object childObject = bind(childNode, fieldClass, errorHandler);
        set(field, result, childObject);
    }

    private static <T> void handleString(ElementTreeNode node, T result, Field field, String xmlName, Handler<BindError> errorHandler) {
        String textValue = null;
        // Text fields take the content of a child element named after the field; plain String
        // fields read an attribute instead.
        if (isXMLText(field)) {
            ElementTreeNode childNode = getChildElement(node, xmlName, optional(field), errorHandler);
            if (childNode != null) {
            	textValue = childNode.getTextContent();
	            // Whitespace is trimmed unless the child carries xml:space="preserve". toNode
	            // always writes that flag, so text it wrote comes back unchanged.
	            if (!"preserve".equals(childNode.getAttr("xml:space"))) {
	                textValue = textValue.trim();
	            }
            }
        } else {
            // A missing optional attribute gives null, and set then keeps the field's initial
            // value.
            textValue = getAttr(node, xmlName, field.getType(), optional(field), errorHandler);
        }
        set(field, result, textValue);
    }

    private static <T> void handleColor(ElementTreeNode node, T result, Field field, String xmlName, Handler<BindError> errorHandler) {
        // The attribute text goes to AppletUtil.toColor. On a parse failure the parser's message
        // is reported together with the attribute name, and the field keeps its value.
        String strValue = getAttr(node, xmlName, field.getType(), optional(field), errorHandler);
        try {
            Color value = AppletUtil.toColor(strValue);
            set(field, result, value);
        } catch (ParseException e) {
            BindError error = new BindError(e.getMessage() + " in attribute '" + xmlName + "'", node);
            errorHandler.handle(error);
        }
    }

    private static <T> void handlePrimitiveOrEnum(ElementTreeNode node, T result, Field field, String attrName, Handler<BindError> errorHandler) {
        Class<?> fieldType = field.getType();
        // For an absent attribute, xmlValue is null and the field keeps its default; a missing
        // required attribute has already been reported by getAttr.
        String xmlValue = getAttr(node, attrName, fieldType, optional(field), errorHandler);
        if (xmlValue == null) {
            return;
        }

        // If parsing fails, the error is reported and value stays null, so set leaves the field at
        // its default and binding continues with the next field.
        Object value = null;
        try {
            value = parsePrimitiveValueOrStringOrEnum(xmlValue, fieldType);
        } catch (ParseException e) {
        	invalidAttributeValueError(xmlValue, attrName, fieldType, node, errorHandler);
        }
        
        set(field, result, value);
    }

    private static Object parsePrimitiveValueOrStringOrEnum(String xmlValue, Class<?> clazz) throws ParseException {
        Object value = null;
        // Boolean.valueOf returns true only for "true" in any letter case. Any other text, such as
        // "yes" or "1", gives false without an error.
        if (clazz == boolean.class || clazz == Boolean.class) {
			value = Boolean.valueOf(xmlValue);
		}
        else if (clazz == int.class || clazz == Integer.class) {  
            try {
                // The text is not trimmed here, so an attribute value of " 5" is rejected; list
                // items arrive already trimmed by handleList.
                value = Integer.valueOf(xmlValue);
            } catch (NumberFormatException e) {
            	throw new ParseException("Invalid number format");
            }
        }
        else if (clazz == long.class || clazz == Long.class) {  
            try {
                value = Long.valueOf(xmlValue);
            } catch (NumberFormatException e) {
            	throw new ParseException("Invalid number format");
            }
        }
        else if (clazz == float.class || clazz == Float.class) {  
            try {
                value = Float.valueOf(xmlValue);
            } catch (NumberFormatException e) {
            	throw new ParseException("Invalid number format");
            }
        }
        else if (clazz == double.class || clazz == Double.class) {  
            try {
                value = Double.valueOf(xmlValue);
            } catch (NumberFormatException e) {
            	throw new ParseException("Invalid number format");
            }
        }
        else if (clazz == char.class || clazz == Character.class) {
            // Exactly one character is required, for example "x"; an empty or longer value is an
            // error.
            if (xmlValue.length() != 1) {
            	throw new ParseException("Single character expected");
            }
            value = xmlValue.charAt(0);
        }
        else if (clazz == String.class) {
            value = xmlValue;
        }
        else if (clazz.isEnum()) {
            // Constant lookup is delegated to MiscUtil.getEnumConst, and the caller turns its
            // ParseException into an invalid-value error.
            return xmlValue == null ? null : getEnumConst2(xmlValue, clazz);
        }
        else {
            // Any type without a branch above ends up at this exception.
            throw new IllegalStateException("Unhandled type " + clazz);
        }
        
        return value;
    }
    
    private static Object getEnumConst2(String value, Class< ? > clazz) throws ParseException {
        // The raw Class cast lets an enum type that is only known at run time be passed to the
        // generic helper.
        return MiscUtil.getEnumConst(value, (Class) clazz);
    }

    private static String xmlName(Field field) {
        Name xmlName = field.getAnnotation(Name.class);
        // An empty Name value falls back to the derived name; for example, a field maxValue
        // becomes max-value.
        if (xmlName != null && xmlName.value() != null && xmlName.value().length() > 0) {
            return xmlName.value();
        } else {
            return xmlName(field.getName());
        }
    }

    /**
     * errorHandler is not used here. A mismatch is not an error, because list scans rely on this
     * check to skip foreign children.
     */
    private static boolean isNodeForClass(ElementTreeNode node, Class<?> clazz, Handler<BindError> errorHandler) {
    	// the node matches if its element name is the XML name of clazz
    	if (xmlName(clazz).equals(node.elementName)) {
    			return true;
    	}
    	return false;
	}

	private static String xmlName(Class<?> clazz) {
    	// Class may have "Name" annotation --> name may be different to type (e.g. "dom-node")
        Name xmlName = clazz.getAnnotation(Name.class);
        // Unlike the field variant, an empty Name value is used as it is rather than falling back
        // to the derived name.
        if (xmlName != null && xmlName.value() != null) {
            return xmlName.value();
        } else {
            // Only the simple name is used, so a nested class such as DataBinding.Test is named
            // test, without its outer class.
            return xmlName(clazz.getSimpleName());
        }
    }

    /** Converts a java-notation name (including camel notation) to an XML naming.
     **/
    private static String xmlName(String javaName) {
        // Worked cases: fieldName gives field-name. URLValue gives urlvalue, because an uppercase
        // letter gets a hyphen only after a lowercase letter or a digit. value2Max gives
        // value2-max. my_field gives my-field, because every character that is neither letter nor
        // digit becomes a hyphen.
        StringBuilder sb = new StringBuilder();
        boolean lastWasLowerCase = false;
        for (int i = 0; i < javaName.length(); i++) {
            char c = javaName.charAt(i);
            if (Character.isLetter(c)) {
                if (Character.isUpperCase(c)) {
                    if (lastWasLowerCase) {
                        sb.append('-');
                    }
                    sb.append(Character.toLowerCase(c));
                    lastWasLowerCase = false;
                } else {
                    sb.append(c);
                    lastWasLowerCase = true;
                }
            } else {
            	if (Character.isDigit(c)) {
                    sb.append(c);
                	lastWasLowerCase = true;
            	}
            	else {
            		sb.append("-");
            		lastWasLowerCase = false;
            	}
            }
        }
        return sb.toString();
    }
    
    private static boolean optional(AccessibleObject element) {
        // Only the presence of the annotation matters. Optional declares no Target; this code
        // reads it from fields.
        Optional annot = element.getAnnotation(Optional.class);
        return annot != null;
    }

    private static boolean isXMLText(AccessibleObject element) {
        return element.isAnnotationPresent(Text.class);
    }

    private static String getAttr(ElementTreeNode node, String attrName, Class<?> type, boolean optional, Handler<BindError> errorHandler) {
        // Returns null for a missing attribute whether or not it is optional; only required ones
        // are reported, so every caller must handle null itself.
        String xmlValue = node.getAttr(attrName);
        if (xmlValue == null && !optional) {
            BindError error = new BindError("Missing attribute '" + attrName + "' (" + type.getSimpleName() + ")", node);
            errorHandler.handle(error);
        }
        return xmlValue;
    }

    private static ElementTreeNode getChildElement(ElementTreeNode node, String childElementName, boolean optional, Handler<BindError> errorHandler) {
        // A missing optional child returns null without a report; a missing required one is
        // reported and still returns null.
        ElementTreeNode childNode = node.findChild(childElementName);
        if (childNode == null && !optional) {
            BindError error = new BindError("Missing child element '" + childElementName + " in '" + node.elementName + "' element",
            		node);
            errorHandler.handle(error);
        }
        return childNode;
    }

    private static void invalidAttributeValueError(String value, String attrName, Class< ? > primitiveClass, ElementTreeNode node, 
    		Handler<BindError> errorHandler) {
        BindError error = new BindError("Invalid value '" + value + "' for attribute '" + attrName + "' (" + 
                primitiveClass.getSimpleName() + ")", node);
        errorHandler.handle(error);
    }

    /** convenience method for setting a field value via reflection.
     * null values will be ignored.
     **/
    private static void set(Field field, Object obj, Object value) {
        // Skipping null keeps field initializers as defaults whenever a value is absent or fails
        // to parse. It also means binding never clears a field to null.
        try {
            if (value != null) {
                field.set(obj, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot set field " + field, e);
        }
    }

    /**
     * Converts the java-class instance into an XML DOM tree This is the inverse
     * function of the function {@linkplain #bind(ElementTreeNode, Class)}.
     * 
     * @return root node of the XML DOM tree
     */
    public static ElementTreeNode toNode(Object o) {
        // A null object yields null; the nested-object branch below relies on this when a field is
        // null.
        if (o == null) {
            return null;
        }
        Class<?> clazz = o.getClass();
        // The element is named after the object's runtime class, which getAltClass matches against
        // Alt entries when the tree is bound back.
        String elementName = xmlName(clazz);
        ElementTreeNode node = ElementTreeNode.createBranchNode(elementName);

        for (Field field : clazz.getFields()) {
            if (isIgnoredField(field)) {
                continue;
            }
            String xmlName = xmlName(field);

            Class<?> fieldClass = field.getType();

            Object fieldValue = null;
            try {
                fieldValue = field.get(o);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot access field " + field, e);
            }

            if (fieldClass.isPrimitive() || fieldClass.isEnum()) {
                // Enums are written with String.valueOf, that is their toString text, which bind
                // later passes to MiscUtil.getEnumConst.
                node.setAttr(xmlName, String.valueOf(fieldValue));
            } else if (fieldClass == String.class) {
                if (isXMLText(field)) {
                    // The preserve flag stops handleString from trimming the text when it is read
                    // back.
                    ElementTreeNode childNode = ElementTreeNode.createBranchNode(node, xmlName);
                    childNode.setAttr("xml:space", "preserve");
                    childNode.addChild(ElementTreeNode.createTextNode((String) fieldValue));
                } else {
                    node.setAttr(xmlName, (String) fieldValue);
                }
            } else if (fieldClass == Color.class) {
                // Written as the "#rrggbb" attribute that handleColor reads; a null color is left
                // out.
                if (fieldValue != null) {
                    // Example: Color(255,128,0) has getRGB 0xFFFF8000, and the mask leaves
                    // 0xFF8000, so the attribute is "#ff8000". The alpha component is never
                    // written.
                    node.setAttr(xmlName, String.format("#%06x", ((Color) fieldValue).getRGB() & 0xFFFFFF));
                }
            } else if (List.class.isAssignableFrom(fieldClass)) {
            	List< ? > list = (List< ? >) fieldValue;
            	if (list==null) {
            		// A null list writes nothing. On reading, the field then keeps its default, or
            		// is reported as missing if it is not Optional.
            		continue;
            	}
            	Class< ? > elemClass = getListElemClass(field);
            	if (isPrimitiveWrapperOrString(elemClass)) {
            		StringBuilder sb = new StringBuilder();
            		boolean isFirst = true;
            		for (Object elem : list) {
            			if (!isFirst) {
            				sb.append(", ");
            			}
            			isFirst = false;
            			// Commas inside items get a backslash so the reader's split keeps them
            			// together. For example, ["a,b", "c"] becomes "a\,b, c", and the space
            			// after each separator is trimmed away on reading.
            			sb.append(elem.toString().replace(",", "\\,"));
            		}
            		// An empty list gives an empty attribute, which reads back as an empty
            		// list.
            		node.setAttr(xmlName, sb.toString());
            	} 
            	else {
            		// With HideElement the list items go directly under the current node,
            		// otherwise under a wrapper element named after the field.
            		ElementTreeNode childNode = field.isAnnotationPresent(HideElement.class) ? node :
            				ElementTreeNode.createBranchNode(node, xmlName);
            		for (Object elem : list) {
            			// Each item becomes an element named after its own runtime class, which
            			// bindList2 matches against the element class or its Alt list.
            			childNode.addChild(toNode(elem));
            		}
            	}
            } else if (ElementTreeNode.class == fieldClass) {
                // The subtree is copied so the bound object and the new tree share no nodes; a
                // null value is skipped.
                if (fieldValue != null) {
                    ElementTreeNode o2 = ((ElementTreeNode)fieldValue).copySubtree();
                    node.addChild(o2);
                }
            } else {
                // The nested element is named after the field, as handleElement looks it up; a
                // null nested object gives a null node from toNode, which is then added as a child.
                ElementTreeNode childNode = toNode(fieldValue);
                node.addChild(childNode == null ? null : new ElementTreeNode(null, null, xmlName, childNode.getAttributes(),
                        childNode.children, null, null));
            }
        }
        return node;
    }

    /**
     * Creates a W3C XSD schema description for the java class based on the
     * annotations provided by the java class (not suited for arrays of primitive
     * types and java (abstract) classes).
     */
    public static ElementTreeNode toSchema(Class< ? > clazz, String targetNameSpace) {
        // The root binds the xs prefix to the XSD namespace and makes targetNameSpace both the
        // target and the default namespace, so the unprefixed type names written below refer to
        // types in this schema. With elementFormDefault set to qualified, local elements also
        // belong to that namespace.
        ElementTreeNode rootNode = ElementTreeNode.createBranchNode("xs:schema");
        rootNode.setAttr("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
        rootNode.setAttr("targetNamespace", targetNameSpace);
        rootNode.setAttr("xmlns", targetNameSpace);
        rootNode.setAttr("elementFormDefault", "qualified");
        ElementTreeNode annotationNode = ElementTreeNode.createBranchNode(rootNode, "xs:annotation");
        ElementTreeNode documentationNode = ElementTreeNode.createBranchNode(annotationNode, "xs:documentation");
        documentationNode.addChild(ElementTreeNode.createTextNode("Generated XML Schema for " + targetNameSpace));
        // One set is shared by all recursive calls, so each XML type name is defined once; this
        // also stops the recursion on classes that refer to themselves.
        Set<String> visited = MiscUtil.newHashSet();
        toSchema(rootNode, clazz, visited);

        Names elementNamesAnnot = clazz.getAnnotation(Names.class);
        // These are the elements allowed as document roots: one per Names entry, or else one named
        // after the class, all using the class's type.
        String[] elementNames = elementNamesAnnot!=null ? elementNamesAnnot.value() : new String[]{xmlName(clazz)};
        for (String elementName : elementNames) {
        	ElementTreeNode startRuleNode = ElementTreeNode.createBranchNode(rootNode, "xs:element");
        	startRuleNode.setAttr("name", elementName);
        	startRuleNode.setAttr("type", xmlName(clazz));
        }

        return rootNode;
    }

    private static void toSchema(ElementTreeNode rootNode, Class<?> clazz, Set<String> visited) {
        String elementName = xmlName(clazz);
        // The set is keyed by XML name, not by class, so a second class with the same XML name
        // gets no definition of its own.
        if (visited.contains(elementName)) {
            return;
        }
        visited.add(elementName);
        if (clazz.isEnum()) {
            ElementTreeNode simpleTypeNode = ElementTreeNode.createBranchNode(rootNode, "xs:simpleType");
            simpleTypeNode.setAttr("name", elementName);
            ElementTreeNode restrictionNode = ElementTreeNode.createBranchNode(simpleTypeNode, "xs:restriction");
            restrictionNode.setAttr("base", "xs:string");
            // Each constant becomes one xs:pattern alternative, with its text taken from
            // MiscUtil.toEnumString.
            for (Object o : clazz.getEnumConstants()) {
                ElementTreeNode patternNode = ElementTreeNode.createBranchNode(restrictionNode, "xs:pattern");
                patternNode.setAttr("value", MiscUtil.toEnumString(o));
            }
        } else if (isPrimitiveWrapperOrString(clazz)) {
        } else if (clazz.isInterface()) {
            // interface: extract all static sub-classes referenced by Alt()
        	Set<String> elementSet = MiscUtil.newHashSet();
            // Set when two Alt classes share an XML name. Only the first of them gets a type
            // definition, and the group content is then wrapped in a sequence.
            boolean isSequenceNeeded = false;
            Alt alt = clazz.getAnnotation(Alt.class);
            for (Class< ? > altClass : alt.value()) {
                String altXmlName = xmlName(altClass);
                if (elementSet.contains(altXmlName)) {
                    isSequenceNeeded = true;
                } else {
                	elementSet.add(altXmlName);
                    toSchema(rootNode, altClass, visited);
                }
            }

            // The choice is built unattached and placed into the group below, either directly or
            // inside a sequence.
            ElementTreeNode choiceNode = ElementTreeNode.createBranchNode("xs:choice");
            for (String altXmlName : elementSet) {
                // One element per distinct name. Its type is the definition of the same name made
                // by the recursive call above.
                ElementTreeNode altNode = ElementTreeNode.createBranchNode(choiceNode, "xs:element");
                altNode.setAttr("name", altXmlName);
                altNode.setAttr("type", altXmlName);
            }
            // XSD for "Alt" interface requires an "xs:choice" node with "xs:element" childs.
            // To support "HideElements" inside "interface Lists" additionally a sequence/element is needed.
            // Arbitrary mixing of "HideElement interface List" and "interface" is not supported.
            ElementTreeNode groupNode = ElementTreeNode.createBranchNode(rootNode, "xs:group");
            // The field walk refers to this group by name in the xs:group entries it writes for
            // lists of this interface.
            groupNode.setAttr("name", elementName);
            if (isSequenceNeeded) {
                ElementTreeNode sequenceNode = ElementTreeNode.createBranchNode("xs:sequence");
                sequenceNode.addChild(choiceNode);
                groupNode.addChild(sequenceNode);
            } else {
                groupNode.addChild(choiceNode);
            }
        } else {
            ElementTreeNode complexTypeNode = ElementTreeNode.createBranchNode(rootNode, "xs:complexType");
            complexTypeNode.setAttr("name", elementName);

            // xs:all allows each child element at most once, in any order. When canUseAllNode
            // rules that out, an optional, unbounded choice is used instead, which accepts any
            // number of the listed children in any order.
            if (canUseAllNode(clazz)) {
                ElementTreeNode allNode = ElementTreeNode.createBranchNode(complexTypeNode, "xs:all");
                toSchema(rootNode, complexTypeNode, allNode, clazz, visited);
                // An empty xs:all is removed when the fields produced only attributes or nothing
                // at all.
                if (allNode.children.size() == 0) {
                    complexTypeNode.removeChild(allNode);
                }
            } else {
                ElementTreeNode sequenceNode = ElementTreeNode.createBranchNode(complexTypeNode, "xs:sequence");
                ElementTreeNode choiceNode = ElementTreeNode.createBranchNode(sequenceNode, "xs:choice");
                choiceNode.setAttr("minOccurs", "0");
                choiceNode.setAttr("maxOccurs", "unbounded");
                ElementTreeNode allNode = choiceNode;
                toSchema(rootNode, complexTypeNode, allNode, clazz, visited);
                if (allNode.children.size() == 0) {
                    // Removing the sequence also removes the choice nested in it.
                    complexTypeNode.removeChild(sequenceNode);
                }
            }
            if (clazz.isAnnotationPresent(Any.class)) {
            	// Any makes the content mixed, so text is allowed between child elements.
            	complexTypeNode.setAttr("mixed", "true");
            }
        }
    }

    private static boolean canUseAllNode(Class<?> clazz) {
		// Returns false for Any classes, for any interface-typed field, and for HideElement lists
		// of element types. These need an xs:any, an xs:group or repeated elements, which XSD does
		// not allow inside xs:all.
		if (clazz.isAnnotationPresent(Any.class)) {
			return false;
		}
    	for (Field field : clazz.getFields()) {
            if (isIgnoredField(field)) {
                continue;
            }

            Class< ? > fieldClass = field.getType();
            if (fieldClass.isInterface()) {
            	return false;
            }
            if (List.class.isAssignableFrom(fieldClass)) {
            	Class< ? > elemClass = getListElemClass(field);
                if (!isPrimitiveWrapperOrString(elemClass)) {
                    if (field.isAnnotationPresent(HideElement.class)) {
                    	return false;
                    }
                }
            }
    	}
    	return true;
	}

	/**
	 * Fields become attributes on complexTypeNode or element declarations in allNode. allNode is
	 * either the xs:all or the unbounded choice that canUseAllNode selected, while referenced
	 * types are defined on rootNode through the recursive calls.
	 */
	private static void toSchema(ElementTreeNode rootNode, ElementTreeNode complexTypeNode, ElementTreeNode allNode, Class< ? > clazz, Set<String> visited) {
    	for (Field field : clazz.getFields()) {
            if (isIgnoredField(field)) {
                continue;
            }

            String xmlName = xmlName(field);
            Class< ? > fieldClass = field.getType();
            if (fieldClass.isPrimitive()) {
                // createAttribute marks the attribute required unless the field is Optional.
                createAttribute(complexTypeNode, field, primitiveSchemaType(fieldClass));
            } else if (fieldClass.isEnum()) {
            	// Defines the enum's simple type first, only once, so the attribute can refer to
            	// it by name.
            	toSchema(rootNode, fieldClass, visited);
                createAttribute(complexTypeNode, field, xmlName(fieldClass));
            } else if (fieldClass == String.class) {
            	if (isXMLText(field)) {
            		if (field.isAnnotationPresent(HideElement.class)) {
                		// With HideElement the text gets no element of its own; the type is marked
                		// mixed instead.
                		complexTypeNode.setAttr("mixed", "true");
            		}
            		else {
            			ElementTreeNode elemNode = ElementTreeNode.createBranchNode(allNode, "xs:element");
            			elemNode.setAttr("name", xmlName);
            			// No minOccurs is written here, so the XSD default of exactly one
            			// occurrence applies.
            			elemNode.setAttr("type", "xs:string");
                		
                		createDoc(field, elemNode);
            		}
            	}
            	else {
            		createAttribute(complexTypeNode, field, "xs:string");
            	}
            } else if (fieldClass == Color.class) {
            	createAttribute(complexTypeNode, field, "xs:string");
            } else if (List.class.isAssignableFrom(fieldClass)) {
            	Class< ? > elemClass = getListElemClass(field);
                if (isPrimitiveWrapperOrString(elemClass)) {
                	ElementTreeNode attrNode = ElementTreeNode.createBranchNode(complexTypeNode, "xs:attribute");
                	attrNode.setAttr("name", xmlName);
                	attrNode.setAttr("type", primitiveSchemaType(clazz));
                	createDoc(field, attrNode);
                }
                else {
                	ElementTreeNode sequenceNode;
                	if (field.isAnnotationPresent(HideElement.class)) {
                		// Items go straight into the parent's content, which canUseAllNode has
                		// already made a choice rather than xs:all for such fields.
                		sequenceNode = allNode;
                	}
                	else {
                    	ElementTreeNode elementNode = ElementTreeNode.createBranchNode(allNode, "xs:element");
                    	elementNode.setAttr("name", xmlName);
                    	// The wrapper element itself appears once, or may be absent if the field
                    	// is Optional; the items inside it may occur any number of times.
                    	elementNode.setAttr("minOccurs", field.isAnnotationPresent(Optional.class) ? "0" : "1");
                    	elementNode.setAttr("maxOccurs", "1");
                    	createDoc(field, elementNode);

                        ElementTreeNode cn = ElementTreeNode.createBranchNode(elementNode, "xs:complexType");
                    	sequenceNode = ElementTreeNode.createBranchNode(cn, "xs:sequence");
                	}
                	if (elemClass.isInterface()) {
                    	ElementTreeNode en = ElementTreeNode.createBranchNode(sequenceNode, "xs:group");
                    	// Refers to the xs:group that the recursive call below writes for the
                    	// interface.
                    	en.setAttr("ref", xmlName(elemClass));
                    	en.setAttr("minOccurs", "0");
                    	en.setAttr("maxOccurs", "unbounded");
                	}
                	else {
                    	ElementTreeNode en = ElementTreeNode.createBranchNode(sequenceNode, "xs:element");
                    	en.setAttr("name", xmlName(elemClass));
                    	en.setAttr("type", xmlName(elemClass));
                    	en.setAttr("minOccurs", "0");
                    	en.setAttr("maxOccurs", "unbounded");
                    	createDoc(elemClass, en);
                	}
                }
                // Ensures the item type or interface group is defined. For wrapper and String item
                // types, the call only records the name in visited.
                toSchema(rootNode, elemClass, visited);
            } else if (ElementTreeNode.class == fieldClass) {
            	ElementTreeNode elementNode = ElementTreeNode.createBranchNode(allNode, "xs:element");
            	elementNode.setAttr("name", xmlName);
            	// anyType accepts any content, matching the arbitrary subtree that
            	// handleElementTreeNode stores.
            	elementNode.setAttr("type", "xs:anyType");
            	elementNode.setAttr("minOccurs", field.isAnnotationPresent(Optional.class) ? "0" : "1");
            	elementNode.setAttr("maxOccurs", "1");
            	createDoc(field, elementNode);
            } else {
            	ElementTreeNode elementNode = ElementTreeNode.createBranchNode("xs:element");
            	elementNode.setAttr("name", xmlName);
            	// The type is the nested class's XML name, which the recursive call below defines
            	// on rootNode.
            	elementNode.setAttr("type", xmlName(fieldClass));
            	elementNode.setAttr("minOccurs", field.isAnnotationPresent(Optional.class) ? "0" : "1");
            	elementNode.setAttr("maxOccurs", "1");
            	createDoc(field, elementNode);
            	toSchema(rootNode, fieldClass, visited);
            	allNode.addChild(elementNode);
            }
        }
		if (clazz.isAnnotationPresent(Any.class)) {
	    	// Allows any further elements in the content, and processContents skip means they are
	    	// not validated.
	    	ElementTreeNode anyNode = ElementTreeNode.createBranchNode(allNode, "xs:any");
	    	anyNode.setAttr("minOccurs", "0");
	    	anyNode.setAttr("maxOccurs", "unbounded");
	    	anyNode.setAttr("processContents", "skip");
		}
    }

    /**
     * char and every type not listed here map to xs:string.
     */
    private static String primitiveSchemaType(Class< ? > clazz) {
        if (clazz == Integer.class || clazz == int.class) {
            return "xs:integer";
        } else if (clazz == Long.class || clazz == long.class) {
            return "xs:long";
        } else if (clazz == Float.class || clazz == float.class) {
            return "xs:float";
        } else if (clazz == Double.class || clazz == double.class) {
            return "xs:double";
        } else if (clazz == Boolean.class || clazz == boolean.class) {
            return "xs:boolean";
        } else if (clazz == Character.class || clazz == char.class) {
            return "xs:string";
        } else {
            return "xs:string";
        }
    }

    private static void createAttribute(ElementTreeNode parentNode, Field field, String type) {
    	ElementTreeNode attrNode = ElementTreeNode.createBranchNode(parentNode, "xs:attribute");
    	attrNode.setAttr("name", xmlName(field));
    	attrNode.setAttr("type", type);
    	if (!field.isAnnotationPresent(Optional.class)) {
    		// XSD attributes are optional by default, so required has to be written explicitly for
    		// fields without Optional.
    		attrNode.setAttr("use", "required");
    	}
        createDoc(field, attrNode);
	}
    private static void createDoc(AccessibleObject element, ElementTreeNode node) {
        Doc doc = element.getAnnotation(Doc.class);
        createDoc(node, doc);
    }
    private static void createDoc(Class<?> element, ElementTreeNode node) {
        Doc doc = element.getAnnotation(Doc.class);
        createDoc(node, doc);
    }
    private static void createDoc(ElementTreeNode node, Doc doc) {
        if (doc != null) {
	        ElementTreeNode annotationNode = ElementTreeNode.createBranchNode(node, "xs:annotation");
	        ElementTreeNode docNode = ElementTreeNode.createBranchNode(annotationNode, "xs:documentation");
	        // Example: "First\nSecond" gives the text First, a br element, then the text Second.
	        String[] lines = doc.value().split("\\n");
	        boolean isFirst = true;
	        for (String l : lines) {
	        	if (!isFirst) {
	        		docNode.addChild(ElementTreeNode.createBranchNode("br"));
	        	}
	        	isFirst = false;
	        	docNode.addChild(ElementTreeNode.createTextNode(l));
	        }
        }
    }    

    /**
     * Wraps the checked reflection exception so the recursive list comparison can call this
     * without a throws clause.
     */
    private static boolean isBindEqual(Object o1, Object o2) {
    	try {
    		return isBindEqualEx(o1, o2);
    	} catch (IllegalAccessException e) {
    		throw new RuntimeException(e);
    	}
    }
    
	private static boolean isBindEqualEx(Object o1, Object o2) throws IllegalAccessException {
		// Fields come from o1's class alone via getDeclaredFields, so inherited fields are not
		// compared. field.get on o2 needs o2 to be an instance of that class.
		Class<?> clazz = o1.getClass();
		for (Field field : clazz.getDeclaredFields()) {
			if (isIgnoredField(field)) {
				continue;
			}
			Object fo1 = field.get(o1);
			Object fo2 = field.get(o2);
			// Two nulls count as equal; a null on only one side makes the objects differ.
			if (fo1 == null) {
			    if (fo2 != null) {
			    	return false;
			    }
			} else if (fo2 == null) {
		    	return false;
		    } else {
		    	Class<?> fieldClass = field.getType();
		    	if (fieldClass.isPrimitive() || fieldClass.isEnum() || fieldClass == String.class) {
			    	if (!MiscUtil.isEqual(fo1, fo2)) {
			    		return false;
			    	}
		    	} else if (List.class.isAssignableFrom(fieldClass)) {
		    		// Lists must match in size and item by item in order, with each pair of items
		    		// compared recursively.
		    		List<?> l1 = List.class.cast(fo1);
		    		List<?> l2 = List.class.cast(fo2);
		    		if (l1.size() != l2.size()) {
		    			return false;
		    		}
		    		for (int i = 0; i < l1.size(); i++) {
		    			if (!isBindEqual(l1.get(i), l2.get(i))) {
		    				return false;
		    			}
		    		}
		    	} else if (ElementTreeNode.class == fieldClass) {
		    		ElementTreeNode n1 = (ElementTreeNode) fo1;
		    		ElementTreeNode n2 = (ElementTreeNode) fo2;
		    		if (!ElementTreeNode.isEqual(n1, n2)) {
		    			return false;
		    		}
			    } else {
			    	// Any other field type is compared recursively field by field instead of with
			    	// equals.
			    	if (!isBindEqualEx(fo1, fo2)) {
			    		return false;
			    	}
			    }
		    }
		}
		return true;
	}

	/**
	 * Sample types used by main. TestEnum values are bound from attributes, and A is reached
	 * through the Alt list of C.
	 */
	public enum TestEnum {val1, val2, val3}
    
    public static class A implements C {
    	/**
    	 * Required attribute x of element a.
    	 */
    	public int x;
        /**
         * Optional with an initializer, so a missing e attribute leaves val1.
         */
        @Optional
    	public TestEnum e = TestEnum.val1;
    	
    	public String toString() {
    		return "[A x:" + x + " e:" + e + "]";
    	}
    }
    
    /**
     * Elements named a bind to A wherever C is expected.
     */
    @Alt(A.class)
    public interface C {}
    
    public static class Test {
    	/**
    	 * Static and final fields are skipped everywhere, so staticTest and x never appear in the
    	 * XML.
    	 */
    	public static final int staticTest = 10;
    	public final int x = 30;
    	public int y;
    	public String text;
    	/**
    	 * Child element text2, whose text is trimmed unless it carries xml:space="preserve".
    	 */
    	@Text public String text2;
    	/**
    	 * No HideElement, so the items are children of an as element, each named a.
    	 */
    	public List<C> as;
    	/**
    	 * Held in a single comma-separated attribute named is.
    	 */
    	public List<String> is;
    	
    	public String toString() {
    		return "[Test y:" + y + " text:'" + text + "' text2:'" + text2 + "' as:" + as + ", is:" + is + "]";
    	}
    }
    
    
    public static void main(String[] args) throws Exception {
    	// Loads test.xml from the classpath next to ElementTreeUtil, binds and prints it, then
    	// writes it back as XML.
    	ElementTreeNode node = ElementTreeNode.read(new InputSource(ElementTreeUtil.class.getResourceAsStream("test.xml")));
		Test test = bind(node, Test.class);
		System.err.println(test);

		System.err.println(AppletUtil.createXml(toNode(test), true));

		// Round trip: build an object, write it to an XML string, parse and bind it again, then
		// compare field by field.
		Test t = new Test();
		t.y = 10;
		t.text = "Test text";
		t.text2 = "Test text 2";
		A a1 = new A();
		a1.x=10;
		a1.e = TestEnum.val2;
		// a2 keeps e at its default val1.
		A a2 = new A();
		a2.x=20;
		t.as = Arrays.asList((C) a1, (C) a2);
		// An empty list writes an empty is attribute, which binds back as an empty list.
		t.is = Arrays.asList();
		String xml = AppletUtil.createXml(toNode(t));
		Test t2 = bind(ElementTreeNode.read(new InputSource(new StringReader(xml))), Test.class);
		System.err.println("Bind equal: " + isBindEqual(t, t2));
    }

	/**
	 * Adapts a string handler by passing it each BindError's text, including message and location.
	 * Binding then continues after each error instead of throwing.
	 */
	public static Handler<BindError> createBindErrorHandler(final Handler<String> errorHandler) {
		return new Handler<BindError>() {
		    @Override
		    public void handle(BindError error) {
		    	errorHandler.handle(String.valueOf(error));
		    }
		};
	}


}
