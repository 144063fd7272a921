package com.evtator.client.support.application;

import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.support.util.ImageCache;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.CellRendererPane;
import javax.swing.Icon;

/**
 * Implementation of {@link Icon}
 * which delays drawing until a image is fully loaded.
 * This implementation also ensures that the UI is updated
 * when the image is available by calling repaint of the relevant components 
 * but with a delay to ensure that the rest of the UI is drawn first.
 */
public class ServerIconImpl implements Icon, FileCacheCallbackEDT, ServerResource {

	/**
	 * The image to show if the icon has not already been loaded from the server.
	 */
	private final Icon fallBackIcon;
	
	/**
	 * Maximum width of the icon. This does not mean that the icon is actually this wide,
	 * because the icon might be smaller. 
	 * See also {@link #getIconWidth()}.
	 */
	private final int width;
	
	/**
	 * Maximum height of the icon. This does not mean that the icon is actually this high,
	 * because the icon might be smaller. 
	 * See also {@link #getIconHeight()}.
	 */
	private final int height;
	
	/**
	 * The loaded image or <code>null</code> if not loaded, yet.
	 * If this is <code>null</code>, {@link #isLoading} must be <code>true</code>.
	 * However, <code>isLoading</code> can be <code>true</code> 
	 * and this field can be <code>null</code> 
	 * because it might take some time to load
	 * until this field is set.
	 */
	///volatile: not neccessary since only painting in EDT
	private BufferedImage loadedIconImage;
	
	/**
	 * The components which needs to be repainted.
	 */
	///volatile: not neccessary since only added and painting in EDT 
	///may contain components which are not part of the GUI anymore
	private ComponentList repaintComponentList;

	/**
	 * Is <code>true</code> if {@link #load} was called
	 * but {@link #loadedIconImage} is not, yet, set.
	 */
	private boolean isLoading = true;
	
	/**
	 * Optional list for server resource listeners
	 */
	private List<ServerResourceListener> listenersOpt;
	
	/**
	 * Constructor uses {@link AbstractApplication} and 
	 * {@link ImageCache} to load the icon.
	 * Should not be used to load the icon if there is a possibility
	 * that the icon cannot be displayed.
	 * 
	 * @param resource
	 * @param width
	 * @param height
	 */
	public ServerIconImpl(FileCacheResource resource, int width, int height) {
		this(resource, width, height, null);
	}
	
	/**
	 * Constructor uses {@link AbstractApplication} and 
	 * {@link ImageCache} to load the icon and shows the fallback icon
	 * until the loading completed.
	 * 
	 * @param resource
	 * @param width
	 * @param height
	 * @param fallBackIcon
	 */
	public ServerIconImpl(FileCacheResource resource, int width, int height, Icon fallBackIcon) {
		this.fallBackIcon = fallBackIcon;
		this.width = width;
		this.height = height;
		
		// The image cache may return the image at once; otherwise this icon is called back later.
		load(resource);
	}
	
