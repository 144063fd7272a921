package com.evtator.client.support.applet.misc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A special container component that enables smart scrolling for the contained component.
 */
public class ScrollableComponent extends JComponent implements Scrollable
{
	/**
	 * How the viewport size changes result in a change of the component size.
	 */
	public enum TrackViewportSize
	{
		/**
		 * The component size is never changed to fill the viewport size, no matter if viewport size is changed or not.
		 */
		NO,
		
		/**
		 * The component size is changed to fill the viewport if the viewport is larger than the preferred size.
		 * Scrolling is only possible (scrollbars appear) if the viewport is smaller than the preferred size.
		 */
		FILL_VIEWPORT,
		
		/**
		 * The component size always tracks the viewport size no matter if it is enlarged or not.
		 */
		YES,
	}
	
	private int unitIncrement = 16;
	private TrackViewportSize trackViewportWidth = TrackViewportSize.NO;
	private TrackViewportSize trackViewportHeight = TrackViewportSize.NO;
	
	
	/**
	 * @param child the component to show inside this container (can be <code>null</code> and set later)
	 */
	public ScrollableComponent(Component child)
	{
		setLayout(new BorderLayout());
		setComponent(child);
	}
	
	
	/**
	 * @param child the component to show inside this container
	 */
	public void setComponent(Component child)
	{
		// Replaces any previous child, so at most one child is shown. Passing null leaves the
		// container empty.
		removeAll();
		if (child != null)
			add(child, BorderLayout.CENTER);
		
		validate();
		revalidate();
		repaint();
	}
	

	/**
	 * @param trackViewportWidth if <code>true</code> {@link ScrollableComponent#getScrollableTracksViewportWidth()} will return <code>true</code> ({@link TrackViewportSize#YES}) otherwise <code>false</code> ({@link TrackViewportSize#NO})
	 */
	public void setTrackViewportWidth(boolean trackViewportWidth)
	{
		// The boolean form cannot select FILL_VIEWPORT.
		this.trackViewportWidth = trackViewportWidth ? TrackViewportSize.YES : TrackViewportSize.NO;
	}
	
	/**
	 * @param trackViewportWidth how viewport size changes affect the component width
	 */
	public void setTrackViewportWidth(TrackViewportSize trackViewportWidth)
	{
		if (trackViewportWidth == null)
			throw new IllegalArgumentException("trackViewportWidth must not be null");
		this.trackViewportWidth = trackViewportWidth;
	}


	/**
	 * @param trackViewportHeight if <code>true</code> {@link ScrollableComponent#getScrollableTracksViewportHeight()} will return <code>true</code> ({@link TrackViewportSize#YES}) otherwise <code>false</code> ({@link TrackViewportSize#NO})
	 */
	public void setTrackViewportHeight(boolean trackViewportHeight)
	{
		this.trackViewportHeight = trackViewportHeight ? TrackViewportSize.YES : TrackViewportSize.NO;
	}
	
	/**
	 * @param trackViewportHeight how viewport size changes affect the component height
	 */
	public void setTrackViewportHeight(TrackViewportSize trackViewportHeight)
	{
		if (trackViewportHeight == null)
			throw new IllegalArgumentException("trackViewportHeight must not be null");
		this.trackViewportHeight = trackViewportHeight;
	}
	
	
	public int getUnitIncrement()
	{
		return unitIncrement;
	}


	public void setUnitIncrement(int unitIncrement)
	{
		this.unitIncrement = unitIncrement;
	}


	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}
	
	
	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// Scrolls one viewport minus one unit, so one unit of the previous view stays visible.
		// Example: a height of 300 with a unit of 16 scrolls 284.
		if (orientation == SwingConstants.VERTICAL)
        	return visibleRect.height - getScrollableUnitIncrement(visibleRect, orientation, direction);
    	else
    		return visibleRect.width - getScrollableUnitIncrement(visibleRect, orientation, direction);
	}
	
	
	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		switch (trackViewportHeight) 
		{
		case NO: return false;
		case YES: return true;
		case FILL_VIEWPORT:
			// FILL_VIEWPORT tracks the viewport only while it is taller than the preferred height,
			// so scrollbars appear once the viewport gets smaller. Outside a viewport this never
			// tracks.
			if (getParent() instanceof JViewport)
				return getPreferredSize().height < getParent().getHeight();
			else
				return false;
		default:
			return false;
		}
	}
	
	
	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		switch (trackViewportWidth) 
		{
		case NO: return false;
		case YES: return true;
		case FILL_VIEWPORT:
			// Same rule as for the height, applied to the width.
			if (getParent() instanceof JViewport)
				return getPreferredSize().width < getParent().getWidth();
			else
				return false;
		default:
			return false;
		}
	}
	
	
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// Fixed step regardless of direction or position.
		return unitIncrement;
	}
}
