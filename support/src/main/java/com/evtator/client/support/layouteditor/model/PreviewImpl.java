/*
 * Holds a fixed preview image together with its width and height in points and the relative path
 * of the storage item it came from. It reports no offset and needs no clipping, so it is drawn as
 * it stands.
 */
package com.evtator.client.support.layouteditor.model;

import com.evtator.model.corpus.impl.StorageItem;

import java.awt.Image;

public class PreviewImpl implements ComponentPreview
{
    private final Image image;

    private final double widthPt;
    private final double heightPt;

    private final String relPath;

    /**
     * The image must not be null; storage may be null, and the relative path is then null.
     */
    public PreviewImpl(Image image, double widthPt, double heightPt, StorageItem storage)
    {
        if (image == null)
        {
            throw new IllegalArgumentException("image is null");
        }
        this.image = image;
        this.widthPt = widthPt;
        this.heightPt = heightPt;
        this.relPath = (storage != null) ? storage.getRelpath() : null;
    }

    @Override
    public Image getImage()
    {
        return image;
    }

    @Override
    public double getWidthPt()
    {
        return widthPt;
    }

    @Override
    public double getHeightPt()
    {
        return heightPt;
    }

    @Override
    public double getXOffsetPt()
    {
        return 0;
    }

    @Override
    public double getYOffsetPt()
    {
        return 0;
    }

    @Override
    public boolean mustClip()
    {
        return false;
    }

    @Override
    public String getRelPath()
    {
        return relPath;
    }
}
