/*
 * Builds the change-tracking context-menu entries: a checkbox that toggles tracking, and items
 * that accept or reject either all tracked changes or only those under the caret or selection.
 * Each accept or reject item runs an undoable edit operation through the document controller. That
 * operation drops the change marks of its listed ranges and deletes the text of those whose type
 * it targets: DELETE ranges when accepting, INSERT and MOVED ranges when rejecting. The change
 * lists are captured when the menu is built, so the actions work on the offsets of that moment.
 */
package com.evtator.client.support.applet.richtexteditor.changetracking;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.AbstractEditOperation;
import com.evtator.client.support.applet.undoredo.EditOperation;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.event.ActionEvent;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.text.TextAction;

/**
 * {@link ContextMenuItemProvider} implementation for change tracking.
 *  
 */
class MenuItemProviderImpl implements ContextMenuItemProvider {
	
	private final ChangeTrackingHandler changeTrackingHandler;
	private final StructureEditPane editPane;
	
	public MenuItemProviderImpl(ChangeTrackingHandler changeTrackingHandler, StructureEditPane editPane) {
		this.changeTrackingHandler = changeTrackingHandler;
		this.editPane = editPane;
	}
	
	@Override
	public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode, Handler<JMenuItem> handler) {
		// Every change in the document, used for the "all" items and for finding the change at the
		// caret.
		List<ChangeRange> changes = changeTrackingHandler.getChanges(0, editPane.getStructuredDocument().getLength());
		int selStart = editPane.getSelectionStart();
		int selEnd = editPane.getSelectionEnd();
		List<ChangeRange> affectedRanges = MiscUtil.newArrayList();
		// With no selection, at most the one change containing the caret is affected; the loop
		// stops at the first change starting after the caret. E.g. caret at 5 with changes [2,5)
		// and [5,9): [2,5) fails 5 < 5, so [5,9) is chosen.
		if (selEnd == selStart) {
			for (ChangeRange cr : changes) {
				if (cr.start > selEnd) {
					break;
				}
				if (cr.start <= selStart && selStart < cr.end) {
					affectedRanges.add(cr);
					break;
				}
			}
		} else {
			// With a selection, every change that getChanges reports for the selected span is
			// affected.
			affectedRanges.addAll(changeTrackingHandler.getChanges(selStart, selEnd));
		}
		
		ToggleEnabledAction toggleEnabledAction = new ToggleEnabledAction();
		JMenuItem toggleEnabledMenuItem = new JCheckBoxMenuItem(toggleEnabledAction);
		// The checkbox mirrors the tracking state read when the action was created.
		toggleEnabledMenuItem.setSelected(toggleEnabledAction.isSelected);
		handler.handle(toggleEnabledMenuItem);
		handler.handle(new JMenuItem(new AcceptAction(Resources.getLocalizedString("incopy-editor-accept-all-changes-title"), changes)));
		handler.handle(new JMenuItem(new AcceptAction(Resources.getLocalizedString("incopy-editor-accept-selected-changes-title"), affectedRanges)));
		handler.handle(new JMenuItem(new RejectAction(Resources.getLocalizedString("incopy-editor-reject-all-changes-title"), changes)));
		handler.handle(new JMenuItem(new RejectAction(Resources.getLocalizedString("incopy-editor-reject-selected-changes-title"), affectedRanges)));
	}
	
	private class ToggleEnabledAction extends TextAction {
		
		/**
		 * Snapshot of the handler's enabled state taken in the constructor; it is not updated
		 * after a toggle.
		 */
		public final boolean isSelected;

		public ToggleEnabledAction() {
			super(Resources.getLocalizedString("incopy-editor-change-tracking-enabled-title"));
			setEnabled(editPane.isEditable());
			isSelected = changeTrackingHandler.isEnabled();
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			changeTrackingHandler.setEnabled(!changeTrackingHandler.isEnabled());
		}
		
	}
	
	private class AcceptAction extends TextAction {
		private final List<ChangeRange> changes;

		public AcceptAction(String title, List<ChangeRange> changes) {
			super(title);
			this.changes = changes;
			// Greyed out when there is nothing to act on or the pane is read-only.
			setEnabled(changes.size() > 0 && editPane.isEditable());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			StructuredDocument document = editPane.getStructuredDocument();
			document.getController().invokeEditOperation(new AcceptChangesEditOperation(document, changes));
		}
		
	}
	
	private class RejectAction extends TextAction {
		private final List<ChangeRange> changes;

		public RejectAction(String title, List<ChangeRange> changes) {
			super(title);
			this.changes = changes;
			setEnabled(changes.size() > 0 && editPane.isEditable());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			StructuredDocument document = editPane.getStructuredDocument();
			document.getController().invokeEditOperation(new RejectChangesEditOperation(document, changes));
		}
		
	}
	
	private static abstract class AbstractAcceptOrRejectChangesEditOperation extends AbstractEditOperation {

		private final List<ChangeRange> changes;
		/**
		 * Change types whose text is physically removed; other types only lose their mark.
		 */
		private final EnumSet<ChangeType> actualRemoveChangeTypes;

		/**
		 * Parallel lists filled by invoke in back-to-front order and read by undo.
		 */
		private List<ChangeRange> actualRemoveRanges;
		private List<ElementContentNode> actualRemoveContent;
		
		public AbstractAcceptOrRejectChangesEditOperation(StructuredDocument document, List<ChangeRange> changes, EnumSet<ChangeType> actualRemoveChangeTypes) {
			super(document);
			this.changes = changes;
			this.actualRemoveChangeTypes = actualRemoveChangeTypes;
		}
		
		@Override
		public boolean isUndoable() {
			return true;
		}

		@Override
		public boolean coalesceIfPossible(EditOperation editOperation) {
			// Each accept or reject stays a separate undo step.
			return false;
		}

		@Override
		public void invoke() {
			beforeInvokation();
			actualRemoveRanges = MiscUtil.newArrayList();
			actualRemoveContent = MiscUtil.newArrayList();
			// Walks from the last change to the first so that deleting text at later offsets does
			// not shift the offsets of changes still to be handled; this relies on the list being
			// in ascending order.
			for (int i = changes.size() - 1; i >= 0 ; i--) {
				ChangeRange change = changes.get(i);
				// The mark is dropped for every listed change, whatever its type.
				document.getController().getChangeTrackingHandler().removeRanges(change.start, change.end);
				if (actualRemoveChangeTypes.contains(change.type)) {
					actualRemoveRanges.add(change);
					// The content is copied before removal so that undo can reinsert it.
					actualRemoveContent.add(StructuredDocumentUtil.copy(document, change.start, change.end));
					document.removeRange(change.start, change.end - change.start);
				}
			}
			document.getController().getChangeTrackingHandler().repaint();
		}
		
		@Override
		public void undo() {
			// Reinserts in the reverse of the removal order, that is by ascending offset, so each
			// stored offset is valid again when its content goes back.
			for (int i = actualRemoveRanges.size() - 1; i >= 0; i--) {
				int offset = actualRemoveRanges.get(i).start;
				StructureNode parentNode = StructuredDocumentUtil.getEnclosingNode(document, offset, offset);
				document.insertContent(offset, parentNode, actualRemoveContent.get(i), false);
			}
			ChangeTrackingHandler cth = document.getController().getChangeTrackingHandler();
			// Marks are restored only after all text is back in place, so their offsets match the
			// original layout.
			for (ChangeRange r : changes) {
				cth.setRange(r.start, r.end, r.type, r.date, r.userId);
			}
			afterUndo();
			document.getController().getChangeTrackingHandler().repaint();
		}
		
	}
	
	private static class AcceptChangesEditOperation extends AbstractAcceptOrRejectChangesEditOperation {
		public AcceptChangesEditOperation(StructuredDocument document, List<ChangeRange> changes) {
			// Accepting removes deleted text; accepted insertions and moves keep their text and
			// lose only the mark.
			super(document, changes, EnumSet.of(ChangeType.DELETE));
		}
	}
	
	private static class RejectChangesEditOperation extends AbstractAcceptOrRejectChangesEditOperation {
		public RejectChangesEditOperation(StructuredDocument document, List<ChangeRange> changes) {
			// Rejecting removes inserted and moved text; rejected deletions keep their text and
			// lose only the mark.
			super(document, changes, EnumSet.of(ChangeType.INSERT, ChangeType.MOVED));
		}
	}

}
