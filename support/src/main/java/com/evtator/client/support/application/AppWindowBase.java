package com.evtator.client.support.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionOwner;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.support.xml.AXml;

import java.awt.Window;

/**
 * The base interface of window-like objects in the application's GUI, e.g. dialogs or frames.
 */
public interface AppWindowBase extends ActionOwner, ProgressWindow, ServiceResolver
{
  /**
   * @return the window ID of the window.
   */
  int getID();


  /**
   * Retrieve a service for this window.
   */
  @Override
  public <T extends AppService> T getService(Class<T> cls);


  /**
   * Alike {@link #getService(Class)}, but return all available services of given type <code>cls</code>.
   **/
  public <T extends AppService> Iterable<T> getServices(final Class<T> cls);


  /**
   * Retrieve the key for this window.
   *
   * @return the key for this window.
   */
  public String getKey();


  /**
   * Set title for the window.
   *
   * @param title the title.
   */
  public void setTitle(String title);


  /**
   * Get title or <code>null</code> if no title is set.
   *
   * @return the title.
   */
  public String getTitle();


  /**
   * The Swing component of the window.
   *
   * @return the component.
   */
  public Window getWindowComponent();


  /**
   * Gets the preferences settings for this window.
   *
   * @param forSave get the preferences for saving the window settings.
   *
   * @return the preferences settings element of this window, or <code>null</code>.
   */
  public AXml getPreferenceElement(boolean forSave);


  /**
   * @return <code>true</code> if the window was closed completely.
   */
  public boolean isClosed();


  /**
   * The selection of the window.
   *
   * @return the selection.
   */
  public SelectionSet getSelections();


  /**
   * @return if this window is the main window.
   */
  public boolean isMainWindow();


  /**
   * Closes this window.
   *
   * @param parameters the parameters.
   *
   * @return <code>false</code> if you shouldn't continue closing, <code>true</code> else.
   */
  public boolean close(CloseParameters parameters);

  /**
   * @return the type of this window.
   */
  public WindowType getWindowType();


  /**
   * <code>AppWindowBase.WindowType</code> defines the possible window types:
   */
  public enum WindowType
  {
    /**
     * For windows.
     */
    FRAME,
    /**
     * For dialogs.
     */
    DIALOG,
    /**
     * For palettes.
     */
    PALETTE
  }


  /**
   * Enable/disable the complete container.
   * @param owner the owner who disables the window.
   */
  public void setWindowEnabled(Object owner, boolean enabled);



  /**
   * CloseParameters are used when an AppWindow is closed with the {@link AppWindowBase#close} method.
   * A CloseParameters object contains options for closing.
   *
   * @see AppWindowBase#close
   */
  public static class CloseParameters
  {
    /**
     * Used to force the window to close.
     */
    public boolean force;

    /**
     * Used to prevent the window from saving its preferences (see
     * {@link AppWindowBase#getPreferenceElement(boolean)}) when closing. <code>savePreferences</code> default to <code>true</code>.
     */
    public boolean savePreferences = true;
  }


  /**
   * Get a progress dialog for this window and the given {@link Action}.
   *
   * @param action the performed {@link Action}.
   * @return the progress dialog instance.
   */
  Progress getProgressDialog(Action action);


  /**
   * @return the default action state listener for this window.
   */
  ActionStateListener getDefaultActionStateListener();


}
