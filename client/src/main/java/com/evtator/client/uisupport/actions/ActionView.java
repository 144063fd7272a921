package com.evtator.client.uisupport.actions;

/**
 * Interface between the view part of menu/button and its logic implemented by {@link UIAction}.
 */
public interface ActionView {

	/**
	 * Update from associated action
	 */
	void updateView();

}
