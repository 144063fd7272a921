package com.evtator.client.uisupport.util;

import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.uisupport.dnd.CueMarker;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.dnd.InsertCueMarker;
import com.evtator.client.uisupport.dnd.ItemBoundsCueMarker;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.text.Position;

/**
 * Implementation of a {@link DragItemContainer2} for a {@code JList} which dispatches drop handling to an
 * implementation of the {@link #handleDrop} method and computes the {@link DropMode} to be used by means of
 * the {@link #getDropMode} method.
 */
public abstract class AbstractListDragItemContainer implements DragItemContainer2 {

  /** Window that holds the referenced list. */
  private final AppWindowBase window;
  /** DnD pane that holds the referenced list. */
  private final DnDPane dndPane;
  /** Selection manager for the referenced list. */
  private final ListSelectionManager selectionManager;

  /**
   * True when items are laid out in a row; the drop bias is then taken from x instead of y, and
   * insert cues are horizontal markers.
   */
  private final boolean isRowLayout;

  /**
   * Defines the drop mode, i.e. whether the drop shall be handled for a specific list element (selecting it
   * in the process) or for a position in between. A subclass provides the current mode in the
   * {@link #getDropMode} method.
   */
  public static enum DropMode {
    /**
     * Drop not allowed.
     */
    NONE,
    /**
     * Drop on the list element.
     */
    ON_ELEMENT,
    /**
     * Drop in between two list elements for an insert operation.
     */
    INSERT,
    /**
     * Drop on the list container, which can be either a drop on an element or at a yet uncovered position.
     */
    ON_CONTAINER
  }

  /**
   * Creates an item container with the given parameters.
   *
   * @param selectionManager DragItemContainer must be realized by a SelectionItemContainer in this manager.
   * @param isRowLayout Specifies whether the referenced component has a row-like layout, which has impact on
   * {@link #getDropMode} and cue marker creation.
   */
  public AbstractListDragItemContainer(AppWindowBase window, DnDPane dndPane, 
      ListSelectionManager selectionManager, boolean isRowLayout) {
    this.window = window;
    this.dndPane = dndPane;
    this.selectionManager = selectionManager;
    this.isRowLayout = isRowLayout;
  }

  /**
   * Method invoked from {@link #createTransferable} to create a transferable for a given list of item indices.
   *
   * @param itemIndices List of item indices to use for the transferable.
   */
  public abstract Transferable createTransferable(int[] itemIndices);

  /**
   * Method invoked from {@link #getItemBounds} to determine the item bounds of the element with the given index.
   *
   * @param itemIndex Item index to use.
   */
  public abstract Rectangle getItemBounds(int itemIndex);

  /**
   * Method invoked to identify the drop mode to be used during DnD operations.
   */
  public abstract DropMode getDropMode(Transferable transferable, int itemIndex, Position.Bias bias);

  /**
   * Method invoked from {@link #handleDrop(Transferable, int, int, int, int)} to execute the drop.
   */
  public abstract boolean handleDrop(Transferable transferable, int itemIndex, DropMode dropMode);

  @Override
  public void dragCanceled() {
    // nop
  }

  @Override
  public final Transferable createTransferable(Object[] items) {
    // Each item must be an Integer list index, as produced by getDragItems; anything else throws
    // ClassCastException.
    if (items == null) return null;
    int[] itemIndices = new int[items.length];
    for (int i = 0; i < items.length; i++) {
      itemIndices[i] = (Integer) items[i]; 
    }
    return createTransferable(itemIndices);
  }

