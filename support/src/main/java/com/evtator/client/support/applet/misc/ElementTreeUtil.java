package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.MiscUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Util methods for {@link ElementTreeNode}.
 *
 */
public class ElementTreeUtil {
	private static Logger logger = MiscUtil.getLogger();

	/**
	 * Replaces properties tokens in text nodes and attributes of configuration tree. Properties substitution is configured with a localization
	 * node at the first level of the configuration tree:
	 * 
	 * <pre>
	 * &lt;config&gt;
	 * &lt;localization&gt;
	 * &lt;properties locale=&quot;&quot;&gt;
	 * &lt;entry key=&quot;php-search.url&quot;&gt;http://localhost/clientsupport/phpSearch.jsp?query=${query}&amp;search_context=${search_context}&lt;/entry&gt;
	 * &lt;/properties&gt;
	 * &lt;/localization&gt;
	 * &lt;tab name=&quot;Quick&lt;ager&quot; title=&quot;Quick Search&quot; class=&quot;com.evtator.client.support.applet.quicksearch.QuickSearchTaskPanel&quot;&gt;
	 * &lt;!--
	 *   Tokens ${query} and ${search_context} are replaced throughout the tree with query and search context.
	 *  --&gt;
	 * &lt;parameter name=&quot;url&quot;&gt;@php-search.url&lt;/parameter&gt; 
	 * &lt;/tab&gt;
	 * &lt;tab &gt;...&lt;/tab&gt;
	 * &lt;tab &gt;...&lt;/tab&gt;
	 * &lt;/config&gt;
	 * </pre>
	 * 
	 * The text content of each <code>&lt;entry&gt;</code> element is used instead of the corresponding values for the tokens<code>${key}</code>.
	 * Tokens and values should of course follow certain conventions in order to be useful.
	 * 
	 * The localization node is removed.
	 */
	public static void localize(ElementTreeNode node) {
		// The localization node is detached before tokens are replaced, so its own entry texts are
		// not themselves run through token substitution.
		ElementTreeNode localizationNode = node.findChild("localization");
		if (localizationNode != null) {
			node.removeChild(localizationNode);
			// Entries are chosen by the JVM default locale at the time of the call.
			Map<String, String> tokenDef = getLocalizations(localizationNode, Locale.getDefault());
			replaceTokens(node, tokenDef);
		}
	}
	
	/**
	 * Replaces tokens of form <code>${key}</code> in text nodes and any attributes.
	 */
	public static void replaceTokens(ElementTreeNode node, Map<String, String> tokenDef) {
		replaceTokens(node, tokenDef, "${", "}");
	}

	private static void replaceTokens(ElementTreeNode node, Map<String, String> tokenDef, String tokenPrefix, String tokenPostfix) {
		// A null or empty definition map leaves the whole tree unchanged, including any unresolved
		// ${...} tokens.
		if (tokenDef == null || tokenDef.isEmpty()) {
			return;
		}
		if (node.isTextNode()) {
			// A text node is swapped for a new text node holding the substituted text rather than
			// edited in place.
			node.replaceWith(ElementTreeNode.createTextNode(TextUtil.replaceTokens(node.text, tokenDef, tokenPrefix, tokenPostfix)));
		} else if (node.isElementNode()) {
			// Only attributes that already exist are rewritten; no attribute is added or removed
			// here.
			for (String attrName : node.getAttributes().keySet()) {
				node.setAttr(attrName, TextUtil.replaceTokens(node.getAttr(attrName), tokenDef, tokenPrefix, tokenPostfix));
			}
			for (ElementTreeNode child : node.children) {
				replaceTokens(child, tokenDef, tokenPrefix, tokenPostfix);
			}
		}
	}
	
	/**
	 * Removes all attributes whose values contain a token of form <code>${key}</code>,
	 * in the specified node and all its descendants.
	 */
	public static void removeTokenizedAttributes(ElementTreeNode node) {
		removeTokenizedAttributes(node,"${", "}");
	}

