/*
 * Holds the integer rules of IntegerNumberDocumentValidator as a ValidatingTextDocument.
 * Characters must be digits, or '-' while negatives are allowed, and content must parse as a
 * BigInteger, except for the empty text and, while negatives are allowed, a lone "-". isValidValue
 * also rejects a negative value when negatives are not accepted.
 */
package com.evtator.client.uisupport.xmleditor2.validation;

import java.math.BigInteger;

import javax.swing.text.AbstractDocument;

/**
 * Swing document to allow limited integerNumber strings only.
 */
public class IntegerTextDocument extends ValidatingTextDocument {

	protected boolean acceptNegativeValues = true;

	public IntegerTextDocument() {
		super();
	}

	public IntegerTextDocument(DocumentValidator.ValidationCallback validationCallback) {
		super(validationCallback);
	}

	public void setAcceptNegativeValues(boolean acceptNegativeValues) {
		this.acceptNegativeValues = acceptNegativeValues;
	}

	@Override
	protected boolean isValidPrefix(String text) {
		if (text.length() == 0 || acceptNegativeValues && text.equals("-")) {
			return true;
		}
		try {
			new BigInteger(text);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean isValidValue(String text) {
		if (text.length() == 0) {
			return true;
		}
		try {
			BigInteger bi = new BigInteger(text);
			return acceptNegativeValues || bi.signum() >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected String acceptInsert(AbstractDocument.Content content, int offset, int length, String text) {
		char c;
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if (!(Character.isDigit(c) || (acceptNegativeValues && c == '-'))) {
				return null;
			}
		}
		return text;
	}

}
