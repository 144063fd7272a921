package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.support.layout.PlacementMethod;
import com.evtator.support.xml.AXml;

/**
 * Group slug of a layout element, stored as a "groupslug" XML element.
 */
public final class GroupSlug
{
  /**
   * Every slug element is renamed to this name, so updates and lookups see a single node name.
   */
  public static final String SLUG_ELEMENT_NAME = "groupslug";

  /** Null object representing null slug */
  public static final GroupSlug NULL = new GroupSlug();

  private final LayoutElement layoutElement;
  private final AXml xml;
  private boolean isChanged;

  GroupSlug(LayoutElement layoutElement, AXml xml)
  {
    if (layoutElement == null)
      throw new NullPointerException("layoutElement is null");
    if (xml == null)
      throw new NullPointerException("xml is null");
    this.layoutElement = layoutElement;
    // Renames the given element in place, so the caller's XML node changes as well.
    xml.setNodeName(SLUG_ELEMENT_NAME);
    this.xml = xml;
  }

  GroupSlug(LayoutElement layoutElement)
  {
    if (layoutElement == null)
      throw new NullPointerException("layoutElement is null");
    this.layoutElement = layoutElement;
    this.xml = AXml.createElement(SLUG_ELEMENT_NAME);
  }

  private GroupSlug()
  {
    this.layoutElement = null;
    this.xml = AXml.createElement(SLUG_ELEMENT_NAME);
  }

  public String getName()
  {
    return this.xml.getAttr("group-name");
  }

  /**
   * Returns the box name (if existing).
   */
  public String getBoxName()
  {
    return this.xml.getAttr("box-name");
  }

  public void setName(String name)
  {
    this.xml.setAttr("group-name", name);
    markChanged();
  }

  public String getGroupConfigurationAsset()
  {
    return this.xml.getAttr("group-configuration-asset");
  }

  public void setGroupConfigurationAsset(String assetResourceKey)
  {
    this.xml.setAttr("group-configuration-asset", assetResourceKey);
    markChanged();
  }

  /**
   * Returns the category of this group (if existing).
   */
  public String getCategory()
  {
    return this.xml.getAttr("category");
  }

  /**
   * Returns the PlacementMethod that is defined for this group.
   */
  public PlacementMethod getPlacementMethod()
  {
    // An unparsable placement method is treated the same as an absent one, so callers get null and
    // no exception.
    try
    {
      String s = this.xml.getAttr("placement-method");
      if (s == null)
      {
        return null;
      }
      return PlacementMethod.fromString(s);
    }
    catch (Exception e)
    {
      // invalid placement method
      return null;
    }
  }

  /**
   * Returns the transformation key of the group.
   */
  public String getTransformationKey()
  {
    return this.xml.getAttr("transformation-key");
  }
  
  /**
   * Returns the priority or -1 if not set.
   */
  public int getPriority()
  {
    return this.xml.getAttrInt("priority", -1);
  }

  public void markChanged()
  {
    if (this == NULL)
      throw new IllegalStateException("Modify operation on NULL slug");

    this.isChanged = true;
    // Records on the owning element that an update command is needed; the NULL slug has no owner,
    // which is why it is rejected above.
    this.layoutElement.setUpdateCmd();
  }

  public boolean isNull()
  {
    return this == NULL;
  }

  public boolean isChanged()
  {
    return this.isChanged;
  }

  /**
   * Get xml attribute.
   */
  public AXml getXml()
  {
    return this.xml;
  }

  /**
   * Get a copy of the xml with nodeName set to "new-val:groupslug". Used for updating layout database.
   */
  public AXml getUpdateXml()
  {
    // A deep copy, so renaming it for the update does not change the node name of the live slug.
    AXml resultXml = this.xml.cloneMutableDeep();
    resultXml.setNodeName("new-val:groupslug");
    return resultXml;
  }

  public String toDialog()
  {
    if (isNull())
    {
      return "Null-Slug";
    }

    // Only the NULL slug has no element, and it is caught above, so this branch is not reached.
    if (this.layoutElement == null)
    {
      return "GroupSlug";
    }

    return "uid=" + this.layoutElement.getUid() + ", group=" + this.layoutElement.getGroupId();
  }

  @Override
  public String toString()
  {
    return toDialog();
  }
}
