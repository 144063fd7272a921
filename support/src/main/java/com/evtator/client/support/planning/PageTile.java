/*
 * Draws one page of the planning view as a tile, in four passes that the planning canvas calls
 * separately. render stacks optional 16-pixel bands above the page: sheet, element range, colors
 * and lock flags, region count, output channel, and print placeholders. It then draws the paging
 * text below the page, the filter overlay, the page content, text fields and target highlights.
 * render2 draws sub-elements, render3 fills the print placeholders with insert and sticker notes,
 * and render4 adds shadows and range markers. init sizes the page from the element, and
 * setOuterBoundsAndInitSubTiles must run afterwards, because it places the page inside its cell
 * from the width and leftSpace that init computes. Sheet, range, row and index setters supply the
 * neighbour information that the band widths and shadow modes read while painting.
 */
package com.evtator.client.support.planning;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.planning.layout.BackgroundBox;
import com.evtator.client.support.planning.layout.Box;
import com.evtator.client.support.planning.layout.FillerBox;
import com.evtator.client.support.planning.layout.HBox;
import com.evtator.client.support.planning.layout.HStrutBox;
import com.evtator.client.support.planning.layout.IconBox;
import com.evtator.client.support.planning.layout.ShadowBox;
import com.evtator.client.support.planning.layout.TextBox;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.support.applet.misc.ColorIcon;
import com.evtator.client.support.util.Shadow;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.support.expr.Expr;
import com.evtator.support.flatplan.PageNumberFormatter;
import com.evtator.support.util.GraphicsUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * A PageTile represents a page element of the planning view.
 */
@SuppressWarnings("serial")
public class PageTile extends Tile
{

	/**
	 * Set in init from PlanningCanvas.isRightSide. The three states choose leftSpace, whether the
	 * page is pushed to the right edge of its cell, and whether icons and texts are aligned right.
	 */
	private Boolean isRightSide = null; // null: side not defined
	/**
	 * Horizontal gap inside the cell to the left of the page column. init sets it to half the tile
	 * margin when the side is unknown, 0 for right pages and margin + 1 for left pages; every
	 * render pass translates by it first and undoes it at the end.
	 */
	private int leftSpace = 0; // by default pageTile doesn't have marging to the left side

	/**
	 * Stays 0 except for left pages, where setOuterBoundsAndInitSubTiles sets it so the page
	 * touches the right edge of its cell, next to its right-hand partner.
	 */
	private int pageElementXOffset; // x offset of the page element within the outer bounds


	/**
	 * Full cell of the tile, assigned in setOuterBoundsAndInitSubTiles. Its width is the base of
	 * all band widths and the filter overlay, and its height places text fields and target marks,
	 * so rendering needs it set first.
	 */
	protected Rectangle outerBounds;
    /**
     * Sheet the page belongs to; supplies the sheet band colour, its page counts for band widths
     * and its name as the fallback label.
     */
    private Sheet sheet  = null;

    /**
     * Neighbour flags for the sheet band: a sheet change gets start and end icons, a centre gets
     * centre icons, and both decide where the sheet text goes and how wide the band is drawn.
     */
    private boolean beforeSheetChange = false;
	private boolean afterSheetChange = false;
	private boolean beforeSheetCenter = false;
	private boolean afterSheetCenter = false;

	/**
	 * Row-edge flags: they open or close band shadows, limit where print notes may overhang, and
	 * only the first tile of a row paints text-field headers.
	 */
	private boolean isFirstInRow = false;
	private boolean isLastInRow = false;
	/**
	 * Element-range state filled by setElementRangeInfo; the text is measured in
	 * calculateWidthToDrawByElemRange to decide how many pages the range band must span.
	 */
	private boolean isElementRange = false;
	private String elementRangeText = null;
	private boolean isBeforeElementRangeChange;
	private boolean isAfterElementRangeChange;
	/**
	 * Chooses which half of the sheet's pages calculateWidthToDraw counts: false uses the
	 * first-half count, true the remainder.
	 */
	private boolean isSecondHalfPage;
	private Color elementRangeColor;
	/**
	 * Sheet label computed once per tile by createSheetInfoTextBox and reused on later paints.
	 */
	private String sheetInfoStr = null;
	
	/**
	 * Position data for band widths; -1 means not set, and the width calculations only apply row
	 * or range caps when these are non-negative and the lengths are positive.
	 */
	private int indexInRow = -1;
	private int rowLength = -1;
	private int indexInRange = -1;
	private int rangeEnd = -1;
	/**
	 * Position of the tile; render4 looks up the range marker under index + 1.
	 */
	private int index = -1;


    public PageTile(AssetElement element, PlanningCanvas planningCanvas)
    {
        // init must run after the superclass constructor because it reads the element and the
        // canvas scale to size the page.
        super(element, planningCanvas);
        init();
    }


	/**
	 * Screen-only shadow pass: nothing is drawn while printing. It works on a copy of the
	 * Graphics, so the translation by leftSpace and the rendering hints do not reach the caller.
	 */
	public void render0(Graphics2D g2, boolean isPaintingDragImage) {
    	checkCancelRendering();
    	g2 = (Graphics2D)g2.create();

		if (element == null) {
			return;
		}
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

		g2.translate(leftSpace, 0);
		if (!PrintUtil.isPrinting(g2)) {
			int elementYOffset = planningCanvas.getYTopOffset();
			if (planningCanvas.isPrefShowPaging()) {
			}
			Shadow.drawShadows(g2, pageElementXOffset, elementYOffset, elementWidth, elementHeight);
		}
		g2.dispose();
	}


