/*
 * Runs a recurring autosave that calls the subclass's performAutosave only when the editor's
 * undo/redo buffer has reported a change since the previous run. The constructor subscribes one
 * listener to the editor component and another to its current undo/redo buffer. When the editor
 * fires an EditPaneChangedEvent, the buffer listener moves to whatever buffer the editor now
 * returns. execute reads and clears the shared hasChange flag. dispose detaches both listeners,
 * disposes the handle received through init and drops the editor reference.
 */
package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.RecurringActionSupport;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.logging.Logger;

public abstract class AbstractAutoSaveAction implements RecurringActionSupport.RecurringAction, Disposable {

	//
	// Static
	//
	
	protected final static Logger logger = MiscUtil.getLogger();

	//
	// Object model
	//

	// Immutable state
	private final String name;
	private final int delayMS;

	// Mutable state
	private EditorComponent editorComponent;
	/**
	 * Handle received through init; it is disposed together with this action in dispose.
	 */
	private Disposable disposable;

	// Child objects
	private final UndoRedoBufferListenerImpl undoRedoBufferListener = new UndoRedoBufferListenerImpl();
	private final EditorComponentListener editorComponentListener = new EditorComponentListener();

	/**
	 * Dirty flag shared with the buffer listener: set on every undo/redo state change and cleared
	 * by execute.
	 */
	private boolean hasChange;

	//
	// Construction
	//

	public AbstractAutoSaveAction(String name, int delayMS, EditorComponent editorComponent) {
		this.name = name;
		this.delayMS = delayMS;
		this.editorComponent = editorComponent;
		editorComponent.addListener(editorComponentListener);
		// Subscribes to the buffer current at construction time; EditorComponentListener
		// re-targets the subscription whenever the edit pane changes.
		undoRedoBufferListener.install(editorComponent.getUndoRedoBuffer());
	}

	//
	// RecurringAction implementation
	//
	//

	@Override
	public final void init(Disposable disposable) {
		this.disposable = disposable;
	}

	@Override
	public final int getDelayMS() {
		return delayMS;
	}

	@Override
	public final void execute() {
		if (editorComponent == null) {
			logger.warning("execute(): already disposed");
			// Fall-thru
		}

		// With no buffer change since the last run, nothing is saved, so an idle editor costs only
		// a log line per tick.
		if (!hasChange) {
			log("Content not changed -> no autosave");
			return;
		}
		// The flag is cleared before saving, so a change reported while performAutosave runs sets
		// it again and is saved on the next tick.
		hasChange = false;
		log("Perform autosave");
		performAutosave();
	}

	protected abstract void performAutosave();
	
	@Override
	public final String getName() {
		return name;
	}

	//
	// Disposable implementation
	//
	
	@Override
	public void dispose() {
		log("Dispose");
		// Listeners are detached while editorComponent is still set, because the field is nulled
		// at the end of this method.
		editorComponent.removeListener(editorComponentListener);
		// Passing null unsubscribes from the current buffer and forgets it, so later buffer
		// changes no longer touch hasChange.
		undoRedoBufferListener.install(null);
		MiscUtil.dispose(disposable);
		this.disposable = null;
		this.editorComponent = null;
	}
	
	//
	// Own implementation
	//
	
	protected void log(String msg) {
		logger.info(msg);
	}
	
	//
	// Private
	//
	
	/**
	 * Keeps track of modifications of the UndoRedoBuffer to provide autosave with modification info.
	 */
	private class UndoRedoBufferListenerImpl implements UndoRedoBufferListener {

		private UndoRedoBuffer undoRedoBuffer;
		
		/**
		 * Moves the single subscription to the given buffer: the same buffer is a no-op, which
		 * avoids adding this listener twice, and null only unsubscribes.
		 */
		public void install(UndoRedoBuffer undoRedoBuffer) {
			if (undoRedoBuffer == this.undoRedoBuffer) {
				return; // Already installed
			}
			if (this.undoRedoBuffer != null) {
				this.undoRedoBuffer.removeListener(this);
			}
			if (undoRedoBuffer != null) {
				undoRedoBuffer.addListener(this);
			}
			this.undoRedoBuffer = undoRedoBuffer;
		}

		@Override
		public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
			hasChange = true;
		}

		@Override
		public boolean handleUndoableOperationInvoked() {
			return true;
		}
	}
	
	/**
	 * Handles EditPane changes by re-installing the listener on the current UndoRedoBuffer.
	 */
	private class EditorComponentListener implements Handler<EditorComponentEvent> {
		@Override
		public void handle(EditorComponentEvent object) {
			if (object instanceof RichTextEditorComponent.EditPaneChangedEvent) {
				// Other event types are ignored; only an edit-pane change can swap the editor's
				// undo/redo buffer under this listener.
				undoRedoBufferListener.install(editorComponent.getUndoRedoBuffer());
			}
		}
	}
}
