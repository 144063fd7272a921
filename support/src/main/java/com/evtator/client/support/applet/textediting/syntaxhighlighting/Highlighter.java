/*
 * Tokenizer contract: call init with text, start state and offset, then call nextRegion until it
 * returns null.
 */
package com.evtator.client.support.applet.textediting.syntaxhighlighting;

import java.io.Reader;

public interface Highlighter
{
	public Object initState();

	public void init(Reader r, Object state, int o);

	public Region nextRegion();
}