    @Override
	public void render(Graphics2D g2, boolean isPaintingDragImage)
    {
    	checkCancelRendering();

    	// Starts as the canvas background; the main-selection branch swaps it for gray so the lock
    	// icons below are chosen for the colour they actually sit on.
    	Color bgColor = planningCanvas.getBackgroundColor();
        // A tile without an element is a placeholder cell; it only shows the annotation and
        // description text fields.
        if (element == null)
        {
            if (planningCanvas.isRenderTextInfos())
            {
                Color c = g2.getColor();
                g2.setColor(Colors.getForegroundColor(planningCanvas.getBackgroundColor()));
                renderTextFields(g2);
                g2.setColor(c);
            }
            return;
        }

        PlanningCanvas.logger.fine("rendering page: " + this.getBounds());

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        // Sum of band heights moved down so far; the element section uses it to jump back to the
        // element top without losing the offset.
        int translatedHeight = 0;

        g2.translate(leftSpace, 0);

        if (planningCanvas.isPrintMode()) {
            g2.setFont(planningCanvas.getPrintFontElement());
        }

        //------------------------------------------------------------------
        // Render Selection of main element with color gray
        //------------------------------------------------------------------
        if (planningCanvas.isSelected(this) && planningCanvas.isPrefMainSelectionMode()) {
            // Main selection fills the column from the tile top down to the text boxes. For
            // example, row height 200, vertical margin 20 and text box height 40 give 200 - 20 + 4
            // - 40 = 144 pixels.
            Color orgColor = g2.getColor();
            Color selectionColor = Color.GRAY;
            bgColor = selectionColor;
            g2.setColor(selectionColor);
            int height = planningCanvas.getRowHeight() - planningCanvas.getVerticalTileMargin() + 4;
            height -= planningCanvas.getTextBoxHeight();
            g2.fillRect(pageElementXOffset, 0, elementWidth, height);
            g2.setColor(orgColor);
        }

        // The split markers below are clipped to the tile width and to the element height plus the
        // top and bottom offsets, so the stripes stay inside this cell.
        Shape orgClip = g2.getClip();
        int yTopOffset = planningCanvas.getYTopOffset();
        int clipHeight = elementHeight + yTopOffset;
        clipHeight += planningCanvas.getYBottomOffset();
        g2.clipRect(0, 0, elementWidth, clipHeight);

        // A split before this element is marked by a pink stripe 10% of the page wide, centred on
        // the page's left edge. For a width of 100 this gives ww = 10, drawn from x - 5 to x + 5;
        // translatedHeight is still 0 here.
        String splitBefore = element.getSplitBefore();
        if (splitBefore != null && !"".equals(splitBefore)) {
            Color orgColor = g2.getColor();
            int ww = Math.round(elementWidth * 0.1f);
            g2.setColor(new Color(0xFF, 0xd4, 0xd4));
            g2.fillRect(pageElementXOffset - ww / 2, - translatedHeight, ww, clipHeight);
            g2.setColor(orgColor);
            Graphics2D g3 = (Graphics2D)g2.create();
            int strLen = SwingUtilities.computeStringWidth(g2.getFontMetrics(), splitBefore);
            // After the -90 degree rotation the text runs upward from the origin, so placing the
            // origin strLen + 5 pixels down leaves its top end 5 pixels below the tile top.
            g3.translate(pageElementXOffset + 5, - translatedHeight + 5 + strLen);
            g3.rotate(Math.toRadians(-90));
            g3.drawString(splitBefore, 0, 0);
            g3.dispose();
        }
        // A split before the next element in sequence is drawn the same way on this page's right
        // edge, so both neighbouring pages show the boundary.
        AssetElement nextElement = element.struct().getNextInSequence();
        if (nextElement != null)
        {
            splitBefore = nextElement.getSplitBefore();
            if (splitBefore != null && !"".equals(splitBefore)) {
                Color orgColor = g2.getColor();
                int ww = Math.round(elementWidth * 0.1f);
                g2.setColor(new Color(0xFF, 0xd4, 0xd4));
                g2.fillRect(pageElementXOffset + elementWidth - ww / 2, 0 - translatedHeight, ww, clipHeight);
                g2.setColor(orgColor);
                Graphics2D g3 = (Graphics2D)g2.create();
                int strLen = SwingUtilities.computeStringWidth(g2.getFontMetrics(), splitBefore);
                g3.translate(pageElementXOffset + elementWidth + 5, - translatedHeight + 5 + strLen);
                g3.rotate(Math.toRadians(-90));
                g3.drawString(splitBefore, 0, 0);
                g3.dispose();
            }
        }

        // The clip is restored before the bands, which extend beyond the page width.
        g2.setClip(orgClip);

        //------------------------------------------------------------------
        // Render sheet information
        //------------------------------------------------------------------
        if (planningCanvas.isPrefShowSheets())
        {
            // Sheet band: a row of boxes (icons, filler, sheet text) wrapped in the sheet's colour
            // and a shadow, laid out across the width chosen by drawRangeBoxSheet.
            List<Box> boxes = new ArrayList<Box>();

            Color sheetColor = null;
            if (planningCanvas.isPrefShowSheets() && sheet != null)
            {
            	sheetColor = sheet.getAWTColor();
            }

            // Bright icons are used on dark backgrounds; without a sheet the canvas background
            // decides.
            boolean useBrightIcons = !Colors.isBrightColor(sheetColor != null ? sheetColor : planningCanvas.getBackgroundColor());


            Color fgColor = Colors.getForegroundColor(sheetColor != null ? sheetColor : planningCanvas.getBackgroundColor());


            // Ensures the sheet text appears at most once, even when a page is both first and last
            // of a sheet.
            boolean textBoxAdded = false;

            // The first page of a sheet shows the start icon; a page right after the sheet centre
            // shows the centre-right icon instead.
            if (afterSheetChange) {
            	Icon startIcon = AbstractApplication.getInstance().getIcon("start", null, useBrightIcons);
                IconBox iconBox = new IconBox(startIcon);
                boxes.add(iconBox);
            }
            else if (afterSheetCenter)
            {
                Icon centerRightIcon = AbstractApplication.getInstance().getIcon("center-right", null, useBrightIcons);
                IconBox iconBox = new IconBox(centerRightIcon);
                boxes.add(iconBox);
            }

            // The text follows the left icon on a sheet's first page, or after the centre unless
            // the sheet also ends on this page, in which case the end branch below places it.
            if ((afterSheetChange || (afterSheetCenter && !beforeSheetChange)) && !textBoxAdded)
            {
                boxes.add(createSheetInfoTextBox(g2, fgColor));
                textBoxAdded = true;
            }

            // On left pages and pages of unknown side, a FillerBox goes ahead of the text and
            // closing icon; right pages leave it out so the text stays at their left.
            if ((beforeSheetCenter || beforeSheetChange) && (isRightSide == null || !isRightSide.booleanValue()))
            {
                boxes.add(new FillerBox());
            }

            if ((beforeSheetCenter || beforeSheetChange) && !textBoxAdded)
            {
                boxes.add(createSheetInfoTextBox(g2, fgColor));
                textBoxAdded = true;
            }

            // The closing icon: centre-left before the sheet centre, the end icon on a sheet's
            // last page; centre takes precedence.
            if (beforeSheetCenter)
            {
                Icon centerLeftIcon = AbstractApplication.getInstance().getIcon("center-left", null, useBrightIcons);
                IconBox iconBox = new IconBox(centerLeftIcon);
                boxes.add(iconBox);
            }
            else if (beforeSheetChange)
            {
                Icon endIcon = AbstractApplication.getInstance().getIcon("end", null, useBrightIcons);
                IconBox iconBox = new IconBox(endIcon);
                boxes.add(iconBox);
            }

            HBox contentBox = new HBox(boxes);

            BackgroundBox backgroundBox = new BackgroundBox(contentBox, sheetColor, planningCanvas.isPrintMode(), false);
            // The first flag is true when the band begins on this tile (row start or first page of
            // a sheet), the second when it ends here (row end or last page of a sheet).
            ShadowBox.Mode mode = ShadowBox.mode(isFirstInRow || afterSheetChange, isLastInRow || beforeSheetChange);
            // Pages without a sheet get a plain band with no shadow.
            if (sheet == null)
            {
                mode = ShadowBox.Mode.NO_SHADOW;
            }

            List<Box> layoutBoxes = new ArrayList<Box>();

            if (planningCanvas.isPrefShowSheets())
            {
                ShadowBox shadowBox = new ShadowBox(backgroundBox, mode);
                layoutBoxes.add(shadowBox);
            }
            else
            {
                layoutBoxes.add(contentBox);
            }
            HBox root = new HBox(layoutBoxes);

            // The sheet change flags double as start and end of the range, so the band starts at
            // the page edge on a sheet's first page and stops at the page edge on its last page.
            drawRangeBoxSheet(g2, root, afterSheetChange, beforeSheetChange);

            // Every band takes 16 pixels (14 for the box plus a gap); translatedHeight keeps the
            // total so the element section can return to the tile top.
            g2.translate(0, 16);
            translatedHeight += 16;
        }


        //------------------------------------------------------------------
        // Render ElementRanges
        //------------------------------------------------------------------
        if (planningCanvas.isPrefShowElementRanges()) {
            // The band row is reserved even when the page is outside any element range, so the
            // rows below line up across all tiles in the row.
            if (isElementRange) {
                Color pageColor = elementRangeColor;

                List<Box> boxes = new ArrayList<Box>();
                // The range text is shown only on pages at a range boundary, between 2-pixel
                // struts; on the last page a filler pushes it to the right. Inner pages get only
                // colour.
                if (isAfterElementRangeChange || isBeforeElementRangeChange) {
                    TextBox elementRangeTextBox = new TextBox(elementRangeText,
                    		g2.getFont(), Colors.getForegroundColor(pageColor));
                    boxes.add(new HStrutBox(2));
                    if (isBeforeElementRangeChange) {
                        boxes.add(new FillerBox());
                    }
                    boxes.add(elementRangeTextBox);
                    boxes.add(new HStrutBox(2));
                }
                else {
                    boxes.add(new FillerBox());
                }

                HBox contentBox = new HBox(boxes);

                BackgroundBox backgroundBox = new BackgroundBox(contentBox, pageColor, planningCanvas.isPrintMode(), false);
                // Shadow ends follow the row edges and the range boundaries, like the sheet band.
                ShadowBox.Mode mode = ShadowBox.mode(isFirstInRow || isAfterElementRangeChange, isLastInRow || isBeforeElementRangeChange);
                ShadowBox shadowBox = new ShadowBox(backgroundBox, mode);
                HBox root = new HBox(Arrays.asList(shadowBox));

                // The range band may be widened past this page when its text does not fit; see
                // calculateWidthToDrawByElemRange.
                drawRangeBoxElemRanges(g2, root, isAfterElementRangeChange, isBeforeElementRangeChange);
            }

            g2.translate(0, 16);
            translatedHeight += 16;
        }


        //------------------------------------------------------------------
        // Render asset colors and flags
        //------------------------------------------------------------------
        if ((planningCanvas.isPrefShowColors() || planningCanvas.isPrefShowFlags()) ) {

            // Colour swatches from Tile.getColorsA and lock icons for delete, geometry and
            // sequence locks are collected separately, so their order can depend on the page side.
            List<Box> boxes = new ArrayList<Box>();
            List<Box> colorIconBoxes = new ArrayList<Box>();
            if (planningCanvas.isPrefShowColors())
            {
                Color[] colors = Tile.getColorsA(element);
                for (Color color : colors) {
                    Icon icon = ColorIcon.get8x8ColorIcon(color);
                    IconBox iconBox = new IconBox(icon);
                    colorIconBoxes.add(iconBox);
                }
            }

            List<Box> lockedIconBoxes = new ArrayList<Box>();
            if (planningCanvas.isPrefShowFlags())
            {
                // The lock icons are picked for contrast with bgColor, which is gray when the main
                // selection is drawn.
                Color iconBgColor = bgColor;

                if (element.getIsDeleteLocked())
                {
                    Icon icon = getLockedDeleteIcon(iconBgColor);
                    IconBox deletedIconBox = new IconBox(icon);
                    lockedIconBoxes.add(deletedIconBox);
                }

                if (element.isGeometryLocked())
                {
                    Icon icon = getLockedGeometryIcon(iconBgColor);
                    IconBox geometryIconBox = new IconBox(icon);
                    lockedIconBoxes.add(geometryIconBox);
                }

                if (element.isSequenceLocked())
                {
                    Icon icon = getLockedSequenceIcon(iconBgColor);
                    IconBox sequenceIconBox = new IconBox(icon);
                    lockedIconBoxes.add(sequenceIconBox);
                }
            }

            // Unknown side: colours then locks from the left. Right page: a strut fills the rest
            // of the page width so the icons end flush right, in the order locks then colours; for
            // example, icons totalling 24 pixels on a 100-pixel page give a 76-pixel strut. Left
            // page: a leftSpace strut is added first unless a sheet starts or passes its centre
            // here.
            if (isRightSide == null)
            {
            	boxes.addAll(colorIconBoxes);
            	boxes.addAll(lockedIconBoxes);
            }
            else if (isRightSide.booleanValue())
            {
                int boxesWidth = 0;
                for (Box box : lockedIconBoxes) {
                    boxesWidth += box.getPreferredWidth(g2);
                }
                for (Box box : colorIconBoxes) {
                    boxesWidth += box.getPreferredWidth(g2);
                }

                boxes.add(new HStrutBox(elementWidth - boxesWidth));
                boxes.addAll(lockedIconBoxes);
                boxes.addAll(colorIconBoxes);
            }
            else
            {
                if (!afterSheetChange && !afterSheetCenter)
                {
                    boxes.add(new HStrutBox(leftSpace));
                }

                boxes.addAll(colorIconBoxes);
                boxes.addAll(lockedIconBoxes);
            }


            HBox contentBox = new HBox(boxes);

            // With both flags false the box starts at -leftSpace and is exactly the outer width
            // wide, so the icon row spans the whole cell.
            drawRangeBox(g2, contentBox, false, false);

            g2.translate(0, 16);
            translatedHeight += 16;
        }


        //------------------------------------------------------------------
        // Render balk for number of region variants on/non on page
        //------------------------------------------------------------------
        if (planningCanvas.isPrefRegionBalk()) {

            // Region band: the count of defined regions and how many have no placed variant, drawn
            // on a fixed gold background only when at least one region is defined.
            int countAllDefinedRegions = getAllDefinedRegions();
            int countPlacedRegions = getPlacedRegionVariantCount();

            if (countAllDefinedRegions > 0) {

                // Builds for example "3 regions (1 empty)" from 3 defined and 2 placed regions,
                // using the localized words for region, regions and empty; the bracket part is
                // dropped when every region is placed.
                StringBuffer buf = new StringBuffer(11);
                String region = countAllDefinedRegions == 1 ?
                        planningCanvas.getAppSession().getLocalizedString("region") :
                            planningCanvas.getAppSession().getLocalizedString("regions");

                buf.append(countAllDefinedRegions).append(' ').append(region).append(' ');
                if (countAllDefinedRegions - countPlacedRegions > 0) {
                    buf.append('(').append(countAllDefinedRegions - countPlacedRegions)
                    .append(' ').append(planningCanvas.getAppSession().getLocalizedString("empty")).append(')');
                }

                List<Box> boxes = new ArrayList<Box>();
                Color fgColor = Colors.getForegroundColor(elementRangeColor);
                boxes.add(new TextBox(buf.toString(), g2.getFont(), fgColor));

                HBox contentBox = new HBox(boxes);

                BackgroundBox backgroundBox = new BackgroundBox(contentBox, new Color(218, 165, 32), planningCanvas.isPrintMode(), false);
                ShadowBox.Mode mode = ShadowBox.mode(isFirstInRow || isAfterElementRangeChange, isLastInRow || isBeforeElementRangeChange);
                ShadowBox shadowBox = new ShadowBox(backgroundBox, mode);
                HBox root = new HBox(Arrays.asList(shadowBox));

                drawRangeBox(g2, root, false, false);
                
                // Stores the band's vertical offset from the tile top, the current
                // translatedHeight.
                setRegionVariantBalkYStart(translatedHeight);               
            }

            // The band's 16 pixels are reserved even when no region is defined, keeping the rows
            // aligned.
            g2.translate(0, 16);
            translatedHeight += 16;
        }



        //------------------------------------------------------------------
        // Render output-channel
        //------------------------------------------------------------------
        if (planningCanvas.isPrefShowOutputChannel()) {

            // Text above the page comes from the canvas formula evaluated on the asset and element
            // XML. A failing or null result falls back to the category or output channel line, and
            // the evaluator is cleared in finally so these bindings never reach the next
            // evaluation.
            String text = null;
            Expr textAboveExpr = planningCanvas.getTextAboveExpr();
            if (textAboveExpr != null) {
                planningCanvas.getExprEvaluator().putXml("", asset.xml());
                planningCanvas.getExprEvaluator().putXml("asset_element", element.xml());

                try {
                    Object value = planningCanvas.getExprEvaluator().evalExpr(textAboveExpr);
                    if (value != null) {
                        text = value.toString();
                    }
                } catch (Exception e) {
                    logger.warning("Error while evaluating formula: " + e);
                    logger.log(Level.FINER,"Error while evaluating formula", e);
                }
                finally {
                    planningCanvas.getExprEvaluator().clear();
                    if (text == null) {
                        text = getDomainInfoLine();
                    }
                }
            }
            else {
                text = getDomainInfoLine();
            }

            if (text != null) {
                // The text is clipped to one 14-pixel line and passed through getText with the
                // page width. Right pages and pages of unknown side align it right; Math.max keeps
                // an overwide string starting at 0.
                orgClip = g2.getClip();
                g2.clipRect(0, 0, elementWidth, 14);

                text = getText(text, g2.getFontMetrics(), elementWidth);
                int xpos = pageElementXOffset;
                if (isRightSide == null || isRightSide.booleanValue())
                {
                    xpos = Math.max(0, elementWidth - SwingUtilities.computeStringWidth(g2.getFontMetrics(), text));
                }
                g2.drawString(text, xpos, getTextAscent(g2, text));
                g2.setClip(orgClip);
            }
            g2.translate(0, 16);
            translatedHeight += 16;
        }


        //------------------------------------------------------------------
        // Render Place Holders Before and Titel
        //------------------------------------------------------------------
        if (planningCanvas.isPrintMode() && planningCanvas.isPrefPrintStickersAndInsertions()) {
            // Print mode with stickers reserves two empty 16-pixel rows; render3 later draws the
            // insert note in the first and the sticker in the second.
            g2.translate(0, 16);
            translatedHeight += 16;
        }

        if (planningCanvas.isPrintMode() && planningCanvas.isPrefPrintStickersAndInsertions()) {
            g2.translate(0, 16);
            translatedHeight += 16;
        }


        //------------------------------------------------------------------
        // Render element
        //------------------------------------------------------------------
        g2.translate(0, yTopOffset - translatedHeight);
        // The first translate moves from below the bands to the element top at yTopOffset; this
        // one moves below the element, where the paging text goes.
        g2.translate(0, elementHeight);

        // Measured from the element top; used later to size the filter overlay and to return to
        // the element top.
        int translatedHeight2 = elementHeight;

        //------------------------------------------------------------------
        // Render paging
        //------------------------------------------------------------------
        if (planningCanvas.isPrefShowPaging()) {

            // Text below the page: the canvas formula if set, with the same evaluator handling and
            // fallback as above, otherwise the formatted paging number.
            String pagingStr = null;
            Expr textBelowExpr = planningCanvas.getTextBelowExpr();
            if (textBelowExpr != null) {
                planningCanvas.getExprEvaluator().putXml("", asset.xml());
                planningCanvas.getExprEvaluator().putXml("asset_element", element.xml());
                try {
                    Object value = planningCanvas.getExprEvaluator().evalExpr(textBelowExpr);
                    if (value != null) {
                        pagingStr = value.toString();
                    }
                } catch (Exception e) {
                    logger.warning("Error while evaluating formula: " + e);
                    logger.log(Level.FINER,"Error while evaluating formula", e);
                }
                finally {
                    planningCanvas.getExprEvaluator().clear();
                    if (pagingStr == null) {
                        pagingStr = getPagingStr();
                    }
                }
            }
            else {
                pagingStr = getPagingStr();
            }

            if (pagingStr != null) {
                // Right pages and pages of unknown side align the number flush with the page's
                // right edge.
                int xpos = pageElementXOffset;
                if (isRightSide == null || isRightSide.booleanValue())
                {
                    xpos = elementWidth - SwingUtilities.computeStringWidth(g2.getFontMetrics(), pagingStr);
                }
                g2.drawString(pagingStr, xpos, Math.round(getTextAscent(g2, pagingStr)));
            }

            g2.translate(0, 16);
            translatedHeight2 += 16;
        }

        // Back to the element top, the origin that renderElement expects.
        g2.translate(0, -translatedHeight2);



        //------------------------------------------------------------------
        // Render Filtered Assets
        // Here the full height of tile and no margin is considered
        //------------------------------------------------------------------
        if (!planningCanvas.isFilteredAsset(asset))
        {
            // When the canvas reports the asset as not filtered, a filter-coloured rectangle
            // covers the cell from its top-left corner down through the paging row. It is as wide
            // as the sheet band when this page starts a sheet, or as wide as the range band when
            // the page starts an element range.
            Color orgColor = g2.getColor();
            g2.setColor(planningCanvas.filterBackgroundColor);

            int width = calculateWidthToDraw(afterSheetChange, outerBounds.width);
            if ((planningCanvas.isPrefShowElementRanges()) && (isElementRange) && (width == outerBounds.width) && isAfterElementRangeChange) {
            	width = calculateWidthToDrawByElemRange(g2, isAfterElementRangeChange, outerBounds.width);
            }

            g2.fillRect(-leftSpace, -yTopOffset, width, yTopOffset + translatedHeight2);
            g2.setColor(orgColor);
        }


        //------------------------------------------------------------------
        // Render main content
        //------------------------------------------------------------------
        g2.translate(pageElementXOffset, 0);
        // The page content is drawn at the element's horizontal offset and then translated back,
        // so the steps below work in cell coordinates again.
        renderElement(g2, false, isPaintingDragImage);
        g2.translate(-pageElementXOffset, 0);

        // Returns to the tile top; the text fields are placed from the outer bounds' height,
        // measured from there.
        g2.translate(0, -yTopOffset);

        if (planningCanvas.isRenderTextInfos())
        {
            Color c = g2.getColor();
            g2.setColor(Colors.getForegroundColor(planningCanvas.getBackgroundColor()));
            renderTextFields(g2);
            g2.setColor(c);
        }

        // Undoes the initial leftSpace translation; the target marks below use cell coordinates
        // and add leftSpace themselves.
        g2.translate(-leftSpace, 0);

        //------------------------------------------------------------------
        // Render Selection of internal target in the most left column
        //------------------------------------------------------------------
        if (equals(planningCanvas.getSelectedInternalTarget()))
        {
            // Internal target: a 2-pixel vertical line at the left of the page column, spanning
            // the whole cell height.
            Stroke orgStroke = g2.getStroke();
            g2.setStroke(new BasicStroke(2));
            g2.drawLine(leftSpace + 1, 0, leftSpace + 1, outerBounds.height);
            g2.setStroke(orgStroke);
        }

        //------------------------------------------------------------------
        // Render external target (gray, rectangle around element)
        //------------------------------------------------------------------
        if (equals(planningCanvas.getSelectedExternalTarget())) {
            // External target: a 4-pixel gray frame inset by 2 pixels around the cell height at
            // the page's horizontal position.
            Color orgColor = g2.getColor();
            Stroke orgStroke = g2.getStroke();
            g2.setColor(Color.GRAY);
            g2.setStroke(new BasicStroke(4));

            g2.translate(pageElementXOffset, 0);
            g2.drawRect(leftSpace + 2, 2, elementWidth - 4, outerBounds.height - 4);
            g2.translate(-pageElementXOffset, 0);

            g2.setColor(orgColor);
            g2.setStroke(orgStroke);
        }
    }

