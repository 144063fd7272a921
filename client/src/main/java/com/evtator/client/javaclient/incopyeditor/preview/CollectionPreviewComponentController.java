/*
 * Wraps a collection preview panel in a Swing panel so the preview dock can show a content asset
 * as laid out in one collection. The constructor builds the inner panel for the placement's
 * collection, the content's language and the dock's current preview type. Later calls pull the
 * current XML from the shared PreviewPanel model and pass it to that inner panel. Preview and PDF
 * requests do nothing while the model is null, and dispose saves preferences before releasing the
 * inner panel.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

import com.evtator.client.javaclient.collection.preview.CollectionPreviewPanel;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.contenteditor.ContentEditorType;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class CollectionPreviewComponentController extends JPanel implements PreviewComponentController {

    /**
     * Gives access to the model, the window and the preview type; the model is read again on each
     * request and checked for null each time.
     */
    private final PreviewPanel previewPanel;
    private final CollectionPreviewPanel collectionPreviewPanel;

    /**********************************************************************************************
     * INSTANCE MEMBER SECTION
     **********************************************************************************************/

    public CollectionPreviewComponentController(PreviewPanel previewPanel, CollectionPlacement placement) {
        super(new BorderLayout());

        this.previewPanel = previewPanel;

        // The inner panel takes an array of collections, but only the placement's single
        // collection is passed.
        AssetRef collections[] = new AssetRef[]{placement.collection};
        String isoLanguage = placement.contentAssetRef.getAsset().getLanguage();

        AbstractWindow window = previewPanel.getDockableComponent().getController().getWindow();
        collectionPreviewPanel = new CollectionPreviewPanel(window.getAppWindow(),
                window.getUIActionController(), new CollectionPreviewPanel.Type[] { previewPanel.getPreviewType() }, collections, isoLanguage, true, AppEnvironment.isApplet());
        collectionPreviewPanel.ensurePreviewComponentCreated();

        add(collectionPreviewPanel, BorderLayout.CENTER);
    }

    /**{@inheritDoc}*/
    @Override
    public JComponent getComponent() {
        return this;
    }

    /**{@inheritDoc}*/
    @Override
    public void onShow() {
        // NOP
    }

    /**{@inheritDoc}*/
    @Override
    public boolean canCreatePreview(Handler<String> messageHandler) {
        return collectionPreviewPanel.canCreatePreview(messageHandler);
    }

    /**{@inheritDoc}*/
    @Override
    public void createPreview(AssetRef textAssetRef, boolean saveContent, CallBack<CreatePreviewResult> callback) {
        // With no model the method returns at once and the callback is not called at all.
        if (previewPanel.getModel() == null)
            return;

        try {
            AXml contentXml = previewPanel.getModel().getPreviewContent();
            if (contentXml == null) {
                // Content that comes back null is reported to the callback as a null result, not
                // as an error.
                CallBackUtil.call(callback, null);
                return;
            }
            collectionPreviewPanel.createPreview(contentXml, previewPanel.getModel().getAssetRef(), callback);
        } catch (ContentEditorType.ContentNotValidException e) {
            // Calls back with null before throwing, so the caller sees completion even when the
            // content is invalid.
            CallBackUtil.call(callback, null);
            throw new MessageException("incopy-editor-error-create-preview-invalid-content", new Object[0]);
        }
    }

    /**{@inheritDoc}*/
    @Override
    public boolean canCreatePDF() {
        // PDF output is not offered for this preview, though createPDF below still delegates if
        // called.
        return false;
    }

    /**{@inheritDoc}*/
    @Override
    public void createPDF() {
        if (previewPanel.getModel() == null)
            return;

        try {
            AXml contentXml = previewPanel.getModel().getPreviewContent();
            if (contentXml == null) {
                return;
            }
            collectionPreviewPanel.createPDF(contentXml, previewPanel.getModel().getAssetRef());
        } catch (ContentEditorType.ContentNotValidException e) {
            throw new MessageException("incopy-editor-error-create-preview-invalid-content", new Object[0]);
        }
    }

    /**{@inheritDoc}*/
    @Override
    public void setScaleFactor(double scale) {
        collectionPreviewPanel.setPreviewScaleFactor(scale);
    }

    /**{@inheritDoc}*/
    @Override
    public void savePreferences() {
        if (collectionPreviewPanel != null) {
            collectionPreviewPanel.savePreferences();
        }
    }

    /**{@inheritDoc}*/
    @Override
    public void scrollToSelectedElement() {
        // NOP
    }

    /**{@inheritDoc}*/
    @Override
    public void dispose() {
        // Preferences are saved first, while the inner panel still exists, and only then is it
        // disposed.
        collectionPreviewPanel.savePreferences();
        collectionPreviewPanel.dispose();
    }
}
