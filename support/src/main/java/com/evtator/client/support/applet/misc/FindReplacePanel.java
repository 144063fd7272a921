/*
 * Runs find and replace on one JTextComponent from a Swing panel, using the component's selection
 * both as the search start and as the result. Find Next scans forward from the selection end. Find
 * Previous scans a reversed view of the text before the selection start. Both wrap to the other
 * end only in the whole-document or all-documents area. Replace, Replace-and-find and Replace All
 * act on the selection a find leaves behind. setEditorComponent must run before initGui, and
 * initGui before the setters and initFindText, because they read the component and the widgets
 * built there.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.overlay.NotificationDescr;
import com.evtator.client.support.applet.misc.overlay.NotificationOverlayManager;
import com.evtator.client.support.applet.misc.overlay.OverlayComponent;
import com.evtator.client.support.applet.misc.overlay.OverlayFactory;
import com.evtator.client.support.applet.misc.overlay.TextIcon;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.option.ui.BooleanSelector;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/** Panel showing a "Find" and "Replace" dialog for a specified JTextComponent. */
public class FindReplacePanel extends TransparentPanel
{
    /**
     * Notification types for showNotification: the two wrap kinds show the same symbol, while
     * NOT_FOUND shows localized text.
     */
    protected static final int WRAP_NEXT = 0;
    protected static final int WRAP_PREV = 1;
    protected static final int NOT_FOUND = 2;

    /**
     * Search area choices. Each value string is also the action command of its radio button, so
     * the shared listener can map a click back to the constant.
     */
    public static enum SearchAreaEnum
    {
        UNTIL_END("until-end"),
        ALL_DOCUMENT("all-document"),
        DOCUMENTS("all-documents");


        private String value;

        SearchAreaEnum(String name)
        {
            this.value = name;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * Returns the constant whose value equals name. Any unmatched name, null included, yields
         * UNTIL_END, so the result is never null.
         */
        public static SearchAreaEnum findByString(String name)
        {
            for (SearchAreaEnum v : values()) {
                if (v.getValue().equals(name))
                    return v;
            }
            return UNTIL_END;
        }
    }

    public static final Localizer localizer = new Localizer(FindReplacePanel.class);

    private JTextComponent textComponent;
    private HistoryTextField findField;
    private HistoryTextField replaceField;
    /**
     * Backs the case checkbox. Every search reads it again, so toggling takes effect on the next
     * search.
     */
    private BooleanOption caseSensibleOption;
    /**
     * Stays null until setSearchArea or a radio click sets it. While it is null the wrap checks
     * compare false, so searches behave like UNTIL_END.
     */
    private SearchAreaEnum searchAreaOption;
    private JRadioButton untilEndSelector;
    private JRadioButton allDocumentSelector;
    private JRadioButton allDocumentsSelector;
    private JLabel infoLabel;
    private BooleanSelector caseSensibleSelector;
    private ButtonGroup searchOptionsGroup;
    private Action replaceAllAction;
    private Action replaceFindAction;
    private Action replaceAction;
    private Action previousAction;
    private Action nextAction;
    private JButton replaceAllButton;
    private JButton replaceFindButton;
    private JButton replaceButton;
    private JButton previousButton;
    private JButton nextButton;

    /**
     * Null unless the component is an ETextPane; every notification method checks it before use.
     */
    private NotificationOverlayManager notificationOverlayManager;

    /** Default constructor, for UI construction.
     */
    public FindReplacePanel()
    {
        // empty
    }

    /** @param textComponent The text component this panel sits on top, for which text search is carried out.
     */
    public FindReplacePanel(JTextComponent textComponent)
    {
        // initGui reads textComponent for editability and its toolkit, so the component has to be
        // set first.
        setEditorComponent(textComponent);
        initGui(false);
    }

    public void setEditorComponent(JTextComponent textComponent)
    {
        this.textComponent = textComponent;
        if (this.textComponent instanceof ETextPane) {
            // Adapter through which the manager paints via the pane's notification painter hook
            // and repaints the whole text component.
            this.notificationOverlayManager = new NotificationOverlayManager(new OverlayComponent()
            {

                @Override
                public void setOverlayPainter(Painter painter)
                {
                    ((ETextPane)FindReplacePanel.this.textComponent).setNotificationOverlayPainter(painter);

                }

                @Override
                public JComponent getComponent()
                {
                    return FindReplacePanel.this.textComponent;
                }

                @Override
                public void repaintOverlay()
                {
                    FindReplacePanel.this.textComponent.repaint();
                }
            });
        }
    }

