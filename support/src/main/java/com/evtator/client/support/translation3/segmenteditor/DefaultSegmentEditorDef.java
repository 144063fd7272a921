/*
 * Defines the plain-text marker syntax of the segment editor and both writes and reads it.
 * Placeholder, style, begin-tag and end-tag markers are BEGIN_MARKER, a localized prefix, a
 * 1-based number and END_MARKER. Special characters are written as BEGIN_MARKER, their name and
 * END_MARKER. The methods that end in Str write a marker from a 0-based index. The methods that
 * take a TextCursor read a marker at tc.offset, move the cursor past it on success and leave it
 * alone on failure. The short and long instances differ only in the localized prefixes.
 */
package com.evtator.client.support.translation3.segmenteditor;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.translation3.Translation3Util;

import java.util.List;

public class DefaultSegmentEditorDef implements SegmentEditorDef {
	/**
	 * BEGIN_MARKER opens every marker, and escape prefixes this character and no other.
	 */
	private static final char BEGIN_MARKER = '\u25c0'; // BLACK LEFT-POINTING TRIANGLE
	private static final char END_MARKER = '\u25b6'; // BLACK RIGHT-POINTING TRIANGLE
	
	public static DefaultSegmentEditorDef shortInstance() {
		return instance("-short");
	}
	
	public static DefaultSegmentEditorDef longInstance() {
		return instance("-long");
	}

	/**
	 * The postfix picks the "-short" or "-long" resource keys. The end-tag prefix reuses the tag
	 * text with an added "/", so begin-tag and end-tag markers differ only in that slash. Each
	 * call reads the session and builds a new instance.
	 */
	private static DefaultSegmentEditorDef instance(String postfix) {
		ApplicationSession appSession = ApplicationSession.getSession();
		String beginTagMarkerStart = BEGIN_MARKER + appSession.getLocalizedString("translation3-segment-editor-marker-tag" + postfix); //$NON-NLS-1$
		String endTagMarkerStart = BEGIN_MARKER + "/" + appSession.getLocalizedString("translation3-segment-editor-marker-tag" + postfix); //$NON-NLS-1$ //$NON-NLS-2$
		String styleMarkerStart = BEGIN_MARKER + appSession.getLocalizedString("translation3-segment-editor-marker-style" + postfix); //$NON-NLS-1$
		String placeholderMarkerStart = BEGIN_MARKER + appSession.getLocalizedString("translation3-segment-editor-marker-placeholder" + postfix); //$NON-NLS-1$
		return new DefaultSegmentEditorDef(beginTagMarkerStart, endTagMarkerStart, styleMarkerStart, placeholderMarkerStart);
	}
	
	public final String placeholderMarkerStart;
	public final String styleMarkerStart;
	public final String beginTagMarkerStart;
	public final String endTagMarkerStart;
	
	/**
	 * Loaded once from preferences in the constructor, so preference changes made afterwards are
	 * not seen by this instance.
	 */
	public final List<SpecialCharacterDef> specialCharacterDefs;


	private DefaultSegmentEditorDef(String beginTagMarkerStart, String endTagMarkerStart, String styleMarkerStart, String placeholderMarkerStart) {
		this.beginTagMarkerStart = beginTagMarkerStart;
		this.endTagMarkerStart = endTagMarkerStart;
		this.styleMarkerStart = styleMarkerStart;
		this.placeholderMarkerStart = placeholderMarkerStart;
		this.specialCharacterDefs = Translation3Util.getSpecialCharacterDefsFromPrefs();
	}

	@Override
	public char beginMarkerChar() {
		return BEGIN_MARKER;
	}

	@Override
	public String placeholderStr(int n) { // 0-based
		// The 0-based n is written as n + 1, and parseIdxAndEnd subtracts the 1 again. For
		// example, n = 0 writes placeholderMarkerStart, then "1", then END_MARKER.
		return placeholderMarkerStart + (n + 1) + END_MARKER;
	}
		
	@Override
	public int placeholder(TextCursor tc) {
		return marker(tc, placeholderMarkerStart);
	}

	@Override
	public String beginStyleStr(int n) { // 0-based
		return styleMarkerStart + (n + 1) + END_MARKER;
	}
		
	@Override
	public int beginStyle(TextCursor tc) {
		return marker(tc, styleMarkerStart);
	}

	@Override
	public String beginTagStr(int n) { // 0-based
		return beginTagMarkerStart + (n + 1) + END_MARKER;
	}
		
	@Override
	public int beginTag(TextCursor tc) {
		return marker(tc, beginTagMarkerStart);
	}
	
	@Override
	public String endTagStr(int n) { // 0-based
		return endTagMarkerStart + (n + 1) + END_MARKER;
	}
		
	@Override
	public int endTag(TextCursor tc) {
		return marker(tc, endTagMarkerStart);
	}

	@Override
	public char escapeChar() {
		return '\\';
	}

	@Override
	public String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == BEGIN_MARKER) {
				sb.append("\\" + BEGIN_MARKER); //$NON-NLS-1$
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public List<SpecialCharacterDef> specialCharacterDefs() {
		return specialCharacterDefs;
	}

	@Override
	public String specialCharStr(String specialCharName) {
		return BEGIN_MARKER + specialCharName + END_MARKER;
	}
		
	@Override
	public SpecialCharacterDef specialCharacter(TextCursor tc) {
		for (SpecialCharacterDef scd : specialCharacterDefs) {
			final String t = BEGIN_MARKER + scd.name + END_MARKER;
			if (text(tc, t)) {
				tc.offset += t.length();
				return scd;
			}
		}
		return null;
	}
	
	/**
	 * The prefix check and the number parse must both succeed before the cursor moves. For a
	 * prefix with a bad number, the result is -1 and the offset stays where it was.
	 */
	private int marker(TextCursor tc, String markerStart) {
		if (text(tc, markerStart)) {
			return parseIdxAndEnd(tc, tc.offset + markerStart.length());
		}
		return -1;
	}

	private boolean text(TextCursor tc, String t) {
		// The length check comes first so substring never runs past the end. For example, text of
		// length 5, t of length 3 and offset 3 gives 3 > 2, so there is no match.
		if (tc.offset > tc.text.length() - t.length()) {
			return false;
		} else {
			if (!t.equals(tc.text.substring(tc.offset, tc.offset + t.length()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads decimal digits from offset and then requires END_MARKER right after them. For example,
	 * "12" followed by END_MARKER gives idx 12: the method returns 11 and puts the cursor after
	 * END_MARKER.
	 */
	private int parseIdxAndEnd(TextCursor tc, int offset) {
		int idx = 0;
		boolean digitsFound = false;
		digit_loop:
		while (offset < tc.text.length()) {
			char c = tc.text.charAt(offset);
			if (Character.isDigit(c)) {
				digitsFound = true;
				offset++;
				idx = idx * 10 + (c - '0');
			} else {
				break digit_loop;
			}
		}

		// If there are no digits, the text ends early, or some other character follows, the result
		// is -1 and tc.offset stays unchanged.
		if (digitsFound && (offset < tc.text.length()) && (tc.text.charAt(offset) == END_MARKER)) {
			tc.offset = offset + 1;
			return idx - 1;
		} else {
			return -1;
		}
	}
}
