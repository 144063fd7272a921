/*
 * Drives a popup button in the terminology list window that offers deleting either a single
 * language or a whole language set. initPhase2 binds the action to its owning window and registers
 * it there, so enablement and the menu handlers can query that window's table selections and
 * permission. Each press builds a fresh popup from the current selection and shows it at the
 * pressed button. The chosen item then calls back into the window's delete method.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.translationlist.TranslationTerminologyListWindow;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Simply shows the corresponding popup menu. See {@link #loadMenuItems(JComponent)}
 * for actions and {@link #calculateEnabledState()} for enablement.
 */
public class TranslationTerminologyDeleteUIAction extends AssetUIAction {
    
	// corresponding window
    private TranslationTerminologyListWindow window;
    
    
    public TranslationTerminologyDeleteUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    /**
     * Until this runs, the window field is null, so calculateEnabledState returns false and both
     * menu listeners do nothing.
     */
    public void initPhase2() {
        super.initPhase2();
        // The private window field hides the inherited one in this class; the cast expects a
        // terminology list window and throws ClassCastException for any other owner.
        window = (TranslationTerminologyListWindow) getAbstractWindow();
        window.registerUIAction(this);
    }
    
    
    public void uiActionPerformed(ActionEvent e) throws Exception {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        // A popup needs a component to anchor on, so a null event or a source that is not a
        // JComponent shows nothing.
        if ((e != null) && (e.getSource() instanceof JComponent)) {
            JComponent newButton = (JComponent) e.getSource();
            JPopupMenu popup = new JPopupMenu();
            loadMenuItems(popup);
            // Passes x 0 and the button's height as the offsets, placing the popup at the button's
            // lower edge rather than over it.
            UIUtilities.showPopupMenu(popup, newButton, 0, newButton.getHeight());
        }
    }
    
    
    /**
     * Creates two menu items: "Delete Language" and "Delete Language Set". 
     * They call {@link TranslationTerminologyListWindow#deleteLanguage(boolean)} and
     * {@link TranslationTerminologyListWindow#deleteLanguageSet(boolean)} respectively.
     */
    private void loadMenuItems(JComponent menu) {
        // Clearing first keeps a reused component from collecting duplicate items.
        menu.removeAll();
        JMenuItem deleteAlternative = new JMenuItem(appSession.getLocalizedString("transdict-delete-language"));
        JMenuItem deleteSet = new JMenuItem(appSession.getLocalizedString("transdict-delete-language-set"));
        deleteAlternative.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (window != null) {
                	window.deleteLanguage(false);
                }
            }
        });
        deleteSet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (window != null) {
                    window.deleteLanguageSet(false);
                }
            }
        });
        // Deleting a language needs a row selected in the results table, while a language set can
        // be deleted from a selection in either table; with no bound window both items keep their
        // default enabled state but their listeners do nothing.
        if (window != null) {
            deleteAlternative.setEnabled(window.isSelectionInResultsTable());
            deleteSet.setEnabled(window.isSelectionInHitsTable() || window.isSelectionInResultsTable());
        }
        menu.add(deleteAlternative);
        menu.add(deleteSet);
    }
    
    
    /**
     * Wraps this action in a PopupButton instead of a plain toolbar button, then leaves the
     * remaining setup to initToolBarItem2.
     */
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
        PopupButton button = new PopupButton(this);
        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }
    
    
    /**
     * Enabled iff (rows selected either in hits or results) 
     * and user has permission to use Translation memory
     */
    public boolean calculateEnabledState() {
        // Example: a results row selected but no full permission gives false; a hits row selected
        // with full permission gives true.
        if (window != null) {
            return (window.isSelectionInHitsTable() || window.isSelectionInResultsTable()) 
            		&& window.userHasPermissionAll();
        }
        return false;
    }
    
    
    /**
     * @see UIAction#hasMenu()
     */
    public boolean hasMenu() {
        // Reports that this action supplies a menu, matching the popup built in uiActionPerformed.
        return true;
    }
    
}
