/*
 * Combo box showing the items of a ListItemOption, wrapping each in a ComboboxItem and keeping its
 * selection and the option value in step both ways. Value changes move the selection through
 * updateSelectedValue, and item-list changes rebuild the whole model; in both cases the action
 * listener is switched off so the update does not write back into the option. User selections go
 * through ActionListenerImpl, which writes selectable values into the option and steers away from
 * separators and unselectable items using selectedItemIndex, the last index accepted. dispose
 * removes both listeners registered on the option.
 */
package com.evtator.client.support.applet.option.ui;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.AppletTimer;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.HasDescription;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ListItemOption.Item;
import com.evtator.client.support.applet.option.ListItemOption.ItemList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A combo box tied to a {@link ListItemOption}.
 * - items not selectable by the user are skipped when selected
 * - optionally invisible while there are no items
 */
public class ListItemSelector<T> extends JComboBox {
    private final ListItemOption<T> option;
    private ActionListenerImpl actionListener;
    /**
     * Index of the last accepted selection, used to tell a one-step move down from a one-step move
     * up.
     */
    private int selectedItemIndex;
    private final boolean isAllwayVisible;
    private VarChangeListener optionChangeListener;
    private ChangeListener itemListChangeListener;

    public ListItemSelector(ListItemOption<T> option) {
        this(option, true);
    }

