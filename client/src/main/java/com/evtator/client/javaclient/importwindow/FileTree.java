package com.evtator.client.javaclient.importwindow;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.TreeNode;

/**
 * A tree of {@link FileNode} objects.
 */
public final class FileTree {

	/* logging */
	private static final Logger logger = Logger.getLogger(FileTree.class.getName());

	/**
	 * Standard filter for hidden files.
	 */
	public static final FileFilter HIDDEN_FILE_FILTER = new HiddenFileFilter();

	private final ApplicationSession appSession;

	private final AssetRef parentAssetRef;

	private final boolean namesWithoutExtension;

	private FileFilter fileFilter;

	private final FileNode rootNode;

	/**
	 * Map for File to ImportFile. It is used to make every file appear only once in the tree (even
	 * if it is directly added and as child of other node, e.g. for file assets, i.e. asset directories
	 * with a single file inside).
	 * The keys are the File objects themselves, not their absolute paths.
	 */
	private Map<File, ImportFile> fileMap = new HashMap<File, ImportFile>();

	/**
	 * Creates a file tree to hold files to be imported. The root node has no related import file.
	 * @param parentAssetRef may be null for root directory type
	 * @param namesWithoutExtension true if no extension should be written into the names of the newly imported assets
	 */
	public FileTree(ApplicationSession appSession, AssetRef parentAssetRef, FileFilter fileFilter, boolean namesWithoutExtension) {
		this.appSession = appSession;
		this.parentAssetRef = parentAssetRef;
		this.namesWithoutExtension = namesWithoutExtension;
		this.fileFilter = fileFilter;
		this.rootNode = new FileNode(appSession, null);
	}

	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	/**
	 * Adds the given files and their contents to the file tree, mapping the file system hierarchy to the tree.
	 *
	 * @param files The files that shall be added.
	 * @param hierarchical If true, preserves the file system hierarchy in the tree, otherwise
	 * merges the file contents into a single node.
	 */
	public void addFiles(FileBase[] files, boolean hierarchical)
	{
		//Check file sizes and only add those that are of reasonable size
		FileBase[] filesUnderSizeLimit = UIUtilities.checkFileSizes(files);
		// checkFileSizes returning null stops the whole add and no file is added.
		if (filesUnderSizeLimit == null) {
			return;
		}

		for (int i = 0; i < filesUnderSizeLimit.length; i++) {
			addFile(filesUnderSizeLimit[i], hierarchical);
		}
	}

	/**
	 * Adds a single file or directory to the file tree. Directories that are single file assets
	 * are kept as single file node.
	 *
	 * @param file The file that shall be added.
	 * @param hierarchical true for keeping the actual directory hierarchy
	 */
	public void addFile(FileBase file, boolean hierarchical) {
		if (isValidFile(file)) {
			FileNode parentNode;
			if (hierarchical) {
				parentNode = getOrCreateParentNodeFor(file);
			} else {
				parentNode = this.rootNode;
			}
			mergeIntoFileTree(parentNode, file, hierarchical);
		}
	}

	/**
	 * Only readable directories and regular files qualify; null and unreadable entries are skipped
	 * silently.
	 */
	private boolean isValidFile(FileBase file) {
		if (file == null) {
			return false;
		}
		if (!file.canRead()) {
			return false;
		}
		if (file.isDirectory()) {
			return true;
		}
		return file.isFile();
	}

	public FileNode getRootNode() {
		return this.rootNode;
	}

	/**
	 * Adds an existing import file to the file map.
	 */
	public void addImportFile(ImportFile importFile) {
		this.fileMap.put(importFile.getFile(), importFile);
	}

	public FileNode getOrCreateFileNode(FileNode parent, FileBase file, boolean isPlacedAsset) {
		FileNode resultNode = null;
		// A file already in the map reuses its ImportFile, so one file shared by several parents
		// has a single ImportFile with one node per parent.
		ImportFile importFile = this.fileMap.get(file);
		if (importFile == null) {
			importFile = new ImportFile(this.appSession, file, this.parentAssetRef, this.namesWithoutExtension);
			importFile.setAddedAutomatically(isPlacedAsset);
			this.fileMap.put(file, importFile);
		} else {
			// Looks only among direct children of parent; the same file below another parent still
			// gets a new node there.
			if (parent.getChildCount() > 0) {
				for (FileNode childNode : parent.getChildNodes()) {
					if (childNode.getImportFile() == importFile) {
						resultNode = childNode;
						break;
					}
				}
			}
		}
		if (resultNode == null) {
			//resultNode is not child of parent node -> add as new node
			importFile.incrRefCounter(); //increment REF_COUNTER
			resultNode = new FileNode(this.appSession, importFile);
			parent.addChild(resultNode);
		}
		//else resultNode is already child of parent and already in fileMap

		resultNode.setPlacedAsset(isPlacedAsset);
		return resultNode;
	}

