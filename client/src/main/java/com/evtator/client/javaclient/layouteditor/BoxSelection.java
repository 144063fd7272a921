/*
 * Holds the layout editor's current selection of document components and mirrors it into the
 * writable asset and asset element selections given to the constructor. Each setSelection overload
 * copies its input into a new immutable SelectionContainer, swaps it in through an
 * AtomicReference, updates the asset selections, then notifies listeners, asserting it runs on the
 * Swing event dispatch thread. Readers such as getBoxes and getPageareas filter the current
 * container snapshot. After dispose the selection reports itself disposed and listener
 * registration and notification do nothing.
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.application.WritableAssetElementSelection;
import com.evtator.client.support.application.WritableAssetSelection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Selection of document components for layout editor.
 * Uses internal document components.
 */
public final class BoxSelection implements Selection, Selection.Clearable {
	@SuppressWarnings("hiding")
	private final static Logger logger = Logger.getLogger(BoxSelection.class.getName());
	
	/**
	 * Shared zero-length results returned by getBoxes and getPageareas when nothing matches, so
	 * empty results allocate nothing.
	 */
	private static final Box[] EMPTY_BOX_ARRAY = new Box[0];
	private static final Pagearea[] EMPTY_PAGEAREA_ARRAY = new Pagearea[0];
	
	private WritableAssetSelection assetSelection;
	private WritableAssetElementSelection assetElementSelection;
	private ThreadSafeListeners<SelectionListener> listeners = new ThreadSafeListeners<>("BoxSelectionListener");
	/**
	 * Starts with an empty container and is only ever set to a new container, so get() never
	 * returns null; writers replace the whole container, so one get() sees one complete selection.
	 */
	private final AtomicReference<SelectionContainer> container = 
			new AtomicReference<BoxSelection.SelectionContainer>(new SelectionContainer());
	private boolean enabled = false;
	/**
	 * Nothing in this class reads or resets this flag, so it keeps its value across setSelection
	 * calls.
	 */
	private boolean changedByUser;
	
	/**
	 * Immutable container content for selection.
	 */
	private final static class SelectionContainer {
		/**
		 * Holds no null entries, which the array constructor checks; an empty array means nothing
		 * is selected.
		 */
		final DocumentComponent[] components;
		
		/**
		 * Empty container, no selection.
		 */
		SelectionContainer () {
			this.components = new DocumentComponent[0];
		}

		/**
		 * Container with a selection.
		 * @param components Selected components.
		 */
		SelectionContainer (DocumentComponent[] components) {
			// A null entry rejects the whole selection before anything is stored, so readers can
			// call isBox on every entry without null checks.
			for (DocumentComponent component: components) {
				if (component == null) {
					throw new NullPointerException("selected component is null");
				}
			}
			this.components = components;
		}
		
		int size() {
			return components.length;
		}
	}

	/**
	 * Creates a new selection.
	 * @param assetSelection Corresponding asset selection.
	 * @param assetElementSelection Corresponding asset element selection.
	 */
	public BoxSelection (WritableAssetSelection assetSelection, WritableAssetElementSelection assetElementSelection) {
		this.assetSelection = assetSelection;
		this.assetElementSelection = assetElementSelection;
	}
	
	@Override
	public Class<BoxSelection> getSelectionClass() {
		return BoxSelection.class;
	}
	
	@Override
	public Iterable<DocumentComponent> getSelectedItems() {
		// Arrays.asList gives a fixed-size list backed by this container's array, so it keeps
		// showing this snapshot even after a later setSelection swaps the container.
		return Arrays.asList(container.get().components);
	}
	
	/**
	 * Release resources.
	 */
	public void dispose() {
		// isDisposed tests this field, so nulling it marks the selection disposed.
		assetSelection = null;
		assetElementSelection = null;
		if (listeners != null) {
			listeners.clear();
		}
		listeners = null;
		container.set(new SelectionContainer());
	}

	/**
	 * @return true, if this selection is disposed.
	 */
	public boolean isDisposed() {
		return assetSelection == null;
	}

