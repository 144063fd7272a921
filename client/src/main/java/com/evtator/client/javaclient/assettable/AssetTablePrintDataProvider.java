/*
 * Supplies cell values for printing an asset table. Each AssetTreeNode row is resolved per
 * ColumnDef: first by the column's expression, evaluated against the asset's XML, then by the
 * source name. The sources "name", "preview" and "text-preview" get a labelled icon, a thumbnail
 * strip, or a text preview; any other source is read from the asset XML. Values cannot be set.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.LabelContentProviderFactory;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.support.misc.TextPreviewManager2;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Data provider for the print table
 *
 */
public class AssetTablePrintDataProvider extends ColumnDataProvider {
    
    private static final Logger logger = MiscUtil.getLogger();
	
	/**
	 * One evaluator is shared across all cells. It is loaded with a row's XML before each
	 * evaluation and cleared afterwards.
	 */
	private final ExprEvaluator exprEvaluator;

	/**
	 * @param exprEvaluator
	 * @param additionalContentProviders the additional content providers maybe <code>null</code>
	 */
	public AssetTablePrintDataProvider(ExprEvaluator exprEvaluator, Map<String, LabelContentProviderFactory.AssetLabelContentProvider> additionalContentProviders) {
		this.exprEvaluator = exprEvaluator;
	}

	/**
	 * Null elements and nodes without an asset reference yield null. For other rows the column
	 * expression, when present, takes precedence over the source.
	 */
	public Object getValue(Object element, ColumnDef column) {
		if (element == null) return null;

		AssetTreeNode node = (AssetTreeNode) element;
		if (node.getAssetRef() == null) return null;

		Expr expr = DialogDefUtil.getExpr(column);
		if (expr != null) {
			// The asset XML is registered under the empty name, so the expression evaluates
			// against the current row.
			exprEvaluator.putXml("", node.getAssetRef().getAsset().xml());
			String result = null;
			try {
				Object value = exprEvaluator.evalExpr(expr);
				// A null result prints as an empty string; anything else prints as its string
				// form.
				if (value == null) {
					result = ("");
                }else{
					result = ("" + value);
                }
            }
            catch (Exception e) {
				logger.log(Level.FINE, "Evaluation error", e);
				logger.warning("Error when evaluating expr '" + column.formula + "': " + e);
				// An evaluation failure shows in the cell as "evalerror" instead of stopping the
				// print.
				result = "evalerror";
            }
			finally {
				// Clearing in finally ensures one row's XML never leaks into the next evaluation,
				// even after an exception.
				exprEvaluator.clear();
            }
            return result;
		}
    	String source = column.source.getValue();
    	// The name cell carries the same white-background node icon for screen and print.
    	if ("name".equals(source)) {
    		LabelCellData result = new LabelCellData();
            	result.setText(node.getAssetRef().getAsset().getName());
    		result.setIcon(node.getIcon(Color.WHITE));
            	result.setPrintIcon(node.getIcon(Color.WHITE));
    		return result;
    	}
    	if ("preview".equals(source)) {
    		return createPreviewIcon(node);
    	}
    	if ("text-preview".equals(source)) {
    	  ApplicationSession appSession = ApplicationSession.getSession();
        
        // The text preview is read synchronously from the "master" storage item. Assets without
        // one show an empty string.
        StorageItem assetStorage = node.getAssetRef().getAsset().struct().getStorageItem("master");
    		if (assetStorage == null) {
    			return "";
        } else {
        	return TextPreviewManager2.getInstance().getTextPreviewSync(appSession, assetStorage);
        }
		}

		// Any other non-null source is read directly from the asset XML. A column with neither an
		// expression nor a source yields null.
		if (source != null) {
			return node.getAssetRef().getAsset().xml().get(source);
        }
        return null; // can't handle anything else
    }

    @Override
	public void setValue(Object value, Object element, ColumnDef column) {
		throw new UnsupportedOperationException("Not implemented");
    }
    
    /**
     * Places all thumbnails side by side on a white background, 3 px apart. When there are no
     * thumbnails or no images, the node icon is used instead.
     */
    private Icon createPreviewIcon(AssetTreeNode node) {
		FileCache2 fileCache = AbstractUIApplication.getInstance().getFileCache2();
    	int gap = 3;
        	StorageItem tns[] = node.getThumbNailAssetStorages();
        	if (tns == null || tns.length == 0) {
        		return node.getIcon(Color.WHITE);
        	}
        	List<BufferedImage> images = MiscUtil.newArrayList();
        	// calculate the width of all tns for one asset
        	int width = 0;
        	int height = 0;
        	// Width sums the image widths plus gaps, and height is the tallest image. For example,
        	// thumbnails 100×80 and 60×90 give 100+3+60 = 163 by 90.
        	for (int i = 0; i < tns.length; i++) {
        		if (tns[i] == null) continue;
            BufferedImage img = fileCache.getImageSync(tns[i]).image;
    			img = MiscUtil.dflt(img, fileCache.getFallbackImage());
        		if (i != 0) width += gap;
    	    	width += img.getWidth();
    	    	height = Math.max(height, img.getHeight());
    			images.add(img);
        	}
        	if (images.isEmpty()) {
        		return node.getIcon(Color.WHITE);
        	}
        	// The canvas is filled white first, so shorter thumbnails sit on white below their
        	// bottom edge.
        	BufferedImage resultImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        	Graphics g = resultImage.getGraphics();
        	g.setColor(Color.WHITE);
        	g.fillRect(0, 0, width, height);
        	int x = 0;
	    	// Each image is drawn at y 0, and x advances by the gap plus the previous width,
	    	// matching the width sum above.
	    	for (int i = 0; i < images.size(); i++) {
	    		if (i != 0) x += gap;
	    		g.drawImage(images.get(i), x, 0, null);
	    		x += images.get(i).getWidth();
	    	}
	    	return new ImageIcon(resultImage);
    }
}
