package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Changes the window state for one window state item.<br><br>
 * attributes:<br>
 * 		state-item: name of the state item (iconified, maximized),  ignore case (mandatory)<br>
 */
public class WindowStateUIAction extends UIAction {
        
	/**
	 * Each constant carries the java.awt.Frame extended-state bits it toggles; MAXIMIZED_BOTH
	 * covers both the horizontal and vertical maximize bits.
	 */
	private enum STATE { ICONIFIED(Frame.ICONIFIED), MAXIMIZED(Frame.MAXIMIZED_BOTH);

		private int stateMask = 0;
		STATE(int stateMask) {
			this.stateMask = stateMask;
		}
		/**
		 * Get the bit mask for this state, to check or set states.
		 * 
		 * @return the state mask
		 */
		public int getStateMask() {
			return stateMask;
		}
	}
	
	private final STATE state;
	
    /**
     * Create a new UIAction object with action key and properties from the
     * passed XML configuration.
     * @param appSession
     * @param window 
     * @param actionXml 
     */
    public WindowStateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // The attribute is upper-cased so "iconified" or "Maximized" match the enum names; an
        // unknown name makes valueOf throw IllegalArgumentException and the action is not built.
        this.state = STATE.valueOf(actionXml.getEx("@state-item").toUpperCase());
    }
    
    @Override
    public boolean calculateEnabledState() {
    	Window windowComponent = this.window.getWindowComponent();
    	// Only a Frame has an extended state, so dialogs and other windows leave the action
    	// disabled.
    	return windowComponent instanceof Frame;
    }

    @Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
    	Window windowComponent = this.window.getWindowComponent();
    	if (windowComponent instanceof Frame) {
       		Frame frame = (Frame)windowComponent;
    		int extendedState = frame.getExtendedState();
    		// All bits of the mask must be set to count as active, so a window maximized in one
    		// direction only is maximized fully instead of restored.
    		if ((extendedState & this.state.getStateMask()) == this.state.getStateMask()) {
    			// Clearing only this state's bits keeps any other state, e.g. toggling maximized
    			// leaves an iconified bit untouched.
    			extendedState &= (~this.state.getStateMask());
    		}
    		else {
    			extendedState |= this.state.getStateMask();
    		}
	    	frame.setExtendedState(extendedState);
    	}	
		
	}

}