	/**
	 * Adds a file tree fragment rooted at the specified file to an existing file tree.
	 *
	 * @param parent The parent node of the file tree fragment rooted by file.
	 * @param file The file that represents the root of the file tree fragment.
	 * @param hierarchical If true, preserves the file system hierarchy in the tree, otherwise
	 * merges the file contents into a single node.
	 */
	private void mergeIntoFileTree(FileNode parent, FileBase file, boolean hierarchical) {
		if (!file.canRead()) {
			return;
		}
		// A directory that AssetImporter treats as a single file is handled like a plain file: it
		// gets one node and its contents are not listed.
		boolean isDirectory = file.isDirectory() && !AssetImporter.isSingleFile(file);
		// In flat mode real directories get no node of their own; their contents are merged into
		// the given parent, which is the root when called from addFile.
		if (!isDirectory || hierarchical) {
			parent = getOrCreateFileNode(parent, file, false);
		}

		if (isDirectory) {
			// listFiles returns null when the directory cannot be listed, which leaves the node
			// without children. The cast to FileBase relies on listFiles returning FileBase
			// instances.
			File[] childFiles = file.listFiles(this.fileFilter);
			if (childFiles != null) {
				for (int i = 0; i < childFiles.length; i++) {
					if (isValidFile((FileBase) childFiles[i])) {
						mergeIntoFileTree(parent, (FileBase)childFiles[i], hierarchical);
					}
				}
			}
		}
	}

	/**
	 * Returns the parent node for the given file. If necessary, creates and inserts all intermediate parent
	 * nodes that do not yet exist in the tree.
	 */
	private FileNode getOrCreateParentNodeFor(FileBase file) {
		FileBase[] filePath = makeFilePath(file);
		return getOrCreateParentNodeFor(filePath, this.rootNode);
	}

	/**
	 * Creates the file path leading from the root to the given file.
	 * @return An array of files, starting from the root file, ending with file.
	 */
	private FileBase[] makeFilePath(FileBase file) {
		LinkedList<FileBase> result = new LinkedList<FileBase>();
		result.add(file);
		// Builds the path by prepending each ancestor, giving root first and file last, e.g. [/,
		// home, a.txt].
		FileBase parent = file.getParentFile();
		while (parent != null) {
			result.add(0, parent);
			parent = parent.getParentFile();
		}
		return result.toArray(new FileBase[result.size()]);
	}

	/**
	 * Returns the parent node for the last file in filePath, descending from the deepest existing node
	 * and creating missing intermediate nodes.
	 *
	 * @param filePath An array of File objects describing the hierarchy to search.
	 * @param parentNode The highest node in the hierarchy that we already reached.
	 * @return The found or created parent node, or the root node if no parent exists in the tree.
	 */
	private FileNode getOrCreateParentNodeFor(FileBase[] filePath, FileNode parentNode) {
		// Descends into the first child whose file is a directory and appears as a proper ancestor
		// in filePath, so the search follows the existing tree as deep as it reaches. Children
		// that are single file assets or plain files are never descended into.
		if (parentNode.getChildCount() > 0) {
			for (FileNode childNode : parentNode.getChildNodes()) {
				FileBase childFile = childNode.getImportFile().getFile();
				if (childFile.isDirectory() && (parentIndexOf(childFile, filePath) != -1)) {
					return getOrCreateParentNodeFor(filePath, childNode);
				}
			}
		}
		// Nothing below the root matched, so the file hangs directly under the root and no
		// intermediate nodes are created, even if the file system has ancestors.
		if (parentNode == this.rootNode) {
			return this.rootNode;
	    }

		// parentNode was reached through a matching child, so its file must be an ancestor; -1
		// here means the tree and filePath disagree and the check fails.
		int parentIndex = parentIndexOf(parentNode.getImportFile().getFile(), filePath);
		Check.isTrue(parentIndex != -1, "internal error: {0} is not a parent of {1}",
				new Object[]{parentNode.getImportFile().getFile(), filePath[filePath.length - 1]});
		// create missing parent nodes
		for (int i = parentIndex + 1; i < filePath.length-1; i++) {
			parentNode = getOrCreateFileNode(parentNode, filePath[i], false);
		}
		return parentNode;
	}

