/*
 * An admin menu action that runs a maintenance command against the virtual file system, the file
 * cache or the short-URL cache. The command is chosen by the command attribute of its action XML.
 * It is enabled only when the session is online and the connected host defines a virtual file
 * system. The show commands print a debug XML of their target to standard output and the debug
 * log, then bring the XML logger panel to front if one exists; the other commands clear, stop or
 * restart their target.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.filecache.FileCache3;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * This action implements technical admin commands in the context of the currently configured
 * virtual file system.
 */
public class VfsAdminUIAction extends UIAction {

  /**
   * Read once at construction; it picks the branch in uiActionPerformed, and an unknown value only
   * logs a warning.
   */
  private final String command;

  public VfsAdminUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
    super(uiActionController, actionXml, menuItemXml);

    command = actionXml.getEx("@command");
  }

  @Override
  public boolean calculateEnabledState() {
    if (!appSession.isOnline())
      return false;

    RMIHostsConfig.Host host = appSession.getRMIConnection().getHost();
    // A host without a virtual file system definition disables every command, including the
    // file-cache and short-URL ones that never use it.
    return (host != null && host.getVirtualFsDef() != null);
  }

  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
    if ("vfs-show-entries".equals(command))
      vfsShow();
    else if ("vfs-clear".equals(command))
      vfsClear();
    else if ("vfs-restart".equals(command))
      vfsRestart();
    else if ("vfs-stop".equals(command))
      vfsStop();
    else if ("file-cache-show-entries".equals(command))
      fileCacheShow();
    else if ("file-cache-clear".equals(command))
      fileCacheClear();
    else if ("show-short-url-cache".equals(command))
      shortUrlCacheShow();
    else
      logger.warning("Unsupported command: " + command);
  }


  private void vfsShow() {
    VirtualFs virtualFs = VFileSystemFactory.get();
    // Does nothing when the factory returns no virtual file system.
    if (virtualFs != null) {
      AXml xml = virtualFs.toDebugXml();
      xml.normalize();
      System.out.println(xml.toStringPretty());
      Debug.log("VFS", xml);
      DockableComponent component = WindowRegistry.getComponentProvidingService(XMLLogger.class);
      if (component != null)
        DockingUtil.componentToFront(component);
    }
  }

  private void vfsClear() throws Exception {
    VirtualFs virtualFs = VFileSystemFactory.get();
    if (virtualFs != null)
      virtualFs.clear();
  }

  private void vfsRestart() throws Exception {
    RMIHostsConfig.Host host = appSession.getRMIConnection().getHost();
    RMIHostsConfig.VirtualFilesystemDef vfsDef = host.getVirtualFsDef();
    // Fails before touching the running instance if the host defines no virtual file system.
    if (vfsDef == null)
      throw new Exception("No virtual file system configured in hosts.xml");

    // Getting, disposing and recreating all run under the factory's class lock, so other code
    // synchronizing on that class cannot see or create an instance between these steps.
    synchronized (VFileSystemFactory.class) {
      VirtualFs virtualFs = VFileSystemFactory.get();
      if (virtualFs != null)
        VFileSystemFactory.dispose(virtualFs);
      VFileSystemFactory.getOrCreateVirtualFs();
    }
  }

  private void vfsStop() {
    VirtualFs virtualFs = VFileSystemFactory.get();
    if (virtualFs != null)
      VFileSystemFactory.dispose(virtualFs);
  }

  private void fileCacheShow() {
    FileCache3 cache = AbstractApplication.getInstance().getFileCache3();
    AXml xml = cache.toDebugXml();
    xml.normalize();
    System.out.println(xml.toStringPretty());
    Debug.log("FileCache", xml);
    DockableComponent component = WindowRegistry.getComponentProvidingService(XMLLogger.class);
    if (component != null)
      DockingUtil.componentToFront(component);
  }

  private void fileCacheClear() {
    // Clearing the file cache goes through the application's reset rather than a call on the cache
    // object.
    AbstractApplication.getInstance().resetFileCache3();
  }

  private void shortUrlCacheShow() {
    // Same dump sequence as the other show commands: normalize, print, log, then bring the logger
    // panel forward.
    AXml xml = ShortUrlUtil.debugUrlCache();
    xml.normalize();
    System.out.println(xml.toStringPretty());
    Debug.log("Short URL cache", xml);
    DockableComponent component = WindowRegistry.getComponentProvidingService(XMLLogger.class);
    if (component != null)
      DockingUtil.componentToFront(component);
  }

}
