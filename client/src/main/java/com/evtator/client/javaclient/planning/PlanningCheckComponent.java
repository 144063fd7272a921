/*
 * Shows the result of a planning check as a dockable two-level tree table: one top row per asset,
 * with that asset's check messages as its child rows. init takes the PlanningModel from the
 * context property or waits for the PlanningModel service. It then polls once a second until the
 * model has a root asset reference, and only then builds the table in initContent, which ends by
 * calling initModel. initModel runs the check again and rebuilds the tree. Selecting a row hands
 * that row's tiles to the planning component as its selection and scrolls them into view.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.AppServiceAvailable;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.support.misc.MutableTreeNode;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.actions.StatusLabelUIAction;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.etable.ItemActionHandler;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.client.uisupport.etreetable.ETreeTableModel;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class PlanningCheckComponent extends AbstractDockableComponent {
    /**
     * Fetched once at construction; used for user preferences, icons, localized strings and
     * planning selection mode.
     */
    private ApplicationSession appSession = ApplicationSession.getSession();
	private ETreeTable<PlanningCheckResultItem> violationsTable;
	/**
	 * Stays null until a model arrives from the context property or the service; initModel returns
	 * at once while it is null.
	 */
	private PlanningModel model = null;
	private PlanningCheckResults checkResults;
	private StatusLabelUIAction status;
	/**
	 * False while initModel rebuilds the tree; handleSelectionChanged ignores events unless it is
	 * true, so selection changes during a rebuild never reach the planning component.
	 */
	private boolean initialized = false;
	
	public PlanningCheckComponent() {
		super(new JPanel(new BorderLayout()));
	}
	
	/**
	 * The toolbar is installed whichever branch runs, so it is in place before the table exists.
	 */
	public void init(ComponentContext context) throws Exception {
		 super.init(context);
		 
		 Object o = context.getProperty("model");
		 if (o != null && (o instanceof PlanningModel))
			 this.model = (PlanningModel)o;
		 if (model != null) // this happens if model was set before planning component was created
			 initContentInThread();
		 else initComponent();

		 context.installToolbar(getComponent(), "North");
	}

	/**
	 * When the root asset reference is missing, the runnable below passes itself to invokeNoWait
	 * again each 1000 ms until the reference is non-null, and only then builds content.
	 */
	private void initContentInThread() {
	 	if (isModelReady()) {
	 		initContent();
	 	} else {
	 		UIUtilities.invokeNoWait(
	 			new Runnable() {
	 				public synchronized  void run() {
	 					if (model.getRootAssetRef() == null) {
	 						// root asset not available yet, try again later
		 					UIUtilities.invokeNoWait(this, 1000);
	 					} else {
	 						initContent();
	 					}
	 				}
	 			}, 1000);
	 	}
	}
	
	private void initComponent() {
		getContext().whenServiceAvailable(PlanningModel.class, new AppServiceAvailable<PlanningModel>() {
			@Override
			public void serviceAvailable(PlanningModel t) {
				// The service is read again from the context rather than taken from the callback
				// argument; a null result leaves the model unset and builds nothing.
				PlanningModel m = getContext().getService(PlanningModel.class);
				if (m != null) {
					model = m;
					initContentInThread();
				}
			}
		});
	}
	
	/**
	 * Each call runs checkPlanning again and replaces all top-level nodes. It needs
	 * violationsTable, which only initContent creates, so it must not run before content is built.
	 */
	public void initModel() {
		if (model == null) return;
		
		initialized = false;
		// This local shadows the model field; this.model is still the PlanningModel.
		ETreeTableModel<PlanningCheckResultItem> model = violationsTable.getETreeTableModel();
		checkResults = this.model.checkPlanning();
		List<MutableTreeNode<PlanningCheckResultItem>> mainNodes = new ArrayList<MutableTreeNode<PlanningCheckResultItem>>();
		for (Asset a : checkResults.getElements()) {
			PlanningCheckResultItem rootItem = checkResults.getAssetResultItem(a);
			// Assets with no messages give a null summary and get no row.
			if (rootItem == null) continue;
			MutableTreeNode<PlanningCheckResultItem> rootNode = new DefaultTreeNode<PlanningCheckResultItem>(rootItem);
			List<MutableTreeNode<PlanningCheckResultItem>> children = new ArrayList<MutableTreeNode<PlanningCheckResultItem>>();
			List<PlanningCheckResultItem> messages = checkResults.getMessages(a);
			if (messages == null) continue;
			for (PlanningCheckResultItem message : messages) {
				MutableTreeNode<PlanningCheckResultItem> childNode = new DefaultTreeNode<PlanningCheckResultItem>(message);
				children.add(childNode);
			}
			rootNode.setChildren(children);
			mainNodes.add(rootNode);
		}
		// The order comes from getElements, which puts the root asset last, so for assets "B",
		// root, "A" the top rows are A, B, root.
		model.setChildren((MutableTreeNode<PlanningCheckResultItem>) model.getRoot(), mainNodes);
		// Expanding row i inserts its children after it and raises getRowCount, so the loop also
		// visits those child rows, which have nothing to expand.
		if (violationsTable.getTree() != null)
			for (int i = 0; i < violationsTable.getRowCount(); i++)
				violationsTable.getTree().expandRow(i);
		
		// Set only after the rebuild and expansion, so selection events fired by them are ignored.
		initialized = true;
		violationsTable.repaint();
		updateStatusText();
	}
	
	private void initContent() {
		UserPreferences prefs = appSession.getUserPreferences();
		AXml dialogDefXml = ApplicationSession.getSession().getDialogDefinitionXml();
		// Column layout comes from the "planning-check-results-table" definition in the dialog
		// definition XML; saved user preferences are handed to the table.
		TableDef tableDefs = new TableDef(dialogDefXml, "planning-check-results-table", new LogErrorHandler(logger));
		ETreeTableModel<PlanningCheckResultItem> model = new ETreeTableModel<PlanningCheckResultItem>(tableDefs);
		violationsTable = new ETreeTable<PlanningCheckResultItem>(model, new ViolationsColumnDataProvider(), prefs.getXml());
		violationsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		violationsTable.setBorder(new EmptyBorder(0, 10, 0, 0));
		if (AppEnvironment.isWindows())
			violationsTable.setRowHeight(18);
	    // Row 0 is expanded before any data is loaded; initModel expands the rebuilt rows later.
	    violationsTable.getTree().expandRow(0);
	    
		// With no header, all columns resized together and no horizontal scrollbar, the table
		// fills the width of the panel.
		violationsTable.setTableHeader(null);
		violationsTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		violationsTable.setItemActionHandler(new ViolationActionHandler());
		EScrollPane scroll = new EScrollPane(violationsTable, EScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, EScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		AppletUtil.removeVisualMargin(scroll);
		getComponent().add(scroll);
		// The status label is optional; without it updateStatusText does nothing.
		UIAction uiAction = getContext().getUIActionController().getUIAction("status-label");
		if (uiAction != null && uiAction instanceof StatusLabelUIAction) {
			this.status = (StatusLabelUIAction)uiAction;
		}
		initModel();
	}
	
	/**
	 * Chooses each cell's value by row level. Top rows, whose parent is the tree root, show the
	 * asset summary. Child rows show one message. A column with no source stays empty.
	 */
	private class ViolationsColumnDataProvider extends ColumnDataProvider {
		@SuppressWarnings("unchecked")
		public Object getValue(Object min, ColumnDef column) {
			TreeNode<PlanningCheckResultItem> root = violationsTable.getETreeTableModel().getRoot(); 
			String source = column.source.getValue();
			if (source ==null) 
				return null;
			else {
				MutableTreeNode<PlanningCheckResultItem> node = (MutableTreeNode<PlanningCheckResultItem>)min;
				PlanningCheckResultItem info = node.getInfo();
				String text = info.getMessage();
				if (node.getParent().equals(root)) {
					// The first tile is null when the summary has no tiles, which happens when all
					// of the asset's messages were root messages; the model's root asset is used
					// then.
					Tile t = info.getFirstTile();
					Asset a= null ;
					if (t == null)
					   a = model.getRootAssetRef().getAsset();
					else
					   a =  t.getAsset();
					if (a != null) {
						if ("@name".equals(column.source.getValue())) {
							LabelCellData cellData = new LabelCellData();
							cellData.setText(text);
							Icon icon = ApplicationSession.getSession().getAssetIcon(a);
							cellData.setIcon(icon);
							return cellData;
						} else {
							// Columns other than "@name" show the value read from the asset's XML
							// at the column source path.
							return a.xml().get(column.source.getValue());
						}
					} else {
						return text;
					}
				} else {
					if ("@name".equals(column.source.getValue())) {
						LabelCellData cellData = new LabelCellData();
						// If getPages returns P, a message "Overlap" becomes "Overlap (P)."; an
						// empty page string leaves the text unchanged, with no period added.
						String pages = PlanningChecking.getPages(info.getTiles(),appSession);
						if (!pages.equals(""))
							text = text + " (" + pages + ").";
						cellData.setText(text);
						Map<String, IconSet> iconMap;
						// On a dark look and feel the warning icon is taken from the bright icon
						// map.
						if (Colors.isDarkLookAndFeel())
							iconMap = appSession.getBrightIconMap();
						else
							iconMap = appSession.getIconMap();
						Icon icon = AbstractUIApplication.getIcon(iconMap, "warning");
						cellData.setIcon(icon);
						return cellData;
					} else {
						return text;
					}
					
				}
			}
		}
		/**
		 * The table is read-only here: edited values are dropped.
		 */
		public void setValue(Object value, Object element, ColumnDef column) {
		}
	}
	
	private class ViolationActionHandler  implements ItemActionHandler<PlanningCheckResultItem> {

		public void handleDoubleClick(PlanningCheckResultItem element, int index) {
		}

		@SuppressWarnings("deprecation")
		public void handleSelectionChanged(List<PlanningCheckResultItem> selectedElements) {
			if (selectedElements != null && initialized) {
				List<Tile> tileList = new ArrayList<Tile>();
				for (PlanningCheckResultItem i : selectedElements)
					if (i.getTiles() != null)
						tileList.addAll(i.getTiles());
				if (tileList.size() == 0) return;
			    Tile[] tiles = tileList.toArray(new Tile[0]);
			    // Planning selection mode is switched on before the tiles are handed over as the
			    // planning component's selection.
			    PlanningUtil.setPlanningSelectionMode(appSession, true);
	            model.getPlanningComponent().setSelection(tiles);
	            model.getPlanningComponent().scrollSelectionToVisible();
			}
		}
		
	}

	public void dispose() {
		super.dispose();
	}
	
	private boolean isModelReady() {
		return (model.getRootAssetRef() != null);
	}
	@Override
	public void componentStateChanged(ComponentState oldState,
			ComponentState newState) {
	}
	/**
	 * Shows the total message count and the root asset's name through the
	 * "planning-placement-rules-status" string. The text is cleared when there is no root
	 * reference. checkResults is set by initModel before this runs.
	 */
	private void updateStatusText() {
		if (status == null) return;
		if (model.getRootAssetRef() == null) {
			status.setStatusText(null);
		} else {
			int errorCount = checkResults.getMessageCount();
			String docname = model.getRootAssetRef().getAsset().getName();
			String text = appSession.getLocalizedString("planning-placement-rules-status", new Object[] { errorCount, docname });
			status.setStatusText(text);
		}
	}
	
}
