/*
 * A JTree with a hidden root that returns its selected nodes and the node under a point as
 * DefaultMutableTreeNode, and paints a drag cue marker over its rows. setDragItemContainer hooks
 * in drag-and-drop by installing one container as both the drag gesture source and the drop target
 * of its component. The dropEnabled flag only records a setting that ETreeDnDSupport checks. Each
 * new cue marker's bounds, or null when the marker is cleared, go to the RestoreManager.
 */
package com.evtator.client.uisupport.etree;

import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.dnd.CueMarker;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DummyJTableTransferHandler;
import com.evtator.client.uisupport.util.RestoreManager;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Element Tree
 *
 *
 */
public class ETree extends JTree {

	/**
	 * Read by ETreeDnDSupport before it shows cues or accepts drops; setting it does not stop
	 * Swing from delivering drops.
	 */
	private boolean dropEnabled = true;
	/**
	 * Marker drawn over the tree during a drag; null when no cue is shown.
	 */
	private CueMarker cueMarker;
	private RestoreManager restoreManager;

	/**
	 * The flavor under which ETreeDnDSupport stores its ETreeTransferData.
	 */
	public static final DataFlavor ETREE_FLAVOR = new DataFlavor(
	    "application/x-java-jvm-local-objectref", "ETreeObjects");


  public ETree() {
    init();
  }


	private void init() {
    setRootVisible(false);
    setShowsRootHandles(true);
    
    this.restoreManager = new RestoreManager(this);
	}


	public void setDragItemContainer(DragItemContainer dragItemContainer) {
    setDragEnabled(true);
    setTransferHandler(new DummyJTableTransferHandler()); 

    DnDUtil.createDragGestureRecognizer(dragItemContainer);
    DnDUtil.setDropContainer(dragItemContainer.getComponent(), dragItemContainer);
  } 


  public List<DefaultMutableTreeNode> getSelectedElements() {

    List<DefaultMutableTreeNode> selectedObjects = new ArrayList<DefaultMutableTreeNode>();
    
    // Returns null rather than an empty list when nothing is selected; getDragItems treats null as
    // nothing to drag.
    if (getSelectionPaths() == null) {
      return null;
    }
    
    for (TreePath path : getSelectionPaths()) {
      if (path.getLastPathComponent() != null) {
        // Each last path component is cast, so a model with any other node type throws
        // ClassCastException here.
        selectedObjects.add(castNode(path.getLastPathComponent()));
      }
    }
    
    return selectedObjects;
  }
  
  
  public DefaultMutableTreeNode castNode(Object node) {
    return (DefaultMutableTreeNode)node; 
  }
  

  public Object getItemAt(int x, int y) {

    if (getPathForLocation(x, y) != null) {
      return (castNode(getPathForLocation(x, y).getLastPathComponent()));
    } else {
      return null;
    }
  }
  

  public void setDropEnabled(boolean dropEnabled) {
    this.dropEnabled = dropEnabled;
  }
  
  
  public boolean getDropEnabled() {
    return dropEnabled;
  }
	
	
  public void setCueMarker(CueMarker cueMarker) {
    this.cueMarker = cueMarker;
    Rectangle bounds = null;
    if (cueMarker != null) {
      bounds = cueMarker.getBounds();
    }
    // Receives the new marker's bounds, or null when the marker is cleared.
    this.restoreManager.restore(bounds);
  }
  
  
  @Override
  public void paint(Graphics g) {
    // The marker is painted after super.paint so it lies on top of the rows.
    DesktopRenderingHints.setHints(g);
    super.paint(g);
    if (cueMarker != null) {
      cueMarker.paint(g);
    }
  }
  

}
