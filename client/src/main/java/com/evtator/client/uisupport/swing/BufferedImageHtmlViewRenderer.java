/*
 * Paints HTML text views into a cached transparent ARGB image and draws that image on each paint.
 * When the weakly held image is gone, paint asks the renderer factory for a TextViewRenderer,
 * renders into a new image, records the size it was made for and computes the preferred size. A
 * later size change calls iRevalidate, either at once or through a 100 ms delayed updater; this
 * drops the image and preferred size so the next paint rebuilds both. Until setRendererFactory
 * supplies a factory that returns a renderer, paint draws nothing.
 */
package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.applet.util.AbstractDelayedUpdater;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.dnd.DragImageRenderingHint;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

public class BufferedImageHtmlViewRenderer extends JComponent implements HtmlViewComponentInterface {

	private HtmlViewRenderer.TextViewRendererFactory rendererFactory;
	/**
	 * Starts empty so the first paint renders; the image may be collected once imageCache no
	 * longer holds it.
	 */
	private Reference<BufferedImage> imageRef = new WeakReference<BufferedImage>(null);
	private int lastWidth;
	private int lastHeight;
	private Dimension htmlPaneSize = new Dimension();
	private Dimension prefSize;

	/**
	 * Keeps each new image strongly reachable for about a second, so imageRef does not lose it
	 * between repaints; once run clears the list, only the weak reference remains.
	 */
	private final AbstractDelayedUpdater imageCache = new AbstractDelayedUpdater(1000) {
		// avoid garbage collection while present in cache
		private final List<BufferedImage> images = new ListSet(100);
		public void run() { // called from event thread after given delay millis
			images.clear();
		}
		public void updateLater(Object image) {
			images.add((BufferedImage) image);
			updateLater();
		}
	};

	
	public BufferedImageHtmlViewRenderer(Dimension htmlPaneSize) { super();
		setOpaque(false);
		this.htmlPaneSize = htmlPaneSize;
	}
	/**
	 * This method will be called directly after successful HtmlViewComponent creation.<br/>
	 * @return component which is integrated in the UI by the component factory which created this HtmlViewComponent.
	 */
	public JComponent getComponent() {
		return this;
	}
	/**
	 * This method will be called directly after successful HtmlViewComponent creation.<br/>
	 * @param rendererFactory
	 */
	public void setRendererFactory(HtmlViewRenderer.TextViewRendererFactory rendererFactory) {
		this.rendererFactory = rendererFactory;
	}
	public void setHtmlPaneSize(Dimension htmlPaneSize) {
		this.htmlPaneSize = htmlPaneSize;
	}
	public void paint(Graphics g) {
		final Graphics2D g2 = (Graphics2D) g;
		final int width = getWidth();
		final int height = getHeight();
		if(width <= 0 || height <= 0)
			return;
		final Rectangle allocation = new Rectangle(0, 0, width, height);
		// Pane dimensions replace the component's own only where positive; e.g. a pane size of
		// 300x0 in a 200x40 component gives a 300x40 allocation.
		if(htmlPaneSize.width > 0)
			allocation.width = htmlPaneSize.width;
		if(htmlPaneSize.height > 0)
			allocation.height = htmlPaneSize.height;

		boolean mustRefresh = false;
		BufferedImage image = imageRef.get();
		if(image == null) {
			final TextViewRenderer renderer;
			if(rendererFactory == null || (renderer = rendererFactory.createTextViewRenderer()) == null)
				return;
			// Render into a transparent buffered image which is cached
			image = new BufferedImage(allocation.width, allocation.height, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D ig = image.createGraphics();
			ig.clip(allocation);
			DragImageRenderingHint.setRenderingHint(ig);
			// The image is cleared to full transparency so that only the rendered HTML covers
			// whatever lies behind this non-opaque component.
			ig.setColor(new Color(0x00000000, true));
			ig.fillRect(0, 0, allocation.width, allocation.height);
			renderer.setSize(allocation.width, allocation.height);
			renderer.paint(ig, allocation);
			imageCache.updateLater(image);
			imageRef = new WeakReference<BufferedImage>(image);
			lastWidth = width;
			lastHeight = height;
			calcPrefSize(renderer);
			// The bounds differ from the laid-out size, so a revalidate is queued for after this
			// paint to let the parent resize the component.
			if(width != prefSize.width || height != prefSize.height) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						revalidate();
						repaint();
					}
				});
			}
		}
		// The cached image was made for other bounds; it is still drawn this time and then rebuilt
		// through a refresh.
		if(width != lastWidth || height != lastHeight) {
			mustRefresh = true;
		}
		// The clip is saved so that it can be restored after drawing is limited to the allocation.
		final Shape clip = g2.getClip();
		AppletUtil.setDesktopRenderingHints(g2);
		g2.clip(allocation);
		if(isOpaque()) {
			final Color col = g2.getColor();
			g2.setColor(getBackground());
			g2.fillRect(0, 0, allocation.width, allocation.height);
			g2.setColor(col);
		}
		g2.drawImage(image, 0, 0, null);
		g2.setClip(clip);
		if(mustRefresh) {
			final long now = System.currentTimeMillis();
			// Throttles rebuilds during resizing: a change 30 ms after the previous one is
			// deferred, one 80 ms after it runs at once.
			if(now > lastRefreshTime + 50L) { // if last refresh more than 50 milli-seconds ago: now!
				iRevalidate();
			} else {	// if not, only update later when at least 100 (delay) milli-seconds have passed
				refresher.updateLater();
			}
			// Recorded on every size change, so a burst of resizes each less than 50 ms apart
			// keeps going through the delayed refresher.
			lastRefreshTime = now;
		}
	}
	private long lastRefreshTime;
	private final DelayedUpdater refresher = new DelayedUpdater(100, new Runnable() {
		public void run() { // called during event thread, at least 100 millis from last call to updateLater()
			lastRefreshTime = System.currentTimeMillis();
			iRevalidate();
		}
	});
	private void calcPrefSize(TextViewRenderer renderer) {
		if(prefSize == null)
			prefSize = new Dimension();
		if(htmlPaneSize.width > 0)
			prefSize.width = htmlPaneSize.width;
		else
			prefSize.width = (renderer == null) ? 0 : (int) renderer.getPreferredSpan(View.X_AXIS);
		if(htmlPaneSize.height > 0)
			prefSize.height = htmlPaneSize.height;
		else
			prefSize.height = (renderer == null) ? 0 : (int) renderer.getPreferredSpan(View.Y_AXIS);
	}
	public Dimension getPreferredSize() {
		if(prefSize == null)
			calcPrefSize(null);
		return prefSize;
	}
	private void iRevalidate() {
		// Clearing both values makes the next paint render again and getPreferredSize recompute.
		prefSize = null;
		imageRef.clear();
		revalidate();
	}
	/** This method does the structure refresh after the style has been changed. */
	public void refresh() {
		iRevalidate();
		final Container parent = getParent();
		if(parent != null) {
			if(parent instanceof JComponent) {
				((JComponent) parent).revalidate();
			} else {
				parent.invalidate();
			}
		}
		repaint();
	}
	/**
	 * Builds a "control" element; width and height attributes are added only when addSize is set
	 * and the value is positive.
	 */
	public static AXml createControlSlot(Component component, boolean addSize) {
		final AXml controlXml = AXml.createElement("control");
		if(addSize) {
			int width = component.getWidth();
			int height = component.getHeight();
			if(width > 0)
				controlXml.setAttr("width", width);
			if(height > 0)
				controlXml.setAttr("height", height);
		}
		return controlXml;
	}
}
