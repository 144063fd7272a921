/*
 * Draws note symbols over the pages of an asset preview and converts between note positions and
 * panel pixels. paintComponent lets the superclass draw the pages and turns each note's millimetre
 * offsets into panel points through toLocalNotes. It then paints resting notes opaque and dragged
 * notes translucent on top. toLocalNotes also writes a recalculated page and position back to the
 * NoteModel, so painting and scrolling can change the model. Hit-testing, tooltips and scrolling
 * reuse the same conversion and the icon size read in the constructor.
 */
package com.evtator.client.javaclient.notes.view.layout;

import com.evtator.client.javaclient.notes.model.DragModel;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.applet.util.Pair;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.util.AssetPreviewPanel;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Specialized version of the AssetPreviewPanel - that one also declares how notes
 * are to be drawn and handles scrolling of the note panel.
 * 
 */
public final class NotePainter extends AssetPreviewPanel {

    private static final Color FONT_COLOR_SELECTED = Color.YELLOW;
    private static final Color FONT_COLOR_UNSELECTED = Color.BLACK;
	private NoteModel noteModel;
    private NoteSelectionModel selectionModel;
    private IconSet noteIcon;
    /**
     * Size of the plain note's default icon, fixed at construction. It sizes the scroll targets
     * and centres the index text for both the plain and the selected icon.
     */
    public final int iconHeight;
    public final int iconWidth;
    private final IconSet noteMarkedIcon;
    private NoteToolTipFormatter noteToolTipFormatter;
    private DragModel dragModel;

	public NotePainter(EScrollPane pScrollPane, AssetRef assetRef, AXml pPrefElement, NoteModel noteModel, NoteSelectionModel theNoteSelectionModel, DragModel dragModel, NoteToolTipFormatter noteToolTipFormatter) {
		super(pScrollPane, assetRef, pPrefElement);
		this.noteModel = noteModel;
		selectionModel = theNoteSelectionModel;
        this.dragModel = dragModel;
        this.noteToolTipFormatter = noteToolTipFormatter;
		setAllowScalingUpToFitWindow(true);
        delayedScrollToRectangle = new DelayedScrollToRectangle();
        Map<String, IconSet> iconSet;
        // A dark look and feel takes its icons from the bright icon map. The icon size below is
        // read from the 'note' entry.
        if (!Colors.isDarkLookAndFeel())
            iconSet = AbstractApplication.getInstance().getIconMap();
        else 
            iconSet = AbstractApplication.getInstance().getBrightIconMap();
            
		noteIcon = iconSet.get("note");
		noteMarkedIcon = iconSet.get("note-selected");

        iconHeight = noteIcon.getDefaultIcon().getIconHeight();
        iconWidth = noteIcon.getDefaultIcon().getIconWidth();
        
        setFocusable(true);
        
        // If the note is dragged, we have to scroll if the note is outside of the visible area
        setAutoscrolls(true);
        // With autoscrolls on, Swing keeps sending synthetic drag events while the pointer is held
        // outside the panel during a drag. Each one scrolls a 1x1 rectangle at the pointer into
        // view, so the view follows a drag past the visible edge.
        this.addMouseMotionListener(new MouseMotionListener() {

            public void mouseMoved(MouseEvent e) {
                // nothing to do
            }

            /**
             * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
             */
            public void mouseDragged(MouseEvent e) {
                // max 1x1 pixel rectangle at mouse position will be scrolled into view
                scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
            }
        });
	}
	
    /**
     * Repeats the scroll to the first selected note later. It hands a DELAY of 100 and this
     * Runnable to a DelayedUpdater, so the later pass uses positions computed at that time.
     */
    private final class DelayedScrollToRectangle implements Runnable
    {
        private final DelayedUpdater delayedUpdater = new DelayedUpdater(DELAY, this);
        private static final int DELAY = 100;

        void scrollToShowNote() {
            delayedUpdater.updateLater();
        }

        public void run() {
            List<Note> notesToShow = selectionModel.getSelectedNotes();
            if (notesToShow.size() == 0) {
                return;
            }

        	List<LocalNote> localNotesToShow = toLocalNotes(notesToShow);
        	if (localNotesToShow.size() == 0) {
        		return;
        	}
            scrollRectToVisible(new Rectangle(
            		localNotesToShow.get(0).getRelativeCoordinates().x,
            		localNotesToShow.get(0).getRelativeCoordinates().y - (2*iconHeight),
            						iconWidth * 2,
            						iconHeight * 2));
        }
    }

