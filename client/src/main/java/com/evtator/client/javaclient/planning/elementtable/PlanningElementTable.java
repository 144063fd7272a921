/*
 * Shows the planning elements of a planning component as a tree table and lets the user edit,
 * print and drop onto them. init builds a PlanningElementTableModel over the component's model and
 * an ETreeTable from a dialog table definition and user preferences. It wires selection listeners
 * in both directions and observes the model, so each notification rebuilds the root's children in
 * update. Cell values come from PlanningTableDataProvider, which evaluates column expressions or
 * resolves "$asset", "$assetrel", "$element" and "$elementrel" paths, and loads image and text
 * previews in the background. Context-menu edits write one attribute on a deep copy of the asset
 * inside an Action; dropped tiles or assets change the planning structure; dispose detaches
 * everything that init attached.
 */
package com.evtator.client.javaclient.planning.elementtable;

import com.evtator.client.javaclient.planning.PlanningComponent;
import com.evtator.client.javaclient.planning.TileTransferable;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.support.misc.Mortal;
import com.evtator.client.support.misc.MutableTreeNode;
import com.evtator.client.support.misc.TextPreviewManager2;
import com.evtator.client.support.planning.ElementTableObject;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.support.print.PrintingUtil;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.client.uisupport.etable.ETableContextMenuHandler;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.client.uisupport.etreetable.ETreeTableModel;
import com.evtator.client.uisupport.etreetable.ETreeTablePrinter;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;

/**
 * Planning table component. 
 */
@SuppressWarnings("serial")
public class PlanningElementTable extends JPanel implements PrintDocumentCreator, Observer, DropContainer {

	private static Logger logger = Logger.getLogger(PlanningElementTable.class.getName());
	
	/** Table dialog type */
	private static final String DIALOG_TYPE = "table-planning-element";

	/** Dialog table key */
	private static final String TABLE_KEY = "table-planning-element";

	/**
	 * Owning planning component. It supplies the planning model, tile selection events, the
	 * context menu, progress reporting and the application window.
	 */
	private PlanningComponent component;
	/**
	 * Null before init and after dispose; isInitialized and dispose both test this field to tell
	 * whether the panel is live.
	 */
	private PlanningElementTableModel model;
	
	/**
	 * Built from the table definition in init and reused by createPrintDocument for the printed
	 * table's columns and root node.
	 */
	private ETreeTableModel<ElementTableObject> treeTableModel;
	/**
	 * Provider used for on-screen rendering, in asynchronous mode; printing creates its own
	 * synchronous provider instead.
	 */
	private ColumnDataProvider dataProvider;

	/**
	 * Set to null by dispose; the asynchronous thumbnail callback checks for null before touching
	 * the table.
	 */
	private ETreeTable<ElementTableObject> table;
	
	/** ListSelectionListener set at table, forwarding selection changes to model */
	private ListSelectionListenerImpl tableSelectionListener;
	
	/**
	 * Registered with the planning component in init and removed in dispose.
	 */
	private TileSelectionListenerImpl tileSelectionListener;
	
	/**
	 * When true, paint draws a double black frame around the visible area as a drop cue; changed
	 * only through setShowCueRectangle.
	 */
	private boolean showCueRectangle;
	
	/**
	 * Replaced by each init and marked disposed by dispose. Each text preview callback keeps the
	 * owner that was current when it was created.
	 */
	private TextPreviewCallBackOwner textPreviewCallBackOwner;
	
	/**
	 * Taken from the session in init; methods that read it must run after init.
	 */
	private ApplicationSession appSession;

	/**
	 * Only stores the component; the table, model and listeners are not created until init is
	 * called.
	 */
	public PlanningElementTable(PlanningComponent component) {
		super(new BorderLayout());
		this.component = component;
	}
	
