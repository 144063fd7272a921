package com.evtator.client.javaclient.collection;

import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Keeps the TARGET child relations of mainAssetRef ordered by their sorting. Edits renumber the
 * keys of collection; executeUpdate then writes each key back as the relation's sorting and saves
 * the main asset.
 */
public class CollectionAssetData {

    private static final Logger logger = Logger.getLogger(CollectionAssetData.class.getName());

    private final AppWindow window;

    /** Main AssetRef, usually Collection. */
    private final AssetRef mainAssetRef;

    /** The current selection in the window. */
    private final AssetRef[] selection;

    private final AssetTransaction assetTransaction;

    /** The current state of related assets. */
    private TreeMap<Integer, ChildAssetRel> collection;

    /**
     * Instantiates a new collection asset data.
     *
     * @param window the window
     * @param mainAssetRef the main asset reference
     * @param selection the selection
     */
    public CollectionAssetData(AppWindow window, AssetRef mainAssetRef, AssetRef[] selection) {
        assert window != null : "AppWindow must not be null";
        this.window = window;

        assert mainAssetRef != null : "AssetRef mainAssetRef must not be null";
        this.mainAssetRef = mainAssetRef;

        assert selection != null : "AssetRef selection must not be null";
        this.selection = selection;

        assetTransaction = new AssetTransaction(window.getSession());
        // Retry on outdated data and the owner window apply to every save of this object, since
        // the same transaction instance is reused.
        assetTransaction.setRetryOnOutDatedAssetData(true);
        assetTransaction.setOwner(window);

        initData();
    }

    /**
     * Insert selected asset before/behind the droppedAsset.
     *
     * @param dropAssetRef the drop asset to insert the current selection
     * @param insertPosition the position of the inserted selection, before or behind the droppedAsset
     */
    public void insertSelection(AssetRef dropAssetRef, AssetViewerDropHandler.InsertPosition insertPosition) {

        // Sorting of the drop target under the main asset; -1 means the target has no place in the
        // order yet.
        int position = dropAssetRef.getAsset().struct()
                .getParentAssetRel(mainAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET).getSorting();
        if (position != -1) { // moving an existing row
            ChildAssetRel[] childRels = getChildRelsFromSelection();
            if (validMove(childRels, position, insertPosition)) {
                insertData(position, childRels, AssetViewerDropHandler.InsertPosition.ABOVE.equals(insertPosition));
                executeUpdate();
            }
        } else if (selection.length == 1) { // inserting a new row
            // The first ordered entry is only created when no relation has a sorting yet; a drop
            // onto an unsorted row in an already ordered collection does nothing.
            for (ChildAssetRel rel : mainAssetRef.getAsset().struct()
                    .getChildAssetRelIter(AssetTyping.AssetRelType.TARGET)) {
                if (rel.getSorting() != -1) {
                    return;
                }
            }
            AssetRef first = selection[0];
            // Only the dropped asset's own relation gets sorting 1, and that asset is saved, not
            // the main asset.
            first.getAsset().struct().getParentAssetRel(mainAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET)
                    .setSorting(1);
            saveChanges(first);
        }
    }

    /**
     * Move up the current selection.
     */
    public void moveUpSelection() {
        ChildAssetRel[] childRels = getChildRelsFromSelection();
        // Requires a non-empty selection; the first selected relation is taken as the top of the
        // moved block. At the top lowerKey is null and nothing changes.
        Integer position = collection.lowerKey(childRels[0].getSorting());
        if (position != null) {
            insertData(position.intValue(), childRels, true);
            executeUpdate();
        }
    }

    /**
     * Move down the current selection.
     */
    public void moveDownSelection() {
        ChildAssetRel[] childRels = getChildRelsFromSelection();
        // Mirror of moveUpSelection: the last selected relation is the bottom of the block; at the
        // end nothing changes.
        Integer position = collection.higherKey(childRels[childRels.length - 1].getSorting());
        if (position != null) {
            insertData(position.intValue(), childRels, false);
            executeUpdate();
        }
    }

