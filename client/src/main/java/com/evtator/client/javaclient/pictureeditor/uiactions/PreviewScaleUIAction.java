/*
 * Puts a percentage combo box in the toolbar and turns the user's choice into the picture editor
 * window's preview scale. Selections flow through ComboBoxActionListener to setPreviewScale. On
 * construction and on each 'edit-mode' change, updateState pulls the current scale back into the
 * combo box. It does this with the listener detached, so the sync does not write the scale back.
 * The combo box is enabled only when the preview component is a ScalableComponent.
 */
package com.evtator.client.javaclient.pictureeditor.uiactions;

import com.evtator.client.javaclient.pictureeditor.PictureEditorWindow;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.pictureeditor.ScalableComponent;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Action which adds a combobox to the toolbar, which allows selecting the component scale.
 */
public class PreviewScaleUIAction extends UIAction implements PropertyChangeListener {

  /**
   * Created once here and returned by both toolbar hooks, so the same combo box instance is shown
   * in the toolbar.
   */
  private JComboBox comboBox;
  /**
   * Kept in a field so updateState can detach and reattach this same listener instance.
   */
  private ComboBoxActionListener actionListener;
  private PictureEditorWindow pictureEditorWindow;

  public PreviewScaleUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);

    pictureEditorWindow = (PictureEditorWindow) window.getActualImplementation();

    actionListener = new ComboBoxActionListener();
    comboBox = new JComboBox<>(ITEMS);
    comboBox.addActionListener(actionListener);
    pictureEditorWindow.addPropertyChangeListener(this);

    // Runs after the listener is registered, so the initial selection already reflects the
    // window's current scale and preview component.
    updateState();
  }

  @Override
  public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
    toolBar.add(comboBox);
    return comboBox;
  }

  @Override
  public JComponent createCustomToolbarComponent() {
    // Setting preferred and maximum size to the minimum stops the toolbar layout from stretching
    // the combo box.
    comboBox.setPreferredSize(comboBox.getMinimumSize());
    comboBox.setMaximumSize(comboBox.getPreferredSize());
    return comboBox;
  }

  @Override
  public void uiActionPerformed(ActionEvent e) {
    // Only logs, because scale changes are applied by ComboBoxActionListener rather than through
    // this action's own event.
    logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
  }

  class ComboBoxActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // getSelectedItem can return null when no item is selected.
      ComboItem selItem = (ComboItem) comboBox.getSelectedItem();
      if (selItem == null) {
        return;
      }

      // Converts the percentage to a factor, for example 125 becomes 1.25f.
      pictureEditorWindow.setPreviewScale(selItem.getValue() / 100f);
    }
  }

  @Override
  public boolean useCustomToolbarComponent() {
    return true;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    String propertyName = evt.getPropertyName();

    if ("edit-mode".equals(propertyName)) {
      updateState();
    }
  }

  private void updateState() {
    // Detached during the sync so setSelectedItem does not call setPreviewScale with the value
    // just read.
    comboBox.removeActionListener(actionListener);

    JComponent previewComponent = pictureEditorWindow.getPreviewComponent();
    if (previewComponent instanceof ScalableComponent) {
      float scale = pictureEditorWindow.getPreviewScale();
      // The scale is truncated to a whole percent, so 0.5 maps to 50 and the "50%" item. A scale
      // not in ITEMS, such as 0.33 (33), yields null, which clears the selection.
      comboBox.setSelectedItem(getItem((int) (scale * 100)));
      comboBox.setEnabled(true);
    } else {
      // Non-scalable previews show 100% and lock the combo box.
      comboBox.setSelectedItem(getItem(100));
      comboBox.setEnabled(false);
    }

    comboBox.addActionListener(actionListener);
  }

  private ComboItem getItem(int value) {
    // Linear search by exact percent; returns null when no item matches.
    for (int i = 0; i < ITEMS.length; i++) {
      if (ITEMS[i].getValue() == value) {
        return ITEMS[i];
      }
    }

    return null;
  }

  private static class ComboItem {
    String name;
    int value;

    public ComboItem(String name, int value) {
      this.name = name;
      this.value = value;
    }

    public ComboItem(int value) {
      // The label is the value with a percent sign, for example 125 becomes "125%".
      this(value + "%", value);
    }

    public int getValue() {
      return value;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * The fixed percentages offered, in display order.
   */
  private static final ComboItem[] ITEMS = new ComboItem[] {
      new ComboItem(25),
      new ComboItem(50),
      new ComboItem(75),
      new ComboItem(100),
      new ComboItem(125),
      new ComboItem(150),
      new ComboItem(200),
      new ComboItem(400),
      new ComboItem(800)
  };

  @Override
  public void dispose() {
    super.dispose();

    // Unregisters so the window no longer notifies this action after disposal.
    pictureEditorWindow.removePropertyChangeListener(this);
  }

}
