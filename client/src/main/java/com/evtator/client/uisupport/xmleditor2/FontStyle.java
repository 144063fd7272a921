/*
 * Immutable set of font properties that FontCache matches fonts against; a null field, or a size
 * of zero or less, leaves that property to be taken from the base font.
 */
package com.evtator.client.uisupport.xmleditor2;

public final class FontStyle {
	public final String fontFamily;
	public final String fontWeight;
	public final String fontStyle;
	public final int fontSizePt;

	public FontStyle(String fontFamily, String fontWeight, String fontStyle, int fontSizePt) {
		this.fontFamily = fontFamily;
		this.fontWeight = fontWeight;
		this.fontStyle = fontStyle;
		this.fontSizePt = fontSizePt;
	}

	@Override
	public String toString() {
		return "font[family=" + fontFamily + ", size=" + fontSizePt  + "pt, weight=" + fontWeight + ", style=" + fontStyle + "]";
	}
}
