/*
 * Exposes application REST resources as files in a mounted virtual filesystem by building an
 * in-memory node tree on demand. Lookups from the mounted filesystem (getNodeByName, getNodeByID,
 * getDirentries) register directory and file nodes as they are asked for. Each new node is checked
 * against the REST URL syntax, and file nodes also against metadata from FileCache3. Every
 * registered node is indexed by ID in nodeReferences, and treeLock, a reentrant lock taken with a
 * timeout, guards that index. mount must succeed before server "AssetEvent" notifications arrive;
 * delete events then unregister the matching subtree and invalidate its cache entries.
 */
package com.evtator.client.support.vfs;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ServerEventListener;
import com.evtator.client.support.filecache.FileCache3;
import com.evtator.client.support.filecache.FileMetaData;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.URLUtil;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.urlsyntaxcheck.RestSyntax;
import com.evtator.support.util.urlsyntaxcheck.UrlSyntaxNode;
import com.evtator.support.xml.AXml;
import com.evtator.vfs.AbstractCsVfs;
import com.evtator.vfs.AbstractCsVfsNode;
import com.evtator.vfs.CsVfsContext;
import com.evtator.vfs.CsVfsException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The root node has ID 1 and sits in nodeReferences from construction on. clear and
 * userUnmountedFS put it back after emptying the index, so lookups by the root ID keep working.
 */
final class CsVfsImpl extends AbstractCsVfs implements VirtualFs, ServerEventListener {
	private static final Logger logger = Logger.getLogger(CsVfsImpl.class.getName());

	/**
	 * Addresses starting with this prefix skip syntax validation and metadata lookup and go to
	 * registerAdminPath. invalidateCachedAddress ignores them.
	 */
	public static final String ADMIN_PATH_PREFIX = "_vfs_admin";

	/**
	 * Wait bound for treeLock; if the lock is not acquired in time, lock throws an
	 * InputOutputError.
	 */
	private static final int DEFAULT_LOCK_TIMEOUT_MS = 5000;

	/**
	 * Server event method that makes handleServerEvents unregister nodes.
	 */
	private static final String EVENTTYPE_DELETE = "delete";

	/**
	 * getNodeByName resolves names under this ID through the address-based register. getDirentries
	 * returns an empty listing for it below debug level 3.
	 */
	private static final long IDRootNode = 1;

	/**
	 * ID of the first node of the admin path, set by registerAdminPath. The value -1 means no
	 * admin path is registered, and userUnmountedFS sets it back to -1.
	 */
	private long IDAdminRootNode = -1;

	private final RMIHostsConfig.VirtualFilesystemDef fsDef;

	/**
	 * Caches the result of getMountPoint; volatile so a value computed on one thread is visible to
	 * the others.
	 */
	private volatile File mountPoint;

	/**
	 * Maps node ID to node for every node currently in the tree; read and write it only while
	 * holding treeLock. Nodes removed from the tree are also removed here, so getNodeByID then
	 * fails for them.
	 */
	private final HashMap<Long, CsVfsNodeImpl> nodeReferences = new HashMap<>();

	// lock for the node tree
	private final ReentrantLock treeLock = new ReentrantLock();

	private final CsVfsSyntaxValdiator validator = CsVfsSyntaxValdiator.getInstance();

	// whether this instance mounted the fs
	private volatile boolean isMountedByMe;

	public CsVfsImpl(RMIHostsConfig.VirtualFilesystemDef fsDef) throws Exception {
		super(fsDef.getBackendVFs(), RMIHostsConfig.VirtualFilesystemDef.getAppIdentifier());

		UrlSyntaxNode rootSyntax = RestSyntax.getInstance().getRootNode();
		// Uses the constructor argument because the fsDef field is not assigned yet. The root gets
		// the top REST syntax node so registerPath can match syntax nodes to path segments
		// starting from the root.
		setRootNode(new CsVfsNodeImpl(this, AbstractCsVfsNode.NodeType.CsVfsDirectory, IDRootNode, fsDef.name, rootSyntax));
		this.nodeReferences.put(IDRootNode, (CsVfsNodeImpl) getRoot());
		this.fsDef = fsDef;
		setDebugLevel(fsDef.debugLevel);
		setFlags(fsDef.mountFlags);
		setMaxWaitUnitsOnReply(fsDef.maxWaitUnitsReply);
		setUnitSizeSeconds(fsDef.waitUnitSize);

		ApplicationSession appSession = ApplicationSession.getSession();
		AXml userPrefXml = appSession.getUserPreferences().getXml();
		// When the preference is absent, the default excludes names ending in .idlk or starting
		// with ~ or ._.
		setExcludePattern(userPrefXml.get("application@exclude-pattern-vfs", ".*\\.idlk$|^~.*|^\\._.*"));
		setMinUpdateDelay(1);
	}

