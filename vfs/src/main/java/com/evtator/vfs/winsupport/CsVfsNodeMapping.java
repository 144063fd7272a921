/*
 * Bridges Windows filesystem callbacks to the AbstractCsVfs node tree. Backslash paths are
 * resolved one component at a time from the root. Each resolved prefix is cached in two maps, path
 * to node id and id to path, which addEntry and the removeEntry methods update as a pair. Failed
 * lookups evict the matching cache entry before rethrowing. Directory listings are kept as a
 * private cursor object in the enumeration info's user context: a first call fills it and later
 * calls advance it. The static helpers turn CsVfsException codes into Win32 error numbers wrapped
 * in ECBFSConnectError.
 */
package com.evtator.vfs.winsupport;

import renrirel.cbfsconnect.ECBFSConnectError;
import renrirel.cbfsconnect.ICBDirectoryEnumerationInfo;
import renrirel.cbfsconnect.ICBFileInfo;

import com.evtator.vfs.AbstractCsVfs;
import com.evtator.vfs.AbstractCsVfsNode;
import com.evtator.vfs.CsVfsContext;
import com.evtator.vfs.CsVfsException;

import java.util.HashMap;

public class CsVfsNodeMapping
{
  @Override
  public String toString()
  {
    return "CsVfsNodeMapping [mapPathToId=" + mapPathToId + ", mapIdToPath=" + mapIdToPath + ", csVfs=" + csVfs + "]";
  }

  /**
   * Numeric values of the Win32 system error codes handed back to the Windows side.
   */
  public static int ERROR_INVALID_FUNCTION          = 1;
  public static int ERROR_FILE_NOT_FOUND            = 2;
  public static int ERROR_PATH_NOT_FOUND            = 3;
  public static int ERROR_TOO_MANY_OPEN_FILES       = 4;
  public static int ERROR_ACCESS_DENIED             = 5;
  public static int ERROR_INVALID_HANDLE            = 6;
  public static int ERROR_NOT_ENOUGH_MEMORY         = 8;
  public static int ERROR_OUTOFMEMORY               = 14;
  public static int ERROR_WRITE_PROTECT             = 19;
  public static int ERROR_CURRENT_DIRECTORY         = 16;
  public static int ERROR_FILE_EXISTS               = 80;
  public static int ERROR_DIR_NOT_EMPTY             = 145;
  public static int ERROR_BAD_ARGUMENTS             = 160;
  public static int ERROR_BUSY                      = 170;
  public static int ERROR_FILE_TOO_LARGE            = 223;
  public static int ERROR_PAGEFILE_QUOTA_EXCEEDED   = 567;
  public static int ERROR_TOO_MANY_LINKS            = 1142;
  
  /**
   * Two-way cache filled during path walks; paths keep their original backslash form, with the
   * root stored as a single backslash.
   */
  private HashMap<String, Long> mapPathToId = new HashMap<String, Long>();
  private HashMap<Long, String> mapIdToPath = new HashMap<Long, String>();

  private AbstractCsVfs csVfs;

  /**
   * Cursor over one listing, where nextPos is the index of the next node to hand out. hasValues
   * reports whether the listing had any entries at all, not whether any remain, and next returns
   * null once all have been returned.
   */
  private class Entries
  {
    int nextPos = 0;
    AbstractCsVfsNode[] values;
    
    Entries(AbstractCsVfsNode node)
    {
      this.values = new AbstractCsVfsNode[1];
      this.values[0] = node;
    }
    
    Entries(AbstractCsVfs.DirentriesResult direntries)
    {
      this.values = direntries.entries;
    }
    
    boolean hasValues()
    {
      return this.values.length > 0;
    }
    
    AbstractCsVfsNode next()
    {
      AbstractCsVfsNode result = null;
      
      if (this.nextPos < this.values.length) {
        result = this.values[this.nextPos];
        this.nextPos++;
      }
      
      return result;
    }
  }

  public CsVfsNodeMapping(AbstractCsVfs csVfs)
  {
    this.csVfs = csVfs;
  }

  /**
   * A CsVfsException is translated by its error code, falling back to defaultErrcode for unmapped
   * codes; any other Throwable gets defaultErrcode directly.
   */
  public static ECBFSConnectError mapToWinException(Throwable exception, int defaultErrcode)
  {
    if (exception instanceof CsVfsException) {
      return new ECBFSConnectError(CsVfsNodeMapping.mapToWinerror ((((CsVfsException) exception).getJErrno()), defaultErrcode));
    }
    
    return new ECBFSConnectError (defaultErrcode);
  }
  
  public static int mapToWinerror(CsVfsException.ErrorCode err)
  {
    // Unmapped codes yield -1.
    return CsVfsNodeMapping.mapToWinerror (err, -1);
  }
  
