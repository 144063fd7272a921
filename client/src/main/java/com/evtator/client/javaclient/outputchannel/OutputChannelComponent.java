/*
 * Shows the output channels of the currently selected assets as a dockable tree table, with one
 * child under a fixed root for each channel. A registered selection listener passes asset
 * selections to refresh. Refresh recomputes the union and the intersection of the assets'
 * evtator:output-channel feature values, rebuilds the tree and asks the action controller to
 * re-evaluate its actions. The cell data provider and the styler compare the two sets, so a
 * channel missing from some asset is shown gray with a deactivated icon. The Add and Remove
 * actions read the asset selection and the selected rows through the two getters.
 */
package com.evtator.client.javaclient.outputchannel;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.etable.CellStyler;
import com.evtator.client.uisupport.etable.StyledCell;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.client.uisupport.etreetable.ETreeTableModel;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Gui for outputchannel feature.<br>
 *
 */
public class OutputChannelComponent extends AbstractDockableComponent {

	private ETreeTable<OutputChannelNodeInfo> tree;
	private DefaultTreeNode<OutputChannelNodeInfo> root;
	/**
	 * Last asset selection received; it stays null until the first one arrives, and refresh does
	 * nothing until then.
	 */
	private AssetSelection assetSelection;
	private ListSelectionListener listSelectionListener;
	private KeyListener keyListener;
	private ApplicationSession appSession = ApplicationSession.getSession();
	/**
	 * Channels present in every selected asset; recomputed by refresh and compared against
	 * allOutputChannels when names are rendered.
	 */
	private Set<OutputChannelNodeInfo> commonOutputChannels;
	/**
	 * Union of the channels over the selected assets; buildTree creates one tree child per entry.
	 */
	private Set<OutputChannelNodeInfo> allOutputChannels;

	/**
	 * Instantiates a new output channel component.
	 */
	public OutputChannelComponent() {
		super(new JPanel(new BorderLayout()));
	}

	@Override
	public void init(ComponentContext context) throws Exception {
		super.init(context);
		// Order matters: initTreeTable creates the sets, the root and the tree that buildTree
		// iterates and sorts, and initListeners attaches to that tree.
		initTreeTable();
		registerServices();
		buildTree();
		initListeners();

		EScrollPane esp = new EScrollPane(tree);
		getComponent().add(esp);
	}

	/**
	 * Builds the tree by building TreeNodes with OutputChannelNodeInfos filled with the informations from allOutputChannels
	 */
	private void buildTree() {
		// Clearing first makes each refresh replace the rows instead of appending to them; with an
		// empty set the root is left without children.
		root.removeAllChildren();
		for (OutputChannelNodeInfo value : allOutputChannels) {
			root.addChild(new DefaultTreeNode<OutputChannelNodeInfo>(value));
		}
		tree.doSort();
	}

