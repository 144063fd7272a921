/*
 * Wraps a non-null String as text content; replaceText returns a fresh instance rather than
 * changing this one.
 */
package com.evtator.client.support.applet.structureeditor;

public class PlainTextContent implements TextContent {

	private String text;
	
	public PlainTextContent(String text) {
		if (text == null) {
			throw new IllegalArgumentException("Text may not be null");
		}
		this.text = text;
	}

	@Override
	public int getLength() {
		return text.length();
	}
	
	@Override
	public String getPlainText() {
		return text;
	}
	
	@Override
	public boolean isEqual(TextContent other, boolean debug) {
		// The other content must be a PlainTextContent or the cast fails; the debug flag is not
		// used.
		return ((PlainTextContent)other).text.equals(text);
	}

	@Override
	public TextContent replaceText(String text) {
		// A null argument is rejected by the constructor with IllegalArgumentException.
		return new PlainTextContent(text);
	}
	
	@Override
	public String toString() {
		return "PlainTextContent: '" + getPlainText() + "'";
	}
}
