package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.util.Check;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Cache and create derived font's with respect to a given base font. */
public final class FontCache {
	/** Each base font has a list of derived font's. Search for existing font with the computed style.
	 */
	private static final class Entry {
		/** All fonts derived from the basefont */
		public ArrayList<Font> fonts = new ArrayList<Font>();

		/**
		 * The first font stored becomes the first one findFont tries; fonts are searched in the
		 * order they were added.
		 */
		Entry(Font baseFont) {
			fonts.add(baseFont);
		}

		/** Search for font matching the given style */
		public Font findFont(FontStyle style) {
			for (Font font : fonts) {
				if (matchesFontStyle(font, style)) {
					return font;
				}
			}
			return null;
		}

		/** Add font to the list */
		public void addFont(Font font) {
			fonts.add(font);
		}
	}

	private static final String BOLD = "bold";
	private static final String ITALIC = "italic";
	/**
	 * Derived fonts are keyed by their base font, and fonts of another family by the family name
	 * alone. Different base fonts asking for the same family therefore share one entry.
	 */
	private static final Map<Font, Entry> derivedFontsMap = new HashMap<Font, Entry>();
	private static final Map<String, Entry> newFontsMap = new HashMap<String, Entry>();

	/**
	 * Returns a (reused) new font with the properties of the given font along with all
	 * specified styles. {@code null} properties are taken from {@code baseFont}. If all of the
	 * requested styles match the base font it will returned instead of a new derived font.
	 *
	 * @param style additional style properties for the new font
	 * @param baseFont base font
	 * @return new derived font instance or {@code baseFont}
	 * @see #matchesFontStyle(Font, FontStyle)
	 */
	public static Font createFont(FontStyle style, Font baseFont) {
		Check.notNull(baseFont, "baseFont is null");

		// nothing to do, if everything is null or if everything matches
		if (style == null || matchesFontStyle(baseFont, style)) {
			return baseFont;
		}

		// A family that matches neither the base font's family nor its name cannot be derived, so
		// a new Font is built.
		if (style.fontFamily != null
				&& !style.fontFamily.equals(baseFont.getFamily())
				&& !style.fontFamily.equals(baseFont.getName())) {
			// create a new non derived font for a different family

			style = addMissingStyleProperties(style, baseFont);

			// search existing new fonts for specific family
			Entry entry = newFontsMap.get(style.fontFamily);
			if (entry != null) {
				Font font = entry.findFont(style);
				if (font != null) {
					return font;
				}
			}

			// create new Font for new fontFamily
			int fSize = style.fontSizePt;
			int fStyle = Font.PLAIN;
			// Any value other than "italic" or "bold" (case ignored), such as "normal", leaves the
			// style plain.
			if (ITALIC.equalsIgnoreCase(style.fontStyle)) {
				fStyle |= Font.ITALIC;
			}
			if (BOLD.equalsIgnoreCase(style.fontWeight)) {
				fStyle |= Font.BOLD;
			}
			Font font = new Font(style.fontFamily, fStyle, fSize);
			if (entry != null) {
				entry.addFont(font);
			} else {
				// The new entry holds only the font just created.
				newFontsMap.put(style.fontFamily, new Entry(font));
			}
			return font;

		}

		style = addMissingStyleProperties(style, baseFont);

		// search for the requested font style in already created fonts
		Entry entry = derivedFontsMap.get(baseFont);
		if (entry != null) {
			Font font = entry.findFont(style);
			if (font != null) {
				// use existing derived font
				return font;
			}
		}

		// create new derived font; missing properties were already filled in from the base font
		int fSize = style.fontSizePt;
		int fStyle = Font.PLAIN;
		if (ITALIC.equalsIgnoreCase(style.fontStyle)) {
			fStyle |= Font.ITALIC;
		}
		if (BOLD.equalsIgnoreCase(style.fontWeight)) {
			fStyle |= Font.BOLD;
		}
		// The int size widens to float for deriveFont.
		Font font = baseFont.deriveFont(fStyle, fSize);
		if (entry != null) {
			entry.addFont(font);
		} else {
			// The derived font, not the base font, is the first one in the new entry; the base
			// font is only the key. A base font that already matched returned early.
			derivedFontsMap.put(baseFont, new Entry(font));
		}
		return font;
	}

	/** Add missing style properties by using base font */
	private static FontStyle addMissingStyleProperties(FontStyle style, Font baseFont) {
		// A size of zero or less takes the base size; for example 0 with a 12 pt base gives 12.
		int fSize = style.fontSizePt > 0 ? style.fontSizePt : baseFont.getSize();
		String fStyle = style.fontStyle;
		if (fStyle == null) {
			if ((baseFont.getStyle() & Font.ITALIC) != 0) {
				fStyle = "italic";
			} else {
				fStyle = "normal";
			}
		}
		String fWeight = style.fontWeight;
		if (fWeight == null) {
			if ((baseFont.getStyle() & Font.BOLD) != 0) {
				fWeight = "bold";
			} else {
				fWeight = "normal";
			}
		}
		return new FontStyle(style.fontFamily, fWeight, fStyle, fSize);
	}

	/**
	 * A null property, or a size of zero or less, matches any font. A weight other than "bold"
	 * demands a non-bold font and a style other than "italic" a non-italic one, so "normal" and
	 * "600" both reject a bold font.
	 */
	private static boolean matchesFontStyle(Font font, FontStyle style) {
		if (style.fontSizePt > 0 && style.fontSizePt != font.getSize()) {
			return false;
		}
		if (style.fontFamily != null && !style.fontFamily.equals(font.getFamily())
				&& !style.fontFamily.equals(font.getName())) {
			return false;
		}
		int fStyle = font.getStyle();
		if (style.fontWeight != null) {
			if (BOLD.equalsIgnoreCase(style.fontWeight)) {
				if ((fStyle & Font.BOLD) == 0) {
					return false;
				}
			} else {
				if ((fStyle & Font.BOLD) != 0) {
					return false;
				}
			}
		}
		if (style.fontStyle != null) {
			if (ITALIC.equalsIgnoreCase(style.fontStyle)) {
				if ((fStyle & Font.ITALIC) == 0) {
					return false;
				}
			} else {
				if ((fStyle & Font.ITALIC) != 0) {
					return false;
				}
			}
		}
		return true;
	}

}
