/*
 * Writes two debug log entries, both labelled with the asset's display name. hl() is called on a
 * deep clone of the asset, so the cached asset is not changed by it. The layout model is logged
 * through its own debug XML.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Logs the document asset and the layout model to the debug log and brings the XML logger to front.
 */
public class LayoutEditorDebugUIAction extends AbstractLayoutEditorUIAction
{
  public LayoutEditorDebugUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
  {
    super(appSession, window, actionXml);
  }

  @Override
  public void uiActionPerformed(ActionEvent ae) throws Exception
  {
    Document document = service.getDocument();
    AssetRef assetRef = service.getDocumentAssetRef();
    // The asset XML is logged from the clone after hl() has run on it.
    Asset asset = assetRef.getAsset().cloneDeep();
    asset.hl();
    Debug.log("asset \"" + assetRef.getDisplayName() + "\"", asset.xml());
    Debug.log("document \"" + assetRef.getDisplayName() + "\"", document.toDebugXml());
    // When no component provides the XML logger service, the logs are written but nothing is
    // brought to front.
    DockableComponent dockableComponentAction = WindowRegistry.getComponentProvidingService(XMLLogger.class);
    if (dockableComponentAction != null)
    {
      DockingUtil.componentToFront(dockableComponentAction);
    }
  }
}
