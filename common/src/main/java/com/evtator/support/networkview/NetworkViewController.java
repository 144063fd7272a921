package com.evtator.support.networkview;

/** Passes data to a network view and the user's clicks on relations to the delegate. */
public class NetworkViewController {

    private final NetworkView view;
    private final NetworkViewControllerDelegate delegate;

    public NetworkViewController(NetworkView view, NetworkViewControllerDelegate delegate) {
        this.view = view;
        this.delegate = delegate;
    }

    /** Shows the data; null empties the view. */
    public void modelChanged(NetworkViewData data) {
        // Each call rebuilds the whole scene.
        view.setData(data);
    }

    public void handleMousePressed(int x, int y) {
        // Clicks on nodes without a relation, or on empty space, are ignored.
        RelationItem item = view.getRelationItemAt(x, y);
        if (item != null) {
            delegate.handleRelationsSelected(item);
        }
    }
}
