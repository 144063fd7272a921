/*
 * Lets the user swap the output template of a whole layout document, or of one pagearea inside it,
 * and carries the existing content placements over to the boxes of the new layout. execute first
 * commits pending edits when needed, then locks the model and branches. For the document, a
 * template is picked from a filtered list and applied to a temporary asset ref; the document is
 * re-rendered or rebuilt as a placeholder, then cloned onto the registered ref. For a pagearea, a
 * template placement replaces the old pagearea in a cloned document and its child pageareas are
 * moved over. Both paths end in syncDocuments, which pairs box groups by name, and syncGroup,
 * which re-places old placements into matching boxes and may fill free boxes through the group's
 * layout transformation.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.layouteditor.LayoutEditorManager;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.PlacementMode;
import com.evtator.client.support.layouteditor.RenderResult;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Check;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Runs as a layout editor action; it pauses to show a selection dialog and continues with the data
 * that pauseAction returns.
 */
public class ChangeTemplateAction extends LayoutEditorAction {

    /**
     * Target pagearea, or null when the whole document template is changed; in the pagearea path
     * it is replaced by the matching component of the cloned document.
     */
    private Pagearea pagearea;
    /**
     * Uid used to find the pagearea again in the cloned document; replaced by the mapped uid when
     * a commit ran first, since the commit action maps uids.
     */
    private String pageareaUid;
    /**
     * Placement mode handed to every placeChildPlacement call in syncGroup.
     */
    private final PlacementMode mode = PlacementMode.NORMAL;
    /**
     * Sort key and direction forwarded to the output template lookup; the pagearea template list
     * does not use them.
     */
    private String sortSource;
    private boolean sortAscending = true;


    /**
     * Creates a new instance that changes the document template.
     */
    public ChangeTemplateAction(ApplicationSession appSession, LayoutEditorModel model) {
        // Delegates with a null pagearea, so executeInternal takes the document template path.
        this(appSession, model, null);
    }

    /**
     * Creates a new instance.
     * @param pagearea the pagearea component to change the template for, or null if
     * the document template should be changed.
     */
    public ChangeTemplateAction(ApplicationSession appSession, LayoutEditorModel model, Pagearea pagearea) {
        // Defaults to sorting the template list by the "@name" source in ascending order.
        this(appSession, model, pagearea, "@name", true);
    }

    public ChangeTemplateAction(ApplicationSession appSession, LayoutEditorModel model, Pagearea pagearea,
            String sortSource, boolean sortAscending) {
        super(appSession, model);
        // Checked only with assertions enabled; the document path later replaces documentAssetRef
        // with a temporary ref derived from this one.
        assert this.documentAssetRef.getCurrversion() == -2 : "documentAssetRef must be the checkedout version";
        this.pagearea = pagearea;
        // The uid is kept separately because changePageareaTemplate looks the pagearea up again in
        // a cloned document by this uid.
        this.pageareaUid = pagearea != null ? pagearea.getUid() : null;
        this.sortSource = sortSource;
        this.sortAscending = sortAscending;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("placeholder-planning-action-change-template");
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        // A readonly model is a caller error, not a user message, so it fails before any dialog is
        // shown.
        if (model.isReadonly()) {
            throw new IllegalStateException(getClass().getName() + " called on readonly model");
        }

        // Pending edits are committed first only for the document path, or when the target
        // pagearea and at least one non-copy-root child pagearea both carry state 1.
        if (model.hasUncommittedChanges()) {
            if ((pagearea == null || (pagearea.hasState(1) && hasNewChildPageareas(pagearea)))) {
                CommitChangesAction action = new CommitChangesAction(AbstractApplication.getInstance().getSession(), model);
                executeNextEx(action);
                if (pagearea != null && pagearea.hasState(1)) {
                    // After the commit the pagearea may be known under another uid, so the stored
                    // uid is translated through the commit action before changePageareaTemplate
                    // searches for it.
                    pageareaUid = action.getMappedUidEx(pageareaUid);
                }
            }
        }

        // The model stays locked for the selection dialog and the whole change; the finally block
        // unlocks it even when the user cancels or an exception is thrown.
        model.lockModel(this, 60000L);
        try {
            executeInternal();
        } finally {
            model.unlockModel(this, true);
        }
    }

