/*
 * Enumerates the two plain segment editor kinds, short and long.
 */
package com.evtator.client.support.translation3.segmenteditor;

public enum SegmentEditorType {
    PLAIN_SHORT,
    
    PLAIN_LONG
}
