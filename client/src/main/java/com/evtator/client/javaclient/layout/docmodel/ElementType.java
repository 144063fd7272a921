/*
 * Typed tokens for layout element kinds, with string2type turning a type name such as "pict" into
 * the matching element class's TYPE constant.
 */
package com.evtator.client.javaclient.layout.docmodel;

/**
 * Enum-like class for controlling the type of layout element to be
 * selected or traversed within the layout structure.
 */
public class ElementType<T extends LayoutElement>
{
  private String type;

  /**
   * Package-private, so only classes in this package can create the TYPE instances.
   */
  ElementType(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return this.type;
  }

  /**
   * The literal is compared first, so a null type reaches the end and returns null instead of
   * throwing.
   */
  public static ElementType<?> string2type(String type)
  {
    if ("box".equals(type))
    {
      return LayoutElementBox.TYPE;
    }
    else if ("pict".equals(type))
    {
      return LayoutElementImage.TYPE;
    }
    else if ("page".equals(type))
    {
      return LayoutElementPage.TYPE;
    }
    else if ("spread".equals(type))
    {
      return LayoutElementSpread.TYPE;
    }
    else if ("text".equals(type))
    {
      return LayoutElementText.TYPE;
    }
    else if ("document".equals(type))
    {
      return LayoutDocument.TYPE;
    }
    else if ("mso-content".equals(type))
    {
      return LayoutElementMsoContent.TYPE;
    }
    else if ("video".equals(type))
    {
      return LayoutElementVideo.TYPE;
    }
    else if ("audio".equals(type))
    {
      return LayoutElementAudio.TYPE;
    }

    // Any unmatched name also yields null, which callers must handle.
    return null;
  }
}
