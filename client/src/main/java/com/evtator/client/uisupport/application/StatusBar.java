/*
 * Builds a horizontal status bar for an application window with three areas. The left group holds
 * connection, host, user, plugin, experimental and optional memory indicators; the centre flips
 * between a status text and a progress viewer; a product icon sits on the right. update re-reads
 * the session and environment to refresh all of these, and must run again when online state or
 * admin or experimental mode changes; the constructor calls it once. The progress viewer drives
 * the centre card by calling back into showProgressBar and hideProgressBar, and dispose stops the
 * memory timer and releases the viewer.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.uisupport.application.multiactionprogress.ToolbarProgressViewer;
import com.evtator.model.corpus.impl.Party;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * The status bar. Contains a 'secure mode' indicator, host and
 * user information, a status text or progress display and, in admin
 * mode, a memory indicator. Can be extended using {@link StatusBarPlugin}s.  
 */
public class StatusBar extends TransparentPanel
{
   /** The logger */
   private static final Logger logger = Logger.getLogger(StatusBar.class.getName());

   /** The session */
   private final ApplicationSession session;
	/**
	 * Source of the icons shown in the bar.
	 */
	private final AbstractApplication application;
	/**
	 * Only read by setProgessEnabled, which enables or disables this window's content.
	 */
	private final AppWindowBase window;

	private JLabel secureLabel;
	private JLabel hostLabel;
	private JLabel userLabel;
	private JLabel experimentalLabel;
	/**
	 * Created lazily by setMemoryLabel and kept across updates; it is only added to the bar in
	 * admin mode.
	 */
	private JLabel memoryLabel;
	/**
	 * One-second repeating Swing timer that refreshes memoryLabel on the event dispatch thread;
	 * dispose stops it.
	 */
	private Timer memoryTimer;
	private ToolbarProgressViewer toolbarProgressViewer;

	private JPanel basePanel;
	/**
	 * Holds plugin components in insertion order, laid out left to right.
	 */
	private JPanel pluginPanel1;

	private JPanel textAndProgressPanel;
	private JLabel statusLabel;
	/**
	 * Switches textAndProgressPanel between the "status" and "progress" cards; these names must
	 * match the ones used when the cards are added.
	 */
	private CardLayout cardLayout;

   /** A timer that is used to reset the status to an empty text. */
   private Timer clearStatusTextTimer;

   /**
    * Plugins are refreshed in the order they were added, at the end of each update.
    */
   private List<StatusBarPlugin> plugins = new LinkedList<StatusBarPlugin>();