    /**
     * Returns true at the first child pagearea with state 1 that is not a copy root; an empty
     * child list yields false.
     */
    private boolean hasNewChildPageareas(Pagearea pagearea) {
        ArrayList<Pagearea> childPageareas = new ArrayList<>();
        pagearea.getChildPageareas(childPageareas);
        for (Pagearea pa : childPageareas) {
            if (pa.hasState(1) && !pa.isCopyRoot()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both branches ask the user first; a UserCancelledException from either dialog leaves the
     * model unchanged because nothing is modified before a template is chosen.
     */
    private void executeInternal() throws Throwable {

        if (pagearea != null) {
            // change pagearea template
            AssetPlacement template = selectPageareaTemplate();
            changePageareaTemplate(template);

        } else {
            // change document template
            AssetRef template = selectDocumentOutputTemplate();
            changeDocumentTemplate(template);
        }
    }

    /**
     * Applies the chosen template to a temporary copy of the document asset ref, renders or
     * rebuilds the document on that ref, copies placements from the old document, updates the
     * asset on the server and finally clones the result onto the registered ref that the model
     * holds.
     */
    private void changeDocumentTemplate(AssetRef templateAssetRef) throws Throwable {

        Document originalDocument = model.getDocument();
        AssetRef originalDocumentAssetRef = this.documentAssetRef;

        // From here on documentAssetRef is the temporary ref, so updateDocumentAssetOnServer and
        // the TransformationInput in syncGroup work on it rather than the original.
        this.documentAssetRef = originalDocumentAssetRef.createTempAssetRef();

        // Apply the template to the temporary document asset ref.
        AssetApplicationManager.getInstance()
            .getAssetApplication(templateAssetRef.getAsset().getActualApplication())
            .applyTemplateOn(this, templateAssetRef, this.documentAssetRef);

        // remember the template's original id on the document
        long originalID = templateAssetRef.getAsset().getIdOrg();
        // A template that is itself a copy passes on its own original id; only when getIdOrg is
        // zero or negative does the template's id count, e.g. idOrg 0 and id 42 stores 42.
        if (originalID <=0) {
            originalID =templateAssetRef.getAsset().getId();
        }
        this.documentAssetRef.getAsset().setIdOrg(originalID);

        // point the copy-template feature to the chosen template
        AssetFeature copyTemplateFeature = this.documentAssetRef.struct().getAssetFeature("evtator:copy-template");
        // If the temporary asset has no such feature, the template link is simply not recorded.
        if (copyTemplateFeature!=null) copyTemplateFeature.setValueAssetId(templateAssetRef.getId());

        RenderResult renderResult = null;
        Document document ;

        // Documents with pageareas are rendered with the new template, otherwise a placeholder
        // document is created.

        if (containsPageareas(originalDocument)) {
            // The renderer builds the new document from the old one with the new template; its
            // rmiCommand must be finished and released, which the finally block does.
            renderResult = manager.callRendererToApplyDocumentTemplate(originalDocument, originalDocumentAssetRef, this.documentAssetRef);
            document = renderResult.document;
        } else {
            // Without any pagearea box there is nothing to render, so a placeholder document on
            // the temporary ref is used.
            document = model.createPlaceholderDocument(this.documentAssetRef);
        }

        // refresh temporary placements, so that they become part of the current state.
        document.refreshTempPlacements();

        // Checked before placements are copied in and again after the clone at the end.
        document.checkDocument();

        try {
            // transfer placements of the original document to the new one
            syncDocuments(document, originalDocument, null, null);

            // mark document as having uncommitted changes, if the sync has inserted placeholders
            for (Box box : document.getBoxes()) {
                // One box with state 2 is enough to flag the model, so the scan stops there.
                if (box.hasState(2)) {
                    model.setHasUncommittedChanges(true);
                    break;
                }
            }

            // Mark all pages, so that they will be completely updated when the document is committed
            for (Page page : document.getPages()) {
                page.setStateBits(2);
            }

            // Writes the temporary asset, including the template id and copy-template link set
            // above, before the document is cloned onto the registered ref.
            this.updateDocumentAssetOnServer(this.documentAssetRef);

            // clone the document onto the registered document asset ref
            AssetRef registeredAssetRef = model.getDocumentAssetRef();
            assert registeredAssetRef.isRegistered();
            // The registered ref's getCcn(0) value must not be below the temporary ref's; this
            // holds only as an assertion.
            assert registeredAssetRef.getCcn(0) >= this.documentAssetRef.getCcn(0);

            // The model keeps the registered ref, so the rendered document is cloned onto it; the
            // temporary ref is not used further here.
            document = model.cloneDocument(document, registeredAssetRef);

            model.setDocument(document);
            // These refreshes run after setDocument, so they work on the new document rather than
            // the old one.
            model.refreshChildAssets(this);
            document.refreshPlacements();

            model.refreshAllPlacementAlternatives(this, document);

            model.setDirty(true);
            model.setModified(true);

            document.checkDocument();

        } finally {
            // renderResult is set only on the render path; the placeholder path has no command to
            // finish.
            if (renderResult != null) {
                // The command is completed and released even if syncing, the server update or
                // cloning failed.
                renderResult.rmiCommand.executeNextSync(2);
                renderResult.rmiCommand.release();
            }
        }
    }

    /**
     * Replaces one pagearea with a new one from the chosen template placement, working on a clone
     * so the model's current document stays unchanged until setDocument at the end.
     */
    private void changePageareaTemplate(AssetPlacement templatePlacement) throws Throwable {

        Document originalDocument = model.getDocument();
        Document document = model.cloneDocument(originalDocument);
        // The field now refers to the pagearea in the clone; Check.notNull fails the action if the
        // uid is no longer present.
        pagearea = document.getPageareaByExternalId(pageareaUid);
        Check.notNull(pagearea, "pagearea {0} not found in current document", pageareaUid);
        // The original pagearea is kept so syncDocuments can read the old group boxes from it.
        Pagearea originalPagearea = originalDocument.getPageareaByExternalId(pageareaUid);
        assert originalPagearea != null;

        Container parentComponent = pagearea.getParent();

        // place the new pagearea
        Point2D.Double offset = new Point2D.Double(pagearea.getBounds().x, pagearea.getBounds().y);
        // The new pagearea goes into the same parent at the old pagearea's x and y position.
        Pagearea newPagearea = manager.placePagearea(templatePlacement, parentComponent, offset);

        // move child pageareas of the old pagearea into the new pagearea
        List<Pagearea> childPageareas = new ArrayList<>();
        pagearea.getChildPageareas(childPageareas);
        for (Pagearea childPagearea : childPageareas) {
            // Each child keeps its own x and y bounds as its offset inside the new pagearea.
            offset = new Point2D.Double(childPagearea.getBounds().x, childPagearea.getBounds().y);
            manager.moveComponent(childPagearea, newPagearea, offset);
        }

        // remove old pagearea
        manager.detachPagearea(pagearea);

        // Only boxes directly inside newPagearea are synced, from boxes with the same group name
        // in the original pagearea.
        syncDocuments(document, originalDocument, originalPagearea, newPagearea);

        document.checkDocument();
        // Only the page holding the new pagearea is marked, unlike the document path, which marks
        // every page.
        newPagearea.getPage().setStateBits(2);

        model.setDocument(document);
        model.setDirty(true);
        model.setModified(true);
        // Nothing is committed or sent to the server in this path; the model is left flagged with
        // uncommitted changes.
        model.setHasUncommittedChanges(true);
    }

    /**
     * Returns true if the specified document contains a pagearea box.
     */
    private boolean containsPageareas(Document originalDocument) {
        // Scans getComponents() of the document and stops at the first pagearea box.
        for (DocumentComponent component : originalDocument.getComponents()) {
            if (component.isPageareaBox()) {
                return true;
            }
        }
        return false;
    }

    private AssetRef selectDocumentOutputTemplate() throws UserCancelledException, Throwable {

        // Requests output templates for the current document ref, ordered by sortSource and
        // sortAscending; the boolean flags are passed as they stand.
        AssetRef[] templateAssetRefArr = AbstractApplication.getInstance().getAssetManager().getOutputTemplateAssetRefs(
            this, this.documentAssetRef, null, true, false, sortSource, sortAscending);

        List<AssetRef> templateAssetRefs = filterTemplateAssets(templateAssetRefArr);

        // An empty filtered list aborts with a message naming the document; if some entries were
        // dropped, the array is rebuilt so the dialog index below refers to the filtered entries.
        if (templateAssetRefs.isEmpty()) {
            throw new MessageException("layout-editor-no-output-template-found", this.documentAssetRef.getDisplayName());
        } else if (templateAssetRefs.size() != templateAssetRefArr.length) {
            templateAssetRefArr = templateAssetRefs.toArray(new AssetRef[templateAssetRefs.size()]);
        }

        ActionData data = new ActionData();

        String title = appSession.getLocalizedString("layout-editor-select-template-dialog-title", this.documentAssetRef.getName());
        data.setSelectAssetDialog("select-template-dialog", title, null, templateAssetRefArr);
        data = pauseAction(data);

        if (data.isCanceled()) {
            throw new UserCancelledException();
        }

        // A negative index counts as a cancel too.
        int selectedIndex = data.getSelectedOptionIndex();
        if (selectedIndex < 0) {
            throw new UserCancelledException();
        }

        // The index refers to the array that the dialog showed, which is why the filtered array
        // replaced the original above.
        return templateAssetRefArr[selectedIndex];
    }

    /**
     * Returns the templates that are acceptable to apply to the current document.
     */
    private List<AssetRef> filterTemplateAssets(AssetRef[] templateAssetRefArr) {
        // Keeps the array order, so the dialog lists templates in the order the asset manager
        // returned.
        ArrayList<AssetRef> result = new ArrayList<>(templateAssetRefArr.length);
        for (AssetRef assetRef : templateAssetRefArr) {
            if (acceptTemplateAsset(assetRef)) {
                result.add(assetRef);
            }
        }
        return result;
    }

    /**
     * Tests if the specified template is acceptable to apply to the current document.
     * @param assetRef asset ref to test
     * @return true if acceptable, false otherwise
     */
    private boolean acceptTemplateAsset(AssetRef assetRef) {
        // test application version
        if (!LayoutEditorSupport.hasSameApplicationVersion(assetRef, this.documentAssetRef)) {
            // Templates of a different application version are rejected before the mimetype is
            // looked at.
            return false;
        }

        // test mimetype
        String mimetype = model.getDocumentMimetype();
        // A null document mimetype fails the whole action instead of just rejecting the template.
        Check.notNull(mimetype, "mimetype of current document is unknown");

        // Accepts the template if any master storage item has exactly the document mimetype; a
        // template without master items is rejected.
        for (StorageItem storage : assetRef.getAsset().struct().getStorageItemIter("master")) {
            if (mimetype.equals(storage.getMimetype())) {
                return true;
            }
        }

        return false;
    }

    private AssetPlacement selectPageareaTemplate() throws UserCancelledException, Throwable {
        assert pagearea != null;

        // Only pagearea-typed assets marked "is-template" are listed; sortSource is not used here.
        String assetTypeFilter = Asset.AssetType.PAGEAREA.getDBValue();
        AssetRef[] templateAssetRefs = AbstractApplication.getInstance().getAssetManager().getTemplateAssetRefs(
            this, this.documentAssetRef, assetTypeFilter, "is-template", true, false);

        List<AssetPlacement> placements = new LinkedList<>();
        for (AssetRef templateAssetRef : templateAssetRefs) {
            // Each template asset can contribute several placements, one per child element of its
            // root element.
            getAssetPlacements(templateAssetRef, placements);
        }

        if (placements.isEmpty()) {
            // Same message key as the document path when no usable placement is found.
            throw new MessageException("layout-editor-no-output-template-found", this.documentAssetRef.getDisplayName());
        }

        ActionData data = new ActionData();

        String title = appSession.getLocalizedString("layout-editor-select-template-dialog-title", this.documentAssetRef.getName());
        // The array is built once, so the selected index maps to the same placement that was
        // shown.
        AssetPlacement[] placementsArr = placements.toArray(new AssetPlacement[placements.size()]);
        data.setSelectPlacementDialog("layout-editor-select-template-dialog", "table-layout-editor-select-template",
            title, null, placementsArr);
        data = pauseAction(data);

        if (data.isCanceled()) {
            throw new UserCancelledException();
        }

        int selectedIndex = data.getSelectedOptionIndex();
        if (selectedIndex < 0) {
            throw new UserCancelledException();
        }

        return placementsArr[selectedIndex];
    }

    private void getAssetPlacements(AssetRef assetRef, Collection<AssetPlacement> result) {

        // Each check below skips the asset quietly, except a missing document mimetype, which
        // fails.
        if (!LayoutSupport.isPagearea(assetRef)) {
            return;
        }

        AssetElement rootAssetElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (rootAssetElement == null) {
            return;
        }

        String mimetype = model.getDocumentMimetype();
        Check.notNull(mimetype, "mimetype of current document is unknown");

        // Only the master storage item for the document mimetype is used, and every placement of
        // this asset shares it.
        StorageItem storage = rootAssetElement.struct().getStorageItem("master", mimetype);
        if (storage == null) {
            return;
        }

        // test application version
        if (!LayoutEditorSupport.hasSameApplicationVersion(assetRef, documentAssetRef)) {
            return;
        }

        // Child elements are added in sequence order; a root element without children adds
        // nothing.
        for (AssetElement assetElement : rootAssetElement.struct().getChildSequenceIter()) {
            result.add(AssetPlacementUtil.createAssetPlacement(assetRef, assetElement, storage));
        }
    }

    /**
     * Synchronizes the placements of the box groups of the specified document from the
     * specified original document. If no pagearea is given, the top-level boxes on pages
     * are synchronized, otherwise only the boxes of the new pagearea.
     *
     * @param document new document
     * @param originalDocument old document
     * @param originalParentPagearea pagearea in the original document in which the components reside,
     *          or null if the top-level components should be synchronized
     * @param newParentPagearea pagearea in the new document, or null
     */
    private void syncDocuments(Document document, Document originalDocument, Pagearea originalParentPagearea,
            Pagearea newParentPagearea)
            throws
                UserCancelledException,
                Exception {

        // Each parent pagearea must belong to the document it is paired with.
        assert (originalParentPagearea == null || originalParentPagearea.getDocument() == originalDocument);
        assert (newParentPagearea == null || newParentPagearea.getDocument() == document);

        // Group ids already handled, so each group is synced once even though the loop visits
        // every box of it.
        Set<Integer> doneGroups = new HashSet<>();
        for (Box box : document.getBoxes()) {

            // restrict to pagearea or page
            if ((newParentPagearea == null || newParentPagearea.equals(box.getParent())) &&
                    (newParentPagearea != null || (box.getParent() instanceof Page))) {

                // box groups, but avoid duplicates
                int groupId = box.getGroupId();
                // Boxes without a group (id -1) are skipped; Set.add returns false for an id seen
                // before.
                if ((groupId != -1) && doneGroups.add(groupId)) {

                    // box groups by name
                    String groupName = box.getGroupName();
                    // An unnamed group is marked done but never synced, since old boxes are found
                    // by name.
                    if (groupName == null) {
                        continue;
                    }

                    List<Box> originalBoxes = null;

                    // The old boxes come either from the placeholder boxes of the old pagearea or
                    // from boxes directly on pages of the old document.
                    if (newParentPagearea != null) {
                        // within new pagearea
                        originalBoxes = getBoxesOfPageareaByGroupName(groupName, originalParentPagearea);

                    } else {
                        // at document top-level
                        originalBoxes = getTopLevelBoxesByGroupName(groupName, originalDocument);
                    }

                    // A group name absent from the old document leaves the new group as it is.
                    if (originalBoxes.isEmpty()) {
                        continue;
                    }

                    // only groups that have a placement in the old document
                    boolean foundPlacement = false;
                    for (Box originalBox : originalBoxes) {
                        if (originalBox.hasPlacement()) {
                            foundPlacement = true;
                            break;
                        }
                    }
                    if (!foundPlacement) {
                        continue;
                    }

                    // group of new document, should be same as old document.
                    List<Box> targetBoxes = document.getBoxesOfSameGroup(box);

                    syncGroup(groupName, document, originalDocument, originalBoxes, targetBoxes);
                }
            }
        }
    }

    /**
     * Returns all boxes within the specified pagearea having the specified groupName.
     * @param groupName group name of boxes to collect, must not be null
     * @param pagearea pagearea to search for boxes, must not be null
     * @return may be an empty list
     */
    private static List<Box> getBoxesOfPageareaByGroupName(String groupName, Pagearea pagearea) {
        // Records the first group id seen, so every later box with the same name must share it;
        // e.g. ids 5, 5, 7 for name "A" throw at the third box.
        int groupId = -1;
        ArrayList<Box> result = new ArrayList<>();
        for (DocumentComponent component : pagearea.getChildComponents()) {
            // Only child components that are placeholder boxes are considered.
            if (component.isPlaceholderBox()) {
                Box box = (Box)component;
                if (groupName.equals(box.getGroupName())) {

                    // check groupId
                    int boxGroupId = box.getGroupId();
                    // A named box without a group id aborts the sync with IllegalStateException.
                    if (boxGroupId == -1) {
                        throw new IllegalStateException("box of group '" + groupName + "', pagearea '" + pagearea +
                                "' has no group id: " + box);
                    } else if (groupId == -1) {
                        groupId = boxGroupId;
                    } else if (groupId != boxGroupId) {
                        throw new IllegalStateException("boxes of group '" + groupName + ", pagearea '" + pagearea +
                                "'' have different group ids");
                    }

                    result.add(box);
                }
            }
        }
        return result;
    }

    /**
     * Returns all top-level boxes of the specified document having the specified groupName.
     * @param groupName group name of boxes to collect, must not be null
     * @param document document to find boxes of
     * @return may be an empty list
     */
    private static List<Box> getTopLevelBoxesByGroupName(String groupName, Document document) {
        // Same id consistency rule as getBoxesOfPageareaByGroupName, applied over all boxes whose
        // parent is a page.
        int groupId = -1;
        ArrayList<Box> result = new ArrayList<>();
        for (Box box : document.getBoxes()) {
            // Unlike the pagearea variant there is no placeholder-box test; any box directly on a
            // page counts.
            if ((box.getParent() instanceof Page) && groupName.equals(box.getGroupName())) {

                // check id
                int boxGroupId = box.getGroupId();
                if (boxGroupId == -1) {
                    throw new IllegalStateException("box of group '" + groupName + "', page '" + box.getPage() +
                            "' has no group id: " + box);
                } else if (groupId == -1) {
                    groupId = boxGroupId;
                } else if (groupId != boxGroupId) {
                    throw new IllegalStateException("boxes of group '" + groupName + ", page '" + box.getPage() +
                            "'' have different group ids");
                }

                result.add(box);
            }
        }
        return result;
    }

    /**
     * Key that pairs old and new boxes within one group: two boxes match when they share a
     * placement category and are both picture boxes or both not.
     */
    private static final class BoxIdentifier {

        public String placementCategory;
        public boolean isPictureBox;

        BoxIdentifier(Box box) {
            this.placementCategory = box.getPlacementCategory();
            // A null category becomes the empty string, so equals and hashCode need no null checks
            // and null matches an empty category.
            if (placementCategory == null) {
                placementCategory = "";
            }
            this.isPictureBox = box.isPictureBox();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof BoxIdentifier)) {
                return false;
            }
            BoxIdentifier other = (BoxIdentifier)obj;
            return this.isPictureBox == other.isPictureBox &&
                    this.placementCategory.equals(other.placementCategory);
        }

        @Override
        public int hashCode() {
            // With an empty category (hash 0) a picture box gives 37*17=629, then 37*629+13=23286;
            // a text box gives 23290.
            int result = 17;
            result = 37 * result + placementCategory.hashCode();
            result = 37 * result + (isPictureBox ? 13 : 17);
            return result;
        }

        @Override
        public String toString() {
            // Used in log output.
            return "[" + (isPictureBox ? "pict" : "text") + ", " + placementCategory + "]";
        }
    }

    /**
     * Moves the old placements of one group into the matching boxes of the new group. Boxes are
     * paired by BoxIdentifier, and each old placement goes to the first target with the same key
     * that accepts it, in priority order. If the old group used a layout group transformation that
     * still exists, linked placements are accepted only where the transformation offers them, and
     * remaining free boxes are filled by the transformation.
     */
    private void syncGroup(String groupName, Document document, Document originalDocument,
            List<Box> originalBoxes, List<Box> targetBoxes) throws UserCancelledException, Exception {

        assert !targetBoxes.isEmpty();
        assert targetBoxes.get(0).getDocument() == document;
        assert !originalBoxes.isEmpty();
        assert originalBoxes.get(0).getDocument() == originalDocument;

        // only consider boxes without a previous text box, sorted by priority
        originalBoxes = filterAndSortBoxes(originalBoxes);
        targetBoxes = filterAndSortBoxes(targetBoxes);

        // Only placed boxes are sources, while every remaining target box is a candidate.
        Map<BoxIdentifier, List<Box>> originalBoxesMap = collectBoxesWithPlacement(originalBoxes);
        Map<BoxIdentifier, List<Box>> targetBoxesMap = collectBoxes(targetBoxes);

        // group transformation used by the original boxes, if any
        String groupTransformationUrl = getGroupTransformation(originalBoxes);

        AssetTransformation transformation = null;
        AssetRef collectionAssetRef = null;

        if (groupTransformationUrl != null) {
            // The url carries the placed collection's asset id; unless all three checks below
            // pass, the group is synced without a transformation and only a warning is logged.
            long childAssetId = AssetTransformationUtil.extractAssetIdFromUrl(groupTransformationUrl);
            AssetRef candidateCollectionRef = model.getAsset(this, childAssetId);
            AssetTransformation candidateTransformation =
                AssetTransformationUtil.getTransformationByUrl(groupTransformationUrl);
            if (candidateCollectionRef == null) {
                logger.warning("Placed collection asset with id " + childAssetId + " does no longer exist");
            } else if (candidateTransformation == null) {
                logger.warning("Layout group transformation does no longer exist: " + groupTransformationUrl);
            } else if (!candidateTransformation.isForLayoutGroup()) {
                logger.warning("Transformation is not a layout group transformation: " + groupTransformationUrl);
            } else {
                collectionAssetRef = candidateCollectionRef;
                transformation = candidateTransformation;
            }
        }

        logger.info("sync group \"" + groupName + "\": place collection: " + (collectionAssetRef != null?collectionAssetRef:"none"));

        List<LayoutCommandPlace> possiblePlacements = new ArrayList<>();
        if (transformation != null) {
            // With alternatives included, each returned command lists the placements allowed for
            // its target box, which isValidAlternative checks below.
            TransformationInput input = new TransformationInput(collectionAssetRef, documentAssetRef);
            input.setProperty("evtator.modules.transformation.layout-group.target-boxes", targetBoxes);
            input.setProperty("evtator.modules.transformation.layout-group.include-alternatives", Boolean.TRUE);
            for (LayoutCommand command : transformation.createCommands(this, input)) {
                possiblePlacements.add((LayoutCommandPlace)command);
            }
        }

        // HashMap keys come in no fixed order; within one identifier the priority order is kept by
        // the list.
        for (BoxIdentifier originalBoxIdent : originalBoxesMap.keySet()) {
            List<Box> destBoxes = targetBoxesMap.get(originalBoxIdent);
            if (destBoxes != null) {
                List<Box> srcBoxes = originalBoxesMap.get(originalBoxIdent);
                for (Box srcBox : srcBoxes) {
                    Placement srcPlacement = srcBox.getPlacement();
                    assert srcPlacement != null;

                    // skip placements that cannot be accessed
                    if (!srcPlacement.canAccess()) {
                        continue;
                    }

                    // A clone is placed, not the old document's own AssetPlacement object.
                    AssetPlacement assetPlacement = srcPlacement.getAssetPlacement().clone();

                    Iterator<Box> iter = destBoxes.iterator();
                    while (iter.hasNext()) {
                        Box destBox = iter.next();
                        boolean canPlace = true;

                        // only those that already where group linked will be seen as group linked.
                        if (srcPlacement.getGroupTransformationUrl() != null &&
                                collectionAssetRef != null &&
                                srcPlacement.getGroupTransformationUrl().equals(groupTransformationUrl)) {
                            // Only a placement linked to the same valid transformation is checked;
                            // it may enter destBox only if the transformation lists it as an
                            // alternative there, and a box with no command rejects it.
                            LayoutCommandPlace boxPlacement = findBoxPlacementForBox(destBox, possiblePlacements);
                            canPlace = isValidAlternative(boxPlacement, srcPlacement);
                        }

                        if (canPlace) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.info(srcBox.getUid() + "[" + srcBox.getContentType() + ", "
                                    + srcBox.getPlacementCategory() + "]" + " --> " + destBox.getUid() + " - " +
                                    assetPlacement);
                            }

                            LayoutEditorManager.PlacementProperties props =
                                new LayoutEditorManager.PlacementProperties().setGroupTransformationUrl(
                                    srcPlacement.getGroupTransformationUrl()).setManualPlacement(
                                    srcBox.hasManualPlacement()).setMode(mode);
                            manager.placeChildPlacement(destBox, assetPlacement, props);
                            // The filled box leaves the candidates so no two old placements land
                            // in one new box; the break moves on to the next source box.
                            iter.remove();
                            break;
                        }
                    }

                    // Once every target of this identifier is used, the remaining source boxes are
                    // dropped.
                    if (destBoxes.isEmpty()) {
                        break;
                    }
                }
            }
        }

