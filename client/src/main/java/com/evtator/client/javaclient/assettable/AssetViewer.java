/*
 * Declares what an asset view component offers to the window that hosts it: the query model and
 * selection, enabling and disposal, tree expansion and restore, preference saving, preview sizing
 * through slider bounds, drag-and-drop settings, printing checks and focus state. Implementations
 * also take part in focus handling through the FocusableComponent supertype.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.WritableAssetSelection;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.uisupport.application.FocusManager;
import com.evtator.client.uisupport.application.FocusableComponent;
import com.evtator.support.xml.AXml;

import javax.swing.DropMode;
import javax.swing.JComponent;

public interface AssetViewer extends FocusableComponent {
	public AssetQueryModelInterface getAssetQueryModel();

	public AssetSelection getAssetSelection();

	/**
	 * Fills a selection object supplied by the caller, unlike the no-argument overload, which
	 * returns one.
	 */
	public void getAssetSelection(WritableAssetSelection selection);

	public void clearSelection();

	public void selectAll();

	public void setEnabled(boolean b);

	public void dispose();

	public JComponent getViewerComponent();

	public void setFocusManager(FocusManager focusManager);

	/**
	 * The listener type comes from AssetTableModel, so implementations report expansion through
	 * that model's callback.
	 */
	public void expandTopLevelNodes(AssetTableModel.ExpansionListener expansionListener);

	public void savePreferences(AXml prefs);

	public boolean isScalable();

	public void setPreviewHeight(int height);

	public int getMinimumSliderValue();

	public int getMaximumSliderValue();

	public int getDefaultSliderValue();

	public void restoreAssetTreeState();

	/**
	 * Scroll the viewport to the current selection
	 *
	 */
	public void scrollSelectionToVisible();

	/**
	 * Returns if printing is currently possible
	 *
	 * @return
	 */
	public boolean canPrint();

	public void setHandleDragByParent(boolean handleDragByParent);

	/**
	 * Set the drop mode for this viewer. Note that not all viewers support
	 * dropping on table rows (DropMode.ON).
	 *
	 * @param dropMode
	 */
	public void setDropMode(DropMode dropMode);

	public boolean wrapInScrollPane();

	public void setFocused(boolean hasFocus);

	/**
	 * Selection as a plain int array, in the form setViewSelection takes back; what each int
	 * indexes is left to the implementation.
	 */
	public int[] getViewSelection();

	public void setViewSelection(int[] selection);

}
