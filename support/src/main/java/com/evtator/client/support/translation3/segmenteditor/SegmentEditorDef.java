/*
 * The contract for writing and reading segment-editor markers: each marker kind pairs a writer
 * taking a 0-based index with a reader that parses it at a TextCursor, plus escaping and
 * special-character handling.
 */
package com.evtator.client.support.translation3.segmenteditor;

import java.util.List;

public interface SegmentEditorDef {

	public char beginMarkerChar();
	
	public String placeholderStr(int n);
	public int placeholder(TextCursor tc);
	
	public String beginStyleStr(int n);
	public int beginStyle(TextCursor tc);
	
	public String beginTagStr(int n);
	public int beginTag(TextCursor tc);

	public String endTagStr(int n);
	public int endTag(TextCursor tc);
	
	public char escapeChar();
	public String escape(String text);
	
	public List<SpecialCharacterDef> specialCharacterDefs();
	public String specialCharStr(String specialCharName);
	public SpecialCharacterDef specialCharacter(TextCursor tc);
}
