/*
 * Declares a native call that takes an executable path and variadic arguments and may throw one of
 * two checked exceptions, each carrying only a message, plus a native path conversion returning a
 * string.
 */
package com.evtator.client.support.mac;

public class Authorization
{
	public static class AuthorizationFailedException extends Exception
	{
		public AuthorizationFailedException(String msg)
		{
			super(msg);
		}
	}
	public static class PrivilegedCommandFailedException extends Exception
	{
		public PrivilegedCommandFailedException(String msg)
		{
			super(msg);
		}
	}

	static public native void callWithPrivileges(String path, String... arguments) throws AuthorizationFailedException, PrivilegedCommandFailedException;
	static public native String convertPathToCString(String path);
}
