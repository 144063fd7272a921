/*
 * Adapts an AbstractWindow to the AppWindow and ToolBarController interfaces by forwarding most
 * calls to the wrapped window, or to the toolbar controller, UI action controller, edit actions or
 * window implementation that the window returns. The adapter holds only the final window
 * reference, so each call reads the window's current state, and each helper controller is fetched
 * again on every call rather than cached. Window lifecycle events go through WindowRegistry with
 * the adapter itself as the source, so listeners there see the adapter and not the window. Service
 * lookups return nothing once the window is closed. Otherwise they test the adapter first, then
 * the window, and only then ask the window's own services.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.SelectionSet;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.uisupport.application.toolbar.ToolbarElement;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.xml.AXml;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/**
 * This is the implementation of the AppWindow delegating to the concrete AbstractWindow implementations.<br>
 * It delegates toolbar handling to the window's {@code ToolBarController} and action handling
 * to its {@code UIActionController}.
 *
 * @see AppWindow
 */
public class AppWindowAdapter implements AppWindow, ToolBarController 
{
	/**
	 * Every call is delegated to this window. The adapter keeps no state of its own.
	 */
	private final AbstractWindow window;
  
  /**
   * Package-private, so adapters are created only from this package. The window passed in must not
   * be null, because nearly every method dereferences it.
   */
  AppWindowAdapter(AbstractWindow window)
  {
    this.window = window;
  }

  @Override
  public int getID()
  {
  	return window.getID();
  }

  @Override
  public ToolBar getToolbar()
  {
  	// Each toolbar method calls getToolBarController() again. If the window later returns a
  	// different controller, the next call goes to that one.
  	return window.getToolBarController().getToolbar();
  }

  @Override
  public ToolbarElement[] getToolbarElements()
  {
  	return window.getToolBarController().getToolbarElements();
  }

  @Override
  public ToolBar initToolBar2()
  {
  	return window.getToolBarController().initToolBar2();
  }
  
  @Override
  public void rebuildToolBar()
  {
  	window.getToolBarController().rebuildToolBar();
  }

  @Override
  public void resetToolbarToDefault()
  {
  	window.getToolBarController().resetToolbarToDefault();
  }

  @Override
  public void setToolBar(ToolBar toolBar)
  {
    window.getToolBarController().setToolBar(toolBar);
  }
  
  @Override
  public void updateToolbar()
  {
  	window.getToolBarController().updateToolbar();
  }

  @Override
	public void disposeToolbar()
  {
  	window.getToolBarController().disposeToolbar();
  }
  
	@Override
	public void centerWindow()
	{
		window.centerWindow();
	}

  @Override
  public boolean close()
  {
  	// Closes with default parameters, so the close is not forced.
  	return window.close(new AppWindowBase.CloseParameters());
  }
  
  @Override
  public WindowListener createWindowListener()
  {
    window.logger.log(Level.WARNING, "createWindowListener called (not implemented)", new IllegalStateException());
    return null;
  }

  /**
   * The fire methods pass this adapter, not the wrapped window, to WindowRegistry, so registry
   * listeners receive the adapter as the event source.
   */
  public void fireTitleChanged(String newTitle)
  {
    WindowRegistry.fireTitleChanged(this, newTitle);
  }

  public void fireWinClosed()
  {
    WindowRegistry.fireWinClosed(this);
  }

  public boolean fireWinClosing()
  {
    // Returns exactly what WindowRegistry.fireWinClosing reports for this adapter. The adapter
    // adds no logic of its own.
    return WindowRegistry.fireWinClosing(this);
  }
  
  public void fireWinCreated()
  {
    WindowRegistry.fireWinCreated(this);
  }

  @Override
  public AssetApplication getAssetApplication()
  {
  	return window.getAssetApplication();
  }

  @Override
  public AssetSelection getAssetSelection()
  {
    return window.getAssetSelection();
  }

  @Override
	public ActionStateListener getDefaultActionStateListener()
	{
		return window.getDefaultActionStateListener();
	}

  @Override
	public Progress getProgressListener(Action a, boolean actionWaiting)
  {
    // Passes the action and the waiting flag through unchanged. The window alone decides which
    // Progress is returned.
    return window.getProgressListener(a, actionWaiting);
  }

	@Override
	public ApplicationSession getSession()
	{
  	return window.getSession();
	}

  public JComponent initContextMenu(JComponent pane)
  {
    window.logger.log(Level.WARNING, "initContextMenu called (not implemented)", new IllegalStateException());
    return null;
  }
  
  public JToolBar initToolBar()
  {
    window.logger.log(Level.WARNING, "initToolBar called (not implemented)", new IllegalStateException());
    return null;
  }

  public JComponent initToolBar(JToolBar toolBar)
  {
    window.logger.log(Level.WARNING, "initToolBar called (not implemented)", new IllegalStateException());
    return null;
  }