	public StatusBar(AbstractWindow window)
	{
		this.application = AbstractApplication.getInstance();
		this.session = ApplicationSession.getSession();
		this.window = window;
		
		basePanel = new TransparentPanel();
		setLayout(new BorderLayout());

		pluginPanel1 = new TransparentPanel();
		pluginPanel1.setLayout(new BoxLayout(pluginPanel1, BoxLayout.X_AXIS));

		basePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		// Anonymous subclass, so the viewer's show and hide requests switch this bar's centre
		// card.
		toolbarProgressViewer = new ToolbarProgressViewer(window)
		{
			@Override
			protected void hideProgressBar()
			{
				StatusBar.this.hideProgressBar();
			}

			@Override
			protected void showProgressBar()
			{			
				StatusBar.this.showProgressBar();
			}
		};
		textAndProgressPanel = new TransparentPanel();
		cardLayout = new CardLayout();
		textAndProgressPanel.setLayout(cardLayout);
		
		statusLabel = new JLabel("", JLabel.CENTER);
		
		textAndProgressPanel.add(statusLabel, "status");
		textAndProgressPanel.add(toolbarProgressViewer, "progress");
		textAndProgressPanel.setBorder(new EmptyBorder(0, 10, 0, 20));

		Icon secureIcon = application.getIcon("key");
		Icon hostIcon = application.getIcon("server");
		Icon userIcon = application.getIcon("user");
		Icon experimentalIcon = application.getIcon("experimental");

		secureLabel = new JLabel("", secureIcon, JLabel.LEFT);

		hostLabel= new JLabel("", hostIcon, JLabel.LEFT);

		userLabel = new JLabel("", userIcon, JLabel.LEFT);
		experimentalLabel = new JLabel("", experimentalIcon, JLabel.LEFT);
		// Visibility is set again on every update, so a mode change only shows after update is
		// called.
		experimentalLabel.setVisible(AppEnvironment.isExperimentalMode());
		
		secureLabel.setBorder(new EmptyBorder(0,0,0,5));
		basePanel.add(Box.createHorizontalStrut(5));
		basePanel.add(secureLabel);
		
		basePanel.add(hostLabel);

		basePanel.add(Box.createHorizontalStrut(5));
		basePanel.add(userLabel);
	
		basePanel.add(Box.createHorizontalStrut(5));
		basePanel.add(pluginPanel1);

		if (experimentalLabel != null)
		{
			basePanel.add(Box.createHorizontalStrut(5));
			basePanel.add(experimentalLabel);
		}
		
		basePanel.add(Box.createHorizontalStrut(20));
		// A 25 px vertical strut gives the left group a minimum height even when the labels are
		// empty.
		basePanel.add(Box.createVerticalStrut(25));
		setBackground(Colors.getDockableBackgroundOpaque());
		setOpaque(true);
		basePanel.setBackground(Colors.getDockableBackgroundOpaque());

		// RHS panel
		Box rhsPanel = Box.createHorizontalBox();
		rhsPanel.add(Box.createHorizontalStrut(5));
		rhsPanel.add(new JLabel(session.getIcon("evtator")));
		rhsPanel.add(Box.createHorizontalStrut(10));

		add(basePanel, BorderLayout.WEST);
		add(textAndProgressPanel, BorderLayout.CENTER);
		add(rhsPanel, BorderLayout.EAST);

		// Starts with the status card and fills the labels from the current session.
		hideProgressBar();
		update();
	}

