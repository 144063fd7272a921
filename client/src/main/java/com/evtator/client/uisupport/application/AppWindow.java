package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionOwner;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.ProgressWindow;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.uisupport.docking.DockableComponentsController;

import java.awt.Rectangle;
import java.awt.event.WindowListener;

import javax.swing.JMenuBar;

/**
 * An application window.
 * It is the facade for top level windows of an {@code Application}. It extends the {@code AppWindowBase}
 * interface to define the requirements of the {@code Application} and {@code AbstractWindow} overlaps.<br> 
 * <ul>
 * <li> It hides the actual window class implementation from the GUI components.
 * <li> All methods needed for global access must be implemented by the facade.
 * </ul>
 * 
 */
public interface AppWindow extends AppWindowBase, AssetOwner, ActionOwner, ProgressWindow
{
	/**
	 * True when the window type is FRAME rather than another window type.
	 */
	boolean isFrame();
  
	/**
   * Get the application session associated with this window.<br>
   * The session represents the resource state on server-side.
	 */
	ApplicationSession getSession();
	
  /**
   * Close this window. If user cancels, then {@code false} is returned.
   */
	boolean close();
	
	/**
	 * Direct invocation to implementation to edit window content.<br>
	 * This method is not intended for the UI framework but inner implementation. 
	 */
	AppWindowBase getActualImplementation();
	
  /**
   * Notification that definitions have changed.
   * This method explicitly notifies listeners and window for updating its content.
   */
	void windowDefinitionsChanged();
 
	/**
	 * Get the window dependable {@code DockableComponentsController}
	 */
	DockableComponentsController getDockableComponentsController();

  /**
   * Notification that window content has changed.
   * This method explicitly notifies listeners and window for updating its content.
   */
	void windowContentChanged();
   
  /**
   * Whether the close process of this window has been started.
   */ 
	boolean isClosing();

	/**
	 * Returns the action with the specifies ID or {@code null} if the action 
	 * doesn't exist.
	 * 
	 * @param id	the id of the action
	 * @return the action or {@code null} if the action doesn't exist
	 */
  UIAction getUIAction(String id);

  /**
   * Whether this window appears in the application's window list.
   */
  boolean isInWindowList();
  /**
   * Read-only windows report this flag.
   */
  boolean isReadOnly();
  
	/**
	 * Set size of window to display properly on screen by enhancing or shrinking the calculated size (if on screen),
	 * resetting the location to display it centered on the screen.
	 */
	void centerWindow();
  
	/**
	 * Sets the operation that will happen by default when the user initiates a "close" on this frame.
	 * 
	 * @param operation  the operation
	 * 
	 * @see JFrame#setDefaultCloseOperation(int)
	 */
	void setDefaultCloseOperation(int operation);

	/**
	 * Creates an instance of a WindowListener that listens to window close events. 
	 *  
	 * @see WindowListener
	 * @return a new instance of WindowListener
	 */
  WindowListener createWindowListener();
  
  /**
   * Whether the window offers a context menu.
   */
  boolean isContextMenuEnabled();
  
  /**
   * Write down memorized states to preferences.
   */
  void savePreferences();
  
  /**
   * The asset selection currently held by this window.
   */
  AssetSelection getAssetSelection();
  
  /**
   * Get default progress listener for this window if action specify no progress listener.<br>
   * Action can use this to do some window context specific stuff (disable window until finished).
   * @param a
   * @param actionWaiting
   * @return an action specific progress listener
   */
  @Override
  Progress getProgressListener(Action a, boolean actionWaiting);
  
  /**
   * Get an window specific default action state listener for actions specifying no ActionStateListener.
   * @return an implementation of ActionStateListener
   * @see ActionStateListener
   */
  @Override
  ActionStateListener getDefaultActionStateListener();

  /** 
   * Synchronize the memorized toolbar state with the current user settings. 
   */
	void saveToolbarToPrefs();
	
	/**
	 * Shows or hides the underlying window implementation.
	 */
	void setVisible(boolean b);
	
	void toFront();
	
	void setJMenuBar(JMenuBar menuBar);
	
	/**
	 * The asset application bound to this window.
	 */
	AssetApplication getAssetApplication();
	
	/**
	 * Only refreshable windows are expected to support refresh().
	 */
	boolean isRefreshable();
	
	/**
	 * showProgressDialog chooses whether progress is displayed while refreshing.
	 */
	void refresh(boolean showProgressDialog);
	
	/**
	 * False while the window has been disabled, for example while an action runs.
	 */
	boolean isWindowEnabled();
	
	boolean isVisible();
	
	/**
	 * A progress dialog tied to the given action.
	 */
	Progress getProgressDialog(Action action2);

	/**
	 * Bounds are applied directly to the AWT window component.
	 */
	public void setBounds(Rectangle bounds);

}