	private String getPagingStr() {
		// PageNumberFormatter builds the text from the element's page number, format, prefix and
		// paging-start flag.
		return PageNumberFormatter.formatPageNumber(element.getPaging(), element.getPagingFormat(), element.getPagingPrefix(), element.getIsPagingStart());
	}

	private String getDomainInfoLine() {
        // A blank category is treated as null before MiscUtil.dflt receives it together with the
        // channel name.
        String channelName = planningCanvas.getElementOutputChannelName(element);
        String categoryName = element.getCategory();
        if (categoryName != null && categoryName.trim().length() == 0) {
            categoryName = null;
        }
        return MiscUtil.dflt(categoryName, channelName);
	}

	/**
	 * Chooses the horizontal extent of a band. With pageElementXOffset 0, leftSpace 10, page width
	 * 100 and outer width 120: start and end give x 0 and width 100; neither gives x -10 and width
	 * 120; start only gives x 0 and width 110; end only gives x -10 and width 110.
	 */
	private void drawRangeBox(Graphics2D g2, Box box, boolean isStartOfRange, boolean isEndOfRange)
	{
		int xp = isStartOfRange ? pageElementXOffset : -leftSpace;
		int ww = isEndOfRange ? pageElementXOffset + elementWidth - xp : getOuterBounds().width - leftSpace - xp;
		paintRangeBox(g2, box, xp, ww);
	}

