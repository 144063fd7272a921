package com.evtator.client.uisupport.dnd;

import javax.swing.TransferHandler;

/**
 * Transfer handler that neither exports nor imports anything (a TransferHandler without a
 * property does neither). Set on tables and trees whose drag and drop is done by a
 * DragItemContainer, so that the built-in Swing transfer stays out; drag enabled keeps a press on
 * a selected row from changing the selection.
 */
public class DummyJTableTransferHandler extends TransferHandler {
}
