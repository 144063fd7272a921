package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.mac.MacNative;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.support.vfs.VFileSystemFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * A simple splash window shown during application startup.
 * <p>
 * The window is created by calling {@link #create(java.net.URL, java.lang.String, int)}, which schedules
 * the creation on the event dispatching thread. If a native splash screen is present, the information
 * text is painted onto it instead.
 */
public class SplashWindow extends Dialog implements ActionListener
{
	/**
	 * Drawn as the last text line of the splash label.
	 */
	public static final String COPYRIGHT = "© Example Software Ltd";
	/**
	 * Computed once at class load from the running JVM's "java.version" property and drawn below
	 * the info text.
	 */
	public static final String JAVAVERSION = "Java Version: "+ System.getProperty("java.version");

	private static final Logger logger = Logger.getLogger(SplashWindow.class.getName());

	/**
	 * Repeating timer created in the constructor and cancelled by actionPerformed once the window
	 * may close.
	 */
	private Timer timer;
	/**
	 * Guarded by the class lock through setInstance and getInstance. It is null before the queued
	 * create work runs, when a native splash was used, and after the window has hidden itself.
	 */
	private static SplashWindow instance;

	/**
	 * Makes dispose idempotent.
	 */
	private boolean disposed = false;
	
	public static void create(final URL splashImg, final String version, final int waitSecs)
	{
		// The work is deferred to the event dispatch thread, so the caller returns before any
		// window exists and getInstance can still be null right after this call.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				boolean nativeSplash = SplashScreen.getSplashScreen() != null;
				// With a native splash the text is drawn straight onto its overlay graphics and no
				// dialog is built, so no instance is set and no timer exists.
				if (nativeSplash)
				{
					SplashScreen splash = SplashScreen.getSplashScreen();
					// Uses the size-only constructor, so no image is drawn, only the text lines,
					// and the label is sized to the native splash.
					LabelComponent label = new LabelComponent(splash.getSize(), version, COPYRIGHT);
					Graphics2D g2 = SplashScreen.getSplashScreen().createGraphics();
			        label.paint(g2);
					// update pushes the overlay drawing to the screen; without it the painted text
					// would not appear.
					splash.update();
				}
				else
				{
					SplashWindow win = new SplashWindow(splashImg, version, waitSecs);
					setInstance(win);
				}
			}
		});
	}

	
	/**
	 * Synchronized with getInstance because the instance is set on the event dispatch thread but
	 * may be read from other threads.
	 */
	private static synchronized void setInstance(SplashWindow win)
	{
		instance = win;
	}
		
	public static synchronized SplashWindow getInstance()
	{
		return instance;
	}

	
	/**
	 * Returns null when the image cannot be read, after logging a warning; the constructor then
	 * shows the window without a label.
	 */
	public static Component createLabelComponent(URL splashImg, boolean drawBorder, String version, String copyright)
	{
		try
		{
			Image image = ImageIO.read(splashImg);
			return new LabelComponent(image, drawBorder, version, COPYRIGHT);
		}
		catch (IOException e)
		{
			logger.log(Level.WARNING, "Cannot read splash image", e);
		}
		return null;

	}
		
	
	private SplashWindow(URL splashImg, String version, int waitSecs)
	{
		// Null owner frame, so the dialog has no parent window.
		super((Frame)null);
		setUndecorated(true);

		boolean drawBorder = true;
		Component l = createLabelComponent(splashImg, drawBorder, version, COPYRIGHT);
		if (l != null) add(l, BorderLayout.CENTER);
		// pack sizes the dialog to the label's fixed dimension before the window is centred.
		pack();
		
		// center the window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = getPreferredSize();
		// Centres the window by subtracting half the window size from half the screen size; for a
		// 1920x1080 screen and a 600x400 label the top-left corner lands at 660,340.
		setLocation(screenSize.width/2 - labelSize.width/2,
				screenSize.height/2 - labelSize.height/2);

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// A mouse press closes the splash through the same path as the timer, so it still
				// stays up while a dialog is open.
				actionPerformed(null);
			}
		});
		setFocusable(false);	// < prevents taking focus
		// close splash automatically
		timer = new Timer();

        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
            	// java.util.Timer runs tasks on its own thread, so the close is posted to the
            	// event dispatch thread, where AWT state may be touched.
            	EventQueue.invokeLater(new Runnable()
            	{
					@Override
					public void run()
					{
	                    actionPerformed(null);
					}
            	});
            }
        };

        // The first attempt comes after waitSecs seconds, then one every two seconds. For waitSecs
        // 3 the attempts come at 3000, 5000 and 7000 ms and so on, so a close blocked by an open
        // dialog is retried until the timer is cancelled.
        timer.schedule(timerTask, waitSecs * 1000, 2 * 1000);
		setVisible(true);
	}


	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Check if any dialog is visible before canceling the timer because this
		// SplashWindow is used during client startup and dialogs should not disappear.
		if (isVisible() && getInstance() != null)
		{
			boolean dialogOpen = false;
			// Only windows owned by this splash are checked, and only visible, displayable Dialogs
			// among them count.
			for (Window window : getOwnedWindows())
			{
				if (window instanceof Dialog)
				{
					if (window.isVisible() && window.isDisplayable())
					{
						dialogOpen = true;
						break;
					}
				}
			}
			if (dialogOpen)
			{
				// Returns without cancelling the timer, so the next tick tries again.
				return;
			}

			timer.cancel();

			// The window is only hidden here; disposal is left to dispose or disposeLater.
			setVisible(false);
			setInstance(null);
		}
		else
		{
			// The window is already hidden or is no longer the registered instance, so this only
			// stops further ticks.
			timer.cancel();
		}
	}
	
	public void close()
	{
		// Off the event dispatch thread the call re-queues itself, so actionPerformed always runs
		// on that thread.
		if (!EventQueue.isDispatchThread())
		{
			EventQueue.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					close();
				}
			});
		}
		else
		{
			actionPerformed(null);
		}
	}

	@Override
	public void dispose()
	{
		// A second call returns at once; the flag is set only after super.dispose returns.
		if (disposed) return;
		logger.info("Dispose splash window");
		super.dispose();
		disposed = true;
	}

	/**
	 * Disposes this window on the event dispatching thread after ten seconds.
	 */
	public void disposeLater()
	{
		// A local timer, independent of the close timer field, whose single task fires once after
		// 10000 ms.
		Timer timer = new Timer();
		
		java.util.TimerTask timerTask = new java.util.TimerTask()
		{
			@Override
			public void run()
			{
				EventQueue.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						dispose();
					}
				});
			}
		};

		timer.schedule(timerTask, 10 * 1000);
	}

	/**
	 * Fixed-size component that paints an optional image and a column of info text. Its preferred,
	 * minimum and maximum sizes are all the same dimension, so layouts never stretch it.
	 */
	private static class LabelComponent extends Component
	{
		private Image image;
		private boolean drawBorder;
		private String infoText;
		private String copyright;
		private Dimension dimension;

		public LabelComponent(Image image, boolean drawBorder, String infoText, String copyright)
		{
			this.image = image;
			this.drawBorder = drawBorder;
			this.infoText = infoText;
			this.copyright = copyright;
			dimension = new Dimension(image.getWidth(null), image.getHeight(null));
			// Image.getWidth(null) and getHeight(null) return -1 while the size is not yet known,
			// so such an image is rejected instead of giving a zero-sized label.
			if (dimension.width <= 0 || dimension.height <= 0) throw new IllegalArgumentException("Image not completely loaded");
		}
		
		/**
		 * Size-only form used for the native splash; image stays null, so paint draws text only.
		 */
		public LabelComponent(Dimension dimension, String infoText, String copyright)
		{
			this.dimension = dimension;
			this.infoText = infoText;
			this.copyright = copyright;
			drawBorder = true;
		}

		@Override
		public void paint(Graphics g)
		{
		    super.paint(g);
		    DesktopRenderingHints.setHints(g);
			if (image != null) g.drawImage(image, 0, 0, this);
			// Text starts 50 px from the left and 40 px down, and each line moves down by the font
			// height plus 2 px. With a 14 px font the lines sit at y 40, 56 and 72.
			int x = 50;
			int y = 40;
			g.setColor(Color.BLACK);
			g.setFont(new Font("Dialog", Font.PLAIN, 11));
			// Multi-line info text is split on newline characters, so "1.0\nbuild 7" gives two
			// lines.
			String[] textLines = infoText.split("\n");
			for (String textLine : textLines)
			{
				g.drawString(textLine, x, y);
				y += g.getFontMetrics().getHeight() + 2;
			}

			g.drawString(JAVAVERSION, x, y);
			y += g.getFontMetrics().getHeight() + 2;

			if (AppEnvironment.isMacintosh())
			{
				String nativeLibInfo;
				try
				{
					// Prefers a localized string from the running application's session. If the
					// application or session is not yet available, the NullPointerException leads
					// to the plain fallback text.
					nativeLibInfo = AbstractApplication.getInstance().getSession().getLocalizedString("about-mac-nativelib-info", MacNative.getVersionInfo());
				}
				catch (NullPointerException e)
				{
					nativeLibInfo = "Native lib: " + MacNative.getVersionInfo();
				}
				g.drawString(nativeLibInfo, x, y);
				y += g.getFontMetrics().getHeight() + 2;
			}

			String vfsLibInfo = VFileSystemFactory.getSplashInfo();
			g.drawString(vfsLibInfo, x, y);
			y += g.getFontMetrics().getHeight() + 2;

			String osArchProperty = System.getProperty("os.arch");
			String osArchLine = "32-bit";
			// Any os.arch ending in "64", such as "amd64" or "aarch64", is shown as 64-bit;
			// everything else, including a missing property, is shown as 32-bit.
			if (osArchProperty != null && osArchProperty.endsWith("64"))
				osArchLine = "64-bit";
			g.drawString(osArchLine, x, y);
			y += g.getFontMetrics().getHeight() + 2;

			g.drawString(copyright, x, y);
			y += g.getFontMetrics().getHeight() + 2;
		}

		@Override
		public Dimension getPreferredSize()
		{
			return dimension;
		}

		@Override
		public Dimension getMaximumSize()
		{
			return dimension;
		}

		@Override
		public Dimension getMinimumSize()
		{
			return dimension;
		}
	}
}
