/*
 * Bundles the collaborators that a column view and its drag-and-drop container share: the owning
 * dockable component, the query model, the asset selection, the drop handler and an optional
 * viewer event handler. Every field is final and set once by the constructor, which checks none of
 * them for null.
 */
package com.evtator.client.javaclient.assetquery2.columnview;

import com.evtator.client.javaclient.assettable.AssetQueryModelInterface2;
import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.javaclient.assettable.AssetViewerEventHandler;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.uisupport.docking.DockableComponent;

public class ColumnViewContext {

    public final DockableComponent dockableComponent; // the dockable component that contains this column view
    public final AssetQueryModelInterface2 queryModel; // the current tree model
    public final AssetSelection assetSelection;
    public final AssetViewerDropHandler dropHandler;
    /**
     * May be null. AssetColumnView then throws UnsupportedOperationException on a double-click or
     * a context-menu request.
     */
    public final AssetViewerEventHandler assetViewerEventHandlerOpt;

    public ColumnViewContext(DockableComponent dockableComponent,
                             AssetQueryModelInterface2 queryModel, AssetSelection assetSelection,
                             AssetViewerDropHandler dropHandler, AssetViewerEventHandler assetViewerEventHandlerOpt) {
        this.dockableComponent = dockableComponent;
        this.queryModel = queryModel;
        this.assetSelection = assetSelection;
        this.dropHandler = dropHandler;
        this.assetViewerEventHandlerOpt = assetViewerEventHandlerOpt;
    }

}