    /** Should be called before the Panel is shown. Sets the "Find" text
     * initially to the currently selected text of the text component.
     */
    public void initFindText()
    {
        // Requires initGui to have run, since findField is created there.
        String text = textComponent.getSelectedText();
        findField.setText(text);
    }

    /**
     * Creates and returns a modeless dialog window with the FindReplacePanel.
     *
     * @param textComponent The text component this panel sits on top, for which text search is carried out.
     *
     * @return A new modeless dialog window containing the FindReplacePanel.
     */
    public static JDialog createDialog(Frame owner, JTextComponent textComponent)
    {
        // The dialog is returned neither packed nor shown; sizing and visibility are up to the
        // caller.
        JDialog dialog = new JDialog(owner);
        dialog.setTitle(localizer.getLocalizedString("dialog-title"));
        dialog.getContentPane().add(new FindReplacePanel(textComponent));
        dialog.setModal(false);

        return dialog;
    }

    public Action getFindNextAction()
    {
        return nextAction;
    }

    public Action getFindPreviousAction()
    {
        return previousAction;
    }

    /** Sets the UI according to the specified case sensibility option.
     * @param sensible Whether or not the search for text is case sensible.
     */
    public void setCaseSensible(boolean sensible)
    {
        caseSensibleOption.setValue(sensible);
    }

    /** Retrieves whether the searching for text should be case sensible.
     * @return Whether the searching for text should be case sensible.
     */
    public boolean getCaseSensible()
    {
        return caseSensibleOption.getValue(Boolean.FALSE);
    }

    /** Sets the search area from its string value and selects the matching radio button.
     * @param searchArea The string value of the search area.
     */
    public void setSearchArea(String searchArea)
    {
        // Unknown strings fall back to UNTIL_END through findByString, and the matching radio
        // button is then selected.
        searchAreaOption = SearchAreaEnum.findByString(searchArea);
        switch (searchAreaOption) {
        case UNTIL_END:
            untilEndSelector.setSelected(true);
            break;
        case ALL_DOCUMENT:
            allDocumentSelector.setSelected(true);
            break;
        case DOCUMENTS:
            allDocumentsSelector.setSelected(true);
            break;
        }
    }

    public String getSearchArea()
    {
        return searchAreaOption.getValue();
    }

    public void handleAddedToRootPane(JRootPane rootPane)
    {
        // Makes Enter in the window trigger Find Next.
        rootPane.setDefaultButton(nextButton);
    }

    /** Clears and recreates the "live" parts of the UI. */
    protected void initGui(boolean isMultiDocument)
    {
        // Everything is rebuilt, so earlier widgets, actions and option values are discarded;
        // textComponent must already be set.
        this.removeAll();
        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Actions and fields are created before the panel builders below, which only place them;
        // the replace actions read editability in their constructors.
        caseSensibleOption = new BooleanOption(false);
        replaceAllAction = new ReplaceAllAction();
        replaceAction = new ReplaceAction();
        previousAction = new FindPreviousAction();
        nextAction = new FindNextAction();
        replaceFindAction = new ReplaceAndFindAction();
        findField = new HistoryTextField();
        replaceField = new HistoryTextField();
        // A read-only component gets a disabled replace field, and createFindReplaceFieldsPanel
        // also leaves that field out of the layout.
        if (!isEditable()) {
            replaceField.setEnabled(false);
        }
        infoLabel = new JLabel(" ");
        caseSensibleSelector = new BooleanSelector(caseSensibleOption);
        untilEndSelector = new JRadioButton();
        untilEndSelector.setActionCommand(SearchAreaEnum.UNTIL_END.getValue());
        allDocumentSelector = new JRadioButton();
        allDocumentSelector.setActionCommand(SearchAreaEnum.ALL_DOCUMENT.getValue());

        searchOptionsGroup = new ButtonGroup();
        searchOptionsGroup.add(untilEndSelector);
        searchOptionsGroup.add(allDocumentSelector);

        // One listener serves all radio buttons, mapping each action command back through
        // findByString.
        ActionListener listener = new SimpleActionListener();
        untilEndSelector.addActionListener(listener);
        allDocumentSelector.addActionListener(listener);


        // The third radio button exists only in multi-document mode; createSearchOptionsPanel uses
        // the same flag to lay it out.
        if (isMultiDocument) {
            allDocumentsSelector = new JRadioButton();
            allDocumentsSelector.setActionCommand(SearchAreaEnum.DOCUMENTS.getValue());
            searchOptionsGroup.add(allDocumentsSelector);
            allDocumentsSelector.addActionListener(listener);
        }

        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setVgap(10);
        TransparentPanel p1 = new TransparentPanel(borderLayout);
        p1.add(createFindReplaceFieldsPanel(), BorderLayout.PAGE_START);
        p1.add(createOptionsPanel(isMultiDocument), BorderLayout.CENTER);

        TransparentPanel p2 = createButtonPanel();

        this.add(p1, BorderLayout.CENTER);
        this.add(p2, BorderLayout.SOUTH);
    }

