package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * UI action which shows information about the state of an item.
 */
public class LabelUIAction extends UIAction implements ActionView {

  /**
   * Service for an app window who wishes to have a label action embedded in the tool bar/menu.
   */
  public interface HasLabel extends AppService {
    /**
     * Get the name of label.
     */
    String getKey();

    /**
     * Returns the current text to display.
     * @return the current display text
     */
    String getLabelText();

    /**
     * Handler adds the action view to its owner.
     *
     * @param actionView the action view
     */
    void addActionView(ActionView actionView);
  }

  /**
   * Provider to retrieve the text for the label.
   */
  public interface LabelTextProvider {
    /**
     * Returns the current text for the label.
     * @return the current label text
     */
    String getText();
  }

  /**
   * Owner of a list of {@link ActionView}s.
   */
  public interface ActionViewOwner {
    /**
     * Handler adds the action view to its owner.
     *
     * @param actionView the action view
     */
    void addActionView(ActionView actionView);
  }

  /**
   * A simple and convenient implementation of a HasLabel
   */
  public static class SimpleLabel implements LabelUIAction.HasLabel {

    /**
     * A fixed label key, text source and owner that forward to the LabelUIAction interfaces.
     */
    private String key;
    private LabelTextProvider labelTextProvider;
    private ActionViewOwner owner;

    public SimpleLabel(String key, LabelTextProvider ltp, ActionViewOwner owner) {
      this.key = key;
      this.labelTextProvider = ltp;
      this.owner = owner;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public String getLabelText() {
      return labelTextProvider.getText();
    }

    @Override
    public void addActionView(ActionView actionView) {
      owner.addActionView(actionView);
    }
  }

  private HasLabel hasLabel;
  private JLabel label;

  /**
   * Placeholder text shown until the matching HasLabel service supplies the real text.
   */
  private String labelText = "123 von 456";
  private String key;

  /**
   * Creates a new LabelUIAction
   *
   * @param appSession  the application session
   * @param window      the holding window
   * @param actionXml   the XML containing the configuration of the action
   */
  public LabelUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
    // The key selects which HasLabel service of the window feeds this label.
    key = actionXml.get("@key");
    label = new JLabel(labelText);
    // Keeps the label from collapsing in the toolbar while its text is short.
    label.setMinimumSize(new Dimension(96,20));
  }

  @Override
  public void initPhase2() {
    super.initPhase2();
    if (hasLabel == null) {
      // Every service whose key matches is registered; if several match, the last one becomes the
      // text source.
      for (HasLabel hasALabel: window.getServices(HasLabel.class)) {
        if (hasALabel.getKey().equals(key)) {
          hasLabel = hasALabel;
          hasLabel.addActionView(this);
          updateView();
        }
      }
    }
  }

  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
    // not used
  }

  @Override
  public JComponent createCustomToolbarComponent() {
    return label;
  }

  @Override
  public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
    JComponent toolBarComponent = createCustomToolbarComponent();
    toolBar.add(toolBarComponent);
    return toolBarComponent;
  }

  @Override
  public void refresh() {
    super.refresh();
    // Refresh only re-applies the cached text; fresh text comes from updateView.
    label.setText(labelText);
  }

  @Override
  public boolean useCustomToolbarComponent() {
    return true;
  }

  // implementation of ActionView
  @Override
  public void updateView() {
    // Requires that initPhase2 found a matching HasLabel, otherwise hasLabel is null here.
    labelText = hasLabel.getLabelText();
    label.setText(labelText);
    // Refreshing after setting the text also reruns the superclass refresh for this action.
    refresh();
  }
}
