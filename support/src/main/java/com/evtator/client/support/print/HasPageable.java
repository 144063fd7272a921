package com.evtator.client.support.print;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AppService;

import java.awt.print.Pageable;

/**
 * Support for externally printing via a {@link Pageable}.
 */
public interface HasPageable extends AppService {

	/**
	 * Creates and returns a {@link Pageable} for the given action.
	 * @param action The action
	 * @return The Pageable
	 */
	public Pageable getPageable(Action action);

}
