/*
 * Gathers native entry points into the Mac integration library, plus small Java wrappers around
 * some of them; the static initializer loads the library before any native method here can run. A
 * single ApplicationObserver backs the activation listener list: it is registered with the native
 * side when the first listener is added and unregistered when the list becomes empty. The observer
 * turns native messages into listener calls or an open-URI request, handing each dispatch to the
 * Swing event thread. Other wrappers add a default argument, a platform check or image decoding in
 * front of the native call.
 */
package com.evtator.client.support.mac;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.NativeMsgHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * native class for interaction with Mac OS X
 */
public class CocoaUtil
{
	private static final Logger logger = MiscUtil.getLogger();

    /** Name of the distributed notfication for sending open uri command. */
    public static final String OPEN_URI_DISTRIBUTED_NOTIFICATION_NAME = "com.evtator.client.open-uri";

	static
	{
		// Runs on first use of the class, so every native method below is linked before it is
		// called.
		MacNative.loadNativeLib();
	}
	
	public static native void init();
		
	public static native void activateEvtatorDragToken();
	public static native void deactivateEvtatorDragToken();
	
	public static interface PromisedFilesDropHandler
	{
		public void droppedAt(String path);
	}
	
	public static native void setPromisedFilesDropHandler(PromisedFilesDropHandler h);
	
	public static native boolean copyPath(String sourcepath, String destinationpath);
	
	public static native boolean openURLs(String[] urls, String appName);

	public static native boolean openPath(String fspath, String appName);
	
	public static native void listLaunchedApplications();
	
	public static native long getProcessSerialNumber(String appIdentifier, String appVersion);
	
	public static interface ApplicationActivationListener
	{
		public void applicationActivated();
		public void applicationDeactivated();
	}
	
	private static List<ApplicationActivationListener> applicationActivationListeners = new ArrayList<ApplicationActivationListener>();
	
	/**
	 * Non-null exactly while the native side holds an observer; created lazily by
	 * addApplicationActivationListener and cleared by removeApplicationActivationListener.
	 */
	private static NativeMsgHandler applicationObserver;
	private static class ApplicationObserver implements NativeMsgHandler
	{
		public void handleMsg(String name, Object arg)
		{
			// Message names other than the three handled here are ignored.
			if ("activated".equals(name))
			{
				SwingUtilities.invokeLater(
						new Runnable()
						{
							public void run()
							{
								for ( ApplicationActivationListener listener : applicationActivationListeners )
									listener.applicationActivated();
							}
						}
					);
			}
			else if ("deactivated".equals(name))
			{
				SwingUtilities.invokeLater(
						new Runnable()
						{
							public void run()
							{
								for ( ApplicationActivationListener listener : applicationActivationListeners )
									listener.applicationDeactivated();
							}
						}
					);
			}
            else if ("distributed-notification".equals(name))
            {
                // String.valueOf turns a null argument into "null", so the prefix check below
                // fails instead of throwing.
                String notificationDescr = String.valueOf(arg);
                String openuri = OPEN_URI_DISTRIBUTED_NOTIFICATION_NAME + ":";
                if ( notificationDescr.startsWith(openuri) )
                {
                    String uriStr = notificationDescr.substring(openuri.length());
                    try
                    {
                        final URI uri = new URI(uriStr);
                        SwingUtilities.invokeLater(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            // The class is resolved by reflection at run time, so
                                            // this code compiles without it. If the class is
                                            // absent or the call fails, the error is only logged.
                                            // The false argument is passed unchanged to openURI's
                                            // boolean parameter.
                                            Class<?> c = Class.forName("com.evtator.macsupport.MacOSXSupport");
                                            Method m = c.getMethod("openURI", URI.class, boolean.class);
                                            m.invoke(null, new Object[] {uri, Boolean.valueOf(false)});
                                        }
                                        catch (Exception e)
                                        {
                                            logger.log(Level.SEVERE, "Failed to invoke MacOSXSupport.openURI method", e);
                                        }
                                    }
                                }
                            );
                    }
                    catch ( URISyntaxException e )
                    {
                        // An unparsable URI is logged and dropped without posting anything to the
                        // event thread.
                        logger.log(Level.WARNING, "open-uri request failed for '" + uriStr + "'", e);
                    }
                }
            }
		}
	}
	
	public static void addApplicationActivationListener(ApplicationActivationListener listener)
	{
		applicationActivationListeners.add(listener);
		// Only the first add creates and registers the observer; later adds just extend the list.
		// Adding the same listener twice makes it fire twice per event.
		if ( applicationObserver == null )
		{
			applicationObserver = new ApplicationObserver();
			setApplicationObserver(applicationObserver);
		}
	}
	
	public static void removeApplicationActivationListener(ApplicationActivationListener listener)
	{
		applicationActivationListeners.remove(listener);
		// Once the last listener is gone, the native observer is unregistered, and the next add
		// registers a fresh one. Removing a listener that was never added still runs this check.
		if ( applicationActivationListeners.isEmpty() )
		{
			setApplicationObserver(null);
			applicationObserver = null;
		}
	}
	
	private static native void setApplicationObserver(NativeMsgHandler handler);
	
	
	
	
	
	public static void createWebBroserComponentView(Object caller)
	{
		// 0L is passed as the parentWindow argument.
		createWebBroserComponentView(caller, 0L);
	}
	
	public static native void createWebBroserComponentView(Object caller, long parentWindow);
	
	public static native Object callWebBrowserJavaScript(long caller, String script);
	
	public static native void setWebBrowserComponentVisible(long caller, boolean visible);
	
	public static native void disposeWebBroserComponentView(long caller);
	
	public static native long createPDFView(Object caller);
	
	public static native void disposePDFView(long caller);
	
	public static void sendMessage(long caller, int msgID, Object arg)
	{
		sendMessageImpl(caller, msgID, arg);
	}
	private static native void sendMessageImpl(long caller, int msgID, Object arg);

	/**
	 * Broadcasts a message; does nothing when not running on Macintosh.
	 *
	 * @param name Name of message
	 * @param arg Argument of message
	 */
	public static void broadcastMessage(String name, String arg)
	{
		// On other platforms the native method is never reached, so callers need no platform check
		// of their own.
		if (!AppEnvironment.isMacintosh()) return;
		broadcastMessageImpl(name, arg);
	}
	private static native void broadcastMessageImpl(String name, String arg);


	public static BufferedImage getQuickLookImage(
		String filePath, int width, int height, boolean iconModeOnly)
	{
		// The native side returns encoded image bytes or null, and null is passed through as a
		// null image.
		byte[] data = getQuickLookImageImpl(filePath, width, height, iconModeOnly);
		if (data == null) return null;
		try
		{
			// ImageIO.read also returns null when no installed reader recognises the bytes.
			return ImageIO.read(new ByteArrayInputStream(data));
		}
		catch (IOException e)
		{
			// A decode failure is logged and reported as null, the same as no data.
			logger.log(Level.SEVERE, "Error getting QuickLook image", e);
		}
		return null;
	}
	private static native byte[] getQuickLookImageImpl(
		String filePath, int width, int height, boolean iconModeOnly);
}
