/*
 * Puts a search text field in the toolbar and runs an asset query built from its text through the
 * window's AssetQueryInterface service. Each edit to the field calls the DelayedUpdater, whose
 * runnable is executeFunnelQuery. That method either builds the query from a configured XSL
 * stylesheet or adds a single condition on a feature key, and text shorter than minChars clears
 * the current query instead. A service listener empties the field when a query from another source
 * becomes current, using the queryDisabled flag so that clearing does not start a new search. When
 * the field loses focus, the query built here is added to the query history, and on a normal
 * startup the field takes the focus once the tab title is set.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.QueryHistoryService;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppServiceRef;
import com.evtator.client.support.assetquery.AbstractAssetQueryServiceListener;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.application.WindowFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathNodes;
import com.evtator.support.xml.xpath.XPathType;
import com.evtator.support.xml.xpath.XslParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Quick search toolbar text field. Generates an AssetQuery and executes it via the window's
 * AssetQueryInterface service. Default configuration issues simple full text search.
 */
public class AssetQuickSearchUIAction extends UIAction {
    /**
     * Marker subclass: the instanceof MyQuery checks in the service listener and in
     * addQueryToHistory use it to tell queries built by this field apart from all other queries.
     */
    private static final class MyQuery extends XMLAssetQuery {
        MyQuery() {
        }

        MyQuery(AXml queryXml) {
            super(queryXml);
        }
    }

    /**
     * Built in initPhase2 from the params xsl:stylesheet element; it stays null when the element
     * is absent or fails to parse, and executeFunnelQuery then uses the single featureKey
     * condition instead.
     */
    private XPathExpr xsltExpr;
    /**
     * Holds the service that last ran a query from this field, and addQueryToHistory reads it; it
     * is reset to an empty reference when another query takes over, so a later focus loss records
     * nothing.
     */
    private AppServiceRef<AssetQueryInterface> queryServiceRef = new AppServiceRef<>();
    private String featureKey;
    private JTextField textField;
    /**
     * Document changes call updateLater on it, and its runnable calls executeFunnelQuery after the
     * configured delay.
     */
    private DelayedUpdater updater;
    /**
     * Text shorter than this clears the current query instead of searching; with the default of 2,
     * a single character clears.
     */
    private int minChars;
    /**
     * True only while the service listener empties the field, so the document events and
     * executeFunnelQuery do not start a query during that time.
     */
    private boolean queryDisabled;

    /**
     * Instantiates the action and adds a document listener to the text field.
     *
     * @param uiActionController parent controller of the action
     * @param actionXml loaded XML definition of action
     * @param menuItemXml menuItem XML of action
     */
    public AssetQuickSearchUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
        super(uiActionController, actionXml, menuItemXml);

