package com.evtator.client.support.serveractions;

import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.XmlFilter;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A server action.
 */
public class ServerAction {

    private final static Logger logger = Logger.getLogger(ServerAction.class.getName());

    /** Definition XML */
    private AXml xml;

    /** The XML containing any xml info sub nodes. */
    private AXml xmlInfoXml;

    /** The content of the "cmd-info" sub-node of the {@link #xml} */
    private AXml cmdInfoXml;

    /** The title. */
    private String title;

    /** Whether the server action is enabled.*/
    private boolean isEnabled;

    /** Determines whether this action shall be added in (right-click) menus to be invoked. */
    private boolean isShowInMenu;

    /** Determines whether this action shall be assumed to cause changes that need a complete refresh of the client. */
    private boolean isClientRefresh;

    /** The description. */
    private String description;

    /** The name. */
    private String name;

    /** The permission keys determining the action may called. */
    private List<String> permissionKeys = new ArrayList<String>();

    /** The filters for the selected assets. */
    private List<ServerActionFilter> filters;

    /**
     * Instantiates a new server action.
     *
     * @param xml the xml
     */
    private ServerAction(AXml xml) {
        super();
        this.xml = xml;
        updateAttributes();
    }

    /**
     * Creates a new ServerAction instance.
     * @param xml the xml definition.
     * @return the action or null if the given xml is not of type "server-action".
     */
    static ServerAction create(AXml xml) {
        // Missing cmd-info or type gives the empty string, so such definitions also produce null.
        String type = xml.get("cmd-info@type", "");
        if (!type.equals("server-action")) {
            return null;
        }
        return new ServerAction(xml);
    }

    /**
     * Returns whether this server action needs a certain number of selected assets (one or more).
     * @return whether this server action needs a certain number of selected assets (one or more).
     */
    public boolean needsSelection() {
        // Filters stay null unless at least one filter node exists in the definition.
        return filters != null;
    }

    private void updateAttributes() {
        // find may return null when there is no xml-info node; description and title are then null.
        xmlInfoXml = xml.find("xml-info");
        description = xmlInfoXml != null ? xmlInfoXml.get("@description", null) : null;
        // The title falls back to the description when no title is given.
        title = xmlInfoXml != null ? xmlInfoXml.get("@title", description) : description;
        // cmd-info must be present; create has already read its type.
        cmdInfoXml = xml.findEx("cmd-info");
        name = cmdInfoXml.get("@name", null);
        isEnabled = cmdInfoXml.getBoolean("@enabled", true);
        isShowInMenu = cmdInfoXml.getBoolean("server-action@show-in-menu", true);
        isClientRefresh = cmdInfoXml.getBoolean("server-action@client-refresh", false);
        // Cleared first so that repeated calls do not duplicate keys; permissions without a key
        // are skipped.
        permissionKeys.clear();
        for (AXml permission = cmdInfoXml.find("server-action.permissions.permission"); permission != null; permission = permission.findNext()) {
            String key = permission.getAttr("key");
            if(key != null) {
                permissionKeys.add(key);
            }
        }
        if (cmdInfoXml.find("server-action.filter") != null) {
            filters = new LinkedList<ServerAction.ServerActionFilter>();
            for (AXml filterDef : cmdInfoXml.findAll("server-action.filter")) {
                // A filter whose definition fails to build becomes one that always rejects, so the
                // action stays disabled instead of failing.
                filters.add(ServerActionFilter.create(this, filterDef));
            }
        }
    }

