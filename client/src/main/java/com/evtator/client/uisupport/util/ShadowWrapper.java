package com.evtator.client.uisupport.util;

import com.evtator.client.support.util.Shadow;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A wrapper around a swing component which displays a component wrapped inside drop shadows.
 */
public class ShadowWrapper extends JPanel {

	/** Padding size */
	private final static int PAGE_PAD = 10;
	
	/** The component being wrapped */
	private final JComponent component;
	
	/**
	 * Create a new instance wrapping the specified component.
	 * 
	 * @param component The component to wrap.
	 * @param isFirstPage flag if this should be the first component (leftPad will be applied in this case)
	 */
	public ShadowWrapper(JComponent component, boolean isFirstPage) {
		
		super(new BorderLayout());
		this.component = component;
		
		add(component, BorderLayout.CENTER);
		// Only the first page gets left padding, so neighbouring pages are not padded twice.
		int leftPad = isFirstPage ? PAGE_PAD : 0;
		setBorder(BorderFactory.createEmptyBorder(PAGE_PAD, leftPad, PAGE_PAD, PAGE_PAD));
		// Non-opaque so the parent shows through the padding around the shadow.
		setOpaque(false);
	}
	
	/**
	 * Paint the shadows before painting the component.
	 * 
	 * @param g The Graphics pipeline to draw with
	 */
	public void paintComponent(Graphics g) {
		
		// Shadows are drawn before super so they sit beneath the child; they use the child's
		// bounds within the padding.
		Shadow.drawShadows(g, component.getX(), component.getY(), component.getWidth(), component.getHeight()) ;
		super.paintComponent(g);
	}
}
