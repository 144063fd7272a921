package com.evtator.support.scenegraph;

/** Names of user properties of nodes. */
public final class SGNodeProperties {

    /**
     * The names are keys for SGNode.setUserProperty and getUserProperty.
     */
    private SGNodeProperties() {
    }

    /** The tool tip text (String) shown over the node. */
    public static final String NODE_PROPERTY_TOOL_TIP = "tooltip";
}
