package com.evtator.client.uisupport.dnd;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler that neither exports nor imports anything. Set on tables and trees whose
 * drag and drop is done by a DragItemContainer, so that the built-in Swing transfer stays out;
 * drag enabled keeps a press on a selected row from changing the selection.
 */
public class DummyJTableTransferHandler extends TransferHandler {

    @Override
    public int getSourceActions(JComponent c) {
        return NONE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        return null;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return false;
    }

    @Override
    public boolean importData(TransferSupport support) {
        return false;
    }
}
