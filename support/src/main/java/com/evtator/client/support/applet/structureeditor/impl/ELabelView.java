package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.Position;
import javax.swing.text.Segment;

/**
 * Label view that, when the show-invisibles setting is on, overlays marker glyphs for newlines,
 * tabs, spaces, configured special characters and characters the font cannot show.
 */
public class ELabelView extends LabelView
{
	private final Var<Boolean> showInvisiblesSetting;
	private final List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefs;
	private final Color specialCharacterColor;
	/**
	 * Reused across paints; partial return lets the document hand out text in chunks without
	 * copying it.
	 */
	private final Segment textSegment = new Segment();
	
	public ELabelView(Element element, Var<Boolean> showInvisiblesSetting, List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefs, Color specialCharacterColor) 
	{
		super(element);
		this.showInvisiblesSetting = showInvisiblesSetting;
		this.unicodeCharacterDefs = unicodeCharacterDefs;
		this.specialCharacterColor = specialCharacterColor;
	}
	
	@Override
	public void paint(Graphics g, Shape allocation)
	{
		super.paint(g, allocation);
		
		// A null setting value counts as off, so only the normal text is painted.
		if (!showInvisiblesSetting.getValue( Boolean.FALSE )) return;
		
		// Color, clip and font are changed per glyph below and restored after the loop, so the
		// caller's Graphics state survives.
		Color savedColor = g.getColor();
		Shape savedClip = g.getClip();
		Font savedFont = g.getFont();
		
		try
		{
			Rectangle r = allocation instanceof Rectangle ? (Rectangle) allocation : allocation.getBounds();
			// The offset of the left pixel of the current view compared to the current character position (should obviously be 0)
			final int x0 = modelToView(this.getStartOffset(), new Rectangle(r.width, r.height), Position.Bias.Forward).getBounds().x;
			Font font = getFont();
			g.setFont(font);
			g.setColor(specialCharacterColor);
			textSegment.setPartialReturn(true);
			// Number of characters still to fetch; the loop ends once partial reads have consumed
			// the whole view range.
			int nLeft = this.getEndOffset() - this.getStartOffset();
			int modelPos = 0;
			int offset = this.getStartOffset();
			while(nLeft > 0)
			{
				// With partial return the segment may hold fewer than nLeft characters, so the
				// remaining count and the offset advance by the amount actually delivered.
				this.getDocument().getText(offset, nLeft, textSegment);
				nLeft -= textSegment.count;
				offset += textSegment.count;
				for (int i = 0; i < textSegment.count; ++i)
				{
					// Point in pixels where we should draw the character to display it above a space or paragraph sign
					int x = modelToView(modelPos+getStartOffset(), new Rectangle(r.width, r.height), Position.Bias.Forward).getBounds().x - x0;
					// The segment's array is shared, so characters are read relative to its own
					// offset, never from index zero.
					char c = textSegment.array[textSegment.offset+i];
					String s = null;
					if (c == '\n')
					{
						s = "\u00b6";
					}
					else if (c == '\t')
					{
						s = "\u2023";
					}
					else if (c == ' ')
					{
						s = "\u2027";
					}
					else
					{
						// Check if this is a special character

						for(RichTextEditorDef.UnicodeCharacterDef characterDef : this.unicodeCharacterDefs)
						{
							if(c == characterDef.character)
							{
								s = String.valueOf(characterDef.displayCharacter);
								break;
							}
						}
					}

					// If c can't be displayed with this view's font, display a small placeholder square
					if (s == null && !canDisplay(font, c))
					{
						s = "\u25FD";
					}
					if (s != null)
					{
						// Have to draw character explicitly because of the following:
						// The special characters can be displayed in JTextPane if it has the font, but
						// unfortunately it doesn't get the baseline of the font right. Thus we restrict
						// the clipping to a clipping area that has the correct baseline.

						// The width of the character we print by itself. We use x(this) + 2 * w(this) because we can be sure that between this
						// and the next character there is a space that caused the JTextPane to move this character p. e. to the next line.
						int w = g.getFontMetrics().stringWidth(s);
						// The Rectangle we clip to. Restricts the drawing region to the vertical range from r.y to r.y + r.height (which
						// should correctly contain the character to draw). The horizontal range can be between r.x and + r.x 2*w (which
						// should contain the width of a single character that we draw)
						Rectangle clip = new Rectangle(r.x + x, r.y, 2 * w, r.height);
						g.setClip(clip);
						g.drawString(s, r.x + x, r.y+g.getFontMetrics().getMaxAscent());
					}
					// Counts characters across all chunks, so positions stay correct when the text
					// arrives in several segments.
					modelPos += 1;
				}
			}
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
		g.setColor(savedColor);
		g.setClip(savedClip);
		g.setFont(savedFont);
	}
	
	private boolean canDisplay(Font font, char c)
	{
		// The Unicode U+2000 - U+200F DO NOT get displayed in JTextPane even though the corresponding character can be displayed.
		// Consequently tell JTextPane "we can't display these."
		if (c >= '\u2000' && c < '\u2010')
		{
			return false;
		}
		return font.canDisplay((int) c);
	}
	
	/**
	 * Does nothing here; subclasses override it.
	 */
	public void resetBreakSpots() {};
}
