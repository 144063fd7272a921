/*
 * Marks an asset selection as a template selection by reporting the TemplateAssetSelection
 * interface as its selection class.
 */
package com.evtator.client.support.template;

import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.Selection;

public class TemplateAssetSelectionImpl extends AssetSelectionImpl implements TemplateAssetSelection
{
    @Override
    public Class<? extends Selection> getSelectionClass()
    {
        return TemplateAssetSelection.class;
    }
}
