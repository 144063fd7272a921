/*
 * Wraps document components for Swing data transfer under one custom flavor, returning the stored
 * array for that flavor and rejecting any other with UnsupportedFlavorException.
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.support.layouteditor.model.DocumentComponent;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transferable with DocumentComponents data flavor.
 */
final class ComponentsTransferable implements Transferable {
	public static final DataFlavor COMPONENTS_FLAVOR = new DataFlavor(DocumentComponent.class, "LayoutEditor.Components");
	private static final DataFlavor[] FLAVORS = new DataFlavor[] {COMPONENTS_FLAVOR};
	private final DocumentComponent[] components;
	
	public ComponentsTransferable(final DocumentComponent component) {
		// A single component is wrapped in a one-element array, so getTransferData returns an
		// array for both constructors.
		this.components = new DocumentComponent[] {component};
	}

	public ComponentsTransferable(final DocumentComponent[] components) {
		// The array is stored as given, not copied.
		this.components = components;
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (COMPONENTS_FLAVOR.equals(flavor)) {
			return components;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return FLAVORS;
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		// Same test as against COMPONENTS_FLAVOR, the only entry of FLAVORS.
		return FLAVORS[0].equals(flavor);
	}
}
