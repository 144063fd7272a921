package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.GroupSlug;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.EventScope;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.WidgetActionListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.layout.PlacementMethod;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public final class GroupUtil {

    /**
     * Event that is fired when a group has been created or its attributes have been edited. Windows that are
     * listening to ApplicationEvents can update their data.
     */
    public static final ApplicationEventKey EVENT_LAYOUT_GROUP_EDITED = new ApplicationEventKey("LAYOUT_GROUP_EDITED");

    /**
     * Create a new group from the given selected boxes. 
     * 
     * Throws exceptions if groups cannot be created. 
     * Shows a dialog to enter slug data (asset data).
     */
    public static void createNewGroup(final LayoutApplication layoutApplication, String documentUid, final Collection<? extends LayoutElementBox> selectedBoxes) throws LayoutException, UserCancelledException {
        if (selectedBoxes.isEmpty())
            throw new IllegalArgumentException("createNewGroup: no boxes given");

        PageBasedDocument doc = (PageBasedDocument) layoutApplication.reportDocument(documentUid, new LayoutMessage.ReportOptions());
        // The capacity is ten above the selection size because resolveChainedTextBoxes may append
        // further boxes from the same text chains.
        ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>(selectedBoxes.size() + 10);

        // This collects the document's own box instances that match the selection. The later steps
        // change these instances, not the caller's objects, so the count check below catches any
        // selected box the fresh report no longer has.
        LayoutDocument.findMatchingBoxes(doc.getElements(), selectedBoxes, boxes);
        // make sure we've found all selected boxes
        if (boxes.size() != selectedBoxes.size())
            throw new LayoutRTException("not all selected boxes found in document");
        // we cannot create a group again from boxes that already have a group
        for (LayoutElementBox box : boxes) {
            if (box.getGroupId() != -1)
                throw new LayoutRTException("selected box is already attached to a group: " + box.toDialog() + " (groupId " + box.getGroupId() + ")");
        }
        // complete list of selected boxes with boxes that belong to the same text chain (if we've selected one text box
        // of a chain, then we need to select all other text boxes automatically as well)
        resolveChainedTextBoxes(boxes);
        // automatically assign content-mimetype if all boxes have a common placable text mimetype
        boolean haveSameTextMimetype = true;
        String contentMimetype = null;
        // This loop runs again after chain resolution because the resolved chain boxes were not in
        // the first check. A chain member that already has a group aborts the whole creation, so
        // one chain never ends up split across groups.
        for (LayoutElementBox box : boxes) {
            // check that boxes are not part of a group already
            if (box.getGroupId() != -1)
                throw new LayoutRTException("layout-application-not-all-chained-boxes-in-same-group", "All boxes in a chain of text boxes must belong to the same group");
            if (haveSameTextMimetype) {
                if (!box.isTextBox()) {
                    haveSameTextMimetype = false; // at least one of the selected boxes is not a text box
                }
                else {
                    // Only the first placable mimetype of each box counts. For example, boxes with
                    // ["text/a","text/b"] and ["text/a"] still share "text/a", while
                    // ["text/b","text/a"] and ["text/a"] do not.
                    String[] mimetypes = box.getPlacableTextMimetypes();
                    if (mimetypes.length == 0) { // box has no placable text mimetype at all
                        haveSameTextMimetype = false;
                    }
                    else if (contentMimetype != null && !contentMimetype.equals(mimetypes[0])) { // boxes have no common placable mimetype
                        haveSameTextMimetype = false;
                    }
                    else { // first box or same mimetype as before
                        contentMimetype = mimetypes[0];
                    }
                }
            }
        }

        // ----------------------------------------------------------------------------
        // ok, now present slug properties (asset data) dialog to complete group creation

        // info about the current layout group structure on the page, shown within the dialog
        AXml pageGroupsXml = createPageGroupsXml(boxes);

        // create groupslug as root for the xml dialog
        final AXml slugXml = AXml.createElement("groupslug");

        // create slug xml content with default content-mimetype (if available)
        if (haveSameTextMimetype && contentMimetype != null) {
            slugXml.setAttr("content-mimetype", contentMimetype);
        }

        // The dialog writes the user's edits back into slugXml. If the user cancels, it throws
        // UserCancelledException, so nothing below runs and the document stays unchanged.
        showAttributesDialog("dialog-create-new-group", layoutApplication, slugXml, pageGroupsXml);

        // get new group name set by dialog
        String groupName = slugXml.getAttr("group-name", null);
        // A dialog that was confirmed but left no group-name attribute still aborts here, before
        // any box is touched.
        if (groupName == null)
            throw new LayoutRTException("no name assigned to group");

        // ----------------------------------------------------------------------------
        // ok, now apply new group slug information to selected boxes 

        // now assign slug (asset data) to all found boxes
        for (LayoutElementBox box : boxes) {
            // the group id is assigned by the create group command below
            box.createNewGroupSlug(slugXml.cloneMutableDeep());
        }

        LayoutMessage outputMessage = layoutApplication.createMessage();
        
        // create group
        outputMessage.appendCmdCreateGroup(boxes);
        // store new slug data within group boxes
        outputMessage.appendCmdExecute(boxes);
        layoutApplication.executeMessage(outputMessage);

        layoutApplication.reportSelection();
        layoutApplication.checkCancelled();
        
        fireEventLayoutGroupEdited(layoutApplication);
    }

    private static void fireEventLayoutGroupEdited(final LayoutApplication layoutApplication) {
        // The owner window is read now, on the calling thread, because the current action may be
        // different by the time the queued runnable runs.
        final Window window = layoutApplication.getCurrentAction().getOwnerWindowComponent();
        // fire from the event dispatching thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // resolve may return null, for example when the window is not an application
                // window, and then no event is fired.
                AbstractWindow appWindow = AbstractWindow.resolve(window);
                if (appWindow != null) {
                    appWindow.fireApplicationEvent(new ApplicationEvent(window, EVENT_LAYOUT_GROUP_EDITED), EventScope.WINDOW);
                }
            }
        });
    }
    
    /**
     * Checks for each of the given boxes whether it is part of a chained list of text boxes, if so, adds all
     * text boxes of the chain to the list (at the end).
     */
    private static void resolveChainedTextBoxes(ArrayList<LayoutElementBox> boxes) {
        ArrayList<LayoutElementBox> boxesInChains = new ArrayList<LayoutElementBox>(boxes.size());
        for (LayoutElementBox box : boxes) {
            // Unchained boxes are left out of boxesInChains, so they are never added twice.
            if (box.getPreviousTextBoxUid() == null && box.getNextTextBoxUid() == null) {
                continue; // skip boxes that are not even part of a text chain
            }
            // already resolved the text boxes?
            if (!containsSame(box, boxesInChains)) {
                // no, now resolve text box chain
                LayoutElementBox b = box.getFirstTextBox();
                // Every box from the chain's first box to its end is collected, including boxes
                // that are already in the list.
                while (b != null) {
                    boxesInChains.add(b);
                    b = b.getNextTextBox();
                }
            }
        }
        // add the found chain boxes that are not yet in the given list
        for (LayoutElementBox box : boxesInChains) {
            // Boxes already in the list are skipped, so each chain box appears only once and the
            // original selection keeps its order at the front.
            if (!containsSame(box, boxes)) {
                boxes.add(box);
            }
        }
    }
    private static boolean containsSame(LayoutElementBox box, Collection<LayoutElementBox> collection) {
        for (LayoutElementBox b : collection) {
            // Boxes are compared by identity, not equals(), because findMatchingBoxes and the
            // chain getters return instances from the same reported document.
            if (b == box)
                return true;
        }
        return false;
    }

    /**
     * Shows a standard xml dialog with given dialog key and the given content and additional slot xml
     * through which the data can be edited. Writes result back into given xml data and is cancelled if user
     * presses cancel.
     * 
     * Convenience method, see {@link #showAttributesDialog(String, LayoutApplication, AXml[], AXml)}
     */
    private static void showAttributesDialog(String dialogKey, LayoutApplication layoutApplication, AXml content,
            AXml additionalSlotXml) throws UserCancelledException {

        // Wraps the single content element in an array for the general overload.
        showAttributesDialog(dialogKey, layoutApplication, new AXml[] { content }, additionalSlotXml);
    }

    /**
     * Shows a standard xml dialog with given dialog key and the given content and additional slot xml
     * through which the data can be edited. Writes result back into given xml data and is cancelled if user
     * presses cancel.
     * 
     * @param dialogKey e.g. dialog-create-new-group
     * @param content content xml
     * @param additionalSlotXml additional slot container xml (e.g. page-groups xml)
     */
    private static void showAttributesDialog(String dialogKey, final LayoutApplication layoutApplication, AXml[] content,
            AXml additionalSlotXml) throws UserCancelledException {
        try {
            final ApplicationSession appSession = layoutApplication.getSession();
            final XMLDialogDescription desc = new XMLDialogDescription();
            desc.type = dialogKey;
            desc.content = content;
            desc.cachedTableGenerator = appSession.getCachedTableGenerator();
            // The slot key is the root node name of the extra xml, for example "page-groups" from
            // createPageGroupsXml.
            desc.slots.put(additionalSlotXml.getNodeName(), new AXml[] { additionalSlotXml });
            AssetRef documentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
            DomainAccess[] domains;
            // Lookup tables are filtered to the document asset's domain. Without a document asset,
            // all of the user's domains are used.
            if (documentAssetRef != null) {
                domains = new DomainAccess[] { documentAssetRef.getAsset().getDomainAccess() };
            } else {
                // no document asset, use all domains of the user
                domains = appSession.getPParty().getAllDomains();
            }
            desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(domains, true, false);
            desc.owner = layoutApplication.getOwnerWindowComponent();

            // hide the current action panel while the dialog is shown
            layoutApplication.getCurrentActionEx().hide();

            // The dialog is built and shown on the event dispatch thread, while this thread blocks
            // until it closes.
            boolean ok = UIUtilities.invokeAndWait(new Task<Boolean>() {
                @Override
                public Boolean run() throws Exception {

                    XmlEditorAppDialog2 dialog = XmlEditorAppDialog2.createDialog(XmlEditorAppDialog2.class, desc);
                    
                    // add xml editor syntax key word handling
                    dialog.getXmlEditor().addActionListener(new WidgetActionListener() {
                        @Override
                        public boolean actionPerformed(XMLWidget widget, String widgetType, Object additionalInfo) {
                            if ("action-dynamic-layout-edit-xml".equals(widgetType)) {
                                editDynamicLayoutConstraints(widget);
                                return true;
                            } 
                            return false;
                        }
                    });
                    
                    dialog.showWindow();
                    // A missing or non-boolean result counts as false and is treated as a cancel.
                    return TypeConversion.toBoolean(dialog.getResult(), false);
                }
            });
            if (!ok) {
                throw new UserCancelledException();
            }

            layoutApplication.getCurrentActionEx().show(500);
        }
        catch (XMLEditorException e) {
            // XMLEditorException is checked, so it is rethrown unchecked to keep the declared
            // exceptions to UserCancelledException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Add the given prepared boxes to an already existing group.
     * 
     * Currently boxes that are part of a group cannot be added to another groups. 
     */
    public static void addBoxesToGroup(LayoutApplication layoutApplication, String documentUid, int groupId, Collection<? extends LayoutElementBox> selectedBoxes) 
            throws LayoutException, UserCancelledException {
        if (selectedBoxes.isEmpty())
            throw new IllegalArgumentException("addBoxesToGroup: no boxes given");

        PageBasedDocument doc = PageBasedDocument.cast(layoutApplication.reportDocument(documentUid, new LayoutMessage.ReportOptions()));
        ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>(selectedBoxes.size() + 10);

        LayoutDocument.findMatchingBoxes(doc.getElements(), selectedBoxes, boxes);
        // make sure we've found all selected boxes
        if (boxes.size() != selectedBoxes.size())
            throw new LayoutRTException("not all selected boxes found in document");
        // we cannot create a group again from boxes that already have a group
        for (LayoutElementBox box : boxes) {
            if (box.getGroupId() != -1)
                throw new LayoutRTException("selected box is already attached to a group: " + box.toDialog() + " (groupId " + box.getGroupId() + ")");
        }
        // complete list of selected boxes with boxes that belong to the same text chain (if we've selected one text box
        // of a chain, then we need to select all other text boxes automatically as well)
        resolveChainedTextBoxes(boxes);
        for (LayoutElementBox box : boxes) {
            // check that boxes are not part of a group already or part of the appropriate group
            if (box.getGroupId() != -1 && box.getGroupId() != groupId)
                throw new LayoutRTException("layout-application-not-all-chained-boxes-in-same-group", "All boxes in a chain of text boxes must belong to the same group");
        }

        // ----------------------------------------------------------------------------

        // get group id and name and display within dialog
        List<LayoutElementBox> boxesOfGroup = doc.getBoxesByGroupId(groupId);
        // The group name is taken from the first box of the group, which is why an unknown groupId
        // must fail here first.
        if (boxesOfGroup.isEmpty())
            throw new LayoutRTException("group with id " + groupId + " does not exist in document " + doc.toDialog());
        String groupName = boxesOfGroup.get(0).getGroupName();

        // info about the current layout group structure on the page, shown within the dialog
        AXml pageGroupsXml = createPageGroupsXml(boxes);

        // create slug xml content, same like creating a new group - we just have an extra item: groupId
        final AXml slugXml = AXml.createElement("groupslug");
        // group-id is set only so the dialog can show it. It is cleared again before the slug is
        // copied into boxes.
        slugXml.setAttr("group-id", groupId);
        slugXml.setAttr("group-name", groupName);

        showAttributesDialog("dialog-layout-add-boxes-to-group", layoutApplication, slugXml, pageGroupsXml);
        // remove groupid from slug as we do not want to write into the asset data
        slugXml.setAttr("group-id", null);

        // ----------------------------------------------------------------------------
        // ok, now apply new group slug information to selected boxes 
        
        for (LayoutElementBox box : boxes) {
            // only apply to boxes not yet part of a group, create new slug data
            if (box.getGroupId() == -1) {
                // Chain boxes already in the target group keep their existing slug. Only ungrouped
                // boxes get the id and a fresh copy of the edited slug.
                box.setGroupId(groupId);
                box.createNewGroupSlug(slugXml.cloneMutableDeep());
            }
        }

        // All resolved boxes are sent, including unchanged ones that already belong to the group.
        LayoutMessage outputMessage = layoutApplication.createMessage();
        // store new slug data within group boxes
        outputMessage.appendCmdExecute(boxes);
        layoutApplication.executeMessage(outputMessage);
        
        layoutApplication.reportSelection();
        layoutApplication.checkCancelled();
    }
    
    /**
     * Detaches layout boxes from their group slug/group id.
     */
    public static void detachBoxesFromGroup(final LayoutApplication layoutApplication, String documentUid, final Collection<? extends LayoutElementBox> selectedBoxes) 
            throws LayoutException, UserCancelledException {
        if (selectedBoxes.isEmpty())
            throw new IllegalArgumentException("detachBoxesFromGroup: no boxes given");

        PageBasedDocument doc = PageBasedDocument.cast(layoutApplication.reportDocument(documentUid, new LayoutMessage.ReportOptions()));
        // There is no spare capacity here, so appending chain boxes may grow the list.
        ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>(selectedBoxes.size());

        LayoutDocument.findMatchingBoxes(doc.getElements(), selectedBoxes, boxes);
        // make sure we've found all selected boxes
        if (boxes.size() != selectedBoxes.size())
            throw new LayoutRTException("not all selected boxes found in document");
        // complete list of selected boxes with boxes that belong to the same text chain (if we've selected one text box
        // of a chain, then we need to select all other text boxes automatically as well)
        resolveChainedTextBoxes(boxes);
        // ----------------------------------------------------------------------------

        // ask user whether she really wants to do this
        String msg = layoutApplication.getSession().getLocalizedString("layout-application-detach-boxes-from-group-confirm", new Object[0]); 
        layoutApplication.getCurrentActionEx().hide();
        // If the user declines, an exception is thrown before any box is changed, and the action
        // panel stays hidden.
        if (!DialogFactory.showConfirmDialog("", msg, layoutApplication.getOwnerWindowComponent())) {
            throw new UserCancelledException();
        }
        layoutApplication.getCurrentActionEx().show(500);

        for (LayoutElementBox box : boxes) {
            // Ungrouped boxes in the selection or chain are left as they are, but they are still
            // sent in the execute command below.
            if (box.getGroupId() != -1) { 
                box.removeFromGroup();
            }
        }

        LayoutMessage outputMessage = layoutApplication.createMessage();
        // store new slug data within group boxes
        outputMessage.appendCmdExecute(boxes);
        layoutApplication.executeMessage(outputMessage);
        
        layoutApplication.reportSelection();
        layoutApplication.checkCancelled();
    }
    
    /**
     * Changes group name and other slug asset data of the given boxes by showing a dialog.
     */
    public static void editGroupAttributesOfBoxes(LayoutApplication layoutApplication, String documentUid, Collection<? extends LayoutElementBox> selectedBoxes)
            throws LayoutException, UserCancelledException {
        if (selectedBoxes.isEmpty())
            throw new IllegalArgumentException("editGroupAttributesOfBoxes: no boxes given");

        PageBasedDocument doc = PageBasedDocument.cast(layoutApplication.reportDocument(documentUid, new LayoutMessage.ReportOptions()));
        ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>(selectedBoxes.size());

        LayoutDocument.findMatchingBoxes(doc.getElements(), selectedBoxes, boxes);
        // make sure we've found all selected boxes
        if (boxes.size() != selectedBoxes.size())
            throw new LayoutRTException("not all selected boxes found in document");
        // only currently grouped boxes
        int groupId = -1;
        // Every selected box must be grouped. With several groups in the selection, the last box's
        // id is the one edited, for example ids 3, 5, 5 edit group 5.
        for (LayoutElementBox box : boxes) {
            if (box.getGroupId() == -1) {
                throw new LayoutRTException("selected box is not attached to a group: " + box.toDialog());
            }
            // remember the group id, the last box wins
            groupId = box.getGroupId();
        }
        // TODO: we could evaluate all box group slugs and check if their groupId is the same for all.

        // ----------------------------------------------------------------------------
        // TODO: all boxes sharing their group slug xml node? (currently separate instances for each box)

        final AXml[] slugXmls = new AXml[boxes.size()];
        for (int i = 0; i < boxes.size(); ++i) {
            LayoutElementBox box = boxes.get(i);
            GroupSlug slug = box.getOrCreateGroupSlug();
            // ensure slug is alive
            slug.markChanged();
            slugXmls[i] = slug.getXml();
            // group-id and content-mimetype are added only for display in the dialog and removed
            // again once it closes.
            slugXmls[i].setAttr("group-id", box.getGroupId());
            // preset content-mimetype with the first placable text mimetype of the box
            if (box.isTextBox()) {
                String[] mimetypes = box.getPlacableTextMimetypes();
                if (mimetypes.length > 0) {
                    slugXmls[i].setAttr("content-mimetype", mimetypes[0]);
                }
            }
        }

        // info about the current layout group structure on the page, shown within the dialog
        AXml pageGroupsXml = createPageGroupsXml(boxes);

        showAttributesDialog("dialog-layout-edit-group-box-attributes", layoutApplication, slugXmls, pageGroupsXml);

        // The display-only attributes are stripped so they are not stored with the slug asset
        // data.
        for (AXml slugXml : slugXmls) {
            // remove groupid from slug as we do not want to write into the asset data
            slugXml.setAttr("group-id", null);
            slugXml.setAttr("content-mimetype", null);
        }

        // ----------------------------------------------------------------------------
        // ok, now apply new group slug information to selected boxes, only feasible if all
        // selected boxes have the same group because the group name is always the same for all boxes 
        
        String groupName = slugXmls[0].getAttr("group-name");
        // From here on all boxes of the group are changed, not only the selected ones.
        List<LayoutElementBox> boxesOfGroup = doc.getBoxesByGroupId(groupId);
        if (boxesOfGroup.isEmpty())
            throw new LayoutRTException("group with id " + groupId + " does not exist in document " + doc.toDialog());
        
        for (LayoutElementBox box : boxesOfGroup) {
            // group name is applied to all boxes part of group
            box.setGroupName(groupName);
        }

        // Ensure identical configuration asset
        String groupConfigurationAsset = slugXmls[0].getAttr("group-configuration-asset");
        // The set collects the distinct non-null placement methods in use across the whole group.
        Set<PlacementMethod> placementMethods = new HashSet<PlacementMethod>(); 
        for (LayoutElementBox box : boxesOfGroup) {
            GroupSlug groupSlug = box.getGroupSlug();
            PlacementMethod placementMethod = groupSlug.getPlacementMethod();
            // only respect non-null placement method
            if (placementMethod != null) {
                placementMethods.add(placementMethod);
                // only use groupConfigurationAsset from place-by-configuration-assets and take the first one, others are overwritten
                if (PlacementMethod.configurationAssets == placementMethod && groupConfigurationAsset == null) {
                    groupConfigurationAsset = groupSlug.getGroupConfigurationAsset();
                }
            }
        }
        // Do not allow mixing of placement method "collection" and other placement methods
        if (placementMethods.contains(PlacementMethod.collection) && placementMethods.size() > 1) {
            // This is thrown after names and slugs were already changed in memory but before
            // anything is sent to the application.
            throw new LayoutException("Placement method \"collection\" must not be mixed with other placement methods.");
        }
        if (groupConfigurationAsset != null) {
            for (LayoutElementBox box : boxesOfGroup) {
                GroupSlug groupSlug = box.getGroupSlug();
                
                // Only configurationAssets boxes are aligned to the common asset. Boxes using
                // other methods keep their own value.
                if (PlacementMethod.configurationAssets == groupSlug.getPlacementMethod() && !groupConfigurationAsset.equals(groupSlug.getGroupConfigurationAsset())) {
                    groupSlug.setGroupConfigurationAsset(groupConfigurationAsset);
                }
            }
        }

        LayoutMessage outputMessage = layoutApplication.createMessage();
        // store new slug data within group boxes
        outputMessage.appendCmdExecute(boxesOfGroup);
        // The document report is requested in the same message, so the in-memory doc can be
        // refreshed from the answer using the returned key.
        String documentKey = outputMessage.appendCmdReportDocument(doc.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
        layoutApplication.executeMessage(outputMessage);
        
        doc.updateDocument(outputMessage.getOutputXml(), documentKey);
        
        layoutApplication.reportSelection();
        layoutApplication.checkCancelled();
        
        fireEventLayoutGroupEdited(layoutApplication);
    }

    /**
     * Reads layout boxes and groups into an xml structure describing the groups and their boxes.
     */
    public static AXml createPageGroupsXml(List<LayoutElementBox> selectedBoxes) {
        AXml pageGroupsXml = AXml.createElement("page-groups");
        
        // A null list is treated like an empty selection, with a count of 0 and no groups.
        int selectedBoxesCount = (selectedBoxes == null) ? 0 : selectedBoxes.size();
        pageGroupsXml.setAttr("selected-boxes-count", selectedBoxesCount);
        // The page's groups are listed only for a single selection, because with several boxes the
        // page would be ambiguous.
        if (selectedBoxesCount == 1) { // describe the groups of the page only if exactly one box is selected
            LayoutElementPage page = selectedBoxes.get(0).getPageElement();
            Map<String, AXml> groupMap = new HashMap<String, AXml>();
            List<LayoutElementBox> pageBoxes = new ArrayList<LayoutElementBox>();
            page.getChildBoxes(pageBoxes);
            for (LayoutElementBox box : pageBoxes) {
                GroupSlug groupSlug = box.getGroupSlug();
                // Boxes without a group slug are not listed.
                if (groupSlug.isNull())
                    continue;
                String groupName = groupSlug.getName();
                if (groupName == null) {
                    // if no group name set, check whether the box knows the group id
                    int groupId = box.getGroupId();
                    if (groupId == -1)
                        continue;
                    // use groupId as name
                    groupName = Integer.toString(groupId);
                }
                AXml groupXml = groupMap.get(groupName);
                if (groupXml == null) {
                    groupXml = pageGroupsXml.appendNewChild("group");
                    groupXml.setAttr("name", groupName);
                    groupMap.put(groupName, groupXml);
                }
                String boxName = groupSlug.getBoxName();
                if (boxName == null) {
                    // if box name wasn't set, use layout uid instead
                    boxName = box.getUidEx();
                }
                AXml boxXml = groupXml.appendNewChild("box");
                boxXml.setAttr("name", boxName);
            }
        }
        
        return pageGroupsXml;
    }
    
    /**
     * Delete a group from given document.
     */
    public static void deleteGroup(LayoutApplication layoutApplication, String documentUid, int groupId) throws LayoutException, UserCancelledException {
        PageBasedDocument doc = PageBasedDocument.cast(layoutApplication.reportDocument(documentUid, new LayoutMessage.ReportOptions()));

        List<LayoutElementBox> boxesOfGroup = doc.getBoxesByGroupId(groupId);
        if (boxesOfGroup.isEmpty())
            throw new LayoutRTException("group with id " + groupId + " does not exist in document " + doc.toDialog());
        String groupName = boxesOfGroup.get(0).getGroupName();

        // ----------------------------------------------------------------------------
        
        // ask user whether she really wants to do this
        String msg = layoutApplication.getSession().getLocalizedString("layout-application-delete-group-confirm", new Object[] { Integer.valueOf(groupId), groupName });
        layoutApplication.getCurrentActionEx().hide();
        if (!DialogFactory.showConfirmDialog("", msg, layoutApplication.getOwnerWindowComponent())) {
            throw new UserCancelledException();
        }
        layoutApplication.getCurrentActionEx().show(500);
        // now really delete the group
        LayoutMessage outputMessage = layoutApplication.createMessage();
        outputMessage.appendCmdDeleteGroup(documentUid, groupId);
        layoutApplication.executeMessage(outputMessage);

        layoutApplication.reportSelection();
        layoutApplication.checkCancelled();
    }
    
    /**
     * Delete all groups from given document.
     */
    public static void deleteAllGroups(LayoutApplication layoutApplication, String documentUid) throws LayoutException, UserCancelledException {
        PageBasedDocument doc = PageBasedDocument.cast(layoutApplication.reportDocument(documentUid, new LayoutMessage.ReportOptions()));
        
        // count groups and check where to go on
        Set<Integer> groupIds = new HashSet<Integer>();
        for (LayoutElement e : doc.getAllElements()) {
            if (e.getGroupId() != -1) {
                groupIds.add(e.getGroupId());
            }
        }
        if (groupIds.isEmpty()) {
            // abort because no groups exists
            String msg = layoutApplication.getSession().getLocalizedString("layout-application-document-contains-no-groups", new Object[] { doc.getName() });
            layoutApplication.getCurrentActionEx().hide();
            DialogFactory.showInfoDialog("", msg, layoutApplication.getOwnerWindowComponent());
            // UserCancelledException is used here to abort quietly after the info dialog. The
            // action panel stays hidden.
            throw new UserCancelledException();
        }
        
        // ask user whether she really wants to do this
        String msgKey = (groupIds.size() == 1) ? "layout-application-delete-all-groups-confirm-sg" : "layout-application-delete-all-groups-confirm-pl";
        String msg = layoutApplication.getSession().getLocalizedString(msgKey, new Object[] { doc.getName(), groupIds.size() });
        layoutApplication.getCurrentActionEx().hide();
        if (!DialogFactory.showConfirmDialog("", msg, layoutApplication.getOwnerWindowComponent())) {
            throw new UserCancelledException();
        }
        layoutApplication.getCurrentActionEx().show(500);
        // now really delete the groups
        LayoutMessage outputMessage = layoutApplication.createMessage();
        outputMessage.appendCmdClearGroups(documentUid);
        layoutApplication.executeMessage(outputMessage);

        layoutApplication.reportSelection();
        layoutApplication.checkCancelled();
    }
    
    /**
     * Selects all boxes of the given groups.
     */
    public static void selectGroups(LayoutApplication layoutApplication, String documentUid, Collection<Integer> groupIds) throws LayoutException, UserCancelledException {
        PageBasedDocument doc = PageBasedDocument.cast(layoutApplication.reportDocument(documentUid, new LayoutMessage.ReportOptions()));
        
        ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>(20);
        for (Integer groupId : groupIds) {
            // The boxes of every group are appended to the same list. A groupId given twice adds
            // its boxes twice.
            doc.getBoxesByGroupId(groupId.intValue(), boxes);
        }
        
        LayoutMessage outputMessage = layoutApplication.createMessage();
        outputMessage.appendCmdSelect(boxes);
        layoutApplication.executeMessage(outputMessage);
        
        layoutApplication.reportSelection();
        layoutApplication.checkCancelled();
    }
    
    /**
     * Asks the user for a new name of the given group and applies it to all boxes of the group. 
     */
    public static void changeGroupName(LayoutApplication layoutApplication, String documentUid, int groupId) throws LayoutException, UserCancelledException {
        PageBasedDocument doc = PageBasedDocument.cast(layoutApplication.reportDocument(documentUid, new LayoutMessage.ReportOptions()));
        
        List<LayoutElementBox> boxesOfGroup = doc.getBoxesByGroupId(groupId);
        if (boxesOfGroup.isEmpty())
            throw new LayoutRTException("group with id " + groupId + " does not exist in document " + doc.toDialog());
        String oldGroupName = boxesOfGroup.get(0).getGroupName();

        // ----------------------------------------------------------------------------
        
        // ask user for the new name
        String msg = layoutApplication.getSession().getLocalizedString("layout-application-change-group-name-message", new Object[0]);
        layoutApplication.getCurrentActionEx().hide();
        
        String newGroupName = DialogFactory.showTextInputDialog(layoutApplication.getSession(), "", msg, 25, oldGroupName, layoutApplication.getOwnerWindowComponent());
        // Closing the dialog, or keeping the old name, aborts as a cancel, so no command is sent.
        if (newGroupName == null || newGroupName.equals(oldGroupName)) {
            throw new UserCancelledException();
        }
        // now change group name
        changeGroupName(layoutApplication, doc, groupId, newGroupName);

        layoutApplication.reportSelection();
        layoutApplication.checkCancelled();
    }
    
    /**
     * Change group name of all boxes in the given group.
     */
    public static void changeGroupName(LayoutApplication layoutApplication, PageBasedDocument doc, int groupId, String newName) throws LayoutException, UserCancelledException {
        // Renaming applies to every box of the group, so all of them share one name afterwards.
        List<LayoutElementBox> boxesOfGroup = doc.getBoxesByGroupId(groupId);
        if (boxesOfGroup.isEmpty())
            throw new LayoutRTException("group with id " + groupId + " does not exist in document " + doc.toDialog());
        
        for (LayoutElementBox box : boxesOfGroup) {
            // group name is applied to all boxes part of group
            box.setGroupName(newName);
        }

        LayoutMessage outputMessage = layoutApplication.createMessage();
        // store new slug data within group boxes
        outputMessage.appendCmdExecute(boxesOfGroup);
        // The report is in the same message, so doc matches the application's state once the
        // rename is done.
        String documentKey = outputMessage.appendCmdReportDocument(doc.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
        layoutApplication.executeMessage(outputMessage);
        
        // update document with new group names
        doc.updateDocument(outputMessage.getOutputXml(), documentKey);
        
        layoutApplication.checkCancelled();
    }

    /**
     * Edit the dynamic layout constraints of the group slug in a dialog. 
     */
    private static void editDynamicLayoutConstraints(XMLWidget widget) {
        XMLEditor xmlEditor = widget.getXmlEditor();

        // Only the first content element is used, which in a multi-slug dialog is the first box's
        // slug.
        AXml groupXml = xmlEditor.getContentXml()[0];
        AXml constraintsXml = groupXml.create("constraints");
        
        EditDynamicConstraintsXMLDialog dialog = new EditDynamicConstraintsXMLDialog(constraintsXml, xmlEditor.getWindow());
        dialog.initWindow();
        dialog.showWindow();
        
        AXml resultConstraintsXml = dialog.getResultXml();
        // A null result means the constraints dialog was dismissed, so the existing constraints
        // and the editor are left unchanged.
        if (resultConstraintsXml != null) {
            constraintsXml.replace(resultConstraintsXml);
            // The editor is rebuilt so its widgets show the replaced constraints subtree.
            xmlEditor.rebuildAll();
        }
    }
}