	/**
	 * Nodes that are neither text nor element nodes are left alone and not descended into.
	 */
	private static void removeTokenizedAttributes(ElementTreeNode node, String tokenPrefix, String tokenPostfix) {
		if (node.isElementNode()) {
			// Removal goes through the iterator so attributes can be dropped while the loop is
			// iterating over them.
			Iterator<Map.Entry<String,String>> iter = node.getAttributesIterator();
			while (iter.hasNext()) {
				if (TextUtil.containsToken(iter.next().getValue(), tokenPrefix, tokenPostfix))
					iter.remove();
			}
			for (ElementTreeNode child : node.children) {
				removeTokenizedAttributes(child, tokenPrefix, tokenPostfix);
			}
		}
	}

	/**
	 * Returns the entries of the specified localization node as token definitions. 
	 * If there are locale specific entries, then these are used, otherwise the unlocalized entries
	 * are returned. 
	 * @param localizationNode The localization element, e.g. <code>&lt;localization&gt;</code>.
	 */
	private static Map<String, String> getLocalizations(ElementTreeNode localizationNode, Locale locale) {
		// Keys run from least to most specific. For example, de_DE with no variant gives key4
		// null, key3 "de_DE", key2 "de" and key1 "".
		String key1 = "";
		String key2 = locale.getLanguage().length() > 0 ? locale.getLanguage() : null;
		String key3 = locale.getLanguage().length() > 0 && locale.getCountry().length() > 0 ? locale.getLanguage()+"_"+locale.getCountry() : null;
		String key4 = locale.getLanguage().length() > 0 && locale.getCountry().length() > 0 && locale.getVariant().length() > 0 ? locale.getLanguage()+"_"+locale.getCountry()+"_"+locale.getVariant() : null;

		// The most specific key with a matching properties element wins. Only that one element is
		// used, and entries are not merged with the less specific ones.
		ElementTreeNode node = null;
		if (key4 != null)
			node = ElementTreeUtil.findLocalization(localizationNode, "properties", key4);
		if (node == null && key3 != null)
			node = ElementTreeUtil.findLocalization(localizationNode, "properties", key3);
		if (node == null && key2 != null)
			node = ElementTreeUtil.findLocalization(localizationNode, "properties", key2);
		if (node == null)
			node = ElementTreeUtil.findLocalization(localizationNode, "properties", key1);
		
		// With no matching properties element the map is empty, which makes replaceTokens a no-op.
		if (node == null) {
			return Collections.emptyMap();
		}
		
		Map<String, String> result = new HashMap<String, String>();
		for (ElementTreeNode child : node.children) {
			// Only entry children count, and a repeated key keeps the last entry's text.
			if ("entry".equals(child.elementName))
				result.put(child.getAttr("key"), child.getTextContent());
		}
		return result;
	}

	/**
	 * Like {@link ElementTreeNode#findChild(String)} but throws exception if child not found.
	 */
	public static ElementTreeNode findChildEx(ElementTreeNode node, String elementName) {
		ElementTreeNode child = node.findChild(elementName);
		if (child == null)
			throw new RuntimeException("No child element '" + elementName + "' found in '" + node.elementName + "' element" + locationDescr(node));
		return child;
	}

	/**
	 * Find the child of <code>node</code> which is an element node with name <code>elementName</code> and has an attribute
	 * <code>locale</code> with value <code>key</code>. These elements are typically used for configuring
	 * localized elements, see the structure in {@link #localize(ElementTreeNode)}.
	 * 
	 * @param elementName  The allowed element name.
	 * @param key          The locale key identifying the corresponding localization.
	 */
	public static ElementTreeNode findLocalization(ElementTreeNode node, String elementName, String key) {
		return findChildWithAttr(node, elementName, "locale", key);
	}
	
	/**
	 * Finds a child of a node identified by an attribute in the child with a specific value. 
	 * 
	 * @param node 	The parent node.
	 * @param elementName The allowed element name.
	 * @param attrName The attribute name.
	 * @param attrValue The required value of the attribute. 
	 * @return If in <code>node</code> there is an element <code>&lt;elementName
	 * attrName=attrValue&gt;</code> then this element is returned, otherwise <code>null</code>.
	 */
	public static ElementTreeNode findChildWithAttr(ElementTreeNode node, String elementName, String attrName, String attrValue) {
		if (node == null) {
			return null;
		}
		for (ElementTreeNode child : node.children) {
			// The first child that matches is returned, even if later children match as well.
			if (elementName.equals(child.elementName) && MiscUtil.isEqual(attrValue, child.getAttr(attrName))) {
				return child;
			}
		}
		return null;
	}
	