	/**
	 * Can be called again: an initialized panel is first disposed, so the old model and listeners
	 * are detached before new ones are made.
	 */
	public void init() {
		if (model != null) {
			dispose();
		}
		// Created first, so text preview callbacks from the previous cycle stay bound to the old
		// owner, which dispose has already marked.
		textPreviewCallBackOwner = new TextPreviewCallBackOwner(); 
		model = new PlanningElementTableModel(component.getModel());
		appSession = ApplicationSession.getSession();
		AXml dialogXml = appSession.getDialogDefinitionXml();
		dataProvider = new PlanningTableDataProvider();
		UserPreferences userPreferences = appSession.getUserPreferences();
		// The table receives the "planning.table" node of the user preference XML.
		AXml preferenceXml = userPreferences.getXml().create("planning.table"); 
		
		// Falls back to the fixed key when the session has no default dialog for this type.
		String dialogKey = appSession.getDefaultDialogKey(DIALOG_TYPE);
		if (dialogKey == null) {
			dialogKey = TABLE_KEY;
		}
		TableDef tableDef = new TableDef(dialogXml, dialogKey, new LogErrorHandler(logger));
		treeTableModel = new ETreeTableModel<ElementTableObject>(tableDef);
		table = new ETreeTable<ElementTableObject>(treeTableModel, dataProvider, preferenceXml);  
		table.setVerticalTreeHandleAlignment(1);  
		
		// Table selection is forwarded to the model through this listener; update disables it
		// while rows are rebuilt.
		tableSelectionListener = new ListSelectionListenerImpl(this);
		table.getSelectionModel().addListSelectionListener(tableSelectionListener);
		table.setDragEnabled(true);
		

		// Tile selections in the planning component reach this table through this listener.
		tileSelectionListener = new TileSelectionListenerImpl(this);
		component.addTileSelectionListener(tileSelectionListener);
		
		table.setContextMenuHandler(new ContextMenuHandlerImpl());
		
		// The observer is added before reloadLater, so a notification fired by the reload reaches
		// update.
		model.addObserver(this);
		model.reloadLater();
		
		// On re-init this removes the previous scroll pane. validate and repaint are needed
		// because the panel may already be on screen.
		this.removeAll();
		this.add(new EScrollPane(table), BorderLayout.CENTER);
		this.validate();
		this.repaint();
	}

	/**
	 * @return ElementTable
	 */
	public ETreeTable<ElementTableObject> getTreeTable() {
		return table;
	}
	
	/* (non-Javadoc)
	* @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	*/
	@Override
	public void update(Observable o, Object arg) {
		// Reached only if the model still notifies after dispose; the observer count is logged to
		// show what is still registered.
		if (table == null) {
			logger.warning("Update for disposed element table, observer count: " 
					+ o.countObservers() + ", observable: " + o);
			return;
		}
		// Rebuilding the children changes the table selection, and those changes must not be
		// echoed back to the model. The finally block re-enables forwarding even if setChildren
		// throws.
		tableSelectionListener.setDisabled(true);
		try {
			MutableTreeNode<ElementTableObject> rootNode = (MutableTreeNode<ElementTableObject>) table.getETreeTableModel().getRoot();
			table.setChildren(rootNode, model.getRootNodes(), true);
		} finally {
			tableSelectionListener.setDisabled(false);
		}
	}
	
	public boolean isInitialized() {
		return model != null;
	}
	
	/**
	 * Safe to call twice, because the model null check returns early. Removing the observer and
	 * both listeners stops model and tile events from reaching a table that is being discarded.
	 */
	public void dispose() { 
		if (model == null) {
			return;
		}
		model.deleteObserver(this);
		table.getSelectionModel().removeListSelectionListener(tableSelectionListener);
		tableSelectionListener = null;
		
		component.removeTileSelectionListener(tileSelectionListener);
		tileSelectionListener = null;
		
		table = null;
		model = null;
		
		// Pending text preview callbacks now report isStillAlive as false.
		textPreviewCallBackOwner.isDisposed = true;
	}

	/**
	 * Computes the value of each cell. With sync false, previews are loaded in the background and
	 * cached on the ElementTableObject, and the cell is refreshed later. With sync true, as
	 * createPrintDocument uses it, previews are loaded while the caller waits and returned
	 * directly.
	 */
	private class PlanningTableDataProvider extends ColumnDataProvider {

		/**
		 * True only for the printing provider.
		 */
		private boolean sync;
		/**
		 * One evaluator is shared by all cells of this provider; getValue clears it after each
		 * evaluation.
		 */
		private ExprEvaluator exprEvaluator;
		
		public PlanningTableDataProvider() {
			this(false);
		}
		
		public PlanningTableDataProvider(boolean sync) {
			this.sync = sync;
			this.exprEvaluator = new ExprEvaluator();
		}
		
