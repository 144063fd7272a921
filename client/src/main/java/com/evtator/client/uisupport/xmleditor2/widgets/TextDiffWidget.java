/*
 * Displays a read-only word-level diff between the model's source value (old text) and the value
 * of the "source-new" source (new text). Both texts are split into words, compared with Diff.diff,
 * and the new text is written out with removed old words struck through and highlighted and added
 * words highlighted. Unless "diff-all-words" is set, only a few words of context around each
 * change are kept, and "[...]" marks the runs that are skipped. Plain mode appends styled runs to
 * a JTextPane document. HTML mode keeps tags as separate tokens and builds one HTML string with
 * font tags. Nothing is built in headless mode.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.util.HTMLSupport;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.diff.Diff;
import com.evtator.support.util.diff.DiffEdit;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

/**
 * Widget to display the word-wise difference between two text values.
 */
public class TextDiffWidget extends XMLWidget {

	/**
	 * Font of a fresh JTextArea, used as the default font and, in HTML mode, as the body CSS font.
	 */
	private static final Font DEFAULT_FONT = new JTextArea().getFont();
	private JTextComponent textPane;
	private EScrollPane scrollPane;
	private SimpleAttributeSet normalStyle = new SimpleAttributeSet();
	private SimpleAttributeSet deletionStyle = new SimpleAttributeSet();
	private SimpleAttributeSet insertionStyle = new SimpleAttributeSet();
	/**
	 * Context sizes come from diff-post-words and diff-pre-words, default 5 each, and showAll
	 * turns the trimming off.
	 */
	private int postWords;
	private int preWords;
	private boolean showAll;
	private boolean isHTML;

	/**
	 * Static styles shared by all instances. The HTML ones wrap single words in font tags with the
	 * highlight color as CSS.
	 */
	private static Color highlightBGColor = Colors.getBackgroundYellow();
	private static String highlightBGColorCSS = HTMLSupport.colorToCSS(highlightBGColor);
	private static String STYLE_DELETION = "<font style=\"text-decoration:line-through; background-color:" + highlightBGColorCSS + "\">"; // $NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$ 
	private static String STYLE_INSERTION = "<font style=\"background-color:" + highlightBGColorCSS + "\">"; // $NON-NLS-1$//$NON-NLS-2$ 
	private static String STYLE_CLOSE = "</font>"; // $NON-NLS-1$