    // scrolls to the first selected note now and once more after a delay
    public void scrollToShowNote() {
        // The delayed run is requested first, so it is queued even when the method returns early
        // below.
        delayedScrollToRectangle.scrollToShowNote();
        List<Note> notesToShow = selectionModel.getSelectedNotes();
        if (notesToShow.size() == 0) {
            return;
        }

        List<LocalNote> localNotesToShow = toLocalNotes(notesToShow);
        if (localNotesToShow.size() == 0) {
            return;
        }
        // The target starts at the first selected note's x, spans twice the icon height above its
        // y and is two icons wide. Example: a 20-pixel-high icon and a note at (100, 300) give y
        // 260 to 300, covering the icon drawn 19 pixels above the point.
        scrollRectToVisible(new Rectangle(
                localNotesToShow.get(0).getRelativeCoordinates().x,
                localNotesToShow.get(0).getRelativeCoordinates().y - (2*iconHeight),
                                iconWidth * 2,
                                iconHeight * 2));
    }
    private final DelayedScrollToRectangle delayedScrollToRectangle;

	@Override
    public void paintComponent(Graphics g) {
	    super.paintComponent(g);
		Rectangle clipBounds = g.getClipBounds();
		
		List<Integer> shownPages = pagesWithinRectangle(clipBounds);
		List<Note> notesOnPages = noteModel.getNotesOnPages(shownPages);
		List<LocalNote> theNotes = toLocalNotes(notesOnPages);
        List<LocalNote> draggedNotes = dragModel.getDraggedNotes();
        List<LocalNote> toDisplay;
        // Resting copies of dragged notes are left out by comparing Note objects with equals. The
        // dragModel's LocalNotes are painted afterwards instead.
        if (draggedNotes.size() == 0) {
            toDisplay = theNotes;
        } else {
            toDisplay = new ArrayList<LocalNote>();
            for (int i = 0; i < theNotes.size(); i++) {
                boolean isDragged = false;
                for (int j = 0; j < draggedNotes.size(); j++) {
                    if ( draggedNotes.get(j).getNote().equals( theNotes.get(i).getNote() ) ) {
                        isDragged = true;
                        break;
                    }
                }
                if (!isDragged) {
                    toDisplay.add(theNotes.get(i));
                }
            }
        }
        
        for (LocalNote aNote : toDisplay) {      
            paintBallon(g, aNote);
        }

        // Dragged notes go on top with the drag-image alpha composite. Restoring the old composite
        // keeps later painting on this Graphics unaffected.
        Composite oldComposite = ((Graphics2D)g).getComposite();
        ((Graphics2D)g).setComposite(DnDUtil.DRAG_IMAGE_ALPHA_COMPOSITE);
        for (LocalNote aDraggedNote : draggedNotes) {
            paintBallon(g, aDraggedNote );
        }
        ((Graphics2D)g).setComposite(oldComposite);
	}
	
    /*
     * Positions up to 19 pixels above a page also count as lying on that page.
     */
    @Override
    public int getPageIndexAtPixelPos(int x, int y) {
        // Pages are tested in index order, so the lower index wins where areas overlap. Example:
        // for a page at y 100 with height 800, y 85 counts as on the page but y 81 does not.
        for (int pageIndex = 0; pageIndex < getPageCount(); pageIndex++) {
            Rectangle bounds = getPageBounds(pageIndex);
            if (x >= bounds.x && x < bounds.x + bounds.width && y > bounds.y - 19 && y < bounds.y + bounds.height) {
                return pageIndex;
            }
        }
        return -1;
    }

    public int getPageOrClosestPageIndexAtPixelPos(int x, int y) {
        int pageIndex = getPageIndexAtPixelPos(x, y);
        if (pageIndex >= 0) {
            return pageIndex;
        }
        // Falls back to the page with the smallest outer distance. Ties keep the lower index, and
        // with no pages at all 0 is returned.
        int closestPageIndex = 0;
        double closestDistance = Double.MAX_VALUE;
        for (pageIndex = 0; pageIndex < getPageCount(); pageIndex++) {
            double distance = calculateOuterDistance(x, y, getPageBounds(pageIndex));
            if (distance < closestDistance) {
                closestDistance = distance;
                closestPageIndex = pageIndex;
            }
        }
        return closestPageIndex;
    }

    /**
     * Calculates the 'outer' distance between a coordinate and a rectangle.
     * The outer distance is defined as beeing ZERO if the coordinate lies within
     * the rectangle's bounds.
     * If the coordinate is OUTSIDE the rectangle's bounds then the distance equals the
     * squared distance between the closest point of the rectangle and the coordinate.
     * 
     * @param x
     * @param y
     * @param bounds
     * @return
     */
    private double calculateOuterDistance(int x, int y, Rectangle bounds) {
        // Squared distance suffices because it is only compared. Example: bounds (0, 0, 100, 50)
        // and point (130, 90) give dx = max(-130, 0, 30) = 30 and dy = max(-90, 0, 40) = 40, so
        // 2500. A point inside yields 0.
        double x1 = bounds.getX();
        double y1 = bounds.getY();
        double x2 = x1 + bounds.getWidth();
        double y2 = y1 + bounds.getHeight();
        
        double dx = max(x1 - x, 0, x - x2);
        double dy = max(y1 - y, 0, y - y2);
        
        return dx * dx + dy * dy;
    }

    private static double max(double x1, double x2, double x3) {
        return Math.max(Math.max(x1, x2), x3);
    }
    
