/*
 * Menu action that runs one stored query, whose id comes from the menu item's key attribute.
 * getStoredQuery loads the UserParam from the cached tables and wraps its first child element in
 * an XMLAssetQuery. knownQuery records whether that lookup succeeded and gates the enabled state.
 * A change to the user_param cached table triggers refresh, which recomputes knownQuery, rebuilds
 * the label from the title attribute or the stored name, and fires property changes.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;

public class StoredSearchExecUIAction extends UIAction {
    private final int queryId;
    /**
     * Set in the constructor and again by update; calculateEnabledState relies on it rather than
     * doing a lookup.
     */
    private boolean knownQuery;

    public StoredSearchExecUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
        super(uiActionController, actionXml, menuItemXml);
        // A missing item XML or key attribute yields -1, which logs a warning and leaves
        // knownQuery false.
        queryId = menuItemXml != null ? menuItemXml.getAttrInt("key", -1) : -1;
        if (queryId < 0) {
            logger.warning("No query id specified in attribute 'key'");
        } else {
            // Warnings are logged only for this construction-time lookup; later lookups pass
            // false.
            knownQuery = getStoredQuery(queryId, true) != null;
        }
    }

    @Override
    public String getText() {
        if (text != null) {
            return text;
        }

        if (menuItemXml != null) {
            // An explicit title attribute takes precedence over the stored query's name.
            text = menuItemXml.getAttr("title");
            if (text != null) {
                return text;
            }

            int queryId = menuItemXml.getAttrInt("key", -1);
            // The key must be positive here, so key 0 falls back to super.getText.
            if (queryId > 0) {
                AssetQuery query = getStoredQuery(queryId, false);
                if (query != null) {
                    text = query.getName();
                    return text;
                }
            }
        }

        return super.getText();
    }

    private AssetQuery getStoredQuery(int id, boolean logWarnings) {
        // A negative id or an offline session returns null without logging.
        if ((id < 0) || !appSession.isOnline()) {
            return null;
        }

        UserParam userParam = ApplicationSession.getSession().getCachedTables().getEntry(UserParam.newPk(queryId));
        if (userParam == null) {
            if (logWarnings) {
                logger.warning("query with id " + id + " does not exist");
            }
            return null;
        }
        // The search XML is the first child element of the record's params.
        AXml searchXml = userParam.getParams().getFirstChildElement();
        if (searchXml == null) {
            if (logWarnings) {
                logger.warning("query with id " + id + " has no search XML attached");
            }
            return null;
        }
        return new XMLAssetQuery(id, userParam.getName(), searchXml);
    }

    private void update() {
        AssetQuery query = getStoredQuery(queryId, false);
        knownQuery = query != null;
        // Nulling text makes getText rebuild it from the title attribute or the stored name.
        this.text = null;
        getText();
        putValue(SHORT_DESCRIPTION, this.text);
        putValue(NAME, this.text);
        // The old value is passed as null, so AbstractAction fires the change even when the label
        // is unchanged.
        firePropertyChange(SHORT_DESCRIPTION, null, this.text);
        firePropertyChange(NAME, null, this.text);
    }

    @Override
    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }
        // Besides the base checks, the action needs a known query, an online session and an
        // asset-query service in the window.
        return knownQuery && appSession.isOnline() && (window.getService(AssetQueryInterface.class) != null);
    }

    @Override
    public void refresh() {
        update();
        super.refresh();
    }

    @Override
    public void uiActionPerformed(final ActionEvent event) throws Exception {
        // The query is loaded again at execution time instead of reusing the result behind
        // knownQuery.
        AssetQuery query = getStoredQuery(queryId, false);
        AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
        if ((queryService != null) && (query != null)) {
            queryService.executeQuery(query, new AssetQueryInterface.ExecutionParams(window, getActionStateListener()));
        }
    }

    @Override
    public void cachedTableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
        // Only changes to the user_param table affect this action.
        if ("user_param".equals(tableName)) {
            refresh();
        }
    }

}
