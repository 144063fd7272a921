package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.client.uisupport.dialogs.SimpleTableModel;
import com.evtator.client.uisupport.dialogs.TableSelectDialog;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.EvtatorLayoutTags;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.diff.Diff;
import com.evtator.support.util.diff.DiffEdit;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

/**
 * Handles evtator tag elements inside a text frame.
 *
 */
final class EvtatorTagUpdater {

    private final static Logger logger = Logger.getLogger(EvtatorTagUpdater.class.getName());

    private static final String CONTENT = "Content";
    private static final String BR = "Br";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private LayoutApplication layoutApplication;
    private String mimetypeNameText;
    private String extensionText;
    /** Set of special characters for evtator tag attribute. */
    private Set<CharOrLineBreak> specialCharSet;

    /**
     * Creates new EvtatorTagUpdater object with set layoutApplication.
     * @param layoutApplication  the layout application
     * @param init  true to force initialization
     */
    public EvtatorTagUpdater(LayoutApplication layoutApplication, boolean init) {
        this.layoutApplication = layoutApplication;
        if (init) {
            init();
        }
    }

    /**
     * Initialising variables: mime type text and extension text of selected
     * layout application and Set{@code <CharOrLineBreak>} with special characters.
     */
    public void init() {
        mimetypeNameText = layoutApplication.getMimetypeText();
        // Assumes the cached table holds this mimetype. A missing entry fails on the next line.
        Mimetype mimetypeText = layoutApplication.getSession().getCachedTablesEx().getEntry(Mimetype.newPk(mimetypeNameText));
        extensionText = mimetypeText.getExtension();

        specialCharSet = new HashSet<CharOrLineBreak>();
        // Only single-character definitions count. Empty or longer values are skipped without
        // notice.
        for (AXml characterDef: layoutApplication.getPreferencesXml().findAll("evtator-tags.special-characters.character-def")) {
            String charString = characterDef.getAttr("character");
            if (charString != null && charString.length() == 1) {
                char character = charString.charAt(0);
                specialCharSet.add(new CharOrLineBreak(character));
            }
        }
        // Line breaks always count as special, so adding or removing Br alone never counts as a
        // difference.
        specialCharSet.add(new CharOrLineBreak());
    }

    public LayoutEvtatorTags getEvtatorTags(LayoutElementBox textBox, AssetPlacement placement, AssetRef parentAssetRef, ChildAssetElementRel childAssetElementRel) throws Exception {
        FileBase placementTextFile = getPlacementTextFile(layoutApplication, textBox, parentAssetRef, childAssetElementRel, placement);

        return getEvtatorTags(textBox, placementTextFile);
    }

    public LayoutEvtatorTags getEvtatorTags(LayoutElementBox textBox, FileBase placementTextFile) throws Exception {
        LayoutEvtatorTags evtatorTags = new LayoutEvtatorTags();

        LayoutMessage message = layoutApplication.createMessage();
        FileBase boxTextFile = layoutApplication.createTempFile("textFromExport", extensionText);
        message.appendCmdExport(textBox, boxTextFile, layoutApplication.getTextFilterName(mimetypeNameText));
        layoutApplication.executeMessage(message);

        evtatorTags.boxTextNode = CXmlUtil.parse(boxTextFile);
        evtatorTags.placementTextNode = CXmlUtil.parse(placementTextFile);
        // 1. Get markup name, which specifies the element name of evtator tag elements.
        // 2. Get map with layout tags.
        evtatorTags.boxTextMarkupName = getEvtatorTagMarkupName(evtatorTags.boxTextNode);
        evtatorTags.boxEvtatorTags = getEvtatorTagMap(evtatorTags.boxTextNode, evtatorTags.boxTextMarkupName);
        evtatorTags.placementMarkupName = getEvtatorTagMarkupName(evtatorTags.placementTextNode);
        evtatorTags.placementEvtatorTags = getEvtatorTagMap(evtatorTags.placementTextNode, evtatorTags.placementMarkupName);

        return evtatorTags;
    }

    LayoutEvtatorTags getEvtatorTags(LayoutElementBox textBox, AssetRef parentAssetRef, AssetRef childAssetRef, ChildAssetElementRel childAssetElementRel) throws Exception {
        AssetPlacement placement = AssetPlacementUtil.createFromElementRel(childAssetRef, (AssetElementRel) childAssetElementRel);
        return getEvtatorTags(textBox, placement, parentAssetRef, childAssetElementRel);
    }

    /**
     * Immutable class representing a single character or a text line break.
     */
    private static final class CharOrLineBreak {
        private char character;
        private boolean isLineBreak;

        private CharOrLineBreak(char character) {
            this.character = character;
        }

        private CharOrLineBreak() {
            this.isLineBreak = true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + character;
            result = prime * result + (isLineBreak ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            CharOrLineBreak other = (CharOrLineBreak) obj;
            if (character != other.character) {
                return false;
            }
            if (isLineBreak != other.isLineBreak) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            if (isLineBreak) {
                return "<Br/>";
            }
            return String.valueOf(character);
        }
    }

    /**
     * Mutable class.
     */
    public static class LayoutEvtatorTags {
        AXml boxTextNode;
        String boxTextMarkupName;
        LinkedHashMap<String, LayoutEvtatorTag> boxEvtatorTags;
        AXml placementTextNode;
        String placementMarkupName;
        LinkedHashMap<String, LayoutEvtatorTag> placementEvtatorTags;

        public boolean exists() {
            // Requires both maps, so getEvtatorTags must have filled this object first.
            return !boxEvtatorTags.isEmpty() || !placementEvtatorTags.isEmpty();
        }
    }

    /**
     * Updates the evtator tags of the text box from the evtator tags of the placement.
     * 
     * @param textBox  a text box
     * @param evtatorTags  the struct with existing layout tags
     * @param showDialog  flag to decide, if the dialog shall be show.
     * @param message  the layout message to execute the command in
     * @param childAssetElementRel  the element relation passed to the story link handler, possibly {@code null}
     *
     * @throws Exception  on any error
     */
    public void updateEvtatorTags(LayoutElementBox textBox, LayoutEvtatorTags evtatorTags, boolean showDialog, LayoutMessage message, ChildAssetElementRel childAssetElementRel) throws Exception {
        updateOrCheckEvtatorTags(textBox, evtatorTags, false, showDialog, message, childAssetElementRel);
    }

