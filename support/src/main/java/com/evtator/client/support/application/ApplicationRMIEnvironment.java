package com.evtator.client.support.application;

import com.evtator.client.support.rmi.RMIEnvironment;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.support.io.FileBase;
import com.evtator.support.rmi.RMIClientType;

import java.io.File;

/**
 * ApplicationRMIEnvironment is application implementation of the support RMIEnvironment.
 */
public class ApplicationRMIEnvironment implements RMIEnvironment
{
  /**
   * Get the hosts.xml file (read/write).
   * Search order is:
   *   o (for reading only) master resource,
   *   o resource,
   *   o resource one directory above.
   */
  public File getHostsXmlFile(boolean forWrite)
  {
    File hostFile = null;
    if (!forWrite)
      hostFile = AbstractApplication.getInstance().getMasterResource("hosts.xml");
    // A master file that is missing, or a write request, falls through to the normal resource.
    if (hostFile == null || !hostFile.exists()) // not exist on master or for writing
    {
      hostFile = AbstractApplication.getInstance().getResource("hosts.xml");
      if (hostFile == null || !hostFile.exists())
      {
        // one dir above
        hostFile = AbstractApplication.getInstance().getResource("../hosts.xml");
      }
    }
    return hostFile;
  }

  /**
   * Get hosts client type.
   *
   * @return the client type
   *
   * @see RMIClientType
   */
  public RMIClientType getClientType()
  {
    return AbstractApplication.getInstance().getClientType();
  }

  /**
   * Get client version.
   *
   * @return the client version
   */
  public String getClientVersion()
  {
    return AbstractApplication.getInstance().getVersion();
  }

  /**
   * Cleanup after logout.
   *
   * @param hostname the name of the logout host
   */
  public void logoutCallback(String hostname)
  {
    AbstractApplication.getInstance().cleanupAfterLogout(hostname);
  }

  /**
   * Return the loggin level used by the server
   *
   * @return the log level used by the server
   */
  public String getServerLogginLevelStr()
  {
    return AbstractApplication.getInstance().getServerLogginLevelStr();
  }

  /**
   * Write server log to app
   *
   * @param log the log
   */
  public void serverLog(String log)
  {
    AbstractApplication.getInstance().serverLog(log);
  }

  /**
   * Get the autologin file in working directory.
   *
   * @param filename filename to search in working directory
   * @return the File, or null if there is no working directory.
   *
   * @see #getAutoLoginFile
   */
  public File getAutoLoginFileInWorkingDir(String filename)
  {
    FileBase workingDir = AbstractApplication.getWorkingDirectory();
    if (workingDir != null)
    {
      return workingDir.getChildFile(filename);
    }
    return null;
  }

  /**
   * Get the autologin file. Depends on given forWrite:
   *   <ul>
   *   <li>1) working directory and filename, if existing and not forWrite</li>
   *   <li>2) user.home and filename, if existing and not forWrite</li>
   *   <li>otherwise preferences folder and filename</li>
   *   </ul>
   *
   * @param filename filename to search
   * @param forWrite the for write
   * @return the File
   */
  public File getAutoLoginFile(String filename, boolean forWrite)
  {
    FileBase file = null;
    if (!forWrite)
    {
      // Assumes the working directory's child file is a FileBase, since the cast depends on
      // getChildFile's return type.
      file = (FileBase)getAutoLoginFileInWorkingDir(filename);
      if (file != null && file.exists())
      {
        return file;
      }
      // The working directory takes priority over the home directory when both hold the file.
      file = getAutoLoginFileInUserHomeDir(filename);
      if (file != null && file.exists())
      {
        return file;
      }
    }

    // fall back to the preferences folder
    file = AbstractApplication.getPreferencesFolder().getChildFile(filename);
    return file;
  }

  /**
   * Get the autologin file in the home dir of the current user.
   *
   * @param filename name of the file
   * @return the File
   */
  private FileBase getAutoLoginFileInUserHomeDir(String filename)
  {
    String userHome = System.getProperty("user.home");
    // A missing or empty user.home skips the home lookup.
    if (userHome != null && userHome.length() != 0)
    {
      return ClientFileFactory.getInstance().toFileBase(new File(userHome)).getChildFile(filename);
    }
    return null;
  }

}
