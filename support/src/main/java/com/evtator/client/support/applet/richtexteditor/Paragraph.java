/*
 * A paragraph pairs one paragraph style, which may be null, with an ordered array of character
 * style runs. From those runs it derives its display text, its length and a content comparison.
 */
package com.evtator.client.support.applet.richtexteditor;

/**
 * A paragraph.
 */
public class Paragraph {

    /** the paragraph style */
    public final Style paragraphStyle;
    /** the character style runs of this paragraph */
    public final CharacterStyleRun[] characterStyleRuns;

    /**
     * Constructor.
     */
    public Paragraph(Style paragraphStyle, CharacterStyleRun[] characterStyleRuns) {
        // Both references are stored as given and the array is not copied, so later changes by the
        // caller show through.
        this.paragraphStyle = paragraphStyle;
        this.characterStyleRuns = characterStyleRuns;
    }

    /**
     * Constructor with one character style run only.
     */
    public Paragraph(Style paragraphStyle, CharacterStyleRun characterStyleRun) {
        this(paragraphStyle, new CharacterStyleRun[] {characterStyleRun});
    }

    /**
     * Returns the plain text of this paragraph, without any style information.
     */
    public String getPlainText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < characterStyleRuns.length; i++) {
            // An atomic-element run adds one square symbol to the plain text whatever its own text
            // is. For such paragraphs the plain text can therefore be shorter than getLength.
            if (characterStyleRuns[i].characterStyle instanceof AtomicElementCharacterStyle) {
                sb.append("\u25A1");
            } else {
                sb.append(characterStyleRuns[i].text);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the length.
     */
    public int getLength() {
        int length = 0;
        for (int i = 0; i < characterStyleRuns.length; i++) {
            // Counts every run's full text, atomic runs included.
            length += characterStyleRuns[i].text.length();
        }
        return length;
    }

    /**
     * Returns if the given paragraph has equal content.
     */
    public boolean isEqual(Paragraph other, boolean debug) {
        // A null style matches only a null style; otherwise equality is delegated to the style's
        // equals. The other paragraph must be non-null or this throws NullPointerException.
        if (paragraphStyle == null) {
            if (other.paragraphStyle != null) {
                if (debug) System.err.println("Paragraph styles differ (null / non-null)");
                return false;
            }
        } else {
            if (!paragraphStyle.equals(other.paragraphStyle)) {
                if (debug) System.err.println("Paragraph styles differ");
                return false;
            }
        }
        if (other.characterStyleRuns.length != characterStyleRuns.length) {
            if (debug) System.err.println("character style run lengths differ");
            return false;
        }
        // Runs are compared pairwise by position, so the same text split into a different number
        // of runs counts as different.
        for (int i = 0; i < characterStyleRuns.length; i++) {
            if (!other.characterStyleRuns[i].isEqual(characterStyleRuns[i], debug)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "Paragraph[style=" + paragraphStyle + ", text='" + getPlainText() + "']";
    }
}
