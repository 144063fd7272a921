package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeType;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Export of story content document model into ICML.
 */
public class ICMLExport {

  /** Whether this instance is used to apply a translation. */
  private boolean isTranslationApplication;

  /**
   * Create instance.
   *
   * @param isTranslationApplication whether this instance is used to apply translation.
   *        If yes, the applied language is written to the exported character style ranges.
   */
  public ICMLExport(boolean isTranslationApplication) {
    this.isTranslationApplication = isTranslationApplication;
  }

  /**
   * Export the given models into the document node.
   *
   * @param origDocument Original document node needed to copy data into. Structure needs
   *          to be preserved.
   * @param models editor models containing content
   * @return copy of document node with altered normstories
   */
  public ElementTreeNode exportNormStories(ElementTreeNode origDocument, RichTextEditorModel[] models) {
    // The input document is left unchanged, and all edits go to the copy that is returned.
    ElementTreeNode document = origDocument.copySubtree();
    for (int i = 0; i < models.length; i++) {
      // Every model must match a normstory child, otherwise the export stops and no copy is
      // returned.
      ElementTreeNode storyNode = findStory(document, models[i]);
      if (storyNode == null) {
        throw new IllegalStateException("story node not found in original document");
      }
      exportStory(storyNode, models[i]);
      StatisticsInfo si = models[i].getStructureModel().createStatisticsInfo();
      // The counts are taken from the model's structure, not from the exported ICML.
      storyNode.setAttr("word_count", String.valueOf(si.getWordCount()));
      storyNode.setAttr("char_count", String.valueOf(si.getCharCount()));
    }
    return document;
  }

  /**
   * Export the given normstory to the document node.
   * @param origDocument Original document node needed to copy basic data into. Structure needs
   *          to be preserved.
   * @param model editor model containing content
   * @return document node (copied)
   */
  public ElementTreeNode exportDocument(ElementTreeNode origDocument, RichTextEditorModel model) {
    ElementTreeNode document = origDocument.copySubtree();
    // The whole copied document is handed to exportStory, which looks up the Story node beneath
    // it.
    ElementTreeNode storyNode = document;
    exportStory(storyNode, model);
    return document;
  }

  /**
   * Export the given (altered) content to the document node.
   * @param origDocument Original document node needed to copy basic data into. Structure needs
   *          to be preserved.
   * @param content (altered) content
   * @return document node (copied)
   */
  public ElementTreeNode exportDocument(
      ElementTreeNode origDocument, ElementContentNode content, RichTextEditorDef rted, String appliedLanguage) {
    ElementTreeNode document = origDocument.copySubtree();
    ElementTreeNode storyNode = findStory(document);
    if (storyNode == null) throw new IllegalStateException("Story node not found");
    Style defaultParagraphStyle = rted.getDefaultParagraphStyle();
    Style defaultCharacterStyle = rted.getDefaultCharacterStyle();
    exportStoryContent(content, defaultParagraphStyle, defaultCharacterStyle, storyNode, appliedLanguage, isTranslationApplication);
    return document;
  }

  /**
   * Export the content of the given model between start and end as a "segment" node.
   * @param model editor model containing content
   * @param start start position
   * @param end end position
   * @return the ICML content of the document snippet
   */
  public ElementTreeNode exportSegment(RichTextEditorModel model, int start, int end) {
    StructuredDocument document = model.getStructureModel().getStructuredDocument();
    ElementContentNode content = StructuredDocumentUtil.copy(document, start, end);
    ElementTreeNode contentNode = ElementTreeNode.createBranchNode("segment", null);

    Style defaultParagraphStyle = model.getRichTextEditDef().getDefaultParagraphStyle();
    Style defaultCharacterStyle = model.getRichTextEditDef().getDefaultCharacterStyle();
    export(contentNode, defaultParagraphStyle, defaultCharacterStyle, content, model.getRichTextEditDef().getAppliedLanguage(), isTranslationApplication);
    return contentNode;
  }

