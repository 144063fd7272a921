package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.misc.Committable;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.misc.RecurringActionSupport;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Encapsulates functionality for a family of components that handle a type of content represented by an asset editor.
 * Usually this interface will be implemented by a component that handles the content of an asset editor.
 */
public interface EditorComponent extends Committable, Publisher<EditorNotification> {

	/**
	 * Retrieves the component representing this {@link EditorComponent}. It is up to the component's caller to add this component
	 * to a container.
	 * 
	 * @param contentSelection A {@link ContentSelection} for handling the content's selected state.
	 * @return A <code>JComponent</code> instance. Never <code>null</code>.
	 */
	public JComponent getComponent(ContentSelection contentSelection);

	/**
	 * Return a {@link UndoRedoBuffer} or <code>null</code> in case no undo/redo is supported. It must be the same instance
	 * in repeated method calls.
	 * 
	 * @return The {@link UndoRedoBuffer}.
	 */
	public UndoRedoBuffer getUndoRedoBuffer();

	/**
	 * Cuts the selected content. This method will be invoked when an {@link EditorComponent} holds the input focus.
	 */
	public void cut();

	/**
	 * Copies the selected content. This method will be invoked when an {@link EditorComponent} holds the input focus.
	 */
	public void copy();

	/**
	 * Selects all the content. This method will be invoked when an {@link EditorComponent} holds the input focus.
	 */
	public void selectAll();

	/**
	 * Pastes the contents from the system clipboard. This method will be invoked when an {@link EditorComponent} holds the input focus.
	 */
	public void paste();

	/**
	 * Returns the {@link StructureEditPane} this {@link EditorComponent} controls.
	 * 
	 * @return the StructureEditPane.
	 */
	public StructureEditPane getEditPane();
	
	/**
	 * Returns the edit panes this {@link EditorComponent} controls.
	 * 
	 * @return the edit pane list. Never <code>null</code>.
	 */
	public List<StructureEditPane> getEditPanes();

	/**
	 * Restores the document's initial state. This method will be invoked, for example, if a dialog is canceled.
	 */
	public void restoreState();

	/**
	 * Returns an action instance if {@link EditorComponent} supports this action.
	 * The action may be associated with a component, document or event group, for example
	 * insert table which is associated with an structure edit pane.  
	 * 
	 * @param key
	 * @return <code>null</code> if key is not supported.
	 */
	public Action getAction(Object key);

	/**
	 * Adds the editing support actions. The {@link SpellCheckingServiceFactory} and the {@link RecurringActionSupport.RecurringAction autosave action} may be <code>null</code>.
	 * 
	 * @param spellCheckingServiceFactory The {@link SpellCheckingServiceFactory}... Optional.
	 * @param action The autosave's {@link RecurringActionSupport.RecurringAction}... Optional.
	 */
	public void installEditingSupportActions(SpellCheckingServiceFactory spellCheckingServiceFactory, RecurringActionSupport.RecurringAction action);

	/**
	 * Adds the editing support actions.
	 * 
	 * @param spellCheckingService The {@link SpellCheckingService}.
	 * @param recurringAction The {@link RecurringActionSupport.RecurringAction} for autosave.
	 */
	public void installEditingSupportActions(SpellCheckingService spellCheckingService, RecurringActionSupport.RecurringAction recurringAction);

	/**
	 * Adds a listener to this EditorComponent.
	 * Listeners will be informed by different event
	 * types (sub interfaces of {@link EditorComponentEvent}).
	 * 
	 * @param listener
	 */
	public void addListener(Handler<EditorComponentEvent> listener);
	
	/**
	 * Removes a listener from this EditorComponent.
	 * @param listener to remove
	 */
	public void removeListener(Handler<EditorComponentEvent> listener);
	
	/**
	 * @return The action for the find method.
	 */
	public Action getFindAction();
	
	/**
	 * @return The action for the find next method.
	 */
	public Action getFindNextAction();
	
	/**
	 * @return The action for the find previous method.
	 */
	public Action getFindPreviousAction();
	
	/**
	 * Select a specific story in this editor component
	 * 
	 * @param id of the story
	 */
	public void selectStory(String id);
	
	/**
	 * Disposes this EditorComponent.
	 */
	public void dispose();
	
}
