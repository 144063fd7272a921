package com.evtator.support.util;

import java.awt.Font;

import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ErrorHandler;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.util.dialogdef.LengthAttribute;

/**
 * What the dialog definitions need of the platform (client or server) they are read on.
 */
public interface PlatformSupport {

    /** Sets up the expressions of an item definition when it is loaded. */
    void init(ItemDef itemDef, ErrorHandler errorHandler);

    /**
     * The column counterpart of init for item definitions.
     */
    void init(ColumnDef columnDef, ErrorHandler errorHandler);

    void checkLength(LengthAttribute lengthAttribute, ErrorHandler errorHandler);

    /** The length in pixels of a value in a unit; em-based units use the font. */
    int getPx(float value, LengthAttribute.Unit unit, Font f);

    /** Parses a length ("12px", "1.5em", ...) into the attribute. */
    void parseLength(String strValue, float defaultValue, LengthAttribute.Unit defaultUnit, ErrorHandler errorHandler,
            LengthAttribute lengthAttr);
}