  /**
   * Find the story node for the given editor document in the ICML document node.
   * @param document ICML document node
   * @param model RichTextEditorModel
   * @return story node of document node
   */
  public static ElementTreeNode findStory(ElementTreeNode document, RichTextEditorModel model) {
    String storyId = model.getRichTextEditDef().getStoryId();
    return findStory(document, storyId);
  }


  /**
   * Find the "story" node for the given story id within the given icml document node.
   */
  public static ElementTreeNode findStory(ElementTreeNode document, String storyId) {
    for (ElementTreeNode child : document.children) {
      // Only direct children named "normstory" whose "idx" equals the id are matched. The id must
      // not be null.
      if ("normstory".equals(child.elementName) && storyId.equals(child.getAttr("idx", null))) {
        return child;
      }
    }
    return null;
  }

  /**
   * Export the given editor document (RichTextEditorModel) into the given story node of a document tree.
   * @param model RichTextEditorModel
   * @param node ICML "story" document node
   */
  public void exportStory(ElementTreeNode node, RichTextEditorModel model) {
    StructuredDocument document = model.getStructureModel().getStructuredDocument();
    ElementContentNode content = StructuredDocumentUtil.getElementContent(document);
    Style defaultParagraphStyle = model.getRichTextEditDef().getDefaultParagraphStyle();
    Style defaultCharacterStyle = model.getRichTextEditDef().getDefaultCharacterStyle();

    if (model.getChangeTrackingHandler() != null) {
      // store document user information (if present) into ICML document node
      ICMLReader.UserInfo user = model.getChangeTrackingHandler().getUserInfoOpt();
      if (user != null) {
        // The Document node is looked up among the direct children of the given node.
        ElementTreeNode documentNode = findDocumentNode(node);
        if (documentNode == null) throw new IllegalStateException("Document node not found. Needed to store new document user");
        ElementTreeNode documentUserNode;
        // A new user is inserted before the first DocumentUser, or before Story if there is none,
        // so it precedes existing users in document order.
        if (user.isNew) {
          // insert new document user before existing document users, otherwise before the story
          ElementTreeNode insertNode = documentNode.findChild("DocumentUser");
          if (insertNode == null) insertNode = documentNode.findChild("Story");
          if (insertNode == null) throw new IllegalStateException("No insert location for new DocumentUser found (before existing DocumentUser or Story");
          documentUserNode = ElementTreeNode.createBranchNode("DocumentUser");
          documentNode.addChild(documentNode.children.indexOf(insertNode), documentUserNode);
        } else {
          // An existing user must already have a DocumentUser node whose UserName equals the
          // user's name.
          documentUserNode = ElementTreeUtil.findChildWithAttr(documentNode, "DocumentUser", "UserName", user.name);
          // properties would be written again -> remove old one
          ElementTreeNode propertiesNode = documentUserNode.findChild("Properties");
          // Its old Properties are removed because a fresh Properties node is appended below,
          // which avoids duplicates.
          if (propertiesNode != null) documentUserNode.removeChild(propertiesNode);
        }
        // write data of user into document node
        documentUserNode.setAttr("Self", user.id);
        documentUserNode.setAttr("UserName", user.name);
        ElementTreeNode propertiesNode = ElementTreeNode.createBranchNode("Properties");
        ElementTreeNode userColorNode = ElementTreeNode.createBranchNode("UserColor");
        userColorNode.setAttr("type", "enumeration");
        userColorNode.addChild(ElementTreeNode.createTextNode(user.colorName));
        propertiesNode.addChild(userColorNode);
        documentUserNode.addChild(propertiesNode);
      }
    }

    ElementTreeNode storyNode = findStory(node);
    if (storyNode == null) throw new IllegalStateException("Story node not found");

    // store whether change tracking is enabled
    ChangeTrackingHandler cth = model.getStructureModel().getStructuredDocument().getController().getChangeTrackingHandler();
    boolean trackChanges = (cth != null) && cth.isEnabled();
    // The flag is taken from the document controller's handler and is written as "true" or
    // "false".
    storyNode.setAttr("TrackChanges", String.valueOf(trackChanges));

    // write document content into icml document node
    exportStoryContent(content, defaultParagraphStyle, defaultCharacterStyle, storyNode, model.getRichTextEditDef().getAppliedLanguage(), isTranslationApplication);
  }

