/*
 * Cuts auto-translated pieces out of element content and puts them back after translation.
 * getAutoTranslatedContentInfo copies the tree and asks every registered type for items in each
 * text node. It puts a numbered placeholder where each item was, and stores the item with its type
 * in a list whose position equals the placeholder number. Elements that hold only whitespace are
 * also replaced whole. fillPlaceholders later rebuilds a tree and lets each stored type translate
 * its item.
 */
package com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.structureeditor.ElementContentUtil;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Detects, translates and handles auto-translated content elements.
 */
public class AutoTranslatedContentHandler {

    /**
     * Search order matters: the atomic-element type is always first, then the types given or
     * configured, in order.
     */
    private List<AutoTranslatedContentType> typeList = new ArrayList<AutoTranslatedContentType>();
    /**
     * A read-only view onto typeList, so later additions show through it.
     */
    private List<AutoTranslatedContentType> immutableTypeList = Collections.unmodifiableList(typeList);

    public AutoTranslatedContentHandler(AutoTranslatedContentType... types) {
        init(types);
    }

    /**
     * A null config gives only the atomic-element type. A handler child whose type is not "regexp"
     * is ignored. Any element child not named "handler" fails, and non-element children such as
     * text are skipped.
     */
    public AutoTranslatedContentHandler(ElementTreeNode configNode) {
        List<AutoTranslatedContentType> types = new ArrayList<AutoTranslatedContentType>();
        if (configNode != null) {
            if (!"autotranslated-content".equals(configNode.elementName)) {
                throw new IllegalArgumentException("Config node must have tag 'autotranslated-content'");
            }
            for (ElementTreeNode child : configNode.children) {
                if (!child.isElementNode()) {
                    continue;
                }
                if ("handler".equals(child.elementName)) {
                    String type = child.getAttr("type");
                    if ("regexp".equals(type)) {
                        String id = child.getAttr("id");
                        if (id == null) {
                            throw new RuntimeException("Missing id attribute at regexp handler");
                        }
                        String regexp = child.getAttr("regexp");
                        if (regexp == null) {
                            throw new RuntimeException("Missing regexp attribute at regexp handler");
                        }
                        // Without a group attribute, group 0 is used, which is the whole match.
                        int group = child.getAttrInt("group", 0);
                        types.add(new RegExpAutoTranslatedContentType(id, regexp, group));
                    }
                } else {
                    throw new RuntimeException("Unexpected child element: " + child.elementName);
                }
            }
        }

        init(types.toArray(new AutoTranslatedContentType[types.size()]));
    }

    private void init(AutoTranslatedContentType... types) {
        addType(new AtomicElementAutoTranslatedContentType());
        for (AutoTranslatedContentType t : types) {
            addType(t);
        }
    }

    private void addType(AutoTranslatedContentType type) {
        typeList.add(type);
    }

    public List<AutoTranslatedContentType> getTypeList() {
        return immutableTypeList;
    }

    /**
     * Per-call counter and list shared across the whole recursion. The list position of each info
     * equals the index given to its placeholder.
     */
    private class ReplaceAutoTranslatedContentWithPlaceholdersState {
        // zero based index
        public int nextPlaceHolderIndex = 0;

        public List<AutoTranslatedItemInfo> autoTranslatedItemInfoList = new ArrayList<AutoTranslatedItemInfo>();
    }

