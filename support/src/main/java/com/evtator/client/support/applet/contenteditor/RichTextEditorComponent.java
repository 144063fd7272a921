/*
 * Wraps one or more rich text editors, one per given model, and exposes them as a single editor
 * component. With two or more models the editors sit in a tabbed pane and share one find/replace
 * panel; with one model that editor is the component itself. Clipboard, undo, edit-pane and
 * story-index calls go to whichever editor getCurrentEditor picks, so a tab switch changes their
 * target. The find actions forward to the current edit pane's own actions and are rebound on every
 * tab change. getComponent hands over the ContentSelection that the caret and tab listeners
 * update; dispose nulls the editors and component, so later calls to getCurrentEditor throw.
 */
package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.MultipleEditorFindReplacePanel;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.RecurringActionSupport;
import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditPanePrefs;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * Support for editing of rich text.
 *
 * This one supports one RichtTextEditor or several.
 */

public class RichTextEditorComponent extends AbstractEditorComponent implements UndoRedoBufferListener {

	private final static Logger logger = MiscUtil.getLogger();

	/**
	 * The only key getAction answers; any other key gives null.
	 */
	public static final String ACTION_KEY_PASTE_UNFORMATTED = "action-key-paste-unformatted";

	/**
	 * Editor i is built from model i and, with several models, sits in tab i, which selectStory
	 * relies on when it maps a story to a tab index. Set to null by dispose.
	 */
	private RichTextEditor[] richTextEditors;
	/**
	 * Either a SpecialJTabbedPane or the single RichTextEditor; getCurrentEditor branches on which
	 * type it holds.
	 */
	private JComponent editorComponent;

	public class EditPaneChangedEvent implements EditorComponentEvent {}

	/**
	 * Receivers of the undo state changes forwarded by undoRedoStateChanged; dispose sets it to
	 * null.
	 */
	private List<UndoRedoBufferListener> undoRedoBufferListeners = new ArrayList<UndoRedoBufferListener>();
	/**
	 * Null until getComponent is called, and the caret and tab listeners skip selection updates
	 * while it is null.
	 */
	private ContentSelection contentSelection;
	private final String assetLanguage;
	/**
	 * Set last in dispose so the tab change listener stops reading the editors.
	 */
	private boolean isDisposed;
	private AbstractAction2 findAction;
	private AbstractAction2 findNextAction;
	private AbstractAction2 findPreviousAction;
	/**
	 * True only while selectStory switches tabs, so the change listener publishes its notification
	 * without scrolling to story start.
	 */
	private boolean isInternalTabChange;
	
