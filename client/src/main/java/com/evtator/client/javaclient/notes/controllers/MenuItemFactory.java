/*
 * Builds the popup menu items for editing, creating and deleting notes, each labelled with a
 * localized string from the session. Each method uses the selection size, the user's permissions
 * and the asset's check-out state to decide whether its item is enabled. The given listener is
 * attached only to enabled items, so a disabled item never carries a controller.
 */
package com.evtator.client.javaclient.notes.controllers;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.support.application.ApplicationSession;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenuItem;

/**
 * Helper Factory for creation of editing menu-Items.
 */
public class MenuItemFactory {

    public static JMenuItem createEditItem(NoteContext context, ActionListener editItemController, NoteSelectionModel selectionModel) {
        JMenuItem editItem = new JMenuItem(ApplicationSession.getSession().getLocalizedString("quickview-note-edit"));
        // Two or more selected notes disable editing. With zero or one selected, either EDIT_NOTE
        // or READ_NOTE permission enables the item with the same listener.
        if (selectionModel.size() >= 2) {
            editItem.setEnabled(false);
        } else {
            if (NotesHelper.hasPermisson(context, UserAction.EDIT_NOTE, null, context.getAppSession().getUserID())) {
                editItem.addActionListener(editItemController);
                editItem.setEnabled(true);
            } else if (NotesHelper.hasPermisson(context, UserAction.READ_NOTE, null, context.getAppSession().getUserID())) {
                editItem.addActionListener(editItemController);
                editItem.setEnabled(true);
            } else {
                editItem.setEnabled(false);
            }
        }
        return editItem;
    }

    public static JMenuItem createCreateItem(NoteContext context, ActionListener createItemController) {
        JMenuItem createItem = new JMenuItem(ApplicationSession.getSession().getLocalizedString("quickview-note-create"));
        context.getAssetRef().getAsset().isCheckedout();
        // Creating needs CREATE_NOTE permission and an asset that is not checked out. For example,
        // a permitted user whose asset is checked out gets a disabled item.
        if (NotesHelper.hasPermisson(context, UserAction.CREATE_NOTE, null, context.getAppSession().getUserID()) && !context.getAssetRef().getAsset().isCheckedout()) {
            createItem.setEnabled(true);
            createItem.addActionListener(createItemController);
        } else {
            createItem.setEnabled(false);
        }
        return createItem;
    }

    public static JMenuItem createDeleteItem(NoteContext context, NoteSelectionModel noteSelectionModel, ActionListener deleteItemController) {
        JMenuItem deleteItem = new JMenuItem(ApplicationSession.getSession().getLocalizedString("quickview-note-delete"));
        List<Note> notes = noteSelectionModel.getSelectedNotes();
        // Unlike the edit and create checks, this permission test receives the selected notes, and
        // the asset must again not be checked out.
        if (NotesHelper.hasPermisson(context, UserAction.DELETE_NOTE, notes, context.getAppSession().getUserID()) && !context.getAssetRef().getAsset().isCheckedout()) {
            deleteItem.setEnabled(true);
            deleteItem.addActionListener(deleteItemController);
        } else {
            deleteItem.setEnabled(false);
        }
        return deleteItem;
    }

}
