package com.evtator.client.support.layouteditor.model;

import java.awt.Image;

/**
 * Interface for preview objects of the layout editor.
 *
 */
public interface Preview
{
    /**
     * Returns the image of the preview.
     *
     * @return the image of the preview
     */
    Image getImage();
}
