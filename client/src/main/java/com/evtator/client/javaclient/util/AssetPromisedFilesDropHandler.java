package com.evtator.client.javaclient.util;

import com.evtator.client.javaclient.export.ExportWindow;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.support.io.FileBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class AssetPromisedFilesDropHandler implements CocoaUtil.PromisedFilesDropHandler {

    private static Logger logger = Logger.getLogger(AssetPromisedFilesDropHandler.class.getName());

    private final AssetSelection assetSelection;

    public AssetPromisedFilesDropHandler(AssetSelection assetSelection) {
        super();
        this.assetSelection = assetSelection;
    }

    @Override
    public void droppedAt(final String path) {
        logger.info("Dragged assets to " + path);

        // The drop callback is handled later on the Swing event thread, where the export window is
        // built and shown.
        SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
		        // check, whether the folder is valid;
		        // for valid and existing files we can get a FileBase object
		        FileBase dir = null;
		        // try to get a FileBase Object for this path
		        dir = ClientFileFactory.getInstance().toFileBase(
		                new File(path));
		        // if this is an invalid path, then stop here
		        if (dir == null || !dir.isDirectory() || !dir.exists()) {
		            return;
		        }

		        // Check, whether there are some assets to be exported.
				if (!assetSelection.isEnabled() || !assetSelection.isOnline()
						|| assetSelection.isEmpty()
						|| !AssetPermissionManager.getPermissionExport(assetSelection.getAssets())) {
		            return;
		        }
		        Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("assetRefs", assetSelection.getAssets());
		        properties.put("exportFolder", dir);
		        ExportWindow exportWindow = new ExportWindow();
		        exportWindow.initWindow(properties);
		        // show the window ...
		        exportWindow.showWindow();
		        // ... and bring it to the front
		        MacUIUtilities.activateApplication();
			}
		});
    }
}
