/*
 * Moves several layout components in one locked step, each into its own pagearea box or page at a
 * location relative to that new parent. All moves are applied to a single clone of the document
 * taken from the first move's target. A component whose ancestor is also being moved is skipped,
 * since it travels with that ancestor. Only after every move succeeds does the clone become the
 * model's document and the change flags get set.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.support.fj.IterableFj;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MoveComponentsAction extends LayoutEditorAction {

	// components, new parents and relative (to the new parent) locations
	public static final class Move {
		/**
		 * The original component; it is resolved into the cloned document during execution.
		 */
		public final DocumentComponent component;
		public final DocumentComponent target;
		public final Point2D.Double targetLocation;

		public Move(DocumentComponent component, DocumentComponent target, Point2D.Double targetLocation) {
			this.component = component;
			this.target = target;
			this.targetLocation = targetLocation;
		}
		/**
		 * Convenience form that builds the target location from separate x and y values.
		 */
		public Move(DocumentComponent component, DocumentComponent target, double x, double y) {
			this(component, target, new Point2D.Double(x, y));
		}
	}
	private Collection<Move> moves;

	// save some state for execute()/executeInternal()
	private Document document;

	public MoveComponentsAction(ApplicationSession appSession, LayoutEditorModel model, Collection<Move> moves) {
		super(appSession, model);

		this.moves = moves;
	}

	@Override
	public String getDescription() {
		// An empty collection has no component to describe, so the description is blank.
		if (moves.isEmpty()) {
			return "";
		}

		// Only the first move decides the wording, even if the collection mixes boxes and
		// pageareas.
		return (IterableFj.first(moves)).component.isBox() ?
			appSession.getLocalizedString("layout-editor-action-move-box") :
			appSession.getLocalizedString("layout-editor-action-move-pagearea");
	}

	@Override
	protected void execute() throws Exception {
		// With nothing to move, the model is neither locked nor checked for read-only.
		if (moves.isEmpty()) {
			return;
		}
		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}

		model.lockModel(this, 60000L);
		try {
			executeInternal();
		}
		finally {
			model.unlockModel(this, true);
		}
	}

	private void executeInternal() throws Exception {
		// execute returns early on an empty collection, so IterableFj.first below always has an
		// element.
		assert !moves.isEmpty();

		// clone document to allow roll back on layout engine errors
		document = model.cloneDocument(IterableFj.first(moves).target.getDocument());

		// Holds the original components, so the ancestor test below compares them against parents
		// in the original tree, not the clone.
		Set<DocumentComponent> moveComponentSet = new HashSet<DocumentComponent>(moves.size());
		for (Move move : moves) {
			moveComponentSet.add(move.component);
		}

		for (Move move : moves) {
			// skip components whose container is itself part of this move
			boolean hasParentInSet = false;
			// Walks up the parents until null. For example, if a pagearea P and a box B inside P
			// are both in the set, B's walk finds P, so B is skipped and moves along with P.
			for (Container parent = move.component.getParent(); parent != null; parent = parent.getParent()) {
				if (moveComponentSet.contains(parent)) {
					hasParentInSet = true;
					break;
				}
			}
			if (hasParentInSet) {
				continue;
			}

			// A target or component not found in the clone is skipped silently rather than failing
			// the whole batch.
			DocumentComponent targetComponent = document.resolve(move.target);
			DocumentComponent component = document.resolve(move.component);
			if (targetComponent == null || component == null) {
				continue;
			}
			// Throwing here after earlier moves have run leaves those moves only in the clone; the
			// live model keeps its old document.
			if (!targetComponent.isPageareaBox() && !(targetComponent instanceof Page)) {
				throw new IllegalArgumentException("parent component must be either a pagearea or a page");
			}
			logger.info("move " + component + "-->" + targetComponent + ", x=" + move.targetLocation.x + ", y=" + move.targetLocation.y);
			// The location comes straight from the Move, so it is relative to the new parent.
			manager.moveComponent(component, (Container) targetComponent, move.targetLocation);
		}

		// model has not yet been changed, so do that now:
		model.setDocument(document);
		// Set only after the whole loop, so the model sees one combined change.
		model.setDirty(true);
		model.setModified(true);
		model.setHasUncommittedChanges(true);
	}
}
