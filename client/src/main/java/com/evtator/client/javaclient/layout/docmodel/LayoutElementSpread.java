package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;

/**
 * Wrapper class for spread (ad_layout.ad_children_open) XML element.
 * Extends the element by a reference to its parent document.
 */
public abstract class LayoutElementSpread extends LayoutElement
  {
  /**  A type instance for identifying instances of LayoutElementSpread. */
  public static final ElementType<LayoutElementSpread> TYPE = new ElementType<LayoutElementSpread>("spread");


/**
 * Constructor.
 *
 * @param  document  the document
 * @param  adElem    the dom XML element
 * @param  isNew     true if creating a new instance
 */
protected LayoutElementSpread(LayoutDocument document, AXml adElem, boolean isNew)
  {
  super(document, adElem, TYPE, isNew);
  }

public PageBasedDocument getDocument()
  { return (PageBasedDocument)document; }

//--------------------------------------------------------------------------------------------------------------------//

protected int getInitialSorting(int initialSorting) { return -3; }

/**
 * A spread always reports page index 0.
 */
public int getPageIndex() { return 0; }

/**
 * Update the parent relation reference to the document.
 */
public void updateRelations()
 {
 // update parent relation
 setParentElement(document);
 }

//--------------------------------------------------------------------------------------------------------------------//

/**
 * Get horizontal offset of a given page element.
 *
 * @param  page  the page element
 *
 * @return the horizontal offset
 */
public double getPageOffsetEx(LayoutElementPage page)
  {
  double offset = 0.0;
  // The offset is the summed width of the pages before the given one. For example, with page
  // widths 500 and 400, the second page's offset is 500.
  for (LayoutElementPage childPage : this.getChildElements(LayoutElementPage.TYPE))
    {
    if (page.getUid().equals(childPage.getUid()))
      { return offset; }
    offset += childPage.getWidth();
    }
  // Reached only when no child page has the given page's Uid.
  throw new IllegalArgumentException("page " + page.getUid() + " is not a member of spread " + getUid());
  }

public double getSpreadWidth()
  {
  double spreadWidth = 0.0;
  for (LayoutElementPage childPage : this.getChildElements(LayoutElementPage.TYPE))
    { spreadWidth += childPage.getWidth(); }
  return spreadWidth;
  }

/**
 * The spread height is the height of its tallest page. A spread with no pages yields 0.0.
 */
public double getSpreadHeight()
  {
  double spreadHeight = 0.0;
  for (LayoutElementPage childPage : this.getChildElements(LayoutElementPage.TYPE))
    { spreadHeight = Math.max(spreadHeight, childPage.getHeight()); }
  return spreadHeight;
  }

/**
 * Get the boxes of the document that belong to this spread.
 *
 * @return list of LayoutElementBox
 */
public ArrayList<LayoutElementBox> getBoxes()
  {
  ArrayList<LayoutElementBox> result = new ArrayList<LayoutElementBox>();
  String spreadUid = getUid();
  // Scans every element in the document, so the cost grows with document size rather than spread
  // size.
  for (LayoutElement element : document.getElements())
    {
    if (element instanceof LayoutElementBox)
      {
      // Boxes whose spread Uid is null never match, and throws NullPointerException if this spread
      // has no Uid.
      if (spreadUid.equals(element.getSpreadUid()))
        { result.add((LayoutElementBox)element); }
      }
    }
  return result;
  }
  }
