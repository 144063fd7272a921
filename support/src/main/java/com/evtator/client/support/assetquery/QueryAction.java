package com.evtator.client.support.assetquery;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventManager;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XmlIterator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * Abstract action around executing a query command.
 *
 */

public abstract class QueryAction extends Action
{
	protected AssetQueryModelInterface model;

	protected boolean isQueryCancelled;

    protected boolean isWebclient;

    /**
     * Has server event processing been stopped to avoid false positives in
     * CCN cache check? Must be continued on exit of action.
     */
	protected boolean eventProcessingStopped;

    public QueryAction(boolean isWebClient)
    {
        this(null, isWebClient);
    }

    public QueryAction(AssetQueryModelInterface assetQueryModel, boolean isWebClient)
    {
        super(ApplicationSession.getSession());
        this.model = assetQueryModel;
        this.isWebclient = isWebClient;
    }

    public QueryAction(AssetQueryModelInterface assetQueryModel)
    {
        super(ApplicationSession.getSession());
        this.model = assetQueryModel;
    }

    public void setIsWebclient(boolean isWebclient)
    {
        this.isWebclient = isWebclient;
    }

	public abstract AXml getResult();

    public AssetQueryModelInterface getModel()
    {
        return model;
    }

    public abstract void addAssetToExpand(AssetCacheKey assetCacheKey);
    public abstract void addAssetToExpand(AssetRef assetRef);

    public abstract void execute() throws Throwable;

    public String getDescription()
    {
        return appSession.getLocalizedString("assetquery-description");
    }

    /**
     * Executes the query command given.
     * @param queryCmd  query command name
     * @param dataXml   application data
     * @return          xml returned from query server command
     */
    public AXml executeQueryCommand(String queryCmd, AXml dataXml) throws DetailedException, UserCancelledException
    {
    	debugProgress("execute-query");
		try
		{
			RMIRequest request = new RMIRequest();
			request.setSlot("data", dataXml);
			request.expectResultSlots(new String[] { "result" });
			// The call is synchronous and cancellable through this action. A cancel is checked
			// after it returns, so a late result is thrown away as UserCancelledException.
			request = appSession.executeSyncRmiCommand(queryCmd, request, new CancelerImpl(this)).getRequest();

			if (isCanceled())
			{
				// query has been canceled
				throw new UserCancelledException(false);
			}

			dataXml = request.getXmlSlot("result");
			// A missing "result" slot is reported to the user as an error, not as an empty result.
			if (dataXml == null)
			{
				logger.log(Level.INFO, "No results found");
				throw new DetailedException(
					appSession.getLocalizedString("assetquery-error-msg"),
					appSession.getLocalizedString("assetquery-error-info3"));
			}
		}
		catch (RMIClientCommandException e)
		{
			debugProgress("query-server-exception");
			// A server failure caused by cancelling is reported as a user cancel, not as an error.
			if (isCanceled()) throw new UserCancelledException(false);
			logger.log(Level.INFO, "AssetQueryAction: Error at query command: '" + queryCmd + "':", e);
			throw new DetailedException(appSession.getLocalizedString("assetquery-error-msg"), e.getMessage(), e);
		}
		return dataXml;
    }

