package com.evtator.client.uisupport.application;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowListener;

/**
 * Interface for AWT window methods.
 */
public interface AWTWindowInterf {

    /**
     * Same as java.awt.Window.toFront().
     */
    void toFront();

    /**
     * Same as java.awt.Window.setAlwaysOnTop().
     */
    void setAlwaysOnTop(boolean onTop);

    /**
     * Same as java.awt.Component.getLocation().
     */
    Point getLocation();

    /**
     * Same as java.awt.Component.setLocation().
     */
    void setLocation(Point p);

    /**
     * Same as java.awt.Window.addWindowListener().
     */
    void addWindowListener(WindowListener wl);

    /**
     * Same as java.awt.Window.removeWindowListener().
     */
    void removeWindowListener(WindowListener wl);

    /**
     * Same as java.awt.Component.isVisible().
     */
    boolean isVisible();

    /**
     * Same as java.awt.Component.setVisible().
     */
    void setVisible(boolean flag);

    /**
     * Same as java.awt.Component.requestFocus().
     */
    void requestFocus();

    /**
     * Same as java.awt.Component.getBounds().
     */
    Rectangle getBounds();

    /**
     * Same as java.awt.Component.setBounds().
     */
    void setBounds(Rectangle r);

    /**
     * Same as java.awt.Window.isFocused().
     */
    boolean isFocused();

    /**
     * Same as java.awt.Window.isActive().
     */
    boolean isActive();

    /**
     * Same as java.awt.Window.getOwnedWindows().
     */
    Window[] getOwnedWindows();

    /**
     * Same as java.awt.Frame.setExtendedState().
     */
    void setExtendedState(int state);

}
