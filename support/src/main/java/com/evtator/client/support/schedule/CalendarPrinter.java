/*
 * Builds a paged PrintDocument that shows a calendar. The output is a title block, then pages that
 * each hold a header row and one row per view item. Each row puts a name cell on the left beside
 * that item's slice of the calendar body. createDocument reads fonts, a legend formula and a
 * maximum legend width from user preferences. It then links a new CalendarView to the item
 * container and works out one scale so that the legend plus the view's minimum width fits the
 * page. The three inner Box classes draw through the view at that same scale.
 */
package com.evtator.client.support.schedule;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.print.Box;
import com.evtator.client.support.print.HeaderFooter;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.support.print.SimpleHeaderFooter;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.print.PageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class CalendarPrinter {

	private static Logger logger = Logger.getLogger(CalendarPrinter.class.getName());

    private ApplicationSession appSession;

	private Asset asset;

	private CalendarViewItemContainer viewItemContainer;

	private PageFormat pageFormat;
	
	private CalendarView.Mode mode;

	private java.util.Calendar startDate;

	private boolean showTarget = true;

	private boolean showDeadline = false;

	private boolean showActual = false;

	private Font titleFont = new Font("SansSerif", Font.BOLD, 18);

	private Font defaultFont = new Font("SansSerif", Font.PLAIN, 12);

	private Font headerFont = new Font("SansSerif", Font.BOLD, 12);

	private PrintDocument document;

	private ExprEvaluator exprEvaluator;

	private ExprParseErrorHandler exprParseErrorHandler;

	private Expr nameCellExpr;

	/**
	 * Upper limit for the legend column in millimetres; createDocument replaces it with the
	 * preference value, which defaults to 50.
	 */
	private int maxListWidthMM = 30;

	public CalendarPrinter(ApplicationSession appSession, Asset asset, CalendarViewItemContainer viewItemContainer, PageFormat pageFormat,
						   CalendarView.Mode mode, java.util.Calendar startDate) {
	    this.appSession = appSession;
		this.asset = asset;
		this.viewItemContainer = viewItemContainer;
		this.pageFormat = pageFormat;
		this.mode = mode;
		this.startDate = startDate;
        this.exprEvaluator = new ExprEvaluator();
        this.exprParseErrorHandler = null;
	}

    public void setShowTarget(boolean flag) {
		showTarget = flag;
	}

    public void setShowDeadline(boolean flag) {
		showDeadline = flag;
	}

    public void setShowActual(boolean flag) {
		showActual = flag;
	}

    public void setTitleFont(Font font) {
		titleFont = font;
	}

    public void setDefaultFont(Font font) {
		defaultFont = font;
	}

	public PrintDocument createDocument(Action action, boolean isPDFDocument, boolean isDayMode, DomainAccess domainAccess) {

		AXml prefs = appSession.getUserPreferences().getXml().create("printing");

		// get fonts from user preferences
		AXml printStylesXml = prefs.find("print-styles");
		// The current fonts are passed as fallbacks, so values set through setDefaultFont or
		// setTitleFont are used only where the print styles supply none.
		defaultFont = PrintUtil.getPrintFont(printStylesXml, "table-body", defaultFont);
		titleFont = PrintUtil.getPrintFont(printStylesXml, "title", titleFont);
		headerFont = PrintUtil.getPrintFont(printStylesXml, "table-header", headerFont);
		
		// get the name expression from user preferences
		AXml calendarPrefs = appSession.getUserPreferences().getXml().create("calendar");
		String nameCellExprStr = calendarPrefs.get("@print-legend-formula");
		if (nameCellExprStr != null && nameCellExprStr.length() > 0) {
			nameCellExpr = ExprEvaluator.parseExpr(nameCellExprStr, exprParseErrorHandler);
		}
		// get the maximum list width from user preferences
		maxListWidthMM = calendarPrefs.getInt("@print-legend-max-width-mm", 50);
		
		// create the document
		String assetName = asset.getName();
		String annotation = asset.getAnnotation();
		String datePattern = appSession.getLocalizedString("planning-print-date-format");
		SimpleDateFormat dateFormatter = new SimpleDateFormat(datePattern, appSession.getLocale());
		String date = dateFormatter.format(new Date());
		HeaderFooter header = new SimpleHeaderFooter(assetName + ", " + date, false,
					defaultFont, PrintDocument.HAlign.Right, false);
		// The footer text is a page-number/page-count template, aligned right.
		HeaderFooter footer = new SimpleHeaderFooter("${PAGENO}/${PAGECOUNT}", true,
					defaultFont, PrintDocument.HAlign.Right, false);
		document = new PrintDocument(appSession, pageFormat,
				header, footer, null, footer,
				(action != null) ? action.getProgressListener()
						 : null, isPDFDocument);

		double userImageableWidth = document.getUserImageableWidth();
		
		double imageableWidth = userImageableWidth;

		CalendarView view;
		view = new CalendarView(
				appSession,
				mode, Color.WHITE, isDayMode);
		// The view and the container are linked in both directions before setMode and the display
		// options are applied.
		viewItemContainer.setView(view);
		view.setViewItemContainer(viewItemContainer);
		view.setMode(mode, startDate);
		view.setShowTargetDate(showTarget);
		view.setShowDeadlineDate(showDeadline);
		view.setShowActualDate(showActual);
		view.setBodyFont(defaultFont);
		view.setHeaderFont(headerFont);
		view.setAssetDomainAccess(domainAccess);

		// This must run after the document exists, because measuring the names uses the document's
		// font render context.
		double listWidth = getListWidth();
		FontRenderContext frc = document.getFontRenderContext();
		Dimension minSize = view.getMinimumSize(frc);
		double scale = 1.0;
		// The content is shrunk only when it is too wide. For example, with an imageable width of
		// 500, a minimum view width of 600 and a list width of 100, scale is 500/700 ≈ 0.714 and
		// imageableWidth becomes 700, so the view gets 600 unscaled units. When the content fits,
		// scale stays 1 and the view takes all the width left beside the list.
		if (!document.getUseInfinitePageFormat() && (minSize.width + listWidth) > imageableWidth) {
			scale = imageableWidth / (minSize.width + listWidth);
            imageableWidth = minSize.width + listWidth;
		}
		int viewWidth = (int)(imageableWidth - listWidth);
		// With an infinite page format the view keeps its minimum width and no scaling applies.
		if (document.getUseInfinitePageFormat()) viewWidth = minSize.width;
		view.setSize(viewWidth, minSize.height, frc);

		// title box
		Box titleBox = document.createTextBox(assetName, titleFont);
		Box dateBox = document.createTextBox(date, defaultFont);
        Box lhsTitleBox = document.createVBox(PrintDocument.HAlign.Left,
        		(userImageableWidth / 2.0), new Box[] { titleBox, dateBox } );
        // A null annotation becomes a single space, so the right title box still gets text.
        if (annotation == null) annotation = " ";
        Box rhsTitleBox = document.createTextBox(annotation, defaultFont,
        		(userImageableWidth / 2.0), PrintDocument.HAlign.Left, 1.0);
        document.addBox(document.createHBox(-1, PrintDocument.VAlign.Top, lhsTitleBox, rhsTitleBox));

        // vertical strut
        document.addBox(document.createVStrut(titleFont.getSize2D()));

		// diagram pages
        int pageStartIndex = 0;
        int pageEndIndex;
        // Each pass fills one page: a header row, then as many item rows as the remaining space
        // allows, then a page break. With zero items the loop never runs, and only the title block
        // is printed.
        while (pageStartIndex < viewItemContainer.getItemCount()) {
	        // header line
            Box hStrut = document.createHStrut(listWidth * scale);
        	Box headerBox = new CalendarHeaderBox(view, scale);
            document.addBox(document.createHBox(-1, PrintDocument.VAlign.Top, hStrut, headerBox));
        	// diagram lines
            pageEndIndex = getCalendarPageEndIndex(view, pageStartIndex, document.getRemainingVerticalSpace(), scale);
            for (int i = pageStartIndex; i < pageEndIndex; i++) {
            	CalendarViewItem viewItem = viewItemContainer.get(i);
            	String nameCellText = getNameCellText(viewItem);
                Box listItemBox = new CalendarListBox(view, nameCellText, listWidth, viewItem.getHeight(), scale, i == pageStartIndex);
            	Box diagramBox = new CalendarViewItemBox(view, i, scale);
                document.addBox(document.createHBox(-1, PrintDocument.VAlign.Top, listItemBox, diagramBox));
            }
            document.newPage();
    	    pageStartIndex = pageEndIndex;
        }

        return document;
	}

	/**
	 * Returns the exclusive end index. The first item is always taken even if it is taller than
	 * maxHeight, so the caller always moves forward. Example: heights 40, 40, 40 at scale 1 and
	 * maxHeight 100 give running sums 40 and 80, then 120 breaks the loop, so the result is
	 * startIndex + 2. The caller must pass startIndex below the item count.
	 */
	private int getCalendarPageEndIndex(CalendarView view, int startIndex, double maxHeight, double scale) {
		CalendarViewItemContainer itemContainer = view.getViewItemContainer(); 
		int i = startIndex;
		double height = itemContainer.get(i).getHeight() * scale; i++;
		while (i < itemContainer.getItemCount()) {
			height += view.getViewItemContainer().get(i).getHeight() * scale;
			if (height > maxHeight) break;
			i++;
		}
		return i;
	}

	/**
	 * Each name is laid out with unlimited width and height, so the lines do not wrap and each
	 * line's advance is its natural width. The +4 matches the 2-point padding on each side in
	 * CalendarListBox.print. The result is then capped at maxListWidthMM converted to points, for
	 * example 50 mm ≈ 141.7 pt.
	 */
	private double getListWidth() {
		double width = 0.0;
		for (int i = 0; i < viewItemContainer.getItemCount(); i++) {
			String text = getNameCellText(viewItemContainer.get(i));
			if (text == null) text = "";
			GraphicsUtil.MultiLineTextLayout textLayout = GraphicsUtil.getMultiLineTextLayout(
					document.getFontRenderContext(), defaultFont,
					text,
		  			Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
			double itemWidth = getTextLayoutWidth(textLayout);
			width = Math.max(width, itemWidth + 4.0);
		}
		double maxWidthPt = mmToPt(maxListWidthMM);
		return Math.min(maxWidthPt, width);
	}
	
	private String getNameCellText(CalendarViewItem viewItem) {
		// Without a formula, or for items that are not schedule items, the plain item name is
		// used. Otherwise the formula result is concatenated, so a null result comes out as the
		// text "null".
		if (nameCellExpr == null) return viewItem.getName();
		if (!(viewItem instanceof ScheduleCalendarViewItem)) return viewItem.getName();
		ScheduleCalendarViewItem scheduleViewItem = (ScheduleCalendarViewItem)viewItem; 
		exprEvaluator.putXml("", scheduleViewItem.getScheduleAsset().xml());
		return "" + exprEvaluator.evalExpr(nameCellExpr);
	}
	
    /**
     * The layout's width is the largest advance among its lines.
     */
    private double getTextLayoutWidth(GraphicsUtil.MultiLineTextLayout textLayout) {
        double width = 0;
        for (int i = 0; i < textLayout.getLineCount(); i++) {
            width = Math.max(width, textLayout.getLine(i).getAdvance());
        }
        return width;
    }

    /**
     * A legend cell for one item. It reports its sizes already scaled and draws in unscaled units
     * under a scaled transform.
     */
    private class CalendarListBox implements Box {
    	
    	private CalendarView view;
    	private String text;
    	private double listWidth;
    	private int height;
    	private double scale;
    	
        public CalendarListBox(CalendarView view, String text, double listWidth, int height,
				double scale, boolean isFirstOnPage) {
        	this.view = view;
        	this.text = text;
        	this.listWidth = listWidth;
        	this.height = height;
        	this.scale = scale;
    	}

		public double getBaselineOffset() {
			// The baseline is the default font's ascent for this text, times scale.
			LineMetrics lm = defaultFont.getLineMetrics(text, document.getFontRenderContext());
            return lm.getAscent() * scale;
		}

		public double getHeight() {
			return height * scale;
		}

		public double getWidth() {
			return listWidth * scale;
		}

		public void print(Graphics2D g, double x, double y) {
			// Drawing uses a copy of the graphics, so the translate and scale do not change the
			// caller's graphics; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D)g.create();
			g2.translate(x, y);
			g2.scale(scale, scale);
			g2.setFont(defaultFont);
			g2.setColor(Color.BLACK);
			// The text is inset by 2 on the left and top and given the list width less 4, the same
			// padding that getListWidth adds.
			PrintUtil.drawTextLines(g2, text, 2f, 2f, (float)listWidth - 4f, height,
					SwingUtilities.LEFT, SwingUtilities.TOP);
			g2.setColor(view.getLineColor());
			PrintUtil.drawRect(g2, 0d, 0d, listWidth, height);
            g2.dispose();
		}
    	
    }

    /**
     * The header row's height is the view's y-position where the items start, times scale.
     */
    private class CalendarHeaderBox implements Box {
    	
    	private CalendarView view;
    	private double scale;
    	
    	public CalendarHeaderBox(CalendarView view, double scale) {
    		this.view = view;
    		this.scale = scale;
    	}
    	
		public double getBaselineOffset() {
			return 0.0;
		}

		public double getHeight() {
			return view.getViewItemsY(document.getFontRenderContext()) * scale;
		}

		public double getWidth() {
			return view.getWidth() * scale;
		}

		public void print(Graphics2D g, double x, double y) {
			Graphics2D g2 = (Graphics2D)g.create();
			g2.translate(x, y);
			g2.scale(scale, scale);
			view.paintHeader(g2);
		}
    	
    }

    /**
     * Prints one item's horizontal band of the full calendar body.
     */
    private class CalendarViewItemBox implements Box {
    	
    	private CalendarView view;

		private double scale;
		
		private CalendarViewItem item;

    	public CalendarViewItemBox(CalendarView view, int index, double scale) {
    		this.view = view;
			this.scale = scale;
    		item = view.getViewItemContainer().get(index);
    	}

		public double getBaselineOffset() {
			return 0.0;
		}

		public double getHeight() {
			return item.getHeight() * scale;
		}

		public double getWidth() {
			return view.getWidth() * scale;
		}

		public void print(Graphics2D g, double x, double y) {
			Graphics2D g2 = (Graphics2D)g.create();
			g2.translate(x, y);
			// Shifting up by the item's y, times scale, before scaling moves the item's band to
			// the top of the box. For example, y=120 at scale 0.5 shifts 60 units. The clip then
			// keeps the neighbouring rows out.
			g2.translate(0d, -item.getY() * scale);
			g2.scale(scale, scale);
			PrintUtil.clipRect(g2, 0d, item.getY(), view.getWidth(), item.getHeight());
			view.paintBody(g2);
            g2.dispose();
		}
    	
    }

	/**
	 * There are 72 points per inch and 25.4 millimetres per inch, and 72/25.4 ≈ 2.8346.
	 */
	private static double mmToPt(double mm) {
		return 2.83464567 * mm;
	}
	
}
