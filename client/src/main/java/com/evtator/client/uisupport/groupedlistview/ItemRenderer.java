package com.evtator.client.uisupport.groupedlistview;

import java.awt.Color;

/**
 * Renderer for item in a grouped list view.
 */
public interface ItemRenderer<T>
{
    /**
     * Return the render data for the item.
     * The renderer component used in the group view is configured using the returned data.
     *
     * @param item Item to render.
     * @param isSelected Whether the item is selected.
     * @param bgColor Default background color
     *
     * @return Render data as ItemRenderData object.
     */
    public ItemRenderData getRenderData(T item, boolean isSelected, Color bgColor);
}