		public Object getValue(Object nodeObject, ColumnDef column) {
			DefaultTreeNode<ElementTableObject> node = cast(nodeObject);
			ElementTableObject tableElement = node.getInfo();
			if (tableElement == null) {
				logger.log(Level.WARNING, "Table element null for node at path " + node.getPath(), new Throwable());
				return null;
			}
			
			// A column expression takes priority over its source. The XML variables ("assetrel" only
			// when the row has an asset relation) are set for every evaluation and removed again in
			// finally, so values from one row cannot carry over into the next. A null result is
			// shown as an empty string; a failure is shown as "evalerror".
			if (DialogDefUtil.getExpr(column) != null) {
				exprEvaluator.putXml("asset", tableElement.asset.xml());
				exprEvaluator.putXml("element", tableElement.childElement.xml());
				if (tableElement.assetRel != null) {
					exprEvaluator.putXml("assetrel", tableElement.assetRel.xml());
				}
				exprEvaluator.putXml("elementrel", tableElement.elementRel.xml());
				String result = null;
				try {
					Object value = exprEvaluator.evalExpr(DialogDefUtil.getExpr(column));
					if (value == null) {
						result = "";
					} else {
						result = "" + value;
					}
				} catch (Exception e) {
					logger.log(Level.FINE, "Evaluation error", e);
					logger.warning("Error when evaluating expr '" + column.formula.getValue() + "': " + e);
					result = "evalerror";
				} finally {
					exprEvaluator.clear();
				}
				return result;
			}
			// Dispatch on the column source: "name", "preview", "text-preview" and "elementtype"
			// are built in. Any other non-null source is read as an XML path by getValue2. A
			// "name" row without an asset falls through to null.
			String source = column.source.getValue();
			if ("name".equals(source)) {
				if (tableElement.asset != null) {
					LabelCellData result = new LabelCellData();
					result.setText(tableElement.asset.getName());
					
					// The asset icon is looked up once per row and cached on the element.
					if (tableElement.icon == null) {
						tableElement.icon = appSession.getAssetIcon(tableElement.asset);
					}
					
					result.setIcon(tableElement.icon);
					result.setPrintIcon(tableElement.icon);
					return result;
				}
			} else if ("preview".equals(source)) {
				LabelCellData result = new LabelCellData();
				// Only the asynchronous mode reuses the cached preview. That icon was scaled to
				// the on-screen column, so printing always reloads the full image.
				if (!sync && tableElement.preview != null) {
					result.setIcon(tableElement.preview);
					result.setPrintIcon(tableElement.preview);
					return result;					
				}
				if (tableElement.childElement == null) {
					result.setText("No child element");
					return result;
				}
				FileCache2 fileCache = AbstractUIApplication.getInstance().getFileCache2();
				AssetElement assetElement = tableElement.childElement;
				// A TARGET element shows the thumbnail of its actual element; without one, the
				// cell stays an empty label.
				if (assetElement.getType() == AssetTyping.AssetRelType.TARGET) {
					assetElement = assetElement.struct().getActualElement();
				}
				if (assetElement == null) {
					return result;
				}
				
				// No thumbnail storage gives an empty label rather than the unknown icon.
				StorageItem storage = AssetPermissionManager.getThumbnailStorage(assetElement); 
				if (storage == null) {
					return result;
				}
				if (sync) {
					Image img = fileCache.getSync(FileCacheResource.createWithStorageItem(storage), true, null).image;
					img = MiscUtil.dflt(img, fileCache.getFallbackImage());
					final ImageIcon imageIcon = new ImageIcon(img);
					// Paints the image at its natural size with a one-pixel gray frame; width - 1
					// and height - 1 keep the frame inside the icon's bounds.
					Icon previewIcon = new Icon() {
						@Override
						public int getIconWidth() {
							return imageIcon.getIconWidth();
						}
						
						@Override
						public int getIconHeight() {
							return imageIcon.getIconHeight();
						}
						
						@Override
						public void paintIcon(Component c, Graphics g, int x, int y) {
							imageIcon.paintIcon(c, g, x, y);
							Color orgColor = g.getColor();
							g.setColor(Color.GRAY);
							g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
							g.setColor(orgColor);
						};
					};
					result.setIcon(previewIcon);
					result.setPrintIcon(previewIcon);
					return result;					
				}
				final DefaultTreeNode<ElementTableObject> node2 = node;
				fileCache.getImage(storage, new FileCacheCallbackEDT() {
					
					public void handleFileCacheLoadingCompleted(FileCacheResult result) {
						CSSwingUtilities.checkOnEDTEx();
						if (result.image != null && table != null) {
							int height = table.getRowHeight();
							// The column is found by key in model order and converted to view
							// order, because the column model is indexed by view position.
							int columnIdx = DialogDefUtil.getColumnIndex(table.getETreeTableModel().getTableDef(), column.key.getValue());
							columnIdx = table.convertColumnIndexToView(columnIdx);
							int width = table.getColumnModel().getColumn(columnIdx).getWidth();
							// Fits the image into the current column width and row height. For
							// example, a 400x200 image in a 100-wide column with 20-pixel rows is
							// scaled by min(0.25, 0.1) = 0.1 to 40x20.
							tableElement.preview = new ScaledImageIcon(result.image, width, height); 
							
							table.getETreeTableModel().nodeChanged(node2);
						} else {
							// A missing image or a disposed table caches the unknown icon, and no
							// nodeChanged is sent.
							tableElement.preview = getUnknownIcon();
						}
					}
					
					public void handleFileCacheLoadProgress(float progress) {}
					
				});
				return result;
			} else if ("text-preview".equals(source)) {
				// An empty string is a cached result too, so rows without storage are not
				// requested again. In asynchronous mode getTextPreview starts loading and the
				// method returns null until the callback fills textPreview.
				if (tableElement.textPreview != null) {
					return tableElement.textPreview;
				} else {
					if (sync) {
						return getTextPreviewSync(node, table.getETreeTableModel()); 
					} else {
						getTextPreview(node, table.getETreeTableModel());
					}
				}				
			} else if ("elementtype".equals(source)) {
				// ACTUAL and TARGET are shown as localized labels; any other type is shown as its
				// string form.
				if (tableElement.childElement.getType() == AssetTyping.AssetRelType.ACTUAL) {
					return appSession.getLocalizedString("planning-table-elementtype-actual");
				} else if (tableElement.childElement.getType() == AssetTyping.AssetRelType.TARGET) {
					return appSession.getLocalizedString("planning-table-elementtype-target");
				} else {
					return "" + tableElement.childElement.getType();
				}
			} else if (source != null) {
				return getValue2(tableElement, source);
			}
			return null;
		}
		
