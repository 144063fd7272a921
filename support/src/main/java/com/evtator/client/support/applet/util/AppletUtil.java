package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.AppletTimer;
import com.evtator.client.support.applet.misc.Cancelable;
import com.evtator.client.support.applet.misc.ColorDefMap;
import com.evtator.client.support.applet.misc.DTDRef;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.misc.Task;
import com.evtator.client.support.applet.misc.TaskProgressListener;
import com.evtator.client.support.applet.misc.UserErrorException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

import org.xml.sax.InputSource;

/**
 * Static utility methods for working with Applets.
 * Includes task progress.
 */
public class AppletUtil
{
	private static final Logger logger = MiscUtil.getLogger();
	
	/**
	 * Currently active transferable.
	 * 
	 * A transferable can be stored here while the first clipboard.setContents() call is ongoing.
	 */
	public static Transferable currentTransferable;
	
	/**
	 * Progress listener that shows a throbber and message and blocks mouse input with a glass pane
	 * while at least one task runs. Must be driven on the EDT.
	 */
	public static class TaskProgressBar implements TaskProgressListener
	{
		private final RootPaneContainer rootPaneContainer;
		private final JApplet appletOpt;
		private Component origGlassPane;
		private JLabel throbberLabel;
		private JLabel messageLabel;
		private Icon throbberIcon;
		private Icon noIcon;
		private int activeTaskCount = 0;
		
		public TaskProgressBar(RootPaneContainer rootPaneContainer, JApplet appletOpt)
		{
			this.rootPaneContainer = rootPaneContainer;
			this.appletOpt = appletOpt;
			this.throbberIcon = Resources.getThrobberIcon();
			// Placeholder icon with the throbber's size, so swapping between throbber and no icon
			// does not change the label's size and relayout the surrounding UI.
			this.noIcon = new Icon()
			{
				public int getIconWidth()
				{
					return throbberIcon.getIconWidth();
				}
				public int getIconHeight()
				{
					return throbberIcon.getIconHeight();
				}
				public void paintIcon(Component c, Graphics g, int x, int y)
				{
				}
			};
			
			this.messageLabel = new JLabel(" ");
			this.messageLabel.setFont(CSSwingUtilities.getSmallSystemFont());
			this.throbberLabel = new JLabel(noIcon);
		}
		
		@Override
		public void handleTaskStarted(Task task)
		{
			CSSwingUtilities.checkOnEDTEx();
			
			// Only the first of overlapping tasks installs the blocking glass pane and remembers
			// the original one; nested tasks just bump the count, so the original pane is captured
			// once and restored once.
			if (activeTaskCount == 0)
			{
				show(" ", throbberIcon);
				
				JComponent glassPane = createDisableWinGlassPane(false, false);
				
				// The original glass pane must be saved before replacing it, because hideProgress
				// restores exactly this reference.
				origGlassPane = rootPaneContainer.getGlassPane();
				rootPaneContainer.setGlassPane(glassPane);
				glassPane.setVisible(true);
			}
			activeTaskCount++;
		}
		
		@Override
		public void handleTaskCanceled(Task task)
		{
			activeTaskCount--;
			hideProgress();
		}
		
		private void show(String text, Icon icon)
		{
			messageLabel.setText(text);
			throbberLabel.setIcon(icon);
			messageLabel.revalidate();
			messageLabel.repaint();
		}
		
		private void show()
		{
			show(messageLabel.getText(), throbberLabel.getIcon());
		}
		
		private void hideProgress()
		{
			CSSwingUtilities.checkOnEDTEx();
			
			// The glass pane is restored only when the count is back at zero, so an inner task
			// finishing does not unblock the window while an outer task still runs.
			if (activeTaskCount > 0)
				return;
			
			show(" ", noIcon);
			
			rootPaneContainer.setGlassPane(origGlassPane);
			
			rootPaneContainer.getRootPane().revalidate();
			rootPaneContainer.getRootPane().repaint();
		}
		
		@Override
		public void handleTaskCompleted(Task task)
		{
			// Completion, cancel and failure decrement the count; warning calls hideProgress
			// without decrementing, so after a warning the pane stays installed while the count is
			// above zero.
			activeTaskCount--;
			hideProgress();
		}
		
