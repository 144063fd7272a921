package com.evtator.client.support.applet.misc;

/**
 * Exception to mark control flow statements if an operation gets canceled, e.g. by user.
 */
public class OperationCanceledException extends Exception
{
}
