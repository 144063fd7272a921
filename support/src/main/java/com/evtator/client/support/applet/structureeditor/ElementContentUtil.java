/*
 * Helpers for content trees: copying a range of text, testing content for emptiness, and merging
 * runs of adjacent text children into one. Coalescing builds a new tree instead of editing the
 * given one. Merged text stays plain only when both parts are plain; otherwise both parts become
 * rich text.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.richtexteditor.Paragraph;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Some mostly functional programming utils for {@link ElementContentNode}.
 */
public class ElementContentUtil {

  /**
   * Rich text is delegated. Plain text clamps the start at 0 and the end at the length; for
   * example, "hello" with (-2, 3) gives "hel". Any other TextContent type is rejected.
   */
  public static TextContent copyText(TextContent content, int rangeStart, int rangeEnd) {
    if (content instanceof RichTextContent) {
      return RichTextEditorUtil.copy((RichTextContent) content, rangeStart, rangeEnd);
    } else if (content instanceof PlainTextContent) {
      String text = content.getPlainText();
      rangeStart = Math.max(0, rangeStart);
      rangeEnd = Math.min(rangeEnd, text.length());
      return new PlainTextContent(text.substring(rangeStart, rangeEnd));
    } else {
      throw new IllegalArgumentException("Unexpected type of text content: " + content);
    }
  }

  /** Returns true, if the given content has no element children and only empty
   * text children. Returns false for null. */
  public static boolean isEmpty(ElementContentNode content) {
    if (content == null) {
      return false;
    }
    for (ElementContentNode child : content.getChildren()) {
      if (child.isElementNode()) {
        return false;
      } else if (child.isTextContentNode() && child.getTextContent().getLength() > 0) {
        return false;
      }
    }
    return true;
  }

  /** Returns true if this content only contains text nodes with white space only. */
  public static boolean isOnlyWhiteSpace(ElementContentNode content) {
    // Content with no children returns true. A child that is neither an element nor a text node
    // raises UnhandledException.
    for (ElementContentNode child : content.getChildren()) {
      if (child.isElementNode()) {
        return false;
      } else if (child.isTextContentNode()) {
        if (child.getTextContent().getPlainText().trim().length() > 0) {
          return false;
        }
      } else {
        throw new UnhandledException(child);
      }
    }
    return true;
  }

  /**
   * Recurses into element children and merges each run of consecutive text children. For example,
   * [text "a", text "b", elem, text "c"] becomes [text "ab", elem', text "c"].
   */
  public static ElementContentNode coalesceTextContentNodes(ElementContentNode content) {
    ElementContentNode result = new ElementContentNode(content.getElementName(), content.getAttributes());
    for (int i = 0; i < content.getChildren().size(); i++) {
      ElementContentNode child = content.getChildren().get(i);
      if (child.isElementNode()) {
        result.appendChild(coalesceTextContentNodes(child));
      } else if (child.isTextContentNode()) {
        TextContent textContent = child.getTextContent();
        while (i < content.getChildren().size() - 1 && content.getChildren().get(i + 1).isTextContentNode()) {
          textContent = concatenate(textContent, content.getChildren().get(i + 1).getTextContent());
          // Advancing i past the consumed siblings lets the outer loop's increment move on to the
          // first child not yet visited.
          i++;
        }
        result.append(textContent);
      } else {
        throw new UnhandledException(child);
      }
    }
    return result;
  }

  private static TextContent concatenate(TextContent t1, TextContent t2) {
    // Joining two rich parts appends the second's paragraphs after the first's. The default
    // paragraph style comes from the first part only.
    if (t1 instanceof PlainTextContent && t2 instanceof PlainTextContent) {
      return new PlainTextContent(t1.getPlainText() + t2.getPlainText());
    } else {
      RichTextContent r1 = toRichTextContent(t1);
      RichTextContent r2 = toRichTextContent(t2);
      List<Paragraph> ps = new ArrayList<>(Arrays.asList(r1.paragraphs));
      ps.addAll(Arrays.asList(r2.paragraphs));
      return new RichTextContent(r1.defaultParagraphStyleOpt, ps.toArray(new Paragraph[ps.size()]));
    }

  }

  private static RichTextContent toRichTextContent(TextContent t) {
    if (t instanceof RichTextContent) {
      return (RichTextContent) t;
    } else {
      // Plain text is wrapped as rich content, with null passed for both of the first two
      // constructor arguments.
      return new RichTextContent(null, null, t.getPlainText());
    }
  }
}