    /**
     * Works as the inverse of getAutoTranslatedContentInfo. infos must be the array built by that
     * call, so that each placeholder's "index" attribute selects its item. If either locale is
     * null, the same node is returned untouched.
     */
    public ElementContentNode fillPlaceholders(ElementContentNode content, AutoTranslatedItemInfo[] infos, Locale origLocale, Locale targetLocale) {
        if ((origLocale == null) || (targetLocale == null)) {
            return content;
        }

        if (content.isElementNode()) {
            if ("$placeholder$".equals(content.getElementName())) {
                // The placeholder's first child holds the placeholder's own text, which a type may
                // reuse, for example the regexp type.
                TextContent textContent = content.getChildren().get(0).getTextContent();
                int placeholderIndex = content.getAttrInt("index", -1);
                ElementContentNode translation;
                // When the index is past the end of infos, null is returned, and the parent writes
                // "?" in its place.
                if (placeholderIndex < infos.length) {
                    AutoTranslatedItemInfo info = infos[placeholderIndex];
                    translation = info.type.translate(info.content, textContent, origLocale, targetLocale);
                } else {
                    translation = null;
                }
                return translation;
            } else {
                // Non-placeholder elements are copied with their attributes and open-edge flags,
                // and their children are filled recursively.
                ElementContentNode result = new ElementContentNode(content.getElementName(), new HashMap(content.getAttributes()));
                result.setIsOpenAtLeft(content.isOpenAtLeft());
                result.setIsOpenAtRight(content.isOpenAtRight());
                for (ElementContentNode child : content.getChildren()) {
                    ElementContentNode t = fillPlaceholders(child, infos, origLocale, targetLocale);
                    if (t != null) {
                        result.appendChild(t);
                    } else {
                        result.append(new PlainTextContent("?"));
                    }
                }
                return result;
            }
        } else if (content.isTextContentNode()) {
            // A text node is wrapped into a new node around the same TextContent.
            return new ElementContentNode(content.getTextContent());
        } else {
            throw new RuntimeException("Unexpected type of ElementContentNode: " + content);
        }
    }

    /**
     * A fresh state on each call makes placeholder numbers start at 0 for every piece of content.
     */
    public AutoTranslatedContentInfo getAutoTranslatedContentInfo(ElementContentNode content, Locale locale) {
        ReplaceAutoTranslatedContentWithPlaceholdersState state = new ReplaceAutoTranslatedContentWithPlaceholdersState();
        ElementContentNode newContent = replaceAutoTranslatedContentWithPlaceholders(content, locale, state);
        AutoTranslatedItemInfo[] infos = state.autoTranslatedItemInfoList.toArray(new AutoTranslatedItemInfo[state.autoTranslatedItemInfoList.size()]);
        return new AutoTranslatedContentInfo(newContent, infos, consistsOnlyOfPlaceholders(newContent));
    }

    private ElementContentNode replaceAutoTranslatedContentWithPlaceholders(ElementContentNode content, Locale locale, ReplaceAutoTranslatedContentWithPlaceholdersState state) {
        // With a null locale, the input node itself is returned, with no copy and no items.
        if (locale == null) {
            return content;
        }

        // The root must be an element. Its own name and attributes are kept; only its descendants
        // are scanned.
        if (!content.isElementNode()) {
            throw new IllegalArgumentException("Element node required");
        }
        ElementContentNode result = new ElementContentNode(content.getElementName(), new HashMap(content.getAttributes()));
        result.setIsOpenAtLeft(content.isOpenAtLeft());
        result.setIsOpenAtRight(content.isOpenAtRight());

        for (ElementContentNode child : content.getChildren()) {
            replaceAutoTranslatedContentWithPlaceholdersSub(child, locale, state, result);
        }

        return result;
    }

    private void replaceAutoTranslatedContentWithPlaceholdersSub(ElementContentNode content, Locale locale, ReplaceAutoTranslatedContentWithPlaceholdersState state, ElementContentNode result) {
        if (content.isElementNode()) {
            // Content that already holds placeholders cannot be processed again.
            if ("$placeholder$".equals(content.getElementName())) {
                throw new IllegalArgumentException("place holders alredy present");
            }
            // An element with no text other than whitespace, at any depth, is replaced whole by a
            // placeholder for a copy of it.
            if (isEmpty(content)) {
                addItem(content.copyTree(), EmptyElementAutotranslatedContentType.instance, state, result);
            } else {
                ElementContentNode newChild = new ElementContentNode(content.getElementName(), new HashMap(content.getAttributes()));
                newChild.setIsOpenAtLeft(content.isOpenAtLeft());
                newChild.setIsOpenAtRight(content.isOpenAtRight());
                for (ElementContentNode child : content.getChildren()) {
                    replaceAutoTranslatedContentWithPlaceholdersSub(child, locale, state, newChild);
                }
                result.appendChild(newChild);
            }
        } else if (content.isTextContentNode()) {
            replaceAutoTranslatedContentWithPlaceholders(content.getTextContent(), locale, state, result);
        } else {
            throw new RuntimeException("Unexpected type of ElementContentNode: " + content);
        }
    }


