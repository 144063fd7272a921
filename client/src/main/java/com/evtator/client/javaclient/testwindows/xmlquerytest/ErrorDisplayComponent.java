/*
 * Shows error text in a dockable panel and, once init has run, publishes a service through the
 * component context so other components can push error text into it. Until init is called no
 * service is registered and the text pane is not yet in the panel.
 */
package com.evtator.client.javaclient.testwindows.xmlquerytest;

import com.evtator.client.support.application.AppService;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextPane;

public class ErrorDisplayComponent extends AbstractDockableComponent {
    /**
     * Package-private so the service's inner class can write to it; each call to the service
     * replaces the whole text, and an empty string clears the display.
     */
    final JTextPane errorText = new JTextPane();

    public ErrorDisplayComponent() {
        super(new JPanel(new BorderLayout())); // Own JPanel as component
    }

    @Override
    public void init(ComponentContext ct) throws Exception {
        super.init(ct);
        JPanel panel = (JPanel) getComponent();
        panel.add(errorText);
        ct.registerService(ErrorDisplayService.class, new ErrorDisplayService() {
            @Override
            public void displayError(String text) {
                errorText.setText(text);
            }
        });
    }

    public interface ErrorDisplayService extends AppService {
        /** Displays the given errorText */
        void displayError(String errorText);
    }
}
