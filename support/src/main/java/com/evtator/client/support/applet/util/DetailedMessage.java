/*
 * Immutable pair of a message text and a detail text, exposed as public final fields.
 */
package com.evtator.client.support.applet.util;

/**
 * A message with a detail.
 */
public class DetailedMessage {
	public final String message;
	public final String detailOpt;
	
	public DetailedMessage(final String message, final String detailOpt) {
		this.message = message;
		this.detailOpt = detailOpt;
	}
}