  public static int mapToWinerror(CsVfsException.ErrorCode err, int defaultValue)
  {
    // Several codes share one Windows value: InputOutputError and NotADirectory both report
    // file-not-found, and FunctionNotImplemented shares ERROR_INVALID_FUNCTION with
    // OperationNotPermitted; a null err makes the switch throw NullPointerException.
    switch (err)
    {
      case NoSuchFileOrDirectory:                
        return CsVfsNodeMapping.ERROR_FILE_NOT_FOUND;
      case InputOutputError:
        return CsVfsNodeMapping.ERROR_FILE_NOT_FOUND;
      case PermissionDenied:
        return CsVfsNodeMapping.ERROR_ACCESS_DENIED;
      case FileIsInUse:
        return CsVfsNodeMapping.ERROR_BUSY;
      case FileExists:
        return CsVfsNodeMapping.ERROR_FILE_EXISTS;
      case FileTooLarge:
        return CsVfsNodeMapping.ERROR_FILE_TOO_LARGE;
      case NotADirectory:
        return CsVfsNodeMapping.ERROR_FILE_NOT_FOUND;
      case IsADirectory:
        return CsVfsNodeMapping.ERROR_CURRENT_DIRECTORY;
      case DirectoryNotEmpty:
        return CsVfsNodeMapping.ERROR_DIR_NOT_EMPTY;
      case TooManyOpenFiles:
        return CsVfsNodeMapping.ERROR_TOO_MANY_OPEN_FILES;
      case TooManyLinks:
        return CsVfsNodeMapping.ERROR_TOO_MANY_LINKS;
      case OperationNotPermitted:
        return CsVfsNodeMapping.ERROR_INVALID_FUNCTION;
      case InvalidArgument:
        return CsVfsNodeMapping.ERROR_BAD_ARGUMENTS;
      case CannotAllocateMemory:
        return CsVfsNodeMapping.ERROR_NOT_ENOUGH_MEMORY;
      case NoSpaceLeftOnDevice:
        return CsVfsNodeMapping.ERROR_OUTOFMEMORY;
      case ReadOnlyFilesystem:
        return CsVfsNodeMapping.ERROR_WRITE_PROTECT;
      case DiscQuotaExceeded:
        return CsVfsNodeMapping.ERROR_PAGEFILE_QUOTA_EXCEEDED;
      case FunctionNotImplemented:
        return CsVfsNodeMapping.ERROR_INVALID_FUNCTION;
      default:
        return defaultValue;
    }
  }

  public void clear()
  {
    this.mapPathToId.clear();
    this.mapIdToPath.clear();
  }
  
  public String getNodePath(Long id)
  {
    String path = mapIdToPath.get(id);
    return path;
  }

  public AbstractCsVfsNode getNode(CsVfsContext ctx, long nodeId) throws CsVfsException
  {
    // Always asks the filesystem rather than the cache; on failure the id's cached path is dropped
    // so the stale entry doesn't survive.
    try {
      return this.csVfs.getNodeByID (ctx, nodeId);
    }
    catch (CsVfsException e) {
      removeEntry(nodeId);
      throw e;
    }
  }

  public AbstractCsVfsNode getNode(CsVfsContext ctx, String pathName) throws CsVfsException
  {
    AbstractCsVfsNode node = null;
    Long id = mapPathToId.get(pathName);

    // A cached id skips the walk; if the node behind it is gone, the nested call drops the id
    // entry and this catch drops the path entry.
    if (id != null)
    {
      try {
        node = this.getNode (ctx, id);
      }
      catch (CsVfsException e) {
        removeEntry(pathName);
        throw e;
      }
    }
    else
    {
      // start at the root node
      node = csVfs.getRoot();
      // The root is cached under a single backslash on every uncached lookup.
      this.addEntry ("\\", node.getID ());

      // get child node
      if (pathName.length () > 1)
      {
        // convert to unix style path
        String unixStylePath = pathName.replace ('\\', '/');
        
        // search first not /
        int posFrom, posTo;
        // Skips leading separators, so posFrom ends on the first character of the first name.
        for (posFrom = 0; posFrom < pathName.length () && unixStylePath.charAt (posFrom) == '/'; posFrom++);
        
        // do search
        for (posTo = unixStylePath.indexOf ('/', posFrom); posFrom < posTo; posFrom = posTo + 1, posTo = unixStylePath.indexOf ('/', posFrom))
        {
          // Each pass resolves the name between posFrom and the next slash under the current node,
          // then caches the prefix up to that slash. Example: \a\b becomes /a/b; the loop resolves
          // a at position 1, length 1, and caches \a, then indexOf returns -1 and the loop stops
          // with posFrom 3. If a lookup throws, prefixes cached so far remain.
          node = csVfs.getNodeByName(ctx, node.getID (), unixStylePath, posFrom, posTo - posFrom);
          this.addEntry (pathName.substring (0, posTo), node.getID ());
        }
        
        // got to end?
        if (posFrom < unixStylePath.length ()) {
          // The final name has no trailing separator; for \a\b it is b at position 3, and the
          // whole original path is cached. A path ending in a separator skips this step and
          // returns the last directory found.
          posTo = unixStylePath.length ();
          node = csVfs.getNodeByName(ctx, node.getID (), unixStylePath, posFrom, posTo - posFrom);
          this.addEntry (pathName, node.getID ());
        }
      }
    }
    return node;
  }

