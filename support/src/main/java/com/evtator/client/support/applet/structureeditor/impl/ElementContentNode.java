package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.CharacterStyleRun;
import com.evtator.client.support.applet.richtexteditor.Paragraph;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.ElementContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.util.PropertySet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Represents a level in the content tree where the level is marked with an
 * (arbitrary) element name.
 */
public class ElementContentNode implements ElementContentProvider, ElementContentHandler
{
	/**
	 * Content of this node level is a simple text string if isTextContentNode is <code>true</code>.
	 * Note: For an element, manage its text content as children of the ElementContentNode!
	 */
	private TextContent textContent;
	
	/** The element name or <code>null</code> if this object represents a (textual / plain) content node */
	private String elementName;
	
	/**
	 * The map of attributes. Provided for element nodes only. Not applicable, i.e., <code>null</code>,
	 * for text-type nodes.
	 */
	private Map<String, String>attributes;
	
	/**
	 * The children of this content; may be element nodes or content nodes again.
	 */
	private List<ElementContentNode> children = new ArrayList<ElementContentNode>();
	
	/**
	 * Flag for an element node whether it is open at the left side or not.
	 * E.g., <code>(root(a))</code> indicated by parentheses '()' vs. normal closed nodes '[]'
	 * like <code>[root[a]]</code>.
	 */
	private boolean isOpenAtLeft;
	
	/**
	 * Flag for an element node whether it is open at the right side or not.
	 * @see #isOpenAtLeft
	 */
	private boolean isOpenAtRight;
	
	/**
	 * The ElementContentHandler we may use for this ElementContentNode
	 * @see #getElementContentHandler()
	 */
	private ElementContentHandler contentHandler;

	/**
	 * Properties associated with this level.
	 * @see #properties()
	 */
	@SuppressWarnings("hiding")
	private PropertySet properties;
	
	/**
	 * The character style of the context represented by this ElementContentNode.
	 */
	private Style characterStyle;
	
	/**
	 * The paragraph style of the context represented by this ElementContentNode.
	 */
	private Style paragraphStyle;

	/**
	 * Getter for the current style of the character context represented
	 * by this level
	 */
	public Style getCharacterStyle()
	{
		return characterStyle;
	}
	

	/**
	 * Setter for the current style of the character style.
	 */
	public void setCharacterStyle(Style characterStyle)
	{
		this.characterStyle = characterStyle;
	}

	/**
	 * Getter for the current style of the paragraph context represented
	 * by this level
	 */
	public Style getParagraphStyle()
	{
		return paragraphStyle;
	}
	
	/**
	 * Setter for the current style of the paragraph style.
	 */
	public void setParagraphStyle(Style paragraphStyle)
	{
		this.paragraphStyle = paragraphStyle;
	}

	/**
	 * Create a content where the content is on artificial "root" level.
	 * see #ElementContentNode("root")
	 */
	public ElementContentNode()
	{
		this("root");
	}

	/**
	 * Create a content for the given element name with no attributes. 
	 */
	public ElementContentNode(String elementName)
	{
		this(elementName, new HashMap<String, String>());
	}

	/**
	 * Create a content for the given elementname with the given attributes.  
	 */
	public ElementContentNode(String elementName, Map<String, String> attributes)
	{
		this.elementName = elementName;
		// A null map leaves attributes null, and copyTree, normalize, isEqualContent and the
		// getAttr methods then fail on this node.
		if (attributes != null)
		{
			// Copied so later changes to the caller's map do not affect this node.
			this.attributes = new HashMap<String, String>(attributes);
		}
	}

	/**
	 * Create a content with the given text content.  
	 */
	public ElementContentNode(TextContent textContent)
	{
		// Text nodes have null elementName and null attributes.
		this.textContent = textContent;
	}

	/**
	 * Create a ElementContentNode representing an ElementContentProvider.
	 * @see #getElementContentProvider()
	 */
	public static ElementContentNode create(ElementContentProvider contentProvider)
	{
		if (contentProvider instanceof ElementContentNode)
		{
			// Already a node: returned as is, not copied, so changes to the result affect the
			// argument.
			return (ElementContentNode) contentProvider;
		}
		ElementContentNode node = new ElementContentNode(
			contentProvider.getRootElementName(), 
			contentProvider.getRootAttributes()
		);
		// A fresh handler rebuilds the provider's content as children of the new node.
		ElementContentHandler elementContentHandler = new ElementContentHandlerImpl(node);
		contentProvider.provideContent(elementContentHandler);
		return node;
	}

