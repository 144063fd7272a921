/*
 * Wraps an editable combo box in a panel to keep a short, duplicate-free history of typed text.
 * Callers read and write the editor text with getText and setText, and call
 * addCurrentValueToHistory to store the current text as the newest entry.
 */
package com.evtator.client.support.applet.misc;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;

/**
 * Combobox with history of edits.
 *
 */
public class HistoryTextField extends JPanel {

    private static final int DFLT_MAX_HISTORY_SIZE = 10;

    private final int maxHitorySize;
    private MutableComboBoxModel comboBoxModel = new DefaultComboBoxModel();
    private JComboBox comboBox;

    public HistoryTextField() {
        this(DFLT_MAX_HISTORY_SIZE);
    }

    public HistoryTextField(int maxHistorySize) {
        maxHitorySize = maxHistorySize;
        comboBox = new JComboBox(comboBoxModel);
        comboBox.setEditable(true);
        comboBox.updateUI();
        comboBox.setSelectedItem("");
        setLayout(new BorderLayout());
        add(comboBox, BorderLayout.CENTER);
    }

    public void addCurrentValueToHistory() {
        String value = (String) comboBox.getEditor().getItem();
        if ("".equals(value)) {
            // ignore empty value
            return;
        }
        for (int i = 0; i < comboBoxModel.getSize(); i++) {
            // An entry that is already present stays where it is and is not moved to the front.
            if (value.equals(comboBoxModel.getElementAt(i))) {
                // already in history -> don't insert again
                return;
            }
        }

        // New entries go first and the oldest are cut from the end. With a limit of 10 and 10
        // entries, inserting gives 11, and one removal brings the count back to 10.
        comboBoxModel.insertElementAt(value, 0);
        while (comboBoxModel.getSize() > maxHitorySize) {
            comboBoxModel.removeElementAt(comboBoxModel.getSize() - 1);
        }
        comboBox.setSelectedItem(value);
    }

    public String getText() {
        return (String) comboBox.getEditor().getItem();
    }


    public void setText(String text) {
        comboBox.getEditor().setItem(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The panel's own enabled state does not reach the child combo box, so it is set here as
        // well.
        comboBox.setEnabled(enabled);
    }

}