    /**
     * Checks either changes artifacts have been generated by layout tags and
     * placement.
     * 
     * @param textBox  the text box
     * @param parentAssetRef  the parent object ref
     * @param childAssetRef  the child object ref
     * @param childAssetElementRel  the object element relationship
     * @return {@code true} if changes exist
     * @throws Exception  on any error
     */
    boolean existDifferingEvtatorTags(LayoutElementBox textBox, AssetRef parentAssetRef, AssetRef childAssetRef, ChildAssetElementRel childAssetElementRel) throws Exception {
        LayoutEvtatorTags evtatorTags = getEvtatorTags(textBox, parentAssetRef, childAssetRef, childAssetElementRel);

        return existDifferingEvtatorTags(textBox, parentAssetRef, childAssetRef, evtatorTags);
    }

    /**
     * Checks either changes artifacts have been generated by layout tags and
     * placement.
     * 
     * @param textBox  the text box
     * @param parentAssetRef  the parent object ref
     * @param childAssetRef  the child object ref
     * @param evtatorTags  the struct with existing layout tags
     * @return {@code true} if changes exist, {@code false} otherwise
     * @throws Exception  on any error
     */
    boolean existDifferingEvtatorTags(LayoutElementBox textBox, AssetRef parentAssetRef, AssetRef childAssetRef, LayoutEvtatorTags evtatorTags) throws Exception {
        // With no tags on either side there is nothing to compare.
        if (!evtatorTags.exists()) {
            return false;
        }

        return updateOrCheckEvtatorTags(textBox, evtatorTags, true, false, null, null);
    }

    private boolean updateOrCheckEvtatorTags(LayoutElementBox textBox, LayoutEvtatorTags evtatorTags, boolean checkOnly, boolean showDialog, LayoutMessage message, ChildAssetElementRel childAssetElementRel) throws Exception {
        List<EvtatorTagUpdateItem> updateItems = new ArrayList<EvtatorTagUpdateItem>();

        LinkedHashMap<String, LayoutEvtatorTag> oldTagMap = evtatorTags.boxEvtatorTags;
        LinkedHashMap<String, LayoutEvtatorTag> newTagMap = evtatorTags.placementEvtatorTags;
        AXml boxTextNode = evtatorTags.boxTextNode;
        String oldMarkupName = evtatorTags.boxTextMarkupName;

        // Check if old evtator tags in box differ from the evtator tags in placement.
        // The difference between the evtator tags is collected in the list updateItems.
        LinkedHashMap<String, LayoutEvtatorTag> plannedForDeletionTagMap = new LinkedHashMap<>();
        for (LayoutEvtatorTag oldTag: oldTagMap.values()) {
            String oldTagId = oldTag.id;
            LayoutEvtatorTag newTag = newTagMap.get(oldTagId);
            if (newTag == null) {
                // In check mode a single difference is enough to return true.
                if (checkOnly) {
                    return true;
                } else {
                    plannedForDeletionTagMap.put(oldTagId, oldTag);
                    updateItems.add(new EvtatorTagUpdateItemDelete(oldTag));
                }
            } else {
                EvtatorTagUpdateItemMerge evtatorTagPair = new EvtatorTagUpdateItemMerge(oldTag, newTag);
                if (evtatorTagPair.calculateOrCheckDifference(checkOnly)) {
                    if (checkOnly) {
                        return true;
                    } else {
                        updateItems.add(evtatorTagPair);
                    }
                }
            }
        }
        for (LayoutEvtatorTag newTag: newTagMap.values()) {
            if (!oldTagMap.containsKey(newTag.id)) {
                // A new tag is inserted or counted as a difference only when its position among
                // existing tags is clear. Otherwise it is logged and skipped, so in check mode an
                // ambiguous new tag alone never reports a change.
                if (newTag.isUnambiguouslyInsertable(oldTagMap, plannedForDeletionTagMap, boxTextNode, oldMarkupName)) {
                    if (checkOnly) {
                        return true;
                    } else {
                        updateItems.add(new EvtatorTagUpdateItemInsert(newTag, oldTagMap, plannedForDeletionTagMap, boxTextNode, oldMarkupName));
                    }
                }
            }
        }

        if (checkOnly) {
            return false; // for method existDifferingEvtatorTags, not for update
        }

        // Without the dialog, or when it is not needed, all differences are applied. A null dialog
        // result means cancel and is turned into UserCancelledException, so callers never get a
        // null list.
        List<EvtatorTagUpdateItem> selectedUpdateItems = updateItems;
        if (showDialog && !selectedUpdateItems.isEmpty()) {
            ApplicationSession appSession = layoutApplication.getSession();
            Window parentWindow = layoutApplication.getOwnerWindowComponent();
            String title = appSession.getLocalizedString("action-layout-select-evtator-tags-title");
            String messageString = appSession.getLocalizedString("action-layout-select-evtator-tags-message");
            selectedUpdateItems = SelectEvtatorContentTagsDialog.showDialog(appSession, parentWindow, title, messageString, updateItems);
            if (selectedUpdateItems == null) {
                throw new UserCancelledException(); // instead returning null
            }
        }

        // Update box variables
        boolean somethingUpdated = false;
        if (!selectedUpdateItems.isEmpty()) {
            LinkedHashMap<String, LayoutEvtatorTag> deletedTagMap = new LinkedHashMap<>();
            // Delete at first, be careful not to mess up the doubly linked list.
            Collections.sort(selectedUpdateItems, new UpdateItemComparator());
            for (EvtatorTagUpdateItem updateItem: selectedUpdateItems) {
                // deletedTagMap holds only the deletes done so far. An insert uses it to re-check
                // its position while some planned deletes were left undone, e.g. when unselected
                // in the dialog.
                LayoutEvtatorTag tag = updateItem.update(deletedTagMap);
                // A null result means nothing changed, as with an insert that is no longer
                // unambiguous. Such items do not mark the text as updated.
                if (tag != null) {
                    somethingUpdated = true;
                    if (updateItem.getUpdateAction() == UpdateAction.delete) {
                        deletedTagMap.put(tag.id, tag);
                    }
                }
            }
        }
        LayoutApplication.StoryLinkUpdateHandler storyLinkHandler = new LayoutApplication.StoryLinkUpdateHandler(false, childAssetElementRel);
        // A changed tree is exported and reimported into the box, and the story link handler runs
        // through that import. Without changes the handler runs directly, so the story link is
        // processed either way.
        if (somethingUpdated) {
            FileBase newDocumentTextFile = layoutApplication.createTempFile("textForImport", extensionText);
            boxTextNode.getDocumentNode().exportXml(newDocumentTextFile, "UTF-8");
            layoutApplication.importTextWithoutFileLink(textBox, newDocumentTextFile, null, message, storyLinkHandler);
        } else {
            storyLinkHandler.execute(textBox, message);
        }
        // In update mode the result is always true. Only the check path returns a real difference
        // flag.
        return true;
    }