	@Override
	public void clear() throws CsVfsException {
		// lock is called before the try so that a failed acquire never reaches the unlock in
		// finally; the other methods follow the same pattern.
		lock(DEFAULT_LOCK_TIMEOUT_MS);
		try {
			((CsVfsNodeImpl) getRoot()).removeChildren();
			this.nodeReferences.clear();
			super.clear();
			// super.clear may replace the root, so the root is looked up again and re-indexed
			// under ID 1.
			this.nodeReferences.put(IDRootNode, (CsVfsNodeImpl) getRoot());
		} finally {
			this.treeLock.unlock();
		}
	}

	@Override
	public String getName() {
		return fsDef.name;
	}

	@Override
	public boolean isAlive() {
		return isMounted();
	}

	@Override
	public boolean isMounted() {
		try {
			// Any exception from the base check is reported as not mounted.
			return super.isMounted();
		} catch (Exception unhandled) {
			return false;
		}
	}

	@Override
	public String getPhysicalURL() {
		return fsDef.physicalURL;
	}

	@Override
	public File getMountPoint() throws MalformedURLException {
		if (mountPoint != null) {
			return mountPoint;
		}
		// Checks run in order, each with its own message: the URL must exist, use the file:
		// scheme, and be absolute as a URL. The File converted from it must be absolute as well;
		// only then is it cached.
		if (fsDef.physicalURL == null) {
			throw new MalformedURLException("No physicalURL");
		} else if (!fsDef.physicalURL.startsWith("file:")) {
			throw new MalformedURLException("Illegal file URL (wrong protocol): " + fsDef.physicalURL);
		} else if (!URLUtil.isAbsoluteFilePath(fsDef.physicalURL)) {
			throw new MalformedURLException("Illegal file URL (must be an absolut URL): " + fsDef.physicalURL);
		}
		File f = VFileSystemUtil.urlToFile(fsDef.physicalURL);
		if (!f.isAbsolute()) {
			throw new MalformedURLException("Illegal file URL (must be an absolut URL): " + fsDef.physicalURL);
		}
		this.mountPoint = f;
		return f;
	}

	private static boolean hasOption(VirtualFs.ResolveOption option, VirtualFs.ResolveOption[] options) {
		// Returns false for a null or empty options array.
		return options != null && options.length > 0 && Arrays.asList(options).contains(option);
	}

	@Override
	public File resolveFileForStorage(StorageItem storage, ResolveOption... options) throws IOException {
		String restUrl = VFileSystemUtil.createUrlForStorage(storage);
		// Invalidation happens on the long URL before it is shortened; resolveFileForRestURL then
		// invalidates again using the shortened path.
		if (hasOption(ResolveOption.invalidateCached, options)) {
			invalidateCachedUrl(restUrl);
		}
		restUrl = ShortUrlUtil.checkConvertToShortUrlWithFilename(restUrl);
		return resolveFileForRestURL(restUrl, options);
	}