	private void initTreeTable() {
		allOutputChannels = new ListSet<OutputChannelNodeInfo>();
		commonOutputChannels = new ListSet<OutputChannelNodeInfo>();
		// The root carries no FeatureValue, so getValue returns null for it and no label is
		// rendered.
		root = new DefaultTreeNode<OutputChannelNodeInfo>(new OutputChannelNodeInfo("root.", "root"));
		AXml dialogsXML = ApplicationSession.getSession().getDialogDefinitionXml();
		// The column layout comes from the table-output definition in the session's dialog
		// definition XML.
		final TableDef tableDef = new TableDef(dialogsXML, "table-output", new LogErrorHandler(logger));
		final ETreeTableModel<OutputChannelNodeInfo> treeTableModel = new ETreeTableModel<>(root, tableDef);

		AXml instancePreferences = getContext().getInstancePreferences();
		tree = new ETreeTable<>(treeTableModel, new ColumnDataProvider() {

			@Override
			public void setValue(Object value, Object element, ColumnDef column) {
				// Empty. Tree is not editable
			}

			@Override
			public Object getValue(Object element, ColumnDef column) {
				@SuppressWarnings("unchecked")
				DefaultTreeNode<OutputChannelNodeInfo> treeNode = (DefaultTreeNode<OutputChannelNodeInfo>) element;
				OutputChannelNodeInfo info = treeNode.getInfo();
				if (info.getFeatureValue() == null) {
					// node without a feature value, e.g. the root node
					return null;
				}
				// Only the column whose source is @name gets a label with an icon; every other
				// column shows the fixed text none.
				if ("@name".equals(column.source.getValue())) {
					ChannelLabelCellData lcd = new ChannelLabelCellData();
					String text = info.getLabel();
					Set<OutputChannelNodeInfo> set = allOutputChannels;
					set.removeAll(commonOutputChannels);
					// A channel counts as present in all assets unless its key matches an entry of
					// allOutputChannels outside the common set. Example: assets {x,y} and {y,z}
					// give common {y}, so x and z get a deactivated icon and gray text, while y is
					// drawn normally.
					lcd.existsInAllAssets = true;
					Icon channelIcon = appSession.getChannelIcon(info.getFeatureValue().getValueKey());
					for (OutputChannelNodeInfo node : set) {
						if (node.getKey().equals(info.getKey())) {
							lcd.existsInAllAssets = false;
							channelIcon = AppletUtil.createDeactivatedIcon(channelIcon);
							break;
						}
					}

					lcd.setText(text);
					lcd.setIcon(channelIcon);
					return lcd;
				} else {
					return "none";
				}
			}
		}, instancePreferences);
		// The styler sees only the cell value, so it reads the flag carried by
		// ChannelLabelCellData to decide on gray text.
		tree.setCellStyler(new CellStyler() {
			@Override
			public void style(StyledCell cell, Object element, ColumnDef column, Object value, boolean isSelected,
					int rowIndex) {
				// Colors output channels that are not in every asset selected gray.
				if (value instanceof ChannelLabelCellData && ((ChannelLabelCellData) value).existsInAllAssets == false) {
					cell.setForeground(Color.GRAY);
				}
			}
		});

		/*
		 * JTree rowHeight for windows too small: It looks very ugly on Windows!
		 */
		if (AppEnvironment.isWindows()) {
			tree.setRowHeight(18);
		}

		// Expands the root so that its channel children are visible.
		tree.getTree().expandRow(0);
		tree.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		getComponent().add(tree);

		// The toolbar sits above the tree at the north edge of the panel.
		getContext().installToolbar(getComponent(), BorderLayout.NORTH);
	}

	/**
	 * This class is needed since the style method of the cell styler only gets the value of the cell column (String)
	 * not the totally cell
	 */
	private class ChannelLabelCellData extends LabelCellData {
		/**
		 * Set by getValue and read by the cell styler; false marks a channel missing from at least
		 * one selected asset.
		 */
		public boolean existsInAllAssets;
	}

	private void registerServices() {
		// Selection changes are forwarded only while the component is visible; a hidden component
		// keeps its old sets until a selection arrives while it is visible.
		getContext().registerService(SelectionListener.class, new SelectionListener() {
			@Override
			public void selectionChanged(Selection selection) {
				if (getContext().getState().isVisible()) {
					OutputChannelComponent.this.selectionChanged(selection);
				}
			}
		});
	}

	protected void selectionChanged(Selection selection) {
		// Other kinds of selection are ignored, and the current tree is left unchanged.
		if (selection instanceof AssetSelectionImpl) {
			assetSelection = (AssetSelectionImpl) selection;
			refresh();
		}
	}

	/**
	 * Recomputes the output channels of the current asset selection, rebuilds the tree and updates the state of the actions
	 */
	public void refresh() {
		if (assetSelection != null) {
			commonOutputChannels = getCommonOutputChannels(assetSelection.getAssets());
			allOutputChannels = getUnionOutputChannels(assetSelection.getAssets());
			buildTree();
			// Re-evaluates the enabled state of actions such as Add and Remove, which depend on
			// the asset selection.
			getContext().getUIActionController().updateUIActions();
		}
	}

