/*
 * Prints an AssetTable across a grid of pages. Each page gets a localized header and footer, the
 * table header, and one slice of the table. print derives the page grid from the table size and
 * the page's printable area, then draws the header at the top and the footer at the bottom. It
 * then shifts and clips the graphics so the slice for pageIndex lands below them. Pages run left
 * to right within each band of rows.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.application.ApplicationSession;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Date;

public class AssetTablePrintable implements Printable {

	private AssetTable assetTable;
	private String title;

	public AssetTablePrintable(AssetTable assetTable, String title) {
        super();
		this.assetTable = assetTable;
		this.title = title;
	}

	/**
	 * A pageIndex at or past pCols × pRows returns NO_SUCH_PAGE, which ends the print job.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        ApplicationSession appSession = this.assetTable.getAssetQueryModel().getAppSession();

		int headerHeight = assetTable.getTableHeader().getHeight();

		int tableRowHeight = assetTable.getRowHeight();
		// Usable height for rows is the printable height minus the table header and the 15 px
		// print header and footer. It is rounded down to whole rows, e.g. (700−20−15−15)=650 with
		// 16 px rows gives 640.
		int visibleHeight = ((int) pageFormat.getImageableHeight() - headerHeight - getPrintHeaderHeight() - getPrintFooterHeight());
		visibleHeight = (visibleHeight / tableRowHeight) * tableRowHeight; // every page should have the same height

		// pCols is the integer quotient of table width and printable width, plus one. For example,
		// 1000 by 500 gives 3.
		int pCols = assetTable.getWidth() / (int) pageFormat.getImageableWidth() + 1;

		// pRows is computed the same way, e.g. 1300 by 640 gives 3, so 9 pages, where page 4 is
		// column 4%3=1 and row 4/3=1.
		int pRows = assetTable.getHeight() / visibleHeight + 1;
		if (pageIndex + 1 > pCols * pRows) return Printable.NO_SUCH_PAGE;

		// The page header is drawn at the printable area's origin.
		g.translate((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY()); // important moving to upper left corner
		AssetTablePrintable.addPrintHeader(appSession, g, pageFormat, pageIndex, title);
		// The origin moves to the footer band at the bottom, then back to just below the print
		// header, a net shift of 15 px.
		g.translate(0, (int) pageFormat.getImageableHeight() - getPrintFooterHeight());
		AssetTablePrintable.addPrintFooter(appSession, g, pageFormat, pageIndex, title);
		g.translate(0, -(int) pageFormat.getImageableHeight() + getPrintFooterHeight() + getPrintHeaderHeight());

		// Shifting left by the page column's offset shows only that page's part of the table
		// header.
		g.translate(-(pageIndex % pCols) * (int) pageFormat.getImageableWidth(), 0);
		assetTable.getTableHeader().paint(g);

		// left upper / right upper corner is original position for table
		g.translate((pageIndex % pCols) * (int) pageFormat.getImageableWidth(), headerHeight);
		// The horizontal shift is undone and the origin moves below the table header. The table is
		// then shifted left and up to bring this page's column and row block to the origin.
		g.translate(-(pageIndex % pCols) * (int) pageFormat.getImageableWidth(), -(pageIndex / pCols) * visibleHeight);
		// The clip is given in the table's own coordinates, limiting painting to one page of width
		// and the whole-row height computed above.
		g.clipRect((pageIndex % pCols) * (int) pageFormat.getImageableWidth(), (pageIndex / pCols) * visibleHeight, (int) pageFormat.getImageableWidth(), visibleHeight);
		assetTable.paint(g);
		// The transforms are unwound after painting.
		g.translate((pageIndex % pCols) * (int) pageFormat.getImageableWidth(), (pageIndex / pCols) * visibleHeight);
		g.translate(0, visibleHeight);
		return Printable.PAGE_EXISTS;
	}

	/**
	 * Draws the localized page header.
	 */
	public static void addPrintHeader(ApplicationSession appSession, Graphics g, PageFormat pageFormat, int page, String title) {
		// Argument 0 is the current time, 1 is the one-based page number, and 2 is the title, for
		// use in the localized header texts.
		final Graphics2D g2 = (Graphics2D) g;
		final Object args[] = { new Date(), new Integer(page + 1), title };
		String leftTxt = appSession.getLocalizedString("print-header-left", args);
		String centerTxt = appSession.getLocalizedString("print-header-center", args);
		String rightTxt = appSession.getLocalizedString("print-header-right", args);
		final int fontSize = 10;
		final int width = (int) pageFormat.getImageableWidth();
		final Font font = new Font("sans serif", Font.PLAIN, fontSize);
		FontRenderContext frc = g2.getFontRenderContext();
		TextLayout tl;
		int textHeight;
		// Calculate text height
		tl = new TextLayout("ABCdfghikltqjy", font, frc);
		// The baseline is the pixel height of a sample string plus 1. Empty or null texts are
		// skipped.
		textHeight = (int) tl.getBounds().getHeight() + 1;
		if (leftTxt != null && !"".equals(leftTxt)) {
			tl = new TextLayout(leftTxt, font, frc);
			tl.draw(g2, 0, textHeight);
		}
		if (centerTxt != null && !"".equals(centerTxt)) {
			tl = new TextLayout(centerTxt, font, frc);
			// Centered text starts half of the leftover width in, and right text ends 2 px before
			// the edge.
			tl.draw(g2, (width - (int) tl.getBounds().getWidth()) / 2, textHeight);
		}
		if (rightTxt != null && !"".equals(rightTxt)) {
			tl = new TextLayout(rightTxt, font, frc);
			tl.draw(g2, width - (int) tl.getBounds().getWidth() - 2, textHeight);
		}
	}

	/**
	 * Fixed height reserved above the table for the page header, subtracted in print.
	 */
	public static int getPrintHeaderHeight() {
		return 15;
	}

	/**
	 * Draws the localized page footer.
	 */
	public static void addPrintFooter(ApplicationSession appSession, Graphics g, PageFormat pageFormat, int page, String title) {

		final Graphics2D g2 = (Graphics2D) g;
		final Object args[] = { new Date(), new Integer(page + 1), title };
		String leftTxt = appSession.getLocalizedString("print-footer-left", args);
		String centerTxt = appSession.getLocalizedString("print-footer-center", args);
		String rightTxt = appSession.getLocalizedString("print-footer-right", args);
		final int fontSize = 10;
		final int width = (int) pageFormat.getImageableWidth();
		final Font font = new Font("sans serif", Font.PLAIN, fontSize);
		FontRenderContext frc = g2.getFontRenderContext();
		TextLayout tl;
		int textHeight;
		// Calculate text height
		tl = new TextLayout("ABCdfghikltqjy", font, frc);
		// The footer uses the same arguments and layout as the header, but with a baseline 3 px
		// below the sample height instead of 1.
		textHeight = (int) tl.getBounds().getHeight() + 3;
		if (leftTxt != null && !"".equals(leftTxt)) {
			tl = new TextLayout(leftTxt, font, frc);
			tl.draw(g2, 0, textHeight);
		}
		if (centerTxt != null && !"".equals(centerTxt)) {
			tl = new TextLayout(centerTxt, font, frc);
			tl.draw(g2, (width - (int) tl.getBounds().getWidth()) / 2, textHeight);
		}
		if (rightTxt != null && !"".equals(rightTxt)) {
			tl = new TextLayout(rightTxt, font, frc);
			tl.draw(g2, width - (int) tl.getBounds().getWidth() - 2, textHeight);
		}

	}

	/**
	 * Fixed height reserved below the table for the footer. print also uses it to find the
	 * footer's position.
	 */
	public static int getPrintFooterHeight() {
		return 15;
	}
}