		/**
		 * Cells are not edited in place; edits go through EditAction from the context menu.
		 */
		public void setValue(Object value, Object element, ColumnDef column) {
		}

		/**
		 * @param nodeObject
		 * @return DefaultTreeNode<ElementTableObject>
		 */
		@SuppressWarnings("unchecked")
		private DefaultTreeNode<ElementTableObject> cast(Object nodeObject) {
			return (DefaultTreeNode<ElementTableObject>) nodeObject;
		}
	}

	/**
	 * Rebuilds the popup every time it opens, and leaves it empty for a read-only component.
	 * Changeable columns get an edit item. Other columns with a source open the planning context's
	 * own menu at the click position instead.
	 */
	private class ContextMenuHandlerImpl implements ETableContextMenuHandler {

		public void handleContextMenuWillOpen(JPopupMenu popupMenu, MouseEvent event) {
			popupMenu.removeAll();
			if (getPlanningComponent().isReadOnly()) {
				return;
			}
			int col = table.columnAtPoint(event.getPoint());
			// columnAtPoint gives -1 outside all columns.
			if (col < 0) return;
			// The view index is converted because getColumns is in table definition order, and the
			// user may have reordered columns.
			col = table.convertColumnIndexToModel(col); 
			ColumnDef column = table.getETreeTableModel().getTableDef().getColumns().get(col);
			if (column.source.getValue() == null) return;
			if (column.changeable.getValue()) {
				int row = table.rowAtPoint(event.getPoint());
				TreePath path = table.getTree().getPathForRow(row);
				// No path when the click is below the last row.
				if (path == null) return;
				Object lastPathComponent = path.getLastPathComponent();
				if (!(lastPathComponent instanceof DefaultTreeNode)) {
					return;
				}
				ElementTableObject element = table.castNode(lastPathComponent).getInfo(); 
				String text = appSession.getLocalizedString("planning-table-action-edit");
				// These prefix tests also accept "$elementrel" and "$assetrel" sources.
				if (!column.source.getValue("").startsWith("$element") && !column.source.getValue("").startsWith("$asset")) {
					return;
				}
				String fieldName = null;
				// The field name is the text after the last '@'. For example,
				// "$element@annotation" gives "annotation" and "$asset.x" gives null.
				int atSignIndex = column.source.getValue().lastIndexOf('@');
				if (atSignIndex >= 0) {
					fieldName = column.source.getValue().substring(atSignIndex + 1);
				}
				popupMenu.add(new JMenuItem(new EditAction(text, fieldName, element, column.source.getValue(), column.label.getValue())));
			} else {
				component.getContext().showContextMenu(table, event.getX(), event.getY());
			}
			popupMenu.pack();
		}
		
	}

	/**
	 * Captures the row, source and field name when the menu is built, so the edit applies to the
	 * row that was right-clicked.
	 */
	private class EditAction extends AbstractAction {

		final String fieldName;
		final String source;
		final ElementTableObject tableElement;
		final String fieldLabel;

		public EditAction(String text, String fieldName, ElementTableObject tableElement, String source, String fieldLabel) {
			super(text);
			this.fieldName = fieldName;
			this.tableElement = tableElement;
			this.source = source;
			this.fieldLabel = fieldLabel;
		}

