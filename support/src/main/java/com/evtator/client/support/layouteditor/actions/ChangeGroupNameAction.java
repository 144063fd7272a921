/*
 * Renames a layout group by setting the new name on the group slug of every box with the given
 * group id, inside a clone of the current document that then replaces the model's document.
 * execute refuses read-only models and runs the change under the model lock, which is released in
 * a finally block. getLayerElements is a separate static helper returning the parents of the given
 * boxes.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.misc.ListSet;

import java.util.List;
import java.util.Set;

/**
 * Action which changes the name of a group
 */
public class ChangeGroupNameAction extends LayoutEditorAction {
    
    private final int groupId;
    private final String newName;

    public ChangeGroupNameAction(ApplicationSession appSession, LayoutEditorModel model, 
            int groupId, String newName) {
        super(appSession, model);

        // -2 is the checked-out version
        assert documentAssetRef.getCurrversion() == -2
                : "documentAssetRef must be the checkedout version";

        this.groupId = groupId;
        this.newName = newName;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("layout-editor-action-change-group-name");
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        if (model.isReadonly()) {
            throw new IllegalStateException(getClass().getName() + " called on readonly model");
        }

        model.lockModel(this, 60 * 1000);
        try {
            executeInternal();
        } finally {
            model.unlockModel(this, true);
        }
    }

    private void executeInternal() throws Throwable {

        logger.info("changing name of group " + groupId + " --> " + newName);

        // Working on a clone keeps the model's current document untouched until setDocument.
        Document document = model.cloneDocument(model.getDocument());

        List<Box> boxesOfGroup = document.getBoxesByGroupId(groupId);
        // An unknown group id returns early, so no document is set and no dirty, modified or
        // uncommitted flag changes.
        if (boxesOfGroup.isEmpty()) {
            return;
        }

        for (Box box : boxesOfGroup) {
            box.getGroupSlug().setGroupName(newName);
        }

        model.setDocument(document);

        // All three flags are raised, since the rename is not yet written to the asset.
        model.setDirty(true);
        model.setModified(true);
        model.setHasUncommittedChanges(true);
    }
    
    public static Set<Container> getLayerElements(Iterable<Box> boxes) {
        ListSet<Container> result = new ListSet<Container>();
        for (Box box : boxes) {
            // Results go into a Set, so a parent shared by several boxes appears once.
            Container layerElement = box.getParent();
            result.add(layerElement);
        }
        return result;
    }
}
