package com.evtator.client.support.print;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.HTMLSupport;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.text.View;

/**
 * Represents a printable document.<p>
 *
 * A PrintDocument provides a Pageable containing Pages, each consisting of Boxes.
 */
public class PrintDocument implements HasPageable {
	public enum HAlign { Left, Center, Right }
	public enum VAlign { Top, Center, Baseline, Bottom }

	private static Logger logger = Logger.getLogger(PrintDocument.class.getName());

    private List<Page> pages = new ArrayList<Page>();
    private List<Box> currentPageContent = new ArrayList<Box>();

	private boolean isCurrentPageNotEmpty;
	private PageFormat currentPageFormat;
	private HeaderFooter header = null;
	private HeaderFooter footer = null;
	private Box footerBox = null;
	private double currentY = 0.0;
	private Progress progress;

	private FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

	private double printScaleFactor = 1.0;

	private boolean useInfinitePageFormat = false;
	private PageFormat infinitePageFormat;


	/**
	 * Creates a PrintDocument
	 *
	 * @param appSession the (client) ApplicationSession
	 * @param pageFormat the initial page format
	 * @param header the default header for new pages
	 * @param footer the default footer for new pages
	 * @param progress progress (for logging)
	 * @param isPDF output will go to a PDF file?
	 */
	public PrintDocument(ApplicationSession appSession, PageFormat pageFormat, HeaderFooter header, HeaderFooter footer, Progress progress, boolean isPDF) {
		this(appSession, pageFormat, header, footer, header, footer, progress, isPDF);
	}

	/**
	 * Creates a PrintDocument
	 *
	 * @param appSession the (client) ApplicationSession
	 * @param pageFormat the initial page format
	 * @param header the default header for new pages
	 * @param footer the default footer for new pages
	 * @param firstPageHeader the header for the first page
	 * @param firstPageFooter the footer for the first page
	 * @param progress progress (for logging)
	 * @param isPDF output will go to a PDF file?
	 */
	public PrintDocument(ApplicationSession appSession, PageFormat pageFormat, HeaderFooter header, HeaderFooter footer, HeaderFooter firstPageHeader, HeaderFooter firstPageFooter, Progress progress, boolean isPDF) {
		this.progress = progress;
		AXml userPrefsXml = appSession.getUserPreferences().getXml();
		int scaleFactorPercent = userPrefsXml.getInt("printing@scale-factor", 100);
		// Stored as a factor: a preference of 100 gives 1.0, 50 gives 0.5. Every getter below
		// divides page sizes by it and PagePrintable multiplies the graphics by it, so boxes are
		// laid out in unscaled units.
		printScaleFactor = scaleFactorPercent / 100.;

		if (isPDF) {
			// The one-page option is read only for PDF output; printer output always uses the
			// given page format.
			useInfinitePageFormat = userPrefsXml.getBoolean("printing@create-one-page-pdf", false);
		}
		if (useInfinitePageFormat) {
			infinitePageFormat = new PageFormat();
			Paper paper = new Paper();
			// The paper is as large as a double allows, so page breaks never trigger on height and
			// all content lands on one page.
			paper.setSize(Double.MAX_VALUE, Double.MAX_VALUE);
			double imageableX = pageFormat.getImageableX();
			double imageableY = pageFormat.getImageableY();
			// The margins of the given format are kept on both sides, so the imageable area starts
			// where the first format's did.
			paper.setImageableArea(imageableX, imageableY, Double.MAX_VALUE - 2 * imageableX, Double.MAX_VALUE - 2 * imageableY);
			infinitePageFormat.setPaper(paper);
		}

		this.fontRenderContext = new FontRenderContext(null, true, true);
		// The constructor opens the first page itself, so there is always a current page and
		// currentPageFormat is set before any box is added.
		newPage(pageFormat, header, footer, firstPageHeader, firstPageFooter);
	}

	/**
	 * @return The current PageFormat
	 */
    public PageFormat getPageFormat() {
        return currentPageFormat;
    }

	/**
	 * @return The (scaled) width of the imageable area on the current 'page'.
	 */
    public double getImageableWidth() {
        // Dividing by the scale factor makes the width larger for factors below 1: 500pt at factor
        // 0.5 gives 1000 layout units.
        return currentPageFormat.getImageableWidth() / printScaleFactor;
    }

	/**
	 * @return The (scaled) height of the imageable area on the current 'page'.
	 */
    public double getImageableHeight() {
		return currentPageFormat.getImageableHeight() / printScaleFactor;
	}

	/**
	 * @return The (scaled) width of the user-imageable area on the current 'page' depending on user settings.
	 */
	public double getUserImageableWidth() {
		if (useInfinitePageFormat) {
			// With the one-page format the imageable width is huge, so a fixed A4 width is used
			// instead. For example, 8.2677in * 72 is about 595pt; with a 36pt left margin that
			// leaves about 523pt, before scaling.
			double a4widthIn = 8.267716527;
			double a4WidthPt = a4widthIn * 72 - infinitePageFormat.getImageableX() * 2;
			return a4WidthPt / printScaleFactor;
		} else {
			return getImageableWidth();
		}
	}

	/**
	 * Indicates whether the printer will create single-page PDFs (for user-defined page format settings).
	 * @return  <code>true</code>, if using infinite page size
	 */
	public boolean getUseInfinitePageFormat() {
		return useInfinitePageFormat;
	}

	/**
	 * @return The number of the current page as an int from 1 to numPages
	 */
	public int getPageNumber() {
		// The current page is not in the list until newPage closes it, so the number is one more
		// than the closed pages.
		return pages.size() + 1;
	}

	/**
	 * @return The total number of pages.
	 */
	public int getPageCount() {
		// This counts only closed pages, so it is final only after getPageable or check has
		// flushed the last page.
		return pages.size();
	}

	/**
	 * Adds a box onto the current page at the current Y location.  Automatically starts a new page
     * if the current cursor is past the end of the page.
	 * @param box box to add, box width may exceed the printable width of one page
	 */
    public void addBox(Box box) {
		addBox(box, HAlign.Left);
	}

