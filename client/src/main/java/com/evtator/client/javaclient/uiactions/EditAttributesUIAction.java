/*
 * A UI action that starts attribute editing on a set of assets: the assets assigned to the field,
 * or else the current asset selection. The create-new-version attribute of the action XML picks
 * the mode: "select" offers a popup choosing between editing with and without a new version, and
 * any other value fixes the mode. calculateEnabledState decides enablement and also updates
 * hasMenu, announcing changes as a property change on the Swing event thread. Each run goes
 * through executeAction, which runs an EditAttributesAction behind a progress dialog and refreshes
 * the window's UI actions when it completes.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.EditAttributesAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.uisupport.actions.DebugAssetUIAction;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Edit attributes action.
 */
public class EditAttributesUIAction extends AssetUIAction {

	private static final String ACTION_EDIT_ATTRIBUTES = "action-edit-attributes";
	private static final String ACTION_EDIT_ATTRIBUTES_NO_VERSION = "action-edit-attributes-no-version";

	/**
	 * True only when the XML value is "select" (any case); then the popup sub-actions below decide
	 * which mode runs.
	 */
	private final boolean showPopup;
	/**
	 * Boxed so it can be compared with equals against the previous value; it is true only in popup
	 * mode while both sub-actions are enabled.
	 */
	private Boolean hasMenu = Boolean.FALSE;
	/**
	 * Fixed mode used when there is no popup: "true" gives true, while "select", "false" or any
	 * other value give false.
	 */
	private final boolean createNewVersion;
    /**
     * Sub-actions behind the popup entries; MyAction derives its new-version flag from the key, so
     * only the first one creates a new version.
     */
    private final MyAction editAttributesAction = new MyAction(ACTION_EDIT_ATTRIBUTES);
    private final MyAction editAttributesNoVersionAction = new MyAction(ACTION_EDIT_ATTRIBUTES_NO_VERSION);

    /**
     * Assets to use instead of those retrieved from the asset selection
     */
    private AssetRef[] assets;

