/*
 * Value object pairing one of five Type constants with a message and an optional detail text; the
 * two-argument constructor leaves detailOpt null.
 */
package com.evtator.client.support.applet.misc;

public class StatusMessage {
	public enum Type {
		PLAIN, ACTIVE, INFO, WARNING, ERROR
	}

	public final Type type;
	public final String message;
	public final String detailOpt;

	public StatusMessage(Type type, String message) {
		this(type, message, null);
	}

	public StatusMessage(Type type, String message, String detailOpt) {
		this.type = type;
		this.message = message;
		this.detailOpt = detailOpt;
	}

}