	/**
	 * Like {@link ElementTreeNode#getAttr(String)} but throws an exception
	 * if there is no such attribute.
	 */
	public static String getAttrEx(ElementTreeNode node, String name) {
		String value = node.getAttr(name);
		if (value == null) {
			throw new RuntimeException("Missing attribute '" + name + "' at '" + node.elementName + "' element" + locationDescr(node));
		}
		return value;
	}
	
	/**
	 * Returns the enumeration value for the specified node with the attribute <code>attrName</code> or throws an exception
	 * if the attribute is not found or not valid.
	 */
	public static <E extends Enum<E>> E getEnumConst(ElementTreeNode node, String attrName, Class<E> enumClass) throws ParseException {
		// A missing attribute raises a RuntimeException from getAttrEx, while a present but
		// invalid value raises ParseException.
		return getEnumConst(node.elementName, attrName, getAttrEx(node, attrName), enumClass, locationDescr(node));
	}

	/**
	 * Returns the enumeration value for the specified node with the tag <code>attrName</code>.
	 * If the attribute is not found, the provided default value is returned, otherwise an exception
	 * is thrown if the attribute value is not valid.
	 */
	public static <E extends Enum<E>> E getEnumConst(ElementTreeNode node, String attrName, Class<E> enumClass, E dflt) throws ParseException {
		// A null node or an absent attribute yields dflt; a present but invalid value still
		// throws.
		if (node == null)
			return dflt;
		String strValue = node.getAttr(attrName);
		if (strValue == null)
			return dflt;
		return getEnumConst(node.elementName, attrName, strValue, enumClass, locationDescr(node));
	}

	/**
	 * Returns the enumeration value for the specified node with the tag <code>attrName</code>.
	 * If the attribute is not found or is not valid, the provided default value is returned
	 * with an log entry of level warning.
	 */
	public static <E extends Enum<E>> E getEnumConstNoEx(ElementTreeNode node, String attrName, Class<E> enumClass, E dflt) {
		try {
			return getEnumConst(node, attrName, enumClass, dflt);
		} catch (ParseException e) {
			logger.warning("Error when parsing enumeration value: " + e.getMessage());
			return dflt;
		}
	}

	private static <E extends Enum<E>> E getEnumConst(String elementName, String attrName, String strValue, Class<E> enumClass, String posDescr)
			throws ParseException {
		try {
			return MiscUtil.getEnumConst(strValue, enumClass);
		} catch (ParseException e) {
			// The parse error is rethrown with the attribute, element and position prepended so
			// the message identifies its source.
			throw new ParseException("Unsupported value for '" + attrName + "' in element '" + elementName + "'" + posDescr + ": " + e.getMessage());
		}
	}
	
	/**
	 * Returns the integer slot of the configuration node <code>node</code> or the provided default 
	 * <code>dflt</code> if slot not found.
	 */
	public static int getInt(ElementTreeNode node, String name, int dflt) {
		if (node == null) return dflt;
		return node.getAttrInt(name, dflt);
	}

	/**
	 * Returns the boolean slot of the configuration node <code>node</code> where only true is 'true' or <code>false</code>
	 * if slot not found.
	 */
	public static boolean getBoolean(ElementTreeNode node, String name) {
		if (node == null) return false;
		// Only the exact lowercase string "true" counts, so "TRUE" or "yes" return false.
		return "true".equals(node.getAttr(name));
	}
	
	/**
	 * Returns the boolean slot of the configuration node <code>node</code> or the provided default 
	 * <code>dflt</code> if slot not found.
	 */
	public static boolean getBoolean(ElementTreeNode node, String name, boolean dflt) {
		if (node == null) return dflt;
		String v = node.getAttr(name);
		if (v == null) return dflt;
		// A present value other than "true" returns false rather than dflt. For example, dflt true
		// with value "yes" gives false.
		return "true".equals(v);
	}
	
	/**
	 * Returns the float valued slot of the configuration node <code>node</code> or the provided default 
	 * <code>dflt</code> if slot not found or value not parseable as float.
	 */
	public static float getFloat(ElementTreeNode node, String name, float dflt) {
		if (node == null) return dflt;
		String value = node.getAttr(name);
		if (value != null) {
			float floatValue;
			try {
				// Float.valueOf trims surrounding whitespace and accepts forms such as "1.5",
				// "2f", "NaN" and "Infinity". Anything else is logged and dflt is returned.
				floatValue = Float.valueOf(value);
				return floatValue;
			} catch (NumberFormatException e) {
				logger.warning("Unparseable float '" + value + "' in attribute '" + name + "'" + locationDescr(node));
			}
		}
		return dflt;
	}