    /**
     * Valid move.
     *
     * @param movedRels the rel from origin
     * @param position the position to move to
     * @param mode the mode, above or below
     * @return true, if update is necessary
     */
    private boolean validMove(ChildAssetRel[] movedRels, int position, AssetViewerDropHandler.InsertPosition mode) {

        // Rejects moves that leave the order unchanged. Example with rows 1..5 and selection
        // {2,3}: ABOVE 2, ABOVE 4, BELOW 3 and BELOW 1 all return false.
        if (movedRels.length == 0) {
            return false;
        }

        if (mode.equals(AssetViewerDropHandler.InsertPosition.ABOVE)) {
            if (movedRels[0].getSorting() == position) {
                return false;
            }
            Integer higherPos = collection.higherKey(movedRels[movedRels.length - 1].getSorting());
            if ((higherPos != null) && (higherPos.intValue() == position)) {
                return false;
            }
        }
        if (mode.equals(AssetViewerDropHandler.InsertPosition.BELOW)) {
            if (movedRels[movedRels.length - 1].getSorting() == position) {
                return false;
            }
            Integer lowerPos = collection.lowerKey(movedRels[0].getSorting());
            if ((lowerPos != null) && (lowerPos.intValue() == position)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Apply the new sortings to the child relations and save the main asset.
     */
    private void executeUpdate() {
        // Every ordered relation is rewritten, so gaps left in the keys are kept as sortings.
        for (Integer key : collection.keySet()) {
            ChildAssetRel childRel = collection.get(key);
            childRel.setSorting(key.intValue());
        }
        saveChanges(mainAssetRef);
    }

    /**
     * Commit changes to the given asset.
     */
    private void saveChanges(AssetRef assetRef) {
        AssetRef tempAssetRef = assetRef.createTempAssetRef();
        // Action ID 11 is passed as given; each call adds one more action to the shared
        // transaction before executing it.
        AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef);
        AssetAction assetAction = assetApplication.createAssetAction(window.getSession(), tempAssetRef, 11);
        assetTransaction.add(assetAction);
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window,
                assetTransaction.getDescription(), assetTransaction, false);
        ActionManager.execute(assetTransaction, progressDialog, new DefaultActionStateListener(window, logger));
    }

    /**
     * Gets the ChildAssetRels from the current selection
     *
     * @return the ChildAssetRel array which represents the selection
     */
    private ChildAssetRel[] getChildRelsFromSelection() {
        // Keeps selection order; callers treat the first and last entries as the ends of the moved
        // block.
        ChildAssetRel[] childRels = new ChildAssetRel[selection.length];
        for (int i = 0; i < selection.length; i++) {
            AssetRef assetRef = selection[i];
            ChildAssetRel childRel = mainAssetRef.getAsset().struct()
                    .getChildAssetRelEx(assetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
            childRels[i] = childRel;
        }
        return childRels;
    }

    // sorted child relations; duplicate sortings are appended at the end
    private void initData() {
        // Relations with sorting -1 stay out of the map. Example: sortings 1,2,2,3 in iteration
        // order give keys 1,2,3,4, because the second 2 goes to 3, and then 3 collides and goes to
        // 4.
        collection = new TreeMap<Integer, ChildAssetRel>();
        for (ChildAssetRel childRel : mainAssetRef.getAsset().struct()
                .getChildAssetRelIter(AssetTyping.AssetRelType.TARGET)) {
            int sorting = childRel.getSorting();
            if (sorting != -1) {
                if (collection.containsKey(sorting)) {
                    collection.put(collection.lastKey().intValue() + 1, childRel);
                } else {
                    collection.put(sorting, childRel);
                }
            }
        }
    }

    /**
     * Insert data.
     *
     * @param position the position
     * @param childRel the new child rel
     * @param above the boolean above
     */
    private void insertData(int position, ChildAssetRel[] childRel, boolean above) {
        // Removes the moved relations, closes the hole before the target, opens childRel.length
        // free keys at the target and fills them in array order. shiftLeftStart is the first moved
        // sorting, in array order, that lies before the target.
        int shiftLeftStart = -1;
        for (ChildAssetRel childAssetRel : childRel) {
            int sorting = childAssetRel.getSorting();
            if (sorting != -1) {
                if (shiftLeftStart == -1 && sorting < position) {
                    shiftLeftStart = sorting;
                }
                collection.remove(Integer.valueOf(sorting));
            }
        }

        if (shiftLeftStart != -1) {
            position = shiftLeft(shiftLeftStart, position, childRel.length);
        }
        shiftRight(position, childRel.length, above);
        int index = above ? position : position + 1;
        for (ChildAssetRel childAssetRel : childRel) {

            collection.put(index++, childAssetRel);
        }
    }

    /**
     * Shift left by offset.
     *
     * @param start the start, the first entry which should be shifted
     * @param position moving position, might be changed while iterating (but returned)
     * @param offset shift to the left
     * @return the inserted position, if changed
     */
    private int shiftLeft(int start, int position, int offset) {
        // Each entry after start takes the key of the entry before it; the first takes start. Once
        // the target is passed and the next key leaves a gap wider than offset, shifting stops.
        // Example: keys 1,3,4,5 after removing 2, target 4: 3 goes to 2, 4 goes to 3, 5 stays;
        // returns 3.
        NavigableMap<Integer, ChildAssetRel> tail = collection.tailMap(Integer.valueOf(start), false);
        // Collected in temp because putting into collection while iterating its tail view would
        // break the iterator and overwrite entries not yet visited.
        final Map<Integer, ChildAssetRel> temp = new HashMap<Integer, ChildAssetRel>(tail.size());

        Integer moveKey = Integer.valueOf(start);
        int newPosition = position;
        for (Iterator<Integer> iterator = tail.keySet().iterator(); iterator.hasNext();) {
            Integer key = iterator.next();
            temp.put(moveKey, tail.get(key));
            iterator.remove();
            if (key.intValue() == position) {
                newPosition = moveKey.intValue();
            }
            if (key.intValue() >= position) {
                Integer nextKey = tail.higherKey(key);
                if (nextKey != null) {
                    if (nextKey.intValue() > moveKey.intValue() + offset) {
                        break;
                    }
                }
            }
            moveKey = key;
        }

        if (!temp.isEmpty()) {
            collection.putAll(temp);
        }

        return newPosition;
    }

    /**
     * Shift right by offset.
     *
     * @param position the position
     * @param offset the offset
     * @param above the above
     */
    private void shiftRight(int position, int offset, boolean above) {
        // Shifts entries at (above) or after the position up by offset, shrinking the shift by
        // every gap between keys. Example: keys 4,5,8, position 4 above, offset 2: 4 goes to 6, 5
        // to 7, 8 stays; key 5 is left in place and overwritten by insertData.
        NavigableMap<Integer, ChildAssetRel> tail = collection.tailMap(Integer.valueOf(position), above);
        int space = offset;
        int lastKey = position;
        final Map<Integer, ChildAssetRel> temp = new HashMap<Integer, ChildAssetRel>(tail.size());
        for (Iterator<Integer> iterator = tail.keySet().iterator(); iterator.hasNext();) {

            Integer key = iterator.next();

            // Below: if the next key is already offset beyond, the slots are free and nothing
            // moves.
            if (!above && key.intValue() > lastKey + space) {
                break;
            }
            Integer nextKey = tail.higherKey(key);
            if (nextKey != null) {
                if (nextKey.intValue() > key.intValue() + space) {
                    temp.put(Integer.valueOf(key.intValue() + space), tail.get(key));
                    break;
                }
                temp.put(Integer.valueOf(key.intValue() + space), tail.get(key));
                iterator.remove();
                // A gap between key and nextKey absorbs part of the needed room.
                space -= nextKey.intValue() - key.intValue() - 1;
            } else {
                temp.put(Integer.valueOf(key.intValue() + space), tail.get(key));
                iterator.remove();
            }

            lastKey = key;

        }
        if (!temp.isEmpty()) {
            collection.putAll(temp);
        }

    }
}
