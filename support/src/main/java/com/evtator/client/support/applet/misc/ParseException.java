package com.evtator.client.support.applet.misc;

/**
 * An parse exception to express that something failed during parsing data. Parsing data is related to all data that has to be processed string based.
 */
public class ParseException extends Exception
{
	/**
	 * The message should describe what failed to parse.
	 */
	public ParseException(String message)
	{
		super(message);
	}
}
