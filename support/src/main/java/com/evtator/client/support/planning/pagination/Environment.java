package com.evtator.client.support.planning.pagination;

import java.util.List;

public interface Environment {
    
    /**
     * Get ordered list of Ads.
     * must return the same content in the same order like the paginier method
     */
    public List<Ad> ads();
    
    /**
     * Get (cached) header object for this ad in that page. Even for follow on pages.
     */
    public Header header(Ad ad, Section section, int pageIdx, int colIdx);

    /**
     * Whether an ad has a header at all. header() below returns the actual object.
     */
    public boolean hasHeader(Ad ad);

    public List<TargetPage> getTargetPageList();

    public boolean repeatHeaderOnNewPage();
    public boolean repeatHeaderOnNewColumn();

    public double headerAdSep(Section section);
    public double headerHeaderSep(Section section);
    
    public double adAdSep(Section section);
    public double adHeaderSep(Section section);
    
    public double minFrameHeight();
    
    /**
     * if 0 this will be ignored
     * else: do not allow 'average' frame heights to be not a multiple of this property
     */
    public double frameHeightStep();
    
    /**
     * Controls whether the pagination may reorder placements.
     */
    public static enum AllowReordering {
        NO,
        /**
         * make sure, that at least one article placement is allowed in the first
         * col.
         */
        LIGHT
    }
    AllowReordering allowReordering();
    
}