	@Override
	public boolean isClosing()
	{
  	// Reads the window's closing flag directly instead of calling a method.
  	return window.isClosing;
	}

	@Override
	public boolean isContextMenuEnabled()
	{
  	return window.isContextMenuEnabled();
	}
	
	@Override
	public boolean isInWindowList()
	{
  	return window.isInWindowList();
	}
	
	@Override
	public boolean isReadOnly()
	{
  	return window.isReadOnly();
	}
	
	@Override
	public boolean isRefreshable()
	{
  	return window.isRefreshable();
	}

	@Override
	public boolean isVisible()
	{
  	// Visibility is read from the AWT component, while setVisible goes through the window
  	// implementation.
  	return window.getWindowComponent().isVisible();
	}

	@Override
  public boolean isWindowEnabled()
  {
  	return window.isWindowEnabled();
  }

	@Override
	public void refresh(boolean b)
	{
  	window.refresh(b);
	}

	@Override
	public void savePreferences()
	{
  	window.savePreferences();
	}

  @Override
  public void saveToolbarToPrefs()
  {
    window.logger.log(Level.WARNING, "saveToolbarToPrefs called (not implemented)", new IllegalStateException());
  }
  
	public void selectAll()
	{
  	// Select-all is routed through the window's edit actions rather than the window itself, so it
  	// follows whatever those actions do for select-all.
  	window.getWindowEditActions().selectAll();
	}
  
  @Override
	public void setDefaultCloseOperation(int operation)
	{
		Window appWin = window.getWindowComponent();
		// Only JFrame windows support a default close operation. For other window types the call
		// has no effect.
		if (appWin instanceof JFrame)
		{
			((JFrame) appWin).setDefaultCloseOperation(operation);
		}
	}
  
  @Override
	public void setJMenuBar(JMenuBar menuBar)
	{
		Window appWin = window.getWindowComponent();
		// Menu bars are set only on JFrame windows and silently ignored on dialogs.
		if (appWin instanceof JFrame)
		{
			((JFrame) appWin).setJMenuBar(menuBar);
		}
	}
  
	@Override
	public void setTitle(String title)
	{
		window.setTitle(title);	
	}
	
	@Override
	public void setVisible(boolean flag)
	{
  	// Showing and hiding go through the window implementation, not the AWT component that
  	// isVisible reads.
  	window.getWindowImpl().setVisible(flag);
	}
	
	@Override
	public void setWindowEnabled(Object context, boolean enableAll)
	{
  	window.setWindowEnabled(context, enableAll);
	}

	@Override
	public void toFront()
	{
  	// Like setVisible, toFront uses the window implementation rather than the AWT component.
  	window.getWindowImpl().toFront();
	}
	
	@Override
	public void windowContentChanged()
	{
    // Content and definition changes are both sent as application events to the window.
    window.applicationEvent(new ApplicationEvent(this, ApplicationEventKey.WINDOW_CONTENT_CHANGED));
	}
	
	@Override
	public void windowDefinitionsChanged()
	{
    window.applicationEvent(new ApplicationEvent(this, ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED));
	}
	
	//
	// AppWindowBase interface
	//
  
	public boolean close(boolean alwaysClose)
	{
		// close(true) builds parameters with force set. close(false) gives the same parameters as
		// the no-argument close().
		AppWindowBase.CloseParameters closeParams = new AppWindowBase.CloseParameters();
		// A force value of true asks the window to close even when it would otherwise refuse.
		closeParams.force = alwaysClose;
		return window.close(closeParams);
	}
	
	@Override
	public boolean close(AppWindowBase.CloseParameters closeParams)
	{
		return window.close(closeParams);
	}
	
	@Override
	public String getKey()
	{
		return window.getKey();
	}
	
	@Override
	public AXml getPreferenceElement(boolean create)
	{
		return window.getPreferenceElement(create);
	}
	
	@Override
	public SelectionSet getSelections()
	{
  	return window.getSelections();
	}
	
	@Override
	public String getTitle()
	{
  	return window.getTitle();
	}

	@Override
	public Window getWindowComponent()
	{
		return window.getWindowComponent();
	}
	
	@Override
	public boolean isClosed()
	{
  	return window.isClosed();
	}
	
	@Override
	public boolean isMainWindow()
	{
  	return window.isMainWindow();
	}

	public void actionFinished(Action.ActionState actionState, Action action)
	{
    // Forwards the final state and the action unchanged, and the window alone handles the result.
    window.actionFinished(actionState, action);
	}

	@Override
	public AppWindowBase getActualImplementation()
	{
		// Hands back the wrapped window itself. This is how callers holding only the adapter reach
		// the concrete AbstractWindow.
		return window;
	}