    /**
     * Returns the attributes of the character element containing position. Returns null when the
     * component is not a JTextPane or has no styled document.
     */
    private AttributeSet getTextStyle(int position)
    {
        if (!(textComponent instanceof JTextPane)) {
            return null;
        }
        JTextPane textPane = (JTextPane)textComponent;
        if (textPane.getStyledDocument() == null) {
            return null;
        }
        Element characterElement = textPane.getStyledDocument().getCharacterElement(position);
        if (characterElement != null && characterElement.getAttributes() != null) {
            return characterElement.getAttributes();
        }
        return null;
    }

    /**
     * Captures the style of the character at position before replacing, then applies it to the
     * whole inserted text, replacing that text's attributes. For example, a bold "cat" at 4
     * replaced by "dog" yields a bold "dog" over 4..7. Non-styled components only get
     * replaceSelection.
     */
    private void replaceSelectionWithStyle(int position, String text)
    {
        AttributeSet a = getTextStyle(position);
        textComponent.replaceSelection(text);
        if (a != null) {
            JTextPane textPane = (JTextPane)textComponent;
            textPane.getStyledDocument().setCharacterAttributes(position, text.length(), a, true);
        }
    }

    private TransparentPanel createFindReplaceFieldsPanel()
    {
        // Two-column grid: labels go in column 0 with padding, and fields go in column 1, which
        // takes all extra width. The replace row is added only when the component is editable.
        TransparentPanel p = new TransparentPanel(new GridBagLayout());
        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridx = 0;
        c1.ipadx = 10;
        c1.insets = new Insets(0, 0, 0, 3);
        c1.anchor = GridBagConstraints.LINE_START;

        GridBagConstraints c2 = new GridBagConstraints();
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.gridx = 1;
        c2.weightx = 1.0;
        c2.anchor = GridBagConstraints.LINE_END;

        c1.gridy = 0;
        c2.gridy = 0;
        p.add(new JLabel(localizer.getLocalizedString("label-find")), c1);
        p.add(findField, c2);
        if (textComponent.isEditable()) {
            c1.gridy = 1;
            c2.gridy = 1;
            p.add(new JLabel(localizer.getLocalizedString("label-replace-with")), c1);
            p.add(replaceField, c2);
        }
        return p;
    }

    private TransparentPanel createOptionsPanel(boolean isMultiDocument)
    {
        TransparentPanel p = new TransparentPanel();
        p.setLayout(new BorderLayout());
        p.add(createSearchOptionsPanel(isMultiDocument), BorderLayout.CENTER);
        p.add(createCaseOptionsPanel(), BorderLayout.LINE_END);
        return p;
    }