    private FileBase getPlacementTextFile(LayoutApplication layoutApplication, LayoutElementBox textBox, AssetRef parentAssetRef,
            ChildAssetElementRel childAssetElementRel, AssetPlacement placement) throws Exception {
        TransformationInput input = new TransformationInput(placement.getAssetRef(), parentAssetRef, textBox);
        input.setMode(AssetTransformation.Mode.AUTOMATIC_NO_DIALOGS);
        boolean useVFS = layoutApplication.isVFSMode() && placement.canUseVFS();
        FileBase placementTextFile = placement.getContentAsFile(input, useVFS, childAssetElementRel, VirtualFs.ResolveOption.register);
        return placementTextFile;
    }

    /**
     * Iterates over the all child nodes of {@code rootNode} parameter and returns evtator
     * tag map with collected layout tags.
     *
     * @param rootNode  the root node to search in
     * @param markupTagName  the markup tag name of evtator tag elements
     * @return  evtator tag map with collected layout tags.
     */
    private LinkedHashMap<String, LayoutEvtatorTag> getEvtatorTagMap(AXml rootNode, String markupTagName) {
        LinkedHashMap<String, LayoutEvtatorTag> evtatorTagMap = new LinkedHashMap<String, LayoutEvtatorTag>();
        // The markup name goes into the XPath unescaped. A name containing a single quote would
        // break the expression.
        String evtatorTagXPath = "//XMLElement[@MarkupTag='" + markupTagName + "']";
        LayoutEvtatorTag previousTag = null;
        for (AXml evtatorTagXml: rootNode.findAllX(evtatorTagXPath)) {
            LayoutEvtatorTag evtatorTag = LayoutEvtatorTag.createFromXml(evtatorTagXml);
            if (evtatorTag != null) {
                // Tags are mapped by id in document order. If an id repeats, the later tag
                // replaces the earlier one in the map while staying in the previous/next chain.
                evtatorTagMap.put(evtatorTag.id, evtatorTag);
                evtatorTag.previous = previousTag;
                if (previousTag != null) {
                    previousTag.next = evtatorTag;
                }
                previousTag = evtatorTag;
            }
        }
        return evtatorTagMap;
    }

    /**
     * It creates markup tag name from rootNode attribute "Self" with markup name from rootNode child
     * elements Name{@code =}evtator:content.
     * markupTag name default value is: XMLTag/evtator%3acontent
     * @param rootNode  the root node
     * @return markup tag name
     */
    private String getEvtatorTagMarkupName(AXml rootNode) {
        // This is the default when the document defines no evtator:content XMLTag.
        String markupTagName  = "XMLTag/evtator%3acontent";
        AXml evtatorTagDef = rootNode.find("XMLTag@Name", EvtatorLayoutTags.evtatorContent.getName());
        if (evtatorTagDef != null) {
            markupTagName = evtatorTagDef.getAttr("Self");
        }
        return markupTagName;
    }

    /**
     * Represents a single content layout tag imported from an xml document.
     *
     */
    private static class LayoutEvtatorTag {

        // During the update only nodeToInsertAfter is changed.
        private String id;
        private boolean updateSource;
        /** Node of type "XMLElement". Should be always the same physical PO instance as hold in the
         * node tree of the imported document. Allows to link the nodes into a list etc. */
        private AXml xml;
        /** Is a linked list. **/
        private LayoutEvtatorTag previous;
        /** Is a linked list. **/
        private LayoutEvtatorTag next;
        private String contentText;
        private String labelText;

        /** For inserting several child nodes one after another in correct sequence. */
        private AXml nodeToInsertAfter;

        /**
         * LayoutEvtatorTag Constructor.
         * @param id  the evtator tag ID
         * @param updateSource  flag to decide, if source of the update should be updated.
         * @param xml  AXml object
         */
        public LayoutEvtatorTag(String id, boolean updateSource, AXml xml) {
            this.id = id;
            this.updateSource = updateSource;
            this.xml = xml;
            nodeToInsertAfter = xml;
        }

        /**
         * Creates layout evtator tag from XML tree in GUI (AXml arg)
         * @param evtatorTagXml - AXml tree of type XMLElement
         * @return LayoutEvtatorTag for an existing id with update-source set, {@code null} otherwise.
         */
        public static LayoutEvtatorTag createFromXml(AXml evtatorTagXml) {
            AXml idNode = evtatorTagXml.find("XMLAttribute@Name", "id");
            String id = null;
            if (idNode != null) {
                id = idNode.getAttr("Value", null);
            }
            if (id == null) {
                return null;
            }
            boolean updateSource = false;
            AXml updateSourceNode = evtatorTagXml.find("XMLAttribute@Name", "update-source");
            if (updateSourceNode != null) {
                updateSource = updateSourceNode.getAttrBoolean("Value", false);
            }
            if (updateSource) {
                return new LayoutEvtatorTag(id, updateSource, evtatorTagXml);
            } else {
                return null;
            }
        }

        /**
         * Gets the element related content text (text related to the embedded XML element by node name "Content").
         * The content text is put together by the values of the embedded Content text and Br elements.
         *
         * @return the element related content text.
         */
        public String getContentText() {
            if (contentText == null) {
                StringBuilder builder = new StringBuilder();
                for (AXml contentOrBrNode: findAllContentTextOrBrNodes()) {
                    if (BR.equals(contentOrBrNode.getNodeName())) {
                        builder.append(LINE_SEPARATOR);
                    } else {
                        builder.append(contentOrBrNode.getTextValue());
                    }
                }
                contentText = builder.toString();
            }
            return contentText;
        }

        /**
         * Finds all text nodes embedded in "Content" nodes and all "Br" nodes.
         *
         * @return the text child nodes of nodes with name "Content" and the nodes with name "Br"
         */
        public List<AXml> findAllContentTextOrBrNodes() {
            List<AXml> contentTextOrBrNodes = new ArrayList<AXml>();
            findAllContentTextOrBrNodes(xml, contentTextOrBrNodes);
            return contentTextOrBrNodes;
        }

