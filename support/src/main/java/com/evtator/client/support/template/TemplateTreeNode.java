/*
 * Wraps a TemplateNodeInfo in a node usable as a Swing TreeNode, narrowing the parent and child
 * getters to TemplateTreeNode and exposing the children as an Enumeration.
 */
package com.evtator.client.support.template;

import com.evtator.client.support.misc.DefaultTreeNode;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * Tree node used in template tree.
 */
public class TemplateTreeNode extends DefaultTreeNode<TemplateNodeInfo> implements TreeNode {

	public TemplateTreeNode(TemplateNodeInfo info) {
		super(info);
	}

	
	@Override
	public int getIndex(TreeNode node) {
		// Matches by identity (==), not equals, so a distinct node with an equal key is not found
		// and the result is -1.
		for (int i = 0; i < getChildCount(); i++) {
			if (super.getChildAt(i) == node) {
				return i;
			}
		}
		return -1;
	}

	/* 
	 * Override to change return type
	 * @see com.evtator.client.support.misc.DefaultTreeNode#getParent()
	 */
	@Override
	public TemplateTreeNode getParent() {
		// A parent that is not a TemplateTreeNode makes this cast throw ClassCastException.
		return (TemplateTreeNode) super.getParent();
	}

	/* 
	 * Override to change return type
	 * @see com.evtator.client.support.misc.DefaultTreeNode#getChildAt(int)
	 */
	@Override
	public TemplateTreeNode getChildAt(int childIndex) {
		return (TemplateTreeNode) super.getChildAt(childIndex);
	}

	
	/*
	 * @see javax.swing.tree.TreeNode#children()
	 */
	@Override
	public Enumeration<? extends TreeNode> children() {
		// The raw cast lets the child list from getChildren() satisfy the TreeNode return type.
		return (Enumeration) Collections.enumeration(getChildren());
	}
	
}
