package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Abstract base class for edit UI actions.
 *
 */
public abstract class AbstractEditUIAction extends UIAction {

	/**
	 * Creates an Edit UI action with the given actionXml.
	 *
	 * @param appSession App session used to localize the text displayed in the label and tool tip,
	 *                - may be null.
	 * @param window the window if this action's associated view, is contained in a window.
	 *                - may be null
	 * @param actionXml The xml used to specify the contents and behavior of this action.
	 */
	public AbstractEditUIAction(final ApplicationSession appSession, final AppWindow window, final AXml actionXml) {
		super(appSession, window, actionXml);
	    // Enabled state depends on the window's WindowEditActions service, so it is recalculated
	    // whenever that service is replaced.
	    addServiceListener(WindowEditActions.class, new AppServiceListener<WindowEditActions>() {
			@Override
			public void activeServiceChanged(WindowEditActions previousService, WindowEditActions newService) {
                updateEnabledState();
			}
	    });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean calculateEnabledState() {
		WindowEditActions wea = window.getService(WindowEditActions.class);
		// Both overrides are final: subclasses supply only canDo and doIt, and neither is called
		// while the window has no WindowEditActions service.
		return super.calculateEnabledState() && wea != null && canDo(wea);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void uiActionPerformed(ActionEvent event) throws Exception {
	    WindowEditActions wea = window.getService(WindowEditActions.class);
	    // The service can vanish between the enabled check and the click; in that case the action
	    // silently does nothing.
	    if (wea == null) {
	        return;
	    }
	    doIt(wea);
	}

	/**
	 * Returns true if this action can preform it tasks.
	 *
	 * @param wea The windows edit actions ({@link WindowEditActions}) to do it for.
	 * @return Returns true if this action can preform it tasks, otherwise false.
	 */
	protected abstract boolean canDo(WindowEditActions wea);

    /**
     * Do it.
     *
     * @param wea The windows edit actions ({@link WindowEditActions}) to do it for.
     * @throws Exception Any unexpected exception.
     */
	protected abstract void doIt(WindowEditActions wea) throws Exception;

}
