/*
 * One styled span produced by a Highlighter: its token class, the state reached after it, and its
 * end offset. Its start is the previous region's end.
 */
package com.evtator.client.support.applet.textediting.syntaxhighlighting;

public class Region
{
	public final Object state;
	public final Object tokenClass;
	public final int endOffset;

	public Region(Object state, Object style, int endOffset)
	{
		super();
		this.state = state;
		this.tokenClass = style;
		this.endOffset = endOffset;
	}

	@Override
	public String toString()
	{
		return "[Region state:" + this.state + " tokenclass:" + this.tokenClass + " endOffset:" + this.endOffset + "]";
	}
}
