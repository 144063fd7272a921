package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.assettable.AssetViewer;
import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.javaclient.assettable.AssetViewerEventHandler;
import com.evtator.client.javaclient.basket.BasketService;
import com.evtator.client.javaclient.util.DefaultAssetViewerDropHandler;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.serveractions.ServerAction;
import com.evtator.client.support.serveractions.ServerActionAction;
import com.evtator.client.support.template.ApplyTemplateAction;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AbstractWindowEditActions;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AppWindowView;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.dnd.FlavorUtil;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.xml.AXml;

import de.wim.outldd.OutlookDD;

import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class BasketQueryComponent extends AssetQueryComponent {

	public static final String PROPERTY_BASKET_ASSET_REF = "basketAssetRef";
	public static final String PROPERTY_READONLY = "readonly";

	public static final ApplicationEventKey EVENT_BASKET_CREATED = new ApplicationEventKey("BASKET_CREATED");

	private String basketKey;

	private AssetRef rootAssetRef;
	private String rootType;
	private int rootWorkflowTarget;
	private int rootOwnerHash;

	private boolean childRefreshPending;
	private boolean fullRefreshPending = true;
	private boolean isBasketQueryWindowMode;

	@Override
	protected int getQueryType() { return 4; }

	@Override
	public void init(final ComponentContext context) throws Exception {
		// set this client window into basket query mode
		context.setLocalProperty("viewType", "table-basket");

		super.init(context);

		// determine which basket to use for this window
		AssetTableModel assetTableModel = getAssetTableModel();
		AssetRef basketAssetRef = (AssetRef) getContext().getProperty(PROPERTY_BASKET_ASSET_REF);
		this.basketKey = context.getConfig().getConfigXml().getAttr("basket");

		// Query-window mode needs an explicit basket asset property and no configured key. A
		// configured key always wins, and the basket asset is then looked up on the server in
		// fullRefreshAsync.
		this.isBasketQueryWindowMode = basketAssetRef != null && basketKey == null;
		if (isBasketQueryWindowMode) {
			// window with query results for particular basket asset
			if (basketAssetRef != null) {
				// The ref is registered without the flag that fullRefreshAsync passes as true. It
				// is registered again there only if it is not already registered.
				basketAssetRef = basketAssetRef.register(assetTableModel, false);
			}
		} else {
			if (this.basketKey == null) {
				// basket asset stored in component config instance
				final AXml prefXml = context.getInstancePreferences();
				// -1 means no id was saved. savePreferences writes this attribute only when no
				// basket key is configured.
				final long basketAssetId = prefXml.getAttrLong("basket-asset-id", -1);
				if (basketAssetId != -1) {
					// initialize ref to basket asset
                    basketAssetRef = AssetFactory.createTempAsset(ApplicationSession.getSession().getDatabaseName(), 
                    		basketAssetId, 1, 0);
				} else {
					this.logger.warning("Basket asset not known for component " + this);
				}
			}
		}
		setRootAssetRef(basketAssetRef);
		setSortOrderFromSavedQuery(basketAssetRef, assetTableModel);

		// initialize the window title
		updateWindowTitle();

		// query service for other elements
		if (isBasketQueryWindowMode) {
			// The query, filter and basket services are published only in query-window mode, so
			// other components in the same context can reach this basket.
			context.registerService(AssetQueryInterface.class, new QueryServiceProxy(this.queryService));

			// filter service for this view
			context.registerService(FilterService.class, getAssetTableModel().getExpandFilterService() );

			context.registerService(BasketService.class, new BasketService() {
				@Override
				public AbstractWindow getWindow() { return getController().getWindow(); }
				@Override
				public String getBasketKey() { return basketKey; }
				@Override
				public AssetRef getBasketAsset() { return rootAssetRef; }
			});

		}

		// listen for events to keep the root node(s) and title in sync
		context.registerService(AssetEventListener.class, new AssetEventListener() {
			@Override
			public void assetsRemoved(AssetRef[] assetRefs) {
				// containsSame compares references, not ids, so only events carrying the very ref
				// registered as root trigger a refresh.
				if (!containsSame(assetRefs, rootAssetRef)) {
					return;
				}
				fullRefreshAsync();
			}
			@Override
			public void assetsNew(AssetRef[] assetRefs) {
				// nothing to do for new assets
			}
			@Override
			public void assetsChanged(AssetRef[] assetRefs) {
				if (!containsSame(assetRefs, rootAssetRef)) {
					return;
				}
				// Owners are folded by XOR so the order of the owner features does not matter.
				// Example: owners 5 and 3 give 6 in either order. Two identical owner values
				// cancel each other out, and different owner sets can also give the same hash.
				int ownerHash = 0;
				for (AssetFeature feature : rootAssetRef.getAsset().struct().getAssetFeatureIter("evtator:owner")) {
					ownerHash ^= feature.getValueLong();
				}
				// These three values are captured by setRootAssetRef. A change to any of them can
				// change which assets the basket query returns, so the whole query is rebuilt
				// rather than just refreshed.
				if (!rootAssetRef.getType().equals(rootType) || rootAssetRef.getAsset().getWfTarget() != rootWorkflowTarget
						|| ownerHash != rootOwnerHash) {
					// type, workflow target or owners of the basket changed => new query required
					fullRefreshAsync();
				} else {
					// just refresh the child query
					refreshChildQuery();
				}
			}
			@Override
			public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
				// when I have no root asset but the basket config setting
				if (rootAssetRef == null && basketKey != null) {
					// retry after a delay
					UIUtilities.invokeNoWait(new Runnable() {
						@Override
						public void run() {
							// check condition again
							if (rootAssetRef == null && basketKey != null) {
								fullRefreshAsync();
							}
						}
					}, 2000);
				}
			}
		});
	}

	/**
	 * Sets the correct sort order from the saved search query. Does nothing if the component was created without a basket asset.
	 * <br>
	 * A sort order that would be on the saved search query.
	 * {@code
	 *	<query>
	 *		<sortorders>
	 *			<order by="value#1714" ascending="true" />
	 *		...
	 * }
	 *
	 * @param basketAssetRef		The basket asset.
	 * @param assetTableModel	The actual table model that contains the columns.
	 * @see AssetTableModel#getColumns()
	 */
	private void setSortOrderFromSavedQuery(AssetRef basketAssetRef, AssetTableModel assetTableModel) {
		if (basketAssetRef == null) {
			return; // no saved query
		}
		// Only the first order element is used. The second SortOrder with a null key is passed as
		// the secondary order.
		final AXml sortOrdersXml = basketAssetRef.xml().find("search_xml.query.sortorders.order");
		if (sortOrdersXml == null) {
			return; // no saved sort order
		}
		String by = sortOrdersXml.getAttr("by");
		if (by == null) {
			return; // no column to order by set
		}
		// If the ascending attribute is missing, the sort is descending.
		final boolean ascending = sortOrdersXml.getAttrBoolean("ascending", false);
		by = findKeyForSource(by, assetTableModel.getColumns());
		if (by == null) {
			return; // actual sorted column not part of the table model columns
		}
		assetTableModel.clearSorting();
		assetTableModel.setSortOrders(new SortOrder(by, ascending), new SortOrder(null, false));
	}

	/**
	 * Helper method to find the column key for a given ColumnDef source.
	 * It first tries to return the key of a sortable column whose sorting source is <code>searchSource</code>,
	 * otherwise the key of a sortable column whose source is <code>searchSource</code>.
	 *
	 * @param searchSource The source key to be searched. May be either a simple name/key for attribute columns or prefixed with a certain tag for value columns.
	 * @param columns The TableModel column definitions. The source attributes are searched within in order to return the related key.
	 * @return The column key for the <code>source</code> or <code>null</code> if no sortable column is mapped to <code>source</code>
	 */
	private String findKeyForSource(String searchSource, List<? extends ItemDef> columns) {
		// The unchecked cast is not checked at runtime, so this catch cannot fire here. A wrong
		// element type would only fail later, inside the loops.
		List<ColumnDef> columnsCasted;
		try {
			@SuppressWarnings("unchecked")
			List<ColumnDef> tmp = (List<ColumnDef>) columns;
			columnsCasted = tmp;
		} catch (ClassCastException e) {
			// should never happen, since the TableModel handles only ColumnDef-"Descendants"
			columnsCasted = null;
		}
		if (columnsCasted == null) {
			return null;
		}

		for(ColumnDef def: columnsCasted) {
			// A match on the dedicated sorting source takes precedence over a match on the plain
			// source, even when the plain-source match comes earlier in the column list.
			if (def.isSortable.getValue() && searchSource.equals(def.sortingSource.getValue())) {
				return def.key.getValue();
			}
		}

		// no matching sorting source, use first sortable column with a matching source instead
		for(ColumnDef def: columnsCasted) {
			if (def.isSortable.getValue() && searchSource.equals(def.source.getValue())) {
				return def.key.getValue();
			}
		}
		return null;
	}

	/**
	 * Returns true if the array contains the identical asset ref.
	 */
	private boolean containsSame(AssetRef[] assetRefs, AssetRef assetRef) {
		if (assetRef == null) {
			return false;
		}
		for (AssetRef candidate : assetRefs) {
			if (candidate == assetRef) {
				return true;
			}
		}
		return false;
	}

	private void setRootAssetRef(AssetRef assetRef) {
		this.rootAssetRef = assetRef;
		getAssetTableModel().setRootAssetRef(assetRef);
		if (assetRef != null) {
			this.rootType = assetRef.getType();
			this.rootWorkflowTarget = assetRef.getAsset().getWfTarget();
			int ownerHash = 0;
			for (AssetFeature feature : assetRef.getAsset().struct().getAssetFeatureIter("evtator:owner")) {
				ownerHash ^= feature.getValueLong();
			}
			this.rootOwnerHash = ownerHash;
		} else {
			// With no root, these sentinels are never compared, because containsSame returns false
			// for a null root before the comparison runs.
			this.rootType = null;
			this.rootWorkflowTarget = -1;
			this.rootOwnerHash = -1;
		}
	}

	@Override
	protected void registerServices(ComponentContext context) {
		context.registerService(AppWindowView.class, this);

		// printing service
		context.registerService(PrintDocumentCreator.class, new MyPrintDocumentCreator());

		// component-dependent edit actions
		context.registerService(WindowEditActions.class, new AbstractWindowEditActions() {
			@Override
			public void selectAll() {
				getAssetViewer().selectAll();
			}
			@Override
			public boolean canSelectAll() {
				return true;
			}
		});

		// refreshable service
		context.registerService(Refreshable.class, new Refreshable() {
			@Override
			public void refresh() { fullRefreshAsync(); }
			@Override
			public boolean isRefreshable() { return true; }
		});
	}

	@Override
	protected void configureAssetViewer(AssetViewer assetViewer) {
		super.configureAssetViewer(assetViewer);
		// Dragging out of this table is handled by the parent component.
		assetViewer.setHandleDragByParent(true);
	}

	@Override
	public void windowRealized() {
		if (fullRefreshPending) {
			fullRefreshAsync();
		}
	}

	/**
	 * While the component is hidden, refreshes are only recorded as pending. windowRealized and
	 * componentStateChanged run them once the component becomes visible. A full refresh also
	 * clears any pending child refresh, because it covers it.
	 */
	private void fullRefreshAsync() {
		final ComponentContext context = getContext();
		if (!context.getState().isVisible()) {
			this.fullRefreshPending = true;
			return;
		}
		this.fullRefreshPending = false;
		this.childRefreshPending = false;

		// The root is captured here because execute() runs off the event dispatch thread while the
		// field may change on it.
		final AssetRef theRootAssetRef = this.rootAssetRef;

		AsyncUIAction action = new AsyncUIAction(getController().getAppWindow(), "Init window") {
			private volatile AssetRef basketAssetRef;

			@Override
			protected void execute() throws UserCancelledException, Throwable {
				basketAssetRef = loadBasketAsset(this, theRootAssetRef);
			}

			private AssetRef loadBasketAsset(Action action, AssetRef rootAssetRef) throws UserCancelledException, Exception {
				if (basketKey != null) {
					// query basket asset by the basket key attribute in component config
					return queryOrCreateBasketAsset(action, basketKey, false);
				} else {
					// reload the current basket asset
					return rootAssetRef != null ? LoadAssetsAction.forceLoadAsset(action, new AssetCacheKey(rootAssetRef.getId(), 0, 0, rootAssetRef.getCcn())) : null;
				}
			}

			@Override
			protected void doInEventDispatchThread() {
				// The component may have been closed while the load ran; in that case the result
				// is dropped.
				if (getContext().getState().isDisposed()) {
					return;
				}

				AssetRef assetRef = this.basketAssetRef;
				AssetRef oldRootAssetRef = rootAssetRef;

				// always register basket so we can later listen for changes (black/red)
				if (assetRef != null) {
					// A root that was never registered, such as the temporary ref built from the
					// saved preference id, is replaced by a registered one, so later change events
					// reach the table model and containsSame can match it by identity.
					if (oldRootAssetRef == null || !oldRootAssetRef.isRegistered()) {
						assetRef = assetRef.register(getAssetTableModel(), true);
						setRootAssetRef(assetRef);
					} else if (oldRootAssetRef.getId() != assetRef.getId()) {
						// The old root is unregistered before the new one is registered, so the
						// table model never holds two basket roots at once.
						oldRootAssetRef.unregister(getAssetTableModel());
						assetRef = assetRef.register(getAssetTableModel(), true);
						setRootAssetRef(assetRef);
					}
				} else {
					logger.info("No basket asset found for component " + this);
					if (oldRootAssetRef != null && oldRootAssetRef.isRegistered()) {
						oldRootAssetRef.unregister(getAssetTableModel());
					}
					// no basket query created
					setRootAssetRef(null);
				}


				updateWindowTitle();
				// Reusing the existing child query is only valid when the root ref is the same
				// object and a query already exists, or there is no root at all; a new root or a
				// missing query needs a fresh query built from the basket's search XML.
				if (oldRootAssetRef == rootAssetRef && (rootAssetRef == null || getAssetTableModel().getQuery() != null)) {
					refreshChildQuery();
				} else {
					executeNewChildQuery(); // base asset has changed
				}
			}
		};
		action.start();
	}

	private void executeNewChildQuery() {
		if (rootAssetRef == null) {
			getAssetTableModel().clear();
			return;
		}

		AppWindow window = getController().getAppWindow();

		XMLAssetQuery query;
		// A saved search XML defines the rows, with an optional limit; a limit of 0 or less keeps
		// the default row limit.
		if (rootAssetRef.getAsset().getSearchXml() != null) {
			AXml searchXml = rootAssetRef.getAsset().getSearchXml().find("query");
			int limit = searchXml.getAttrInt("limit", -1);
			query = new XMLAssetQuery(searchXml);
			if (limit > 0) {
				query.setRowLimit(limit);
			}
		} else {
			// fallback for old style children node definition (not returning the basket asset itself as a row)
			query = new XMLAssetQuery();
			XMLAssetQueryBase.TreeQuery treeQuery = query.createChildTreeQuery();
			treeQuery.setRecursive(false);
			treeQuery.addStartAsset(rootAssetRef.getId());
		}
		// The basket asset is passed as an updated ref so it stays in the result whenever the
		// query is refreshed.
		query.setUpdatedAssetRefs(Collections.singleton(rootAssetRef));
		getAssetTableModel().executeQuery(query, window, window.getDefaultActionStateListener(), null);
	}

	private void refreshChildQuery() {
		if (!getContext().getState().isVisible()) {
			this.childRefreshPending = true;
			return;
		}
		this.childRefreshPending = false;

		// The cast assumes the model's query was built by executeNewChildQuery.
		XMLAssetQuery query = (XMLAssetQuery)getAssetTableModel().getQuery();
		if (query != null && rootAssetRef != null) {
			// just to be safe that the root asset is always in the list
			query.setUpdatedAssetRefs(Collections.singleton(rootAssetRef));
		}
		getAssetTableModel().refresh();
	}

	@Override
	protected void updateWindowTitle() {
		// this is ok if a basket key is configured,
		// otherwise the name of the basket object shall be the window title
		if (this.basketKey == null && this.rootAssetRef != null && this.rootAssetRef.isRegistered()) {
			final String titlePrefix = getContext().getDefaultWindowTitle();
			getContext().setWindowTitle(titlePrefix + " \"" + this.rootAssetRef.getName() + "\"");
		}
	}

	@Override
	public void savePreferences(final AXml commonPrefXml, final AXml instancePrefXml) {
		super.savePreferences(commonPrefXml, instancePrefXml);

		// With a configured key the attribute is cleared, so a later reload cannot pick up a stale
		// basket id.
		if (basketKey == null && rootAssetRef != null) {
			instancePrefXml.setAttr("basket-asset-id", rootAssetRef.getId());
		} else {
			// delete this setting, 'keys' could have been configured differently
			instancePrefXml.setAttr("basket-asset-id", null);
		}

		instancePrefXml.setAttr(PROPERTY_READONLY, TypeConversion.toBoolean(getContext().getProperty("readonly"), false));
	}

	@Override
	public void componentStateChanged(final ComponentState oldState, final ComponentState newState) {
		super.componentStateChanged(oldState, newState);
		// Refreshes are skipped while the window is still initializing; windowRealized handles the
		// pending full refresh then.
		if (!oldState.isVisible() && newState.isVisible() && !getController().getWindow().isInitializationActive()) {
			if (this.fullRefreshPending) {
				fullRefreshAsync();
			} else if (this.childRefreshPending) {
				refreshChildQuery();
			}
		}
	}

	/**
	 * Queries or creates the basket asset on the server.
	 * @return	Returns the basket asset or {@code null} if not available.
	 */
	private AssetRef queryOrCreateBasketAsset(Action action, String basketId, boolean isCreate) throws RMIClientCommandException {
		// The server command receives the basket key as the setting attribute of a config element.
		AXml append = AXml.createElement("append");
		AXml configXml = AXml.createElement("config");
		append.appendChild(configXml);
		configXml.setAttr("setting", basketId);
		RMIRequest rmi = new RMIRequest();
		rmi.setAppendData("", append);
		rmi.expectResultSlots(new String[] { "data" });
		rmi = ApplicationSession.getSession().executeSyncRmiCommand(
				isCreate ? "basket.create-basket-asset" : "basket.query-basket-asset", rmi, new CancelerImpl(action))
		.getRequest();
		AXml data = rmi.getXmlSlot("data");
		if (data == null) {
			return null;
		}
		// findEx is used, so a data slot without an asset is not answered with null. The asset
		// element is removed from the response before the temporary asset is created from it.
		final AXml assetXml = data.findEx("asset");
		assetXml.remove();
		return AssetFactory.createTempAsset(ApplicationSession.getSession().getDatabaseName(), assetXml);
	}

	@Override
	protected AssetViewerDropHandler createDropHandler() {
		return new BasketDropHandler();
	}

	private final class BasketDropHandler extends DefaultAssetViewerDropHandler {
		BasketDropHandler() {
			super(BasketQueryComponent.this.getController().getAppWindow(), null);
		}

		@Override
		public void handleDrop(final Transferable transferable, final AssetRef dropAssetRef, final DirectedAssetRelType assetRelConstrOpt, final int dropModifiers, final boolean forceSupressConfirmationDialogs, final InsertPosition insertPosition) throws UserCancelledException {

			// A drop is ignored when there is no key to create a basket from and no existing
			// basket.
			if (basketKey == null && rootAssetRef == null) {
				return; // no basket configured or existing
			}

			// check for internal drag-n-drop
			final AssetTransferable assetTransferable = JavaClientFlavorUtil.getAssetQueryTransferable(transferable);
			if (assetTransferable != null) {
				final DockableComponent originatingComponent = assetTransferable.getDockableComponentOpt();
				// Dropping a basket's own rows back onto itself does nothing.
				if (originatingComponent == BasketQueryComponent.this) {
					return;
				}
				handleAssetDrop(assetTransferable.getTransferAssets());
			} else {

				// basket has no root asset yet
				if (rootAssetRef == null) {
					loadBasketAssetRefAndDrop(transferable);
				} else {
					// A drop onto empty space targets the basket asset itself. In that case
					// confirmation dialogs are suppressed.
					super.handleDrop(transferable, dropAssetRef != null ? dropAssetRef : rootAssetRef,
							assetRelConstrOpt, dropModifiers, dropAssetRef == null, insertPosition);
				}
			}
		}

		/**
		 * Handle drop on table with no root asset = no configured basket asset.
		 */
		private void loadBasketAssetRefAndDrop(final Transferable transferable) throws UserCancelledException {

			final ApplicationSession appSession = AbstractApplication.getInstance().getSession();
			if (!appSession.isOnline()) {
				return;
			}

			if (dropWindow == null) {
				BasketQueryComponent.this.logger.warning("Drop not possible: not on AppWindow");
				return;
			}
			Window window = dropWindow.getWindowComponent();
			window.toFront();
			window.setVisible(true);

			if (transferable == null) {
				BasketQueryComponent.this.logger.finer("- transferable is null");
				return;
			}


			final boolean isTemplateTreeNodeFlavor = transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR);

			final long assetId;
			final FileBase[] dropFiles;
			final URL[] dropURLs;
			if (isTemplateTreeNodeFlavor) {
				try {
					assetId = TemplateUtil.getTransferredAssetId(transferable);
					dropFiles = null;
					dropURLs = null;
				} catch (IOException e) {
					// A failure to read the template id aborts the drop as a user cancellation.
					throw new UserCancelledException(true);
				}
			} else {
				assetId = -1;
				// get all dragged files
				dropFiles = FlavorUtil.getTransferFiles(transferable, AppEnvironment.isWindows() && OutlookDD.isDataAvail());
				dropURLs = FlavorUtil.getTransferURLs(transferable);
			}


			// create the basket asset, then handle the dropped data
			new AsyncUIAction(getController().getAppWindow(), "Create basket asset") {
				private volatile AssetRef assetRefBasket;

				@Override
				protected void execute() throws UserCancelledException, Throwable {
					// Without a configured key, assetRefBasket stays null, so the root is cleared
					// when the action completes.
					if (basketKey != null) {
						// window with configured basket key attribute in window definition
						assetRefBasket = queryOrCreateBasketAsset(this, basketKey, true);
					}
				}

				@Override
				protected void doInEventDispatchThread(final Action.ActionState state) {

					if (state == Action.ActionState.COMPLETED) {
						try {
							// The root set here is not registered with the table model, unlike the
							// roots set in fullRefreshAsync.
							setRootAssetRef(assetRefBasket);

							// template tree node flavor --> apply template to the asset
							if (isTemplateTreeNodeFlavor) {
								new AsyncUIAction(BasketDropHandler.this.dropWindow, "Apply template") {
									@Override
									protected void execute() throws UserCancelledException, Throwable {
										// check if template asset can be loaded, so check for read-permission on the template
										AssetRef dragAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, assetId, 0);
										if (dragAssetRef == null) {
											return;
										}

										DirectedAssetRelType assetRelInfo
										= new DirectedAssetRelType(AssetTyping.AssetRelSubType.USER, false);


										ApplyTemplateAction action = new ApplyTemplateAction(appSession, dragAssetRef, rootAssetRef, assetRelInfo.relType, null);
										executeNextEx(action);
									}
								}.start();
							}
							// drop files on existing asset --> import data into this asset
							else if (isValidDropFiles(dropFiles)) {
								handleDroppedFiles(appSession, rootAssetRef, dropFiles, null, true);
							} else if (dropURLs != null && dropURLs.length > 0) {
								handleDroppedURLs(appSession, rootAssetRef, dropURLs, null);
							}

							executeNewChildQuery();
						} catch (UserCancelledException e) {
							logger.log(Level.SEVERE, e.getMessage());
						}
					}
				}
			}.start();
		}
	}

	private AssetRef[] filterAssetRefByBasketPermission(AssetRef[] assets) {
		LinkedList<AssetRef> filteredAssets = new LinkedList<AssetRef>();
		for (AssetRef assetRef : assets) {
			// check basket permission for assets
			if (AssetPermissionManager.hasAssetPermission("app_basket_all", assetRef)) {
				filteredAssets.add(assetRef);
			}
		}
		// When no asset has the permission, this returns an empty array, and the caller stops.
		return filteredAssets.toArray(new AssetRef[filteredAssets.size()]);
	}

	private void handleAssetDrop(AssetRef[] assets) {
		final ServerAction serverAction = ApplicationSession.getSession().getServerAction("basket.add-to-basket");
		if (serverAction == null) {
			return;
		}

		// check for basket permission
		assets = filterAssetRefByBasketPermission(assets);
		if (assets.length == 0) {
			return;
		}

		final AXml assetsXml = AXml.createElement("assets");
		for (AssetRef assetRef : assets) {
			assetsXml.appendChild(assetRef.xml().cloneMutableFlat());
		}
		AXml configXml = AXml.createElement("config");
		if (rootAssetRef != null) {
			configXml.setAttr("basket-asset-id", rootAssetRef.getId());
		}
		// The key is sent even when a basket id is present. When no basket exists yet, the server
		// can create the basket from this setting.
		configXml.setAttr("setting", basketKey);
		final ServerActionAction theAction = new ServerActionAction(ApplicationSession.getSession(), serverAction, Arrays.asList(new AXml[] { configXml, assetsXml }));
		theAction.setObjectsToLock(assets);
		theAction.setOwner(getController().getWindow());

		// case: basket created, refresh asset query
		if (rootAssetRef == null) {
			theAction.addStateListener(new ActionStateListener() {
				@Override
				public void stateChanged(Action action, Action.ActionState newState) {
					if(newState == Action.ActionState.COMPLETED) {
						// this fires only an event and does not execute directly but notifies the EDT
						AbstractUIApplication.getInstance().fireApplicationEvent(new ApplicationEvent(BasketQueryComponent.this, EVENT_BASKET_CREATED));
					}
				}
				@Override
				public boolean invokeOnEDT() { return true; }
				@Override
				public boolean invokeAndWait() { return false; }
			});
		}

		final Progress progressDialog = getContext().getProgressWindow().getProgressListener(theAction, true);
		ActionManager.execute(theAction, progressDialog, getContext().getDefaultActionStateListener());
	}

	private void handleDetach() {
		final AssetSelection selection = getContext().getSelection(AssetSelection.class);
		if (selection != null && !selection.isEmpty()) {

			final ServerAction serverAction = ApplicationSession.getSession().getServerAction("basket.remove-from-basket");
			if (serverAction == null) {
				return;
			}

			final AXml assetsXml = AXml.createElement("assets");
			for (AssetRef assetRef : selection.getSelectedItems()) {
				assetsXml.appendChild(assetRef.xml().cloneMutableFlat());
			}
			AXml configXml = AXml.createElement("config");
			// Here the basket id is sent instead of the key; the key is used only when there is no
			// root asset.
			if (rootAssetRef != null) {
				configXml.setAttr("basket-asset-id", rootAssetRef.getId());
			} else {
				configXml.setAttr("setting", basketKey);
			}
			final ServerActionAction theAction = new ServerActionAction(ApplicationSession.getSession(), serverAction, Arrays.asList(new AXml[] {configXml, assetsXml}));
			theAction.setObjectsToLock(selection.getAssets());
			theAction.setOwner(getController().getWindow());
			final Progress progressDialog = getContext().getProgressWindow().getProgressListener(theAction, true);
			ActionManager.execute(theAction, progressDialog, getContext().getDefaultActionStateListener());
		}
	}

	@Override
	protected AssetViewerEventHandler createAssetViewerEventHandler() {
		return new AssetTableEventHandler() {
			@Override
			public void handleKeyPressed(final KeyEvent e, ComponentContext context) {
				// Delete and Backspace remove the selected assets from the basket; the assets
				// themselves are not deleted.
				if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					handleDetach();

				} else {
					super.handleKeyPressed(e, context);
				}
			}
		};
	}

	@Override
	public void applicationEvent(ApplicationEvent event) {
		super.applicationEvent(event);
		if (event.getKey() == EVENT_BASKET_CREATED) {
			fullRefreshAsync(); // triggers fetching the new basket asset
		}
	}


}
