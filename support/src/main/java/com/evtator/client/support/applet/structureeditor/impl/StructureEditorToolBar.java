/*
 * Builds the structure editor's non-floating toolbar: optional add-tag and remove-tag buttons, a
 * toggle for the document's hide-tags option, and trailing glue. init fetches the tag action
 * arrays from the edit pane once. Each button click refills one shared popup menu with the actions
 * from its array that are enabled at that moment, then shows the menu below the button.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.option.ui.BooleanSelectorToggleButton;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.util.CSSwingUtilities;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Toolbar for {@link StructureEditor}.
 */
public class StructureEditorToolBar extends JToolBar {

    private StructureEditor editor;
    private JPopupMenu popupMenu;
    private Action[] addTagActions;
    private Action[] removeTagActions;

    public StructureEditorToolBar(StructureEditor editor) {
        this.editor = editor;
        setFloatable(false);
        init();
    }

    private void init() {
        // A null array means no button for that kind of action; an empty array still gets a
        // button, whose popup then stays empty.
        addTagActions = editor.getEditPane().getAddTagActions();
        removeTagActions = editor.getEditPane().getRemoveTagActions();
        popupMenu = new JPopupMenu();

        if (addTagActions != null) {
            add(createAddTagMenu());
        }
        if (removeTagActions != null) {
            add(createRemoveTagMenu());
        }

        add(createShowTagsCheckbox());

        // glue to move controls to the left side.
        add(Box.createHorizontalGlue());
    }

    private JComponent createAddTagMenu() {
        // If the image resource is missing, the icon stays null; since the action name is also
        // null, the button then shows neither text nor image.
        URL url = StructureEditor.class.getResource("res/add-tag.png");
        Icon icon = null;
        if (url != null) {
            icon = new ImageIcon(url);
        }

        Action action = new AbstractAction(null, icon) {

            @Override
            public void actionPerformed(ActionEvent e) {
                showPopupMenu(addTagActions, e);
            }
        };

        JButton result = new JButton(action);
        // Zero margin keeps the icon button compact, and making it non-focusable leaves keyboard
        // focus where it was when the button is clicked.
        result.setMargin(new Insets(0, 0, 0, 0));
        result.setFocusable(false);
        return result;
    }

    private JComponent createRemoveTagMenu() {
        URL url = StructureEditor.class.getResource("res/remove-tag.png");
        Icon icon = null;
        if (url != null) {
            icon = new ImageIcon(url);
        }

        // create remove menu
        Action action = new AbstractAction(null, icon) {

            @Override
            public void actionPerformed(ActionEvent e) {
                showPopupMenu(removeTagActions, e);
            }
        };

        JButton result = new JButton(action);
        result.setMargin(new Insets(0, 0, 0, 0));
        result.setFocusable(false);
        return result;
    }

    private void showPopupMenu(Action[] actions, ActionEvent e) {
        // The popup is cleared on every click because both buttons share it and the actions'
        // enabled state can change between clicks.
        popupMenu.removeAll();
        for (int i = 0; i < actions.length; i++) {
            if (actions[i].isEnabled()) {
                popupMenu.add(actions[i]);
            }
        }
        showPopupMenu(e);
    }

    private void showPopupMenu(ActionEvent e) {
        if (e.getSource() instanceof Component) {
            Component component = (Component) e.getSource();
            // Placed at x 0 and y equal to the source's height, which puts it just below the
            // button's left edge.
            popupMenu.show(component, 0, component.getHeight());
        } else {
            // Without a component source there is no invoker to position against, so the popup is
            // only made visible.
            popupMenu.setVisible(true);
        }
    }

    private JComponent createShowTagsCheckbox() {
        Icon icon = Resources.getIcon("res/remove-tag.png", StructureEditor.class);

        // The toggle is built on the document's hide-tags option and reuses the remove-tag icon,
        // loaded through Resources.
        BooleanSelectorToggleButton c = new BooleanSelectorToggleButton(editor.getStructuredDocument().getHideTagsOption(), icon, null);
        CSSwingUtilities.setupToolbarButton(c);
        return c;
    }
}