	/**
	 * Calculates correct size of element range sign depending on text size and shows element range sign over the page.
	 * @param isStartOfRange true if sign starts here.
	 * @param isEndOfRange true if sign ends here.
	 */
	private void drawRangeBoxElemRanges(Graphics2D g2, Box box, boolean isStartOfRange, boolean isEndOfRange)
	{
		// Same extent as drawRangeBox, then possibly multiplied so the range text fits on a
		// starting page.
		int xp = isStartOfRange ? pageElementXOffset : -leftSpace;
		int ww = isEndOfRange ? pageElementXOffset + elementWidth - xp : getOuterBounds().width - leftSpace - xp;
		ww = calculateWidthToDrawByElemRange(g2, isStartOfRange, ww);
		paintRangeBox(g2, box, xp, ww);
	}

	/**
	 * Calculates correct size of sheet and shows sheet sign over page range.
	 *
	 * @param isStartOfRange  true if sign starts here.
	 * @param isEndOfRange true if sign ends here.
	 */
	private void drawRangeBoxSheet(Graphics2D g2, Box box, boolean isStartOfRange, boolean isEndOfRange)
	{
		// Same extent as drawRangeBox, then possibly multiplied by calculateWidthToDraw so the
		// sheet band covers its half of the sheet from this page.
		int xp = isStartOfRange ? pageElementXOffset : -leftSpace;
		int ww = isEndOfRange ? pageElementXOffset + elementWidth - xp : getOuterBounds().width - leftSpace - xp;
		ww = calculateWidthToDraw(isStartOfRange, ww);
		paintRangeBox(g2, box, xp, ww);
	}

