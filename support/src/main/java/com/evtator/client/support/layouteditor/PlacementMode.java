package com.evtator.client.support.layouteditor;

/**
 * The mode for resolving a placement.
 */
public enum PlacementMode {

    /** placement is done manually by user */
    NORMAL,

    /** placement is done automatically */
    AUTOMATIC
}
