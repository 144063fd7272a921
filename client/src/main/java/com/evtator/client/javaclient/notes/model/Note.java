/*
 * Represents a note placed on a page: an ordered list of items, x and y offsets, a page position
 * with its paging value, an element index and a running index. Two notes count as the same note
 * when their first items carry equal ItemIds, as isEqualNote shows. NoteModel fills page and
 * paging from the element index, and NotePageMap groups notes by page.
 */
package com.evtator.client.javaclient.notes.model;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Note {
    /**
     * Items are appended in order, so the first item carries the identifying ItemId and the last
     * one is the most recently appended.
     */
    private List<Item> itemList = new ArrayList<Item>();
    private double xOffset;
    private double yOffset;
    private String indexText;
    private int index;
    private int elementIdx;
    private int page;
    private int pageing;

    public int getPage() {
        return this.page;
    }

    public void setPage(int pageIndex) {
        this.page = pageIndex;
    }

    public void setPageing(int paging) {
        this.pageing = paging;
    }

    public int getPageing() {
        return pageing;
    }

    public double getxOffset() {
        return xOffset;
    }

    public void setxOffset(double xOffset) {
        this.xOffset = xOffset;
    }

    public double getyOffset() {
        return yOffset;
    }

    public void setyOffset(double yOffset) {
        this.yOffset = yOffset;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getElementIdx() {
        return elementIdx;
    }

    public void setElementIdx(int elementIdx) {
        this.elementIdx = elementIdx;
    }

    public List<Item> getItemList() {
        return itemList;
    }

    /**
     * The list is kept as given, not copied, so later changes by the caller show up here; a null
     * list makes isEqualNote log and return false.
     */
    public void setItemList(List<Item> liOfItems) {
        this.itemList = liOfItems;
    }

    /**
     * Either note having a null or empty item list is rejected with a SEVERE log; otherwise the
     * same object matches, and two different objects match when their first items' ItemIds are
     * equal.
     */
    public boolean isEqualNote(Note note) {
        if (itemList == null || note.itemList == null || itemList.size() == 0 || note.itemList.size() == 0) {
            Logger.getLogger(this.getClass().getCanonicalName()).log(Level.SEVERE, "A invalid note has been detected");
            return false;
        }
        if (this.equals(note)) { return true; }
        return itemList.get(0).getVersion().equals(note.itemList.get(0).getVersion());
    }

    public Item getLastItem() {
        // A note with no items returns null.
        if (this.itemList.size() > 0) { return this.itemList.get(this.itemList.size() - 1); }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.toString2().toString());
        for (Item item : this.itemList) {
            builder.append(item.toString());
        }
        return builder.toString();
    }

    /**
     * Prints the position fields only; toString appends each item's own text after this.
     */
    public String toString2() {
        StringBuilder builder = new StringBuilder();
        builder.append("NoteTecContent [dtoFlags=");
        builder.append(", elementIdx=").append(elementIdx).append(", index=").append(index).append(", indexText=").append(indexText)
                .append(", xOffset=").append(xOffset).append(", yOffset=").append(yOffset).append("]");
        return builder.toString();
    }

}
