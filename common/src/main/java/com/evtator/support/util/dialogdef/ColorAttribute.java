package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.lang.reflect.Field;

/** A color of a dialog definition: "#rrggbb" or a name such as "red". */
public class ColorAttribute extends Attribute<Color> {

    /** Reads the XML attribute; missing gives def, an invalid color is reported and gives def. */
    public void set(AXml xml, String name, Color def, ErrorHandler errorHandler) {
        String s = xml.getAttr(name);
        // def is stored first so that every failing path below leaves it in place.
        value = def;
        if (s == null) {
            return;
        }
        try {
            // Color.decode takes hex and decimal numbers such as "#ff0000".
            value = Color.decode(s.trim());
        } catch (NumberFormatException e) {
            try {
                // Falls back to the public static fields of java.awt.Color, so "Red" finds the
                // field red.
                Field f = Color.class.getField(s.trim().toLowerCase());
                value = (Color) f.get(null);
            } catch (ReflectiveOperationException | ClassCastException e2) {
                errorHandler.error("Invalid color '" + s + "' of attribute '" + name + "'", xml);
            }
        }
    }
}
