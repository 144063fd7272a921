package com.evtator.client.uisupport.xmleditor2.validation;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * ValidatingTextDocument extends PlainDocument in that it allows for custom validation
 * of inserted or deleted text. In order to use this document in your text component,
 * independent of validation taking place, call setValidating(false).
 * 
 */
public abstract class ValidatingTextDocument extends PlainDocument {

	private DocumentValidator.ValidationCallback validationCallback;
	private boolean validating = true;

	public ValidatingTextDocument() {
		this(null);
	}

	public ValidatingTextDocument(DocumentValidator.ValidationCallback validationCallback) {
		this.validationCallback = validationCallback;

		// The filter routes every insert and replace through validation while the validating flag
		// is set.
		setDocumentFilter(new DocFilter());
	}

	/**
	 * Validates document's current content. This function uses the implementation of
	 * isValidValue(String) to determine this document's validity.
	 * <br><br>
	 * If this document is not being validated -- that is, if setValidating(false) has been
	 * called -- this function will return true.
	 * 
	 * @return true if current content is valid, false otherwise.
	 */
	public boolean isValid() {
		if(!validating) return true;

		Content content = this.getContent();
		// A document always holds at least the trailing newline, so a length of 1 or less means no
		// text; empty content counts as valid without calling isValid(String).
		if(content.length() <= 1) return true;

		try {
			// content.length - 1 because the contents of the document is terminated with \n
			return isValid(content.getString(0, content.length() - 1));
		}
		catch(BadLocationException e) {
			return false;
		}
	}

	/**
	  * Validates given string, thus determining whether a call to the document's replace
	  * method would be valid or not.
	  * <br><br>
	  * If this document is not being validated -- that is, if setValidating(false) has been
	  * called -- this function will allow all values and return true.
	  * 
	  * @param value The string specified for replacement in the document.
	  * @return true if changing the document's content into value results in a valid document.
	  */
	public final boolean isValid(String value) {
		if(!validating) return true;

		return isValidValue(value);
	}

	/**
	 * Must be implemented by a derived class in order to perform validation of PlainDocument's content. 
	 * @param value The string specified for replacement in the document.
	 * @return true if changing the document's content into value results in a valid document.
	 */
	protected abstract boolean isValidValue(String value);

	/**
	 * Tests a value for being valid only to a certain extent. 
	 * @param value The string specified for replacement in the document.
	 * @return True if the value is valid (except for being an incomplete value).
	 */
	protected abstract boolean isValidPrefix(String value);

	/**
	 * Checks whether inserting [insertValue] at position [offset] into the given content is acceptable.
	 * Implementations may also return a modified version of insertValue.
	 * 
	 * @param content
	 * @param offset Where to insert.
	 * @param removeLength For a replace(), the length of the part to be replaced (0 for insert)
	 * @param insertValue
	 * @return the string to insert if the insert is allowable, null otherwise.
	 */
	protected abstract String acceptInsert(AbstractDocument.Content content, int offset, int removeLength, String insertValue);


	public final void setValidating(boolean validating) {
		this.validating = validating;
	}

	public final boolean isValidating() {
		return validating;
	}

	public void setText(String text) {
		// Validation is switched off so that programmatic text bypasses acceptInsert and
		// isValidPrefix; the previous flag is restored afterwards.
		final boolean wasValidating = validating;
		setValidating(false);
		try {
			this.replace(0, getLength(), text, null);
		}
		catch(BadLocationException e) {
			// ignore
		}
		// Not in a finally block, so an unchecked exception from replace would leave validation
		// disabled.
		setValidating(wasValidating);
	}


	private final class DocFilter extends DocumentFilter {
		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
			String newString = string;

			// A null string skips validation and is passed straight to the bypass.
			if(validating && string != null) {
				newString = validateInsert(fb, offset, string);
				if(newString == null) {
					if(validationCallback != null) {
						validationCallback.insertRejected();
					}
					return;
				}
				else if(newString != string) {
					if(validationCallback != null) {
						validationCallback.insertedTextModified();
					}
				}
			}
			fb.insertString(offset, newString, attr);
		}

		private String validateInsert(FilterBypass fb, int offset, String string) throws BadLocationException  {
			ValidatingTextDocument doc = (ValidatingTextDocument) fb.getDocument();
			Content content = doc.getContent();

			// check if given new string makes document invalid before even attempting to insert
			String newString = acceptInsert(content, offset, 0, string);
			if(newString == null) return null;

			// The last argument drops the trailing newline, e.g. content "abc\n" (length 4) with
			// offset 1 takes 4 - 1 - 1 = 2 chars, "bc".
			String targetContent = content.getString(0, offset) + 
			newString + 
			content.getString(offset, content.length() - offset - 1);

			// Only a prefix check runs here, so partial input such as an unfinished number can be
			// typed; isValid() checks the full value.
			return isValidPrefix(targetContent) ? newString : null;
		}

		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
			fb.remove(offset, length);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String string, AttributeSet attrs) throws BadLocationException {
			// If removed length is 0 we can treat this replace() as an insert()
			if(length == 0) {
				insertString(fb, offset, string, attrs);
				return;
			}

			String newString = string;

			if(validating && string != null) {
				newString = validateReplace(fb, offset, length, string);

				if(newString == null) {
					if(validationCallback != null) {
						validationCallback.insertRejected();
					}
					return;
				}
				else if(newString != string) {
					if(validationCallback != null) {
						validationCallback.insertedTextModified();
					}
				}
			}

			fb.replace(offset, length, newString, attrs);
		}

		private String validateReplace(FilterBypass fb, int offset, int length, String string) throws BadLocationException  {
			ValidatingTextDocument doc = (ValidatingTextDocument) fb.getDocument();
			Content content = doc.getContent();

			// check if given new string makes document invalid before even attempting to insert
			String newString = acceptInsert(content, offset, length, string);
			if(newString == null) return null;

			String targetContent = content.getString(0, offset) + 
			newString + 
			content.getString(offset + length, content.length() - offset - length - 1);

			return isValidPrefix(targetContent) ? newString : null;
		}
	}
}
