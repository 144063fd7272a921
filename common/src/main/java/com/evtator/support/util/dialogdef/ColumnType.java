package com.evtator.support.util.dialogdef;

/** How a column shows its values. */
public enum ColumnType {
    /**
     * MULTILINE columns hold cell rows; NUMBER, ICON, IMAGE and COLOR change the default
     * alignment.
     */
    TEXT, LONGTEXT, MULTILINE, TEXTAREA, HTML, NUMBER, DATE, BOOL, COLOR, ICON, IMAGE
}