  /**
   * Export document (content) into story node, overwrite existing content.
   * Existing ParagraphStyleRange, InsertionPoint and Change nodes of the content node are removed first.
   */
  public static void exportStoryContent(ElementContentNode content, Style defaultParagraphStyle, Style defaultCharacterStyle,
      ElementTreeNode storyNode, String appliedLanguage, boolean isTranslationApplication) {
    ElementTreeNode contentNode = findContentNode(storyNode);
    // The loop runs backwards because removing by index shifts all later children. Only element
    // nodes of the three range types are removed, and any other children keep their place.
    for (int i = contentNode.children.size() - 1; i >= 0; i--) {
      ElementTreeNode child = contentNode.children.get(i);
      if (child.isElementNode() && ("ParagraphStyleRange".equals(child.elementName) || "InsertionPoint".equals(child.elementName)  || "Change".equals(child.elementName))) {
        contentNode.removeChild(i);
      }
    }

    export(contentNode, defaultParagraphStyle, defaultCharacterStyle, content, appliedLanguage, isTranslationApplication);
  }

  /**
   * For a given story node find the content node under which content nodes should be inserted:
   * the first direct "XMLElement" child of the story node if present,
   * or the story node itself, if the story does not contain an "XMLElement" node as child.
   * @param node ICML story node
   * @return ICML content node of story node
   */
  private static ElementTreeNode findContentNode(ElementTreeNode node) {
    for (ElementTreeNode child : node.children) {
      if (child.isElementNode() && "XMLElement".equals(child.elementName)) return child;
    }
    return node;
  }

  /**
   * Find document branch node within a story node
   * @param storyNode ICML Story node
   * @return the document node contained in a story
   */
  private static ElementTreeNode findDocumentNode(ElementTreeNode storyNode) {
    for (ElementTreeNode child : storyNode.children) {
      if (child.isElementNode() && "Document".equals(child.elementName)) {
        return child;
      }
    }
    return null;
  }

  public static ElementTreeNode findStory(ElementTreeNode pkgTree) {
    ElementTreeNode snippetRoot = null;
    for (ElementTreeNode child : pkgTree.children) {
      // The first SnippetRoot or Document child is used, and only its direct Story children are
      // searched.
      if (child.isElementNode() && ("SnippetRoot".equals(child.elementName) || "Document".equals(child.elementName))) {
        snippetRoot = child;
        break;
      }
    }
    if (snippetRoot == null) throw new IllegalStateException("SnippetRoot/Document node not found");
    for (ElementTreeNode child : snippetRoot.children) {
      if (child.isElementNode() && "Story".equals(child.elementName)) {
        return child;
      }
    }
    return null;
  }

  /**
   * The currently open elements during export to ICML (identified by style / markup).
   */
  private static class ExportState {
    /** The logical style of the current paragraph style range, if any. */
    Style currentLogicalParagraphStyle;
    /** The logical style of the current character style range, if any. */
    Style currentLogicalCharacterStyle;
    /** When set to true, the following content starts a new paragraph style range. */
    boolean hasParagraphBreakType;
  }

  /**
   * Export the given StructuredDocument content into the ICML document tree.
   * @param parentNode the parent node of the contents tree
   * @param content tree of content (containing markup and paragraphs)
   * @param defaultParagraphStyle the default paragraph style to be used
   * @param defaultCharacterStyle the default character style to be used
   */
  private static void export(
      ElementTreeNode parentNode, Style defaultParagraphStyle, Style defaultCharacterStyle, ElementContentNode content, String appliedLanguage, boolean isTranslationApplication) {
    ExportState state = new ExportState();
    export(parentNode, content, defaultParagraphStyle, defaultCharacterStyle, state, appliedLanguage, isTranslationApplication);
  }

