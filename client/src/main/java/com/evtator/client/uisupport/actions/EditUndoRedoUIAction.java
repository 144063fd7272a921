/*
 * One class serves as both Undo and Redo, chosen by the type attribute, and drives an
 * UndoRedoHandler found for the window. The constructor tries the window's actual implementation,
 * then the window itself, then a window that is a HasUndoRedoHandler. If none of these gives a
 * handler, initPhase2 falls back to a HasUndoRedoHandler service. Once a handler is found, the
 * action listens to it, so its enabled state follows isUndoPossible or isRedoPossible, and dispose
 * unregisters it.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.HasUndoRedoHandler;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * The default Undo and Redo action
 *
 */
public class EditUndoRedoUIAction extends UIAction implements UndoRedoBufferListener {

    private boolean isRedoAction;
    
    private UndoRedoHandler handler;

    public EditUndoRedoUIAction(ApplicationSession appSession,
            AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Only "redo", in any letter case, selects redo. A missing attribute or any other value
        // makes this an undo action, since equalsIgnoreCase returns false for null.
        isRedoAction = "redo".equalsIgnoreCase(actionXml.getAttr("type"));
        
        if (window.getActualImplementation() instanceof UndoRedoHandler) {
            handler = (UndoRedoHandler)window.getActualImplementation();
        } else if (window instanceof UndoRedoHandler) {
            handler = (UndoRedoHandler) window;
        } else if (window instanceof HasUndoRedoHandler) {
            handler = ((HasUndoRedoHandler) window).getUndoRedoHandler();
        }
        // Computed here because the handler may already be known; with no handler yet, this sets
        // the action to disabled.
        setEnabled(calculateEnabledState());
        if (handler != null) {
            handler.addUndoRedoStateListener(this);
        }
    }
    
    public void initPhase2() {
        super.initPhase2();
        // Returning early avoids a second lookup and keeps the listener from being added twice
        // when the constructor already registered it.
        if (handler != null) {
            return;
        }
        HasUndoRedoHandler hasUndoRedoBuffer = window.
                getService(HasUndoRedoHandler.class);
        if (hasUndoRedoBuffer != null) {
            handler = hasUndoRedoBuffer.getUndoRedoHandler();
        }
        if (handler != null) {
            handler.addUndoRedoStateListener(this);
        }
        
    }

    /**
     * When no handler was found, a click only logs and changes nothing.
     */
    public void uiActionPerformed(ActionEvent e) {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        if (handler != null) {
            if (isRedoAction) {
                handler.performRedo();
            } else {
                handler.performUndo();
            }
        }
    }

    public boolean calculateEnabledState() {
        if (handler == null) {
            return false;
        }
        if (isRedoAction) {
            return handler.isRedoPossible();
        } else {
            return handler.isUndoPossible();
        }
    }

    public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
        updateEnabledState();
    }

    public boolean handleUndoableOperationInvoked() {
        return true;
    }

    public void dispose() {
        super.dispose();
        if (handler != null) {
            handler.removeUndoRedoStateListener(this);
        }
    }
}
