/*
 * Immutable holder of the seven string settings for an Apple Event exchange: the event class and
 * ID to send, the event class and ID expected back, a creator code, the parameter keyword, and the
 * target application's bundle identifier. Values are stored exactly as passed, with no checks, and
 * read back through plain getters.
 */
package com.evtator.client.javaclient.layout;

/**
 * MacAppHandles encapsulates attributes for an Apple Event Handler.
 */
public final class MacAppHandles {

	private final String eventClassSend;
	private final String eventIDSend;
	private final String eventClassReceive;
	private final String eventIDReceive;
	private final String creator;
	private final String eventParamKeyword;
	private final String appBundleIdentifier;

	public MacAppHandles(String eventClassSend, String eventIDSend, String eventClassReceive, String eventIDReceive, String macCreator,
			String eventParamKeyword, String appBundleIdentifier) {
		this.eventClassSend = eventClassSend;
		this.eventIDSend = eventIDSend;
		this.eventClassReceive = eventClassReceive;
		this.eventIDReceive = eventIDReceive;
		// The constructor parameter macCreator is stored in the field creator and returned by
		// getCreator.
		this.creator = macCreator;
		this.eventParamKeyword = eventParamKeyword;
		this.appBundleIdentifier = appBundleIdentifier;
	}

	public String getEventClassSend() {
		return eventClassSend;
	}

	public String getEventIDSend() {
		return eventIDSend;
	}

	public String getEventClassReceive() {
		return eventClassReceive;
	}

	public String getEventIDReceive() {
		return eventIDReceive;
	}

	public String getEventParamKeyword() {
		return eventParamKeyword;
	}

	public String getCreator() {
		return creator;
	}

	public String getAppBundleIdentifier() {
		return appBundleIdentifier;
	}

	@Override
	public String toString() {
		// The text lists six of the fields; appBundleIdentifier is not part of it.
		return "eventClassSend=" + eventClassSend + ", eventIDSend=" + eventIDSend + ", eventClassReceive=" + eventClassReceive + ", eventIDReceive=" + eventIDReceive + ", creator=" + creator
				+ ", eventParamKeyword=" + eventParamKeyword;
	}


}
