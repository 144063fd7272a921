package com.evtator.client.support.mac;

import com.evtator.client.support.util.VersionNumber;

import java.awt.Component;
import java.util.Hashtable;

/**
 * Interface for sending Apple events.
 * <p>
 * Sending Apple events is done as follows:
 * <code>
 * AppleEvent ae = new AppleEvent( "misc", "actv", creatorCode, useUTF16 );
 * ae.putParameter( "----", "sometext" );
 * ae.send( timeoutSec );
 * </code>
 */
public class AppleEvent
{
	/**
	 * Main constructor. Details on Apple event classes and creator codes
	 * can be found in Apple reference documentation, e.g. in Carbon
	 * documentation "Apple Event Manager Reference".
	 *
	 * @param eventClass creator event class
	 * @param eventID creator event ID
	 * @param creatorCode creator code
	 * @param useUTF16 use UTF16 encoding for outgoing string parameters,
	 * otherwise UTF8 is used
	 */
	public AppleEvent(String eventClass, String eventID, String creatorCode, boolean useUTF16)
	{
		// Set before the native constructor runs so the flag is in place for every later
		// putParameter call.
		this.useUTF16 = useUTF16;
		// A psn of 0 means the event is addressed by creator code instead of a process serial
		// number.
		pAppleEvent(eventClass, eventID, creatorCode, 0);
	}

	/**
	 * Main constructor, for sending Apple events for launched applications.
	 * Details on Apple event classes can be found in Apple reference
	 * documentation, e.g. in Carbon documentation "Apple Event Manager
	 * Reference".
	 *
	 * @param eventClass creator event class
	 * @param eventID creator event ID
	 * @param psn process serial number, e.g. acquired by calling one of the
	 * getProcessSerialNumber methods
	 * @param useUTF16 use UTF16 encoding for outgoing string parameters,
	 * otherwise UTF8 is used
	 */
	public AppleEvent(String eventClass, String eventID, long psn, boolean useUTF16)
	{
		this.useUTF16 = useUTF16;
		// A null creator code means the event is addressed by the process serial number alone.
		pAppleEvent(eventClass, eventID, null, psn);
	}

	/**
	 * Affects only parameters added after this call; parameters already put keep the encoding they
	 * were sent with.
	 */
	public void setUseUTF16(boolean useUTF16)
	{
		this.useUTF16 = useUTF16;
	}
	
	public void putParameter(String key, String data)
	{
		if (useUTF16)
		{
			pPutParameterUTF16(key, data);
		}
		else
		{
			pPutParameterUTF8(key, data);
		}
	}

	public String getParameterString(String key) throws Exception
	{
		return pGetParameterString(key);
	}

	public void send(int timeoutSec) throws Exception
	{
		pSend(timeoutSec);
	}

	protected void finalize()
	{
		pFinalize();
	}


	public static void installEventHandler(AppleEventHandler handler, String eventClass, String eventID)
	{
		// Handlers are keyed by the concatenated class and ID, so installing a second handler for
		// the same pair replaces the first.
		eventHandlers.put(eventClass+eventID, handler);
		pInstallEventHandler(eventClass, eventID);
	}
	
	public static void removeEventHandler(AppleEventHandler handler, String eventClass, String eventID)
	{
		// The handler argument is not consulted; whatever handler is registered for this class and
		// ID is removed.
		eventHandlers.remove(eventClass+eventID);
		pRemoveEventHandler(eventClass, eventID);
	}
	
	public static void removeAllEventHandlers()
	{
		// Splitting the key at 4 assumes event classes are four characters long; a shorter class
		// would give a wrong split here.
		for(String key : eventHandlers.keySet())
		{
			if (key.length()>=4)
			{
				String eventClass = key.substring(0, 4);
				String eventID = key.substring(4);
				pRemoveEventHandler(eventClass, eventID);
			}
		}
		// Cleared after the loop, so the key set is not modified while it is being iterated.
		eventHandlers.clear();
	}
	
	
	// **********************
	// *    private stuff   *
	// **********************

	private AppleEvent()
	{
		// deactivated
	}

	// used for native side
	protected long pEvent;
	protected boolean useUTF16 = false;


	/**
	 * Returned to the native side when no Java handler is registered for an incoming event.
	 */
	private static final short errAEEventNotHandled = -1708;

	
	private static Hashtable<String, AppleEventHandler> eventHandlers = new Hashtable<String, AppleEventHandler>();
	
	/**
	 * Called from native code for incoming events; the key must be built the same way as in
	 * installEventHandler.
	 */
	protected static short handleEvent(AppleEvent event, String eventClass, String eventID)
	{
		AppleEventHandler handler = eventHandlers.get(eventClass+eventID);
		if (handler != null)
			return handler.handleEvent(event, eventClass, eventID);
		return errAEEventNotHandled;
	}


	// native methods
	private native void pAppleEvent(String eventClass, String eventID, String creatorCode, long psn);
	private native void pFinalize();
	private native void pPutParameterUTF8(String key, String data);
	private native void pPutParameterUTF16(String key, String data);
	private native String pGetParameterString(String key) throws Exception;
	private native void pSend(int timeoutSec) throws Exception;

	private static native void pInstallEventHandler(final String eventClass, final String eventID);
	private static native void pRemoveEventHandler(final String eventClass, final String eventID);

	
	
	// other native methods
	public static native void activateApplication();
	public static native long getProcessSerialNumber();
	
	//
	// Helpers for launched applications
	//
	
	/** Launches the application with the given identifier. Returns false for a null identifier. */
    public static boolean launchApplication(String appIdentifier)
    {
        // A null identifier is rejected here and never reaches the native method.
        if (appIdentifier == null) return false;
        return pLaunchApplication(appIdentifier);
    }
    
    /** Returns the application path of the application with the given identifier. */
    public static String getApplicationPath(String appIdentifier)
    {
    	if (appIdentifier == null) return null;
    	return pGetApplicationPath(appIdentifier);
    }
    
    /** Get the application version of given already running or launched application. */
    public static String getVersionStringOfLaunchedApp(String appIdentifier)
    {
    	if (appIdentifier == null) return null;
    	return pGetVersionOfLaunchedApp(appIdentifier);
    }
    public static VersionNumber getVersionOfLaunchedApp(String appIdentifier)
    {
    	String versionString = getVersionStringOfLaunchedApp(appIdentifier);
    	if (versionString == null) return null;
    	// Returns the parse result of the NoEx variant, so a malformed version string does not
    	// throw here.
    	return VersionNumber.fromStringNoEx(versionString);
    }
    
    /** -- native stuff --  */
    private native static boolean pLaunchApplication(String appIdentifier);
    private native static String pGetApplicationPath(String appIdentifier);
    private native static String pGetVersionOfLaunchedApp(String appIdentifier);
    
    
    
    
    public static native void showNotifications(Component component);
    
    public static native long getProcessSerialNumber2(String identifier, String version);
    
    public static native String getAppPath(String identifier, String version);
    public static native String getApp(String identifier, String version);
    
    public static native void test();
    
}
