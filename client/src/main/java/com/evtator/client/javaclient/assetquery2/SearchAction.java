package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.JMenuItem;

public final class SearchAction extends UIAction {

    private static Logger logger = Logger.getLogger(SearchAction.class.getName());

    public static final int MAX_TITLE_LENGTH = 80;

    private final int id;
    private final String title;
    private final XMLAssetQuery query;

    /**
     * Constructor.
     *
     * @param id query ID
     * @param title query title
     * @param searchXml search definition XML
     * @param window the EvtaTor application window
     * @param action the XML definition of the EvtaTor application UI-Action
     */
    public SearchAction(int id, String title, AXml searchXml, AppWindow window, AXml action) {
        // The action XML is shortened before the superclass reads it, so the menu label is already
        // truncated.
        super(ApplicationSession.getSession(), window, prepareActionXml(title, action));

        this.title = (title != null) ? title : "";
        this.id = id;

        // Note that a "not-null" query will always be internal and not be fetched when executed. To make sure that all query searches
        // from the asset resource dialog are fetched dynamically all query IDs of such queries have be greater than zero.
        query = (id < 0) ? new XMLAssetQuery(id, title, searchXml) : null;
    }

    /**
     * Prepare action XML for super constructor.
     *
     * @param title query title
     * @param action action XML
     * @return prepared action XML
     */
    private static AXml prepareActionXml(String title, AXml action) {
        if (title == null) {
            title = "";
        } else if (title.length() > 80) {
            title = title.substring(0, 77) + "...";
        }

        action.setAttr("title", title);
        return action;
    }

    /**
     * @return ID of query
     */
    public int getId() {
        return id;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) {
        AssetQuery query = getQuery();

        if (query != null) {
            logger.info("execute query: " + query);

            // When the window offers no query service, the query is built but not run.
            AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
            if (queryService != null) {
                queryService.executeQuery(query, new AssetQueryInterface.ExecutionParams(window, window.getDefaultActionStateListener()));
            }
        }
    }

    AssetQuery getQuery() {
        if (query != null) {
            return query;
        } else {
            // The entry is read from the cached tables on every call, so a deleted or changed user
            // parameter takes effect on the next run.
            final UserParam userParam = (UserParam) (Object) ApplicationSession.getSession().getCachedTables().getEntry(UserParam.newPk(id));
            if (userParam == null) {
                logger.warning("query with id " + id + " does no longer exist");
                return null;
            }

            final AXml searchXml = userParam.getParams().getFirstChildElement();
            if (searchXml == null) {
                logger.warning("query with id " + id + " has no search XML attached");
                return null;
            }

            return new XMLAssetQuery(this.id, userParam.getName(), searchXml);
        }
    }

    public JMenuItem createMenuItem() {
        final JMenuItem item = new JMenuItem(this);
        // Only a title that was truncated for the label also gets the full text as its tooltip.
        if (title.length() > MAX_TITLE_LENGTH) {
            item.setToolTipText(title);
        }
        return item;
    }
}
