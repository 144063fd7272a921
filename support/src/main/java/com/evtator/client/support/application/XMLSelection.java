/*
 * Holds a selection of XML nodes as an array and notifies registered SelectionListeners when the
 * array is replaced through setSelectedXmls or clear.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

import java.util.Arrays;

public class XMLSelection implements Selection, Selection.Clearable {

	// ####################################### Members
	private final ThreadSafeListeners<SelectionListener> listeners = new ThreadSafeListeners<SelectionListener>("XMLSelection");

	private AXml[] selectedXmls;
		
	// ####################################### Constructors
	
	public XMLSelection() {
		this(null);
	}
	
    public XMLSelection(AXml[] nodes) {
        if (nodes == null) {
            // A null argument becomes an empty array, so size and isEmpty work on a new selection.
            nodes = new AXml[0];
        }
        this.selectedXmls = nodes;
    }
	
	// ######################################################## Methods
	
	public Class<XMLSelection> getSelectionClass() {
		return XMLSelection.class;
	}

	/**
	 * Clears the selection.
	 */
	public void clear() {
		setSelectedXmls(new AXml[0]);
	}

	public Iterable<AXml> getSelectedItems() {
        // Arrays.asList gives a fixed-size view backed by the current array, not a copy.
        return Arrays.asList(selectedXmls);
	}

	public void addSelectionListener(SelectionListener pListener) {
		listeners.addListener(pListener);
	}


	public void removeSelectionListener(SelectionListener pListener) {
		listeners.removeListener(pListener);
	}

	public AXml[] getSelectedXmls() {
		// Returns the stored array itself, so changes to its elements are seen by this selection
		// without any event.
		return selectedXmls;
	}
	
    /**
     * Listeners are called synchronously on the calling thread, after the new array is stored.
     */
    public void setSelectedXmls(AXml[] xmls) {
        this.selectedXmls = xmls;
        fireSelectionChanged();
    }

	public void fireSelectionChanged() {
		for (SelectionListener listener : listeners) {
			listener.selectionChanged(this);
		}
	}
	
	public int size() {
		return selectedXmls.length;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

}