    /**
     * Determines whether if given selection is accepted by this action. Only makes sense for action that {@link #needsSelection()}.
     * @param selectionList the list of selected asset groups.
     * @param exprEvaluator Expression evaluator (may be null).
     * @return true if the action allows the given selection.
     */
    public synchronized boolean isEnabledForSelection(Collection<Collection<AXml>> selectionList, ExprEvaluator exprEvaluator) {
        // No filters means any selection is accepted, including an empty one.
        if (filters == null || filters.isEmpty()) {
            return true; // enable when there is no filter
        }
        // All cheap prechecks run before any full check, so the expression and XML matching only
        // run when every precheck passes.
        for (ServerActionFilter filter : filters) {
            if (!filter.preCheck(selectionList, exprEvaluator)) {
                return false;
            }
        }
        for (ServerActionFilter filter : filters) {
            if (!filter.accepts(selectionList, exprEvaluator)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether this action is enabled.
     * @return true if this action shall be enabled.
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Returns whether this action shall be shown in menus.
     * @return true if this action shall be shown in menus.
     */
    public boolean isShowInMenu() {
        return isShowInMenu;
    }

    /**
     * Returns a list of (mandatory) permission keys. The action may not been executed unless the
     * logged in user has all these permissions.
     * @return  a list of (mandatory) permission keys.
     */
    public List<String> getPermissionKeys() {
        return permissionKeys;
    }

    /**
     * Returns the title to show in the user interface.
     * @return the title to show in the user interface.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the description of this server action.
     * @return the description of this server action.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the "client-refresh" attribute value of the "server-action" sub-node of the "cmd-info" of this action's {@link #xml}.
     * @return whether the action shall cause a complete refresh of the client.
     */
    public boolean isClientRefresh() {
        return isClientRefresh;
    }

    /**
     * Returns the name.
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the XML containing any xml info sub nodes.
     * @return the XML containing any xml info sub nodes.
     */
    public AXml getXmlInfoXml() {
        return xmlInfoXml;
    }

    /**
     * Returns the content of the "cmd-info" sub-node of the {@link #xml}.
     * @return the content of the "cmd-info" sub-node of the {@link #xml}.
     */
    public AXml getCmdInfoXml() {
        return cmdInfoXml;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Abstract definition of a server action filter.
     */
    private static abstract class ServerActionFilter {
        /**
         * Checks if the given assets are accepted.
         * @param selectionList the list of selected asset groups.
         * @param exprEvaluator Expression evaluator (may be null).
         * @return true if the action allows the given selection.
         */
        public boolean preCheck(Collection<Collection<AXml>> selectionList, ExprEvaluator exprEvaluator) {
            return true;
        }

        /**
         * Checks if the given assets are accepted.
         * @param selectionList the list of selected asset groups.
         * @param exprEvaluator Expression evaluator (may be null).
         * @return true if the action allows the given selection.
         */
        public abstract boolean accepts(Collection<Collection<AXml>> selectionList, ExprEvaluator exprEvaluator);

        /**
         * Creates a new ServerActionFilter instance.
         * @param action the action.
         * @param filter the definition.
         * @return the new ServerActionFilter instance.
         */
        public static ServerActionFilter create(ServerAction action, AXml filter) {
            try {
                // Any condition attribute selects an expression filter; the XML filter is used
                // otherwise.
                if (filter.getAttr("condition") != null) {
                    // Inner class instance, so the filter can use the action's name in its log
                    // messages.
                    return action.new ExpressionServerActionFilter(filter);
                } else {
                    return new XmlServerActionFilter(filter);
                }
            } catch (Throwable exc) {
                // default to a always reject filter on configuration errors:
                return new ServerActionFilter() {
                    @Override
                    public boolean accepts(Collection<Collection<AXml>> selectionList, ExprEvaluator exprEvaluator) {
                        return false;
                    }
                };
            }
        }
    }

    /**
     * Filter for xml condition filter definitions.
     */
    private final static class XmlServerActionFilter extends ServerActionFilter {

        /** The filter condition */
        private final XmlFilter filter;

        /**
         * Creates a new XmlServerActionFilter instance.
         * @param filter the definition.
         */
        public XmlServerActionFilter(AXml filter) {
            this.filter = new XmlFilter(filter, filter.getAttrBoolean("multi-selection", false));
         }

        /* (non-Javadoc)
         * @see com.evtator.client.support.serveractions.ServerAction.ServerActionFilter#preCheck(java.util.Collection, com.evtator.support.expr.ExprEvaluator)
         */
        @Override
        public boolean preCheck(Collection<Collection<AXml>> selectionList, ExprEvaluator exprEvaluator) {
            // With node names given, some listed name has to be selected; without them, only the
            // selection count is limited.
            if (!this.filter.getNodeNameSet().isEmpty()) {
                // check we have one node of type
                boolean haveSelectedNode = false;
                for (String nodeName : this.filter.getNodeNameSet()) {
                    int count = getShortCount(nodeName, selectionList);
                    // A name counted before the first match is only rejected for multiple
                    // selection; names after the first matching one are not checked.
                    if (!this.filter.multiSelectionAllowed() && count > 1) {
                        return false;
                    }
                    // Stops at the first node name that has any selection.
                    if (count > 0) {
                        haveSelectedNode = true;
                        break;
                    }
                }
                if (!haveSelectedNode) {
                    return false;
                }
            } else {
                if (!this.filter.multiSelectionAllowed()) {
                    for (Collection<AXml> selectionXmls : selectionList) {
                        // Each group is checked on its own, so several single-item groups still
                        // pass.
                        if (selectionXmls.size() > 1) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /*
         * (non-Javadoc)
         * @see com.evtator.client.support.serveractions.ServerAction.ServerActionFilter#accepts(java.util.Collection, com.evtator.support.expr.ExprEvaluator)
         */
        @Override
        public boolean accepts(Collection<Collection<AXml>> selectionList, ExprEvaluator exprEvaluator) {
            return this.filter.matches(selectionList);
        }

        /**
         * Returns the count of selected nodes of the given node name.
         * @param nodeName the node name
         * @param selectionList the selection
         * @return the count of selected nodes.
         */
        private int getShortCount(String nodeName, Collection<Collection<AXml>> selectionList) {
            int count = 0;
            for (Iterable<AXml> selectionXmls : selectionList) {
                for (AXml selectionXml : selectionXmls) {
                    if (nodeName.equals(selectionXml.getNodeName())) {
                        // found one
                        if (++count == 2) {
                            return count; // we only want to know if there are one or more (two or more)
                        }
                    }
                }
            }
            return count;
        }
    }

    /**
     * Filter for condition expression definitions.
     */
    private final class ExpressionServerActionFilter extends ServerActionFilter {
        /** The filter condition */
        private final String condition;

        /** The parsed filter expression. */
        private final Expr expr;

        /**
         * Instantiates a new expression server action filter.
         * @param filter the definition.
         * @throws Exception if the condition cannot be parsed.
         */
        public ExpressionServerActionFilter(AXml filter) throws Exception {
            String condition = filter.getAttr("condition");
            // A leading equals sign is dropped before parsing, so "=expr" and "expr" give the same
            // expression.
            if (condition.startsWith("=")) {
                condition = condition.substring(1);
            }
            try {
                this.condition = condition;
                this.expr = ExprEvaluator.parseExpr(condition);
            } catch (Exception exc) {
                logger.log(Level.WARNING, "ServerAction \"" + name + "\": Cannot parse filter expression \"" + condition + "\"", exc);
                // Rethrown after logging so create returns the always rejecting filter.
                throw exc;
            }
        }

        /*
         * (non-Javadoc)
         * @see com.evtator.client.support.serveractions.ServerAction.ServerActionFilter#accepts(java.util.Collection, com.evtator.support.expr.ExprEvaluator)
         */
        @Override
        public boolean accepts(Collection<Collection<AXml>> selectionList, ExprEvaluator exprEvaluator) {
            // enable if the "condition" expression returns true:
            try {
                // A null evaluator throws here and is caught below, so the filter then rejects.
                Object result = exprEvaluator.evalExprEx(this.expr);
                // A result that cannot be read as a boolean counts as false.
                return TypeConversion.toBoolean(result, false);
            } catch (Throwable exc) {
                logger.log(Level.WARNING, "ServerAction \"" + name + "\": Cannot evaluate filter expression \"" + this.condition + "\"", exc);
                return false;
            }
        }
    }
}
