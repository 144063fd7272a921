/*
 * Checks out, as one batch, the child assets placed under a parent asset, after removing the
 * children that cannot be checked out. execute builds temporary refs for the parent's actual child
 * relations and loads them. It passes each ref through checkChildAssetRef, which drops refused
 * children and collects messages about missing permission. Any such messages are shown in a modal
 * dialog whose content getProblemXml builds. The remaining refs are then handed to a
 * CheckoutAction, which runs as the next action. lockObjects and unlockObjects lock and release
 * only the parent ref, never the children.
 */
package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionController;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.xml.AXml;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CheckoutInsideAllChildrenAction extends Action
{
    /*
     * member variables
     */

    private final AssetManager assetManager;
    private AssetRef parentAssetRef;
    private Asset parentAsset;
    private AssetApplication parentAssetApplication;
    private boolean showDialog;

    /**
     * Constructs an action that checks out inside all placed children of the given parent asset.
     *
     * @param appSession The application session.
     * @param parentAssetRef The parent asset whose placed children are checked out.
     * @param showDialog Whether the checkout dialog is shown.
     * @param owner The owning window.
     * @param controller The action controller.
     */
    public CheckoutInsideAllChildrenAction(ApplicationSession appSession, AssetRef parentAssetRef, boolean showDialog, AppWindow owner, ActionController controller)
    {
        super(appSession);
        this.parentAssetRef = parentAssetRef;
        parentAsset = parentAssetRef.getAsset();
        // The application is resolved once from the parent's actual application, so
        // checkChildAssetRef asks the parent's application about every child.
        parentAssetApplication = AssetApplicationManager.getInstance().getAssetApplication(parentAsset.getActualApplication());
        this.showDialog = showDialog;
        this.assetManager = AbstractUIApplication.getInstance().getAssetManager();
        setOwner(owner);
        setFetchServerEventsAtEndOfAction(true);
        setActionController(controller);

    }

    /**
     * Executes the check-out-inside-all-children action.
     */
    protected void execute() throws UserCancelledException, Throwable
    {
        // A missing local folder ends the action as a user cancellation rather than as an error.
        if (!assetManager.existsLocalFolder())
        {
            throw new UserCancelledException();
        }
        setIndeterminateProgress(true);
        progressLog("action-checkout-inside-all-progress1");

        List<AssetRef> childAssetRefList = new LinkedList<AssetRef>();
        for (ChildAssetRel childRel : parentAsset.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL))
        {
            // Each child gets a temporary ref in the parent's database, with the revision argument
            // given as -1 as marked.
            childAssetRefList.add(AssetFactory.createTempAsset(parentAsset.getDBName(), childRel.getChildAsset(), -1/*rev*/,  0));
        }
        // An empty relation list is raised as an illegal state, unlike the case checked further
        // down, where children existed but all were filtered out and a localized detailed
        // exception is raised instead.
        if (childAssetRefList.size() == 0)
        {
            throw new IllegalStateException("asset " + parentAssetRef + " has no placed child assets");
        }

        // Loading happens before the filtering loop, which reads each child's asset through
        // getAsset.
        LoadAssetsAction.loadAssetsByAssetRefs(this, childAssetRefList);

        List<String> problemMessages = new LinkedList<String>();
        // An explicit iterator is used so that refused refs can be removed during the loop;
        // removing from the list inside a for-each would throw ConcurrentModificationException.
        for (Iterator<AssetRef> iter = childAssetRefList.iterator(); iter.hasNext(); )
        {
            AssetRef childAssetRef = iter.next();
            if (!checkChildAssetRef(childAssetRef, problemMessages))
            {
                iter.remove();
            }
        }

        // Only permission failures add messages, while children rejected by the application are
        // dropped silently. For example, with three children where one is rejected and one lacks
        // permission, one message is shown and one ref remains.
        if (!problemMessages.isEmpty())
        {
            final XMLDialogDescription desc = new XMLDialogDescription();
            desc.type = "dialog-asset-problem";
            desc.content = new AXml[] { getProblemXml(problemMessages) };
            desc.isModal = true;
            desc.owner = getOwnerWindowComponent();
            // The action is hidden while the modal dialog is open; invokeAndWaitEx blocks until
            // the dialog closes. Declining the dialog throws a cancellation, so show is reached
            // only after the user confirms.
            this.hide();
            boolean ok = UIUtilities.invokeAndWaitEx(new Task<Boolean>()
            {
                @Override
                public Boolean run() throws Exception
                {
                    return XmlEditorAppDialog2.showDialog(desc);
                }
            });
            if (!ok)
            {
                throw new UserCancelledException();
            }
            this.show();
        }

        if (childAssetRefList.isEmpty())
        {
            appSession.throwDetailedException("action-checkout-inside-all-no-child-assets-found");
        }

        progressLog("action-checkout-inside-all-progress2");

        AssetRef[] assetRefs = childAssetRefList.toArray(new AssetRef[childAssetRefList.size()]);
        // The checkout itself is delegated to a separate CheckoutAction, which receives this
        // action's showDialog flag and owner and is chained through executeNextEx.
        CheckoutAction checkoutAction = CheckoutAction.createInstance(appSession, assetRefs, showDialog, null);
        checkoutAction.setOwner(getOwner());
        executeNextEx(checkoutAction);
    }


    private static AXml getProblemXml(List<String> problemMessages)
    {
        AXml result = AXml.createElement("root");
        AXml problemsNd = result.create("problems");

        // Messages are joined with a blank line between them and nothing after the last one, so
        // ["a", "b"] gives "a\n\nb", placed in root/problems/message.
        StringBuffer message = new StringBuffer();
        for (Iterator<String> iter = problemMessages.iterator(); iter.hasNext(); )
        {
            message.append(iter.next());
            if (iter.hasNext())
            {
                message.append("\n\n");
            }
        }
        AXml messageNd = AXml.createElement("message");
        messageNd.setTextValue(message.toString());
        problemsNd.appendChild(messageNd);

        return result;
    }


    private boolean checkChildAssetRef(AssetRef childAssetRef, List<String> problemMessages)
    {
        Asset childAsset = childAssetRef.getAsset();
        // The application check comes first, so a child failing it gets no message and its
        // permission is never queried.
        if (!parentAssetApplication.isCheckoutInsidePossible(parentAssetRef, childAssetRef))
        {
            return false;
        }

        // Permission is queried one child at a time, each in its own single-element array.
        if (!AssetPermissionManager.getPermissionCheckout(new AssetRef[] { childAssetRef }))
        {
            problemMessages.add(appSession.getLocalizedString("message-asset-no-checkout-permission",
                new Object[] { childAsset.getDisplayName() }));
            return false;
        }
        return true;
    }


    @Override
    public String getDescription()
    {
        return appSession.getLocalizedString("action-checkout-inside-all-description");
    }

    public void lockObjects()
    {
        // When there is no lock manager nothing is locked; otherwise observers are notified right
        // after the parent ref is locked.
        LockedObjects lockManager = getLockManager();
        if (lockManager != null)
        {
            lockManager.lockObject(this, parentAssetRef);
            lockManager.notifyObservers();
        }
    }

    public void unlockObjects()
    {
        // Unlocking mirrors lockObjects: the same parent ref is released and observers are
        // notified.
        LockedObjects lockManager = getLockManager();
        if (lockManager != null)
        {
            lockManager.unlockObject(this, parentAssetRef);
            lockManager.notifyObservers();
        }
    }
}
