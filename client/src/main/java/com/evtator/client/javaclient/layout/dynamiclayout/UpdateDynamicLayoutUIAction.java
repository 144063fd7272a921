/*
 * Reloads the selected layout document from the layout application and recomputes its box
 * positions from their constraints through DynamicLayoutUtil. The click handler only schedules the
 * work, and doAsync runs it later. doAsync holds the application lock for the whole run and checks
 * the enabled state again, since the selection may have changed after the click. When the layout
 * engine reports a resolver or constraints-parser error, selectBoxOnException tries to select the
 * offending box. It then rethrows the error as a UserErrorException so the user sees the message.
 */
package com.evtator.client.javaclient.layout.dynamiclayout;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.layout.dynamiclayout.ConstraintsParser;
import com.evtator.support.layout.dynamiclayout.DocumentAdapters;
import com.evtator.support.layout.dynamiclayout.DynamicLayout;
import com.evtator.support.layout.dynamiclayout.Geometry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
* Recalculate positions of boxes depending on their constraints.
*/
public class UpdateDynamicLayoutUIAction extends LayoutUIAction
{
    public UpdateDynamicLayoutUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml, false);
    }

    @Override
    protected boolean calculateEnabledStateSub()
    {
        // Enabled only when the application and the asset selection are both online and the user
        // has the global or the box-group permission; a document selection must also exist.
        if (layoutApplication.isOnline()
            && getAssetSelection().isOnline()
            && (PermissionManager.getPermission("all")
                || PermissionManager.getPermission("box_group_all")))
        {
            DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
            if (selection == null)
            {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception
    {
        // do the work asynchronously
        scheduleAsync("UpdateDynamicLayout");
    }

    @Override
    public void doAsync(Action action) throws Throwable
    {
        // A layout run has no known number of steps, so progress is shown as indeterminate with
        // just the application name in the log message.
        action.setIndeterminate(true);
        action.progressLog("layout-action-progress-message", new Object[]{layoutApplication.getName()});

        // Locking before the try means the finally block releases exactly this lock; if
        // lockApplication itself throws, no unlock is attempted.
        layoutApplication.lockApplication(action);
        // Stays null if the exception comes before the document has been reported, and in that
        // case selectBoxOnException selects nothing.
        PageBasedDocument document = null;
        try
        {
            // Checked again under the lock because the online state or the selection may have
            // changed since scheduling; returning here still unlocks through finally.
            if (!calculateEnabledState())
            {
                return;
            }

            // The document is requested again by the UID of the selected document and cast to a
            // page-based document before the dynamic layout is applied to it.
            DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
            document = PageBasedDocument.cast(
                layoutApplication.reportDocument(selection.getDocument().getUidEx(), new LayoutMessage.ReportOptions()));
            DynamicLayoutUtil.updateDynamicLayout(document);
        }
        catch (DynamicLayout.DynamicLayoutException ex)
        {
            // The lock is still held at this point; the finally block unlocks it after the
            // converted exception propagates.
            selectBoxOnException(ex, document);
            return; // not reached: selectBoxOnException always throws
        }
        finally
        {
            layoutApplication.unlockApplication(action);
        }
    }


    /**
     * Resolver errors identify the box through the layout item of their Geometry, but only when
     * that item is a DynamicBox; parser errors carry the box id directly. Both kinds become
     * UserErrorException with the original message, and any other DynamicLayoutException subtype
     * is rethrown unchanged, so every path ends in a throw.
     */
    static void selectBoxOnException(DynamicLayout.DynamicLayoutException ex, PageBasedDocument document) throws Exception
    {
        if (ex instanceof DynamicLayout.DynamicLayoutResolverException)
        {
            DynamicLayout.DynamicLayoutResolverException resolverException = (DynamicLayout.DynamicLayoutResolverException) ex;
            Geometry geo = resolverException.getGeometry();
            if (document != null && geo != null)
            {
                DocumentAdapters.IDocumentItem documentItem = geo.getLayoutItem();
                if (documentItem instanceof DynamicLayoutAdapters.DynamicBox)
                {
                    String uid = ((DynamicLayoutAdapters.DynamicBox) documentItem).getLayoutElementBox().getUid();
                    selectBox(uid, document);
                }
            }
            // Thrown whether or not a box could be selected, so the message always reaches the
            // user.
            throw new UserErrorException(resolverException.getMessage(), null);
        }
        else if (ex instanceof ConstraintsParser.ConstraintsParserException)
        {
            ConstraintsParser.ConstraintsParserException constraintsException = (ConstraintsParser.ConstraintsParserException) ex;
            if (document != null
                && constraintsException.getBoxId() != null)
            {
                selectBox(constraintsException.getBoxId(), document);
            }
            throw new UserErrorException(constraintsException.getMessage(), null);
        }
        throw ex;
    }

    /**
     * Builds one message that selects the box and reports the resulting selection, executes it,
     * and stores the reported selection as current. An unknown UID selects nothing, and any
     * exception is swallowed so that it cannot replace the layout error the caller is about to
     * throw.
     */
    private static void selectBox(String uid, PageBasedDocument document)
    {
        try
        {
            LayoutApplication layoutApplication = document.getLayoutApplication();
            LayoutElementBox box = document.getBoxByUid(uid);
            if (box != null)
            {
                LayoutMessage message = layoutApplication.createMessage();
                message.appendCmdSelect(new LayoutElement[]{box});
                String documentKey =
                    message.appendCmdReportSelection(LayoutDocument.getUidOrDf(document)).getDocumentKey();
                layoutApplication.executeMessage(message);
                layoutApplication.setCurrentDocumentSelection(message.getOutputXml(), documentKey);
            }
        }
        catch (Exception e)
        {
            // ignore
        }
    }
}
