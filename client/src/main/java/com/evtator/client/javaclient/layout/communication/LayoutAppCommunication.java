package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Logger;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class LayoutAppCommunication
{
	protected static final Logger logger = Logger.getLogger(LayoutAppCommunication.class.getName());

	private volatile boolean initialized;

	/**
	 * Internal method for subclasses to perform their initializations
	 */
	protected abstract void initLayoutCommunicationInternal() throws Exception;


	/**
	 * Method to send a running signal to the client to display modality.
	 */
	public void update() throws Exception {}


	/**
	 * Method to be called as last method to allow stopping threads, devices, etc.
	 */
	public void stop() {}


	/**
	 * Method to set the event handler event, if needed
	 * @param eventHandler the event handler instance.
	 */
	public void setEventHandler(LayoutAppEventHandler eventHandler)
	{
	}


	/**
	 * Internal method for subclasses to perform the actual working
	 */
	protected abstract void executeLayoutMessageInternal(LayoutMessage message, LayoutProcessId processId,
			boolean logErrors, int timeoutSec) throws Exception;


	static public LayoutAppCommunication create(LayoutProcessId processId, LayoutApplication layoutApplication,
			boolean allowWebSocket)
	{
		// A SOAP URL takes priority over every platform check; platforms other than Mac and
		// Windows without SOAP get null.
		if (processId.getSoapURL() != null)
			return new LayoutAppCommunicationSOAP();
		else if (AppEnvironment.isMacintosh())
		{
			if (!allowWebSocket || layoutApplication.useAppleEventCommunication())
			{
				// create the default Apple Event communication instance
				return new LayoutAppCommunicationAppleEvent();
			}

			// single processId is required, if the autostart manager is used
			if (layoutApplication.isServerMode())
			{
				// In server mode the process id is passed along, because the autostart manager
				// needs one fixed process.
				return new LayoutAppCommunicationWebSocket(processId, layoutApplication.getApplicationType(),
						layoutApplication.getWebSocketStartTimeoutMs());
			}
			return new LayoutAppCommunicationWebSocket(layoutApplication.getApplicationType(),
					layoutApplication.getWebSocketStartTimeoutMs());
		}
		else if (AppEnvironment.isWindows())
			return new LayoutAppCommunicationDCOM();

		return null;
	}


	/**
	 * Method to perform initializations once.
	 */
	public final void init() throws Exception
	{
		// Double-checked locking; it is correct only because initialized is volatile and set after
		// the subclass initialization finishes. If initialization throws, the flag stays false and
		// the next call tries again.
		if (!initialized)
		{
			synchronized (this)
			{
				if (!initialized)
				{
					initLayoutCommunicationInternal();
					initialized = true;
				}
			}
		}
	}


	/**
	 * Method to check, whether the specific process can be handled by this instance
	 * @param processId the process to handle, must not be null
	 * @return <code>true</code> if it is possible to communicate with this process, otherwise <code>false</code>
	 */
	public abstract boolean canHandleProcess(LayoutProcessId processId);


	/**
	 * Execute the layout message. Must initialize before by calling {@link #init()}
	 */
	public final void executeLayoutMessage(LayoutMessage message, LayoutProcessId processId, boolean logErrors,
			int timeoutSec) throws Exception
	{
		// Rejected here so subclasses can rely on their initialization having been done.
		if (!initialized)
			throw new IllegalStateException("LayoutAppCommunication: layout communication not yet initialized");

		executeLayoutMessageInternal(message, processId, logErrors, timeoutSec);
	}


	/**
	 * Parse without namespace information.
	 */
	protected static AXml parseIgnoreNamespaces(String xmlString) throws SAXException, IOException
	{
		StringReader in = new StringReader(xmlString);
		XMLReader xr = CXmlUtil.getXMLReader();
		// With namespace handling off, prefixed names stay as written, so results can be read
		// without namespace setup.
		xr.setFeature("http://xml.org/sax/features/namespaces", false);
		return CXmlUtil.parse(xr, new InputSource(in));
	}
}