  /**
   * Internal recursive export of content.
   * @param parentNode the current ICML node to add the document tree to
   * @param contentNode The rich text content. This node itself should not be a text content node.
   * @param defaultParagraphStyle The default paragraph style from the document as configured for the editor.
   * @param defaultCharacterStyle The default character style from the document as configured for the editor.
   * @param state the current state during export (referred to as "current" element in the method implementation)
   */
  private static void export(ElementTreeNode parentNode, ElementContentNode contentNode, Style defaultParagraphStyle,
      Style defaultCharacterStyle, ExportState state, String appliedLanguage, boolean isTranslationApplication) {

    for (ElementContentNode child : contentNode.getChildren()) {
      if (child.isElementNode()) {
        if ("InsertionPoint".equals(child.getElementName())) {
          parentNode.addChild(Util.buildElementTree(child));
        } else { // Other XML element node

          // open paragraph and character style ranges for the element
          boolean hasParagraphBreakType = state.hasParagraphBreakType;
          // A change element must not open a new paragraph range even if a break is pending, so
          // the pending flag is cleared for the style-range lookup and restored at line 307 for
          // the change's own content.
          if ("$change$".equals(child.getElementName()) && hasParagraphBreakType) {
            // don't open a new paragraph range before a change element; the flag is restored afterwards
            state.hasParagraphBreakType = false;
          }
          // Tables and text frames open their ranges with their own styles rather than the current
          // ones, so a style change around them starts new ranges.
          if ("$table$".equals(child.getElementName()) || "$textframe$".equals(child.getElementName())) {
            parentNode = getCSRParent(parentNode, child.getParagraphStyle(), defaultParagraphStyle, state);
            parentNode = getContentParent(parentNode, child.getCharacterStyle(), defaultCharacterStyle, state, appliedLanguage, isTranslationApplication);
          } else {
            parentNode = getCSRParent(parentNode, state.currentLogicalParagraphStyle, defaultParagraphStyle, state);
            parentNode = getContentParent(parentNode, state.currentLogicalCharacterStyle, defaultCharacterStyle, state, appliedLanguage, isTranslationApplication);
          }
          state.hasParagraphBreakType = hasParagraphBreakType;

          if ("$table$".equals(child.getElementName())) {
            ElementTreeNode tableNode = ElementTreeNode.createBranchNode("Table");
            parentNode.addChild(tableNode);

            exportTable(tableNode, child, defaultParagraphStyle, defaultCharacterStyle, isTranslationApplication);

          } else if ("$footnote$".equals(child.getElementName())) {
            // A footnote opens ranges in its own paragraph and character style, and the Footnote
            // node is placed inside that character range.
            parentNode = getCSRParent(parentNode, child.getParagraphStyle(), defaultParagraphStyle, state);
            parentNode = getContentParent(parentNode, child.getCharacterStyle(), defaultCharacterStyle, state, appliedLanguage, isTranslationApplication);

            ElementTreeNode footnoteNode = ElementTreeNode.createBranchNode("Footnote");
            parentNode.addChild(footnoteNode);

            exportFootnote(footnoteNode, defaultParagraphStyle, defaultCharacterStyle, child, appliedLanguage, isTranslationApplication);

          } else if ("$textframe$".equals(child.getElementName())) {
            // The attributes are copied so that removing "$orig_content$" does not alter the
            // content node's own map.
            Map<String, String> attributes = new HashMap<String, String>(child.getAttributes());
            String origContentStr = attributes.remove("$orig_content$");
            // The stored original frame markup is re-inserted as is, and its story then receives
            // the edited content.
            ElementTreeNode origContent = AppletUtil.buildElementTreeNode(origContentStr);
            parentNode.addChild(origContent);

            exportTextFrame(origContent, child, defaultParagraphStyle, defaultCharacterStyle, isTranslationApplication);
          } else if ("$change$".equals(child.getElementName())) {
            // Enum valueOf throws for a missing or unknown type name, so an invalid type fails
            // before any node is built.
            ChangeType type = ChangeType.valueOf(child.getAttributes().get("type"));

            Map<String, String> attributes = new HashMap<String, String>();
            ElementTreeNode changeNode = ElementTreeNode.createBranchNode("Change", attributes);
            String userId = child.getAttributes().get("user-id");
            String userName = child.getAttributes().get("user-name");
            String date = child.getAttributes().get("date");
            MiscUtil.checkNotNull(type, "type");
            MiscUtil.checkNotNull(userId, "userId");
            MiscUtil.checkNotNull(userName, "userName");
            MiscUtil.checkNotNull(date, "date");
            // Only AppliedDocumentUser links the change to its user, and UserName does not take
            // part in that link.
            attributes.put("UserName", userName); // informational only
            if (type == ChangeType.INSERT) {
              attributes.put("ChangeType", "InsertedText");
            } else if (type == ChangeType.DELETE) {
              attributes.put("ChangeType", "DeletedText");
            } else if (type == ChangeType.MOVED) {
              attributes.put("ChangeType", "MovedText");
            } else {
              throw new IllegalStateException("Unsupported change type");
            }
            attributes.put("Date", date);
            attributes.put("AppliedDocumentUser", userId);

            // for change delete unconditionally step back directly above CSR respectively PSR
            if (type == ChangeType.DELETE) {
              if ("CharacterStyleRange".equals(parentNode.elementName)) {
                parentNode = parentNode.parent;
              }
              if ("ParagraphStyleRange".equals(parentNode.elementName)) {
                parentNode = parentNode.parent;
              }
            }

            parentNode.addChild(changeNode);
            // The export state is shared with the change's content, so ranges opened inside the
            // change stay current after it.
            export(changeNode, child, defaultParagraphStyle, defaultCharacterStyle, state, appliedLanguage, isTranslationApplication);// inner content gets added inside Change node of parent.

            // after a deleted change open a new PSR and CSR
            if (type == ChangeType.DELETE) {
              state.hasParagraphBreakType = true;
              parentNode = getCSRParent(parentNode, state.currentLogicalParagraphStyle, defaultParagraphStyle, state);
              parentNode = getContentParent(parentNode, state.currentLogicalCharacterStyle, defaultCharacterStyle, state, appliedLanguage, isTranslationApplication);
              state.hasParagraphBreakType = false;
            }

          } else {
            // A plain markup element is written as XMLElement with the element name as MarkupTag
            // and one XMLAttribute child per attribute.
            // Note that the XMLContent is never written.
            Map<String, String> attributes = new HashMap<String, String>();
            ElementTreeNode xmlNode = ElementTreeNode.createBranchNode("XMLElement", attributes);
            attributes.put("MarkupTag", child.getElementName());

            for (Map.Entry<String, String> attr : child.getAttributes().entrySet()) {
              ElementTreeNode attrNode = ElementTreeNode.createBranchNode("XMLAttribute");
              attrNode.setAttr("Name", attr.getKey());
              attrNode.setAttr("Value", attr.getValue());
              xmlNode.addChild(attrNode);
            }

            parentNode.addChild(xmlNode);

            export(xmlNode, child, defaultParagraphStyle, defaultCharacterStyle, state, appliedLanguage, isTranslationApplication);
          }
        }
      } else if (child.isTextContentNode()) {
        TextContent textContent = child.getTextContent();
        if (!(textContent instanceof RichTextContent)) {
          throw new IllegalStateException("Unsupported type of text content: " + MiscUtil.className(textContent));
        }
        RichTextContent richTextContent = (RichTextContent) textContent;
        Paragraph[] paragraphs = richTextContent.getParagraphs();
        // A text node without paragraphs adds nothing and leaves the export state unchanged.
        if (paragraphs.length > 0) {

          // Iterate over paragraphs
          for (Paragraph paragraph : paragraphs) {

            parentNode = getCSRParent(parentNode, paragraph.paragraphStyle, defaultParagraphStyle, state);

            // Iterate over character style runs
            if (paragraph.getLength() != 0 || isNodeEmptyCell(contentNode)) { // ignore empty paragraphs, except in empty cells
              for (CharacterStyleRun csr : paragraph.characterStyleRuns) {
                parentNode = getContentParent(parentNode, csr.characterStyle, defaultCharacterStyle, state, appliedLanguage, isTranslationApplication);

                if (csr.text.length() != 0 ) {
                  if (csr.characterStyle instanceof AtomicElementCharacterStyle) {
                    ElementTreeNode atomicElement = ((AtomicElementCharacterStyle) csr.characterStyle).getElementTreeNode().copySubtree();
                    // A processing instruction is wrapped in a Content node, while any other
                    // atomic element is added directly. The copy keeps the style's node out of the
                    // exported tree.
                    if (atomicElement.isProcessingInstructionNode()) {
                      // processing instructions are wrapped in a Content node
                      ElementTreeNode contentNode2 = ElementTreeNode.createBranchNode("Content");
                      contentNode2.addChild(atomicElement);
                      parentNode.addChild(contentNode2);
                    } else {
                      parentNode.addChild(atomicElement);
                    }
                  } else if (csr.characterStyle instanceof SpecialCharacterStyle) {
                    // A special character ends the paragraph, so the flag makes the next content
                    // start a new ParagraphStyleRange.
                    state.hasParagraphBreakType = true;
                    addText(parentNode, csr);
                  } else {
                    addText(parentNode, csr);
                  }
                }
              }
            }
          }
        }
      } else {
        throw new IllegalStateException("Unexpected type of element content node");
      }
    }

  }

