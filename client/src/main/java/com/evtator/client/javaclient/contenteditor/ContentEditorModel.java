/*
 * Holds the values of one editor window, all read once from its context properties when the model
 * is built. The read-only and new-asset flags default to false when they are absent, and both
 * asset references are cast straight from the properties. The property set starts empty and is the
 * one that the window's preview service hands out.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.support.util.TypeConversion;

public class ContentEditorModel {

    private AssetRef inputForm;
    private AssetRef assetRef;
    private boolean readOnly;
    private boolean isNewAsset;
    private final PropertySet propertySet = new PropertySet();

    public ContentEditorModel(ComponentContext context) {
        readOnly = TypeConversion.toBoolean(context.getProperty(ContentEditorComponent.PROPERTY_READ_ONLY, Boolean.FALSE));
        isNewAsset = TypeConversion.toBoolean(context.getProperty(ContentEditorComponent.PROPERTY_IS_NEW_ASSET, Boolean.FALSE));
        inputForm = (AssetRef) context.getProperty(ContentEditorComponent.PROPERTY_INPUT_FORM);
        assetRef = (AssetRef) context.getProperty(ContentEditorComponent.PROPERTY_ASSET_REF);
    }

    public AssetRef getAssetRef() {
        return assetRef;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isNewAsset() {
        return isNewAsset;
    }

    public AssetRef getInputForm() {
        return inputForm;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

}
