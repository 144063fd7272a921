/*
 * Keeps a subscript option and a superscript option in step with the edit pane's caret and
 * selection, and writes user changes to them back as the ICML Position attribute. Caret events
 * schedule updateOptions on the Swing event thread, which reads the styles under the selection, or
 * the logical style at the caret, and sets both options. A shared in-progress flag stops the
 * change events those assignments fire from being handled as user edits. When the user toggles an
 * option, handleOptionChange clears the other one, then either runs an undoable
 * ModifyCharacterStyleEditOperation over the selection or sets the input style used at the caret.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Tag;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.AbstractEditOperation;
import com.evtator.client.support.applet.undoredo.EditOperation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;

/**
 * An object representing the superscript/subscript buttons.
 */

public class CharacterStyleActions {

    /**
     * Both options start false; the constructor's call to updateOptions then sets them from the
     * document.
     */
    private BooleanOption subscriptOption = new BooleanOption(false);
    private BooleanOption superscriptOption = new BooleanOption(false);

    private final RichTextEditor editor;

    /**
     * True while an invokeLater update is pending, so a burst of caret events leads to a single
     * updateOptions run.
     */
    private boolean updateOptionsScheduled;
    /**
     * Set during both updateOptions and handleOptionChange; option changes fired while it is set
     * return early from handleOptionChange.
     */
    private boolean updateOptionsInProgess;

