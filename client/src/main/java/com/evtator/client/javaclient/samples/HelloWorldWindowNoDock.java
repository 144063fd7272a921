/*
 * Shows the same greeting layout as the dockable sample, but as a stand-alone window.
 * createWindowComponent backs the window with a frame, and init fills the window's main pane. The
 * refresh methods are overridden on the window itself instead of being registered as a context
 * service.
 */
package com.evtator.client.javaclient.samples;

import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.util.DialogFactory;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HelloWorldWindowNoDock extends AbstractWindow {

    public HelloWorldWindowNoDock() {
        super("hello-world-window-no-dock");
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
        JPanel mainPane = getMainPane();

        // The icon is requested by name at size 32 from the running application instance.
        Icon icon = AbstractUIApplication.getInstance().getIcon("evtator", 32);
        JLabel iconLabel = new JLabel(icon);
        JLabel helloLabel = new JLabel("Hello world!");
        Font font = helloLabel.getFont().deriveFont(Font.BOLD, 24.0f);
        helloLabel.setFont(font);
        helloLabel.setAlignmentX(0.5f);
        iconLabel.setAlignmentX(0.5f);

        Box box = Box.createVerticalBox();
        box.add(Box.createVerticalGlue());
        box.add(helloLabel);
        box.add(Box.createVerticalStrut(40));
        box.add(iconLabel);
        box.add(Box.createVerticalGlue());
        // The CENTER constraint places the box in the main pane's central area.
        mainPane.add(box, BorderLayout.CENTER);
    }

    @Override
    public boolean isRefreshable() {
        // Returning true keeps the refresh action enabled at all times.
        return true;
    }

    @Override
    public void refresh(boolean showProgressDialog) {
        // showProgressDialog is ignored: each refresh only opens an information dialog over this
        // window.
        DialogFactory.showInfoDialog("", "Action \"Refresh\"", getWindowComponent());
    }
}
