/*
 * Builds the completion choices for a structure edit pane: the elements, snippets and special
 * characters that may be inserted at a position. The elements, snippets and special characters
 * come from the model's edit definition, and the special characters from the document's text
 * content manager. Element choices come from a follow set. It is computed by turning the enclosing
 * element's content, up to the position, into tokens and asking that element's content spec
 * matcher which tokens may follow. CompletionListAction shows the result as a popup menu under the
 * caret, and completionElementMenuItems returns the element items alone. TextPaneCodeCompletion
 * reuses the same element list to offer tag names while the user types after a '<'.
 */
package com.evtator.client.support.applet.structureeditor.impl.misc;

import static com.evtator.client.support.applet.util.CSSwingUtilities.createMenuHierarchy;
import static com.evtator.client.support.applet.util.CSSwingUtilities.createMenuHierarchyItem;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.ColorIcon;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef.UnicodeCharacterDef;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.RegExpMatcher.Matcher;
import com.evtator.client.support.applet.structureeditor.impl.RegExpMatcher.Token;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.StyleSheet;
import com.evtator.client.support.applet.structureeditor.impl.TextContentManager;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.Util.InsertSpecialCharAction;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.CSSwingUtilities.MenuHierarchyItem;
import com.evtator.client.support.applet.util.CSSwingUtilities.SeparatorJMenuItem;
import com.evtator.client.support.applet.util.ConcIterable;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Completion list stuff.
 */
public class CompletionListSupport {


    /**
     * Action which fills a popup menu with command which can be
     * inserted to the edited text.<br/>
     * The provided menu can also contain submenus.
     */
    public static class CompletionListAction extends AbstractAction {

        /**
         * Pane that supplies the selection, the caret geometry for placing the popup and the
         * context that fillCompletionListMenu inspects.
         */
        private final StructureEditPane editPane;

        /**
         * Constructor.
         * @param editPane
         */
        public CompletionListAction(StructureEditPane editPane) {
            // The action's name is the pane's localized string for the key "list-completions".
            super(editPane.getLocalizedString("list-completions"));
            this.editPane = editPane;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // A fresh JMenu is built on each invocation, so no items carry over from an earlier
            // popup; only its popup menu is shown.
            JMenu menu = new JMenu();
            JPopupMenu popupMenu = menu.getPopupMenu();

            int selStart = editPane.getSelectionStart();

            // Holding Shift while triggering the action switches from context-filtered element
            // choices to every allowable tag of the enclosing element.
            boolean showAllTags = (e.getModifiers() & java.awt.event.InputEvent.SHIFT_MASK) != 0;

            fillCompletionListMenu(menu, editPane, selStart, showAllTags);

            // An empty menu means nothing can be inserted here, for example when the pane has no
            // current node; the user gets a beep instead of an empty popup.
            if (menu.getItemCount() > 0) {
                try {
                    Rectangle caretLoc = editPane.modelToView(selStart);
                    // The popup's top-left corner is placed just below the caret rectangle at the
                    // selection start.
                    popupMenu.show(editPane, caretLoc.x, caretLoc.y+caretLoc.height);
                }
                catch (BadLocationException exc) {
                    // normally this never occurs because selStart is a valid position.
                    throw new RuntimeException(exc);
                }
            }
            else {
                editPane.getToolkit().beep();
            }



        }
    }



