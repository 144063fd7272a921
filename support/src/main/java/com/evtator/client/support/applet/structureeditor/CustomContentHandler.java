package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/** Client handler for non-default content of a specific element, or special child
 * elements.
 */
public interface CustomContentHandler {

  /** Hint for the expected type of custom content. */
  public Type getType();

  /** Identifier for this kind of custom content. */
  public String getID();

  /** Returns true if the custom component is used in the start tag. */
  public boolean useCustomComponentInStartTag();

  /** Creates the component for the content of this element.
   * @param offset The offset inside the document */
  public JComponent createComponent(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content, boolean forTable, int offset);

  /** Creates the icon for the children of this element. */
  public Icon createIcon(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content, int offset);

  /** Returns a character style, or null if the character style is taken from
   * the containing structure node. */
  public Style getCharacterStyle(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content);

  /** Returns a paragraph style, or null if the paragraph style is taken from
   * the containing structure node. */
  public Style getParagraphStyle(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content);

  /** If not null used by the structure editor. */
  public CustomTransferHandler getCustomTransferHandler();


  /**
   * Extra menu items for the node. Null means none.
   */
  public JMenuItem[] getCustomMenuItems(StructureNode node, StructureEditPane editPane);

  /** Generally not needed. Could be used for better editing in extra dialog. */
  public JComponent createPropertiesPane(StructureEditor structureEditor, boolean readOnly);

  /** Return the content inside this custom content element.
   * @param node The node to get the contents from
   * @param rangeBegin offset of the start of the range, -1 if unused
   * @param rangeEnd offset of the end of the range, -1 if unused
   */
  public ElementContentNode getContent(StructuredDocument document, StructureNode node, int rangeBegin, int rangeEnd, JComponent component, Icon icon);

  /** Puts the given content into the best location supported by this structure
   * node. For example, a rich text editor component might take the rich text content. */
  public void setContent(JComponent component, Object cellID, ElementContentNode content);

  /** Optional statistics info. */
  public StatisticsInfo getStatisticsInfo(StructuredDocument document, StructureNode node);

  /** Used to update reference count of asset references. */
  public List<ChildAssetInfo> getChildAssetInfos(StructuredDocument document, StructureNode node);

  /** Notification that the given assets have been detached from the node. */
  public void handleAssetsDetached(StructuredDocument document, StructureNode node, List<ChildAssetInfo> detachedAssets);

  /** Notification that the attributes of the given node have changed. */
  public void handleNodeAttributesChanged(StructuredDocument document, StructureNode node, JComponent customComponent);

  /** Notification that the custom content is no longer needed. */
  public void handleNodeRemoved(StructuredDocument document, StructureNode node, JComponent customComponent);

  /** Notification that the user preferences have changed. */
  public void handleUserPreferencesChanged(ElementTreeNode prefsNd);

  /** Last chance to release resources. */
  public void dispose();

  // - -- --- ----- -------- ------------- ---------------------
  // public types:
  // - -- --- ----- -------- ------------- ---------------------

  public enum Type {
    /** Contents is displayed inside start and end tags. */
    TAGS,
    /** Contents is displayed as a component. */
    COMPONENT,
    /** Contents is displayed as an icon. */
    ICON,
  }

  /** Custom handler for drag and drop. */
  public interface CustomTransferHandler {
    /** @param node Target node
     * @param transferFlavors Data flavors supplied by the start of a drag and drop operation */
    public boolean canImport(StructureNode node, DataFlavor[] transferFlavors);

    /** @param node Target node */
    public boolean importData(StructureNode node, Transferable t);
  }

  /** Encapsulates information about a reference to a sub asset. */
  public static class ChildAssetInfo {
    /** Id of the child asset. */
    public final long childAssetId;
    /** Version of the child asset. */
    public final int childAssetVersion;
    /** Transformation key. */
    public final String transformKey;
    /** Format key. */
    public final String formatKey;

    /**
     * The id is stored as childAssetId.
     */
    public ChildAssetInfo(long assetID, int childAssetVersion, String transformKey, String formatKey) {
      super();
      this.childAssetId = assetID;
      this.childAssetVersion = childAssetVersion;
      this.transformKey = transformKey;
      this.formatKey = formatKey;
    }

    @Override
    public String toString() {
      return "ChildAsset[id=" + childAssetId + ", version=" + childAssetVersion + ", transform=" + transformKey + ", format=" + formatKey + "]";
    }

    @Override
    public int hashCode() {
      return MiscUtil.hashCode(childAssetId, childAssetVersion, transformKey, formatKey);
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      } else if (o instanceof ChildAssetInfo) {
        ChildAssetInfo other = (ChildAssetInfo) o;
        return (childAssetId == other.childAssetId &&
          childAssetVersion == other.childAssetVersion &&
          MiscUtil.isEqual(transformKey, other.transformKey) &&
          MiscUtil.isEqual(formatKey, other.formatKey));
      } else {
        return false;
      }
    }
  }

  /**
   * Being declared in an interface, this class is implicitly static and needs no enclosing
   * instance.
   */
  public class Placement {
    public final StructureNode node;
    public final ChildAssetInfo childAssetInfo;
    
    public Placement(StructureNode node, ChildAssetInfo childAssetInfo) {
      super();
      this.node = node;
      this.childAssetInfo = childAssetInfo;
    }
  }
}
