/*
 * Shows the actual child elements of one asset in a drag-and-drop table and lets the user reorder
 * them, then saves the new order through an asset transaction. showWindow reuses an open window
 * for an equal asset ref or builds a new one, whose init registers the save service, records the
 * child idx chain and builds the table. Drops rearrange table rows and set the modified flag;
 * doSave moves each element to the sequence index of its row and executes a transaction.
 * Asset-manager events update the read-only state, drop unsaved order when the children changed
 * and refresh the rows, while transaction state callbacks restore the modified flag when a save
 * does not end COMPLETED.
 */
package com.evtator.client.javaclient.assetelements;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.etable.RowData;
import com.evtator.client.uisupport.actions.SaveUIAction;
import com.evtator.client.uisupport.actions.ZoomUIAction;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AbstractWindowEditActions;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.etable.ETableModel;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Check;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.DialogDefConstants;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JRootPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * This window displays the actual child elements of a parent asset and allows
 * to reorder the elements by drag and drop.
 */
public class AssetElementsWindow extends AbstractWindow implements ZoomUIAction.ZoomableWindow, AssetEventListener, DnDETable.DropHandler, ActionStateListener
{
	private static final String WINDOW_KEY = "asset-elements-window";
	/**
	 * Row heights per zoom level; zoomLevel is one-based into this array, so level 1 uses 50 and
	 * level 3 uses 150.
	 */
	private static final int[] zoomRowHeights = new int[] { 50, 100, 150 };

	private AssetRef assetRef;
	/**
	 * True when the asset application denies reordering or the asset is checked out; blocks
	 * dragging, dropping and saving.
	 */
	private boolean isReadonly;
	/**
	 * Set by the first drop, cleared by a save or when asset changes make the unsaved order
	 * invalid.
	 */
	private boolean isModified;
	/**
	 * Last seen checkout state, so assetsChanged can tell when the asset stops being checked out
	 * and recompute isReadonly.
	 */
	private boolean isCheckedout;

	private ElementDataProvider columnDataProvider;
	private EScrollPane scrollPane;
	private DnDETable table;
	/**
	 * One-based zoom level between 1 and zoomRowHeights.length, stored as the "zoomfactor"
	 * preference.
	 */
	private int zoomLevel = 1;
	/**
	 * Idx values of the actual children at the last update, in sequence order;
	 * areElementsStillValid compares against it.
	 */
	private ArrayList<Integer> childChain = new ArrayList<Integer>();


	/**
	 * Private, so windows are only made through showWindow; read-only and checkout state are known
	 * before init runs.
	 */
	private AssetElementsWindow(AssetRef assetRef)
	{
		super(WINDOW_KEY);
		this.assetRef = assetRef;
		this.isReadonly = checkReadonly(assetRef);
		this.isCheckedout = assetRef.getAsset().isCheckedout();
	}

	@Override
	protected WindowImpl createWindowComponent()
	{
		return new FrameImpl(this);
	}

	@Override
	protected void init(Map<String, Object> properties)
	{
		// The ref returned by register replaces the one given to the constructor, and every later
		// read of the asset goes through it.
		assetRef = assetRef.register(this, false);

		// Save is offered only while the window is writable and has an unsaved order.
		registerService(WindowEditActions.class, new AbstractWindowEditActions() {
			@Override
			public boolean canSave() {
				return !isReadonly && isModified;
			}

			@Override
			public void doSave() throws Exception {
				if (!canSave()) return;
				// The new order is applied to the asset reached through a temporary ref, and that
				// ref is what the transaction action receives.
				AssetRef tempAssetRef = assetRef.createTempAssetRef();
				// Table row i becomes sequence index i, and the element is found by the row's idx
				// rather than by position; rows showing idx 7 then 3 move element 7 to index 0 and
				// element 3 to index 1.
				for (int i = 0; i < table.getETableModel().getSize(); i++) {
					@SuppressWarnings({ "unchecked" })
					RowData<AssetElement> rowData = (RowData<AssetElement>)table.getETableModel().getElement(i);
					@SuppressWarnings({ "unchecked" })
					AssetElement element = tempAssetRef.getAsset().struct()
							.getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, rowData.data.getIdx());
					// A row whose idx has no actual element in the temporary asset is reported
					// through Check.notNull with the idx and asset.
					Check.notNull(element,
							"actual asset element with index {0} not found for asset {1}", rowData.data.getIdx(), assetRef);
					element.struct().moveToSequenceIndex(i);
				}

				// The flag is cleared before the transaction runs; stateChanged sets it again if
				// the transaction ends in any state other than COMPLETED.
				setModified(false);

				AssetTransaction assetTransaction = new AssetTransaction(appSession);
				AssetApplication application = AssetApplicationManager.getInstance()
						.getAssetApplication(tempAssetRef.getAsset().getActualApplication());
				AssetAction action =
						application.createAssetAction(appSession, tempAssetRef, 11);
				assetTransaction.add(action);
				// This window is added as a second listener so its stateChanged sees the
				// transaction's final state.
				assetTransaction.addStateListener(getDefaultActionStateListener());
				assetTransaction.addStateListener(AssetElementsWindow.this);
				ActionManager.execute(assetTransaction);
			}
		});

