/*
 * Editable picture with linear undo and redo. Applied operations sit in a list before the cursor
 * editOperationsEnd, and redoable ones after it. The current picture is always the original with
 * the applied operations run in order. Adding an operation discards the redo tail, undo replays
 * from the original, redo applies the next operation, and clear makes the current picture the new
 * original. Listeners hear of every change, and getOpsXml replays the applied operations to
 * describe them as XML.
 */
package com.evtator.client.support.pictureeditor;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

public class PictureEditorModel {
    private final AssetRef assetRef;
    private Picture origPicture;
    private Picture picture;
    private List<EditOperation> editOperations = new ArrayList<EditOperation>();
    /**
     * Count of applied operations; those at this index and beyond can be redone.
     */
    private int editOperationsEnd = 0;
    private List<PictureEditorModelListener> listeners = new ArrayList<PictureEditorModelListener>();

    public PictureEditorModel(AssetRef assetRef, Picture origPicture) {
        this.assetRef = assetRef;
        this.origPicture = origPicture;
        this.picture = origPicture;
    }

    public AssetRef getAssetRef() {
        return assetRef;
    }

    public Picture getOrigPicture() {
        return origPicture;
    }

    public Picture getPicture() {
        return picture;
    }

    public boolean isUndoPossible() {
        return editOperationsEnd > 0;
    }

    public boolean isRedoPossible() {
        return editOperationsEnd < editOperations.size();
    }

    /**
     * Same test as undo, so it turns false after undoing everything or after clear.
     */
    public boolean isChanged() {
        return editOperationsEnd > 0;
    }

    public float getPictureWidthMm() {
        // Pixels divided by dpi give inches, and 25.4 mm make an inch. For example, 300 px at 300 dpi gives
        // 25.4.
        return (float)(picture.getWidth() * 25.4 / picture.getDpi());
    }

    /**
     * Uses the same inch-to-millimetre conversion as the width.
     */
    public float getPictureHeightMm() {
        return (float)(picture.getHeight() * 25.4 / picture.getDpi());
    }

    public void addEditOperation(EditOperation editOperation) {
        // Drops the redo tail: with 5 operations and end at 3, operations 3 and 4 go, the new one
        // becomes index 3, and end becomes 4.
        while (editOperationsEnd < editOperations.size()) {
            editOperations.remove(editOperationsEnd);
        }
        editOperations.add(editOperation);
        editOperationsEnd++;
        picture = editOperation.createTargetPicture(picture);

        fireModelChanged();
    }

    public void undo() {
        if (editOperationsEnd == 0) {
            throw new IllegalStateException("Undo not possible");
        }
        editOperationsEnd--;
        // Rebuilds from the original rather than reversing an operation; undoing from 3 to 2
        // replays operations 0 and 1.
        picture = origPicture;
        for (int i = 0; i < editOperationsEnd; i++) {
            picture = editOperations.get(i).createTargetPicture(picture);
        }

        fireModelChanged();
    }

    public void redo() {
        if (editOperationsEnd >= editOperations.size()) {
            throw new IllegalStateException("Redo not possible");
        }
        // Valid because the current picture equals the result of all operations before the cursor.
        picture = editOperations.get(editOperationsEnd).createTargetPicture(picture);
        editOperationsEnd++;

        fireModelChanged();
    }

    public void clear() {
        editOperations.clear();
        editOperationsEnd = 0;
        // The current picture becomes the new base, so the earlier history can no longer be
        // undone.
        origPicture = picture;

        fireModelChanged();
    }
    
    public void addListener(PictureEditorModelListener listener) {
        listeners.add(listener);
    }
    public void removeListener(PictureEditorModelListener listener) {
        listeners.remove(listener);
    }
    protected void fireModelChanged() {
        for (PictureEditorModelListener listener : listeners) {
            listener.pictureEditorModelChanged(this);
        }
    }

    public AXml getOpsXml() {
        // Each operation describes itself against the picture as it stood before it, and only
        // applied operations are written.
        Picture opPicture = new Picture(origPicture);
        AXml opsXml = AXml.createElement("ops");
        for (int i = 0; i < editOperationsEnd; i++) {
            EditOperation editOperation = editOperations.get(i);
            opsXml.appendChild(editOperation.createOpXml(opPicture));
            opPicture = editOperation.createTargetPicture(opPicture);
        }
        return opsXml;
    }
    
    public interface PictureEditorModelListener {
        void pictureEditorModelChanged(PictureEditorModel model);
    }
}
