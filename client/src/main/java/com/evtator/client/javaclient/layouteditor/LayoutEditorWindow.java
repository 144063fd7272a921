package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.support.util.TypeConversion;

import java.util.HashMap;
import java.util.Map;

/**
 * LayoutEditor window.
 *
 */
final class LayoutEditorWindow extends AbstractWindow {

	public static final String WINDOW_KEY = "layout-editor-window";

	private LayoutEditorServiceImpl planningService;

	protected LayoutEditorWindow() {
		super(WINDOW_KEY);
	}

	/**
	 * Create main window. Overwrite if you want do other UI stuff.
	 * @return WindowImpl
	 */
	@Override
	protected WindowImpl createWindowComponent() {
		return new FrameImpl(this);
	}

	/**
	 * Finds designated, already visible window for same document asset and readonly mode. Returns null if not found.
	 */
	public static LayoutEditorWindow findWindow(AssetRef assetRef, boolean readonly) {
		for (LayoutEditorWindow window : WindowRegistry.getWindows(LayoutEditorWindow.class)) {
			LayoutEditorService planningService = window.getService(LayoutEditorService.class);
			if (planningService == null) { continue; }
			AssetRef documentAssetRef = planningService.getDocumentAssetRef();
			// Windows match only when both the document asset id and the read-only flag agree, so
			// one document can have an editable and a read-only window open side by side. A window
			// whose service is not yet registered is skipped.
			if(documentAssetRef.getId() == assetRef.getId() && window.isReadOnly() == readonly) {
				return window;
			}
		}
		return null;
	}

	/**
	 * Find window for given document and shows it (or create instance and show).
	 */
	public static LayoutEditorWindow showWindow(AssetRef assetRef) {
		return showWindow(assetRef, false, false);
	}

	/**
	 * Find window for given document and shows it (or create instance and show). Will do a document checkout at initialize.
	 */
	public static LayoutEditorWindow showWindowOnCheckout(AssetRef assetRef) {
		return showWindow(assetRef, true, false);
	}

	/**
	 * Find window for given document and shows it (or create instance and show), readonly mode (no editing).
	 */
	public static LayoutEditorWindow showReadonlyWindow(AssetRef assetRef) {
		return showWindow(assetRef, false, true);
	}

	private static LayoutEditorWindow showWindow(AssetRef assetRef, boolean isCheckout, boolean readonly) {
		// Must run on the event dispatch thread; the registry lookup and window creation below are
		// not guarded against concurrent calls.
		CSSwingUtilities.checkOnEDTEx();
		LayoutEditorWindow openWindow = findWindow(assetRef, readonly);
		if(openWindow != null) {
			openWindow.showWindow();
			return openWindow;
		} else {
			// The property keys set here are the ones init and the async init action read back;
			// renaming one on either side silently falls back to the default false.
			LayoutEditorWindow w = new LayoutEditorWindow();
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("documentAssetRef", assetRef);
			properties.put("readonly", readonly);
			properties.put("checkout", isCheckout);
			w.initWindow(properties);
			w.showWindow();
			return w;
		}
	}

	/**
	 * Initialization of window content and its model stuff.
	 */
	@Override
	protected void init(Map<String, Object> properties) {
		AssetRef assetRef = (AssetRef) properties.get("documentAssetRef");
		final boolean isReadonly = TypeConversion.toBoolean(properties.get("readonly"), false);

		logger.info("create LayoutEditor model");
		final LayoutEditorModel planningModel = new LayoutEditorModel(assetRef, -1L, isReadonly);

		logger.info("create and register LayoutEditor service");
		planningService = new LayoutEditorServiceImpl(this, planningModel);
		registerService(LayoutEditorService.class, planningService);

		// window contains all components, so simply delegate model change to all components of this window
		planningModel.addListener(new LayoutEditorService.ModelListener() {
			@Override
			public void modelChanged(boolean isFullRefresh) {
				for (LayoutEditorService.ModelListener listener : getServices(LayoutEditorService.ModelListener.class)) {
					listener.modelChanged(isFullRefresh);
				}
			}
		});

		final Refreshable planningRefreshable = new Refreshable() {
			@Override
			public boolean isRefreshable() {
				return true;
			}
			@Override
			public void refresh() {
				// A refresh can be triggered while the window is closing, after cleanupOnClose has
				// disposed the model.
				if(isClosing()) { return; } // some safety check
				// The document is captured before the action is queued, so refreshAll compares
				// against the document as it was when the refresh was requested.
				final Document document = planningModel.getDocument();
				Action action = new Action(appSession) {
					@Override
					public String getDescription() {
						return "refresh";
					}
					@Override
					protected void execute() throws UserCancelledException, Throwable {
						// The full change event is fired only when refreshAll reports that
						// something changed, which avoids needless redraws of all components.
						if(planningModel.refreshAll(this, document, true)) {
							planningModel.fireModelChanged(true);
						}
					}
				};
				ActionManager.execute(action);
			}
		};
		registerService(Refreshable.class, planningRefreshable);

		new AsyncUIAction(this, "init") {

			@Override
			protected void execute() throws UserCancelledException, Throwable {
				logger.info("initialize LayoutEditor model");
				// Scripts run only for an editable window opened by checkout; a read-only window
				// never executes them, even if "checkout" was set.
				boolean execScripts = !planningModel.isReadonly() && TypeConversion.toBoolean(getProperty("checkout"), false);
				planningModel.setExecuteScripts(execScripts);
				planningModel.init(this);
				// Clearing "checkout" after init means a later reload of the model does not
				// execute scripts again.
				setProperty("checkout", null); // reset property, just to be sure
			}

			@Override
			protected void doInEventDispatchThread(Action.ActionState state) {
				// Runs after the model has been initialized in the background, so components get
				// their first full refresh only once the data is present.
				planningModel.fireModelChanged(true);
			}

		}.start();
	}

	@Override
	public boolean isRefreshable() {
		return true;
	}

	/**
	 * Easy finder method: return if readonly mode is set.
	 * @return boolean
	 */
	@Override
	public boolean isReadOnly() {
		return TypeConversion.toBoolean(getProperty("readonly"), false);
	}

	/**
	 * Called before window is closed. Gives a chance to clean up.
	 */
	@Override
	protected void cleanupOnClose() {
		// The service field is nulled after the model is disposed, so any later use of
		// planningService within this window fails fast.
		planningService.getModel().dispose();
		planningService = null;
	}

	/**
	 * Called when window is disposed.
	 */
	@Override
	protected void dispose() {
		super.dispose();
		System.gc();
	}

	@Override
	protected String debugWindow() {
		// Returns null once the window is closed, because cleanupOnClose has released the model;
		// the check avoids a failure when debugging a closed window.
		LayoutEditorService service = getService(LayoutEditorService.class);
		if (service != null) {
			Debug.log(service.getDocumentAssetRef().getDisplayName(), service.getDocument().toDebugXml());
		}
		return null;
	}

}
