/*
 * Turns a RichTextEditorDef into the generic structure editor setup and holds the objects one
 * editor instance works with. A StructureEditDef and the style maps are built once per definition
 * and cached, then combined with a RichTextContentManager to create the StructureModel. When the
 * definition carries change tracking info, a change tracking handler is created for the model's
 * document and installed on its controller. init must be called with content after construction
 * before the structure model holds any document content.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.DTDRef;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingSupport;
import com.evtator.client.support.applet.richtexteditor.footnoteeditor.FootnoteContentHandler;
import com.evtator.client.support.applet.richtexteditor.tableeditor.TableContentHandler;
import com.evtator.client.support.applet.richtexteditor.textframeeditor.TextFrameContentHandler;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.impl.RegExpMatcher;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StyleSheet;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.ImportDef;
import com.evtator.client.support.applet.structureeditor.impl.misc.Snippet;
import com.evtator.client.support.applet.translationeditor.TranslationEditorModel;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.text.AttributeSet;

/**
 * Models the content and edit def of a rich text editor
 */
public class RichTextEditorModel implements TranslationEditorModel {

    private final RichTextEditorDef richTextEditorDef;
    /**
     * Keyed by definition instance; since a WeakHashMap holds its keys weakly, an entry can go
     * once the garbage collector finds that definition no longer strongly reachable, and until
     * then every model built from the same definition shares one EditDefInfo.
     */
    private static Map<RichTextEditorDef,EditDefInfo> editDefInfoCache = new WeakHashMap<RichTextEditorDef,EditDefInfo>();
    private final EditDefInfo editDefInfo;
    private StructureModel structureModel;
    private RichTextContentManager textContentManager;
    private ChangeTrackingHandler changeTrackingHandler;

    /**
     * Order matters: the structure model needs the cached structure def and the content manager,
     * and the change tracking handler needs the structure model's document and controller, so each
     * step must follow the one before.
     */
    public RichTextEditorModel(RichTextEditorDef editDef, boolean trackChanges, Locale contentLocale, ElementTreeNode prefsOpt) {
        this.richTextEditorDef = editDef;
        this.editDefInfo = getEditDefInfo(editDef);
        // Invisible Unicode char definitions come from the optional prefs node and are handed to
        // the content manager along with the definition.
        this.textContentManager = new RichTextContentManager(editDef, Util.createInvisibleUnicodeCharDefs(prefsOpt));
        structureModel = new StructureModel(editDefInfo.structureEditDef, textContentManager, contentLocale, prefsOpt);
        ICMLReader.ChangeTrackingInfo cti = editDef.getChangeTrackingInfo();
        // Without change tracking info no handler is created and getChangeTrackingHandler returns
        // null; trackChanges is passed through to the handler that is created.
        if (cti != null) {
            setChangeTrackingHandler(ChangeTrackingSupport.createChangeTrackingHandler(structureModel.getStructuredDocument(), cti.user, cti.userNameMap, cti.colorMap, trackChanges));
        }
    }

    /**
     * Loads the given content into the structure model.
     */
    public void init(ElementContentProvider content) {
        structureModel.init(content);
    }

    public RichTextEditorDef getRichTextEditDef() {
        return this.richTextEditorDef;
    }

    public StructureModel getStructureModel() {
        return this.structureModel;
    }
    public RichTextContentManager getTextContentManager() {
        return this.textContentManager;
    }

    /**
     * Maps come from the shared cached EditDefInfo, so they are the same map objects for every
     * model of one definition.
     */
    public Map<String,Style> getParagraphStyleMap() {
        return this.editDefInfo.paragraphStyleMap;
    }
    public Map<String,Style> getCharacterStyleMap() {
        return this.editDefInfo.characterStyleMap;
    }

    /**
     * The derived, shareable part of a definition: the structure def used by StructureModel and
     * the styles indexed by key.
     */
    public static class EditDefInfo {
        public final StructureEditDef structureEditDef;
        public final Map<String,Style> paragraphStyleMap;
        public final Map<String,Style> characterStyleMap;
        public EditDefInfo(StructureEditDef structureEditDef, Map<String,Style> paragraphStyleMap,
                Map<String,Style> characterStyleMap) {
            this.structureEditDef = structureEditDef;
            this.paragraphStyleMap = paragraphStyleMap;
            this.characterStyleMap = characterStyleMap;
        }
    }