	/**
	 * Calculates correct size of sheet to draw width.
	 * @param isStartOfRange  true if sign starts here.
	 * @return calculated width.
	 */
	private int calculateWidthToDraw(boolean isStartOfRange, int width)
	{
		// Returns width unchanged unless a sheet is set and this page starts the band, or follows
		// the sheet centre without the sheet ending here. Otherwise it counts the pages in the
		// relevant half of the sheet, minus one if more than one, and caps that count by the tiles
		// left in the row. Example: 16 pages with no first-half count gives 8, so 7 remain; with
		// row length 10 and index 5 this becomes 5, and a width of 120 returns 600.
		if ((!isStartOfRange && (!afterSheetCenter || beforeSheetChange)) || sheet == null)
		{
			return width;
		}

		// The sheet's first-half count is used only if strictly between 0 and its page total;
		// otherwise half the total, rounded down by integer division, so 15 pages give 7.
		int countOfPages = (sheet.getFirstHalfPages() > 0 && sheet.getFirstHalfPages() < sheet.getPages())
								? sheet.getFirstHalfPages() : sheet.getPages() / 2;
		if (isSecondHalfPage)
		{
			countOfPages = sheet.getPages() - countOfPages;
		}
		if (countOfPages > 1)
		{
			countOfPages--;
		}
		if (rowLength > 0 && indexInRow >= 0)
		{
			countOfPages = Math.min(countOfPages, rowLength - indexInRow);
		}
		return countOfPages * width;
	}

	/**
	 * Calculates correct size of element range sign depending on text size.
	 * @param isStartOfRange true if sign starts here.
	 * @return calculated width.
	 */
	private int calculateWidthToDrawByElemRange(Graphics2D g2, boolean isStartOfRange, int width)
	{
		// Measures the range text plus one pixel. Only on a range's starting page with known
		// position, and only when the text does not fit, the width is multiplied by the pages left
		// in the range, capped by those left in the row. Example: text 150, width 100, rangeEnd 4,
		// indexInRange 1 gives 3 pages; with row length 6 and index 4 the cap makes 2, returning
		// 200.
		FontMetrics metrics = g2.getFontMetrics(g2.getFont());
		int textWidth = metrics.stringWidth(elementRangeText);
		textWidth = textWidth + 1;
		if (isStartOfRange)
		{
			if (rangeEnd > 0 && indexInRange >= 0)
			{
				if (textWidth >= width)
				{
					int countOfPages = rangeEnd - indexInRange;
					if (rowLength > 0 && indexInRow >= 0)
					{
						countOfPages = Math.min(countOfPages, rowLength - indexInRow);
					}
					width = countOfPages * width;
				}
			}
		}
		return width;
	}

	/**
	 * Paint range box.
	 */
	private void paintRangeBox(Graphics2D g2, Box box, int xp, int ww)
	{
        	// Every band box is laid out 14 pixels high at y 0 of the current translation, and
        	// painted on a copy so state changed by the box's painting does not reach g2.
        	box.layout(g2, xp, 0, ww, 14); // graphics already translated: only coordinates within this tile are requited
        	Graphics2D tmp = (Graphics2D)g2.create();
        	box.paint(tmp);
        	tmp.dispose();
	}

	private TextBox createSheetInfoTextBox(Graphics2D g2, Color fgColor)
    {
        // Only target-type views with a sheet get a label; all others receive an empty TextBox, so
        // the surrounding icons and fillers lay out the same way.
        if (sheet != null && planningCanvas.getElementType() == AssetTyping.AssetRelType.TARGET)
        {
            // The formula is evaluated against the asset and sheet XML at most once per tile.
            // Whatever is stored here, including the sheet-name fallback, is reused on every later
            // paint.
            if (sheetInfoStr == null) {
                Expr sheetInfoExpr = planningCanvas.getSheetInfoExpr();
                if (sheetInfoExpr != null) {
                    planningCanvas.getExprEvaluator().putXml("", asset.xml());
                    planningCanvas.getExprEvaluator().putXml("sheet", sheet.xml());
                    try {
                        Object value = planningCanvas.getExprEvaluator().evalExpr(sheetInfoExpr);
                        if (value != null) {
                            sheetInfoStr = value.toString();
                        }
                    } catch (Exception e) {
                        logger.warning("Error while evaluating formula: " + e);
                        logger.log(Level.FINER,"Error while evaluating formula", e);
                    }
                    finally {
                        planningCanvas.getExprEvaluator().clear();
                    }
                }
            }
            if (sheetInfoStr == null) {
            	sheetInfoStr = sheet.getName();
            }
    		return new TextBox(sheetInfoStr, g2.getFont(), fgColor);
        }
        else
        {
            return new TextBox("", g2.getFont(), fgColor);
        }
    }

	/**
	 * Second rendering process
	 * Renders the sub elements
	 */
    public void render2(Graphics2D g2, int pageTileWidth, boolean isPaintingDragImage) {
		// Second pass for sub-elements: moves to the element's top-left corner, calls
		// renderSubElements and reverses every translation in the same order, leaving g2 as it
		// came in.
		if (element == null) {
			return;
		}

		g2.translate(pageElementXOffset + leftSpace, 0);

		if (planningCanvas.isPrintMode()) {
		    g2.setFont(planningCanvas.getPrintFontElement());
		}

		int translatedHeight = planningCanvas.getYTopOffset();

		g2.translate(0, translatedHeight);

		renderSubElements(g2, pageTileWidth, isPaintingDragImage);

		g2.translate(0, -translatedHeight);

		g2.translate(-pageElementXOffset - leftSpace, 0);
	}

	/**
	 * 3. rendering process
	 * Renders stickers and inserts
	 */
	public void render3(Graphics2D g2) {
		// Third pass. In print mode with stickers it starts 32 pixels above the element top, at
		// the two rows render reserved, and after the two 16-pixel steps it is again at the
		// element top. So renderStickersAndInserts always runs at the element top, with or without
		// the notes.
		if (element == null) {
			return;
		}

		g2.translate(leftSpace, 0);

		if (planningCanvas.isPrintMode()) {
		    g2.setFont(planningCanvas.getPrintFontElement());
		}

		int translatedHeight = planningCanvas.getYTopOffset();

        //------------------------------------------------------------------
        // Render Place Holders Before and Titel
        //------------------------------------------------------------------

		if (planningCanvas.isPrintMode() && planningCanvas.isPrefPrintStickersAndInsertions()) {
		    translatedHeight = planningCanvas.getYTopOffset() - 32;
		}
        g2.translate(0, translatedHeight);

		if (planningCanvas.isPrintMode() && planningCanvas.isPrefPrintStickersAndInsertions()) {
		    String insertion = getInsertBeforeRec(this);
		    if (insertion != null && insertion.length() > 0) {
		        Box tb = new TextBox(insertion, g2.getFont(), Colors.getForegroundColor(planningCanvas.getPrintInsertionBg()), 2, 0);
		        Box b = new BackgroundBox(tb, planningCanvas.getPrintInsertionBg(), planningCanvas.isPrintMode(), true);
		        int w = b.getPreferredWidth(g2);
		        int x;
	            // The insert note refers to the boundary before this page, so it is centred on the
	            // page's left edge (x = -w/2). The first tile in a row aligns it left and the last
	            // aligns it right, so it does not stick out of the row.
	            if (isFirstInRow) {
	                x = 0;
	            }
	            else if (isLastInRow) {
	                x = elementWidth - w;
	            }
	            else {
	                x = - w / 2;
	            }
		        b.layout(g2, x, 0, w, 14);
		        b.paint(g2);
		    }

	        g2.translate(0, 16);
	        translatedHeight += 16;
		}

		if (planningCanvas.isPrintMode() && planningCanvas.isPrefPrintStickersAndInsertions()) {
		    String sticker = getStickerRec(this);
		    if (sticker != null && sticker.length() > 0) {
		        Box tb = new TextBox(sticker, g2.getFont(), Colors.getForegroundColor(planningCanvas.getPrintStickerBg()), 2, 0);
		        Box b = new BackgroundBox(tb, planningCanvas.getPrintStickerBg(), planningCanvas.isPrintMode(), true);
		        int w = b.getPreferredWidth(g2);
		        // The sticker is centred on the page, then clamped only at row ends. Example: page
		        // width 100 and note width 40 give x 30; a 140-wide note gives x -20, moved to 0
		        // on the first tile of a row.
		        int x = elementWidth / 2 - w / 2;

		        if (isFirstInRow && x < 0) {
		            x = 0;
		        }
		        else if (isLastInRow && x + w > elementWidth) {
                    x = elementWidth - w;
                }
		        b.layout(g2, x, 0, w, 14);
		        b.paint(g2);
		    }

	        g2.translate(0, 16);
	        translatedHeight += 16;
		}

        g2.translate(pageElementXOffset, 0);
        renderStickersAndInserts(g2);
        g2.translate(-pageElementXOffset, 0);
		g2.translate(0, -translatedHeight);

        g2.translate(-leftSpace, 0);
	}