  public AbstractCsVfsNode getNode(CsVfsContext ctx, ICBFileInfo nodeInfo) throws CsVfsException
  {
    AbstractCsVfsNode node = null;

    // The node found on the first call is stored in the file info's user context, so later calls
    // with the same info reuse it without a path lookup.
    Object dirCtx = nodeInfo.getUserContext();
    if (dirCtx != null) {
      node = (AbstractCsVfsNode) dirCtx;
    }
    else
    {
      node = getNode(ctx, nodeInfo.getFileName ());
      nodeInfo.setUserContext(node);
    }

    return node;
  }
  
  public void resetEnummerationContext(ICBDirectoryEnumerationInfo inoutEnumerationContext)
  {
    // Clearing the context makes the next enumeration start a fresh listing.
    inoutEnumerationContext.setUserContext(null);
  }

  public AbstractCsVfsNode getNode(ICBDirectoryEnumerationInfo inoutEnumerationContext) throws CsVfsException
  {
    // Continues a listing started by one of the overloads below. With no stored cursor or an empty
    // listing it throws NoSuchFileOrDirectory; once every entry has been returned it returns null.
    Entries entries = (Entries) inoutEnumerationContext.getUserContext ();
    
    if (entries != null && entries.hasValues ()) {
      return entries.next();
    }
    
    throw new CsVfsException (CsVfsException.ErrorCode.NoSuchFileOrDirectory);
  }
  
  public AbstractCsVfsNode getNode(CsVfsContext ctx, long parentId, ICBDirectoryEnumerationInfo inoutEnumerationContext) throws CsVfsException
  {
    // Fetches the whole directory in one call, from index 0 for up to Integer.MAX_VALUE entries,
    // returns the first entry and stores the cursor for later calls; an empty directory throws.
    Entries entries = new Entries(csVfs.getDirentries(ctx, parentId, 0, Integer.MAX_VALUE));
    
    if (entries.hasValues ()) {
      AbstractCsVfsNode result  = entries.next();
      inoutEnumerationContext.setUserContext(entries);
      return result;
    }
    
    throw new CsVfsException (CsVfsException.ErrorCode.NoSuchFileOrDirectory);
  }

  public AbstractCsVfsNode getNode(CsVfsContext ctx, long parentId, String mask, ICBDirectoryEnumerationInfo inoutEnumerationContext)
    throws CsVfsException
  {
    // The parent must have been cached by an earlier path walk; otherwise its id is dropped and
    // the lookup fails.
    String nodePath = this.getNodePath (parentId);
    if (nodePath == null)
    {
      this.removeEntry(parentId);
      throw new CsVfsException (CsVfsException.ErrorCode.NoSuchFileOrDirectory);
    }
    
    // add mask search
    nodePath = nodePath + (nodePath.endsWith ("\\") ? "" : "\\") + mask;
    // The mask is appended as a literal name and resolved as one path, giving a one-entry listing.
    // Example: parent \ with mask x.txt gives \x.txt, and parent \dir gives \dir\x.txt.
    Entries entries = new Entries(this.getNode (ctx, nodePath));
    if (entries.hasValues ()) {
      AbstractCsVfsNode result  = entries.next();
      inoutEnumerationContext.setUserContext(entries);
      return result;
    }
    
    throw new CsVfsException (CsVfsException.ErrorCode.NoSuchFileOrDirectory);
  }

  public boolean isEmpty(CsVfsContext ctx, String fileName) throws CsVfsException
  {
    AbstractCsVfsNode node = this.getNode(ctx, fileName);
    // Asking for at most one entry is enough to tell whether the directory is empty.
    AbstractCsVfs.DirentriesResult entries = csVfs.getDirentries(ctx, node.getID (), 0, 1);
    return entries.entries.length == 0;
  }

  private void addEntry(String pathName, Long id)
  {
    // Both maps are written together so each cached path can be found from its id and back.
    mapPathToId.put(pathName, id);
    mapIdToPath.put(id, pathName);
  }

  private void removeEntry(String pathName)
  {
    Long id = mapPathToId.remove(pathName);
    if (id != null)
      mapIdToPath.remove(id);
  }

  private void removeEntry(Long id)
  {
    String pathName = mapIdToPath.remove(id);
    if (id != null)
      mapPathToId.remove(pathName);
  }
}
