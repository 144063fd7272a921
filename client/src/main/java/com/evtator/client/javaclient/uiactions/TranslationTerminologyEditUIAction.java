package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.translationlist.TranslationTerminologyListWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * See {@link #uiActionPerformed(ActionEvent)} and {@link #calculateEnabledState()}.
 */
public class TranslationTerminologyEditUIAction extends AssetUIAction {

	// corresponding window
    private TranslationTerminologyListWindow window;
    
    
    public TranslationTerminologyEditUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    
    public void initPhase2() {
        super.initPhase2();
        // Same cast assumption as the other terminology actions: any other window type throws
        // here.
        window = (TranslationTerminologyListWindow) getAbstractWindow();
        window.registerUIAction(this);
    }
    
    
    /**
     * Calls {@link TranslationTerminologyListWindow#editLanguageAlternative(boolean, boolean)}
     * with {@code false} for both arguments.
     */
    public void uiActionPerformed(ActionEvent ae) {
        // Does nothing when initPhase2 has not run or the window is absent.
        if (window != null) {
        	window.editLanguageAlternative(false, false);
        }
    }
    
    
    /**
     * Enabled iff (rows selected either in hits or results) 
     * and user has permission to use Translation memory
     */
    public boolean calculateEnabledState() {
        if (window != null) {
            // Editing needs a selection in either table plus full permission.
            return (window.isSelectionInHitsTable() || window.isSelectionInResultsTable()) 
            		&& window.userHasPermissionAll();
        }
        return false;
    }
    
    
}