    protected TransparentPanel createSearchOptionsPanel(boolean isMultiDocument)
    {
        // One row per radio button with its label. The grid is placed at PAGE_START so the rows
        // stay at the top inside the titled border.
        TransparentPanel p = new TransparentPanel(new GridBagLayout());
        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridx = 0;

        c1.ipadx = 10;
        c1.insets = new Insets(0, 0, 0, 3);
        c1.anchor = GridBagConstraints.LINE_START;

        GridBagConstraints c2 = new GridBagConstraints();
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.gridx = 1;
        c2.weightx = 1.0;
        c2.anchor = GridBagConstraints.LINE_END;

        c1.gridy = 0;
        c2.gridy = 0;
        p.add(untilEndSelector, c1);
        p.add(new JLabel(localizer.getLocalizedString("label-until-end")), c2);
        c1.gridy = 1;
        c2.gridy = 1;
        p.add(allDocumentSelector, c1);
        p.add(new JLabel(localizer.getLocalizedString("label-whole-document")), c2);

        if (isMultiDocument) {
            c1.gridy = 2;
            c2.gridy = 2;
            p.add(allDocumentsSelector, c1);
            p.add(new JLabel(localizer.getLocalizedString("label-all-documents")), c2);
        }

        TransparentPanel panel = new TransparentPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(localizer.getLocalizedString("label-search-area")));
        panel.add(p, BorderLayout.PAGE_START);
        return panel;
    }

