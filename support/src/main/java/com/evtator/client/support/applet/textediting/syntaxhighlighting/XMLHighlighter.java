/*
 * Adapts an XMLLexer to the Highlighter contract. Consecutive tokens that share both token class
 * and lexer state are merged into one Region. init starts the lexer in the given state and primes
 * a one-token lookahead. nextRegion then consumes lookaheads until the class or the state changes.
 * States are lexer state integers, and the initial state is 0.
 */
package com.evtator.client.support.applet.textediting.syntaxhighlighting;

import com.evtator.client.support.applet.util.MiscUtil;

import java.io.IOException;
import java.io.Reader;

public class XMLHighlighter implements Highlighter
{
	/**
	 * Lexer token ids index these constants by declaration order, so reordering them changes the
	 * mapping.
	 */
	public static enum TokenClass
	{
		PLAIN,
		CHAR_DATA,
		COMMENT,
		ATTRIBUTE_VALUE,
		ATTRIBUTE_NAME,
		PROCESSING_INSTRUCTION,
		TAG,
		NAMESPACE
	}

	private XMLLexer lexer;
	private int offset;
	/**
	 * The next token, already lexed, or null once the input is used up.
	 */
	private Region lookahead;

	@Override
	public Object initState()
	{
		return 0;
	}

	@Override
	public void init(Reader r, Object state, int o)
	{
		this.lexer = new XMLLexer(r);
		this.lexer.yybegin((Integer)state);
		this.offset = o;

		computeLookAhead();
	}

	@Override
	public Region nextRegion()
	{
		Region result = this.lookahead;
		boolean done = (this.lookahead == null);
		while (! done)
		{
			computeLookAhead();
			// Example: a TAG token ending at 3 and a TAG token ending at 8, both in the same
			// state, merge into one region ending at 8.
			if (this.lookahead == null || !MiscUtil.isEqual(this.lookahead.tokenClass, result.tokenClass) || !MiscUtil.isEqual(this.lookahead.state, result.state))
				done = true;
			else
				result = this.lookahead;
		}
		return result;
	}

	private void computeLookAhead()
	{
		int style = lex();
		// A negative id is treated as the end of input. Otherwise the region records the offset
		// after the token and the lexer state after it.
		this.lookahead = (style >= 0) ? new Region(this.lexer.yystate(), tokenClass(style), this.offset) : null;
	}

	private int lex()
	{
		try
		{
			int tokenClassId = this.lexer.yylex();
			// The offset adds up token lengths from the offset given to init, so it stays
			// absolute.
			this.offset += this.lexer.yylength();
			return tokenClassId;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private TokenClass tokenClass(int id)
	{
		return TokenClass.class.getEnumConstants()[id];
	}
}
