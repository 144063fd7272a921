/*
 * Deletes asset folders in the local DB folder that no longer need to be kept. The outer action is
 * enabled only while the session is online; a ConnectionObserver registered in the constructor and
 * removed in dispose keeps that state current. On trigger, the outer action resolves the asset
 * manager and local DB folder into shared fields, then runs the inner CheckLocalFolderAction,
 * which reads those fields. The inner action scans numbered subfolders and gathers empty ones that
 * lack info.xml. It loads the other assets from the server to find those not checked out, asks for
 * confirmation unless forced, deletes the folders and reports any failures.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.UIManager;

/**
 * Removes asset folders in the local DB folder that are no longer needed
 */
public class CheckLocalFolderUIAction extends UIAction {
	
	private ApplicationSession appSession;
	/**
	 * Assigned in uiActionPerformed and read by CheckLocalFolderAction.execute, so the inner
	 * action relies on that method having run first.
	 */
	private AssetManager assetManager;
	private FileBase localFolder;
	private ConnectionObservable connectionObservable;
	private ConnectionObserver connectionObserver;

	public CheckLocalFolderUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		
		this.appSession = appSession;

		// Sets the initial enabled state from the online flag; from then on the connection
		// observer keeps it up to date.
		setEnabled(calculateEnabledState());
		
