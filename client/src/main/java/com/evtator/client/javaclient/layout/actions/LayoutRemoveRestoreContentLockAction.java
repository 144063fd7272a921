/*
 * Sets or clears the content lock flag on a set of boxes in a page-based document. execute locks
 * the application, reports a fresh copy of the document and resolves the given boxes against it.
 * It then saves the document, changes each box's flag and applies the changes. Any exception rolls
 * the documents back, and the application is unlocked on every exit.
 */
package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.exception.UserCancelledException;

import java.util.Collection;

/**
 * Removes or restores the content lock flag for the provided box list.
 *
 */
public class LayoutRemoveRestoreContentLockAction extends Action {

    private final LayoutApplication layoutApplication;
    private final LayoutDocument document;
    private final Collection<LayoutElementBox> boxes;
    /**
     * True clears the lock and false restores it, since execute passes the negation to each box.
     */
    private final boolean isRemoveContentLock;

    public LayoutRemoveRestoreContentLockAction(LayoutApplication layoutApplication, LayoutDocument document, Collection<LayoutElementBox> boxes, boolean isRemoveContentLock) {
        this.layoutApplication = layoutApplication;
        this.document = document;
        this.boxes = boxes;
        this.isRemoveContentLock = isRemoveContentLock;
    }

    @Override
    public String getDescription() {
        if (isRemoveContentLock) {
            return appSession.getLocalizedString("action-layout-remove-content-lock");
        } else {
            return appSession.getLocalizedString("action-layout-restore-content-lock");
        }
    }

    protected void execute() throws UserCancelledException, Throwable {
        layoutApplication.lockApplication(this);
        try {
            // These early returns still run the finally block, so the application is always
            // unlocked again.
            if (document == null || document.isBook() || document.getAssetID() == -1) {
                return;
            }
            // report the prepared document (no adjustment, check)
            PageBasedDocument document = (PageBasedDocument) layoutApplication.reportDocument(this.document.getUid(), new LayoutMessage.ReportOptions());
            // The local document and boxes shadow the fields, so the edits apply to the boxes of
            // the freshly reported document.
            Collection<LayoutElementBox> boxes = document.resolve(this.boxes);
            if (boxes.isEmpty()) {
                return;
            }

            // Both saves come before any flag is touched.
            layoutApplication.saveDocument(document, null, true, false);
            layoutApplication.saveDocumentForRestore(document, 1);
            for (LayoutElementBox box : boxes) {
                // For example, isRemoveContentLock true gives setContentLock(false).
                box.setContentLock(!isRemoveContentLock);
            }
            layoutApplication.executeDocumentChanges(document);
            layoutApplication.reportSelection();
        } catch (Exception e) {
            // The exception is rethrown after the rollback, so the caller still sees the failure.
            layoutApplication.rollbackDocuments();
            throw e;
        } finally {
            layoutApplication.unlockApplication(this);
        }
    }
}
