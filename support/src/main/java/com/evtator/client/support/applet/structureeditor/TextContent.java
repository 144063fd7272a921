package com.evtator.client.support.applet.structureeditor;

/**
 * Interface representing text with rich text information
 */
public interface TextContent {

	/**
	 * get the number of (virtual) chars in this text content
	 * For simple text contents, this is the number of java characters (char)
	 */
	int getLength();

	/**
	 * get the plain text content
	 * the plain text shall be the text without additional information, in particular without images or other non text content
	 */
	String getPlainText();

	/**
	 * check if this text content equals the given TextContent.
	 * @param ignoreStyles  if true, styles may differ, otherwise styles are compared too
	 */
	boolean isEqual(TextContent text, boolean ignoreStyles);

	/**
	 * create a new TextContent of same class as this with the new text and the styles from this
	 * @param newText   the text to replace the text in this TextContent
	 * @return  the new text content
	 */
	TextContent replaceText(String newText);

}
