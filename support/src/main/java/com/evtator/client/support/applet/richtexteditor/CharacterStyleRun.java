/*
 * Holds one piece of text with the character style it carries, and compares two runs by style
 * first and then by text. When debug is true the first difference found is printed to standard
 * error.
 */
package com.evtator.client.support.applet.richtexteditor;

public class CharacterStyleRun {

    public final String text;
    public final Style characterStyle;

    public CharacterStyleRun(String text, Style characterStyle) {
        this.text = text;
        this.characterStyle = characterStyle;
    }

    public boolean isEqual(CharacterStyleRun other, boolean debug) {
        if (characterStyle == null) {
            if (other.characterStyle != null)
                return false;
        } else {
            // When both styles are extended, only their logical styles are compared, so extra data
            // such as an atomic element's node or icon is ignored.
            if (characterStyle instanceof ExtendedCharacterStyle && other.characterStyle instanceof ExtendedCharacterStyle) {
                if (characterStyle.getLogicalStyle() == null) {
                    if (other.characterStyle.getLogicalStyle() != null) {
                        return false;
                    }
                } else if (!characterStyle.getLogicalStyle().equals(other.characterStyle.getLogicalStyle()))
                    return false;
            } else if (!characterStyle.equals(other.characterStyle)) {
                // No message is printed for the extended-style or null-style mismatches above,
                // only for this one.
                if (debug) {
                    System.err.println("character styles differ");
                }
                return false;
            }
        }
        // Text is compared only after the styles have matched, and it is never null-checked.
        if (!other.text.equals(text)) {
            if (debug) {
                System.err.println("text differs: '" + other.text + "'/'" + text + "'");
            }
            return false;
        }
        return true;
    }

    public String toString() {
        return "'" + text + "'[" + characterStyle + "]";
    }
}