    public CharacterStyleActions(RichTextEditor editor) {
        this.editor = editor;

        editor.getEditPane().addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                updateOptionsLater();
            }
        });
        VarChangeListener optionChangeListener = new VarChangeListener() {
            public void varChanged(IVar var) {
                handleOptionChange(var);
            }
        };
        subscriptOption.addChangeListener(optionChangeListener);
        superscriptOption.addChangeListener(optionChangeListener);

        // Runs after the listeners are registered, but the in-progress flag keeps its setValue
        // calls from reaching handleOptionChange.
        updateOptions();
    }

    public BooleanOption getSubscriptOption() {
        return subscriptOption;
    }

    public BooleanOption getSuperscriptOption() {
        return superscriptOption;
    }

    private void updateOptionsLater() {
        if (updateOptionsScheduled)
            return;

        updateOptionsScheduled = true;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Cleared before updating, so a caret event that arrives during the update
                // schedules a new run.
                updateOptionsScheduled = false;

                updateOptions();
            }
        });
    }

    private void updateOptions() {
        updateOptionsInProgess = true;
        try {
            int rangeStart = editor.getEditPane().getSelectionStart();
            int rangeEnd = editor.getEditPane().getSelectionEnd();

            // With a selection, an option is on only if every overlapping character run has that
            // Position value; with a bare caret, the logical style at the caret decides.
            if (rangeEnd > rangeStart) {
                List<CharacterStyleRange> characterStyleRanges = getCharacterStyleRanges(rangeStart, rangeEnd);
                subscriptOption.setValue(hasAttribute(characterStyleRanges, ICMLConstants.POSITION, "Subscript"));
                superscriptOption.setValue(hasAttribute(characterStyleRanges, ICMLConstants.POSITION, "Superscript"));
            } else {
                Style styleAtOffset = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(editor.getStructuredDocument(), rangeStart, editor.getModel()
                    .getRichTextEditDef().getDefaultCharacterStyle());
                subscriptOption.setValue(hasAttribute(styleAtOffset.getLogicalStyle(), ICMLConstants.POSITION, "Subscript"));
                superscriptOption.setValue(hasAttribute(styleAtOffset.getLogicalStyle(), ICMLConstants.POSITION, "Superscript"));
            }
        } finally {
            updateOptionsInProgess = false;
        }
    }

    private void handleOptionChange(IVar option) {
        // Returns for changes made by updateOptions and for the opposite option being cleared a
        // few lines below, so one click produces one edit.
        if (updateOptionsInProgess)
            return;

        updateOptionsInProgess = true;

        try {
            int rangeStart = editor.getEditPane().getSelectionStart();
            int rangeEnd = editor.getEditPane().getSelectionEnd();

            String icmlAttr;
            String icmlAttrValue;
            boolean isMissingValue;

            if (option == subscriptOption) {
                boolean isSubscript = subscriptOption.getValue().booleanValue();
                // This setValue fires the listener again, but the in-progress flag makes that call
                // return at once.
                if (isSubscript)
                    superscriptOption.setValue(false);

                icmlAttr = ICMLConstants.POSITION;
                // Unchecking asks for "Normal", and isMissingValue then lets a style with no
                // Position at all count as already normal.
                icmlAttrValue = isSubscript ? "Subscript" : "Normal";
                isMissingValue = "Normal".equals(icmlAttrValue);
            } else if (option == superscriptOption) {
                boolean isSuperscript = superscriptOption.getValue().booleanValue();
                if (isSuperscript)
                    subscriptOption.setValue(false);

                icmlAttr = ICMLConstants.POSITION;
                icmlAttrValue = isSuperscript ? "Superscript" : "Normal";
                isMissingValue = "Normal".equals(icmlAttrValue);
            } else {
                // Only the two option fields have this listener attached, so any other variable
                // here is an error.
                throw new IllegalStateException("Unhandled change of option: " + option);
            }

            // With a bare caret the document is not changed; the modified style becomes the input
            // style for text typed next.
            if (rangeEnd > rangeStart) {
                applyCharacterStyle(rangeStart, rangeEnd, icmlAttr, icmlAttrValue, isMissingValue);
            } else {
                Style styleAtOffset = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(editor.getStructuredDocument(), rangeStart, editor.getModel()
                    .getRichTextEditDef().getDefaultCharacterStyle());
                Style style = createModifiedStyle(styleAtOffset, icmlAttr, icmlAttrValue, isMissingValue);
                editor.getModel().getTextContentManager().setInputStyle(style);
            }
        } finally {
            updateOptionsInProgess = false;
        }
    }

    private void applyCharacterStyle(int rangeStart, int rangeEnd, String icmlAttr, String icmlAttrValue, boolean isMissingValue) {
        if (editor.isReadOnly())
            return;

        // The operation is handed to the document's controller rather than run here; it records
        // the original ranges itself when invoke runs.
        EditOperation editOperation = new ModifyCharacterStyleEditOperation(icmlAttr, icmlAttrValue, isMissingValue, rangeStart, rangeEnd);
        editor.getStructuredDocument().getController().invokeEditOperation(editOperation);
    }

    /**
     * Collects each non-tag child element of the paragraphs in the range that overlaps it, with
     * its resolved style and its full element offsets. Example: a selection of 5 to 12 and an
     * element spanning 0 to 8 overlap because 0 < 12 and 8 > 5, and the range is recorded as 0 to
     * 8 without clipping.
     */
    private List<CharacterStyleRange> getCharacterStyleRanges(int rangeStart, int rangeEnd) {
        StructuredDocument document = editor.getStructuredDocument();

        List<CharacterStyleRange> origCharacterRanges = new ArrayList<CharacterStyleRange>();
        List<Element> paragraphElements = RichTextEditorUtil.getParagraphElements(document, rangeStart, rangeEnd);
        for (Element paragraphElement : paragraphElements) {
            for (int i = 0; i < paragraphElement.getElementCount(); i++) {
                Element characterElement = paragraphElement.getElement(i);
                if (Tag.isTag(characterElement.getAttributes()))
                    continue;
                int startOffset = characterElement.getStartOffset();
                int endOffset = characterElement.getEndOffset();
                // Half-open test: an element that ends exactly at rangeStart, or starts exactly at
                // rangeEnd, is left out.
                if (startOffset < rangeEnd && endOffset > rangeStart) {
                    Style origCharacterStyle = RichTextEditorUtil.getStyle(document, characterElement, editor.getModel().getRichTextEditDef()
                        .getDefaultCharacterStyle());
                    origCharacterRanges.add(new CharacterStyleRange(origCharacterStyle, startOffset, endOffset));
                }
            }
        }
        return origCharacterRanges;
    }

    private class ModifyCharacterStyleEditOperation extends AbstractEditOperation {
        private String icmlAttr;
        private String icmlAttrValue;
        private boolean isMissingValue;
        private int rangeStart;
        private int rangeEnd;
        /**
         * Filled by invoke and read by undo, which sets it to null afterwards.
         */
        private List<CharacterStyleRange> origCharacterRanges;

        public ModifyCharacterStyleEditOperation(String icmlAttr, String icmlAttrValue, boolean isMissingValue, int rangeStart, int rangeEnd) {
            super(editor.getEditPane().getStructuredDocument());

            this.icmlAttr = icmlAttr;
            this.icmlAttrValue = icmlAttrValue;
            this.isMissingValue = isMissingValue;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }

        @Override
        public boolean isUndoable() {
            return true;
        }

        @Override
        public boolean coalesceIfPossible(EditOperation editOperation) {
            return false;
        }

        @Override
        public void invoke() {
            beforeInvokation();

            // Captured when invoke runs, not at construction, so the saved styles match the
            // document at the moment of the edit.
            origCharacterRanges = getCharacterStyleRanges(rangeStart, rangeEnd);

            for (CharacterStyleRange range : origCharacterRanges) {
                // Clips the element to the selection: element 0 to 8 with selection 5 to 12 gives
                // 5 to 8.
                int actualRangeStart = Math.max(rangeStart, range.rangeStart);
                int actualRangeEnd = Math.min(rangeEnd, range.rangeEnd);
                if (!isChange(range.characterStyle)) {
                    System.err.println("No change");
                    continue;
                }
                // The change is built on the run's logical style; extended styles such as atomic
                // elements are rebuilt around it below so that their extra data is kept.
                Style modifiedCharacterStyle =
                        createModifiedStyle(range.characterStyle.getLogicalStyle(), icmlAttr, icmlAttrValue, isMissingValue);
                Style applyCharacterStyle = modifiedCharacterStyle;
                if (range.characterStyle instanceof ExtendedCharacterStyle)
                    applyCharacterStyle = ((ExtendedCharacterStyle)range.characterStyle).create(applyCharacterStyle);

                // The final true replaces the existing attributes of the clipped span instead of
                // merging into them.
                editor.getStructuredDocument().setCharacterAttributes(actualRangeStart, actualRangeEnd - actualRangeStart, applyCharacterStyle, true);
            }
        }

        private boolean isChange(Style style) {
            // Unchanged means the logical style already has the wanted value, or "Normal" is
            // wanted and no style in its chain sets the attribute.
            style = style.getLogicalStyle();

            // check style attribute
            if (hasAttribute(style, icmlAttr, icmlAttrValue)
                || (isMissingValue && hasAttribute(style, icmlAttr, null)))
            {
                return false;
            }
            return true;
        }

        @Override
        public void undo() {
            // Restores each element's whole recorded range with its original style; outside the
            // clipped part this rewrites the style that was already there.
            for (CharacterStyleRange characterStyleRange : origCharacterRanges) {
                int rangeStart = characterStyleRange.rangeStart;
                int rangeEnd = characterStyleRange.rangeEnd;
                Style style = characterStyleRange.characterStyle;

                editor.getStructuredDocument().setCharacterAttributes(rangeStart, rangeEnd - rangeStart, style, true);
            }
            origCharacterRanges.clear();
            origCharacterRanges = null;
            afterUndo();
        }
    }

    /**
     * A style together with the start and exclusive end offsets of the element it was read from.
     */
    private static class CharacterStyleRange {
        public final Style characterStyle;
        public final int rangeStart;
        public final int rangeEnd;

        public CharacterStyleRange(Style characterStyle, int rangeStart, int rangeEnd) {
            this.characterStyle = characterStyle;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }
    }

    /**
     * Walks up the base-style chain until some style's config node sets the attribute. A set value
     * decides at once: true only if it equals value. Otherwise the search moves to the base style,
     * and ends at a style that is its own base, or at null, matching only when value is null.
     * Example: asking for "Subscript" on a style with no Position whose base has
     * Position=Subscript returns true.
     */
    private boolean hasAttribute(Style logicalStyle, String name, String value) {
        if (logicalStyle == null)
            return value == null;

        ElementTreeNode configNode = logicalStyle.getConfigNode();
        String v = null;
        if (configNode != null) {
            v = configNode.getAttr(name);
        }
        if (v != null && !v.equals(value))
            return false;
        else if (value == null  && v != null)
            return false;
        else if (value != null && value.equals(v))
            return true;
        else if (logicalStyle.getBaseStyle() == logicalStyle)
            return value == null;
        else
            return hasAttribute(logicalStyle.getBaseStyle(), name, value);
    }

    /**
     * Every range must match; an empty list yields true.
     */
    private boolean hasAttribute(List<CharacterStyleRange> rangeList, String name, String value) {
        for (CharacterStyleRange range : rangeList) {
            if (!hasAttribute(range.characterStyle.getLogicalStyle(), name, value))
                return false;
        }
        return true;
    }

    private Style createModifiedStyle(Style logicalCharacterStyle, String icmlAttr, String icmlAttrValue, boolean isMissingValue) {
        Style baseStyle = logicalCharacterStyle.getBaseStyle();
        // If this style itself sets the attribute and the base style already has the wanted value,
        // or has no value when "Normal" is wanted, that base is reused. This avoids stacking a
        // modification that only undoes the one above it.
        ElementTreeNode ownConfigNode = logicalCharacterStyle.getConfigNode();
        // The base != self check keeps a root style, which is its own base, from being returned as
        // its own replacement.
        if (baseStyle != null && baseStyle != logicalCharacterStyle
            && ownConfigNode != null && ownConfigNode.getAttr(icmlAttr) != null) {
            if (hasAttribute(baseStyle, icmlAttr, icmlAttrValue)
                || (isMissingValue && hasAttribute(baseStyle, icmlAttr, null)))
            {
                return baseStyle;
            }
        }
        // Otherwise a new CharacterStyleRange config node carrying just this one attribute is
        // turned into Swing attributes and layered over the logical style.
        ElementTreeNode configNode = ElementTreeNode.createBranchNode(ICMLConstants.CHARACTER_STYLE_RANGE);
        configNode.setAttr(icmlAttr, icmlAttrValue);
        SimpleAttributeSet swingAttributes = new SimpleAttributeSet();
        ICMLReader.configureCharacterAttributes(configNode, swingAttributes);
        ModifiedStyle modifiedCharacterStyle = logicalCharacterStyle.getModifiedStyle(configNode, swingAttributes);
        return modifiedCharacterStyle;
    }

}