        // After the direct matching, the transformation fills boxes that are still empty.
        if (transformation != null) {

            boolean haveFreeBoxes = false;
            boolean haveUsedBoxes = false;
            for (Box box : targetBoxes) {
                if (box.hasPlacement()) {
                    haveUsedBoxes = true;
                } else {
                    haveFreeBoxes = true;
                }
            }

            if (haveFreeBoxes) {
                LayoutEditorManager.PlacementProperties properties =
                    new LayoutEditorManager.PlacementProperties().setGroupTransformationUrl(
                        groupTransformationUrl);
                // If some boxes are filled, commands are requested again without alternatives and
                // without replacing existing placements; otherwise the first command list is
                // reused as is.
                if (haveUsedBoxes) {
                    TransformationInput input = new TransformationInput(collectionAssetRef, documentAssetRef);
                    input.setProperty("evtator.modules.transformation.layout-group.target-boxes", targetBoxes);
                    input.setProperty("evtator.modules.transformation.layout-group.include-alternatives", Boolean.FALSE);
                    input.setProperty("evtator.modules.transformation.layout-group.replace-existing-placements", Boolean.FALSE);
                    possiblePlacements.clear();
                    for (LayoutCommand command : transformation.createCommands(this, input)) {
                        possiblePlacements.add((LayoutCommandPlace)command);
                    }
                }
                for (LayoutCommandPlace command : possiblePlacements) {
                    Box box = (Box)command.getTargetBox();
                    // Boxes filled in the meantime are skipped, so their placements are kept.
                    if (!box.hasPlacement()) {
                        manager.executeLayoutCommand(command, properties);
                    }
                }
            }
            // The collection asset is added as a child asset whenever a valid transformation was
            // found, even if it filled no box.
            model.addChildAsset(collectionAssetRef);
        }