    /**
     * Looks the definition up in the cache and builds and stores the info only on a miss.
     */
    private static EditDefInfo getEditDefInfo(RichTextEditorDef editDef) {
        EditDefInfo editDefInfo = editDefInfoCache.get(editDef);
        if (editDefInfo == null) {
            editDefInfo = createEditDefInfo(editDef);
            editDefInfoCache.put(editDef, editDefInfo);
        }
        return editDefInfo;
    }

    /**
     * Element names are the tag keys followed by four internal names; for tag keys "p" and "em"
     * the list is "p", "em", "$table$", "$textframe$", "$placeholder$", "$footnote$".
     */
    public static EditDefInfo createEditDefInfo(RichTextEditorDef editDef) {
        RichTextEditorDef.TagDef[] tagDefs = editDef.getTagDefs();
        List<String> elementNameList = new ArrayList<String>();
        final Map<String, String> displayNameMap = new HashMap<String,String>();
        final Set<Object> allowableTokens = MiscUtil.newHashSet();
        // Every tag key also becomes an allowable token, and the same token set is returned for
        // every element name.
        for (int i = 0; i < tagDefs.length; i++) {
            elementNameList.add(tagDefs[i].key);
            // The display name is tagName with the "XMLTag/" prefix removed, stored under the tag
            // key.
            String tagDisplayName = TextUtil.stripPrefix("XMLTag/", tagDefs[i].tagName);
            displayNameMap.put(tagDefs[i].key, tagDisplayName);
            allowableTokens.add(tagDefs[i].key);
        }
        elementNameList.add("$table$");
        elementNameList.add("$textframe$");
        elementNameList.add("$placeholder$");
        elementNameList.add("$footnote$");
        final String[] elementNames = elementNameList.toArray(new String[elementNameList.size()]);

        // A style sheet with no attribute sets; it only answers the tag color and display name
        // properties and returns dflt for any other key.
        final StyleSheet styleSheet = new StyleSheet() {
            @Override
            public AttributeSet getAttributes(String tagPath) {
                return null;
            }
            @SuppressWarnings("unchecked")
            @Override
            public <T> T getProperty(String tagPath, Key<T> key, T dflt) {
                if (StyleSheet.TAG_COLOR.equals(key)) {
                    String tagName = tagName(tagPath);
                    // The first tag def whose tagName equals the extracted name supplies the
                    // color; with no match the answer is null, not dflt.
                    for (int i = 0; i < tagDefs.length; i++) {
                        if (tagDefs[i].tagName.equals(tagName)) {
                            return (T)tagDefs[i].color;
                        }
                    }
                    return null;
                } else if (StyleSheet.TAG_DISPLAY_NAME.equals(key)) {
                    String tagName = tagName(tagPath);
                    // The display name map is keyed by tag key, and dflt is passed to
                    // MiscUtil.dflt for when the lookup finds nothing.
                    return (T) MiscUtil.dflt(displayNameMap.get(tagName), dflt);
                } else {
                    return dflt;
                }
            }
            // From a path, keeps everything from the last "XMLTag/" onward, prefix included, else
            // the part after the last slash, else the whole path: "root/XMLTag/para" gives
            // "XMLTag/para", "root/para" gives "para".
            private String tagName(String tagPath) {
                String xmlTagPrefix = "XMLTag/";
                int i = tagPath.lastIndexOf(xmlTagPrefix);
                if (i >= 0) return tagPath.substring(i);
                i = tagPath.lastIndexOf("/");
                if (i >= 0) return tagPath.substring(i+1);
                return tagPath;
            }
        };
        // The handlers are created once per EditDefInfo and so are shared by every model of the
        // same definition through the cache.
        final TableContentHandler tableContentHandler = new TableContentHandler(editDef);
        final TextFrameContentHandler textFrameContentHandler = new TextFrameContentHandler(editDef);
        final PlaceholderCustomContentHandler placeholderContentHandler = new PlaceholderCustomContentHandler();
        final FootnoteContentHandler footnoteContentHandler = new FootnoteContentHandler(editDef);
        // Most callbacks answer null, empty or dflt; the ones with behavior are tokens, handlers,
        // element names, internal names, segment separators, style sheet, root name and mime type.
        StructureEditDef structureEditDef = new StructureEditDef() {
            @Override
            public AddRemoveTagActionDef[] getAddRemoveTagActionDefs() {
                return null;
            }
            @Override
            public Set<Object> getAllowableTokens(String elementName) {
                return allowableTokens;
            }
            @Override
            public AttributeDef[] getAttributeDefs(String elementName) {
                return null;
            }
            @Override
            public RegExpMatcher.Matcher getContentSpec(String elementName) {
                return null;
            }
            @Override
            public String getContentSpecDescr(String elementName) {
                return null;
            }
            // Each of the four internal element names maps to its own handler; any other name,
            // including tag keys, has no custom handler.
            @Override
            public CustomContentHandler getCustomContentHandler(String elementName) {
                if ("$table$".equals(elementName)) return tableContentHandler;
                if ("$textframe$".equals(elementName)) return textFrameContentHandler;
                if ("$placeholder$".equals(elementName)) return placeholderContentHandler;
                if ("$footnote$".equals(elementName)) return footnoteContentHandler;
                return null;
            }
            @Override
            public ElementTreeNode getCustomContentHandlerConfigItem(String elementName) {
                return null;
            }
            // This list holds the table, text frame and placeholder handlers.
            @Override
            public Iterable<CustomContentHandler> getCustomContentHandlers() {
                return Arrays.asList(
                        (CustomContentHandler)tableContentHandler,
                        textFrameContentHandler,
                        placeholderContentHandler);
            }
            @Override
            public String[] getElementNames() {
                return elementNames;
            }
            @Override
            public boolean isInternalElementName(String elementName) {
                return "$table$".equals(elementName)
                    || "$textframe$".equals(elementName)
                    || "$placeholder$".equals(elementName);
            }
            @Override
            public String getMimeType() {
                return "text/xml";
            }
            @Override
            public String getRootElementName() {
                return "root";
            }
            @Override
            public DTDRef getDTDRef() {
                return null;
            }
            @Override
            public StyleSheet getStyleSheet() {
                return styleSheet;
            }
            @Override
            public ElementContentProvider getTemplateContent() {
                return null;
            }
            // Tables, text frames and their row, column and cell elements split text into separate
            // segments.
            @Override
            public boolean isSegmentSeparator(String elementName) {
                return "$table$".equals(elementName) || "$textframe$".equals(elementName)
                        || "row".equals(elementName) || "column".equals(elementName)
                        || "cell".equals(elementName);
            }
            @Override
            public <T> T getOption(Key<T> key, T dflt) {
                return dflt;
            }
            @Override
            public Map<String,Snippet> getSnippetMap() {
                return Collections.emptyMap();
            }
            @Override
            public List<ImportDef> getImportDefs() {
                return Collections.emptyList();
            }
            @Override
            public ElementTreeNode getDataFilter(String key) {
                return null;
            }
        };
        // Styles are indexed by getKey; if two styles share a key, the later one in the array
        // replaces the earlier.
        Map<String,Style> paragraphStyleMap = new HashMap<String,Style>();
        for (Style pStyle : editDef.getParagraphStyles()) {
            paragraphStyleMap.put(pStyle.getKey(), pStyle);
        }
        Map<String,Style> characterStyleMap = new HashMap<String,Style>();
        for (Style cStyle : editDef.getCharacterStyles()) {
            characterStyleMap.put(cStyle.getKey(), cStyle);
        }
        return new EditDefInfo(structureEditDef, paragraphStyleMap, characterStyleMap);
    }

    /**
     * Keeps the handler in this model and installs it on the document controller, so both always
     * refer to the same handler; it relies on structureModel already being set.
     */
    public void setChangeTrackingHandler(ChangeTrackingHandler cth) {
        this.changeTrackingHandler = cth;
        this.structureModel.getStructuredDocument().getController().setChangeTrackingHandler(cth);
    }
    public ChangeTrackingHandler getChangeTrackingHandler() {
        return this.changeTrackingHandler;
    }
}