    /**
     * @param allwaysVisible if false, combobox is visible only if there exists some option to select
     */
    public ListItemSelector(ListItemOption<T> option, boolean allwaysVisible) {
        super(createItemArray(option));
        this.option = option;
        this.isAllwayVisible = allwaysVisible;
        if (!isAllwayVisible) {
            // Hidden from the start when the option has no items and visibility is not forced.
            setVisible(getItemCount() != 0);
        }
        // Workaround for Synthetica on Mac
        if (AppEnvironment.isMacintosh() && AppEnvironment.isSynthetica()) {
            setFocusable(false);
            setLightWeightPopupEnabled(false);
        }
        actionListener = new ActionListenerImpl();
        addActionListener(actionListener);
        // Runs after the listener exists because updateSelectedValue sets its disabled flag.
        updateSelectedValue();
        optionChangeListener = new VarChangeListener() {
            @Override
            public void varChanged(IVar var) {
                updateSelectedValue();
                if (!isAllwayVisible) {
                    setVisible(getItemCount() != 0);
                }
            }
        };
        option.addChangeListener(optionChangeListener);
        itemListChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Object[] itemArray = createItemArray(option);
                // Items are rebuilt from the option's current list, since ComboboxItem wraps each
                // Item once, and selection is restored afterwards from the option value.
                setModel(new DefaultComboBoxModel<Object>(itemArray));
                updateSelectedValue();
                if (!isAllwayVisible) {
                    setVisible(getItemCount() != 0);
                }
            }
        };
        option.addItemListChangeListener(itemListChangeListener);
        final ListCellRenderer origRenderer = getRenderer();
        setRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                ComboboxItem item = (ComboboxItem) value;
                // Unselectable items are drawn without selection or focus highlight even when
                // hovered.
                if (item != null && !item.item.isSelectableByUser()) {
                    isSelected = false;
                    cellHasFocus = false;
                }
                Component c = origRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (c instanceof JLabel) {
                    ((JLabel) c).setHorizontalAlignment(JLabel.LEFT);
                }
                if (item != null && !item.item.isSelectableByUser()) {
                    // Unselectable items are greyed, and separators are additionally centred.
                    c.setForeground(Colors.getForeground(6));
                    if (!item.item.hasValue() && c instanceof JLabel) {
                        ((JLabel) c).setHorizontalAlignment(JLabel.CENTER);
                    }
                }
                if (c instanceof JComponent) {
                    if (value instanceof HasDescription) {
                        ((JComponent) c).setToolTipText(((HasDescription) value).getDescription());
                    } else {
                        ((JComponent) c).setToolTipText(null);
                    }
                }
                return c;
            }
        });
    }

    public static <T> ListItemSelector<T> create(ListItemOption<T> option) {
        return new ListItemSelector<T>(option);
    }

    public static <T> ListItemSelector<T> create(ListItemOption<T> option, boolean allwaysVisible) {
        return new ListItemSelector<T>(option, allwaysVisible);
    }

    public ListItemOption<T> getOption() {
        return option;
    }

    /**
     * Selects the first value item equal to the option value; if none matches, the selection and
     * selectedItemIndex stay as they were.
     */
    private void updateSelectedValue() {
        for (int i = 0; i < getItemCount(); i++) {
            ComboboxItem comboboxItem = (ComboboxItem) getItemAt(i);
            if (comboboxItem.item.hasValue() && ListItemOption.isEqual(comboboxItem.item.getValue(), option.getValue())) {
                // Disabling the listener stops the programmatic selection from being handled as a
                // user choice and written back into the option.
                actionListener.disabled = true;
                try {
                    setSelectedIndex(i);
                    selectedItemIndex = i;
                } finally {
                    actionListener.disabled = false;
                }
                return;
            }
        }
    }

    /**
     * Wraps every item, separators included, so combo indexes match option item indexes one to
     * one.
     */
    private static <T> Object[] createItemArray(ListItemOption<T> option) {
        List<Item<T>> items = option.getItems();
        Object[] result = new Object[items.size()];
        for (int i = 0; i < items.size(); i++) {
            result[i] = new ComboboxItem(items.get(i));
        }
        return result;
    }

    private static class ComboboxItem {
        Item<?> item;

        public ComboboxItem(Item<?> item) {
            this.item = item;
        }

        @Override
        public String toString() {
            return "" + item;
        }
    }

    private class ActionListenerImpl implements ActionListener {
        public boolean disabled;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (disabled) {
                return;
            }
            try {
                ComboboxItem comboboxItem = (ComboboxItem) getSelectedItem();
                int newIndex = getSelectedIndex();
                if (comboboxItem == null) {
                    return;
                }
                if (!comboboxItem.item.isSelectableByUser()) {
                    // Example: items [sep A, V1, V2, sep B, V3, V4] with V2 accepted at index 2;
                    // moving down onto sep B at 3 selects index 4, moving up from V1 onto sep A at
                    // 0 has nowhere to go and returns to 1, and any larger jump also reverts to
                    // the last accepted index.
                    if (newIndex == selectedItemIndex + 1 && newIndex + 1 < getItemCount() && isItemSelectableAtIndex(newIndex + 1)) {
                        // This selection change fires actionPerformed again, and that nested call
                        // writes V3 into the option.
                        setSelectedIndex(newIndex + 1);
                    } else if (newIndex == selectedItemIndex - 1 && newIndex - 1 >= 0 && isItemSelectableAtIndex(newIndex - 1)) {
                        setSelectedIndex(newIndex - 1);
                    } else {
                        setSelectedIndex(selectedItemIndex);
                    }
                } else {
                    // The cast is needed because ComboboxItem holds an Item<?>; setValue cannot
                    // fail here because the item came from the option's own list.
                    option.setValue(cast(comboboxItem.item).getValue());
                    selectedItemIndex = newIndex;
                }
            } finally {
                // Records whichever index the steering above ended on, so the next step is
                // measured from it.
                selectedItemIndex = getSelectedIndex();
            }
        }
    }

    /**
     * Precondition: index must lie within 0 to getItemCount() - 1.
     */
    private boolean isItemSelectableAtIndex(int index) {
        ComboboxItem item = (ComboboxItem) getItemAt(index);
        return item.item.isSelectableByUser();
    }

    // unsafe cast
    @SuppressWarnings("unchecked")
    private ListItemOption.Item<T> cast(Item<?> item) {
        return (Item<T>) item;
    }

    @Override
    public Dimension getMaximumSize() {
        // Returning the preferred size keeps layouts that honour maximum size from stretching the
        // combo box.
        return getPreferredSize();
    }

    /**
     * Demo: V5 is not in the list, so the option starts at V1; the first timer task picks V4 and
     * clears the check box, and the second swaps in a list without V4, so the value falls back to
     * V2.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ItemList<String> itemList = new ItemList<String>();
                itemList.addSeparator("--- A ---");
                itemList.addValue("V1", "Value 1");
                itemList.addValue("V2", "Value 2");
                itemList.addSeparator("--- B ---");
                itemList.addValue("V3", "Value 3");
                itemList.addValue("V4", "Value 4");
                final ListItemOption<String> listOption = new ListItemOption<String>(itemList, "V5");
                final BooleanOption boolOption = new BooleanOption(true);
                JFrame f = new JFrame("ListOption Test");
                f.getContentPane().setLayout(new FlowLayout());
                ListItemSelector<String> combobox = new ListItemSelector<String>(listOption);
                combobox.putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
                f.getContentPane().add(combobox);
                BooleanSelector checkbox = new BooleanSelector(boolOption);
                f.getContentPane().add(checkbox);
                f.setSize(400, 200);
                f.setVisible(true);
                f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                AppletTimer.sharedInstance().schedule(5000, new Runnable() {
                    @Override
                    public void run() {
                        listOption.setValue("V4");
                        boolOption.setValue(false);
                    }
                });
                ItemList<String> itemList2 = new ItemList<String>();
                itemList2.addSeparator("--- A ---");
                itemList2.addValue("V2", "Value 2");
                itemList2.addSeparator("--- B ---");
                itemList2.addValue("V3", "Value 3 (new)");
                AppletTimer.sharedInstance().schedule(10000, new Runnable() {
                    @Override
                    public void run() {
                        listOption.setItems(itemList2);
                    }
                });
            }
        });
    }

    /**
     * Must be called when the combo box is dropped while the option lives on, or the option's
     * listener lists keep it reachable and keep updating it.
     */
    public void dispose() {
        option.removeChangeListener(optionChangeListener);
        option.removeItemListChangeListener(itemListChangeListener);
    }

}
