/*
 * Lets the user change the page size of the currently selected layout document. The action is
 * enabled only when the application and asset selection are online, the user holds one of two
 * permissions, and a document is selected. Triggering it schedules doAsync in the background.
 * doAsync locks the application, loads the page-based document and shows an XML dialog on the UI
 * thread to fill a "size" element. It then converts that element's width and height to points and
 * applies them through DynamicLayoutUtil, unlocking in finally whatever the outcome.
 */
package com.evtator.client.javaclient.layout.dynamiclayout;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.xpath.XPathFunctImplClient;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.layout.dynamiclayout.DynamicLayout;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UI action to change the page size of the whole document.
 */
public class ChangePageSizeUIAction extends LayoutUIAction {

    public ChangePageSizeUIAction(ApplicationSession appSession, AppWindow comp, AXml content) {
        super(appSession, comp, content, false);
    }


    @Override
    protected boolean calculateEnabledStateSub() {
        // Either permission suffices, but both online checks must pass.
        if (!layoutApplication.isOnline() || !getAssetSelection().isOnline() || !(PermissionManager.getPermission("all") || PermissionManager.getPermission("box_group_all"))) {
            return false;
        }
        DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();
        if (documentSelection == null) {
            return false;
        }

        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        scheduleAsync("ChangePageSize");
    }

    @Override
    public void doAsync(Action action) throws Throwable {
        action.setIndeterminate(true);

        action.progressLog("layout-action-progress-message", new Object[] { layoutApplication.getName() });
        layoutApplication.lockApplication(action);
        PageBasedDocument pageDoc = null;
        try {
            // The state is checked again because it may have changed between scheduling and
            // running; returning here still releases the lock through finally.
            if (!calculateEnabledState()) {
                return;
            }

            DocumentSelection ds = layoutApplication.getCurrentDocumentSelection();
            pageDoc = PageBasedDocument.cast(layoutApplication.reportDocument(ds.getDocument().getUidEx(), new LayoutMessage.ReportOptions()));
            AssetRef assetRef = layoutApplication.getDocumentAssetRef(pageDoc, -2);

            AXml sizeXml = AXml.createElement("size");
            // Show dialog

            showDialog(assetRef, "dialog-layout-change-page-size", sizeXml);

            CachedTablesInterface cachedTables = new XPathFunctImplClient.ClientCachedTables();

            // A missing unit attribute falls back to "mm"; both dimensions are converted from that
            // unit to "[pnt]" before the page size is changed.
            String unit = sizeXml.getAttr("unit", "mm");
            double width = Units.convertValue(sizeXml.getAttrDouble("width"), unit, "[pnt]", cachedTables);
            double height = Units.convertValue(sizeXml.getAttrDouble("height"), unit, "[pnt]", cachedTables);

            DynamicLayoutUtil.changePageSize(pageDoc, width, height, true);

        } catch (DynamicLayout.DynamicLayoutException ex) {
            // The failing box is selected so the user can see which constraint could not be
            // resolved.
            UpdateDynamicLayoutUIAction.selectBoxOnException(ex, pageDoc);
        } finally {
            layoutApplication.unlockApplication(action);
        }

    }

    /**
     * Runs a modal XML editor dialog on the given element; the caller reads the width, height and
     * unit attributes back from that same element once the dialog has been confirmed.
     */
    private void showDialog(AssetRef assetRef, String dialogId, AXml element) throws UserCancelledException {

        try {
            final ApplicationSession appSession = layoutApplication.getSession();

            final XMLDialogDescription dialogDescription = new XMLDialogDescription();
            dialogDescription.type = dialogId;
            dialogDescription.content = new AXml[] { element };
            dialogDescription.cachedTableGenerator = appSession.getCachedTableGenerator();
            dialogDescription.title = appSession.getLocalizedString("change-page-format", new Object[0]);

            DomainAccess[] accesses = { assetRef.getAsset().getDomainAccess() };
            dialogDescription.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(accesses, true, false);
            dialogDescription.owner = layoutApplication.getOwnerWindowComponent();

            // The current action's indicator is hidden while the modal dialog is open; it is shown
            // again only on confirmation, because a cancel throws before reaching show.
            layoutApplication.getCurrentActionEx().hide();

            // invokeAndWait runs the dialog on the UI thread and blocks this background thread
            // until it closes; a missing or non-boolean dialog result counts as false, that is,
            // cancelled.
            if (!UIUtilities.invokeAndWait(new Task<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    XmlEditorAppDialog2 dialog2 = XmlEditorAppDialog2.createDialog(XmlEditorAppDialog2.class, dialogDescription);
                    dialog2.showWindow();
                    return TypeConversion.toBoolean(dialog2.getResult(), false);
                }
            })) {
                throw new UserCancelledException();
            }
            layoutApplication.getCurrentActionEx().show(500);

        } catch (XMLEditorException e) {
            // Editor failures are rethrown unchecked, so they propagate out of doAsync instead of
            // being treated as a cancel.
            throw new RuntimeException(e);
        }
    }

}