        private void findAllContentTextOrBrNodes(AXml node, List<AXml> contentTextOrBrNodes) {
            // Content tag shall not contain other elements other than Content / Br
            String nodeName = node.getNodeName();
            if (CONTENT.equals(nodeName)) {
                for (AXml childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
                    // Only child nodes of type 11 that have a text value are collected. Other
                    // children of Content are ignored.
                    if (childNode.getNodeType() == 11 && childNode.getTextValue() != null) {
                        contentTextOrBrNodes.add(childNode);
                    }
                }
            } else if (BR.equals(nodeName)) {
                contentTextOrBrNodes.add(node);
            } else {
                // Elements other than Content and Br are searched recursively, so text in nested
                // structure is still collected in document order.
                for (AXml childNode: node.findAll()) {
                    findAllContentTextOrBrNodes(childNode, contentTextOrBrNodes);
                }
            }
        }

        /**
         * Gets the element related label text (attribute "label" of evtator tag).
         *
         * @return the label related content text.
         */
        public String getLabelText() {
            if (labelText == null) {
                AXml labelNode = xml.find("XMLAttribute@Name", "label");
                if (labelNode == null) {
                    labelText = "Text";
                } else {
                    labelText = labelNode.getAttr("Value", "Text");
                }
            }
            return labelText;
        }

        /**
         * Checks either this tag is insertable without ambiguity.
         * 
         * @param oldTagMap  the old tag map
         * @param deletionTagMap  deleted tag map
         * @param oldRootNode  the old root node of document
         * @param markupName  the mark up name
         * @return {@code true} if is not ambigious
         */
        public boolean isUnambiguouslyInsertable(Map<String, LayoutEvtatorTag> oldTagMap, Map<String, LayoutEvtatorTag> deletionTagMap, AXml oldRootNode, String markupName) {
            String errorMessage = getAmbiguousErrorMessage(oldTagMap, deletionTagMap, oldRootNode, markupName);
            if (errorMessage == null) {
                return true;
            } else {
                logger.warning("evtator tag with id " + id + " cannot be inserted unambiguously: " + errorMessage);
                return false;
            }
        }

        private String getAmbiguousErrorMessage(Map<String, LayoutEvtatorTag> oldTagMap, Map<String, LayoutEvtatorTag> deletionTagMap, AXml oldRootNode, String markupName) {
            // See if new tag can be inserted clearly and unambiguously.
            LayoutEvtatorTag newPrevious = previous;
            // Neighbors are the nearest placement tags that also exist in the box. Tags that are
            // new in the placement are skipped.
            while (newPrevious != null && !oldTagMap.containsKey(newPrevious.id)) {
                newPrevious = newPrevious.previous;
            }
            LayoutEvtatorTag newNext = next;
            while (newNext != null && !oldTagMap.containsKey(newNext.id)) {
                newNext = newNext.next;
            }
            if (newPrevious == null && newNext == null) {
                return "tag has no neighbors.";
            }
            // The box must run from previous to next with only tags planned for deletion between
            // them. Any other tag in between means the order changed.
            if (newPrevious != null && newNext != null) {
                LayoutEvtatorTag oldPrevious = oldTagMap.get(newPrevious.id);
                LayoutEvtatorTag oldNext = oldPrevious.next;
                while (true) {
                    if (oldNext == null) {
                        return "order of tags has changed.";
                    } else if (oldNext.id.equals(newNext.id)) {
                        break;
                    } else if (!deletionTagMap.containsKey(oldNext.id)) {
                        return "order of tags has changed.";
                    } else {
                        oldNext = oldNext.next;
                    }
                }
            }
            AXml node = null;
            if (newPrevious != null) {
                LayoutEvtatorTag oldPrevious = oldTagMap.get(newPrevious.id);
                node = getFollowingNode(oldPrevious.xml, false);
            } else {
                // With no previous neighbor, the walk starts at the document root.
                node = oldRootNode;
            }
            // Walks forward in document order from the insert point up to the next kept evtator
            // tag. Reaching a Content node first means the tag would land inside running text, and
            // that is refused.
            while (node != null) {
                String nodeName = node.getNodeName();
                if (CONTENT.equals(nodeName)) {
                    return "insert place is in text content.";
                } else if ("XMLElement".equals(nodeName) && markupName.equals(node.getAttr("MarkupTag"))) {
                    LayoutEvtatorTag evtatorTag = LayoutEvtatorTag.createFromXml(node);
                    if (evtatorTag == null || deletionTagMap.containsKey(evtatorTag.id)) {
                        node = getFollowingNode(node, false);
                    } else {
                        break;
                    }
                } else {
                    node = getFollowingNode(node, true);
                }
            }
            return null;
        }

        /**
         * Returns the next element in document order, optionally descending into the children
         * first. When the node has no next sibling, it climbs to the nearest ancestor that has
         * one. It returns null at the end of the document.
         */
        private AXml getFollowingNode(AXml node, boolean includeChildren) {
            AXml nextNode = null;
            if (includeChildren) {
                nextNode = node.getFirstChildElement();
            }
            if (nextNode == null) {
                nextNode = node.getNextSiblingElement();
                if (nextNode == null) {
                    AXml parentNode = node.getParentNode();
                    while (nextNode == null && parentNode != null) {
                        nextNode = parentNode.getNextSiblingElement();
                        parentNode = parentNode.getParentNode();
                    }
                }
            }
            return nextNode;
        }

        @Override
        public String toString() {
            return "(" + id + ", " + updateSource + ", " + xml.toStringPretty() +  ")";
        }

    }

    /**
     * One row in the dialog or one update item.
     *
     */
    private interface EvtatorTagUpdateItem {

        String getName();

        String getOldText();

        String getNewText();

        UpdateAction getUpdateAction();

        LayoutEvtatorTag update(Map<String, LayoutEvtatorTag> deletedTagMap);

    }

    public enum UpdateAction { merge, delete, insert }

    private class UpdateItemComparator implements Comparator<EvtatorTagUpdateItem> {

        @Override
        public int compare(EvtatorTagUpdateItem item1, EvtatorTagUpdateItem item2) {
            UpdateAction updateAction1 = item1.getUpdateAction();
            UpdateAction updateAction2 = item2.getUpdateAction();
            if (updateAction1 == UpdateAction.delete) {
                if (updateAction2 == UpdateAction.delete) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (updateAction2 == UpdateAction.delete) {
                    return 1;
                } else if (updateAction1 == UpdateAction.insert && updateAction2 == UpdateAction.insert) {
                    LayoutEvtatorTag tag1 = ((EvtatorTagUpdateItemInsert) item1).getEvtatorTag();
                    LayoutEvtatorTag tag2 = ((EvtatorTagUpdateItemInsert) item2).getEvtatorTag();
                    if (tag1 == tag2) {
                        return 0;
                    } else {
                        while (tag1 != null) {
                            tag1 = tag1.next;
                            if (tag1 == tag2) {
                                return -1;
                            }
                        }
                        return 1;
                    }
                } else {
                    return 0;
                }
            }
        }

    }

