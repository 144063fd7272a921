/*
 * Hosts a NetworkView scene inside a scroll pane and wires user input to a NetworkViewController.
 * The view's viewport size is recomputed from the scroll pane bounds after each resize, and mouse
 * presses on the scene component go to the controller. Callers reach the controller through
 * getController to push new model data.
 */
package com.evtator.client.javaclient.assetquery2.networkview;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.scenegraph.SGSwingComponent;
import com.evtator.support.networkview.NetworkView;
import com.evtator.support.networkview.NetworkViewController;
import com.evtator.support.networkview.NetworkViewControllerDelegate;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollBar;

public class NetworkPanel extends TransparentPanel {

    private NetworkView view;
    private NetworkViewController controller;

    public NetworkPanel(NetworkViewControllerDelegate controllerDelegate) {
        // Initial 100x100 size. The real visible area is set later through setViewportSize when
        // the scroll pane is resized.
        view = new NetworkView(100, 100); // Size of SwingComponent - scrollpane handles scrolling

        // The controller drives the view and reports user actions, such as relation clicks, to the
        // supplied delegate.
        controller = new NetworkViewController(view, controllerDelegate);

        setLayout(new BorderLayout());

        SGSwingComponent sgComponent = new SGSwingComponent(view.getScene());
        sgComponent.setOpaque(true);
        sgComponent.setBackground(Colors.getInfoPanelBackground());

        // wrap component in scrollPane
        EScrollPane scrollPane = new EScrollPane(sgComponent);
        add(scrollPane, BorderLayout.CENTER);

        // Calculate viewport size without scrollBars
        final int scrollBarWidth = new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width;

        final ScheduledRunnable scrollPaneSizeChangedUpdater = new ScheduledRunnable() {
            @Override
            public void execute() {
                Rectangle r = scrollPane.getBounds();
                Insets insets = scrollPane.getInsets();
                // Example: bounds 500x300, insets of 1 on every side and a scroll bar width of 15
                // give a viewport of 483x283.
                view.setViewportSize(r.width - insets.left - insets.right - scrollBarWidth,
                        r.height - insets.top - insets.bottom - scrollBarWidth);
            }
        };

        scrollPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The size update is deferred by 200 ms instead of running on every resize event.
                scrollPaneSizeChangedUpdater.schedule(200);
            }
        });

        sgComponent.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent ev) {
                // Coordinates are relative to the scene component, so the controller can hit-test
                // them directly against the scene.
                controller.handleMousePressed(ev.getX(), ev.getY());
            }

        });

    }

    public NetworkViewController getController() {
        return controller;
    }
}