	@Override
	public File resolveFileForRestURL(String restURL, ResolveOption... options) throws IOException {
		if (!restURL.startsWith("evtator:/service/") && !restURL.startsWith("evtator:///service/")) {
			throw new MalformedURLException("Illegal or unsupported evtator REST URL: " + restURL);
		}
		String path;
		if (restURL.startsWith("evtator:///")) {
			path = restURL.substring(11);
		} else {
			path = restURL.substring(10);
		}
		int lastSlash = path.lastIndexOf('/');
		// Runs only when the path does not end in '/'. Only the last segment is URL-decoded and
		// then truncated by truncateFileName, so it matches the name the node tree uses, e.g.
		// "b%20c.pdf" becomes "b c.pdf" before truncation.
		if (lastSlash < path.length() - 1) {
			String fileName = URLUtil.decodePart(path.substring(lastSlash + 1));
			fileName = AbstractCsVfsNode.truncateFileName(fileName, FileBase.getFileExtension(fileName));
			path = path.substring(0, lastSlash + 1) + fileName;
		}
		if (hasOption(ResolveOption.invalidateCached, options)) {
			invalidateCachedAddress(path);
		}
		if (hasOption(ResolveOption.register, options)) {
			try {
				register(null, path);
			} catch (CsVfsException e) {
				// A missing resource still yields a File under the mount point; any other
				// registration error is passed on.
				if (e.getJErrno() != CsVfsException.ErrorCode.NoSuchFileOrDirectory) {
					throw e;
				}
			}
		}
		return new File(getMountPoint(), path);
	}

	@Override
	public void mount() throws Exception {
		lock(DEFAULT_LOCK_TIMEOUT_MS);
		try {
			File mountPoint = getMountPoint();
			String path = mountPoint.getAbsolutePath();
			super.mount(path);
			// Set only after super.mount returns, so a failed mount leaves dispose from
			// unmounting.
			this.isMountedByMe = true;

			AbstractApplication app = AbstractApplication.getInstance();
			// From here on, asset events reach handleServerEvents.
			app.addServerEventListener("AssetEvent", this);
		} finally {
			this.treeLock.unlock();
		}
	}

