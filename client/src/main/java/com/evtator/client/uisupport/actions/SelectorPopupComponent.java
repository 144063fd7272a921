/*
 * Wraps a JComboBox as the popup component of a PopupUIAction. User selections are forwarded to
 * the action's itemSelected. A flag suppresses the combo box's own action events while the item
 * list is rebuilt programmatically.
 */
package com.evtator.client.uisupport.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Combo box popup component that reports selections to a {@link PopupUIAction}.
 */
public final class SelectorPopupComponent<T> implements PopupUIAction.PopupComponent<T>, ActionListener
{
    private final PopupUIAction<T>  uiAction;
    private final JComboBox                     popup;
    /**
     * True only while setItems repopulates the combo box. The combo box fires action events when
     * items are removed, added or selected, and those must not reach the action.
     */
    private boolean                             ignoreEvents;
    
    public SelectorPopupComponent(PopupUIAction<T> uiAction)
    {
        this(uiAction, null, null);
    }

    public SelectorPopupComponent(PopupUIAction<T> uiAction, Collection<T> items, T selectedItem)
    {
        this.uiAction = uiAction;
        popup = new JComboBox<>();
        if (items != null && !items.isEmpty()) {
            for (T item : items) {
                popup.addItem(item);
            }
            // A null selectedItem keeps the combo box's own default selection.
            if (selectedItem != null)
                popup.setSelectedItem(selectedItem);
        }
        // The listener is attached only after the initial fill, so building the component never
        // reports a selection.
        popup.addActionListener(this);
    }

    @Override
    public JComponent getComponent()
    {
        return popup;
    }

    @Override
    public void setItems(Collection<T> items, T selectedItem)
    {
        ignoreEvents = true;
        popup.removeAllItems();
        if (items != null && !items.isEmpty()) {
            for (T item : items) {
                popup.addItem(item);
            }
            // Selection is applied only when items exist. With a null or empty collection, the box
            // is simply left empty.
            popup.setSelectedItem(selectedItem);
        }
        ignoreEvents = false;
    }

    @SuppressWarnings("unchecked")
	@Override
    public final void actionPerformed(ActionEvent e)
    {
        if (!ignoreEvents) {
            // The cast is unchecked because the raw JComboBox returns Object, but every item added
            // comes from a Collection<T>.
            T item = (T)popup.getSelectedItem();
            uiAction.itemSelected(item);
        }
    }

    public void setSelectedIndex(int index)
    {
        // Unlike setItems, this runs without ignoreEvents, so a change of selection here is
        // reported to the action.
        popup.setSelectedIndex(index);
    }

    public void setSelectedValue(T item)
    {
        popup.setSelectedItem(item);
    }

}
