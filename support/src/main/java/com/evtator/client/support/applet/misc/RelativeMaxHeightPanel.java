package com.evtator.client.support.applet.misc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Convenience panel for limiting it's height depending on a given maximum component height.
 */
public class RelativeMaxHeightPanel extends JPanel
{
	private final Component	maxRelativeHeightComponent;
	private final float		maxRelativeHeightFactor;


	/**
	 * @param childComponent the component shown inside this panel
	 * @param maxRelativeHeightComponent this component height determines the maximum height of this panel
	 * @param maxRelativeHeightFactor factor weight to compute this panel height: thisPanelHeight = maxRelativeHeightComponentHeight * maxRelativeHeightFactor
	 */
	public RelativeMaxHeightPanel(Component childComponent, Component maxRelativeHeightComponent, float maxRelativeHeightFactor)
	{
		super(new BorderLayout());
		this.maxRelativeHeightComponent = maxRelativeHeightComponent;
		this.maxRelativeHeightFactor = maxRelativeHeightFactor;

		this.add(childComponent, BorderLayout.CENTER);
	}


	private int maxHeight()
	{
		// Example: a reference height of 400 and a factor of 0.5 gives a cap of 200. The cap is 0
		// before the reference component is laid out.
		return Math.round(maxRelativeHeightComponent.getHeight() * maxRelativeHeightFactor);
	}


	@Override
	public Dimension getMinimumSize()
	{
		Dimension d = super.getMinimumSize();
		// The same cap applies to minimum, preferred and maximum height, so the layout never
		// exceeds it.
		d.height = Math.min(d.height, maxHeight());
		return d;
	}


	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		d.height = Math.min(d.height, maxHeight());
		return d;
	}


	@Override
	public Dimension getMaximumSize()
	{
		Dimension d = super.getMaximumSize();
		d.height = Math.min(d.height, maxHeight());
		return d;
	}
}
