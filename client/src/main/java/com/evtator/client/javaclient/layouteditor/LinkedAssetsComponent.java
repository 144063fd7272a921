/*
 * Shows the assets linked to the layout editor's document in a dockable asset table, keeps the
 * table in step with the editor model and with box selections, and lets assets dropped on it be
 * linked to the document. init takes the LayoutEditorService and its model from the context,
 * builds the table through initLinkedAssetsTable and registers selections and listeners. Model
 * changes pass through refreshAssetQueryInEDT to refreshQuery on the Swing event thread, and user
 * box selections become selected asset ids. Drops reach AssetViewerViewport, which hands them to
 * handleDropOnAssetTable, and that asks the service's controller to create user relations. init
 * must run before the other methods, since it sets the fields they use; dispose releases them.
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.javaclient.assettable.AssetTable;
import com.evtator.client.javaclient.assettable.AssetTableDefinition;
import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.assettable.AssetViewer;
import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.javaclient.assettable.AssetViewerEventHandler;
import com.evtator.client.javaclient.assettable.AssetViewerEventHandlerAdapter;
import com.evtator.client.javaclient.uiactions.CheckoutUIAction;
import com.evtator.client.javaclient.util.DefaultAssetViewerDropHandler;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionWrapper;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.assetquery.AbstractAssetQuery;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.AssetTreeState;
import com.evtator.client.support.assetquery.LabelContentProviderFactory;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.LayoutEditorQueryExecutor;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.RestoreManager;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class LinkedAssetsComponent extends AbstractDockableComponent {

	/**
	 * Passed to AssetTableDefinition with the instance preferences each time the table is built or
	 * rebuilt.
	 */
	private static final String TABLE_KEY = "table-layout-editor-used-assets";
	/**
	 * Read in init from the freshly built table; componentStateChanged swaps between these and the
	 * inactive pair.
	 */
	private Color activeSelectionBackground, activeSelectionForeground;
	private Color inactiveSelectionBackground, inactiveSelectionForeground;

	private AssetTableModel assetTableModel;
	private LayoutEditorService layoutEditorService;
	private LayoutEditorModel model;
	private AssetViewer assetTable;
	private EScrollPane scrollPane;
	private ExprEvaluator exprEvaluator;
	/**
	 * Created once in init from the model and reused each time the viewer is rebuilt.
	 */
	private List<? extends LabelContentProviderFactory.AssetLabelContentProvider> additionalContentProviders;
	/**
	 * Kept so that dispose can remove this listener from the current viewport.
	 */
	private MouseListener viewPortMouseListener;

	public LinkedAssetsComponent() {
		super(new TransparentPanel(new BorderLayout()));
	}

	@Override
	public void init(ComponentContext context) throws Exception {
		super.init(context);
		ApplicationSession appSession = ApplicationSession.getSession();
		// This is the service that LayoutEditorWindow registers; its model backs both the query
		// executor and the label content providers.
		layoutEditorService = context.getService(LayoutEditorService.class); // requested as injected dependency
		model = layoutEditorService.getModel();
		Check.notNull(layoutEditorService, "service LayoutEditorService not installed");

		// The evaluator gets the functions under "functions" in the session's dialog definition
		// XML, when present, and is handed to every viewer that is created.
		exprEvaluator = new ExprEvaluator();
		AXml dialogs = appSession.getDialogDefinitionXml();
		AXml functions = dialogs.find("functions");
		if (functions != null) {
			exprEvaluator.defFunctions(functions);
		}

		additionalContentProviders = LayoutEditorSupport.createContentProviders(model);

		// Related-asset handling is off and the query is not flat. Queries are answered by a
		// LayoutEditorQueryExecutor over the editor model; refreshQuery later casts the executor
		// back to that type to invalidate its caches.
		assetTableModel = new AssetTableModel(context, ApplicationSession.getSession(), 1);
		assetTableModel.setIsRelatedAssetHandlingDisabled(true);
		assetTableModel.setFlatQuery(false);
		assetTableModel.setAssetQueryExecutor(new LayoutEditorQueryExecutor(model));

		initLinkedAssetsTable();

		// The casts require the viewer built by the table definition to be an AssetTable, so these
		// colors can only be read after initLinkedAssetsTable.
		activeSelectionBackground = ((AssetTable)assetTable).getSelectionBackground();
		activeSelectionForeground = ((AssetTable)assetTable).getSelectionForeground();
		inactiveSelectionBackground = Colors.getListSelectionBackgroundInactive();
		inactiveSelectionForeground = Colors.getListSelectionForegroundInactive();

		// Both selections share one asset selection; the LinkedAssetsSelection wrapper gives it a
		// distinct selection type.
		context.registerSelection(assetTableModel.getAssetSelection());
		context.registerSelection(new LinkedAssetsSelection(assetTableModel.getAssetSelection()));

		// The window forwards each model change to every registered ModelListener service, so this
		// listener reaches the table. refreshAssetQueryInEDT accepts calls from any thread.
		context.registerService(LayoutEditorService.ModelListener.class, new LayoutEditorService.ModelListener() {
			@Override
			public void modelChanged(boolean isFullRefresh) {
				refreshAssetQueryInEDT(isFullRefresh);
			}
		});

		// Only changes made by the user, while this panel is visible, are mirrored into the table.
		context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<BoxSelection>(BoxSelection.class) {
			@Override
			public void selectionChanged(BoxSelection selection) {
				if (getContext().getState().isVisible() && selection.isChangedByUser()) {
					syncAssetTableSelectionFromBoxSelection(selection);
				}
			}
		});

		// During window initialization the first query is left to windowRealized, which runs it if
		// no query is set by then.
		if (!getController().getWindow().isInitializationActive()) {
			refreshAssetQueryInEDT(true);
		}

	}

	/**
	 * Creates the asset table with preserved scroll pane.
	 */
	private void initLinkedAssetsTable() {
		// Called from init and again on WINDOW_DEFINITIONS_CHANGED; each call builds a new viewer
		// and scroll pane around the same table model.
		ApplicationSession appSession = ApplicationSession.getSession();

		// preserve state
		final AssetTreeState savedAssetTreeState = assetTableModel.getAssetTreeState().cloneState();

		// create and load asset viewer
		final AXml prefXml = getContext().getInstancePreferences();
		// The definition is read from the instance preferences on every call, so changed
		// preferences or definitions take effect on a rebuild.
		final AssetTableDefinition twd = new AssetTableDefinition(appSession, prefXml, TABLE_KEY);

		JComponent myPanel = getComponent();
		// if we are not in init/the table is created for the first time, we have to destroy existing table and scrollpane
		if(assetTable != null) {
			// On a rebuild, the old scroll pane is removed from the panel and the old viewer is
			// disposed before the new pair is added.
			myPanel.removeAll();
			assetTable.dispose();
			assetTable = null;
		}

		final AssetViewerDropHandler dropHandler = new DefaultAssetViewerDropHandler(getController().getAppWindow(), null);
		// The event handler supplies checkout, Escape and context menu handling for the table.
		final AssetViewerEventHandler eventHandler = new LinkedAssetsTableEventHandler();
		assetTable = twd.createAssetViewer(this, assetTableModel, exprEvaluator, eventHandler, dropHandler, additionalContentProviders);
		// Definition errors are only shown in a dialog; creation stops with IllegalStateException
		// only when no viewer was produced.
		if(twd.hasErrors()) {
			final List<String> errors = twd.getErrors();
			final String description = "Errors in widget definition:";
			DialogFactory.showErrorListDialog(getController().getAppWindow(), null, description, errors, false);
		}
		if (assetTable == null) {
			throw new IllegalStateException("Creation of asset viewer failed");
		}

		// Setup it into scroll pane
		scrollPane = new EScrollPane();
		// The custom viewport wraps the table so that drags and drops anywhere in the visible
		// area, including empty space below the rows, reach handleDrop.
		final JViewport viewport = new AssetViewerViewport();
		viewport.setView(assetTable.getViewerComponent());
		scrollPane.setViewport(viewport);

		myPanel.add(scrollPane, BorderLayout.CENTER);
		Color bgColor = Colors.getListBackground();
		scrollPane.getViewport().setBackground(bgColor);

		// clear the selection when the viewport outside the table is clicked
		viewPortMouseListener = new ViewPortMouseListener(assetTable);
		scrollPane.getViewport().addMouseListener(viewPortMouseListener);

		AppletUtil.removeVisualMargin(scrollPane);

		// The tree state was cloned before the rebuild, and it is reapplied after the change event
		// so the new viewer shows the same state as the old one.
		assetTableModel.fireTreeChanged();

		// restore state
		if (savedAssetTreeState != null) {
			assetTableModel.setAssetTreeState(savedAssetTreeState, true);
		}

	}

	@Override
	public void componentStateChanged(ComponentState oldState, ComponentState newState) {
		// Show the table selection in active or inactive colors depending on the component's activity.
		if (AbstractUIApplication.isSynthetica() && oldState.isActive() != newState.isActive()) {
			// Only with the Synthetica look and feel and only when activity flips: for example, a
			// docked panel that loses activity switches to the inactive colors. Panels in other
			// states keep their current colors.
			if (newState.isDocked()) {
				Color background = newState.isActive() ? activeSelectionBackground : inactiveSelectionBackground;
				Color foreground = newState.isActive() ? activeSelectionForeground : inactiveSelectionForeground;
				((AssetTable)assetTable).setSelectionBackground(background);
				((AssetTable)assetTable).setSelectionForeground(foreground);
			}
		}
	}

	/**
	 * Empty dummy query, executed while no query is set yet, e.g. before the back-end service is ready.
	 */
	private static final class DummyAssetQuery extends AbstractAssetQuery {}

	/**
	 * The Window is realized, if query is not yet updated, now execute it!
	 */
	@Override
	public void windowRealized() {
		// Runs the initial query that init deferred; if a query already exists, nothing more is
		// refreshed here.
		if(assetTableModel.getQuery() == null) {
			refreshAssetQueryInEDT(true);
		}
		super.windowRealized();
	}

	@Override
	public void savePreferences(AXml commonPrefXml, AXml instancePrefXml) {
		if(assetTable != null) {
			assetTable.savePreferences(instancePrefXml);
		}
	}

	@Override
	public void applicationEvent(final ApplicationEvent event) {
		// A definitions change rebuilds the table only when the panel is docked or undocked. A
		// content change calls refreshQuery directly in non-full mode, skipping the running-query
		// check in refreshAssetQueryInEDT.
		if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) { // do nothing, unless docked or undocked
			if (!getContext().getState().isDocked() && !getContext().getState().isUndocked()) { return; }
			initLinkedAssetsTable();
			getComponent().repaint();
		} else if (ApplicationEventKey.WINDOW_CONTENT_CHANGED == event.getKey()) {
			refreshQuery(false);
		}
	}

	/**
	 * Reposts itself onto the event thread when needed. A non-full refresh is dropped while query
	 * actions are running; for example, modelChanged(false) during a running query does nothing. A
	 * full refresh always goes ahead.
	 */
	private void refreshAssetQueryInEDT(final boolean fullRefreshMode) {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					refreshAssetQueryInEDT(fullRefreshMode);
				}
			});
			return;
		}
		if (!fullRefreshMode && assetTableModel.hasRunningQueryActions()) {
			// avoid flicker or setting already changed assetTreeState of running query actions
			return;
		}
		refreshQuery(fullRefreshMode);
	}

	private void refreshQuery(final boolean fullRefreshMode) {
		// to run the table before service (login) is ready, simply fire a dummy query here
		if (assetTableModel.getQuery() == null) {
			assetTableModel.executeQuery(new DummyAssetQuery());
		} else {
			if (fullRefreshMode) {
				((LayoutEditorQueryExecutor) assetTableModel.getAssetQueryExecutor()).invalidateCaches();
			}
			assetTableModel.refresh();
		}
	}

	/**
	 * Adds a relation between document and asset by dnd.
	 * @param transferable the transferable to be dropped on the component
	 * @param x the x coordinate of the drop operation
	 * @param y The y coordinate of the drop operation
	 * @param action The DnD action
	 * @param modifiers The modifiers.
	 * @return true if dragged items are accepted
	 */
	private boolean handleDropOnAssetTable(final Transferable transferable, final int x, final int y, final int action,
			final int modifiers) {
		// Returns false in read-only mode, for transferables without an asset query payload, and
		// for XML with no asset element. Otherwise it returns true, even when no id resolves and
		// an empty list is handed to createUserRelations.
		if(model.isReadonly()) {
			return false;
		}

		AssetTransferable assetQueryTransferable = JavaClientFlavorUtil.getAssetQueryTransferable(transferable);
		if(assetQueryTransferable == null) {
			// something non asset table is dropped
			return false;
		}

		AXml assetTransferableXml = assetQueryTransferable.getXml();
		if (assetTransferableXml.count("asset") == 0) {
			return false;
		}

		ArrayList<AssetRef> draggedAssets = new ArrayList<AssetRef>();

		// Go through dragged assets, convert AXml to AssetRef and add them to collection
		AXml assetDragXml = assetTransferableXml.find("asset");

		// Walks the sibling asset elements through findNext. Each id is mapped to its current
		// version in the registry of the session's database, and ids with no current version are
		// skipped.
		while(assetDragXml != null) {
			final long assetID = assetDragXml.getLongEx("@id");
			final AssetRef dragAssetRef = AssetRegistry.getInstance(ApplicationSession.getSession().getDatabaseName()).getCurrentVersion(assetID);
			if(dragAssetRef != null) {
				draggedAssets.add(dragAssetRef);
			}
			assetDragXml = assetDragXml.findNext();
		}

		layoutEditorService.getController().createUserRelations(draggedAssets);
		return true;
	}

	/**
	 * A reused scratch set that syncAssetTableSelectionFromBoxSelection clears both before and
	 * after use, so it holds nothing between calls.
	 */
	private final Set<Long> tmpSelectedAssetIds = new ListSet(); // no need for thread-safeness

	/**
	 * Synchronize CONTENT Box* selections between {@link BoxSelection}
	 * with {@link AssetTableModel}.
	 *
	 * Convenience: if the placement has collection id we additionally select the collection id
	 * when the selected placed asset is not shown in table.
	 */
	private void syncAssetTableSelectionFromBoxSelection(BoxSelection boxSelection) {
		// Only Box components that have a placement contribute ids; a text box is replaced by what
		// getFirstTextBox returns. The collection id is added when it is positive and the placed
		// asset has no row in the table: with asset 42 in collection 7 and no row for 42, the set
		// becomes {42, 7}.
		tmpSelectedAssetIds.clear();
		for (DocumentComponent component : boxSelection.getComponents()) {
			if (component.isBox()) {
				Box box = (Box) component;
				if (box.isTextBox()) {
					box = box.getFirstTextBox();
				}
				Placement placement = box.getPlacement();
				if (placement != null) {
					tmpSelectedAssetIds.add(placement.getAssetRef().getId());
					if (placement.getCollectionId() > 0
					        && assetTableModel.find(placement.getAssetRef().getId()).length == 0) {
						tmpSelectedAssetIds.add(placement.getCollectionId());
					}
				}
			}
		}
		// The table selection is set from the gathered ids and then scrolled into view; the viewer
		// component must be an AssetTable.
		assetTableModel.setSelection(tmpSelectedAssetIds);
		((AssetTable) assetTable.getViewerComponent()).scrollSelectedRowsToVisible();
		// Directly clear all added ids again.
		tmpSelectedAssetIds.clear();
	}

	/**
	 * The table's event handler: check out a single selected asset, clear the selection on Escape,
	 * and show the context menu through the component context.
	 */
	private final class LinkedAssetsTableEventHandler extends AssetViewerEventHandlerAdapter {
		@Override
		public void checkOutSelectedAssets(AssetTreeNode[] selectedNodes, int modifiers) {
		    // Checkout is done only for exactly one selected node that has an asset; the Alt,
		    // Shift and Ctrl states are read from the modifier mask and passed on.
		    if (selectedNodes.length != 1) {
		    	return;
		    }

			final AssetRef assetRef = selectedNodes[0].getAssetRef();
			if(assetRef == null) {
				return;
		    }

		    boolean isModifierAlt = (modifiers & KeyEvent.ALT_MASK) == KeyEvent.ALT_MASK;
		    boolean isModifierShift = (modifiers & KeyEvent.SHIFT_MASK) == KeyEvent.SHIFT_MASK;
		    boolean isModifierControl = (modifiers & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK;

		    CheckoutUIAction.checkout(ApplicationSession.getSession(), getController().getAppWindow(),
		    		new AssetRef[]{assetRef}, AbstractApplication.getInstance().getAssetManager(),
		    		false, null, getContext().getDefaultActionStateListener(), isModifierAlt,
		    		isModifierShift, isModifierControl);
		}

		@Override
		public void handleKeyPressed(KeyEvent e, ComponentContext context) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				assetTable.clearSelection();
			}
		}

		@Override
		public JPopupMenu showContextMenu(final Component component, AssetTreeNode[] selectedNodes, final int x, final int y) {
			// If the component is not focused and active yet, focus the table first and show the menu later on the EDT.
			if (getContext().getState().isFocused() && getContext().getState().isActive()) {
				getContext().showContextMenu(component, x, y);
			} else {
				assetTable.requestFocusInWindow(); // give it focus first of all!
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						getContext().showContextMenu(component, x, y);
					}
				});
			}
			return null; // we return null here because we already show the popup menu
		}
	}

	@Override
	public void dispose() {
		// The listener is removed from the current viewport, the table model is cleared and
		// disposed, the viewer is disposed, and the references are dropped before the superclass
		// cleanup.
		scrollPane.getViewport().removeMouseListener(viewPortMouseListener);
		assetTableModel.clear();
		assetTableModel.dispose();
		assetTable.dispose();
		assetTableModel = null;
		layoutEditorService = null;
		model = null;
		assetTable = null;
		scrollPane = null;

		super.dispose();
	}

	/**
	 * A left-button press on the viewport outside the table's bounds clears the selection. Both
	 * the bounds and the point are in viewport coordinates: with a 300 pixel high table in a 500
	 * pixel high viewport, a press at y = 400 clears it.
	 */
	public static class ViewPortMouseListener extends MouseAdapter {

		private final AssetViewer viewer;

		ViewPortMouseListener(AssetViewer viewer) {
			this.viewer = viewer;
		}

		/**
		 * When pressing the mouse button outside the table body,
		 * all selections needs to be cleared.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			Rectangle tableBounds = viewer.getViewerComponent().getBounds();
			if (!tableBounds.contains(e.getPoint())) {
				viewer.clearSelection();
			}
		}

	}

	/**
	 * Serves only as a drop target: the drag-source methods return null, handleDrag paints a cue
	 * around the whole viewport, and handleDrop delegates to handleDropOnAssetTable.
	 */
	public class AssetViewerViewport extends JViewport implements DragItemContainer {

		private Rectangle cueRectangle;	// Rectangle enclosing all view contents that we use to paint a cue
		private RestoreManager restoreManager = new RestoreManager(this);

		@Override
		public Transferable createTransferable(Object[] items) {
			return null;
		}

		@Override
		public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
			return null;
		}

		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
			return null;
		}

		@Override
		public Object[] getDragItems(Point dragOrigin) {
			return null;
		}

		@Override
		public Object getItemAt(int x, int y) {
			return null;
		}

		@Override
		public Rectangle getItemBounds(Object item) {
			return null;
		}

		public AppWindow getWindow() {
			return LinkedAssetsComponent.this.getController().getAppWindow();
		}

		@Override
		public void handleDrag(int x, int y) {
			if (x >= 0 && y >= 0) {
				// Nonnegative coordinates mean the drag is over the viewport, so the cue covers
				// its full size; otherwise the cue is cleared. Either way the rectangle goes to
				// the restore manager.
				cueRectangle = new Rectangle(0, 0, getWidth(), getHeight());
			} else {
				cueRectangle = null;
			}
			restoreManager.restore(cueRectangle);
		}

		@Override
		public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
			return handleDropOnAssetTable(transferable, x, y, action, modifiers);
		}

		@Override
		public boolean useActualDropLocationInDestination() {
			return false;
		}

		@Override
		public boolean useVisibleRectangleForDragImage() {
			return true;
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			// Draws two nested 1 pixel black frames. The width - 1 and width - 3 keep the right
			// and bottom edges inside: at width 200 they span x 0..199 and 1..198.
			if (cueRectangle != null) { // paint a cue right now
				g.setColor(Color.BLACK);
				g.drawRect(cueRectangle.x, cueRectangle.y, cueRectangle.width - 1, cueRectangle.height - 1);
				g.drawRect(cueRectangle.x + 1, cueRectangle.y + 1, cueRectangle.width - 3, cueRectangle.height - 3);
			}
		}
	}

	/**
	 * A typed wrapper over the table's asset selection with AssetRef elements, registered in init
	 * next to the raw selection.
	 */
	public static final class LinkedAssetsSelection extends SelectionWrapper<LinkedAssetsSelection, AssetRef> {
		LinkedAssetsSelection(Selection delegate) {
			super(LinkedAssetsSelection.class, delegate);
		}
	}
}