  /**
   * The node is an empty cell only if it is named "cell" and none of its direct text children has
   * length above zero. A cell with no text children at all also counts as empty.
   */
  private static boolean isNodeEmptyCell(ElementContentNode node) {
    if (!"cell".equals(node.getElementName())) return false;
    for (ElementContentNode child : node.getChildren()) {
      if (!child.isElementNode() && child.isTextContentNode()) {
        TextContent textContent = child.getTextContent();
        if (textContent.getLength() > 0) return false;
      }
    }
    return true;
  }

  /**
   * Get parent node for csr.
   */
  private static ElementTreeNode getCSRParent(ElementTreeNode parentNode, Style paragraphStyle, Style defaultParagraphStyle, ExportState state) {
    // The style falls back from the explicit one, to the current one, to the editor default. With
    // a null paragraphStyle and current style "Body", "Body" is reused and no new range opens.
    Style ps = MiscUtil.dflt(paragraphStyle, MiscUtil.dflt(state.currentLogicalParagraphStyle, defaultParagraphStyle));
    // A new ParagraphStyleRange opens when the logical style changes, when a break is pending
    // (unless the style is a SpecialCharacterStyle), or when the parent is a DeletedText Change,
    // so content inside a deletion always gets its own range.
    if (!MiscUtil.isEqual(ps.getLogicalStyle(), state.currentLogicalParagraphStyle) ||
        (state.hasParagraphBreakType && !(paragraphStyle instanceof SpecialCharacterStyle)) ||
        "Change".equals(parentNode.elementName) && "DeletedText".equals(parentNode.getAttr("ChangeType"))) {
      // Closing a paragraph range also closes the open character range, so the walk goes up to the
      // CharacterStyleRange's parent and then above the ParagraphStyleRange before creating the
      // new one.
      if ("CharacterStyleRange".equals(parentNode.elementName)) {
        parentNode = parentNode.parent;
      }
      if ("ParagraphStyleRange".equals(parentNode.elementName)) {
        parentNode = parentNode.parent;
      }
      parentNode = createPSRNode(parentNode, ps);
      state.currentLogicalParagraphStyle = ps.getLogicalStyle();
      // Clearing the character style makes the next getContentParent call always open a
      // CharacterStyleRange inside the new paragraph range.
      state.currentLogicalCharacterStyle = null; // forces a new CSR within the new PSR
    }
    return parentNode;
  }

