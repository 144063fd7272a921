/*
 * Shows a Pageable one page at a time in a scrollable frame, painting each page through its
 * Printable at an adjustable scale. PagePane holds the current page's Printable, PageFormat and
 * index, and sizes itself from the format times scalePercent. showPage swaps those values in and
 * refreshes the UI actions, while setScale changes only the factor and redraws. Page changes come
 * from Page Up and Page Down bindings and from the item-iterate handler methods; scaling comes
 * from the image-viewer methods. Printing receives the same Pageable, and creating a print
 * document is passed on to the optional PrintDocumentCreator.
 */
package com.evtator.client.uisupport.dialogs;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.print.HasPageable;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.uisupport.actions.ActionView;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.actions.ItemIterateUIAction;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Print preview dialog.
 *
 */
public class PrintPreviewDialog extends AbstractWindow implements HasPageable, PrintDocumentCreator, ImageScalingUIAction.ImageViewerWindow,
ItemIterateUIAction.ItemIterateHandler {

  private static final String WINDOW_KEY = "print-preview";

  private Pageable document;
  private PrintDocumentCreator printDocumentCreator;
  /**
   * Read once in init, so a change in the document's page count while the window is shown is not
   * picked up.
   */
  private int pageCount;
  private int currentPage = 0;
  /**
   * Factor applied to page sizes and drawing; at 1 a page is drawn at its PageFormat size.
   */
  private double scalePercent = 1;
  private PagePane pagePane;

  public PrintPreviewDialog(ApplicationSession appSession, Pageable document, PrintDocumentCreator printDocumentCreator) {
    super(WINDOW_KEY);
    this.appSession = appSession;
    this.document = document;
    this.printDocumentCreator = printDocumentCreator;
  }

  @Override
  protected WindowImpl createWindowComponent() {
    return new FrameImpl(this);
  }

  @Override
  protected void init(Map<String, Object> parameters) {
    // init must run before showPage, because showPage uses the pagePane created here.
    pageCount = document.getNumberOfPages();
    pagePane = new PagePane(document.getPrintable(currentPage), document.getPageFormat(currentPage), currentPage);
    // JComponent.getInputMap returns the map used while the component has focus, so the page keys
    // work only once the pane holds focus.
    pagePane.requestFocusInWindow();

    // setup key actions to flip pages
    InputMap inputMap = pagePane.getInputMap();
    ActionMap actionMap = pagePane.getActionMap();
    actionMap.put("nextPage", new NextPageAction());
    actionMap.put("prevPage", new PrevPageAction());
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "prevPage");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "nextPage");

    EScrollPane scrolledPagePane = new EScrollPane(pagePane);
    AppletUtil.removeVisualMargin(scrolledPagePane);
    // Registered so that item iteration actions find this window as their handler.
    registerService(ItemIterateUIAction.ItemIterateHandler.class, this);
    this.getMainPane().add(scrolledPagePane, BorderLayout.CENTER);
  }

  /**
   * newPage is not range-checked here. The key actions check bounds themselves, and the
   * is...Enabled methods report the same bounds to the iterate actions.
   */
  public void showPage(int newPage) {
    currentPage = newPage;
    pagePane.set(document.getPrintable(newPage), document.getPageFormat(newPage), currentPage);
    getUIActionController().updateUIActions();
  }

  /**
   * revalidate lets the scroll pane pick up the new preferred size; repaint draws the page at the
   * new scale.
   */
  public void setScale(double scalePercent) {
    this.scalePercent = scalePercent;
    pagePane.revalidate();
    pagePane.repaint();
  }

  @Override
  public Pageable getPageable(Action action) {
    return document;
  }

  @Override
  public PrintDocument createPrintDocument(Action action, boolean isPDFDocument) {
    // Returns null when no creator was given.
    if (printDocumentCreator != null) {
      return printDocumentCreator.createPrintDocument(action, isPDFDocument);
    }
    return null;
  }

  /**
   * Reports a fixed size equal to the scaled page and tracks neither viewport dimension, so the
   * scroll pane scrolls instead of stretching the page.
   */
  private class PagePane extends JComponent implements Scrollable {

    Printable pagePrintable;
    PageFormat pageFormat;
    int pageIndex;

    public PagePane(Printable pagePrintable, PageFormat pageFormat, int index) {
      set(pagePrintable, pageFormat, index);
      setOpaque(true);
      setFocusable(true);
    }

    public void set(Printable pagePrintable, PageFormat pageFormat, int index) {
      this.pagePrintable = pagePrintable;
      this.pageFormat = pageFormat;
      this.pageIndex = index;
      // Revalidation is needed because a new page may have a PageFormat of a different size.
      revalidate();
      repaint();
    }

    @Override
    public Dimension getPreferredSize() {
      // The pane has zero size until a format is set.
      if (pageFormat == null) {
        return new Dimension(0, 0);
      }
      else {
        // Example: a 612 by 792 point format at factor 1.5 gives a 918 by 1188 pane.
        return new Dimension(
            (int)(pageFormat.getWidth() * scalePercent),
            (int)(pageFormat.getHeight() * scalePercent));
      }
    }

    @Override
    public Dimension getMinimumSize() {
      // Minimum and maximum equal the preferred size, so layouts cannot resize the page.
      return this.getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
      return this.getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (pagePrintable == null) {
        return;
      }

      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Scaling the Graphics first lets the paper, the imageable-area outline and the Printable
      // all draw in unscaled page coordinates.
      g2.scale(scalePercent, scalePercent);

      // paper
      g2.setColor(Color.WHITE);
      // The whole page rectangle is filled white before the Printable draws on top of it.
      g2.fillRect(0, 0, (int)pageFormat.getWidth(), (int)pageFormat.getHeight());

      // imageable area
      g2.setColor(new Color(184, 255, 184, 128));
      Stroke orgStroke = g2.getStroke();
      g2.setStroke(new BasicStroke(0.5F));
      g2.drawRect((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY(),
          (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
      g2.setColor(Color.BLACK);
      // Black and the original stroke are restored, so the Printable does not inherit the
      // outline's color and thin stroke.
      g2.setStroke(orgStroke);

      try {
        // A print failure is logged, which leaves the paper and the outline on screen without
        // interrupting painting.
        pagePrintable.print(g2, pageFormat, pageIndex);
      }
      catch (Exception ex) {
        logger.log(Level.WARNING, ex.getMessage(), ex);
      }

    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return null;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      if (orientation == SwingConstants.VERTICAL) {
        // A block scroll moves by the visible extent minus 16 pixels, so part of the previous view
        // stays in sight; a 600 pixel high view pages by 584.
        return getVisibleRect().height - 16;
      }
      else {
        return getVisibleRect().width - 16;
      }
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return false;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      // A unit scroll is a fixed 16 pixels, whatever the scale.
      return 16;
    }

  }

  private class NextPageAction extends AbstractAction {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Stops at the last index; with pageCount 5, page 4 is the last one.
      if (currentPage >= pageCount - 1) {
        return;
      }
      showPage(currentPage + 1);
    }

  }

  private class PrevPageAction extends AbstractAction {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Stops at page 0.
      if (currentPage <= 0) {
        return;
      }
      showPage(currentPage - 1);
    }

  }

  @Override
  public boolean canScaleImageToFit() {
    return true;
  }

  /**
   * Both scaling queries report enabled, and setImageScaleFactor routes through setScale, so a new
   * factor resizes and redraws the pane.
   */
  @Override
  public double getImageScaleFactor() {
    return scalePercent;
  }

  @Override
  public boolean isImageScalingEnabled() {
    return true;
  }

  @Override
  public void setImageScaleFactor(double scaleFactor) {
    setScale(scaleFactor);
  }

  @Override
  public void addActionView(ActionView actionView) {
    // nothing here
  }

  @Override
  public boolean isFirstEnabled() {
    // The first and previous flags share one bounds test, as do last and next, so each pair is
    // enabled and disabled together.
    return currentPage > 0;
  }

  @Override
  public boolean isLastEnabled() {
    return currentPage < pageCount - 1;
  }

  @Override
  public boolean isNextEnabled() {
    return currentPage < pageCount - 1;
  }

  @Override
  public boolean isPreviousEnabled() {
    return currentPage > 0;
  }

  @Override
  public void last() {
    showPage(pageCount - 1);
  }

  @Override
  public void first() {
    showPage(0);
  }

  /**
   * next and previous step by one with no bounds check of their own; the matching is...Enabled
   * methods report when a step stays in range.
   */
  @Override
  public void next() {
    showPage(currentPage + 1);
  }

  @Override
  public void previous() {
    showPage(currentPage - 1);
  }
}
