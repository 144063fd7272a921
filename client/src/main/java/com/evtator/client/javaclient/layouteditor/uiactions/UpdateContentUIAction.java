/*
 * Decides whether the layout editor's content-update command is enabled, and runs it. The enabled
 * check first defers to the base class and the window's read-only flag. With boxes selected, it
 * inspects each selected box's placed asset. With nothing selected, it scans the document asset's
 * actual child relations for a pending content update. Running the command refreshes the render
 * preview first, then passes the event on to the base class handler.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layouteditor.actions.UpdateContentAction;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class UpdateContentUIAction extends AbstractLayoutEditorUIAction {
		
	/**
	 * Stays null if building the render action from its inline XML throws; actionPerformed checks
	 * for null before using it.
	 */
	private RenderUIAction renderUIAction = null;
	
	public UpdateContentUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		try {
			renderUIAction = new RenderUIAction(appSession, 
					window, CXmlUtil.parse("<action key=\"layout-editor-render\" " +
							"title=\"Voransicht aktualisieren\" " +
							"class=\"com.evtator.client.javaclient.layouteditor.uiactions.RenderUIAction\" " +
							"icon-key=\"refresh\"/>"));
		}
		catch (Exception ex) {
			// no render action available
		}
	}
	
	@Override
	public boolean calculateEnabledState() {
        // Check if sub-calculation using AbstractLayoutEditorUIAction is ok.
        if (!super.calculateEnabledState()) {
            return false;
        }
		// Disable if our application is marked as readonly.
		if (window.isReadOnly()) {
			return false;
		}
		
		AssetRef documentAssetRef = service.getDocumentAssetRef();
		BoxSelection boxSelection = getBoxSelection();
		if (boxSelection != null && !boxSelection.isEmpty()) {
			// check if request content update is possible for current selected components
			if (!boxSelection.isEnabled()) {
				return false;
			}
			for (DocumentComponent component : boxSelection.getComponents()) {
				// A single selected component that has state 3, or that is not a box, disables the
				// action for the whole selection.
				if(component.hasState(3) || !component.isBox()) {
					return false;
				}
				Box box = (Box) component;
				if (box.isTextBox()) {
					// For text boxes, the placement is read from the box returned by
					// getFirstTextBox rather than from the selected box itself.
					box = box.getFirstTextBox();
				}
				if (box.hasPlacement()) {
					AssetRef childAssetRef = box.getPlacedAsset();
					if(UpdateContentAction.isContentUpdatePossible(documentAssetRef, childAssetRef, false)) {
						// One updatable placed asset is enough to enable the action; boxes without
						// a placement are skipped.
						return true;
					}
				}
			}
			
		} else {
			// search for content updates on document-level
			for (ChildAssetRel childRel : documentAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
				// A child counts only when its relation is flagged for a content update and the
				// document has no -2 relation to that child.
				if (childRel.isHasUpdateContent() && documentAssetRef.getAsset().struct().getChildAssetRel(childRel.getChildAsset(), -2, AssetTyping.AssetRelType.ACTUAL) == null) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// update the render preview first
		try {
			// The preview refresh is best effort: any exception is swallowed, so the content
			// update still runs.
			if (renderUIAction != null && renderUIAction.calculateEnabledState()) {
				renderUIAction.actionPerformed(e);
			}
		}
		catch (Exception ex) {
			// just ignore
		}
		// perform the update action
		super.actionPerformed(e);
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
			// An empty selection means a document-wide update, the same fallback the enabled check
			// uses.
			if(getBoxSelection().isEmpty()) {
				service.getController().updateContentOfDocument(false, false);
			} else {
				service.getController().updateContent(Arrays.asList(getBoxSelection().getBoxes()), false, false);
			}
	}

}
