/*
 * Moves one layout component (a box or pagearea) into a pagearea box or a page at a given
 * location. The move is made on a clone of the document, and the model's document is replaced only
 * after the layout manager has moved the component without error. execute holds the model lock
 * with a 60000L timeout around the work and always unlocks it.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;

import java.awt.geom.Point2D;

@Deprecated
public class MoveComponentAction extends LayoutEditorAction {

	/**
	 * Rebound by executeInternal to its copy in the cloned document, so after execution it refers
	 * to the clone.
	 */
	private DocumentComponent dragComponent;
	private DocumentComponent targetComponent;
	private final Point2D.Double targetLocation;

	// save some state for execute()/executeInternal()
	private Document document;

	public MoveComponentAction(ApplicationSession appSession, LayoutEditorModel model, DocumentComponent dragComponent, DocumentComponent targetComponent, Point2D.Double targetLocation) {
		super(appSession, model);

		this.dragComponent = dragComponent;
		this.targetComponent = targetComponent;
		this.targetLocation = targetLocation;
	}

	@Override
	public String getDescription() {
		// The description depends only on whether the dragged component is a box; anything else is
		// described as a pagearea move.
		return dragComponent.isBox() ? appSession.getLocalizedString("layout-editor-action-move-box") : appSession.getLocalizedString("layout-editor-action-move-pagearea");
	}

	@Override
	protected void execute() throws Exception {
		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}

		// The lock is released in the finally block even when the move throws, so a failed move
		// never leaves the model locked.
		model.lockModel(this, 60000L);
		try {
			executeInternal();
		}
		finally {
			model.unlockModel(this, true);
		}
	}

	private void executeInternal() throws Exception {
		// clone document to allow roll back on layout engine errors
		document = model.cloneDocument(targetComponent.getDocument());
		// The original components are looked up in the clone; the move must act on the clone's
		// objects, not on those of the live document.
		dragComponent = document.findComponent(dragComponent);
		targetComponent = document.findComponent(targetComponent);
		// If either component is missing from the clone, nothing happens and the model keeps its
		// old document.
		if (dragComponent == null || targetComponent == null) {
			return;
		}
		if (!targetComponent.isPageareaBox() && !(targetComponent instanceof Page)) {
			throw new IllegalArgumentException("parent component must be either a pagearea or a page");
		}

		// An exception here leaves the live model untouched, because only the clone has been
		// modified.
		manager.moveComponent(dragComponent, (Container) targetComponent, targetLocation);

		// model has not yet been changed, so do that now:
		model.setDocument(document);
		// The three flags are set together after the swap so the editor treats the document as
		// changed and not yet committed.
		model.setDirty(true);
		model.setModified(true);
		model.setHasUncommittedChanges(true);
	}
}