		/**
		 * Pre-fills a text area with the current value from getValue2 and shows an OK/Cancel
		 * dialog. Any result other than OK returns without a change; on OK the write runs as an
		 * Action through ActionManager.
		 */
		public void actionPerformed(ActionEvent e) {
			final JTextArea textArea = new JTextArea(5, 20);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);

			Object value2 = getValue2(tableElement, source);
			if (value2 != null) {
				textArea.setText("" + value2);
			}

			String title = appSession.getLocalizedString("planning-table-edit-title");
			JPanel contentPanel = new JPanel(new BorderLayout());
			contentPanel.add(new JLabel(fieldLabel + ":"), BorderLayout.NORTH);
			contentPanel.add(new EScrollPane(textArea));
			textArea.requestFocusInWindow();

			String okButtonText = appSession.getLocalizedString("ok");
			String cancelButtonText = appSession.getLocalizedString("cancel");
			DialogFactory.OptionDialog dialog = DialogFactory.createOptionDialog(
					component.getController().getAppWindow().getWindowComponent(), title, contentPanel, 
					new String[] { okButtonText, cancelButtonText }, okButtonText);
			dialog.pack();
			dialog.setLocationRelativeTo(component.getComponent());
			dialog.setVisible(true);
			if (!okButtonText.equals(dialog.getResult())) {
				return;
			}