	private void load(FileCacheResource resource) {
		ImageCache imageCache = AbstractApplication.getInstance().getImageCache();
		BufferedImage img = imageCache.getImage(resource, this);
		if (img != null) {
			setLoadedIconImage(img);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconWidth()
	 */
	@Override
	public int getIconWidth() {
		if (loadedIconImage != null) {
			// The icon size is the loaded image size capped at the maximum; before loading, the
			// full maximum is reported.
			return Math.min(width, loadedIconImage.getWidth());
		}
		return width;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconHeight()
	 */
	@Override
	public int getIconHeight() {
		if (loadedIconImage != null) {
			return Math.min(height, loadedIconImage.getHeight());
		}
		return height;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
	 */
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (loadedIconImage != null) {
			int w = Math.min(width, loadedIconImage.getWidth());
			int h = Math.min(height, loadedIconImage.getHeight());
			g.drawImage(loadedIconImage, x, y, w, h, null);
		} else {
			if (isLoading) {
				Component repaintComponent = getRepaintComponent(c);
				if (repaintComponent != null) {
					// The components are prepended and may repeat, since each paint during loading
					// adds its target again.
					repaintComponentList = new ComponentList(repaintComponent, repaintComponentList);
				}
			}
			if (fallBackIcon != null) {
				fallBackIcon.paintIcon(c, g, x, y);
			}
		}
	}

	/**
	 * This method sets the image bitmap of this icon and schedules a delayed repaint.
	 * <em>Must</em> called from EDT.
	 * 
	 * @param image the loaded icon (or <code>null</code> if the icon could not be loaded).
	 */
	public void setLoadedIconImage(BufferedImage image) {
		loadedIconImage = image;
		// Repaints are delayed by 250 ms; the list is read and cleared inside the scheduled task,
		// not now.
		if (isLoading && repaintComponentList != null) {
			// repaint with a little delay for quieker other paints
			//
			CSSwingUtilities.schedule(new ScheduledRunnable() {
				@Override
				public void execute() {
					for (ComponentList cl = repaintComponentList; cl != null; cl = cl.tail) {
						cl.head.repaint();
					}
					repaintComponentList = null;
				}				
			}, 250);
		}
		if (listenersOpt != null) {
			for (ServerResourceListener l : listenersOpt) {
				l.serverResourceStateChanged(this);
			}
			// Listeners are notified once and then dropped; any listener added later is never
			// called.
			listenersOpt.clear();
			listenersOpt = null;
		}
		// Only this flag is synchronized, for waitUntilLoaded; the other fields rely on EDT-only
		// access.
		synchronized (this) {
			isLoading = false;
			notifyAll();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.evtator.client.support.util.FileCacheCallbackEDT#handleFileCacheLoadingCompleted(com.evtator.client.support.util.FileCacheResult)
	 */
	@Override
	public void handleFileCacheLoadingCompleted(FileCacheResult result) {
		// A null image still ends loading; after that, only the fallback icon is painted.
		setLoadedIconImage(result.image);	
	}

	/* (non-Javadoc)
	 * @see com.evtator.client.support.util.FileCacheCallbackEDT#handleFileCacheLoadProgress(float)
	 */
	@Override
	public void handleFileCacheLoadProgress(float progress) {
		// ignored
	}
	
	/**
	 * Used to determine the component which needs to be repainted
	 * to ensure the ServerIcon is displayed.
	 */
	private Component getRepaintComponent(Component c) {
		// In some cases, like in JTable and JList, ...,
		// the c component is a CellRendererPane which does not have 
		// a valid bounds (only width=0, height=0)
		// thus we need to get a repaint target the painter of this renderer
		// (we dont know if the cell has been scrolled into the visible area
		// but we accept this error. The alternative would be that we
		// would have to repaint for any scroll position of any Scrollbar 
		// which has a) repaint performance issues, b) need a Listener connection
		// between BoundedRangeModel and this ServerIconImpl (like ...)
		//
		Component rp = getCellRendererPane(c);
		if (rp != null)
			return rp.getParent();
		return c;
	}
	private Component getCellRendererPane(Component c) {
		if (c == null) {
			return null;
		} else if (c instanceof CellRendererPane) {
			// The outermost CellRendererPane among the ancestors wins, so nested renderers repaint
			// the outer view.
			Component c2 = getCellRendererPane(c.getParent());
			if (c2 != null)
				return c2;
			return c;
		} else {
			return getCellRendererPane(c.getParent());
		}
	}

	/**
	 * A set of components (all components are not guaranteed to be unique, be carefull).
	 */
	private static class ComponentList {
		public final Component head;
		public ComponentList tail;
		
		public ComponentList(Component head, ComponentList tail) {
			this.head = head;
			this.tail = tail;
		}		
	}
	
	@Override
	public void addServerResourceListener(ServerResourceListener l) {
		if (listenersOpt == null) {
			listenersOpt = new ArrayList<ServerResourceListener>();
		}
		listenersOpt.add(l);
	}

	@Override
	public void removeServerResourceListener(ServerResourceListener l) {
		if (listenersOpt == null)
			return;
		listenersOpt.remove(l);
	}

	@Override
	public boolean isCompletelyLoaded() {
		return !isLoading;
	}

	@Override
	public synchronized void waitUntilLoaded() {
		try {
			while (!isCompletelyLoaded()) {
				// An interrupt ends the wait silently, so the icon may still be loading on return.
				wait();
			}
		} catch (InterruptedException e) {
			// OK. waiting done.
		}
	}
	
}
