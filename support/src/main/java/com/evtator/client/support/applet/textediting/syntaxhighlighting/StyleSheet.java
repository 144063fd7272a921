/*
 * Maps a highlighter's token class to the text attributes for that token.
 */
package com.evtator.client.support.applet.textediting.syntaxhighlighting;

import javax.swing.text.AttributeSet;

public interface StyleSheet
{
	public AttributeSet attrsForTokenClass(Object tokenClass);
}
