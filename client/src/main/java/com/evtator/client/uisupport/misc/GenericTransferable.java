/*
 * Clipboard and drag-and-drop payload holding an ordered list of flavor/data pairs. Each data item
 * is a Value that is evaluated again on every request. Flavors are reported in the order they were
 * added, and lookups use the first entry whose flavor is equal.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.applet.util.Value;
import com.evtator.client.support.applet.util.Values;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic transferable implementation with ability to add data.
 */
public class GenericTransferable implements Transferable {

    /**
     * Insertion order is kept. Adding the same flavor twice lists it twice, but only the first
     * entry's data is ever returned.
     */
    private List<TransferData> transferDataList = new ArrayList<TransferData>();

    public void addTransferData(DataFlavor flavor, InputStream inputStream) {
        // Always throws, because a stream can be read only once. Callers must wrap stream creation
        // in a Value that builds a stream per request. An InputStream whose static type is Object
        // goes to the next overload instead.
        throw new IllegalArgumentException(
                "Cannot use input stream directly, use Value contructing stream on demand");
    }

    public void addTransferData(final DataFlavor flavor, final Object data) {
        // Wraps a fixed object with Values.constant and passes it to the Value overload.
        addTransferData(flavor, Values.constant(data));
    }

    /**
     * Add transfer data
     * @param flavor
     * @param data Data supplier which must return one of the following objects:
     *   * InputStream
     *   * byte array
     *   * String (for text types only)
     *   * any other object (only used locally, not suitable for system clipboard)
     */
    public void addTransferData(DataFlavor flavor, Value<Object> data) {
        // The Value is stored, not called, so data is produced only when a receiver asks for it.
        transferDataList.add(new TransferData(flavor, data));
    }

    public void addTransferData(final DataFlavor flavor, final String text, final String encoding) {
        addTransferData(flavor, new Value<Object>() {
            @Override
            public Object get() {
                try {
                    // Every call encodes the text again into a new ByteArrayInputStream, so
                    // receivers never share a partly read stream.
                    return new ByteArrayInputStream(text.getBytes(encoding));
                } catch (IOException e) {
                    // An unknown encoding raises UnsupportedEncodingException, which is an
                    // IOException. It surfaces wrapped at transfer time, not when the data is
                    // added.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Exceptions from the supplier propagate to the caller. An unknown flavor yields null
        // rather than UnsupportedFlavorException.
        for (TransferData td : transferDataList) {
            if (td.flavor.equals(flavor)) {
                return td.data.get();
            }
        }
        return null;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] flavors = new DataFlavor[transferDataList.size()];
        for (int i = 0; i < flavors.length; i++) {
            flavors[i] = transferDataList.get(i).flavor;
        }
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (TransferData td : transferDataList) {
            if (td.flavor.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    //--- Private classes ---

    private static class TransferData {

        public final DataFlavor flavor;
        public final Value<Object> data;

        public TransferData(DataFlavor flavor, Value<Object> data) {
            this.flavor = flavor;
            this.data = data;
        }
    }
}
