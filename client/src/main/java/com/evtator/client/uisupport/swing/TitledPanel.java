/*
 * Stacks a TitleLabel at the top of a BorderLayout panel with one optional content component in
 * the centre; title text and activation state are passed straight to the label.
 */
package com.evtator.client.uisupport.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class TitledPanel extends JPanel {

	private final TitleLabel    titleLabel;
	private Component           component;

	public TitledPanel() {
		this("");
	}

	public TitledPanel(String title) {
		super(new BorderLayout());
		titleLabel = new TitleLabel(title);
		add(titleLabel, BorderLayout.NORTH);
	}

	public TitledPanel(String title, Component comp) {
		super(new BorderLayout());
		titleLabel = new TitleLabel(title);
		add(titleLabel, BorderLayout.NORTH);
		add(comp, BorderLayout.CENTER);
		component = comp;
	}
	
	public void setTitle(String title) {
        titleLabel.setTitle(title);
    }

	public String getTitle() {
		return titleLabel.getTitle();
	}

	public TitleLabel getTitleLabel() {
	    return titleLabel;
	}

	public void setComponent(Component comp) {
	    // The previous content is removed before the new one goes into the centre; passing null
	    // just clears it.
	    if (component != null) {
	        remove(component);
	    }
	    if (comp != null) {
	        add(comp, BorderLayout.CENTER);
	    }
	    component = comp;
	}
	
    public void setActivated(boolean activated) {
        titleLabel.setActivated(activated);
    }
}
