/*
 * Holds rich text as an ordered array of paragraphs plus an optional default paragraph style, and
 * implements the shared text content operations over it. Length, plain text and equality are
 * computed by walking the paragraphs and delegating to each Paragraph. replaceText and
 * toPlainTextContent build fresh single-paragraph instances that keep only the first styles found,
 * or none. Plain text contents take part in equality by being wrapped as a single unstyled
 * paragraph.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.TextContent;

/**
 * A rich text content.
 */
public class RichTextContent implements TextContent {

    /** the default paragraph style, optional */
    public final Style defaultParagraphStyleOpt;
    /** the paragraphs */
    public final Paragraph[] paragraphs;

    /**
     * Constructor.
     */
    public RichTextContent(Style defaultParagraphStyle, Paragraph[] paragraphs) {
        // The array is stored as given, not copied.
        this.defaultParagraphStyleOpt = defaultParagraphStyle;
        this.paragraphs = paragraphs;
    }

    /**
     * Constructor with a single "normal" paragraph.
     */
    public RichTextContent(Style ps, Style cs, String text) {
        CharacterStyleRun[] csrs = new CharacterStyleRun[] { new CharacterStyleRun(text, cs) };
        Paragraph paragraph = new Paragraph(ps, csrs);
        this.paragraphs = new Paragraph[] { paragraph };
        // The single paragraph's style also becomes the default paragraph style.
        this.defaultParagraphStyleOpt = ps;
    }

    /**
     * Constructor with a single "normal" paragraph, with default paragraph style.
     */
    public RichTextContent(Style cs, String text) {
        this(null, cs, text);
    }

    /**
     * Constructor with a single "normal" paragraph.
     */
    public RichTextContent(Style ps, CharacterStyleRun csr) {
        CharacterStyleRun[] csrs = new CharacterStyleRun[] { csr };
        Paragraph paragraph = new Paragraph(ps, csrs);
        this.paragraphs = new Paragraph[] { paragraph };
        this.defaultParagraphStyleOpt = ps;
    }

    /**
     * Constructor with plain text and no character styles at all.
     */
    public RichTextContent(String text) {
        // Both styles are null, giving one paragraph with a single unstyled run.
        this(null, null, text);
    }

    /**
     * Returns the paragraphs.
     */
    public Paragraph[] getParagraphs() {
        return paragraphs;
    }

    @Override
    public int getLength() {
        int length = 0;
        for (int i = 0; i < paragraphs.length; i++) {
            length += paragraphs[i].getLength();
        }
        return length;
    }

    @Override
    public String getPlainText() {
        // Paragraph texts are joined with nothing between them, so paragraph boundaries do not
        // show in the result.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paragraphs.length; i++) {
            sb.append(paragraphs[i].getPlainText());
        }
        return sb.toString();
    }

    @Override
    public boolean isEqual(TextContent other, boolean debug) {
        if (!(other instanceof RichTextContent)) {
            if (other instanceof PlainTextContent) {
                // The plain text is wrapped as one paragraph with null styles, so it can only
                // match content with exactly one paragraph whose paragraph style is null.
                return isEqual(new RichTextContent(other.getPlainText()), debug);
            }
            if (debug) System.err.println("Other no rich text content");
            return false;
        }

        RichTextContent other2 = (RichTextContent) other;
        if (paragraphs.length != other2.paragraphs.length) {
            if (debug) System.err.println("Paragraph count differs");
            return false;
        }
        for (int i = 0; i < paragraphs.length; i++) {
            if (!paragraphs[i].isEqual(other2.paragraphs[i], debug)) {
                if (debug) System.err.println("Paragraph #" + i + " differs");
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike getPlainText, this joins the raw run texts, so atomic runs keep their own text
     * instead of the square symbol. The result has one paragraph and one run, with all styles
     * null.
     */
    public RichTextContent toPlainTextContent() {
        StringBuilder sb = new StringBuilder();
        for (Paragraph p : paragraphs) {
            for (CharacterStyleRun c : p.characterStyleRuns) {
                sb.append(c.text);
            }
        }
        return new RichTextContent(null, new CharacterStyleRun(sb.toString(), null));
    }

    @Override
    public TextContent replaceText(String text) {

        // The loop stops after the first paragraph, leaving null when there are no paragraphs.
        Style paragraphStyle = null;
        for (Paragraph p : paragraphs) {
            paragraphStyle = p.paragraphStyle;
            break;
        }

        // take the style of the first character style run of any paragraph
        Style characterStyle = null;
        // The labeled break ends both loops at the first run found, skipping leading paragraphs
        // that have no runs; the style stays null if no run exists.
        paragraphLoop:
        for (Paragraph p : paragraphs) {
            for (CharacterStyleRun c : p.characterStyleRuns) {
                characterStyle = c.characterStyle;
                break paragraphLoop;
            }
        }

        // The new content keeps those two styles, and the paragraph style also becomes its
        // default.
        return new RichTextContent(paragraphStyle, characterStyle, text);
    }

    @Override
    public String toString() {
        // Prints one line per paragraph and an indented line per run that includes the run's text
        // length.
        StringBuilder sb = new StringBuilder();
        sb.append("TextContent[\n");
        for (int i = 0; i < paragraphs.length; i++) {
            Paragraph p = paragraphs[i];
            sb.append("  Para style=" + p.paragraphStyle + "\n");
            for (int j = 0; j < p.characterStyleRuns.length; j++) {
                CharacterStyleRun c = p.characterStyleRuns[j];
                sb.append("    Chars style=" + c.characterStyle + " text='" + c.text + "' (length: " + c.text.length() + ")\n");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