	/**
	 * Returns all the output channels from the given assets
	 */
	@SuppressWarnings("unchecked")
	private Set<OutputChannelNodeInfo> getUnionOutputChannels(final AssetRef[] assets) {
		Set<OutputChannelNodeInfo> unionOutputChannels = new ListSet<OutputChannelNodeInfo>();
		CachedTable<FeatureValue> featureValueTable = appSession.getCachedTables().getTable(FeatureValue.class);

		for (int i = 0; i < assets.length; i++) {
			// Each asset contributes its output-channel value keys, which are resolved to
			// FeatureValue entries through the cached table.
			List<Object> featureValues = AssetUtil.getFeatureValues(assets[i].getAsset(), "evtator:output-channel");

			for (Object object : featureValues) {
				FeatureValue feature = featureValueTable.getEntry(FeatureValue.newPk("evtator:output-channel", (String) object));
				// Duplicates across assets collapse because OutputChannelNodeInfo equality goes by
				// key; example: {x,y} and {y,z} give {x,y,z}.
				unionOutputChannels.add(new OutputChannelNodeInfo(feature.getName(), feature));
			}
		}
		return unionOutputChannels;
	}

	/**
	 * Calculates the common output channels from all the assets.
	 */
	@SuppressWarnings("unchecked")
	private Set<OutputChannelNodeInfo> getCommonOutputChannels(final AssetRef[] assets) {
		// An empty asset array skips the loop and yields an empty set.
		Set<OutputChannelNodeInfo> commonOutputChannels = new ListSet<OutputChannelNodeInfo>();
		CachedTable<FeatureValue> featureValueTable = appSession.getCachedTables().getTable(FeatureValue.class);

		for (int i = 0; i < assets.length; i++) {
			List<Object> featureValues = AssetUtil.getFeatureValues(assets[i].getAsset(), "evtator:output-channel");
			// The first asset seeds the set, and each later asset only prunes entries whose key is
			// absent from its own value list; example: {x,y} then {y,z} leaves {y}.
			if (i == 0) {
				for (Object object : featureValues) {
					FeatureValue feature = featureValueTable.getEntry(FeatureValue.newPk(
							"evtator:output-channel", (String) object));
					commonOutputChannels.add(new OutputChannelNodeInfo(feature.getName(), feature));
				}
			} else {
				// Removals are collected first and applied after the loop, so the set is not
				// modified while it is being iterated.
				List<OutputChannelNodeInfo> tmpOutputChannels = new ArrayList<>();
				for (OutputChannelNodeInfo nodeInfo : commonOutputChannels) {
					if (!featureValues.contains(nodeInfo.getKey())) {
						tmpOutputChannels.add(nodeInfo);
					}
				}
				commonOutputChannels.removeAll(tmpOutputChannels);
			}
		}
		return commonOutputChannels;
	}

	private void initListeners() {
		listSelectionListener = new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// The tree selection drives the Remove action's enabled state, so actions are
				// re-evaluated on every selection change.
				getContext().getUIActionController().updateUIActions();
			}
		};
		tree.getSelectionModel().addListSelectionListener(listSelectionListener);

		keyListener = new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Empty implementation
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// Empty implementation
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Escape clears the selection, which in turn fires the selection listener above
				// and updates the actions.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// Deselect everything
					tree.clearSelection();
					tree.getSelectionModel().clearSelection();
				}
			}
		};
		tree.addKeyListener(keyListener);
	}

	public AssetSelection getAssetSelection() {
		return assetSelection;
	}

	public ETreeTable<OutputChannelNodeInfo> getTree() {
		return tree;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Detaches the two listeners added in initListeners.
		tree.getSelectionModel().removeListSelectionListener(listSelectionListener);
		tree.removeKeyListener(keyListener);
	}
}
