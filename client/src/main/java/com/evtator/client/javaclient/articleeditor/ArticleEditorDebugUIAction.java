/*
 * Runs one article editor debug command, named by the "command" attribute of the action XML,
 * against the ArticleEditorService found for the action. Commands either act on the editor
 * (rebuild, forced window close) or dump asset and content XML through Debug.log. After a dump,
 * the component providing the XMLLogger service is brought to the front. The action is enabled
 * only when a command is configured, the session is online and the service is available.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.articleeditor.ArticleEditorService;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.event.ActionEvent;

public class ArticleEditorDebugUIAction extends UIAction {
    
    /**
     * Read once from the action XML; null when the attribute is absent, which keeps the action
     * disabled.
     */
    private final String command;
    
    public ArticleEditorDebugUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
        super(uiActionController, actionXml, menuItemXml);
        command = actionXml.getAttr("command", null);
    } 

    @Override
    public boolean calculateEnabledState() {
        // All four conditions must hold; the service lookup is checked again in uiActionPerformed
        // before it is used.
        return super.calculateEnabledState()
            && command != null
            && appSession.isOnline()
            && getService(ArticleEditorService.class) != null;
    }
    
    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // Any Throwable from a command is logged through Debug.log and is not passed on to the
        // caller.
        try {
            ArticleEditorService service = getService(ArticleEditorService.class);
            if (service == null) {
                return;
            }
            ArticleEditorService.DebugInterface debugService = service.debugService();
            Debug.log(command);
            // Set by the dump commands: the asset commands set it even for an empty list, the
            // content commands only after logging at least one item.
            boolean showXMLLog = false;
            if ("rebuild-editor".equals(command)) {
                debugService.rebuildEditor();
            } else if ("close-window-force".equals(command)) {
                service.closeWindow(true);
            } else if ("show-registered-assets".equals(command)) {
                for (AssetRef assetRef : debugService.getRegisteredAssets()) {
                    debugAsset(assetRef);
                }
                showXMLLog = true;
            } else if ("show-editor-assets".equals(command)) {
                for (AssetRef assetRef : debugService.getEditorAssets()) {
                    debugAsset(assetRef);
                }
                showXMLLog = true;
            } else if ("show-contents-plain".equals(command)
                || "show-contents-formatted".equals(command))
            {
                // Both content commands share this branch; only "show-contents-formatted"
                // normalizes the XML before logging.
                boolean prettyPrint = "show-contents-formatted".equals(command);
                for (ArticleEditorService.ArticleEditorContent contentInfo : debugService.getContents()) {
                    AXml content = contentInfo.getContent();
                    // Content entries without XML are skipped here without any log line.
                    if (content != null) {
                        debugContent(contentInfo, prettyPrint);
                        showXMLLog = true;
                    }
                }
            } else if ("show-changes".equals(command)) {
                for (ArticleEditorService.ArticleEditorContent contentInfo : debugService.getContents()) {
                    // Only modified entries are logged; one without content XML falls back to a
                    // dump of its asset.
                    if (contentInfo.isModified()) {
                        AXml content = contentInfo.getContent();
                        if (content != null) {
                            debugContent(contentInfo, false);
                        } else {
                            debugAsset(contentInfo.getAsset());
                        }
                        showXMLLog = true;
                    }
                }
            } else {
                // Unrecognised commands only log a warning and leave the XML log where it is.
                logger.warning("Unknown debug command " + command);
            }
            if (showXMLLog) {
                DockableComponent xmlLogComponent = WindowRegistry.getComponentProvidingService(XMLLogger.class);
                if (xmlLogComponent != null) {
                    DockingUtil.componentToFront(xmlLogComponent);
                }
            }
        } catch (Throwable ex) {
            Debug.log("Error in DebugAction", ex);
        }
    }

    /**
     * Logs the asset's XML under the ref's string form; hl and normalize run on the result of
     * cloneMutableDeep, not on the asset held by the ref.
     */
    private void debugAsset(AssetRef assetRef) {
        Asset assetCopy = assetRef.getAsset().cloneMutableDeep();
        assetCopy.hl();
        AXml assetNode = assetCopy.xml();
        assetNode.normalize();
        Debug.log(assetRef.toString(), assetNode);
    }
    
    private void debugContent(ArticleEditorService.ArticleEditorContent contentInfo, boolean prettyPrint) {
        // The logged XML comes from cloneMutableDeep, so normalize in the formatted case is
        // applied to that result rather than to the content returned by getContent.
        AXml content = contentInfo.getContent().cloneMutableDeep();
        if (prettyPrint) {
            content.normalize();
            Debug.log("content (" + contentInfo.getAsset().getDisplayName() + ")", content);
        } else {
            // The unformatted case passes default ExportOptions instead of normalizing.
            Debug.log("content (" + contentInfo.getAsset().getDisplayName() + ")", content,
                new CXmlUtil.ExportOptions());
        }
    }

}
