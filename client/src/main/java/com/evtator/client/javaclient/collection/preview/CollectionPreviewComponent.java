package com.evtator.client.javaclient.collection.preview;

import com.evtator.client.javaclient.incopyeditor.preview.CreatePreviewResult;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.support.xml.AXml;

import javax.swing.JComponent;

/**
 * Interface for collection preview renderers.
 * 
 */
public interface CollectionPreviewComponent
{
  /**
   * Returns the Swing component for this preview renderer.
   * 
   * @return Swing component.
   */
  JComponent getComponent();

  /**
   * Called when the collection's contents change, so the preview can refresh.
   */
  void handleCollectionChanged();

  /**
   * Returns true if this preview type can be created.
   * 
   * @param errorMessageHandler an optional (nullable) error handler.
   * 
   * @return true if this preview type can be created, false otherwise.
   */
  boolean canCreatePreview(Handler<String> errorMessageHandler);

  /**
   * Creates the preview
   *  @param contentXml the content.xml of the InCopy document
   * @param checkedoutTextAssetRef The AssetRef of the text asset which is checked out.
   */
  void createPreview(AXml contentXml, AssetRef checkedoutTextAssetRef, CallBack<CreatePreviewResult> asyncResult);

  /**
  * Returns true if a PDF can be created.
  *
  * @param errorMessageHandler an optional (nullable) error handler.
  *
  * @return true if a PDF can be created, false otherwise.
  */
  boolean canCreatePDF(Handler<String> errorMessageHandler);
  
  /**
   * Creates the PDF
   *  @param outXml the Asset XML of the InCopy document
   * @param baseAssetRef The AssetRef of the text asset which is checked out.
   */
  void createPDF(AXml outXml, AssetRef baseAssetRef);

  /**
   * Saves component specific preferences into the given subelement.
   * @param parentXml An AXml to write the preferences into.
   */
  void savePreferences(AXml parentXml);

  /**
   * Called before this renderer is exchanged with another. May be used to cleanup stuff.
   */
  void dispose();

  /** Rebuilds the preview. */
  void rebuildPreview(CallBack<CreatePreviewResult> asyncResult);

  /**
   * The scale factor shown in the image scaling control; 1.0 means no scaling.
   */
  double getPreviewScaleFactor();
  
  void setPreviewScaleFactor(double scaleFactor);

  /**
   * When false, the dockable component reports image scaling as disabled and scale factor changes
   * have no effect.
   */
  boolean isScalingEnabled();
}