		// The chain is recorded before the table is built, so the first assetsChanged compares
		// against the children seen at opening.
		updateChildChain();
		init();
	}

	/**
	 * Records every actual child in sequence order with no deleted filter, unlike the rows built
	 * by refreshTableModel.
	 */
	private void updateChildChain()
	{
		childChain.clear();
		for (AssetElement element: assetRef.getAsset().struct().getActualChildSequenceIter()) {
			childChain.add(element.getIdx());
		}
	}

	/**
	 * Undoes the listener and drag-and-drop registration made in init.
	 */
	@Override
	protected void cleanupOnClose()
	{
		DefaultAssetManager assetManager = AbstractUIApplication.getInstance().getAssetManager();
		assetManager.removeListener(this);
		DnDUtil.unregisterDnDFrame(getWindowComponent());
	}

	@Override
	protected void savePreferences(AXml windowPrefXml, AXml instancePrefXml)
	{
		// Only the zoom level is stored per instance; init reads it back with a default of 1.
		instancePrefXml.setAttr("zoomfactor", zoomLevel);
	}

	/**
	 * Must run after rebuildTable, since it reads the row count; with one or no rows dragging is
	 * off even when writable.
	 */
	private void readonlyStateChanged()
	{
		// don't allow dragging if readonly or fewer than two rows
		table.setDragEnabled(!isReadonly && table.getETableModel().getSize() > 1);
		updateTitle();
	}


	/**
	 * Must be called on the event dispatch thread; a window whose asset ref equals the given one
	 * is brought to front and returned instead of opening a second one.
	 */
	public static AssetElementsWindow showWindow(ApplicationSession appSession, AssetRef assetRef)
	{
		assert SwingUtilities.isEventDispatchThread(): "AssetElementsWindow.showWindow not called in EDT";

		for (AssetElementsWindow window: WindowRegistry.getWindows(AssetElementsWindow.class)) {
			if (window.assetRef.equals(assetRef)) {
				window.showWindow();
				return window;
			}
		}

		AssetElementsWindow window = new AssetElementsWindow(assetRef);
		window.initWindow();
		window.showWindow();
		return window;
	}


	private void init()
	{
		// Read before rebuildTable, which applies it through zoom.
		zoomLevel = getPreferenceElement(true).getAttrInt("zoomfactor", 1);
		// Created first because the table constructor in rebuildTable takes it.
		columnDataProvider = new ElementDataProvider(appSession, logger);

		rebuildTable();

		DnDUtil.registerDnDFrame(getWindowComponent());
		readonlyStateChanged();

		DefaultAssetManager assetManager = AbstractUIApplication.getInstance().getAssetManager();
		assetManager.addListener(this);

		// Plus and minus with the platform menu shortcut key are bound only when both zoom actions
		// exist.
		int cmdMask = getRootPane().getToolkit().getMenuShortcutKeyMask();
		UIAction zoomInAction = getUIActionController().getUIAction("zoom-in");
		UIAction zoomOutAction = getUIActionController().getUIAction("zoom-out");
		if (zoomInAction != null && zoomOutAction != null) {
			JRootPane rootPane = getRootPane();
			UIUtilities.setupWindowKeyboardAction(rootPane, '+', cmdMask, zoomInAction);
			UIUtilities.setupWindowKeyboardAction(rootPane, '-', cmdMask, zoomOutAction);
		}
	}

	/**
	 * Builds a fresh table from the "table-asset-elements" dialog definition and swaps it into the
	 * content pane, carrying the old rows across so an unsaved order survives a rebuild.
	 */
	private void rebuildTable()
	{
		List<Object> oldRows = null;
		if (table != null) {
			oldRows = table.getETableModel().getElements();
		}

		Container contentPane = getMainPane();
		AXml dialogXml = appSession.getDialogDefinitionXml();
		UserPreferences prefs = appSession.getUserPreferences();
		table = new DnDETable(getAppWindow(), dialogXml, "table-asset-elements", columnDataProvider, this, prefs.getXml());
		// The provider must know the table it now serves, including after each rebuild.
		columnDataProvider.setTable(table);

		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Null on the first build; later the old scroll pane is removed so only one table is
		// shown.
		if (scrollPane != null) {
			contentPane.remove(scrollPane);
		}
		scrollPane = new EScrollPane(table);
		AppletUtil.removeVisualMargin(scrollPane);
		contentPane.add(scrollPane, BorderLayout.CENTER);
		table.installDnDSupport(getAppWindow(), scrollPane.getViewport());

		// Copying the old row list keeps the order the user dragged; refreshTableModel(true) then
		// refreshes those rows in place when modified.
		if (oldRows != null && oldRows.size() > 0) {
			table.getETableModel().setElements(oldRows);
		}

		refreshTableModel(true);
		zoom(zoomLevel);
	}


	@Override
	public void applicationEventSub(ApplicationEvent event)
	{
		// Only a change of window definitions needs a new table, since columns come from the
		// dialog definition.
		if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
			rebuildTable();
		}
	}

	/**
	 * Read-only when the asset application lacks reorder permission or the asset is checked out.
	 */
	private static boolean checkReadonly(AssetRef assetRef)
	{
		return
			!AssetApplicationManager.getInstance().getAssetApplication(assetRef.getAsset().getActualApplication())
				.hasPermissionReorderElements(assetRef) ||
			assetRef.getAsset().isCheckedout();
	}

	/**
	 * Update the title string.
	 */
	private void updateTitle()
	{
		if (isReadonly) {
			setTitle(appSession.getLocalizedString("asset-elements-window-title-readonly", new Object[] { assetRef.getName() }));
		} else {
			setTitle(appSession.getLocalizedString("asset-elements-window-title", new Object[] { assetRef.getName() }));
		}
	}

	/**
	 * With unsaved changes and keepElementOrder, rows are updated in place so the user's order
	 * stays; otherwise the list is rebuilt in asset sequence order, skipping deleted elements and
	 * reusing row objects with the same idx. Afterwards earlier selected indices are selected
	 * again when still in range: rows 2 and 5 with four rows left reselect only row 2.
	 */
	private void refreshTableModel(boolean keepElementOrder)
	{
		// Taken before the model changes, since selection is restored by index, not by element.
		int[] selectedRows = table.getSelectedRows();

		if (isModified && keepElementOrder) {
			for (AssetElement element: assetRef.getAsset().struct().getActualChildSequenceIter()) {
				RowData<AssetElement> rowData = getRowData(element);
				assert rowData != null;
				AXml xml = createRowXml(element);

				// Forces previews to load again for the updated element.
				rowData.mustReloadPreviews = true;
				rowData.previewIsLoading = false;
				rowData.data = element;
				rowData.xml = xml;
			}
			table.getETableModel().elementsChanged();
		} else {
			List<RowData<AssetElement>> resultRowDatas = new ArrayList<RowData<AssetElement>>();
			for (AssetElement element: assetRef.getAsset().struct().getActualChildSequenceIter()) {
				if (!element.isDeleted()) {
					AXml xml = createRowXml(element);
					RowData<AssetElement> rowData = getRowData(element);
					if (rowData == null) {
						rowData = new RowData<AssetElement>(element, xml);
					} else {
						rowData.mustReloadPreviews = true;
						rowData.previewIsLoading = false;
						rowData.data = element;
						rowData.xml = xml;
					}
					resultRowDatas.add(rowData);
				}
			}
			table.getETableModel().setElements(resultRowDatas);
		}

		ListSelectionModel selectionModel = table.getSelectionModel();
		int nRows = table.getETableModel().getSize();
		for (int i: selectedRows) {
			if (i < nRows) {
				selectionModel.addSelectionInterval(i, i);
			}
		}
	}

	/**
	 * Counts parent relations whose getParentCurrversion() is 0 and stores the count as
	 * corpus:placement-counter on a deep mutable clone of the element xml; three parent relations
	 * with two such values give 2.
	 */
	private AXml createRowXml(AssetElement element)
	{
		int count = 0;
		for (AssetElementRel<?> parentElementRel: element.struct().getParentAssetElementRelIter()) {
			if (parentElementRel.getParentCurrversion() == 0) {
				count++;
			}
		}
		AXml xml = element.xml().cloneMutableDeep();
		xml.setDataAttr("corpus:placement-counter", count);
		return xml;
	}

	/**
	 * Check if the asset's actual elements are still valid after a new asset version has been received.
	 * They are still valid if the number of actual elements hasn't changed and each is still present.
	 * @return {@code true} if the elements are still valid
	 */
	private boolean areElementsStillValid()
	{
		// The number of actual children and their idx values are compared with the chain recorded
		// at the last update, not their order.
		List<AssetElement> newChildChain = assetRef.getAsset().struct().getActualChildSequenceIter().toList();
		if (newChildChain.size() != childChain.size()) return false;
		for (AssetElement element: newChildChain) {
			// Order is ignored: a chain of 4, 7, 9 accepts 9, 4, 7 but rejects 4, 7, 8.
			if (!childChain.contains(element.getIdx())) return false;
		}
		return true;
	}


	/**
	 * Linear search by idx over the current rows; returns null when no row holds that element.
	 */
	private RowData<AssetElement> getRowData(AssetElement element)
	{
		for (Object item: table.getETableModel().getElements()) {
			@SuppressWarnings({ "unchecked", "cast" })
			RowData<AssetElement> rowData = (RowData<AssetElement>)item;
			if (rowData.data.getIdx() == element.getIdx()) {
				return rowData;
			}
		}
		return null;
	}


	/**
	 * Supplies previews from the element's thumbnail storage, passing the first "master" storage
	 * item and the element's asset DTO along.
	 */
	private static final class ElementDataProvider extends DataProvider<AssetElement>
	{
		public ElementDataProvider(ApplicationSession appSession, Logger logger)
		{
			super(appSession, logger);
		}

		@Override
		protected Object getPreviewAsync(RowData<AssetElement> rowData, ColumnDef column,
				DialogDefConstants.PREVIEW_TYPE previewType)
		{
			StorageItem thumbnailStorage = AssetPermissionManager.getThumbnailStorage(rowData.data);
			StorageItem masterStorage = rowData.data.struct().getStorageItemIter("master").first();
			return getPreviewAsync(rowData, column, previewType,
					new StorageItem[] { thumbnailStorage }, rowData.data.getAssetDTO(), masterStorage);
		}
	}


	@Override
	public boolean canZoomIn()
	{
		// With three heights, zooming in stops at level 3.
		return zoomLevel < zoomRowHeights.length;
	}

	@Override
	public boolean canZoomOut()
	{
		return zoomLevel > 1;
	}

	@Override
	public void zoomIn()
	{
		if (zoomLevel == zoomRowHeights.length) return;
		zoomLevel++;
		zoom(zoomLevel);
	}

	@Override
	public void zoomOut()
	{
		if (zoomLevel == 1) return;
		zoomLevel--;
		zoom(zoomLevel);
	}

	/**
	 * Level 2 selects index 1, a height of 100; every row is marked for refresh and a model change
	 * is fired so previews reload at the new size, then the zoom actions are re-enabled or
	 * disabled.
	 */
	private void zoom(int zoomLevel)
	{
		int rowHeight = zoomRowHeights[zoomLevel - 1];
		table.setCellRowHeight(rowHeight);

		// trigger preview image reload
		ETableModel model = table.getETableModel();
		int n = model.getSize();
		for (int i = 0; i < n; i++) {
			@SuppressWarnings("unchecked")
			RowData<AssetElement> rowData = (RowData<AssetElement>)model.getElement(i);
			rowData.mustRefresh = true;
		}

		// trigger elements changed to reload preview images
		table.getETableModel().elementsChanged();

		getUIActionController().updateUIActions(ZoomUIAction.class);
	}


	/**
	 * Ignores other assets. A new checkout makes a writable window read-only, dropping any unsaved
	 * order with a warning; leaving checkout recomputes permissions. Then unsaved order is dropped
	 * if the children changed, and the chain and rows are refreshed. Dialogs are posted with
	 * invokeLater so they appear after this handler returns.
	 */
	@Override
	public void assetsChanged(AssetRef[] assetRefs)
	{
		if (!AssetUtil.containsSameAssetRef(assetRefs, assetRef)) return;

		if (assetRef.getAsset().isCheckedout()) {
			isCheckedout = true;
			if (!isReadonly) {
				if (isModified) {
					setModified(false);
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							String message = appSession.getLocalizedString("asset-elements-window-message-asset-checkedout-modified");
							DialogFactory.showWarningDialog("", message, getWindowComponent());
						}
					});
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							String message = appSession.getLocalizedString("asset-elements-window-message-asset-checkedout");
							DialogFactory.showWarningDialog("", message, getWindowComponent());
						}
					});
				}
				isReadonly = true;
				readonlyStateChanged();
			}
		} else if (isCheckedout) {
			isCheckedout = false;
			isReadonly = checkReadonly(assetRef);
			readonlyStateChanged();
		}
		// Without unsaved changes the order is treated as valid without comparing; a checkout
		// above may already have cleared the flag.
		boolean elementsValid = !isModified || areElementsStillValid();
		if (!elementsValid) {
			setModified(false);
			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					String message = appSession.getLocalizedString("asset-elements-window-message-asset-modified");
					DialogFactory.showWarningDialog("", message, getWindowComponent());
				}
			});
		}
		updateChildChain();
		// When not modified, refreshTableModel rebuilds in asset order even if elementsValid is
		// true.
		refreshTableModel(elementsValid);
	}

	@Override
	public void assetsRemoved(AssetRef[] assetRefs)
	{
		// Warning and close are both deferred to the event queue, the close running after the
		// dialog call returns.
		if (!AssetUtil.containsSameAssetRef(assetRefs, assetRef)) return;

		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				String message = appSession.getLocalizedString("asset-elements-window-message-asset-deleted");
				DialogFactory.showWarningDialog("", message, getWindowComponent());
				close();
			}
		});
	}

	@Override
	public void assetsAssigned(long[] assetIDs, int[] partyIDs)
	{
		// not interested in this event
	}

	@Override
	public void assetsNew(AssetRef[] assetRefs)
	{
		// not interested in this event
	}

	/**
	 * Rejected when read-only. Clones of the dragged rows are inserted at insertRow into a copy of
	 * the current list, then each dragged row is removed with LinkedList.remove, which drops the
	 * first equal element; with identity equality, rows A B C D with A dropped at 3 give A B C A'
	 * D, then B C A' D.
	 */
	@Override
	public boolean handleInsert(Collection<?> draggedRows, int insertRow, int action, int modifiers)
	{
		if (isReadonly) return false;

		List<RowData<AssetElement>> newRows = new ArrayList<RowData<AssetElement>>(draggedRows.size());
		for (Object rowData: draggedRows) {
			@SuppressWarnings({ "unchecked" })
            RowData<AssetElement> clonedRowData = (RowData<AssetElement>)((RowData<?>)rowData).clone();
			newRows.add(clonedRowData);
		}

		LinkedList<RowData<AssetElement>> elements = new LinkedList<RowData<AssetElement>>();
		for (Object rowData: table.getETableModel().getElements()) {
			@SuppressWarnings({ "unchecked" })
            RowData<AssetElement> element = (RowData<AssetElement>)rowData;
			elements.add(element);
		}
		// insertRow counts positions before the originals are removed and must lie between 0 and
		// the row count, or LinkedList.addAll throws IndexOutOfBoundsException.
		elements.addAll(insertRow, newRows);
		for (Object draggedRow: draggedRows) {
			elements.remove(draggedRow);
		}
		table.getETableModel().setElements(elements);

		if (!isModified) {
			setModified(true);
		}

		return true;
	}

	@Override
	public boolean handleDropOnElement(Collection<?> draggedRows, int targetRow, int action, int modifiers)
	{
		// no dropping on this table
		return false;
	}

	/**
	 * @param modified The isModified to set.
	 */
	private void setModified(boolean modified)
	{
		this.isModified = modified;
		getUIActionController().updateUIActions(SaveUIAction.class);
	}


	@Override
	public boolean invokeAndWait()
	{
		return false;
	}

	@Override
	public boolean invokeOnEDT()
	{
		return true;
	}

	@Override
	public void stateChanged(Action action, Action.ActionState newState)
	{
		// Only a transaction that ends in a state other than COMPLETED marks the window modified
		// again; intermediate states leave the flag cleared by doSave.
		if (newState.isCompleteState() && newState != Action.ActionState.COMPLETED)
			setModified(true);
	}

}
