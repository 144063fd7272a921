/*
 * Connects an ETree to the drag-and-drop framework as both drag source and drop target, and hands
 * the application's decisions to an ETreeDnDDef. When a drag starts, the selected nodes are copied
 * into an array and wrapped with the source tree under ETREE_FLAVOR; on Mac OS X a promised-files
 * handler is also registered and then cleared if the drag is cancelled. While the pointer moves,
 * handleDrag gets the drop mode once per drag and caches it, maps the point to a DropLocation and
 * sets the tree's cue marker. handleDrop ignores the cache, clears it, and calls the matching
 * ETreeDnDDef handler or passes the drop to the parent. install must be called before any of this
 * takes effect.
 */
package com.evtator.client.uisupport.etree;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.dnd.CueMarker;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.client.uisupport.dnd.InsertCueMarker;
import com.evtator.client.uisupport.dnd.ItemBoundsCueMarker;
import com.evtator.client.uisupport.etree.ETreeDnDDef.DropMode;
import com.evtator.client.uisupport.misc.GenericTransferable;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Element Tree Drag and Drop Support 
 *
 *
 */
public class ETreeDnDSupport implements DragItemContainer2 {
  
  
  private static final Logger logger = Logger.getLogger(ETreeDnDSupport.class.getName()); 

  private AppWindow window;
  private ETree tree;
  private JViewport viewport; 
  private ETreeDnDDef dndDef;
  /**
   * Asked from the def on the first handleDrag of a drag and reused after that; handleDrop and
   * negative coordinates reset it to null.
   */
  private DropMode cachedDropMode;

  
  public ETreeDnDSupport(AppWindow window, ETree tree, JViewport viewport, ETreeDnDDef dndDef) {
    this.window = window;
    this.tree = tree;
    this.viewport = viewport;
    this.dndDef = dndDef;
  }

  
  public final ETree getTree() {
    return tree;
  }