	/**
	 * Enables/disables the selection.
	 * @param enabled true = selection enabled.
	 */
	public void setEnabled(boolean enabled) {
		// Calling it again with the current value returns without notifying listeners.
		if (this.enabled != enabled) {
			this.enabled = enabled;
			fireSelectionChanged();	
		}
	}

	/**
	 * @return true, if selection is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void addSelectionListener(SelectionListener listener) {
		// After dispose listeners is null, so registration silently does nothing.
		if (listener == null || listeners == null) {
			return;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("addSelectionListener: " + listener.getClass().getName() 
					+ " (" + listener.hashCode() + ")");
		}
		listeners.addListener(listener);
	}
	
	@Override
	public void removeSelectionListener(SelectionListener listener) {
		if (listener == null || listeners == null) {
			return;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("removeSelectionListener: " + listener.getClass().getName() 
					+ " (" + listener.hashCode() + ")");
		}
		listeners.removeListener(listener);
	}
	
	@Override
	public void fireSelectionChanged() {
		if (listeners == null) {
			return;
		}
		assert SwingUtilities.isEventDispatchThread() : "BoxSelection.fireSelectionChanged must be called in EDT";
		for (SelectionListener listener : listeners) {
			listener.selectionChanged(this);
		}
	}

	@Override
	public int size() {
		return container.get().size();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}
	
	/**
	 * @return The selected document components.
	 */
	public DocumentComponent[] getComponents() {
		// Returns the container's array itself, not a copy; writing into it changes the stored
		// selection without notifying listeners.
		return container.get().components;
	}

	/**
	 * @return The selected boxes.
	 */
	public Box[] getBoxes() {
		DocumentComponent[] components = container.get().components;
		int count = 0;
		// Counts first so the result array has the exact size, then fills it in selection order.
		// Example: three components where the first and third report isBox give a two-element
		// array of those two.
		for (DocumentComponent comp : components) {
			if (comp.isBox()) {
				count++;
			}
		}
		if (count == 0) {
			return EMPTY_BOX_ARRAY;
		}
		Box[] result = new Box[count];
		int i = 0;
		for (DocumentComponent comp : components) {
			if (comp.isBox()) {
				result[i++] = (Box) comp;
			}
		}
		return result;
	}
	
	/**
	 * @return The selected pageareas.
	 */
	public Pagearea[] getPageareas() {
		DocumentComponent[] components = container.get().components;
		int count = 0;
		for (DocumentComponent comp : components) {
			// Matches on isPageareaBox rather than isBox and casts each match to Pagearea, using
			// the same count-then-fill scheme as getBoxes.
			if (comp.isPageareaBox()) {
				count++;
			}
		}
		if (count == 0) {
			return EMPTY_PAGEAREA_ARRAY;
		}
		Pagearea[] result = new Pagearea[count];
		int i = 0;
		for (DocumentComponent comp : components) {
			if (comp.isPageareaBox()) {
				result[i++] = (Pagearea) comp;
			}
		}
		return result;
	}

	/**
	 * @param changedByUser Indicates, if the layout editor has performed actions on the selection or not.
	 */
	public void setChangedByUser (boolean changedByUser) {
		this.changedByUser = changedByUser;
	}
	
	public boolean isChangedByUser () {
		return changedByUser;
	}

	@Override
	public void clear() {
		// The cast picks the array overload, which turns null into an empty selection and still
		// clears the asset selections and notifies listeners.
		setSelection((DocumentComponent[]) null);
	}

