/*
 * Gives CustomContentHandler implementations defaults, so a subclass needs to supply only getID
 * and dispose, which stays unimplemented here. Most defaults return null or do nothing, and the
 * reported type is TAGS. Three defaults do real work. createIcon renders a subclass's component
 * into a fixed-size icon, but only when the subclass reports COMPONENT. getContent copies a
 * clipped range of the node's document into a new content node. getChildAssetInfos delegates to
 * AssetRelSupport.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.BaselineIcon;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public abstract class AbstractCustomContentHandler implements CustomContentHandler {

  /** {@inheritDoc} */
  @Override
  public abstract String getID();
  
  /** {@inheritDoc} */
  @Override
  public Type getType() {
    // With TAGS as the default, createIcon returns null unless a subclass overrides getType.
    return Type.TAGS;
  }

  /** Return 'false' per default. */
  @Override
  public boolean useCustomComponentInStartTag() {
    return false;
  }

  @Override
  public JComponent createComponent(StructuredDocument document, StructureNode node,
      ElementTreeNode configItem, ElementContentNode content, boolean readOnly, int offset)
  {
    // Because this returns null, createIcon also yields null unless a subclass overrides both this
    // method and getType.
    return null;
  }

  /** Create an icon based on {@link #createComponent(StructuredDocument, StructureNode, ElementTreeNode, ElementContentNode, boolean, int)} */
  @Override
  public Icon createIcon(StructuredDocument document, StructureNode node,
      ElementTreeNode configItem, ElementContentNode content, int offset)
  {
    if (getType() != Type.COMPONENT) {
      return null;
    }
    // The component is always created with readOnly false here.
    final JComponent component = createComponent(document, node, configItem, content, false, offset);
    if (component == null) {
      return null;
    }
    // lay out the component in a frame so that it gets a size and can be printed
    Frame f = new Frame();
    // pack gives the component its preferred size, and addNotify makes it displayable so print can
    // render it without the frame ever being shown.
    f.add(component);
    f.pack();
    f.addNotify();
    // The size is captured once, so later changes to the component do not resize the icon.
    final int width = component.getWidth();
    final int height = component.getHeight();
    Icon icon = new BaselineIcon() {
      @Override
      public int getIconWidth() {
        return width;
      }
      @Override
      public int getIconHeight() {
        return height;
      }

      @Override
      public float getBaseLineOffset() {
        // Integer division happens before conversion to float; for example, height 25 gives 12.0.
        return (height / 2);
      }

      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        // The copied graphics are translated to (x, y) and clipped to the icon size, so the
        // component paints from its own origin. Only the copy is disposed, and the caller's
        // graphics stay unchanged.
        g = g.create(x, y, width, height);
        g.setColor(component.getForeground());
        g.setFont(component.getFont());
        component.print(g);
        g.dispose();
      }
    };
    return icon;
  }

  @Override
  public Style getCharacterStyle(StructuredDocument document, StructureNode node,
      ElementTreeNode configItem, ElementContentNode content)
  {
    return null;
  }
  
  @Override
  public Style getParagraphStyle(StructuredDocument document, StructureNode node,
      ElementTreeNode configItem, ElementContentNode content)
  {
    return null;
  }

  @Override
  public CustomTransferHandler getCustomTransferHandler() {
    return null;
  }

  @Override
  public JMenuItem[] getCustomMenuItems(StructureNode node, StructureEditPane editPane) {
    return null;
  }

  @Override
  public JComponent createPropertiesPane(StructureEditor structureEditor, boolean readOnly) {
    return null;
  }

  @Override
  public ElementContentNode getContent(StructuredDocument document, StructureNode node,
      int rangeStart, int rangeEnd, JComponent component, Icon icon)
  {
    // Clamps the range to the node's content. A negative rangeEnd means the content end. For
    // example, with content 10..50, the range (-1, 70) becomes 10..50 and (20, 30) stays 20..30.
    rangeStart = Math.max(rangeStart, node.getContentStartOffset());
    rangeEnd = (rangeEnd >= 0 ? Math.min(rangeEnd, node.getContentEndOffset()) : node.getContentEndOffset());

    String elementName = node.getElementName();
    // The attributes are copied into a new map, so the returned content does not share the node's
    // map.
    HashMap<String, String> attributes = new HashMap<>(node.getAttributes());
    ElementContentNode content = StructuredDocumentUtil.copy(document, rangeStart, rangeEnd, elementName, attributes);
    return content;
  }

  @Override
  public void setContent(JComponent component, Object cellID, ElementContentNode content) {
    // Subclasses that accept pasted or set content must override this; the default always throws.
    throw new RuntimeException("setContent not supported");
  }

  @Override
  public StatisticsInfo getStatisticsInfo(StructuredDocument document, StructureNode node) {
    return null;
  }

  @Override
  public List<ChildAssetInfo> getChildAssetInfos(StructuredDocument document, StructureNode node) {
    // Reports at most one child asset; otherwise an empty immutable list is returned.
    ChildAssetInfo childAssetInfo = AssetRelSupport.getChildAssetInfo(document, node);
    if (childAssetInfo != null) {
      return Collections.singletonList(childAssetInfo);
    }
    return Collections.emptyList();
  }

  @Override
  public void handleAssetsDetached(StructuredDocument document, StructureNode node, List<ChildAssetInfo> detachedAssets) {
    // no default impl; do nothing
  }

  @Override
  public void handleNodeAttributesChanged(StructuredDocument document, StructureNode node,
      JComponent customComponent)
  {
    // no default impl; do nothing
  }

  @Override
  public void handleNodeRemoved(StructuredDocument document, StructureNode node,
      JComponent customComponent)
  {
    // no default impl; do nothing
  }

  @Override
  public void handleUserPreferencesChanged(ElementTreeNode prefsNd) {
    // no default impl; do nothing
  }

  @Override
  public String toString() {
    // Includes getID, so every subclass gets a distinguishable description.
    return "Custom content handler: " + getID();
  }
}
