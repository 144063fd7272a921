/*
 * Text field that shows a popup list of suggested strings below itself and lets the keyboard move
 * through them. Suggestions arrive either as a plain string array or as an AXml reply whose
 * "result" sibling elements are read in order. Both paths store the strings shown in the list and
 * the cleaned texts that setSelectedTextFromPopup copies into the field. The field listens for
 * keys on itself and on the popup, so arrow keys move the single selection and scroll by one row,
 * and Escape hides the list. The popupVisible flag tracks whether these methods last showed or hid
 * the popup.
 */
package com.evtator.client.uisupport.etextfieldpopup;

import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataListener;

/*
 * Eine Textfeld, das auf Eingaben eine Liste von Vorschlaegen zur Verfuegung stellt
 */
public class ETextFieldPopup extends JTextField implements KeyListener{
    JList optionList;
    JPopupMenu options;
    JScrollPane scrollPane;
    /**
     * Strings last handed to the list model.
     */
    String[] values;
    /**
     * Texts in the same order as the list, used when a selection is applied; set only by the
     * setPopupVisible variants.
     */
    String[] valuesCleaned;
    private boolean popupVisible;



    public ETextFieldPopup() {
        this(null);
    }

    /**
     * Passing null leaves the list empty until setData or setPopupVisible supplies strings.
     */
    public ETextFieldPopup(String[] values) {
        this.values = values;
        optionList = new JList();
        optionList.setModel(new TextfieldPopupListModel());
        ((TextfieldPopupListModel)optionList.getModel()).setData(values);
        optionList.setCellRenderer(new TextfieldPopupRenderer());
        optionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION );
        scrollPane = new JScrollPane(optionList);
        options = new JPopupMenu();
        options.add(scrollPane);
        // Caps the popup, scroll pane and list at 400 by 300 pixels.
        options.setMaximumSize(new Dimension(400,300));
        scrollPane.setMaximumSize(new Dimension(400,300));
        optionList.setMaximumSize(new Dimension(400,300));
        this.addKeyListener(this);
        options.addKeyListener(this);

    }

    public boolean isPopupVisible() {
        return popupVisible;
    }

    /**
     * Clearing the selection makes the next Down arrow start again at the first entry.
     */
    public void setPopupInvisible() {
        this.popupVisible = false;
        options.setVisible(false);
        optionList.clearSelection();
    }

    public int getSelectionOptionIndex() {
        return optionList.getSelectedIndex();
    }

    /**
     * Replaces the list data without showing the popup or touching valuesCleaned; the model sends
     * no change events, so the list only updates when it is next painted.
     */
    public void setData(String[] data) {
        this.values = data;
        ((TextfieldPopupListModel)optionList.getModel()).setData(values);
    }

    public String[] getData() {
        return values;
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
        // if 'arrow down' is pressed
        if (e.getKeyCode() == KeyEvent.VK_DOWN) {
            // With nothing selected, the first Down picks row 0 without scrolling.
            if (optionList.getSelectedIndex() == -1) {
                optionList.setSelectedIndex(0);
            } else {
                optionList.setSelectedIndex(optionList.getSelectedIndex() + 1);
                // If the new row's top-left point lies outside the visible area, the visible
                // rectangle moves by one row height; this assumes every row is as tall as row 0.
                if (!optionList.getVisibleRect().contains(optionList.indexToLocation(optionList.getSelectedIndex()))) {
                    Rectangle r = optionList.getVisibleRect();
                    // Height of one row, taken from the bounds of the first cell.
                    int height = optionList.getCellBounds(0, 0).height;
                    optionList.scrollRectToVisible(new Rectangle(r.x, r.y+ height, r.width, r.height));
                }
                return;
            }
        }
        // if 'arrow up' is pressed
        if (e.getKeyCode() == KeyEvent.VK_UP) {
            // Up with no selection does nothing.
            if (optionList.getSelectedIndex() == -1) {
                return;
            } else {
                optionList.setSelectedIndex(optionList.getSelectedIndex() - 1);
                if (!optionList.getVisibleRect().contains(optionList.indexToLocation(optionList.getSelectedIndex()))) {
                    Rectangle r = optionList.getVisibleRect();
                    int height = optionList.getCellBounds(0, 0).height;
                    optionList.scrollRectToVisible(new Rectangle(r.x, r.y-height, r.width, r.height));
                }
                return;
            }
        }
        // if 'escape' is pressed
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            options.setVisible(false);
            popupVisible = false;
            optionList.clearSelection();
            return;
        }

    }

    public void keyTyped(KeyEvent e) {

    }

    /**
     * Precondition: an option must be selected and one of the setPopupVisible variants must have
     * run, since the selected index is used directly into valuesCleaned.
     */
    public void setSelectedTextFromPopup() {
        // Uses valuesCleaned, which both variants of setPopupVisible fill.
        setText(valuesCleaned[optionList.getSelectedIndex()]);
        options.setVisible(false);
        popupVisible = false;
        optionList.clearSelection();


    }

    /**
     * Shows the strings just below the field, offset by its height, and takes focus back so typing
     * continues in the field; the same array serves as both values and valuesCleaned.
     */
    public void setPopupVisible(String[] values) {
        this.values = values;
        this.valuesCleaned = values;
         ((TextfieldPopupListModel)optionList.getModel()).setData(values);
        options.repaint();
        options.setVisible(true);
        UIUtilities.showPopupMenu(options, this, 0, this.getHeight());
        this.popupVisible = true;
        requestFocus();
    }

    public void setPopupVisible(AXml transXml) {
        AXml elementXml;
        List<String> resultsTagged = new LinkedList<String>();
        List<String> results = new LinkedList<String>();

        // Starts at the first "result" element and follows next siblings until none remain; both
        // lists receive the same text for each element.
        elementXml = transXml.find("result");
        while (elementXml != null) {
            resultsTagged.add(elementXml.getAllTextValues());
            results.add(elementXml.getAllTextValues());
            elementXml = elementXml.getNextSiblingElement();
        }
        this.values = resultsTagged.toArray(new String[resultsTagged.size()]);
        this.valuesCleaned = results.toArray(new String[results.size()]);
        ((TextfieldPopupListModel)optionList.getModel()).setData(resultsTagged.toArray(new String[resultsTagged.size()]));
        options.repaint();
        options.setVisible(true);
        UIUtilities.showPopupMenu(options, this, 0, this.getHeight());
        this.popupVisible = true;
        requestFocus();
    }

    class TextfieldPopupRenderer implements ListCellRenderer {

        public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
            // Example: if "<b>" starts at index 35 of a 100-character value, characters 15 to 64
            // are shown; a value without "<b>" is shown whole. The html wrapper lets the JLabel
            // render markup such as bold.
            String val = value.toString();
            if (val.indexOf("<b>") != -1) {
                int startIndex = val.indexOf("<b>")>20 ? val.indexOf("<b>")-20 : 0;
                int endIndex = (startIndex+50 < val.length()) ? startIndex + 50 : val.length();
                val = val.substring(startIndex, endIndex);
            }
            val = "<html>" + val + "</html>";
            JLabel label = new JLabel(val);
            if (isSelected)
            {
                label.setBackground(optionList.getSelectionBackground());
                label.setForeground(optionList.getSelectionForeground());
            } else
            {
                label.setBackground(optionList.getBackground());
                label.setForeground(optionList.getForeground());
            }
            label.setOpaque(true);
            return label;
        }
    }

    /**
     * Minimal list model over a plain array; listener registration is ignored, so changes are
     * never announced.
     */
    class TextfieldPopupListModel implements ListModel {
        private String[] data;

        public String[] getData() {
            return data;
        }

        public void setData(String[] data) {
            this.data = data;
        }

        public void addListDataListener(ListDataListener l) {}

        /**
         * No bounds check here; JList asks only for indexes below getSize.
         */
        public Object getElementAt(int index) {
            return data[index];
        }

        public int getSize() {
            // Null data, as after the no-argument constructor until data is set, counts as empty.
            return data == null ? 0 : data.length;
        }

        public void removeListDataListener(ListDataListener l) {

}
    }
}
