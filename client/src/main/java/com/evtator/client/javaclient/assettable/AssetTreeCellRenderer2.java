package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.CellData;
import com.evtator.client.support.assetquery.LabelContentProvider;
import com.evtator.client.support.util.HTMLSupport;
import com.evtator.client.uisupport.treetable.JTreeTable;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.text.View;
import javax.swing.tree.TreeCellRenderer;

/**
 * Default renderer for a tree cell. Not cell of an tree table !
 * 
 */
@SuppressWarnings("serial")
public class AssetTreeCellRenderer2 extends JComponent implements
		TreeCellRenderer {

	private static final Logger logger = MiscUtil.getLogger();

	private final AssetQueryModelInterface model;

	private final JTreeTable table;

	private TableColumn tableColumn;

	private final LabelContentProvider contentProvider;

	private final ColumnDef treeColumn;

	public static final Color VARIANT_BG_COLOR = new Color(173, 255, 122);

	private static final int PADDING_X = 5;
	private static final int PADDING_Y = 2;

	private Icon icon;

	private String text;

	private Color highlightColor;

	private int width;

	private int height;

	HTMLSupport.HTMLContextInfo htmlContextInfo = new HTMLSupport.HTMLContextInfo();

	public AssetTreeCellRenderer2(AssetQueryModelInterface model, JTreeTable table, int columnIdx,
			ColumnDef treeColumn, LabelContentProvider contentProvider) {

		this.model = model;
		this.table = table;
		this.contentProvider = contentProvider;
		this.treeColumn = treeColumn;
		// Get ready for resizing.
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			TableColumn c = table.getColumnModel().getColumn(i);
			ColumnDef cd = (ColumnDef) c.getIdentifier();
			if (cd == treeColumn) {
				tableColumn = c;
				break;
			}
		}

	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		CSSwingUtilities.checkOnEDT();
		// Fetch icon, background and foreground.
		if (tableColumn != null) {
			// Looks up the actual cell width of the tree column for this row, with 600 passed as
			// the fallback.
			width = table.getTreeCellWidth(this, tableColumn, row, 600);
		} else {
			// expanded tree
			width = 600;
		}
		height = table.getRowHeight(row);
		// seems strange to do this here, but it is really important ..
		// if more initialization is done here determine if this could really be
		// done in constructor only
		setOpaque(false);
		setBackground(null);
		if (selected) {
			setForeground(table.getSelectionForeground());
		} else {
			setForeground(Colors.getForegroundColor(table.getBackground()));
		}
		setFont(table.getFont());
		AssetTreeNode node = (AssetTreeNode) value;
		if (node != null && node.getAssetRef() != null) {
			// fetch icon and perhaps also text
			Color bgColor = selected ? table.getSelectionBackground() : table.getBackground();
			String text = null;
			if (contentProvider != null) {
				// content provider returns icon per column or text and icon of
				// the first column
				try {
					CellData cellData = model.getCellData(node, contentProvider, treeColumn);
					text = cellData.getText();
					setText(text);
					Color fgColor = cellData.getTextColor();
					if (fgColor != null) {
						setForeground(fgColor);
					}
					// Only the name column uses the node's own icon, tinted for the current
					// background; other columns take the icon from the cell data, chosen for a
					// dark or light look and feel.
					if ("@name".equals(treeColumn.source.getValue())) {
						setIcon(node.getIcon(bgColor));
					} else {
						setIcon(cellData.getIcon(Colors.isDarkLookAndFeel()));
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while getting cell data", e);
					setText("Error (see log)");
					setIcon(null);
				}
			} else {
				// use text and icon of the node, if content provider not set
				setIcon(node.getIcon(bgColor));
				setText(node.toString());
			}
			highlightColor = null;
			if (!selected && node.isRelatedToSelectedAsset()) {
				// highlight nodes of assets related to selected (parent
				// or children) with lighter version of selection color
				Color c = table.getSelectionBackground();
				int r = c.getRed();
				int g = c.getGreen();
				int b = c.getBlue();
				// Each channel moves halfway toward 255, giving a lighter tint of the selection
				// color; e.g. 0 becomes 127 and 200 becomes 227.
				r += (255 - r) / 2;
				g += (255 - g) / 2;
				b += (255 - b) / 2;
				highlightColor = new Color(r, g, b);
			}
			// Checked after the related-asset tint, so a variant highlight overrides it when both
			// apply.
			if (!selected && node.isVariantOfSelectedAsset()) {
				// highlight nodes of variant assets in specific color
				highlightColor = VARIANT_BG_COLOR;
				Window window = SwingUtilities.getWindowAncestor(table);
				// When the window is inactive the variant tint is replaced by the plain selection
				// background.
				if (!window.isActive()) {
					highlightColor = table.getSelectionBackground();
				}
			}
			int prefWidth = getRendererWidth();
			setSize(width, 20);
			setToolTipText(null);
			// A tooltip with the full text is set only when the content is wider than the cell;
			// otherwise the previous row's tooltip is cleared.
			if (prefWidth > width) {
				setToolTipText(text);
			}
			return this;
		} else {
			// Value is null, set values accordingly
			setText(null);
			setIcon(null);
			return this;
		}
	}

	/**
	 * Sets the text to display in the label.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	// --- this component doesn't have the validate
	// --- event and current foreground and background
	// --- are null should result of upper initializations

	@Override
	public void paintComponent(Graphics g)
	{
		Color foreground = getForeground();

		// Work on a copy of the graphics so that clip and color changes do not leak to the caller;
		// the copy is disposed in the finally block.
		g = g.create();
		try
		{
			// set disjunction of visible rect (would do without that ..) and cell width/height as clip region
			Rectangle tableVisibleRect = SwingUtilities.convertRectangle(table,
					table.getVisibleRect(), this);
			// Clip to the cell bounds, limited to the part of the table that is currently visible.
			Rectangle clip = (new Rectangle(0, 0, width, height)).intersection(tableVisibleRect);
			g.setClip(clip);

			boolean isPrinting = table.isPrinting();
			if (isPrinting)
			{
				// background is not set; assume white
				foreground = Color.BLACK;
				// ensure it
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, getWidth(), getHeight());
			}

			// Text starting with "<html>" is rendered as an HTML view over the full cell; no icon
			// or highlight is painted in that case.
			if (text != null && text.startsWith("<html>"))
			{
				htmlContextInfo.setDefaultFgColor(foreground);
				htmlContextInfo.setDefaultFont(getFont());
				View htmlView = HTMLSupport.createHTMLView(text, htmlContextInfo).view;

				Rectangle allocation = new Rectangle(0, 0, width, getHeight());
				htmlView.setSize(allocation.width, allocation.height);
				htmlView.paint(g, allocation);
			}
			else
			{
				FontMetrics fm = g.getFontMetrics();

				// compute length of and truncate text and icon per actual width given
				int width = 0;
				if (icon != null)
				{
					width += PADDING_X + icon.getIconWidth() + PADDING_X;
				}

				int textWidth = 0;
				if (text != null)
				{
					textWidth = fm.stringWidth(text);
					width += textWidth + PADDING_X;
				}
				// When the content is wider than the cell, the overflow is taken off the text
				// width; textWidth may become zero or negative, in which case no text is drawn.
				int deltaWidth = this.width - width;
				if (deltaWidth < 0)
				{
					textWidth += deltaWidth;
					width += deltaWidth;
				}

				int contentWidth = 0;
				if (icon != null)
				{
					contentWidth += icon.getIconWidth() + PADDING_X - 1;
				}
				if (text != null && textWidth > 0)
				{
					contentWidth += textWidth;
				}

				if (!isPrinting && highlightColor != null)
				{
					int h = 18;
					g.setColor(highlightColor);
					// draw roundrect for highlighted items BEFORE icon is drawn and clip is set
					g.fillRoundRect(0, 1, contentWidth + PADDING_X * 2, h, h, h);
					// The text color is switched to one that contrasts with the highlight color.
					foreground = Colors.getForegroundColor(highlightColor);
				}


				int x = PADDING_X;
				if (icon != null)
				{
					icon.paintIcon(this, g, x, PADDING_Y);
					x += icon.getIconWidth() + PADDING_X - 1;
				}

				g.setColor(foreground);
				if (text != null && textWidth > 0)
				{
					GraphicsUtil
					.drawStringFit(g, text, x, PADDING_Y + g.getFontMetrics().getAscent(), textWidth);
				}
			}
		}
		finally
		{
			g.dispose();
		}

	}

	/**
	 * Preferred width of the content, using the same padding as paintComponent: e.g. a 16px icon
	 * and 100px of text give 5+16+5+100+5 = 131.
	 */
	private int getRendererWidth() {
		FontMetrics fm = getFontMetrics(getFont());
		int width = 0;
		if (icon != null) {
			width += PADDING_X + icon.getIconWidth() + PADDING_X;
		}

		int textWidth = 0;
		if (text != null) {
			textWidth = fm.stringWidth(text);
			width += textWidth + PADDING_X;
		}
		return width;
	}

	@Override
	public boolean isOpaque() {
		// The component counts as opaque only while a background is set;
		// getTreeCellRendererComponent sets it to null.
		return getBackground() != null;
	}

	// --- overriding all methods to ensure no (costly) recomputations are done
	@Override
    public void invalidate() {

	}

	@Override
    public void validate() {

	}

	@Override
    public void revalidate() {

	}

	@Override
    public void repaint(long tm, int x, int y, int width, int height) {

	}

	@Override
    public void repaint(Rectangle r) {

	}

	@Override
    public void repaint() {

	}

	@Override
    protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		// Strings get interned...
		if (propertyName == "text") {
			super.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	@Override
    public void firePropertyChange(String propertyName, boolean oldValue,
			boolean newValue) {

	}

	protected void setValue(Object value) {
		// A null value becomes an empty string rather than null text.
		setText((value == null) ? "" : value.toString());
	}
}
