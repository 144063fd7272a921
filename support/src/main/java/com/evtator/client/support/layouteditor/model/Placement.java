package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementStorage;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.util.Check;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

/**
 * A placement of an asset element with optional group transformation and offset, scale and rotation.
 */
public final class Placement implements Cloneable
{
    private final AssetPlacement assetPlacement;

    private final long collectionId;

    private final String groupTransformationUrl;

    private boolean canAccess = true;

    private double rotation = 0;

    private double xOffsetMm = 0;
    private double yOffsetMm = 0;

    private double scaleX = 1;
    private double scaleY = 1;


    /**
     * Create new Placement for a given place and group transformations.
     *
     * @param assetPlacement the asset placement incl. element
     * @param groupTransformationUrl Combined.xml URL or null
     * @param collectionId the collection id (also part of groupTransformationUrl if set)
     */
    public Placement(AssetPlacement assetPlacement, String groupTransformationUrl, long collectionId)
    {
        // A null asset placement is rejected up front, since every getter delegates to it.
        if (assetPlacement == null)
        {
            throw new NullPointerException("no assetPlacement");
        }

        // A storage-backed placement is kept only as its storage reference form, so this object
        // never holds the full storage placement.
        if (assetPlacement instanceof AssetPlacementStorage)
        {
            assetPlacement = ((AssetPlacementStorage) assetPlacement).toAssetPlacementStorageRef();
        }
        this.assetPlacement = assetPlacement;

        // adjust group transformation URL if given collectionId differs
        if (groupTransformationUrl != null)
        {
            // The collection id is taken from the asset id inside the group transformation URL.
            long oldCollectionId = AssetTransformationUtil.extractAssetIdFromUrl(groupTransformationUrl);
            long newCollectionId = collectionId;
            // The URL is patched only when both ids are positive and differ, e.g. URL id 100 with
            // argument 200 becomes a URL with 200.
            if (oldCollectionId > 0 && newCollectionId > 0
                    && oldCollectionId != newCollectionId)
            {
                // provided collection id always has precedence over assetId in url
                groupTransformationUrl = AssetTransformationUtil.patchAssetIdInUrl(groupTransformationUrl, newCollectionId);
            }

            // With no usable id given, the id from the URL is used, e.g. argument 0 with URL id
            // 100 stores 100; without a URL the argument is kept as is, even if 0 or negative.
            if (collectionId <= 0)
            {
                collectionId = oldCollectionId;
            }
        }
        this.groupTransformationUrl = groupTransformationUrl;
        this.collectionId = collectionId;
    }

    /**
     * Constructor for cloning and replacing the assetRef.
     *
     * @param other the instance to clone
     * @param newAssetRef the new asset reference
     */
    private Placement(Placement other, AssetRef newAssetRef)
    {
        // The asset placement is cloned before its asset reference is replaced so the source
        // placement is left unchanged.
        AssetPlacement newAssetPlacement = other.assetPlacement.clone();
        newAssetPlacement.replaceAssetRef(newAssetRef);
        this.assetPlacement = newAssetPlacement;
        this.collectionId = other.collectionId;
        this.groupTransformationUrl = other.groupTransformationUrl;
        this.canAccess = other.canAccess;

        this.rotation = other.rotation;
        this.xOffsetMm = other.xOffsetMm;
        this.yOffsetMm = other.yOffsetMm;
        this.scaleX = other.scaleX;
        this.scaleY = other.scaleY;
    }

    /**
     * Create a placement from a child element relation, taking over its group transformation,
     * collection id, offset, scale and rotation.
     */
    public static Placement createPlacement(AssetRef placedAssetRef, ChildAssetElementRel childElementRel, boolean canAccess)
    {
        String groupTransformationUrl = childElementRel.getGroupTransformationUrl();
        AssetPlacement assetPlacement = AssetPlacementUtil.createFromElementRel(placedAssetRef, (AssetElementRel) childElementRel);
        // Creation from the element relation can yield null, which is turned into a failure here
        // with the asset and relation in the message.
        Check.notNull(assetPlacement, "Failed to create AssetPlacement for asset {0} from element rel: {1}", placedAssetRef, childElementRel);

        Placement pl = new Placement(assetPlacement, groupTransformationUrl, childElementRel.getChildCollectionId());
        pl.canAccess = canAccess;
        pl.setOffsetMm(childElementRel.getXoffsmm(), childElementRel.getYoffsmm());
        pl.setScale(childElementRel.getScaleX(), childElementRel.getScaleY());
        pl.setRotation(childElementRel.getRotation());
        return pl;
    }