	/**
	 * Create an ElementContentNode representation of the given ElementTreeNode.
	 * Element nodes are converted recursively with their children, text nodes become
	 * plain text content nodes.
	 */
	public static ElementContentNode create(ElementTreeNode node)
	{
		if (node.isElementNode())
		{
			ElementContentNode result = new ElementContentNode(
				node.elementName,
				// new HashMap so the attribute maps are independent
				new HashMap<String, String>(node.getAttributes()));
			for (ElementTreeNode child : node.children)
				result.appendChild(create(child));
			return result;
		}
		else if (node.isTextNode())
		{
			return new ElementContentNode(new PlainTextContent(node.text));
		}
		else
		{
			// Only element and text tree nodes are supported.
			throw (new IllegalArgumentException("Unexpected type of ElementTreeNode"));
		}
	}
	
	/**
	 * Append as new child.
	 */
	public void appendChild(ElementContentNode node)
	{
		children.add(node);
	}
	
	/** 
	 * Creates a new ElementContentNode with the given TextContent and add this as new child.
	 */
	public void append(TextContent text)
	{
		this.appendChild( new ElementContentNode(text) );
	}


	/**
	 * Return true iff this ElementContentNode represents a textual content instance.
	 * If we then need a text content, we may call {@link #getTextContent()}.
	 */
	public boolean isTextContentNode()
	{
		return textContent != null;
	}
	
	/**
	 * Return <code>true</code> iff this ElementContentNode represents an element node. The element node may have
	 * set content by children.
	 */
	public boolean isElementNode()
	{
		return elementName != null;
	}
	
	/**
	 * Return the <code>TextContent</code> of this level. Only applicable in case of textual content nodes, see
	 * {@link #isTextContentNode()}.
	 */
	public TextContent getTextContent()
	{
		return textContent;
	}
	
	/**
	 * Return the element name for this level in case of an element node.
	 */
	public String getElementName()
	{
		return elementName;
	}
	
	/**
	 * Return the attributes to the associated element name.
	 */
	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	/**
	 * Return the children of this node.
	 */
	public List<ElementContentNode> getChildren()
	{
		return children;
	}
	
	public void setIsOpenAtLeft(boolean isOpenAtLeft)
	{
		this.isOpenAtLeft = isOpenAtLeft;
	}
	
	public boolean isOpenAtLeft()
	{
		return isOpenAtLeft;
	}
	
	public void setIsOpenAtRight(boolean isOpenAtRight)
	{
		this.isOpenAtRight = isOpenAtRight;
	}
	
	public boolean isOpenAtRight()
	{
		return isOpenAtRight;
	}

	/**
	 * Remove all children
	 */
	public void removeAllChildren()
	{
		children.clear();
	}

	/**
	 * Return the {@link PropertySet} of this element. The property set is created lazily and
	 * may be used to store arbitrary properties associated with this element.
	 */
	public PropertySet properties()
	{
		if (properties == null)
		{
			properties = new PropertySet();
		}
		return properties;
	}
	
	/**
	 * Handle the given elementName with given attributes
	 */
	public void handleElementStart(String elementName, Map<String, String> attributes, boolean openAtLeft)
	{
		// All start, end and text calls share one lazily built handler, so its stack persists
		// between calls and starts and ends must be balanced.
		getElementContentHandler().handleElementStart(elementName, attributes, openAtLeft);
	}
	
	/**
	 * Handle the given elementName with given attributes. Additionally, inform about paragraph
	 * and character style.
	 */
	public void handleElementStart(String elementName, Map<String, String> attributes, boolean openAtLeft, Style paragraphStyle, Style characterStyle)
	{
		getElementContentHandler().handleElementStart(elementName, attributes, openAtLeft, paragraphStyle, characterStyle);
	}

	/**
	 * Handle the previously started element
	 */
	public void handleElementEnd(boolean openAtRight)
	{
		getElementContentHandler().handleElementEnd(openAtRight);
	}
	
