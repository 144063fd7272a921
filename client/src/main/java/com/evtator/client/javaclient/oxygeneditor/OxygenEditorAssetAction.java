package com.evtator.client.javaclient.oxygeneditor;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.win.WinUtil;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileURL;
import com.evtator.support.ipc.SharedMemIPC;
import com.evtator.support.oxygeneditor.OxygenEvtatorMessage;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asset action that edits the XML master file of an asset in Oxygen XML Editor. It talks to the
 * Oxygen plugin over the shared-memory IPC end point owned by OxygenEditorAssetApplication, and
 * falls back to the default handling for "only attributes" assets.
 */
public class OxygenEditorAssetAction extends DefaultAssetAction {
	/**
	 * Pattern for the REST URL for a evtator asset: the asset ID is read from group 1 (in round brackets), the request
	 * parameters (if any) are read from group 2.
	 * Example: evtator:///service/assets/asset/id/23045/version/-1/version-modifier/latest
	 * Group 1: 23045
	 * Group 2: /version/-1/version-modifier/latest
	 */
	private static final Pattern EVTATOR_ASSET_REST_PATTERN = Pattern
		.compile("censhare:/{1,3}service/assets/asset/id/(\\d+)(.*)");

	private static final String NODE_NAME_INCLUDE = "include";
	private static final String ATTRIBUTE_NAME_HREF = "href";
	private static final String NAMESPACE_URI_XINCLUDE = "http://www.w3.org/2001/XInclude";

	/**
	 * Set in checkout, checkout local and checkin state 3, and reused in checkin state 6, so state
	 * 6 depends on state 3 of the same action having run first.
	 */
	private FileBase localFile;
	/**
	 * Checkin state 6 closes the file in Oxygen only if state 3 saved it, so unsaved edits are
	 * never discarded by the close.
	 */
	private boolean isSaveSuccessful;