    private TransparentPanel createCaseOptionsPanel()
    {
        TransparentPanel p = new TransparentPanel(new GridBagLayout());
        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridx = 0;
        c1.gridy = 0;
        c1.ipadx = 10;
        c1.insets = new Insets(0, 0, 0, 3);
        c1.anchor = GridBagConstraints.LINE_START;

        GridBagConstraints c2 = new GridBagConstraints();
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.gridx = 1;
        c2.gridy = 0;
        c2.weightx = 1.0;
        c2.anchor = GridBagConstraints.LINE_END;

        p.add(caseSensibleSelector, c1);
        p.add(new JLabel(localizer.getLocalizedString("label-true")), c2);
        TransparentPanel panel = new TransparentPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(localizer.getLocalizedString("label-case-sensitive")));
        // In the LINE_END slot BorderLayout uses only the preferred width, so this fixes the
        // column at 200 pixels while the height follows the container.
        panel.setPreferredSize(new Dimension(200, 0));
        panel.add(p, BorderLayout.PAGE_START);
        return panel;
    }

    private TransparentPanel createButtonPanel()
    {
        TransparentPanel pLeft = new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
        replaceAllButton = new JButton(replaceAllAction);
        replaceButton = new JButton(replaceAction);
        replaceFindButton = new JButton(replaceFindAction);
        previousButton = new JButton(previousAction);
        nextButton = new JButton(nextAction);

        // Bind the find next/previous keystrokes explicitly to the buttons' actions.
        if (AppEnvironment.isWindows()) {
            // On Windows, the toolkit's menu shortcut modifier plus G finds next, and adding Shift
            // finds previous; elsewhere Meta is used. The bindings fire while focus is anywhere in
            // the window.
            nextButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
                    KeyEvent.VK_G, textComponent.getToolkit().getMenuShortcutKeyMask()), "nextAction");
            previousButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
                    KeyEvent.VK_G, InputEvent.SHIFT_DOWN_MASK | textComponent.getToolkit().getMenuShortcutKeyMask()), "previousAction");
        } else {
            nextButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
                    KeyEvent.VK_G, InputEvent.META_DOWN_MASK), "nextAction");
            previousButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
                    KeyEvent.VK_G, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "previousAction");
        }
        // The InputMap entries above resolve through these ActionMap keys, so the strings must
        // match exactly.
        nextButton.getActionMap().put("nextAction", nextAction);
        previousButton.getActionMap().put("previousAction", previousAction);

        // Read-only components get no replace buttons; glue and a 200-pixel strut hold space in
        // their place.
        if (textComponent.isEditable()) {
            pLeft.add(replaceAllButton);
            pLeft.add(replaceButton);
            pLeft.add(replaceFindButton);
        } else {
            pLeft.add(Box.createHorizontalGlue());
            pLeft.add(Box.createHorizontalStrut(200));
        }
        TransparentPanel pRight = new TransparentPanel(new FlowLayout(FlowLayout.RIGHT));
        pRight.add(previousButton);
        pRight.add(nextButton);

        TransparentPanel panel = new TransparentPanel(new BorderLayout());
        panel.add(pLeft, BorderLayout.CENTER);
        panel.add(pRight, BorderLayout.LINE_END);
        return panel;
    }

    /**
     * Replaces every match from the selection onward, wrapping when the search area allows, and
     * stops on coming back around to the starting point.
     */
    private class ReplaceAllAction extends AbstractAction
    {
        public ReplaceAllAction()
        {
            super(localizer.getLocalizedString("label-replace-all"));
            setEnabled(textComponent.isEditable());
        }

        public void actionPerformed(ActionEvent e)
        {
            replaceField.addCurrentValueToHistory();

            // selEnd marks the starting point. It is shifted whenever a replacement before it
            // changes the text length.
            int selStart = textComponent.getSelectionStart();
            int selEnd = textComponent.getSelectionEnd();
            int prevPos = selEnd;
            int count = 0;
            int wrapCount = 0;
            // Passing true suppresses findNext's not-found notice on the final failing call; this
            // method reports the outcome itself.
            while (findNext(true)) {
                count++;
                int pos = textComponent.getSelectionStart();
                // A match that starts before the last caret position means findNext wrapped to the
                // document start.
                if (pos < prevPos) {
                    ++wrapCount;
                }
                // this is to handle the special case of initial wrapping exactly at [selStart, selEnd] 
                if ((wrapCount == 1 && pos >= selEnd) || wrapCount > 1) {
                    // Stops when, after one wrap, a match lies at or past the adjusted start, or
                    // after a second wrap. For example, with the start at 20, a match at 5 after
                    // the wrap continues and a match at 20 stops. The caret is left collapsed at
                    // the start.
                    textComponent.select(selEnd, selEnd);
                    break;
                }
                // pos is the match start. The caret moves past the replacement so the next search
                // cannot match inside the inserted text.
                replaceSelectionWithStyle(pos, replaceField.getText());
                int newPos = pos + replaceField.getText().length();
                textComponent.select(newPos, newPos);
                prevPos = newPos;
                // Replacements before the start shift it by the length difference. For example,
                // with find "ab" and replace "xyz", a match at 5 moves selEnd from 20 to 21.
                if (pos < selEnd) {
                    selEnd += replaceField.getText().length() - findField.getText().length();
                }
            }

            // With no match, the original selection is restored and the not-found notice is shown.
            if (count > 0) {
                infoLabel.setText(localizer.getLocalizedString("label-replace-count", count));
            } else {
                textComponent.select(selStart, selEnd);
                showNotification(NOT_FOUND);
            }
            focusTextComponent();
        }
    }

    private class ReplaceAction extends AbstractAction
    {
        public ReplaceAction()
        {
            super(localizer.getLocalizedString("label-replace"));
            setEnabled(textComponent.isEditable());
        }

        /**
         * Replaces whatever is selected without comparing it with the find text; an empty
         * selection only beeps.
         */
        public void actionPerformed(ActionEvent e)
        {
            replaceField.addCurrentValueToHistory();

            int selStart = textComponent.getSelectionStart();
            int selEnd = textComponent.getSelectionEnd();
            if (selStart == selEnd) {
                FindReplacePanel.this.getToolkit().beep();
                return;
            }

            replaceSelectionWithStyle(selStart, replaceField.getText());

            focusTextComponent();
        }
    }

    private class ReplaceAndFindAction extends AbstractAction
    {
        public ReplaceAndFindAction()
        {
            super(localizer.getLocalizedString("label-replace-and-find"));
            setEnabled(textComponent.isEditable());
        }

        /**
         * Replaces like Replace, then puts the caret after the inserted text and searches forward
         * from there. For example, a selection at 10 replaced by "abc" puts the caret at 13.
         */
        public void actionPerformed(ActionEvent e)
        {
            replaceField.addCurrentValueToHistory();

            int selStart = textComponent.getSelectionStart();
            int selEnd = textComponent.getSelectionEnd();
            if (selStart == selEnd) {
                FindReplacePanel.this.getToolkit().beep();
                return;
            }
            replaceSelectionWithStyle(selStart, replaceField.getText());

            int pos = selStart + replaceField.getText().length();
            textComponent.select(pos, pos);

            // findNext(false) shows its own wrap or not-found notice, so only a success needs
            // scrolling here.
            boolean found = findNext(false);
            if (found) {
                ensureSelectionVisible();
            }

            focusTextComponent();
        }
    }

    private class FindPreviousAction extends AbstractAction
    {
        public FindPreviousAction()
        {
            super(localizer.getLocalizedString("label-previous"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Beeps when nothing is found, including when the find field is empty; otherwise
            // scrolls the new selection into view. Focus is reset in both cases.
            if (!findPrevious()) {
                FindReplacePanel.this.getToolkit().beep();
            } else {
                ensureSelectionVisible();
            }

            focusTextComponent();
        }
    }

    private class FindNextAction extends AbstractAction
    {
        public FindNextAction()
        {
            super(localizer.getLocalizedString("label-next"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Beeps when nothing is found, including when the find field is empty; otherwise
            // scrolls the match into view. Focus is reset in both cases.
            if (!findNext(false)) {
                FindReplacePanel.this.getToolkit().beep();
            } else {
                ensureSelectionVisible();
            }

            focusTextComponent();
        }
    }

    /** Looks for the pattern <code>findText</code> wrapped from the begin.
     * It will return <code>-1</code> if there is no such pattern or
     * wrapping is not enabled. */
    protected int findWrappedNext(String findText)
            throws BadLocationException
    {
        // Wrapping applies only to the whole-document and all-documents areas; with UNTIL_END or a
        // null area the method returns -1.
        boolean wrapFlag = (searchAreaOption == SearchAreaEnum.ALL_DOCUMENT || searchAreaOption == SearchAreaEnum.DOCUMENTS);
        if (!wrapFlag) {
            return -1;
        }
        // Searches from the document start up to the selection end, so the current match can be
        // found again when it is the only one. The returned index is already a document offset.
        String text = textComponent.getText(0, textComponent.getSelectionEnd());
        if (!caseSensibleOption.getValue(Boolean.FALSE)) {
            text = text.toLowerCase();
        }
        return text.indexOf(findText);
    }

    private boolean findNext(boolean isReplaceApp)
    {
        // Each search first clears the previous overlay notification.
        clearNotifyWrap();
        String findText = findField.getText();
        // An empty query returns false with no notice and no history entry.
        if (findText.length() == 0) {
            return false;
        }

        findField.addCurrentValueToHistory();

        // Case-insensitive search lowercases the query and the text alike.
        if (!caseSensibleOption.getValue(Boolean.FALSE)) {
            findText = findText.toLowerCase();
        }

        int selEnd = textComponent.getSelectionEnd();
        try {
            // Only the text after the selection end is searched, so findOffset is relative to
            // selEnd.
            String text = textComponent.getText(selEnd, textComponent.getDocument().getLength() - selEnd);
            if (!caseSensibleOption.getValue(Boolean.FALSE)) {
                text = text.toLowerCase();
            }

            int findOffset = text.indexOf(findText);
            // Clears any earlier message before a new wrap or not-found notice is set.
            infoLabel.setText(" ");

            boolean wrapped = false;
            if (findOffset < 0) {
                // The wrapped offset counts from the document start, so the base becomes 0. The
                // wrapped flag is set even if this fallback fails, but the not-found check comes
                // first.
                findOffset = findWrappedNext(findText);
                selEnd = 0;
                wrapped = true;
            }

            if (findOffset < 0) {
                // Replace All passes true so it can report the result itself.
                if (!isReplaceApp) {
                    showNotification(NOT_FOUND);
                }
                return false;
            }

            if (wrapped) {
                showNotification(WRAP_NEXT);
            }
            // Example: in "foo bar foo" with "foo" selected at 8..11, nothing follows the
            // selection, so the wrapped search returns 0 and 0..3 is selected with the wrap
            // notice.
            textComponent.select(selEnd + findOffset, selEnd + findOffset + findText.length());
            return true;
        } catch (BadLocationException ex) {
            // Rethrown unchecked, because the callers declare no checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    /** Looks for the pattern <code>findPattern</code> wrapped from the end.
     * It will return <code>-1</code> if there is no such pattern or
     * wrapping is not enabled. */
    protected int findWrappedPrev(String findPattern)
            throws BadLocationException
    {
        // Same area rule as findWrappedNext: returns -1 unless wrapping is allowed.
        boolean wrapFlag = (searchAreaOption == SearchAreaEnum.ALL_DOCUMENT || searchAreaOption == SearchAreaEnum.DOCUMENTS);
        if (!wrapFlag) {
            return -1;
        }
        // Takes the text from the selection start to the document end. In its reversed view, index
        // 0 is the last document character, so findPrevious measures the match end back from the
        // document length.
        String text = textComponent.getText(
                textComponent.getSelectionStart(),
                textComponent.getDocument().getLength() - textComponent.getSelectionStart());

        // The pattern arrives already reversed and quoted; the view lowercases characters when the
        // search ignores case.
        CharSequence reverseText = new ReverseCharSequence(text, !caseSensibleOption.getValue(Boolean.FALSE));
        Pattern pattern = Pattern.compile(findPattern);
        Matcher matcher = pattern.matcher(reverseText);
        if (matcher.find()) {
            return matcher.start();
        }

        return -1;
    }

    /**
     * Finds the nearest match ending at or before the selection start by running a reversed
     * literal pattern over a reversed view of the preceding text.
     */
    private boolean findPrevious()
    {
        clearNotifyWrap();
        String findText = findField.getText();
        if (findText.length() == 0) {
            return false;
        }

        findField.addCurrentValueToHistory();

        if (!caseSensibleOption.getValue(Boolean.FALSE)) {
            findText = findText.toLowerCase();
        }

        // reverse the find pattern
        findText = new StringBuilder(findText).reverse().toString();

        // Quoting makes regex metacharacters in the query match literally. Matcher accepts any
        // CharSequence, so the reversed view can be searched directly.
        String findPattern = Pattern.quote(findText);

        int selStart = textComponent.getSelectionStart();

        try {
            // Only the text before the selection start is searched.
            String text = textComponent.getText(0, selStart);
            if (!caseSensibleOption.getValue(Boolean.FALSE)) {
                text = text.toLowerCase();
            }

            // reverse this text character by character
            CharSequence reverseText = new ReverseCharSequence(text, !caseSensibleOption.getValue(Boolean.FALSE));

            Pattern pattern = Pattern.compile(findPattern);
            Matcher matcher = pattern.matcher(reverseText);
            int findOffset = -1;
            // The first match in the reversed text is the occurrence nearest the caret.
            if (matcher.find()) {
                findOffset = matcher.start();
            }
            infoLabel.setText(" ");

            boolean wrapped = false;
            if (findOffset < 0) {
                findOffset = findWrappedPrev(findPattern);
                // The wrapped offset counts back from the document end, so the base becomes the
                // document length.
                selStart = textComponent.getDocument().getLength();
                wrapped = true;
            }

            if(findOffset < 0) {
                // Unlike findNext, this always shows the not-found notice.
                showNotification(NOT_FOUND);
                return false;
            }

            if(wrapped) {
                showNotification(WRAP_PREV);
            }

            // set the selection so its end is the nearest to the cursor
            int newSelEnd = selStart - findOffset;
            // Maps the reversed offset back to the document. With "abcab" before the caret
            // (selStart 5) and query "ab", the reversed text "bacba" matches "ba" at 0, so the
            // selection end is 5 and the start is 3.
            int newSelStart = newSelEnd - findText.length();
            textComponent.select(newSelStart, newSelEnd);
            return true;
        } catch (BadLocationException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void ensureSelectionVisible()
    {
        try {
            // Scrolls the start into view and then the end, so when both do not fit, the end is
            // what remains visible.
            textComponent.scrollRectToVisible(textComponent.modelToView(textComponent.getSelectionStart()));
            textComponent.scrollRectToVisible(textComponent.modelToView(textComponent.getSelectionEnd()));
        } catch (BadLocationException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void focusTextComponent()
    {
        // Focus is requested for the text component and then for the Next button; the later
        // request is for the button.
        textComponent.requestFocus();
        nextButton.requestFocus();
    }

    /** Read-only view of a character sequence in reverse character order,
     * optionally lower-cased. */
    private class ReverseCharSequence implements CharSequence
    {
        private final CharSequence origCharSeq;
        private final boolean toLowerCase;
        /**
         * Cached at construction; the sequence keeps a reference to the original rather than
         * building a reversed copy.
         */
        private final int length;

        public ReverseCharSequence(final CharSequence origCharSeq, final boolean toLowerCase)
        {
            this.origCharSeq = origCharSeq;
            this.toLowerCase = toLowerCase;
            length = origCharSeq.length();
        }

        public char charAt(int index)
        {
            // Index i maps to length-1-i, so index 0 is the last original character.
            char c = origCharSeq.charAt(length - 1 - index);
            return (toLowerCase ? Character.toLowerCase(c) : c);
        }

        public int length()
        {
            return length;
        }

        public CharSequence subSequence(int start, int end)
        {
            // A reversed range [start, end) is the original range [length-end, length-start)
            // reversed. For example, over "abcd", subSequence(1, 3) reverses "bc" to "cb".
            return new ReverseCharSequence(origCharSeq.subSequence(length - end, length - start), toLowerCase);
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder(origCharSeq);
            sb.reverse();
            return sb.toString();
        }
    }

    ////// Notification overlay logic ///////

    private void clearNotifyWrap()
    {
        // Called at the start of every search so an earlier wrap or not-found overlay does not
        // linger.
        if (notificationOverlayManager  != null) {
            this.notificationOverlayManager.clear();
        }
    }

    protected void showNotification(final int type)
    {
        // Both wrap kinds show the same symbol and NOT_FOUND shows the localized message; any
        // other value does nothing.
        switch (type) {
        case WRAP_PREV:
        case WRAP_NEXT:
            notifyWrap("\u21bb");
            break;
        case NOT_FOUND:
            String msg = localizer.getLocalizedString("label-not-found");
            notifyWithText(msg);
            break;
        }
    }

    protected void notifyWrap(String symbol)
    {
        // When a manager exists, shows the symbol as a large icon overlay; the info label always
        // gets the wrapped message.
        if (notificationOverlayManager != null) {
            NotificationDescr nd = new NotificationDescr();
            nd.overlayFactory = OverlayFactory.createIconOverlayFactory(new TextWrapAroundIcon(symbol));
            notificationOverlayManager.showNotification(nd);
        }
        infoLabel.setText(localizer.getLocalizedString("label-search-wrapped"));
    }

    protected void notifyWithText(String msg)
    {
        // When a manager exists, shows msg as a text icon overlay; the info label always shows it
        // too.
        if (notificationOverlayManager != null) {
            NotificationDescr nd = new NotificationDescr();
            nd.overlayFactory = OverlayFactory.createIconOverlayFactory(new TextIcon(msg));
            notificationOverlayManager.showNotification(nd);
        }
        infoLabel.setText(msg);

    }

    /**
     * Draws the symbol in 48-point bold serif, centred in a fixed 64 by 64 square, using the
     * shared foreground colour.
     */
    private static class TextWrapAroundIcon implements Icon
    {
        private final Font font = new Font("Serif", Font.BOLD, 48);
        private final String symbol;

        public TextWrapAroundIcon(String symbol)
        {
            this.symbol = symbol;
        }

        public int getIconWidth()
        {
            return 64;
        }

        public int getIconHeight()
        {
            return 64;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            AppletUtil.setDesktopRenderingHints(g);

            // Font and colour are saved and restored, so the caller's Graphics keeps its settings
            // apart from the rendering hints.
            Font f = g.getFont();
            Color color = g.getColor();
            g.setFont(font);
            g.setColor(Colors.getForeground());
            FontMetrics fm = g.getFontMetrics();
            Rectangle2D bounds = fm.getStringBounds(symbol, g);
            int w = (int)Math.round(bounds.getWidth());
            int h = (int)Math.round(bounds.getHeight());
            // Centres the string bounds in the square: x + 32 - w/2 horizontally, and the baseline
            // at y + 32 - h/2 plus the ascent, since drawString positions text by its baseline.
            g.drawString(symbol, x + getIconWidth() / 2 - w / 2, y + getIconHeight() / 2 - h / 2 + fm.getAscent());
            g.setColor(color);
            g.setFont(f);
        }
    }

    /**
     * Updates searchAreaOption whenever any of the radio buttons is clicked.
     */
    private class SimpleActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e)
        {

            String command = e.getActionCommand();
            SearchAreaEnum st = SearchAreaEnum.findByString(command);
            if (st == null)
                return;
            FindReplacePanel.this.searchAreaOption = st;
        }

    }

    public boolean isEditable()
    {
        // Returns false when no component has been set.
        return textComponent != null && textComponent.isEditable();
    }

    public boolean isInitialized()
    {
        // True once both options exist. searchAreaOption is set only by setSearchArea or a radio
        // click, not by initGui.
        return (searchAreaOption != null && caseSensibleOption != null);
    }
}