    /**
     * Shallow copy: the clone shares the same AssetPlacement instance with this one.
     */
    @Override
    public Placement clone()
    {
        try
        {
            return (Placement) super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            // should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * Create a clone of this placement with a cloned asset placement, but replace asset reference.
     *
     * @param assetRef the new asset reference
     *
     * @return clone with new assetRef
     */
    public Placement clone(AssetRef assetRef)
    {
        return new Placement(this, assetRef);
    }

    public AssetPlacement getAssetPlacement()
    {
        return this.assetPlacement;
    }

    /**
     * With no asset element the size is 0; otherwise millimetres are converted to points.
     */
    public double getWidthPt()
    {
        final AssetElement assetElement = getElement();
        return (assetElement != null) ? Units.mm2point(assetElement.getWidthMm()) : 0;
    }

    public double getHeightPt()
    {
        final AssetElement assetElement = getElement();
        return (assetElement != null) ? Units.mm2point(assetElement.getHeightMm()) : 0;
    }

    /**
     * Get URL of group transformation.
     *
     * @return the group transformation URL or null if it does not exist
     */
    public String getGroupTransformationUrl()
    {
        return this.groupTransformationUrl;
    }

    /**
     * Get the collection id for loading the layout element for not-null groupTransformationUrl.
     *
     * @return the collection id or 0
     */
    public long getCollectionId()
    {
        return collectionId;
    }

    public AssetElement getElement()
    {
        return assetPlacement.getAssetElement();
    }

    /**
     * Get the placement key.
     *
     * @param versioned whether the key is versioned
     * @return the placement key
     */
    public AssetPlacementKey getKey(boolean versioned)
    {
        return assetPlacement.getKey(versioned);
    }

    public void setRotation(double rotation)
    {
        this.rotation = rotation;
    }

    public double getRotation()
    {
        return this.rotation;
    }

    public void setOffsetMm(double x, double y)
    {
        this.xOffsetMm = x;
        this.yOffsetMm = y;
    }

    public double getXOffsetMm()
    {
        return this.xOffsetMm;
    }

    public double getYOffsetMm()
    {
        return this.yOffsetMm;
    }

    public void setScale(double scaleX, double scaleY)
    {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public double getScaleX()
    {
        return this.scaleX;
    }

    public double getScaleY()
    {
        return this.scaleY;
    }

    @Override
    public String toString()
    {
        return assetPlacement
            + ", groupTransformationUrl=" + groupTransformationUrl
        ;
    }

    /**
     * Return whether any transformation operation is involved (= non-unity default).
     *
     * @return true when transformation should be required
     */
    public boolean isTransformed()
    {
        return xOffsetMm != 0.0 || yOffsetMm != 0.0 || scaleX != 1.0 || scaleY != 1.0 || rotation != 0;
    }

    public boolean canAccess()
    {
        return this.canAccess;
    }

    public AXml toDebugXml()
    {
        AXml xml = AXml.createElement("placement");
        xml.setAttr("asset-id", getAssetRef().getId());
        xml.setAttr("asset-version", getAssetRef().getVersion());
        xml.setAttr("asset-currversion", getAssetRef().getCurrversion());
        xml.setAttr("asset-name", getAssetRef().getName());
        xml.setAttr("element-idx", getElementIndex());
        // Mimetype is written only together with a storage key.
        if (getStorageKey() != null)
        {
            xml.setAttr("storage-key", getStorageKey());
            xml.setAttr("mimetype", getStorageMimeType());
        }
        if (groupTransformationUrl != null)
        {
            xml.setAttr("group-transformation-url", groupTransformationUrl);
        }
        xml.setAttr("collection-id", getCollectionId());
        // The transform element is written only when a value differs from the identity.
        if (isTransformed())
        {
            AXml transformXml = xml.create("transform");
            transformXml.setAttr("x-offset-mm", xOffsetMm);
            transformXml.setAttr("y-offset-mm", yOffsetMm);
            transformXml.setAttr("scale-x", scaleX);
            transformXml.setAttr("scale-y", scaleY);
            transformXml.setAttr("rotation", rotation);
        }

        AXml transformationXml = AssetPlacementUtil.toRendererXml(assetPlacement);
        if (transformationXml != null)
        {
            xml.appendChild(transformationXml);
        }

        return xml;
    }

    public AssetRef getAssetRef()
    {
        return assetPlacement.getAssetRef();
    }

    public int getElementIndex()
    {
        return assetPlacement.getElementIndex();
    }

    public String getStorageKey()
    {
        return assetPlacement.getStorageKey();
    }

    public String getStorageMimeType()
    {
        return assetPlacement.getMimetype();
    }
}
