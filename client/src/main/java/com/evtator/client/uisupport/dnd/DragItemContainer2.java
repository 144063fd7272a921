/*
 * Drag item container that is also told when its drag is canceled.
 */
package com.evtator.client.uisupport.dnd;

public interface DragItemContainer2 extends DragItemContainer {

    void dragCanceled();
}
