/*
 * Builds a Swing filter bar (column box, condition box, value text, apply and reset buttons,
 * optional row-limit field) that filters another widget implementing FilterableWidget. The
 * constructor finds that target by searching the dialog XML for an element whose filter-widget
 * attribute equals this widget's id. createComponents then builds the controls, restores the last
 * settings from the editor's state slot and may run a first filter. startFiltering copies the
 * chosen column, condition value and text into fields and calls the target's doFiltering; the
 * target can then read them through getFilteredColumn and test values with applyFilter. In
 * filter-directly mode each control change refilters and saves the settings through setSlotData;
 * otherwise only the apply button filters.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.validation.IntegerTextDocument;
import com.evtator.client.uisupport.xmleditor2.widgets.FilterableWidget.FilterColumnDef;
import com.evtator.support.xml.AXml;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FilterWidget extends XMLWidget {
  /**
   * Attribute names under which the selected value, condition index and column key are kept in the
   * state element stored in the editor slot "state#" plus this widget's id.
   */
  private static final String SELECTED_VALUE = "selected-value";
  private static final String SELECTED_CONDITION = "selected-condition";
  private static final String SELECTED_COLUMN_KEY = "selected-column-key";
  private static final Font DEFAULT_FONT;
  static {
    // use font from text field
    DEFAULT_FONT = new JTextField().getFont();
  }
  private AXml targetWidgetXml;
  private String targetWidgetID;
  private FilterableWidget targetWidget;
  private JComponent panel;
  private JComboBox filterColumnsBox;
  private JComboBox conditionBox;
  private JTextField conditionValue;
  private JTextField rowLimitField;
  private JButton applyButton;
  private JButton removeButton;
  private JComboBox historyBox;
  private FilterColumnDef selectedColumn;
  private String selectedCondition, selectedValue;
  private String filterWidgetID;
  /**
   * Labels shown when the widget XML defines no filter operators; createComponents maps each label
   * to an operator value in conditionsAndLabels, and applyFilter recognises those values.
   */
  private String[] defaultConditions = {
    xmlEditor.getLocalizedString("xmleditor-filterwidget-condition-contains"),
    xmlEditor.getLocalizedString("xmleditor-filterwidget-condition-contains-not"),
    xmlEditor.getLocalizedString("xmleditor-filterwidget-condition-startswith"),
    xmlEditor.getLocalizedString("xmleditor-filterwidget-condition-regexp"),
    "!=",
    "=",
    "<",
    "<=",
    ">",
    ">="
  };
  private List<FilterColumnDef> filterableColumns = Collections.emptyList();
  /**
   * Maps each label shown in the condition box to the operator value applyFilter tests, such as
   * "contains" or "<=".
   */
  private HashMap<String, String> conditionsAndLabels = new HashMap<String, String>();
  private boolean filterdirectly, showRowLimitField;
  private int currentRowLimit;
  private int maximumRowLimit;
  private XMLEditor xmlEd;
  /**
   * State elements read from or written to the editor slot; only the first element is read or
   * written.
   */
  private AXml[] stateXmls;
  /**
   * Set while focusLost rewrites the row-limit text, so that startFiltering and the listeners skip
   * the document events this rewrite fires.
   */
  private boolean filterDisabled;
  private List<FilterWidgetListener> listeners;

  public FilterWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
    super("filterwidget", widgetXml, xmlEditor, dialogPart, model, false);
    xmlEd = xmlEditor;
    filterWidgetID = widgetXml.getAttr("id");
    listeners = new LinkedList<FilterWidgetListener>();
    // Row-limit rules: a missing or non-positive maximum means no limit (Integer.MAX_VALUE), and a
    // missing, negative or too large current limit becomes the maximum; for example row-limit 800
    // with maximum 500 gives 500, and no row-limit with maximum 500 also gives 500.
    showRowLimitField = widgetXml.getAttrBoolean("show-row-limit-field", false);
    currentRowLimit = widgetXml.getAttrInt("row-limit", -1);
    maximumRowLimit = widgetXml.getAttrInt("maximum-row-limit", -1);
    if (maximumRowLimit <= 0) {
      maximumRowLimit = Integer.MAX_VALUE;
    }
    if (currentRowLimit < 0 || currentRowLimit > maximumRowLimit) {
      currentRowLimit = maximumRowLimit;
    }
    // Without an id no target can be found, so construction stops here with filterdirectly and
    // targetWidgetID left unset.
    if (filterWidgetID == null) {
      logger.warning("no filter id found" + toDebugString());
      return;
    }
    filterdirectly = widgetXml.getAttrBoolean("filter-directly", true);
    // Sets targetWidgetXml as a side effect; a null result after the search means no element
    // points at this filter.
    searchForTargetWidget(dialogPart.getXml(), filterWidgetID);
    if (targetWidgetXml == null) {
      logger.warning("target widget not found!" + toDebugString());
      return;
    }
    targetWidgetID = targetWidgetXml.getAttr("id");
    if (targetWidgetID == null) {
      logger.warning("target widget has no id");
    }
  }

  public int getCurrentRowLimit() {
    return currentRowLimit;
  }

  /**
   * This listener will be notified when the filter parameters are changed by the user.
   * @param listener the listener to add
   */
  public void addFilterListener(FilterWidgetListener listener) {
    // Also guards against a null list; duplicates are ignored, so a listener is notified once per
    // change even if added twice.
    if (listeners == null) {
      listeners = new LinkedList<FilterWidgetListener>();
    }
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeFilterListener(FilterWidgetListener listener) {
    listeners.remove(listener);
  }

  /**
   * Runs after each successful startFiltering, in the order the listeners were added.
   */
  public void notifyListeners() {
    for (FilterWidgetListener listener : listeners) {
      listener.filterChanged();
    }
  }

  /**
   * Depth-first search over all descendants; every match overwrites targetWidgetXml, so the last
   * matching element in document order wins.
   */
  private void searchForTargetWidget(AXml xml, String id) {
    xml = xml.getFirstChild();
    for (; xml != null; xml = xml.getNextSibling()) {
      if (id.equals(xml.getAttr("filter-widget"))) {
        targetWidgetXml = xml;
      }
      //recursive goes through the xml tree to find the xml part of the targeted widget
      searchForTargetWidget(xml, id);
    }
  }

  /**
   * Reads the xe:filter-operator children of xe:filter-operators; each label becomes a condition
   * box entry and is mapped to its value attribute. An empty result makes createComponents fall
   * back to the default conditions.
   */
  private Object[] getConditions() {
    AXml xml = widgetXml.find("xe:filter-operators.xe:filter-operator");
    Vector<String> temp = new Vector<String>();
    //fill vector with labels to let the user be able to choose
    for (; xml != null; xml = xml.findNext("xe:filter-operator")) {
      //find label and value attributes
      temp.add(xml.getAttr("label"));
      //fill HashMap with values		
      conditionsAndLabels.put(xml.getAttr("label"), xml.getAttr("value"));
    }
    return temp.toArray();
  }

  @Override
  protected void createComponents() {
    // In headless mode no Swing components are created, and the other UI methods return early too.
    if (xmlEditor.isHeadless())
      return;
    if (filterWidgetID != null) {
      stateXmls = xmlEd.getSlot("state#" + filterWidgetID);
    }
    panel = new TransparentPanel(new FlowLayout());
    filterColumnsBox = new JComboBox();
    // Fills the column box now if the target widget already exists; it can be called again later,
    // and it only fills the box while the box is still empty.
    initFilterDataStage2();
    conditionValue = new JTextField();
    if (widgetXml.getAttrBoolean("icons", true)) {
      applyButton = new JButton();
      Icon icon = xmlEditor.getIcon("filter");
      if (icon != null) {
        applyButton.setIcon(icon);
        UIUtilities.initIconButton(applyButton);
      }
      applyButton.setToolTipText(xmlEditor.getLocalizedString("xmleditor-filterwidget-applyfilter"));
      removeButton = new JButton();
      icon = xmlEditor.getIcon("reset");
      if (icon != null) {
        removeButton.setIcon(icon);
        UIUtilities.initIconButton(removeButton);
      }
      removeButton.setToolTipText(xmlEditor.getLocalizedString("xmleditor-filterwidget-removefilter"));
    } else {
      applyButton = new JButton(xmlEditor.getLocalizedString("xmleditor-filterwidget-applyfilter"));
      removeButton = new JButton(xmlEditor.getLocalizedString("xmleditor-filterwidget-removefilter"));
    }
    // The apply button only acts when filtering is not direct, and it is added to the panel only
    // in that mode.
    if (!filterdirectly) {
      applyButton.addActionListener(applyListener);
    }
    removeButton.addActionListener(removeListener);
    // Called once per createComponents, filling conditionsAndLabels before the condition box is
    // built from the same labels.
    Object[] conditions = getConditions();
    if (conditions.length != 0) {
      conditionBox = new JComboBox(conditions);
    } else {
      conditionBox = new JComboBox(defaultConditions);
      conditionsAndLabels.put(xmlEditor.getLocalizedString("xmleditor-filterwidget-condition-startswith"), "startswith");
      conditionsAndLabels.put(xmlEditor.getLocalizedString("xmleditor-filterwidget-condition-contains-not"), "containsnot");
      conditionsAndLabels.put(xmlEditor.getLocalizedString("xmleditor-filterwidget-condition-contains"), "contains");
      conditionsAndLabels.put(xmlEditor.getLocalizedString("xmleditor-filterwidget-condition-regexp"), "regexp");
      conditionsAndLabels.put("!=", "!=");
      conditionsAndLabels.put("=", "=");
      conditionsAndLabels.put("<", "<");
      conditionsAndLabels.put("<=", "<=");
      conditionsAndLabels.put(">", ">");
      conditionsAndLabels.put(">=", ">=");
    }
    conditionValue.setColumns(15);
    panel.add(filterColumnsBox);
    panel.add(conditionBox);
    panel.add(conditionValue);
    if (!filterdirectly) {
      panel.add(Box.createHorizontalStrut(2));
      panel.add(applyButton);
    }
    panel.add(Box.createHorizontalStrut(2));
    panel.add(removeButton);
    if (showRowLimitField) {
      IntegerTextDocument document = new IntegerTextDocument(null);
      rowLimitField = new JTextField(document, String.valueOf(currentRowLimit), 4);
      panel.add(Box.createHorizontalStrut(20));
      TransparentPanel panel2 = new TransparentPanel();
      panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
      JLabel label = new JLabel(xmlEditor.getLocalizedString("xmleditor-filterwidget-limit"));
      panel2.add(label);
      panel2.add(Box.createHorizontalStrut(3));
      panel2.add(rowLimitField);
      panel.add(panel2);
    }
    this.component = panel;
    widgetComponent = panel;
    // The stored condition is an index, so it is applied only while it is below the item count of
    // the current condition box. The column listener may already be attached at this point, so
    // restoring the column can trigger filtering; the condition and value listeners are attached
    // only below.
    if (stateXmls != null) {
      if (stateXmls[0].getAttr(SELECTED_VALUE) != null) {
        conditionValue.setText(stateXmls[0].getAttr(SELECTED_VALUE));
      }
      if (stateXmls[0].getAttrInt(SELECTED_CONDITION, -1) != -1 && stateXmls[0].getAttrInt(SELECTED_CONDITION) < conditionBox.getItemCount()) {
        conditionBox.setSelectedIndex(stateXmls[0].getAttrInt(SELECTED_CONDITION));
      }
      if (stateXmls[0].getAttr(SELECTED_COLUMN_KEY) != null) {
        for (int i = 0; i < filterColumnsBox.getItemCount(); i++) {
          FilterColumnDef aItem = (FilterColumnDef) filterColumnsBox.getItemAt(i);
          if (aItem.columnKey.equals(stateXmls[0].getAttr(SELECTED_COLUMN_KEY))) {
            filterColumnsBox.setSelectedIndex(i);
            break;
          }
        }
      }
      // A restored row limit is capped at the maximum; a missing stored limit also yields the
      // maximum.
      if (stateXmls[0].getAttr("row-limit") != null && showRowLimitField) {
        currentRowLimit = Math.min(stateXmls[0].getAttrInt("row-limit", maximumRowLimit), maximumRowLimit);
        rowLimitField.setText(String.valueOf(currentRowLimit));
      }
    }
    if (filterdirectly) {
      conditionBox.addItemListener(conditionListener);
      conditionValue.getDocument().addDocumentListener(conditionValueListener);
    }
    if (showRowLimitField) {
      rowLimitField.getDocument().addDocumentListener(rowLimitFieldListener);
      rowLimitField.addFocusListener(rowLimitFieldFocusListener);
    }
    
   // Runs an initial filter with the restored settings when the target is already created and
   // is a FilterableWidget.
   Object tableWidget = xmlEditor.getNamedWidget(targetWidgetID, false);
    if(tableWidget instanceof FilterableWidget){
      startFiltering();
    }
  }

  @Override
  protected void updateContent(boolean force) {
    if (xmlEditor.isHeadless())
      return;
    // While the user is not editing, the target gets the current row limit again before the
    // content is refreshed.
    if (!isEditingStarted() && targetWidget != null) {
      targetWidget.setRowLimit(currentRowLimit);
    }
    super.updateContent(force);
  }


  /**
   * Clamps the typed limit to 0..maximumRowLimit, so "-5" gives 0; text that is not a number, such
   * as "" or "abc", leaves the previous limit unchanged.
   */
  private void updateCurrentRowLimit() {
    if (showRowLimitField) {
      try {
        int limit = Integer.parseInt(rowLimitField.getText());
        currentRowLimit = Math.min(Math.max(0, limit), maximumRowLimit);
      } catch (NumberFormatException e) {
        //ignore
      }
    }
  }

  public void initFilterDataStage2() {
    if (xmlEditor.isHeadless())
      return;
    // The target is only used when it implements FilterableWidget; other widgets with that id are
    // ignored.
    if (xmlEditor.getNamedWidget(targetWidgetID, false) instanceof FilterableWidget) {
      targetWidget = (FilterableWidget) xmlEditor.getNamedWidget(targetWidgetID, false);
    }
    // A non-empty column box means the columns were already added, so repeated calls do not add
    // them twice.
    if (targetWidget == null || filterColumnsBox.getItemCount() != 0)
      return;
    filterableColumns = targetWidget.getFilterableColumns();
    if (filterableColumns.size() == 0) {
      logger.warning("no filterable columns found!" + toDebugString());
    }
    String selectedColumnKey = "jhkjhjkh";
    // A stored column key preselects the matching column while the box is filled.
    if (stateXmls != null && stateXmls[0] != null) {
      selectedColumnKey = stateXmls[0].getAttr(SELECTED_COLUMN_KEY);
    }
    for (FilterColumnDef columnDef : filterableColumns) {
      filterColumnsBox.addItem(columnDef);
      if (columnDef.columnKey.equals(selectedColumnKey)) {
        filterColumnsBox.setSelectedItem(columnDef);
      }
    }
    // The column listener is attached only after filling, so adding the items does not start
    // filtering.
    if (filterdirectly) {
      filterColumnsBox.addItemListener(columnListener);
    }
    targetWidget.setRowLimit(currentRowLimit);
  }

  /**
   * Skips filtering until a column, a mapped condition and a value text are present; the row limit
   * is still pushed to the target first, so a changed limit reaches it even then.
   */
  public void startFiltering() {
    if (xmlEditor.isHeadless())
      return;
    if (filterDisabled) {
      return;
    }
    updateCurrentRowLimit();
    if (targetWidget != null) {
      targetWidget.setRowLimit(currentRowLimit);
    }
    if (filterColumnsBox.getSelectedItem() == null || conditionBox.getSelectedItem() == null || conditionsAndLabels.get(conditionBox.getSelectedItem()) == null
        || conditionValue.getText() == null) {
      return;
    }
    selectedColumn = (FilterColumnDef) filterColumnsBox.getSelectedItem();
    // Stores the operator value, not the label, because applyFilter compares against values like
    // "contains" or ">=".
    selectedCondition = conditionsAndLabels.get(conditionBox.getSelectedItem()).toString();
    selectedValue = conditionValue.getText();
    //Filter
    targetWidget.doFiltering();
    notifyListeners();
    // Resets the history box to its first entry after each filtering run.
    if (historyBox != null) {
      historyBox.setSelectedIndex(0);
    }
  }

  /**
   * A null selectedColumn is what getFilteredColumn returns while the target runs doFiltering.
   * Clearing the value field afterwards fires conditionValueListener in direct mode, which calls
   * startFiltering with an empty value.
   */
  private void removeFiltering() {
    updateCurrentRowLimit();
    if (targetWidget != null) {
      targetWidget.setRowLimit(currentRowLimit);
    }
    selectedColumn = null;
    targetWidget.doFiltering();
    //clear the search value field
    conditionValue.setText("");
    if (historyBox != null) {
      historyBox.setSelectedIndex(0);
    }
  }

  /**
   * @return the selected column of the filter
   */
  public FilterColumnDef getFilteredColumn() {
    return selectedColumn;
  }

  /**
   * Checks the passed data against the current filter. Values that can both be parsed as integers are compared as numbers,
   * otherwise they are compared case-insensitively as strings.
   *
   * @param data the filtered data
   * @return if the data does meet the requirements of the filter
   */
  public boolean applyFilter(String data) {
    // Headless mode lets every value pass.
    if (xmlEditor.isHeadless())
      return true;
    // Text conditions ignore case; for example data "Berlin" passes startswith "be" and contains
    // "RL".
    if (selectedCondition.equals("startswith")) {
      if (data.toLowerCase().startsWith(selectedValue.toLowerCase())) {
        return true;
      }
    } else if (selectedCondition.equals("containsnot")) {
      // An empty value for containsnot lets every row pass.
      if (selectedValue.equals("")){
         return true;
      } else if( data.toLowerCase().indexOf(selectedValue.toLowerCase()) == -1){
         return true;
      }
    } else if (selectedCondition.equals("contains")) {
      if (data.toLowerCase().contains(selectedValue.toLowerCase())) {
        return true;
      }
    } else if (selectedCondition.equals("regexp")) {
      // The pattern is matched case-insensitively; an invalid pattern matches no row.
      try {
        if (Pattern.compile(selectedValue, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(data).matches()) {
          return true;
        }
      } catch (PatternSyntaxException ex) {
        return false;
      }
    } else if (selectedCondition.equals("!=")) {
      // Numeric compare when both sides parse as int, else a case-insensitive string compare; for
      // example "12" != "12" is false and "abc" != "ABC" is false.
      try {
        int number = Integer.parseInt(data);
        int selectedNumber = Integer.parseInt(selectedValue);
        return number != selectedNumber;
      } catch (Exception ex) {
        return !data.toLowerCase().equals(selectedValue.toLowerCase());
      }
    } else if (selectedCondition.equals("=")) {
      try {
        int number = Integer.parseInt(data);
        int selectedNumber = Integer.parseInt(selectedValue);
        return number == selectedNumber;
      } catch (Exception ex) {
        return data.toLowerCase().equals(selectedValue.toLowerCase());
      }
    } else if (selectedCondition.equals("<")) {
      // Numeric compare first, so "12" < "5" is false; if either side is not an integer only the
      // first lower-case characters are compared, so "apple" < "b" is true, and an empty side
      // gives false.
      try {
        int number = Integer.parseInt(data);
        int selectedNumber = Integer.parseInt(selectedValue);
        return number < selectedNumber;
      } catch (Exception ex) {
        if (data.length() == 0 || selectedValue.length() == 0)
          return false;
        return data.toLowerCase().charAt(0) < selectedValue.toLowerCase().charAt(0);
      }
    } else if (selectedCondition.equals("<=")) {
      try {
        int number = Integer.parseInt(data);
        int selectedNumber = Integer.parseInt(selectedValue);
        return number <= selectedNumber;
      } catch (Exception ex) {
        if (data.length() == 0 || selectedValue.length() == 0)
          return false;
        return data.toLowerCase().charAt(0) <= selectedValue.toLowerCase().charAt(0);
      }
    } else if (selectedCondition.equals(">")) {
      try {
        int number = Integer.parseInt(data);
        int selectedNumber = Integer.parseInt(selectedValue);
        return number > selectedNumber;
      } catch (Exception ex) {
        if (data.length() == 0 || selectedValue.length() == 0)
          return false;
        return data.toLowerCase().charAt(0) > selectedValue.toLowerCase().charAt(0);
      }
    } else if (selectedCondition.equals(">=")) {
      try {
        int number = Integer.parseInt(data);
        int selectedNumber = Integer.parseInt(selectedValue);
        return number >= selectedNumber;
      } catch (Exception ex) {
        if (data.length() == 0 || selectedValue.length() == 0)
          return false;
        return data.toLowerCase().charAt(0) >= selectedValue.toLowerCase().charAt(0);
      }
    }
    // An unknown condition value lets no row pass.
    return false;
  }

  //============================
  // LISTENERS
  //============================
  private final ActionListener applyListener = new ActionListener() {
    // Applies the current settings on button press; attached only when filtering is not direct.
    @Override
    public void actionPerformed(ActionEvent e) {
      //applies the given filter to the selected column
      startFiltering();
    }
  };
  /**
   * Clears the column and value and refilters the target.
   */
  private final ActionListener removeListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      //remove the filters/resets the filter
      removeFiltering();
    }
  };
  /**
   * Each change of column or condition refilters and saves the settings; note that a JComboBox
   * fires an item event for both the deselected and the selected item, so one change can run this
   * twice.
   */
  private final ItemListener columnListener = new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
      if (filterDisabled) {
        return;
      }
      startFiltering();
      setSlotData();
    }
  };
  private final ItemListener conditionListener = new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
      if (filterDisabled) {
        return;
      }
      startFiltering();
      setSlotData();
    }
  };
  /**
   * Every edit of the value text refilters and saves the settings.
   */
  private final DocumentListener conditionValueListener = new DocumentListener() {
    @Override
    public void changedUpdate(DocumentEvent documentevent) {
      update();
    }

    @Override
    public void insertUpdate(DocumentEvent documentevent) {
      update();
    }

    @Override
    public void removeUpdate(DocumentEvent documentevent) {
      update();
    }

    private void update() {
      if (filterDisabled) {
        return;
      }
      startFiltering();
      setSlotData();
    }
  };
  private final DocumentListener rowLimitFieldListener = new DocumentListener() {
    @Override
    public void changedUpdate(DocumentEvent documentevent) {
      update();
    }

    @Override
    public void insertUpdate(DocumentEvent documentevent) {
      update();
    }

    @Override
    public void removeUpdate(DocumentEvent documentevent) {
      update();
    }

    // Refilters only when the parsed limit actually changed, so edits that leave the number
    // unchanged, or text that does not parse, cause no filtering.
    private void update() {
      if (filterDisabled) {
        return;
      }
      int oldLimit = currentRowLimit;
      updateCurrentRowLimit();
      if (oldLimit != currentRowLimit) {
        startFiltering();
        setSlotData();
      }
    }
  };
  /**
   * On focus loss the field is rewritten to the applied limit, so "-5" shows as "0" and "abc"
   * shows the previous limit. The first rewrite runs with filterDisabled set; the final setText
   * yields the same number, so its document events do not refilter.
   */
  private final FocusListener rowLimitFieldFocusListener = new FocusAdapter() {
    @Override
    public void focusLost(FocusEvent focusevent) {
      // update row limit on focus lost
      updateCurrentRowLimit();
      if (!String.valueOf(currentRowLimit).equals(rowLimitField.getText().trim())) {
        filterDisabled = true;
        try {
          // switch to row limit when the row limit text field does not match the current row limit
          // this will also remove wrong entries
          rowLimitField.setText(String.valueOf(currentRowLimit));
        } finally {
          filterDisabled = false;
        }
      }
      rowLimitField.setText(String.valueOf(currentRowLimit));
    }
  };

  /**
   * {@inheritDoc}
   */
  public void destroy(boolean removeFromTree) {
    super.destroy(removeFromTree);
  }

  /**
   * {@inheritDoc}
   */
  protected void renderWidgetState(Value value, boolean checkEnabledStates) {
    // Always passes false for checkEnabledStates, whatever the caller asked for.
    super.renderWidgetState(value, false);
  }

  /**
   * Requires the same controls as startFiltering plus an id; the first save creates a new "state"
   * element.
   */
  private void setSlotData() {
    if (filterColumnsBox.getSelectedItem() == null || conditionBox.getSelectedItem() == null || conditionValue.getText() == null || filterWidgetID == null) {
      return;
    }
    if (stateXmls == null) {
      stateXmls = new AXml[] {AXml.createElement("state")};
    }
    //fill value
    stateXmls[0].setAttr(SELECTED_COLUMN_KEY, selectedColumn.columnKey);
    // Stores the condition index rather than its label, so restoring depends on the condition list
    // keeping its order.
    stateXmls[0].setAttr(SELECTED_CONDITION, conditionBox.getSelectedIndex());
    stateXmls[0].setAttr(SELECTED_VALUE, conditionValue.getText());
    stateXmls[0].setAttr("row-limit", currentRowLimit);
    // Writes the state to the slot that createComponents reads back.
    xmlEd.putSlot("state#" + filterWidgetID, new AXml[] {stateXmls[0]});
  }

  @Override
  public Font getDefaultFont() {
    return DEFAULT_FONT;
  }

}
