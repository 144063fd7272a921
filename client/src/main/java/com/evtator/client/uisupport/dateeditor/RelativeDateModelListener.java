/*
 * Callback for objects that follow changes to a RelativeDateModel's differences.
 */
package com.evtator.client.uisupport.dateeditor;

public interface RelativeDateModelListener {
	void relativeDateChanged(RelativeDateModel relativeDateModel);
}
