/*
 * Generic read-only tree navigation over nodes of type T: root, leaf test, child count and indexed
 * child lookup, plus adding and removing listeners of an interface that declares no methods.
 */
package com.evtator.client.support.applet.misc;

public interface TreeModel<T> {
	// mimics JTree interface
	
	T getRoot();
	
	boolean isLeaf(T node);
	
	int getChildCount(T node);
	
	T getChild(T parent, int index);
	
	public interface GenericTreeModelListener {
	}
	
	public void addListener(GenericTreeModelListener listener);
	
	public void removeListener(GenericTreeModelListener listener);

}