	/** @see #addBox(Box, HAlign, boolean, boolean) */
	public void addBox(Box box, boolean hScaleDownToFit) {
		addBox(box, HAlign.Left, hScaleDownToFit, false);
	}

	/** @see #addBox(Box, HAlign, boolean, boolean) */
	public void addBox(Box box, boolean hScaleDownToFit, boolean vScaleDownToFit) {
		addBox(box, HAlign.Left, hScaleDownToFit, vScaleDownToFit);
	}

	/**
	 * Adds a box onto the current page at the current Y location.  Automatically starts a new page
     * if the current cursor is past the end of the page.
	 * @param box box to add, box width may exceed the printable width of one page
	 * @param halign alignment horizontally on the page
	 */
    public void addBox(Box box, HAlign halign) {
		addBox(box, halign, false, false);
	}

	/**
	 * Adds a box onto the current page at the current Y location.  Automatically starts a new page
     * if the current cursor is past the end of the page.
	 * @param box box to add, box width <b>or height</b> may exceed the printable area of one page
	 * @param halign alignment horizontally on the page
	 * @param hScaleDownToFit - Scales down the box to the imageable width of the page if it is wider -- otherwise logs a warning.
	 * @param vScaleDownToFit - Scales down the box to the remaining vertical space of the page if it is higher and starts a new page afterwards.
	 */
    public void addBox(Box box, HAlign halign, boolean hScaleDownToFit, boolean vScaleDownToFit) {
        double scale = 1.0;
        // Widths up to one unit wider than the page are tolerated without a warning, to allow for
        // rounding.
        if (box.getWidth() > getImageableWidth()) {
			if (hScaleDownToFit) {
				scale = getImageableWidth() / box.getWidth();
			} else if (box.getWidth() > getImageableWidth() + 1.0D) {
				logger.warning("addBox: width greater than imagable width (" + box.getWidth() + ">" + getImageableWidth() + ") on page #" + (pages.size() + 1));
			}
		}
		boolean useRemainingHeight = false;
        // Vertical scaling uses the remaining space on the current page, not a full page, so the
        // box fills the rest of this page.
        if (vScaleDownToFit && box.getHeight() * scale > getRemainingVerticalSpace()) {
			// The smaller of the two factors wins, so a box scaled for width is never enlarged
			// again for height.
			scale = Math.min(scale, getRemainingVerticalSpace() / box.getHeight());
			useRemainingHeight = true;
		}
		// A box that does not fit starts a new page first; a box taller than a whole page still
		// overflows and only gets the warning below.
		if (! vScaleDownToFit) {
			if (currentY + box.getHeight() * scale > getImageableHeight() - (footerBox==null? 0: footerBox.getHeight())) {
				newPage();
			}
		}

		Box scaledBox = box;
		// A ScaledBox is made only when shrinking; with a scale of 1.0 the box is added unchanged.
		if (scale < 1.0) {
			scaledBox = new ScaledBox(box, scale);
		}

		// Every page box is widened to the page width, or to its own width on the one-page format,
		// which is where halign takes effect.
		Box alignedBox = alignBox(scaledBox, halign);
		currentPageContent.add(alignedBox);

		isCurrentPageNotEmpty = true;
		currentY += alignedBox.getHeight();
		if (currentY > getImageableHeight()) {
			logger.warning("Box to high for page on page #" + (pages.size() + 1) + " (" + (currentY - getImageableHeight()) + "pt)");
		}
		// After a box is scaled to the remaining height the page is full, so the next box always
		// goes onto a new page.
		if (useRemainingHeight) {
			newPage();
		}
	}

	/**
	 * Adds a table onto the current page at the current Y location.  Automatically starts
	 * new pages if necessary.
	 * @param table table to add, table height may exceed the printable area of one page
	 */
	public void addTable(Table table) {
		// For the first pass the table continues on the current page; every later pass starts a
		// new page.
		boolean isFirst = true; // for first page, keep partial table

		Box headerBox = table.getHeaderBox();
		Iterator<Box> bodyBoxIterator = table.getBodyBoxIterator();
		Box nextBodyBox = null;
		if (bodyBoxIterator.hasNext()) {
			nextBodyBox = bodyBoxIterator.next();
		} else {
			logger.warning("Empty table!");
			return;
		}

		int iterationCount = 0;
		boolean done = false;
		// The iteration limit keeps a table whose boxes never fit from looping forever.
		while (! done && iterationCount < 1000) {
			// start a new page
			assert nextBodyBox != null;
			boolean savedIsFirst = isFirst;
			if (! isFirst) {
				newPage();
			}
			isFirst = false;

			// check if header and first row fit onto this page
			if (currentY + headerBox.getHeight() + nextBodyBox.getHeight() > getImageableHeight()) {
				// On the first pass nothing has been added yet, so continuing starts a fresh page
				// instead of leaving a partial table on this one.
				if (savedIsFirst) {
					// ===> if the header and the first row don't fit, move to next page!
					// (so that we get rid of the empty 'first' page)
					continue;
				}
				logger.warning("Page breaking for table failed: header and next box do not fit onto page");
				// clip if the box is too high by itself
				nextBodyBox = createClippedBox(nextBodyBox, -1, getRemainingVerticalSpace() - headerBox.getHeight());
			}

			// The header box is repeated at the top of every page the table spans.
			addBox(headerBox);

			boolean haveAddedBox = false;
			// Rows are added while each fits; the first one that does not is kept in nextBodyBox
			// for the next page.
			while (nextBodyBox != null && nextBodyBox.getHeight() <= getRemainingVerticalSpace()) {
				addBox(nextBodyBox);
				haveAddedBox = true;
				nextBodyBox = bodyBoxIterator.hasNext()? bodyBoxIterator.next(): null;
			}
			// If not even one row fit after a new page, another pass would fail the same way, so
			// the loop stops.
			if (! haveAddedBox) {
				logger.warning("Could not add table box(es)");
				break;
			}

			// while there are more (body) boxes remaining, continue on a new page
			iterationCount++;
			// The loop ends when no row is pending; a pending row with an empty iterator still
			// gets one more page.
			done = nextBodyBox == null;
		}
	}

