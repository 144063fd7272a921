package com.evtator.client.support.misc;

import javax.swing.Icon;

/**
 * Properties of a label cell.
 */
public class LabelCellData {

    /**
     * All three fields are optional and may be null.
     */
    private String text;
    private Icon icon;
    private Icon printIcon;

    /**
     * Creates an empty label cell data.
     */
    public LabelCellData() {

    }

    /**
     * Creates a label cell with icon only.
     *
     * @param icon the icon to set
     */
    public LabelCellData(Icon icon) {
        // Text and print icon stay null.
        this.icon = icon;
    }

    /**
     * Clears text and icon.
     */
    public void clear() {
        // The print icon is left unchanged.
        this.text = null;
        this.icon = null;
    }

    /**
     * Sets the text for this cell.
     *
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Sets the icon for this cell.
     *
     * @param icon the icon to set
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * Sets the icon for printing.
     *
     * @param printIcon the icon for printing
     */
    public void setPrintIcon(Icon printIcon) {
        this.printIcon = printIcon;
    }

    /**
     * Gets the text of this cell.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Gets the icon of this cell.
     *
     * @return the icon
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Gets the print icon of this cell.
     *
     * @return the icon set for printing
     */
    public Icon getPrintIcon() {
        return printIcon;
    }

}
