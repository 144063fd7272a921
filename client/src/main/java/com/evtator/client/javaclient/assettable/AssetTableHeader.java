/*
 * Extends the Swing table header of an AssetTable and shares that table's column model, whose
 * column identifiers are ColumnDef objects that every handler here casts and reads. Tooltips come
 * from the column definition. A left single click turns into a primary or secondary sort order on
 * the table's AssetTableModel, followed by a query refresh and a repaint. The platform popup
 * trigger opens a menu that can hide the clicked column, insert a hidden column to its right, or
 * reset the column preferences.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.util.JTableUtils;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.MenuHelper;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.util.dialogdef.StringAttribute;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Subclass for customized use
 *
 */
public class AssetTableHeader extends JTableHeader {

	private static final Logger logger = Logger.getLogger(AssetTableHeader.class.getName());

	/** Special identifier for sorting set by collection assets */
	private static final String COLLECTION_SORTING = "collectionsorting";

        /** Link back to AssetTable that this table header belongs to. */
        private final AssetTable assetTable;

	/**
	 * Create a new AssetTableHeader
	 */
	public AssetTableHeader(AssetTable assetTable) {
		// The header reuses the table's own column model rather than its own, so hidden, added or
		// reordered columns show up in the header and the table together.
		this.assetTable = assetTable;
		setColumnModel(assetTable.getColumnModel());
		
		addMouseListener(new MyMouseListener());
	}
	
	/**
	 * The column's tooltip attribute wins when it yields a value. Any exception while reading it
	 * is swallowed, and the default header tooltip is used instead.
	 */
	public String getToolTipText(MouseEvent e) {
		int col = columnAtPoint(e.getPoint());
		if (col < 0) {
			return null;
		}
		
		ColumnDef column = (ColumnDef) assetTable.getColumnModel().getColumn(col).getIdentifier();
		String retStr = null;
		try {
			retStr = column.tooltip.getValue();
		}catch (Exception ex) {
		}
		if (retStr != null) {
			return retStr;
		}

		return super.getToolTipText(e);
        }


