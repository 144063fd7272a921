/*
 * Wraps one row of short_url, mapping a full url to its short form together with an id and a
 * version.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the short_url table.
 */
public class ShortUrl extends CorpusDataObject<ShortUrl> {

    private static final long serialVersionUID = 1L;

    public ShortUrl() {
        this(AXml.createElement("short_url"));
    }

    public ShortUrl(AXml xml) {
        super(xml);
    }

    /**
     * Starts from an empty short_url element through this() and then sets all four attributes, so
     * a new record carries every column the getters read.
     */
    public ShortUrl(String url, String shorturl, long id, int version) {
        this();
        xml().setAttr("url", url);
        xml().setAttr("shorturl", shorturl);
        xml().setAttr("id", id);
        xml().setAttr("version", version);
    }


    public long getId() {
        return xml().getAttrLong("id");
    }

    public String getShorturl() {
        return xml().getAttr("shorturl");
    }

    public String getUrl() {
        return xml().getAttr("url");
    }

    public int getVersion() {
        return xml().getAttrInt("version");
    }
}
