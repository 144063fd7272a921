/*
 * Supplies a default collection preview renderer that shows a centered "No preview available"
 * label, completes preview callbacks at once with a null result, and reports a fixed scale of 1.0
 * with scaling turned off. Action execution is handed to the owning preview panel. Change checks,
 * preview and PDF creation are left to subclasses because this abstract class does not implement
 * those interface methods.
 */
package com.evtator.client.javaclient.collection.preview;

import com.evtator.client.javaclient.incopyeditor.preview.CreatePreviewResult;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.support.xml.AXml;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Abstract base class of CollectionPreviewComponent implementations. The default implementation displays the message
 * "No preview available".
 *
 */
public abstract class AbstractCollectionPreviewComponent implements CollectionPreviewComponent
{
  /** The owning preview panel */
  protected CollectionPreviewPanel previewPanel;

  /**
   * Set once in the constructor to the placeholder label; nothing in this class reassigns it, so
   * getComponent always returns that label.
   */
  private JComponent component;

  /**
   * Constructor
   * @param previewPanel the preview panel
   */
  public AbstractCollectionPreviewComponent(CollectionPreviewPanel previewPanel)
  {
    this.previewPanel = previewPanel;

    JLabel label = new JLabel("No preview available");
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setVerticalAlignment(SwingConstants.CENTER);
    this.component = label;
  }


  @Override
  public JComponent getComponent()
  {
    return component;
  }

  @Override
  public void createPreview(AXml contentXml, AssetRef checkedoutTextAssetRef, CallBack<CreatePreviewResult> callback)
  {
    // Reports completion straight away with a null result instead of building a preview.
    CallBackUtil.call(callback, null);
  }

  /**
   * @see com.evtator.client.javaclient.collection.preview.CollectionPreviewPanel#executeAction(Action)
   */
  protected void executeAction(Action action)
  {
    // Relies on previewPanel being non-null, as the constructor stores whatever panel it is given.
    previewPanel.executeAction(action);
  }

  /**
   * @see com.evtator.client.javaclient.collection.preview.CollectionPreviewPanel#executeAction(Action, ActionStateListener)
   */
  protected void executeAction(Action action, ActionStateListener listener)
  {
    previewPanel.executeAction(action, listener);
  }

  @Override
  public void savePreferences(AXml parentXml)
  {
  }

  @Override
  public void dispose()
  {
    // to be implemented by subclasses
  }

  // Default implementations for the scaling. Subclasses may override.
  @Override
  public double getPreviewScaleFactor()
  {
    // Paired with isScalingEnabled returning false, so setPreviewScaleFactor has nothing to change
    // here.
    return 1.0;
  }

  @Override
  public void setPreviewScaleFactor(double scaleFactor)
  {
    // not implemented.
  }

  @Override
  public boolean isScalingEnabled()
  {
    return false;
  }

  @Override
  public void rebuildPreview(CallBack<CreatePreviewResult> callback)
  {
    // Like createPreview, finishes at once with a null result.
    CallBackUtil.call(callback, null);
  }
}