	/**
	 * On timeout or interrupt this throws and the lock is not held, so callers must not unlock in
	 * that case. On success the caller owns one hold count and must release it in finally.
	 */
	private void lock(int timeoutMs) throws CsVfsException {
		try {
			if (!this.treeLock.tryLock(DEFAULT_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				throw new CsVfsException(CsVfsException.ErrorCode.InputOutputError, "timeout (cannot acquire tree lock)");
			}

		} catch (InterruptedException e) {
			throw new CsVfsException(CsVfsException.ErrorCode.InputOutputError, "interrupted I/O");
		}
	}

	@Override
	public void umount() throws Exception {
		lock(DEFAULT_LOCK_TIMEOUT_MS);
		try {
			umount(true);
		} finally {
			this.treeLock.unlock();
		}
	}

	@Override
	public void umount(boolean forceUnmount) throws IllegalArgumentException, CsVfsException {
		// stop listening to asset events
		AbstractApplication app = AbstractApplication.getInstance();
		// The listener is removed before the base unmount; if super.umount throws, isMountedByMe
		// stays true.
		app.removeServerEventListener("AssetEvent", this);
		super.umount(forceUnmount);
		this.isMountedByMe = false;
	}

	public void unregister(String requestAddress) {
		try {
			// Cache entries are invalidated before the nodes are removed. Every failure, including
			// a lock timeout or an unknown path, is only logged at FINEST.
			invalidateCachedAddress(requestAddress);
			unregisterEx(requestAddress);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("[vfs] unregistered \"" + requestAddress + "\" from node tree");
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "[vfs] unregistering \"" + requestAddress + "\" from node tree FAILED. ", e);
			}
		}
	}

	private void unregisterEx(String requestAddress) throws CsVfsException {
		lock(DEFAULT_LOCK_TIMEOUT_MS);
		try {
			// The deque runs from the root to the addressed node, so pollLast yields the target
			// first and then its ancestors.
			Deque<CsVfsNodeImpl> nodes = getPathAsNodes(this.nodeReferences.get(IDRootNode), requestAddress);
			CsVfsNodeImpl node;
			if ((node = nodes.pollLast()) != null) {
				// Descendant IDs returned by removeChildren are dropped from the index. The loop
				// then removes the now empty target and each ancestor left empty. It stops at the
				// first ancestor that still has children, or at the root, which has no parent in
				// the deque. Unregistering "service/x/7" removes 7, then x if x is empty, then
				// service if it is empty.
				for (Long id : node.removeChildren()) {
					this.nodeReferences.remove(id);
				}
				CsVfsNodeImpl parent;
				while (!node.hasChildren()) {
					if ((parent = nodes.pollLast()) == null) {
						break;
					}
					parent.removeChild(node);
					this.nodeReferences.remove(node.getID());
					node = parent;
				}
			}
		} finally {
			this.treeLock.unlock();
		}
	}

	private Deque<CsVfsNodeImpl> getPathAsNodes(CsVfsNodeImpl node, String childPath) throws CsVfsException {
		// The lock is reentrant, so unregisterEx can call this while already holding it.
		lock(DEFAULT_LOCK_TIMEOUT_MS);
		Deque<CsVfsNodeImpl> nodes = new ArrayDeque<>();
		nodes.add(node);
		try {
			// One leading slash is dropped; an empty remainder is NoSuchFileOrDirectory. Each
			// '/'-separated name is looked up with getChild and appended in order.
			if (childPath.startsWith("/")) {
				childPath = childPath.substring(1);
			}
			if (childPath.length() == 0) {
				throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
			}
			for (String nodeName : childPath.split("/")) {
				node = node.getChild(nodeName);
				nodes.add(node);
			}
		} finally {
			this.treeLock.unlock();
		}
		return nodes;
	}

	public CsVfsNodeImpl register(CsVfsContext context, CsVfsNodeImpl parent, String childNode) throws CsVfsException {
		// Under the admin root, only registerAdminFile decides what may exist.
		if (parent.getID() == this.IDAdminRootNode) {
			return registerAdminFile(childNode, parent);
		}
		// The validator decides whether the child is a directory or a file. For a directory, index
		// 0 of registerPath's result is the single new child.
		CsVfsSyntaxValdiator.ValidationResult validation = this.validator.validate(parent, childNode);
		if (validation.nodeType() == AbstractCsVfsNode.NodeType.CsVfsDirectory) {
			return registerPath(childNode, parent, validation.path(), false)[0];
		}
		// File metadata comes from the file cache for the parent's address. A lookup failure
		// surfaces as NoSuchFileOrDirectory.
		CsVfsNodeImpl.MetaData metaData = getMetaData(context, parent.getAddress());
		return registerFile(childNode, parent, metaData, false);
	}

	/**
	 * Returns the first directory node along the path, not the leaf, except for admin addresses,
	 * which return the admin root.
	 */
	public CsVfsNodeImpl register(CsVfsContext context, String requestAddress) throws CsVfsException {
		CsVfsNodeImpl[] nodes = null;

		if (requestAddress.endsWith("/")) {
			requestAddress = requestAddress.substring(0, requestAddress.length() - 1);
		}
		int posSeparator = requestAddress.lastIndexOf('/');
		// "" and "/x" are rejected. "x" gives fileName "x" and an empty pathName, and "a/b/c"
		// gives fileName "c" and pathName "a/b".
		if (requestAddress.isEmpty() || posSeparator == 0) {
			throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
		}
		String fileName, pathName;
		if (posSeparator < 0) {
			fileName = requestAddress;
			pathName = "";
		} else {
			fileName = requestAddress.substring(posSeparator +1);
			pathName = requestAddress.substring(0, posSeparator);
		}
		if (requestAddress.startsWith(ADMIN_PATH_PREFIX)) {
			// "_vfs_admin" registers only the admin directory; "_vfs_admin/ping" also registers
			// the ping file.
			return pathName.isEmpty() ? registerAdminPath("", ADMIN_PATH_PREFIX) : registerAdminPath(fileName, pathName);
		}
		CsVfsSyntaxValdiator.ValidationResult validation = this.validator.validate(pathName, fileName);
		if (validation.nodeType() == AbstractCsVfsNode.NodeType.CsVfsDirectory) {
			return registerPath(pathName + "/" + fileName, (CsVfsNodeImpl) getRoot(), validation.path(), false)[0];
		}
		// nodes[1] is the deepest directory, the parent of fileName. When that file is already
		// present, the metadata fetch is skipped.
		nodes = registerPath(pathName, (CsVfsNodeImpl) getRoot(), validation.path(), false);
		if (nodes[1].hasChild(fileName)) {
			return nodes[0];
		}
		CsVfsNodeImpl.MetaData metaData = getMetaData(context, nodes[1].getAddress());
		registerFile(fileName, nodes[1], metaData, false);
		return nodes[0];
	}

	@Override
	public void invalidateCachedUrl(String restURL) {
		if (!restURL.startsWith("evtator:/service/") && !restURL.startsWith("evtator:///service/")) {
			return;
		}
		String path;
		if (restURL.startsWith("evtator:///")) {
			path = restURL.substring(11);
		} else {
			path = restURL.substring(10);
		}
		int lastSlash = path.lastIndexOf('/');
		if (lastSlash < path.length() - 1) {
			String fileName = URLUtil.decodePart(path.substring(lastSlash + 1));
			path = path.substring(0, lastSlash + 1) + fileName;
		}
	}

	public void invalidateCachedAddress(String requestAddress) {
		if (requestAddress.endsWith("/")) {
			requestAddress = requestAddress.substring(0, requestAddress.length() - 1);
		}
		if (requestAddress.startsWith(ADMIN_PATH_PREFIX)) {
			return;
		}
		int posSeparator = requestAddress.lastIndexOf('/');
		if (requestAddress.isEmpty() || posSeparator <= 0) {
			return;
		}
		String pathName = requestAddress.substring(0, posSeparator);

		FileCache3 fileCache = AbstractApplication.getInstance().getFileCache3();
		fileCache.invalidate("evtator:///" + requestAddress);
		fileCache.invalidate("evtator:///" + pathName);
	}

	private CsVfsNodeImpl.MetaData getMetaData(CsVfsContext context, String url) throws CsVfsException {
	  FileCache3 fileCache = AbstractApplication.getInstance().getFileCache3();
		// Having no file cache is treated like a missing file.
		if (fileCache == null) {
		  throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
		}

		FileMetaData metaData;
		try {
			metaData = fileCache.getMetaData(url);
			// A negative length counts as unknown and turns into NoSuchFileOrDirectory through the
			// catch below, like any other cache error.
			if (metaData.length() < 0) {
				throw new IOException("File length unknown for " + url);
			}
		} catch (Exception e) {
			logger.info("[vfs] error getResource " + url + ": " + e.getMessage());
			throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory, "No such file or directory: " + url);
		}
		// A lastModified of 0 or less is logged as "?", but it is still passed into the node
		// metadata as a Date.
		logger.info("[vfs] " + url + ": length=" + metaData.length() + ", mimetype=" + metaData.mimetype() + ", last-modified=" + (metaData.lastModified() > 0 ? new Date(metaData.lastModified())  : "?"));
		return new CsVfsNodeImpl.MetaData(metaData.length(), new Date(metaData.lastModified()), metaData.mimetype(), metaData.getFileExtensions());
	}

	/**
	 * Returns a two-element array: index 0 is the first directory node on the path, index 1 the
	 * last. Both stay null when the path has no non-empty segment. Existing nodes are reused and
	 * every node passed through is re-indexed.
	 */
	private CsVfsNodeImpl[] registerPath(String path, CsVfsNodeImpl relativeTo, LinkedList<UrlSyntaxNode> evaluatedPath, boolean isAdminPath) throws CsVfsException {
		if (path == null || relativeTo == null) {
			throw new CsVfsException(CsVfsException.ErrorCode.InvalidArgument);
		}
		lock(DEFAULT_LOCK_TIMEOUT_MS);
		try {
			CsVfsNodeImpl childs[] = new CsVfsNodeImpl[] { null, null };
			CsVfsNodeImpl parent = relativeTo;
			UrlSyntaxNode syntax = null;
			ListIterator<UrlSyntaxNode>  it = null;
			// Moves the syntax iterator just past the start node's syntax, so the next element
			// matches the first segment. If that syntax is not in the list, the iterator is
			// exhausted and every segment gets a null syntax.
			if (evaluatedPath != null) {
				syntax = relativeTo.getSyntax();
				it = evaluatedPath.listIterator();
				UrlSyntaxNode tmp;
				while (it.hasNext()) {
					tmp = it.next();
					if (tmp == syntax) break;
				}
			}

			String[] pathParts = path.split("/");
			for (String part : pathParts) {
				// Empty segments from doubled or leading slashes are skipped without moving
				// through the syntax list.
				if (part.isEmpty()) continue;
				if (it != null) {
					syntax = it.hasNext() ? it.next() : null;
				}
				if (isAdminPath) {
					childs[1] = parent.getOrCreateAdminNodeChild(part, AbstractCsVfsNode.NodeType.CsVfsDirectory);
				} else {
					childs[1] = parent.getOrCreateChild(part, AbstractCsVfsNode.NodeType.CsVfsDirectory, syntax);
				}
				// A name already registered as a file, or a failed creation, stops the walk with
				// NotADirectory.
				if (childs[1] == null || childs[1].getType() != AbstractCsVfsNode.NodeType.CsVfsDirectory) {
					throw new CsVfsException(CsVfsException.ErrorCode.NotADirectory);
				}
				if (childs[0] == null) {
					childs[0] = childs[1];
				}
				this.nodeReferences.put(childs[1].getID(), childs[1]);
				parent = childs[1];
			}
			return childs;
		} finally {
			this.treeLock.unlock();
		}
	}

	private CsVfsNodeImpl registerFile(String fileName, CsVfsNodeImpl relativeTo, CsVfsNodeImpl.MetaData metaData, boolean isAdminfile) throws CsVfsException {
		// Admin files have no metadata and skip the extension check.
		if (!isAdminfile) {
			if (metaData == null) {
				throw new CsVfsException(CsVfsException.ErrorCode.InvalidArgument, "No meta data");
			}
			if (metaData.fileExtensions.length > 0) {
				String ext = FileBase.getFileExtension(fileName);
				// A "." entry allows any extension. Otherwise the name's extension must appear in
				// a non-empty extension list, and an empty list allows everything.
				if (!Arrays.asList(metaData.fileExtensions).contains(".") && Arrays.asList(metaData.fileExtensions).indexOf(ext) == -1) {
					throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory, "Invalid file extension");
				}
			}
		}

		lock(DEFAULT_LOCK_TIMEOUT_MS);
		try {
			CsVfsNodeImpl child;
			if (isAdminfile) {
				child = relativeTo.getOrCreateAdminNodeChild(fileName, AbstractCsVfsNode.NodeType.CsVfsRegFile);
			} else {
				child = relativeTo.getOrCreateChild(fileName, AbstractCsVfsNode.NodeType.CsVfsRegFile, null);
			}
			// A null child is reported as NotADirectory.
			if (child == null) {
				throw new CsVfsException(CsVfsException.ErrorCode.NotADirectory);
			}
			this.nodeReferences.put(child.getID(), child);
			return child;
		} finally {
			this.treeLock.unlock();
		}
	}

	private CsVfsNodeImpl registerAdminPath(String fileName, String pathName) throws CsVfsException {
		CsVfsNodeImpl[] nodes = registerPath(pathName, (CsVfsNodeImpl) getRoot(), null, true);
		// Every call resets the admin root to the first node of pathName, which is the
		// "_vfs_admin" directory for the addresses register passes in.
		this.IDAdminRootNode = nodes[0].getID();
		if (fileName != null && !fileName.isEmpty()) {
			registerAdminFile(fileName, nodes[1]);
		}
		return nodes[0];
	}

	private CsVfsNodeImpl registerAdminFile(String fileName, CsVfsNodeImpl relativeTo) throws CsVfsException {
		// Only a file named "ping", directly under the admin root and not matched by the exclude
		// pattern, is accepted.
		if (!fileName.equals("ping") || relativeTo.getID() != this.IDAdminRootNode || this.validator.machtesExcludePattern(fileName)) {
			throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
		}
		return registerFile(fileName, relativeTo, null, true);
	}

	public AbstractCsVfsNode getNodeByID(CsVfsContext ctx, long nodeID) throws CsVfsException {
		lock(DEFAULT_LOCK_TIMEOUT_MS);
		try {
			// Known IDs also fail while the application has no file cache.
			if (!this.nodeReferences.containsKey(nodeID) || AbstractApplication.getInstance().getFileCache3() == null) {
				throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
			}
			return this.nodeReferences.get(nodeID);
		} finally {
			this.treeLock.unlock();
		}
	}

	public AbstractCsVfsNode getNodeByName(CsVfsContext ctx, long parentID, String searchPath, int offset, int length) throws CsVfsException {
		// Root lookups take everything from offset to the end of searchPath as a full address,
		// ignoring length. Other lookups use only the substring [offset, offset+length), clipped
		// to the string's end.
		if (parentID == IDRootNode) {
			return register(ctx, searchPath.substring(offset));
		}

		CsVfsNodeImpl parent = null;
		int endPos = Math.min(offset + length, searchPath.length());
		String childName = searchPath.substring(offset, endPos);

		lock(DEFAULT_LOCK_TIMEOUT_MS);
		try {
			parent = this.nodeReferences.get(parentID);
			if (parent == null || AbstractApplication.getInstance().getFileCache3() == null) {
				throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
			}

			// A child already in the tree is returned as is. Otherwise register runs after the
			// lock is released and takes it itself for the tree changes.
			CsVfsNodeImpl child = parent.getChildNoE(childName);
			if (child != null) {
				return child;
			}
		} finally {
			this.treeLock.unlock();
		}

		return register(ctx, parent, childName);
	}

	public DirentriesResult getDirentries(CsVfsContext ctx, long parentID, long offset, long maxNumEntries) throws CsVfsException {
		lock(DEFAULT_LOCK_TIMEOUT_MS);
		try {
			// Listing the root returns an empty listing below debug level 3.
			if (parentID == IDRootNode && getDebugLevel() < 3) {
				return new DirentriesResult(0, true);
			}
			if (AbstractApplication.getInstance().getFileCache3() == null) {
				throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
			}
			CsVfsNodeImpl parent = this.nodeReferences.get(parentID);
			if (parent != null) {
				CsVfsNodeImpl[] childs = parent.getAllChilds();
				// Paging example: with 5 children, offset 2 and max 2, readLen is first 3 and is
				// cut to 2, returning children 2 and 3 with eof false. With offset 5, readLen is 0
				// and eof is true.
				int readLen = childs.length - (int) offset;
				boolean eofDir = true;
				if (readLen <= 0) {
					readLen = 0;
				} else if (readLen > maxNumEntries) {
					readLen = (int) maxNumEntries;
					eofDir = false;
				}
				AbstractCsVfsNode[] entries = new AbstractCsVfsNode[readLen];
				for (int i = 0; i < readLen; i++) {
					entries[i] = childs[i + (int) offset];
				}
				return new DirentriesResult(entries, eofDir);
			}
		} finally {
			this.treeLock.unlock();
		}
		// An unknown parent ID yields an empty, finished listing.
		return new DirentriesResult(0, true);
	}

	public void userUnmountedFS(CsVfsContext ctx) {
		try {
			// If the lock cannot be taken, the tree is left unchanged.
			lock(DEFAULT_LOCK_TIMEOUT_MS);
		} catch (Throwable e) {
			return;
		}
		try {
			for (CsVfsNodeImpl child : this.nodeReferences.values()) {
				child.removeChildren();
			}
			// Node IDs start over, so all old IDs are dropped from the index and the admin root is
			// forgotten; only the root is kept.
			CsVfsNodeImpl.resetNodeId();
			this.IDAdminRootNode = -1;
			this.nodeReferences.clear();
			this.nodeReferences.put(IDRootNode, (CsVfsNodeImpl) getRoot());
		} finally {
			this.treeLock.unlock();
		}
	}

	@Override
	public void setExcludePattern(String pattern) {
		// The validator also applies this pattern in registerAdminFile.
		this.validator.setExcludePattern(pattern);
	}

	@Override
	public void dispose() {
		// Unmount errors are only logged; the node index is cleared afterwards if the lock can be
		// taken.
		if (this.isMountedByMe) {
			try {
				System.out.println("unmounting fs "+getName());
				logger.info("[vfs] Unmounting virtual filesystem \"" + getName() + "\" at " + getPhysicalURL());
				umount(true);
			} catch (Throwable e) {
			  e.printStackTrace();
				logger.log(Level.WARNING, "Failed to unmount virtual filesystem \"" + getName() + "\"", e);
			}
		}
		try {
			lock(DEFAULT_LOCK_TIMEOUT_MS);
		} catch (Throwable e) {
			return;
		}
		try {
			if (this.nodeReferences != null) {
			  this.nodeReferences.clear();
			}
		} finally {
			this.treeLock.unlock();
		}
	}

	@Override
	public AXml toDebugXml() {
		AXml vfsNd = AXml.createElement("vfs");
		try {
			// A lock timeout is caught below, so callers get an element with only the attributes
			// set so far.
			lock(DEFAULT_LOCK_TIMEOUT_MS);
			vfsNd.setAttr("name", this.fsDef.name);
			vfsNd.setAttr("count-dirs", countDirNodes());
			vfsNd.setAttr("count-files", countFileNodes());
			vfsNd.setAttr("mount-point", this.mountPoint.getAbsolutePath());
			vfsNd.setAttr("debug-level", this.fsDef.debugLevel);
			vfsNd.setAttr("physical-url", this.fsDef.physicalURL);
			AbstractCsVfsNode root = getRoot();
			if (root instanceof CsVfsNodeImpl) {
				CsVfsNodeImpl node = (CsVfsNodeImpl) root;
				vfsNd.appendChild(node.toDebugXml());
			}
		} catch (CsVfsException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		} finally {
			// the lock is not held if acquiring it timed out
			if (this.treeLock.isHeldByCurrentThread()) {
				this.treeLock.unlock();
			}
		}
		return vfsNd;
	}

	/**
	 * Counts only indexed nodes; callers hold treeLock while the map is read, as toDebugXml does.
	 */
	private int countDirNodes() {
		int count = 0;
		for (CsVfsNodeImpl node : this.nodeReferences.values()) {
			if (node.getType() == AbstractCsVfsNode.NodeType.CsVfsDirectory) {
				count++;
			}
		}
		return count;
	}

	private int countFileNodes() {
		int count = 0;
		for (CsVfsNodeImpl node : this.nodeReferences.values()) {
			if (node.getType() == AbstractCsVfsNode.NodeType.CsVfsRegFile) {
				count++;
			}
		}
		return count;
	}

	@Override
	public String toString() {
		CsVfsNodeImpl root = (CsVfsNodeImpl) getRoot();
		String result = "\n[capacity: \"" + getCapacity()
				+ "\" debugLevel: \"" + getDebugLevel()
				+ "\" totalNumDirectories: \"" + getTotalNumDirectories()
				+ "\" totalNumFiles: \"" + getTotalNumFiles()
				+ "\" usedBytes: \"" + getUsedBytes() + "\"]\n";
		result += root.toString();
		return result;
	}

	@Override
	public void handleServerEvents(ServerEvent[] events) {
		for (ServerEvent event : events) {
			if (EVENTTYPE_DELETE.equals(event.getMethod())) {
				// Event parameters by position: 0 is the asset ID, 1 a version, 2 a second version
				// value; events whose parameter 2 is negative or missing are skipped. With (42, 3,
				// 0) the whole "service/assets/asset/id/42" subtree goes. With (42, 3, 5) only
				// ".../42/version/3" goes, and a version of 0 or less removes nothing.
				int currVersion = event.getParamInt(2, -1);
				if (currVersion < 0) continue; // invalid event

				int version = event.getParamInt(1, -1);
				String requestAddress = "service/assets/asset/id/" + event.getParamLong(0, 0);
				if (currVersion == 0) {
					unregister(requestAddress);
				} else if (version > 0) {
					unregister(requestAddress + "/version/" + version);
				}
			}
		}
	}
}
