/*
 * Sample dockable component that shows a bold greeting above the application's icon, centred in a
 * panel that has the context's toolbar at the top. It also registers a Refreshable service through
 * the context, so a refresh on this component opens an information dialog instead of reloading
 * anything.
 */
package com.evtator.client.javaclient.samples;

import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.util.DialogFactory;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HelloWorldComponent extends AbstractDockableComponent {

    public HelloWorldComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        JPanel panel = (JPanel) getComponent();
        context.installToolbar(panel, BorderLayout.NORTH);

        Icon icon = AbstractUIApplication.getInstance().getIcon("evtator", 32);
        JLabel iconLabel = new JLabel(icon);
        JLabel helloLabel = new JLabel("Hello world!");
        Font font = helloLabel.getFont().deriveFont(Font.BOLD, 24.0f);
        helloLabel.setFont(font);
        // Both labels use 0.5 alignment so the vertical box centres them across its width, and the
        // glue above and below centres the whole stack vertically.
        helloLabel.setAlignmentX(0.5f);
        iconLabel.setAlignmentX(0.5f);

        Box box = Box.createVerticalBox();
        box.add(Box.createVerticalGlue());
        box.add(helloLabel);
        // This strut keeps a fixed 40-pixel gap between the text and the icon.
        box.add(Box.createVerticalStrut(40));
        box.add(iconLabel);
        box.add(Box.createVerticalGlue());
        panel.add(box, BorderLayout.CENTER);

        // register Refreshable action
        context.registerService(Refreshable.class, new Refreshable() {
            @Override
            public void refresh() {
                // The controller's window component is the dialog's parent, so the dialog appears
                // over the window that holds this component.
                DialogFactory.showInfoDialog("", "Action \"Refresh\"", getController().getWindowComponent());
            }

            @Override
            public boolean isRefreshable() {
                // Returning true keeps the refresh action enabled at all times.
                return true;
            }
        });
    }
}
