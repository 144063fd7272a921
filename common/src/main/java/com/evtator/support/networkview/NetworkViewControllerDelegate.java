package com.evtator.support.networkview;

/** Acts on the user's choices in a network view. */
public interface NetworkViewControllerDelegate {
    /**
     * Called with the relation under the click; never with null.
     */
    void handleRelationsSelected(RelationItem relationItem);
}
