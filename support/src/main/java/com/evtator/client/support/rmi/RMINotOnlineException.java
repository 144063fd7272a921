package com.evtator.client.support.rmi;

/**
 * The client is not connected to the server and tries something that would go to
 * the server, but is not supported in offline mode.
 */
public class RMINotOnlineException extends RMIConnectException
{
	public RMINotOnlineException()
	{
		// The false flag is passed to the RMIConnectException constructor unchanged.
		super("no longer in online mode", false);
	}
	
}
