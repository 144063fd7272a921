/*
 * Dockable component that shows the active asset window's asset in an XMLEditor built from a
 * dialog definition. init reads the configuration, takes the window's current asset, builds the
 * editor and registers listeners. A change of active window always swaps the asset and rebuilds,
 * while the cached-table, asset and preference listeners are added only when auto-refresh is on.
 * Rebuilds reuse the existing editor and are skipped while the component is hidden, closing or
 * disposed; the first time it becomes visible, componentStateChanged catches up. A refresh first
 * saves every service that can save and rebuilds once the last save reports back.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.services.SaveAble;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.generators.XMLEditorCachedTablesDataGeneratorFactory;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Generic asset information component. It displays the window asset using an XMLEditor.
 *
 * <p>It supports the following config xml attributes:
 * <ul>
 *   <li><code>dialog-key</code>: the key to get the dialog definition or a fallback.
 *     Default: <code>query-preview-info</code>
 *   <li><code>auto-refresh</code>: if <code>true</code> then the component is automatically refreshed
 *     when cached tables, the window asset or the user preferences change. If <code>false</code>
 *     then these automatic refreshes are deactivated.
 *     Default: <code>true</code>
 * </ul>
 *
 */
public class WindowAssetInfoComponent extends AbstractDockableComponent implements AssetOwner {

	protected final static Logger logger = Logger.getLogger(WindowAssetInfoComponent.class.getName());

	/** The asset to be previewed */
	protected AssetRef assetRef;

	/**
	 * Dialog definition key from the dialog-key attribute; it is reread when window definitions
	 * change.
	 */
	protected String dialogKey;

	protected XMLEditor xmlEditor;

	/**
	 * Set once the component has first been visible; after that, componentStateChanged does
	 * nothing.
	 */
	private boolean wasVisible;

	private boolean autoRefresh;

	public WindowAssetInfoComponent() {
		// UI stuff is always expected to be created in EDT !
		super(new TransparentPanel(new BorderLayout()));
	}

	@Override
	public void init(ComponentContext context) throws Exception {
		super.init(context);
		getContext().getController().getWindow().registerAssetOwner(this);
		dialogKey =  context.getConfig().getConfigXml().getAttr("dialog-key", "query-preview-info");
		autoRefresh = context.getConfig().getConfigXml().getAttrBoolean("auto-refresh", true);

		// get asset ref for preview from active AssetWindow.
		AssetWindow assetWindow = getContext().getService(AssetWindow.class);
		if (assetWindow != null) {
			assetRef = assetWindow.getWindowAssetRef();
			if (assetRef != null) {
				logger.info("Window asset is: " + assetRef);
				// The reference returned by ensureRegistered is the one kept from here on; the
				// window-change listener does the same.
				assetRef = assetRef.ensureRegistered(this, false);
			}
		}
		// Built after assetRef is known, so the first editor already shows the window asset.
		initComponents();
		if (autoRefresh) {
			context.registerService(CachedTablesListener.class, new CachedTablesListener() {
				// Dirty flag: tableChanged sets it, and tablesChanged consumes it only while
				// visible, so changes made while hidden wait for a later tablesChanged.
				private boolean mustUpdate;
				@Override
				public void tablesChanged() {
					if (mustUpdate && getContext().getState().isVisible()) {
						// Only widget contents are refreshed here, not the editor structure.
						updateXMLEditorContent();
						mustUpdate = false;
					}
				}
				@Override
				public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
					// Changes to the user_param table alone do not mark the content dirty.
					if (!"user_param".equals(tableName)) {
						mustUpdate = true;
					}
				}
			});
		}

