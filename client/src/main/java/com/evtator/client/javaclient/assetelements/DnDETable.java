/*
 * A table whose drag and drop only rearranges or drops its own elements. installDnDSupport wires
 * an ETableDnDSupport to the inner DnDDef, which always reports insert drop mode and multi-row
 * dragging. Each drop goes through acceptDrag, and any element list it accepts is handed to the
 * DropHandler given at construction. acceptDrag accepts a transfer only when a handler exists,
 * dragging is enabled, the model holds at least two elements and the first transferred element is,
 * by identity, one of this table's elements. The handler's return value is ignored, so an accepted
 * drop is always reported as handled.
 */
package com.evtator.client.javaclient.assetelements;

import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableDnDDef;
import com.evtator.client.uisupport.etable.ETableDnDSupport;
import com.evtator.support.xml.AXml;

import java.awt.datatransfer.Transferable;
import java.util.Collection;
import java.util.List;

import javax.swing.JViewport;

public class DnDETable extends ETable {

    public DnDETable(AppWindow window, AXml dialogXml, String tableKey,
            ColumnDataProvider dataProvider, DropHandler dropHandler, AXml preferenceXml) {
        super(dialogXml, tableKey, dataProvider, preferenceXml); 
        // May be null; acceptDrag then refuses every drop.
        this.dropHandler = dropHandler;
    }

    public interface DropHandler {
        
        boolean handleInsert(Collection<?> droppedObj, int dropIdx,
                int dragSourceDropAction, int dropAction);

        boolean handleDropOnElement(Collection<?> droppedObj, int dropIdx,
                int dragSourceDropAction, int dropAction);

    }
    /** 
     * Install DnD support of {@link ETable}: Dragging is only supported if the model has more
     * than one element, and only elements of this table are accepted on drop.
     * @param clip the clip component of the table, used for auto-scroll
     */
    public void installDnDSupport(AppWindow window, JViewport clip) {
        
        // Every DnDDef callback consults acceptDrag, so drops are judged against the table's state
        // at drop time, not at install time.
        ETableDnDSupport dic = new ETableDnDSupport(window, this, clip, new DnDDef());
        dic.install();
    }

    private final class DnDDef implements ETableDnDDef {

        @Override
        public DropMode getDropMode(Transferable transferable) {
            return ETableDnDDef.DropMode.INSERT;
        }

        @Override
        public boolean handleInsert(Transferable transferable, int idx,  
                int dragSourceDropAction, int dropAction) {
            List<?> dnDElementRefs = acceptDrag(transferable);
            if (dnDElementRefs == null)
                return false;
            
            // The handler's boolean result is discarded: once acceptDrag has accepted the data,
            // this method returns true whatever the handler did.
            dropHandler.handleInsert(dnDElementRefs, idx, dragSourceDropAction, dropAction);
            return true;
        }

        @Override
        public boolean handleDropOnElement(Transferable transferable, int idx,
                int dragSourceDropAction, int dropAction) {
            List<?> dnDElementRefs = acceptDrag(transferable);
            if (dnDElementRefs == null)
                return false;
            
            dropHandler.handleDropOnElement(dnDElementRefs, idx, dragSourceDropAction, dropAction);
            return true;
        }

        @Override
        public boolean handleDropOnTable(Transferable transferable,
                int dragSourceDropAction, int dropAction) {
            // Drops on the table area outside any row are always refused.
            return false;
        }

        @Override
        public DragMode getDragMode(Object[] elementArr) {
            // Several rows may be dragged together, whatever elements are passed in.
            return ETableDnDDef.DragMode.MULTI;
        }

    }

    private final DropHandler dropHandler;

    /**
     * Returns the transferred element list when the drop is acceptable, otherwise null; both
     * handle methods treat null as a refused drop and return false.
     */
    private List<?> acceptDrag(Transferable transferable) {
        if (dropHandler == null)
            return null;
        
        if (transferable == null)
            return null;
        
        if (!getDragEnabled())
            return null;
        
        // With zero or one element there is nothing to rearrange, so a one-row table refuses every
        // drop.
        if (getETableModel().getSize() <= 1) {
            return null;
        }
        
        ETableDnDSupport.ETableTransferData etableTD = ETableDnDSupport.getETableTransferData(transferable);
        if (etableTD == null || etableTD.transferredElements == null)
            return null;

        if (etableTD.transferredElements.isEmpty()) {
            return null;
        }
        
        // Only the first transferred element is checked, and by reference (==), not equals. For
        // example, a transfer of [a, b] is accepted only if that very object a is in this model; b
        // is not checked.
        Object obj0 = etableTD.transferredElements.get(0);
        for (Object o : getETableModel().getElements()) {
            if (o == obj0)
                return etableTD.transferredElements;
        }
        
        return null;
    }
}
