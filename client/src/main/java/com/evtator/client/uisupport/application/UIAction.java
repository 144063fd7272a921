/*
 * Swing action base class driven by XML descriptions. Construction reads the shortcut, label and
 * icon from the action element, and initPhase2 later computes the enabled state through refresh.
 * The enabled state combines an application-level flag, an external handler found via the window,
 * and the overridable calculateEnabledState. A reentrancy flag, shared by enabling and execution,
 * stops a handler that calls back into the action from recursing. actionPerformed records the
 * modifiers, sets a static action context, delegates to the handler or to uiActionPerformed, shows
 * failures in a dialog, then may fire a server event. The class also builds menu, context-menu and
 * toolbar items, resolves services and selections from the component, controller and window, and
 * tracks the services and listeners it registered so dispose can undo them.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionController;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.Pair;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.EmptySelectionSet;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionSet;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.util.AsyncCommand;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.TimeLog;
import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Base class for all UI actions triggered by menu-entries and toolbar buttons.
 * Encapsulates a single action.
 */
public abstract class UIAction extends AbstractAction {

	/**
	 * Platform menu shortcut modifier: Ctrl on Windows, Command (meta) on macOS. getShortcut puts
	 * it in front of plain shortcut attributes.
	 */
	public static final int DEF_KEYMASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	/**
	 * Preferred size given to every button built by initToolBarItem2.
	 */
	public static final Dimension TOOLBAR_BUTTON_SIZE = new Dimension(24, 24);

	/**
	 * Read once when the class is initialized, so the application instance must exist before any
	 * UIAction class loads.
	 */
	public static final ActionController defaultActionController = AbstractApplication.getInstance()
		.getActionController();

	/**
	 * Property name for the action property value "hasMenu".
	 */
	public static final String PROPERTY_NAME_HAS_MENU = "hasMenu";

	/**
	 * Taken from the window at construction, null when there is no window, and cleared by
	 * disposeForce.
	 */
	protected ActionStateListener defaultActionStateListener;

	protected final Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Element that describes the action through key, title, text-key, icon-key, shortcut,
	 * local-selection and server-event-key attributes. getShortcut and getActionKey read it
	 * without a null check.
	 */
	protected AXml actionXml;

	/**
	 * Optional menu entry element; its title and icon-key take precedence over the action
	 * element's.
	 */
	protected AXml menuItemXml;

	/**
	 * When set, its selections take priority over component and window selections.
	 */
	protected UIActionController uiActionController;

	protected AppWindow window;

	protected DockableComponent component;

	protected ApplicationSession appSession;

	/**
	 * Application-level gate: while it is false, refresh computes false and setEnabled(true) is
	 * ignored, whatever any handler says.
	 */
	protected boolean actionEnabled = true;

	/**
	 * Modifier bits of the last event passed to actionPerformed, read by the isModifier methods
	 * and isForce.
	 */
	private int modifiers;

	private boolean isInitialized;

	private boolean isDisposed;

	/**
	 * Cache of the base label. Null means getTextBase must recompute it, and refresh after
	 * initialization, rebuildFully and reinitialize all reset it to null.
	 */
	protected String text;

	/**
	 * Optional suffix that getText shows in parentheses after the label.
	 */
	private String stateDescription;

    /**
     * Comes from the local-selection attribute. When true, selection lookups stop at the component
     * and do not fall back to the window.
     */
    private boolean componentSelectionOnly;

    /**
     * Explicitly set handler; while it is null, the window's responsible handler is looked up on
     * every call.
     */
    private UIActionHandler externalUIActionHandler;

    /**
     * Diagnostic logger used by check and by the AltGr right-click trace.
     */
    protected Logger enabledStateLogger;

    /**
     * Services registered through registerService, kept so deregisterService and dispose can undo
     * the window registrations.
     */
    private final List<Pair<Class<? extends AppService>, AppService>> registeredServices =
        new ArrayList<Pair<Class<? extends AppService>, AppService>>();

    /**
     * Listeners added through addServiceListener; dispose removes them from the window.
     */
    private final List<AppServiceListener<?>> registeredServiceListeners =
        new ArrayList<AppServiceListener<?>>();

	/**
	 * Flag to avoid recursive calls of the external action handler.
	 */
	private boolean externalActionHandlerCalled;

