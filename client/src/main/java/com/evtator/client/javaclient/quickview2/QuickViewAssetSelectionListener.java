/*
 * Forwards every change of the watched asset selection to QuickViewController.onUpdate, which
 * rechecks the current index and rebuilds the visible view; QuickViewWindow registers it in init
 * and removes it on close.
 */
package com.evtator.client.javaclient.quickview2;

import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;

public class QuickViewAssetSelectionListener implements SelectionListener {

	private final QuickViewController quickViewController;

	public QuickViewAssetSelectionListener(QuickViewController quickViewController) {
		this.quickViewController = quickViewController;
	}

	@Override
	public void selectionChanged(Selection selection) {
		quickViewController.onUpdate();
	}

}
