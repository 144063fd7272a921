/*
 * Panel that paints no background by default, with constructors for FlowLayout, any given layout,
 * or one component centred in a BorderLayout. Setting a non-null background makes it opaque so the
 * color is painted; setting null makes it transparent again.
 */
package com.evtator.client.support.applet.misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TransparentPanel extends JPanel {

	public TransparentPanel() {
		this(new FlowLayout());
	}

	public TransparentPanel(LayoutManager lm) {
		setOpaque(false);
		setLayout(lm);
	}

	public TransparentPanel(JComponent c) {
		this(new BorderLayout());
		add(c, BorderLayout.CENTER);
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		setOpaque(bg != null);
	}

}
