/*
 * Converts the configured Unicode character definitions into SpecialCharacterInfo records and
 * skips newline, tab and space. Each record keeps the character and whether it is a newline. It
 * also holds an attribute set with the force-line-break and blank flags, and an optional
 * SpecialCharIconCreator used when the displayed character differs. The icon creator builds its
 * SmallTextIcon only when asked, from the font, colour and show-special-characters setting
 * supplied at that time.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.SmallTextIcon;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class SpecialCharacters {

    public static class SpecialCharacterInfo {
        public final char c;
        public final SpecialCharIconCreator iconOpt;
        public final AttributeSet addAttributes;
        public final boolean isNewline;

        public SpecialCharacterInfo(char c, SpecialCharIconCreator iconOpt, AttributeSet addAttributes, boolean isNewline) {
            this.c = c;
            this.iconOpt = iconOpt;
            this.addAttributes = addAttributes;
            this.isNewline = isNewline;
        }

        /**
         * Newline characters are the only ones reported as always shown as special characters.
         */
        public boolean alwaysShowAsSpecialCharacter() {
            return isNewline;
        }
    }

    public static List<SpecialCharacterInfo> createSpecialCharacterInfos(List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefs) {
        List<SpecialCharacterInfo> result = MiscUtil.newArrayList();
        for (RichTextEditorDef.UnicodeCharacterDef ucd : unicodeCharacterDefs) {
            if (ucd.character == '\n' || ucd.character == '\t' || ucd.character == ' ') {
                // newline, tab and space are not handled as special characters
                continue;
            }

            SpecialCharIconCreator icon = null;
            // An icon creator is made only when the display character differs, so iconOpt is null
            // for characters that render as themselves.
            if (ucd.displayCharacter != ucd.character) {
                icon = new SpecialCharIconCreator(String.valueOf(ucd.displayCharacter));
            }
            // Each character gets its own attribute set, which stays empty when neither the
            // newline nor the blank flag is set.
            SimpleAttributeSet as = new SimpleAttributeSet();

            if (ucd.isNewLine) {
                EStyleConstants.setForceLineBreak(as, true);
            }
            if (ucd.isBlank) {
                EStyleConstants.setIsBlank(as, true);
            }

            SpecialCharacterInfo info = new SpecialCharacterInfo(ucd.character, icon, as, ucd.isNewLine);
            result.add(info);
        }
        return result;
    }

    public static class SpecialCharIconCreator {
        private final String text;
        private final boolean paintFrame;

        public SpecialCharIconCreator(String text) {
            this(text, false);
        }
        public SpecialCharIconCreator(String text, boolean paintFrame) {
            this.text = text;
            this.paintFrame = paintFrame;
        }
        public Icon create(Font font, Color color, boolean showSpecialChars) {
            // When special characters are hidden, the icon draws a single space instead of the
            // text but keeps the same colour, frame and font settings.
            return new SmallTextIcon(showSpecialChars ? text : " ", color, paintFrame, font);
        }
    }

}
