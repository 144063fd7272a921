/*
 * Popup-button action in the terminology list window that offers creating a new language or a new
 * language set. It binds to its owning window only when that window really is a terminology list
 * window, and does so before the inherited initPhase2 runs. Each press rebuilds both menu items,
 * stores them in fields and shows them at the button. Each item then calls the matching create
 * method on the window.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.translationlist.TranslationTerminologyListWindow;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Simply shows the corresponding popup menu. See {@link #loadMenuItems(JComponent)} and {@link #calculateEnabledState()}.
 */
public class TranslationTerminologyNewUIAction extends UIAction {

	// corresponding window
	private TranslationTerminologyListWindow window;

	// corresponding menu items
	private JMenuItem newAlternative;

	/**
	 * Like newAlternative, replaced on every call to loadMenuItems, so both fields refer to the
	 * items of the most recently built popup.
	 */
	private JMenuItem newSet;

	public TranslationTerminologyNewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	public void initPhase2() {
		// With any other owning window the field stays null, so the action stays disabled and the
		// menu items do nothing instead of failing on a cast.
		if (getAbstractWindow() instanceof TranslationTerminologyListWindow) {
			window = (TranslationTerminologyListWindow) getAbstractWindow();
			window.registerUIAction(this);
		}

		// The window field is already set by the time the inherited initialization runs.
		super.initPhase2();
	}

	public void uiActionPerformed(ActionEvent e) throws Exception {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
		// A null event or a source that is not a JComponent leaves no anchor for the popup, so
		// nothing is shown.
		if ((e != null) && (e.getSource() instanceof JComponent)) {
			JComponent newButton = (JComponent) e.getSource();
			JPopupMenu popup = new JPopupMenu();
			loadMenuItems(popup);
			UIUtilities.showPopupMenu(popup, newButton, 0, newButton.getHeight());
		}
	}

	/**
	 * Creates two menu items: "New Language" and "New Language Set". 
     * They call {@link TranslationTerminologyListWindow#createNewLanguage()} and
     * {@link TranslationTerminologyListWindow#createNewLanguageSet()} respectively.
	 */
	private void loadMenuItems(JComponent menu) {
		// Clearing first keeps a reused component from collecting duplicate items.
		menu.removeAll();

		// UIs
		newAlternative = new JMenuItem(appSession.getLocalizedString("transdict-new-language"));
		newSet = new JMenuItem(appSession.getLocalizedString("transdict-new-language-set"));

		// events
		newAlternative.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (window != null) {
					window.createNewLanguage();
				}
			}
		});
		newSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (window != null) {
					window.createNewLanguageSet();
				}
			}
		});

		// enablings
		if (window != null) {
			// Only the language item depends on a selection, in either the hits or the results
			// table; the set item is never disabled here.
			newAlternative.setEnabled(window.isSelectionInHitsTable() || window.isSelectionInResultsTable());
		}

		// add to menu
		menu.add(newAlternative);
		menu.add(newSet);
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
	 * Enabled iff user has permission to use Translation memory
	 */
	public boolean calculateEnabledState() {
		// Enablement needs only the permission, not a selection; the selection rule applies to the
		// language item inside the popup.
		if (window != null) {
			return window.userHasPermissionAll();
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
