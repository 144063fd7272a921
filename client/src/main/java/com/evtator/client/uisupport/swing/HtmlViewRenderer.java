package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.text.View;

/**
 * A renderer component for html content handling state changes via component state and repaint
 * returning intermediate sizes to avoid set sizes and parent updates.
 * The given html/text/custom text view rendering is renderer by delegation to the given TextViewRenderer.
 *
 */
public class HtmlViewRenderer extends JComponent implements HtmlViewComponentInterface
{

	private TextViewRenderer renderer;
	/**
	 * A width or height of 0 or less means that axis is sized by the content or component instead
	 * of a fixed value.
	 */
	private Dimension         htmlPaneSize = new Dimension();
	private Dimension         prefSize;
	private long              lastRefreshTime;

    /**
     * Creates a HTml renderer with a default size of the HtmlPane. If x or y size of <code>htmlPaneSize</code>
     * are 0 the size of the HtmlPane is auto-sized by its content and component size.
     *
     * @param htmlPaneSize Default HtmlPane size
     */
	public HtmlViewRenderer(Dimension htmlPaneSize)
	{
		super();
		setOpaque(false);
		this.htmlPaneSize = htmlPaneSize;
	}

    /**
     * {@inheritDoc}
     */
	public JComponent getComponent()
	{
		return this;
	}

    /**
     * Sets the factory for the renderer element.
     *
     * @param rendererFactory The rendererFactory or <code>null</code>
     */
	public void setRendererFactory(TextViewRendererFactory rendererFactory)
	{
		this.renderer = rendererFactory != null ? rendererFactory.createTextViewRenderer() : null;
	}

    /**
     * Sets the size of the HtmlPane. If x or y size of <code>htmlPaneSize</code> are 0 the
     * size of the HtmlPane is auto-sized by its content and component size.
     *
     * @param htmlPaneSize Default HtmlPane size
     */
    public void setHtmlPaneSize(Dimension htmlPaneSize)
    {
    	this.htmlPaneSize = htmlPaneSize;
    }

    /**
     * Paints the Html document via the content renderer.
     * @param g the graphics context for painting.
     */
	@Override
    public void paint(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		int width = getWidth();
		int height = getHeight();
		// Nothing is painted until the component has a real size and a renderer is set.
		if ((width <= 0) || (height <= 0) || renderer == null)
        {
	        return;
        }

		// Positive pane-size values override the component bounds, so content can be clipped or
		// left with unused space.
		Rectangle allocation = new Rectangle(0, 0, width, height);
		if (htmlPaneSize.width > 0)
		{
			allocation.width = htmlPaneSize.width;
		}
		if (htmlPaneSize.height > 0)
		{
			allocation.height = htmlPaneSize.height;
		}

		renderer.setSize(allocation.width, allocation.height);

		// The clip is saved and restored so the narrowed clip does not leak to later painting on
		// the same Graphics.
		Shape clip = g2.getClip();
		AppletUtil.setDesktopRenderingHints(g2);
		g2.clip(allocation);
		if (isOpaque())
		{
			Color col = g2.getColor();
			g2.setColor(getBackground());
			g2.fill(allocation);
			g2.setColor(col);
		}
		renderer.paint(g2, allocation);
		g2.setClip(clip);

		Dimension size = getSize();
		calcPrefSize();
		// If the content's preferred size differs from the current size, a layout pass is
		// requested so parents can resize.
		if (!TypeConversion.equals(size, prefSize))
		{
			// revalidate at once unless the last refresh was very recent, then defer it
			long now = System.currentTimeMillis();
			// Revalidate directly only if the last request was more than 50 ms ago; otherwise wait
			// via the 100 ms delayed updater, so repeated paints do not cause a stream of layouts.
			if (now > lastRefreshTime + 50)
			{
				revalidate();
			}
			else
			{
				refresher.updateLater();
			}
			lastRefreshTime = now;
		}
	}

	private final DelayedUpdater refresher = new DelayedUpdater(100, new Runnable()
	  {
		  public void run()
		  {
			  // The timestamp is also set here, so a paint right after a delayed revalidate is
			  // deferred as well.
			  lastRefreshTime = System.currentTimeMillis();
			  revalidate();
		  }
	  }
	);

    /**
     * Reuses the existing Dimension object; a renderer must be set when an axis is auto-sized, or
     * this throws.
     */
    private void calcPrefSize()
    {
    	if (prefSize == null)
        {
	        prefSize = new Dimension();
        }

    	if (htmlPaneSize.width > 0)
    	{
    		prefSize.width = htmlPaneSize.width;
    	}
    	else
    	{
    		prefSize.width = (int) renderer.getPreferredSpan(View.X_AXIS);
    	}

    	if (htmlPaneSize.height > 0)
    	{
    		prefSize.height = htmlPaneSize.height;
    	}
    	else
    	{
    		prefSize.height = (int) renderer.getPreferredSpan(View.Y_AXIS);
    	}
    }

    /**
     * Returns the preferred size of the component.
     * @return The preferred size
     */
    @Override
    public Dimension getPreferredSize()
    {
    	// The size is computed lazily and only cleared by revalidate, so callers get the same
    	// object until the next revalidate.
    	if (prefSize == null)
            {
	            calcPrefSize();
            }
    	return prefSize;
    }

    /**
     * Revalidates the component and resets the preferred size.
     * @see java.awt.Component#revalidate()
     */
    @Override
    public void revalidate()
    {
    	// Clearing the size first forces the next layout to compute it again from the current
    	// renderer.
    	prefSize = null;
    	super.revalidate();
    }

    /**
     * Requests a layout refresh and repaints the component.
     */
    public void refresh()
    {
    	revalidate();
    	Container parent = getParent();
		if (parent != null)
		{
			// Swing parents are revalidated so their layout is queued; other AWT containers are
			// only marked invalid.
			if (parent instanceof JComponent)
			{
				((JComponent) parent).revalidate();
			}
			else
			{
				parent.invalidate();
			}
		}
		repaint();
    }

    /**
     * Creates a default xml control slot including the given components size settings. If <code>addSize</code> is
     * <code>false</code> no size is set.
     *
     * @param component The component
     * @param addSize Indicates if the sze set or not.
     * @return The XML slot element.
     */
	public static AXml createControlSlot(Component component, boolean addSize)
	{
		AXml controlXml = AXml.createElement("control");
		if (addSize)
		{
			int width = component.getWidth();
			int height = component.getHeight();
			if (width > 0)
			{
				controlXml.setAttr("width", width);
			}
			if (height > 0)
			{
				controlXml.setAttr("height", height);
			}
		}
		return controlXml;
	}

	/**
	 * Factory for creating the <code>TextViewRendererXXX</code> derived text view renderers.
	 *
	 */
	public interface TextViewRendererFactory
	{
	    /**
	     * Creates an instance of the <code>TextViewRendererXXX</code> used for rendering the text views.
	     * @return The renderer instance.
	     */
		public TextViewRenderer createTextViewRenderer();
	}

}