    private class EvtatorTagUpdateItemDelete implements EvtatorTagUpdateItem {

        private LayoutEvtatorTag evtatorTag;

        public EvtatorTagUpdateItemDelete(LayoutEvtatorTag evtatorTag) {
            this.evtatorTag = evtatorTag;
        }

        @Override
        public String getName() {
            return evtatorTag.getLabelText();
        }

        @Override
        public String getOldText() {
            return evtatorTag.getContentText();
        }

        @Override
        public String getNewText() {
            return "";
        }

        @Override
        public UpdateAction getUpdateAction() {
            return UpdateAction.delete;
        }

        @Override
        public LayoutEvtatorTag update(Map<String, LayoutEvtatorTag> deletedTagMap) {
            evtatorTag.xml.remove();
            return evtatorTag;
        }

        @Override
        public String toString() {
            return getUpdateAction() + ", " + evtatorTag.toString();
        }

    }

    private class EvtatorTagUpdateItemInsert implements EvtatorTagUpdateItem {

        private LayoutEvtatorTag evtatorTag;
        private Map<String, LayoutEvtatorTag> oldTagMap;
        private LinkedHashMap<String, LayoutEvtatorTag> plannedForDeletionTagMap;
        private AXml boxTextNode;
        private String markupName;

        public EvtatorTagUpdateItemInsert(LayoutEvtatorTag evtatorTag, Map<String, LayoutEvtatorTag> oldTagMap, LinkedHashMap<String, LayoutEvtatorTag> plannedForDeletionTagMap, AXml boxTextNode, String markupName) {
            this.evtatorTag = evtatorTag;
            this.oldTagMap = oldTagMap;
            this.plannedForDeletionTagMap = plannedForDeletionTagMap;
            this.boxTextNode = boxTextNode;
            this.markupName = markupName;
        }

        @Override
        public String getName() {
            return evtatorTag.getLabelText();
        }

        @Override
        public String getOldText() {
            return "";
        }

        @Override
        public String getNewText() {
            return evtatorTag.getContentText();
        }

        @Override
        public UpdateAction getUpdateAction() {
            return UpdateAction.insert;
        }

        @Override
        public LayoutEvtatorTag update(Map<String, LayoutEvtatorTag> deletedTagMap) {
            // If not all planned deletions have been done, check again whether the tag
            // can still be inserted unambiguously.
            if ((plannedForDeletionTagMap.size() > deletedTagMap.size()) && !evtatorTag.isUnambiguouslyInsertable(oldTagMap, deletedTagMap, boxTextNode, markupName)) {
                return null;
            }
            // See if new tag can be inserted clearly and unambiguously.
            LayoutEvtatorTag newPrevious = evtatorTag.previous;
            LayoutEvtatorTag newNext;
            while (newPrevious != null && !oldTagMap.containsKey(newPrevious.id)) {
                newPrevious = newPrevious.previous;
            }
            if (newPrevious != null) {
                LayoutEvtatorTag oldPrevious = oldTagMap.get(newPrevious.id);
                AXml xmlToInsert = evtatorTag.xml;
                // The node belongs to the placement tree. It is detached first so it can be
                // attached to the box tree.
                xmlToInsert.remove();
                // nodeToInsertAfter starts as the old tag's own node and moves forward after each
                // insert. Several new tags after the same old tag therefore come out in sequence,
                // not reversed.
                oldPrevious.nodeToInsertAfter.insertAfter(xmlToInsert);
                oldPrevious.nodeToInsertAfter = xmlToInsert;
                return evtatorTag;
            } else {
                // With no surviving previous neighbor, the tag goes directly before the nearest
                // following existing tag.
                newNext = evtatorTag.next;
                while (newNext != null && !oldTagMap.containsKey(newNext.id)) {
                    newNext = newNext.next;
                }
                if (newNext != null) {
                    LayoutEvtatorTag oldNext = oldTagMap.get(newNext.id);
                    AXml xmlToInsert = evtatorTag.xml;
                    xmlToInsert.remove();
                    oldNext.xml.insertBefore(xmlToInsert);
                    return evtatorTag;
                }
            }
            // should have been checked before, but check again
            return null;
        }

        @Override
        public String toString() {
            return getUpdateAction() + ", " + evtatorTag.toString();
        }

        public LayoutEvtatorTag getEvtatorTag() {
            return evtatorTag;
        }

    }

    private class EvtatorTagUpdateItemMerge implements EvtatorTagUpdateItem {

        private LayoutEvtatorTag oldEvtatorTag;
        private LayoutEvtatorTag newEvtatorTag;
        private CharOrLineBreak[] array1;
        private CharOrLineBreak[] array2;
        private DiffEdit[] editDiffs;
        private ArrayList<Diff.DiffResult> diffResults;
        /** Set if {@code checkOnly} is {@code false}. **/
        private List<AXml> nodes; // Content or Br
        /** Set if {@code checkOnly} is {@code false}. **/
        private List<StringBuilder> textBuilders;

        public EvtatorTagUpdateItemMerge(LayoutEvtatorTag oldEvtatorTag, LayoutEvtatorTag newEvtatorTag) {
            this.oldEvtatorTag = oldEvtatorTag;
            this.newEvtatorTag = newEvtatorTag;
        }

        @Override
        public String getName() {
            return oldEvtatorTag.getLabelText();
        }

        @Override
        public String getOldText() {
            return oldEvtatorTag.getContentText();
        }

        @Override
        public String getNewText() {
            return newEvtatorTag.getContentText();
        }

        @Override
        public UpdateAction getUpdateAction() {
            return UpdateAction.merge;
        }

        @Override
        public LayoutEvtatorTag update(Map<String, LayoutEvtatorTag> deletedTagMap) {
            updateOldEvtatorTag();
            return oldEvtatorTag;
        }

        @Override
        public String toString() {
            return getUpdateAction() + ", " + oldEvtatorTag.toString() + ", " + newEvtatorTag.toString();
        }