	/**
	 * Shows current and maximum heap size in megabytes, each rounded half up. For example, 1572864
	 * bytes becomes (1572864 + 524288) / 1048576 = 2.
	 */
	private class UpdateMemoryLabelAction implements ActionListener
	{
		private static final long MB = 1024*1024;

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Skips ticks while the label does not exist.
			if (memoryLabel == null) return;
			MemoryUsage mu = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
			long used = mu.getUsed();
			// The library reports -1 when the maximum is undefined, which the rounding below shows
			// as 0M.
			long max = mu.getMax();
			used = (used + MB / 2) / MB;
			max = (max + MB / 2) / MB;
			memoryLabel.setText(used+"M/"+max+"M");
		}
	}

	/**
	 * Called from every update. In admin mode the label is added and a memory timer and a
	 * double-click handler are set up; otherwise the label is removed and the bar is laid out
	 * again.
	 */
	private void setMemoryLabel()
	{
		Icon memoryIcon = application.getIcon("memory");
		if (memoryLabel == null)
		{
			memoryLabel = new JLabel("", memoryIcon, JLabel.LEFT);
		}
		if (AppEnvironment.isAdminMode())
		{
			basePanel.add(memoryLabel);

			memoryTimer = new Timer(1000, new UpdateMemoryLabelAction());
			memoryTimer.setRepeats(true);
			memoryTimer.start();

			memoryLabel.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// Only a left-button double click requests finalization and garbage
					// collection; the next timer tick then shows the new usage.
					if (e.getButton() == 1 && e.getClickCount() == 2)
					{
						logger.info("gc");
						System.runFinalization();
						System.gc();
					}
				}
			});
		}
		else 
		{
			// Removing a component that is not a child does nothing, so this also holds when admin
			// mode was never on.
			basePanel.remove(memoryLabel);
			validate();
			revalidate();
			repaint();
		}
	}
	
	/**
	 * Host and user share one tooltip describing the connection state.
	 */
	private void setTip(String tip)
	{
		hostLabel.setToolTipText(tip);
		userLabel.setToolTipText(tip);
	}

	public void update()
	{
		setMemoryLabel();
		experimentalLabel.setVisible(AppEnvironment.isExperimentalMode());
		// Online state comes from the session, so the labels reflect whatever connection the
		// session holds at the time of the call.
		if (session.isOnline())
		{
			setOnline();
		}
		else
		{
			setOffline();
		}
		refreshPlugins();
	}

	/**
	 * The plugin component is added at once, but the plugin is only refreshed on the next update.
	 */
	public void addPlugin (StatusBarPlugin plugin)
	{
		plugins.add(plugin);
		pluginPanel1.add(plugin.getComponent());
	}
	
	private void refreshPlugins()
	{
		for (StatusBarPlugin plugin: plugins)
			plugin.refresh();
	}
	
	private void setOffline()
	{
		// When offline, the host label stays in the layout but is emptied and greyed out, while
		// the secure and user labels are hidden entirely.
		secureLabel.setVisible(false);
		hostLabel.setText("");
		hostLabel.setEnabled(false);
		userLabel.setVisible(false);
		String toolTip = session.getLocalizedString("status-offline-tooltip" );
		setTip(toolTip);
	}

	/**
	 * Set 'status label' to online.
	 */
	private void setOnline()
	{
		RMIClientConnection conn = session.getRMIConnection();
		// The key icon is shown only for a secure connection.
		secureLabel.setVisible(conn.isSecureConnection());
		hostLabel.setText(conn.getHostName());
		hostLabel.setEnabled(true);
		userLabel.setText(conn.getLoginName());
		userLabel.setVisible(true);
		Party user = session.getParty();
		// Without a party the tooltip keeps its previous text, for instance the offline one.
		if (user != null)
		{
			String toolTip= session.getLocalizedString("status-online-tooltip", conn.getHostName(), user.getDisplayName() );
			setTip(toolTip);
		}
	}
	
	public void showProgressBar()
	{
		cardLayout.show(textAndProgressPanel, "progress");
	}

	public void hideProgressBar()
	{
		cardLayout.show(textAndProgressPanel, "status");
	}

	public void setText(String statusLabelText)
	{
		// Any pending auto-clear is stopped first, so an earlier timer never wipes a newer text.
		if (clearStatusTextTimer != null)
	    {
	       clearStatusTextTimer.stop();
	       clearStatusTextTimer = null;
	    }
	
	    statusLabel.setText(statusLabelText);
	}

	/**
	 * Shows the text and clears it after showDurationMS milliseconds; for example, 3000 clears it
	 * after three seconds unless another setText call comes first.
	 */
	public void setText(String statusLabelText, int showDurationMS)
	{
		setText(statusLabelText);
		clearStatusTextTimer = new Timer(showDurationMS, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
		         // Goes through setText(String), which also stops and drops this timer.
		         StatusBar.this.setText("");
			}
		});

		clearStatusTextTimer.setRepeats(false);
		clearStatusTextTimer.start();
	}
	
	public void setProgessEnabled(boolean enable)
	{
		// Nothing changes once the window is closed.
		if (!window.isClosed())
			window.setWindowEnabled(this, enable);
	}
	

	public void dispose()
	{
		if (memoryTimer != null)
		{
			memoryTimer.stop();
			memoryTimer = null;
		}
		// Removes all child components before the progress viewer is released.
		removeAll();
		toolbarProgressViewer.dispose();
	}

	/** Plugin class for the StatusBar  */
	public interface StatusBarPlugin
	{
		Component getComponent();
		/**
		 * Called at the end of every StatusBar update.
		 */
		void refresh();
	}
}