		@Override
		public void handleTaskFailed(Task task, String message, String detail)
		{
			activeTaskCount--;
			// When the applet is no longer active, failures go to stderr instead of opening a
			// dialog on a window that may be gone.
			if (appletOpt != null && !appletOpt.isActive())
			{
				System.err.println("Task failed, title: " + task.getTitle() + ", msg: " + message + ", detail: " + detail);
				return;
			}
			
			hideProgress();
			showErrorDialog(rootPaneContainer.getRootPane(), message, detail);
		}
		
		@Override
		public void handleTaskProgress(Task task, String message, float value)
		{
			show(message, throbberIcon);
		}
		
		@Override
		public void handleTaskWarning(Task task, String message)
		{
			if (appletOpt != null && !appletOpt.isActive())
			{
				System.err.println("Task warning, title: " + task.getTitle() + ", msg: " + message);
				return;
			}
			
			// Warnings are shown while no glass pane change happens unless the count is zero;
			// show() afterwards restores the current message and icon.
			hideProgress();
			showMessageDialog(rootPaneContainer.getRootPane(), message);
			show();
		}
		
		@Override
		public void handleTaskPaused(Task task)
		{
			// Nothing to do here
		}
		
		@Override
		public void handleTaskResumed(Task task)
		{
			// Nothing to do here
		}
		
		public JLabel getThrobberLabel()
		{
			return throbberLabel;
		}
		
		public JLabel getMessageLabel()
		{
			return messageLabel;
		}
	}
	

	public static GlassPaneImpl createDisableWinGlassPane(boolean greyOut, boolean useThrobber)
	{
		return new GlassPaneImpl(greyOut, useThrobber);
	}
	
	public static class GlassPaneImpl extends JPanel
	{
		private static final int MAX_ALPHA = 30; // maximum alpha used when deactivating
		
		private final boolean greyOut;
		private final boolean showThrobber;
		
		private Image throbberImage;
		
		public GlassPaneImpl(boolean greyOut, boolean showThrobber)
		{
			this.greyOut = greyOut;
			this.showThrobber = showThrobber;
			
			URL throbberResource = Resources.class.getResource("res/throbber.gif");
			if (throbberResource != null)
			{
				this.throbberImage = getToolkit().createImage(throbberResource);
			}
			
			// Clicks on the glass pane are swallowed and answered with a beep, so the covered UI
			// cannot be used while it is shown.
			MouseAdapter mouseAdapter = new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					getToolkit().beep();
				}
			};

			addMouseListener(mouseAdapter);
			// An empty motion listener still makes the glass pane consume motion events, keeping
			// hover and drag from reaching the components beneath.
			MouseMotionAdapter mouseMotionAdapter = new MouseMotionAdapter()
			{
			};
			addMouseMotionListener(mouseMotionAdapter);
			setState(1.0f);
			