  /**
   * Get parent node for nodes within csr.
   */
  private static ElementTreeNode getContentParent(ElementTreeNode parentNode, Style characterStyle, Style defaultCharacterStyle, ExportState state, String appliedLanguage, boolean isTranslationApplication) {
    Style cs = MiscUtil.dflt(characterStyle, defaultCharacterStyle);
    // Only the logical style is compared, so runs whose styles share a logical style stay in one
    // CharacterStyleRange.
    if (!MiscUtil.isEqual(cs.getLogicalStyle(), state.currentLogicalCharacterStyle)) {
      if ("CharacterStyleRange".equals(parentNode.elementName)) {
        parentNode = parentNode.parent;
      }
      parentNode = createCSRNode(cs, parentNode, appliedLanguage, isTranslationApplication);
      state.currentLogicalCharacterStyle = cs.getLogicalStyle();
    }
    return parentNode;
  }

  /**
   * Add text to CSR Node. The text is one Content child; a trailing newline is added as Br child.
   * @param csrNode the CSR node
   * @param csr the character style run containing the text
   * @return true if Br was added as last child.
   */
  private static boolean addText(ElementTreeNode csrNode, CharacterStyleRun csr) {
    // An empty run adds nothing and reports no Br.
    if (csr.text.length() == 0) return false;
    String text = csr.text;
    boolean endsWithNewline = false;
    // exclude newline, need to be handled as separate nodes
    if (text.endsWith("\n")) {
      endsWithNewline = true;
      text = text.substring(0, text.length()-1);
    }
    if (text.length() > 0) {
      ElementTreeNode contentNode = ElementTreeNode.createBranchNode("Content");
      csrNode.addChild(contentNode);
      ElementTreeNode textNode = ElementTreeNode.createTextNode(text, ElementTreeNode.PositionDescr.UNKNOWN_POSITION_DESCR);
      contentNode.addChild(textNode);
    }
    if (endsWithNewline) {
      csrNode.addChild(ElementTreeNode.createBranchNode("Br"));
    }
    return endsWithNewline;
  }