	/**
	 * Handle the given text content (textContent)
	 */
	public void handleText(TextContent textContent)
	{
		getElementContentHandler().handleText(textContent);
	}

	/**
	 * Get an ElementContentHandler for appending to this ElementContentNode.
	 * Reuse the same ElementContentHandler once built.
	 */
	private ElementContentHandler getElementContentHandler()
	{
		if (contentHandler == null)
		{
			contentHandler = new ElementContentHandlerImpl(this);
		}
		return contentHandler;
	}

	/**
	 * ElementContentHandler that appends the handled content to the given ElementContentNode. 
	 */
	private static class ElementContentHandlerImpl implements ElementContentHandler
	{
		/**
		 * The top of the stack receives new children; the node passed to the constructor is the
		 * bottom and is never popped by balanced calls.
		 */
		private Stack<ElementContentNode> nodeStack = new Stack<ElementContentNode>();
		public ElementContentHandlerImpl(ElementContentNode node)
		{
			nodeStack.push(node);
		}
		
		@Override
		public void handleText(TextContent textContent)
		{
			ElementContentNode node = nodeStack.peek();
			node.appendChild(new ElementContentNode(textContent));
		}

		@Override
		public void handleElementStart(String elementName, Map<String, String> attributes, boolean openAtLeft)
		{
			ElementContentNode node = nodeStack.peek();
			ElementContentNode newNode = new ElementContentNode(elementName, attributes);
			newNode.setIsOpenAtLeft(openAtLeft);
			node.appendChild(newNode);
			// Pushed so following text and elements nest inside it until the matching end call.
			nodeStack.push(newNode);
		}
	
		@Override
		public void handleElementStart(String elementName, Map<String, String> attributes, boolean openAtLeft, Style paragraphStyle, Style characterStyle)
		{
			ElementContentNode node = nodeStack.peek();
			ElementContentNode newNode = new ElementContentNode(elementName, attributes);
			newNode.paragraphStyle = paragraphStyle;
			newNode.characterStyle = characterStyle;
			newNode.setIsOpenAtLeft(openAtLeft);
			node.appendChild(newNode);
			nodeStack.push(newNode);
		}

		@Override
		public void handleElementEnd(boolean openAtRight)
		{
			// Pops without checking; an end with no matching start pops the root, and a further
			// end fails on the empty stack.
			ElementContentNode node = nodeStack.pop();
			node.setIsOpenAtRight(openAtRight);
		}
	}

	@Override
	public Map<String, String> getRootAttributes()
	{
		return attributes;
	}

	@Override
	public String getRootElementName()
	{
		return elementName;
	}

	@Override
	public void provideContent(ElementContentHandler contentHandler)
	{
		this.getElementContentProvider().provideContent( contentHandler );
	}

	/**
	 * Get the ElementContentProvider associated with this ElementContentNode.
	 * The provider walks along the children of this ElementContentNode and
	 * forwards them to the given ElementContentHandler by the corresponding
	 * method calls.
	 */
	private ElementContentProvider getElementContentProvider()
	{
		if (!isElementNode())
		{
			throw (new RuntimeException("not an element node"));
		}
		return new ElementContentProvider()
		{
			@Override
			public Map<String, String> getRootAttributes()
			{
				// Copy so the handler cannot change this node's attributes; throws if attributes
				// is null.
				return new HashMap<String, String>(attributes);
			}
		
			@Override
			public String getRootElementName()
			{
				return elementName;
			}
			
			@Override
			public void provideContent(ElementContentHandler contentHandler)
			{
				provideContent(contentHandler, ElementContentNode.this);
			}
		
			// Depth-first walk emitting a start, the children, then an end for each element, in
			// child order; the root itself gets no start or end event.
			private void provideContent(ElementContentHandler contentHandler, ElementContentNode node)
			{
				for (ElementContentNode child : node.children)
				{
					if (child.isElementNode())
					{
						contentHandler.handleElementStart(child.getElementName(), child.getAttributes(), child.isOpenAtLeft());
						provideContent(contentHandler, child);
						contentHandler.handleElementEnd(child.isOpenAtRight());
					}
					else if (child.isTextContentNode())
					{
						contentHandler.handleText(child.getTextContent());
					}
					else
					{
						throw (new RuntimeException("Unexpected type of child"));
					}
				}
			}
		};
	}

