/*
 * Builds a radio-button menu of the client languages, sorted by display name in the session
 * locale, and switches the application locale when one is picked. The constructor loads the
 * language array and registers two listeners. A connection listener recomputes the enabled state.
 * A cached-tables listener reloads the array and refills the menu when the language table or all
 * tables change. A click maps the item's action command back to a language and schedules
 * asynchronous work; doAsync sets the local locale and, when online, changes it on the server and
 * reloads strings, tables, preferences, server actions and definitions.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationDefManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.serveractions.ServerActionManager;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;

/**
 * Implements the language chooser menu.
 * LanguageDefs read from the CachedTables are used.
 */
public class LocalesUIAction extends UIAction
{
	/**
	 * Sorted copy of the supported client languages, replaced on each initLanguages; fillMenu and
	 * uiActionPerformed both index into it, so menu item positions follow this order.
	 */
	private LanguageDef[] languages;
	private ConnectionObservable connectionObservable;
	private ConnectionObserver connectionObserver;
	/**
	 * Stays null until initMenuItem runs, so table changes before that only refresh the array.
	 */
	private JMenu menu;
	private CachedTablesListener cachedTablesListener;

	public LocalesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml);
		initLanguages();
        // Initial state only; later connection changes go through ConnectionObserver and
        // calculateEnabledState.
        setEnabled(appSession.isOnline()); // cannot change locale without a connection!

        connectionObserver = new ConnectionObserver();
        connectionObservable = getApplication().getConnectionObservable();
        connectionObservable.addConnectionListener(connectionObserver);
		
		cachedTablesListener = new CachedTablesListener() {
			@Override
			public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
                // Changes to any other single table are ignored; only the whole-tables reload
                // below also rebuilds.
                if ("language_def".equals(tableName)) {
    				initLanguages();
    				if (menu != null) {
    					fillMenu(menu);
    				}
                }
			}

			@Override
			public void tablesChanged() {
				initLanguages();
				if (menu != null) {
					fillMenu(menu);
				}
			}};
		getApplication().getCachedTablesManager().addCachedTablesListener(cachedTablesListener);
	}

    private void initLanguages() {
		List<LanguageDef> languageList = getApplication().getSupportedClientLanguages(appSession);
		languages = languageList.toArray(new LanguageDef[languageList.size()]);
        // The session locale is captured once, so the order reflects the locale at the time of
        // this call and is redone on each table change.
        final Locale locale = appSession.getLocale();
        Arrays.sort(languages, new Comparator<LanguageDef>() {
            public int compare(LanguageDef l1, LanguageDef l2) {
                // A null display name sorts as an empty string, so it comes before any named
                // language, for example null before "English".
                String name1 = MiscUtil.dflt(l1.getDisplayName(locale), "");
                String name2 = MiscUtil.dflt(l2.getDisplayName(locale), "");
                return name1.compareTo(name2);
            }});
    }

    /**
     * Listens to connection status changes and re-calculates the enabled state of this action.
     */
    public class ConnectionObserver implements ConnectionListener
	{
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect)
		{
            // Re-evaluates through calculateEnabledState, which also requires the session to be
            // online.
            setEnabled(calculateEnabledState());
        }
    }



	@Override
    public JComponent initMenuItem(JComponent parentMenu, AXml itemXml, AbstractApplication appManager) {
		// The menu is built from this action and kept in the field so the table listener can
		// refill it later.
		menu = new JMenu(this);
        parentMenu.add(menu);
        fillMenu(menu);
		return menu;
	}

	private void fillMenu(JMenu menu)
	{
		// Clearing first lets a refill after a table change replace the items instead of appending
		// duplicates.
		menu.removeAll();
        ButtonGroup group = new ButtonGroup();
		boolean foundLocale = false;
        // Kept parallel to languages so the language-only fallback below can select an item by
        // index.
        JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[languages.length];
		for (int ii = 0; ii < languages.length; ii++) {
            // Each item carries the key from getKey as its action command, which uiActionPerformed
            // matches to find the chosen language.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(this);
			items[ii] = item;
			item.setText(getText(languages[ii]));
			item.setActionCommand(getKey(languages[ii]));
            menu.add(item);
			group.add(item);
			Locale locale = MiscUtilities.stringToLocale(languages[ii].getClientLocale());
            // search for locale in table:
			if (!foundLocale && appSession.getLocale().equals(locale)) {
				item.setSelected(true);
				foundLocale = true;
			} else {
				item.setSelected(false);
			}
		}
		// Fallback: with session locale de_CH and languages de_DE and fr_FR, no item matched
		// exactly, so this loop selects de_DE as the first entry with language "de".
		if (!foundLocale) { // does not match country+lang of installed languages
			// search now for match only by lang:
    		for (int ii = 0; ii < languages.length; ii++) {
				Locale locale = MiscUtilities.stringToLocale(languages[ii].getClientLocale());
    			if (appSession.getLocale().getLanguage().equals(locale.getLanguage())) {
    				foundLocale = true;
    				items[ii].setSelected(true);
    				break;
    			}
    		}
		}
        // Offline, an unmatched locale leaves every item unselected without a warning.
        if (!foundLocale && appSession.isOnline()) { // locale not listed in installed languages
            logger.warning("Current locale of appSession '" + appSession.getLocale() + "' is not listed in locales, available languages: " + Arrays.toString(languages));
        }
    }

    public void initToolBarItem(JToolBar toolBar, AXml itemXml, AbstractApplication appManager, AppFrame win) {
    }
	
    private String getText(LanguageDef language)
	{
		return language.getDisplayName(appSession.getLocale());
	}
    
    /**
     * Joins language, country and variant with no separator; a locale with language "de", country
     * "DE" and no variant gives "action-locale-deDE".
     */
    private String getKey(LanguageDef language)
	{
		Locale locale = MiscUtilities.stringToLocale(language.getClientLocale());
		String textKey = "action-locale";
		textKey += "-" + locale.getLanguage() + locale.getCountry() + locale.getVariant();
		return textKey;
	}
    
	@Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer(getClass().getName() + ".java.uiActionPerformed:" + e);
        final String aCmd = e.getActionCommand();
        // A null command, or one matching no language key, schedules nothing.
        if (aCmd == null) return;
		for (int ii = 0; ii < languages.length; ii++) {
			if (aCmd.equals(getKey(languages[ii]))) {
				final Locale locale = MiscUtilities.stringToLocale(languages[ii].getClientLocale());
    			// The locale travels as the action's user parameter and is read back in doAsync.
    			scheduleAsync("Locales", locale);
    			break;
			}
		}
    }

    @Override
    public void doAsync(Action action) throws Throwable {
        final Locale locale = (Locale) action.getUserParam();
		
        //load the locale string and application def data localized for the given locale
        AbstractApplication.getInstance().setLocale(locale);
        // The application locale is already set above, so when offline the change applies locally
        // and the server, tables and definitions are left unchanged.
        if (!appSession.isOnline()) {
        	return; // when offline no action on server needed
        }
        // The server locale is changed before every reload below.
        appSession.getRMIConnection().setLocale(locale); // perform locale change with server
        
        final ApplicationDefManager appDefManager = getApplication().getApplicationDefManager();
        appDefManager.reloadLocalizedStrings(appSession);

        // Every CachedTables instance is cleared before the reload, which uses the session's
        // locale, not the locale parameter.
        CachedTables.clearAllInstances();
        CachedTablesManager cachedTablesManager = getApplication().getCachedTablesManager();
        cachedTablesManager.reloadCachedTables(appSession, appSession.getLocale(), true);
        
        AbstractUIApplication.getInstance().getUserPreferencesManager().loadClientPreferencesFromServerAsync();
        ServerActionManager manager = ((AbstractUIApplication) AbstractApplication.getInstance()).getServerActionManager();
        // Without a server action manager this reload is skipped.
        if (manager != null) {
        	manager.loadServerActions(appSession);
        }
        appDefManager.reloadDialogDefinitions(appSession);
        appDefManager.reloadApplicationDefinitions(appSession);
        // Locale-changed listeners are notified only after all reloads have finished.
        appDefManager.fireLocaleChanged(locale);
    }

    @Override
    public boolean calculateEnabledState() {
   		// Both the parent's condition and an online session are required.
   		return super.calculateEnabledState() && appSession.isOnline();
    }
    
	@Override
    public void dispose() {
       	// Clears the language array before the parent dispose; the connection and table listeners
       	// are removed afterward.
       	Arrays.fill(languages, null);
		languages = null;
		super.dispose();
        connectionObservable.removeConnectionListener(connectionObserver);
        if (cachedTablesListener != null) {
        	getApplication().getCachedTablesManager().removeCachedTablesListener(cachedTablesListener);
        }
    }
}
