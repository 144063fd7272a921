/*
 * Extends the page previews panel so it can serve as a drag item container, forwarding the drag
 * and drop callbacks to an optional handler and passing itself as the container argument. When no
 * handler is set, each forwarding method does nothing and returns null or false, so the panel acts
 * as a plain preview panel. A drag gesture recognizer is registered only when a non-null handler
 * arrives, either through a constructor or through setDragHandler while no handler is held.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.layouteditor.model.PageModel;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragAndDropHandler;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;

/**
 * Drag container for {@link PagePreviewsPanel} with drag and drop functionality delegated to an optional
 * {@link DragAndDropHandler}.
 */
public abstract class DragContainerPagePreviewsPanel extends PagePreviewsPanel implements DragItemContainer2 {
	/**
	 * Null until a handler is supplied; each forwarding method checks it before calling.
	 */
	private DragAndDropHandler dragHandler;

	public DragContainerPagePreviewsPanel(EScrollPane scrollPane, PageModel pM, DragAndDropHandler dragHandler) {
		// Defaults to a non-headless panel at scale 1.0.
		this(scrollPane, pM, dragHandler, false, 1.0);
	}

	public DragContainerPagePreviewsPanel(EScrollPane scrollPane, PageModel pM, DragAndDropHandler dragHandler,
			boolean headLessMode, double scaleFactor) {
		super(scrollPane, pM, headLessMode, scaleFactor);

		// Registers the gesture recognizer only when there is a handler, so panels built without
		// one get no drag gestures and the field stays null.
		if (dragHandler != null) {
			DnDUtil.createDragGestureRecognizer(this);
			this.dragHandler = dragHandler;
		}
	}

	public DragContainerPagePreviewsPanel(EScrollPane scrollPane, PageModel pM, DragAndDropHandler dragHandler,
			boolean headLessMode, double scaleFactor, Insets margin, int pageRowGap) {
		super(scrollPane, pM, headLessMode, scaleFactor, margin, pageRowGap);

		if (dragHandler != null) {
			DnDUtil.createDragGestureRecognizer(this);
			this.dragHandler = dragHandler;
		}
	}

	/**
	 * Sets the actual {@link DragAndDropHandler}.
	 */
	public void setDragHandler(DragAndDropHandler dragHandler) {
		// Registers the recognizer only on a change from no handler to a handler, so replacing one
		// handler with another does not register it again. Setting null turns every forwarding
		// method into a no-op.
		if (this.dragHandler == null && dragHandler != null) {
			DnDUtil.createDragGestureRecognizer(this);
		}
		this.dragHandler = dragHandler;
	}

	public DragAndDropHandler getDragHandler() {
		return dragHandler;
	}

	@Override
	public void dragCanceled() {
		if (dragHandler != null) {
			dragHandler.dragCanceled(this);
		}
	}

	@Override
	public Transferable createTransferable(Object[] dragItems) {
		if (dragHandler != null) {
			return dragHandler.createTransferable(this, dragItems);
		}
		// Returns null when no handler is set.
		return null;
	}

	@Override
	public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
		if (dragHandler != null) {
			return dragHandler.getCustomDragSourceInfo(this, dragOrigin);
		}
		return null;
	}

	@Override
	public Object[] getDragItems(Point p) {
		if (dragHandler != null) {
			return dragHandler.getDragItems(this, p);
		}
		return null;
	}

	@Override
	public Object getItemAt(int x, int y) {
		if (dragHandler != null) {
			return dragHandler.getItemAt(this, x, y);
		}
		return null;
	}

	@Override
	public Rectangle getItemBounds(Object item) {
		if (dragHandler != null) {
			return dragHandler.getItemBounds(this, item);
		}
		return null;
	}

	@Override
	public boolean useActualDropLocationInDestination() {
		// Returns false when no handler is set.
		if (dragHandler != null) {
			return dragHandler.useActualDropLocationInDestination(this);
		}
		return false;
	}

	@Override
	public boolean useVisibleRectangleForDragImage() {
		if (dragHandler != null) {
			return dragHandler.useVisibleRectangleForDragImage(this);
		}
		return false;
	}

	@Override
	public Point getActualDropLocation(Transferable transferable, Rectangle dragRect, Point destination) {
		if (dragHandler != null) {
			return dragHandler.getActualDropLocation(this, transferable, dragRect, destination);
		}
		return null;
	}

	@Override
	public JComponent getComponent() {
		// Not forwarded: the panel itself is returned whether or not a handler is set.
		return this;
	}

	@Override
	public void handleDrag(int x, int y) {
		if (dragHandler != null) {
			dragHandler.handleDrag(this, x, y);
		}
	}

	@Override
	public boolean handleDrop(Transferable data, int x, int y, int dropAction, int modifiers) {
		if (dragHandler != null) {
			// Returns false when no handler is set.
			return dragHandler.handleDrop(this, data, x, y, dropAction, modifiers);
		}
		return false;
	}
}
