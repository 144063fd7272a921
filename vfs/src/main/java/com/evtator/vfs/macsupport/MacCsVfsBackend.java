/*
 * Implements the backend interface for macOS mostly by delegating to native methods in the
 * EvtatorFS library, which the constructor loads. init must run first. It checks the kernel
 * driver, prepares the mount directory and refuses a path that is already mounted. It then hands
 * the filesystem object to native code and starts a CsVfsKextHandler thread given this backend.
 * mount, unmount, release and the status queries go straight to native code. getMountInfo lets
 * native code fill a private collector and returns the collected pairs.
 */
package com.evtator.vfs.macsupport;

import com.evtator.vfs.AbstractCsVfs;
import com.evtator.vfs.CsVfsBackendInterface;
import com.evtator.vfs.CsVfsException;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.HashMap;

/**
 * macOS backend: the Java side checks and prepares the mount point, and native calls in the
 * EvtatorFS library do the rest.
 */
public final class MacCsVfsBackend implements CsVfsBackendInterface
{
  /**
   * Set by init and passed back to native code by release.
   */
  AbstractCsVfs objCsVfs;
  private CsVfsKextHandler objKextHandler;

  public MacCsVfsBackend() throws SecurityException, UnsatisfiedLinkError
  {
    // Throws UnsatisfiedLinkError if the library can't be loaded, so a backend object exists only
    // when the native methods can be bound.
    System.loadLibrary ("EvtatorFS");
  }
  
  @Override
  public void setAppIdentifer (String appIdentifier)
  {
  }
  
  @Override
  public void init(AbstractCsVfs obj, String mountPoint)
      throws IllegalArgumentException, CsVfsException
  {
    // check if driver is installed
    if (!this.isDriverLoadedNative ()) {
      throw new CsVfsException (CsVfsException.ErrorCode.NoChildProcesses, "OS Driver not loaded");
    }

    // create mount directory if it doesn't exist yet
    File mountDir = new File (Normalizer.normalize (mountPoint, Normalizer.Form.NFD));
    if (!mountDir.exists ())
    {
      try
      {
        makeDirs (mountDir);
      }
      catch (Exception e)
      {
        String path = mountDir.getAbsolutePath ();
        // If Java can't create the directory, paths under /Volumes/ get a second try through
        // native code, whose CsVfsException propagates; any other path fails with the original
        // error as cause.
        if (path.startsWith ("/Volumes/"))
        {
          createMountPointNative(path);
        } else
          throw new IllegalArgumentException ("Failed to create mount point directory " + mountDir.getAbsolutePath (), e);
      }
    }
    // Also rejects an existing plain file at the mount point, and a native creation that left no
    // directory behind.
    if (!mountDir.isDirectory ())
      throw new IllegalArgumentException ("Mount point must be a directory");

    // check if already mounted
    if (this.isMountedOn (mountDir.getAbsolutePath ()))
      throw new CsVfsException (CsVfsException.ErrorCode.DeviceNotConfigured, "Can't mount. Mountpoint is used by another application");

    // set mount point
    this.objCsVfs = obj;
    // objCsVfs is stored before initNative, and the handler thread starts only after initNative
    // returns, so a failing initNative leaves no thread started.
    this.initNative (this.objCsVfs, mountDir.getAbsolutePath ());
    
    // start work thread
    this.objKextHandler = new CsVfsKextHandler (this);
    this.objKextHandler.start ();
  }
    
  private native void initNative (AbstractCsVfs csVfs, String mountPoint)
      throws IllegalArgumentException, CsVfsException;

  @Override
  public void release () throws IllegalArgumentException, CsVfsException
  {
    this.releaseNative (this.objCsVfs);
    // If releaseNative throws, this line is not reached and the handler reference is kept.
    this.objKextHandler = null;
  }

  private native void releaseNative (AbstractCsVfs csVfs)
      throws IllegalArgumentException, CsVfsException;

  @Override
  public void mount () throws IllegalArgumentException, CsVfsException
  {
    // mount filesystem
    this.mountNative ();
  }

  private native void mountNative ()
      throws IllegalArgumentException, CsVfsException;

  @Override
  public boolean isMounted ()
  {
    return isMountedNative ();
  }

  private native boolean isMountedNative ();

  @Override
  public void unmount (boolean forceUnmount) throws CsVfsException
  {
    this.unmountNative (forceUnmount);
  }
  

  private native void unmountNative (boolean forceUnmount)
      throws CsVfsException;
  
  native CsVfsKextConn receiveRequestNative ()
      throws CsVfsException;
  
  native void logNative (int level, String tag, String message);
  
  @Override
  public boolean isOSDriverLoaded ()
  {
    return this.isDriverLoadedNative ();
  }

  native boolean isDriverLoadedNative ();

  @Override
  public String getOSDriverVersion()
  {
    return this.getOSDriverVersionNative ();
  }

  native String getOSDriverVersionNative ();

  private class MountInfoBackend
  {
    /**
     * Keyed by mount target, so when native code reports the same target twice, the last source
     * wins.
     */
    HashMap<String, String> entries;
    
    public MountInfoBackend()
    {
      entries = new HashMap<String, String> ();
    }

    void addValue(String from, String to)
    {
      entries.put(to, from);
    }
    
    MountInfo[] getResult()
    {
      // Array order follows HashMap iteration, so callers get no stable ordering.
      MountInfo[] result = new MountInfo[entries.size ()];
      int i=0;
      
      for (String to : entries.keySet ()) {
        String from = entries.get(to);
        result[i] = new MountInfo(from, to);
        i++;
      }
      
      return result;
    }
  }
  
  @Override
  public synchronized MountInfo[] getMountInfo()
  {
    // A fresh collector is made per call; native code fills it through addValue before getResult
    // copies the map into an array.
    MountInfoBackend result = new MountInfoBackend ();
    this.getMountInfoNative(result);
    
    return result.getResult ();
  }

  private native void getMountInfoNative(MountInfoBackend mountInfo);
  
  @Override
  public boolean isMountedOn (String mountPoint)
  {
    return this.isMontedOnNative (mountPoint);
  }

  private native boolean isMontedOnNative(String mountPoint);

  private native void createMountPointNative (String path)
      throws CsVfsException;
  
  private static void makeDirs(File dir) throws IOException
  {
    if(!dir.exists ())
    {
      // When the first mkdirs fails, the directory may exist anyway if it was created
      // concurrently; mkdirs is retried once only if it is still missing, and the error is thrown
      // only when no directory exists after that.
      if (!dir.mkdirs ())
        if (!dir.exists () && !dir.mkdirs () && (!dir.exists () || !dir.isDirectory ()))
          throw new IOException ("Can't create directory: " + dir);
    }
    else if (!dir.isDirectory ())
      throw new IOException ("Can't create directory (not a directory): " + dir);
  }
}
