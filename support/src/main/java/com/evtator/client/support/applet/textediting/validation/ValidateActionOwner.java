package com.evtator.client.support.applet.textediting.validation;

/**
 * An object which triggers validations by calling the validate() method and is called back in the validateActionFinished()
 * method when ValidateAction has finished its background work.
 */
public interface ValidateActionOwner {
    void validate();
    void validateActionFinished();
}