        /**
         * The tag content texts will be compared char by char. Changes of special characters
         * alone do not count as a difference.
         *
         * @param checkOnly  flag to decide, if only the difference shall be determined or
         *   the nodes and text builders for the update shall be collected as well.
         * @return {@code true} if there is a difference other than in special characters
         */
        private boolean calculateOrCheckDifference(boolean checkOnly) {
            if (!checkOnly) {
                nodes = new ArrayList<>();
                textBuilders = new ArrayList<>();
            }
            List<CharOrLineBreak> list1 = new ArrayList<CharOrLineBreak>();
            StringBuilder builder = null;
            for (AXml node: oldEvtatorTag.findAllContentTextOrBrNodes()) {
                // A new builder per Content text node or Br. All characters of one node share it,
                // and that link lets updateOldEvtatorTag rebuild text node by node.
                builder = new StringBuilder();
                if (BR.equals(node.getNodeName())) {
                    saveCharOrLineBreak(new CharOrLineBreak(), list1, node, builder, !checkOnly);
                } else {
                    for (char ch: node.getTextValue().toCharArray()) {
                        saveCharOrLineBreak(new CharOrLineBreak(ch), list1, node, builder, !checkOnly);
                    }
                }
            }

            List<CharOrLineBreak> list2 = new ArrayList<CharOrLineBreak>();
            for (AXml node: newEvtatorTag.findAllContentTextOrBrNodes()) {
                if (BR.equals(node.getNodeName())) {
                    // The placement side only feeds the diff. Its nodes and builders are never
                    // saved, because text is written back into the old tag's nodes only.
                    saveCharOrLineBreak(new CharOrLineBreak(), list2, node, builder, false);
                } else {
                    for (char ch: node.getTextValue().toCharArray()) {
                        saveCharOrLineBreak(new CharOrLineBreak(ch), list2, node, builder, false);
                    }
                }
            }
            // Compare
            array1 = list1.toArray(new CharOrLineBreak[list1.size()]);
            array2 = list2.toArray(new CharOrLineBreak[list2.size()]);
            editDiffs = Diff.diff(array1, array2);
            // No difference found
            if (editDiffs == null || editDiffs.length == 0) {
                return false;
            }
            diffResults = Diff.getResult(editDiffs, array1, array2);
            // Checking if there is a non special character in differences list
            for (Diff.DiffResult diffResult: diffResults) {
                CharOrLineBreak changedChar = null;
                if (diffResult.op == Diff.DiffResult.Op.DELETION) {
                    changedChar = (CharOrLineBreak) diffResult.a;
                } else if (diffResult.op == Diff.DiffResult.Op.INSERTION) {
                    changedChar = (CharOrLineBreak) diffResult.b;
                }
                if (changedChar != null && !specialCharSet.contains(changedChar)) {
                    return true;
                }
            }
            return false;
        }

        private void saveCharOrLineBreak(CharOrLineBreak charOrLineBreak, List<CharOrLineBreak> list, AXml node, StringBuilder sb, boolean saveNodeAndBuilder) {
            list.add(charOrLineBreak);
            if (saveNodeAndBuilder) {
                nodes.add(node);
                textBuilders.add(sb);
            }
        }

        /**
         * Sets the new content of the old layout tag counted from the edit differences list. After
         * a node of type "Br" with new text a new "Content" element is inserted.
         */
        private void updateOldEvtatorTag() {
            // Covers an item built without a prior call to calculateOrCheckDifference(false). When
            // that method already ran with checkOnly false, its arrays, diff and collected nodes
            // are reused as they are.
            if (editDiffs == null || array1 == null || array2 == null) {
                calculateOrCheckDifference(false);
            }
            if (diffResults == null) {
                diffResults = Diff.getResult(editDiffs, array1, array2);
            }
            // Dummy builder for the case that there are no old nodes, e.g. when all
            // diffResult elements are insertions
            if (textBuilders.size() == 0) {
                textBuilders.add(new StringBuilder());
            }
            int i = -1;
            // Walks the diff in sequence order. i indexes the old character last consumed, so
            // textBuilders.get(i) is the builder of the old Content or Br node that character came
            // from. MATCH and DELETION consume an old character and advance i; INSERTION does not,
            // because it has no old counterpart.
            for (int j = 0; j < diffResults.size(); j++) {
                Diff.DiffResult diffResult = diffResults.get(j);
                if (diffResult.op == Diff.DiffResult.Op.MATCH) {
                    i++;
                    StringBuilder builder = textBuilders.get(i);
                    // appendChar drops line breaks, so a Br never adds text to a builder. The Br
                    // node itself stays in place.
                    appendChar(builder, (CharOrLineBreak) diffResult.a);
                } else if (diffResult.op == Diff.DiffResult.Op.DELETION) {
                    i++;
                    CharOrLineBreak deletedChar = (CharOrLineBreak) diffResult.a;
                    // A deleted special character is written back, so placement-side removal of a
                    // special character never removes it from the box.
                    if (specialCharSet.contains(deletedChar)) {
                        StringBuilder builder = textBuilders.get(i);
                        appendChar(builder, deletedChar);
                    }
                } else if (diffResult.op == Diff.DiffResult.Op.INSERTION) {
                    CharOrLineBreak insertedChar = (CharOrLineBreak) diffResult.b;
                    // An inserted special character is dropped. Together with the deletion rule
                    // above, the box keeps its own special characters, and only other changes come
                    // from the placement.
                    if (!specialCharSet.contains(insertedChar)) {
                        // Use the builder of the previous old character, if any
                        StringBuilder builder = textBuilders.get(Math.max(0, i));
                        appendChar(builder, insertedChar);
                    }
                }
            }
            // Do nothing if there is no change.
            if (diffResults.size() <= 0) {
                return;
            }
            AXml node = null;
            // After deleting all content of tag, the child nodes are already removed. So we
            // will add dummy node into the node list.
            if (nodes.size() == 0) {
                AXml dummyTextNode = AXml.createTextNode("");
                AXml contentNode = new CXml(CONTENT);
                contentNode.appendChild(dummyTextNode);
                oldEvtatorTag.xml.appendChild(contentNode);
                nodes.add(dummyTextNode);
            }
            // Write the collected texts back, once per node.
            for (int index = 0; index < nodes.size(); index++) {
                AXml newNode = nodes.get(index);
                if (newNode != node) {
                    StringBuilder builder = textBuilders.get(index);
                    String newString = builder.toString();
                    // A Br cannot hold text. Characters inserted after a Br that had no following
                    // Content node collect in the Br's builder and are placed in a new Content
                    // element directly after it.
                    if (BR.equals(newNode.getNodeName())) {
                        // Do not insert empty node
                        if (!newString.isEmpty()) {
                            AXml content = AXml.createElement(CONTENT);
                            content.setTextValue(newString);
                            newNode.insertAfter(content);
                        }
                    } else {
                        newNode.setTextValue(newString);
                    }
                    node = newNode;
                }
            }
        }

        private void appendChar(StringBuilder sb, CharOrLineBreak charOrLineBreak) {
            if (charOrLineBreak != null && !charOrLineBreak.isLineBreak) {
                sb.append(charOrLineBreak.character);
            }
        }
    }