		connectionObserver = new ConnectionObserver();
		connectionObservable = getApplication().getConnectionObservable();
		connectionObservable.addConnectionListener(connectionObserver);
	}

	/**
	 * @see com.evtator.client.uisupport.application.UIAction#dispose()
	 */
	public void dispose() {
		// Unregisters the observer before base disposal so that later connection changes no longer
		// reach this action.
		connectionObservable.removeConnectionListener(connectionObserver);
		super.dispose();
	}

	/**
	 * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
	 */
	public boolean calculateEnabledState() {
		return appSession.isOnline();
	}

	/**
	 * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
	 */
	public void uiActionPerformed(ActionEvent e) {
		logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e);
		try {
			// check if still online
			if (!appSession.isOnline()) {
				// Neither catch clause below handles this exception, so it propagates to the
				// caller of uiActionPerformed.
				throw new IllegalStateException("Checking local folder not possible because not online");
			}
			// get client local folder
			assetManager = JavaClientApplication.getInstance().getAssetManager();
			if (!assetManager.existsLocalFolder()) {
				return;			
			}
			localFolder = assetManager.getLocalDBFolder(false);
			if (localFolder == null || !localFolder.exists() || !localFolder.isDirectory()) {
				return;			
			}
			
			// showDialog is the inverse of isForce(): a forced run skips both the info and confirm
			// dialogs and deletes straight away.
			CheckLocalFolderAction action = new CheckLocalFolderAction(appSession, !isForce());
			ActionManager.execute(action);
		} catch (IOException ex) {
			// IOException from resolving the folder is logged; a UserCancelledException is
			// swallowed without any message.
			logger.log(Level.SEVERE, "can't get local DB folder", ex);
		}
		catch (UserCancelledException ex) {
		}
	}

	// --- Action ---
	
	private class CheckLocalFolderAction extends Action {
		
		private boolean showDialog;

		public CheckLocalFolderAction(ApplicationSession appSession, boolean showDialog) {
			super(appSession);
			this.showDialog = showDialog;
		}

		/**
		 * @see com.evtator.client.support.action.Action#getDescription()
		 */
		public String getDescription() {
			return null;
		}

		/**
		 * @see com.evtator.client.support.action.Action#execute()
		 */
		public void execute() throws Throwable {
			// Checked again because the folder may have vanished between the outer check and
			// execution.
			if (localFolder == null || !localFolder.exists()) 
				return;
			
			List<AssetRef> assetRefs = new ArrayList<AssetRef>();
			List<FileBase> removeFolders = new ArrayList<FileBase>();

			// read local assetRefs from local folder
			File[] localFolderItems = localFolder.listFiles();
			for (int i = 0; i < localFolderItems.length; i++) {
				// The cast relies on FileBase.listFiles returning FileBase instances.
				FileBase assetFolder = (FileBase) localFolderItems[i];
				if (!assetFolder.exists() || assetFolder.isHidden() || !assetFolder.isDirectory())
					continue;

				// parse assetId from folder name
				long assetId = -1l;
				try {
					// Only names that parse fully as a long count, e.g. "12345" gives 12345, while
					// "tmp" or "12a" are skipped.
					assetId = Long.parseLong(assetFolder.getName());
				} 
				catch (NumberFormatException exc) {
					continue;
				}
				
				// check if info.xml is available
				if (assetId >= 10000) {
					FileBase infoFile = assetFolder.getChildFile("info.xml");
					if (!infoFile.exists()) {
						// info.xml not available -> remove or keep empty asset folder
						boolean haveSubDir = false;
						// A folder without info.xml is removed only when it has no visible
						// subdirectory; plain files inside do not keep it.
						for (File f : assetFolder.listFiles()) {
							if (!f.isHidden() && f.isDirectory()) {
								haveSubDir = true;
								break;
							}
						}
						if (!haveSubDir) {
							removeFolders.add(assetFolder);
						}
						continue;
					}
					
					// read info.xml into a temporary asset
					String dbName = appSession.getDatabaseName();
					// The temporary asset carries the folder's id; the -1 and -2 arguments are
					// passed as given.
					AssetRef assetRef = AssetFactory.createTempAsset(dbName, assetId, -1, -2);
					boolean success = false;
					try {
						// A false result or any exception simply leaves this asset out of the
						// server load, so its folder is kept.
						success = assetManager.readLocalInfoFile(assetRef);
					}
					catch (Exception exc) {
					}
					if (success) {
						assetRefs.add(assetRef);
					}					
				}
			}

			// load assets from server
			AssetRef[] assetRefsArray = new AssetRef[assetRefs.size()];
			for (int i = 0; i < assetRefsArray.length; i++) {
				assetRefsArray[i] = assetRefs.get(i);
			}
			if (assetRefs.size() > 0) {
				LoadAssetsAction loadAssetsAction = new LoadAssetsAction(appSession, assetRefsArray);
				// executeNextEx fills the refs with server data before checkedOutBy and state are
				// examined below.
				executeNextEx(loadAssetsAction);
			}
			// Starts at the number of loaded assets and drops by one per folder scheduled below,
			// leaving the count of kept folders; e.g. 5 loaded, 3 removable gives 2.
			int nCheckedoutAssets = assetRefsArray.length;
			
			// remove local asset folders (except for those which are still checked out)
			for (int i = 0; i < assetRefsArray.length; i++) {
				Asset asset = assetRefsArray[i].getAsset();
				// An asset not checked out by anyone (-1) or in UNDEFINED state has its folder
				// scheduled if that folder exists.
				if (asset.getCheckedOutBy() == -1 || asset.getState() == AssetBase.AssetState.UNDEFINED) {
					FileBase f = null;
					try {
						f = assetManager.getLocalAssetFolder(asset, false);
					} 
					catch (Exception exc) {
					}
					if (f != null && f.exists() && f.isDirectory()) {
						removeFolders.add(f);
						nCheckedoutAssets--;
					}
				}
			}
			
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < removeFolders.size(); i++) {
				buf.append(removeFolders.get(i).getName());
				if (i < removeFolders.size() - 1) {
					buf.append(", ");
				}
			}
			String removeFoldersString = buf.toString();
			
			// With nothing to remove, an info message replaces the confirm dialog; without
			// showDialog the delete loop below just does nothing.
			if (removeFolders.size() == 0 && showDialog) {
				// avoid showing confirm dialog that later says "no folders to remove"
				String message = null;
				// Zero means no loaded asset kept its folder; otherwise the message reports how
				// many checked-out assets remain.
				if (nCheckedoutAssets == 0) {
					message = appSession.getLocalizedString("checklocalfolder-noassets", new Object[0]);
				}
				else {
					message = appSession.getLocalizedString(
						"checklocalfolder-onlycheckedoutassets", 
						new Object[] {Integer.valueOf(nCheckedoutAssets)}
					);
				}
				String title = appSession.getLocalizedString("info", new Object[0]);
				DialogFactory.showInfoDialog(title, message, window.getWindowComponent());
				return;				
			}			
			
			// confirm remove folders
			if (showDialog) {
				String message = appSession.getLocalizedString(
					"checklocalfolder-foldersfound", 
					new Object[] {removeFoldersString}
				);
				String title = UIManager.getString("OptionPane.titleText");
				boolean confirm = DialogFactory.showConfirmDialog(title, message, window.getWindowComponent());
				// Declining the confirmation leaves every folder in place.
				if (!confirm) return;
			}
			
			// remove
			int removeFailedCount = 0;
			buf = new StringBuffer();
			for (FileBase folder : removeFolders) {
				try {
					logger.fine("Delete folder " + folder);
					folder.deleteAllEx(); 
				}
				catch (Exception e) {
					if (removeFailedCount != 0) buf.append(", ");
					buf.append(folder.getName());
					removeFailedCount++;
				}
			}
			String removeFailedString = buf.toString();
			
			// Failures are reported in a single error dialog that lists the count and the names.
			if (removeFailedCount > 0) {
				String message = null;
				message = appSession.getLocalizedString(
					"checklocalfolder-removefailed", 
					new Object[] {Integer.valueOf(removeFailedCount), removeFailedString}
				);
				String title = UIManager.getString("OptionPane.messageDialogTitle");
				DialogFactory.showErrorDialog(title, message, window.getWindowComponent());
			}
		}
	}


	// --- ConnectionObserver ---
	
	public class ConnectionObserver implements ConnectionListener {
		/**
		 * @see com.evtator.client.support.application.ConnectionListener#connectionStateChanged(com.evtator.client.support.application.ApplicationSession, boolean, boolean)
		 */
		public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
			// react to connection state changes
			setEnabled(calculateEnabledState());
		}
	}

}
