/*
 * Turns a failed server command or a throwable into a DetailedException for the user. It fills the
 * message, informative text, error code and data from the command's XML error attributes and log,
 * or from an RMIServerException's key and data. The static getFromRMICommand is the main entry,
 * and the deprecated constructor fills the fields through initFromRMICommand. Failures while
 * reading the command are caught and turned into fallback text; they are not passed on.
 */
package com.evtator.client.support.rmi;

import com.evtator.client.support.exception.DetailedException;
import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exception to inform the user about a problem occured during callback from the rmi server.
 * Provide a method that converts a EvtaTor server exception to a client exception ready
 * to deliver to the user.
 */
public class RMIClientCommandException extends DetailedException {

	private static final Logger logger = Logger.getLogger(RMIClientCommandException.class.getName());

	@Deprecated
	public RMIClientCommandException(RMICommand serverCommand) {
		super(getMessageFromRMICommand(serverCommand));
		initFromRMICommand(serverCommand);
	}
	
	/**
	 * A null or empty message, or any failure to read it, gives the class name as the message.
	 */
	private static String getMessageFromRMICommand(RMICommand serverCommand) {
		try {
			String message = serverCommand.getExceptionMessage();
			if (message != null && message.length() > 0) return message;
		} catch (Exception ex) {
			// ignore
		}
		return RMIClientCommandException.class.getName();
	}

	private void initFromRMICommand(RMICommand serverCommand) {
		// try to evaluate detail information from xml
		try {
			// Unlike getFromRMICommand, this path uses error@message as the informative text. For
			// data it prefers the server exception's stack trace and falls back to the
			// pretty-printed error element.
			AXml cmdXml = (AXml)serverCommand.getObject("");
			setInformativeText(cmdXml.get("error@message"));
			setErrorCode(cmdXml.get("error@key"));
			try {
				setData(stackTrace2String(serverCommand.getException()));
			} catch (Exception ex) {
				AXml errorXml = cmdXml.find("error");
				if (errorXml != null) {
					setData(errorXml.toStringPretty());
				}
			}
			logger.log(Level.INFO, "Server Command Exception", new Object[]{cmdXml});
		} catch (Exception ex) {
			// Any failure, including a command object that is not AXml, leaves only this
			// explanatory text.
			setInformativeText("Can't get exception message from rmi command: " + ex.getMessage());
		}
	}

	public static RMIClientCommandException getFromRMICommand(RMICommand serverCommand) {
		RMIClientCommandException ex;
		// try to evaluate detail information from xml
		try {
			AXml cmdXml = (AXml)serverCommand.getObject("");
			String message = cmdXml.get("error@message");
			// The message may be null when the XML has no error@message attribute.
			ex = new RMIClientCommandException(message);
			ex.setInformativeText(cmdXml.get("error@info"));
			ex.setErrorCode(cmdXml.get("error@key"));
			String data = cmdXml.get("log");
			if (data!=null) {
				// The command log is set as data between start and end markers.
				ex.setData("\n--- command log ---\n" + data + "\n--- command log end ---\n");
			}
		} catch (Exception ex2) {
			// If reading the command fails, the failure itself becomes the cause, and it goes
			// through the Throwable constructor below.
			ex = new RMIClientCommandException(ex2);
		}
		logger.log(Level.INFO, "Server Command Exception", new Object[]{ex});
		return ex;
	}

	public RMIClientCommandException(String message) {
		super(message);
	}

	public RMIClientCommandException(String message, String informativeText) {
		super(message, informativeText);
	}

	public RMIClientCommandException(String message, String informativeText, Exception ex) {
		super(message, informativeText, ex);
	}
	
	public RMIClientCommandException(String message, String informativeText, String errorCode, String data) {
		super(message, informativeText, errorCode, data);
	}

	public RMIClientCommandException(String message, Throwable ex) {
		super(message, ex);
	}

	public RMIClientCommandException(Throwable ex) {
		super(ex);
		if (ex instanceof RMIServerException) {
			RMIServerException ex2 = (RMIServerException)ex;
			// A server exception's key becomes the error code. Its data is appended after the data
			// already present, between server-log markers.
			setErrorCode(ex2.getKey());
			if (ex2.getData()!=null) {
				setData(getData() + "\n--- server log ---\n" + ex2.getData() + "\n--- server log end---\n");
			}
		}
	}
}