	/**
	 * Finds the parent index for the given parentFile in the filePath array.
	 *
	 * @return The index of the parentFile in the filePath array if found, or -1 if no parent file is found.
	 */
	private int parentIndexOf(FileBase parentFile, FileBase[] filePath) {
		// The last element is the file itself and is excluded, so a file is never its own parent.
		for (int i = 0; i < filePath.length - 1; i++) {
			if (parentFile.equals(filePath[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets an iterator for all nodes except the root node.
	 *
	 * @return an iterator for the nodes
	 */
	public Iterator<FileNode> getAllNodesIter() {
		Enumeration<TreeNode> enumeration = this.rootNode.breadthFirstEnumeration();
		// Breadth first enumeration always yields the root first; skipping it means callers never
		// see the root, whose import file is null.
		enumeration.nextElement();		// skip root
		return new Iterator<FileNode>() {
			public boolean hasNext() {
				return enumeration.hasMoreElements();
			}
			public FileNode next() {
				return (FileNode)enumeration.nextElement();
			}
			public void remove() {
				// Removal has to go through removeFileNode so the reference counters and file map
				// stay consistent.
				throw new UnsupportedOperationException("remove");
			}
		};
	}

	/**
	 * The tree holds single file objects, so these can be found using a hash map.
	 * @return ImportFile for given file (if available, null otherwise)
	 */
	public ImportFile getImportFile(FileBase file) {
		return this.fileMap.get(file);
	}

	/**
	 * Puts the given import file into the file map.
	 */
	public void putImportFile(ImportFile importFile) {
		this.fileMap.put(importFile.getFile(), importFile);
	}

	/**
	 * Gets a list with all files in the tree (except the root file)
	 * @return a list of files
	 */
	public ArrayList<ImportFile> getAllFiles() {
		// Built from the file map, so each shared file appears once however many nodes show it.
		return new ArrayList<ImportFile>(this.fileMap.values());
	}

	/**
	 * @return a list of files not checked and not imported already
	 */
	public ArrayList<ImportFile> getAllUncheckedAndUnimportedFiles() {
		ArrayList<ImportFile> result = new ArrayList<ImportFile>();
		for (ImportFile importFile : this.fileMap.values()) {
			if (!importFile.isChecked() && !importFile.isImported()) {
				result.add(importFile);
			}
		}
		return result;
	}

	public boolean haveNodesForImport() {
		Iterator iter = getAllNodesIter();
		while (iter.hasNext()) {
			FileNode node = (FileNode)iter.next();
			if (!node.getImportFile().existsInDatabase()) {
				return true;
			}
		}
		return false;
	}

	public boolean haveUnimportedFiles() {
		Iterator iter = getAllNodesIter();
		while (iter.hasNext()) {
			FileNode node = (FileNode)iter.next();
			if (!node.getImportFile().isImported()) {
				return true;
			}
		}
		return false;
	}

	public AssetRef[] getAssetRefsForImport() {
		List<AssetRef> result = new ArrayList<AssetRef>();

		// reset placement info (transaction option 9) of all files not yet in the database
		for (ImportFile importFile : this.fileMap.values()) {
			if (!importFile.existsInDatabase()) {
				AssetRef asset = importFile.getAssetRef();
				if (asset.getTransactionOption(9) != null) {
					asset.setTransactionOption(9, null);
				}
			}
		}

		Iterator iter = getAllNodesIter();
		while (iter.hasNext()) {
			FileNode node = (FileNode)iter.next();
			if (!node.getImportFile().existsInDatabase()) {
				AssetRef assetRef = node.getImportFile().getAssetRef();
				// Several nodes can share one ImportFile, so the asset ref is added only once
				// while placements from every node are merged into its option.
				if (!AssetUtil.containsSameAssetRef(result, assetRef)) {
					result.add(assetRef);
				}
				Map<FileBase, AssetPlacement> placements = getAssetPlacements(node);
				if (placements != null) {
					@SuppressWarnings("unchecked")
					Map<FileBase, AssetPlacement> placementOption = (Map<FileBase, AssetPlacement>) assetRef.getTransactionOption(9);
					if (placementOption == null) {
						placementOption = placements;
						assetRef.setTransactionOption(9, placementOption);
					} else {
						// Merges into the map already stored as the option, so placements from
						// each node referring to the same asset ref accumulate.
						placementOption.putAll(placements);
					}
				}
			}
		}

		if (logger.isLoggable(Level.INFO)) {
			for (AssetRef assetRef : result) {
				@SuppressWarnings("unchecked")
				Map<FileBase, AssetPlacement> placementOption = (Map<FileBase, AssetPlacement>) assetRef.getTransactionOption(9);
				if (placementOption != null) {
					logger.info("placed assets of " + assetRef.getAsset().getName() + ": " + debugPlacementOptions(placementOption));
				}
			}
		}
		return result.toArray(new AssetRef[result.size()]);
	}

	private String debugPlacementOptions(Map<FileBase, AssetPlacement> placements) {
		return AssetPlacementUtil.toDebugString(placements.values());
	}

	/**
	 * Collect asset placement from node's children
	 * @return map of asset placements keyed by the child node's file (or null if there are none)
	 */
	private Map<FileBase, AssetPlacement> getAssetPlacements(FileNode node) {
		// Stays null when no child yields a placement, so callers add no placement option for this
		// node.
		Map<FileBase, AssetPlacement> result = null;
		if (node.getChildCount() > 0) {
			for (FileNode childNode : node.getChildNodes()) {
				if (childNode.isPlacedAsset()) {
					AssetPlacement placement = childNode.getImportFile().getOrCreateAssetPlacement();
					if (placement != null) {
						if (result == null) {
							result = new HashMap<FileBase, AssetPlacement>();
						}
						FileBase file = childNode.getImportFile().getFile();
						result.put(file, placement);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Removes the specified nodes from the tree.
	 * @param nodes Array of FileNode objects to be removed.
	 */
	public void removeFileNodes(FileNode[] nodes)
	{
		for (int i = 0; i < nodes.length; i++) {
			removeFileNode(nodes[i]);
		}
	}

	public void removeFileNode(FileNode node) {
		// A node already detached, or the root, is ignored; this keeps removing a node twice from
		// decrementing its counters twice.
		if (node.getParent() != null) {
			// only nodes that are still attached to a parent are removed
			node.removeFromParent();
			clearFileMap(node);
		}
	}

	/**
	 * Cleans out the entries of the fileMap for the given node and its children. An entry is removed only when its
	 * reference counter drops to zero, since the file may still be used below other nodes.
	 */
	private void clearFileMap(FileNode node) {
		// Children are cleared first so every node in the removed subtree gives back its reference
		// before the node itself.
		FileNode[] childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.length; i++) {
			clearFileMap(childNodes[i]);
		}

		ImportFile importFile = node.getImportFile();
		// An entry is removed only when no other node still refers to the same ImportFile.
		if (importFile.decrRefCounter() <= 0) {
			this.fileMap.remove(importFile.getFile());
		}
	}

	/**
	 * Commits all temporary asset refs to their real values.
	 */
	void commitTempAssetRefs() {
		Iterator iter = getAllNodesIter();
		while (iter.hasNext()) {
			FileNode node = (FileNode)iter.next();
			node.getImportFile().commitTempAssetRef();
		}
	}

	/**
	 * Reverts all temporary asset refs.
	 */
	void rollbackTempAssetRefs() {
		Iterator iter = getAllNodesIter();
		while (iter.hasNext()) {
			FileNode node = (FileNode)iter.next();
			node.getImportFile().rollbackTempAssetRef(this.appSession, this.parentAssetRef);
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (Iterator iter = getAllNodesIter(); iter.hasNext();) {
			FileNode node = (FileNode)iter.next();
			buf.append(node.getImportFile().getFile().getAbsolutePath());
			buf.append("\n");
		}
		return buf.toString();
	}

	/**
	 * Filter that rejects hidden files.
	 */
	private static final class HiddenFileFilter implements FileFilter {
		public boolean accept(File file) {
			return !file.isHidden();
		}
	}
}
