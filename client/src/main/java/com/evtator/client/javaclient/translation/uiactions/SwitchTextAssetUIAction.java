/*
 * Moves the translation model's selection one step back or forward through its text assets. The
 * direction is fixed once, from the action XML. The action is disabled while any text asset is
 * checked out, so the selection cannot change under a checkout. It is also disabled when no
 * neighbour exists in the chosen direction. A negative selected index means nothing is selected;
 * in that case Next selects the first asset and Previous stays disabled.
 */
package com.evtator.client.javaclient.translation.uiactions;

import com.evtator.client.javaclient.translation.TranslationComponent;
import com.evtator.client.javaclient.translation.TranslationModel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Action switching to next or previous text asset in translation dialog.
 */

public class SwitchTextAssetUIAction extends TranslationUIAction {
	
	/**
	 * The direction in which the action navigates, when being triggered.
	 */
	public static enum Direction {
		Previous, Next};
	
	private Direction direction;
	
	protected TranslationComponent component;
	
	/**
	 * CTor.
	 * 
	 * @param appSession
	 * @param window
	 * @param actionXml
	 */
	public SwitchTextAssetUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		
		super(appSession, window, actionXml);
		
		// A missing attribute defaults to "next". Only values starting with "prev", such as
		// "previous", give Previous; any other value, such as "forward", gives Next.
		if (actionXml.get("@direction", "next").startsWith("prev")) this.direction = Direction.Previous;
		else this.direction = Direction.Next;
		
	}
	
	public void initPhase2() {
		
		super.initPhase2();
		
		this.component = this.window.getDockableComponentsController().getComponentByClass(TranslationComponent.class);
		
	}
	
	public void uiActionPerformed(ActionEvent e) throws Exception {
		
		if (this.component != null) {
			
			TranslationModel model = this.component.getModel();
			
			int currIndex = model.getSelectedTextAssetRefIndex();
			
			switch (this.direction) {
			
			case Previous:
				
				// At index 0 nothing happens; at index 3 the asset at index 2 becomes selected.
				if (currIndex > 0) model.selectedTextAssetRef(model.getTextAssetRef(currIndex - 1));
				
				break;
				
			case Next:
				
				// With five assets, index 2 moves to 3 and index 4 stays put. With no selection
				// (index -1), the else branch picks index 0.
				if ((currIndex >= 0) && (currIndex < model.getTextAssetCount() - 1)) model.selectedTextAssetRef(model.getTextAssetRef(currIndex + 1));
				else if (currIndex < 0) model.selectedTextAssetRef(model.getTextAssetRef(0));
				
				break;
			
			default:
				// This is reached only if a constant is added to Direction without a case here.
				throw new IllegalStateException("Unhandled direction type: " + this.direction);
			
			}
			
		}
		
	}
	
	public boolean calculateEnabledState() {
		
		if (!super.calculateEnabledState()) return false;
		
		if (this.component != null) {
			
			TranslationModel model = this.component.getModel();
			
			int currIndex = model.getSelectedTextAssetRefIndex();
			
			// A checked-out text asset disables both directions, whatever the index.
			if (model.getCheckedOutTextAssetRef() != null)
				return false;
			
			switch (this.direction) {
			
			case Previous:
				
				return currIndex > 0;
				
			case Next:

				// With no selection and five assets, -1 < 4 is true, which matches Next selecting
				// the first asset. With zero assets, -1 < -1 is false, so the action is disabled.
				return currIndex < model.getTextAssetCount() - 1;
			
			default:
				break;
			}
			
		}
		
		return false;
		
	}
	
}
