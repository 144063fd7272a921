package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.events.DocClosingEvent;
import com.evtator.client.javaclient.layout.events.SelectionChangeEvent;

/**
 * A LayoutListener with default implementations of the interface methods.<br>
 * So any listener that is not interested in all state changes can just override the methods it is interested in.
 */
public class LayoutListenerAdapter implements LayoutListener {
	/**
	 * @see LayoutListener#layoutDocumentSelectionChanged(SelectionChangeEvent)
	 */
	@Override
	public void layoutDocumentSelectionChanged(SelectionChangeEvent event) {
	}

	/**
	 * @see LayoutListener#layoutOnlineStateChanged(boolean)
	 */
	@Override
	public void layoutOnlineStateChanged(boolean isOnline) {
	}

	/**
	 * @see LayoutListener#layoutApplicationRestarted()
	 */
	@Override
	public void layoutApplicationRestarted() {
	}

	/**
	 * @see LayoutListener#layoutApplicationActivationChanged(boolean)
	 */
	@Override
	public void layoutApplicationActivationChanged(boolean isActivated) {
	}

	/**
	 * @see LayoutListener#layoutApplicationQuit()
	 */
	@Override
	public void layoutApplicationQuit() {
	}

	/**
	 * @see LayoutListener#layoutDocumentClosing(DocClosingEvent)
	 */
	@Override
	public void layoutDocumentClosing(DocClosingEvent event) {
	}
}