			// Non-opaque so that areas the paint method does not fill show the window beneath.
			setOpaque(false);
		}

		@Override
		public void paint(Graphics g)
		{
			if (greyOut)
			{
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			
			if (showThrobber)
			{
				// The image may still be loading asynchronously; a width or height of -1 means it
				// is not ready yet, and this component as observer gets repainted once it is.
				int tw = throbberImage.getWidth(this);
				int th = throbberImage.getHeight(this);
				if (tw > 0 && th > 0)
				{
					g.drawImage(throbberImage, getWidth() / 2 - tw / 2, getHeight() / 2 - th / 2, this);
				}
			}
		}

		/**
		 * state in 0..1 scales the grey-out alpha; 1.0 gives alpha 30 of 255, 0.5 gives 15.
		 */
		public void setState(float state)
		{
			setBackground(new Color(0, 0, 0, Math.round(MAX_ALPHA * state)));
		}
	}
	
	/**
	 * removes "Native Look And Feel"-specific visual margins around a component,
	 * e.g. around text fields so they look like "they were meant that way".
	 */
	public static void removeVisualMargin(JComponent c)
	{
		c.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
	}
	
	/**
	 * Given (key, class), it gets, if possible, a value with given key and assignable to the given class,
	 * otherwise returns null. Further it casts returned value to given class and returns this casted value.
	 * @param c Component to ask for the given property
	 * @param key inspected property key
	 * @param clazz expected class of property value
	 * @return obtained value if possible, null otherwise
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getClientProperty(JComponent c, Object key, Class<T> clazz)
	{
		Object v = c.getClientProperty(key);
		if (v == null)
			return null;
		
		if (clazz.isInstance(v))
			return (T)v;
		
		System.err.println("Warning: client property type mismatch: key=" + key + ", class=" + v.getClass() + ", expected class="
			+ clazz);
		return null;
	}
	
	public static <T> T getClientProperty(JComponent c, Object key, Class<T> clazz, T dflt)
	{
		T value = AppletUtil.getClientProperty(c, key, clazz);
		if (value == null)
			value = dflt;
		return value;
	}

	public static void setDesktopRenderingHints(Graphics g)
	{
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Object obj = toolkit.getDesktopProperty("awt.font.desktophints");
		if (obj instanceof Map<?, ?>)
		{
			// Desktop font hints are applied when available; antialiasing is forced on either way.
			// g must be a Graphics2D.
			Map<RenderingHints.Key, Object> map = (Map<RenderingHints.Key, Object>)obj;
			((Graphics2D)g).setRenderingHints(map);
		}
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}
	
	public static String createXml(ElementTreeNode node)
	{
		return createXml(node, false);
	}
	public static String createXml(ElementTreeNode node, boolean pretty)
	{
		return createXml(node, null, pretty);
	}
	public static String createXml(ElementTreeNode node, DTDRef dtdRef, boolean pretty)
	{
		StringWriter sw = new StringWriter();
		try
		{
			node.writeXml(sw, dtdRef, pretty);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		
		// Closing a StringWriter has no effect on its contents, so toString still works
		// afterwards.
		try
		{
			sw.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		
		return sw.toString();
	}
	
	public static ElementTreeNode buildElementTreeNode(String s)
	{
		if (s == null)
			return null;
		
		StringReader sr = new StringReader(s);
		InputSource is = new InputSource(sr);
		ElementTreeNode node = null;
		try
		{
			node = ElementTreeNode.read(is, false);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		// Closed only on success; a parse failure is rethrown unchecked.
		sr.close();
		return node;
	}
	
	public static TaskProgressBar createTaskProgressBar(RootPaneContainer rootPaneContainer, JApplet appletOpt, Cancelable cancelableOpt)
	{
		// ignoring cancelableOpt
		return new TaskProgressBar(rootPaneContainer, appletOpt);
	}
	
	public static TaskProgressListener createProgressDialog(RootPaneContainer window)
	{
		return ProgressDialog.create(window);
	}

	/**
	 * Non-modal progress window owned by the window of the given root pane; its owner type decides
	 * which JDialog constructor applies.
	 */
	private static class ProgressDialog extends JDialog implements TaskProgressListener
	{
		private final RootPaneContainer rootPaneContainer;
		private Cancelable cancelable;
		private JLabel titleLabel;
		private JLabel messageLabel;
		private JProgressBar progressBar;
		private JButton cancelButton;
		private boolean isActive;

		private ProgressDialog(Dialog owner, RootPaneContainer rootPaneContainer)
		{
			super(owner, false);
			this.rootPaneContainer = rootPaneContainer;
			init();
		}

		private ProgressDialog(Frame owner, RootPaneContainer rootPaneContainer)
		{
			super(owner, false);
			this.rootPaneContainer = rootPaneContainer;
			init();
		}

		public static ProgressDialog create(RootPaneContainer c)
		{
			Window window = SwingUtilities.getWindowAncestor(c.getRootPane());
			if (window instanceof Dialog)
				return new ProgressDialog((Dialog)window, c);
			else if (window instanceof Frame)
				return new ProgressDialog((Frame)window, c);
			else
				return new ProgressDialog((Frame)null, c);
		}

		private void init()
		{
			setTitle(Resources.getLocalizedString("progress"));
			
			CSSwingUtilities.checkOnEDTEx();
			
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			
			getContentPane().setLayout(new BorderLayout());
			
			this.titleLabel = new JLabel(" ");
			titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			getContentPane().add(this.titleLabel, BorderLayout.NORTH);
			
			// prevent it from being displayed too narrow
			this.messageLabel = new JLabel(" ")
			{
				@Override
				public Dimension getMinimumSize()
				{
					return getPreferredSize();
				}
			};
			messageLabel.setFont(CSSwingUtilities.getSmallSystemFont());
			messageLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			getContentPane().add(this.messageLabel, BorderLayout.CENTER);
			
			JPanel progressPanel = new JPanel(new FlowLayout());
			this.progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			progressBar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			progressPanel.add(progressBar);
			
			String cancelText = Resources.getLocalizedString("cancel");
			this.cancelButton = new JButton(cancelText);
			cancelButton.setFont(CSSwingUtilities.getSmallSystemFont());
			cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Cancel asks the task to stop and hides the dialog immediately, without
					// waiting for the task's cancel callback.
					if (cancelable != null)
						cancelable.cancel();
					hideProgress();
				}
			});
			progressPanel.add(cancelButton);
			
			getContentPane().add(progressPanel, BorderLayout.SOUTH);
		}

		private void checkVisible()
		{
			CSSwingUtilities.checkOnEDTEx();
			// A task that has already been canceled must not bring the dialog back.
			if (cancelable != null && cancelable.isCanceled())
				return;
			
			pack();
			setLocationRelativeTo(rootPaneContainer.getRootPane());
			if (!isVisible())
			{
				// delay window creation - only show it if a big operation is done
				AppletTimer.sharedInstance().schedule(250, new Runnable()
				{
					@Override
					public void run()
					{
						// The dialog appears only if the task is still active after 250 ms, so
						// short tasks never flash a window. isActive is set after checkVisible
						// returns, before the timer fires.
						if (isActive)
						{
							setVisible(true);
						}
					}
				});
			}
		}
		
		private void hideProgress()
		{
			CSSwingUtilities.checkOnEDTEx();
			this.isActive = false;
			setVisible(false);
		}

		@Override
		public void handleTaskStarted(Task task)
		{
			CSSwingUtilities.checkOnEDTEx();
			this.titleLabel.setText(task.getTitle());
			this.cancelable = task;
			checkVisible();
			isActive = true;
		}
		
		@Override
		public void handleTaskCanceled(Task task)
		{
			hideProgress();
		}
		
		@Override
		public void handleTaskCompleted(Task task)
		{
			CSSwingUtilities.checkOnEDTEx();
			// isActive is cleared now, but hiding is deferred; if a new task starts before the
			// deferred run, isActive is true again and the dialog stays.
			messageLabel.setText(" ");
			isActive = false;
			
			// give some time to reset progress bar
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isActive)
						hideProgress();
				}
			});
		}
		
		@Override
		public void handleTaskFailed(Task task, String message, String detail)
		{
			hideProgress();
			showErrorDialog(getOwner(), message, detail);
		}

		@Override
		public void handleTaskProgress(Task task, String message, float value)
		{
			// Values outside 0..1 keep the bar in its current mode; a value of 0.42 switches to
			// determinate and shows 42.
			if (value >= 0 && value <= 1)
			{
				progressBar.setIndeterminate(false);
				progressBar.setValue(Math.round(value * 100));
			}
			
			messageLabel.setText(message);
			checkVisible();
		}
		
		@Override
		public void handleTaskWarning(Task task, String message)
		{
			CSSwingUtilities.checkOnEDTEx();
			setVisible(false);
			showWarningDialog(getOwner(), message);
			// The dialog is hidden while the modal warning is up and shown again only if the task
			// is still running afterwards.
			if (isActive)
				setVisible(true);
		}

		@Override
		public void handleTaskPaused(Task task)
		{
			CSSwingUtilities.checkOnEDTEx();
			hideProgress();
		}
		
		@Override
		public void handleTaskResumed(Task task)
		{
			CSSwingUtilities.checkOnEDTEx();
			checkVisible();
			isActive = true;
		}
	}
	
	private static class ErrorDialog extends JDialog implements ActionListener
	{
		private static final String OK_CMD = "OK";
		private static final String DETAILS_CMD = "DETAILS";
		
		private String message;
		private String detail;
		private JComponent detailPane;
		
		private ErrorDialog(Dialog owner, String message, String detail)
		{
			super(owner, true);
			this.message = message;
			this.detail = detail;
			init();
		}

		private ErrorDialog(Frame owner, String message, String detail)
		{
			super(owner, true);
			this.message = message;
			this.detail = detail;
			init();
		}

		public static ErrorDialog create(Window window, String message, String detail)
		{
			if (window instanceof Frame)
				return new ErrorDialog((Frame)window, message, detail);
			else if (window instanceof Dialog)
				return new ErrorDialog((Dialog)window, message, detail);
			else
				return new ErrorDialog((Frame)null, message, detail);
		}

		private void init()
		{
			CSSwingUtilities.checkOnEDTEx();
			
			// Falls back to the localized "error" text and then to an empty string, so the message
			// lines are never built from null.
			if (this.message == null)
				this.message = Resources.getLocalizedString("error");
			if (this.message == null)
				this.message = "";
			
			String title = Resources.getLocalizedString("error");
			setTitle(title);
			
			Container cp = getContentPane();
			cp.setLayout(new BorderLayout());
			
			Icon icon = UIManager.getIcon("OptionPane.errorIcon");
			Box iconPanel = Box.createVerticalBox();
			JLabel iconLabel = new JLabel(icon);
			iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			
			iconPanel.add(iconLabel);
			iconPanel.add(Box.createVerticalGlue());
			

			cp.add(iconPanel, BorderLayout.WEST);
			JPanel rhsPanel = new JPanel(new BorderLayout());
			
			Box messagePanel = Box.createVerticalBox();
			
			CSSwingUtilities.addMessageLines(messagePanel, message);
			messagePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			rhsPanel.add(messagePanel, BorderLayout.NORTH);
			
			// The details area and its toggle button exist only when detail is non-null;
			// actionPerformed relies on this, since the details command can only come from that
			// button.
			if (detail != null)
			{
				this.detailPane = new JPanel(new BorderLayout());
				detailPane.add(new JLabel(Resources.getLocalizedString("details")), BorderLayout.NORTH);
				JTextArea detailArea = new JTextArea(detail, 20, 60);
				detailArea.setWrapStyleWord(false);
				detailArea.setLineWrap(true);
				detailPane.add(new JScrollPane(detailArea), BorderLayout.CENTER);
				
				rhsPanel.add(detailPane, BorderLayout.CENTER);
				detailPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
				detailPane.setVisible(false);
			}
			cp.add(rhsPanel, BorderLayout.CENTER);
			
			JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			
			JButton okButton = new JButton(Resources.getLocalizedString("ok"));
			okButton.setActionCommand(OK_CMD);
			okButton.addActionListener(this);
			bottomPanel.add(okButton);
			
			getRootPane().setDefaultButton(okButton);
			
			if (detail != null)
			{
				JButton detailButton = new JButton(Resources.getLocalizedString("show-details"));
				detailButton.setActionCommand(DETAILS_CMD);
				detailButton.addActionListener(this);
				bottomPanel.add(detailButton);
			}
			
			cp.add(bottomPanel, BorderLayout.SOUTH);
			
			pack();
			setLocationRelativeTo(getOwner());
		}

		public void actionPerformed(ActionEvent e)
		{
			if (OK_CMD.equals(e.getActionCommand()))
			{
				setVisible(false);
			}
			else if (DETAILS_CMD.equals(e.getActionCommand()))
			{
				detailPane.setVisible(!detailPane.isVisible());
				// Repacking lets the dialog grow or shrink when the details pane is toggled.
				pack();
			}
		}
	}
	
	public static void showErrorDialog(Component component, String message, Throwable t)
	{
		// User errors show their own message and description; other throwables show the given
		// message with a stack trace, which is null in secure mode so no details appear.
		if (t instanceof UserErrorException)
		{
			UserErrorException uee = (UserErrorException)t;
			showErrorDialog(component, uee.getMessage(), uee.getDescription());
		}
		else
			showErrorDialog(component, message, getStackTraceAsString(t));
	}
	
	public static void showErrorDialog(Component component, Throwable t)
	{
		showErrorDialog(component, "" + t, t);
	}
	
	public static void showErrorDialog(Component component, String message)
	{
		showErrorDialog(component, message, (String)null);
	}
	
	public static void showErrorDialog(Component component, String message, String detail)
	{
		// In applet mode the message is always logged to stderr; the dialog is skipped only when
		// the component has no window in applet mode.
		final Window window = (component != null) ? SwingUtilities.getWindowAncestor(component) : null;
		
		if (AppEnvironment.isApplet())
		{
			System.err.println("Error: " + message);
			System.err.println("Detail:");
			System.err.println(detail);
		}
		
		// in applet mode, do not show dialog if this window is gone
		if (window != null || !AppEnvironment.isApplet())
			showErrorDialog(window, message, detail);
	}
	
	public static void showErrorDialog(final Window window, final String message, final String detail)
	{
		// make sure we only call this on the EDT
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				ErrorDialog errorDialog = ErrorDialog.create(window, message, detail);
				errorDialog.setVisible(true);
			}
		};
		
		// Runs synchronously on the EDT, so the caller blocks until the modal dialog is closed.
		CSSwingUtilities.invokeOnEDTSync(r);
	}
	
	public static void showMessageDialog(final Component component, final String message)
	{
		// make sure we only call this on the EDT
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				String title = Resources.getLocalizedString("message");
				JOptionPane.showConfirmDialog(component, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
			}
		};
		
		CSSwingUtilities.invokeOnEDTSync(r);
	}
	
	public static void showWarningDialog(final Component component, final String message)
	{
		// make sure we only call this on the EDT
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				String title = Resources.getLocalizedString("warning");
				JOptionPane.showConfirmDialog(component, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
			}
		};
		
		CSSwingUtilities.invokeOnEDTSync(r);
	}
	
	public static void showDetailedDialog(final Component component, final String title, final String message,
		final String detailOpt, final int messageType)
	{
		// make sure we only call this on the EDT
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				Object messageObj;
				if (detailOpt != null)
				{
					JTextArea textArea = new JTextArea();
					textArea.setText(detailOpt);
					textArea.setColumns(40);
					textArea.setRows(20);
					textArea.setEditable(false);
					messageObj = new Object[] {message, new JScrollPane(textArea)};
				}
				else
					messageObj = message; // pass just string
				JOptionPane.showMessageDialog(component, messageObj, title, messageType);
			}
		};
		
		CSSwingUtilities.invokeOnEDTSync(r);
	}
	
	private static class ConfirmDialogRunnable implements Runnable
	{
		private final Component component;
		private final String message;
		
		boolean result;

		public ConfirmDialogRunnable(Component component, String message)
		{
			this.component = component;
			this.message = message;
		}
		
		@Override
		public void run()
		{
			String title = Resources.getLocalizedString("confirm");
			int r = JOptionPane.showConfirmDialog(this.component, this.message, title, JOptionPane.OK_CANCEL_OPTION);
			// OK_CANCEL returns OK_OPTION, which has the same value as YES_OPTION, so this is true
			// only when OK was pressed.
			this.result = r == JOptionPane.YES_OPTION;
		}
	}
	
	public static boolean showConfirmDialog(Component component, String message)
	{
		ConfirmDialogRunnable r = new ConfirmDialogRunnable(component, message);
		
		CSSwingUtilities.invokeOnEDTSync(r);
		
		// Reading result here is valid because invokeOnEDTSync returns only after run has
		// finished.
		return r.result;
	}
	
	public static <T> T select(String message, Collection<T> items, Window owner)
	{
		// Zero items give null and one item is returned without asking the user; a dialog is shown
		// only for two or more.
		if (items == null || items.size() == 0)
			return null;
		if (items.size() == 1)
			return items.iterator().next();
		
		return showSelectDialog(message, items, owner);
	}
	
	public static <T> T showSelectDialog(final String message, final Collection<T> items, final Window owner)
	{
		// Requires a non-empty collection; the first item becomes the preselected one.
		return showSelectDialog(message, items, items.iterator().next(), owner);
	}
	
	/**
	 * @param message
	 *            select dialog message to be displayed
	 * @param items
	 *            items to display in select dialog
	 * @param initItem
	 *            initial item displayed in select dialog
	 * @param owner
	 *            select dialog opens with dimensions and location relative to owner
	 * @return selected item or null, if user pressed cancel or if select dialog could not be displayed
	 */
	@SuppressWarnings("unchecked")
	public static <T> T showSelectDialog(final String message, final Collection<T> items, final T initItem, final Window owner)
	{
		final Ref<T> result = new Ref<T>();
		
		CSSwingUtilities.invokeOnEDTSync(new Runnable()
		{
			@Override
			public void run()
			{
				String title = Resources.getLocalizedString("select");
				Object[] selectionValues = items.toArray();
				Object selectedItem = JOptionPane.showInputDialog(owner, message, title,
					JOptionPane.QUESTION_MESSAGE, null, selectionValues, initItem);
				T selectedItemTyped = (T)selectedItem;
				result.set(selectedItemTyped);
			}
		});
		return result.get();
	}
	
	public static Icon createDeactivatedIcon(Icon icon)
	{
		if (icon == null)
			return null;
		// for better compatibility with all icon implementations,
		// we create a BufferedImage for the icon, and create a ImageIcon from this
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, image.getGraphics(), 0, 0);
		
		Icon result = new ImageIcon(CSSwingUtilities.createDeactivatedImage(image));
		
		return result;
	}
	
	private static class DeactivatedIconImpl implements Icon
	{
		private final Icon icon;
		private final int width;
		private final int height;
		
		public DeactivatedIconImpl(Icon icon)
		{
			this.icon = icon;
			this.width = icon.getIconWidth();
			this.height = icon.getIconHeight();
		}
		
		@Override
		public int getIconWidth()
		{
			return width;
		}
		
		@Override
		public int getIconHeight()
		{
			return height;
		}
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Graphics2D g2 = (Graphics2D)g.create();
			g2.setColor(Color.BLUE);
			g2.fillRect(x, y, width, height);
			g2.dispose();
		}
	}
	
	/**
	 * Translates the specified string to a color.
	 * String can be a color name, mapped by @see {@link ColorDefMap#get(String)} or a hex color code decoded
	 * by @see {@link Color#decode(String)}.
	 * @param s the string to be translated
	 * @return color object represented by string, or null if the string is null
	 * @throws ParseException if the string is neither a known color name nor a valid color code
	 */
	public static Color toColor(String s) throws ParseException
	{
		if (s == null)
			return null;
		// Named colors are checked first, so a name wins over a decodable number with the same
		// spelling.
		Color standardColor = ColorDefMap.get(s);
		if (standardColor != null)
			return standardColor;
		try
		{
			// Color.decode accepts decimal, octal and hex forms, so "#FF0000", "0xFF0000" and
			// "16711680" are all red.
			return Color.decode(s);
		}
		catch (NumberFormatException e)
		{
			throw new ParseException("Invalid color value '" + s + "', expected:\n" + expectedColorFormat());
		}
	}

	/**
	 * Returns a string describing expected formats for color strings.
	 * String can be a color name, mapped by @see {@link ColorDefMap#get(String)} or a hex color code decoded
	 * by @see {@link Color#decode(String)}.
	 * @return String describing possible formats for color strings
	 */
	private static String expectedColorFormat() {
		StringBuilder sb = new StringBuilder();
		sb.append("#HHHHHH");
		for (String key : ColorDefMap.getAvailableNames()) {
			sb.append(" | ").append(key);
		}
		return sb.toString();
	}
	
	/**
	 * Given "text" to draw, a graphics context g and a maximum width,
	 * this method prints a part of given text on position (x, y) and appends the given suffix
	 * in place of the cut-off rest. No text will be drawn if given text is empty.
	 * 
	 * @param g graphics context to draw the text
	 * @param text text to draw
	 * @param x first coordinate of start position
	 * @param y second coordinate of start position
	 * @param maxWidth maximum allowed space to print
	 * @param suffix text appended when the text is cut
	 */
	public static void drawStringFit(Graphics g, String text, int x, int y, int maxWidth, String suffix) {
		if (text == null || text.length() == 0)
			return;
		
		FontMetrics fm = g.getFontMetrics();
		int stringWidth = fm.stringWidth(text);
		
		// text fits into maxWidth
		if (stringWidth <= maxWidth) {
			g.drawString(text, x, y);
			return;
		}
		
		// calculate with of suffix, if any
		int dotsWidth = suffix.length() > 0 ? fm.stringWidth(suffix) : 0;
		
		// closeness to fit into maxWidth
		int w = 0;
		// Worked example: maxWidth 50, suffix width 10, each character 8 wide: characters are
		// taken while w + 8 + 10 < 50, so four characters (w = 32) are kept before the suffix.
		int i = 0;
		// Safe to read index 0 because empty and null text returned early; suffix must be non-null
		// here, unlike text.
		char c = text.charAt(0);
		// cut text at minimal length and leave enough space for suffix if available
		while (i < text.length() && w + fm.charWidth(c) + dotsWidth < maxWidth) {
			c = text.charAt(i);
			w += fm.charWidth(c);
			i++;
		}
		// add suffix to fill up the remaining space
		String clippedText = text.substring(0, i) + suffix;
		g.drawString(clippedText, x, y);
	}
	
	// ------------------------------------------------------------------------
	
	public static void configureHTMLPane(Document document, Font font, Color bgColor)
	{
		if (!(document instanceof javax.swing.text.html.HTMLDocument))
			return;
		
		// The rule sets the body font from the given font, for example "body {font-family: Dialog;
		// font-size: 12}".
		String cssRule = "body {font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "}";
		((javax.swing.text.html.HTMLDocument)document).getStyleSheet().addRule(cssRule);
		if (bgColor != null)
		{
			String cssRule2 = "body {background-color: " + colorAsHex(bgColor) + "}";
			((javax.swing.text.html.HTMLDocument)document).getStyleSheet().addRule(cssRule2);
		}
	}
	
	private static String colorAsHex(Color color)
	{
		return "#" + hex2(color.getRed()) + hex2(color.getGreen()) + hex2(color.getBlue());
	}
	
	private static String hex2(int value)
	{
		String s = Integer.toHexString(value);
		// Pads to two digits; 10 gives "0a", 255 gives "ff".
		return s.length() > 1 ? s : "0" + s;
	}
	
	public static Locale createLocale(String langAndCountry)
	{
		if (langAndCountry == null)
			return null;
		
		Locale locale = Locale.getDefault();
		try
		{
			// "de_DE" gives language "de" and country "DE"; "en_US_POSIX" also sets the variant.
			// On any exception the default locale is returned.
			String[] parts = langAndCountry.split("_");
			String lang = parts[0];
			String country = "";
			String variant = "";
			if (parts.length > 1)
				country = parts[1];
			if (parts.length > 2)
				variant = parts[2];
			locale = new Locale(lang, country, variant);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Error while setting locale to: " + langAndCountry, e);
		}
		return locale;
	}
	
	/**
	 * Wraps s in single quotes for use as a JavaScript literal; s must not be null.
	 */
	public static String createJavaScriptString(String s)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('\'');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < ' ') // special character - control character
			{
				String hex = Integer.toHexString(c);
				if (hex.length() < 4)
					hex = "0000".substring(0, 4 - hex.length()) + hex;
				sb.append("\\u" + hex);
			}
			else if (c == '\'') // encode single quote that would end JavaScript string
				sb.append("\\'");
			else if (c == '\\') // encode backslash that would escape the following character
				sb.append("\\\\");
			else // regular case: no quote, no backslash and >= space, so no special handling required
				sb.append(c);
		}
		sb.append('\'');
		return sb.toString();
	}
	
	/**
	 * Returns the current method name including the class name of the current method.
	 * If the current method is <code>com.evtator.application.client.applet.CAppletViewer.stop()</code>
	 * the result would be "com.evtator.application.client.applet.CAppletViewer.stop".
	 * 
	 * @return the class and method name of the current method
	 */
	public static String getCurrentMethodName()
	{
		// Index 0 is this method itself, so 1 is its caller; getCallerMethodName uses 2 for one
		// level further up.
		StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
		return stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName();
	}
	
	/**
	 * Returns the method name including the class name of the caller's method.
	 *  
	 * @return the class and method name of the caller's method
	 * @see #getCurrentMethodName()
	 */
	public static String getCallerMethodName()
	{
		StackTraceElement stackTraceElement = new Throwable().getStackTrace()[2];
		return stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName();
	}
	
	/**
	 * Returns String representing the current stack trace. This is equalent to
	 * the print out of a java.lang.Throwable.printStackTrace().
	 * 
	 * @return current stack trace (identical to the contents of Throwable.printStackTrace())
	 * @see #getStackTraceAsString(Throwable)
	 */
	public static String getStackTraceAsString()
	{
		return getStackTraceAsString(new Throwable());
	}

	/**
	 * Returns String representing the current stack trace of the specified throwable. This is equalent to
	 * the print out of a java.lang.Throwable.printStackTrace().
	 * 
	 * @return current stack trace (identical to the contents of Throwable.printStackTrace())
	 * @see #getStackTraceAsString()
	 */
	public static String getStackTraceAsString(Throwable t)
	{
		// Returns null in secure mode, so callers must accept a missing detail string.
		if (AppEnvironment.isSecureMode()) // may not print stack trace in secure mode
			return null;
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		String stackTraceAsString = sw.toString();
		return stackTraceAsString;
	}

}
