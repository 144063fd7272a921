/*
 * Carries a rendered preview image together with the scale it was drawn at, optional overset
 * information, and whether it belongs to the last box; all four values are set only in the
 * constructor.
 */
package com.evtator.client.support.translation;

import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil;

import java.awt.image.BufferedImage;

public class TranslationPreviewInfo
{
    private BufferedImage preview;
    private final double scale;
    /**
     * Stored as given; nothing here rejects null.
     */
    private final TextAssetPreviewUtil.OversetInfo oversetInfoOpt;
    private final boolean isLastBox;

    public TranslationPreviewInfo(BufferedImage preview, double scale, TextAssetPreviewUtil.OversetInfo oversetInfoOpt, boolean isLastBox) {
        this.preview = preview;
        this.scale = scale;
        this.oversetInfoOpt = oversetInfoOpt;
        this.isLastBox = isLastBox;
    }

    public BufferedImage getPreview() {
        return preview;
    }

    public double getScale() {
        return scale;
    }

    public TextAssetPreviewUtil.OversetInfo getOverSetInfoOpt() {
        return oversetInfoOpt;
    }

    public boolean isLastBox() {
        return isLastBox;
    }
}
