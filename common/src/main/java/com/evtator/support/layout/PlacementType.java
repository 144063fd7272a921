package com.evtator.support.layout;

/** What a placement places: a storage item, the result of a transformation, or metadata only. */
public enum PlacementType {
    /**
     * One per kind of Placement: storage key set, transformation key set, or metadata only.
     */
    StorageItem, Transformation, Metadata
}