  /**
   * Create and add CSR node.
   */
  private static ElementTreeNode createCSRNode(Style cs, ElementTreeNode parentNode, String appliedLanguage, boolean isTranslationApplication) {
    ElementTreeNode csrNode = ElementTreeNode.createBranchNode("CharacterStyleRange");
    // Custom styles write their base style's key and copy the config node's attributes and
    // Properties. An existing key is replaced by the config attributes only if the config node
    // carries the same name.
    cs = cs.getLogicalStyle();
    if (cs.isCustomStyle()) {
      csrNode.setAttr("AppliedCharacterStyle", getStyleKeyEx(cs.getBaseStyle()));
      ElementTreeNode origNode = cs.getLogicalStyle().getConfigNode();
      if (origNode == null) {
        // A custom style must carry its config node, since its attributes and properties are
        // copied from there.
        throw new IllegalStateException("Custom style needs configNode: " + cs);
      }
      csrNode.putAttributes(origNode.getAttributes());
      for (ElementTreeNode child : origNode.children) {
        if ("Properties".equals(child.elementName)) {
          ElementTreeNode childCopy = child.copySubtree();
          csrNode.addChild(childCopy);
        }
      }
    } else {
      csrNode.setAttr("AppliedCharacterStyle", getStyleKeyEx(cs));
    }
    // AppliedLanguage is written only when a language is given and this export applies a
    // translation.
    if (appliedLanguage != null) {
      if (isTranslationApplication) {
        csrNode.setAttr("AppliedLanguage", appliedLanguage);
      }
    }
    parentNode.addChild(csrNode);
    return csrNode;
  }

