/*
 * Turns mouse events on the layout editor panel into selection changes, double-click actions on
 * boxes and interactive resizing of selected components. Presses, clicks and releases find the
 * component under the pointer through the panel and then replace, extend, cycle or keep the
 * editor's selection. A drag either starts a resize, when the panel shows a resize cursor over a
 * selected resizable component, or flags drag and drop as disabled. During a resize, mouseDragged
 * computes a snapped preview rectangle that a ResizeCueMarker holds and paintCueMarker draws;
 * mouseReleased then passes the pointer position to handleComponentResized, which converts it to
 * parent coordinates and asks the layout editor service to resize. The flags dragActive,
 * dndDisabled and resizeDisabled are shared with drag-and-drop code through isDnDDisabled,
 * dragAndDropStarted, dragCanceled and dragFinished.
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.javaclient.layouteditor.renderer.ComponentRenderer;
import com.evtator.client.javaclient.layouteditor.uiactions.EditPictureSectionUIAction;
import com.evtator.client.javaclient.layouteditor.uiactions.EditTextUIAction;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.support.layouteditor.model.Snippet;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.dnd.CueMarker;
import com.evtator.client.uisupport.util.RestoreManager;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;

final class LayoutEditorMouseHandler extends MouseAdapter {
	
	private final LayoutEditorPanel				panel;
	private final LayoutEditorComponent			layoutEditor;
	private final RestoreManager 				restoreManager;
	/**
	 * mouseDragged and handleComponentResized both reuse rectangleBuf and rectangleBuf2, and the
	 * resize marker keeps rectangleBuf2 itself as its bounds, so any write to that buffer also
	 * changes what the marker paints.
	 */
	private final Rectangle						rectangleBuf = new Rectangle(); // for temporary use
	private final Rectangle						rectangleBuf2 = new Rectangle(); // for temporary use
	private final Rectangle						rectangleBuf3 = new Rectangle(); // for temporary use
	private final Rectangle						rectangleBuf4 = new Rectangle(); // for temporary use
	
	/**
	 * Set when a drag finds nothing draggable or a resize starts; read through isDnDDisabled and
	 * cleared on release and by the drag lifecycle methods.
	 */
	private transient boolean					dndDisabled;
	/**
	 * Set just before a resize is committed, so that later drag events are ignored; only
	 * dragCanceled and dragFinished clear it.
	 */
	private transient boolean					resizeDisabled;

	/**
	 * False until a drag event gets past the early checks; while it is false, mouseDragged probes
	 * the pointer position for draggable components.
	 */
	private transient boolean					dragActive;
	
	/**
	 * Non-null only while a resize is in progress; set with the two Resize fields on the first
	 * qualifying drag and cleared by dragCanceled or dragFinished.
	 */
	private transient DocumentComponent			resizeComponent;
	private transient ResizeCueMarker 			resizeMarker;
	/**
	 * The edge that moves on each axis: a corner handle sets both fields, while a side handle
	 * leaves the other axis at NONE.
	 */
	private transient Resize 					horizontalResize;
	private transient Resize 					verticalResize;

	
	/**
	 * LEFT and TOP move the origin and keep the opposite edge fixed, RIGHT and BOTTOM move only
	 * the far edge, and NONE leaves that axis unchanged.
	 */
	private enum Resize {
		NONE, LEFT, RIGHT, TOP, BOTTOM
	}
	
	
	LayoutEditorMouseHandler(LayoutEditorComponent layoutEditor, LayoutEditorPanel panel) {
		this.layoutEditor = layoutEditor;
		this.panel = panel;
		// The restore manager repaints the dirty regions produced while resizing.
		this.restoreManager = new RestoreManager(panel);
	}
	
	
	@Override
	public void mousePressed(MouseEvent e) {
		DocumentComponent newSelectedComponent = panel.getNotDetachedComponentAtPixelPos(e.getX(), e.getY());
		// A plain press on a component other than a page only refreshes the cursor and returns,
		// leaving selection to mouseClicked and to dragging; a popup press may change the
		// selection first.
		if (newSelectedComponent != null && !(newSelectedComponent instanceof Page)) {
			if (!isPopupTrigger(e)) {
				// DnD
				panel.updateMouseCursor(e.getX(), e.getY(), true);
				return;
			}
			handlePopupTriggerSelection(newSelectedComponent, e.getX(), e.getY());
			panel.updateGui();
		}
		panel.updateMouseCursor(e.getX(), e.getY(), true);
	}

	
	@Override
	public void mouseClicked(MouseEvent e) {
		DocumentComponent newSelectedComponent = panel.getNotDetachedComponentAtPixelPos(e.getX(), e.getY());
		// Pages and snippets count as empty space, so clicking one clears the selection instead of
		// selecting it.
		if (newSelectedComponent instanceof Page || newSelectedComponent instanceof Snippet) {
			newSelectedComponent = null;
		}
		
		int modifiers = e.getModifiers();
		
		// Alt or Meta makes a click cycle through stacked components; the legacy and the extended
		// mask bits are both tested.
		boolean isCycleModifier = (modifiers & MouseEvent.ALT_DOWN_MASK) != 0 || (modifiers & MouseEvent.ALT_MASK) != 0
				|| (modifiers & MouseEvent.META_DOWN_MASK) != 0 || (modifiers & MouseEvent.META_MASK) != 0;

		boolean isExtendModifier = (modifiers & MouseEvent.SHIFT_DOWN_MASK) != 0 || (modifiers & MouseEvent.SHIFT_MASK) != 0;
		// Control extends the selection only off Mac; on Mac only Shift does.
		if (!isExtendModifier && !AppEnvironment.isMacintosh()) {
			isExtendModifier = (modifiers & MouseEvent.CTRL_DOWN_MASK) != 0 || (modifiers & MouseEvent.CTRL_MASK) != 0;
		}
		
		// A plain left double-click acts on a box and returns without touching the selection or
		// calling updateGui.
		if (!isCycleModifier && !isExtendModifier && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
			if (newSelectedComponent != null && newSelectedComponent.isBox()) {
				Box box = (Box)newSelectedComponent;
				LayoutEditorServiceImpl service = layoutEditor.getLayoutEditorController();
				Rectangle boxBounds = new Rectangle();
				panel.getComponentBoundsPixel(box, boxBounds);
				// The icon hit area is a 17 by 17 pixel square at the box's bottom-left corner: a
				// box at (100,200) sized 80x60 gives x 100..116 and y 243..259.
				Rectangle rect = new Rectangle(boxBounds.x, boxBounds.y + boxBounds.height - 17, 17, 17);
				boolean isClickOnPlacementAlternativesIcon = rect.contains(e.getX(), e.getY());
				
				// Double click on the box:
				// Check for the placement alternative button in the bottom left corner first,
				// otherwise run the edit text action if it is enabled for the current box
				if(isClickOnPlacementAlternativesIcon && box.getPlacementAlternativesCount() > 0) {
					// Open placement alternative selection mask, if button was clicked and a least one placement alternative exists in this box
					service.selectPlacementAlternative(box);
				} else if(EditTextUIAction.isEnabledForBox(box, service)) {
					// If edit text action is enabled, first priority is to run edit text action
					service.editText(box);
				} else if(EditPictureSectionUIAction.isEnabledForBox(box, service)) {
					// If edit text action is disabled but edit picture section action is enable, run it next
					EditPictureSectionUIAction.doAction(box, service, this.layoutEditor.getController().getWindow());
				} else if(isClickOnPlacementAlternativesIcon) {
					// If edit text action and edit picture action are disabled, check again if the placement alternatives button was clicked
					// and open placement selection mask if so	
					service.selectPlacementAlternative(box);
				}
			}
			return;
		}
		
		// Single-click precedence: empty space clears the selection unless extending, then popup
		// trigger, then extend, which wins over cycle when both modifiers are held, and otherwise
		// a plain replace.
		if (newSelectedComponent == null) {
			if (!isExtendModifier) {
				setSelection(null);
			}
		} else if (isPopupTrigger(e)) {
			handlePopupTriggerSelection(newSelectedComponent, e.getX(), e.getY());
		} else if (isExtendModifier) {
			extendOrReduceSelection(newSelectedComponent);
		} else if (isCycleModifier) {
			cycleSelection(newSelectedComponent, e.getX(), e.getY());
		} else {
			setSelection(newSelectedComponent);
		}
		panel.updateGui();
		panel.updateMouseCursor(e.getX(), e.getY(), true);
	}

	
	@Override
	public void mouseReleased(MouseEvent e) {
		// The flags are reset before anything else, so a release always ends the drag state, even
		// when no resize was active.
		dragActive = false;
		dndDisabled = false;
		panel.requestFocusInWindow();
		DocumentComponent newSelectedComponent = panel.getNotDetachedComponentAtPixelPos(e.getX(), e.getY());
		if (newSelectedComponent != null && !(newSelectedComponent instanceof Page) && isPopupTrigger(e)) {
			handlePopupTriggerSelection(newSelectedComponent, e.getX(), e.getY());
			panel.updateGui();
		}
		panel.updateMouseCursor(e.getX(), e.getY(), true);
		
		// The resize is committed only once. On success handleComponentResized calls dragFinished,
		// which clears the resize state. A RuntimeException instead runs dragCanceled, which
		// clears it and repaints the component's old area.
		if (resizeComponent != null && !resizeDisabled) {
			resizeDisabled = true;
			try {
				handleComponentResized(resizeComponent, e.getX(), e.getY(), horizontalResize, verticalResize);
				restoreManager.restore(null);
			} catch (RuntimeException ex) {
				dragCanceled();
			}
		}
	}


	private boolean isPopupTrigger(MouseEvent e) {
		if (AppEnvironment.isMacintosh()) {
			// use Mac-specific popup detection
			return MacUIUtilities.isPopupEvent(e);
		} else {
			return e.isPopupTrigger();
		}
	}
	

	/**
	 * Maps the panel's current cursor to the moving horizontal edge: NE_RESIZE_CURSOR gives RIGHT
	 * here and TOP in getVerticalResize, and N_RESIZE_CURSOR gives NONE here.
	 */
	private Resize getHorizontalResize() {
		switch (panel.getCursorType()) {
		case Cursor.NW_RESIZE_CURSOR:
		case Cursor.W_RESIZE_CURSOR:
		case Cursor.SW_RESIZE_CURSOR:
			return Resize.LEFT;
		case Cursor.NE_RESIZE_CURSOR:
		case Cursor.E_RESIZE_CURSOR:
		case Cursor.SE_RESIZE_CURSOR:
			return Resize.RIGHT;
		}
		return Resize.NONE;
	}
	

	private Resize getVerticalResize() {
		switch (panel.getCursorType()) {
		case Cursor.NW_RESIZE_CURSOR:
		case Cursor.NE_RESIZE_CURSOR:
		case Cursor.N_RESIZE_CURSOR:
			return Resize.TOP;
		case Cursor.SW_RESIZE_CURSOR:
		case Cursor.SE_RESIZE_CURSOR:
		case Cursor.S_RESIZE_CURSOR:
			return Resize.BOTTOM;
		}
		return Resize.NONE;
	}


	@Override
	public void mouseDragged(MouseEvent e) {
		// After a committed resize, drag events are ignored until dragCanceled or dragFinished
		// clears the flag.
		if (resizeDisabled) {
			return;
		}
		
		if (resizeComponent == null) {
			int cursorType = panel.getCursorType();
			// -2 is the same value this method sets as the cursor when nothing is draggable;
			// seeing it again keeps drag and drop disabled and skips the rest, including setting
			// dragActive.
			if (cursorType == -2) {
				dndDisabled = true;
				return;
			}
			
			// A resize starts only over a selected component under a resize cursor; a component
			// that is not resizable leaves resizeComponent null, so this drag only sets
			// dragActive.
			if (LayoutEditorPanel.isResizeCursor(cursorType) && panel.getSelectedComponentAtMousePosition() != null) {
				DocumentComponent component = panel.getSelectedComponentAtMousePosition();
				if (component.isResizable()) {
					// The edges are read from the cursor once, when the resize starts, and stay
					// fixed for the whole drag.
					horizontalResize = getHorizontalResize();
					verticalResize = getVerticalResize();
					resizeComponent = component;
					resizeComponent.setResizeActive(); // schedule repaint
					dndDisabled = true;
				}
			} else if (!dragActive) {
				// The mouse press and mouseDragged events may arrive before
				// a mouseMoved has updated the cursor, so check here whether
				// anything can be dragged at this position.
				DocumentComponent component = panel.getComponentAtPixelPos(e.getX(), e.getY());
				if (component != null && !(component instanceof Page)) {
					// Legacy and extended modifier bits are merged into one value for the
					// draggable-component lookup.
					int modifiers = e.getModifiers() | e.getModifiersEx();
					DocumentComponent[] dragComponents = panel.getDraggableComponentsAtPixelPos(e.getX(), e.getY(), modifiers);
					if (dragComponents.length == 0) {
						panel.setMouseCursor(-2);
						dndDisabled = true; // assume dropping is not possible here, to avoid flicker in cursor
					}
				}
			}
		}
		
		// Setting this makes the probing branch above run only on the first drag event of a
		// gesture.
		dragActive = true;

		if (resizeComponent != null) {
			final int x = e.getX();
			final int y = e.getY();
			// dragBounds = in pixel and only the box positions to be resized are changed!
		
			// Determine old bounds, when switching from pointer to resize cursor.
			Rectangle boxBounds = rectangleBuf;
			Rectangle newBounds = rectangleBuf2;

			panel.getComponentBoundsPixel(resizeComponent, boxBounds);
			newBounds.setBounds(boxBounds);
			if (horizontalResize == Resize.LEFT) {
				// The preview keeps at least 1 pixel: with a box at x=100 and width 50 (right edge
				// 150), pointer x=170 gives x=149 and width 1; RIGHT with pointer x=90 gives width
				// max(1,-10)=1.
				newBounds.x = Math.min(x, boxBounds.x + boxBounds.width - 1);
				newBounds.width = boxBounds.x + boxBounds.width - newBounds.x;
			} else if (horizontalResize == Resize.RIGHT) {
				newBounds.width = Math.max(1, x - boxBounds.x);
			}
			if (verticalResize == Resize.TOP) {
				newBounds.y = Math.min(y, boxBounds.y + boxBounds.height - 1);
				newBounds.height = boxBounds.y + boxBounds.height - newBounds.y;
			} else if (verticalResize == Resize.BOTTOM) {
				newBounds.height = Math.max(1, y - boxBounds.y);
			}
			
			Document document = resizeComponent.getDocument(); // we need a document!
			DocumentComponent pageComponent = panel.getComponentAtPixelPos(x, y);
			// The page under the pointer is used only if it is in the same spread as the
			// component's page; otherwise the component's own page supplies the coordinate space.
			Page page = pageComponent != null ? pageComponent.getPage() : resizeComponent.getPage();
			if (!document.isSameSpread(page, resizeComponent.getPage()))
				page = resizeComponent.getPage();
					
			// We work in page coordinates.
			Rectangle2D.Double dragBoundsPt = new Rectangle2D.Double();
			panel.fromPixelBounds(page, newBounds, dragBoundsPt);
			// Converts the pixel snap distance to points: 8 pixels at scale factor 2.0 gives 4 pt.
			double deltaMagneticPt = layoutEditor.getPlanningModel().getMagneticPixelDistance() / panel.getActualScaleFactor();
			Rectangle magneticBounds = rectangleBuf3;
			
			// Magnetic resize (2.8346457481384277 pt = 1 mm).
			if (horizontalResize == Resize.LEFT) {
				// After a successful snap, dragBoundsPt is converted back to pixels and only the
				// moving edge is copied into newBounds, so the fixed edge keeps its pixel
				// position.
				if (LayoutEditorSupport.doLeftMagnetic(dragBoundsPt.x, 2.8346457481384277, deltaMagneticPt, page.getAssetFormat(), page.isRightSide(), page.getBounds(), dragBoundsPt)) {
					panel.toPixelBounds(page, dragBoundsPt, magneticBounds);
					// Unlike the raw pointer step above, a snapped left edge may reach the right
					// edge and give zero width.
					newBounds.x = Math.min(magneticBounds.x, boxBounds.x + boxBounds.width);
					newBounds.width = boxBounds.x + boxBounds.width - newBounds.x;
				}
			} else if (horizontalResize == Resize.RIGHT) {
				if (LayoutEditorSupport.doRightMagnetic(dragBoundsPt.x + dragBoundsPt.width, 2.8346457481384277, deltaMagneticPt, page.getAssetFormat(), page.isRightSide(), page.getBounds(), dragBoundsPt)) {
					panel.toPixelBounds(page, dragBoundsPt, magneticBounds);
					newBounds.width = Math.max(0, magneticBounds.x + magneticBounds.width - boxBounds.x);
				}
			}
			if (verticalResize == Resize.TOP) {
				if (LayoutEditorSupport.doTopMagnetic(dragBoundsPt.y, 2.8346457481384277, deltaMagneticPt, page.getAssetFormat(), page.getBounds(), dragBoundsPt)) {
					panel.toPixelBounds(page, dragBoundsPt, magneticBounds);
					newBounds.y = Math.min(magneticBounds.y, boxBounds.y + boxBounds.height);
					newBounds.height = boxBounds.y + boxBounds.height - newBounds.y;
				}
			} else if (verticalResize == Resize.BOTTOM) {
				if (LayoutEditorSupport.doBottomMagnetic(dragBoundsPt.y + dragBoundsPt.height, 2.8346457481384277, deltaMagneticPt, page.getAssetFormat(), page.getBounds(), dragBoundsPt)) {
					panel.toPixelBounds(page, dragBoundsPt, magneticBounds);
					newBounds.height = Math.max(0, magneticBounds.y + magneticBounds.height - boxBounds.y);
				}
			}
			
			// The marker is created once per resize and reused; since it holds rectangleBuf2, this
			// setBounds copies the buffer onto itself.
			if (resizeMarker == null) {
				resizeMarker = new ResizeCueMarker(newBounds, resizeComponent);
			} else {
				resizeMarker.bounds.setBounds(newBounds);
			}
			
			Rectangle dirtyRectangle = rectangleBuf4;
			// The dirty region adds 10 pixels on each side: preview bounds (100,200,50,40) give
			// (90,190,70,60).
			dirtyRectangle.setBounds(newBounds.x - 10, newBounds.y - 10, newBounds.width + 20, newBounds.height + 20);
			restoreManager.restore(dirtyRectangle);
		}
	}
	
	
	boolean isDnDDisabled() {
		return dndDisabled;
	}


	/**
	 * Clears only the drag flags; any resize state is left untouched.
	 */
	void dragAndDropStarted() {
		dragActive = false;
		dndDisabled = false;
	}
	
	void dragCanceled() {
		dragActive = false;
		dndDisabled = false;
		resizeDisabled = false;
		if (resizeComponent != null) {
			Rectangle bounds = new Rectangle(); // schedule repaint
			// The repaint area is read before the component is released and grows by 5 pixels on
			// each side.
			panel.getComponentBoundsPixel(resizeComponent, bounds);
			bounds.x -= 5;
			bounds.y -= 5;
			bounds.width += 10;
			bounds.height += 10;
			resizeComponent.setResizeCanceled();
			resizeMarker = null;
			resizeComponent = null;
			// -1 is passed to reset the cursor after the resize state is cleared.
			panel.setMouseCursor(-1);
			restoreManager.restore(bounds);
			restoreManager.restore(null);
		}
	}
	
	void dragFinished() {
		dragActive = false;
		dndDisabled = false;
		resizeDisabled = false;
		resizeMarker = null;
		resizeComponent = null;
		// Unlike dragCanceled, which repaints a region, this revalidates and repaints the whole
		// panel.
		panel.revalidate();
		panel.repaint();
	}
	
	
	@Override
	public void mouseMoved(MouseEvent e) {
		panel.updateMouseCursor(e.getX(), e.getY(), false);
	}


	private void handlePopupTriggerSelection(DocumentComponent newSelectedComponent, int x, int y) {
		// Keep the current selection if the popup was triggered on it.
		DocumentComponent[] currentSelected = layoutEditor.getBoxSelection().getComponents();
		for (DocumentComponent selectedComponent : currentSelected) {
			if (selectedComponent == newSelectedComponent || newSelectedComponent.isDescendant(selectedComponent)) {
				return;
			}
			
			int pageIndex = selectedComponent.getPage().getSequenceIndex();
			Rectangle scaledPageBounds = panel.getPageBounds(pageIndex);
			if (selectedComponent.containsPagePoint(panel.unscale(x - scaledPageBounds.x), panel.unscale(y - scaledPageBounds.y))) {
				return;
			}
		}
		layoutEditor.setSelectedComponent(newSelectedComponent);
	}


	private void setSelection(DocumentComponent selectedComponent) {
		// Passing null clears the selection.
		layoutEditor.setSelectedComponent(selectedComponent);
	}

	
	/**
	 * Adds the component to the selection or removes it, if it is already selected.
	 * The component is only added if it has the same type as the selected components,
	 * if none of its parent pageareas is selected and, for a pagearea box, if none of
	 * the selected components lies inside it.
	 * @param selectedComponent the component where the mouse was clicked
	 */
	private void extendOrReduceSelection(DocumentComponent selectedComponent) {
		DocumentComponent[] currentSelected = layoutEditor.getBoxSelection().getComponents();
		// With nothing selected, the click simply selects the component.
		if (currentSelected.length == 0) {
			layoutEditor.setSelectedComponent(selectedComponent);
			return;
		}

		// Deselecting copies every other component, in the same order, into an array one shorter.
		for (DocumentComponent c : currentSelected) {
			if (c == selectedComponent) {
				// currently selected, deselect
				DocumentComponent[] newSelection = new DocumentComponent[currentSelected.length - 1];
				int i = 0;
				for (DocumentComponent c2 : currentSelected) {
					if (c2 != selectedComponent) {
						newSelection[i++] = c2;
					}
				}
				layoutEditor.setSelectedComponents(newSelection);
				return;
			}
		}

		for (DocumentComponent c : currentSelected) {
			// Classes must match exactly, so a subclass of a selected component's class is
			// rejected.
			if (c.getClass() != selectedComponent.getClass()) {
				return;
			}
		}
		Pagearea pa = selectedComponent.getParentPagearea();
		// Walks every enclosing pagearea up to the top; if any of them is selected, the click is
		// ignored.
		while (pa != null) {
			for (DocumentComponent c : currentSelected) {
				if (c == pa) {
					// Ignore child component.
					return;
				}
			}
			pa = pa.getParentPagearea();
		}
		if (selectedComponent.isPageareaBox()) {
			// The reverse check: a pagearea box is not added if it encloses an already selected
			// component.
			for (DocumentComponent c : currentSelected) {
				pa = c.getParentPagearea();
				while (pa != null) {
					if (pa == selectedComponent) {
						// Ignore child component.
						return;
					}
					pa = pa.getParentPagearea();
				}
			}
		}
		
		// The new component is appended after the existing selection.
		DocumentComponent[] newSelection = new DocumentComponent[currentSelected.length + 1];
		System.arraycopy(currentSelected, 0, newSelection, 0, currentSelected.length);
		newSelection[currentSelected.length] = selectedComponent;
		layoutEditor.setSelectedComponents(newSelection);
	}


	private void cycleSelection(DocumentComponent topLevelBox, int x, int y) {
		// The component that cycleSelectionInternal picks becomes the sole selection.
		DocumentComponent selectedBox = cycleSelectionInternal(topLevelBox, x, y);
		setSelection(selectedBox);
	}


	/**
	 * Cycles through the components stacked under the point. For [A, B, C, page], the page is
	 * dropped and the first selected entry found picks the next one: B gives C, and C at index 2
	 * gives (2+1)%3=0, which is A. With no selection or no selected entry under the point, the
	 * clicked component is returned.
	 */
	private DocumentComponent cycleSelectionInternal(DocumentComponent topLevelComponent, int x, int y) {
		DocumentComponent[] currentSelected = layoutEditor.getBoxSelection().getComponents();
		if (currentSelected.length == 0) {
			return topLevelComponent;
		}
		List<DocumentComponent> components = panel.getComponentsAtPixelPos(x, y);
		if (!components.isEmpty()) {
			// The last component under the point is taken to be the page and is removed before
			// cycling.
			components.remove(components.size() - 1); // page
		}
		DocumentComponent selectedBox = null;
		for (DocumentComponent c : components) {
			if (DocumentComponent.findComponent(currentSelected, c) != null) {
				selectedBox = c;
				break;
			}
		}
		if (selectedBox == null) {
			return topLevelComponent;
		}
		int index = components.indexOf(selectedBox);
		assert index >= 0;
		return components.get((index + 1) % components.size());
	}

	/**
	 * Draws the resize preview only while a marker exists, between the first resize drag and
	 * dragCanceled or dragFinished.
	 */
	void paintCueMarker(Graphics g) {
		if (resizeMarker != null) {
			resizeMarker.paint(g);
		}
	}
	
	
   	/**
   	 * Paints the resize preview by asking the planning panel's renderer for the component to draw
   	 * a resize border at the marker's bounds.
   	 */
   	private final class ResizeCueMarker implements CueMarker {

   		private final Rectangle bounds;
   		private final DocumentComponent resizeComponent;
   		
   		
   		public ResizeCueMarker(Rectangle bounds, DocumentComponent resizeComponent) {
   			this.bounds = bounds;
   			this.resizeComponent = resizeComponent;
   		}

   		
   		@Override
   		public Rectangle getBounds() {
   			return bounds;
   		}

   		
   		@Override
   		public void paint(Graphics g) {
			ComponentRenderer renderer = layoutEditor.getPlanningPanel().getRenderer(resizeComponent);
			renderer.paintResizeBorder((Graphics2D) g, layoutEditor.getPlanningPanel().getRenderContext(), resizeComponent, bounds);
   		}
   		
   	}


	/**
	 * Handle resizing of the selected component.
	 * If a side was "hooked" then resize this side.
	 * If a corner was "hooked" then resize 2 sides.
	 * @return always true
	 */
	private boolean handleComponentResized(DocumentComponent component, int x, int y, Resize horizontalResize, Resize verticalResize) {
		// dragBounds = in pixel and only the resize-positions to be moved!
		
		Rectangle boxBounds = rectangleBuf;
		// The final pointer step mirrors the preview but clamps to zero rather than one pixel: a
		// left edge dragged past the right edge gives width 0.
		Rectangle newBounds = rectangleBuf2;
		panel.getComponentBoundsPixel(component, boxBounds);
		newBounds.setBounds(boxBounds);
		if (horizontalResize == Resize.LEFT) {
			newBounds.x = Math.min(x, boxBounds.x+boxBounds.width); // in order to avoid changing the size of the box
			newBounds.width = boxBounds.x+boxBounds.width - newBounds.x;
		} else if (horizontalResize == Resize.RIGHT) {
			newBounds.width = Math.max(0, x - boxBounds.x);
		}
		if (verticalResize == Resize.TOP) {
			newBounds.y = Math.min(y, boxBounds.y+boxBounds.height); // in order to avoid changing the size of the box
			newBounds.height = boxBounds.y+boxBounds.height - newBounds.y;
		} else if (verticalResize == Resize.BOTTOM) {
			newBounds.height = Math.max(0, y - boxBounds.y);
		}

		Page page = component.getPage();
		Document document = page.getDocument(); // we need a document!
		DocumentComponent pageComponent = panel.getComponentAtPixelPos(x, y);
		// The target page follows the same spread rule as the preview.
		Page targetPage = pageComponent != null ? pageComponent.getPage() : page;
		boolean isSameSpread = document.isSameSpread(page, targetPage);
		if (!isSameSpread)
			targetPage = page;

		/* 
		 *  We work in page coordinates.
		 */
		Rectangle2D.Double dragBoundsPagePt = new Rectangle2D.Double();
		panel.fromPixelBounds(targetPage, newBounds, dragBoundsPagePt);

		double deltaMagneticPt = layoutEditor.getPlanningModel().getMagneticPixelDistance() / panel.getActualScaleFactor();

		// The snap writes into a copy, and only the moving edge is taken from it, so the fixed
		// edge keeps its unsnapped value.
		Rectangle2D.Double tmp = (Rectangle2D.Double)dragBoundsPagePt.clone();
		// Magnetic resize (2.8346457481384277 pt = 1 mm).
		if (horizontalResize == Resize.LEFT) {
			if (LayoutEditorSupport.doLeftMagnetic(dragBoundsPagePt.x, 2.8346457481384277, deltaMagneticPt, targetPage.getAssetFormat(), targetPage.isRightSide(), targetPage.getBounds(), tmp)) {
				dragBoundsPagePt.width = dragBoundsPagePt.x + dragBoundsPagePt.width - tmp.x;
				dragBoundsPagePt.x = tmp.x;
			}
		} else if (horizontalResize == Resize.RIGHT) {
			if (LayoutEditorSupport.doRightMagnetic(dragBoundsPagePt.x + dragBoundsPagePt.width, 2.8346457481384277, deltaMagneticPt, targetPage.getAssetFormat(), targetPage.isRightSide(), targetPage.getBounds(), tmp)) {
				dragBoundsPagePt.width = tmp.x + tmp.width - dragBoundsPagePt.x;
			}
		}
		if (verticalResize == Resize.TOP) {
			if (LayoutEditorSupport.doTopMagnetic(dragBoundsPagePt.y, 2.8346457481384277, deltaMagneticPt, targetPage.getAssetFormat(), targetPage.getBounds(), tmp)) {
				dragBoundsPagePt.height = dragBoundsPagePt.y + dragBoundsPagePt.height - tmp.y;
				dragBoundsPagePt.y = tmp.y;
			}
		} else if (verticalResize == Resize.BOTTOM) {
			if (LayoutEditorSupport.doBottomMagnetic(dragBoundsPagePt.y + dragBoundsPagePt.height, 2.8346457481384277, deltaMagneticPt, targetPage.getAssetFormat(), targetPage.getBounds(), tmp)) {
				dragBoundsPagePt.height = tmp.y + tmp.height - dragBoundsPagePt.y;
			}
		}
		
		// Bounds computed on another page of the spread are translated back to the component's own
		// page.
		if (page != targetPage) {
			dragBoundsPagePt = document.translateCoordinates(dragBoundsPagePt, targetPage, page);
		}
		
		Container parent = component.getParent();
		Rectangle2D.Double newBoundsPtTmp = (Rectangle2D.Double)dragBoundsPagePt.clone();
		// The parent's page offset is subtracted only when the parent differs from the target
		// page.
		if (parent != targetPage) {
			// Translate to parent container coordinates.
			newBoundsPtTmp.x -= parent.getPageOffsetX();
			newBoundsPtTmp.y -= parent.getPageOffsetY();
		}
		
		// Starting from the component's own bounds keeps the fixed edges at their exact point
		// values, and only the moving edges come from the pixel path. For x=20 and width 100 with
		// a new left edge of 35, the width becomes 85 and x becomes 35.
		Rectangle2D.Double newBoundsPt = (Rectangle2D.Double) component.getBounds().clone();
		if (horizontalResize == Resize.LEFT) {
			newBoundsPt.width = newBoundsPt.x + newBoundsPt.width - newBoundsPtTmp.x; // change
			// anchor!
			newBoundsPt.x = newBoundsPtTmp.x;
		} else if (horizontalResize == Resize.RIGHT) {
			newBoundsPt.width = newBoundsPtTmp.x + newBoundsPtTmp.width - newBoundsPt.x;
		}
		if (verticalResize == Resize.TOP) {
			newBoundsPt.height = newBoundsPt.y + newBoundsPt.height - newBoundsPtTmp.y;
			newBoundsPt.y = newBoundsPtTmp.y;
		} else if (verticalResize == Resize.BOTTOM) {
			newBoundsPt.height = newBoundsPtTmp.y + newBoundsPtTmp.height - newBoundsPt.y;
		}
		
		// Delegate to layout editor service the resizing.
		LayoutEditorServiceImpl layoutEditorService = (LayoutEditorServiceImpl) layoutEditor.getContext().getService(LayoutEditorService.class);
		// After the service resizes the component, dragFinished clears the resize state and
		// repaints the panel.
		layoutEditorService.resizeComponent(component, newBoundsPt);
		dragFinished();
		return true;
	}


	
}
