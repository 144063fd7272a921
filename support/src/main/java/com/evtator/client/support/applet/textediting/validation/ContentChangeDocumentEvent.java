/*
 * Marks change events that DelayedValidator treats as content edits.
 */
package com.evtator.client.support.applet.textediting.validation;

import javax.swing.event.DocumentEvent;

public interface ContentChangeDocumentEvent extends DocumentEvent {

}
