/*
 * Holds the editor configuration for one document type. The MIME type, root element name, DTD
 * reference and option set are fixed at construction. The per-element lookups are filled in
 * afterwards through setters: content specs, attribute definitions, allowable tokens, custom
 * content handlers and their configuration trees, and data filters. Each lookup keyed by a name
 * returns null both when its map was never set and when the name is missing from it, so callers
 * cannot tell these cases apart. Setters keep the references they are given, while segment
 * separators are collected in a set this object owns.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.DTDRef;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.ImportDef;
import com.evtator.client.support.applet.structureeditor.impl.misc.Snippet;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple implementation of the StructureEditDef interface.
 */
public class DefaultStructureEditDef implements StructureEditDef
{
  private final String mimeType;
  private StyleSheet styleSheet;
  private String[] elementNames;
  /**
   * Starts as an empty array, so the getter returns an empty array rather than null until a setter
   * runs; passing null to the setter replaces it with null.
   */
  private AddRemoveTagActionDef[] addTagActionDefs = new AddRemoveTagActionDef[0];
  /**
   * Keyed by element name and paired with contentSpecStrs, which holds the readable description of
   * the same spec; setContentSpecs sets both maps together.
   */
  private Map<String, RegExpMatcher.Matcher> contentSpecs;
  private Map<String, String> contentSpecStrs;
  private String rootElementName;
  private DTDRef dtdRef;
  private ElementContentProvider templateContent;
  private Map<String, CustomContentHandler> customContentHandlerMap;
  private Map<String, ElementTreeNode> customContentHandlerConfigItemMap;
  private Map<String, AttributeDef[]> attributeDefMap;
  private Map<String, Set<Object>> allowableTokensMap;
  /**
   * Only ever added to, so isSegmentSeparator is false for every name until addSegmentSeparator
   * has been called with it.
   */
  private HashSet<String> segmentSeparatorElementNames = new HashSet<String>();
  /**
   * getOption delegates to this set, so it must be non-null for option lookups to work.
   */
  private PropertySet options;
  private Map<String, Snippet> snippetMap;
  private List<ImportDef> importDefs;
  private Map<String, ElementTreeNode> dataFilterMap;

  public DefaultStructureEditDef(String mimeType, String rootElementName, DTDRef dtdRef, PropertySet options)
  {
    this.mimeType = mimeType;
    this.rootElementName = rootElementName;
    this.dtdRef = dtdRef;
    this.options = options;
  }

  public String getMimeType()
  {
    return this.mimeType;
  }

  public void setStyleSheet(StyleSheet styleSheet)
  {
    this.styleSheet = styleSheet;
  }

  public StyleSheet getStyleSheet()
  {
    return styleSheet;
  }

  /**
   * {@inheritDoc}
   */
  public String[] getElementNames()
  {
    return elementNames;
  }

  /**
   * Sets the element names.
   */
  public void setElementNames(String[] tagNames)
  {
    this.elementNames = tagNames;
  }

  @Override
  public boolean isInternalElementName(String elementName)
  {
    // No element name counts as internal here, whatever is passed.
    return false;
  }

  public void setAddRemoveTagActionDefs(AddRemoveTagActionDef[] addTagActionDefs)
  {
    this.addTagActionDefs = addTagActionDefs;
  }

  public AddRemoveTagActionDef[] getAddRemoveTagActionDefs()
  {
    return this.addTagActionDefs;
  }

  /**
   * The two maps are expected to share keys, because getContentSpec reads the first and
   * getContentSpecDescr reads the second; a name present in only one yields a matcher with no
   * description, or the reverse.
   */
  public void setContentSpecs(Map<String, RegExpMatcher.Matcher> contentSpecs, Map<String, String> contentSpecStrs)
  {
    this.contentSpecs = contentSpecs;
    this.contentSpecStrs = contentSpecStrs;
  }

  public RegExpMatcher.Matcher getContentSpec(String elementName)
  {
    // Lets the lookup run before setContentSpecs has been called, in which case it returns null.
    if (contentSpecs == null)
    {
      return null;
    }
    return contentSpecs.get(elementName);
  }