	/**
	 * Create an independent copy of this ElementContentNode
	 */
	public ElementContentNode copyTree()
	{
		ElementContentNode result;
		if (isElementNode())
		{
			// Open flags are copied too, but styles and properties are not.
			result = new ElementContentNode(this.elementName, new HashMap<String, String>(this.attributes));
			result.setIsOpenAtLeft(this.isOpenAtLeft);
			result.setIsOpenAtRight(this.isOpenAtRight);
			for (ElementContentNode child : this.children)
			{
				result.appendChild(child.copyTree());
			}
		}
		else if (isTextContentNode())
		{
			// The text content object is shared with the copy, not duplicated.
			result = new ElementContentNode(this.textContent);
		}
		else
		{
			throw (new RuntimeException("unknown kind of ElementContentNode"));
		}
		return result;
	}
	
	/**
	 * forwards to <code>isEqualContent(node, false)</code>
	 */
	public boolean isEqualContent(ElementContentNode node)
	{
		return isEqualContent(node, false);
	}
	
	/**
	 * Return <code>true</code> iff the content of <code>node</code> is equal to this node. This
	 * means that corresponding node types with same element names and attributes and child structure
	 * match. Additionally, text nodes must be equal according to {@link TextContent#isEqual}
	 */
	public boolean isEqualContent(ElementContentNode node, boolean debug)
	{
		// Comparison is not symmetric for mixed kinds: an element node against a text node fails
		// on the name comparison or when reading its attributes.
		if (this.isElementNode())
		{
			// Open flags and styles are not compared.
			if (!(this.elementName.equals(node.elementName)))
			{
				if (debug)
					System.err.println("element names differ: " + this.elementName + "/" + node.elementName);
				return false;
			}
			else if (!(this.attributes.equals(node.attributes)))
			{
				if (debug)
					System.err.println("attributes differ: " + this.attributes + "/" + node.attributes);
				return false;
			}
			else if (this.children.size() != node.children.size())
			{
				if (debug)
					System.err.println("different child count");
				return false;
			}
			else
			{
				for (int i = 0; i < this.children.size(); i++)
				{
					if (!(this.children.get(i).isEqualContent(node.children.get(i), debug)))
					{
						if (debug)
							System.err.println("Child #" + i + " differs");
						return false;
					}
				}
				return true;
			}
		}
		else if (this.isTextContentNode())
		{
			if (!node.isTextContentNode())
			{
				if (debug)
					System.err.println("No text content node where expected");
				return false;
			}
			return this.textContent.isEqual(node.textContent, debug);
		}
		else
		{
			throw (new RuntimeException("Unexpected type of ElementContentNode"));
		}
	}
	
