/*
 * Represents one asset node as a box inside a CellTablePane. It keeps a label and a list of status
 * icons derived from the node's asset, along with its own pixel bounds. It paints itself by
 * filling a background that depends on selection and then letting each CellRow draw a strip,
 * stacked from top to bottom. The constructor runs updateNode once, and updateNode can be run
 * again to refresh the icons. setBounds must run before paint or repaint, because both use the
 * stored x, y, w and h, which start at zero.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.expr.ExprEvaluator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class Cell {

	private final AssetTreeNode node;

	private final ExprEvaluator exprEvaluator;

	private final CellTablePane pane;

	private final CellRow[] cellRows;

	private int x;

	private int y;

	private int w;

	private int h;

	private JLabel label;

	/**
	 * Rebuilt by updateNode; the initial capacity is zero because many nodes may carry no flags.
	 */
	private List<Icon> iconList = new ArrayList<Icon>(0);

	public Cell(CellTablePane pane, final AssetTreeNode node, final CellRow[] cellRows,
			ExprEvaluator evaluator) {
		this.pane = pane;
		this.node = node;
		this.cellRows = cellRows;
		this.exprEvaluator = evaluator;
		label = new JLabel();
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setFont(UIManager.getFont("Table.font"));
		updateNode();
	}

	public AssetTreeNode getAssetTreeNode() {
		return node;
	}

	public ExprEvaluator getExprEvaluator() {
		return exprEvaluator;
	}

	public List<Icon> getIconList() {
		return iconList;
	}

	public CellTablePane getPane() {
		return pane;
	}

    /**
     * Becomes true when setBounds gets a width narrower than the label's preferred width;
     * setBounds only ever sets it to true.
     */
    boolean isTooSmall;

	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		// The label height is fixed at 16 whatever h is, and only the width matters for the check
		// below. With w = 60 and a preferred width of 85, the label is flagged too small.
		label.setSize(new Dimension(w, 16));
        if (label.getWidth() < label.getPreferredSize().width) {
            isTooSmall = true;
        }
	}

	public Rectangle getBounds() {
		return new Rectangle(x, y, w, h);
	}

	public void updateNode() {
		// A node without an asset ref returns before the clear, so the label and the icon list
		// keep their earlier contents.
		if (node.getAssetRef() == null) {
			return;
		}
		label.setText(node.getAssetRef().getAsset().getName());
		label.setIcon(node.getIcon(Color.WHITE));
		iconList.clear();
		Asset asset = node.getAssetRef().getAsset();

		// At most one placement icon is added: both flags give the "all" icon, otherwise the icon
		// for whichever single flag is set.
		boolean updateContentFlagParent = node.getHasUpdateContentParent();
		boolean updateContentFlagSelf = node.getHasUpdateContentSelf();
		if (updateContentFlagSelf && updateContentFlagParent) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("update-placement-all"));
		} else if (updateContentFlagSelf) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("update-placement-self"));
		} else if (updateContentFlagParent) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("update-placement-parent"));
		}

		AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(
				node.getAssetRef());
		boolean canHandleGeometryUpdate = assetApplication.canHandleGeometryUpdate();

		// geometry updates of self and children only count if the application can handle them
		boolean updateGeoFlagParent = node.getHasUpdateGeometryParent();
		// Only the self and child flags depend on the application; the parent flag always counts.
		// With the parent and child flags set but no geometry support, the child flag drops out
		// and "update-planning-parent" is chosen.
		boolean updateGeoFlagSelf = node.getHasUpdateGeometrySelf() && canHandleGeometryUpdate;
		boolean updateGeoFlagChild = node.getHasUpdateGeometryChild() && canHandleGeometryUpdate;
		String iconKey = null;

		// The combinations are tested from the most flags to the fewest, so exactly one planning
		// icon is chosen, or none if no flag remains.
		if (updateGeoFlagSelf && updateGeoFlagParent && updateGeoFlagChild) {
			iconKey = "update-planning-all";
		} else if (updateGeoFlagParent && updateGeoFlagSelf) {
			iconKey = "update-planning-parent-self";
		} else if (updateGeoFlagParent && updateGeoFlagChild) {
			iconKey = "update-planning-parent-child";
		} else if (updateGeoFlagSelf && updateGeoFlagChild) {
			iconKey = "update-planning-self-child";
		} else if (updateGeoFlagParent) {
			iconKey = "update-planning-parent";
		} else if (updateGeoFlagSelf) {
			iconKey = "update-planning-self";
		} else if (updateGeoFlagChild) {
			iconKey = "update-planning-child";
		}
		if (iconKey != null) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon(iconKey));
		}

		// The deletion state is checked before the storage state, so a marked or proposed deletion
		// hides any storage icon. ONLINE adds the file icon only when the node has a master file.
		AssetBase.AssetDeletionState deletion = asset.getDeletion();
		AssetBase.AssetStorageState storageState = asset.getStorageState();
		if (deletion == AssetBase.AssetDeletionState.MARKED) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("marked-deletion-flag"));
		} else if (deletion == AssetBase.AssetDeletionState.PROPOSED) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("proposed-deletion-flag"));
		} else if (storageState == AssetBase.AssetStorageState.ONLINE) {
			if (node.getHasMasterFile()) {
				iconList.add(AbstractUIApplication.getUIInstance().getIcon("file-flag"));
			}
		} else if (storageState == AssetBase.AssetStorageState.OFFLINE) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("archived-flag"));
		} else if (storageState == AssetBase.AssetStorageState.PROPOSED_ARCHIVING) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("proposed-archive-flag"));
		} else if (storageState == AssetBase.AssetStorageState.MARKED_ARCHIVING) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("marked-archive-flag"));
		} else if (storageState == AssetBase.AssetStorageState.ARCHIVING) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("progress-archive-flag"));
		} else if (storageState == AssetBase.AssetStorageState.PROPOSED_REARCHIVING) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("proposed-dearchive-flag"));
		} else if (storageState == AssetBase.AssetStorageState.MARKED_REARCHIVING) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("marked-dearchive-flag"));
		} else if (storageState == AssetBase.AssetStorageState.REARCHIVING) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("progress-dearchive-flag"));
		}
		AssetBase.AssetState state = asset.getState();
		if (state == AssetBase.AssetState.CHECKED_OUT || state == AssetBase.AssetState.CHECKED_OUT_VERSION) {
			int checkedOutBy = asset.getCheckedOutBy();
			ApplicationSession appSession = (node.getAssetQueryModel()).getAppSession();
			// Compares the user who checked out the asset with the user ID of the session's RMI
			// connection to choose between the self and other icons.
			if (checkedOutBy == appSession.getRMIConnection().getUserID()) {
				iconList.add(AbstractUIApplication.getUIInstance().getIcon("open-self"));
			} else {
				iconList.add(AbstractUIApplication.getUIInstance().getIcon("open-other"));
			}

		}
		// Icons end up in this order: placement, planning, deletion or storage, checkout, parent
		// relation.
		if (node.getHasParentRel()) {
			iconList.add(AbstractUIApplication.getUIInstance().getIcon("has-parent"));
		}
	}

	public void paint(final Graphics g) {
		AssetTableModel model = pane.getModel();
		Color background;
		Graphics2D g2 = (Graphics2D) g;
		// When printing, nothing is filled; rows get white as the assumed background and black as
		// the foreground.
		if (!PrintUtil.isPrinting(g2)) {
			if (model.getAssetTreeState().isSelected((TreeNode) node)) {
				background = pane.getCellSelectionBackground();
				g.setColor(background);
			} else {
				background = pane.getCellBackground();
				g.setColor(background);
			}
			g.fillRect(x, y, w, h);
		} else {
		    // background is not filled when printing; assume white
            background = Color.WHITE;
		}

		Color foreground;
		if (!PrintUtil.isPrinting(g2)) {
			if (model.getAssetTreeState().isSelected((TreeNode) node)) {
				foreground = pane.getCellSelectionForeground();
			} else {
				foreground = pane.getCellForeground();
			}
		} else {
		    foreground = Color.BLACK;
		}
		g.setColor(foreground);

		Shape orgClip = g.getClip();
		// Rows start 3 pixels inside the cell and get the cell width minus 3 on each side. With a
		// cell width of 100 and row heights of 16 and 20, the first row paints at y+3 with width
		// 94 and the second at y+19.
		int yy = y + 3;
		for (int i = 0; i < cellRows.length; i++) {
			// clipRect intersects with the current clip, so the original clip is restored after
			// each row; otherwise each clip would narrow the next one.
			g.clipRect(x + 3, yy, pane.getCellWidth(), cellRows[i].getHeight());
			cellRows[i].paint(g, x + 3, yy, pane.getCellWidth() - 3 - 3, background, foreground, this);
			g.setClip(orgClip);
			yy += cellRows[i].getHeight();
		}
		g.setClip(orgClip);
	}

	public void repaint() {
		// Requests a repaint of only this cell's rectangle in the pane, using the bounds last
		// given to setBounds.
		pane.repaint(x, y, w, h);
	}

}