	/**
	 * Ends the current page and starts a new page with the same PageFormat.
	 */
	public void newPage() {
		newPage(currentPageFormat, header, footer, header, footer);
	}

	/**
	 * Ends the current page and starts a new page.
	 * @param pageFormat new page format (becomes current)
	 * @param header default header for all subsequent pages
	 * @param footer default footer for all subsequent pages
	 * @param firstPageHeader header for the new page
	 * @param firstPageFooter footer for the new page
	 */
	public void newPage(PageFormat pageFormat, HeaderFooter header, HeaderFooter footer, HeaderFooter firstPageHeader, HeaderFooter firstPageFooter) {
		if (pageFormat == null) {
			throw new IllegalArgumentException("Page format may not be null");
		}
		if (progress != null) {
			// The number logged is that of the page being closed, or 1 for the first call from the
			// constructor.
			progress.progressLog("print-progress-pagenumber", pages.size() + 1 + "");
		}
			
		// A page with no content is never kept, so repeated calls do not produce blank pages. Only
		// the header box counts as content, so a page holding just a header is still kept.
		if (currentPageContent.size() > 0) {
			if (footerBox != null) {
				// The strut pushes the footer to the bottom of the imageable area; if content
				// already overflows, the skip is 0 and the footer follows directly.
				double vskip = getImageableHeight() - footerBox.getHeight() - currentY;
				if (vskip < 0.0) {
					vskip = 0.0;
				}
				currentPageContent.add(new VStrut(vskip));
				currentPageContent.add(footerBox);
			}
			Box[] boxes = new Box[currentPageContent.size()];
			for (int i = 0; i < boxes.length; i++) {
				boxes[i] = currentPageContent.get(i);
			}
			Page page = new Page(currentPageFormat, boxes);
			pages.add(page);
			currentPageContent.clear();
			isCurrentPageNotEmpty = false;
		}
		if (useInfinitePageFormat) {
			// The one-page format replaces any format passed in, and headers and footers are left
			// out, because one endless page needs neither.
			currentPageFormat = infinitePageFormat; // already has user-prefs -> don't print header and footer
		} else {
			currentPageFormat = pageFormat;
		}
		this.header = header;
		this.footer = footer;
		// The cursor is reset before the header is added, so currentY starts at the header's
		// height.
		currentY = 0.0;

		HeaderFooter thisPageHeader = firstPageHeader;
		if (thisPageHeader != null && ! useInfinitePageFormat) {
			Box headerBox = thisPageHeader.getBox(this);
			currentPageContent.add(headerBox);
			currentY += headerBox.getHeight();
		}
		HeaderFooter thisPageFooter = firstPageFooter;
		if (thisPageFooter != null  && ! useInfinitePageFormat){
			// The footer box is built now but added only when the page is closed; until then it
			// only reserves space in the height checks.
			footerBox = thisPageFooter.getBox(this);
		} else {
			footerBox = null;
		}
	}

	/**
	 * @return Available height for the body, that is from the bottom of the header box to the
     * top of the footer box.
	 */
	public double getBodyHeight() {
		double height = getImageableHeight();
		if (header != null ) {
			// This uses the default header and footer for later pages, not the first-page ones, so
			// it can differ from the space on the current page.
			height -= header.getBox(this).getHeight();
        }
		if (footer != null ) {
			height -= footer.getBox(this).getHeight();
        }
		return height;
	}

	/**
	 * @return The remaining Vertical space on the current page,
     * taking into account the (potentially smaller) Vertical space needed by the footer box.
	 */
	public double getRemainingVerticalSpace() {
		double footerBoxHeight = (footerBox != null ? footerBox.getHeight() : 0.0);
        // This can be negative once content has overflowed the page.
        return getImageableHeight() - footerBoxHeight - currentY;
    }

	/**
	 * Creates a Box with specified height and no width.
	 * @param vskip the space's vertical height
	 * @return a new Box
	 */
	public Box createVStrut(double vskip) {
		return new VStrut(vskip);
	}

	/**
	 * Creates a Box with specified width and no height.
	 * @param hskip the space's horizontal width
	 * @return a new Box
	 */
	public Box createHStrut(double hskip) {
		return new HStrut(hskip);
	}

	/**
	 * Packages another Box into a Box that is as wide as the imageable width of the current page.
	 * @param box the Box to package
	 * @param halign alignment within the packaged box
	 * @return a new Box whose width equals the imageable width of the current page.
	 */
	public Box alignBox(Box box, HAlign halign) {
		double width;
		if (useInfinitePageFormat) {
			// On the one-page format there is no fixed page width, so the box keeps its own width
			// and halign has no effect.
			width = box.getWidth();
		} else {
			width = getImageableWidth();
		}
		return alignBox(box, halign, width);
	}

	/**
	 * Packages another Box into a Box that is as wide as specified.
	 * @param box the Box to package
	 * @param halign alignment within the packaged box
	 * @param width the new width
	 * @return a new Box (see above)
	 */
	public Box alignBox(Box box, HAlign halign, double width) {
		return new HAlignedBox(box, halign, width);
	}

	/**
	 * Creates a Box with text.
	 * @param text the text
	 * @param font the font to use
	 * @return a new Box
	 */
	public Box createTextBox(String text, Font font) {
		return new TextBox(text, font);
	}

	/**
	 * Creates a Box with text that wraps when it reaches a maximum width.
	 * @param text the text
	 * @param font the font
	 * @param textWidth text will wrap after this width
	 * @param halign alignment within the 'package box'
	 * @param lineSpacing  the line spacing factor (1 == normal, 1.5 == one and a half)
	 * @return a new Box
	 */
	public Box createTextBox(String text, Font font, double textWidth, HAlign halign, double lineSpacing) {
		return createTextBox(text, font, textWidth, -1.0, halign, lineSpacing);
	}