    /**
     * Splits one text node into plain text pieces and placeholders. The text between items is
     * copied unchanged. For example, "see ID-42 now" with one item at [4,9) gives "see ", then a
     * placeholder for "ID-42", then " now".
     */
    private void replaceAutoTranslatedContentWithPlaceholders(TextContent content, Locale locale, ReplaceAutoTranslatedContentWithPlaceholdersState state,
            ElementContentNode result) {
        String text = content.getPlainText();
        AutoTranslatedItem[] items = findAutoTranslatedItems(content, text, locale);

        for (int i = 0; (items != null) && (i < items.length); i++) {
            // Items come back ordered and non-overlapping, so each gap starts where the previous
            // item ended.
            int pos = (i == 0) ? 0 : items[i - 1].rangeEnd;
            if (items[i].rangeStart > pos) {
                result.append(ElementContentUtil.copyText(content, pos, items[i].rangeStart));
            }

            ElementContentNode autoTranslatedContent = new ElementContentNode(ElementContentUtil.copyText(content, items[i].rangeStart, items[i].rangeEnd));
            AutoTranslatedContentType type = items[i].type;

            addItem(autoTranslatedContent, type, state, result);
        }

        int pos = ((items == null) || (items.length == 0)) ? 0 : items[items.length - 1].rangeEnd;
        if (pos < text.length()) {
            TextContent trailingText = ElementContentUtil.copyText(content, pos, text.length());
            result.append(trailingText);
        }
    }

    /**
     * Takes the next index, records the info at the same list position, and appends a placeholder
     * made from that index and the content.
     */
    private void addItem(ElementContentNode autoTranslatedContent, AutoTranslatedContentType type, ReplaceAutoTranslatedContentWithPlaceholdersState state,
            ElementContentNode result) {
        int id = state.nextPlaceHolderIndex;
        state.nextPlaceHolderIndex++;
        AutoTranslatedItemInfo info = new AutoTranslatedItemInfo(autoTranslatedContent, type);
        state.autoTranslatedItemInfoList.add(info);
        result.appendChild(RichTextEditorUtil.createPlaceholder(id, autoTranslatedContent));
    }

    /**
     * Resumes each search at the end of the last item found, so progress depends on every item
     * ending after the position it was searched from. Returns an empty array for a null locale,
     * for empty text, or when nothing is found.
     */
    private AutoTranslatedItem[] findAutoTranslatedItems(TextContent content, String text, Locale locale) {
        List<AutoTranslatedItem> items = new ArrayList<AutoTranslatedItem>();
        if (locale != null) {
            int pos = 0;
            boolean done = false;
            while(!done && (pos < text.length())) {
                done = true;
                AutoTranslatedItem nextItem = getNextItem(content, text, pos, locale);
                if (nextItem != null) {
                    items.add(nextItem);
                    done = false;
                    pos = nextItem.rangeEnd;
                }
            }
        }
        return items.toArray(new AutoTranslatedItem[items.size()]);
    }

    private AutoTranslatedItem getNextItem(TextContent content, String text, int pos, Locale locale) {
        AutoTranslatedItem item = null;
        for (AutoTranslatedContentType t : typeList) {
            AutoTranslatedItem candidate = t.getNextItem(content, text, pos, locale);
            // The earliest start wins. On equal starts the strict comparison keeps the type that
            // comes earlier in typeList, so the atomic-element type wins ties.
            if ( (candidate != null) && ( (item == null) || (candidate.rangeStart < item.rangeStart)) ) {
                item = candidate;
            }
        }
        return item;
    }

    /**
     * Checks only the direct children. Empty text is allowed, and a node with no children counts
     * as true.
     */
    private boolean consistsOnlyOfPlaceholders(ElementContentNode node) {
        for (ElementContentNode child : node.getChildren()) {
            if (child.isTextContentNode()) {
                if (child.getTextContent().getPlainText().length() != 0) {
                    return false;
                }
            } else if (child.isElementNode()) {
                if (!"$placeholder$".equals(child.getElementName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Recursive: text that is only whitespace, and elements that have no children, both count as
     * empty.
     */
    private boolean isEmpty(ElementContentNode node) {
        for (ElementContentNode child : node.getChildren()) {
            if (child.isTextContentNode()) {
                if (child.getTextContent().getPlainText().trim().length() > 0) {
                    return false;
                }
            } else if (child.isElementNode()) {
                if (!isEmpty(child)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "AutoTranslatedContentHandler[types=" + typeList + "]";
    }
}
