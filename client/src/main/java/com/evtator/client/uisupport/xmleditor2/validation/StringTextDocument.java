/*
 * Limits a ValidatingTextDocument to a maximum length. Validation starts switched off and is
 * switched on only by setMaxLength with a non-negative value. An insert that would go past the
 * limit is cut to fit, and one with no room at all is rejected.
 */
package com.evtator.client.uisupport.xmleditor2.validation;

import javax.swing.text.AbstractDocument;

/**
 * Swing document to allow limited strings only.
 */
public class StringTextDocument extends ValidatingTextDocument {

	private int maxLength = -1;

	public StringTextDocument() {
		this(null);
	}

	public StringTextDocument(DocumentValidator.ValidationCallback validationCallback) {
		super(validationCallback);
		setValidating(false);
	}

	public void setMaxLength(int maxLength) {
		setValidating(maxLength >= 0);
		this.maxLength = maxLength;
	}

	@Override
	protected boolean isValidPrefix(String text) {
		return maxLength < 0 || text.length() <= maxLength;
	}

	@Override
	protected boolean isValidValue(String text) {
		return maxLength < 0 || text.length() <= maxLength;
	}

	@Override
	protected String acceptInsert(AbstractDocument.Content content, int offset, int replaceLength, String text) {
		if (text == null) {
			return null;
		}
		// content.length() counts the break that Swing's Content keeps at its end, hence the minus
		// one; content of 5 characters (length 6), text "abc", nothing replaced and maxLength 6
		// give n 2, so "a" is inserted.
		if (maxLength >= 0 && ((content.length() - 1) + text.length() - replaceLength) > maxLength) {
			int n = (content.length() - 1) + text.length() - replaceLength - maxLength;
			if (n >= text.length()) {
				return null;
			}
			return text.substring(0, text.length() - n);
		}
		return text;
	}

}