	public TextDiffWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("textdiff", widgetXml, xmlEditor, dialogPart, model, false); // $NON-NLS-1$
		// Plain-mode attribute sets: deletions get strike-through plus highlight, insertions only
		// the highlight, and normalStyle stays empty.
		StyleConstants.setStrikeThrough(deletionStyle, true);
		StyleConstants.setBackground(deletionStyle, highlightBGColor);
		StyleConstants.setBackground(insertionStyle, highlightBGColor);
		postWords = widgetXml.getInt("@diff-post-words", 5); //$NON-NLS-1$
		preWords = widgetXml.getInt("@diff-pre-words", 5); //$NON-NLS-1$
		showAll = widgetXml.getBoolean("@diff-all-words", false); //$NON-NLS-1$
		isHTML = widgetXml.getBoolean("@is-html", false); // $NON-NLS-1$
	}
	
	@Override
	protected LabelAlign getDefaultLabelAlign() {
		return LabelAlign.LEFT_TOP;
	}

	@Override
	protected void createComponents() {

		if (xmlEditor.isHeadless()) {
			return;
		}

		if (isHTML) {
			textPane = new HtmlWidget.XEditorPane("text/html", null); // $NON-NLS-1$
			// ignore charset directives within the HTML content
			textPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);//$NON-NLS-1$
			// The body font matches DEFAULT_FONT, so HTML text looks like the plain mode text.
			String cssRule = "body {font-family: " + DEFAULT_FONT.getFamily() + "; font-size: " +DEFAULT_FONT.getSize() + "}"; // $NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
			((HTMLDocument)textPane.getDocument()).getStyleSheet().addRule(cssRule);
		} else {
			textPane = new JTextPane();
		}
		textPane.setEditable(false);
		scrollPane = new EScrollPane(textPane);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Horizontal scrolling is off, so long lines wrap to the viewport width.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		applyColorStyles(textPane);
		applyFontStyle(textPane);
		applyBorderStyles(scrollPane);
		component = scrollPane;
		widgetComponent = textPane;
	}	

	@Override
	public void destroy(boolean removeFromTree) {
		super.destroy(removeFromTree);
	}
	
	@Override
	protected void updateContent(boolean force) {
		if (xmlEditor.isHeadless()) {
			return;
		}
		
		if (isHTML) {
			updateContentHtml();
		} else {
			updateContentPlain();
		}
	}

	protected void updateContentPlain() {

		// Old text is the model source and new text is the "source-new" source. Nulls become empty
		// strings.
		String oldValue = model.getSourceValue().toString();
        WidgetModel.SourceKeyAndSlot sourceKeyAndSlot = WidgetModel.getSourceKeyAndSlot(widgetXml, "source-new", null, null, null);
		String newValue = WidgetModel.getSourceValue(this, sourceKeyAndSlot, null).toString();
		
		if (oldValue == null) {
			oldValue = ""; // $NON-NLS-1$
		}
		if (newValue == null) {
			newValue = ""; // $NON-NLS-1$
		}
		
		// The lookbehind split keeps each whitespace on the word before it, so "a b  c" gives "a
		// ", "b ", " ", "c", and joining the parts restores the text.
		String[] oldWords = oldValue.split("(?<=\\s)"); //$NON-NLS-1$
		String[] newWords = newValue.split("(?<=\\s)"); //$NON-NLS-1$
		// Cleared first, because addText appends at the end of the document.
		textPane.setText(""); // $NON-NLS-1$
		DiffEdit[] diffEdits = Diff.diff(oldWords, newWords);
		
		// With no edits nothing is written, so the pane stays empty.
		if (diffEdits.length != 0) {
			// jj is the next new word not yet written. Every loop below only advances it, so no
			// new word is written twice.
			int jj=0, kk;
			for (int ii=0; ii<diffEdits.length; ii++) {
				// Worked case: preWords 5 and y - yDelta = 12 give preChange 8. With jj at 0,
				// words 0..7 are replaced by "[...]" and words 8..12 are written, five words.
				int preChange = diffEdits[ii].y - diffEdits[ii].yDelta  - preWords + 1;
				if (!showAll && preChange > jj) {
					addText("[...]\n", normalStyle); //$NON-NLS-1$
					jj = preChange;
				}				
				for (; jj<=diffEdits[ii].y - diffEdits[ii].yDelta; jj++) {
					addText(newWords[jj]+" ", normalStyle); //$NON-NLS-1$
				}
				// xDelta old words starting at x are written struck through, each followed by a
				// highlighted space.
				for (kk=diffEdits[ii].x; kk<=diffEdits[ii].x+diffEdits[ii].xDelta-1; kk++) {
					addText(oldWords[kk], deletionStyle);
					addText(" ", insertionStyle); //$NON-NLS-1$
				}
				// New words up to y + yDelta - 1 are written highlighted.
				for (; jj<=diffEdits[ii].y+diffEdits[ii].yDelta-1; jj++) {
					addText(newWords[jj], insertionStyle);
				}
				// The gap before the next edit is written in full, or trimmed to postWords words.
				// Example: jj 20 and postWords 5 cap it at word 24, and the next edit's preChange
				// check then inserts "[...]" if needed.
				if (ii+1 < diffEdits.length) {
					int next = diffEdits[ii+1].y-diffEdits[ii+1].yDelta;
					if (!showAll) {
						int postChange = jj + postWords - 1;
						if (postChange < next) {
							next = postChange;
						}
					}
					for (; jj<=next; jj++) {
						addText(newWords[jj], normalStyle);
					}
				}
			}
			// After the last edit, up to postWords more words follow, then "[...]" if any words
			// remain.
			int postChange = newWords.length;
			if (!showAll){
				postChange = Math.min(postChange, jj+postWords);	
			}
			for (; jj<postChange; jj++) {
				addText(newWords[jj]+" ", normalStyle); //$NON-NLS-1$
			}
			if (jj < newWords.length) {
				addText("[...]", normalStyle); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Splits HTML into tags and words by inserting "TTT" markers around each tag and splitting on
	 * them. Example: "x <b>y</b>" gives "x ", "<b>", "y", "</b>".
	 */
	private String[] splitStringByWords(String s) {
		String[] htmlSplit = s.replaceAll("<", "TTT<").replaceAll(">", ">TTT").split("TTT"); // $NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		ArrayList<String> list = new ArrayList<String>();
		for (String str : htmlSplit) {
			// Tokens that start with < and end with > count as tags and are kept whole.
			if (str.matches("(^<.+>$)")) //$NON-NLS-1$
				list.add(str);
			else {
				for (String word : str.split("(?<=\\s)")) //$NON-NLS-1$
					list.add(word);
			}
		}
		return list.toArray(new String[0]);
	}

	protected void updateContentHtml() {
		String oldValue = model.getSourceValue().toString();
        WidgetModel.SourceKeyAndSlot sourceKeyAndSlot = WidgetModel.getSourceKeyAndSlot(widgetXml, "source-new", null, null, null); // $NON-NLS-1$
		String newValue = WidgetModel.getSourceValue(this, sourceKeyAndSlot, null).toString();

		if (oldValue == null) {
			oldValue = ""; // $NON-NLS-1$
		}
		if (newValue == null) {
			newValue = ""; // $NON-NLS-1$
		}
		String[] oldWords = splitStringByWords(oldValue);
		String[] newWords = splitStringByWords(newValue);
		textPane.setText(""); // $NON-NLS-1$
		DiffEdit[] diffEdits = Diff.diff(oldWords, newWords);

		// Same walk as updateContentPlain, but everything is written into one HTML string that is
		// set at once.
		StringBuffer textBuffer = new StringBuffer();
		if (diffEdits.length != 0) {
			int jj=0, kk;
			for (int ii=0; ii<diffEdits.length; ii++) {
				if (!showAll) {
					int preChange = diffEdits[ii].y - diffEdits[ii].yDelta  - preWords + 1;
					if (preChange > jj) {
						textBuffer.append("[...]\n"); //$NON-NLS-1$
						jj = preChange;
					}
				}
				for (; jj<=diffEdits[ii].y - diffEdits[ii].yDelta; jj++) {
					textBuffer.append(newWords[jj]+" "); //$NON-NLS-1$
				}
				for (kk=diffEdits[ii].x; kk<=diffEdits[ii].x+diffEdits[ii].xDelta-1; kk++) {
					// Tags are copied without styling, so markup is not wrapped inside font tags.
					// Only words get wrapped.
					if (oldWords[kk].matches("(^<.+>$)")) //$NON-NLS-1$
						textBuffer.append(oldWords[kk]);
					else
						textBuffer.append(STYLE_DELETION).append(oldWords[kk]).append(STYLE_CLOSE)
							.append(STYLE_INSERTION).append(" ").append(STYLE_CLOSE); //$NON-NLS-1$
				}
				for (; jj<=diffEdits[ii].y+diffEdits[ii].yDelta-1; jj++) {
					if (newWords[jj].matches("(^<.+>$)")) //$NON-NLS-1$
						textBuffer.append(newWords[jj]);
					else
						textBuffer.append(STYLE_INSERTION).append(newWords[jj]).append(STYLE_CLOSE);
				}
				if (ii + 1 < diffEdits.length) {
					int next = diffEdits[ii + 1].y - diffEdits[ii + 1].yDelta;
					if (!showAll) {
						int postChange = jj + postWords - 1;
						if (postChange < next) {
							next = postChange;
						}
					}
					for (; jj <= next; jj++) {
						textBuffer.append(newWords[jj]);
					}
				}
			}
			int postChange = newWords.length;
			if (!showAll){
				postChange = Math.min(postChange, jj+postWords);	
			}
			for (; jj<postChange; jj++) {
				textBuffer.append(newWords[jj]).append(" "); // $NON-NLS-1$
			}
			if (jj < newWords.length) {
				textBuffer.append("[...]"); // $NON-NLS-1$
			}
		}
		textPane.setText(textBuffer.toString());
		// The caret moves to the start, so the view shows the top of the diff.
		textPane.setCaretPosition(0);
	}

	/**
	 * Appends at the end of the document, and any failure is rethrown unchecked.
	 */
	private void addText(String text, AttributeSet as) {
		Document doc = textPane.getDocument();
		try {
			doc.insertString(doc.getLength(), text, as);
		} catch (Exception ex) {
			throw new RuntimeException("Error while adding text to diff widget: ", ex); // $NON-NLS-1$
		}
	}

	@Override
	protected void renderWidgetState(Value value, boolean checkEnabledStates) {
	}

	@Override
	public Font getDefaultFont() {
		return DEFAULT_FONT;
	}
}
