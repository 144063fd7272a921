/*
 * Sends a layout message's input XML to a Macintosh application as an Apple event and stores the
 * parsed reply as the message's output XML. The event targets the process serial number when one
 * is known, otherwise the application's creator. The XML is encoded with the process's forced
 * encoding if set, otherwise UTF-16 or UTF-8 as the application chooses for this process. A
 * missing or empty reply raises a LayoutException, and initialization has nothing to do.
 */
package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.MacAppHandles;
import com.evtator.client.support.mac.AppleEvent;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;

final class LayoutAppCommunicationAppleEvent extends LayoutAppCommunication
{
	protected LayoutAppCommunicationAppleEvent() {}


	@Override
	protected void initLayoutCommunicationInternal() throws Exception {}


	@Override
	public boolean canHandleProcess(LayoutProcessId processId)
	{
		return processId.isAppleEvent();
	}


	@Override
	protected void executeLayoutMessageInternal(LayoutMessage message, LayoutProcessId processId, boolean logErrors,
			int timeoutSec) throws Exception
	{
		if (processId == null)
			throw new NullPointerException("cannot execute layout message: no processId given");

		String forcedEncoding = processId.getForcedMessageEncoding();
		boolean isUTF16 = message.getApplication().isUTF16Communication(processId);

		// Only a forced "UTF-16" changes the event's text mode; any other forced value keeps the
		// application's choice but still becomes the XML encoding below.
		if ("UTF-16".equalsIgnoreCase(forcedEncoding))
			isUTF16 = true;

		MacAppHandles appHandles = message.getApplication().getMacAppHandles();
		long psn = processId.getPsn();

		AppleEvent ae;
		// A nonzero PSN addresses one specific running process; zero means none is known, so the
		// event is addressed by the application's creator instead.
		if (psn != 0)
			ae = new AppleEvent(appHandles.getEventClassSend(), appHandles.getEventIDSend(), psn, isUTF16);
		else
			ae = new AppleEvent(appHandles.getEventClassSend(), appHandles.getEventIDSend(), appHandles.getCreator(),
					isUTF16);

		String encoding = forcedEncoding;
		if (encoding == null)
			encoding = isUTF16 ? "UTF-16" : "UTF-8";

		String msg = message.getInputXml().toString(encoding);
		ae.putParameter(appHandles.getEventParamKeyword(), msg);
		if (logger.isLoggable(Level.INFO))
		{
			if (psn == 0)
			{
				logger.info("send Apple event: eventClass=" + appHandles.getEventClassSend() + ", eventID="
						+ appHandles.getEventIDSend() + ", creator=" + appHandles.getCreator() + ", paramKeyword="
						+ appHandles.getEventParamKeyword() + ", xml-encoding=" + encoding);
			}
			else
			{
				logger.info("send Apple event: eventClass=" + appHandles.getEventClassSend() + ", eventID="
						+ appHandles.getEventIDSend() + ", PSN=" + psn + ", paramKeyword="
						+ appHandles.getEventParamKeyword() + ", xml-encoding=" + encoding);
			}
		}
		// A negative timeoutSec selects the application's default message timeout; zero and
		// positive values are passed to send() unchanged.
		int timeout = (timeoutSec >= 0) ? timeoutSec : message.getApplication().getMessageTimeoutSec();
		ae.send(timeout);
		// direct object parameter of the reply
		String resultString = ae.getParameterString("----");
		// result handling
		if (resultString == null || resultString.length() == 0)
			throw new LayoutException("LayoutManager.no-result", "No result received from communication with {0}",
					message.getApplication().getName());
		// The reply is parsed with SAX namespace processing switched off and then attached to the
		// message for the caller.
		AXml result = parseIgnoreNamespaces(resultString);
		message.setOutputXml(result);
	}
}
