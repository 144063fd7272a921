package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.application.AppService;

/**
 * Provides {@link UndoRedoHandler} for undo/redo actions.
 * <p>
 */
public interface HasUndoRedoHandler extends AppService {
    /**
     * Retrieves the {@link UndoRedoHandler}.
     */
    public UndoRedoHandler getUndoRedoHandler();
}
