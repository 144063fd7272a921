package com.evtator.client.support.application;

import com.evtator.client.support.exception.DetailedException;

/**
 * This exception is thrown if a permission is insufficient for the current
 * user.
 */
public class PermissionException extends DetailedException {
	/**
	 * @param detailedMessage
	 *            The detailed message.
	 */
	public PermissionException(String detailedMessage) {
		// Carries only a detailed message; there is no cause argument.
		super(detailedMessage);
	}
}