  public void install() {
    tree.setDragItemContainer(this);
    // Drags over the viewport's empty area are converted to tree coordinates and sent here, so a
    // point below the last row can still insert at the end.
    if (viewport != null) {
      DnDUtil.setDropContainer(viewport, new DropContainer() {
        public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
          return null;
        }
        public JComponent getComponent() {
          return viewport;
        }
        public void handleDrag(int x, int y) {
          Point p = SwingUtilities.convertPoint(viewport, x, y, tree);
          x = p.x;
          y = p.y;
          ETreeDnDSupport.this.handleDrag(x, y);
        }
        public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
          Point p = SwingUtilities.convertPoint(viewport, x, y, tree);
          x = p.x;
          y = p.y;
          return ETreeDnDSupport.this.handleDrop(transferable, x, y, action, modifiers);
        }
      });
    }
  }
  

  @Override
  public void dragCanceled() {
    // Removes the handler registered in getDragItems so it no longer holds this drag's items.
    if (AppEnvironment.isMacintosh()) {
      CocoaUtil.setPromisedFilesDropHandler(null);
    }
  }
  

  @Override
  public Transferable createTransferable(Object[] items) {
    // Arrays.asList gives a fixed-size list backed by the items array.
    List<?> itemList = Arrays.asList(items);
    GenericTransferable transferable = new GenericTransferable();
    // The source tree travels with the items so a drop target can tell where the nodes came from.
    transferable.addTransferData(ETree.ETREE_FLAVOR, new ETreeTransferData(tree, itemList));
    return transferable;
  }


  @Override
  public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
    return null;
  }
  
  
  @Override
  public Object[] getDragItems(Point dragOrigin) {
    // Both the Swing drag flag and the def must allow dragging; null means there is nothing to
    // drag.
    if (tree.getDragEnabled() == false) {
      return null;
    }
    if (dndDef.isDragEnabled() == false) {
      return null;
    }
    List<?> selectedElementsList = tree.getSelectedElements();
    if (selectedElementsList == null) {
      return null;
    }
    // copy the items into an array so later changes to the selection don't affect the drag
    Object[] selectedElements = selectedElementsList.toArray(new Object[selectedElementsList.size()]);

    // on Mac OS X, register a handler for files promised to a drop target such as the desktop
    if (AppEnvironment.isMacintosh()) { 
      try {
        // Failures in the native helper are logged and ignored, so the drag still goes ahead with
        // the array returned below.
        CocoaUtil.setPromisedFilesDropHandler(new FilesOnDesktopHandler(selectedElements));
      }
      catch (Throwable t) {
        logger.log(Level.WARNING, t.getMessage(), t);
      }
    }
    return selectedElements;
  }
  
  /**
   * Not static, so droppedAt can reach the enclosing support's dndDef.
   */
  class FilesOnDesktopHandler implements CocoaUtil.PromisedFilesDropHandler {
    private Object[] selectedFiles;
    
    public FilesOnDesktopHandler(Object[] selectedFiles) {
      this.selectedFiles = selectedFiles;
    }
    public void droppedAt(String path) {
      dndDef.handlePromisedFilesDrop(path, selectedFiles);
    }
  }



  @Override 
  public Object getItemAt(int x, int y) {
    return tree.getItemAt(x, y);
  }


  public Rectangle getItemBounds(Object item) {
    // Items that are not nodes get null; nodes are measured along their full path from the root,
    // and JTree returns null for a path hidden under a collapsed parent.
    if (!(item instanceof DefaultMutableTreeNode)) {
      return null; 
    }
    DefaultMutableTreeNode node = tree.castNode(item);
    return tree.getPathBounds(new TreePath(node.getPath()));
  }
  
  
  public AppWindow getWindow() {
    return window;
  }

  
  @Override
  public boolean useActualDropLocationInDestination() {
    return false;
  }
  
  
  @Override
  public boolean useVisibleRectangleForDragImage() {
    return true;
  }
  
  
  @Override
  public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
    return null;
  }


  @Override
  public JComponent getComponent() {
    return tree;
  }


  @Override
  public void handleDrag(int x, int y) {
    DropMode dropMode = getCachedDropMode(x, y);
    // With no usable mode, or with drops turned off, the cue is cleared and the parent container
    // handles the drag.
    if (dropMode == null || 
        DropMode.None.equals(dropMode) ||
        !tree.getDropEnabled()) {
      tree.setCueMarker(null);      
      DnDUtil.handleDragAtParent(this, x, y);
      return;
    }
    if (DropMode.ON_TREE.equals(dropMode)) {
      // ON_TREE outlines the whole visible area, not a single row.
      Rectangle visibleRect = tree.getVisibleRect();
      CueMarker cueMarker = new ItemBoundsCueMarker(visibleRect);
      tree.setCueMarker(cueMarker);
      return;
    } 
    DropLocation dropLocation = getDropLocation(x, y, dropMode);
    if (dropLocation == null) {
      tree.setCueMarker(null);
      return;
    }

    Rectangle visibleRect = tree.getVisibleRect();
    CueMarker cueMarker = null;
    if (dropLocation.isInsert) {
      int cueY;
      // The insert line sits one pixel above the target row, e.g. row bounds y=54 gives cueY=53,
      // clamped at 0 for the first row; when the row equals the row count (append), the line is
      // drawn 2 pixels above the tree's bottom edge.
      if (dropLocation.row < tree.getRowCount()) {
        Rectangle rowBounds = tree.getRowBounds(dropLocation.row);
        cueY = Math.max(0, rowBounds.y - 1);
      }
      else {
        cueY = tree.getHeight() - 2; 
      }
      cueMarker = InsertCueMarker.createVerticalInsertCueMarker(visibleRect.x, cueY, visibleRect.width);
    }
    else {
      // A drop onto an element outlines that row's bounds.
      Rectangle rowBounds = tree.getRowBounds(dropLocation.row); 
      cueMarker = new ItemBoundsCueMarker(rowBounds);
    }
    tree.setCueMarker(cueMarker);
  }
  
  
  /**
   * Result of 'getDropLocation(...)'
   * 
   *
   */
  public static class DropLocation {
    
    public final int row;
    public final boolean isInsert;
    
    public DropLocation(int row, boolean isInsert) {
      super();
      this.row = row;
      this.isInsert = isInsert;
    }
  }



  @Override
  public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
    // Cleared first, even when the drop goes to the parent, so the next drag asks the def again.
    cachedDropMode = null;
    // The mode is taken fresh for this transferable rather than from the cache.
    DropMode dropMode = dndDef.getDropMode(transferable);
    if (dropMode == null || 
        DropMode.None.equals(dropMode) ||
        !tree.getDropEnabled()) {
      return DnDUtil.handleDropAtParent(this, transferable, x, y, action, modifiers);
    }
    if (DropMode.ON_TREE.equals(dropMode)) {
      return dndDef.handleDropOnTree(transferable, action, modifiers);
    }
    DropLocation dropLocation = getDropLocation(x, y, dropMode);
    if (dropLocation == null) {
      // Returns false when the point maps to no row or insert position.
      return false;
    }
    if (dropLocation.isInsert) {
      return dndDef.handleInsert(transferable, dropLocation.row, action, modifiers);
    }
    else {
      return dndDef.handleDropOnElement(transferable, dropLocation.row, action, modifiers);
    }
  }
  
  
  /**
   * Transfer data stored in a transferable under ETree.ETREE_FLAVOR.
   * 
   *
   *
   */
  public static class ETreeTransferData {


    public final ETree tree;
    public final List<?> transferredElements;


    public ETreeTransferData(ETree tree, List<?> transferredElements) {
      super();
      this.tree = tree;
      this.transferredElements = transferredElements;
    }
  }



  /**
   * Return ETreeTransferData, if transferable contains transferred ETree objects 
   */
  public static ETreeTransferData getETableTransferData(Transferable transferable) {
    // Returns null when the flavor is missing, reading the data fails, or the data is some other
    // type, so a null result means the drag did not come from an ETree.
    if (transferable.isDataFlavorSupported(ETree.ETREE_FLAVOR)) {
      Object data;
      try {
        data = transferable.getTransferData(ETree.ETREE_FLAVOR);
      }
      catch (UnsupportedFlavorException e) {
        return null;
      }
      catch (IOException e) {
        return null;
      }
      if (data instanceof ETreeTransferData) {
        return (ETreeTransferData)data;
      }
    }
    return null;
  }


  public DropMode getCachedDropMode(int x, int y) {
    // Negative coordinates reset the cache and return null, which handleDrag treats like
    // DropMode.None.
    if (x < 0 || y < 0) {
      cachedDropMode = null;
      return cachedDropMode;
    }
    if (cachedDropMode == null) {
      // handleDrag gets no transferable, so the current one is read from DnDContext.
      cachedDropMode = dndDef.getDropMode(DnDContext.getTransferable());
    }
    return cachedDropMode;
  }
  
  
  /**
   * Determine location onto which a transferred item should be dropped in the tree.
   */
  public DropLocation getDropLocation(int x, int y, DropMode dropMode) {

    if (x < 0 || y < 0) {
      return null;
    }
    if (dropMode == null || DropMode.None.equals(dropMode)) {
      return null;
    }

    // JTree returns -1 unless the point lies within a displayed row's bounds, so a point to the
    // right of a short row also misses.
    int row = tree.getRowForLocation(x, y);
    float locationInRow = 0;
    Rectangle rowBounds = new Rectangle(); 
    if (row >= 0) {
      rowBounds = tree.getRowBounds(row);
      // Fraction of the way down the row, e.g. y=60 in a row with y=54 and height 18 gives 6/18 ≈
      // 0.33.
      locationInRow = 1.0f * (y - rowBounds.y) / rowBounds.height; 
    }

    if (row < 0) {  // tree is completely empty or mouse is below the tree
      if (DropMode.INSERT.equals(dropMode) ||
          DropMode.ON_ELEMENT_OR_INSERT.equals(dropMode)) {
        // Appending is allowed only when the tree is empty or the point is at or below the bottom
        // of the last row; any other miss returns null.
        if (tree.getRowCount() == 0 || y >= tree.getRowBounds(tree.getRowCount() - 1).getMaxY()) { 
          return new DropLocation(tree.getRowCount(), true); // insert at end of tree
        }
      }
      return null;
    }
    
    if (DropMode.ON_ELEMENT.equals(dropMode)) {
      return new DropLocation(row, false); // drop hit an element, no insert
    }
    
    // row found, find location within current row
    if (DropMode.INSERT.equals(dropMode)) {
      // The row is split in halves: the example 0.33 inserts above the row, and 0.5 or more
      // inserts before row + 1.
      if (locationInRow >= 0.5f) { 
        return new DropLocation(row + 1, true); // insert below location
      } 
      else {
        return new DropLocation(row, true); // insert above location
      }
    }

    if (DropMode.ON_ELEMENT_OR_INSERT.equals(dropMode)) {
      // The row is split into bands: below 0.25 inserts above, 0.25 to under 0.75 drops onto the
      // row (so 0.33 drops onto it), and 0.75 or more inserts below.
      if (locationInRow < 0.25f) {
        return new DropLocation(row, true); // insert above location
      } 
      else if (locationInRow >= 0.25f && locationInRow < 0.75f) {
        return new DropLocation(row, false); // drop onto location
      } 
      else if (locationInRow >= 0.75f) { 
        return new DropLocation(row + 1, true); // insert below location
      } 
    }

    // ON_TREE ends here, because callers handle it before asking for a location.
    return null;
  }
}