    /**
     * Fill the skeleton completion list menu content.
     * @param completionListMenu  the menu which should be filled
     * @param editPane  the edit pane associated with the menu
     * @param pos  the position inside the edit pane, where the menu was activated
     * @param showAllTags  if true, all tags of the DTD are shown,
     *                     if false only the tag allowed in the context of the current cursor shown
     */
    public static void fillCompletionListMenu(JMenu completionListMenu, StructureEditPane editPane,
                                              int pos, boolean showAllTags) {

        // Without a current node the menu is left untouched, which makes the calling action beep.
        if (editPane.getCurrentNode() == null) {
            // probably no edit context?
            return;
        }

        // A non-empty selection limits snippets to those with a selection element and hides the
        // special character section entirely.
        int selStart = editPane.getSelectionStart();
        int selEnd   = editPane.getSelectionEnd();

        StructureModel model = editPane.getModel();
        StructuredDocument document = model.getStructuredDocument();

        // The enclosing node decides which content spec, allowable tokens and snippet parent
        // restrictions apply.
        StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(document, pos, pos);
        String enclosingElementName = enclosingNode.getElementName();

        // Null means no context filtering; getCompletionElementStrings then falls back to all
        // allowable tokens of the enclosing element.
        Set<Object> followSet = null;
        if (!showAllTags) {
            Matcher contentSpec = model.getEditDef().getContentSpec(enclosingElementName);

            // Copies the enclosing element's content from its start up to pos, so the matcher sees
            // only what comes before the insertion point.
            ElementContentNode content =
                    StructuredDocumentUtil.copy(document, enclosingNode.getContentStartOffset(), pos);

            List<Token> tokens = Util.getTokens(content, model.getEditDef());
            // first try direct structure context to detect allowable tags
            followSet = contentSpec != null ? contentSpec.getFollowSet(tokens) : null;
        }


        // elements
        List<MenuHierarchyItem> menuItemList = getCompletionElementMenuItems(
            editPane, pos, model, document, enclosingElementName, followSet);


        // Element items are added unsorted because getCompletionElementStrings has already ordered
        // them by display name.
        String sectionTitle = StructureEditor.localizer.getLocalizedString("insert-elements-title");
        addMenuItems(completionListMenu, menuItemList, sectionTitle, /*sort=*/false);


        // A new list is needed because addMenuItems moves the previous items into the menu.
        menuItemList = MiscUtil.newArrayList();

        // snippets

        List<Snippet> menuSnippets = new ArrayList<Snippet>();

        // A snippet is offered only when it has both a title and a menu path and passes the
        // selection and parent checks below.
        for (Snippet snippet : model.getEditDef().getSnippetMap().values()) {
            if (snippet.getTitle() != null) {
                if (snippet.getMenuPath() != null) {

                    // With a selection, only snippets that have a selection element are offered;
                    // with an empty selection every titled snippet with a menu path may qualify.
                    if (   selEnd == selStart
                        || snippet.hasSelectionElement()
                        ) {

                        if (false && showAllTags) {
                            Matcher contentSpec = model.getEditDef().getContentSpec(enclosingElementName);

                            ElementContentNode content =
                                    StructuredDocumentUtil.copy(document, enclosingNode.getContentStartOffset(), pos);
                            List<Token> contentTokens = Util.getTokens(content, model.getEditDef());

                            ElementContentNode snippetContent = snippet.createContentInfo(editPane, null).content;
                            List<Token> snippetTokens = Util.getTokens(snippetContent, model.getEditDef());


                            List<Token> tokens = join(contentTokens, snippetTokens);

                            followSet = contentSpec != null ? contentSpec.getFollowSet(tokens) : null;

                            if (followSet != null && followSet.isEmpty()) {
                                continue;
                            }

                        }
                        else {
                            // A snippet that restricts its allowable parent element names is
                            // skipped when the enclosing element is not among them; null means no
                            // restriction.
                            if (snippet.getAllowableParentElementNamesOpt() != null
                                       && !snippet.getAllowableParentElementNamesOpt().contains(enclosingElementName)
                                       ) {
                                continue;
                            }
                        }

                        menuSnippets.add(snippet);
                    }

                }
            }
        }


        // The snippet is captured per item, and each action inserts it through the edit pane using
        // the current selection at click time.
        for (final Snippet snippet : menuSnippets) {
            JMenuItem menuItem = new JMenuItem(
                new AbstractAction(snippet.getTitle()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        editPane.insertSnippet(snippet, null, true);
                    }
                });



            // The snippet's menu path places the item inside the section's submenu hierarchy.
            MenuHierarchyItem mhi = createMenuHierarchyItem(menuItem, snippet.getMenuPath());

            menuItemList.add(mhi);
        }

        sectionTitle = StructureEditor.localizer.getLocalizedString("insert-snippets-title");
        // Snippet entries are sorted within their hierarchy, unlike the element section.
        addMenuItems(completionListMenu, menuItemList, sectionTitle, /*sort=*/true);



