/*
 * Shared base for frame-based test windows: a subclass creates and fills the protected expression
 * field, result panes and asset selection, and implements reEvaluate to run the current expression
 * and show its outcome.
 */
package com.evtator.client.javaclient.testwindows;

import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;

public abstract class AbstractTestWindow extends AbstractWindow {

	protected JTextPane plainResultPane;
	protected JEditorPane previewResultPane;
	protected ETextPane expressionField;
	protected AssetSelection assetSelection;

	protected String expressionLabel;


	public AbstractTestWindow(String windowKey) {
		super(windowKey);
	}

	@Override
	protected WindowImpl createWindowComponent() {
		return new FrameImpl(this);
	}

	/**
	 * The label is only stored here, so a subclass must call this before it builds the widget that
	 * displays expressionLabel.
	 */
	public void setExpressionLabel(String expressionLabel) {
		this.expressionLabel = expressionLabel;
	}

	protected abstract void reEvaluate();

}
