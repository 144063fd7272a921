/*
 * Turns server commands into Swing interaction in the Java client. showAssetDialog copies the
 * assets matched in the command XML into temporary assets, edits them in a modal EditAssetDialog
 * and writes the confirmed XML back into the command. assetQuery and assetQueryTab only schedule
 * work on the Swing event thread and return null at once. assetQueryTab tries to add a tab to the
 * owning query window and falls back to assetQuery when it cannot.
 */
package com.evtator.client.javaclient.util;

import com.evtator.client.javaclient.assetquery2.AssetQueryComponent;
import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.javaclient.dialogs.EditAssetDialog;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindowAdapter;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.serveractions.UIServerActionHandler;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Class for handling of Java client specific server actions.
 */
public class JavaClientServerActionHandler extends UIServerActionHandler
{
    /**
     * Kept locally as well as passed to the superclass, so the handler can hide and re-show the
     * action, find its owner window and reach its logger.
     */
    private final Action action;

    public JavaClientServerActionHandler(String commandName, Action action)
    {
        super(commandName, action);
        this.action = action;
    }

    @Override
    public AXml showAssetDialog() throws Exception, UserCancelledException
    {
        // The source path selects the asset elements in cmdXml. The same path is evaluated again
        // after the dialog to find the nodes to replace.
        final String source = currentCmdXml.getEx("@source");
        final String dialogType = currentCmdXml.getEx("@type");
        // validating and transactional both default to true when their attribute is absent.
        // permissionKey stays null when it is missing.
        final boolean validating = currentCmdXml.getAttrBoolean("@validating", true);
        final boolean transactional = currentCmdXml.getAttrBoolean("@transactional", true);
        final String permissionKey = currentCmdXml.getAttr("@permission-key");

        List<AssetRef> assetRefs = new LinkedList<>();
        for (AXml assetXml : cmdXml.findAll(source))
        {
            // The dialog edits a deep mutable copy, so cmdXml is untouched until the user confirms
            // and the edited XML is copied back below.
            assetXml = assetXml.cloneMutableDeep();
            AssetRef assetRef = AssetFactory.createTempAsset(appSession.getDatabaseName(),
                assetXml);
            assetRefs.add(assetRef);

            // Chooses how the copy is bound for editing: transactional attachment by default,
            // plain attachment when @transactional is false.
            if (transactional)
            {
                DXml.attachDXmlTransactional(assetXml);
            }
            else
            {
                DXml.attachDXml(assetXml);
            }
        }

        // The array order follows the findAll order. The write-back loop relies on that order to
        // pair each edited asset with its original node.
        final AssetRef[] assetRefArr = assetRefs.toArray(new AssetRef[assetRefs.size()]);
        action.hide();

        final XMLDialogDescription dialogDesc = new XMLDialogDescription();
        dialogDesc.type = dialogType;
        dialogDesc.isModal = true;
        dialogDesc.permissionKey = permissionKey;
        dialogDesc.owner = action.getOwnerWindowComponent();
        dialogDesc.validating = validating;

        // Builds, initialises and shows the dialog on the Swing event thread and blocks until that
        // task returns the dialog. The result is then awaited on the calling thread.
        EditAssetDialog dialog = UIUtilities.invokeAndWait(new Task<EditAssetDialog>()
        {
            @Override
            public EditAssetDialog run() throws Exception
            {
                EditAssetDialog dialog = new EditAssetDialog(assetRefArr, dialogDesc);
                dialog.initWindow();
                dialog.showWindow();
                return dialog;
            }
        });
        // The result must convert to true. Null or any value TypeConversion cannot read as true
        // counts as a cancel, throws UserCancelledException and leaves cmdXml unchanged.
        boolean ok = TypeConversion.toBoolean(dialog.waitForResult(), false);
        if (!ok)
        {
            throw new UserCancelledException();
        }

        // The second findAll must return the same nodes in the same order as the first. For
        // example, three matches are replaced by assetRefArr[0], [1] and [2] in turn.
        int i = 0;
        for (AXml oldAssetXml : cmdXml.findAll(source))
        {
            AXml newAssetXml = assetRefArr[i++].getAsset().xml();
            // Detaching before the replace means the node put back into the command is no longer
            // bound to the editing layer.
            DXml.detachDXml(newAssetXml);
            oldAssetXml.replace(newAssetXml);
        }

        // Shows the action again, after it was hidden while the dialog was open.
        action.show(500);

        // Returns the same command XML, with every matched asset node replaced by its edited
        // version.
        return cmdXml;
    }

    @Override
    public AXml assetQuery() throws Exception, UserCancelledException
    {
        // The query XML and title are read on the calling thread, before the hand-off. The title
        // is null if xml-info@title is absent.
        final AXml queryXml = cmdXml.findEx(cmdKey);
        final String queryTitle = cmdXml.get("xml-info@title");

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The cast picks the AXml overload of openQueryWindow, which then receives no
                // query XML. The query is executed through the window's AssetQueryInterface
                // service instead.
                AbstractWindow window = AssetQueryWindow4.openQueryWindow((AXml)null);
                XMLAssetQuery query = new XMLAssetQuery(-1, queryTitle, queryXml);
                AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
                queryService.executeQuery(query,
                    new AssetQueryInterface.ExecutionParams(window, window.getDefaultActionStateListener()));
            }
        });

        return null; // Fire and forget!
    }

    @Override
    public AXml assetQueryTab() throws Exception, UserCancelledException
    {
        final AXml queryXml = cmdXml.findEx(cmdKey);
        final String queryTitle = cmdXml.get("xml-info@title");

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // A new tab is used only when the action's owner is an AppWindowAdapter whose
                // implementation is an AssetQueryWindow4. Any other owner, or an exception while
                // opening the tab, falls through to assetQuery.
                if (action.getOwner() instanceof AppWindowAdapter)
                {
                    AppWindowBase awb = ((AppWindowAdapter)action.getOwner()).getActualImplementation();
                    if (awb instanceof AssetQueryWindow4)
                    {
                        final AssetQueryWindow4 aqw4 = (AssetQueryWindow4)awb;

                        try
                        {
                            final AssetQueryComponent newTab = aqw4.openNewQueryTab();
                            final AssetQueryInterface queryService = newTab.getQueryService();
                            queryService.executeQuery(new XMLAssetQuery(-1, queryTitle, queryXml),
                                new AssetQueryInterface.ExecutionParams(aqw4, aqw4.getDefaultActionStateListener()));
                            // Returning here skips the fallback, so a successful tab never also
                            // opens a separate window.
                            return;
                        }
                        catch (Exception ex)
                        {
                            // ignore
                        }
                    }
                }

                try
                {
                    // assetQuery schedules a further invokeLater, so the new query window opens on
                    // a later event-thread pass.
                    assetQuery();
                }
                catch (Exception ex)
                {
                    // Only exceptions thrown while scheduling reach this dialog, which reports
                    // them with the action's logger.
                    ExceptionDialog.showDialog(null, ex, null, action.getLogger());
                }
            }
        });

        return null; // Fire and forget!
    }
}
