/*
 * Signals an expired password, taking its message from the session's localized "password-expired"
 * string.
 */
package com.evtator.client.support.rmi;

import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.application.AbstractApplication;

/**
 * The user's password has expired.
 */
public class PasswordExpiredException extends UserErrorException {

	public PasswordExpiredException() {
		super(AbstractApplication.getInstance().getSession().getLocalizedString("password-expired"), null);
	}
	
}
