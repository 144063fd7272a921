package com.evtator.client.support.action;

import java.awt.Window;

/**
 * Owner of an action: supplies the parent window for dialogs and gets told the final state.
 */
public interface ActionOwner {

	/**
	 * Get a window for this owner. If possible (e.g. in AWT application) we 
	 * give owned dialogs this window  (resulting in the dialog being
	 * shown in the center of the window, etc.)
	 */
	public Window getWindowComponent();

	/**
	 * Action is finished, this callback tells the owner.
	 */
	public void actionFinished(Action.ActionState finalState, Action action);

}
