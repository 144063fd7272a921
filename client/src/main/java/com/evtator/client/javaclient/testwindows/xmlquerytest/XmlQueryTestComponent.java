/*
 * Lets a user type an XML query, parse it and send it to every registered asset query service,
 * then routes the outcome to the error and XML display services. The Search button triggers the
 * parse and execution; the query observer writes the pretty-printed result to the XML display and
 * clears the error display, or the reverse on failure. A registered service listener keeps the
 * text field in sync when a query service reports a changed search definition, and shows that
 * service's errors. Since init stores the context used by all display calls, it must run before
 * any search.
 */
package com.evtator.client.javaclient.testwindows.xmlquerytest;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.assetquery.AbstractAssetQueryServiceListener;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.misc.ETextPaneUtil;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.xml.sax.SAXException;

/**
 * First test component to execute queries via xml. Includes the {@link ETextPane} to write or to paste a xml query in it.
 * After you executed the change action, the xml query will be executed by the registered query services and the result
 * and error (if any) will be written in the {@link ErrorDisplayComponent} and in the {@link XmlDisplayComponent}.
 */
public class XmlQueryTestComponent extends AbstractDockableComponent {
    private final ETextPane expressionField = new ETextPane();
    /**
     * Set in init; the display helpers read services from it, so it is null until init has run.
     */
    private ComponentContext context;

    public XmlQueryTestComponent() {
        super(new JPanel(new BorderLayout())); // Own JPanel as component
    }

    /**
     * displays the given text
     */
    private void printBoth(String resultMsg, String errorMsg) {
        // Each display call sends to every registered service of that type, and nothing shows when
        // none is registered; one of the two texts is usually empty, which clears that display.
        for (ErrorDisplayComponent.ErrorDisplayService ed : context.getServices(ErrorDisplayComponent.ErrorDisplayService.class)) {
            ed.displayError(errorMsg);
        }
        for (XmlDisplayComponent.XMLDisplayService xd : getContext().getServices(XmlDisplayComponent.XMLDisplayService.class)) {
            xd.displayXML(resultMsg);
        }
    }

    /**
     * Displays an error mesage
     */
    private void printError(String message) {
        // Passes an empty result so the XML display is cleared while the error is shown.
        printBoth("", message);
    }

    /**
     * execute the query
     */
    private void change() {
        try {
            // Malformed XML raises SAXException here, before any query service is called, and is
            // shown as an error.
            XMLAssetQuery xaq = new XMLAssetQuery(CXmlUtil.parse(expressionField.getText()));
            AbstractWindow window = getController().getWindow();
            // The execution parameters bind the query to this component's window and that window's
            // default action state listener.
            AssetQueryInterface.ExecutionParams ep = new AssetQueryInterface.ExecutionParams(window, window.getDefaultActionStateListener());
            ep.setObserver(new AssetQueryInterface.QueryObserver() {

                @Override
                public void queryFinished(AssetQuery query, AXml resultXml) {
                    // Normalizes the result XML before pretty-printing it and clears any earlier
                    // error text.
                    printBoth(resultXml.normalize().toStringPretty(), "");
                }

                @Override
                public void queryCanceled(AssetQuery query) {
                    // dummy
                }

                @Override
                public void queryError(AssetQuery query, Throwable e) {
                    printError(e.getMessage());
                }
            });

            // The same parsed query and parameters are handed to each registered query service in
            // turn; with no service registered the click has no visible effect.
            for (AssetQueryInterface aqi : context.getServices(AssetQueryInterface.class)) {
                aqi.executeQuery(xaq, ep);
            }
        } catch (SAXException sax) {
            printError(sax.getMessage());
        } catch (Exception e) {
            // Exceptions other than parse errors are only printed to the standard error stream and
            // never reach the error display.
            e.printStackTrace();
        }
    }

    @Override
    public void init(ComponentContext ct) throws Exception {
        super.init(ct);
        // Stored first, because the Search button and the listener below both rely on it through
        // the display helpers.
        context = ct;
        JPanel panel = (JPanel) getComponent();

        // Toolbar
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(toolbar, BorderLayout.NORTH);

        // Search button
        JButton searchButton = new JButton("Search");
        searchButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs the parse and query synchronously on the event thread; the results arrive
                // later through the observer.
                change();
            }
        });
        toolbar.add(searchButton);

        // Expression
        expressionField.setText("<query type=\"asset\" xmlns:corpus=\"http://www.evtator.com/xml/3.0.0/corpus\"/>");

        // Add ETextPane to the component
        Box box = Box.createVerticalBox();
        EScrollPane esp1 = new EScrollPane(expressionField);
        // Configures the query field for XML editing, reading its settings from the context
        // preferences.
        ETextPaneUtil.setupForMimetype(expressionField, esp1, new XmlPrefsNode(ct.getPreferences()), "text/xml");
        box.add(esp1);

        panel.add(box, BorderLayout.CENTER);

        // Register service listener
        ct.registerService(AssetQueryInterface.AssetQueryServiceListener.class, new AbstractAssetQueryServiceListener() {

            @Override
            public void searchDefinitionChanged(AssetQueryInterface service, AssetQuery query) {
                // Notifications without both a service and a query are ignored.
                if (service != null && query != null) {
                    String pretty = query.getSearchXmlForSave().normalize().toStringPretty();
                    // The field is rewritten only when its text differs from the query's
                    // normalized pretty form, so matching text is left untouched.
                    if (expressionField.getText().compareTo(pretty)!=0) {
                        expressionField.setText(query.getSearchXmlForSave().toStringPretty());
                    }
                }
            }

            @Override
            public void queryError(AssetQueryInterface service, AssetQuery query, Throwable ex) {
                // Errors from any query service are shown in the error display and clear the XML
                // display.
                printError(ex.getMessage());
            }
        });
    }
}
