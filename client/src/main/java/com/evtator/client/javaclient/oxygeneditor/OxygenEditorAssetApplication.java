/*
 * Registers an asset application whose actions edit assets in Oxygen XML Editor, and owns the
 * single shared-memory IPC endpoint used to talk to the Oxygen plugin. The endpoint is created
 * lazily when first requested, gets this object as its message handler, and is closed in appQuit,
 * which the constructor makes possible by registering as an application listener. Plugin messages
 * carrying checkout-abort or checkin commands are turned into client actions and executed, but
 * only when a session is online and the user preference enables it.
 */
package com.evtator.client.javaclient.oxygeneditor;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.CheckinAction;
import com.evtator.client.support.asset.control.CheckoutAbortAction;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.ipc.SharedMemIPC;
import com.evtator.support.oxygeneditor.OxygenEvtatorMessage;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OxygenEditorAssetApplication extends DefaultAssetApplication
	implements ApplicationListener, SharedMemIPC.MessageHandler {
	private final static Logger logger = Logger.getLogger(OxygenEditorAssetApplication.class.getName());

	/**
	 * The ID of the Oxygen XML Editor asset application.
	 */
	public static final String APPLICATION_ID = "oxygeneditor";

	/**
	 * Null until createOrGetIpcEndPoint succeeds, and null again after a successful close; the
	 * actions this application creates reach it through createOrGetIpcEndPoint.
	 */
	private SharedMemIPC.BidirectionalEndPoint ipc;

	public OxygenEditorAssetApplication() {
		// Registration is what lets appQuit close the IPC endpoint when the client shuts down.
		AbstractApplication.getInstance().addListener(this);
		logger.info("OxygenEditorAssetApplication (oxygeneditor) created.");
	}

	@Override
	public String getID() {
		return APPLICATION_ID;
	}

	/*
	 * Methods for asset handling
	 */

	@Override
	public boolean isOfflineCheckoutPossible(Asset asset) {
		// Always false, so no asset can be checked out offline with this application.
		return false;
	}
	
	@Override
	public OxygenEditorAssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID,
		HistoryLogFunction function) {
		// The action receives this instance, which OxygenEditorAssetAction casts back to reach the
		// IPC endpoint; the history function argument is not passed on.
		return new OxygenEditorAssetAction(appSession, this, assetRef, actionID);
	}

	/*
	 * Methods for Oxygen communication
	 */

	public synchronized SharedMemIPC.BidirectionalEndPoint createOrGetIpcEndPoint() {
		// The method is synchronized, so concurrent callers see at most one endpoint. If creation
		// throws, the error is only logged and null is returned, so the next call tries again.
		if (this.ipc == null) {
			try {
				String baseFilePath = System.getProperty("user.home") + File.separator + "evtator" + File.separator
					+ "evtator-oxygen-communication";
				// The names are mirrored relative to the plugin: with base path
				// user.home/evtator/evtator-oxygen-communication, this side reads the ".send" file
				// and writes the ".receive" file.
				File receiveFile = new File(baseFilePath + ".send"); // seen from plugin
				File sendFile = new File(baseFilePath + ".receive"); // seen from plugin
				File parentDir = receiveFile.getParentFile();
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
				this.ipc = SharedMemIPC.createBidirectionalEndPoint(sendFile, receiveFile, logger);
				logger.info("IPC end point for oxygen communication with send file \"" + sendFile
					+ "\" and receive file \"" + receiveFile + "\" created.");
				// Without this handler, incoming plugin messages would never reach
				// messageReceived.
				this.ipc.setMessageHandler(this);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "IPC end point for oxygen communication could not be created.", e);
			}
		}
		return this.ipc;
	}

	private void closeIpcEndPoint() {
		if (this.ipc != null) {
			logger.info("Closing IPC end point for oxygen communication.");
			try {
				this.ipc.close(false);
				// The field is cleared only after a successful close; on failure it stays set and
				// the error is rethrown as a RuntimeException.
				this.ipc = null;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "IPC end point for oxygen communication could not be closed.", e);
				throw new RuntimeException(e);
			}
		}
	}

	/*
	 * Methods for ApplicationListener
	 */

	@Override
	public boolean appPrepareQuit() {
		// Never vetoes quitting.
		return true;
	}

	@Override
	public void appWillQuit() {
	}

	@Override
	public void appQuit() {
		closeIpcEndPoint();
	}

	@Override
	public void messageReceived(long messageId, byte[] messageBytes) throws Exception {
		logger.info("Message from Oxygen plugin with ID " + messageId + " received.");
		// Only handle messages while a session is available and online.
		if (this.appSession != null && this.appSession.isOnline()) {
			UserPreferences prefs = this.appSession.getUserPreferences();
			AXml prefsXml = prefs.getXml();
			// Opt-in preference defaulting to false; when it is off, every plugin message is
			// ignored.
			boolean handlePluginMessages =
				prefsXml.getBoolean("oxygen@consider-closing-of-documents", false);
			if (!handlePluginMessages) {
				return;
			}
			OxygenEvtatorMessage message = new OxygenEvtatorMessage(this.ipc, messageId, messageBytes, logger);
			logger.fine("Input: " + message.getInputString());
			int currentPartyId = this.appSession.getParty().getId();
			// Commands other than checkout-abort and checkin are skipped, and each remaining
			// command is handled on its own.
			for (AXml cmdNode : message.getCmdNodes()) {
				String method = cmdNode.getAttr("method");
				if (!"checkout-abort".equals(method)
					&& !"checkin".equals(method)) {
					continue;
				}
				Long assetId = cmdNode.getAttrLong("asset-id");
				AssetCacheKey key = new AssetCacheKey(assetId.longValue(), 0,
					-2);
				AssetRef assetRef = ClientAssetCache.getInstance().getSync(key);
				if (assetRef == null) {
					logger.warning("Checked out asset with ID " + assetId + " does not exist.");
					continue;
				}
				Asset asset = assetRef.getAsset();
				int checkedOutBy = asset.getCheckedOutBy();
				// Only assets checked out by the current party are acted on; any other asset is
				// logged and skipped.
				if (checkedOutBy != currentPartyId) {
					logger.warning("Asset " + asset.getDisplayName() + " was not checked out by current user.");
					continue;
				}
				String actualAssetApplication = asset.getActualApplication();
				if (!APPLICATION_ID.equals(actualAssetApplication)) {
					// Unlike the skips above, this throws, so any later commands in the same
					// message are not handled.
					throw new IllegalStateException("Checked out asset " + asset.getDisplayName()
						+ " has wrong actual asset application: " + actualAssetApplication);
				}
				AssetRef[] assetRefs = new AssetRef[] { assetRef };
				// The new actions run with the default asset application rather than this one.
				AssetApplication defaultAssetApp =
					AssetApplicationManager.getInstance().getDefaultAssetApplication();
				Action checkoutAbortOrCheckinAction;
				if ("checkout-abort".equals(method)) {
					checkoutAbortOrCheckinAction =
						CheckoutAbortAction.createInstance(this.appSession, assetRefs, false, defaultAssetApp);
				} else {
					checkoutAbortOrCheckinAction = CheckinAction.createInstance(this.appSession, assetRefs, false,
						false,
						false,
						defaultAssetApp);
				}
				ActionManager.execute(checkoutAbortOrCheckinAction);
			}
		}
	}
}