	/**
	 * Get the named attribute as integer value with given defaultValue as fallback.
	 * <code>defaultValue</code> is used whenever there is no attribute or the attribute
	 * does not represent an integer value.
	 */
	public int getAttrInt(String name, int defaultValue)
	{
		try
		{
			// A missing attribute gives null, which parseInt rejects, so absence and malformed
			// values both return the default.
			return Integer.parseInt(this.attributes.get(name));
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Get the named attribute as float value with given defaultValue as fallback.
	 * <code>defaultValue</code> is used whenever there is no attribute or the attribute
	 * does not represent a float value.
	 */
	public float getAttrFloat(String name, float defaultValue)
	{
		try 
		{
			return Float.parseFloat(this.attributes.get(name));
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
	
	@Override
	public String toString()
	{
		return toString("");
	}

	/**
	 * Return a String representation of this node.
	 * Each level is on an extra line with more deeply nested levels
	 * being indented w.r.t. upper ones.
	 */
	public String toString(String prefix)
	{
		if (isElementNode())
		{
			StringBuilder sb = new StringBuilder();
			if (isOpenAtLeft)
			{
				// Parentheses mark an open side and brackets a closed one, for example "(p)"
				// versus "[p]".
				sb.append( prefix + "(" + elementName + ")\n" );
			}
			else
			{
				sb.append( prefix + "[" + elementName + "]\n" );
			}
			for (ElementContentNode child : children)
			{
				sb.append(child.toString(prefix+"  "));
			}
			if (isOpenAtRight)
			{
				sb.append( prefix + "(/" + elementName + ")\n" );
			}
			else
			{
				sb.append( prefix + "[/" + elementName + "]\n" );
			}
			return sb.toString();
		}
		else if (isTextContentNode())
		{
			return prefix + "[Text: '" + textContent + "']\n";
		}
		else
		{
			return prefix + "Unknown kind of node";
		}
	}
	
	/**
	 * Return the design of the structure layout: Just include the bracket structure and element names
	 */
	public String showStructure()
	{
		if (isElementNode())
		{
			StringBuilder sb = new StringBuilder();
			if (isOpenAtLeft)
			{
				// Example: a closed p holding one text node and an element b open at the right
				// gives "[p .[b  b) p]".
				sb.append( "(" + elementName + " "  );
			}
			else
			{
				sb.append( "[" + elementName + " "  );
			}
			for (ElementContentNode child : children)
			{
				sb.append(child.showStructure());
			}
			if (isOpenAtRight)
			{
				sb.append( " " + elementName + ")" );
			}
			else
			{
				sb.append( " " + elementName + "]" );
			}
			return sb.toString();
		}
		else if (isTextContentNode())
		{
			return ".";
		}
		else
		{
			throw (new RuntimeException("Unexpected kind of ElementContentNode"));
		}
	}

	/**
	 * Normalize the content of this node by removing all empty plain text content nodes and
	 * re-constructing the children levels recursively.
	 * Note: Remaining superfluous levels are not cut off but remain.
	 */
	public ElementContentNode normalize()
	{
		if (isTextContentNode())
		{
			throw new IllegalStateException("Not applicable to text nodes");
		}
		// Open flags, styles and properties of this node are not carried over to the result.
		ElementContentNode result = new ElementContentNode(elementName, new HashMap<String, String>(this.attributes));
		for (ElementContentNode child : this.children)
		{
			if (child.isTextContentNode())
			{
				// Only empty plain text is dropped; empty rich text nodes are kept.
				if (child.textContent instanceof PlainTextContent &&
					child.textContent.getLength() == 0)
				{
					continue;
				}
				result.append(child.textContent);
			}
			else
			{
				result.appendChild(child.normalize());
			}
		}
		return result;
	}

	/**
	 * For the currently represented textual content, replace all occurrences of <code>replace</code> (a regular expression)
	 * with <code>with</code>.
	 * <p>
	 * For example, this is useful in case of <code>replace == "\\[BREAK\\]"</code> and <code>with == "\n"</code> in
	 * order to replace [BREAK] instances by newline characters.
	 */
	public void replaceCharacterInContentPlainText(String replace, String with)
	{
		if (this.isTextContentNode())
		{
			String newContent = this.textContent.getPlainText();
			if (newContent != null)
			{
				// replaceAll treats both arguments as regular-expression syntax, so '$' and '\' in
				// with need escaping.
				this.textContent = this.textContent.replaceText(newContent.replaceAll(replace, with));
			}
		}
	}

	/**
	 * For the currently represented textual content, replace all occurrences of <code>replace</code> (a regular expression)
	 * with <code>with</code>.
	 * Same as {@link #replaceCharacterInContentPlainText(String, String)} but for rich-text representation.
	 */
	public void replaceCharacterInContentRichText(String replace, String with)
	{
		if (this.isTextContentNode())
		{
			// Other text content types are left unchanged.
			if (this.textContent instanceof RichTextContent)
			{
				for (Paragraph p : ((RichTextContent) this.textContent).paragraphs)
				{
					for (int i = 0; i < p.characterStyleRuns.length; i++)
					{
						CharacterStyleRun csr = p.characterStyleRuns[i];
						String newText = csr.text.replaceAll(replace, with);
						// Runs are replaced in place within the shared paragraphs, so any other
						// node holding the same content object sees the change too.
						p.characterStyleRuns[i] = new CharacterStyleRun(newText, csr.characterStyle);
					}
				}
			}
		}
	}
}