	/**
	 * Creates a Box with text that wraps when it reaches a maximum width. Truncates text if it exceeds a maximum height.
	 * @param text text
	 * @param font font
	 * @param textWidth width when text wraps, may be negative or zero in which case no wrapping takes place
	 * @param maxHeight maximum height, text will be truncated if it exceeds this height; maybe negative or zero
	 * @param halign alignment within package box
	 * @param lineSpacing line spacing factor (1 == normal, 1.5 == one and a half)
	 */
	public Box createTextBox(String text, Font font, double textWidth, double maxHeight, HAlign halign, double lineSpacing) {
		if (text == null) {
			text = "";
		}
		
		// truncate
		float maxHeight2 = (maxHeight > 0.0? (float) maxHeight: Float.POSITIVE_INFINITY);
		
		// break text into lines
		GraphicsUtil.MultiLineTextLayout textLayout = GraphicsUtil.getMultiLineTextLayout(fontRenderContext, font, text, textWidth > 0.0 ? (float)textWidth : Float.POSITIVE_INFINITY, maxHeight2);

		// create boxes
		Box[] textBoxes = new Box[textLayout.getLineCount()];
		for (int i = 0; i < textBoxes.length; i++) {
			// Each wrapped line becomes its own box, so the lines stack in a VBox and a page break
			// can fall between them.
			textBoxes[i] = new TextLayoutBox(font, textLayout.getLine(i), lineSpacing);
		}
		
		// A textWidth of 0 or below goes to createVBox as a negative width only if below 0; with
		// exactly 0 the box has width 0 and the lines overflow it.
		return createVBox(halign, textWidth, textBoxes);
	}

	public Box createHTMLBox(String text, double width, HTMLSupport.HTMLContextInfo contextInfo) {
		return new HTMLTextBox(text, width, contextInfo);
	}

	public Box createClippedBox(Box box, double clipW, double clipH) {
		return new ClippedBox(box, clipW, clipH);
	}

	/**
	 * Creates box containing either text or html.
	 */
	public Box createTextOrHTMLBox(String text, Font font, double textWidth, HAlign halign, double lineSpacing) {
		boolean containsHTML = text != null && containsHTML(text);

		if (containsHTML) {
			HTMLSupport.HTMLContextInfo contextInfo = new HTMLSupport.HTMLContextInfo();
			contextInfo.setDefaultFont(font);

			return createHTMLBox(text, textWidth, contextInfo);
		} else {
			return createTextBox(text, font, textWidth, halign, lineSpacing);
		}
	}

	/**
	 * Checks whether the text contains a simple HTML tag (&lt;p&gt;, &lt;i&gt; or &lt;b&gt;).
	 */
	private boolean containsHTML(String text) {
		// Only the tags p, i and b without attributes, in either case, count as HTML; other markup
		// is printed as plain text.
		Matcher matcher = Pattern.compile("<[pPiIbB]>").matcher(text);
		return matcher.find();
	}

	/**
	 * Creates a Box with Boxes aligned horizontally.
	 * @param valign vertical alignment within package box
	 * @param boxes boxes to form the horizontally aligned Box
	 * @return a new the box with the horizontally aligned boxes, width will be the sum of the aligned boxes
	 */
	public Box createHBox(VAlign valign, Box ... boxes) {
		// HBoxes are nested from the left, starting with an empty box, so an empty array yields an
		// EmptyBox.
		Box box = new EmptyBox();
		for (int i = 0; i < boxes.length; i++) {
			box = new HBox(box, boxes[i], valign);
		}
		return box;
	}

	/**
	 * Creates a Box with Boxes aligned horizontally.
	 * @param width total width
	 * @param valign vertical alignment within package box
	 * @param boxes array of boxes
	 * @return a new box with the horizontally aligned boxes
	 */
	public Box createHBox(double width, VAlign valign, Box ... boxes) {
		if (boxes.length == 0) {
			return new EmptyBox();
		} else if (boxes.length == 1) {
			// A single box is returned unchanged, so the given width has no effect on it.
			return boxes[0];
		}

		// determine space between boxes
		double boxesWidth = 0.0;
		for (Box box : boxes) {
			boxesWidth += box.getWidth();
		}
		// The free space is shared evenly between the gaps. For example, width 300 with three
		// boxes of 80 gives (300 - 240) / 2 = 30 per gap. If the boxes are wider than width, the
		// gap is 0 and the result is wider than width.
		double spaceBoxWidth = Math.max(0.0, (width - boxesWidth) / (boxes.length - 1));
		Box spaceBox = new HStrut(spaceBoxWidth);

		// add boxes
		Box result = new EmptyBox();
		for (int i = 0; i < boxes.length; i++) {
			if (i != 0) {
				result = new HBox(result, spaceBox, valign);
			}
			result = new HBox(result, boxes[i], valign);
		}
		return result;
	}

	/**
	 * Creates a Box with Boxes aligned vertically.
	 * @param align alignment of each box horizontally within package box
	 * @param boxes boxes to stack vertically
	 * @return a new Box, width will be the maximum of the individual box widths
	 */
	public Box createVBox(HAlign align, Box ... boxes) {
		return createVBox(align, -1.0, boxes);
	}

	/**
	 * Creates a Box with Boxes aligned vertically.
	 * @param align alignment of each box horizontally within package box
	 * @param width width of resulting Box (all boxes are aligned to this width)
	 * @param boxes boxes to stack vertically
	 * @return a new Box, height will be the sum of the individual box heights
	 */
	public Box createVBox(HAlign align, double width, Box ... boxes) {
		// A negative width means the widest box sets the width for all the boxes.
		if (width < 0.0) {
			width = 0.0;
			for (Box b : boxes) {
				width = Math.max(b.getWidth(), width);
			}
		}
		Box box = new EmptyBox();
		for (Box b : boxes) {
			box = new VBox(box, alignBox(b, align, width));
		}
		return box;
	}

