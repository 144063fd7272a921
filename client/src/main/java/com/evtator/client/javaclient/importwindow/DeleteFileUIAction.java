/*
 * Removes the nodes currently selected in the import component's file tree. In initPhase2 it
 * registers as a SelectionListener and then keeps the latest selection array. It enables itself
 * only when a component exists and at least one node is selected.
 */
package com.evtator.client.javaclient.importwindow;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Delete file from import file tree.
 *
 */
public class DeleteFileUIAction extends UIAction implements SelectionListener {

    private ImportComponent importComponent;
    /**
     * Starts as an empty array rather than null, so the length checks work before any selection
     * event arrives.
     */
    private FileNode selectedNodes[] = new FileNode[0];

    public DeleteFileUIAction(
        ApplicationSession      appSession,
        AppWindow               abstractWindow,
        AXml                    actionXml
    ) {
        super(appSession, abstractWindow, actionXml);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
     */
    @Override
    public void initPhase2() {

        super.initPhase2();

        if (getAbstractWindow() instanceof ImportWindow) {
            this.importComponent = ((ImportWindow)this.getAbstractWindow()).
                getDockableComponentsController().getComponentByClass(ImportComponent.class);
            // Registers only in an ImportWindow; elsewhere no selection events arrive, and the
            // action stays disabled because the component is null.
            importComponent.addSelectionListener(this);
        }

        this.setEnabled(calculateEnabledState());
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void uiActionPerformed(ActionEvent ae) {
        logger.finer("uiActionPerformed");
        // An empty selection does nothing, even if the action is triggered while enabled.
        if (this.selectedNodes.length == 0) {
            return;
        }

        if (this.importComponent != null) {
            this.importComponent.removeFileNodes(this.selectedNodes);
        }
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
     */
    @Override
    public boolean calculateEnabledState() {
        if (this.importComponent == null) {
            return false;
        }

        return this.selectedNodes.length > 0;
    }

    @Override
    public void filesSelected(FileNode[] fileNodes) {
        // Replaced on every selection event, and the enabled state is recomputed right away, e.g.
        // an empty array disables the action.
        this.selectedNodes = fileNodes;
        this.setEnabled(calculateEnabledState());
    }

    @Override
    public void fileTreeChanged(FileTree fileTree) {
        // do nothing
    }

}