	/**
	 * Popup handling runs on press, release and click because Swing platforms differ in which of
	 * these events reports isPopupTrigger.
	 */
	private class MyMouseListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			handleContextMenu(e);
		}
		public void mouseReleased(MouseEvent e) {
			handleContextMenu(e);
		}
		public void mouseClicked(MouseEvent e) {
                    // check for any components in a hierarchy of parents of
                    // this table component that are disabled.
                    AppWindow window = assetTable.getWindow();
                    // Clicks are ignored while the owning window is missing or disabled, so a
                    // modal state elsewhere cannot change the sort order.
                    if (window == null || !window.isWindowEnabled()) { return; }

                    if (e.getClickCount()!=1) { return; }

                    // get the columnDef
                    AssetTableModel assetTableModel = assetTable.getAssetQueryModel();
                    int column = columnAtPoint(e.getPoint());
                    // The popup check comes before the left-button filter, so a click that is the
                    // popup trigger still opens the menu.
                    handleContextMenu(e);
                    if (e.getButton() != MouseEvent.BUTTON1) return; // only handle left clicks
                    // if one click, sort by one of the columns
                    // with no additional keys pressed, sort in order by main and secondary sort key
                    // with shift pressed, add column to sort, if same as current sort, change sort ascending / descending
                    // with control pressed, modify primary sort order

                    boolean changePrimary = (e.getModifiers() & MouseEvent.SHIFT_DOWN_MASK) == 0 && (e.getModifiers() & MouseEvent.SHIFT_MASK) == 0;

                    // Without Shift, changePrimary is true and the click edits the primary sort
                    // order; with Shift it edits the secondary one. A click outside any column
                    // returns here, before the column lookup.
                    if (column == -1) return;

                    ColumnDef sortColumn = (ColumnDef) assetTable.getColumnModel().getColumn(column).getIdentifier();
                    if (!sortColumn.isSortable.getValue()) return; // header not sortable --> stop

                    // Defaults of no key and ascending are used when the model has no primary
                    // order yet, so the first click sorts ascending.
                    String currSortingKey = null;
                    boolean currIsAscending = true;
                    if (changePrimary) {
                        // working on primary sort order
                        SortOrder sortOrder = assetTableModel.getPrimarySortOrder();
                        if (sortOrder != null) {
                            currSortingKey = sortOrder.key;
                            currIsAscending = sortOrder.isAscending;
                        }
                    }
                    else {
                        // working on secondary sort order
                        if (assetTableModel.getSecondarySortOrder() == null) {
                            // definitely switch to selected column
                            // set sort order (for primary or secondary)
                            if (sortColumn.key.getValue() != null){
                            	// With no secondary order yet, the clicked column becomes the
                            	// secondary key in ascending order, and the flip/keep logic below
                            	// is skipped.
                            	assetTableModel.setSortOrderByUser(sortColumn.key.getValue(), true, false);
                            }
                            refreshQuery(true);
                            // reflect new sort order in header
                            repaint();
                            return;
                        }
                        currSortingKey = assetTableModel.getSecondarySortOrder().key;
                        currIsAscending = assetTableModel.getSecondarySortOrder().isAscending;
                    }
                    String selectedSortingKey = sortColumn.key.getValue();

                    // no key, so nothing to be done for the sort order
                    if (selectedSortingKey == null) return;

                    // Clicking the current key flips its direction. For example, if the primary
                    // order is "date" ascending, a plain click on "date" sets it to descending.
                    if (selectedSortingKey.equals(currSortingKey)) {
                        // change the ascending order
                        logger.fine("Sorting switched to col=" + column + ", isAscending=" + !currIsAscending);
                        assetTableModel.setSortOrderByUser(selectedSortingKey, !currIsAscending, changePrimary);
                        // The collection-sorting key refreshes with false instead of true, unlike
                        // every other key.
                        if (selectedSortingKey.equals(COLLECTION_SORTING) ) {
                        	assetTableModel.setSortOrderByUser(selectedSortingKey, !currIsAscending, changePrimary);
                        	refreshQuery(false);
                        }
                        else {
                        	refreshQuery(true);
                        }
                    } else {
                        // keep the ascending order
                        logger.fine("Sorting switched to col=" + column + ", isAscending=" + currIsAscending);
                        // A different key takes over the current direction. For example, if the
                        // primary order is "size" descending, a plain click on "date" gives "date"
                        // descending.
                        assetTableModel.setSortOrderByUser(selectedSortingKey, currIsAscending, changePrimary);
                    	if (selectedSortingKey.equals(COLLECTION_SORTING) ) {
                    		assetTableModel.setSortOrderByUser(selectedSortingKey, currIsAscending, changePrimary);
                        	refreshQuery(false);
                    	}
                    	else {
                    		refreshQuery(true);
                    	}
                    }
                    repaint();
                }

		private void handleContextMenu(MouseEvent e) {
			if (!e.isPopupTrigger()) return;
			// The view index of the clicked column is captured as final, so the hide action and
			// the add actions act on the column under the mouse when the menu opened.
			final int viewColumnIndex = columnAtPoint(e.getPoint());
			if (viewColumnIndex < 0) {
				return;
			}
			final ColumnDef column = (ColumnDef) assetTable.getColumnModel().getColumn(viewColumnIndex).getIdentifier();
			JPopupMenu contextMenu = new JPopupMenu();
			// The "name" column is never removed, because this guard and the disabled menu item
			// below both exclude it.
			AbstractAction hideAction = new AbstractAction(ApplicationSession.getSession().getLocalizedString("at-config-remove-column")) {
				public void actionPerformed(ActionEvent e) {
					if (!column.key.getValue().equals("name")){
						JTableUtils.removeColumn(assetTable, viewColumnIndex);
						assetTable.saveColumnVisibleState(column, false);
					}
				}
			};
			
			// Preferences are reset before setupColumns, so the rebuilt columns come from the
			// reset state.
			AbstractAction resetAction = new AbstractAction(ApplicationSession.getSession().getLocalizedString("at-config-reset")) {
				public void actionPerformed(ActionEvent e) {
					assetTable.resetPreferences();
					assetTable.setupColumns();
				}
			};	

			JMenuItem hideItem = new JMenuItem(hideAction);
			
			
			contextMenu.add(hideItem);
			
			JMenu addColumnPopupMenu = new JMenu(ApplicationSession.getSession().getLocalizedString("at-config-set-visible-column"));
			// Each currently hidden column gets its own entry, which inserts it next to the
			// clicked column.
			for (ColumnDef hiddenColumn : assetTable.getHiddenColumns())  {
			    
				AddColumnAction addAction = new AddColumnAction(hiddenColumn, viewColumnIndex);
				addColumnPopupMenu.add(addAction);
			}
			if (addColumnPopupMenu.getItemCount() < 1) {
				//no entries -> disabled
				addColumnPopupMenu.setEnabled(false);
			}else if (addColumnPopupMenu.getItemCount() >= 10) {
				// Menus with ten or more entries are spread over a height equal to the item count
				// times the preferred height of the first item, e.g. 12 items of 20 px give 240.
				int height = addColumnPopupMenu.getItemCount() * addColumnPopupMenu.getItem(0).getPreferredSize().height;
				MenuHelper.spreadEntriesOfMenu(addColumnPopupMenu, height);
			}
			if (column.key.getValue().equals("name")) {
				hideItem.setEnabled(false);
			}

			contextMenu.add(addColumnPopupMenu);
			contextMenu.add(resetAction);
			contextMenu.show(AssetTableHeader.this, e.getX(), e.getY());			
		}
	}

	/**
	 * A menu entry that re-inserts one hidden column. Its label is resolved once, when the menu is
	 * built.
	 */
	private class AddColumnAction extends AbstractAction {
		private ColumnDef column;
		private int viewColumnIndex;

		public AddColumnAction(ColumnDef column, int viewColumnIndex) {
			super(
				getLabelValue(column.label, AssetTableHeader.this.assetTable != null ? AssetTableHeader.this.assetTable.getExpressionEvaluator() : null)
			);
			this.column = column;
			// The index is shifted by one, so clicking view column 2 inserts the new column at
			// view index 3.
			this.viewColumnIndex = viewColumnIndex + 1; // insert new columns right to clicked column
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			AssetTableModel assetTableModel = assetTable.getAssetQueryModel();
			String columnKey = column.key.getValue();
			if (columnKey.equals("name")) {
				// the name column is never added through this action
				return;
			}
			// The column definition is looked up by key in the table definition. If no key
			// matches, nothing is added.
			for (ColumnDef columnDef : assetTable.getTableDef().columns) {
				if (columnDef.key.getValue().equals(columnKey)) {
					List<? extends ItemDef> containerColumns = assetTableModel.getColumns();
					// The model index passed is the last index of the model's column list.
					TableColumn tableColumn = JTableUtils.addColumn(containerColumns.size() - 1, viewColumnIndex, assetTable);
					// The identifier must be the ColumnDef, because the tooltip, sort and menu
					// code all cast getIdentifier() to ColumnDef.
					tableColumn.setIdentifier(columnDef);
					assetTable.setupColumn(columnDef, tableColumn);
					assetTable.saveColumnVisibleState(columnDef, true);
					return;
				}
			}
		}
	}
	
	/**
	 * The raw label is returned unless it is non-null, an evaluator exists, and it starts with
	 * "=:".
	 */
	private static String getLabelValue(StringAttribute label, ExprEvaluator eEval) {
		if ( label.getValue() == null || eEval == null || !label.getValue().startsWith("=:")) 
			return label.getValue();
		try {
			// Only the leading character is dropped before parsing, so the parsed text still
			// begins with ":". On any failure a warning is logged and the raw label is returned.
			return String.valueOf(eEval.evalExpr(ExprEvaluator.parseExpr(label.getValue().substring(1))));
		} catch (Exception e) {
			Logger.getLogger(ColumnDef.class.getName()).log(Level.WARNING, label.getValue() + " is a invalid XPath Expression.");
		}
		return label.getValue();
	}	
	
	/**
	 * Reruns the table's query for its window with the table's action-state listener, so the new
	 * sort order takes effect.
	 */
	private void refreshQuery(boolean headerSorting) {
		ActionStateListener actionStateListener = assetTable.getActionStateListener();
        assetTable.getAssetQueryModel().refresh(assetTable.getWindow(), actionStateListener, null);
    }

}
