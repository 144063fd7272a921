/*
 * Wraps a scroll pane holding an ETextPane in a panel and adds a narrow strip on its east side.
 * The strip draws one small marker for each range in the text pane's error range list. Each marker
 * sits at a height proportional to where its range starts in the document view. Markers are orange
 * for ranges whose info is an ErrorMessage of type WARNING and red for all others. The strip works
 * out a vertical offset and a scale factor while painting and reuses them to answer tooltip
 * requests, so tooltips match the last painted positions.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ErrorMessage;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicScrollPaneUI;
import javax.swing.text.BadLocationException;

public class ErrorMarkerScrollPane extends JPanel {

   private static final Logger logger = MiscUtil.getLogger();

   /**
    * Fixed width in pixels of the marker strip, used as the width of both its minimum and its
    * maximum size.
    */
   private static final int MARKER_AREA_WIDTH = 10;
   /**
    * Markers are centred on their y; integer division gives a half-extent of 3 pixels above and
    * below.
    */
   private static final int MARKER_HEIGHT = 6;
   private final JScrollPane scrollPane;
   private final ETextPane textPane;

   private final Color errorMarkerColorBg;
   private final Color errorMarkerColorFg;
   private final Color warningMarkerColorBg;
   private final Color warningMarkerColorFg;

   private MarkerArea markerArea;

   public ErrorMarkerScrollPane(JScrollPane scrollPane, ETextPane textPane) {
	  super(new BorderLayout());
	  this.scrollPane = scrollPane;
	  this.textPane = textPane;

	  markerArea = new MarkerArea();

	  add(scrollPane, BorderLayout.CENTER);
	  add(markerArea, BorderLayout.EAST);

	  // maybe parameterize the colors
	  errorMarkerColorBg = Color.RED;
	  // Each outline colour is derived from its fill colour, so every marker is filled with the
	  // plain colour and outlined with the stronger one.
	  errorMarkerColorFg = Colors.stronger(errorMarkerColorBg);
	  warningMarkerColorBg = Color.ORANGE;
	  warningMarkerColorFg = Colors.stronger(warningMarkerColorBg);
   }

   private class MarkerArea extends JComponent {
	  private final Dimension minDimension = new Dimension(MARKER_AREA_WIDTH, 0);
	  // make the area as long as possible to allow expanding/shrinking the height when resizing the application window
	  private final Dimension maxDimension = new Dimension(MARKER_AREA_WIDTH, Short.MAX_VALUE);
	  /**
	   * Top offset of the scrollbar track, taken as the preferred height of an up arrow button;
	   * trackHeightDiff is twice that, one button at each end.
	   */
	  private int trackY;
	  private int trackHeightDiff;
	  // shifting of the scroll pane track 
	  private int areaY;
	  // ratio: height of the scroll pane track / scroll pane view port height
	  private float factor;

	  public MarkerArea() {
		 init();
	  }

	  @Override
	  public Dimension getMinimumSize() {
		 return minDimension;
	  }

	  @Override
	  public Dimension getPreferredSize() {
		 return maxDimension;
	  }

	  @Override
	  public Dimension getMaximumSize() {
		 return maxDimension;
	  }

	  @Override
	  public void paint(Graphics g) {
		 super.paint(g);
		 TextRangeList trl = textPane.getErrorRangeManager();
		 // Nothing is drawn when the text pane has no range list or the list is empty.
		 if (trl == null || trl.getRangeCount() == 0) {
			return;
		 }

		 int viewHeight = scrollPane.getViewport().getView().getHeight();
		 // paint according to the height of the scroll pane track
		 areaY = 0;
		 int areaHeight = getHeight();
		 // When the vertical scrollbar is shown, markers are fitted into its track by leaving out
		 // the arrow-button heights, so a marker lines up with where the thumb would be for that
		 // text.
		 if (scrollPane.getVerticalScrollBar() != null && scrollPane.getVerticalScrollBar().isVisible()) {
			areaY = trackY;
			areaHeight = getHeight() - trackHeightDiff;
		 }
		 // Scales view y to strip y; for example, a strip height of 300 against a view height of
		 // 1200 gives 0.25, so a mark at view y 800 lands at areaY + 200.
		 factor = (float)areaHeight / viewHeight;

		 for (int i = 0; i < trl.getRangeCount(); i++) {
		    TextRange range = trl.getRangeAtIndex(i);
			int markY = getMarkY(range.start);
			int y = areaY + Math.round(markY * factor);
            paintMark(g, y, range.info);
		 }
	  }

	  /**
	   * Returns the view y of the bottom of the line holding the offset, minus MARKER_HEIGHT; a
	   * BadLocationException is rethrown unchecked, so an offset outside the document aborts
	   * painting or the tooltip lookup.
	   */
	  private int getMarkY(int offset) {
		 try {
		    Rectangle rect = textPane.modelToView(offset);
			// take bottom
			int markY = rect.y + rect.height - MARKER_HEIGHT;
			return markY;
		 } catch (BadLocationException e) {
			throw new RuntimeException(e);
		 }
	  }

	  private void init() {
		 // Registering with the shared ToolTipManager makes Swing ask getToolTipText for mouse
		 // positions over the strip.
		 ToolTipManager.sharedInstance().registerComponent(this);

		 // retrieve the height of the 'up'-Arrow button 
		 if (!(scrollPane.getUI() instanceof BasicScrollPaneUI)) {
			logger.warning("MarkerScrollPane: Warning: No BasicScrollBarUI!");
			trackY = 0;
			trackHeightDiff = 0;
			return;
		 }
		 // The track is taken to start below one arrow button and end above another of the same
		 // height, both measured from a new BasicArrowButton.
		 trackY = new BasicArrowButton(BasicArrowButton.NORTH).getPreferredSize().height;
		 trackHeightDiff = 2 * trackY;
	  }

	  private void paintMark(Graphics g, int y, Object rangeInfo) {
		 // Only an ErrorMessage of type WARNING counts as a warning; any other info, including
		 // null, is drawn as an error.
		 boolean isWarning = (rangeInfo instanceof ErrorMessage)
                ? ((ErrorMessage)(rangeInfo)).type == ErrorMessage.Type.WARNING : false;
		 g.setColor(isWarning ? warningMarkerColorBg : errorMarkerColorBg);
		 // With height 6 the rectangle spans y-3 to y+3, and it is one pixel narrower than the
		 // strip so the outline fits.
		 int y1 = y - MARKER_HEIGHT / 2;
		 g.fillRect(0, y1, getWidth()-1, MARKER_HEIGHT);
		 g.setColor(isWarning ? warningMarkerColorFg : errorMarkerColorFg);
		 g.drawRect(0, y1, getWidth()-1, MARKER_HEIGHT);
	  }

	  @Override
	  public String getToolTipText(MouseEvent event) {
         TextRangeList trl = textPane.getErrorRangeManager();
         if (trl == null) {
             return null;
         }
         int mouseY = event.getY();
		 for (int i = 0; i < trl.getRangeCount(); i++) {
		    TextRange range = trl.getRangeAtIndex(i);
			// Uses the areaY and factor stored by the last paint; before any paint with ranges,
			// factor is 0 and every marker resolves to areaY.
			int y = areaY + Math.round(getMarkY(range.start)*factor);
			// The hit band is y-3 to y+3 inclusive, matching the painted marker; the first range
			// in list order that matches wins.
			if (y - MARKER_HEIGHT / 2 <= mouseY && mouseY <= y + MARKER_HEIGHT / 2) {
	           if (range.info instanceof ErrorMessage) {
			      return CSSwingUtilities.createHtmlTooltipText(((ErrorMessage)range.info).htmlBodyMessage);
	           }
			   // Info that is not an ErrorMessage is shown through String.valueOf, so a null info
			   // shows the text null.
			   return String.valueOf(range.info);
			}
		 }
		 return null;
	  }
   }
}
