package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.SimpleComboBox;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.CSSwingUtilities;

import java.awt.Dimension;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base combo box to select any style.
 */
public abstract class StyleComboBox extends SimpleComboBox {

    /**
     * The encapsulating rich text editor
     */
    protected RichTextEditor richTextEditor;

    // flag which indicates whether selection updates must be ignored
    protected boolean disableSelectionUpdate = false;

    // flag which indicates that an update was scheduled
    private boolean updateScheduled = false;

    // name for the custom style if selected (may be null)
    private String customStyleName;

    /**
     * Creates a new combo.
     * 
     * @param richTextEditor the associated rich text editor
     * @param items the items the combo should consist of
     */
    public StyleComboBox(final RichTextEditor richTextEditor, StyleComboBoxItem[] items) {
        super(items);
        this.richTextEditor = richTextEditor;
        // Enabled state is read only here; a later change to the editor's read-only state does not
        // update it.
        setEnabled(!richTextEditor.isReadOnly());
        setEditable(false);
        setFocusable(false);
        CSSwingUtilities.setSizeVariant(this, CSSwingUtilities.SizeVariant.MINI);
        // The prototype text fixes the preferred width, so the width does not change with the
        // style names in the list.
        setPrototypeDisplayValue("MMMMMMMMMMMMMMMMMM");

        addSelectedItemChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Subclasses set this flag while they change the selection in update(), so changes
                // made in code are not applied back to the text as if the user chose them.
                if (!disableSelectionUpdate) {
                    if (richTextEditor.isReadOnly()) {
                        // In a read-only editor a user choice is not applied; the scheduled update
                        // puts the selection back to match the text.
                        updateLater();
                    } else {
                        handleStyleSelection();
                    }
                }
            }
        });
        richTextEditor.getEditPane().addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                updateLater();
            }
        });
        richTextEditor.getModel().getStructureModel().getUndoRedoBuffer().addListener(new UndoRedoBufferListener() {
            @Override
            public boolean handleUndoableOperationInvoked() {
                return true;
            }

            @Override
            public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
                updateLater();
            }
        });
        setRenderer(new SimpleComboBox.Renderer() {
            public String render(Object item) {
                // A null item shows the custom style name set by getItem, or a localized "mixed"
                // label when no custom style is in effect.
                if (item == null) {
                    if (customStyleName != null) {
                        return customStyleName;
                    }
                    return RichTextEditor.getLocalizedString("mixed-style-descr"); 
                }
                return item.toString();
            }
        });        
        updateLater();
    }

    // Helper method. Returns an array containing in-combo-box-usable items from the specified array of styles.
    // item[0] corresponds to styles[0], item[1] corresponds to styles[1].
    protected static StyleComboBoxItem[] createItems(Style[] styles) {
        StyleComboBoxItem[] items = new StyleComboBoxItem[styles.length];
        for (int i=0; i<items.length; i++) {
            items[i] = new StyleComboBoxItem(styles[i]);
        }
        return items;
    }

    /**
     * Returns the selected style or <code>null</code> if no style is selected.
     * 
     * @return the selected style; may be <code>null</code>.
     */
    protected Style getSelectedStyle() {
        Object selectedObject = getSelectedItem();
        if (!(selectedObject instanceof StyleComboBoxItem)) {
            return null;
        }
        return ((StyleComboBoxItem)selectedObject).getStyle();
    }

    // returns the StyleComboBoxItem representing the specified style or null if it is not contained in this combo.
    // sets  customStyleName to the name of the style if the style is a custom style or to null
    protected StyleComboBoxItem getItem(Style style) {
        // When a custom style is found the method returns null, so the combo shows null, which the
        // renderer displays as the custom style name.
        if (style == null) {
            return null;
        }
        if (style.isCustomStyle()) {
            customStyleName = style.getName();
            return null;
        } else {
            customStyleName = null;
        }
        for (int i = 0; i < getItemCount(); ++i) {
            Object item = getItemAt(i);
            if (item instanceof StyleComboBoxItem) {
                StyleComboBoxItem styleItem = (StyleComboBoxItem)item;
                // Uses identity, not equals, because Style.equals also matches distinct styles
                // with the same config hash.
                if (styleItem.getStyle() == style) {
                    return styleItem;
                }
            }
        }
        return null;
    }

    // Schedules a state update for this combo box: this combo box retrieves the selected styles to be presented for
    // style replacement next time.
    // This method ensures that one update per event (queue) occurs instead of multiple updates.
    private void updateLater() {
        // Caret moves, undo/redo changes and selections can each call this many times in one
        // event; the flag merges them into a single update().
        if (updateScheduled) {
            return;         // already scheduled for next update
        }
        updateScheduled = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The flag is cleared before update() runs, so calls made while updating schedule
                // one more update instead of being dropped.
                updateScheduled = false;
                update();
            }
        });
    }

    /**
     * Updates this combo box according to the current selection in the rich text editor.
     */
    public abstract void update();

    /**
     * Applies the selected style to the selected range (if it is editable).
     */
    public abstract void handleStyleSelection();

    // an item within the StyleComboBox which represents a specific editing style.
    private static class StyleComboBoxItem {

        private final Style style;

        // creates a new item with the specified 'style', which must not be null
        public StyleComboBoxItem(Style style) {
            if (style == null) {
                throw new IllegalArgumentException("Style may not be null");
            }
            this.style = style;
        }

        // returns the style
        public Style getStyle() {
            return style;
        }

        public String toString() {
            return style.getName();
        }
    }
    
    @Override
    public Dimension getMaximumSize() {
        // do not enlarge if toolbar has much space
        return super.getPreferredSize();
    }
}
