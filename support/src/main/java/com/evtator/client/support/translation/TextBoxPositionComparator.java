package com.evtator.client.support.translation;

import com.evtator.model.corpus.impl.AssetElement;

import java.util.Comparator;

/**
 * Sorts box elements (childs of a page element with an assettype ASSETREF)
 * in correct reading sequence
 *
 * Assumption: no overlapping boundingboxes (maybe provide more sophisticated analysing?)
 */
public class TextBoxPositionComparator implements Comparator<TextBoxInfo>
{
    public TextBoxPositionComparator() {}

    /**
     * Sorts by page sequence first, then by top to bottom, then by left to right.
     */
    @Override
    public int compare(TextBoxInfo _info1, TextBoxInfo _info2)
    {
        // Only the first element of each chain decides the position.
        AssetElement element1 = _info1.getElements()[0];
        AssetElement element2 = _info2.getElements()[0];

        // first order by pageIdx
        AssetElement pageElement1 = element1.struct().getParent();
        AssetElement pageElement2 = element2.struct().getParent();

        // both pages
        int result;
        // If either parent is missing, the page order is skipped and only the offsets count.
        if (pageElement1 != null && pageElement2 != null) {
            result = pageElement1.struct().getSequenceIndex() - pageElement2.struct().getSequenceIndex();
            if (result != 0) return result;
        }

        // get positional offsets from TextBoxInfos
        double x1 = element1.getXoffsmm();
        double y1 = element1.getYoffsmm();
        double x2 = element2.getXoffsmm();
        double y2 = element2.getYoffsmm();

        // Sort boxes (westernern left to right) in logical order
        if (!isSameRow(y1, y2)) return Double.compare(y1, y2);

        // they are on the same row, compare horizontal position
        return (int) (x1 - x2);
    }

    /** Box bound are on same line if rough Y coordinate is same */
    private boolean isSameRow(double y1, double y2)
    {
        int yy1 = (int) (y1 * 10d);
        int yy2 = (int) (y2 * 10d);
        return yy1 == yy2;
    }
}
