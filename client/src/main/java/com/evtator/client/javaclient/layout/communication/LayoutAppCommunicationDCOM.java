/*
 * Sends a layout message's input XML as a UTF-16 string to a Windows COM object looked up by the
 * process's ProgID, then parses the returned string into the message's output XML. COM is
 * initialized on the calling thread for each call and uninitialized in finally only when that
 * initialization succeeded. Any failure, including the empty-result LayoutException, is logged
 * when logErrors is set and then rethrown.
 */
package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.WinAppHandles;
import com.evtator.client.support.win.COMUtil;
import com.evtator.client.support.win.Dispatch;
import com.evtator.client.support.win.Variant;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;

final class LayoutAppCommunicationDCOM extends LayoutAppCommunication
{
	@Override
	protected void initLayoutCommunicationInternal() throws Exception {}


	@Override
	public boolean canHandleProcess(LayoutProcessId processId)
	{
		return processId.isDCOM();
	}


	@Override
	protected void executeLayoutMessageInternal(LayoutMessage message, LayoutProcessId processId, boolean logErrors,
			int timeoutSec) throws Exception
	{
		if (processId == null)
			throw new NullPointerException("cannot execute layout message: no processId given");

		// Set only after coInitialize returns, so a failed initialization is never paired with an
		// uninitialize.
		boolean coInitializeDone = false;
		try
		{
			// COM threading model flags for coInitialize
			COMUtil.coInitialize(message.getApplication().isServerMode() ? 2 : 0);
			coInitializeDone = true;
			Dispatch d;

			WinAppHandles appHandles = message.getApplication().getWinAppHandles();

			logger.info("send message: progId=" + processId.getProgId());

			// The handles decide whether a new COM instance is created or the already active
			// object for this ProgID is used.
			if (appHandles.canCreateInstance())
				d = COMUtil.createInstanceByProgID(processId.getProgId());
			else
				d = COMUtil.getActiveObjectByProgID(processId.getProgId());
			String s = message.getInputXml().toString("UTF-16");
			Variant result = d.invoke(appHandles.getMethod(), new Variant(s));
			String resultString = null;
			// The result string is copied out before the Variant is released; a null result leaves
			// resultString null and leads to the "no result" error.
			if (result != null)
			{
				resultString = result.getString();
				result.release();
				result = null;
			}
			d.release();
			d = null;
			// result handling
			if (resultString == null || resultString.length() == 0)
				throw new LayoutException("LayoutManager.no-result", "No result received from communication with {0}",
						message.getApplication().getName());
			AXml resultXml = parseIgnoreNamespaces(resultString);
			message.setOutputXml(resultXml);
		}
		catch (Throwable e)
		{
			if (logErrors)
				logger.log(Level.SEVERE, "communication error", e);
			// Throwables that are not Exceptions are wrapped so that they fit the method's throws
			// clause.
			if (e instanceof Exception)
				throw (Exception) e;
			else
				throw new Exception(e);
		}
		finally
		{
			if (coInitializeDone)
				COMUtil.coUninitializeNoEx();
		}
	}
}