  @Override
  public String getContentSpecDescr(String elementName)
  {
    if (contentSpecStrs == null)
    {
      return null;
    }
    return contentSpecStrs.get(elementName);
  }

  public String getRootElementName()
  {
    return rootElementName;
  }

  public DTDRef getDTDRef()
  {
    return dtdRef;
  }

  public ElementContentProvider getTemplateContent()
  {
    return templateContent;
  }

  public void setTemplateContent(ElementContentProvider templateContent)
  {
    this.templateContent = templateContent;
  }

  public void setCustomContentHandlerMap(Map<String, CustomContentHandler> map)
  {
    this.customContentHandlerMap = map;
  }

  /**
   * Returns the custom content handler for the specified element name.
   * Returns null if there is no custom content handler for the specified element.
   */
  @Override
  public CustomContentHandler getCustomContentHandler(String elementName)
  {
    if (customContentHandlerMap == null)
    {
      return null;
    }
    return customContentHandlerMap.get(elementName);
  }

  public void setCustomContentHandlerConfigItemMap(Map<String, ElementTreeNode> map)
  {
    this.customContentHandlerConfigItemMap = map;
  }

  /**
   * Returns the configuration as a tree structure.
   * Returns null if there is no configuration for the specified element.
   */
  @Override
  public ElementTreeNode getCustomContentHandlerConfigItem(String elementName)
  {
    if (customContentHandlerConfigItemMap == null)
    {
      return null;
    }
    return customContentHandlerConfigItemMap.get(elementName);
  }

  @Override
  public Iterable<CustomContentHandler> getCustomContentHandlers()
  {
    // Requires setCustomContentHandlerMap to have been called with a non-null map, since there is
    // no null guard here; the map's values view is returned directly, so it reflects later changes
    // to that map.
    return customContentHandlerMap.values();
  }

  public void setAttributeDefMap(Map<String, AttributeDef[]> map)
  {
    this.attributeDefMap = map;
  }

  public AttributeDef[] getAttributeDefs(String elementName)
  {
    if (attributeDefMap == null)
    {
      return null;
    }
    return attributeDefMap.get(elementName);
  }

  public void setAllowableTokensMap(Map<String, Set<Object>> allowableTokensMap)
  {
    this.allowableTokensMap = allowableTokensMap;
  }

  @Override
  public Set<Object> getAllowableTokens(String elementName)
  {
    if (allowableTokensMap == null)
    {
      return null;
    }
    return allowableTokensMap.get(elementName);
  }

  /**
   * Adding the same name twice has no further effect, because the names are held in a set.
   */
  public void addSegmentSeparator(String elementName)
  {
    this.segmentSeparatorElementNames.add(elementName);
  }

  @Override
  public boolean isSegmentSeparator(String elementName)
  {
    return this.segmentSeparatorElementNames.contains(elementName);
  }

  @Override
  public <T> T getOption(Key<T> key, T dflt)
  {
    // The default is handed to the option set together with the key, and that set decides when the
    // default applies.
    return options.get(key, dflt);
  }

  public void setSnippetMap(Map<String, Snippet> snippetMap)
  {
    this.snippetMap = snippetMap;
  }

  public Map<String, Snippet> getSnippetMap()
  {
    return snippetMap;
  }

  public void setImportDefs(List<ImportDef> importDefs)
  {
    this.importDefs = importDefs;
  }

  /**
   * @return a list of {@link ImportDef} objects or null if none were set.
   */
  public List<ImportDef> getImportDefs()
  {
    return importDefs;
  }

  public void setDataFilterMap(Map<String, ElementTreeNode> dataFilterMap)
  {
    this.dataFilterMap = dataFilterMap;
  }

  @Override
  public ElementTreeNode getDataFilter(String key)
  {
    // A null map and a missing key both give null.
    if (dataFilterMap != null)
    {
      return dataFilterMap.get(key);
    }
    return null;
  }

}