    /**
     * Automatic checking change in AXML in combination of changes in transformed core object.
     */
    public static final class AutoContentFlagUpdater implements AssetEventListener, UserPreferencesListener {

        private final static Logger logger = Logger.getLogger(AutoContentFlagUpdater.class.getName());

        private LayoutApplication layoutApplication;
        private EvtatorTagUpdater evtatorTagUpdater;
        private long time;
        private ScheduledExecutorService scheduler;
        private ScheduledFuture<?> scheduledAction;

        /**
         * Creates the updater and registers it as asset and user preferences listener.
         *
         * @param layoutAppInteractive  the layout application
         */
        public AutoContentFlagUpdater(LayoutApplicationInteractive layoutAppInteractive) {
            layoutApplication = layoutAppInteractive.getLayoutApplication();
            this.evtatorTagUpdater = new EvtatorTagUpdater(layoutApplication, false);
            AbstractApplication abstractApplication = AbstractApplication.getInstance();
            abstractApplication.getAssetManager().addListener(this);
            abstractApplication.addUserPreferencesListener(this);
        }

        public void startCheckingEvtatorTags() {
            long timeInterval = layoutApplication.getPreferencesXml().getAttrLong("auto-evtator-tags-interval-in-seconds", 30);
            startCheckingEvtatorTags(timeInterval);
        }

        private void startCheckingEvtatorTags(long timeInterval) {
            // Scheduling starts only once. A second call while scheduled is ignored, even with
            // another interval.
            if (scheduledAction == null) {
                evtatorTagUpdater.init();
                ContentFlagUpdateThread updateThread = new ContentFlagUpdateThread();
                scheduler = Executors.newScheduledThreadPool(1);
                time = timeInterval;
                // Fixed delay, so runs never overlap: the next run waits the full interval after
                // the previous one ends. The first run waits one interval too.
                scheduledAction = scheduler.scheduleWithFixedDelay(updateThread, time, time, TimeUnit.SECONDS);
            }
        }

        public void stopCheckingEvtatorTags() {
            if (scheduledAction != null) {
                // if the task is currently running, mayInterruptIfRunning = false lets the current
                // task finish instead of being interrupted:
                scheduledAction.cancel(false);
                scheduler.shutdown();
                // Cleared so that a later start can create a new scheduler.
                scheduledAction = null;
            }
        }

        public void dispose() {
            stopCheckingEvtatorTags();
            AbstractApplication abstractApplication = AbstractApplication.getInstance();
            abstractApplication.getAssetManager().removeListener(this);
            abstractApplication.removeUserPreferencesListener(this);
        }

        private final class ContentFlagUpdateThread implements Runnable {

            @Override
            public void run() {
                ContentFlagUpdateAction action = new ContentFlagUpdateAction();
                try {
                    // The application stays locked for the whole run and is unlocked in finally,
                    // even when the action throws.
                    layoutApplication.lockApplication(action);
                    action.startExecution();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Can't update content flag by automatically checking evtator tags.", e);
                } finally {
                    layoutApplication.unlockApplication(action);
                }
            }
        }

        private final class ContentFlagUpdateAction extends Action {