	/**
	 * Creates a Rule (a colored rectangle).
	 * @param width the rule's width
	 * @param height the rule's height
	 * @return a new Rule
	 */
	public Box createRule(double width, double height, Color color) {
		return new Rule(width, height, color);
	}

	/**
	 * Creates a Box containing the current page number formatted as an int.
	 * @param font the font to use
	 * @return a new Box displaying the current page number
	 */
	public Box createPageNumberBox(Font font) {
		return new PageNumberBox(font);
	}

	/**
	 * Creates a Box containing the total page count formatted as an int.
	 * @param font the font to use
	 * @return a new Box displaying the page count
	 */
	public Box createTotalPageCountBox(Font font) {
		return new TotalPageCountBox(font);
	}

	/**
	 * Creates a Box that is scaled to fit the specified dimensions.
	 * @param box the Box to scale
	 * @param width target width
	 * @param height target height
	 * @param scaleUp indicates whether scaling up is allowed (if false only scaling down is performed)
	 * @return a new Box that is scaled so it fits into the specified dimensions
	 */
	public Box createScaledBox(Box box, double width, double height, boolean scaleUp) {
		double boxWidth = box.getWidth();
		double boxHeight = box.getHeight();
		// The smaller ratio keeps the aspect ratio. For example, a 200x100 box into 100x100 gives
		// min(0.5, 1.0) = 0.5. A box with zero width or height gives an infinite ratio on that
		// axis.
		double factor = Math.min(width / boxWidth, height / boxHeight);
		if (!scaleUp) {
			factor = Math.min(1.0, factor);
		}
		return new ScaledBox(box, factor);
	}

	/**
	 * Creates a Box that is scaled to fit the specified dimensions.
	 * @param box the Box to scale
	 * @param width target width
	 * @param height target height
	 * @return a new Box that is scaled so it fits into the specified dimensions
	 */
	public Box createScaledBox(Box box, double width, double height) {
		return createScaledBox(box, width, height, true);
	}

	/**
	 * Creates a Box that is padded with whitespace.
	 * @param box the Box to pad
	 * @param top top extra space
	 * @param left left extra space
	 * @param bottom bottom extra space
	 * @param right right extra space
	 * @return a new Box that is padded with whitespace
	 */
	public Box createPaddedBox(Box box, double top, double left, double bottom, double right) {
		return new PaddedBox(box, top, left, bottom, right);
	}

	/**
	 * Creates a Box that draws a bounds rectangle and a marker at the baseline offset.
	 * @param box the Box to add bounds information.
	 * @return a Box that additionally prints debug information.
	 */
	public Box createDebugBox(Box box) {
		return new DebugBox(box);
	}

	/**
	 * Creates a Box that paints an Icon
	 */
	public Box createIconBox(Icon icon) {
		return new IconBox(icon);
	}

	public List<String> check() {
		List<String> messages = new ArrayList<String>();
		// The open page is closed first, so the last page is checked too.
		if (isCurrentPageNotEmpty) {
			newPage();
		}
		for (int i=0; i<pages.size(); i++) {
			Page page = pages.get(i);
			checkPage(page, i+1, messages);
		}
		return messages;
	}

	private void checkPage(Page page, int pageNumber, List<String> messages) {
		double imageableWidth = page.pageFormat.getImageableWidth();
		double contentHeight = 0.0;
		double contentWidth = 0.0;
		for (Box box : page.content) {
			// Box sizes are multiplied by the print scale to compare them with the unscaled page
			// format; one unit of slack allows for rounding.
			double boxWidth = box.getWidth() * printScaleFactor;
			if (boxWidth < 0.0) {
				messages.add("Box has negative width on page " + pageNumber);
			}
			contentWidth = Math.max(contentWidth, boxWidth);
			contentHeight += box.getHeight() * printScaleFactor;
		}
		if (contentWidth > imageableWidth + 1.0) {
			messages.add("Content too wide to fit onto page " + pageNumber);
		}
		double imageableHeight = page.pageFormat.getImageableHeight();
		if (contentHeight > imageableHeight + 1.0) {
			messages.add("Content too high to fit onto page " + pageNumber);
		}
	}

	public Pageable getPageable() {
		// The open page is closed here; getPageable and check both do this, and only the first
		// call has an effect.
		if (isCurrentPageNotEmpty) {
			newPage();
		}
		return new PageableImpl();
	}

	@Override
	public Pageable getPageable(Action action) {
		return getPageable();
	}

	/**
	 * TextBox prints text (it displays only one line and does not wrap).
	 */
	private class TextBox implements Box {
		String text;  // text must not be null
		Font font;
		LineMetrics lineMetrics;

		private double height;
		private double ascent;
		private double width;

		public TextBox(String text, Font font) {
			if (text == null) {
				text = "";
			}
			this.text = text;
			this.font = font;
			// The line height comes from a fixed sample string, so every TextBox in one font has
			// the same height whatever its text.
			this.lineMetrics = font.getLineMetrics("Ag", fontRenderContext);
			this.height = lineMetrics.getHeight();
			this.ascent = lineMetrics.getAscent();
			this.width = font.getStringBounds(text, fontRenderContext).getWidth();
			if (lineMetrics.getLeading() <= 0) {
				// no leading reported: add half the font size to the height as a rough estimate
				this.height += font.getSize2D() / 2.;
			}
		}

		public double getHeight() {
			return height;
		}

		public double getWidth() {
			return width;
		}

		public double getBaselineOffset() {
			return ascent;
		}

		public void print(Graphics2D g, double x, double y) {
			float yy = (float) (y + getBaselineOffset());
			Font oldFont = g.getFont();
			g.setFont(font);
			g.drawString(text, (float) x, yy);
			g.setFont(oldFont);
		}
	}

