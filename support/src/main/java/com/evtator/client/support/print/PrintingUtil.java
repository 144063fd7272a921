package com.evtator.client.support.print;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.xml.AXml;

import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for print stuff.
 *
 */
public class PrintingUtil
{
	/**
	 * Reference to application environment.
	 */
	private ApplicationSession appSession;

	/**
	 * Title text of the print job.
	 */
	private String title;

	/**
	 * User-entered annotation for print job.
	 */
	private String annotation;

	/**
	 * Page format of the print job.
	 */
	private PageFormat pageFormat;

	/**
	 * Format for title.
	 */
	private Font titleFont = new Font("SansSerif", Font.BOLD, 18);

	/**
	 * Default font.
	 */
	private Font defaultFont = new Font ("SansSerif", Font.PLAIN, 12);

	/**
	 * Format for header lines.
	 */
	private Font headerFont = new Font("SansSerif", Font.BOLD, 9);

	/**
	 * Format for body lines.
	 */
	private Font bodyFont = new Font("SansSerif", Font.PLAIN, 9);

	/**
	 * String representation of date / time of print.
	 */
	private String date;

	/**
	 * Creates a print util and initializes default print style settings.
	 */
	public PrintingUtil(ApplicationSession appSession, PageFormat pageFormat)
	{
		this(appSession, pageFormat, "printing");
	}

	/**
	 * Creates a print util and initializes default print style settings.
	 */
	public PrintingUtil(ApplicationSession appSession, PageFormat pageFormat, String printingPrefsKey)
	{
		this.appSession = appSession;
		this.pageFormat = pageFormat;

		// create is used so that missing printing preferences still give a node to search. When no
		// print-styles exist, printStylesXml is null and every font keeps the field default.
		AXml printingPrefs = appSession.getUserPreferences().getXml().create(printingPrefsKey);
		AXml printStylesXml = printingPrefs.find("print-styles");
		defaultFont = PrintUtil.getPrintFont(printStylesXml, "default", defaultFont);
		titleFont = PrintUtil.getPrintFont(printStylesXml, "title", titleFont);
		headerFont = PrintUtil.getPrintFont(printStylesXml, "table-header", headerFont);
		bodyFont = PrintUtil.getPrintFont(printStylesXml, "table-body", bodyFont);

		title = "Untitled";
		annotation = "";
	}

	/**
	 * Creates as print util for the default printer.
	 */
	public PrintingUtil(ApplicationSession appSession)
	{
		// Uses the default page format of a new printer job at construction time. Later changes to
		// the default printer are not seen.
		this(appSession, PrinterJob.getPrinterJob ().defaultPage ());
	}

	/**
	 * Sets the title.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Sets the annotation.
	 */
	public void setAnnotation(String annotation)
	{
		this.annotation = annotation;
	}

	/**
	 * Sets the page format.
	 */
	public void setPageFormat(PageFormat pageFormat)
	{
		this.pageFormat = pageFormat;
	}

	public Font getDefaultFont()
	{
		return defaultFont;
	}

	public Font getTitleFont()
	{
		return titleFont;
	}

	public Font getHeaderFont()
	{
		return headerFont;
	}

	public Font getBodyFont()
	{
		return bodyFont;
	}

	public PrintDocument createDocument(Action action, boolean isPDFDocument)
	{
		// The date is fixed each time a document is created. addDefaultProlog shows the date of
		// the last createDocument call, and shows null if it was never called.
		String datePattern = appSession.getLocalizedString("planning-print-date-format");
		SimpleDateFormat dateFormatter = new SimpleDateFormat(datePattern, appSession.getLocale());
		date = dateFormatter.format(new Date());

		// Header is right-aligned and has no rule. The footer object is passed twice, so the same
		// page number footer appears in both footer positions.
		HeaderFooter header = new SimpleHeaderFooter(title + ", " + date, false, defaultFont, PrintDocument.HAlign.Right, false);
		HeaderFooter footer = new SimpleHeaderFooter("${PAGENO}/${PAGECOUNT}", true, defaultFont, PrintDocument.HAlign.Right, false);
		PrintDocument document = new PrintDocument(appSession, pageFormat, header, footer, null, footer, action != null ? action.getProgressListener() : null, isPDFDocument);

		return document;
	}
	
	public void addDefaultProlog(PrintDocument document)
	{
		double imageableWidth = document.getUserImageableWidth();
		
		Box titleBox = document.createTextBox(title, titleFont);
		Box dateBox = document.createTextBox(date, defaultFont);

		// An annotation of only blank characters counts as none, and title and date are stacked
		// full width.
		if(annotation != null && annotation.trim().length() > 0)
		{
			Box lhsTitleBox = document.createVBox(PrintDocument.HAlign.Left, imageableWidth / 2, new Box[]
					{titleBox, dateBox});

			// Title/date and annotation each get half the imageable width, side by side with their
			// tops aligned.
			Box annotationBox = document.createTextOrHTMLBox(annotation, defaultFont, imageableWidth / 2, PrintDocument.HAlign.Left, 1.0);

			document.addBox(document.createHBox(-1.0, PrintDocument.VAlign.Top, lhsTitleBox, annotationBox));
		}
		else
		{
			document.addBox(titleBox);
			document.addBox(dateBox);
		}

		// Spacing after the prolog equals the title font size in points.
		document.addBox(document.createVStrut(titleFont.getSize2D()));
	}
}
