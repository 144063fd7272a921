/*
 * Exposes the AWT window behind a controller, along with its bounds, its size and registration of
 * component and window listeners.
 */
package com.evtator.client.uisupport.application;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;

public interface WindowController {
    Window getWindowComponent();
    void setBounds(Rectangle bounds);
    Rectangle getBounds();
    void setSize(int width, int height);
    void addComponentListener(ComponentListener x);
    void addWindowListener(WindowListener x);
}
