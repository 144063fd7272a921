/*
 * Builds a modal dialog with a message, a combo box of relation types and Create, Move and Cancel
 * buttons. Each change of the combo selection re-enables or disables Move against the set of
 * movable types. Create and Move store the current selection and the move flag, then dispose the
 * dialog. Cancel only disposes it, so the result stays null. Because the dialog is application
 * modal, setVisible(true) blocks until it closes, and the caller reads getResult and move
 * afterwards.
 */
package com.evtator.client.uisupport.dialogs;

import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog choosing the type of an asset relation to create. For a relation type the
 * selected assets already have, the relation may be moved instead of created.
 */
public class SelectAssetRelDialog<T> extends JDialog {

    /**
     * Items appear in the order of the given list. The first one added becomes selected, so the
     * selection is null only for an empty list.
     */
    private final JComboBox<ItemInfo<T>> itemComboBox = new JComboBox<ItemInfo<T>>();
    /**
     * Kept as a field so updateMoveButton can enable or disable it.
     */
    private final JButton moveButton;
    /**
     * May be null, and then Move stays disabled for every item.
     */
    private final Set<T> moveableRelTypes;

    /** Null until Create or Move is pressed. */
    private ItemInfo<T> result;
    /**
     * Set only by close, and true only if a type was selected.
     */
    private boolean move;

    public SelectAssetRelDialog(String title, String message, List<ItemInfo<T>> items, ItemInfo<T> defaultItem,
            Set<T> moveableRelTypes, Window owner) {
        // Application modality blocks input to all other windows of the application while the
        // dialog is open.
        super(owner, title, ModalityType.APPLICATION_MODAL);
        this.moveableRelTypes = moveableRelTypes;
        ApplicationSession appSession = ApplicationSession.getSession();

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        JLabel label = new JLabel(message);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(label);
        mainPanel.add(Box.createVerticalStrut(10));
        for (ItemInfo<T> item : items) {
            itemComboBox.addItem(item);
        }
        // A non-editable combo box selects only an item equal to one in its list. A defaultItem
        // matching none of them leaves the first item selected.
        if (defaultItem != null) {
            itemComboBox.setSelectedItem(defaultItem);
        }
        itemComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(itemComboBox);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        JButton createButton = new JButton(appSession.getLocalizedString("assetquery-create-user-relation-create"));
        createButton.addActionListener(e -> close(false));
        moveButton = new JButton(appSession.getLocalizedString("assetquery-create-user-relation-move"));
        moveButton.addActionListener(e -> close(true));
        JButton cancelButton = new JButton(appSession.getLocalizedString("cancel"));
        // Cancel, like closing the window, leaves result null and move false.
        cancelButton.addActionListener(e -> dispose());
        getContentPane().add(CSSwingUtilities.createButtonPanel(createButton, moveButton, cancelButton), BorderLayout.SOUTH);
        // Enter triggers Create.
        getRootPane().setDefaultButton(createButton);

        itemComboBox.addActionListener(e -> updateMoveButton());
        // This call is needed because the listener was added after the initial selection was set
        // and has not fired for it.
        updateMoveButton();
        MacUIUtilities.setDialogContentPaneBorder(getContentPane());
        // The dialog is packed before centering, so the centering uses its final size.
        pack();
        UIUtilities.centerOnParentComponent(this, owner);
    }

    /** Move is offered only for a relation type the selected assets have. */
    private void updateMoveButton() {
        ItemInfo<T> selected = getSelected();
        // Move is enabled when the selected item's item is contained in moveableRelTypes. For
        // example, with the set {A} it is enabled for A and disabled for B.
        moveButton.setEnabled(selected != null && moveableRelTypes != null && moveableRelTypes.contains(selected.item));
    }

    @SuppressWarnings("unchecked")
    private ItemInfo<T> getSelected() {
        // getSelectedItem returns Object, hence the unchecked cast.
        return (ItemInfo<T>) itemComboBox.getSelectedItem();
    }

    private void close(boolean move) {
        this.result = getSelected();
        // A Move press with nothing selected still reports false.
        this.move = move && result != null;
        dispose();
    }

    /** The chosen relation type, null if the dialog was cancelled. */
    public ItemInfo<T> getResult() {
        return result;
    }

    /** True if the relation is to be moved instead of created. */
    public boolean move() {
        return move;
    }
}
