package com.evtator.client.support.etable;

import com.evtator.support.xml.AXml;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps user data for an 'EditableTable' row providing additional information
 * for me.
 *
 * @param <T> generic type of the user data of this RowData object
 */
public class RowData<T> implements Cloneable {

    /**
     * The row data
     * used by client provider
     */
    public T data;

    /**
     * The row data, used for asset data
     */
    public AXml xml; // data

    /**
     * Preview images
     */
    public Image[] previewImages;

    /**
     * Preview text
     */
    public String textPreview;

    /**
     * Indicates that preview images and text are loading
     */
    public boolean previewIsLoading;

    /**
     * Indicates that preview images and text must be reloaded
     */
    public boolean mustReloadPreviews;

    /**
     * Indicates that row must be force reloaded
     */
    public boolean mustRefresh;

    /**
     * referenced data, e.g. for asset: "clip", "folder", ... etc. could be explicitly defined in config
     */
    public Map<String, AXml[]> slots;

    /**
     *
     * Generates and instance of this class
     *
     * @param data The row data
     * @param xml The row XML data
     */
    public RowData(final T data, final AXml xml) {

        this.data = data;
        this.xml = xml;
    }

    /**
     * Throws a NullPointerException when data is null, even if xml is set.
     */
    @Override
    public String toString() {

        return this.data.toString();
    }

    @Override
    public Object clone() {

        // A shallow copy: data, xml, previewImages and the slots map are shared with the original;
        // null only if cloning were unsupported.
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
            // Do nothing
        }

        return clone;
    }

    public Map<String, AXml[]> getSlots() {
        return slots;
    }

    /**
     * Creates the map on first use; an existing entry for the slot is replaced, not appended to.
     */
    public void setSlot(final String slot, final AXml xml) {

    	if (this.slots == null) {
            this.slots = new HashMap<String, AXml[]>();
        }

        this.slots.put(slot, new AXml[] { xml });
    }

    /**
     * The array is stored as given, so later changes by the caller show through.
     */
    public void setSlots(final String slot, final AXml[] xmls) {

    	if (this.slots == null) {
            this.slots = new HashMap<String, AXml[]>();
        }

        this.slots.put(slot, xmls);
    }

}
