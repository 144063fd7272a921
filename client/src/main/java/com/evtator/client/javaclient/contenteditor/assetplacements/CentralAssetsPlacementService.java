/*
 * Decides whether assets can be placed into the window's structure edit definition and carries out
 * the placement. The service exposes an action delegate whose two methods both walk the edit
 * definition's custom content handlers, keep only the AssetRefContentHandler ones and consult each
 * of their registered components. The model reference is only stored and handed back.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.asset.data.AssetRef;

/**
 * Determines if and how assets can be placed in this window
 */
public class CentralAssetsPlacementService implements AppService {
    private CentralAssetsPlacementUIActionDelegate delegate;
	private StructureEditDef editDef;
	private AssetRef modelRef;

    public CentralAssetsPlacementService(StructureEditDef editDef, AssetRef modelRef) {
        this.editDef = editDef;
        this.delegate = new CentralAssetsPlacementUIActionDelegate();
        this.modelRef = modelRef;
    }

    public AssetPlacementUIActionDelegate getDelegate() {
        return delegate;
    }
    
    public AssetRef getModelRef() {
    	return this.modelRef;
    }

    private class CentralAssetsPlacementUIActionDelegate implements AssetPlacementUIActionDelegate {
        @Override
        public boolean canPerformAction() {
        	// Without an edit definition there are no handlers to ask, so placement is never
        	// offered.
        	if (editDef == null) {
        		return false;
        	}
        	
        	for (CustomContentHandler contentHandler : editDef.getCustomContentHandlers()) {
    			if (!(contentHandler instanceof AssetRefContentHandler)) {
    				continue;
    			}
    			AssetRefContentHandler assetRefContentHandler = (AssetRefContentHandler) contentHandler;
    			for (AssetRefComponent assetRefComponent : assetRefContentHandler.getRegisteredComponents()) {
    				// Returns on the first component that reports it can perform; later components
    				// are not asked.
    				if (assetRefComponent.checkPerform()) {
    					return true;
    				}
    			}
    		}
            return false;
        }

        @Override
        public void performAction(boolean insertDirect) {
			if (editDef == null) {
        		return;
        	}
        	
        	for (CustomContentHandler contentHandler : editDef.getCustomContentHandlers()) {
    			if (!(contentHandler instanceof AssetRefContentHandler)) {
    				continue;
    			}
    			AssetRefContentHandler assetRefContentHandler = (AssetRefContentHandler) contentHandler;
    			for (AssetRefComponent assetRefComponent : assetRefContentHandler.getRegisteredComponents()) {
    				// Unlike canPerformAction this does not stop early: every registered component
    				// gets checkAndPerform, and each decides for itself whether to act.
    				assetRefComponent.checkAndPerform(insertDirect);
    			}
    		}
        }
    }

}
