/*
 * Holds one error or warning with an optional source position; the HTML body form is built from
 * the plain text once, at construction.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.MiscUtil;

/**
 * An error message with a plain text version and a Html version.
 *
 */
public class ErrorMessage {
	public static enum Type { ERROR, WARNING }
	
	public final Type type;
	public final ElementTreeNode.PositionDescr position;
	public final String plainMessage;
	public final String htmlBodyMessage;
	
	public ErrorMessage(Type type, ElementTreeNode.PositionDescr position, String plainMessage) {
		this.type = type;
		this.position = position;
		this.plainMessage = plainMessage;
		this.htmlBodyMessage = MiscUtil.createHTML(plainMessage);
	}

	@Override
	public String toString() {
		String at = position != null && position.line > 0 ? " at " + position : "";
		return plainMessage + at;
	}
}