			Action action = new Action(appSession) {

				// Element attribute edits, but not "$elementrel" ones, may need a new version.
				// Annotation and description follow the model's versioning flags, and other fields
				// always count as versioned. A new version is made only when the element has an
				// actual element.
				protected void execute() throws UserCancelledException, Throwable {
					boolean createNewVersion = false;
					if (source.startsWith("$element") && !source.startsWith("$elementrel")) {
						boolean isVersioned = false;
						if ("annotation".equals(fieldName)) {
							isVersioned = component.getModel().isElementAnnotationVersioned();
						} else if ("description".equals(fieldName)) {
							isVersioned = component.getModel().isElementDescriptionVersioned();
						} else {
							isVersioned = true;
						}
						createNewVersion = isVersioned && (tableElement.childElement.struct().getActualElement() != null);
					}
					// The edit and both transactions work on a deep copy of the row's asset.
					AssetRef tempAssetRef = new AssetRef(tableElement.asset.cloneDeep());
					if (createNewVersion) {
						// With versioning, the copy is checked out first; executeNextEx runs this
						// transaction before the value is written.
						AssetTransaction assetTransaction = new AssetTransaction(this, new AssetRef[] { tempAssetRef });
						tempAssetRef.getAsset().setAssetManagerCmd("checkout");
						executeNextEx(assetTransaction);
					}
					
					String text = textArea.getText();
					// An empty text area is written as null.
					if (text.length() == 0) {
						text = null;
					}
					// False means the source resolved to nothing on the copy, for example an
					// "$elementrel" path or an asset relation missing from the copy. The user is
					// told, and no transaction is sent.
					boolean setValueResult = setValue(tempAssetRef, tableElement, source, text);
					if (!setValueResult) {
						hide(); // yield UI
						String title = appSession.getLocalizedString("confirm");
						String message = appSession.getLocalizedString("planning-table-edit-failed", source); 
						DialogFactory.showConfirmDialog(title, message,
								component.getController().getAppWindow().getWindowComponent());
						show(); // yield UI
						return;
					}
					AssetTransaction assetTransaction = new AssetTransaction(this, new AssetRef[] { tempAssetRef });
					// The final transaction checks the copy in when a version was checked out, and
					// otherwise sends a plain update.
					if (createNewVersion) {
						tempAssetRef.getAsset().setAssetManagerCmd("checkin");
					} else {
						tempAssetRef.getAsset().setAssetManagerCmd("update");
					}
					executeNextEx(assetTransaction);
				}

			};
			ActionManager.execute(action, component.getContext().getProgressWindow().getProgressListener(action, false),
					component.getContext().getDefaultActionStateListener());
		}
	}

	private Object getValue2(ElementTableObject tableElement, String source) {
		AXml xml = null;
		String source2 = null;
		if (source.startsWith("$assetrel") && tableElement.assetRel != null) {
			xml = tableElement.assetRel.xml();
			source2 = source.substring("$assetrel".length());
		} else if (source.startsWith("$asset") && tableElement.asset != null) {
			xml = tableElement.asset.xml();
			source2 = source.substring("$asset".length());
		} else if (source.startsWith("$element") && !source.startsWith("$elementrel") && tableElement.childElement != null) {
			xml = tableElement.childElement.xml();
			source2 = source.substring("$element".length());
		} else if (source.startsWith("$elementrel") && tableElement.elementRel != null) {
			xml = tableElement.elementRel.xml();
			source2 = source.substring("$elementrel".length());
		}
		if (xml != null && source2 != null) {
			if (source2.startsWith(".")) {
				source2 = source2.substring(1);
			}
			return xml.get(source2);
		}
		return null;
	}

	private boolean setValue(AssetRef tempAssetRef, ElementTableObject tableElement, String source, String value) {
		Asset tempAsset = tempAssetRef.getAsset();
		DataObject<?> dataObject = null;
		String source2 = null;
		boolean isElement = false;
		// Same prefix order as getValue2: "$assetrel" is tested first so it is not taken as an
		// "$asset" path, and "$elementrel" is not taken as an "$element" path; the element
		// relation belongs to the parent asset, not to this copy, so it gives false. Only the part
		// after the prefix is used, and it must begin with "@", so only attributes can be written;
		// any other form throws.
		if (source.startsWith("$assetrel") && tableElement.assetRel != null) {
			dataObject = getTempAssetRel(tempAsset, tableElement.assetRel);
			source2 = source.substring("$assetrel".length());
		} else if (source.startsWith("$asset") && tableElement.asset != null) {
			dataObject = tempAsset;
			source2 = source.substring("$asset".length());
		} else if (source.startsWith("$element") && !source.startsWith("$elementrel") && tableElement.childElement != null) {
			dataObject = getTempAssetElement(tempAsset, tableElement.childElement);
			source2 = source.substring("$element".length());
			isElement = true;
		}
		// For example, "$element@annotation" sets "annotation" on the copy's matching element.
		// Element edits also set the same attribute on the actual element of the row's own child
		// element, when there is one.
		if (dataObject != null && source2 != null) {
			if (source2.startsWith("@")) {
				source2 = source2.substring(1);
				dataObject.xml().setAttr(source2, value);
				if (isElement) {
					if (tableElement.childElement.struct().getActualElement() != null) {
						tableElement.childElement.struct().getActualElement().xml().setAttr(source2, value);
					}
				}
				return true;
			} else {
				throw new RuntimeException("Illegal source value (must reference atrtibute): "
						+ source);
			}
		}
		return false;
	}

	/**
	 * @param tempAsset
	 * @param element
	 * @return AssetElement
	 */
	@SuppressWarnings("unchecked")
	private AssetElement getTempAssetElement(Asset tempAsset, AssetElement element) {
		// The copy's element is matched by the original's type and index.
		return tempAsset.struct().getAssetElementByIndex(element.getType(), element.getIdx());
	}

	/**
	 * @param tempAsset
	 * @param rel
	 * @return ParentAssetRel
	 */
	@SuppressWarnings("unchecked")
	private ParentAssetRel getTempAssetRel(Asset tempAsset, AssetRel<?> rel) {
		// The copy's parent relation is matched by parent asset, parent current version and
		// relation type.
		return tempAsset.struct().getParentAssetRel(
				rel.getParentAsset(), rel.getParentCurrversion(), rel.getType());
	}
	
	/**
	 * @return Icon
	 */
	public static final Icon getUnknownIcon() {
		// Returns a new 16x16 icon that draws a gray X; the asynchronous preview loader caches it
		// when no thumbnail image arrives.
		return new Icon() {

			public int getIconHeight() {
				return 16;
			}
			public int getIconWidth() {
				return 16;
			}

			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(Color.GRAY);
				g.drawLine(0, 0, 15, 15);
				g.drawLine(0, 15, 15, 0);
			}
		};
	}
	
	/**
	 * Draws an image into a box chosen by resize, using bicubic interpolation and a one-pixel gray
	 * frame.
	 */
	public static final class ScaledImageIcon implements Icon {
		
		private Image image;

		private int width;

		private int height;

		public ScaledImageIcon(Image image) {
			this.image = image;
			// Natural size. Image.getWidth and getHeight return -1 while the size is not yet
			// known.
			this.width = image.getWidth(null);
			this.height = image.getHeight(null);
		}

		public ScaledImageIcon(Image image, int width, int height) {
			this.image = image;
			resize(width, height);
		}
		
		/**
		 * Fits the image inside width x height, keeping its aspect ratio and never enlarging it.
		 * For example, 50x30 in a 100x40 box gives min(2, 1.33), capped at 1, so 50x30. If the
		 * image size is unknown, the requested box is used as is.
		 */
		public void resize(int width, int height) {
			int imageWidth = image.getWidth(null);
			int imageHeight = image.getHeight(null);
			if (imageWidth > 0 && imageHeight > 0) {
				double hScale = ((double) width) / imageWidth;
				double vScale = ((double) height) / imageHeight;
				double scale = Math.min(1, Math.min(hScale, vScale));
				width = (int) Math.round(imageWidth * scale);
				height = (int) Math.round(imageHeight * scale);
			}
			this.width = width;
			this.height = height;
		}

		// Icon interface
		public int getIconHeight() {
			return height;
		}

		public int getIconWidth() {
			return width;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g;
			// The hint is set on the caller's Graphics and stays set after painting.
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			
			g.drawImage(image, x, y, width, height, null);
			g.setColor(Color.GRAY);
			g.drawRect(x, y, width - 1, height - 1);
		}
	}
	
	/**
	 * Rows without text storage cache an empty string at once. Otherwise TextPreviewManager2 is
	 * asked for a preview of the asset's storage element index, and TextPreviewManagerCallBack
	 * fills the cache later.
	 */
	private void getTextPreview(final DefaultTreeNode<ElementTableObject> node, final ETreeTableModel<ElementTableObject> treeTableModel) {
		ElementTableObject tableElement = node.getInfo();
		
		StorageItem assetStorage = getTextPreviewAssetStorage(tableElement);
		if (assetStorage == null) {
			tableElement.textPreview = "";
			return;
		}

		Asset asset = tableElement.asset;
		
		TextPreviewManager2.CallBack callBack = new TextPreviewManagerCallBack(node);

		TextPreviewManager2.getInstance().getTextPreview(asset, assetStorage.getElementIdx(), callBack);
	}
	
	/**
	 * Delivers a text preview to one row. isStillAlive turns false once the owner captured at
	 * construction is disposed, that is, after dispose or a later init.
	 */
	private class TextPreviewManagerCallBack implements TextPreviewManager2.CallBack, Mortal {

		DefaultTreeNode<ElementTableObject> node;
		TextPreviewCallBackOwner owner;
		
		public TextPreviewManagerCallBack(DefaultTreeNode<ElementTableObject> node) {
			this.node = node;  
			this.owner = textPreviewCallBackOwner;
		}
		
		public void textPreview(String textPreview) {
			if (textPreview == null) {
				// A null preview becomes "", so the row counts as loaded and is not requested
				// again.
				textPreview = "";
			}
			node.getInfo().textPreview = textPreview;
			// Makes the table fetch the cell again, which now returns the cached text.
			treeTableModel.nodeChanged(node);
		}

		public boolean isStillAlive() {
			return !owner.isDisposed;
		}
		
	}
	
	/**
	 * Prefers the first "master" storage item of the actual element, and falls back to the asset's
	 * "master" storage item, which may also be null.
	 */
	private StorageItem getTextPreviewAssetStorage(ElementTableObject tableElement) {
		AssetElement actualElement = tableElement.childElement.struct().getActualElement();
		
		if (actualElement != null) {
			StorageItem assetStorage = actualElement.struct().getStorageItemIter("master").first();
			if (assetStorage != null) {
				return assetStorage;
			}
		}
		
		return tableElement.asset.struct().getStorageItem("master");
	}
	
	/**
	 * Blocking variant used by the printing provider. Unlike getTextPreview, it does not cache a
	 * loaded preview on the row.
	 */
	private String getTextPreviewSync(final DefaultTreeNode<ElementTableObject> node, final ETreeTableModel<ElementTableObject> treeTableModel) {
		ElementTableObject tableElement = node.getInfo();
		
		StorageItem assetStorage = getTextPreviewAssetStorage(tableElement);
		if (assetStorage == null) {
			tableElement.textPreview = "";
			return "";
		}
		
		String textPreview = TextPreviewManager2.getInstance().getTextPreviewSync(appSession, assetStorage);
		
		return textPreview;
	}

	/**
	 * @param disabled
	 */
	public void setTableSelectionListenerDisabled(boolean disabled) {
		this.tableSelectionListener.setDisabled(disabled);
	}

	/**
	 * @param disabled
	 */
	public void setTileSelectionListenerDisabled(boolean disabled) {
		this.tileSelectionListener.setDisabled(disabled);
	}

	/**
	 * One flag shared by all text preview callbacks from one init cycle.
	 */
	private static class TextPreviewCallBackOwner {
		public boolean isDisposed = false;
	}

	/**
	 * Titles the document with the root asset's name and annotation and adds the default prolog.
	 * It then prints the tree from the on-screen root node, with a synchronous provider so every
	 * preview is loaded before the table is laid out.
	 */
	public PrintDocument createPrintDocument(Action action, boolean isPDFDocument) {
		PrintingUtil printingUtil = new PrintingUtil(appSession, 
				AbstractUIApplication.getInstance().getPrintPageFormat());
		Asset rootAsset = component.getModel().getRootAssetRef().getAsset();
		printingUtil.setTitle(rootAsset.getName());
		printingUtil.setAnnotation(rootAsset.getAnnotation());
		PrintDocument document = printingUtil.createDocument(null, false);
		printingUtil.addDefaultProlog(document);
		ETreeTablePrinter<ElementTableObject> ttp = new ETreeTablePrinter<ElementTableObject>(
				treeTableModel.getTableDef(), treeTableModel.getRoot(), new PlanningTableDataProvider(true), document);
		document.addTable(ttp.createTable(action, document));
		return document;
	}

	public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
		return null;
	}

	public JComponent getComponent() {
		return this;
	}

	/**
	 * @return The planning component.
	 */
	public PlanningComponent getPlanningComponent() {
		return component;
	}

	/**
	 * Negative coordinates turn the cue off; for example, (-1, -1) hides the frame and (10, 5)
	 * shows it.
	 */
	public void handleDrag(int x, int y) {
		setShowCueRectangle(x >= 0 && y >= 0);
	}
	
	@Override
	public boolean handleDrop(Transferable transferable, int x, int y,
			int action, int modifiers) {
		// Tile drops move the tiles to the parent asset, but only with planning permission;
		// transfer data of any other type returns false. Other flavors dropped on the table with a
		// root asset present are added as TARGET child relations of the root.
		if (transferable.isDataFlavorSupported(TileTransferable.TILE_DATA_FLAVOR)) {
			Object transferData;
			try {
				transferData = transferable.getTransferData(TileTransferable.TILE_DATA_FLAVOR);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Can't get transfer data: ", e);
				return false;
			}
			if (transferData == null) {
				return false;
			}
			if (transferData instanceof Tile[]) {
				if (component.getModel().hasPermissionPlanningElement()) { 
					Tile[] tiles = (Tile[]) transferData;
					logger.info("handleDrop for: " + Arrays.toString((Object[])tiles)); 
					component.getModel().moveElementsToParentAsset(tiles);
					return true;
				} else {
					return false;
				}
			}
		} else {	
			boolean isDropOnTable = table.contains(x, y);
			if (isDropOnTable && component.getModel().getRootAssetRef() != null) {
				AssetRef[] assets = JavaClientFlavorUtil.getTransferAssets(transferable);
				if (assets != null) {
					// Relations are added to a temporary asset ref of the root, which the asset
					// transaction then processes.
					AssetRef tempAssetRef = component.getModel().getRootAssetRef().createTempAssetRef(); 
					
					AssetTransaction assetTransaction = new AssetTransaction(appSession);
					
					AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef);
					
					for (int i = 0; i < assets.length; i++) {
						tempAssetRef.getAsset().struct().createOrGetChildAssetRel(
								assets[i].getAsset(), AssetTyping.AssetRelType.TARGET);
					}
					
					AssetAction assetAction = assetApp.createAssetAction(appSession, tempAssetRef, 11); 
					assetTransaction.add(assetAction);
					
					Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(
							this.component.getController().getAppWindow(), assetTransaction.getDescription(), assetTransaction, false);
					
					// The transaction runs under a progress dialog; true means the drop was
					// accepted, not that the transaction succeeded.
					ActionManager.execute(assetTransaction, progressDialog,
							new DefaultActionStateListener(this.component.getController().getAppWindow(), logger));
					return true;
				} else {
					return false;
				}
			} else if (JavaClientFlavorUtil.getAssetQueryTransferable(transferable) != null) {
				try {
					component.executeAssetDrop(transferable, null, modifiers);
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
			}
		}
		return false;
	}
	
	@Override
	public void paint(Graphics g) {
		// Rendering hints are set before the children paint, and the cue is drawn after them so it
		// appears on top.
		DesktopRenderingHints.setHints(g);
		super.paint(g);
		if (showCueRectangle) {
			g.setColor(Color.BLACK);
			Rectangle r = getVisibleRect();
			// The two nested rectangles form a two-pixel frame inside the visible area.
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
			g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
		}
	}

	/**
	 * @param showCueRectangle
	 */
	private void setShowCueRectangle(boolean showCueRectangle) {
		// Skips the repaint when the value has not changed, since handleDrag calls this for every
		// drag position.
		if (showCueRectangle == this.showCueRectangle) {
			return;
		}
		this.showCueRectangle = showCueRectangle;
		repaint();
	}

}
