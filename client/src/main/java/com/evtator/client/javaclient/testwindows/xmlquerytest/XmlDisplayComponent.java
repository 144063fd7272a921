/*
 * Shows XML text in a scrollable, XML-aware text pane inside a dockable panel and registers a
 * display service through the component context. Other components call that service to put
 * formatted results into the pane, so init must run before any text can arrive.
 */
package com.evtator.client.javaclient.testwindows.xmlquerytest;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.misc.ETextPaneUtil;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * Displays XML text and offers it as {@link XMLDisplayService}.
 */
public class XmlDisplayComponent extends AbstractDockableComponent {
    private final ETextPane expressionField = new ETextPane();

    public XmlDisplayComponent() {
        super(new JPanel(new BorderLayout())); // Own JPanel as component
    }

    @Override
    public void init(ComponentContext ct) throws Exception {
        super.init(ct);
        JPanel panel = (JPanel) getComponent();
        // Expression
        expressionField.setText("");

        // Add ETextPane to the component
        Box box = Box.createVerticalBox();
        EScrollPane esp1 = new EScrollPane(expressionField);
        // Configures highlighting and editing for XML, reading its settings from the preferences
        // held by the component context.
        ETextPaneUtil.setupForMimetype(expressionField, esp1, new XmlPrefsNode(ct.getPreferences()), "text/xml");
        box.add(esp1);

        panel.add(box, BorderLayout.CENTER);
        // Every call replaces the full pane content with the given text, so passing an empty
        // string clears the earlier result.
        ct.registerService(XMLDisplayService.class, new XMLDisplayService() {
            @Override
            public void displayXML(String prettyText) {
                expressionField.setText(prettyText);
            }
        });
    }

    public interface XMLDisplayService extends AppService {
        /**
         * Displays the given prettyText
         */
        void displayXML(String prettyText);
    }
}