    /**
     * Runs <code>runnable</code> on the event dispatch thread and waits for it,
     * or directly in the web client or when already on that thread.
     *
     * @param runnable
     */
    public void doSynchronized(Runnable runnable)
    {
        // Workaround to let web client work synchronously
        if (isWebclient || SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(runnable);
            }
            catch (InvocationTargetException e)
            {
                // The exception from the runnable is unwrapped and rethrown unchanged, so callers
                // see the original RuntimeException or Error.
                Throwable cause = e.getCause();
                if (cause instanceof Error) throw (Error) cause;
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                throw new RuntimeException(cause);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored. The interrupt is swallowed only when this query
                // was cancelled; otherwise it becomes a CancellationException.
                Thread.currentThread().interrupt();
                if (isQueryCancelled || this.isCanceled())
                {
                    // this is ok in this case
                }
                else throw new CancellationException("interrupted");
            }
        }
    }

    /**
     * Runs <code>runnable</code> synchronously on the event dispatch thread,
     * or directly in the web client.
     *
     * @param runnable
     */
    public void doSynchronizedAndWait(Runnable runnable)
    {
        // Workaround to let web client work synchronously
        if (isWebclient)
        {
            runnable.run();
        }
        else
        {
            CSSwingUtilities.invokeOnEDTSync(runnable);
        }
    }

    public void cancelQuery()
    {
        this.isQueryCancelled = true;
        super.cancelExecution();
    }

    /**
     * Repeats up to 10 times: stop events, compare result CCNs with the CCN cache under its lock,
     * reload outdated assets, replace them in place, and retry until no outdated asset remains.
     * After 10 rounds stale entries may remain. When the loop ends through break, event processing
     * is still stopped.
     */
    protected void checkResultForOutdatedData(AXml dataXml) throws UserCancelledException, Exception, InterruptedException
    {
        DefaultAssetManager assetManager = getApplication().getAssetManager();
        if (assetManager != null)
        {
            AssetEventManager eventManager = assetManager.getAssetEventManager();
            ArrayList<AssetCacheKey> outdatedKeys = new ArrayList<AssetCacheKey>();
            for (int count=0; count < 10; ++count)
            {
                if (count > 5)
                    logger.warning("checkResultForOutdatedData: loop count = " + count);

                // stop server event processing while checking the CCNs; this is repeated in a loop
                // until no outdated assets are found
                eventProcessingStopped = true;
                getApplication().stopServerEventProcessing(true);

                // check current CCNs, compare with query result
                synchronized (eventManager.getCCNCacheLockObject())
                {
                    for (AXml childElm = dataXml.getFirstChildElement(); childElm != null;
                         childElm = childElm.getNextSiblingElement())
                    {
                        for (AXml assetXml : childElm.findAll("asset"))
                        {
                            AssetCacheKey myKey = AssetCacheKey.createFromXml(assetXml);
                            AssetCacheKey currentKey = eventManager.lookupCCN(myKey);
                            if (currentKey != null && currentKey.ccn > myKey.ccn)
                            {
                                // outdated asset found, get current content
                                if (logger.isLoggable(Level.INFO))
                                    logger.info("outdated asset found in query result: "
                                            + myKey + " --> current ccn: " + currentKey.ccn);
                                outdatedKeys.add(currentKey);
                                // The marker attribute links each result element to its slot in
                                // outdatedKeys, because the second pass walks the tree in the same
                                // order.
                                assetXml.setAttr("corpus:outdated", "true"); // flag outdated assets to be replaced in Xml tree
                            }
                        }
                    }
                }

                if (outdatedKeys.isEmpty())
                    break; // from loop

                // re-start server events
                continueServerEventProcessing();

                long t = System.currentTimeMillis(); // ensure server events can be processed for at least 100 msec
                AssetRef[] currentAssetRefs = LoadAssetsAction.loadAssetsByKeys(this, outdatedKeys);

                ArrayList<AssetCacheKey> inconsistentKeys = new ArrayList<AssetCacheKey>();
                int i = 0;
                for (AXml childElm = dataXml.getFirstChildElement(); childElm != null;
                     childElm = childElm.getNextSiblingElement())
                {
                    for (XmlIterator<AXml> iter = childElm.findAll("asset"); iter.hasNext(); )
                    {
                        AXml assetXml = iter.next();
                        if (assetXml.getAttrObject("corpus:outdated") != null)
                        {
                            // outdated asset to be replaced by current version from load action at index i
                            AssetCacheKey myCurrentKey = outdatedKeys.get(i);
                            AssetRef currentAssetRef = currentAssetRefs[i++];
                            if (currentAssetRef == null)
                            {
                                // the asset could not be loaded --> remove it
                                iter.remove();
                                // remove inconsistent cache entry
                                inconsistentKeys.add(myCurrentKey);
                                continue;
                            }
                            // A cached CCN higher than the loaded version cannot be confirmed, so
                            // the entry is evicted. The loaded asset is still used.
                            if (myCurrentKey.ccn > currentAssetRef.getCcn())
                            {
                                // the CCN cache contains a bigger CCN than the actual asset version available
                                logger.warning("inconsistent entry found in CCN cache: " + myCurrentKey
                                    + " --> actual CCN " + currentAssetRef.getCcn());
                                // remove inconsistent cache entry
                                inconsistentKeys.add(myCurrentKey);
                            }
                            // A deep mutable clone is inserted so that edits to the result tree do
                            // not reach the cached asset.
                            AXml currentAssetXml = currentAssetRef.getAsset().xml().cloneMutableDeep();
                            assetXml.replace(currentAssetXml);
                        }
                    }
                }
                outdatedKeys.clear();
                if (!inconsistentKeys.isEmpty())
                {
                    // remove inconsistent cache entry
                    eventManager.removeFromCCNCache(inconsistentKeys);
                }

                // Sleeps for whatever remains of 100 ms since the events were restarted. Example:
                // a 30 ms reload leaves a 70 ms sleep, and one of 100 ms or more gives no sleep.
                t = 100 - (System.currentTimeMillis() - t);
                if (t > 0) Thread.sleep(t);
                // now, continue again with the loop outside of a synchronized block
            }
        }
    }

    protected void continueServerEventProcessing()
    {
        if (this.eventProcessingStopped)
        {
            this.eventProcessingStopped = false;
            getApplication().continueServerEventProcessing();
        }
    }

}
