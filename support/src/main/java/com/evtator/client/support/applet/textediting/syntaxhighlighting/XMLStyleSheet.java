/*
 * Gives each XML token class a fixed attribute set. PLAIN gets an empty set, and the other seven
 * get a foreground color passed through Colors.getLookAndFeelForegroundColor. The map is filled
 * once in the constructor and is only read afterwards.
 */
package com.evtator.client.support.applet.textediting.syntaxhighlighting;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.XMLHighlighter.TokenClass;

import java.awt.Color;
import java.util.EnumMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class XMLStyleSheet implements StyleSheet
{
	private final EnumMap<TokenClass, AttributeSet> asMap = new EnumMap<TokenClass, AttributeSet>(TokenClass.class);

	public XMLStyleSheet()
	{
		SimpleAttributeSet as = new SimpleAttributeSet();
		// An empty set gives plain text no explicit foreground. Because SyntaxHighlightingSupport
		// applies attributes with replace set to true, this drops any color applied earlier.
		this.asMap.put(TokenClass.PLAIN, as);

		as = new SimpleAttributeSet();
		StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.RED));
		this.asMap.put(TokenClass.ATTRIBUTE_NAME, as);

		as = new SimpleAttributeSet();
		StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.ORANGE));
		this.asMap.put(TokenClass.ATTRIBUTE_VALUE, as);

		as = new SimpleAttributeSet();
		StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.MAGENTA));
		this.asMap.put(TokenClass.CHAR_DATA, as);

		as = new SimpleAttributeSet();
		StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.GREEN));
		this.asMap.put(TokenClass.COMMENT, as);

		as = new SimpleAttributeSet();
		StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.BLUE));
		this.asMap.put(TokenClass.PROCESSING_INSTRUCTION, as);

		as = new SimpleAttributeSet();
		StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.BLUE));
		// Tags use the same base color, blue, as processing instructions.
		this.asMap.put(TokenClass.TAG, as);

		as = new SimpleAttributeSet();
		StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.CYAN));
		this.asMap.put(TokenClass.NAMESPACE, as);
	}

	@Override
	public AttributeSet attrsForTokenClass(Object tokenClass)
	{
		// An argument that is not a TokenClass fails this cast with a ClassCastException.
		TokenClass tc = (TokenClass)tokenClass;
		return this.asMap.get(tc);
	}
}