	/**
	 * Throws IllegalArgumentException on a null or empty model array, since every other method
	 * assumes at least one editor.
	 */
	public RichTextEditorComponent(RichTextEditorModel[] richTextEditorModels, boolean readOnly, String assetLanguage) {
		if ((richTextEditorModels == null) || (richTextEditorModels.length == 0)) {
			throw new IllegalArgumentException("No rich text editor models");
		}
		richTextEditors = new RichTextEditor[richTextEditorModels.length];
		for (int i = 0; i < richTextEditorModels.length; i++) {
			richTextEditors[i] = new RichTextEditor(richTextEditorModels[i], readOnly);
			AppletUtil.removeVisualMargin(richTextEditors[i]);
			// Registers with every story's undo buffer, not just the current one, so a change in
			// any story reaches undoRedoStateChanged.
			richTextEditorModels[i].getStructureModel().getUndoRedoBuffer().addListener(this);
			addContentSelectionChangeListener(richTextEditors[i]);
		}
		if (richTextEditors.length > 1) {
			final SpecialJTabbedPane tabbedPane = new SpecialJTabbedPane();
			if (AppEnvironment.isMacintosh()) {
				tabbedPane.setFocusable(false);
			}
			for (int i = 0; i < richTextEditors.length; i++) {
				final RichTextEditor rte = richTextEditors[i];
				// Tab titles are one-based positions: the third editor gets the title "3".
				String title = "" + (i + 1);
				tabbedPane.add(title, rte);
			}
			// On each tab switch, reports whether the newly shown editor has a selection,
			// publishes a story change and rebinds the find actions; the EditPaneChangedEvent is
			// fired even after disposal.
			tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (!isDisposed) {
						final RichTextEditor rte = (RichTextEditor)tabbedPane.getSelectedComponent();
						if (rte != null && rte.getEditPane() != null) {
							if (contentSelection != null) {
								int selectionStart = rte.getEditPane().getSelectionStart();
								int selectionEnd = rte.getEditPane().getSelectionEnd();
								// An empty selection has equal ends: a caret at offset 5 gives
								// start 5 and end 5, so false is reported.
								contentSelection.setContentSelected(selectionEnd != selectionStart);
							}
							// no scrolling to story start on internal tab changes
							boolean scrollToStoryStart = !isInternalTabChange;
							StoryChangedNotification notification = new StoryChangedNotification(scrollToStoryStart);
							NotificationCenter.defaultInstance().publish(RichTextEditorComponent.this, notification);
						}
						updateActions();
					}
					fireEvent(new EditPaneChangedEvent());
				}
			});
			editorComponent = tabbedPane;
				JTextComponent[] textComponents = new JTextComponent[richTextEditorModels.length];
				for (int i = 0; i < richTextEditors.length; i++) {
					textComponents[i] = richTextEditors[i].getEditPane();
				}
				// One panel gets every edit pane plus the tabbed pane, so a single find/replace
				// works across all stories.
				MultipleEditorFindReplacePanel findReplacePanel = new MultipleEditorFindReplacePanel(textComponents, tabbedPane);
				for (RichTextEditor rte : richTextEditors) {
					rte.getEditPane().setFindReplacePanel(findReplacePanel);
				}
				// The panel's handler is registered for this component's events, such as the
				// EditPaneChangedEvent fired on tab switches.
				addListener(findReplacePanel.getHandler());
		}
		else {
			editorComponent = richTextEditors[0];
		}
		this.assetLanguage = assetLanguage;
		// The actions must exist before updateActions runs, and their update needs
		// editorComponent, which is already set at this point.
		findAction = new FindAction();
		findNextAction = new FindNextAction();
		findPreviousAction = new FindPreviousAction();
		updateActions();
		if (AppEnvironment.isApplet()) {
			// apply default scale factor (applet only)
			Float defaultScaleFactor = StructureEditPanePrefs.getPref(StructureEditPanePrefs.DEFAULT_SCALE_FACTOR, 1.0f);
			for (RichTextEditor rte : richTextEditors) {
				rte.getEditPane().getStructuredDocument().getScaleOption().setValue(defaultScaleFactor);
			}
		}
	}

	@Override
	public JComponent getComponent(ContentSelection contentSelection) {
		// Stores the selection sink the caret and tab listeners report to.
		this.contentSelection = contentSelection;
		return editorComponent;
	}

	@Override
	public UndoRedoBuffer getUndoRedoBuffer() {
		// Returns the current story's buffer only, so switching tabs changes which history undo
		// and redo act on.
		return getCurrentEditor().getModel().getStructureModel().getUndoRedoBuffer();
	}

	public UndoRedoHandler getUndoRedoHandler() {
		return getUndoRedoBuffer();
	}	
	
	/**
	 * With tabs this returns the selected component, which is null if no tab is selected; after
	 * dispose editorComponent is null and the final branch throws.
	 */
	private RichTextEditor getCurrentEditor() {
		if (editorComponent instanceof RichTextEditor) {
			return (RichTextEditor)editorComponent;
		} else if (editorComponent instanceof JTabbedPane) {
			final JTabbedPane tabbedPane = (JTabbedPane)editorComponent;
			final RichTextEditor rte = (RichTextEditor)tabbedPane.getSelectedComponent();
			return rte;
		} else {
			throw new IllegalStateException("Unreachable");
		}
	}

	/**
	 * Parses the current story ID as an integer: "2" gives 2, while a non-numeric ID is logged and
	 * gives -1.
	 */
	public int getCurrentAssetElementIdx() {
		String storyId = getCurrentEditor().getModel().getRichTextEditDef().getStoryId();
		try {
			return Integer.parseInt(storyId);
		} catch (NumberFormatException e) {
			logger.log(Level.SEVERE, "Cannot parse asset element idx from storyId", e);
			return -1;
		}
	}
	
	@Override
	public boolean handleUndoableOperationInvoked() {
		return true;
	}
	
	@Override
	public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
		// The null check covers calls arriving after dispose has cleared the list.
		if (undoRedoBufferListeners != null) {
			for (UndoRedoBufferListener listener : undoRedoBufferListeners) {
				listener.undoRedoStateChanged(undoRedoManager);
			}
		}
	}

	@Override
	public void cut() {
		getCurrentEditor().getEditPane().cut();
	}

	@Override
	public void copy() {
		getCurrentEditor().getEditPane().copy();
	}

	@Override
	public void selectAll() {
		getCurrentEditor().getEditPane().selectAll();
	}
	
	@Override
	public void paste() {
		getCurrentEditor().getEditPane().paste();
	}

	/**
	 * Caret moves in editors that are not current are ignored, so only the visible editor drives
	 * the selection flag.
	 */
	private void addContentSelectionChangeListener(final RichTextEditor rte) {
		rte.getEditPane().addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				if (rte == getCurrentEditor() && contentSelection != null) {
					int selectionStart = rte.getEditPane().getSelectionStart();
					int selectionEnd = rte.getEditPane().getSelectionEnd();
					contentSelection.setContentSelected(selectionEnd != selectionStart);
				}
			}
		});
	}
	
	@Override
	public StructureEditPane getEditPane() {
		return getCurrentEditor().getEditPane();
	}
	
	@Override
	public List<StructureEditPane> getEditPanes() {
		// The list keeps the order of the models given to the constructor.
		List<StructureEditPane> result = MiscUtil.<StructureEditPane>newArrayList();
		for (RichTextEditor editor : richTextEditors) {
			result.add(editor.getEditPane());
		}
		return result;
	}
	
	@Override
	public Action getAction(Object key) {
		// Null when there is no current editor or the key is not ACTION_KEY_PASTE_UNFORMATTED.
		RichTextEditor editor = getCurrentEditor();
		if (editor == null) {
			return null;
		} else if (ACTION_KEY_PASTE_UNFORMATTED.equals(key)) {
			return editor.getPasteUnformattedAction();
		} else {
			return null;
		}
	}
	
	@Override
	public void installEditingSupportActions(SpellCheckingServiceFactory factory, RecurringActionSupport.RecurringAction autoSaveActionOpt) {
		// The factory is asked once per editor, so each editor gets its own checker; nothing is
		// installed when the asset language is null.
		if (assetLanguage != null) {
			for (RichTextEditor editor : richTextEditors) {
				SpellCheckingService spellCheckingService = factory.createSpellChecker(assetLanguage);
				installSpellCheckingServiceForEditor(editor, spellCheckingService);
			}
		}
		if (autoSaveActionOpt != null) {
			RecurringActionSupport.install(autoSaveActionOpt);			
		}
	}
	
	@Override
	public void installEditingSupportActions(SpellCheckingService service, RecurringActionSupport.RecurringAction autoSaveActionOpt) {
		// Here one given service is shared by all editors, and it is skipped when either the
		// language or the service is null.
		if (assetLanguage != null && service != null) {
			for (RichTextEditor editor : richTextEditors) {
				installSpellCheckingServiceForEditor(editor, service);
			}
		}
		if (autoSaveActionOpt != null) {
			RecurringActionSupport.install(autoSaveActionOpt);			
		}
	}
	
	private void installSpellCheckingServiceForEditor(RichTextEditor editor, SpellCheckingService spellCheckingService) {
		StructureEditPane editPane = editor.getEditPane();
		// The checker is installed as a text editor service and, when the pane has a document,
		// also set as that document's default service.
		editPane.install(new SpellCheckingTextEditorService(editPane, spellCheckingService, assetLanguage));

		final StructuredDocument structuredDocument = editPane.getStructuredDocument();
		if (structuredDocument != null) {
			structuredDocument.setDefaultSpellCheckingService(spellCheckingService);
		}
	}
	
	@Override
	public void restoreState() {
		// Sets up every editor, then focuses the current pane.
		for (RichTextEditor editor : richTextEditors) {
			editor.setup();
		}
		getEditPane().requestFocus();
	}	
	
	@Override
	public void commitChanges() {
	}
	
	@Override
	public Action getFindAction() {
		return findAction;
	}
	
	@Override
	public Action getFindNextAction() {
		return findNextAction;
	}
	
	@Override
	public Action getFindPreviousAction() {
		return findPreviousAction;
	}
	
	@Override
	public void dispose() {
		// The editors are disposed and dropped, and the remaining fields are cleared so listeners
		// and actions see the component as gone.
		if (richTextEditors != null) {
			for (RichTextEditor rte : richTextEditors) {
				rte.dispose();
			}
			richTextEditors = null;
		}
		editorComponent.removeAll();
		editorComponent = null;
		undoRedoBufferListeners = null;
		contentSelection = null;
		isDisposed = true;
	}
	
	/**
	 * Rebinds each action to its counterpart on the current edit pane and refreshes its enabled
	 * state.
	 */
	private void updateActions() {
		findAction.update();
		findNextAction.update();
		findPreviousAction.update();
	}
	
	/**
	 * Tabbed pane that copies the outgoing editor's scale value to all other editors before
	 * switching, so every story shows at the same zoom.
	 */
	private class SpecialJTabbedPane extends JTabbedPane {
		
		@Override
		public void setSelectedIndex(int index) {
			// An index outside 0 to tab count minus 1 returns without calling super, so it neither
			// switches tabs nor throws.
			if (index < 0 || index >= getTabCount()) {
				// ignored
			} else {
				// Propagate the scale option value of the current editor to the other editors.
				final RichTextEditor currentEditor = (RichTextEditor)getSelectedComponent();
				if (currentEditor != null && currentEditor.getEditPane() != null) {
					Float currentValue = currentEditor.getStructuredDocument().getScaleOption().
							getValue();

					for (RichTextEditor editor : richTextEditors) {
						if (editor != null && currentEditor != editor) {
							// set the same value
							editor.getStructuredDocument().getScaleOption().setValue(currentValue);
						}
					}
				}
				super.setSelectedIndex(index);
			}
		}
	}
	
	/**
	 * An action whose run and enabled state mirror a delegate action taken from the current edit
	 * pane; it listens to the delegate so its enabled flag follows it.
	 */
	private abstract class AbstractAction2 extends AbstractAction implements PropertyChangeListener {

		private Action delegateAction;

		public AbstractAction2(String text) {
			super(text);
		}
		
		public abstract Action delegateAction(StructureEditPane editPane);

		/**
		 * Detaches from the previous delegate first, or a pane that is no longer current would
		 * keep toggling this action.
		 */
		public void update() {
			if (delegateAction != null) {
				delegateAction.removePropertyChangeListener(this);
			}
			RichTextEditor currentEditor = getCurrentEditor();
			StructureEditPane editPane = (currentEditor != null) ? currentEditor.getEditPane() : null;
			delegateAction = (editPane != null) ? delegateAction(editPane) : null;
			if (delegateAction != null) {
				delegateAction.addPropertyChangeListener(this);
			}
			// Enabled only when a delegate exists and that delegate is enabled.
			this.setEnabled(delegateAction != null && delegateAction.isEnabled());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Does nothing when no edit pane supplied a delegate.
			if (delegateAction != null) {
				delegateAction.actionPerformed(e);
			}
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			this.setEnabled(delegateAction != null && delegateAction.isEnabled());
		}
		
	}
	
	private class FindAction extends AbstractAction2 {
		
		public FindAction() {
			super("Find");
		}

		@Override
		public Action delegateAction(StructureEditPane editPane) {
			return editPane.getFindAction();
		}
		
	}
	
	private class FindNextAction extends AbstractAction2 {
		
		public FindNextAction() {
			super("FindNext");
		}
		
		@Override
		public Action delegateAction(StructureEditPane editPane) {
			return editPane.getFindNextAction();
		}
		
	}
	
	private class FindPreviousAction extends AbstractAction2 {
		
		public FindPreviousAction() {
			super("FindPrevious");
		}
		
		@Override
		public Action delegateAction(StructureEditPane editPane) {
			return editPane.getFindPreviousAction();
		}
		
	}

	/**
	 * Does nothing if the story is already current; otherwise it selects the tab whose editor has
	 * that ID. For example, with tabs for story IDs "4" and "7", selectStory("7") selects index 1.
	 * A single editor or an unknown ID only logs a warning.
	 */
	@Override
	public void selectStory(String storyId) {
		RichTextEditor currentEditor = getCurrentEditor();
		if (storyId.equals(currentEditor.getModel().getRichTextEditDef().getStoryId())) {
			return;
		}
		if (editorComponent instanceof JTabbedPane) {
			for (int i = 0; i < richTextEditors.length; i++) {
				RichTextEditor editor = richTextEditors[i];
				if (storyId.equals(editor.getModel().getRichTextEditDef().getStoryId())) {
					isInternalTabChange = true;
					// The finally block clears the flag even if selection throws, so later user
					// tab switches still scroll to story start.
					try {
						JTabbedPane tabbedPane = (JTabbedPane)editorComponent;
						tabbedPane.setSelectedIndex(i);
					}
					finally {
						isInternalTabChange = false;
					}
					return;
				}
			}
		}
		logger.warning("Unknown story ID: " + storyId);
	}

}