  @Override
  public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
    return null;
  }

  @Override
  public final Object[] getDragItems(Point dragOrigin) {
    // Drag items are boxed item indices, so drag and drop work on indices and not on list values.
    int[] dragItemIndices = getDragItemIndices(dragOrigin);
    if (dragItemIndices == null) {
      return null;
    }
    Object[] result = new Object[dragItemIndices.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = dragItemIndices[i];
    }
    return result;
  }

  @Override
  public final Object getItemAt(int x, int y) {
    // Returns a negative index when the point lies on no item.
    return selectionManager.getSelectionItemContainer().itemIndexAt(x, y);
  }

  @Override
  public final Rectangle getItemBounds(Object item) {
    return getItemBounds(((Integer) item).intValue());
  }

  /**
   * Returns the window in which the component of this container is held.
   */
  public AppWindowBase getWindow() {
    return window;
  }

  @Override
  public boolean useActualDropLocationInDestination() {
    return false;
  }

  @Override
  public boolean useVisibleRectangleForDragImage() {
    return false;
  }

  @Override
  public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
    return null;
  }

  @Override
  public JComponent getComponent() {
    return dndPane.getComponent();
  }

  /**
   * Sets the cue marker for the mode the subclass reports; NONE, or a point on no item, clears the
   * marker with null.
   */
  @Override
  public void handleDrag(int x, int y) {
    Transferable t = DnDContext.getReceivedTransferable();
    AbstractListDragItemContainer.DropInfo dropInfo = createDropInfo(x, y, DnDContext.getModifiers());
    AbstractListDragItemContainer.DropMode dropMode = getDropMode(t, dropInfo.index, dropInfo.bias);
    CueMarker cueMarker = null;
    switch (dropMode) {
      case INSERT:
        if (dropInfo.index >= 0) {
          Rectangle itemBounds = getItemBounds(dropInfo.index);
          if (itemBounds != null) {
            if (isRowLayout) {
              // Forward bias marks the far edge of the item (last pixel, width - 1); otherwise the
              // near edge.
              int xx = (dropInfo.bias == Position.Bias.Forward ? itemBounds.x + itemBounds.width - 1 : itemBounds.x);
              cueMarker = InsertCueMarker.createHorizontalInsertCueMarker(xx, itemBounds.y, itemBounds.height);
            } else {
              int yy = (dropInfo.bias == Position.Bias.Forward ? itemBounds.y + itemBounds.height - 1 : itemBounds.y);
              cueMarker = InsertCueMarker.createVerticalInsertCueMarker(itemBounds.x, yy, itemBounds.width);
            }
          }
        }
        break;
      case ON_ELEMENT:
        if (dropInfo.index >= 0) {
          Rectangle itemBounds = getItemBounds(dropInfo.index);
          if (itemBounds != null) {
            cueMarker = new ItemBoundsCueMarker(itemBounds);
          }
        }
        break;
      case ON_CONTAINER:
        // The whole visible area of the component is marked.
        cueMarker = new ItemBoundsCueMarker(dndPane.getComponent().getVisibleRect());
        break;
    }
    dndPane.setCueMarker(cueMarker);
  }

  @Override
  public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
    AbstractListDragItemContainer.DropInfo dropInfo = createDropInfo(x, y, modifiers);
    AbstractListDragItemContainer.DropMode dropMode = getDropMode(transferable, dropInfo.index, dropInfo.bias);
    return handleDrop(transferable, dropInfo.index, dropMode);
  }

  /**
   * Dragging a selected item drags the whole selection; dragging an unselected item drags only
   * that item.
   */
  private int[] getDragItemIndices(Point dragOrigin) {
    int itemIndex = selectionManager.getSelectionItemContainer().itemIndexAt(dragOrigin.x, dragOrigin.y);
    if (itemIndex < 0) {
      return null;
    }
    if (selectionManager.getListSelectionModel().isSelectedIndex(itemIndex)) {
      return selectionManager.selectedIndices();
    }
    return new int[] { itemIndex };
  }

  /**
   * Bias is Forward in the last quarter of the item, Backward in the first quarter and null in the
   * middle half. For example, with a height of 20, y offsets above 15 give Forward, below 5 give
   * Backward.
   */
  private AbstractListDragItemContainer.DropInfo createDropInfo(int x, int y, int modifiers) {
    ListSelectionManager.SelectionItemContainer itemContainer = selectionManager.getSelectionItemContainer();
    int index = itemContainer.itemIndexAt(x, y);
    Position.Bias bias = null;
    Rectangle itemBounds = null;
    if (index >= 0) {
      // getItemBounds must not return null for a valid index here, unlike in handleDrag, which
      // checks for null.
      itemBounds  = getItemBounds(index);
      if (isRowLayout) {
        if (x - itemBounds.x > itemBounds.width * 0.75f) {
          bias = Position.Bias.Forward;
        } else if (x - itemBounds.x < itemBounds.width * 0.25f) {
          bias = Position.Bias.Backward;
        }
      } else {
        if (y - itemBounds.y > itemBounds.height * 0.75f) {
          bias = Position.Bias.Forward;
        } else if (y - itemBounds.y < itemBounds.height * 0.25f) {
          bias = Position.Bias.Backward;
        }
      }
    }
    // else the point lies in no element
    return new AbstractListDragItemContainer.DropInfo(index, bias);
  }

  /**
   * Item index under the drop point (negative when none) together with the bias inside that item.
   */
  private static class DropInfo {

    public final int index;
    public final Position.Bias bias;

    public DropInfo(int index, Position.Bias bias) {
      this.index = index;
      this.bias = bias;
    }
  }
}
