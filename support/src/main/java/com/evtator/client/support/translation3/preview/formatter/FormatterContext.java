/*
 * Holds settings shared by the formatters: the special-character definitions, which
 * ParagraphFormatter uses to replace matching characters when it builds views and XHTML.
 */
package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.translation3.Translation3Util;
import com.evtator.client.support.translation3.segmenteditor.SpecialCharacterDef;

import java.util.List;

public class FormatterContext {
    /**
     * Special characters to display: Linebreak, tab, non-breaking space, etc.
     */
    public final List<SpecialCharacterDef> specialCharacterDefs;
    
    public FormatterContext() {
        // Read once, when the context is constructed.
        specialCharacterDefs = Translation3Util.getSpecialCharacterDefsFromPrefs();
    }
}
