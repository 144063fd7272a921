/*
 * Restricts a document to integer text: typed characters must be digits, or '-' while negatives
 * are allowed, and the resulting content must parse as a BigInteger. The empty text, and a lone
 * "-" while negatives are allowed, pass as partial input.
 */
package com.evtator.client.uisupport.xmleditor2.validation;

import java.math.BigInteger;

import javax.swing.text.AbstractDocument;

/**
 * Document validator for swing documents to allow integerNumbers only.
 */
public class IntegerNumberDocumentValidator extends DocumentValidator {

	protected boolean acceptNegativeValues = true;

	public IntegerNumberDocumentValidator(AbstractDocument document) {
		this(document, null);
	}

	public IntegerNumberDocumentValidator(AbstractDocument document, ValidationCallback validationCallback) {
		super(document, validationCallback);
	}

	public void setAcceptNegativeValues(boolean acceptNegativeValues) {
		this.acceptNegativeValues = acceptNegativeValues;
	}

	@Override
	protected boolean isValidPrefix(String text) {
		// A '-' anywhere but the front fails the parse: "12" with "-" inserted at offset 1 gives
		// "1-2" and is rejected, while at offset 0 it gives "-12" and passes.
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
			// BigInteger has no size limit, so only the sign can make a parsed value fail.
			return acceptNegativeValues || bi.signum() >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected String acceptInsert(AbstractDocument doc, int offset, int length, String text) {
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