	public OxygenEditorAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef,
		int actionID) {
		super(appSession, assetApplication, assetRef, actionID);
	}

	@Override
	public void cmdCheckout(int cmdState) throws Exception {
		Asset asset = this.assetRef.getAsset();
		// In case of an "only attributes" asset no file in the master storage of the asset has to be handled, thus
		// handle the asset as a default asset.
		if (asset.isOnlyAttributes()) {
			super.cmdCheckout(cmdState);
			return;
		}
		StorageItem storage = asset.struct().getStorageItemEx("master");
		switch (cmdState) {
			// State 0 runs before the files are copied. It only queues checkout actions for placed
			// assets into the same transaction, so they are checked out together with this asset.
			case 0:
				// When checking out a text asset and checkout of placed assets is enabled, checkout all assets that are
				// placed in this asset via Xinclude as well. The Asset Control handles all assets as normal assets and
				// not as placed assets.
				UserPreferences prefs = this.appSession.getUserPreferences();
				AXml prefsXml = prefs.getXml();
				boolean checkoutPlacedAssets = prefsXml.getBoolean("oxygen@checkout-placed-assets", false);
				if (!checkoutPlacedAssets) {
					// Checkout of placed assets is not enabled.
					break;
				}
				// The master content is loaded from the server, so the placements are read from
				// the server state, not from any local copy.
				AXml contentXml = this.appSession.getRMIConnection().getResource(storage).getXml();
				List<Node> contentRefAttributes = new ArrayList<Node>();
				getContentReferenceAttributes(contentXml, contentRefAttributes);
				Iterable<ContentPlacement> contentPlacements = IterableFj.mapAndFilter(contentRefAttributes,
					new FunctionalJava.F<Node, ContentPlacement>() {
						@Override
						public ContentPlacement f(Node contentRefAttr) {
							return checkCreateValidContentPlacement(contentRefAttr);
						}
					});
				List<ContentPlacement> placementsNoCheckoutPossible = new ArrayList<ContentPlacement>();
				List<ContentPlacement> placementsCheckoutPossible = new ArrayList<ContentPlacement>();
				for (ContentPlacement contentPlacement : contentPlacements) {
					if (contentPlacement.isCheckoutPossible()) {
						placementsCheckoutPossible.add(contentPlacement);
					} else {
						placementsNoCheckoutPossible.add(contentPlacement);
					}
				}
				// The dialog throws UserCancelledException if the user declines, which aborts the
				// whole checkout before any placed asset is queued.
				if (!placementsNoCheckoutPossible.isEmpty()) {
					showCancelOrProceedDialog(placementsNoCheckoutPossible);
				}
				for (ContentPlacement contentPlacement : placementsCheckoutPossible) {
					// Placements of transformations are not checked out.
					if (contentPlacement.isTransformation()) {
						continue;
					}
					AssetRef placedAssetRef = contentPlacement.getAssetRef();
					AssetAction action = this.assetTransaction.getActionByAsset(placedAssetRef);
					// Make sure no action for this asset has already been added to this asset transaction (e.g., when
					// the asset has been placed several times in the text asset).
					if (action != null) {
						continue;
					}
					AssetApplication placedAssetApplication =
						AssetApplicationManager.getInstance().getAssetApplication(placedAssetRef);
					// Action ID 2 with CHECKOUT_INSIDE marks the placed asset as checked out
					// inside this text asset. setParentAssetRef links it back to this asset.
					AssetAction placedAssetAction = placedAssetApplication.createAssetAction(this.appSession,
						placedAssetRef, 2,
						Asset.HistoryFunction.CHECKOUT_INSIDE);
					placedAssetAction.setParentAssetRef(this.assetRef);
					this.assetTransaction.add(placedAssetAction);
				}
				break;
			case 3:
				logger.info("checkout with Oxygen XML Editor");
				asset.setAssetManagerCmd("checkout");
				break;
			case 5:
				// Copy the files from the server into the local folder.
				this.assetManager.createNewLocalAssetFolder(asset);
				this.isLocalFolderUsed = true;
				this.assetManager.checkWriteAccessToLocalInfoFile(this.assetRef);
				copyFilesFromServer();
				// If the asset belongs to another application, mark it as checked out with this one.
				String myApplicationId = getAssetApplication().getID();
				if (!asset.getApplication().equals(myApplicationId)) {
					this.assetRef.getAsset().setCheckedOutApplication(myApplicationId);
				}
				// Open the copied file in Oxygen.
				this.localFile = storage.getLocalFileEx();
				if (!this.localFile.exists()) {
					throw new IllegalStateException("Local storage file does not exist: " + this.localFile);
				}
				startOxygenXMLEditorApplication();
				// Registration gets 30 seconds here instead of the default 5, because Oxygen may
				// have just been started and its plugin may not be listening yet.
				boolean isRegisterSuccessful = registerWithOxygen(30); // the longer the better (especially if run the
																		// first time)
				if (isRegisterSuccessful) {
					openFileInOxygen(this.localFile);
				} else {
					logger.warning(
						"Local storage file cannot be opened in Oxygen XML Editor because registration failed.");
				}
				break;
			case 6:
				this.assetManager.writeLocalInfoFile(this.assetRef);
				break;
			case 7:
				// Remove files
				if (this.isLocalFolderUsed) {
					this.assetManager.removeLocalAssetFolder(asset);
				}
				break;
		}
	}

	@Override
	public void cmdCheckoutAbort(int cmdState) throws Exception {
		super.cmdCheckoutAbort(cmdState);

		Asset asset = this.assetRef.getAsset();

		// In case of an "only attributes" asset no file in the master storage of the asset has to be handled, thus
		// the default handling above is sufficient.
		if (asset.isOnlyAttributes()) {
			return;
		}

		switch (cmdState) {
			case 3:
				logger.info("checkout abort with Oxygen");
				asset.setAssetManagerCmd("checkout-abort");
				// Get the local file of the asset.
				StorageItem masterStorage = asset.struct().getStorageItemEx("master");
				// Unlike checkout, getLocalFile may return null here. A missing file only ends the
				// Oxygen step, so aborting still works after the local copy is gone.
				this.localFile = masterStorage.getLocalFile();
				if (this.localFile == null || !this.localFile.exists()) {
					logger.info("Local file does not exist: " + this.localFile);
					break;
				}
				// Close the current file in Oxygen in any case.
				boolean isRegisterSuccessful = registerWithOxygen();
				if (isRegisterSuccessful) {
					closeFileInOxygen(this.localFile);
				} else {
					logger.warning("File cannot be closed in Oxygen XML Editor because registering failed.");
				}
				break;
			case 6:
				// Remove files.
				this.assetManager.removeLocalAssetFolder(asset);
				break;
		}
	}

	@Override
	public void cmdCheckoutLocal(int cmdState) throws Exception {
		Asset asset = this.assetRef.getAsset();

		// In case of an "only attributes" asset no file in the master storage of the asset has to be handled, thus
		// handle the asset as a default asset.
		if (asset.isOnlyAttributes()) {
			super.cmdCheckoutLocal(cmdState);
			return;
		}

		switch (cmdState) {
			case 6:
				logger.info("checkout local with Oxygen");
				// Get the local file of the asset.
				StorageItem storage = asset.struct().getStorageItemEx("master");
				this.localFile = storage.getLocalFileEx();
				if (!this.localFile.exists()) {
					throw new IllegalStateException("Local storage file does not exist: " + this.localFile);
				}
				startOxygenXMLEditorApplication();
				boolean isRegisterSuccessful = registerWithOxygen(30); // the longer the better (especially if run the
																		// first time)
				if (isRegisterSuccessful) {
					openFileInOxygen(this.localFile);
				} else {
					logger
						.warning("Local storage file cannot be opened in Oxygen XML Editor because registration failed.");
				}
				break;
		}
	}

	@Override
	public void cmdCheckin(int cmdState) throws Exception {
		Asset asset = this.assetRef.getAsset();

		// In case of an "only attributes" asset no file in the master storage of the asset has to be handled, thus
		// handle the asset as a default asset.
		if (asset.isOnlyAttributes()) {
			super.cmdCheckin(cmdState);
			return;
		}

		switch (cmdState) {
			case 0:
				logger.info("checkin with Oxygen");
				if (asset.isKeepOpen()) {
					this.assetManager.checkWriteAccessToLocalInfoFile(this.assetRef);
				}
				checkLocalFiles();
				break;
			case 3:
				// Get the local file of the asset.
				StorageItem masterStorage = asset.struct().getStorageItemEx("master");
				this.localFile = masterStorage.getLocalFileEx();
				if (this.localFile == null || !this.localFile.exists()) {
					throw new IOException("Local file does not exist: " + this.localFile);
				}
				// Register with Oxygen and save the changes in the current file.
				boolean isRegisterSuccessful = registerWithOxygen();
				this.isSaveSuccessful = false;
				if (isRegisterSuccessful) {
					this.isSaveSuccessful = saveFileInOxygen(this.localFile);
				} else {
					logger.warning("Changes cannot be saved in Oxygen XML Editor because registration failed.");
				}
				// Copy the files from the local folder into the server.
				copyFilesToServer();
				// Remove unused asset storages.
				removeUnusedAssetStoragesOnCheckin();
				// Pass the checkin command to the asset manager.
				asset.setAssetManagerCmd("checkin");
				break;
			case 6:
				// A current version of -2 is treated like keep-open, and the local files and the
				// info file stay in place.
				boolean keepOpen = asset.isKeepOpen() || asset.getCurrversion() == -2;
				if (keepOpen) {
					// Leave the files in the local folder.
					this.assetManager.writeLocalInfoFile(this.assetRef);
				} else {
					if (this.localFile == null || !this.localFile.exists()) {
						throw new IOException("Local file does not exist: " + this.localFile);
					}
					// Close the file in Oxygen and remove the local files.
					if (this.isSaveSuccessful) {
						closeFileInOxygen(this.localFile);
					} else {
						logger.warning("File cannot be closed in Oxygen XML Editor because saving failed.");
					}
					// Remove files.
					this.assetManager.removeLocalAssetFolder(asset);
				}
				break;
		}
	}

	/*
	 * Helper methods
	 */

	/**
	 * Collects the href attributes of XInclude elements in the specified XML and its descendants into the given list.
	 * 
	 * @param node The node from which the search should start
	 * @param referenceAttributes The list which has to be filled
	 */
	private void getContentReferenceAttributes(AXml node, List<Node> referenceAttributes) {
		String nodeName = node.getNodeName();
		String localNodeName = AXml.getLocalName(nodeName);
		if (NODE_NAME_INCLUDE.equals(localNodeName)) {
			String nodeNamespaceUri = node.getNamespaceURI();
			if (NAMESPACE_URI_XINCLUDE.equals(nodeNamespaceUri)) {
				Node attr = node.getAttrNode(ATTRIBUTE_NAME_HREF);
				if (attr != null) {
					referenceAttributes.add(attr);
				}
			}
		}
		for (AXml child : node.findAll()) {
			getContentReferenceAttributes(child, referenceAttributes);
		}
	}

	/**
	 * One XInclude href that resolves to an XML asset. Checkout is possible only while the placed
	 * asset's state is AVAILABLE.
	 */
	private static final class ContentPlacement {
		private final Node attribute;
		private final AssetRef assetRef;
		private final boolean isTransformation;

		public ContentPlacement(Node attribute, AssetRef assetRef, boolean isTransformation) {
			this.attribute = attribute;
			this.assetRef = assetRef;
			this.isTransformation = isTransformation;
		}

		public AssetRef getAssetRef() {
			return this.assetRef;
		}

		public boolean isTransformation() {
			return this.isTransformation;
		}

		public boolean isCheckoutPossible() {
			return this.assetRef.getAsset().getState() == AssetBase.AssetState.AVAILABLE;
		}

		@Override
		public String toString() {
			return "ContentPlacement [attribute=" + this.attribute + ", assetRef=" + this.assetRef + "]";
		}
	}

	private ContentPlacement checkCreateValidContentPlacement(Node contentRefAttr) {
		String contentRefValue = contentRefAttr.getNodeValue();
		Matcher matcher = EVTATOR_ASSET_REST_PATTERN.matcher(contentRefValue);
		if (matcher.matches() && matcher.groupCount() == 2) {
			AssetRef placedAssetRef = null;
			Long assetId = TypeConversion.toLong(matcher.group(1));
			if (assetId != null) {
				try {
					placedAssetRef = ClientAssetCache.getInstance().getSync(this.getAssetTransaction(),
						new AssetCacheKey(assetId.longValue()));
					// A temporary asset ref is used so the placed asset's state can be read
					// without touching the cached instance.
					placedAssetRef = placedAssetRef.createTempAssetRef();
				} catch (Exception e) {
					logger.log(Level.INFO, "Asset with ID " + assetId + " could not be loaded.", e);
				}
			}
			if (placedAssetRef == null) {
				return null;
			}
			StorageItem placedStorage = placedAssetRef.struct().getStorageItemEx("master");
			String mimetype = placedStorage.getMimetype();
			if (!"text/xml".equals(mimetype)) {
				return null;
			}
			// A transformation placement is a derived view of the asset. It is still checked for
			// availability, but it is never checked out.
			boolean isTransformation = matcher.group(2).startsWith("/transform;key=");
			return new ContentPlacement(contentRefAttr, placedAssetRef, isTransformation);
		}
		return null;
	}

	private void showCancelOrProceedDialog(List<ContentPlacement> placementsNoCheckoutPossible)
		throws UserCancelledException {
		String title = appSession.getLocalizedString("oxygen-placements-no-checkout-title");
		StringBuilder sb = new StringBuilder();
		int size = placementsNoCheckoutPossible.size();
		for (int index = 0; index < size; index++) {
			ContentPlacement contentPlacement = placementsNoCheckoutPossible.get(index);
			AssetRef placedAssetRef = contentPlacement.getAssetRef();
			sb.append(placedAssetRef.getDisplayName());
			// Joins the names with ", " and no trailing separator, e.g. "A, B, C".
			if (index < size - 1) {
				sb.append(", ");
			}
		}
		String message = appSession.getLocalizedString("oxygen-placements-no-checkout-message", this.assetRef
			.getDisplayName(), sb.toString());
		Window windowOwner = Action.getCurrentThreadActionEx().getOwnerWindowComponent();
		if (!DialogFactory.showWarningCancelDialog(title, message, windowOwner)) {
			throw new UserCancelledException();
		}
	}

	private OxygenEditorAssetApplication getOxygenEditorAssetApplication() {
		return (OxygenEditorAssetApplication) this.assetApplication;
	}

	private SharedMemIPC.BidirectionalEndPoint createOrGetIpcEndPoint() {
		return getOxygenEditorAssetApplication().createOrGetIpcEndPoint();
	}

	private void startOxygenXMLEditorApplication() {
		logger.info("Starting Oxygen XML Edtior application.");
		try {
			if (AppEnvironment.isMacintosh()) {
				// On macOS Oxygen is launched by its bundle identifier. On other systems the local
				// file is opened by its file association, so localFile has to be set before this
				// call.
				Runtime.getRuntime().exec(new String[] { "/usr/bin/open", "-b", "ro.sync.exml.Oxygen" });
			} else if (AppEnvironment.isWindows()) {
				WinUtil.shellExecuteOpen(this.localFile);
			} else {
				Desktop.getDesktop().open(this.localFile);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Oxygen XML Edtior application could not be started.", e);
		}
	}

	private boolean openFileInOxygen(File file) {
		logger.info("Opening file " + file + " in Oxygen.");
		OxygenEvtatorMessage message = new OxygenEvtatorMessage(this.createOrGetIpcEndPoint(), logger);
		int cmdId = message.appendCmdOpen(file.getAbsolutePath(), this.assetRef.getId());
		message.execute(true);
		String cmdResultState = message.getCmdResultState(cmdId);
		if ("success".equals(cmdResultState)) {
			return true;
		}
		logger.severe("Opening file " + file + " in Oxygen failed.");
		return false;
	}

	private boolean registerWithOxygen() {
		return registerWithOxygen(5);
	}

	private boolean registerWithOxygen(long timeOutInSeconds) {
		logger.info("Registering with Oxygen plugin.");
		OxygenEvtatorMessage message = new OxygenEvtatorMessage(this.createOrGetIpcEndPoint(), logger);
		// The plugin has to echo this key back. Matching it proves the reply belongs to this
		// registration and not to an earlier one.
		String registerKey = createUniqueKey();
		int httpPort = AbstractApplication.getInstance().getHttpServerPort();
		String localFolderUrl = null;
		try {
			// If the local folder cannot be resolved, registration still goes ahead with a null
			// folder URL.
			FileURL localFolder = this.assetManager.getLocalFolder(false);
			localFolderUrl = localFolder.toString();
		} catch (Exception e) {
			// ignore exception if local folder cannot be retrieved
		}
		int cmdId = message.appendCmdRegister(registerKey, httpPort, localFolderUrl);
		message.execute(true, timeOutInSeconds);
		String cmdResultState = message.getCmdResultState(cmdId);
		if ("success".equals(cmdResultState)) {
			AXml cmdResult = message.getCmdResult(cmdId);
			String returnedKey = cmdResult.getAttr("key");
			if (registerKey.equals(returnedKey)) {
				return true;
			}
		}
		logger.severe("Registering with Oxygen plugin failed.");
		return false;
	}

	private boolean saveFileInOxygen(File file) {
		logger.info("Saving file " + file + " in Oxygen.");
		OxygenEvtatorMessage message = new OxygenEvtatorMessage(this.createOrGetIpcEndPoint(), logger);
		int cmdId = message.appendCmdSave(file.getAbsolutePath());
		message.execute(true);
		String cmdResultState = message.getCmdResultState(cmdId);
		if ("success".equals(cmdResultState)) {
			return true;
		}
		logger.severe("Saving file " + file + " in Oxygen failed.");
		return false;
	}

	private boolean closeFileInOxygen(File file) {
		logger.info("Closing file " + file + " in Oxygen.");
		OxygenEvtatorMessage message = new OxygenEvtatorMessage(this.createOrGetIpcEndPoint(), logger);
		int cmdId = message.appendCmdClose(file.getAbsolutePath());
		message.execute(true);
		String cmdResultState = message.getCmdResultState(cmdId);
		if ("success".equals(cmdResultState)) {
			return true;
		}
		logger.severe("Closing file " + file + " in Oxygen failed.");
		return false;
	}

	private String createUniqueKey() {
		// Application ID, action ID and the current time in milliseconds, e.g.
		// "oxygeneditor_3_1700000000000".
		return getAssetApplication().getID() + "_" + getActionID() + "_" + System.currentTimeMillis();
	}
}
