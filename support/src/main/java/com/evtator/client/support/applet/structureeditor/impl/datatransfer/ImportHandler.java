/*
 * Contract for one way of accepting transferred data into a structure edit pane: a check, then the
 * import itself.
 */
package com.evtator.client.support.applet.structureeditor.impl.datatransfer;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;

import java.awt.datatransfer.Transferable;

public interface ImportHandler
{
    boolean canImport(Transferable transferable, StructureEditPane editPane, int selStart, int selEnd);

    void importData(Transferable t, StructureEditPane editPane) throws Exception;
}
