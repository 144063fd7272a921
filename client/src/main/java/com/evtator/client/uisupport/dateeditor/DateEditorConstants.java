/*
 * Declares three distinct int mode codes, 0 to 2, for implementing classes.
 */
package com.evtator.client.uisupport.dateeditor;

public interface DateEditorConstants {

    public static final int MODE_ABSOLUTE = 0;
    public static final int MODE_RELATIVE_NOW = 1;
    public static final int MODE_RELATIVE_MIDNIGHT = 2;

}
