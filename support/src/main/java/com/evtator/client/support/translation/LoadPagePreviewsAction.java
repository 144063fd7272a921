/*
 * Fetches a preview image and its dpi for each page element held by the translation model and
 * stores them back in the model, index-aligned with the page list. It does nothing when there are
 * no pages or when the model is in text preview mode. A page without preview storage keeps a null
 * image and dpi 0. A page whose image read fails also keeps a null image; the error is logged and
 * the loop continues with the next page.
 */
package com.evtator.client.support.translation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.util.FileCache2;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.StorageItem;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.logging.Level;

/**
 * Action to load preview images of pages from preview storage
 */
public class LoadPagePreviewsAction extends Action
{
    private AbstractTranslationModel translationModel;

    public LoadPagePreviewsAction(AbstractTranslationModel translationModel) {
        super(translationModel.getAppSession());
        this.translationModel = translationModel;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("translation-load-page-previews-description");
    }

    @Override
    public void execute() throws Throwable
    {
        List<AssetElement> pages = translationModel.getPageElements();
        if (pages == null || translationModel.isTextPreviewMode()) return;

        logger.finer("loadPagePreviews() pageList#: "+ pages.size());

        // Get page previews
        BufferedImage[] pagePreviews = new BufferedImage[pages.size()];
        int[] dpis = new int[pages.size()];
        // Passed to the model exactly as allocated, with every entry left null.
        String[] missingPagePreviewMessages = new String[pages.size()];
        for(int ii = 0; ii < pages.size(); ii++){
            AssetElement page = pages.get(ii);
            StorageItem storage = AssetPermissionManager.getPreviewStorage(page);
            try{
                if(storage != null){
                    FileCache2 fileCache = appSession.getApplication().getFileCache2();
                    BufferedImage img = fileCache.getImageSyncEx(storage);
                    pagePreviews[ii] = img;
                    // The dpi is written only after the image read succeeds, so a page whose read
                    // throws keeps dpi 0 next to a null image.
                    dpis[ii] = storage.getDpi();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error reading layout preview: ", e);
            }
        }

        translationModel.setPagePreviews(pagePreviews, dpis);
        translationModel.setMissingPagePreviewMessages(missingPagePreviewMessages);
    }

}