            protected void execute() throws Exception {
                PageBasedDocument document = null;
                AssetRef documentAssetRef = null;
                try {
                    if (layoutApplication.getCurrentDocumentSelection().getDocument() != null) {
                        document = PageBasedDocument.cast(layoutApplication.getFrontDocumentReport(new LayoutMessage.ReportOptions()));
                        documentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
                    }
                } catch (Exception e) {
                    // no document available, do nothing
                }
                if (document == null || documentAssetRef == null) {
                    return;
                }
                boolean anyChildRelChanged = false;
                for (ChildAssetRel childRel: documentAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                    AssetRef childAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, childRel.getChildAsset(), childRel.getChildCurrversion());
                    DataObjectIterable<ChildAssetElementRel> elemRelIterable = childRel.getAssetElementRelIter();
                    if (childRel.isHasUpdateContent() || childRel.isForceUpdateContent()) {
                        // The update flag is cleared only if the relation has element relations
                        // and every one of them is a text transformation box whose tags exist and
                        // agree. Any other box keeps the flag.
                        boolean deleteUpdateContentFlag = elemRelIterable.exists();
                        for (ChildAssetElementRel elementRel: elemRelIterable) {
                            LayoutElementBox box = document.getBoxByElementRel(elementRel);
                            if (box != null && box.isTextBox() && box.hasStoryLinkContent() && AssetTransformationUtil.isTransformation((AssetElementRel) elementRel)) {
                                LayoutEvtatorTags evtatorTags = evtatorTagUpdater.getEvtatorTags(box, documentAssetRef, childAssetRef, elementRel);
                                if (!evtatorTags.exists() || evtatorTagUpdater.existDifferingEvtatorTags(box, documentAssetRef, childAssetRef, evtatorTags)) {
                                    deleteUpdateContentFlag = false;
                                    break;
                                }
                            } else {
                                deleteUpdateContentFlag = false;
                                break;
                            }
                        }
                        if (deleteUpdateContentFlag) {
                            childRel.setHasUpdateContent(false);
                            childRel.setForceUpdateContent(false);
                            anyChildRelChanged = true;
                            // After clearing, the relation and all its element relations are set
                            // to the current child version.
                            int childVersion = childAssetRef.getVersion();
                            childRel.setChildVersion(childVersion);
                            for (ChildAssetElementRel elementRel: elemRelIterable) {
                                elementRel.setChildVersion(childVersion);
                            }
                        }
                    } else {
                        // Without a pending flag, any differing tag forces an update flag on the
                        // relation. One box is enough.
                        for (ChildAssetElementRel elementRel: elemRelIterable) {
                            LayoutElementBox box = document.getBoxByElementRel(elementRel);
                            if (box != null && box.isTextBox() && box.hasStoryLinkContent() && AssetTransformationUtil.isTransformation((AssetElementRel) elementRel)) {
                                if (evtatorTagUpdater.existDifferingEvtatorTags(box, documentAssetRef, childAssetRef, elementRel)) {
                                    childRel.setForceUpdateContent(true);
                                    anyChildRelChanged = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The server update runs only when a flag changed, in one transaction for the
                // document.
                if (anyChildRelChanged) {
                    AssetTransaction ta = new AssetTransaction();
                    documentAssetRef.getAsset().setAssetManagerCmd("update");
                    ta.executeServerStep(documentAssetRef);
                    ta.commit();
                }
            }

            @Override
            public String getDescription() {
                return "Content update flag action is checking evtator content tags.";
            }
        }

        // @see com.evtator.client.support.asset.control.AssetEventListener#assetsAssigned(long[], int[])
        @Override
        public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
        }

        // @see com.evtator.client.support.asset.control.AssetEventListener#assetsChanged(AssetRef[])
        @Override
        public void assetsChanged(AssetRef[] assetRefs) {
            // Only for InDesign, when online and with automatic evtator tag checking enabled.
            if ("indesign".equals(layoutApplication.getID()) && layoutApplication.isOnline() && layoutApplication.getPreferencesXml().getAttrBoolean("auto-evtator-tags", false)) {
                boolean hasRelevantAssetChanged = false;
                try {
                    AssetRef documentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
                    if (documentAssetRef != null) {
                        int userId = ApplicationSession.getSession().getUserID();
                        for (ChildAssetRel childRel: documentAssetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                            for (AssetRef assetRef: assetRefs) {
                                // Filter only assets which are changed by the user and belong to the current document.
                                if (assetRef.getAsset().getModifiedBy() == userId && childRel.getChildAsset() == assetRef.getId()) {
                                    hasRelevantAssetChanged = true;
                                    break;
                                }
                            }
                            if (hasRelevantAssetChanged) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore, e.g. no active document
                }
                if (hasRelevantAssetChanged) {
                    ContentFlagUpdateAction action = new ContentFlagUpdateAction();
                    try {
                        layoutApplication.lockApplication(action);
                        // Reloading the layout tags definitions.
                        evtatorTagUpdater.init();
                        ActionManager.execute(action);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Can't update content flag by checking evtator tags.", e);
                    } finally {
                        layoutApplication.unlockApplication(action);
                    }
                }
            }
        }

        // @see com.evtator.client.support.asset.control.AssetEventListener#assetsNew(AssetRef[])
        @Override
        public void assetsNew(AssetRef[] assetRefs) {
        }

        // @see com.evtator.client.support.asset.control.AssetEventListener#assetsRemoved(AssetRef[])
        @Override
        public void assetsRemoved(AssetRef[] assetRefs) {
        }

        // @see com.evtator.client.support.application.UserPreferencesListener#userPreferencesChanged(ApplicationSession, UserPreferences, AXml)
        @Override
        public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
            AXml inDesignPrefs = layoutApplication.getPreferencesElement(prefs.getXml());
            if (inDesignPrefs != null && "indesign".equals(layoutApplication.getID()) && layoutApplication.isOnline()) {
                if (inDesignPrefs.getAttrBoolean("auto-evtator-tags", false)) {
                    // start checking if it was not started before
                    if (scheduledAction == null) {
                        startCheckingEvtatorTags();
                    } else {
                        long newTime = inDesignPrefs.getAttrLong("auto-evtator-tags-interval-in-seconds", 30);
                        // A changed interval restarts the scheduler, because fixed-delay
                        // scheduling cannot change its period.
                        if (newTime != time) {
                            stopCheckingEvtatorTags();
                            startCheckingEvtatorTags(newTime);
                        }
                    }
                } else {
                    stopCheckingEvtatorTags();
                }
            }
        }
    }

    private static final class SelectEvtatorContentTagsDialog {

        public static List<EvtatorTagUpdateItem> showDialog(ApplicationSession appSession, Window parent, String title, String message, Iterable<? extends EvtatorTagUpdateItem> items) throws XMLEditorException {
            TableModel model = new TableModel(appSession, items);
            return TableSelectDialog.showDialog(appSession, parent, title, message, model, false, true);
        }

        private static final class TableModel implements SimpleTableModel<EvtatorTagUpdateItem> {

            private final String[] COLUMN_KEYS = new String[] { "name", "action", "old-text", "new-text" };
            private final String[] COLUMN_NAMES;
            private final int[] COLUMN_WIDTHS;
            private final Class<? extends Object>[] COLUMN_CLASSES;

            private final ArrayList<EvtatorTagUpdateItem> items;

            private ApplicationSession appSession;

            TableModel(ApplicationSession appSession, Iterable<? extends EvtatorTagUpdateItem> items) {
                COLUMN_NAMES = new String[] { appSession.getLocalizedString("name"), appSession.getLocalizedString("action"),
                        appSession.getLocalizedString("select-evtator-tags-columntitle-old-text"),
                        appSession.getLocalizedString("select-evtator-tags-columntitle-new-text") };
                // Widths come from the pixel width of a row of zeros in the default label font, so
                // they follow the font size.
                COLUMN_WIDTHS = new int[] { new JLabel("00000000000000000000000000").getPreferredSize().width,
                        new JLabel("0000000000000").getPreferredSize().width,
                        new JLabel("0000000000000000000000000000000000000000000").getPreferredSize().width,
                        new JLabel("0000000000000000000000000000000000000000000").getPreferredSize().width };
                COLUMN_CLASSES = new Class[] { String.class, String.class, String.class, String.class };

                this.items = new ArrayList<>();
                this.appSession = appSession;

                for (EvtatorTagUpdateItem pair: items) {
                    this.items.add(pair);
                }
            }

            @Override
            public String[] getColumnKeys() {
                return COLUMN_KEYS;
            }

            @Override
            public String[] getColumnNames() {
                return COLUMN_NAMES;
            }

            @Override
            public Object getColumnValue(EvtatorTagUpdateItem row, String columnKey) {
                if ("name".equals(columnKey)) {
                    return row.getName();
                }
                if ("action".equals(columnKey)) {
                    UpdateAction updateAction = row.getUpdateAction();
                    // Falls back to the merge label for any unknown action.
                    String actionPropertyKey = "merge";
                    if (updateAction == UpdateAction.merge) {
                        actionPropertyKey = "merge";
                    } else if (updateAction == UpdateAction.delete) {
                        actionPropertyKey = "delete";
                    } else if (updateAction == UpdateAction.insert) {
                        actionPropertyKey = "insert-(verb)";
                    }
                    return appSession.getLocalizedString(actionPropertyKey);
                }
                if ("old-text".equals(columnKey)) {
                    return row.getOldText();
                }
                if ("new-text".equals(columnKey)) {
                    return row.getNewText();
                }
                return null;
            }

            @Override
            public List<EvtatorTagUpdateItem> getRows() {
                return items;
            }

            @Override
            public int[] getColumnWidths() {
                return COLUMN_WIDTHS;
            }

            @Override
            public Class<?>[] getColumnClasses() {
                return COLUMN_CLASSES;
            }
        }
    }
}
