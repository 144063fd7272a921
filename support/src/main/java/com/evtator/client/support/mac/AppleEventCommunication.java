/*
 * Wraps the native AppleEvent class in a builder-style AEvent that collects the target, event
 * class, ID, string parameters, encoding, timeout and the keys of expected reply parameters.
 * sendEventSync turns an AEvent into an AppleEvent, sends it and writes each expected reply value
 * back into the same AEvent. sendEventAsync runs that synchronous path inside a background action.
 * Instead of throwing a failure, it records it on the AEvent and then hands the AEvent to a
 * callback on the Swing event thread, where isSuccess and getResultParameter are read.
 */
package com.evtator.client.support.mac;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.exception.UserCancelledException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Communication with Mac apps via Apple Events.
 */
public final class AppleEventCommunication
{
	private static final Logger logger = Logger.getLogger(AppleEventCommunication.class.getName());
	
	public enum EventTarget
	{
		/**
		 * The four-character string is passed to AppleEvent as the creatorCode argument of the
		 * outgoing event.
		 */
		Purple("PRPL"); // special id for purple client
		
		private final String creator;
		
		EventTarget(String creator)
		{
			this.creator = creator;
		}
		
		public String asString()
		{
			return creator;
		}
	}
	
	public enum EventClass
	{
		Client("CLNT"),
		Misc("misc");
		
		private final String eventClass;
		
		EventClass(String eventClass)
		{
			this.eventClass = eventClass;
		}
		
		public String asString()
		{
			return eventClass;
		}
	}
	
	/**
	 * Mutable description of one event and, after sending, of its outcome: the exception field and
	 * the values in resultParameters are written by the send path and read by the caller
	 * afterwards.
	 */
	public static class AEvent
	{
		private final EventTarget target;
		private final EventClass eventClass;
		private final String eventId;
		private final Map<String, String> parameters = new HashMap<String, String>();
		/**
		 * UTF-16 is the default here; setUTF16(false) switches outgoing string parameters to
		 * UTF-8.
		 */
		private boolean isUTF16 = true;
		/**
		 * Left at 0 unless setTimeoutSec is called; the value goes unchanged to AppleEvent.send.
		 */
		private int timeoutSec;
		/**
		 * Volatile because ExecEventAction writes it on a background thread and the callback reads
		 * it on the Swing event thread.
		 */
		private volatile Throwable exception;
		/**
		 * Keys map to null until sendEventSync stores the reply value read for each key, so
		 * getResultParameter returns null before the send and for keys never registered.
		 */
		private final Map<String, String> resultParameters = new HashMap<String, String>();
		
		public AEvent(EventTarget target, EventClass eventClass, String eventId)
		{
			this.target = target;
			this.eventClass = eventClass;
			this.eventId = eventId;
		}
		
		@Override
		public String toString()
		{
			StringBuilder buf = new StringBuilder("[").append(target.asString()).append(", ").append(eventClass.asString()).append(", ").append(eventId);
			for (Map.Entry<String, String> entry : parameters.entrySet())
			{
				buf.append(", ").append(entry.getKey()).append('=');
				String value = entry.getValue();
				// Long values are cut for the log line: a 150-character value prints as its first
				// 100 characters followed by "...", and a null value prints as "null".
				if (value != null && value.length() > 100) buf.append(value.substring(0, 100)).append("...");
				else buf.append(value);
			}
			buf.append(']');
			return buf.toString();
		}
		
		public AEvent addParameters(Map<String, String> parameters)
		{
			// Entries whose key is already present overwrite the earlier value, as with
			// addParameter.
			this.parameters.putAll(parameters);
			return this;
		}
		
		public AEvent addParameter(String key, String value)
		{
			this.parameters.put(key, value);
			return this;
		}
		
		public AEvent expectResultParameters(String... keys)
		{
			// Registers keys only; a value already stored for such a key is reset to null.
			for (String key : keys) resultParameters.put(key, null);
			return this;
		}
		
