package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.javaclient.layout.LayoutRectangle;
import com.evtator.model.corpus.generated.AssetElementBase;
import com.evtator.support.xml.AXml;

/**
 * Wrapper class for page (spread.ad.ad_children_open) XML element.
 * Extends the element by a reference to its parent spread.
 */
public abstract class LayoutElementPage extends LayoutElement
				{
  /**  A type instance for identifying instances of LayoutElementPage. */
  public static final ElementType<LayoutElementPage> TYPE = new ElementType<LayoutElementPage>("page");


/**
 * Constructor with parent layout element.
 *
 * @param  document  the document
 * @param  adElem    the dom XML element
 * @param  isNew     true if creating a new instance
 */
protected LayoutElementPage(LayoutDocument document, AXml adElem, boolean isNew)
  {
  super(document, adElem, TYPE, isNew);
  }

public PageBasedDocument getDocument()
  { return (PageBasedDocument)document; }

//--------------------------------------------------------------------------------------------------------------------//

protected int getInitialSorting(int initialSorting) { return -2; }

/**
 * The page index is the element's Uid number, so it follows the Uid, not the page's position
 * within its spread.
 */
public int getPageIndex() { return getUidNumber(); }

/**
 * Update the parent relation reference to the spread of this page.
 */
public void updateRelations()
  {
  // update parent relation
  setParentElement(getSpreadElement());
  }

//--------------------------------------------------------------------------------------------------------------------//

/**
 * Get paging value (can be undefined).
 *
 * @return  the paging as integer
 */
public int getPaging() { return getAttributeInt("pagination", -1); }

/**
 * Returns -1 when no section number attribute is set.
 */
public int getSectionNumber()          { return getAttributeInt("section_number", -1); }
public void setSectionNumber(int val)  { setAttribute("section_number", val); }

public String getSectionPrefix()          { return getAttribute("section_prefix", ""); }
public void setSectionPrefix(String val)  { setAttribute("section_prefix", val); }

public void setSectionStart(boolean sectionStart)
  {
  // Writes only when the value differs, so setting the current value leaves the XML attribute
  // untouched.
  if (isSectionStart() != sectionStart)
    { setAttribute("section_start", sectionStart); }
  }

public boolean isSectionStart() { return getAttributeBoolean("section_start", false); }

/**
 * Gets the section marker on this page.
 *
 * @return the section marker of this page
 */
public String getSectionMarker()
  {
  // An empty marker is reported as null, so callers see the same result for an absent and an empty
  // attribute.
  String sm = getAttribute("section_marker", null);
  return (sm != null && sm.isEmpty() ? null : sm);
  }

public void setSectionMarker(String sectionMarker)
  { setAttribute("section_marker", sectionMarker); }

/**
 * Create a box content in this page
 * @param rect - the bounds (x=0, y=0 is top left of the page)
 * @param contentType - the content type (e.g. image)
 * @return the new box element
 */
public LayoutElementBox createBox(LayoutRectangle rect, String contentType)
  {
  // Like getDocument, this assumes the owning document is a PageBasedDocument and throws
  // ClassCastException otherwise.
  return ((PageBasedDocument)document).createBoxElement(this, rect, contentType);
  }

@Override
public LayoutElementPage getPageElement()
  { return this; }

//--------------------------------------------------------------------------------------------------------------------//

/**
 * Get number format for section numbering, or null if not defined.
 *
 * @return  the number format
 */
public String getSectionFormatString() { return getAttribute("section_format", null); }

/**
 * Get number format for section numbering, or null if not defined.
 *
 * @return  the number format
 */
public AssetElementBase.PageNumberFormat getSectionFormat()
  {
  // This mapping must stay the exact inverse of setSectionFormat. A missing attribute yields null,
  // and an unrecognised string yields UNDEFINED.
  String sectionFormat = getSectionFormatString();
  if (sectionFormat == null)
    { return null; }
  else if ("numeric".equals(sectionFormat))
    { return AssetElementBase.PageNumberFormat.NUMERIC; }
  else if ("alpha".equals(sectionFormat))
    { return AssetElementBase.PageNumberFormat.LETTERS_UPPER; }
  else if ("smallalpha".equals(sectionFormat))
    { return AssetElementBase.PageNumberFormat.LETTERS_LOWER; }
  else if ("roman".equals(sectionFormat))
    { return AssetElementBase.PageNumberFormat.ROMAN_UPPER; }
  else if ("smallroman".equals(sectionFormat))
    { return AssetElementBase.PageNumberFormat.ROMAN_LOWER; }
  else if ("19482".equals(sectionFormat))
    { return AssetElementBase.PageNumberFormat.NUMERIC_01; }
  else if ("19475".equals(sectionFormat))
    { return AssetElementBase.PageNumberFormat.NUMERIC_001; }
  else if ("19476".equals(sectionFormat))
    { return AssetElementBase.PageNumberFormat.NUMERIC_0001; }
  else
    { return AssetElementBase.PageNumberFormat.UNDEFINED; }
  }

public void setSectionFormat(AssetElementBase.PageNumberFormat format)
  {
  // A null format, or one without a mapping such as UNDEFINED, stores null for section_format.
  String sectionFormat = null;           // default
  if (format != null)
    {
    switch (format)
      {
      case NUMERIC:         sectionFormat = "numeric";      break;
      // These numeric codes must match the strings that getSectionFormat compares against, or a
      // stored format will read back as UNDEFINED.
      case NUMERIC_01:      sectionFormat = "19482";        break;
      case NUMERIC_001:     sectionFormat = "19475";        break;
      case NUMERIC_0001:    sectionFormat = "19476";        break;
      case LETTERS_UPPER:   sectionFormat = "alpha";        break;
      case LETTERS_LOWER:   sectionFormat = "smallalpha";   break;
      case ROMAN_UPPER:     sectionFormat = "roman";        break;
      case ROMAN_LOWER:     sectionFormat = "smallroman";   break;
      default: break;
      }
    }
  setAttribute("section_format", sectionFormat);
  }

//--------------------------------------------------------------------------------------------------------------------//

public String getDoubleSidedPageType() { return getAttribute("double_sided_page_type", "none"); }

//--------------------------------------------------------------------------------------------------------------------//

/**
 * Converts a horizontal page coordinate to a horizontal spread coordinate.
 *
 * @param  x  the horizontal page coordinate
 *
 * @return the horizontal spread coordinate
 */
public double toSpreadX(double x) { return x + getSpreadElementEx().getPageOffsetEx(this); }

/**
 * Converts a vertical page coordinate to a vertical spread coordinate.
 *
 * @param  y  the vertical page coordinate
 *
 * @return the vertical spread coordinate
 */
public double toSpreadY(double y) { return y; }
  }
