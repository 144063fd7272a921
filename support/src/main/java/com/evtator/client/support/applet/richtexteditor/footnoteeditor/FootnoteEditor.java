/*
 * Swing panel that shows a footnote as a bordered number label beside a one-line, truncated
 * preview of its text. setContent flattens the content tree into a String.format pattern in which
 * plain text has each '%' doubled and each footnote-number processing instruction becomes "%1$d".
 * The pattern is stored so that changeFootnoteNumber can re-render both labels when
 * FootnoteContentHandler renumbers. A left-button double click opens EditCellDialog on the content
 * and passes any result to the document controller through setCellContent, carrying over the old
 * paragraph and character styles.
 */
package com.evtator.client.support.applet.richtexteditor.footnoteeditor;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.richtexteditor.AtomicElementCharacterStyle;
import com.evtator.client.support.applet.richtexteditor.CharacterStyleRun;
import com.evtator.client.support.applet.richtexteditor.Paragraph;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.richtexteditor.tableeditor.EditCellDialog;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Component for displaying a footnote.
 */
public class FootnoteEditor extends JPanel {

	/**
	 * Formatted text longer than this is cut to this many characters, and "..." is appended.
	 */
	private static final int MAX_CHARS = 27;
	/**
	 * Base font size for both labels, multiplied by the document scale.
	 */
	private static final int DEFAULT_FONT_SIZE = 10;
	/**
	 * Positional format specifier for argument 1, which updateFootnoteTextLabel fills with the
	 * footnote number.
	 */
	private static final String NUMBER_MARKER = "%1$d";

	private static final Localizer localizer = new Localizer(FootnoteEditor.class);

	private RichTextEditorDef editDef;
	private StructuredDocument document;
	private StructureNode structureNode;

	private ElementContentNode elementContentNode;

	private int footnoteNumber;
	private JLabel footnoteTextLabel;
	private String rawFormatFootnoteText;
	private JLabel footnoteNumberLabel;


	public FootnoteEditor(RichTextEditorDef editDef, StructuredDocument document, StructureNode node,
						  ElementContentNode content, int footnoteNumber)
	{
		this.editDef = editDef;
		this.document = document;
		this.structureNode = node;
		this.footnoteNumber = footnoteNumber;

		// init must run first, because setContent ends in updateFootnoteTextLabel, which writes to
		// the label that init creates.
		init();
		setContent(content);
	}


