package com.evtator.client.support.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.PersistenceManagerClient;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.mac.MacPathUtil;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ClientDTOUtil;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileURL;
import com.evtator.support.io.URLUtil;
import com.evtator.support.xml.DXml;

import java.net.MalformedURLException;

/**
 * Client side implementation of ClientDTOUtil.
 */
public class ClientDTOUtilImpl extends ClientDTOUtil {

  @Override
  public boolean isClient() {
    return true;
  }

  public void initAsset(Asset asset) {
    asset.setPersistenceManager(new PersistenceManagerClient());
    asset.setTransactional(true);
    DXml.addNamespaceDecl(asset.xml());
    ApplicationSession session = ApplicationSession.getSession();
    if (session != null && session.isOnline()) {
      asset.setDBName(session.getDatabaseName());
    }
  }

  /**
   * Converts localFileURL to a FileBase.
   * @param localURL Local 'file:'-scheme URL (if it is an absolute file path URL it is used as is,
   *  otherwise it is resolved relative to the local folder)
   * @return the file, or null if localURL is null
   */
  @Override
  public FileBase fromLocalURL(String localURL) {
    if (localURL == null) {
      return null;
    }
    // Only 'file:' URLs are accepted; with assertions disabled other schemes reach the FileURL
    // parsing below.
    assert localURL.startsWith("file:") : "illegal local file URL: " + localURL;
    try {
      // Relative URLs are resolved against the local folder; when no local folder is set, or the
      // URL is absolute, the URL is used with no base.
      if (!URLUtil.isAbsoluteFilePath(localURL)) {
        DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();
        FileBase localFolder;
        try {
          localFolder = assetManager.getLocalFolder(false);
        } catch (UserCancelledException e) {
          // getLocalFolder(false) never prompts, so cancellation cannot occur.
          throw new IllegalStateException(); // can't happen since the false argument will not prompt for local folder
        }
        if (localFolder != null) {
          FileURL fileURL = new FileURL(localFolder.toString(), localURL);
          return ClientFileFactory.getInstance().toFileBase(fileURL);
        }
      }
      FileURL fileURL = new FileURL((String)null, localURL);
      return ClientFileFactory.getInstance().toFileBase(fileURL);
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toLocalURL(FileBase file) {
    if (file == null) {
      return null;
    }
    String fileURL = file.toString();
    DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();
    FileBase localFolder;
    try {
      localFolder = assetManager.getLocalFolder(false);
    } catch (UserCancelledException e) {
      throw new IllegalStateException(); // can't happen since the false argument will not prompt for local folder
    }
    if (localFolder != null) {
      String localFolderURL = localFolder.toString();
      if (!localFolderURL.endsWith("/")) {
        // Without the trailing slash a folder like /a/b would also match files under /a/bc.
        localFolderURL += "/"; // required for substring comparison
      }
      if (fileURL.startsWith(localFolderURL)) {
        // make local file path relative
        fileURL = "file:" + fileURL.substring(localFolderURL.length(), fileURL.length());
      }
    }
    return fileURL;
  }

  /**
   * Returns given unicode string in precomposed normalization form if on Mac (and not running in the web).
   */
  @Override
  public String toPrecomposedUnicode(String s) {
    if (s != null && AppEnvironment.isMacintosh() && !AppEnvironment.isWeb()) {
      s = MacPathUtil.toPrecomposedUnicode(s);
    }
    return s;
  }

  @Override
  public void updateAfterAssetClone(Asset clone) {
    clone.setPersistenceManager(new PersistenceManagerClient());
  }
}