	/**
	 * Standard constructor for dynamic instances.
	 */
	public EditAttributesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// A missing attribute defaults to "true", so by default each edit creates a new version.
		final String newVersion = actionXml.getAttr("create-new-version", "true");
		showPopup = "select".equalsIgnoreCase(newVersion);
		createNewVersion = !showPopup && "true".equalsIgnoreCase(newVersion);
	}

	@Override
    public void uiActionPerformed(final ActionEvent e) {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
    	// Same asset source as calculateEnabledState, so the edit runs on exactly the assets that
    	// enablement was checked against.
    	AssetRef[] assets = this.assets != null ? this.assets : getAssetSelection().getAssets();
    	// With AltGraph held, the action only shows the XML of each asset and edits nothing.
    	if (isModifierAltGraph()) {
    		for (AssetRef assetRef : assets) {
    			DebugAssetUIAction.showAssetXml(assetRef, false);
    		}
    	} else {
    		if (!calculateEnabledState()) {
    			return;
    		}
       		if (showPopup) {
      			// The popup is anchored to the component that fired the event, so without a
      			// component source nothing can be shown and nothing runs.
      			if (e == null || !(e.getSource() instanceof JComponent)) {
    				return;
    			}
    			final boolean editAttributesEnabled = editAttributesAction.calculateEnabledState();
    			final boolean editAttributesNoVersionEnabled = editAttributesNoVersionAction.calculateEnabledState();
       			// Both modes allowed: the user chooses in a popup; if only one is allowed it runs
       			// directly; if neither is, nothing happens.
       			if (editAttributesEnabled && editAttributesNoVersionEnabled) {
           			final JComponent button = (JComponent) e.getSource();
           			final JPopupMenu popup = new JPopupMenu();
          			if (editAttributesAction.calculateEnabledState()) {
          			    JMenuItem editAttributesMenu = new JMenuItem(editAttributesAction);
                        popup.add(editAttributesMenu);
          			}
          			if (editAttributesNoVersionAction.calculateEnabledState()) {
          			    JMenuItem editAttributesNoVersionMenu = new JMenuItem(editAttributesNoVersionAction);
                        popup.add(editAttributesNoVersionMenu);
          			}
                    // Places the popup just below the button: x is 0 and y is the button's height.
                    UIUtilities.showPopupMenu(popup, button, 0, button.getHeight());			   
           		} else if (editAttributesEnabled) {
	   				executeAction(assets, true);
	   			} else if (editAttributesNoVersionEnabled) {
	   				executeAction(assets, false);
	   			}
           	} else {
     			executeAction(assets, createNewVersion);
      		}
    	}

	}

	/* (non-Javadoc)
	 * @see com.evtator.client.uisupport.application.UIAction#hasMenu()
	 */
	@Override
    public boolean hasMenu() {
		return hasMenu;
	}

	@Override
    public boolean calculateEnabledState() {
        Boolean oldHasMenu = hasMenu;
        // The selection checks apply only when no assets were assigned to the field; the read-only
        // window blocks editing only when no PlanningModel service is available.
        if ((assets == null) && ((getAssetSelection() == null) || !getAssetSelection().isEnabled()
        		           || !getAssetSelection().isOnline()
				           || isLocked()
				           || getAssetSelection().isEmpty()
                           || ((getService(PlanningModel.class) == null ) && window.isReadOnly())
				           ))
		{
        	// Every branch updates hasMenu before returning, so listeners learn about the change
        	// even when the action ends up disabled.
        	hasMenu = Boolean.FALSE;
        	fireHasMenuStateChanged(oldHasMenu, hasMenu);
		   	return false;
		}
        if (showPopup) {
			final boolean editAttributesEnabled = editAttributesAction.calculateEnabledState();
			final boolean editAttributesNoVersionEnabled = editAttributesNoVersionAction.calculateEnabledState();
			// Enabled if either mode is permitted, but a menu is offered only when both are; the
			// single-mode case runs without a popup.
			hasMenu = editAttributesEnabled && editAttributesNoVersionEnabled;
			fireHasMenuStateChanged(oldHasMenu, hasMenu);
			return editAttributesEnabled || editAttributesNoVersionEnabled;
        } else {
        	hasMenu = Boolean.FALSE;
        	fireHasMenuStateChanged(oldHasMenu, hasMenu);
			AssetRef[] assets = this.assets != null ? this.assets : getAssetSelection().getAssets();
			return AssetPermissionManager.getPermissionEditAttributes(assets, createNewVersion);
		}
	}

    private void fireHasMenuStateChanged(final Boolean oldHasMenu, final Boolean hasMenu) {
        // No event is sent when the value is unchanged; otherwise it goes out later on the Swing
        // event thread, so the listener sees it after the current state calculation has returned.
        if (hasMenu.equals(oldHasMenu))
            return;
        SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				firePropertyChange("hasMenu", oldHasMenu, hasMenu);
			}
		});
    }

    /*
	 * Execute EditAttributesAction
	 */
	private void executeAction(AssetRef[] assets, final boolean createNewVersion) {
		// Without an existing local folder the edit silently does not start.
		if (!((AssetManager)assetManager).existsLocalFolder()) {
			return;
		}
		assets = AssetUtil.createTempAssetRefs(assets); // work on temporary copies of the asset refs
		// From here on the action works on the temporary refs, not on the assets that enablement
		// was checked against.
		final EditAttributesAction editAction = EditAttributesAction.createInstance(appSession, assets, createNewVersion);
		setActionContext(editAction);
		editAction.setOwner(window);
		editAction.setActionController(defaultActionController);
		editAction.addStateListener(new AbstractActionStateListener(true, false) {
			@Override
			public void stateChanged(Action action, Action.ActionState newState) {
				if (newState.isCompleteState()) {
		            final AbstractWindow win = getAbstractWindow();
		            // The refresh runs once the action reaches a complete state, and only if the
		            // window is still open, so enablement is recomputed after the edit.
		            if (win != null && !win.isDisposed() && !win.isClosing()) {
		                win.getUIActionController().updateUIActions();
		            }
				}
			}
		});
		final Progress progressDialog =
			AbstractUIApplication.getUIInstance().getProgressDialog(window, editAction.getDescription(), editAction, false);
		// The default listener is also passed in, in addition to the completion listener added
		// above.
		ActionManager.execute(editAction, progressDialog, defaultActionStateListener);

	}

	/**
	 * Popup entry whose label is the localized text for its key.
	 */
	private final class MyAction extends AbstractAction {
        private boolean createNewVersion;
        MyAction(final String key) {
            super(appSession.getLocalizedString(key));
            this.createNewVersion = ACTION_EDIT_ATTRIBUTES.equals(key);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // This resolves to MyAction's own check, which tests only selection emptiness and
            // permission, not online, locked or read-only state.
            if (!calculateEnabledState()) {
                return;
            }
            AssetRef[] assets = EditAttributesUIAction.this.assets != null ? EditAttributesUIAction.this.assets : getAssetSelection().getAssets();
            executeAction(assets, createNewVersion);
        }
        boolean calculateEnabledState() {
            if ((assets == null) && ((getAssetSelection() == null) || getAssetSelection().isEmpty()))
                return false;
            AssetRef[] assets = EditAttributesUIAction.this.assets != null ? EditAttributesUIAction.this.assets : getAssetSelection().getAssets(); 
            return AssetPermissionManager.getPermissionEditAttributes(assets, createNewVersion);
        }
	};


	
}
