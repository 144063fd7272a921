/*
 * Shows the text of the latest StatusMessage published by one publisher, registering itself with
 * the default NotificationCenter when constructed. Each notification replaces the stored message
 * and refreshes the label; only the message text is displayed, not its type or detail.
 */
package com.evtator.client.support.applet.misc;

import javax.swing.JLabel;

public class StatusMessageLabel extends JLabel implements Subscriber<StatusMessage> {

	protected final Publisher<StatusMessage> publisher;
	protected final String dfltText;

	private StatusMessage currentStatusMessage;

	public StatusMessageLabel(Publisher<StatusMessage> publisher, String dfltText) {
		this.publisher = publisher;
		this.dfltText = dfltText;
		setup();
		// Registration happens after setup, so the label starts with no text until the first
		// notification arrives.
		NotificationCenter.defaultInstance().addSubscriber(publisher, StatusMessage.class, this);
	}

	@Override
	public void handleNotification(Publisher<StatusMessage> publisher, StatusMessage notification) {
		this.currentStatusMessage = notification;

		setup();
	}

	private void setup() {
		// With no message yet received, the label's current text is left untouched.
		if (currentStatusMessage != null)
		{
			this.setText(currentStatusMessage.message);
		}
	}

}
