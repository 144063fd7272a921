package com.evtator.client.support.layouteditor.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Class for spreads, which can contain up to two pages
 * 
 */
public class Spread
{
    private final Page firstPage;
    private final Page secondPage;


    /**
     * Constructor.
     * 
     * @param page the page
     */
    public Spread(Page page)
    {
        // Any page of the spread can be passed in; the spread always starts from its first page.
        this.firstPage = page.getFirstPageOnSpread();
        this.secondPage = firstPage.getOppositePage();
    }


    /**
     * Get the document.
     * @return the document
     */
    public Document getDocument()
    {
        return firstPage.getDocument();
    }


    /**
     * Get the first page.
     * @return the first page
     */
    public Page getFirstPage()
    {
        return firstPage;
    }

    
    /**
     * Get the second page.
     * @return the second page or {@code null} for single sided spreads
     */
    public Page getSecondPage()
    {
        return secondPage;
    }

    
    /**
     * Check whether the spread is double sided.
     * @return {@code true}, if the spread contains two pages.
     *      {@code false} otherwise
     */
    public boolean isDoubleSided()
    {
        return secondPage != null;
    }


    /**
     * Get the pages of the spread.
     * @return the pages
     */
    public Iterable<Page> getPages()
    {
        if (secondPage == null)
        {
            return Collections.singleton(firstPage);
        }
        return Arrays.asList(firstPage, secondPage);
    }


    /**
     * Get the page at a given x offset.
     * 
     * @param xPt the x offset in points
     * @return the page either from left to right
     */
    public Page getPageAtXOffset(double xPt)
    {
        // Points left of the first page's width, or any point on a single-page spread, fall on the
        // first page.
        if (secondPage == null || xPt < firstPage.getBounds().getWidth())
        {
            return firstPage;
        }
        return secondPage;
    }

    
    /**
     * Get the components starting from the root and descending at the given offset,
     * where all coordinates are relative to the upper left corner of the spread.
     * 
     * @param xPt the x offset in points
     * @param yPt the y offset in points
     * @param result the target container for the components
     */
    public void getComponentsAtOffset(double xPt, double yPt, Collection<DocumentComponent> result)
    {
        // The second page's coordinates are the spread's shifted left by the first page's width,
        // e.g. x 700 with a 600 pt page becomes 100.
        double pageWidth = firstPage.getBounds().width;
        if (secondPage == null)
        {
            firstPage.getComponentsAtOffset(xPt, yPt, result);
        }
        else if (xPt < pageWidth)
        {
            firstPage.getComponentsAtOffset(xPt, yPt, result);
            secondPage.getComponentsAtOffset(xPt - pageWidth, yPt, result);
        }
        else
        {
            secondPage.getComponentsAtOffset(xPt - pageWidth, yPt, result);
            firstPage.getComponentsAtOffset(xPt, yPt, result);
        }
        
        // The page itself is added after its components, and only the first page that contains the
        // point is added.
        if (firstPage.containsPagePoint(xPt, yPt))
        {
            result.add(firstPage);
        }
        else if (secondPage != null && secondPage.containsPagePoint(xPt - pageWidth, yPt))
        {
            result.add(secondPage);
        }
    }
}