  /**
   * Create PSR node.
   */
  private static ElementTreeNode createPSRNode(ElementTreeNode parentNode, Style ps) {
    ps = ps.getLogicalStyle();
    ElementTreeNode psrNode = ElementTreeNode.createBranchNode("ParagraphStyleRange");
    if (ps.isCustomStyle()) {
      psrNode.setAttr("AppliedParagraphStyle", getStyleKeyEx(ps.getBaseStyle()));
      ElementTreeNode origNode = ps.getConfigNode();
      if (origNode == null) {
        throw new IllegalStateException("Custom style needs configNode");
      }
      psrNode.putAttributes(origNode.getAttributes());
      for (ElementTreeNode child : origNode.children) {
        if ("Properties".equals(child.elementName)) {
          ElementTreeNode childCopy = child.copySubtree();
          psrNode.addChild(childCopy);
        }
      }
    } else {
      psrNode.setAttr("AppliedParagraphStyle", ps.getKey());
    }
    parentNode.addChild(psrNode);
    return psrNode;
  }

  /**
   * Style keys must be present, and a null key fails here rather than writing an empty attribute.
   */
  private static String getStyleKeyEx(Style cs) {
    String key = cs.getKey();
    if (key == null) {
      throw new IllegalStateException("No key for style: " + cs);
    }
    return key;
  }

  private static void exportTable(
      ElementTreeNode tableNode, ElementContentNode content, Style defaultParagraphStyle, Style defaultCharacterStyle, boolean isTranslationApplication)
  {
    tableNode.putAttributes(content.getAttributes());

    for (ElementContentNode child : content.getChildren()) {
      if ("row".equals(child.getElementName())) {
        ElementTreeNode rowNode = ElementTreeNode.createBranchNode("Row");
        rowNode.putAttributes(child.getAttributes());
        tableNode.addChild(rowNode);
      }
    }
    for (ElementContentNode child : content.getChildren()) {
      if ("column".equals(child.getElementName())) {
        ElementTreeNode rowNode = ElementTreeNode.createBranchNode("Column");
        rowNode.putAttributes(child.getAttributes());
        tableNode.addChild(rowNode);
      }
    }
    for (ElementContentNode child : content.getChildren()) {
      if ("cell".equals(child.getElementName())) {
        ElementTreeNode rowNode = ElementTreeNode.createBranchNode("Cell");
        rowNode.putAttributes(child.getAttributes());
        tableNode.addChild(rowNode);

        // Each cell starts a fresh export state with no applied language, so cells never get
        // AppliedLanguage and their ranges do not continue the surrounding paragraph.
        export(rowNode, defaultParagraphStyle, defaultCharacterStyle, child, null, isTranslationApplication);
      }
    }
  }

  private static void exportFootnote(
      ElementTreeNode footnoteNode, Style defaultParagraphStyle, Style defaultCharacterStyle, ElementContentNode content, String appliedLanguage, boolean isTranslationApplication)
  {
    footnoteNode.putAttributes(content.getAttributes());

    // A footnote starts a fresh export state, so its ranges are independent of the enclosing
    // paragraph, but it keeps the applied language.
    export(footnoteNode, defaultParagraphStyle, defaultCharacterStyle, content, appliedLanguage, isTranslationApplication);
  }

  /**
   * Export textframe content.
   * @param textFrameNode the ICML text frame node referring to its story via "ParentStory"
   * @param content the content node containing the textframe content and markup.
   * @param defaultParagraphStyle The default paragraph style of the root document
   * @param defaultCharacterStyle The default character style of the root document
   */
  private static void exportTextFrame(ElementTreeNode textFrameNode, ElementContentNode content, Style defaultParagraphStyle, Style defaultCharacterStyle, boolean isTranslationApplication)
  {
    String storyId = textFrameNode.getAttr("ParentStory", null);
    ElementTreeNode storyNode = ICMLReader.findStoryNode(textFrameNode, storyId);
    // Text frame content overwrites the ranges of the story named by ParentStory and is written
    // without an applied language.
    exportStoryContent(content, defaultParagraphStyle, defaultCharacterStyle, storyNode, null, isTranslationApplication);
  }
}
