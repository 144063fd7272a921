/*
 * Defines one kind of content editor. In the implementation shown, setup stores the asset, its
 * input form, the read-only flag, the transformations and the child asset updater, and
 * createEditingComponent later builds the editor from that stored state, so setup has to run
 * first.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.contenteditor.assetplacements.ChildAssetRelUpdater;
import com.evtator.client.support.applet.misc.OperationCanceledException;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.support.xml.AXml;

public interface ContentType {

    public String getId();

    public EditingComponent createEditingComponent(ContentEditorComponentInterface component, AXml pref);

    /**
     * Implementations may abort with OperationCanceledException instead of completing the setup.
     */
    public void setup(StructureEditorContext context, AssetRef assetRef, AssetRef inputFormAssetRef, boolean readonly,
            TransformationDefs transformationDefs, ChildAssetRelUpdater childAssetRelUpdater)
            throws OperationCanceledException;
}
