package com.evtator.client.javaclient.notes.view.layout;

import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.support.applet.util.Pair;
import com.evtator.support.util.Units;
import com.evtator.support.util.logging.ContextLogger;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.logging.Level;

/**
 * This class wraps some often used calculations.
 */
public class ViewHelper {

	// horizontal correction of the mouse position when hit-testing a note symbol
	private static final int MOUSE_CLICK_CORRECTION_X = -8;

	// vertical correction of the mouse position when hit-testing a note symbol
	private static final int MOUSE_CLICK_CORRECTION_Y = 8;

	/**
	 * Hit radius in pixels on each axis, so the hit area is a square and not a circle.
	 */
	private final static int MOUSE_CLICK_DISTANCE = 10;

	/**
	 * 
	 * This method detects, if a position in the panel belongs to one of the listed notes.
	 * 
	 * @param positionInPanel
	 * @param pageIndex
	 * @param notesForPage of the pageIndex detected in positionInPanel
	 * @return A note on the n-th page of pagePanel that lies roughly at the position
	 * (see equalsRoughly) and null otherwise.
	 */
	public static Note isOnNote(Point positionInPanel, Integer pageIndex, List<Note> notesForPage, NotePainter notePainter) {
		Note note = null  ;
		
		if(pageIndex != null) {
			note = findNoteInListByCoordinates(positionInPanel, notesForPage, pageIndex, notePainter);
		} 
		
		return note;
	}

	/**
	 * Searches for a note inside the page according to the coordinates .
	 * @param positionInPanel
	 * @param notesForPage
	 * @param pageIndex
	 * @param notePainter
	 * @return the note at position positionInPanel or null if there's none. 
	 *
	 */
	private static Note findNoteInListByCoordinates(Point positionInPanel, List<Note> notesForPage, int pageIndex,
			NotePainter notePainter) {
		Rectangle pageBounds = notePainter.getPageBounds(pageIndex);
		
		double scale = notePainter.getActualScaleFactor();
		float dpi = notePainter.getDpiOfPage(pageIndex);
		
		for (Note note : notesForPage) {
			Point coordinates = transformToRelativeCoordinates(
				note.getxOffset(),
				note.getyOffset(),
				scale, pageBounds.x, pageBounds.y, dpi);
			
			if (equalsRoughly(coordinates, positionInPanel)) {
				return note;
			}	
		}
		
		return null;
	}

	/**
	 * This method transforms the coordinates of a point in page based mm system from (in) into relative pixel coordinates (out),
	 * regarding 1.) the user's zoom settings (scalingFactor) and 2.) the point's page.
	 * 
	 * @param xCoordinate
	 * @param yCoordinate
	 * @param scale
	 * @param x to be relative to
	 * @param y to be relative to
	 * @param dpi of the display
	 * @return
	 */
	public static Point transformToRelativeCoordinates(double xCoordinate, double yCoordinate, double scale, int x, int y, float dpi) {
		Point p = new Point();
		// mm offsets are turned into pixels at the current zoom and dpi, then moved to the page's
		// origin in the panel.
		p.x = Units.mm2Pixel(xCoordinate, scale, dpi) + x;
		p.y = Units.mm2Pixel(yCoordinate, scale, dpi) + y;
		return p;
	}

	/**
	 * This method transforms drawing mm into xOffset mm
	 * 
	 * @param pageBounds
	 * @param p
	 * @param dpi 
	 * @param scale 
	 */
	public static Pair<Double, Double> transformToPageBasedCoordinates(Rectangle pageBounds, Point p, float dpi, double scale) {

		// Absolute values give positive offsets even for points left of or above the page, so a
		// note there flips to the inside in mm and ymm is never negative.
		int xRelativeToPageOrigin = Math.abs(pageBounds.x - p.x);
		
		int yRelativeToPageOrigin = Math.abs(pageBounds.y - p.y);

		// A negative dpi is replaced by 72 before converting to mm.
		if (dpi < 0) {
			if (ContextLogger.getLogger(ViewHelper.class).isLoggable(Level.FINE)) {
				ContextLogger.getLogger(ViewHelper.class).fine("dpi is "+dpi+" and was changed to 72.0.");
			}
			dpi = 72.0f;
		}
		
		double xmm = Units.pixel2mm(xRelativeToPageOrigin, scale , dpi);
		
		double ymm = Units.pixel2mm(yRelativeToPageOrigin, scale , dpi);
		if (ymm<0.0) {
			if (ContextLogger.getLogger(ViewHelper.class).isLoggable(Level.FINE)) {
				ContextLogger.getLogger(ViewHelper.class).fine("negative y= "+ymm+" mm");
			}
		}
		return new Pair<Double, Double>(xmm, ymm);
	}


	/**
	 * Find out if two given points lie within a distance that is defined by MOUSE_CLICK_DISTANCE.
	 * positionInPanel is shifted by MOUSE_CLICK_CORRECTION_X and MOUSE_CLICK_CORRECTION_Y
	 * before comparing.
	 * @param p
	 * @param positionInPanel
	 * @return
	 */
    public static boolean equalsRoughly(Point p, Point positionInPanel) {
	    // The mouse point is shifted left 8 and down 8 before the test, so the hit square sits
	    // around the balloon rather than around its anchor.
	    int x = positionInPanel.x + MOUSE_CLICK_CORRECTION_X;
		int y = positionInPanel.y + MOUSE_CLICK_CORRECTION_Y;
		if ((Math.abs(x - p.x) < MOUSE_CLICK_DISTANCE) && (Math.abs(y - p.y) < MOUSE_CLICK_DISTANCE)) {
			return true;
		} 

		return false;
	}
    
    public static Point shiftNoteCoordinates(Point p) {
    	Point pShifted = new Point();
    	
    	// Moves the anchor to the icon's top-left corner; unShiftNoteCoordinates must keep the
    	// same 9 and 19 so it undoes this.
    	pShifted.x = p.x - 9;
    	pShifted.y = p.y - 19;
    	
    	return pShifted;
    }    
    
    public static Point unShiftNoteCoordinates(Point p) {
    	Point pShifted = new Point();
    	
    	pShifted.x = p.x + 9;
    	pShifted.y = p.y + 19;
    	
    	return pShifted;
    }    

}
