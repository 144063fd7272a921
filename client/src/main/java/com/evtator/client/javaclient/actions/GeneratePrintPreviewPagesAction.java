/*
 * Renders the pages with indices from begin up to end (exclusive) into BufferedImages and appends
 * them to the caller's picList, then pads the list with nulls to at least ten entries. A non-null
 * page becomes a white image sized from its millimetre dimensions. handleChildElements draws onto
 * it the previews of child assets placed on the page: it loads each child through LoadAssetsAction
 * and its preview image through FileCache2, and recurses into children that have no actual
 * element, up to a fixed depth. Null pages become either an unfilled image sized like the previous
 * page or a 1x1 placeholder. Exceptions are shown in an error dialog and not rethrown.
 */
package com.evtator.client.javaclient.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Units;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.logging.Level;

/**
 * Generate preview pages.
 * The pages from begin to end are rendered with the previews of their
 * placed child assets and added to picList.
 *
 */
public class GeneratePrintPreviewPagesAction extends Action {
    /**
     * The list is owned by the caller and filled in place, one entry per rendered page index.
     */
    public List<BufferedImage> picList;
    private AssetElement[] pages;
    int begin, end;

    public GeneratePrintPreviewPagesAction(ApplicationSession appSession, List<BufferedImage> picList, final AssetElement[] pages, int begin, int end) {
        super(appSession);
        this.picList = picList;
        this.pages = pages;
        this.begin = begin;
        this.end = end;
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        FileCache2 pc = AbstractApplication.getInstance().getFileCache2();
        try {
            // A negative begin is clamped to 0. An end past the array is handled by the break
            // below, so the loop stops at pages.length.
            if (begin < 0) {
                begin = 0;
            }

            for (int i = begin; i < end; i++) {
                if (i >= pages.length) {
                    break;
                }
                BufferedImage pageImage;
                // A null page gets a full-size image only when the next page is also null and i is
                // at least 2. The image is sized like page i-1 and left unfilled. Example with
                // pages [p0, p1, null, null]: at i=2, pages[3] is null and 1>0, so the image uses
                // p1's size; at i=3 there is no next page, so the next branch applies.
                if (pages[i] == null && (i + 1) < pages.length && pages[i+1] == null && (i-1) > 0) {
                    // prepare preview page
                    pageImage = new BufferedImage(mm2px(pages[i-1].getWidthMm()), mm2px(pages[i-1].getHeightMm()), BufferedImage.TYPE_3BYTE_BGR);

                } else if (pages[i] == null) {
                    // Placeholder entry, so that picList positions stay aligned with page indices.
                    pageImage = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
                } else {
                    //prepare layout page
                    pageImage = new BufferedImage(mm2px(pages[i].getWidthMm()), mm2px(pages[i].getHeightMm()), BufferedImage.TYPE_3BYTE_BGR);
                    // The page starts white before children are drawn over it.
                    Graphics2D g2 = pageImage.createGraphics();
                    g2.setColor(Color.WHITE);
                    g2.fillRect(0, 0, mm2px(pages[i].getWidthMm()), mm2px(pages[i].getHeightMm()));
                    // get children of the page
                    handleChildElements(pages[i].getAssetDTO(), pages[i].getIdx(), g2, pc, 0);
                }

                // add page to pagelist
                picList.add(pageImage);
            }

            // add empty pages:
            if (picList.size() < 10) {// pad print preview to better looks
                // Example: three rendered pages get seven null entries, while a list of ten or
                // more is left as is; consumers must accept null entries.
                while (picList.size() < 10) {
                    picList.add(null);
                }
            }

        } catch (Exception e) {
            // Pages rendered before the failure stay in picList; the error is shown in a dialog
            // and not rethrown.
            DetailedException detEx = new DetailedException("Error", "Error loading pages!", e);
            ExceptionDialog.showDialog(null, detEx, null, super.logger);
        }
    }

    private void handleChildElements(Asset asset, int index, Graphics2D g2, FileCache2 pc, int i) {
        // Depth starts at 0 and stops once it exceeds 5, so at most six nesting levels are drawn.
        if (i > 5) { // prevent loops
            return;
        }
        for (ChildAssetElementRel assetElementRel : asset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.TARGET)) {
            // Only relations whose parent index equals the page or element index being drawn are
            // handled.
            if (assetElementRel.getParentIdx() == index) {
                // prepare the child...
                AssetRef[] childAssetRefs = this.loadAssetRefs(new AssetCacheKey[]{new AssetCacheKey(assetElementRel.getChildAsset(), 0, 0)});
                // A failed load returns null, so the child is skipped with a warning.
                AssetRef childAssetRef = childAssetRefs == null ? null : childAssetRefs[0];
                if (childAssetRef == null) {
                    // TODO handle cache error
                    logger.warning("Error loading child asset: " + assetElementRel.getChildAsset());
                    continue;
                }
                Asset childAsset = childAssetRef.getAsset();
                AssetElement targetElement = childAsset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.TARGET, assetElementRel.getChildIdx());

                if (targetElement == null) {
                    continue;
                }
                // A target element without an actual element has no preview of its own. Its placed
                // children are drawn instead, one level deeper, using their own relation offsets
                // on the same page graphics.
                AssetElement actualElement = targetElement.struct().getActualElement();
                if (actualElement == null) {
                    handleChildElements(childAsset, targetElement.getIdx(), g2, pc, i + 1);
                    continue;
                }
                // An element without preview storage is skipped rather than failing the page.
                StorageItem storage = AssetPermissionManager.getPreviewStorage(actualElement);
                if (storage == null) {
                    // no preview
                    continue;
                }
                // The cache is read synchronously. The image is scaled to the target element's
                // size and placed at the relation's millimetre offsets converted to pixels.
                FileCacheResult fcResult = pc.getSync(FileCacheResource.createWithStorageItem(storage), true, null);
                BufferedImage im = fcResult.image;
                // draw child to parent
                g2.drawImage(im, mm2px(assetElementRel.getXoffsmm()), mm2px(assetElementRel.getYoffsmm()),
                        mm2px(targetElement.getWidthMm()), mm2px(targetElement.getHeightMm()), null);
            }
        }
    }

    /**
     * All sizes and offsets pass through Units.mm2Pixel, so page and child placement share one
     * scale.
     */
    private static int mm2px(double mm) {
        return Units.mm2Pixel(mm);
    }

    /**
     * Runs a LoadAssetsAction within this thread of execution. Any Throwable is logged and turned
     * into a null result, which handleChildElements treats as a load failure.
     */
    private AssetRef[] loadAssetRefs(AssetCacheKey[] keyArray) {
        LoadAssetsAction action = new LoadAssetsAction(appSession, keyArray);
        AssetRef[] resultAssetRefs = null;
        try {
            action.startExecution();
            resultAssetRefs = action.getResultAssetRefs();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load calendar asset", t);
        }
        return resultAssetRefs;

    }
}