        // Runs for every synced group, with or without a transformation.
        model.validatePlacementAlternativesOfGroupLocal(targetBoxes);
    }

    /**
     * Linear search by target box equality; returns null when no command targets the box or the
     * list is empty.
     */
    private LayoutCommandPlace findBoxPlacementForBox(Box box, List<LayoutCommandPlace> placements) {
        for (LayoutCommandPlace placement : placements) {
            if (placement.getTargetBox().equals(box)) {
                return placement;
            }
        }
        return null;
    }

    /**
     * Compares with isEqualTo and false as its second argument against each alternative; a null
     * command means no alternatives and yields false.
     */
    private boolean isValidAlternative(LayoutCommandPlace possiblePlacement, Placement placement) {
        if (possiblePlacement != null) {
            for (AssetPlacement alternative : possiblePlacement.getPossiblePlacements()) {
                if (placement.getAssetPlacement().isEqualTo(alternative, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Map<BoxIdentifier, List<Box>> collectBoxesWithPlacement(List<Box> boxes) {
        Map<BoxIdentifier, List<Box>> map = new HashMap<>();
        for (Box box : boxes) {
            if (box.hasPlacement()) {
                collectBox(map, box);
            }
        }
        return map;
    }

    private Map<BoxIdentifier, List<Box>> collectBoxes(List<Box> boxes) {
        Map<BoxIdentifier, List<Box>> map = new HashMap<>();
        for (Box box : boxes) {
            collectBox(map, box);
        }
        return map;
    }

    /**
     * Appends boxes per key in list order, so each list keeps the priority order from
     * filterAndSortBoxes.
     */
    private void collectBox(Map<BoxIdentifier, List<Box>> map, Box box) {
        BoxIdentifier key = new BoxIdentifier(box);
        List<Box> boxList = map.get(key);
        if (boxList == null) {
            boxList = new LinkedList<>();
            map.put(key, boxList);
        }
        boxList.add(box);
    }

    /**
     * Returns the specified boxes that have no previous text box. If more than one box
     * remains, the result is sorted by priority.
     * @param boxes the boxes collection to filter, must not be null
     * @return The sorted list of boxes.
     */
    private List<Box> filterAndSortBoxes(Collection<Box> boxes) {
        ArrayList<Box> result = new ArrayList<>(boxes.size());
        for (Box box : boxes) {
            if (!box.hasPreviousTextBox()) {
                result.add(box);
            }
        }

        // Sorting is skipped for zero or one box; the false flag is passed to sortBoxesByPriority
        // as it stands.
        if (result.size() > 1) {
            LayoutSupport.sortBoxesByPriority(result, false);
        }

        return result;
    }

    /**
     * Returns the url of the first placed box that carries one, in the order of the given list;
     * null if none does.
     */
    private String getGroupTransformation(Collection<Box> boxes) {
        for (Box box : boxes) {
            if (box.hasPlacement() && box.getPlacement().getGroupTransformationUrl() != null) {
                return box.getPlacement().getGroupTransformationUrl();
            }
        }
        return null;
    }
}