	/**
	 * Strips leading and trailing whitespace from the text content of elements. If an element has an <code>xml:space</code>
	 * attribute with value <code>preserve</code>, then whitespace stripping
	 * is skipped for this element inclusively its subelements. If value is <code>default</code>
	 * white space stripping is re-activated for this element.  The <code>xml:space</code> attribute
	 * is always removed in the returned copied node.
	 * 
	 * @return A copy of <code>node</code> with leading and trailing whitespace stripped from the content,
	 * except elements with <code>xml:space='preserve'</code>.
	 */
	public static ElementTreeNode trimSpace(ElementTreeNode node) {
		if (node == null) return null;
		return trimSpace(node, true);
	}

	/** Helper method for {@link #trimSpace(ElementTreeNode)}. */
	private static ElementTreeNode trimSpace(ElementTreeNode node, boolean doTrim) {
		// Non-element nodes are copied unchanged.
		if (!node.isElementNode())
			return node.copySubtree();

		// The flag is inherited: preserve switches trimming off for this subtree until a nested
		// element sets default.
		if ("preserve".equals(node.getAttr("xml:space")))
			doTrim = false;
		else if ("default".equals(node.getAttr("xml:space")))
			doTrim = true;

		List<ElementTreeNode> children = node.children;
		String elementName = node.elementName;
		List<ElementTreeNode> newChildren = new ArrayList<ElementTreeNode>();
		// Attributes are copied so that removing xml:space does not alter the source node.
		Map<String,String> attributesCopy = node.getAttributesCopy();
		attributesCopy.remove("xml:space");
		
		if (doTrim) {
			// A lone text child is trimmed on both sides and kept even if it ends up empty. For
			// example, "  a b  " becomes "a b".
			if (children.size() == 1 && children.get(0).isTextNode()) {
				newChildren.add(ElementTreeNode.createTextNode(children.get(0).text.trim()));
			} else if (children.size() > 0) {
				ElementTreeNode first = children.get(0);
				// A leading text child is left-trimmed and dropped when nothing remains.
				if (first.isTextNode()) {
					String text = TextUtil.trimLeft(first.text);
					if (text.length() > 0)
						newChildren.add(ElementTreeNode.createTextNode(text));
				} else {
					newChildren.add(trimSpace(first, doTrim));
				}
			
				// Middle text children are copied as they are; child elements are trimmed in turn.
				for (int i = 1; i < children.size() - 1; i++) {
					newChildren.add(trimSpace(children.get(i), doTrim));
				}
			
				ElementTreeNode last = children.get(children.size() - 1);
				if (last.isTextNode()) {
					String text = TextUtil.trimRight(last.text);
					if (text.length() > 0)
						newChildren.add(ElementTreeNode.createTextNode(text));
				} else if (children.size() > 1) {
					newChildren.add(trimSpace(last, doTrim));
				}
			}
			return new ElementTreeNode(null, node.text, elementName, attributesCopy, newChildren, node.piInfo, node.positionDescr);
		} else {
			for (ElementTreeNode child : children) {
				newChildren.add(trimSpace(child, doTrim));
			}
			return new ElementTreeNode(null, node.text, elementName, attributesCopy, newChildren, node.piInfo, node.positionDescr);
		}
	}
	
	/**
	 * Return a description of a location suitable for error messages.
	 */
	public static String locationDescr(ElementTreeNode node) {
		// The position is used when it has a non-negative line or when the node has no element
		// name; otherwise the element name is described.
		if ((node.positionDescr != null && node.positionDescr.line >= 0) || node.elementName == null)
			return locationDescr(node.positionDescr);
		return " at '" + node.elementName + "' element";
	}

	/**
	 * Return a description of a location suitable for error messages.
	 */
	public static String locationDescr(ElementTreeNode.PositionDescr positionDescr) {
		// Both line and column must be non-negative, otherwise the result is empty and messages
		// carry no location.
		if (positionDescr != null && positionDescr.line >= 0 && positionDescr.column >= 0)
			return " at " + positionDescr;
		return "";
	}
}