	private void init() {
		setCursor(Cursor.getDefaultCursor());
		setOpaque(false);
		setLayout(new BorderLayout());

		// Fonts for both labels are derived once from this value, and the dialog opened below
		// receives the same value.
		Float scale = document.getScaleOption().getValue();

		// footnote number label
		Border labelBorder = BorderFactory.createLineBorder(Colors.isDarkLookAndFeel() ? Color.LIGHT_GRAY : Color.DARK_GRAY);
		Color labelBackgroundColor = Colors.getBackgroundBlue();
		footnoteNumberLabel = new JLabel();
		// Uses footnoteNumber, which the constructor assigns before calling init.
		updateFootnoteNumberLabel();
		footnoteNumberLabel.setBorder(labelBorder);
		footnoteNumberLabel.setBackground(labelBackgroundColor);
		footnoteNumberLabel.setOpaque(true);
		footnoteNumberLabel.setFont(footnoteNumberLabel.getFont().deriveFont(DEFAULT_FONT_SIZE * scale));
		add(footnoteNumberLabel, BorderLayout.WEST);

        // footnote text label
        footnoteTextLabel = new JLabel();
        footnoteTextLabel.setFont(footnoteTextLabel.getFont().deriveFont(DEFAULT_FONT_SIZE * scale));
        footnoteTextLabel.setBorder(BorderFactory.createLineBorder(Colors.isDarkLookAndFeel() ? Color.LIGHT_GRAY : Color.DARK_GRAY));
        add(footnoteTextLabel, BorderLayout.CENTER);

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// Only a left-button release with a click count of 2 opens the dialog.
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					if (e.getClickCount() == 2)
					{
						// Edit Cell Dialog for footnote content

						Window owner = SwingUtilities.getWindowAncestor(FootnoteEditor.this);
						StructureModel documentModel = document.getModel();
						Locale contentLocaleOpt = documentModel.getContentLocaleOpt();
						ElementTreeNode prefsOpt = documentModel.getPrefsOpt();
						boolean showSpecialCharacters = document.getShowSpecialCharactersOption().getValue(Boolean.FALSE);
                        ChangeTrackingHandler changeTrackingHandler = document.getController().getChangeTrackingHandler();
                        boolean trackChanges = changeTrackingHandler != null && changeTrackingHandler.isEnabled();
                        EditCellDialog dialog = EditCellDialog.create(owner, FootnoteEditor.this.editDef, scale,
						        showSpecialCharacters, elementContentNode, trackChanges, contentLocaleOpt, prefsOpt);
						dialog.setCaretPositionToEnd();
						SpellCheckingService spellCheckingService = document.getDefaultSpellCheckingService();
						if (spellCheckingService != null)
							dialog.installSpellChecking(spellCheckingService);
						dialog.setTitle(localizer.getLocalizedString("edit-footnote", footnoteNumber));
						dialog.pack();
						dialog.setLocationRelativeTo(owner);
						dialog.setVisible(true);
						// A null result leaves the content as it is.
						ElementContentNode newContent = dialog.getResult();
						if (newContent != null) {
							// The edited content keeps the footnote's existing paragraph and
							// character styles before the controller swaps the old content for the
							// new.
							newContent.setParagraphStyle(elementContentNode.getParagraphStyle());
							newContent.setCharacterStyle(elementContentNode.getCharacterStyle());
							document.getController().setCellContent(structureNode, null, elementContentNode, newContent);
						}
					}
				}
			}
		});
	}


	/**
	 * Converts the element content of the footnote to a string representation.
	 * In text nodes, replace the char '%' to avoid problems when calling String.format().
	 * AtomicElementNodes representing a footnote PI are replaced by the number marker.
	 * @param stringBuilder a buffer for the formatting
	 * @param elementContentNode the footnote content
	 */
	private void extractRawFormatFootnoteText(StringBuilder stringBuilder, ElementContentNode elementContentNode)
	{
		// Children are visited in order, and non-text children are recursed into, so the text is
		// appended in tree order.
		for (ElementContentNode child : elementContentNode.getChildren())
		{
			if (child.isTextContentNode())
			{
				TextContent textContent = child.getTextContent();
				if (textContent instanceof RichTextContent)
				{
					RichTextContent richTextContent = (RichTextContent)textContent;
					// Runs from consecutive paragraphs are appended with no separator between
					// them.
					for (int i = 0; i < richTextContent.paragraphs.length; i++)
					{
						Paragraph para = richTextContent.paragraphs[i];
						for (int j = 0; j < para.characterStyleRuns.length; j++)
						{
							CharacterStyleRun csr = para.characterStyleRuns[j];
							Style cs = csr.characterStyle;
							// An atomic element run adds only the marker, and only when its PI
							// matches; other atomic elements add nothing, and their run text is
							// never appended.
							if (cs instanceof AtomicElementCharacterStyle)
							{
								AtomicElementCharacterStyle acs = (AtomicElementCharacterStyle)cs;
								ElementTreeNode node = acs.getElementTreeNode();
								if (node != null && node.isProcessingInstructionNode())
								{
									ElementTreeNode.PIInfo piInfo = node.piInfo;
									FootnoteContentHandler.FootnoteNumberProcessingInstr footnoteProcessingInstr = FootnoteContentHandler.NUMBER_PROCESSING_INSTR;
									if (piInfo.target.equals(footnoteProcessingInstr.target) && piInfo.data.trim().equals(footnoteProcessingInstr.data))
									{
										stringBuilder.append(NUMBER_MARKER);
									}
								}
							}
							else
							{
								// avoid that fragment of PI data is added

								stringBuilder.append(getEscapedFormatString(csr.text));
							}
						}
					}
				}
				else
				{
					stringBuilder.append(getEscapedFormatString(textContent.getPlainText()));
				}
			}
			else
			{
				extractRawFormatFootnoteText(stringBuilder, child);
			}
		}
	}


	private String getEscapedFormatString(String str) {

		// Null text adds nothing to the pattern.
		if (str == null)
			return "";

		// avoid problems by replacing char '%'

		return str.replaceAll("%","%%");
	}


    public void setContent(ElementContentNode content) {
        elementContentNode = content;

        StringBuilder stringBuilder = new StringBuilder();
        extractRawFormatFootnoteText(stringBuilder, elementContentNode);
        rawFormatFootnoteText = stringBuilder.toString();

        updateFootnoteTextLabel();
    }


    private void updateFootnoteTextLabel() {
        // Skipped while no pattern has been built.
        if (rawFormatFootnoteText != null) {
            // Each marker receives the number; for the pattern "see note %1$d" and number 3, the
            // result is "see note 3".
            String footnoteTextWithNumber = String.format(rawFormatFootnoteText, footnoteNumber);

            // Truncation happens after formatting, so the inserted digits count toward the limit;
            // 30 characters become the first 27 plus "...".
            if (MAX_CHARS < footnoteTextWithNumber.length()) {
                footnoteTextWithNumber = footnoteTextWithNumber.substring(0, MAX_CHARS);
                footnoteTextWithNumber += "...";
            }

            // The padding keeps the text one space clear of the line border on each side.
            footnoteTextWithNumber = " " + footnoteTextWithNumber + " ";

            footnoteTextLabel.setText(footnoteTextWithNumber);
        }
    }


    private void updateFootnoteNumberLabel() {
        // The number is shown as a plain decimal.
        footnoteNumberLabel.setText(Integer.toString(footnoteNumber));
    }


    /**
	 * Update the footnote number for auto-numbering.
	 * @param footnoteNumber
	 */
	public void changeFootnoteNumber(int footnoteNumber) {
		// Both labels are refreshed, because the text preview can embed the number as well.
		this.footnoteNumber = footnoteNumber;
		updateFootnoteNumberLabel();
		updateFootnoteTextLabel();
	}


	public int getFootnoteNumber() {
		return footnoteNumber;
	}


	public ElementContentNode getContent() {
		return elementContentNode;
	}


	@Override
	public Dimension getMaximumSize() {
		// Setting the maximum to the preferred size keeps layouts from stretching the panel beyond
		// its content.
		return getPreferredSize();
	}
}