        // The width from params@width (default 180) is used for the minimum, maximum and preferred
        // sizes, so the toolbar layout can neither stretch nor shrink the field.
        int width = actionXml.getInt("params@width", 180);
        textField = new JTextField();
        textField.setMinimumSize(new Dimension(width, textField.getMinimumSize().height));
        textField.setMaximumSize(new Dimension(width, textField.getMaximumSize().height));
        textField.setPreferredSize(new Dimension(width, textField.getPreferredSize().height));
        // All three document events schedule a query unless the field is being cleared by the
        // service listener.
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void removeUpdate(DocumentEvent e) {
                if (!queryDisabled) {
                    updater.updateLater();
                }
            }
            @Override public void insertUpdate(DocumentEvent e) {
                if (!queryDisabled) {
                    updater.updateLater();
                }
            }
            @Override public void changedUpdate(DocumentEvent e) {
                if (!queryDisabled) {
                    updater.updateLater();
                }
            }
        });
        // The query is recorded when the user leaves the field, not on each edit.
        textField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                addQueryToHistory();
            }
        });
        // Used only when no XSL stylesheet is configured.
        featureKey = actionXml.get("params@search-feature", "evtator:text.meta");
        minChars = actionXml.getInt("params@min-chars", 2);

        int delay = actionXml.getInt("params@delay-ms", 400);
        updater = new DelayedUpdater(delay, new Runnable() {
            @Override public void run() {
                executeFunnelQuery();
            }
        });

        // Keeps the field in step with the current search: another query replacing this field's
        // query makes its text obsolete.
        registerService(AssetQueryInterface.AssetQueryServiceListener.class, new AbstractAssetQueryServiceListener() {
            @Override public void searchDefinitionChanged(AssetQueryInterface service, AssetQuery query) {
                // A null query and this field's own MyQuery are ignored, so only a query from
                // another source clears the text.
                if (query != null && !(query instanceof MyQuery)) {
                    // If the user interacts with the Machinery or use another QuickSearch, clear this SearchField.
                    queryServiceRef = new AppServiceRef<>();

                    // setText is skipped on an empty field, so no needless document events fire.
                    if (!textField.getText().isEmpty()) {
                        queryDisabled = true;
                        // The finally block restores the flag even if setText throws; otherwise
                        // the field would never query again.
                        try {
                            textField.setText("");
                        } finally {
                            queryDisabled = false;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void initPhase2() {
        // read xslt
        AXml xslStylesheet = actionXml.find("params.xsl:stylesheet");
        if (xslStylesheet != null) {
            try {
                // A parse failure is only logged and leaves xsltExpr null, which falls back to the
                // feature-key query.
                xsltExpr = new XslParser().parse(xslStylesheet);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error parsing xsl", e);
            }
        }

        // without a special startup mode, focus the field once the tab title is set
        WindowFactory.StartupMode startupMode = (WindowFactory.StartupMode) getComponent().getContext()
                .getProperty("startupMode", WindowFactory.StartupMode.NONE);
        // Only a window opened without a special startup mode gets the one-time focus listener.
        if (startupMode == WindowFactory.StartupMode.NONE) {
            getComponent().getComponent().addPropertyChangeListener(new SimplePropertyChangeListener());
        }

        // The superclass init runs after xsltExpr is set.
        super.initPhase2();
    }

    /**
     * Executes query built from the text field.
     */
    private void executeFunnelQuery() {
        // A run that was scheduled earlier is dropped while the field is being cleared.
        if (queryDisabled) {
            return;
        }

        AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
        // The reference is replaced even when the service is null, so addQueryToHistory then
        // records nothing.
        queryServiceRef = new AppServiceRef<>(queryService);
        if (queryService == null) {
            return;
        }

        String searchValue = textField.getText();
        // Example: with minChars 2, the text "a" clears any current query, while "ab" runs a
        // search.
        if (searchValue.length() < minChars) {
            if (queryService.getCurrentQuery() != null) {
                queryService.clearQuery();
            }
        } else {
            MyQuery query;
            if (xsltExpr != null) {
                try {
                    // create condition from given XSL using the input value
                    AXml systemXml = AbstractApplication.getInstance().getSystemInfoXML("system");
                    // The stylesheet runs with the action XML as its context node, the field text
                    // in $search and the system info XML in $system.
                    XPathContext context = new XPathContext(new XPathNodes(Collections.singletonList(actionXml)));
                    context.setLocale(appSession.getLocale());
                    context.setVariable("search", searchValue);
                    context.setVariable("system", new XPathNodes(Collections.singletonList(systemXml)));
                    Object result = xsltExpr.eval(context);
                    // Only the first node of the result is used.
                    AXml queryXml = IterableFj.first(XPathType.toAXmls(result));
                    // For a result node of type 4 or 3, the query is taken from its first child
                    // element instead.
                    if (queryXml != null && (queryXml.getNodeType() == 4 || //
                            queryXml.getNodeType() == 3)) {
                        queryXml = queryXml.getFirstChildElement();
                    }
                    // An empty result or a missing child element only logs a warning and runs no
                    // query.
                    if (queryXml == null) {
                        logger.warning("XSLT returned no query XML");
                        return;
                    }
                    // A deep mutable clone is made, so the query does not share nodes with the
                    // stylesheet result.
                    query = new MyQuery(queryXml.cloneMutableDeep());
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error evaluating XSLT to build query", e);
                    return;
                }
            } else {
                // Default query, for example the condition evtator:text.meta = "ab" when no
                // search-feature param is given.
                query = new MyQuery();
                query.addCondition(featureKey, searchValue);
            }

            query.setUserSortingDisabled(true);
            // History is not recorded while the query runs; addQueryToHistory records it when the
            // field loses focus.
            query.setHistoryDisabled(true);
            AssetQueryInterface.ExecutionParams p = new AssetQueryInterface.ExecutionParams(window,
                    window.getDefaultActionStateListener());
            queryService.executeQuery(query, p);
        }
    }

    @Override
    public boolean calculateEnabledState() {
        // Enabled only if the superclass allows it, the window is enabled, the session is online
        // and the query service exists and allows generic queries.
        if (!super.calculateEnabledState()) {
            return false;
        }
        // Returns false when the window is disabled or the session is offline; either condition
        // alone disables the action.
        if (!(window.isWindowEnabled()) || !appSession.isOnline()) {
            return false;
        }
        AssetQueryInterface queryService = getService(AssetQueryInterface.class);
        return (queryService != null && queryService.isGenericQueryAllowed());
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
        // not needed
    }

    @Override
    public boolean useCustomToolbarComponent() {
        // The action is shown only as the custom component below, so uiActionPerformed and the
        // menu methods have nothing to do.
        return true;
    }

    @Override
    public JComponent createCustomToolbarComponent() {
        // schematic: [JLabel(icon) JTextField]
        TransparentPanel component = new TransparentPanel(new BorderLayout());
        component.add(new JLabel(getIcon()), BorderLayout.WEST);
        // Without a constraint, BorderLayout places the field in the center, so it takes the space
        // to the right of the icon.
        component.add(textField);
        // The height is set to the toolbar button height.
        component.setSize(component.getWidth(), TOOLBAR_BUTTON_SIZE.height);
        return component;
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        // not needed
        return null;
    }

    @Override
    public JComponent initContextMenuItem2(JMenuItem menuItem, JComponent menu, AXml itemXml,
            AbstractApplication appManager) {
        return null;
    }

    /**
     * Adds the last AssetQuery to the history.
     */
    private void addQueryToHistory() {
        AssetQueryInterface queryService = queryServiceRef.getService();
        if (queryService != null) {
            // The history gets only a current query that is still a MyQuery, meaning no other
            // query has replaced it since this field ran.
            AssetQuery query = queryService.getCurrentQuery();
            if (query instanceof MyQuery) {
                QueryHistoryService historyService = window.getService(QueryHistoryService.class);
                if (historyService != null) {
                    historyService.addToHistory(query);
                }
            }
        }
    }

    /**
     * Sets focus to the text field.
     */
    private void requestFocus() {
        textField.requestFocusInWindow();
    }

    /**
     * PropertyChange listener to the search field focus.
     */
    private class SimplePropertyChangeListener implements PropertyChangeListener {

        /**
         * On the first tab-title property change, focus is requested after 1000 ms and the
         * listener removes itself, so the focus moves only once.
         */
        @Override public void propertyChange(PropertyChangeEvent evt) {
            if (evt != null && evt.getPropertyName() != null && evt.getPropertyName().equals("tab-title-client-property")) {
                // request the focus with a delay
                UIUtilities.invokeNoWait(new Runnable() {
                    @Override public synchronized void run() {
                        requestFocus();
                    }
                }, 1000);
                getComponent().getComponent().removePropertyChangeListener(this);
            }
        }

    }
}
