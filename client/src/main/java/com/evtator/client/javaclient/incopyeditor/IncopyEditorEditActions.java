/*
 * Connects the window's cut, copy, paste, select-all and save commands to the incopy editor
 * component. Each command has a matching can* check. Clipboard commands are passed on to the
 * embedded EditorComponent. Cut and paste are refused while the window is read-only, and cut and
 * copy also need a content selection. Saving skips a locked asset; otherwise it converts the
 * model's export content to CXml and stores it under a temporary asset ref through an action run
 * by ActionManager, and reports the outcome to an optional callback.
 */
package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.contenteditor.EditorComponent;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.IncopyEditorModel;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.uisupport.application.AbstractWindowEditActions;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.util.logging.Logger;

/**
 * Standard edit actions like cut, copy and paste on the current text selection.
 */
public class IncopyEditorEditActions extends AbstractWindowEditActions {

	private static final Logger logger = Logger.getLogger(IncopyEditorEditActions.class.getName());

    /**
     * Source of the window, selection and editor used by every command; set once in the
     * constructor.
     */
    private final IncopyEditorComponent incopyEditorComponent;

    public IncopyEditorEditActions(IncopyEditorComponent c) {
        this.incopyEditorComponent = c;
    }

    /*
      EDIT ACTIONS
    */
    @Override
    public void doCut() {
        getEditorComponent().cut();
    }

    @Override
    public boolean canCut() {
        // Cut needs both a content selection and a writable window; copy below needs only the
        // selection.
        boolean readOnly = incopyEditorComponent.getWindow().isReadOnly();
        ContentSelectionImpl contentSelection = incopyEditorComponent.getContentSelection();
        return contentSelection.isContentSelected() && !readOnly;
    }

    @Override
    public void doCopy() throws Exception {
        getEditorComponent().copy();
    }

    @Override
    public boolean canCopy() {
        ContentSelectionImpl contentSelection = incopyEditorComponent.getContentSelection();
        return contentSelection.isContentSelected();
    }

    @Override
    public boolean canSelectAll() {
        return true;
    }

    @Override
    public boolean canPaste() {
        IncopyEditorWindow window = incopyEditorComponent.getWindow();
        if (window.isReadOnly()) {
            return false;
        }
        // Paste is enabled only while the system clipboard offers at least one data flavor.
        try {
            Component windowComponent = window.getWindowComponent();
            return windowComponent.getToolkit().getSystemClipboard().getAvailableDataFlavors().length > 0;
        }
        catch (Exception e) {
            // let paste fail
            return true;
        }
    }

    @Override
    public void doPaste() {
        getEditorComponent().paste();
    }
    
    @Override
    public void selectAll() {
    	getEditorComponent().selectAll();
    }

    @Override
    public boolean canSave() {
    	return true;
    }

    @Override
    public void doSave() {
    	// Plain save passes no callback, so nobody is told the outcome.
    	doSave(null);
    }
 
    /**
     * When callbackOpt is given, it gets null if the save is skipped because of a lock; otherwise
     * it gets the action's lastException once the action reaches a complete state.
     */
    public void doSave(final CallBack<Throwable> callbackOpt) {
    	final IncopyEditorModel model = incopyEditorComponent.getWindow().getModel();
    	LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();
    	// A locked asset is only logged: nothing is converted or stored.
    	if (lockManager.isLocked(model.getAssetRef())) {
    		logger.info("Can't save - asset currently locked: " + model.getAssetRef());
    		if (callbackOpt != null) {
    			callbackOpt.call(null);
    		}
    		return;
    	}

    	ElementTreeNode content = model.getContentForExport(false);
        AXml contentXml = CXmlContentConversion.createCXml(content);
        // The content is stored under a temporary ref derived from the model's asset ref, not
        // under the model's own ref.
        AssetRef textAssetRef = model.getAssetRef().createTempAssetRef();

        Action action = new StoreContentAction(incopyEditorComponent.getWindow(), textAssetRef, contentXml);
        if (callbackOpt != null) {
        	// The listener is attached only when a callback exists.
        	action.addStateListener(new ActionStateListener() {
				@Override
				public void stateChanged(Action action, Action.ActionState newState) {
					// Only complete states trigger the callback; intermediate state changes are
					// ignored.
					if (newState.isCompleteState()) {
						callbackOpt.call(action.lastException());
					}
				}
	        	// The callback runs on the EDT, and the notifying code does not block until it
	        	// finishes.
	        	@Override
	        	public boolean invokeOnEDT() {
		        	return true;
		    	}
	        	@Override
	    		public boolean invokeAndWait() {
	            	// no need to wait
	        		return false;
	    		}
			});
        }
        // The result is reported only through the listener above, never through a return value of
        // this method.
        ActionManager.execute(action);
	}

    private EditorComponent getEditorComponent() {
        return incopyEditorComponent.getEditorComponent();
    }
}
