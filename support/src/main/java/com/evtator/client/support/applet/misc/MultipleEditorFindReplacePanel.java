/*
 * Extends the find and replace panel so a search can run across several text components, each
 * shown as the tab at the same index of a tabbed pane. activeComponentIndex records the current
 * component; it is set from the selected tab at construction and whenever the handler from
 * getHandler receives an event. When the search area is neither UNTIL_END nor ALL_DOCUMENT, a
 * wrapped search moves on through the other components in turn, and for DOCUMENTS the wrap notices
 * show arrow symbols.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.contenteditor.EditorComponentEvent;

import javax.swing.JTabbedPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class MultipleEditorFindReplacePanel extends FindReplacePanel {

    private class PaneChangeHandler implements Handler<EditorComponentEvent> {

        @Override
        public void handle(EditorComponentEvent object) {
            // The event's content is not used; the selected tab alone decides the component. An
            // index outside the array, such as -1 when no tab is selected, is still stored but
            // leaves the editor component unchanged.
            activeComponentIndex = tabbedPane.getSelectedIndex();
            if (activeComponentIndex >= 0 && activeComponentIndex < textComponents.length) {
                setEditorComponent(textComponents[activeComponentIndex]);
            }
        }
    }

    private final PaneChangeHandler paneChangeHandler = new PaneChangeHandler();

    private JTextComponent[] textComponents;
    private JTabbedPane tabbedPane;
    /**
     * Must be a valid index into textComponents when a wrapped search runs, because both searches
     * first read the selection of textComponents[activeComponentIndex].
     */
    private int activeComponentIndex;

    /**
     * Create the FindReplacePanel for multiple text components.
     * The order of the components correspond to the tabs of the given tabbedPane.
     *
     * @param textComponents the text components tp be searched
     * @param tabbedPane the tabbed pane representing all text components
     */
    public MultipleEditorFindReplacePanel(JTextComponent[] textComponents, JTabbedPane tabbedPane) {
        this.textComponents = textComponents;
        this.tabbedPane = tabbedPane;
        this.activeComponentIndex = tabbedPane.getSelectedIndex();
        if (activeComponentIndex >= 0 && activeComponentIndex < textComponents.length) {
            setEditorComponent(textComponents[activeComponentIndex]);
        }
        // If no tab is selected, no editor component is set before the GUI is built.
        super.initGui(true);
    }

    @Override
    protected int findWrappedNext(String findText) throws BadLocationException {
        SearchAreaEnum searchArea = SearchAreaEnum.findByString(getSearchArea());
        if (searchArea == SearchAreaEnum.UNTIL_END) {
            return -1;
        } else if (searchArea == SearchAreaEnum.ALL_DOCUMENT) {
            return super.findWrappedNext(findText);
        }
        int currectIndex = this.activeComponentIndex;
        int currentStart = textComponents[activeComponentIndex].getSelectionStart();
        int currentEnd = textComponents[activeComponentIndex].getSelectionEnd();
        int pos = -1;
        // The loops start after the current component and wrap around, ending with the current one
        // searched again as a whole. With three components and current index 1, the order is 2, 0,
        // 1. Each candidate has its whole text selected and its tab shown before the superclass
        // search runs, and a miss collapses its selection to 0.
        for (int i = currectIndex + 1; i < textComponents.length; i++) {
            activeComponentIndex = i;
            textComponents[activeComponentIndex].setSelectionStart(0);
            textComponents[activeComponentIndex].setSelectionEnd(textComponents[activeComponentIndex].getDocument().getLength());
            tabbedPane.setSelectedIndex(activeComponentIndex);
            pos = super.findWrappedNext(findText);
            if (pos >= 0) {
                return pos;
            } else {
                textComponents[activeComponentIndex].setSelectionStart(0);
                textComponents[activeComponentIndex].setSelectionEnd(0);
            }
        }

        for (int i = 0; i <= currectIndex; i++) {
            activeComponentIndex = i;
            textComponents[activeComponentIndex].setSelectionStart(0);
            textComponents[activeComponentIndex].setSelectionEnd(textComponents[activeComponentIndex].getDocument().getLength());
            tabbedPane.setSelectedIndex(activeComponentIndex);
            pos = super.findWrappedNext(findText);
            if (pos >= 0) {
                return pos;
            } else {
                textComponents[activeComponentIndex].setSelectionStart(0);
                textComponents[activeComponentIndex].setSelectionEnd(0);
            }
        }
        // After a full miss, the last component tried is the starting one, so this restores its
        // original selection, and its tab is the one left selected.
        textComponents[activeComponentIndex].setSelectionStart(currentStart);
        textComponents[activeComponentIndex].setSelectionEnd(currentEnd);
        return -1;
    }

    @Override
    protected int findWrappedPrev(String findPattern) throws BadLocationException {
        SearchAreaEnum searchArea = SearchAreaEnum.findByString(getSearchArea());
        if (searchArea == SearchAreaEnum.UNTIL_END) {
            return -1;
        } else if (searchArea == SearchAreaEnum.ALL_DOCUMENT) {
            return super.findWrappedPrev(findPattern);
        }
        int currectIndex = this.activeComponentIndex;
        int currentStart = textComponents[activeComponentIndex].getSelectionStart();
        int currentEnd = textComponents[activeComponentIndex].getSelectionEnd();
        int pos = -1;
        // Mirrors findWrappedNext in reverse. With three components and current index 1, the order
        // is 0, 2, 1, again ending on the starting component so the restore below applies to it.
        for (int i = currectIndex - 1; i >= 0; i--) {
            activeComponentIndex = i;
            textComponents[activeComponentIndex].setSelectionStart(0);
            textComponents[activeComponentIndex].setSelectionEnd(textComponents[activeComponentIndex].getDocument().getLength());
            tabbedPane.setSelectedIndex(activeComponentIndex);
            pos = super.findWrappedPrev(findPattern);
            if (pos >= 0) {
                return pos;
            } else {
                textComponents[activeComponentIndex].setSelectionStart(0);
                textComponents[activeComponentIndex].setSelectionEnd(0);
            }
        }

        for (int i = textComponents.length - 1; i >= currectIndex; i--) {
            activeComponentIndex = i;
            textComponents[activeComponentIndex].setSelectionStart(0);
            textComponents[activeComponentIndex].setSelectionEnd(textComponents[activeComponentIndex].getDocument().getLength());
            tabbedPane.setSelectedIndex(activeComponentIndex);
            pos = super.findWrappedPrev(findPattern);
            if (pos >= 0) {
                return pos;
            } else {
                textComponents[activeComponentIndex].setSelectionStart(0);
                textComponents[activeComponentIndex].setSelectionEnd(0);
            }
        }
        textComponents[activeComponentIndex].setSelectionStart(currentStart);
        textComponents[activeComponentIndex].setSelectionEnd(currentEnd);
        return -1;
    }

    @Override
    protected void showNotification(int type) {
        // Type 2 is handled before the search area is checked, so it always shows the localized
        // label-not-found text.
        if (type == 2) {
            String msg = localizer.getLocalizedString("label-not-found");
            notifyWithText(msg);
            return;
        }
        SearchAreaEnum searchArea = SearchAreaEnum.findByString(getSearchArea());
        // Only the DOCUMENTS area uses the arrow notices, and other areas keep the superclass
        // behavior. In DOCUMENTS, any type other than 0, 1 or 2 shows nothing.
        if (searchArea != SearchAreaEnum.DOCUMENTS) {
            super.showNotification(type);
            return;
        }
        if (type == 0) {
            notifyWrap("\u21AA"); // ↪
            return;
        } else if (type == 1) {
            notifyWrap("\u21A9"); // ↩
            return;
        }
    }

    /**
     * Exposes the tab-following handler so it can be attached to a source of EditorComponentEvent.
     * Until it receives an event, activeComponentIndex changes only at construction and during
     * wrapped searches.
     */
    public Handler<EditorComponentEvent> getHandler() {
        return this.paneChangeHandler;
    }
}