	/**
	 * HalignedBox aligns a Box within the horizontal space available to the package.
	 */
	private static class HAlignedBox implements Box {
		Box box;
		HAlign halign;
		double targetWidth;

		public HAlignedBox(Box box, HAlign halign, double targetWidth) {
			this.box = box;
			this.halign = halign;
			this.targetWidth = targetWidth;
		}

		public double getHeight() {
			return box.getHeight();
		}

		public double getWidth() {
			// The box is never narrower than the content, so overwide content stays visible and is
			// not cut to targetWidth.
			return Math.max(box.getWidth(), this.targetWidth);
		}

		public double getBaselineOffset() {
			return box.getBaselineOffset();
		}

		public void print(Graphics2D g, double x, double y) {
			double boxX = x;
			switch (halign) {
				case Center:
					// With Right or Center alignment and content wider than targetWidth, boxX
					// lands left of x.
					boxX = x + targetWidth / 2.0 - box.getWidth() / 2.0;
					break;
				case Right:
					boxX = x + targetWidth - box.getWidth();
					break;
				default:
					break;
			}
			box.print(g, boxX, y);
		}
	}

	/**
	 * A strut with specified height and no width.
	 */
	private static class VStrut implements Box {
		double vskip;

		public VStrut(double vskip) {
			this.vskip = vskip;
		}

		public double getHeight() {
			return vskip;
		}

		public double getWidth() {
			return 0.0;
		}

		public double getBaselineOffset() {
			return 0.0;
		}

		public void print(Graphics2D g, double x, double y) {
			// no-op
		}
	}

	/**
	 * A strut with specified width and no height.
	 */
	private static class HStrut implements Box {
		double width;

		public HStrut(double width) {
			this.width = width;
		}

		public double getHeight() {
			return 0.0;
		}

		public double getWidth() {
			return width;
		}

		public double getBaselineOffset() {
			return 0.0;
		}

		public void print(Graphics2D g, double x, double y) {
			// no-op
		}
	}

	/**
	 * A horizontal pair of boxes.
	 */
	private static class HBox implements Box {
		Box b1, b2;
		VAlign valign;

		public HBox(Box b1, Box b2) {
			this(b1, b2, VAlign.Baseline);
		}

		public HBox(Box b1, Box b2, VAlign valign) {
			this.b1 = b1;
			this.b2 = b2;
			this.valign = valign;
		}

		public double getWidth() {
			return b1.getWidth() + b2.getWidth();
		}

		public double getHeight() {
			return Math.max(b1.getHeight(), b2.getHeight());
		}

		public double getBaselineOffset() {
			// The pair shares the deeper baseline, and for Baseline alignment each child is
			// shifted down so that its baseline meets it.
			return Math.max(b1.getBaselineOffset(), b2.getBaselineOffset());
		}

		public void print(Graphics2D g, double x, double y) {
			double yb1 = y + getBaselineOffset() - b1.getBaselineOffset();
			double yb2 = y + getBaselineOffset() - b2.getBaselineOffset();
			switch (valign) {
				case Bottom:
					yb1 = y + getHeight() - b1.getHeight();
					yb2 = y + getHeight() - b2.getHeight();
					break;
				case Top:
					yb1 = y;
					yb2 = y;
					break;
				case Center:
					yb1 = y + getHeight()/2. - b1.getHeight()/2.;
					yb2 = y + getHeight()/2. - b2.getHeight()/2.;
					break;
				case Baseline:
					break;
			}
			b1.print(g, x, yb1);
			b2.print(g, x + b1.getWidth(), yb2);
		}
	}

	/**
	 * A vertical pair of boxes.
	 */
	private static class VBox implements Box {
		Box b1, b2;

		public VBox(Box b1, Box b2) {
			this.b1 = b1;
			this.b2 = b2;
		}

		public double getWidth() {
			return Math.max(b1.getWidth(), b2.getWidth());
		}

		public double getHeight() {
			return b1.getHeight() + b2.getHeight();
		}

		public double getBaselineOffset() {
			// The first box in the pair gives the baseline; for nested VBoxes built from an
			// EmptyBox this is 0.
			return b1.getBaselineOffset();
		}

		public void print(Graphics2D g, double x, double y) {
			b1.print(g, x, y);
			b2.print(g, x, y + b1.getHeight());
		}
	}

	/**
	 * Adds scaling to a Box.
	 */
	private static class ScaledBox implements Box {
		Box b;
		double scale;

		public ScaledBox(Box b, double scale) {
			this.b = b;
			this.scale = scale;
		}

		public double getWidth() {
			return b.getWidth() * scale;
		}

		public double getHeight() {
			return b.getHeight() * scale;
		}

		public double getBaselineOffset() {
			return b.getBaselineOffset() * scale;
		}

		public void print(Graphics2D g, double x, double y) {
			// The graphics is scaled on a copy, so the caller's transform is not changed.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.scale(scale, scale);
			// Coordinates are divided by the scale because the scaled graphics multiplies them
			// again; for example, x = 100 at scale 0.5 is passed as 200.
			b.print(g2, x/scale, y/scale);
			g2.dispose();
		}
	}

	private static class PaddedBox implements Box {
		Box b;
		double top, left, bottom, right;

		public PaddedBox(Box b, double top, double left, double bottom, double right) {
			this.b = b;
			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;
		}

		public double getWidth() {
			return b.getWidth() + left + right;
		}

		public double getHeight() {
			return b.getHeight() + top + bottom;
		}

		public double getBaselineOffset() {
			return b.getBaselineOffset() + top;
		}

		public void print(Graphics2D g, double x, double y) {
			b.print(g, x + left, y + top);
		}
	}

	/**
	 * Rule prints a solid rectangle.
	 */
	private class Rule implements Box {
		double width;
		double height;
		Color color;

		public Rule(double width, double height, Color color) {
			this.width = width;
			this.height = height;
			this.color = color;
		}

		public double getWidth() {
			return width;
		}

		public double getHeight() {
			return height;
		}

