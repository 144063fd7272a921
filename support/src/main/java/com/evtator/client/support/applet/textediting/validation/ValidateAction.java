/*
 * The calls validators use to mark results stale, validate a character range, and cancel
 * background work.
 */
package com.evtator.client.support.applet.textediting.validation;

public interface ValidateAction {
    void invalidate(ValidateActionOwner caller);
    void startValidation(ValidateActionOwner caller, int dirtyRangeStart, int dirtyRangeEnd);
    void cancelBackgroundTask();
}