        // special char
        // ------------

        if (selStart == selEnd) {

            // Text insertion is decided separately from elements: special characters are offered
            // only with an empty selection and only where character data may appear.
            boolean textAllowed = false;

            if (!showAllTags) {
              // first try direct structure context to detect allowable tags
              Matcher contentSpec = model.getEditDef().getContentSpec(enclosingElementName);

              ElementContentNode content =
                  StructuredDocumentUtil.copy(document, enclosingNode.getContentStartOffset(), pos);

              List<Token> contentTokens = Util.getTokens(content, model.getEditDef());
              // Appending a #PCDATA token asks whether text may follow the existing content; join
              // merges it with a trailing #PCDATA, so [p, #PCDATA] plus [#PCDATA] stays [p,
              // #PCDATA].
              List<Token> tokens = join(contentTokens, Collections.singletonList(Util.createToken("#PCDATA")));
              // first try direct structure context to detect allowable tags
              followSet = contentSpec != null ? contentSpec.getFollowSet(tokens) : null;

              // An empty follow set after the appended text is taken to mean text is not allowed
              // here; a null follow set, such as when there is no content spec, allows it.
              textAllowed = followSet == null || !followSet.isEmpty();
            }
            else {
              // In show-all mode, text is allowed when the element's allowable tokens include
              // #PCDATA, or when no allowable token set exists at all.
              Set<Object> allowableTokens = model.getEditDef().getAllowableTokens(enclosingElementName);
              textAllowed = allowableTokens == null || allowableTokens.contains("#PCDATA");
            }


            if (textAllowed) {
                menuItemList = MiscUtil.newArrayList();
                TextContentManager textContentManager = document.getTextContentManager();

                List<UnicodeCharacterDef> specialCharDefList = textContentManager.getUnicodeCharacterDefs();
                // A null or empty definition list still leads to addMenuItems, which adds nothing
                // for an empty item list.
                if (specialCharDefList != null && specialCharDefList.size() > 0) {
                    for (UnicodeCharacterDef ucd : specialCharDefList) {
                        JMenuItem menuItem = new JMenuItem(
                            new InsertSpecialCharAction(ucd, editPane));


                        // Each character definition carries its own menu path, which places it in
                        // the submenu hierarchy.
                        MenuHierarchyItem mhi = createMenuHierarchyItem(menuItem, ucd.menuPath);

                        menuItemList.add(mhi);
                    }
                }

                sectionTitle = StructureEditor.localizer.getLocalizedString("insert-special-characters-title");
                addMenuItems(completionListMenu, menuItemList, sectionTitle, /*sort=*/false);
            }
        }
    }


    /**
     * @param editPane
     * @param pos
     * @param showAllTags
     * @return not null, maybe empty, list with the allowed element names
     */
    private static List<String> completionElementStrings(StructureEditPane editPane,
                                                         int pos, boolean showAllTags) {
        // Uses the same follow-set computation as fillCompletionListMenu but returns plain element
        // names; the inline completion popup calls this method.
        StructureModel model = editPane.getModel();
        StructuredDocument document = model.getStructuredDocument();

        StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(document, pos, pos);
        String enclosingElementName = enclosingNode.getElementName();

        Set<Object> followSet = null;
        if (!showAllTags) {
            Matcher contentSpec = model.getEditDef().getContentSpec(enclosingElementName);

            ElementContentNode content =
                    StructuredDocumentUtil.copy(document, enclosingNode.getContentStartOffset(), pos);

            List<Token> tokens = Util.getTokens(content, model.getEditDef());
            // first try direct structure context to detect allowable tags
            followSet = contentSpec != null ? contentSpec.getFollowSet(tokens) : null;
        }
        return getCompletionElementStrings(model, enclosingElementName, followSet);
    }

    /**
     * @param model
     * @param enclosingElementName
     * @param followSet
     * @return not null, maybe empty, list with the found element names
     */
    private static List<String> getCompletionElementStrings(StructureModel model,
        String enclosingElementName, Set<Object> followSet) {

        // The follow set may also contain non-element tokens such as #PCDATA; they are dropped
        // below because only the edit definition's element names are checked against it.
        Collection<Object> expectedTokenNames = followSet;
        if (expectedTokenNames == null) {
            // without a follow set fall back to all allowable tokens
            expectedTokenNames = model.getEditDef().getAllowableTokens(enclosingElementName);
        }

        List<String> sortedElementNameList = new ArrayList<String>();

        // Returns an empty list when there is neither a follow set nor an allowable token set, or
        // when either one is empty.
        if (expectedTokenNames != null && expectedTokenNames.size() > 0) {

            for (String elementName : model.getEditDef().getElementNames()) {

                if (expectedTokenNames.contains(elementName)) {
                    sortedElementNameList.add(elementName);
                }
            }

            // Names are ordered by their style sheet display name, falling back to the element
            // name; elements "b" and "a" shown as "Zeta" and "Alpha" come out as a, b.
            Collections.sort(sortedElementNameList, new Comparator<String>()  {
                    @Override
                    public int compare(String o1, String o2) {
                        // The style sheet is looked up on every comparison rather than once before
                        // sorting.
                        StyleSheet styleSheet = model.getEditDef().getStyleSheet();
                        return tagDisplayName(styleSheet, o1).compareTo(tagDisplayName(styleSheet,o2));
                    }
                    private String tagDisplayName(StyleSheet styleSheet, String elementName) {
                        return styleSheet.getProperty(elementName, StyleSheet.TAG_DISPLAY_NAME, elementName);
                    }
            });

        }
        return sortedElementNameList;
    }


    /**
     * Turns the allowed element names into menu items carrying color icons; each item's action
     * inserts the element at pos, the position the menu was built for, rather than the caret
     * position at click time.
     */
    private static List<MenuHierarchyItem> getCompletionElementMenuItems(final StructureEditPane editPane,
    final int pos, final StructureModel model, final StructuredDocument document,
    String enclosingElementName, Set<Object> followSet
    ) {

        List<MenuHierarchyItem> menuItemList = MiscUtil.newArrayList();

        // Returns an empty list when the pane has no current node, so callers get no items.
        if (editPane.getCurrentNode() == null) {
            // probably no edit context?
            return menuItemList;
        }


        List<String> sortedElementNameList = getCompletionElementStrings(model, enclosingElementName, followSet);

        for (String elementName : sortedElementNameList) {

            // The display name is final because the anonymous action below uses it as its label.
            final String tagDisplayName = model.getEditDef().getStyleSheet().getProperty(elementName, StyleSheet.TAG_DISPLAY_NAME, elementName);
            Color color = model.getEditDef().getStyleSheet().getProperty(elementName, StyleSheet.TAG_COLOR, StyleSheet.DEFAULT_TAG_COLOR);

            final String tag = elementName;

            JMenuItem menuItem = new JMenuItem(
                        new AbstractAction(tagDisplayName, new ColorIconWrapper(ColorIcon.get8x8ColorIcon(color))) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                int selEnd   = editPane.getSelectionEnd();
                                int selStart = editPane.getSelectionStart();
                                // With a selection, the selected range is wrapped in a new node of
                                // this tag through the document controller.
                                if (selEnd != selStart) {
                                    document.getController().addNode(tag, selStart, selEnd);
                                }
                                else {
                                    // With no selection, the tag's default content replaces the
                                    // empty range at pos, which is an insertion.
                                    ElementContentProvider content = StructuredDocumentUtil.getDefaultContentForTag(tag, model.getEditDef());
                                    document.getController().replaceContent(content, pos, pos);

                                    // Caret moves only for tags with both a start and an end tag,
                                    // putting it one character past pos.
                                    if (StructuredDocumentUtil.hasStartAndEndTag(model.getEditDef(), tag)) {
                                        // after >
                                        editPane.setCaretPosition(pos+1);
                                    }
                                }

                            }
                        });

            // Elements without a MENU_PATH property go under "/", the top level of the section.
            String menuPathStr = model.getEditDef().getStyleSheet().getProperty(elementName, StyleSheet.MENU_PATH, "/");

            MenuHierarchyItem mhi = createMenuHierarchyItem(menuItem, menuPathStr);

            menuItemList.add(mhi);
        }
        return menuItemList;
    }




    /**
     * Adds a titled section with the given items to the menu, preceded by a separator if the menu is not empty.
     */
    private static void addMenuItems(JMenu completionListMenu, List<MenuHierarchyItem> menuItemList,
                                     String sectionTitle, boolean sort) {
        // An empty item list adds nothing, not even the title, so sections only appear when they
        // have entries.
        if (menuItemList.size() > 0) {

            // A separator is only needed between sections, never before the first one.
            if (completionListMenu.getItemCount() > 0) {
                completionListMenu.add(new JSeparator());
            }
            completionListMenu.add(new SeparatorJMenuItem(sectionTitle));


            // The hierarchy is built in a scratch menu so submenus can be created and optionally
            // sorted before being moved into the real menu.
            JMenu tmpMenu = new JMenu();
            createMenuHierarchy(tmpMenu, menuItemList);

            if (sort) {
                CSSwingUtilities.sortMenuHierarchy(tmpMenu);
            }

            // adding an item to another menu removes it from tmpMenu, so always take the first one
            int itemCount = tmpMenu.getItemCount();
            // Item count is read once before the loop because each add removes an item from
            // tmpMenu; three items means three passes, each taking index 0.
            for (int i=0; i<itemCount; ++i) {
                JMenuItem item = tmpMenu.getItem(0);
                completionListMenu.add(item);
            }
        }

    }

    /**
     * Get the menu hierarchy list of element which are allowed as children at currPos in the edit pane.
     * This method can be used e.g. for drag and drop.
     * @param editPane
     * @param currPos
     * @param showAllTags if true, all tags of the DTD are shown,
     * if false only the tag allowed in the context of the current cursor shown
     * @return not null, maybe empty, list of menu hierarchy items
     */
    public static List<MenuHierarchyItem> completionElementMenuItems(final StructureEditPane editPane,
            final int currPos, boolean showAllTags) {

        // Computes the follow set exactly as fillCompletionListMenu does, then returns only the
        // element items without adding them to any menu.
        StructureModel model = editPane.getModel();
        StructuredDocument document = model.getStructuredDocument();

        StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(document, currPos, currPos);
        String enclosingElementName = enclosingNode.getElementName();

        Set<Object> followSet = null;
        if (!showAllTags) {
            Matcher contentSpec = model.getEditDef().getContentSpec(enclosingElementName);

            ElementContentNode content =
                    StructuredDocumentUtil.copy(document, enclosingNode.getContentStartOffset(), currPos);

            List<Token> tokens = Util.getTokens(content, model.getEditDef());
            // first try direct structure context to detect allowable tags
            followSet = contentSpec != null ? contentSpec.getFollowSet(tokens) : null;
        }
        return getCompletionElementMenuItems(editPane, currPos, model, document, enclosingElementName, followSet);
    }


    /**
     * Concatenates both token lists, collapsing consecutive #PCDATA tokens into one.
     * @param tokens1
     * @param tokens2
     * @return not null
     */
    private static List<Token> join(List<Token> tokens1, List<Token> tokens2) {
        // Tracks whether the previous kept token was #PCDATA so that runs of text tokens collapse
        // into one.
        List<Token> result = MiscUtil.newArrayList();
        boolean isPCDATA = false;
        for (Token t : new ConcIterable<Token>(tokens1, tokens2)) {

            // [#PCDATA, b, #PCDATA] joined with [#PCDATA, c] yields [#PCDATA, b, #PCDATA, c].
            if ("#PCDATA".equals(t.getTokenName())) {
                if (isPCDATA) {
                    continue;
                }
                isPCDATA = true;
            }
            else {
                isPCDATA = false;
            }

            result.add(t);
        }
        return result;
    }



    /**
     * An icon wrapper which always uses 16 pixels width (so names get aligned).
     */
    private static class ColorIconWrapper implements Icon {

        /**
         * Wrapped icon; its own width is used only to center it inside the fixed width.
         */
        private final Icon icon;

        /**
         * Constructor.
         * @param icon
         */
        public ColorIconWrapper(Icon icon) {
            this.icon = icon;
        }

        @Override
        public int getIconWidth() {
            // Fixed width makes item labels start at the same x position whatever the wrapped
            // icon's width.
            return 16;
        }
        @Override
        public int getIconHeight() {
            // Height is passed through from the wrapped icon unchanged.
            return icon.getIconHeight();
        }
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // An 8-pixel icon in the 16-pixel slot is drawn at x + (16 - 8) / 2 = x + 4.
            int xx = x + (getIconWidth() - icon.getIconWidth()) / 2;
            icon.paintIcon(c, g, xx, y);
        }
    }





    /**
     * Handles code completion for a StructureEditPane
     * Shows a popup with suggestions for code completion while typing a tag name
     *
     */
    public static class TextPaneCodeCompletion {

        /**
         * ElementItem
         *
         * An item in the code completion popup
         */
        private class ElementItem {
            /**
             * Icon, element name and display name are fixed when the item is built; only the
             * display name and icon are used by the renderer.
             */
            protected Icon icon;
            protected String elementName;
            protected String displayName;

            public ElementItem(String elementName) {
                this.elementName = elementName;
                // Non-static inner class: the outer model's style sheet supplies the display name
                // and color.
                displayName = model.getEditDef().getStyleSheet().getProperty(elementName, StyleSheet.TAG_DISPLAY_NAME, elementName);
                Color color = model.getEditDef().getStyleSheet().getProperty(elementName, StyleSheet.TAG_COLOR, StyleSheet.DEFAULT_TAG_COLOR);
                icon = new ColorIconWrapper(ColorIcon.get8x8ColorIcon(color));
            }
        }

        /**
         * ElementListRenderer
         *
         * The renderer to render an ElementItem
         */
        private class ElementListRenderer extends DefaultListCellRenderer {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The default renderer's label supplies selection colors and focus border; only
                // its text and icon are replaced.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                ElementItem elementItem = (ElementItem) value;
                label.setIcon(elementItem.icon);
                label.setText(elementItem.displayName);
                return label;
            }
        }

        /**
         * SuggestionPanel
         *
         * Creates and manages the code completion popup menu
         */
        private class SuggestionPanel {
            /**
             * Popup holding the list; created in the constructor and hidden through hide.
             */
            private JPopupMenu popupMenu;

            private JList list;

            /**
             * Caret position when the popup was created; insertSuggestion measures the typed
             * prefix back from it.
             */
            protected int position;

            public SuggestionPanel(StructureEditPane textarea, int position, Rectangle location, List<ElementItem> elemetList){
                this.position = position;

                popupMenu = createSuggestionPopupMenu(position, elemetList);
                if(popupMenu != null){
                    // The popup is anchored at the caret rectangle's x and just below the
                    // rectangle, offset by the pane's baseline value for a zero-sized area.
                    popupMenu.show(textarea, location.x, textarea.getBaseline(0, 0) + location.y + location.height);
                }
            }

            /**
             * Clears the outer suggestion field only when it still refers to this panel, so hiding
             * an old panel cannot drop a newer one.
             */
            public void hide(){
                popupMenu.setVisible(false);
                if(suggestion == this){
                    suggestion = null;
                }
            }


            /**
             * Creates the suggestion popup menu listing the given elements
             *
             * @param position
             * @param elemetList
             * @return the popup menu
             */
            private JPopupMenu createSuggestionPopupMenu(int position, List<ElementItem> elemetList){
                list = new JList(elemetList.toArray(new ElementItem[0]));
                // Only one element can be chosen, so getSelectedValue in insertSuggestion returns
                // at most one item.
                list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                list.setCellRenderer(new ElementListRenderer());

                list.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Double-click inserts the selected element.
                        if(e.getClickCount() == 2){
                            insertSuggestion();
                        }
                    }
                });
                list.addKeyListener(new KeyListener() {

                    @Override public void keyTyped(KeyEvent e) {
                        // Enter typed while the list has focus inserts the selected element.
                        if(e.getKeyChar() == '\n'){
                            insertSuggestion();
                        }
                    }

                    @Override public void keyPressed(KeyEvent e) {

                    }

                    @Override public void keyReleased(KeyEvent e) {

                        // Escape released in the list closes the popup.
                        if(e.getKeyCode()==KeyEvent.VK_ESCAPE && suggestion!= null){
                            hideSuggestion();
                        }
                    }

                });

                JPopupMenu menu = new JPopupMenu();
                menu.add(list);

                return menu;
            }



            /**
             * With no selection the index is -1, so the first Up selects index 0; Up at the top
             * stays at 0.
             */
            public void moveUp(){
                list.requestFocus();
                int index = Math.max(list.getSelectedIndex() - 1, 0);
                selectIndex(index);
            }

            /**
             * With no selection the first Down also selects index 0; Down at the end stays at the
             * last index.
             */
            public void moveDown(){
                list.requestFocus();
                int index = Math.min(list.getSelectedIndex() + 1, list.getModel().getSize()-1);
                selectIndex(index);
            }

            /**
             * Caret position is recorded before selecting and reapplied on the event thread after
             * queued events run, so changing the list selection does not leave the caret moved.
             */
            private void selectIndex(final int index){
                final int position = textPane.getCaretPosition();
                list.setSelectedIndex(index);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        textPane.setCaretPosition(position);
                    }
                });
            }

        }

        /**
         * Panel currently shown, or null; the key listeners test it to decide between navigating
         * the popup and recomputing suggestions.
         */
        private SuggestionPanel suggestion;

        private StructureEditPane textPane;

        /**
         * Text typed after the last '<', stored by showSuggestion and read later by
         * insertSuggestion to size the replaced range.
         */
        private String subWord = null;

        /**
         * Length of the longest display name; limits how far back getLastTagPreffix looks for '<'.
         */
        private int maxTagLength = 0;

        private final StructureModel model;


        /**
         * shows the suggestion popup later on the event dispatch thread
         */
        protected void showSuggestionLater() {
            // Deferred so the key event that triggered it has finished updating the document and
            // caret before the prefix is read.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showSuggestion();
                }
            });
        }

        /**
         * shows the suggestion popup menu at the current cursor position
         */
        protected void showSuggestion() {
            // Any popup already shown is closed first, so at most one suggestion panel exists at a
            // time.
            hideSuggestion();

            int position = textPane.getCaretPosition();
            subWord = getLastTagPreffix();
            // No '<' within the search window (or a bad caret position) means there is no tag
            // being typed and no popup.
            if (subWord == null) {
                return;
            }

            // Offset of the '<' itself: selection start 20 with prefix "pa" gives 20 - 3 = 17,
            // clamped to 0, so the allowed elements are those valid before the tag.
            int pos = Math.max(0, textPane.getSelectionStart()-(subWord.length()+1));
            List<String> sortedElementNameList = CompletionListSupport.completionElementStrings(textPane, pos, /*showAllTags=*/false);


            List<ElementItem> elemetList = new ArrayList<ElementItem>();
            for (String element : sortedElementNameList) {

                String displayName = model.getEditDef().getStyleSheet().getProperty(element, StyleSheet.TAG_DISPLAY_NAME, element);
                // Matching is case-insensitive on the display name prefix; prefix "PA" matches a
                // tag shown as "para".
                if(displayName.toLowerCase().startsWith(subWord.toLowerCase())){
                    elemetList.add(new ElementItem(element));
                }
            }

            // No matching element means no popup, and suggestion stays null after the earlier
            // hide.
            if(elemetList.size() == 0){
                return;
            }
            Rectangle location;
            try {
                location = textPane.modelToView(position);
            } catch (BadLocationException e) {
                e.printStackTrace();
                return;
            }

            // The stored position is the caret at this moment, not the '<' offset computed above.
            suggestion = new SuggestionPanel(textPane, position, location, elemetList);
            // Focus is pulled back to the text pane at once and again after pending events, so
            // typing continues in the pane while the popup is open; on Windows requestFocus is
            // also called.
            final boolean isWindows = AppEnvironment.isWindows();
            if (isWindows) {
                textPane.requestFocus();
            }
            textPane.requestFocusInWindow();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (isWindows) {
                        textPane.requestFocus();
                    }
                    textPane.requestFocusInWindow();
                }
            });

        }

        /**
         * @return returns the text between '<' and current cursor position
         */
        private String getLastTagPreffix() {
            // Only text before the caret is read, so anything after the cursor never affects the
            // prefix.
            int carretPosition = textPane.getCaretPosition();
            String textPaneText;
            try {
                textPaneText = textPane.getDocument().getText(0, carretPosition);
            } catch (BadLocationException e) {
                return null;
            }
            // smallest element name is 'x', so only check the last (maxTagLength + '</' + 1)
            String text = textPaneText.substring(Math.max(0,carretPosition-(maxTagLength+3)),carretPosition);

            // The last '<' wins; with window text "x<a <pa" the prefix is "pa".
            int lastIndexOf = text.lastIndexOf('<');
            if (lastIndexOf < 0) {
                return null;
            }
            // Everything after the '<' is returned, which is empty when the caret sits directly
            // after '<'.
            return text.substring(lastIndexOf + 1, text.length());
        }

        /**
         * Null-safe wrapper used by the key listeners and insertSuggestion.
         */
        private void hideSuggestion(){
            if(suggestion != null){
                suggestion.hide();
            }
        }

        private void insertSuggestion() {
            // Nothing happens unless a popup exists and an item is selected.
            if (suggestion == null || suggestion.list.getSelectedValue() == null) {
                return;
            }
            // Selected item and position are read before hiding, because hiding can clear the
            // suggestion field.
            final ElementItem selectedSuggestion = (ElementItem) suggestion.list.getSelectedValue();
            final int position = suggestion.position;
            hideSuggestion();

            // do insert requests async that popup don't block events for editpane
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    StructuredDocument document = model.getStructuredDocument();
                    // Range covers the '<' and the typed prefix: position 20 with "pa" replaces
                    // offsets 17 to 20, that is "<pa".
                    int startIndex = Math.max(position - subWord.length()-1, 0);
                    int endIndex = startIndex + subWord.length() + 1;
                    ElementContentProvider content = StructuredDocumentUtil.getDefaultContentForTag(selectedSuggestion.elementName, model.getEditDef());
                    // Default content for the chosen tag replaces the typed '<' and prefix in one
                    // controller call.
                    document.getController().replaceContent(content, startIndex, endIndex);

                    try {
                        if (StructuredDocumentUtil.hasStartAndEndTag(model.getEditDef(), selectedSuggestion.elementName)) {
                            // Caret goes to position - prefix length, which is the replaced
                            // range's start plus one, the same offset the menu action uses after
                            // inserting a tag with start and end tags.
                            textPane.setCaretPosition(position- subWord.length());
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            });

        }

        public TextPaneCodeCompletion(StructureEditPane textPane, StructureModel model ) {
            this.textPane = textPane;
            this.model = model;

            // The maximum length is computed once, at construction, from the display names of all
            // tags of the edit definition. It bounds how far back
            // getLastTagPreffix searches for '<'.
            for (String element : model.getEditDef().getElementNames()) {
                String displayName = model.getEditDef().getStyleSheet().getProperty(element, StyleSheet.TAG_DISPLAY_NAME, element);
                if(displayName.length()>maxTagLength){
                    maxTagLength = displayName.length();
                }
            }



            // Suggestions are driven from key releases on the text pane itself; the list's own
            // listeners handle Enter and Escape once it has focus.
            textPane.addKeyListener(new KeyListener() {

                @Override public void keyTyped(KeyEvent e) {

                }

                @Override public void keyReleased(KeyEvent e) {
                    // Up and Down move the list selection only while a popup is open; otherwise
                    // they fall through and recompute suggestions.
                    if (e.getKeyCode()==KeyEvent.VK_DOWN && suggestion != null) {
                        suggestion.moveDown();
                    }
                    else if (e.getKeyCode()==KeyEvent.VK_UP && suggestion != null) {
                        suggestion.moveUp();
                    }
                    else if (e.getKeyCode()==KeyEvent.VK_ESCAPE && suggestion != null) {
                        hideSuggestion();
                    }
                    else{
                        // Any other key, including ordinary typing, schedules a fresh suggestion
                        // computation.
                        showSuggestionLater();
                    }
                }

                @Override public void keyPressed(KeyEvent e) {

                }
            });
        }



    }




}