		context.addServiceListener(AssetWindow.class, new AppServiceListener<AssetWindow>() {
			@Override
			public void activeServiceChanged(AssetWindow previousService,
					AssetWindow newService) {
				AssetRef newAssetRef = null;
				if (newService != null) {
					newAssetRef = newService.getWindowAssetRef();
				}
				// Reference comparison: the same AssetRef object means no change, so there is no
				// unregister and no rebuild.
				if (assetRef != newAssetRef) {
					if (assetRef != null) {
						assetRef.unregister(WindowAssetInfoComponent.this);
					}
					assetRef = newAssetRef;
					if (assetRef != null) {
						logger.info("Window asset is: " + assetRef);
						assetRef = assetRef.ensureRegistered(WindowAssetInfoComponent.this, false);
					}
					// Also runs when the new asset is null, which gives the editor empty content,
					// provided the component is visible.
					rebuildXMLEditor();
				}
			}
		});
		if (autoRefresh) {
			context.registerService(AssetEventListener.class, new AssetEventListenerAdapter() {

				@Override
				public void assetsRemoved(AssetRef[] assetRefs) {
					checkChange(assetRefs);
				}

				@Override
				public void assetsChanged(AssetRef[] assetRefs) {
					checkChange(assetRefs);
				}

				private void checkChange(AssetRef[] assetRefs) {
					if (assetRef == null) {
						return;
					}
					for (AssetRef changedAssetRef : assetRefs) {
						// Identity match against the current reference; the first match triggers a
						// single rebuild.
						if (changedAssetRef == assetRef) {
							logger.info("Window asset was changed: " + assetRef);
							rebuildXMLEditor();
							break;
						}
					}
				}

			});
		}
		if (autoRefresh) {
			context.registerService(UserPreferencesListener.class, new UserPreferencesListener() {

				@Override
				public void userPreferencesChanged(ApplicationSession appSession,
						UserPreferences prefs, AXml prefsXml) {
					if (getContext().getState().isVisible()) {
						rebuildXMLEditor();
					}
				}
			});
		}
		context.registerService(Refreshable.class, new Refreshable() {
			@Override
			public void refresh() {
				if (getContext().getState().isVisible()) {
					List<SaveAble> saveables = new ArrayList<SaveAble>();
					// Only services that report canSave are saved; with none, the rebuild happens
					// at once.
					for (SaveAble saveable : getContext().getServices(SaveAble.class)) {
						if (saveable.canSave()) {
							saveables.add(saveable);
						}
					}
					if (saveables.isEmpty()) {
						rebuildXMLEditor();
						return;
					}
					// Three saveables start the counter at 3; the rebuild runs when the third
					// callback brings it to 0.
					SaveCallback callback = new SaveCallback(saveables.size());
					for (SaveAble saveable : saveables) {
						saveable.save(callback);
					}
				}
			}
			@Override
			public boolean isRefreshable() {
				return true;
			}
		});
	}

	private final class SaveCallback implements CallBack<Throwable> {

		/**
		 * Atomic, and the rebuild below is marshalled to the event thread, because the code allows
		 * callbacks from other threads.
		 */
		private final AtomicInteger count = new AtomicInteger();

		SaveCallback(int count) {
			this.count.set(count);
		}

		@Override
		public void call(Throwable ex) {
			// The Throwable is not inspected, so a failed save counts the same as a successful
			// one.
			if (count.decrementAndGet() == 0) {
				if (SwingUtilities.isEventDispatchThread()) {
					rebuildXMLEditor();
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							rebuildXMLEditor();
						}
					});
				}
			}
		}

	}

	private void initComponents() {
		try {
			// The root panel from the constructor is emptied and refilled, so this also replaces
			// the editor after window definitions change.
			final TransparentPanel panel=(TransparentPanel)getComponent();
			panel.removeAll();
			xmlEditor=createXmlEditor();
			panel.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
			// A zero minimum and an unbounded maximum size let the surrounding layout shrink or
			// grow the panel freely.
			panel.setMinimumSize(new Dimension( 0, 0));
			panel.setMaximumSize(new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE) );
		} catch (Throwable e) {
			// A failure is logged and can leave the panel empty, because removeAll has already
			// run.
			logger.log(Level.SEVERE, "Error creating AssetInfoComponent", e);
		}
	}

	private XMLEditor createXmlEditor() {
		AXml[] contentXml;
		if (assetRef != null) {
			// The editor gets the result of cloneMutableDeep rather than the asset's own xml();
			// with no asset it gets an empty content array.
			contentXml = new AXml[] {assetRef.xml().cloneMutableDeep()};
		} else {
			contentXml = new AXml[0];
		}
		ApplicationSession appSession = ApplicationSession.getSession();
		AbstractUIApplication.AppXMLEditorBuilder builder = AbstractUIApplication.AppXMLEditorBuilder.create()
			.setDialogKey(dialogKey)
			.setEditorDefXml(appSession.getDialogDefinitionXml())
			.setContentXml(contentXml)
			.setCachedTablesGenerator(appSession.getCachedTableGenerator())
			.setWithUserPreferencesSlot(true);
		xmlEditor = builder.build();
		xmlEditor.setAppWindow(getController().getAppWindow());
		xmlEditor.init();
		return xmlEditor;
	}

	/**
	 * Rebuild the <code>XMLEditor</code> to take into account changes in the dialog definition and/or the content xml.
	 * Otherwise it can happen that the <code>XMLEditor</code> does no more match the content xml.
	 */
	public void rebuildXMLEditor() {
		ComponentState state = getContext().getState();
		// A hidden, closing or disposed component skips the rebuild; componentStateChanged
		// rebuilds on the first show.
		if (state.isVisible() && !state.isClosing() && !state.isDisposed()
			&& xmlEditor != null) {
			AXml[] contentXml;
			if (assetRef != null) {
				contentXml = new AXml[] {assetRef.xml().cloneMutableDeep()};
			} else {
				contentXml = new AXml[0];
			}
			ApplicationSession appSession = ApplicationSession.getSession();
			AbstractUIApplication.AppXMLEditorBuilder builder = AbstractUIApplication.AppXMLEditorBuilder.create()
				.setDialogKey(dialogKey)
				.setEditorDefXml(appSession.getDialogDefinitionXml())
				.setContentXml(contentXml)
				.setCachedTablesGenerator(appSession.getCachedTableGenerator())
				.setWithUserPreferencesSlot(true);
			// Same builder setup as createXmlEditor, but rebuild reuses the existing editor
			// instead of creating a new one.
			builder.rebuild(xmlEditor);
		}
	}

	/**
	 * Update the content of widgets that are dependent on dynamic content like user params or qm table data.
	 */
	public void updateXMLEditorContent() {
		ComponentState state = getContext().getState();
		if (state.isVisible() && !state.isClosing() && !state.isDisposed()
			&& xmlEditor != null) {
			ApplicationSession appSession = ApplicationSession.getSession();
			// A new cached-tables generator factory built from the session's current generator is
			// installed before the widgets are refreshed.
			xmlEditor.putXmlDataGeneratorFactory("cachedtables",
					new XMLEditorCachedTablesDataGeneratorFactory(appSession.getCachedTableGenerator()));
			xmlEditor.updateContentOfAllWidgets();
		}
	}

	@Override
	public void applicationEvent(ApplicationEvent event) {
		ComponentState state = getContext().getState();
		// Events are ignored while closing or disposed; on a definitions change the editor is
		// fully recreated, not just rebuilt.
		if (!state.isClosing() && ! state.isDisposed()) {
			if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
				this.dialogKey = getContext().getConfig().getConfigXml().getAttr("dialog-key", "query-preview-info");
				initComponents();
			}
		}
	}

	@Override
	public void componentStateChanged(ComponentState oldState, ComponentState newState) {
		if (!wasVisible) {
			// Rebuilds only on a hidden-to-visible transition outside window initialization;
			// wasVisible is set on the first visible state either way, so this rebuild happens at
			// most once.
			if (!oldState.isVisible() && newState.isVisible() && !getController().getWindow().isInitializationActive()) {
				logger.info("Component has become visible ==> refreshing");
				rebuildXMLEditor();
			}
			if (newState.isVisible()) {
				wasVisible = true;
			}
		}
	}

	@Override
	public void dispose() {
		// destroy is called only when the editor exists and is not already destroyed.
		if((xmlEditor != null) && !xmlEditor.isDestroyed()) {
			xmlEditor.destroy();
		}
		super.dispose();
	}

	/**
	 * Make the editor empty.
	 */
	public void clear() {
		if (xmlEditor != null) {
			// Unlike rebuildXMLEditor, this does not check visibility and leaves assetRef
			// unchanged, so a later rebuild shows the asset again.
			xmlEditor.setContentXml(new AXml[0]);
			xmlEditor.rebuildAll();
		}
	}

}