		public double getBaselineOffset() {
			return 0.0;
		}

		public void print(Graphics2D g, double x, double y) {
			Color oldColor = g.getColor();
			g.setColor(color);
			// The coordinates and sizes are truncated to int, so fractional widths below 1 draw
			// nothing.
			g.fillRect((int)x, (int)y, (int)width, (int)height);
			g.setColor(oldColor);
		}
	}

	/**
	 * A Box that displays the total number of pages.
	 */
	private class TotalPageCountBox implements Box {
		Font font;

		public TotalPageCountBox(Font font) {
			this.font = font;
		}

		public double getHeight() {
			// The count is read at print time, not when the box is created, so headers made before
			// all pages exist still show the final total.
			return font.getStringBounds("" + getPageCount(), fontRenderContext).getHeight();
		}

		public double getWidth() {
			return font.getStringBounds("" + getPageCount(), fontRenderContext).getWidth();
		}

		public double getBaselineOffset() {
			return font.getLineMetrics("" + getPageCount(), fontRenderContext).getAscent();
		}

		public void print(Graphics2D g, double x, double y) {
			float yy = (float) (y + getBaselineOffset());
			Font oldFont = g.getFont();
			g.setFont(font);
			g.drawString("" + getPageCount(), (float) x, yy);
			g.setFont(oldFont);
		}
	}

	/**
	 * A Box that displays the current page number.
	 */
	private class PageNumberBox implements Box {
		Font font;
		String pageNumberStr;

		public PageNumberBox(Font font) {
			this.font = font;
			// The page number is fixed when the box is created, so the box must be made while its
			// page is the current one, as HeaderFooter boxes are in newPage.
			this.pageNumberStr = "" + getPageNumber();
		}

		public double getHeight() {
			return font.getStringBounds(pageNumberStr, fontRenderContext).getHeight();
		}

		public double getWidth() {
			return font.getStringBounds(pageNumberStr, fontRenderContext).getWidth();
		}

		public double getBaselineOffset() {
			return font.getLineMetrics(pageNumberStr, fontRenderContext).getAscent();
		}

		public void print(Graphics2D g, double x, double y) {
			float yy = (float) (y + getBaselineOffset());
			Font oldFont = g.getFont();
			g.setFont(font);
			g.drawString(pageNumberStr, (float) x, yy);
			g.setFont(oldFont);
		}
	}

	/**
	 * An empty, small Box that has no size and prints nothing.
	 */
	private static class EmptyBox implements Box {
		public double getBaselineOffset() {
			return 0;
		}

		public double getHeight() {
			return 0;
		}

		public double getWidth() {
			return 0;
		}

		public void print(Graphics2D g, double x, double y) {
			// no-op
		}
	}

	/**
	 * Paints an icon.
	 */
	private static class IconBox implements Box {
		private Icon icon;

		public IconBox(Icon icon) {
			this.icon = icon;
		}

		public double getBaselineOffset() {
			return 0;
		}

		public double getHeight() {
			return icon.getIconHeight();
		}

		public double getWidth() {
			return icon.getIconWidth();
		}

		public void print(Graphics2D g, double x, double y) {
			// Fractional positions are rounded, because the icon is painted at integer
			// coordinates.
			icon.paintIcon(null, g, (int) Math.round(x), (int) Math.round(y));
		}
	}

	/**
	 * Clips a box.
	 */
	private static class ClippedBox implements Box {
		Box b;
		double clipWidth, clipHeight;

		public ClippedBox(Box b, double clipWidth, double clipHeight) {
			this.b = b;
			this.clipWidth = clipWidth;
			this.clipHeight = clipHeight;
		}

		public double getWidth() {
			// A clip of 0 or below leaves that dimension unclipped, so -1 clips only the height.
			if (clipWidth > 0.0) {
				return Math.min(clipWidth, b.getWidth());
			} else {
				return b.getWidth();
			}
		}

		public double getHeight() {
			if (clipHeight > 0.0) {
				return Math.min(clipHeight, b.getHeight());
			} else {
				return b.getHeight();
			}
		}

		public double getBaselineOffset() {
			if (clipHeight > 0.0) {
				return Math.min(b.getBaselineOffset(), clipHeight);
			} else {
				return b.getBaselineOffset();
			}
		}

		public void print(Graphics2D g, double x, double y) {
			g = (Graphics2D) g.create();
			// The clip uses the clipped size, so content beyond the clip height is cut off when
			// printed.
			g.clip(new Rectangle2D.Double(x, y, getWidth(), getHeight()));
			b.print(g, x, y);
			g.dispose();
		}
	}

    /**
     * Holds data common to a each page.
     */
    private class Page {
        PageFormat pageFormat;
        Box[] content;
        public Page(PageFormat pageFormat, Box[] content) {
            this.pageFormat = pageFormat;
            this.content = content;
        }
        public Printable getPrintable() {
            return new PagePrintable(this);
        }
		public double getWidth() {
			double width = 0.0;
			for (Box b : content) {
				width = Math.max(width, b.getWidth());
			}
			return width;
		}
		public double getHeight() {
			double height = 0.0;
			for (Box b : content) {
				height += b.getHeight();
			}
			return height;
		}
    }

    /**
     * Holds code to print a single page.
     */
    private class PagePrintable implements Printable {
        Page page;
        public PagePrintable(Page page) {
            this.page = page;
        }
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
            // The printer's format is only compared with the page's; layout always uses the page's
            // own format.
            if (! pageFormat.equals(page.pageFormat)) {
                logger.warning("Page #" + (pageIndex+1) + " is printed with unexpected page format!");
            }

