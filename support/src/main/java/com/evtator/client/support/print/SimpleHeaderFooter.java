/*
 * Builds a page header or footer box for a PrintDocument from a line of token text, an optional
 * black rule across the user imageable width, and a fixed 12-unit vertical strut. A footer stacks
 * strut, rule and text from top to bottom, while a header stacks text, rule and strut, so the text
 * sits at the outer edge.
 */
package com.evtator.client.support.print;

import java.awt.Color;
import java.awt.Font;

/**
 * Simple header or footer with just a line of text.
 *
 */
public class SimpleHeaderFooter implements HeaderFooter
{
	private String tokenText;
	private boolean isFooter;
	private Font font;
	private PrintDocument.HAlign halign;
	private boolean showRule;
	
	/**
	 * Creates header/footer with default parameters.
	 * @param isFooter true for footer, false for header.
	 */
	public SimpleHeaderFooter(boolean isFooter)
	{
		this("${PAGENO}/${PAGECOUNT}", isFooter, new Font("Serif", Font.PLAIN, 10), PrintDocument.HAlign.Center, true);
	}
	
	public SimpleHeaderFooter(String tokenText, boolean isFooter, Font font, PrintDocument.HAlign halign, boolean showRule)
	{
		this.tokenText = tokenText;
		this.isFooter = isFooter;
		this.font = font;
		this.halign = halign;
		this.showRule = showRule;
	}
	
	@Override
	public Box getBox(PrintDocument document)
	{
		Box textBox = document.createTokenTextBox(tokenText, font);
		Box textLine = document.alignBox(textBox, halign);
		Box hrule = null;
		double imageableWidth = document.getUserImageableWidth();
		
		if(showRule)
		{
			hrule = document.createRule(imageableWidth, 1.0, Color.BLACK);
		}
		else
		{
			// With no rule, a zero-height strut keeps the same three-part stack without adding
			// height.
			hrule = document.createVStrut(0.0);
		}
		
		Box vstrut = document.createVStrut(12.0);
		
		Box result;
		
		if(isFooter)
		{
			result = document.createVBox(PrintDocument.HAlign.Center, new Box[]
					{vstrut, hrule, textLine});
		}
		else
		{
			result = document.createVBox(PrintDocument.HAlign.Center, new Box[]
					{textLine, hrule, vstrut});
		}
		
		return result;
	}
}