	/**
	 * 4. rendering process
	 * Renders shadow and marker
	 */
	public void render4(Graphics2D g2, boolean isPaintingDragImage) {
		// Fourth pass on a copy of g2: the first/last page shadow (isFirst is true only for right
		// pages), then the range marker registered under index + 1 when markers are shown.
		checkCancelRendering();
    	g2 = (Graphics2D)g2.create();

		if (element == null) {
			return;
		}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

		g2.translate(leftSpace, 0);
		int elementYOffset = planningCanvas.getYTopOffset();
		if (planningCanvas.isPrefShowPaging()) {
		}
		boolean isFirst = isRightSide != null && isRightSide.booleanValue();
		Shadow.drawFirstLastPageShadow(g2, pageElementXOffset, elementYOffset, elementWidth, elementHeight, isFirst);

		if (planningCanvas.isPrefShowRangeMarkers()) {
	        Map<Integer, PageMarker> markerMatching = planningCanvas.getMarkerMatching();
	        PageMarker marker = markerMatching.get(index+1);
	        if (marker != null) {
	        	paintMarker(g2, marker, elementYOffset);
	        }
        }
		g2.dispose();
	}

    /**
     * Draws a range marker as a dashed vertical line at the page's right edge with a labelled oval
     * at mid-height. On right pages the line is moved right by the horizontal tile margin, into
     * the gap between pages. Colour, stroke and font are restored at the end.
     */
    private void paintMarker(Graphics2D g2, PageMarker marker, int elementYOffset) {
		boolean isFirst = isRightSide != null && isRightSide.booleanValue();
		Color lineColorBlack = new Color(0, 0, 0, 128);
		Color lineColorWhite = new Color(255, 255, 255, 128);
		Color textColor = new Color(0, 0, 0, 255);
		Color textBgrColor = new Color(255, 255, 255, 255);
		String text = null;
		if (marker.getLabelExpression() != null) {
	    	// The evaluator is cleared before binding the asset and element, and again in finally;
	    	// the marker's plain label is the fallback when the expression fails or yields null.
	    	planningCanvas.getExprEvaluator().clear();
	    	planningCanvas.getExprEvaluator().putXml("", asset.xml());
	    	planningCanvas.getExprEvaluator().putXml("asset_element", element.xml());
	    	try {
	    		Object value = planningCanvas.getExprEvaluator().evalExpr(marker.getLabelExpression());
	    		if (value != null) {
	    			text = value.toString();
	    		}
	        } catch (Exception e) {
	            logger.warning("Error while evaluating marker label-expression: " + e);
	            logger.log(Level.FINER,"Error while evaluating marker label-expression", e);
	        }
	        finally {
	        	planningCanvas.getExprEvaluator().clear();
	    		if (text == null) {
	    			text = marker.getLabel();
	    		}
	        }
		} else {
			text = marker.getLabel();
		}
		Font font = g2.getFont();
		// Padding grows with the page: max(4, height / 50), so a 600-pixel page gives 12, and the
		// marker font is at least twice that, 24.
		int strBgrOffset = Math.max(4, (elementHeight/50));
		int fontSize = Math.max(font.getSize(), strBgrOffset*2);
		Font markerFont = new Font(font.getName(), font.getStyle(), fontSize);
		
		g2.setFont(markerFont); 	
		int textWidth = g2.getFontMetrics().stringWidth(text);
		int textHeight = g2.getFontMetrics().getAscent();
		// The oval is as tall as the font line plus three paddings, and at least that wide, but
		// wider when the label is longer.
		int ovalW = Math.max(g2.getFontMetrics().getHeight() + 3*strBgrOffset, textWidth);
		int ovalH = g2.getFontMetrics().getHeight() + 3*strBgrOffset;
		int markerX = pageElementXOffset + elementWidth;
		if (isFirst) {
			markerX += planningCanvas.getHorizontalTileMargin();
		}

		int yOffsetBottom = planningCanvas.getVerticalTileMargin();
		int yOffsetTop = yOffsetBottom;
		// The dashed line runs from one vertical margin above the element to one margin below it.
		int markerYBottom = elementYOffset + elementHeight + yOffsetBottom;
		
		//--------- prepare intialization graphical objects for drawing
		Color tmpColor = g2.getColor();
		Stroke tmpStroke = g2.getStroke();
		float[] dash1 = {3.0f}; 
		Stroke sDash = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, 
				 								 dash1, 0.0f);
		
		//---------- draw the dark lines
		g2.setStroke(sDash);
		// Two dark dash lines one pixel apart, each broken around the oval at the vertical centre
		// of the element.
		g2.setColor(lineColorBlack);
		g2.drawLine(markerX - 1, elementYOffset - yOffsetTop, markerX - 1, elementYOffset + elementHeight/2 - ovalH/2);
		g2.drawLine(markerX - 1, elementYOffset + elementHeight/2 + ovalH/2, markerX - 1, markerYBottom); 
		g2.drawLine(markerX, elementYOffset - yOffsetTop, markerX, elementYOffset + elementHeight/2 - ovalH/2);
		g2.drawLine(markerX, elementYOffset + elementHeight/2 + ovalH/2, markerX, markerYBottom); 
		
		//---------- draw the light lines
		g2.setStroke(sDash);
		// The light lines repeat the dark ones with their upper ends 3 pixels lower, giving a
		// contrasting dash on both light and dark pages.
		g2.setColor(lineColorWhite);
		g2.drawLine(markerX - 1, elementYOffset - yOffsetTop + 3, markerX - 1, elementYOffset + elementHeight/2 - ovalH/2); 
		g2.drawLine(markerX - 1, elementYOffset + elementHeight/2 + ovalH/2 + 3, markerX - 1, markerYBottom); 
		g2.drawLine(markerX, elementYOffset - yOffsetTop + 3, markerX, elementYOffset + elementHeight/2 - ovalH/2); 
		g2.drawLine(markerX, elementYOffset + elementHeight/2 + ovalH/2 + 3, markerX, markerYBottom); 
		
		//---------- draws anyway oval and string
		int strX = markerX - textWidth/2;
		// Baseline puts the ascent centred on the element's middle, raised by a fifteenth of the
		// ascent.
		int strY = elementYOffset + elementHeight/2 + textHeight/2 - textHeight/15;
		g2.setColor(textBgrColor);
		g2.fillOval(markerX - ovalW/2 - 1, elementYOffset + elementHeight/2 - ovalH/2, ovalW, ovalH);
		