			Graphics2D g2 = ((Graphics2D)graphics);
			// The scale applies to the whole page, so the imageable offsets below are divided by
			// it to stay at the same place on paper.
			g2.scale(printScaleFactor, printScaleFactor);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			PrintUtil.setPrintingRenderingHint(g2);
            try {
				double currentY = page.pageFormat.getImageableY() / printScaleFactor;
                for (Box box : page.content) {
                    Graphics2D g22 = (Graphics2D)(g2).create();
                    try {
						// Each box is clipped to its own rectangle, so content outside it is not
						// drawn over the next box.
						g22.clip(new Rectangle2D.Double(page.pageFormat.getImageableX() / printScaleFactor, currentY, box.getWidth(), box.getHeight()));
						box.print(g22, page.pageFormat.getImageableX() / printScaleFactor, currentY);
                    } finally {
                        g22.dispose();
                    }
                    currentY += box.getHeight();
                }
            } finally {
                // The printing hint is removed even if a box throws.
                PrintUtil.unsetPrintingRenderingHint(g2);
            }
            // PAGE_EXISTS is returned for any index, because the Pageable hands out one Printable
            // per existing page.
            return PAGE_EXISTS;
        }
    }

    /**
     * Makes the entire printable available.
     */
    private class PageableImpl implements Pageable {
        public int getNumberOfPages() {
            return pages.size();
        }
        public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
            // An index outside 0 to the number of pages minus 1 throws IndexOutOfBoundsException
            // from the list.
            return pages.get(pageIndex).pageFormat;
        }
        public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
            return pages.get(pageIndex).getPrintable();
        }
    }

	/**
	 * Creates a text Box from a text.<p>
	 *
	 * The text may contain special tokens of the format ${TOKEN} for the page count ${PAGECOUNT}
	 * and for the current page number ${PAGENO}.
	 * @param text the text, potentially with tokens as described above.
	 * @param font the text font
	 * @return a new Box
	 */
	public Box createTokenTextBox(String text, Font font) {
		int i = 0;
		Box result = new EmptyBox();
		while (i < text.length()) {
			int j = text.indexOf("${", i);
			String token = null;
			String t;
			if (j >= 0) {
				t = text.substring(i, j);
				int k = text.indexOf("}", j);
				if (k >= 0) {
					// Any text between the braces is the token; only PAGENO and PAGECOUNT are
					// replaced, and other tokens print nothing.
					token = text.substring(j+2, k);
					i = k+1;
				} else {
					// Without a closing brace the "${" is dropped and scanning goes on right after
					// it, so the rest prints as plain text.
					i = j + 2;
					logger.warning("No closing brace for token "+text.substring(j, Math.min(text.length(), j+5))+"...");
				}
			} else {
				t = text.substring(i);
				i = text.length();
			}
			// The text before each token is added even when empty, giving zero-width boxes.
			result = new HBox(result, new TextBox(t, font));
			if ("PAGENO".equals(token)) {
				result = new HBox(result, new PageNumberBox(font));
			} else if ("PAGECOUNT".equals(token)) {
				result = new HBox(result, new TotalPageCountBox(font));
			} else if (token != null) {
				logger.warning("Unknown token '"+token+"' (ignored");
			}
		}
		return result;
	}

	/**
	 * Prints a text.
	 */
	private static class TextLayoutBox implements Box {
		private final Font font;
		private final TextLayout textLayout;
		private final double lineSpacing;

		public TextLayoutBox(Font font, TextLayout textLayout, double lineSpacing) {
			this.font = font;
			this.textLayout = textLayout;
			this.lineSpacing = lineSpacing;
		}

		public double getWidth() {
			return textLayout.getAdvance();
		}

		public double getHeight() {
			return lineSpacing * (textLayout.getAscent() + textLayout.getDescent() + textLayout.getLeading());
		}

		public double getBaselineOffset() {
			return textLayout.getAscent();
		}

		public void print(Graphics2D g, double x, double y) {
			Font origFont = g.getFont();
			g.setFont(this.font);
			textLayout.draw(g, (float)x, (float)y + textLayout.getAscent());
			g.setFont(origFont);
		}
	}

    /**
     * HTML renderer.
	 */
	private static class HTMLTextBox implements Box {

		private double width;
		private TextViewRenderer htmlView;
		private Rectangle allocation;

		public HTMLTextBox(String htmlText, double width, HTMLSupport.HTMLContextInfo contextInfo) {

			this.width = width;

			htmlView = HTMLSupport.createHTMLView(htmlText, contextInfo).view;

			// A very large height lets the view lay out all its text at the given width, so the
			// preferred height can be measured.
			allocation = new Rectangle(0, 0, (int) Math.floor(width), Integer.MAX_VALUE);

			htmlView.setSize(allocation.width, allocation.height);

			// The allocation keeps the measured height, so painting uses the real size of the
			// text, not the very large height.
			allocation.height = (int) Math.round(getHeight());
		}

		@Override
		public double getBaselineOffset() {
			return 0;
		}

		@Override
		public double getHeight() {
			float preferredSpan = htmlView.getPreferredSpan(View.Y_AXIS);
			return preferredSpan;
		}

		@Override
		public double getWidth() {
			return width;
		}

		@Override
		public void print(Graphics2D g, double x, double y) {

			allocation.x = (int) Math.round(x);
			allocation.y = (int) Math.round(y);

			htmlView.paint(g, allocation);
		}
	}

    private static class DebugBox implements Box {
        private Box box;

        public DebugBox(Box box) {
            this.box = box;
        }

        @Override
        public double getBaselineOffset() {
            return box.getBaselineOffset();
        }

        @Override
        public double getHeight() {
            return box.getHeight();
        }

        @Override
        public double getWidth() {
            return box.getWidth();
        }

        @Override
        public void print(Graphics2D g, double x, double y) {
            box.print(g, x, y);

            // draw bounds
            Color orgColor = g.getColor();
            g.setColor(Color.BLUE);
            g.draw(new Rectangle2D.Double(x, y, getWidth(), getHeight()));
            // draw baseline
            g.fill(new Rectangle2D.Double(x - 2, y + getBaselineOffset() - 2, 4, 4));
            g.setColor(orgColor);
        }
    }

    public FontRenderContext getFontRenderContext() {
        return fontRenderContext;
    }
}