		public String getResultParameter(String key)
		{
			return resultParameters.get(key);
		}
		
		public AEvent setUTF16(boolean isUTF16)
		{
			this.isUTF16 = isUTF16;
			return this;
		}
		
		public AEvent setTimeoutSec(int timeoutSec)
		{
			this.timeoutSec = timeoutSec;
			return this;
		}
		
		EventClass getEventClass()
		{
			return eventClass;
		}
		
		String getEventId()
		{
			return eventId;
		}
		
		EventTarget getTarget()
		{
			return target;
		}
		
		boolean isUTF16()
		{
			return isUTF16;
		}
		
		int getTimeoutSec()
		{
			return timeoutSec;
		}
		
		public boolean isSuccess()
		{
			return exception == null;
		}
		
		public Throwable getException()
		{
			return exception;
		}
		
		void setException(Throwable e)
		{
			this.exception = e;
		}
		
		Map<String, String> getParameters()
		{
			return parameters;
		}
		
		Map<String, String> getResultParameters()
		{
			return resultParameters;
		}
	}
	
	/**
	 * Send Apple Event in the calling thread and fill in the expected result parameters.
	 *
	 * @param event Apple Event
	 */
	public static void sendEventSync(AEvent event) throws Exception
	{
		logger.info("Sending Apple Event: " + event);
		AppleEvent ae = new AppleEvent(event.getEventClass().asString(), event.getEventId(), event.getTarget().asString(), event.isUTF16());
		for (Map.Entry<String, String> entry : event.getParameters().entrySet())
		{
			ae.putParameter(entry.getKey(), entry.getValue());
		}
		// All parameters are put before the send, and reply values are read only afterwards from
		// the same native event.
		ae.send(event.getTimeoutSec());
		Map<String, String> resultParameters = event.getResultParameters();
		if (!resultParameters.isEmpty())
		{
			// The keys are copied to an array so the loop does not iterate the live key set while
			// put writes into the same map. If getParameterString throws, the exception propagates
			// and keys not yet reached stay null.
			for (String key : resultParameters.keySet().toArray(new String[resultParameters.size()]))
			{
				String result = ae.getParameterString(key);
				resultParameters.put(key, result);
			}
		}
	}
	
	/**
	 * Send Apple Event in a background action and call given Callback after finished. Callback will be executed in AWT thread.
	 *
	 * @param event Apple Event
	 * @param callback Callback
	 */
	static void sendEventAsync(AEvent event, CallBack<AEvent> callback) throws Exception
	{
		final ExecEventAction action = new ExecEventAction(event, callback);
		// Any exception from the send is caught inside the action and stored on the event, so
		// failures reach the caller through the callback rather than from this method.
		ActionManager.execute(action);
	}
	
	private static final class ExecEventAction extends Action
	{
		private final AEvent event;
		private final CallBack<AEvent> callback;
		
		ExecEventAction(AEvent event, CallBack<AEvent> callback)
		{
			this.event = event;
			this.callback = callback;
			setBackgroundAction(true);
		}
		
		@Override
		public String getDescription() 
		{
			return "Exec Apple Event";
		}
		
		@Override
		protected void execute() throws UserCancelledException
		{
			try
			{
				sendEventSync(event);
			}
			catch (Throwable e)
			{
				Throwable e1 = e;
				// A failure after cancellation or interruption is reported as
				// UserCancelledException, so the caller sees a cancel rather than the underlying
				// native error.
				if (isCanceled() || Thread.currentThread().isInterrupted()) e1 = new UserCancelledException();
				event.setException(e1);
			}
			if (callback != null)
			{
				// The callback runs after success and failure alike, posted to the Swing event
				// thread; it has to check isSuccess before relying on result parameters.
				SwingUtilities.invokeLater(new Runnable() { public void run() { callback.call(event); } });
			}
		}
	}
}