	/**
	 * Sets the selection to the given internal document components. null = no component selected.
	 * @param components The selected document components.
	 */
	public void setSelection(final DocumentComponent[] components) {
		assert SwingUtilities.isEventDispatchThread() : "BoxSelection.setSelection must be called in EDT";
		DocumentComponent[] newSelection;
		if (components != null) {
			// The copy keeps later edits to the caller's array from changing the stored selection.
			newSelection = new DocumentComponent[components.length];
			System.arraycopy(components, 0, newSelection, 0, components.length);
		} else {
			newSelection = new DocumentComponent[0];
		}

		this.container.set(new SelectionContainer(newSelection));
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("box selection changed: " + this);
		}
		// Asset selections are updated before listeners run, so a listener reading them already
		// sees them matching this selection.
		updateAssetSelection(newSelection);
		fireSelectionChanged();
	}

	/**
	 * Sets the selection to the given internal document components. empty / null = no component selected.
	 * @param components The selected document components.
	 */
	public void setSelection(final Collection<DocumentComponent> components) {
		assert SwingUtilities.isEventDispatchThread() : "BoxSelection.setSelection must be called in EDT";
		DocumentComponent[] newSelection;
		// Null and empty both become an empty array; otherwise toArray fills the exactly sized
		// array in the collection's iteration order.
		if (components != null && ! components.isEmpty()) {
			newSelection = new DocumentComponent[components.size()];
			components.toArray(newSelection);
		} else {
			newSelection = new DocumentComponent[0];
		}
		
		this.container.set(new SelectionContainer(newSelection));
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("box selection changed: " + this);
		}
		updateAssetSelection(newSelection);
		fireSelectionChanged();
	}

	/**
	 * Sets the selection to the given internal document component. null = no component selected.
	 * @param component The selected document component.
	 */
	public void setSelection(final DocumentComponent component) {
		assert SwingUtilities.isEventDispatchThread() : "BoxSelection.setSelection must be called in EDT";
		DocumentComponent[] newSelection;
		if (component != null) {
			newSelection = new DocumentComponent[]{component};
		} else {
			newSelection = new DocumentComponent[0];
		}
		
		this.container.set(new SelectionContainer(newSelection));
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("box selection changed: " + this);
		}
		updateAssetSelection(newSelection);
		fireSelectionChanged();
	}

	/**
	 * Scratch set reused across calls and cleared before and after each use; it removes duplicate
	 * assets while keeping first-seen order.
	 */
	private final LinkedHashSet<AssetRef> tmpAssetSet = new LinkedHashSet<>();
	
	/**
	 * Updates the asset (element) selection based on the selected document components.
	 * @param selectedComponents The selected document components. Not null.
	 */
	private void updateAssetSelection(DocumentComponent[] selectedComponents) {
		// An empty selection clears both asset selections rather than setting them to empty
		// contents.
		if (selectedComponents.length == 0) {
			assetSelection.clear();
			assetElementSelection.clear();
		} else {
			ArrayList<AssetElement> selectedElements =  new ArrayList<>(selectedComponents.length);
			// The registry comes from the asset of the first placed box and is reused for every
			// later box in this call.
			AssetRegistry registry = null;
			
			tmpAssetSet.clear();

			int i = 0;
			for (DocumentComponent component: selectedComponents) {
				if (component.isBox()) {
					Box box = (Box) component;
					if (box.isTextBox()) {
						// A text box is replaced by its first text box, and the placement is read
						// from that one.
						box = box.getFirstTextBox();
					}
					Placement placement = box.getPlacement();
					if (placement == null) {
						continue;
					}
					Asset asset = placement.getAssetRef().getAsset();
					if (registry == null) {
						registry = AssetRegistry.getInstance(asset);
					}
					// Only assets the registry knows are selected; an unregistered asset also
					// drops that box's element.
					AssetRef registeredAssetRef = registry.getRegAsset(asset); 
					if (registeredAssetRef != null) {
						tmpAssetSet.add(registeredAssetRef);

						AssetElement assetElement = placement.getElement();
						if (assetElement != null) {
							// The element is looked up again by index in the registered asset's
							// structure under ACTUAL, so selected elements belong to the
							// registered asset; a missing index drops it.
							assetElement = registeredAssetRef.getAsset().struct()
									.getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, assetElement.getIdx());
							if (assetElement != null) {
								selectedElements.add(assetElement);
							}
						}
					}
				}
			}
			
			// Example: boxes placed on assets A, A and B give two nodes, A then B, while up to
			// three elements can still be selected.
			AssetSelectionNode[] selectedNodes = new AssetSelectionNode[tmpAssetSet.size()];
			i = 0;
			for (AssetRef assetRef : tmpAssetSet) {
				selectedNodes[i++] = new AssetSelectionNode(assetRef);
			}

			assetSelection.setSelection(selectedNodes, true);
			tmpAssetSet.clear();
			assetElementSelection.setSelection(selectedElements);
		}
	}

	@Override
	public String toString() {
		return Arrays.toString(container.get().components);
	}
}
