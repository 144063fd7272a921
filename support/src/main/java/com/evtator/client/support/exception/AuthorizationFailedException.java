package com.evtator.client.support.exception;

/**
 * A privileged operation failed because the user's authorization was refused or failed.
 */
public class AuthorizationFailedException extends Exception {

    public AuthorizationFailedException(Throwable cause) {
        // cause must not be null; its message becomes this exception's message.
        super(cause.getMessage(), cause);
    }
}
