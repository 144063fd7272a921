/*
 * Builds a small in-memory tree on the Windows backend for the winsupport tests. Nodes live in one
 * map keyed by id, and each directory keeps its children in insertion order. Name lookup,
 * directory listing and id lookup all read that map. Any unknown id or name raises
 * NoSuchFileOrDirectory.
 */
package com.evtator.vfs.winsupport;

import com.evtator.vfs.AbstractCsVfs;
import com.evtator.vfs.AbstractCsVfsNode;
import com.evtator.vfs.CsVfsContext;
import com.evtator.vfs.CsVfsException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.InvalidAttributesException;

/** A small in-memory file system on the Windows backend, built from the vfs base classes. */
class SampleVfs extends AbstractCsVfs {
	/**
	 * Holds every node by id, root included, as the single source for all lookups.
	 */
	private final Map<Long, Node> nodes = new HashMap<Long, Node>();

	SampleVfs() throws Exception {
		super(WinCsVfsBackend.class.getName(), "com.evtator.vfs.Test");
		// The root is the first node added, so it gets id 1, which sample() relies on.
		setRootNode(add(null, AbstractCsVfsNode.NodeType.CsVfsDirectory, "root", 0));
	}

	/** root(1): docs(2) [a.txt(3) 1000 bytes, sub(4) [c.txt(5) 7 bytes]], empty(6) */
	static SampleVfs sample() throws Exception {
		SampleVfs vfs = new SampleVfs();
		Node root = vfs.nodes.get(1L);
		Node docs = vfs.add(root, AbstractCsVfsNode.NodeType.CsVfsDirectory, "docs", 0);
		vfs.add(docs, AbstractCsVfsNode.NodeType.CsVfsRegFile, "a.txt", 1000);
		Node sub = vfs.add(docs, AbstractCsVfsNode.NodeType.CsVfsDirectory, "sub", 0);
		vfs.add(sub, AbstractCsVfsNode.NodeType.CsVfsRegFile, "c.txt", 7);
		vfs.add(root, AbstractCsVfsNode.NodeType.CsVfsDirectory, "empty", 0);
		return vfs;
	}

	Node add(Node parent, AbstractCsVfsNode.NodeType type, String name, long size) throws InvalidAttributesException {
		// Ids follow the map size, so they run 1, 2, 3… in the order nodes are added, matching the
		// numbers listed on sample().
		Node node = new Node(this, type, nodes.size() + 1, name, size);
		nodes.put(node.getID(), node);
		if (parent != null) {
			parent.children.add(node);
		}
		return node;
	}

	private Node node(long id) throws CsVfsException {
		Node node = nodes.get(id);
		if (node == null) {
			throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
		}
		return node;
	}

	/** Looks up the path segment of {@code length} chars at {@code offset}, as both backends pass it. */
	@Override
	public AbstractCsVfsNode getNodeByName(CsVfsContext context, long parentNodeID, String path, int offset, int length) throws CsVfsException {
		// Only the segment is compared, exactly and with case kept, against child names.
		String name = path.substring(offset, offset + length);
		for (Node child : node(parentNodeID).children) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
	}

	@Override
	public DirentriesResult getDirentries(CsVfsContext context, long dirNodeID, long seqID, long numEntries) throws CsVfsException {
		List<Node> children = node(dirNodeID).children;
		// seqID is an offset into the child list, clamped so an offset past the end yields an
		// empty slice rather than an exception.
		int from = (int)Math.min(seqID, children.size());
		int to = (int)Math.min(seqID + numEntries, children.size());
		// With docs (two children), seqID 1 and numEntries 5 give from 1 and to 2, returning [sub]
		// with the end flag true.
		return new DirentriesResult(children.subList(from, to).toArray(new AbstractCsVfsNode[0]), to == children.size());
	}

	@Override
	public AbstractCsVfsNode getNodeByID(CsVfsContext context, long nodeID) throws CsVfsException {
		return node(nodeID);
	}

	@Override
	public void userUnmountedFS(CsVfsContext context) {
	}

	/**
	 * Keeps its own size and one fixed epoch time for all three timestamps, so listings are
	 * predictable.
	 */
	static class Node extends AbstractCsVfsNode {
		final List<Node> children = new ArrayList<Node>();
		private final long size;
		private final Date time = new Date(0);

		Node(AbstractCsVfs fs, NodeType type, long id, String name, long size) throws InvalidAttributesException {
			super(fs, type, id, name, size);
			this.size = size;
		}

		@Override
		public long getSize() {
			return size;
		}

		@Override
		public Date getCreateTime() {
			return time;
		}

		@Override
		public Date getModifyTime() {
			return time;
		}

		@Override
		public Date getChangeTime() {
			return time;
		}

		@Override
		public void open(CsVfsContext context, int mode) {
		}

		@Override
		public void close(CsVfsContext context, int mode) {
		}

		@Override
		public byte[] read(CsVfsContext context, long offset, long count, int mode) {
			// Content is never read by these tests, so every read yields no bytes.
			return new byte[0];
		}
	}
}
