/*
 * Describes one special character: the char c the parser passes on as text, plus a display char
 * and a name.
 */
package com.evtator.client.support.translation3.segmenteditor;

public class SpecialCharacterDef {
	public final char c;
	public final char displayChar;
	public final String name;
	
	public SpecialCharacterDef(char c, char displayChar, String name) {
		this.c = c;
		this.displayChar = displayChar;
		this.name = name;
	}
}
