package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppWindowBase;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;

import javax.swing.JMenuBar;
import javax.swing.JRootPane;

/**
 * Platform window abstraction combining the AWT window interface with the controller operations.
 */
public interface WindowImpl extends AWTWindowInterf, WindowController {
    /**
     * Initializes the window before use.
     */
    void init();
    
    /**
     * Releases the window's resources.
     */
    void dispose();

    /**
     * Window type; getBoundsToSave is only valid for the normal window type.
     */
    AppWindowBase.WindowType getWindowType();
    
    String getTitle();
    void setTitle(String title);
    
    /**
     * Returns the content pane of the window.
     *
     * @return Content pane
     */
    Container getWindowContentPane();
    
    /**
     * Returns the root pane of the window.
     *
     * @return Root pane
     */
    JRootPane getRootPane();
    
    /**
     * Sets the modal flag.
     * If modal is {@code true} the window is brought to the front first.
     *
     * @param modal Modal flag
     */
    void setModal(boolean modal);
    
    /**
     * Returns the modal flag.
     *
     * @return Modal flag
     */
    boolean isModal();

    /**
     * Creates the menu bar of the window.
     *
     * @return New menu bar
     */
    JMenuBar initMenu();
    
    /**
     * Refreshes the menu of the window.
     * 
     * @return New menu bar
     */
    JMenuBar rebuildMenu();
    
    /**
     * Returns the visible state of the window.
     *
     * @return Visible state of this window
     */
    boolean isVisible();
    
    /**
     * Brings this Window to the front and may make it the 
     * focused Window.  Whether a Window gains focus depends 
     * on whether the underlying window system allows 
     * the operation.  If it does not, the Window receives
     * the visual effect of coming to the front, but may 
     * not become focused. 
     */
    void toFront();

    /**
     * Shows or hides the window.
     */
    void setVisible(boolean visible);

    /**
     * Keeps the window above other windows while the state is true.
     */
    void setAlwaysOnTop(boolean _state);
    
    void addWindowListener(WindowListener listener);
    void removeWindowListener(WindowListener listener);
    
    void addWindowFocusListener(WindowFocusListener listener);
    void removeWindowFocusListener(WindowFocusListener listener);
    
    /**
     * Returns the location of the window.
     *
     * @return Location
     */
    Point getLocation();
    /**
     * Current bounds; these can differ from getBoundsToSave when the window is maximized or
     * iconified.
     */
    Rectangle getBounds();
    /**
     * Returns the bounds to be saved in MyEvtaTor/Aspects.
     * It might be higher than current bounds if window is
     * maximized or iconified.
     * Special bounds are used on Windows extended multiscreen mode
     * because maximize and minimize buttons do not work there:
     * The bounds are measured in such a way that the original not
     * maximized size is restored on next session by the  
     * non-maximized button restored location.
     * Valid return value: windows with windowType: WindowNormal
     */
    Rectangle getBoundsToSave();
    
    /**
     * Sets the location of the window to the given point.
     *
     * @param location Location to set
     */
    void setLocation(Point location);
    
    /**
     * Sets location and size together.
     */
    void setBounds(Rectangle r);
    
    /**
     * Requests the focus for this component.
     * Iconified windows are restored.
     * Hidden windows return unchanged.
     */
    void requestFocus();
    
    /**
     * Returns the window's focus state.
     * Typically the focused window is the active window.
     * But modal dialogs are modeless windows may return a focused state although
     * the parent application window is still active.
     *
     * @return {@code true} if window is focused; {@code false} otherwise.
     */
    boolean isFocused();
    
    /**
     * Returns the window's activation state.
     * A window is active if it is focused or if it has a focused child 
     * (modal dialog or modeless windows can be focused)
     *
     * @return {@code true} if window or a child is focused; {@code false} otherwise.
     */
    boolean isActive();
    
    /**
     * Returns an array containing all child windows of this window.
     * All child windows are visible, active or not.
     * @return an array containing all child windows of this window.
     */
    Window[] getOwnedWindows();

    /**
     * Sets the maximized or iconified state; implementations that do not support it throw
     * UnsupportedOperationException.
     */
    public void setExtendedState(int state) throws UnsupportedOperationException;

    /**
     * Refreshes the window's GUI.
     */
    public void refreshGUI();
    
    /**
     * Returns the maximized or iconified state; throws UnsupportedOperationException where this is
     * not supported.
     */
    public int getExtendedState() throws UnsupportedOperationException;

}
