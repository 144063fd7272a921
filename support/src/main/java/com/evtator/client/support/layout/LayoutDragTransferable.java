/*
 * Builds the drag-and-drop payload for assets dragged out of a layout view. A static block runs
 * once at class load, registers native names for the custom flavors and fixes which flavors exist
 * on Windows and Mac; other systems get none. The constructor picks the offered flavors and
 * payload from the asset count. getTransferData serves that payload as a UTF-8 byte stream for
 * stream-backed flavors and as a String otherwise. createLayoutTransferData produces the XML
 * payload used for multi-asset drags.
 */
package com.evtator.client.support.layout;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LayoutDragTransferable implements Transferable {

	public final static DataFlavor EVTATOR_DRAG_TOKEN_FLAVOR = new DataFlavor("application/evtator; charset=UTF-8", "evtator drag");
	public final static DataFlavor EVTATOR_MULTIDRAG_TOKEN_FLAVOR = new DataFlavor("application/evtator-multi-drag; charset=UTF-8; class=java.io.InputStream; type=evtator", "evtator multi drag");
	public final static DataFlavor EVTATOR_DRAG_TOKEN_MAC_FLAVOR = new DataFlavor("application/cowa", "evtator drag (mac)");
	public final static DataFlavor EVTATOR_MULTIDRAG_TOKEN_MAC_FLAVOR = new DataFlavor("application/cscs", "Evtator Drag token");

    private static DataFlavor[] allFlavors;

    //set up the flavor->native mapping
    static {
        // The native names registered on this shared map are the format names other applications
        // see for these flavors during a drag.
        SystemFlavorMap fm = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        if (AppEnvironment.isWindows()) {
            fm.setNativesForFlavor(EVTATOR_DRAG_TOKEN_FLAVOR, new String[] { "Evtator-Drag" });
            fm.setNativesForFlavor(EVTATOR_MULTIDRAG_TOKEN_FLAVOR, new String[] { "Evtator-Multi-Drag" });
            // Order matters: the constructor uses index 0 as the single-asset flavor, so the
            // single-drag flavor must stay first in each array.
            allFlavors = new DataFlavor[] { EVTATOR_DRAG_TOKEN_FLAVOR, EVTATOR_MULTIDRAG_TOKEN_FLAVOR };
        } else if (AppEnvironment.isMacintosh()) {
            fm.setNativesForFlavor(EVTATOR_DRAG_TOKEN_MAC_FLAVOR, new String[] { "Coware" });
            fm.setNativesForFlavor(EVTATOR_MULTIDRAG_TOKEN_MAC_FLAVOR, new String[] { "Evtator" });
            allFlavors = new DataFlavor[] { EVTATOR_DRAG_TOKEN_MAC_FLAVOR, EVTATOR_MULTIDRAG_TOKEN_MAC_FLAVOR };
        } else {
        	// With an empty array every instance offers no flavors and holds null data, whatever
        	// assets are passed.
        	allFlavors = new DataFlavor[] {  };
        }
    }

    private final DataFlavor[] flavors;
	private final String data;
	private final AssetRef[] assets;

	/**
	 * One asset offers only the single-drag flavor with a fixed token; several assets offer both
	 * flavors with the XML list; no assets or an unsupported OS offers nothing with null data.
	 */
	public LayoutDragTransferable(AssetRef[] assets) {
		// on Mac we have to activate the drag token
		if (AppEnvironment.isMacintosh()) {
			CocoaUtil.activateEvtatorDragToken();
		}
		this.assets = assets;

		// Example: two assets on Windows offer both flavors with the XML list, while one asset
		// offers only the first flavor with a fixed token. In every case the assets array is still
		// kept for getTransferAssets.
		if (assets.length == 0 || allFlavors.length == 0) {
			this.flavors = new DataFlavor[] { };
			this.data = null;
		} else if (assets.length == 1) {
			this.flavors = new DataFlavor[] { allFlavors[0] };
			this.data = "CoWare";
		} else {
			this.flavors = allFlavors;
			this.data = createLayoutTransferData(assets);
		}
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Returns null instead of throwing UnsupportedFlavorException for unknown flavors.
		if (isDataFlavorSupported(flavor)) {
			if (flavor.isRepresentationClassInputStream()) {
				// A new stream is built on each call, so repeated reads by a drop target always
				// start at the first byte.
				return new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
			}
			return data;
		} else {
			return null;
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		// DataFlavor.equals compares MIME type and representation class. With an empty flavors
		// array this returns false, so getTransferData yields null.
		for (DataFlavor fl : flavors) {
			if (fl.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	public AssetRef[] getTransferAssets() {
		return this.assets;
	}

	/**
	 * Builds an xml root with one asset element per ref carrying id, name and, when a preview
	 * storage item exists, a preview URL, serialized as UTF-8.
	 */
	public static String createLayoutTransferData(AssetRef[] draggedAssets) {
		AXml xml = new CXml("xml");
		for (AssetRef draggedAsset : draggedAssets) {
			AXml childXml = xml.create("asset<*>");
			childXml.setAttr("id", draggedAsset.getId());
			childXml.setAttr("name", draggedAsset.getName());
			// Each ref must carry a loaded asset, because getAsset().struct() is dereferenced
			// directly. A missing preview item only leaves out the preview-url attribute.
			StorageItem storageItem = draggedAsset.getAsset().struct().getStorageItem("preview");
			if (storageItem != null) {
				String url = AbstractApplication.getInstance().createURL(storageItem.getFilesysName(), storageItem.getRelpath());
				childXml.setAttr("preview-url", url);
			}
		}
        String dataStr = xml.toString("UTF-8");
		return dataStr;
	}
}
