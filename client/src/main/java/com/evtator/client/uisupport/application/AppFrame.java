package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.application.DefaultSelectionSet;
import com.evtator.client.support.application.SelectionSet;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.uisupport.application.toolbar.ToolbarElement;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.messages.MessageWindow;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public abstract class AppFrame extends JFrame
    implements AppWindow, WindowEditActions, WindowController,
    ToolBarController, MenuController, UIActionController
{

  public final Logger logger = Logger.getLogger(getClass().getName());

  private final String key;

  public AppWindowUtil util;

  protected DefaultSelectionSet selections = new DefaultSelectionSet();

  protected ApplicationSession appSession;

  protected JPanel mainPane;

  private StatusBar statusPanel;

  protected ToolBar toolBar;

  private ConnectionListener connectionListener;

  private ActionStateListener defaultActionStateListener = new DefaultActionStateListener(this, logger);

  private boolean isClosing;

  private boolean windowEnabled;

  private static boolean newMessageSymbolVisible = false;

  private static int newMessageCount = 0;

  /**
   * Constructor to open the framework for a new frame.
   * Constructor only initializes the framework. To set the dialog visible, call setVisible(true).
   *
   * @param key Key to find preferences for this class (e.g. "open-dialog")
   *        Frame size, position will stored in preferences.
   * @param appSession the associated session
   */
  protected AppFrame(String key, ApplicationSession appSession)
  {
    this(key, appSession, null);
  }

  /**
   * Constructor to open the framework for a new frame.
   * Constructor only initializes the framework.
   *
   * @param key Key to find preferences for this class (e.g. "open-dialog")
   *        Frame size and position will stored in preferences.
   * @param appSession the associated session
   * @param titleArg arguments for title template from preferences
   */
  protected AppFrame(String key, ApplicationSession appSession, Object titleArg)
  {
    // The session and key are assigned before the status bar and window utility are built, since
    // both are created from them.
    this.appSession = appSession;
    this.key = key;

    this.util = new AppWindowUtil(this, key, appSession, titleArg);

    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    mainPane = new JPanel();
    contentPane.add(mainPane, BorderLayout.CENTER);

    // hasStatusPanel() is called from this constructor, so an override must not rely on subclass
    // fields, which are not yet initialised.
    if (hasStatusPanel())
    {
      statusPanel = new StatusBar(appSession, key);
      updateStatusPanel();
      contentPane.add(statusPanel, BorderLayout.SOUTH);
    }

    if (!AppEnvironment.isMacintosh())
    {
      setIconImage(AbstractUIApplication.getInstance().getAppIcon());
    }

    connectionListener = new MyConnectionListener();

    // this frame gets notification about connected/disconnected
    ConnectionObservable observable = getApplication().getConnectionObservable();
    observable.addConnectionListener(connectionListener);

    // The frame registers itself with global managers during construction; close() undoes the
    // window manager registration.
    WindowManager.getInstance().addWindow(this);
    FloatingPaletteHandler.getInstance().add(this);

    // set up default menu bar on Mac
    if (AppEnvironment.isMacintosh())
    {
      initDefaultMenu();
    }

    // F5: global refresh shortcut
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);

    Action refreshAction = new AbstractAction("refresh")
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          logger.info("F5-Refresh");
          refresh();
        }
      };

    UIUtilities.setupWindowKeybordAction(this.getRootPane(), ks, "refresh", refreshAction);

    // Ctrl-Alt+D
    ks = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);

    Action debugInfoAction = new AbstractAction("debuginfo")
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // debugging info is never shown in secure mode
          if (AppEnvironment.isSecureMode())
            return;

          String debugInfo = getDebugInfo();
          if (debugInfo == null)
            return;

          JTextArea errorTextArea = new JTextArea(debugInfo);
          errorTextArea.setColumns(40);
          errorTextArea.setRows(20);
          errorTextArea.setEditable(false);
          Object messageObj[] = {"Debugging info for '" + getTitle() + "'", new JScrollPane(errorTextArea)};
          JOptionPane.showMessageDialog(AppFrame.this, messageObj, "Debugging info", JOptionPane.INFORMATION_MESSAGE);
        }
      };

    UIUtilities.setupWindowKeybordAction(this.getRootPane(), ks, "debuginfo", debugInfoAction);

    logger.info("window created: key="+key);
  }

  @Override
  public AppWindow getAppWindow()
  {
    return this;
  }

  @Override
  public Object getContext()
  {
    return null;
  }

  /**
   * Second-phase initialisation runs on every show, not just the first one, because subclass
   * fields are only set once their constructors have finished after this one.
   */
  @Override
  public void setVisible(boolean visible)
  {
    if (visible)
    {
      /* do first time init here, because subclasses may be initialized until here (instead in the constructor). */
      util.initPhase2();
    }

    super.setVisible(visible);
  }

  /**
   * Sets the title for the AppWindow. It is generated from the title template and
   * the given arguments.
   *
   * @param args the arguments for the title
   */
  public void setTitleArguments(Object... args)
  {
    util.buildAndSetTitle(args);
  }

  @Override
  public Window getWindowComponent()
  {
    return this;
  }

  public void actionFinished(com.evtator.client.support.action.Action.ActionState newState,
      com.evtator.client.support.action.Action action)
  {
    // do nothing
  }

  @Override
  public ActionStateListener getDefaultActionStateListener()
  {
    return defaultActionStateListener;
  }

  public JPanel getMainPane()
  {
    return mainPane;
  }

  @Override
  public void setWindowEnabled(Object context, boolean enabled)
  {
    this.windowEnabled = enabled;
  }

  @Override
  public boolean isWindowEnabled()
  {
    return this.windowEnabled;
  }

  /**
   * Override this if your AppFrame has no StatusPanel.
   * Layout of contentpane changes if this method returns false
   */
  protected boolean hasStatusPanel()
  {
    return true;
  }

  protected void setStatusText(String text)
  {
    statusPanel.setStatus(text);
  }

  Logger getLogger()
  {
    return logger;
  }

  @Override
  public int getID()
  {
    return util.getID();
  }

  @Override
  public boolean isClosed()
  {
    return util.isClosed();
  }

  @Override
  public boolean isClosing()
  {
    return isClosing;
  }

  @Override
  public boolean isFrame()
  {
    return getWindowType() == AppWindowBase.WindowType.FRAME;
  }

  @Override
  public AppWindowBase.WindowType getWindowType()
  {
    return AppWindowBase.WindowType.FRAME;
  }

  @Override
  public AppWindowBase getActualImplementation()
  {
    return this;
  }

  /**
   * UI actions are reinitialised before the toolbar, status panel and menus are rebuilt, because
   * those are created from the actions.
   */
  @Override
  public void windowDefinitionsChanged()
  {
    logger.info("window definitions have changed");

    // first reinit UIActions
    reinitializeUIActions();

    if (hasToolBar())
      rebuildToolBar();

    if (statusPanel != null)
    {
      statusPanel.setup();
      updateStatusPanel();
    }

    JMenuBar menuBar = initMenu();
    if (menuBar != null)
    {
      setJMenuBar(menuBar);
      menuBar.revalidate();
    }

    contextMenuChanged();

    getRootPane().revalidate();
    repaint();
  }

  protected boolean hasToolBar()
  {
    return true;
  }

  /**
   * The old toolbar is removed before the new one is built. A null toolbar leaves the north area
   * empty.
   */
  @Override
  public void rebuildToolBar()
  {
    if (hasToolBar())
    {
      if (toolBar != null)
      {
        mainPane.remove(toolBar);
      }

      setToolBar(initToolBar2());

      if (toolBar != null)
        mainPane.add(getToolbar(), BorderLayout.NORTH);
    }
  }

  @Override
  public void windowContentChanged()
  {
    // base implementation does nothing, subclasses might override
  }

  /**
   * Adds the AppWindowListener.
   */
  public void addAppWindowListener(AppWindowListener listener)
  {
    WindowRegistry.addAppWindowListener(listener);
  }

  /**
   * Removes the AppWindowListener.
   */
  public void removeAppWindowListener(AppWindowListener listener)
  {
    WindowRegistry.removeAppWindowListener(listener);
  }

  @Override
  public void centerWindow()
  {
    util.centerWindow();
  }

  public void fireTitleChanged(String newTitle)
  {
    logger.finer("fireTitleChanged");
    WindowRegistry.fireTitleChanged(this, newTitle);
  }

  public void fireWinClosed()
  {
    logger.finer("fireWinClosed");
    WindowRegistry.fireWinClosed(this);
  }

  public boolean fireWinClosing()
  {
    logger.finer("fireWinClosing");
    return WindowRegistry.fireWinClosing(this);
  }

  public final void fireWinCreated()
  {
    logger.finer("fireWinCreated");
    WindowRegistry.fireWinCreated(this);
  }

  @Override
  public String getKey()
  {
    return key;
  }

  @Override
  public AXml getPreferenceElement(boolean create)
  {
    return util.getPreferenceElement(create);
  }

  /**
   * Gets the window bounds from preferences.
   * @return bounds of the preferences
   */
  public Rectangle getBoundsFromPrefs()
  {
    return util.getBoundsFromPrefs();
  }

  @Override
  public UIAction getUIActionInstance(AXml menuItemXml)
  {
    return util.getUIActionInstance(menuItemXml);
  }

  @Override
  public UIAction getOrCreateUIActionInstance(AXml menuItemXml)
  {
    return util.getOrCreateUIActionInstance(menuItemXml);
  }

  @Override
  public UIAction getUIAction(String key)
  {
    return util.getUIAction(key);
  }

  @Override
  public UIAction getUIActionNoCreate(String key)
  {
    return util.getUIActionNoCreate(key);
  }

  @Override
  public Iterable<UIAction> getUIActions()
  {
    return util.getUIActionMap().values();
  }

  @Override
  public void getUIActions(Collection<? super UIAction> result)
  {
    result.addAll(util.getUIActionMap().values());
  }

  @Override
  public void updateUIAction(String key)
  {
    updateUIActions(key);
  }

  @Override
  public void updateUIActions(String key)
  {
    util.updateUIAction(key);
  }

  @Override
  public void updateUIActions(Class<?> uiActionClass)
  {
    util.updateUIActions(uiActionClass);
  }

  @Override
  public void updateUIActions()
  {
    util.updateUIActions();
  }

  /**
   * Reinitializes UIActions (e.g. after the underlying xml structure has changed).
   */
  public void reinitializeUIActions()
  {
    util.reinitializeUIActions();
  }

  @Override
  public void enableUIActions(Object context, boolean enable)
  {
    util.enableActions(context, enable);
  }

  @Override
  public WindowListener createWindowListener()
  {
    return new WindowAdapterImpl();
  }

  public JComponent initContextMenu(JComponent pane)
  {
    return util.initContextMenu(pane);
  }

  /** Called when Context menu has changed (added or deleted entry). */
  public void contextMenuChanged()
  {
    util.contextMenuChanged();
  }

  @Override
  public JMenuBar initMenu()
  {
    return util.initMenu();
  }

  /**
   * For internal use only - called in constructor.
   *
   * Creates the default menu bar. Sets the default menu bar if the subclass
   * returns false in definesOwnMenuBar().
   * Subclasses does not to override this method, override initMenu instead.
   */
  private void initDefaultMenu()
  {
    if (definesOwnMenuBar())
      return;

    if (!SwingUtilities.isEventDispatchThread())
    {
      logger.warning("init default menu: not on EDT");
    }

    JMenuBar defaultMenuBar = util.getDefaultMenuBar();
    if (defaultMenuBar != null)
    {
      setJMenuBar(defaultMenuBar);
    }
  }

  /**
   * Return true if Your subclass defines it's own menu bar.
   */
  protected boolean definesOwnMenuBar()
  {
    return util.definesOwnMenuBar();
  }

  @Override
  public ToolBar initToolBar2()
  {
    return util.initToolBar2();
  }


  public JComponent initToolBar(JToolBar toolBar)
  {
    return util.initToolBar(toolBar, null);
  }

  public JComponent initToolBar(JToolBar leftToolBar, JToolBar rightToolBar)
  {
    return util.initToolBar(leftToolBar, rightToolBar);
  }

  /**
   * returns true if this window should be in the "Window" menu
   * (window >list of windows). Override to return false if You
   * don't want this window in the list of windows.
   * (default is true).
   */
  @Override
  public boolean isInWindowList()
  {
    return util.isInWindowList();
  }

  @Override
  public void savePreferences()
  {
    util.savePreferences();

    savePreferences(getPreferenceElement(true));
  }

  /** For subclasses only. */
  protected void savePreferences(AXml xml)
  {
  }

  @Override
  public boolean isContextMenuEnabled()
  {
    return true;
  }

  @Override
  public ApplicationSession getSession()
  {
    return appSession;
  }

  public AbstractUIApplication getApplication()
  {
    return AbstractUIApplication.getInstance();
  }

  /**
   * Gets the selection. The selection could be empty.
   */
  @Override
  public SelectionSet getSelections()
  {
    return selections;
  }

  /**
   * Returns the AssetSelection, which is part of the getSelections() set.
   *
   * @return returns the AssetSelection, which is part of the getSelections() set,
   *         or null if no AssetSelection is contained in the list possible.
   */
  @Override
  public final AssetSelection getAssetSelection()
  {
    return selections.get(AssetSelection.class);
  }

  // Default edit actions: nothing is supported, subclasses override as needed

  @Override
  public void selectAll()
  {
  }

  @Override
  public boolean canSelectAll()
  {
    return false;
  }

  @Override
  public void doOpen() throws Exception
  {
  }

  @Override
  public boolean canOpen()
  {
    return false;
  }

  @Override
  public void doDelete() throws Exception
  {
  }

  @Override
  public boolean canDelete()
  {
    return false;
  }

  @Override
  public void doNew() throws Exception
  {
  }

  @Override
  public boolean canNew()
  {
    return false;
  }

  @Override
  public void doCut()
  {
  }

  @Override
  public boolean canCut()
  {
    return false;
  }

  @Override
  public void doCopy() throws Exception
  {
  }

  @Override
  public boolean canCopy()
  {
    return false;
  }

  @Override
  public void doPaste()
  {
  }

  @Override
  public boolean canPaste()
  {
    return false;
  }

  @Override
  public void doDuplicate() throws Exception
  {
  }

  @Override
  public boolean canDuplicate()
  {
    return false;
  }

  @Override
  public void doEdit() throws Exception
  {
  }

  @Override
  public boolean canEdit()
  {
    return false;
  }

  @Override
  public void doSave() throws Exception
  {
  }

  @Override
  public boolean canSave()
  {
    return false;
  }

  @Override
  public boolean isReadOnly()
  {
    return false;
  }

  protected void connectionStateChanged()
  {
  }

  private void updateStatusPanel()
  {
    if (statusPanel != null)
      statusPanel.update();
  }

  private final class MyConnectionListener implements ConnectionListener
  {
    public MyConnectionListener()
    {
    }

    /**
     * Notifications may come from any thread, so UI updates are posted to the event dispatch
     * thread.
     */
    @Override
    public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect)
    {

      SwingUtilities.invokeLater(
          new Runnable()
          {
            @Override
            public void run()
            {
              updateStatusPanel();
              AppFrame.this.connectionStateChanged();
            }
          }
          );

    }

  }

  @Override
  public boolean isMainWindow()
  {
    return true;
  }

  /**
   * Called directly rather than through close(), this only logs a warning and still disposes. On
   * Mac the promised-files drop handler is replaced by a no-op so it no longer refers to this
   * frame.
   */
  @Override
  public void dispose()
  {
    /* Let's give a warning if people use dispose() instead close(). But then continue. */
    if (!isClosed())
    {
      logger.warning("Probably close(...) instead of dispose() should have been called.");
    }

    if (AppEnvironment.isMacintosh())
    {
      // reset the promised files drop handler to a no-op handler
      CocoaUtil.setPromisedFilesDropHandler(new DummyPromisedFilesDropHandler());
    }

    util.dispose();
    super.dispose();

    DnDUtil.unregisterDnDFrame(this);

    DnDContext.clear();

    if (statusPanel != null)
      statusPanel.dispose();

    if (mainPane != null)
      mainPane.removeAll();

    if (getContentPane() != null)
      getContentPane().removeAll();

    if (toolBar != null)
      toolBar.dispose();
  }

  /**
   * Drops references so the frame can be garbage collected; after this, almost every method would
   * throw NullPointerException.
   */
  public void fullDispose()
  {
    util.fullDispose();

    selections = null;
    appSession = null;
    toolBar = null;
    connectionListener = null;
    defaultActionStateListener = null;
    statusPanel = null;
    mainPane = null;
    toolBar = null;

    setMenuBar(null);
  }

  private static final class DummyPromisedFilesDropHandler implements CocoaUtil.PromisedFilesDropHandler
  {
    public void droppedAt(String path)
    {
    }
  }

  /**
   * We want to block resize revalidations for a short time on live window resizes for better
   * performance. Otherwise, we too often would compute the complex layout.
   */
  private boolean doValidateBlocking = Boolean.getBoolean("com.evtator.uisupport.app.betterLiveResize");
  private boolean validateBlocked = false;
  private boolean validatePending = false;
  private Timer validateDelayTimer = new Timer( 500, new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // The block is cleared before validate() is called, so the call below really validates
          // and starts a new 500 ms window.
          validateBlocked = false;
          if (validatePending)
          {
            validate();
            repaint();
          }
        }
      });

  /**
   * With the system property set, a full validation runs at most once per 500 ms window. Calls
   * inside that window only mark a pending validation, which the timer then performs once.
   */
  @Override
  public void validate()
  {
    if (!doValidateBlocking)
    {
      super.validate();
      return;
    }

    if (!validateBlocked)
    {
      super.validate();
      validatePending = false;
      validateBlocked = true;
      // Single shot: one timer firing per blocked window. Later validations restart it only
      // through validate().
      validateDelayTimer.setRepeats(false);
      validateDelayTimer.start();
    }
    else
    {
      validatePending = true;
    }
  }

  @Override
  public ToolBar getToolbar()
  {
    return toolBar;
  }

  /**
   * Setting a non-null toolbar also registers this frame for drag and drop; dispose() unregisters
   * it. The customize action is refreshed so its state reflects the new toolbar.
   */
  @Override
  public void setToolBar(ToolBar toolBar)
  {
    if (hasToolBar())
    {
      this.toolBar = toolBar;
      if (this.toolBar!=null)
      {
        DnDUtil.registerDnDFrame(this);
      }
      // ok, this is a hack
      UIAction customizeAction = getUIAction("toolbar-customize");
      if (customizeAction!=null)
        customizeAction.refresh();
    }
  }

  @Override
  public ToolbarElement[] getToolbarElements()
  {
    return util.getToolbarElements();
  }

  @Override
  public void resetToolbarToDefault()
  {
    if (hasToolBar())
    {
      util.resetToolbarToDefault();
    }
  }

  @Override
  public void updateToolbar()
  {
    if (hasToolBar())
    {
      util.updateToolbar();
    }
  }

  @Override
  public void disposeToolbar()
  {
    if (toolBar!=null)
    {
      toolBar.dispose();
      toolBar = null;
    }
  }

  public StatusBar getStatusPanel()
  {
    return statusPanel;
  }

  public final void refresh()
  {
    refresh(true);
  }

  @Override
  public void refresh(boolean showProgressDialog)
  {
    // base implementation does nothing, subclasses might override
  }

  /**
   * A frame counts as refreshable only if a subclass overrides refresh(boolean); the inherited
   * no-op returns false.
   */
  @Override
  public boolean isRefreshable()
  {
    try
    {
      Method refreshMethod = this.getClass().getMethod("refresh", new Class[] { Boolean.TYPE });
      return !refreshMethod.getDeclaringClass().equals(AppFrame.class);
    }
    catch (NoSuchMethodException e)
    {
      return false;
    }
  }

  @Override
  public AssetApplication getAssetApplication()
  {
    return null;
  }

  @Override
  public void saveToolbarToPrefs()
  {
    util.saveToolbarToPrefs(getToolbar());
  }

  /**
   * Marks the window content as modified: on Mac via the root pane property,
   * elsewhere by prefixing the title.
   */
  public void setContentModified(boolean isModified, String title)
  {
    // On Mac the modified state is shown through the root pane client property and the title is
    // left unchanged.
    if (AppEnvironment.isMacintosh())
      getRootPane().putClientProperty("windowModified", isModified);
    else if (isModified)
      setTitle(appSession.getLocalizedString("window-title-modified-prefix") + title);
    else
      setTitle(title);
  }

  /** Returns debugging info for the Ctrl-Alt+D dialog, or null if there is none. */
  public String getDebugInfo()
  {
    return null;
  }

  /**
   * Status bar with connection labels, the message indicator, an optional memory readout and a
   * card-switched area for status text or progress.
   */
  public class StatusBar extends JPanel implements ToolBarProgressDialogContainer
  {

    private JLabel statusLabel;

    private JLabel secureLabel;

    private JLabel hostLabel;

    private JLabel userLabel;

    private JLabel mailLabel;

    private JLabel experimentalLabel;

    private JLabel memoryLabel;

    private Timer memoryTimer;

    private JPanel textAndProgressPanel;

    private JPanel progressBarPane;

    private CardLayout cardLayout;

    private JPanel messageStatusPanel;

    private ToolBarProgressDialog progressBar;

    private ApplicationSession session;

    private String key;

    private JPanel basePanel;

    public StatusBar(ApplicationSession session, String key)
    {
      this.session = session;
      this.key = key;
      basePanel = new JPanel();
      setLayout(new BorderLayout());

      messageStatusPanel = new JPanel();

      messageStatusPanel.setLayout(new BorderLayout());
      // The content tree window gets a 5-pixel vertical gap and never shows the status text or
      // progress area.
      if (key != null && key.equals("contenttree-window"))
        basePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
      else
        basePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      setup();

      add(basePanel, BorderLayout.WEST);
      add(messageStatusPanel, BorderLayout.EAST);
    }

    /**
     * Can be called again after window definitions change. It clears the panels and releases the
     * old progress dialog and memory timer before building new ones, so the timer does not keep
     * running.
     */
    public void setup()
    {
      basePanel.removeAll();
      messageStatusPanel.removeAll();

      if (progressBar != null)
        progressBar.dispose();

      if (memoryTimer != null)
        memoryTimer.stop();

      textAndProgressPanel = new JPanel();
      cardLayout = new CardLayout();
      textAndProgressPanel.setLayout(cardLayout);

      JPanel statusLabelPane = new JPanel(new BorderLayout());
      progressBarPane = new JPanel(new BorderLayout());

      textAndProgressPanel.add(statusLabelPane, "status");
      textAndProgressPanel.add(progressBarPane, "progress");

      statusLabel = new JLabel("", SwingConstants.CENTER);
      statusLabelPane.add(statusLabel, BorderLayout.CENTER);

      progressBar = ToolBarProgressDialog.createStatic(this, AppFrame.this.getSession(), 0.33f);

      textAndProgressPanel.setBorder(new EmptyBorder(0, 10, 0, 10));

      AbstractApplication app = AbstractApplication.getInstance();

      Icon secureIcon = app.getIcon("key");
      Icon hostIcon = app.getIcon("server");
      Icon userIcon = app.getIcon("user");
      Icon mailIcon = app.getIcon("message");
      Icon memoryIcon = app.getIcon("memory");
      Icon experimentalIcon = app.getIcon("experimental");

      secureLabel = new JLabel("", secureIcon, SwingConstants.LEFT);
      hostLabel = new JLabel("", hostIcon, SwingConstants.LEFT);
      userLabel = new JLabel("", userIcon, SwingConstants.LEFT);
      mailLabel = new JLabel("", mailIcon, SwingConstants.LEFT);

      // The memory label exists only in admin mode and the experimental label only in experimental
      // mode; null means it is not shown.
      if (AppEnvironment.isAdminMode())
        memoryLabel = new JLabel("", memoryIcon, SwingConstants.LEFT);
      else
        memoryLabel = null;

      if (AppEnvironment.isExperimentalMode())
        experimentalLabel = new JLabel("", experimentalIcon, SwingConstants.LEFT);
      else
        experimentalLabel = null;

      basePanel.add(secureLabel);
      basePanel.add(Box.createHorizontalStrut(5));
      basePanel.add(hostLabel);
      basePanel.add(Box.createHorizontalStrut(5));
      basePanel.add(userLabel);

      messageStatusPanel.add(mailLabel, BorderLayout.CENTER);
      // The message count and visibility are static, so a status bar that is rebuilt, or belongs
      // to another frame, shows the last known state.
      mailLabel.setText(String.valueOf(newMessageCount));
      mailLabel.setVisible(newMessageSymbolVisible);
      messageStatusPanel.add(Box.createHorizontalStrut(10), BorderLayout.EAST);
      mailLabel.addMouseListener(new MouseAdapter()
        {
          @Override
          public void mouseClicked(MouseEvent e)
          {
            MessageWindow.openMessageWindow();
          }
        });

      if (memoryLabel != null)
      {
        basePanel.add(Box.createHorizontalStrut(5));
        basePanel.add(memoryLabel);

        // Update rate
        memoryTimer = new Timer(1000, new UpdateMemoryLabelAction());
        memoryTimer.setRepeats(true);
        memoryTimer.start();

        memoryLabel.addMouseListener(new MouseAdapter()
          {
            @Override
            public void mouseClicked(MouseEvent e)
            {
              // Left double click. Really collect garbage
              if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
              {
                logger.info("gc");
                System.runFinalization();
                System.gc();
              }
            }

          });

      }

      if (experimentalLabel != null)
      {
        basePanel.add(Box.createHorizontalStrut(5));
        basePanel.add(experimentalLabel);
      }

      basePanel.add(Box.createHorizontalStrut(20));

      // A null key also hides the status text area.
      if (key != null && !key.equals("contenttree-window"))
        basePanel.add(textAndProgressPanel);

      setOffline();
    }

    private void setTip(String text)
    {
      hostLabel.setToolTipText(text);
      userLabel.setToolTipText(text);
    }

    public void update()
    {
      if (session.isOnline())
        setOnline();
      else
        setOffline();
    }

    void setOffline()
    {
      setStatus("");
      secureLabel.setVisible(false);
      hostLabel.setText("");
      hostLabel.setEnabled(false);
      userLabel.setVisible(false);
      mailLabel.setVisible(false);
      String toolTip = session.getLocalizedString("status-offline-tooltip");
      setTip(toolTip);
    }

    /**
     * Expects an active RMI connection. The tooltip is updated only when the session has a party;
     * otherwise the previous tooltip stays.
     */
    void setOnline()
    {

      final RMIClientConnection conn = session.getRMIConnection();
      secureLabel.setVisible(conn.isSecureConnection());
      hostLabel.setText(conn.getHostName());
      hostLabel.setEnabled(true);
      userLabel.setText(conn.getLoginName());
      userLabel.setVisible(true);
      mailLabel.setVisible(newMessageSymbolVisible);

      final Party user = session.getParty();
      if (user != null)
      {
        final String toolTip = session.getLocalizedString("status-online-tooltip", conn.getHostName(), user.getDisplayName());
        setTip(toolTip);
      }
    }

    void setStatus(String text)
    {
      statusLabel.setText(text);
    }

    public void showStatusLabel()
    {
      hideProgressBar();
    }

    public void setLabelText(String text)
    {
      statusLabel.setText(text);
    }

    /**
     * Can be called from any thread; label updates are moved onto the event dispatch thread.
     */
    public void showNewMessageSymbol(final boolean showSymbol, final int messageCount)
    {
      if (SwingUtilities.isEventDispatchThread())
        showNewMessageSymbolIntern(showSymbol, messageCount);
      else
      {
        SwingUtilities.invokeLater(
            new Runnable() {

              @Override
              public void run()
              {
                showNewMessageSymbolIntern(showSymbol, messageCount);

              }
            });
      }

    }

    private void showNewMessageSymbolIntern(final boolean showSymbol, final int messageCount)
    {
      mailLabel.setVisible(showSymbol);
      mailLabel.setText(String.valueOf(messageCount));

      // Stored in static fields so status bars created later start out with the same indicator.
      newMessageSymbolVisible = showSymbol;
      newMessageCount = messageCount;

    }

    public boolean getNewMessageSymbolStatus(boolean showSymbol, int messageCount)
    {
      return newMessageSymbolVisible;
    }
    @Override
    public JPanel getParentPane()
    {
      return progressBarPane;
    }

    @Override
    public Progress getProgressDialog(com.evtator.client.support.action.Action a)
    {
      return progressBar;
    }

    @Override
    public void showProgressBar()
    {
      // After the window is closed, progress calls do nothing.
      if (!isClosed())
        cardLayout.show(textAndProgressPanel, "progress");
    }

    @Override
    public void hideProgressBar()
    {
      if (!isClosed())
        cardLayout.show(textAndProgressPanel, "status");

    }

    @Override
    public void setProgressEnabled(boolean enable)
    {
      if (!isClosed())
        setWindowEnabled(this, enable);
    }

    public void dispose()
    {
      if (memoryTimer != null)
      {
        memoryTimer.stop();
        memoryTimer = null;
      }

      removeAll();

      if (progressBar != null)
        progressBar.dispose();
    }

    private class UpdateMemoryLabelAction implements ActionListener
    {

      /**
       * 1048576 bytes = 1024 * 1024.
       */
      private static final long MB = 1048576l; // = 1024l*1024l;

      @Override
      public void actionPerformed(ActionEvent e)
      {
        // no memory label shown, nothing to update
        if (memoryLabel == null)
          return;

        MemoryUsage mu = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();

        long used = mu.getUsed();
        long max = mu.getMax();

        // rounded to whole megabytes
        long usedMB = (used + MB / 2) / MB;
        long maxMB = (max + MB / 2) / MB;

        memoryLabel.setText(usedMB + "M/" + maxMB + "M");
      }
    }
  }

  @Override
  public String toString()
  {
    return "#" + getID() + " " + getKey() + " (" + getClass().getName() + ")";
  }

  /**
   * WindowAdapter that closes the window and ignores closing events arriving in quick succession.
   */
  private class WindowAdapterImpl extends WindowAdapter
  {
    private final long decayTime = 250L;

    private long lastClicksTime = 0L;

    /**
     * Repeated closing events are filtered: the first one always closes; a later one within 250 ms
     * of the previous event is logged and ignored.
     */
    @Override
    public void windowClosing(WindowEvent we)
    {
      try
      {
        // First closing event
        if (lastClicksTime == 0L)
        {
          close();
          return;
        }

        long now = System.currentTimeMillis();

        // Last closing event was more than 'decayTime' ago
        if (now - lastClicksTime > decayTime)
        {
          close();
        }
        else
        {
          // isDoubleClick repeats the 250 ms test with a fresh timestamp; only when that later
          // time has also moved past the window does this branch still call close().
          if (isDoubleClick())
          {
            // ignore second closing event, close was already called
            logger.severe("windowClosing() called twice for window: " + getID());
          }
          else
          {
            close();
          }
        }

      }
      finally
      {
        // Recorded in finally, so the timestamp is updated even if close() throws and the next
        // event is measured from this one.
        lastClicksTime = System.currentTimeMillis();
      }

    }

    private boolean isDoubleClick()
    {
      // Closing events within 'decayTime' count as a double click
      final long now = System.currentTimeMillis();

      // For example, events at 1000 ms and 1200 ms differ by 200, which is not more than 250, so
      // the second counts as a double click.
      if (now - lastClicksTime > decayTime)
      {
        lastClicksTime = now;
        return false;
      }

      lastClicksTime = now;
      return true;
    }

    @Override
    public void windowClosed(WindowEvent we)
    {
      if (!isClosed())
      {
        // window was closed without close() having been called
        logger.severe("windowClosed() called, but close method of window " + getID() + " was not yet called");
      }

      logger.finer("window closed: " + getKey());
    }

    private void setGlobalSelection()
    {
      if (selections != null)
      {
        DefaultSelectionSet globalSelection = getApplication().getSelections();
        globalSelection.putAll(selections);
      }
    }

    @Override
    public void windowActivated(WindowEvent e)
    {
      if (isClosing() || isClosed()) return;
      setGlobalSelection();
      MacUIUtilities.windowActivated(AppFrame.this, getRootPane());
    }

    @Override
    public void windowOpened(WindowEvent e)
    {
      if (isClosing() || isClosed()) return;
      setGlobalSelection();
    }

    @Override
    public void windowDeactivated(WindowEvent e)
    {
      if (isClosing() || isClosed()) return;
      MacUIUtilities.windowDeactivated(AppFrame.this, getRootPane());
    }

  }

  /**
   * Closes the window.
   * Sufficient to call this instead of <code>setVisible(false)</code> or <code>dispose()</code>.
   *
   * @return true, if window has been closed successfully
   */
  @Override
  public boolean close()
  {
    return close(false);
  }

  /**
   * Closes the window.
   * Sufficient to call this instead of <code>setVisible(false)</code> or <code>dispose()</code>.
   *
   * @param params The close parameters controlling certain behaviour when closing the window
   *
   * @return true, if window has been closed successfully
   */
  @Override
  public boolean close(AppWindowBase.CloseParameters params)
  {
    return close(params.force);
  }

  /**
   * Closes the window.
   * Sufficient to call this instead of <code>setVisible(false)</code> or <code>dispose()</code>.
   *
   * @param force if true, listener vetoes and {@link #canClose()} are skipped
   *
   * @return true, if window has been closed successfully
   */
  public boolean close(boolean force)
  {
    try
    {
      // A second call on an already closed window does nothing and reports success.
      if (isClosed())
        return true;

      logger.finer("window closing - start: " + getKey());

      // The listener veto is asked before canClose(), so a vetoing listener keeps canClose() from
      // running and from prompting the user. With force both checks are skipped.
      if (!force && !fireWinClosing())
      {
        logger.info("window listener has given its veto ==> can't close window");
        return false;
      }

      if (!force && !canClose())
      {
        return false;
      }

      // Set before any cleanup so the window listener's activate, open and deactivate handlers
      // stop copying selections into the global set while the window is being torn down.
      isClosing = true;

      // The handler list is emptied first, so getResponsibleUIActionHandler returns null during
      // the rest of the close.
      uiActionHandlers.clear();

      selections.dispose();

      util.disposeUIActions();

      // stop getting notifications about connected/disconnected
      ConnectionObservable observable = getApplication().getConnectionObservable();
      // Without this the application-wide observable keeps a reference to this frame and would
      // still post status updates to it after disposal.
      observable.removeConnectionListener(connectionListener);

      // subclass specific cleanup
      cleanupOnClose();

      AssetRegistry.unregisterAllAssetsOf(this);

      // save preferences for this dialog
      savePreferences();
    }
    catch (Throwable e)
    {
      /*
       * We catch (and log) all possible exceptions on close, because
       * problems on close would break the whole workflow!
       */
      logger.log(Level.WARNING, "exception while closing window " + getKey(), e);
    }

    // These steps sit outside the try block, so the window is always unregistered and the closed
    // event always fires, even when the cleanup above threw.
    util.close();

    util.removeWindow();

    WindowManager.getInstance().removeWindow(this);

    fireWinClosed();

    // On forced shutdown the frame is not disposed at all. Otherwise dispose is run on the event
    // dispatch thread: at once if already on it, else queued, so a call from another thread can
    // return before disposal has happened.
    if (!AppEnvironment.isForceShutdown())
    {
      if (SwingUtilities.isEventDispatchThread())
      {
        dispose();
      }
      else
      {
        SwingUtilities.invokeLater(new Runnable()
        {

          @Override
          public void run()
          {
            dispose();
          }
        });

      }
    }

    logger.finer("window closing - finished: " + getKey());

    return true;
  }

  /**
   * Called while closing the window. Can be used to release customized sub-window utilities.
   */
  protected void cleanupOnClose()
  {
  }

  /**
   * Checks additionally if the window can be closed. This method could be used to ask the user if data should be saved.
   *
   * @return true, if the window can be closed successfully
   */
  protected boolean canClose()
  {
    // Only asset edit windows ask before closing. The close counts as a shutdown when the
    // application is shutting down or this is the last open main window.
    if (this instanceof AssetEditWindow)
    {
      boolean isShutdown = AppEnvironment.isShutdown() ||
          (isMainWindow() && WindowRegistry.countOpenMainWindows() <= 1);
      return AssetEditWindowUtil.canCloseWindow(appSession, (AssetEditWindow)this, isShutdown);
    }

    return true;
  }

  @Override
  public Progress getProgressListener(com.evtator.client.support.action.Action action, boolean disableWindow)
  {
    // A progress dialog is handed out only when a status panel exists and the caller wants the
    // window disabled; callers get null otherwise.
    if (hasStatusPanel() && disableWindow)
    {
      final Progress progressDialog = this.statusPanel.getProgressDialog(action);
      progressDialog.setCancelCallback(action);
      return progressDialog;
    }
    else
    {
      return null;
    }
  }

  @Override
  public Progress getProgressDialog(com.evtator.client.support.action.Action a)
  {
    // These delegates assume a status panel exists; with hasStatusPanel() false, statusPanel is
    // null.
    return statusPanel.getProgressDialog(a);
  }

  /**
   * Hides progessbar in status panel. Use this in case you have
   * a windows without status panel but wants the windows appear disabled.
   */
  public void hideProgressBar()
  {
    statusPanel.hideProgressBar();
  }

  /**
   * Gets parent pane, that shows the progressbar in status panel.
   *
   * @return the progress bar parent panel
   */
  public JPanel getParentPane()
  {
    return statusPanel.getParentPane();
  }

  /**
   * Shows progessbar in status panel. Use this in case you have
   * a windows without status panel but wants the windows appear disabled.
   */
  public void showProgressBar()
  {
    statusPanel.showProgressBar();
  }

  /**
   * Enables or disables the window through the status panel.
   */
  public void setProgressEnabled(boolean enable)
  {
    statusPanel.setProgressEnabled(enable);
  }

  @Override
  public <T extends AppService> T getService(Class<T> cl)
  {
    // This frame is its own only service provider: it returns itself when it is an instance of the
    // requested type, else null.
    if (cl.isAssignableFrom(this.getClass()))
      return (T) this;
    else
      return null;
  }

  @Override
  public <T extends AppService> Iterable<T> getServices(Class<T> serviceClass)
  {
    T service = getService(serviceClass);
    if (service != null)
      return Collections.singleton(service);
    else
      return Collections.emptySet();
  }

  @Override
  public <T extends AppService> T getService(Class<T> serviceClass, FunctionalJava.F<T, Boolean> filter)
  {
    T service = getService(serviceClass);
    // The filter also receives null when this frame does not implement the service, so filters
    // must handle null.
    return filter.f(service) ? service : null;
  }

  @Override
  public DockableComponentsController getDockableComponentsController()
  {
    return null;
  }

  private static final class UIActionHandlerEntry
  {
    public String actionKey;
    public UIActionHandler handler;
    public DockableComponent component;

    @Override
    public String toString()
    {
      return actionKey + ":" + (component != null ? component.getId() : "");
    }
  }

  private List<UIActionHandlerEntry> uiActionHandlers = new LinkedList<UIActionHandlerEntry>();

  /**
   * Entries are only appended and never checked for duplicates. Registration refreshes all UI
   * actions so they pick up the new handler.
   */
  public void registerUIActionHandler(String actionKey, UIActionHandler handler)
  {
    UIActionHandlerEntry entry = new UIActionHandlerEntry();
    entry.actionKey = actionKey;
    entry.handler = handler;

    uiActionHandlers.add(entry);

    updateUIActions();
  }

  /**
   * Lookup order for handlers with the same action key: an entry whose component is the action's
   * component wins; otherwise the first registered entry for that key is used. Null means the
   * action's own behaviour applies.
   */
  public UIActionHandler getResponsibleUIActionHandler(UIAction uiAction)
  {
    if (uiActionHandlers.isEmpty())
      return null;

    String actionKey = uiAction.getActionKey();

    UIActionHandler foundHandler = null;

    // foundHandler = null means: using the default one implemented by the action !!!

    for (UIActionHandlerEntry entry : uiActionHandlers)
    {
      if (actionKey.equals(entry.actionKey))
      {
        if (foundHandler == null)
        {
          // get the entry with the default handler
          foundHandler = entry.handler;
        }

        // The identity comparison with a non-null component keeps entries without a component from
        // matching an action whose component is null.
        if (entry.component != null && entry.component == uiAction.getComponent())
        {
          // first priority: correct component-related handler
          return entry.handler;
        }
      }
    }

    // second priority: default (fallback) handler
    return foundHandler;
  }
}