	private void paintBallon(Graphics g, LocalNote aNote) {
		// The icon's top-left corner goes 9 pixels left of and 19 pixels above the note's point.
		Point p = ViewHelper.shiftNoteCoordinates(aNote.getRelativeCoordinates());
        Color fontColor;
        Icon icon = null;
		if (selectionModel.isSelected(aNote.getNote())) {
		    fontColor = FONT_COLOR_SELECTED;
		    icon = noteMarkedIcon.getDefaultIcon();
		} else {
		    fontColor = FONT_COLOR_UNSELECTED;
		    icon = noteIcon.getDefaultIcon();
		}
		icon.paintIcon(this, g, p.x, p.y);
		
		g.setColor(fontColor);
		// The index is centred horizontally on the icon, with its baseline at the icon's vertical
		// middle. Example: p.x 100, an 18-pixel-wide icon and an 8-pixel-wide string give x = 100
		// + 9 - 4 = 105.
		String indexAsString = (new Integer(aNote.getNote().getIndex())).toString();
		int widthOfString = g.getFontMetrics().stringWidth(indexAsString);
		int xAsInt = Math.round(p.x + iconWidth/2.0f - widthOfString/2.0f);
		int yAsInt = Math.round(p.y + iconHeight/2.0f);
		g.drawString(indexAsString, xAsInt, yAsInt);
	}
 
	/**
	 * Returns every page index from 0 to the page count minus one, so paintComponent asks for
	 * notes on all pages.
	 */
	private List<Integer> pagesWithinRectangle(Rectangle clipbounds) {
		List<Integer> pageIndexList = new ArrayList<Integer>();
		int numberOfPages = getPageModel().getPageCount();
		for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
			pageIndexList.add(pageIndex);
		}
	    return pageIndexList;
	}
	
	/**
	 * Converts millimetre offsets into panel pixels using the current scale, the page's origin and
	 * that page's DPI. The result keeps the input order but can be shorter than the input.
	 */
	private List<LocalNote> toLocalNotes(List<Note> notesOnPages) {

		List<LocalNote> localNotes = new ArrayList<LocalNote>();
		if (notesOnPages.size() == 0) {
			return localNotes;
		}
		
		double scale = getActualScaleFactor();
		for (Note aNote : notesOnPages) {
            
            try
            {   
                // An ArrayIndexOutOfBoundsException from any step here skips only this note. It is
                // logged and the loop goes on.
                Rectangle pageBounds = getPageBounds(aNote.getPage());
                float dpi = getDpiOfPage(aNote.getPage());

    			Point p = ViewHelper.transformToRelativeCoordinates(aNote.getxOffset(),
    			                                                    aNote.getyOffset(),
    							                                    scale, pageBounds.x, pageBounds.y, dpi);
    		    
    		    // store page number and page based position again if the note lies on
    		    // another page than recorded or has no element index yet
    		    int calculatedPageNum = getPageOrClosestPageIndexAtPixelPos(p.x, p.y);
    		    // The new position is re-expressed against the page found from the pixel position.
    		    // A note whose offset carries it onto a neighbouring page therefore moves to that
    		    // page in the model. This runs from painting and from both scroll paths.
    		    if(aNote.getPage() != calculatedPageNum || aNote.getElementIdx() < 0) {
    		    	
                    Pair<Double, Double> newPosition = ViewHelper.transformToPageBasedCoordinates(getPageBounds(calculatedPageNum), p, getDpiOfPage(calculatedPageNum), scale);
    		    	noteModel.updateNote(aNote, calculatedPageNum, newPosition.first, newPosition.second);
    		    }
    			localNotes.add(new LocalNote(p, aNote));
            } catch (ArrayIndexOutOfBoundsException aioobe)
            {
                // log that note's coordinate are invalid
                logger.info(aioobe.toString());
            }
		}

		return localNotes;
	}

    /**
     * Get the display DPI for a page.
     * @param pageIndex determines the correct DPI for a multi page asset.  
     */
    public float getDpiOfPage(int pageIndex) {
        return getDPI(pageIndex);
    }
	 
	/*
	 * (non-Javadoc)
	 * @see javax.swing.JComponent#getToolTipText(java.awt.event.MouseEvent)
	 */
    @Override
	public String getToolTipText(MouseEvent ev) {
		// Returning null shows no tooltip. The formatter also returns null for a note without
		// items.
		Note note = isOnNote(ev);
		if (note != null) {
		    return noteToolTipFormatter.format(note);
		} else {
		    return null;
		}
	}
	
	/**
	 * Finds the page with the 19-pixel allowance above it. ViewHelper then matches a note when the
	 * mouse, shifted 8 left and 8 down, is under 10 pixels from the note's point on each axis.
	 */
	public Note isOnNote(MouseEvent e) {
		int pageIndex = getPageIndexAtPixelPos(e.getPoint().x, e.getPoint().y);
		if (pageIndex > -1) {
			return ViewHelper.isOnNote(e.getPoint(), pageIndex, noteModel.getNotesForPage(pageIndex), this);
		}
		return null;
	}
}
