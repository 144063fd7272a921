/*
 * Holds the state shared by both views of the quick view window: the current asset index into the
 * selection, and whether the detail view or the gallery is showing. Its Swing actions move the
 * index, either one asset at a time with wrap-around in the detail view or one page at a time in
 * the gallery. After each move they ask the window or the detail panel to rebuild. The window, the
 * gallery and the listeners read and write the index through getIndex and setIndex.
 */
package com.evtator.client.javaclient.quickview2;

import com.evtator.client.support.applet.misc.overlay.NotificationDescr;
import com.evtator.client.support.applet.misc.overlay.OverlayFactory;
import com.evtator.client.support.applet.misc.overlay.TextIcon;
import com.evtator.client.support.application.AssetSelection;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * QuickViewController controls/actions
 */
public class QuickViewController {

	public final AssetSelection assetSelection;
	private int index;

	public final NextAction nextAction = new NextAction();
	public final PrevAction prevAction = new PrevAction();
	public final NextPageAction nextPageAction = new NextPageAction();
	public final PrevPageAction prevPageAction = new PrevPageAction();

	public final QuickViewWindow quickViewWindow;

	public final ToggleViewAction toggleView = new ToggleViewAction();

	/**
	 * Starts true, so the window opens on the detail view.
	 */
	private boolean viewOnDetail;

	public QuickViewController(AssetSelection assetSelection, QuickViewWindow quickViewWindow) {
		this.assetSelection = assetSelection;
		this.quickViewWindow = quickViewWindow;

		index = 0;
		viewOnDetail = true;
	}

	// next() and prev() manage assets index, loop around if last asset is reached
	private boolean next() {
		// Returns true when it wrapped; with 3 assets, index 2 goes back to 0.
		if (assetSelection.getAssets().length - (index + 1) > 0) {
			index++;
			return false;
		} else {
			index = 0;
			return true;
		}
	}

	private boolean prev() {
		// The test is equivalent to index > 0; at index 0 the index wraps to the last asset and
		// true is returned.
		if (assetSelection.getAssets().length - index < assetSelection.getAssets().length) {
			index--;
			return false;
		} else {
			index = assetSelection.getAssets().length - 1;
			return true;
		}
	}

	private class NextAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The arrow keys are ignored in the gallery view and for selections with a single
			// asset.
			if (!isViewOnDetail() || assetSelection.getAssets().length <= 1) {
				return;
			}

			boolean wrapped = next();
			quickViewWindow.getDetailPanel().setup();

			if (wrapped) {
				showWrappedNotification();
			}
		}
	}

	private class PrevAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!isViewOnDetail() || assetSelection.getAssets().length <= 1) {
				return;
			}

			boolean wrapped = prev();
			quickViewWindow.getDetailPanel().setup();

			if (wrapped) {
				showWrappedNotification();
			}
		}
	}

	/**
	 * Shows an icon overlay on the detail panel so the user sees that the index wrapped around.
	 */
	private void showWrappedNotification() { 
		NotificationDescr notificationDescr = new NotificationDescr(); 
		notificationDescr.overlayFactory = OverlayFactory.createIconOverlayFactory(new TextIcon("\u21bb", new Font(Font.SERIF, Font.BOLD, 48))); 
		quickViewWindow.getDetailPanel().getNotificationOverlayManager().showNotification(notificationDescr); 
	}

	private class ToggleViewAction extends AbstractAction {
	
		@Override
		public void actionPerformed(ActionEvent e) {
			toggleView();
		}
		
	}

	/**
	 * Rechecks the index after the selection changed: the gallery always restarts at the first
	 * asset, the detail view keeps its index while it is still in range, and an index past the end
	 * falls back to 0. In every case the current view is rebuilt.
	 */
	public void onUpdate() {
		if (getIndex() + 1 <= assetSelection.getAssets().length) {
			if(!viewOnDetail) {
				setIndex(0); 
				quickViewWindow.setup();
			} else {
				setIndex(index); 
				quickViewWindow.setup();	
			}
		} else {
			setIndex(0); // if the current displayed asset was taken out of the asset selection, show the first asset of the ones remaining
			quickViewWindow.setup();
		}

	}

	/**
	 * Passes the current state to the window, which swaps the panels, before flipping the flag, so
	 * the gallery built during the swap still sees the detail flag set.
	 */
	public void toggleView() {
		if(viewOnDetail) {
			quickViewWindow.toggleView(viewOnDetail);
			viewOnDetail = false;
		} else {
			quickViewWindow.toggleView(viewOnDetail);
			viewOnDetail = true;
		}
	}

	private class NextPageAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			// Jumps to the asset right after the current page, so the gallery's setup derives the
			// next page from it; PrevPageAction likewise uses the asset just before from.
			setIndex(quickViewWindow.getGalleryPanel().getTo() + 1);
			quickViewWindow.setup();
		}
	}

	private class PrevPageAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			setIndex(quickViewWindow.getGalleryPanel().getFrom() - 1);
			quickViewWindow.setup();
		}
	}

	public void setViewOnDetail(boolean detail) {
		viewOnDetail = detail;
	}

	public boolean isViewOnDetail() {
		return viewOnDetail;
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int i) {
		index = i;
	}


}