	/**
	 * Builds an action with no controller and no menu item element; the shared constructor fetches
	 * the session itself from ApplicationSession.getSession().
	 */
	public UIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		this(null, window, actionXml, null);
	}

	/**
	 * The window is taken from the controller, so uiActionController must be non-null here.
	 */
	protected UIAction(
		UIActionController uiActionController,
		AXml actionXml,
		AXml menuItemXml) {
		this(uiActionController, uiActionController.getAppWindow(), actionXml, menuItemXml);
	}

    /**
     * Shared constructor that runs only the first initialization phase. The enabled state waits
     * for initPhase2, so until then the action keeps AbstractAction's default enabled state.
     */
    private UIAction(
		UIActionController uiActionController,
		AppWindow window,
		AXml actionXml,
		AXml menuItemXml) {
		this.appSession = ApplicationSession.getSession();

		this.uiActionController = uiActionController;
		this.window = window;

		this.actionXml = actionXml;
		this.menuItemXml = menuItemXml;

        this.enabledStateLogger = AbstractApplication.getInstance().getEnabledStateLogger();

		// Without an action element, componentSelectionOnly stays false and initPhase1 returns at
		// once.
		if (actionXml != null) {
            this.componentSelectionOnly = actionXml.getAttrBoolean("local-selection", false);
        }

		defaultActionStateListener = (window != null ? window.getDefaultActionStateListener() : null);

		initPhase1();
	}

	/**
	 * Constructor.
	 * @param name String with name of action.
	 */
	@Deprecated
	public UIAction(String name, AppWindow window) {
		// Legacy constructor: it sets the name directly and runs neither initialization phase, so
		// no shortcut, icon or XML text is applied. window must be non-null.
		super(name);

		setEnabledInternal(enabled);

		this.appSession = ApplicationSession.getSession();
		this.defaultActionStateListener = window.getDefaultActionStateListener();
		this.window = window;
		this.uiActionController = null;
        this.enabledStateLogger = AbstractApplication.getInstance().getEnabledStateLogger();
	}

	/**
	 * For subclasses without XML or a window. Until a controller or component is set, service
	 * lookups give null or empty results and getSelectionSet gives an empty set.
	 */
	protected UIAction() {
		this.appSession = ApplicationSession.getSession();
		this.defaultActionStateListener = null;
        this.enabledStateLogger = AbstractApplication.getInstance().getEnabledStateLogger();
	}

	/**
	 * Creates a new command instance for this action.
	 */
	public AsyncCommand createCommand(AXml commandXml) {
		// The default produces no command; subclasses that can build one override this.
		return null;
	}

	public void setUiActionController(UIActionController uiActionController) {
		this.uiActionController = uiActionController;
	}

	public int getModifiers() {
		return modifiers;
	}

    public AbstractWindow getAbstractWindow() {
        // AbstractWindow.resolve maps the AppWindow to its AbstractWindow form. Service
        // registration and dispose act only when this is non-null.
        return AbstractWindow.resolve(window);
    }

    public AppWindow getWindow() {
        return window;
    }

    public WindowImpl getWindowImpl() {
        AbstractWindow win = getAbstractWindow();
        return win != null ? win.getWindowImpl() : null;
    }

	public void setComponent(DockableComponent component) {
		this.component = component;
	}

	public DockableComponent getComponent() {
		return component;
	}

	/**
	 * Unlike enableAction, this sets the Swing state directly without touching actionEnabled or
	 * running refresh.
	 */
	public void setActionEnabled(boolean enabled) {
		setEnabledInternal(enabled);
	}

	/**
	 * Convenience method returning AbstractUIApplication.getInstance().
	 */
	protected AbstractUIApplication getApplication() {
		return AbstractUIApplication.getInstance();
	}

	/**
	 * Initialize the first phase of initialization (key, text, icon).
	 */
	private void initPhase1() {
		// Actions built without XML keep whatever name, icon and shortcut were set by other means.
		if (actionXml == null) {
            return;
        }
        // The accelerator is stored first, and setupText reads getShortcut again to append the
        // shortcut to the tooltip.
        putValue(javax.swing.Action.ACCELERATOR_KEY, getShortcut());
        String text = getText();
        setupText(text);
        putValue(javax.swing.Action.SMALL_ICON, getIcon());
	}

	/**
	 * Rebuilds the action
	 * Rebuilds a menu or toolbar entry: text, icon, key
	 * @param newActionXml the new xml to apply
	 */
	public final void rebuildFully(AXml newActionXml) {
		// Resets the text cache so the new element's title is read, then reruns both phases and
		// marks the action initialized.
		actionXml = newActionXml;
		text = null;
		initPhase1();
		initPhase2();
	}

	/**
	 * Initialize the second phase of initialization (enabled/disabled)
	 */
	public void initPhase2() {
		// isInitialized is still false during this first refresh, so the cached text survives and
		// getTextBase keeps using the action element's own title.
		refresh();
		isInitialized = true;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public ActionStateListener getActionStateListener() {
		return defaultActionStateListener;
	}

	public boolean isForAdminModeOnly() {
		return false;
	}

	public boolean isModifierAlt() {
		// The modifiers come from the last actionPerformed event, so these checks mean something
		// only during or after an execution.
		return (modifiers & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK;
	}

	public boolean isModifierAltGraph() {
		return (modifiers & InputEvent.ALT_GRAPH_MASK) == InputEvent.ALT_GRAPH_MASK;
	}

	public boolean isModifierCtrl() {
		return (modifiers & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
	}

	public boolean isModifierShift() {
		return (modifiers & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK;
	}

	/**
	 * Holding Alt while triggering the action counts as a forced execution.
	 */
	public boolean isForce() {
		return isModifierAlt();
	}

	public static boolean isForce(ActionEvent e) {
		return (e.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK;
	}

    public static boolean isForce(InputEvent e) {
        return (e.getModifiers() & InputEvent.ALT_MASK) == InputEvent.ALT_MASK;
    }

    /**
     * Builds an event carrying ALT_MASK, so isForce returns true when it goes through
     * actionPerformed. The action command is copied only if ACTION_COMMAND_KEY holds a String;
     * otherwise it is null.
     */
    public ActionEvent createForceEvent(Object source) {
		String actionCommand = null;
		Object actionCommandObj = getValue(javax.swing.Action.ACTION_COMMAND_KEY);
		if (actionCommandObj instanceof String) {
			actionCommand = (String) actionCommandObj;
		}
        return new ActionEvent(source, ActionEvent.ACTION_PERFORMED, actionCommand, ActionEvent.ALT_MASK);
	}

    /**
     * Same as createForceEvent but with no modifiers, so isForce is false.
     */
    public ActionEvent createEvent(Object source) {
        String actionCommand = null;
        Object actionCommandObj = getValue(javax.swing.Action.ACTION_COMMAND_KEY);
        if (actionCommandObj instanceof String) {
            actionCommand = (String) actionCommandObj;
        }
        return new ActionEvent(source, ActionEvent.ACTION_PERFORMED, actionCommand, 0);
    }

    /**
     * Default enabled rule that subclasses may override. It returns false when disposed or gated
     * off; otherwise the external handler's verdict when one exists and is not already running;
     * otherwise true. A call off the EDT is only logged with a stack trace.
     */
    public boolean calculateEnabledState() {
		if (!SwingUtilities.isEventDispatchThread()) {
			logger.log(Level.WARNING, "UIAction.calculateEnabledState must be called in EDT", new Exception());
		}
		if (isDisposed()) {
			return false;
		}
		if (!actionEnabled) {
            return false;
        }
		// Reentrancy guard: if the handler's isUIActionEnabled calls back into
		// calculateEnabledState, the nested call skips the handler instead of recursing.
		if (!externalActionHandlerCalled) {
			UIActionHandler handler = getExternalActionHandler();
			if (handler != null) {
				try {
					externalActionHandlerCalled = true;
					return handler.isUIActionEnabled(this);
				}
				finally {
					// Reset in finally, so an exception from the handler does not leave the
					// handler bypassed for later calls.
					externalActionHandlerCalled = false;
				}
			}
		}
		return true;
	}

	/**
	 * Called when the application enables or disables actions.
	 */
	public void enableAction(boolean enable) {
		// Changes the gate and recomputes the state. A disable always takes effect; an enable
		// takes effect only if refresh then computes true.
		if (isDisposed()) {
			return;
		}
		actionEnabled = enable;
		refresh();
	}

	@Override
	public final void setEnabled(boolean enabled) {
		if (isDisposed()) {
			return;
		}
		// While the gate is off, requests to enable are dropped, so nothing else can switch the
		// action on.
		if (!actionEnabled && enabled) {
            return;
        }
		if (SwingUtilities.isEventDispatchThread()) {
			setEnabledInternal(enabled);
		}
		else {
			// Off the EDT, the change is logged and posted with invokeLater, so isEnabled still
			// returns the old value when this method returns.
			logger.log(Level.WARNING, "UIAction.setEnabled must be called in EDT", new Exception());
			Runnable r = new Runnable() {
				@Override
                public void run() {
					UIAction.this.setEnabledInternal(enabled);
				}
			};
			SwingUtilities.invokeLater(r);
		}
	}

	private void setEnabledInternal(boolean enabled) {
		super.setEnabled(enabled);
		setEnabledSub(enabled);
	}

	/**
	 * Called after every state change made through setEnabledInternal, right after AbstractAction
	 * has been updated.
	 */
	protected void setEnabledSub(boolean enabled) {
		// hook for subclasses
	}

	public void updateEnabledState() {
		if (isDisposed()) {
			return;
		}
		refresh();
	}

	/**
	 * Computes the new enabled state and applies it only when it differs from the current one. If
	 * a handler exists it is asked directly; otherwise calculateEnabledState runs, and any
	 * exception from it is logged and counts as disabled.
	 */
	public void refresh() {
		if (!SwingUtilities.isEventDispatchThread()) {
			logger.log(Level.WARNING, "UIAction.refresh must be called in EDT", new Exception());
		}
		if (isDisposed()) {
			return;
		}
		// After initialization, each refresh drops the cached label so the next getText rebuilds
		// it from the current definitions.
		if (isInitialized) {
            text = null;
        }
		boolean oldState = isEnabled();
		// While the window is closing, the enabled state is left as it is.
		if (window != null && window.isClosing()) {
			return;
		}
		boolean newState;
		if (!actionEnabled) {
			newState = false;
		}
		else {
			UIActionHandler handler;
			if (!externalActionHandlerCalled && (handler = getExternalActionHandler()) != null) {
				try {
					externalActionHandlerCalled = true;
					newState = handler.isUIActionEnabled(this);
				}
				finally {
					externalActionHandlerCalled = false;
				}
			}
			else {
				try {
					newState = calculateEnabledState();
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "Exception in calculateEnabledState", e);
					newState = false;
				}
			}
		}
		if (oldState != newState) {
			// Goes through the public setEnabled, so the gate check and the EDT hand-off apply
			// here too.
			setEnabled(newState);
		}
	}

	public void setExternalActionHandler(UIActionHandler handler) {
		this.externalUIActionHandler = handler;
	}

	/**
	 * Looks first for the handler set explicitly, then for the one the window implementation names
	 * as responsible for this action. It returns null with no window, or when the implementation
	 * is neither an AbstractWindow nor an AppFrame.
	 */
	public UIActionHandler getExternalActionHandler() {
		if (externalUIActionHandler != null) {
			return externalUIActionHandler;
		}
		if (window == null) {
			return null;
		}

		AppWindowBase windowImpl = window.getActualImplementation();
		if (windowImpl instanceof AbstractWindow) {
			return ((AbstractWindow) windowImpl).getResponsibleUIActionHandler(this);
		}
		if (windowImpl instanceof AppFrame) {
			return ((AppFrame) windowImpl).getResponsibleUIActionHandler(this);
		}
		return null;
	}

	/**
	 * Creates a menu item for this action and adds it to the given menu.
	 *
	 * @return the created menu item, or null for an unknown item type
	 */
	public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
		// Builds the item type named by the type attribute, which defaults to menuitem. For an
		// unknown type nothing is added to the menu and null is returned.
		JMenuItem menuItem;
		String type = itemXml.get("@type", "menuitem");
		if ("menuitem".equals(type)) {
			// Server actions get ServerUIAction's own item class, built with the server action
			// name.
			if (this instanceof ServerUIAction) {
				menuItem = new ServerUIAction.InvisibleWhenNotAvailableMenuItem(
					((ServerUIAction) this).getServerActionName(),
					this);
			}
			else {
				menuItem = new JMenuItem(this);
			}
		}
		else if ("radiobutton".equals(type)) {
			menuItem = new JRadioButtonMenuItem(this);
		}
		else if ("checkbox".equals(type)) {
			menuItem = new JCheckBoxMenuItem(this);
		}
		else {
			logger.info("Unknown toolbar menuitem type '" + type + "'.");
			return null;
		}
		menuItem.setText(getMenuText(itemXml, appManager));
		// Menu items show no tooltip even though the action carries SHORT_DESCRIPTION.
		menuItem.setToolTipText(null);
		addClientProperties(menuItem, itemXml);

		// Copies the current enabled state onto the new item before it is added.
		menuItem.setEnabled(isEnabled());
		menu.add(menuItem);
        // A right-click with AltGr on the item starts the enabled-state trace. actionPerformed
        // ignores events with that combination, so the action itself does not run.
        menuItem.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                UIAction.this.logEnabledStateCalculation(e);
            }
        });
		return menuItem;
	}

	/**
	 * Initialize a context menu item.
	 */
	public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
	    // Context menu entries use an item that hides itself while disabled, so disabled actions
	    // vanish from the popup instead of being greyed out.
	    JMenuItem menuItem = new InvisibleWhenDisabledMenuItem(this);
	    return initContextMenuItem2(menuItem, menu, itemXml, appManager);
	}

    public JComponent initContextMenuItem2(JMenuItem menuItem, JComponent menu, AXml itemXml,
        AbstractApplication appManager) {
        menuItem.setText(getMenuText(itemXml, appManager));
        menuItem.setToolTipText(null);
        addClientProperties(menuItem, itemXml);

        menuItem.setEnabled(isEnabled());
        menu.add(menuItem);
        return menuItem;
	}

	public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
	    // Not focusable, so clicking a toolbar button leaves keyboard focus where it was.
	    JButton menuItem = new JButton(this);
	    menuItem.setFocusable(false);
	    return initToolBarItem2(menuItem, toolBar, itemXml, appManager);
	}

    /**
     * The tooltip attribute is a key resolved through the session's localized strings. Without it,
     * the button keeps the tooltip Swing takes from the action's SHORT_DESCRIPTION.
     */
    protected final void initToolTip(JComponent component, AXml itemXml) {
        if (itemXml != null) {
            String toolTip = itemXml.getAttr("tooltip");
            if (toolTip != null) {
                toolTip = appSession.getLocalizedString(toolTip);
                component.setToolTipText(toolTip);
            }
        }
    }

    public final JComponent initToolBarItem2(AbstractButton menuItem, JComponent toolBar, AXml itemXml,
        AbstractApplication appManager) {
        Icon icon = getIcon();

        // With an icon the button shows only the icon; the menu text is used only when there is no
        // icon.
        if (icon != null) {
            menuItem.setIcon(icon);
            menuItem.setText(null);
        }
        else {
            menuItem.setText(getMenuText(itemXml, appManager));
        }

        menuItem.setPreferredSize(TOOLBAR_BUTTON_SIZE);
        MacUIUtilities.initToolbarButton(menuItem);
        addClientProperties(menuItem, itemXml);
        menuItem.setEnabled(isEnabled());
        initToolTip(menuItem, itemXml);
        toolBar.add(menuItem);

        return menuItem;
    }

    /**
     * Copies the key and value attributes of each client-property child onto the component; a null
     * element adds nothing.
     */
    private void addClientProperties(JComponent component, AXml itemXml) {
        if (itemXml != null) {
            for (AXml propXml = itemXml.find("client-property"); propXml != null; propXml = propXml
                .findNext("client-property")) {
                component.putClientProperty(propXml.get("@key"), propXml.get("@value"));
            }
        }
    }

	/**
	 * To access the modifiers, call interface method (see {@link #isForce()}).
	 *
	 * Do not implement subclasses especially the signature of this method!
	 */
	@Override
    public void actionPerformed(ActionEvent event) {
		// A disposed action ignores every trigger.
		if (isDisposed()) {
			return;
		}

		logger.info("actionPerformed");

		if (event != null) {
			// The modifiers are stored before the early return below, so even an ignored AltGr
			// right-click updates them.
			modifiers = event.getModifiers();
			boolean altGraph = (modifiers & InputEvent.ALT_GRAPH_MASK) != 0;
			boolean button3 = (modifiers & InputEvent.BUTTON3_MASK) != 0;
			// AltGr together with the right button is the diagnostic gesture handled by
			// logEnabledStateCalculation, so the action does not execute.
			if (altGraph && button3) {
				return;
			}
		}

		TimeLog.begin(this, "actionPerformed");

		try {
			// The static context carries this action's label and icon for any Action started
			// during execution. The finally block clears it whether the work succeeds or fails.
			setActionContext();

			UIActionHandler handler;
			// Same reentrancy guard as in refresh: if the handler calls actionPerformed on this
			// action again, the nested call reaches uiActionPerformed instead of the handler.
			if (!externalActionHandlerCalled && (handler = getExternalActionHandler()) != null) {
				try {
					externalActionHandlerCalled = true;
					handler.uiActionPerformed(this, event);
				}
				finally {
					externalActionHandlerCalled = false;
				}
			}
			else {
				uiActionPerformed(event);
			}

			Action.setStaticActionContext(null);
		}
		catch (Throwable e) {
			logger.log(Level.SEVERE, "uiActionPerformed failed", e);
			ExceptionDialog.showDialog(window, e, getText(), logger);
		}
		finally {
			clearActionContext();
			TimeLog.end();
		}

		// Runs after the try block, so the server event is fired even when the execution failed.
		fireServerEvent();
	}

	/**
	 * Subclass work; anything thrown here ends up in the exception dialog of actionPerformed.
	 */
	public abstract void uiActionPerformed(ActionEvent event) throws Exception;

	/**
	 * Fires only for actions whose element has a server-event-key attribute. The events are handed
	 * to the EDT without waiting for delivery.
	 */
	private void fireServerEvent() {
		String eventKey = (actionXml != null ? actionXml.getAttr("server-event-key") : null);
		if (eventKey == null) {
            return;
		}
		final AXml eventsXml = getServerEventInfo(eventKey);
		if (eventsXml != null) {
			AbstractApplication.getInstance().invokeOnEDTNoWait(new Task<Void>() {
				@Override
                public Void run() throws Exception {
					appSession.fireServerEvents(eventsXml);
					return null;
				}
			});
		}
	}

	/**
	 * Builds an events element holding a single event whose target is CustomEvent and whose method
	 * is the key. For example, the key reloadList yields one event with method reloadList.
	 */
	public AXml getServerEventInfo(String eventKey) {
		AXml eventsXml = AXml.createElement("events");
		AXml eventXml = AXml.createElement("event");
		eventXml.setAttr("target", "CustomEvent");
		eventXml.setAttr("method", eventKey);
		eventsXml.appendChild(eventXml);
		return eventsXml;
	}

	public final boolean isDisposed() {
		return this.isDisposed;
	}

	/**
	 * Repeat calls do nothing. The first call marks the action disposed and removes all property
	 * change listeners. It then undoes service registrations and listeners, but only if the window
	 * still resolves; otherwise the tracking lists keep their entries.
	 */
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		isDisposed = true;
		for (PropertyChangeListener pcl : getPropertyChangeListeners()) {
			removePropertyChangeListener(pcl);
		}
        if (getAbstractWindow() != null) {
            for (Pair<Class<? extends AppService>, AppService> entry : registeredServices) {
                @SuppressWarnings("unchecked")
                Class<AppService> serviceClass = (Class<AppService>) entry.first;
                AppService service = entry.second;
                getAbstractWindow().deregisterService(serviceClass, service);
            }
            registeredServices.clear();

            for (AppServiceListener<?> entry : registeredServiceListeners) {
                getAbstractWindow().removeServiceListener(entry);
            }
            registeredServiceListeners.clear();
        }
    }

	/**
	 * Runs when the garbage collector finalizes the action: a normal dispose first, then the
	 * references are dropped.
	 */
	@SuppressWarnings("deprecation")
    @Override
	protected void finalize() throws Throwable {
		try {
			dispose();
			disposeForce();
		}
		finally {
			super.finalize();
		}
	}

	/**
	 * Unlike dispose, this deregisters nothing; it only marks the action disposed and drops its
	 * references to the XML, session, controller, window and listener.
	 */
	public void disposeForce() {
		isDisposed = true;
		defaultActionStateListener = null;
		actionXml = null;
		appSession = null;
		uiActionController = null;
		window = null;
	}

	/**
	 * Popup item whose visibility follows its enabled state. The Action binding calls setEnabled
	 * whenever the action's enabled property changes, so the item appears and disappears with it.
	 */
	public class InvisibleWhenDisabledMenuItem extends JMenuItem {

	    public InvisibleWhenDisabledMenuItem(javax.swing.Action action) {
	        super(action);
	    }

	    @Override
        public void setEnabled(boolean b) {
	        super.setEnabled(b);
	        setVisible(b);
	    }
	}

	/**
	 * Label precedence: the item's literal title, then its localized text-key, then the action's
	 * own text including any state description.
	 */
	public String getMenuText(AXml itemXml, AbstractApplication appManager) {
		String menuText = null;
		if (itemXml != null) {
			menuText = itemXml.get("@title");
			if (menuText == null) {
				String textKey = itemXml.get("@text-key");
				if (textKey != null) {
					menuText = appSession.getLocalizedString(textKey);
				}
			}
		}
		if (menuText == null) {
			menuText = getText();
		}
		return menuText;
	}

	/**
	 * Fails with a NullPointerException when the action has no element.
	 */
	public String getActionKey() {
		return actionXml.get("@key");
	}

	/**
	 * Resolves the base label and caches it. It tries the menu item's title first. Next, if the
	 * action has no key or is not yet initialized, it uses the action's title; otherwise it uses
	 * the title of the first action with the same key under any actions element of the application
	 * definition. Last comes the localized text-key. A null result is not cached, so the lookup
	 * repeats on the next call.
	 */
	public String getTextBase() {
		if (text != null) {
			return text;
		}
		if (menuItemXml != null) {
			text = menuItemXml.get("@title");
		}
		if (text == null) {
			if (actionXml.get("@key") == null) {
				text = actionXml.get("@title");
			}
            else if (!isInitialized) {
                // If the menu is built UIActions are already in the ActionController,
                // but only partially initialized. If this function is called, the text
                // wanted is the base text, not the one form application definition.
                text = actionXml.get("@title");
            }
			else {
				AXml appDefXml = appSession.getApplicationDefinitionXml();
				if (appDefXml != null) {
// Labelled loop; the break leaves it at the first matching action element.
mydo:
					for (Iterator iterator = appDefXml.findAll("actions").iterator(); iterator.hasNext();) {
						AXml actionsXml = (AXml) iterator.next();
						AXml actionXml = actionsXml.find(
							"action",
							new String[] { "key" },
							new String[] { getActionKey() });
						if (actionXml != null) {
							text = actionXml.getAttr("title");
							break mydo;
						}
					}
				}
			}
		}
		// Applies whenever the earlier steps found no title, including when the application
		// definition has no matching action.
		if (text == null && actionXml.get("@text-key") != null) {
			text = appSession.getLocalizedString(actionXml.get("@text-key"));
		}
		return text;
	}

	/**
	 * For example, base text Save with state description read only gives "Save (read only)".
	 */
	public String getText() {
		if (stateDescription != null) {
			return getTextBase() + " (" + stateDescription + ")";
		}
		return getTextBase();
	}

    /**
     * String.valueOf turns a missing short description into the string "null".
     */
    public String getTooltipText() {
        return String.valueOf(getValue(javax.swing.Action.SHORT_DESCRIPTION));
    }

	/**
	 * An unchanged description does nothing. Otherwise NAME and the tooltip are rebuilt, so bound
	 * buttons and menu items show the new suffix.
	 */
	protected void setStateDescription(String message) {
		if (MiscUtil.isEqual(stateDescription, message)) {
			return;
		}
		stateDescription = message;
		String text2 = getText();
		setupText(text2);
	}

	/**
	 * The menu item's icon-key overrides the action's. With neither, or without an action element,
	 * there is no icon.
	 */
	public Icon getIcon() {
		if (actionXml == null) {
			return null;
		}
		String iconRes = null;
		if (menuItemXml != null) {
			iconRes = menuItemXml.get("@icon-key");
		}
		if (iconRes == null) {
			iconRes = actionXml.get("@icon-key");
		}
		if (iconRes == null) {
			return null;
		}
		return appSession.getIcon(iconRes);
	}

    /**
     * The platform-specific attributes go to KeyStroke unchanged, so they must name their own
     * modifiers; the plain shortcut attribute gets the platform menu modifier in front. actionXml
     * must be non-null.
     */
    public KeyStroke getShortcut() {
        // Shortcuts are Xml-Attributes. If there is a specific shortcut for Mac or Win
        // it is used, else there is the default shortcut (<attr shortcut=''>).
        // all shortcuts definitions (normal, win, mac)
        // have to be of the form: <modifiers> <keycode> E.g.: shift <keyCode>
        // <keyCode> is just the String of a VK_ - Code without "VK_": A, B, ..., ENTER, ...
        if (AppEnvironment.isWindows()) {
            String scStr = actionXml.getAttr("shortcut-win");
            if (scStr != null) {
                return KeyStroke.getKeyStroke(scStr);
            }
        }
        if (AppEnvironment.isMacintosh()) {
            String scStr = actionXml.getAttr("shortcut-mac");
            if (scStr != null) {
                return KeyStroke.getKeyStroke(scStr);
            }
        }

        String scStr = actionXml.get("@shortcut");

        // An empty attribute counts as having no shortcut.
        if (scStr != null && !"".equals(scStr)) {

            String keyStr;

            // For example, shortcut S with a Ctrl menu mask becomes "control S", and with a meta
            // mask "meta S"; KeyStroke.getKeyStroke parses either into a keystroke with that
            // modifier.
            if (DEF_KEYMASK == InputEvent.CTRL_MASK) {
                keyStr = "control" + " " + scStr;
            }
            else if (DEF_KEYMASK == InputEvent.META_MASK) {
                keyStr = "meta" + " " + scStr;
            }
            else {
                // Any other mask uses the AWT modifier text as the prefix.
                keyStr = KeyEvent.getKeyModifiersText(DEF_KEYMASK) + " " + scStr;
            }
            return KeyStroke.getKeyStroke(keyStr);

        }
        return null;
    }

	/**
	 * Builds an asynchronous action without starting it; the caller must start it. Its execute
	 * switches on indeterminate progress and calls doAsync, and its EDT callback is forwarded to
	 * doInEventDispatchThread. The context uses the description, or the action's label when the
	 * description is null, plus the icon.
	 */
	public AsyncUIAction prepareAsync(String actionName, String description) {
		AsyncUIAction action = new AsyncUIAction(window, description) {
			@Override
			protected void execute() throws Throwable {
				setIndeterminate(true);
				UIAction.this.doAsync(this);
			}

			@Override
			protected void doInEventDispatchThread(Action.ActionState state) {
				UIAction.this.doInEventDispatchThread(this, state);
			}
		}.setName(actionName);
		String desc = (description != null ? description : getText());
		action.setActionContext(new Action.ActionContext(desc, getIcon()));
		return action;
	}

	/**
	 * Wraps an existing Action. Only the EDT callback is forwarded, so this class's doAsync is not
	 * involved.
	 */
	public AsyncUIAction prepareAsync(Action action) {
        AsyncUIAction uiAction = new AsyncUIAction(window, action) {
			@Override
			protected void doInEventDispatchThread(Action.ActionState state) {
				UIAction.this.doInEventDispatchThread(this, state);
			}
        };
        return uiAction;
	}

	/**
	 * If you derived from UiAction you can use this method to
	 * realize an asynchronous execution which uses doAsync() and
	 * doInEventDispatchThread() to execute one piece before and
	 * one afterwards in event dispatch thread.
	 */
	public void scheduleAsync(String actionName, String description, Object userParam) {
		// Same setup as prepareAsync, plus a user parameter, and the action is started right away.
		AsyncUIAction action = new AsyncUIAction(window, description) {
			@Override
			protected void execute() throws Throwable {
				setIndeterminate(true);
				UIAction.this.doAsync(this);
			}

			@Override
			protected void doInEventDispatchThread(Action.ActionState state) {
				UIAction.this.doInEventDispatchThread(this, state);
			}
		}.setName(actionName).setUserParam(userParam);
		String desc = (description != null ? description : getText());
		action.setActionContext(new Action.ActionContext(desc, getIcon()));
		action.start();
	}

	public void scheduleAsync(String actionName, Object userParam) {
		// Uses the action's current label as the description.
		scheduleAsync(actionName, getText(), userParam);
	}

	public void scheduleAsync(String actionName) {
		scheduleAsync(actionName, getText(), null);
	}

	/**
	 * Hook called by execute of actions built by prepareAsync(String, String) or scheduleAsync;
	 * empty by default.
	 */
	public void doAsync(Action action) throws Throwable {
		// override
	}

	/**
	 * Hook that receives the EDT callback of those asynchronous actions; empty by default.
	 */
	public void doInEventDispatchThread(AsyncUIAction action, Action.ActionState state) {
		// override
	}

	public Logger getEnabledStateLogger() {
		return enabledStateLogger;
	}

    /**
     * Logs the enabled state calculation when the menu item is right-clicked with AltGr held.
     */
    private void logEnabledStateCalculation(MouseEvent e) {
        // The logger is opened fully for one calculation, so check calls inside
        // calculateEnabledState report each condition. Afterwards it is set to OFF, whatever level
        // it had before.
        if (e.getButton() != MouseEvent.BUTTON3 || (e.getModifiers() & InputEvent.ALT_GRAPH_MASK) == 0) {
            return;
        }
        enabledStateLogger.setLevel(Level.ALL);
        try {
            enabledStateLogger.warning("Check enabled state of " + getClass().getName());
            boolean result = calculateEnabledState();
            enabledStateLogger.warning("Enabled state: " + result);
        }
        finally {
            enabledStateLogger.setLevel(Level.OFF);
        }
    }

	public AXml getActionXml() {
		return actionXml;
	}

	/**
	 * By default there is no dropdown menu; subclasses that provide one return true.
	 */
	public boolean hasMenu() {
	    return false;
	}

	/**
	 * By default no custom toolbar component is used, and createCustomToolbarComponent returns
	 * null.
	 */
	public boolean useCustomToolbarComponent() {
	    return false;
	}

	public JComponent createCustomToolbarComponent() {
	    return null;
	}

	/**
	 * Reapplies the label and tooltip. The cached base text is kept unless something cleared it
	 * first, such as refresh after initialization.
	 */
	public void relocalize() {
	    if (isDisposed()) {
			return;
		}
		String text = getText();
        setupText(text);
	}

	/**
	 * Like the first initialization phase with a new element, but skipped for disposed actions and
	 * without recomputing the enabled state.
	 */
	public void reinitialize(AXml actionXml) {
		if (isDisposed()) {
			return;
		}
		this.actionXml = actionXml;
		this.text = null;
		putValue(javax.swing.Action.ACCELERATOR_KEY, getShortcut());
        String text = getText();
        setupText(text);
        putValue(javax.swing.Action.SMALL_ICON, getIcon());
	}

	/**
	 * Empty hook for changes to a single cached table.
	 */
	public void cachedTableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
		// override
	}

	public void cachedTablesChanged() {
		// override
	}

	/**
	 * window must be non-null. The result is null when the window has no dockable components
	 * controller.
	 */
	protected DockableComponent getActiveComponent() {
		DockableComponentsController controller = window.getDockableComponentsController();
		return (controller != null ? controller.getActiveDockableComponent() : null);
	}

	protected DockableComponent getComponentById(CRef id) {
		DockableComponentsController controller = window.getDockableComponentsController();
		return (controller != null ? controller.getComponentById(id) : null);
	}

    /**
     * When the window does not resolve to an AbstractWindow, the service is neither registered nor
     * tracked.
     */
    public <T extends AppService> void registerService(Class<T> serviceClass, T service) {
        if (getAbstractWindow() != null) {
            registeredServices.add(new Pair<Class<? extends AppService>, AppService>(serviceClass, service));
            getAbstractWindow().registerService(serviceClass, service);
        }
    }

    /**
     * Matches class and service by identity and removes only the first matching entry. A service
     * that was not registered through this action is not deregistered from the window.
     */
    public <T extends AppService> void deregisterService(Class<T> serviceClass, T service) {
        Pair<Class<? extends AppService>, AppService> foundEntry = null;
        for (Pair<Class<? extends AppService>, AppService> entry : registeredServices) {
            if (entry.first == serviceClass && entry.second == service) {
                foundEntry = entry;
                break;
            }
        }

        if (foundEntry != null) {
            registeredServices.remove(foundEntry);
            if (getAbstractWindow() != null) {
                getAbstractWindow().deregisterService(serviceClass, service);
            }
        }
    }

    /**
     * As in registerService, a listener is tracked and added only when the window resolves.
     */
    public <T extends AppService> void addServiceListener(Class<T> serviceClass, AppServiceListener<? super T> listener) {
        if (getAbstractWindow() != null) {
            registeredServiceListeners.add(listener);
            getAbstractWindow().addServiceListener(serviceClass, listener);
        }
    }

    /**
     * Removes the listener from the tracking list by equals. It asks the window to drop it
     * whenever the window resolves, even if the listener was never tracked.
     */
    public <T extends AppService> void removeServiceListener(AppServiceListener<T> listener) {
        registeredServiceListeners.remove(listener);
        if (getAbstractWindow() != null) {
            getAbstractWindow().removeServiceListener(listener);
        }
    }

    /**
     * Get a service for this action.
     *
     * The search preference is:
     * 1. Service owned by component selection of {@link #component}.
     * 2. Service owned by {@link #window}
     */
    public <T extends AppService> T getService(Class<T> serviceClass) {
        // Only services owned by the component's own context are checked before the window's.
        if (component != null) {
            T service = component.getContext().getOwnService(serviceClass);
            if (service != null) {
                return service;
            }
        }
        if (window == null) {
            return null;
        }
        return window.getService(serviceClass);
    }

    /**
     * The component's services win only if there is at least one. Otherwise the window's are
     * returned, or an empty list when there is no window.
     */
    public <T extends AppService> Iterable<T> getServices(Class<T> serviceClass) {
        if (component != null) {
            Iterable<T> services = component.getContext().getOwnServices(serviceClass);
            if (services.iterator().hasNext()) {
                return services;
            }
        }
        if (window == null) {
            return Collections.emptyList();
        }
        return window.getServices(serviceClass);
    }

    /**
     * Precedence: the controller's selections, then the window's, then an empty set; the component
     * context is not consulted here.
     */
    public final SelectionSet getSelectionSet() {
        if (uiActionController != null) {
            SelectionSet selectionSet =  uiActionController.getSelections();
            if (selectionSet != null) {
                return selectionSet;
            }
        }
        if (window != null) {
            return window.getSelections();
        }
        return new EmptySelectionSet();
    }

    /**
     * A non-null controller selection set is final even if it holds no selection of that type.
     * Otherwise the component's selection wins, and the window is asked only when the component
     * has none and local-selection is off.
     */
    public final <T extends Selection> T getSelection(Class<T> type) {
        if (uiActionController != null) {
            SelectionSet selectionSet = uiActionController.getSelections();
            if (selectionSet != null) {
                return selectionSet.get(type);
            }
        }

        T cs = (component != null ? component.getContext().getSelection(type) : null);
        if (cs != null || componentSelectionOnly) {
            return cs;
        }

        return (window != null ? window.getSelections().get(type) : null);
	}

	/**
	 * Selections: 1. uiActionController sels, 2. active-component-context-sel, 3. window-sel
	 */
	public final Iterable<Selection> getSelections() {
		// Merges component and window selections, keeping one per selection class with the
		// component first. For example, if the component has a class A selection and the window
		// has A and B, the result is the component's A followed by the window's B.
		if (uiActionController != null) {
			Iterable<Selection> selections = uiActionController.getSelections();
			if (selections != null) {
				return selections;
			}
		}

		List<Selection> result = new ArrayList<Selection>();
		if (component != null) {
			for (Selection selection : component.getContext().getSelections()) {
                addIfAbsent(selection, result);
			}
		}
		if (!componentSelectionOnly && window != null) {
			for (Selection selection : window.getSelections()) {
                addIfAbsent(selection, result);
			}
		}
		return result;
	}

    /**
     * Compares selection classes by identity, so a selection whose class is already present is
     * dropped.
     */
    private void addIfAbsent(Selection selection, Collection<Selection> selections) {
        Class<?> c = selection.getSelectionClass();
        for (Selection s : selections) {
            if (s.getSelectionClass() == c) {
                return;
            }
        }
        selections.add(selection);
    }

	/**
	 * Sets the action context for the action.
	 *
	 * @param action the action to prepare
	 */
	public void setActionContext(Action action) {
		// Gives the given action this action's label and icon as its context.
		action.setActionContext(new Action.ActionContext(getText(), getIcon()));
	}

	/**
	 * This method is used to set the action context in case an abstract UI action is used in conjunction
	 * with {@link Action}.
	 */
	public void setActionContext() {
		Action.setStaticActionContext(new Action.ActionContext(getText(), getIcon()));
	}

	public void clearActionContext() {
		Action.setStaticActionContext(null);
	}

	/**
	 * Pass-through for conditions inside calculateEnabledState: it returns cond unchanged and logs
	 * when the diagnostic logger is open. For example, check(count > 0, "count {0}", count) with
	 * count 3 logs the class name, "check: count 3" and "result: true".
	 */
	protected boolean check(boolean cond, String description, Object... args) {
        if (enabledStateLogger.isLoggable(Level.WARNING)) {
            enabledStateLogger.warning(getClass().getName() + ": check: " + MessageFormat.format(description, args) +
                ", result: " + cond);
        }
        return cond;
    }

    //
    // Support for adding weak references PropertyChangeListeners
    //

    private List<WeakReference<PropertyChangeListener>> weakRefPropertyChangeListeners = MiscUtil.newArrayList();

    /**
     * One listener registered on the action for all weakly held listeners. It is created on the
     * first add and unregistered when the last weak entry is removed.
     */
    private PropertyChangeListener forwardingPropertyChangeListener;

	/**
	 * Add a weak reference listener
	 *
	 * @param l the property change listener, which is wrapped in a weak reference. The listener is automatically
	 * removed if there is no interested party referencing the object any more.
	 */
	public void addWeakRefPropertyChangeListener(PropertyChangeListener l) {
		// The caller must keep a strong reference to the listener. Once it is collected, the
		// forwarding listener drops its entry on the next event.
		weakRefPropertyChangeListeners.add(new WeakReference<PropertyChangeListener>(l));
		if (forwardingPropertyChangeListener == null) {
			forwardingPropertyChangeListener = new ForwardingPropertyChangeListener();
			addPropertyChangeListener(forwardingPropertyChangeListener);
		}
	}

	/**
	 * Removes only the first entry that holds this listener.
	 */
	public void removeWeakRefPropertyChangeListener(PropertyChangeListener l) {
		for (int i = 0; i < weakRefPropertyChangeListeners.size(); i++) {
			if (weakRefPropertyChangeListeners.get(i).get() == l) {
				weakRefPropertyChangeListeners.remove(i);
				break;
			}
		}
		// Cleared references still in the list count toward the size, so the forwarding listener
		// stays registered until an event prunes them.
		if (weakRefPropertyChangeListeners.size() == 0 && forwardingPropertyChangeListener != null) {
			removePropertyChangeListener(forwardingPropertyChangeListener);
			forwardingPropertyChangeListener = null;
		}
	}

	private class ForwardingPropertyChangeListener implements PropertyChangeListener {
		@Override
        public void propertyChange(PropertyChangeEvent event) {
			// The index advances only when a listener was notified; after a cleared reference is
			// removed, the next entry shifts into position i.
			for (int i = 0; i < weakRefPropertyChangeListeners.size();) {
				PropertyChangeListener propertyChangeListener = weakRefPropertyChangeListeners.get(i).get();
				if (propertyChangeListener != null) {
					propertyChangeListener.propertyChange(event);
					i++;
				}
				else {
					weakRefPropertyChangeListeners.remove(i);
				}
			}
		}
	}

    /**
     * Sets NAME to the label. SHORT_DESCRIPTION gets the label too, plus two spaces and the
     * bracketed shortcut text when a shortcut exists. For example, Save with a shortcut gives
     * "Save  [" + the keystroke text + "]". actionXml must be non-null, since getShortcut reads
     * it.
     */
    private void setupText(String text) {
        String tooltipText = text;
        KeyStroke shortcut = getShortcut();
        if (shortcut != null) {
            tooltipText = tooltipText + "  [" + UIUtilities.getKeyStrokeText(shortcut) + "]";
        }
        putValue(javax.swing.Action.SHORT_DESCRIPTION, tooltipText);
        putValue(javax.swing.Action.NAME, text);
    }

    @Override
    public String toString() {
        // Without an action element only the class name is shown, because getActionKey needs the
        // element.
        if (actionXml == null) {
            return getClass().getSimpleName();
        }
        return getActionKey() + " (" + getClass().getSimpleName() + ")";
    }
}
