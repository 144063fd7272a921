/*
 * Wraps one image_resolution record as an XML element, with its mimetype, colorspace and minimum
 * dpi columns and its domain pair.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.xml.AXml;

/**
 * A record of the image_resolution table.
 */
public class ImageResolution extends CorpusDataObject<ImageResolution> implements DTOMetaInfo.DomainDependent {

    private static final long serialVersionUID = 1L;

    public ImageResolution(AXml xml) {
        super(xml);
    }

    /**
     * Builds a fresh DomainAccess from domain and domain2 on each call, as Feature does; a null id
     * there matches every domain.
     */
    public DomainAccess getDomainAccess() {
        return new DomainAccess(xml().getAttr("domain"), xml().getAttr("domain2"));
    }


    public String getColorspace() {
        return xml().getAttr("colorspace");
    }

    public String getMimetype() {
        return xml().getAttr("mimetype");
    }

    public int getMinDpi() {
        return xml().getAttrInt("min_dpi");
    }
}