		g2.setColor(textColor);
		// BasicStroke cap and join value 1 are CAP_ROUND and JOIN_ROUND: a solid 1-pixel line, so
		// the oval border is not dashed.
		g2.setStroke(new BasicStroke(1f, 1, 1)); // sets the stroke to non-dashed stroke, is needed for drawing oval
		g2.drawOval(markerX - ovalW/2 - 1, elementYOffset + elementHeight/2 - ovalH/2, ovalW, ovalH); // draw the border color of the oval
		g2.drawString(text, strX, strY);
	
		//------- clean up
	    g2.setStroke(tmpStroke);
		g2.setColor(tmpColor);
		g2.setFont(font);
		
    }

    @Override
	public Rectangle getOuterBounds()
    {
        return outerBounds;
    }

    @Override
    public Rectangle getOverallBounds() {
        // Computed once and cached. It is shifted by leftSpace and the top offset, then grown up
        // to the tile top at x = leftSpace and down by the bottom offset. With an insert note it
        // also reaches a point scaled from 10% of the page width, and a placeholder tile is at
        // least one tile width wide.
        if (overallBounds == null) {
            overallBounds = new Rectangle(super.getOverallBounds());

            int yOffset = planningCanvas.getYTopOffset();
            overallBounds.translate(leftSpace, yOffset);
            overallBounds.add(leftSpace, 0);
            overallBounds.height += planningCanvas.getYBottomOffset();

            if (element != null) {
                // space for insert before note
                String insertBefore = element.getInsertBefore();
                if (insertBefore != null && insertBefore.length() > 0) {
                    int ww = (int)Math.round((elementWidth * 0.2f) / 2 * planningCanvas.getScale());
                    overallBounds.add(ww, 0);
                }
            }
            else {
                overallBounds.width = Math.max(overallBounds.width, planningCanvas.getTileWidth());
            }
        }

        return overallBounds;
    }



  public void setOuterBoundsAndInitSubTiles(Rectangle outerBounds)  {
	// Must follow init, which sets elementWidth and leftSpace. A left page is pushed right: outer
	// width 130, page 100, leftSpace 21 give pageElementXOffset 9. bounds is then the page itself,
	// shifted by leftSpace plus that offset and the top offset, narrowed by the horizontal margin,
	// and as tall as the element in millimetres times scale. initSubTiles runs last, on the new
	// bounds.
	this.outerBounds = outerBounds;
	pageElementXOffset = 0;
	if (isRightSide != null && isRightSide.booleanValue() == false) {
		pageElementXOffset = outerBounds.width - elementWidth - leftSpace;
	}
	bounds = (Rectangle)outerBounds.clone();
	bounds.x += leftSpace + pageElementXOffset;
	bounds.y += planningCanvas.getYTopOffset();
	bounds.width -= planningCanvas.getHorizontalTileMargin();
	if (element != null) {
		// This height is not clamped to the 10-pixel minimum that init applies to elementHeight.
		bounds.height = (int)Math.round(element.getHeightMm() * planningCanvas.getScale());
	} else {
		bounds.height = 0;
	}

	initSubTiles();
  }

  public int getLeftSpace()
  {
      return leftSpace;
  }

  @Override
  public boolean isPageTile()
  {
      return true;
  }

  @Override
  public int getPageIndex()
  {
      // The element's page number, or -1 for a placeholder tile.
      if (element != null)
      {
          return element.getPaging();
      }
      else
      {
          return -1;
      }
  }

  @Override
  public void init()  {
	// Page size in pixels is millimetres times the canvas scale, at least 10 pixels each way; for
	// example 210 mm at scale 0.5 gives 105. A null element keeps the inherited sizes.
	if (element != null) {
		asset = element.getAssetDTO();
		elementWidth = (int)Math.round(element.getWidthMm() * planningCanvas.getScale());
		elementHeight = (int)Math.round(element.getHeightMm() * planningCanvas.getScale());
		// minimum size
		elementWidth = Math.max(elementWidth, 10);
		elementHeight = Math.max(elementHeight, 10);
	}
	isRightSide = PlanningCanvas.isRightSide(element);
	if (isRightSide == null) {
		// Integer half of the margin: a margin of 21 gives 10, while a left page gets the full
		// margin plus one, 22.
		leftSpace = Math.round(planningCanvas.getHorizontalTileMargin() / 2);
	} else if (isRightSide.booleanValue()) {
		leftSpace = 0;
	} else {
		leftSpace = planningCanvas.getHorizontalTileMargin() + 1;
	}
  }

	public Sheet getSheet()
	{
		return sheet;
	}

	public void setSheet(Sheet sheet)
	{
		this.sheet = sheet;
	}

	public boolean isAfterSheetChange() {
		return afterSheetChange;
	}

	public void setAfterSheetChange(boolean afterSheetChange) {
		this.afterSheetChange = afterSheetChange;
	}

	public boolean isBeforeSheetChange() {
		return beforeSheetChange;
	}

	public void setBeforeSheetChange(boolean beforeSheetChange) {
		this.beforeSheetChange = beforeSheetChange;
	}

	public boolean isAfterSheetCenter() {
		return afterSheetCenter;
	}

	public void setAfterSheetCenter(boolean afterSheetCenter) {
		this.afterSheetCenter = afterSheetCenter;
	}

	public boolean isBeforeSheetCenter() {
		return beforeSheetCenter;
	}

	public void setBeforeSheetCenter(boolean beforeSheetCenter) {
		this.beforeSheetCenter = beforeSheetCenter;
	}

    private void renderTextFields(Graphics2D g2)
    {
        // Text fields appear only in target-type views with at least one of the four options on.
        // They are stacked upward from the bottom of the cell: child annotation, child
        // description, parent annotation, parent description, each taking its height plus a
        // 12-pixel header row.
        if (planningCanvas.getElementType() == AssetTyping.AssetRelType.TARGET &&
            planningCanvas.isRenderTextInfos())
        {
            if (!planningCanvas.isPrefShowParentAnnotations() &&
                !planningCanvas.isPrefShowParentDescriptions() &&
                !planningCanvas.isPrefShowChildAnnotations() &&
                !planningCanvas.isPrefShowChildDescriptions()) {
                return;
            }

            // Headers are only rendered at row start
            boolean renderHeader = isFirstInRow;

            // Distance from the cell bottom already used by lower boxes; each enabled option adds
            // its full height plus 12 even when nothing is drawn, so the rows line up across
            // tiles.
            int yOffset = 0;

            if (subTiles != null && subTiles.length == 1 &&
                planningCanvas.isPrefShowChildAnnotations()) {

                // Child texts come from the single sub-tile only; with none or several sub-tiles
                // the space is still reserved but left empty.
                Tile subTile = subTiles[0];

                int height = planningCanvas.isPrintMode()
                    ? planningCanvas.getPrefPrintChildAnnotationHeight()
                            : planningCanvas.getPrefChildAnnotationHeight();
                if (subTile.getElement() != null) {
                    String text = subTile.getElement().getAnnotation();
                    renderTextBox(g2, this, text, height, yOffset);
                }
            }
            if (planningCanvas.isPrefShowChildAnnotations()) {
                int height = planningCanvas.isPrintMode()
                    ? planningCanvas.getPrefPrintChildAnnotationHeight()
                            : planningCanvas.getPrefChildAnnotationHeight();
                yOffset += height + 12;
            }
            if (renderHeader && planningCanvas.isPrefShowChildAnnotations())  {
                // The header is painted after yOffset has grown, so it sits in the 12-pixel row
                // directly above its box.
                paintTextBoxHeader(g2, this, "planning_child_annotations", yOffset);
            }

            if (subTiles != null && subTiles.length == 1 &&
                planningCanvas.isPrefShowChildDescriptions()) {

                int height = planningCanvas.isPrintMode()
                ? planningCanvas.getPrefPrintChildDescriptionHeight()
                        : planningCanvas.getPrefChildDescriptionHeight();

                Tile subTile = subTiles[0];
                if (subTile.getElement() != null) {
                    String text = subTile.getElement().getDescription();
                    renderTextBox(g2, this, text, height, yOffset);
                }
            }
            if (planningCanvas.isPrefShowChildDescriptions()) {
                int height = planningCanvas.isPrintMode()
                    ? planningCanvas.getPrefPrintChildDescriptionHeight()
                            : planningCanvas.getPrefChildDescriptionHeight();
                yOffset += height + 12;
            }
            if (renderHeader && planningCanvas.isPrefShowChildDescriptions())  {
                paintTextBoxHeader(g2, this, "planning_child_descriptions", yOffset);
            }

            if (planningCanvas.isPrefShowParentAnnotations()) {
                String text = null;
                if (getElement() != null) {
                    text = getElement().getAnnotation();
                }
                int height = planningCanvas.isPrintMode()
                ? planningCanvas.getPrefPrintParentAnnotationHeight()
                        : planningCanvas.getPrefParentAnnotationHeight();
                // Parent texts come from this tile's element; a null element leaves the box empty.
                renderTextBox(g2, this, text, height, yOffset);
                yOffset += height + 12;
                if (renderHeader)  {
                    paintTextBoxHeader(g2, this, "planning_parent_annotations", yOffset);
                }
            }

            if (planningCanvas.isPrefShowParentDescriptions()) {
                String text = null;
                if (getElement() != null) {
                    text = getElement().getDescription();
                }
                int height = planningCanvas.isPrintMode()
                ? planningCanvas.getPrefPrintParentDescriptionHeight()
                        : planningCanvas.getPrefParentDescriptionHeight();

                renderTextBox(g2, this, text, height, yOffset);
                yOffset += height + 12;
                if (renderHeader)  {
                    paintTextBoxHeader(g2, this, "planning_parent_descriptions", yOffset);
                }
            }
        }
    }


    private void renderTextBox(Graphics2D g2, PageTile pageTile, String text, int height, int offset)
    {
        // The box's bottom sits offset plus half the vertical margin above the cell bottom. For
        // example, outer height 400, offset 0, height 60 and margin 20 give y = 330. It spans the
        // outer width minus the horizontal margin.
        Rectangle tileOuterBounds = pageTile.getOuterBounds();
        Rectangle textBounds = new Rectangle(
                0,
                tileOuterBounds.height - offset - height - planningCanvas.getVerticalTileMargin() / 2,
                pageTile.getOuterBounds().width - planningCanvas.getHorizontalTileMargin(),
                height);

        // Optimization: if visible rectangel does not intersect text box rectangle, no painting is needed.
        if (g2.getClipBounds() != null && !g2.getClipBounds().intersects(textBounds)) {
            // Skips boxes outside the current clip, and below skips null or empty text, without
            // changing g2.
            return;
        }

        if (text == null || "".equals(text)) {
            return;
        }

        PlanningCanvas.logger.fine("renderTextBox: textBounds: " + textBounds + ", text: " + text);

        Shape orgClip = g2.getClip();
        g2.clipRect(textBounds.x, textBounds.y, textBounds.width, textBounds.height);

        // Fill box
        Color orgColor = g2.getColor();
        // Light gray fill under the text, clipped to the box and restored afterwards together with
        // the colour.
        g2.setColor(new Color(240, 240, 240));
        g2.fillRect(textBounds.x, textBounds.y, textBounds.width, textBounds.height);
        g2.setColor(orgColor);

        GraphicsUtil.drawString2D(g2, text, textBounds.x + 1, textBounds.y, textBounds.width - 2, height);

        g2.setClip(orgClip);
    }

    /**
     * Places a 12-pixel header strip at offset plus half the margin above the cell bottom. Since
     * the callers' offset already includes the box height plus 12, the strip starts 12 pixels
     * above the box top.
     */
    private void paintTextBoxHeader(Graphics g2, PageTile pageTile, String headerTextKey, int offset)
    {
        Rectangle tileOuterBounds = pageTile.getOuterBounds();
        Rectangle textBounds = new Rectangle(
                0,
                tileOuterBounds.height - offset - planningCanvas.getVerticalTileMargin() / 2,
                pageTile.getOuterBounds().width - planningCanvas.getHorizontalTileMargin(),
                12);

        // Optimization: if visible rectangel does not intersect text box rectangle, no painting is needed.
        if (g2.getClipBounds() != null && !g2.getClipBounds().intersects(textBounds)) {
            return;
        }
        g2.translate(textBounds.x, textBounds.y);

        String header = planningCanvas.getAppSession().getLocalizedString(headerTextKey);
        // The larger font is applied through an AttributedString, so the header is drawn at
        // baseline 10 in that font while g2 keeps its own font; translation and font are restored
        // at the end.
        AttributedString as = new AttributedString(header);
        Font orgFont = g2.getFont();

        Font newFont = null;
        if (planningCanvas.isPrintMode()) {
            // Print mode uses the canvas's default print font; the screen header is 2 points
            // larger than the current font.
            newFont = planningCanvas.getPrintFontDefault();
        }
        else {
            newFont = orgFont.deriveFont(orgFont.getSize2D() + 2f);
        }

        as.addAttribute(TextAttribute.FONT, newFont);
        AttributedCharacterIterator styledText = as.getIterator();

        g2.drawString(styledText, 0, 10);
        g2.setFont(orgFont);
        g2.translate(-textBounds.x, -textBounds.y);
    }

	public void setIsFirstInRow(boolean flag) {
		isFirstInRow = flag;
    }

    public void setIsLastInRow(boolean flag) {
        isLastInRow = flag;
    }

    public void setElementRangeInfo(
            boolean isElementRange,
            String elementRangeText,
            boolean isBeforeElementRangeChange,
            boolean isAfterElementRangeChange,
            boolean isElementRangeStart,
            boolean isElementRangeEnd,
            Color elementRangeColor) {
        // Stores the range membership, label, boundary flags and colour read by the range band,
        // the region band's text colour and the filter overlay width.
        this.isElementRange = isElementRange;
        this.elementRangeText = elementRangeText;
        this.isBeforeElementRangeChange = isBeforeElementRangeChange;
        this.isAfterElementRangeChange = isAfterElementRangeChange;
        this.elementRangeColor = elementRangeColor;
    }

    @Override
	public Boolean isRightSide() {
        return isRightSide;
    }

    private String getInsertBeforeRec(Tile tile) {
        // Depth-first search returning the first non-empty insert-before note, checking the tile's
        // own element before its sub-tiles in order; null when none has one.
        if (tile.element != null && tile.element.getInsertBefore() != null && tile.element.getInsertBefore().length() > 0) {
            return tile.element.getInsertBefore();
        }
        else if (tile.subTiles != null) {
            for (Tile subTile : tile.subTiles) {
                String s = getInsertBeforeRec(subTile);
                if (s != null) return s;
            }
        }

        return null;
    }

    private String getStickerRec(Tile tile) {
        // Same depth-first search as getInsertBeforeRec, for the sticker text.
        if (tile.element != null && tile.element.getSticker() != null && tile.element.getSticker().length() > 0) {
            return tile.element.getSticker();
        }
        else if (tile.subTiles != null) {
            for (Tile subTile : tile.subTiles) {
                String s = getStickerRec(subTile);
                if (s != null) return s;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        if (element != null) {
            // Debug description with asset, element, page number, sequence index and bounds;
            // placeholder tiles print a fixed text.
            return "Page: " + asset + ", Element: " + element + ", page-no=" + element.getPaging() + ", sequence: "+element.struct().getSequenceIndex() + ", bounds: " + bounds;
        }
        else {
            return "Dummy PageTile";
        }
    }


    protected void setRowLength(int rowLength ) {
        this.rowLength = rowLength;
    }

    protected void setIndexInRow(int indexInRow) {
        this.indexInRow = indexInRow;
    }

    /**
     * The second value is stored as rangeEnd. calculateWidthToDrawByElemRange treats it as an end
     * index: rangeEnd - indexInRange is the number of pages left in the range.
     */
    public void setIndexInRange(int indexInRange, int rangeLength) {
        this.indexInRange = indexInRange;
        this.rangeEnd = rangeLength;
    }

    public void setTileIndex(int index) {
    	// render4 looks up this tile's range marker under index + 1.
    	this.index = index;
    }

	public void setSecondHalfPage(boolean isSecondHalfPage) {
		// Read by calculateWidthToDraw to count the sheet's second half instead of its first.
		this.isSecondHalfPage = isSecondHalfPage;
	}
}
