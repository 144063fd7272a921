/*
 * Extends the asset preview pane into a drop target: dropped assets replace what it shows and,
 * when an XML editor was supplied, are also handed to that editor. handleDrop filters the
 * transfer, and setDropAssets picks the kind of preview to display.
 */
package com.evtator.client.javaclient.assetquery2.detailview;

import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.preview.AssetPreviewPane;
import com.evtator.client.uisupport.preview.PreviewView;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;

public class DropAssetPreviewPane extends AssetPreviewPane implements DropContainer {


    public DropAssetPreviewPane(boolean doCenterContent, XMLEditor xmlEditor) {
        super(doCenterContent);

        // Assigns the editor field inherited from AssetPreviewPane; null is allowed and simply
        // skips the editor updates.
        this.xmlEditor = xmlEditor;

    }

    @Override
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
        // Prevent asset from being dropped on itself
        AssetTransferable assetTransferable = JavaClientFlavorUtil.getAssetQueryTransferable(transferable);
        // A transfer whose recorded origin component is this very pane is refused.
        if (assetTransferable != null) {
            DockableComponent originComponent = assetTransferable.getDockableComponentOpt();
            if (originComponent == this) {
                return false;
            }
        }
        AssetRef[] droppedAssetRefs = JavaClientFlavorUtil.getTransferAssets(transferable);
        // Nothing usable in the transfer: the drop is rejected and the current preview stays as it
        // was.
        if (droppedAssetRefs == null || droppedAssetRefs.length == 0) {
            return false;
        }
        setDropAssets(droppedAssetRefs);
        return true;
    }


    @Override
    public JComponent getComponent() {
        return this;
    }


    /**
     * No adjusted drop location is offered, and handleDrag ignores drag movement.
     */
    @Override
    public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
        return null;
    }


    @Override
    public void handleDrag(int x, int y) {
    }

    /**
     * Sets refs of asset to show its preview
     */
    private void setDropAssets (AssetRef[] assetRefs) {
        //preview for an image asset
        imagePreviewComponent.setAsset(assetRefs[0]);

        //preview for a text asset
        textPreviewComponent.setAssets(assetRefs);

        // Chooses in order: image preview if the first ref has one, else text preview of all refs,
        // else no preview when there are several refs, else the icon of the single ref. E.g. two
        // refs with neither image nor text preview show NOPREVIEW and leave the XML editor
        // unchanged; every other branch clears the unused components and passes all refs to the
        // editor.
        if (imagePreviewComponent.hasPreview()) {
            showComponent(PreviewView.IMAGE);
            textPreviewComponent.clear();
            this.assetIconPreviewComponent.clear();

            // set the dragged asset to xml editor
            if (this.xmlEditor != null){
                this.setAssetsToXMLEditor(assetRefs);
            }

        } else if (textPreviewComponent.hasPreview()) {
            showComponent(PreviewView.TEXT);
            this.imagePreviewComponent.clear();
            this.assetIconPreviewComponent.clear();

            // set the dragged asset to xml editor
            if (this.xmlEditor != null){
                this.setAssetsToXMLEditor(assetRefs);
            }

        } else if (assetRefs.length != 1) {
            showComponent(PreviewView.NOPREVIEW);
            this.assetIconPreviewComponent.clear();
            this.imagePreviewComponent.clear();
            this.textPreviewComponent.clear();

        } else {
            //preview for a generic asset (using the icon)
            assetIconPreviewComponent.setAssets(assetRefs);
            showComponent(PreviewView.ICON);
            this.imagePreviewComponent.clear();
            this.textPreviewComponent.clear();

            // set the dragged asset to xml editor
            if (this.xmlEditor != null){
                this.setAssetsToXMLEditor(assetRefs);
            }
        }
    
    }



}
