package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Snippet component represents a snippet on a page and is linked to boxes
 * of the document by their uids.
 */
public class Snippet extends DocumentComponent
{
    /**
     * Boxes are held by uid, not by reference, so they are looked up in whatever document is
     * passed in.
     */
    private final AssetRef assetRef;

    private List<String> boxUids = new ArrayList<>();

    /**
     * Constructor for instantiation of new snippet object.
     *
     * @param builder the builder
     * @param parent the parent of the component
     * @param assetRef the asset ref
     * @param assetElement the asset element
     * @param widthMm the width in mm
     * @param heightMm the height in mm
     */
    Snippet(ComponentBuilder builder, Container parent, AssetRef assetRef,
            AssetElement assetElement, double widthMm, double heightMm)
    {
        super(builder, parent, assetRef, assetElement, true, widthMm, heightMm);
        this.assetRef = assetRef;
    }

    private Snippet(Snippet other)
    {
        super(other);
        this.assetRef = other.assetRef;
        // The uid list is copied so the clone and the source can change their links separately.
        boxUids.addAll(other.boxUids);
    }

    @Override
    DocumentComponent clonePhase1(Document newDocument)
    {
        return new Snippet(this);
    }

    @Override
    public boolean isSnippet()
    {
        return true;
    }

    public AssetRef getAssetRef()
    {
        return assetRef;
    }

    @Override
    public AXml toDebugXml()
    {
        AXml xml = super.toDebugXml("snippet");
        AssetElement element = getAssetElement();
        xml.setAttr("source-asset-id", element.getAssetId());
        xml.setAttr("source-element-index", element.getIdx());
        return xml;
    }

    @Override
    public String toString()
    {
        return "snippet[" + uid + "]";
    }

    /**
     * Return the attached boxes.
     * @return the boxes
     */
    public Box[] getBoxes(final Document document)
    {
        // Uids with no matching box in the given document are dropped, so the array can be shorter
        // than the uid list.
        List<Box> boxesList = IterableFj
                .mapAndFilter(boxUids, new FunctionalJava.F<String, Box>()
                {

                    @Override
                    public Box f(String uid)
                    {
                        return document.getBoxByUid(uid);
                    }
                }).toList();
        return boxesList.toArray(new Box[boxesList.size()]);
    }

    /**
     * Set the attached box uids.
     * @param boxUids the uids to be set
     */
    public void setBoxUids(Collection<String> boxUids)
    {
        // Replaces the list contents instead of keeping the caller's collection, so later changes
        // to that collection have no effect here.
        this.boxUids.clear();
        this.boxUids.addAll(boxUids);
    }

}