	@Override
	public Progress getProgressDialog(Action a)
	{
  	return window.getProgressDialog(a);
	}
	
	@Override
	public boolean isFrame()
	{
  	// Decides by the window type reported by the window, not by testing the AWT component for
  	// JFrame as setJMenuBar and setDefaultCloseOperation do.
  	return window.getWindowType() == AppWindowBase.WindowType.FRAME;
	}
	
	@Override
	public AppWindowBase.WindowType getWindowType()
	{
  	return window.getWindowType();
	}
	
	@Override
	public void setBounds(Rectangle bounds)
	{
		// Bounds are set directly on the AWT component, bypassing the window implementation.
		window.getWindowComponent().setBounds(bounds);
	}
	
	//-----------------------
	// UIActionController	
	
	public UIAction getUIActionInstance(AXml actionXml)
	{
  	// Each UIAction method fetches the window's UIActionController on every call and passes its
  	// argument through unchanged.
  	return window.getUIActionController().getUIActionInstance(actionXml);
	}
	
	public UIAction getOrCreateUIActionInstance(AXml actionXml)
	{
  	return window.getUIActionController().getOrCreateUIActionInstance(actionXml);
	}
	
	@Override
	public UIAction getUIAction(String id)
	{
  	return window.getUIActionController().getUIAction(id);
	}

	public UIAction getUIActionNoCreate(String id)
	{
  	return window.getUIActionController().getUIActionNoCreate(id);
	}

	public Iterable<UIAction> getUIActions()
	{
  	return window.getUIActionController().getUIActions();
	}
  
	public void getUIActions(Collection<? super UIAction> actions)
	{
  	window.getUIActionController().getUIActions(actions);
	}

	public void updateUIAction(String id)
	{
  	// Calls updateUIActions with the same id, so this method and updateUIActions(String) below
  	// behave alike.
  	window.getUIActionController().updateUIActions(id);
	}

	public void updateUIActions(String id)
	{
  	window.getUIActionController().updateUIActions(id);
	}
  
	public void updateUIActions(Class<? extends UIAction> klass)
	{
  	window.getUIActionController().updateUIActions(klass);
	}

	public void updateUIActions()
	{
  	window.getUIActionController().updateUIActions();
	}
  
	public void enableUIActions(Object context, boolean enable)
	{
  	window.getUIActionController().enableUIActions(context, enable);
	}
	
  //-----------------------
  // AppService interface

  @Override
	  public <T extends AppService> T getService(Class<T> cl)
	{
  	// A closed window provides no services, so null is returned.
  	if (window.isClosed())
  	{
  		return null; 
  	}
  	else if (cl.isAssignableFrom(getClass()))
  	{
  		// The adapter is tested before the window. A class that both the adapter and the window
  		// can be cast to therefore resolves to the adapter, and the window is never considered.
  		return cl.cast(this);
  	}
  	else if (cl.isAssignableFrom(window.getClass()))
  	{
  		return cl.cast(window);
  	}
  	else
  	{
  		// Only when neither the adapter nor the window matches the requested class is the window's
  		// own service lookup consulted.
  		return window.getService(cl);
  	}
	}

	/**
	 * Unlike the one-argument lookup, this method does not test the adapter or the window against
	 * the class. Only the window's own lookup runs, and it alone applies the filter.
	 */
	@Override
  public <T extends AppService> T getService(Class<T> serviceClass, FunctionalJava.F<T, Boolean> serviceFilter)
	{
		// Service lookup delegated to AbstractWindow implementation
		return window.isClosed() ? null : window.getService(serviceClass, serviceFilter);
	}

	@Override
	public <T extends AppService> Iterable<T> getServices(Class<T> cl)
	{
  	// The checks run in the same order as getService(Class): closed window first, then adapter,
  	// then window, then the window's services.
  	if (window.isClosed())
  	{
      // Closed windows yield an empty list rather than null.
      return Collections.emptyList(); 
  	}
  	else if (cl.isAssignableFrom(getClass()))
  	{
      // When the adapter or the window matches, only that single instance is returned. The
      // window's own services are then not searched.
      return Collections.singleton(cl.cast(this)); 
  	}
  	else if (cl.isAssignableFrom(window.getClass()))
  	{
      return Collections.singleton(cl.cast(window)); 
  	}
  	else
  	{
  		// Only in this branch can more than one service be returned, because the earlier branches
  		// give either an empty list or a single instance.
  		return window.getServices(cl);
  	}
	}
	
	@Override
	public DockableComponentsController getDockableComponentsController()
	{
		return window.getDockableComponentsController();
	}
	
	@Override
	public String toString()
	{
		// Returns the window's text, so log lines that print the adapter, such as those in
		// ActionControllerUIBase, show the same text as the window.
		return window.toString();
	}
}
