package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.AXml;

/** A value of a dialog definition out of an enumeration. */
public class EnumAttribute<E extends Enum<E>> extends Attribute<E> {

    public EnumAttribute() {
    }

    public EnumAttribute(E value) {
        super(value);
    }

    /**
     * Reads the XML attribute: the name of a constant, in any case and with '-' for '_' (so
     * "detail-preview" gives DETAIL_PREVIEW). Missing gives def; an unknown name is reported and
     * gives def.
     */
    public void set(AXml xml, String name, Class<E> type, E def, ErrorHandler errorHandler) {
        String s = xml.getAttr(name);
        // def is stored first so that a missing or unknown name leaves it.
        value = def;
        if (s == null) {
            return;
        }
        // Only surrounding blanks are trimmed and '-' mapped to '_'; the comparison ignores case,
        // and the first matching constant wins.
        String wanted = s.trim().replace('-', '_');
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(wanted)) {
                value = e;
                return;
            }
        }
        // The error is reported, not thrown; value stays def.
        errorHandler.error("Invalid value '" + s + "' of attribute '" + name + "'", xml);
    }
}
