/*
 * A label that shows an asset's thumbnail inside an asset details page, configured through string
 * setters for the asset id and the image size. Setting the asset id starts a load: a throbber icon
 * is shown, an action loads the asset by id and looks up its "thumbnail" storage item, and the
 * file cache is asked to fetch that image and report back to this object. When the image arrives
 * it is kept and shown as an icon scaled to the current width and height. The label always reports
 * exactly that size as its preferred, minimum and maximum size.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.ScaledImageIcon;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.StorageItem;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JLabel;

/**
 * Object within an asset details HTML page which displays the asset thumbnail.
 */
public class AssetThumbnailObject extends JLabel implements FileCacheCallbackEDT
{
    /**
     * Defaults to 0; only a negative id stops a load, so an id of 0 is still requested.
     */
    private long assetId;
    /**
     * Size in pixels, 24 by 24 unless set; used both for scaling the icon and as the label's fixed
     * size.
     */
    private int width = 24;
    private int height = 24;
    /**
     * The last loaded image, kept unscaled so the size setters can rescale it without loading it
     * again.
     */
    private Image image;
    
    public void setAssetid(String assetid)
    {
        // A non-numeric value throws NumberFormatException before any load starts; each valid call
        // starts a new load.
        assetId = Long.parseLong(assetid);
        load();
    }
    
    public void setImgwidth(String width)
    {
        this.width = Integer.parseInt(width);
        // Before the image has arrived only the stored size changes; the scaled icon is built once
        // the image is set.
        if (image != null)
        {
            setIcon(new ScaledImageIcon(image, this.width, height));
        }
        // Revalidate so the layout picks up the new preferred size, which comes straight from
        // width and height.
        revalidate();
        repaint();
    }
    
    public void setImgheight(String height)
    {
        this.height = Integer.parseInt(height);
        if (image != null)
        {
            setIcon(new ScaledImageIcon(image, width, this.height));
        }
        revalidate();
        repaint();
    }
    
    private void load()
    {
        if (assetId < 0)
        {
            return;
        }
        setIcon(Resources.getThrobberIcon());
        Action action = new Action(ApplicationSession.getSession())
        {
            @Override
            protected void execute() throws UserCancelledException, Throwable
            {
                // Runs inside the action's execute, so the asset load happens outside the calling
                // setter.
                AssetRef assetRef = LoadAssetsAction.loadAsset(this, new AssetCacheKey(assetId));
                StorageItem storageItem = assetRef.getAsset().struct().getStorageItem("thumbnail");
                if (storageItem != null)
                {
                    FileCacheResource resource = FileCacheResource.createWithStorageItem(storageItem);
                    FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
                    // The file cache delivers the image through handleFileCacheLoadingCompleted on
                    // this object.
                    fileCache.getImageAndNotify(resource, AssetThumbnailObject.this);
                }
                else
                {
                    // Assets without a thumbnail storage item end with no icon, replacing the
                    // throbber.
                    AssetThumbnailObject.this.setIcon(null);
                }
            }
        };
        ActionManager.execute(action);
    }

    private void setImage(Image image)
    {
        this.image = image;
        setIcon(new ScaledImageIcon(image, width, height));
    }

    @Override
    public void handleFileCacheLoadingCompleted(FileCacheResult result)
    {
        setImage(result.image);        
    }

    @Override
    public void handleFileCacheLoadProgress(float progress)
    {
        // don't care
    }

    @Override
    public Dimension getPreferredSize()
    {
        // A fixed size keeps the layout from stretching or shrinking the thumbnail.
        return new Dimension(width, height);
    }

    @Override
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }
    
}
