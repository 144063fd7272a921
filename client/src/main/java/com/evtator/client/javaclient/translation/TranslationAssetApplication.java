/*
 * Registers the translation application with the asset application framework and routes open and
 * checkout requests for layout and text assets to translation windows. createAssetAction,
 * openWindow and checkoutTextAsset first search the open windows in the WindowRegistry for one
 * that shows the asset, and only when none matches do they run an OpenWindowAction under a
 * progress dialog. That action sorts the asset into a layout or text slot. On the Swing event
 * thread it then builds a TranslationModel, hands it to a new TranslationAppWindow under the
 * "model" property, and shows the window.
 */
package com.evtator.client.javaclient.translation;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.translation2.Translation2Component;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class TranslationAssetApplication extends DefaultAssetApplication {

	// supported applications
	// first one is primary
	public static final String[] SUPPORTED_APPS = new String[] {
		"translation",
		"incopy",
		"xpress-text"
	};

	public static TranslationAssetApplication getInstance() {
		// The cast succeeds only if the manager returns an instance of this class for the primary
		// ID "translation".
		return (TranslationAssetApplication) AssetApplicationManager.getInstance().getAssetApplication(SUPPORTED_APPS[0]);
	}

	public String getID() {
		// The first entry of SUPPORTED_APPS is the primary ID, so getInstance and getID use the
		// same key.
		return SUPPORTED_APPS[0];
	}

    public boolean isOfflineCheckoutPossible(Asset asset) {
        return false;
    }

	public boolean hasPermission(AssetRef assetRef) {
		// Every asset is checked against the single "app_translation_all" permission.
		return AssetPermissionManager.hasAssetPermission("app_translation_all", assetRef);
	}

	public AssetAction createAssetAction(ApplicationSession appSession, final AssetRef assetRef, int actionID, HistoryLogFunction function) {

		// if no translation window shows the asset yet, an open action opens the window directly
		final Ref<TranslationAppWindow> wRef = Ref.create();
		// invokeOnEDTSync blocks until the lookup has run, so w is set before the branch below.
		// The Ref carries the result out of the anonymous Runnable, which cannot assign a local
		// variable.
		CSSwingUtilities.invokeOnEDTSync(new Runnable() {
			public void run() {
				wRef.set(getTranslationAppWindow(assetRef));
			}
		});
		TranslationAppWindow w = wRef.get();

		boolean isOpenWithAction = false;
		// When a window already shows the asset, or the action is not an open, nothing is opened
		// here and isOpenWithAction stays false.
		if (w == null) {
			// action id 2: open
			if (actionID == 2) {
				openWindow(assetRef, null);
				isOpenWithAction = true;
			}
		}

		// isOpenWithAction is true only when this call itself started opening a window.
		return new TranslationAssetAction(appSession, this, assetRef, actionID, function, isOpenWithAction);
	}

	public boolean needStorageAtCheckout() {
		return false;
	}

	/*
	 * Returns the TranslationAppWindow associated with the asset or null if no window is open.
	 */
	public TranslationAppWindow getTranslationAppWindow(AssetRef assetRef) {
		// Returns the first match in registry order. A layout asset matches by ID against the
		// model's layout asset, and a text asset matches through the model's contains check. An
		// asset that is neither layout nor text never matches, so the result is null.
		List<TranslationAppWindow> translationAppWindows = WindowRegistry.getWindows(TranslationAppWindow.class);
		for (int i = 0; i < translationAppWindows.size(); i++) {
			TranslationAppWindow translationAppWindow = translationAppWindows.get(i);
			TranslationComponent translationComponent = translationAppWindow.getDockableComponentsController().getComponentByClass(TranslationComponent.class);
            if (LayoutSupport.isLayoutAsset(assetRef)) {
                AssetRef layoutAssetRef = translationComponent.getModel().getLayoutAssetRef();
                // layout side
                if (layoutAssetRef != null && layoutAssetRef.isEqualID(assetRef)) {
                    return translationAppWindow;
                }
            }
            else {
                if (LayoutSupport.isTextAsset(assetRef) && translationComponent.getModel().contains(assetRef)) {
                    // text side
                    return translationAppWindow;
                }
            }
		}

		return null;
	}

    /*
     * Returns the TranslationAppWindow in which the given text asset is checked out or null if there is none.
     */
    public TranslationAppWindow getCheckedoutTextTranslationAppWindow(AssetRef textAssetRef) {
        List<TranslationAppWindow> translationAppWindows = WindowRegistry.getWindows(TranslationAppWindow.class);
        for (int i = 0; i < translationAppWindows.size(); i++) {
            TranslationAppWindow translationAppWindow = translationAppWindows.get(i);
            TranslationComponent translationComponent = translationAppWindow.getDockableComponentsController().getComponentByClass(TranslationComponent.class);
            AssetRef checkedOutTextAssetRef = translationComponent.getModel().getCheckedOutTextAssetRef();
            // Unlike getTranslationAppWindow, this compares with equals against the model's
            // checked-out text ref, so only the window that holds this text checked out qualifies.
            if (checkedOutTextAssetRef != null && checkedOutTextAssetRef.equals(textAssetRef)) {
                return translationAppWindow;
            }
        }

        return null;
    }

	/**
	 * Opens a TranslationWindow with the given asset.
	 * 
	 * @param assetRef
	 */
	public void openWindow(AssetRef assetRef, AppWindow progressWindow) {
		TranslationAppWindow window = getTranslationAppWindow(assetRef);

		// With no matching window, opening runs as an action under a progress dialog. The dialog
		// is parented to the progress window's component, or to nothing when progressWindow is
		// null. Otherwise the existing window is brought to view.
		if (window == null) {
			OpenWindowAction openWindowAction = new OpenWindowAction(appSession, assetRef, false);
			
			Component dialogParent = progressWindow == null ? null : progressWindow.getWindowComponent();
			DefaultProgressDialog progressDialog = new DefaultProgressDialog(appSession, dialogParent, null, null, openWindowAction);
			ActionManager.execute(openWindowAction, progressDialog);
		}
		else {
			window.showWindow();
		}
	}

    /**
     * Opens a TranslationWindow with the given text asset and checks it out.
     * 
     * @param assetRef
     */
    public void checkoutTextAsset(AssetRef assetRef) {
        // Three outcomes are tried in order. A window that already holds this text checked out is
        // shown. Otherwise a window that shows the text and has a Translation2Component gets the
        // text marked as checked out. Failing both, a new window opens with checkout true.
        TranslationAppWindow window = getCheckedoutTextTranslationAppWindow(assetRef);
        if (window != null) {
            // window is opened with text checked out
            window.showWindow();
            return;
        }
        window = getTranslationAppWindow(assetRef);
        if (window != null) {
            Translation2Component translation2Component = window.getDockableComponentsController().getComponentByClass(Translation2Component.class);
            // If the window has no Translation2Component, control falls through and a new window
            // is opened.
            if (translation2Component != null) {
                translation2Component.getModel().setCheckedOutTextAssetRef(assetRef);
                window.showWindow();
                return;
            }
        }
        OpenWindowAction openWindowAction = new OpenWindowAction(appSession, assetRef, true);
        Component dialogParent = null;
        DefaultProgressDialog progressDialog = new DefaultProgressDialog(appSession, dialogParent, null, null, openWindowAction);
        ActionManager.execute(openWindowAction, progressDialog);
    }

	private class OpenWindowAction extends Action {
		private AssetRef assetRef;
		/**
		 * The checkout flag is passed on to the TranslationModel built for the new window.
		 */
		private boolean checkout;
		public OpenWindowAction(ApplicationSession appSession, AssetRef assetRef, boolean checkout) {
			super(appSession);
			this.assetRef = assetRef;
			this.checkout = checkout;
		}

		public String getDescription() {
			return null;
		}

		public void execute() throws Throwable {
		    AssetRef layoutAssetRef = null;
		    AssetRef textAssetRef = null;
		    // Layout assets fill the layout slot and text assets the text slot, and the other slot
		    // stays null. Any other type throws IllegalStateException, so the action fails before
		    // any window work is queued.
		    if (LayoutSupport.isLayoutAsset(assetRef)) {
                layoutAssetRef = assetRef;
		    }
		    else {
		        if (LayoutSupport.isTextAsset(assetRef)) {
		            textAssetRef = assetRef;
		        }
		        else {
		            throw new IllegalStateException("Unsupported asset type '" + assetRef.getAsset().getType() + "'");
		        }
		    }
            // These final copies let the Runnable below capture the chosen refs.
            final AssetRef layoutAssetRef2 = layoutAssetRef;
            final AssetRef textAssetRef2 = textAssetRef;
            
			// Window construction is queued on the event thread, so execute returns before the
			// window exists. An XMLEditorException from building the model or window is shown in
			// an exception dialog owned by this action's owner.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						TranslationModel model = new TranslationModel(appSession, layoutAssetRef2, textAssetRef2, checkout);
                        Map<String, Object> properties = new HashMap<String, Object>();
						properties.put("model", model);
						TranslationAppWindow translationWindow = new TranslationAppWindow();
						translationWindow.initWindow(properties);
						translationWindow.showWindow();
					} catch (XMLEditorException e) {
						ExceptionDialog.showDialog((AppWindow)getOwner(), e, null, logger);
					}
				}
			});
		}
	}

}
