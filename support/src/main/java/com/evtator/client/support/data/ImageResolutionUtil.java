/*
 * Builds, at construction, a map from a combined mimetype and colorspace hash to the
 * image_resolution rows having that pair, then answers minimum DPI lookups from it. A lookup scans
 * one bucket, skips rows whose domain access cannot reach the given domains, and among exact
 * mimetype and colorspace matches prefers the row with the longest combined domain paths.
 */
package com.evtator.client.support.data;

import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ImageResolution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * image_resolution utility.
 */
public class ImageResolutionUtil {
    private CachedTables cachedTables;

    /** index: hash of mimetype + colorspace */
    private Map<Integer, ArrayList<ImageResolution>> mimetypeIndex = new HashMap<Integer, ArrayList<ImageResolution>>();

    public ImageResolutionUtil(CachedTables cachedTables) {
        this.cachedTables = cachedTables;
        initCachedFields();
    }

    public void initCachedFields() {
        for (ImageResolution record: cachedTables.getTable(ImageResolution.class).getRecords()) {
            initRecord(record);
        }
    }

    private void initRecord(ImageResolution record) {
        Integer key = hashMimetypeColorspace(record.getMimetype(), record.getColorspace());
        ArrayList<ImageResolution> bucket = mimetypeIndex.get(key);
        if (bucket == null) {
            bucket = new ArrayList<ImageResolution>();
            mimetypeIndex.put(key, bucket);
        }
        bucket.add(record);
    }

    /**
     * Different pairs can hash alike, which is why getMinimalDPI compares the actual strings
     * again.
     */
    private Integer hashMimetypeColorspace(String mimetype, String colorspace) {
        int result = 17;
        result = 37 * result + mimetype.hashCode();
        result = 37 * result + colorspace.hashCode();
        return result;
    }

    /**
     * Returns min_dpi for given mimetype/colorspace/domains.
     *
     * @return -1 if not found
     */
    public int getMinimalDPI(String mimetype, String colorspace, DomainAccess domains) {
        // Null inputs return -1 before hashing.
        if (mimetype == null || colorspace == null) {
            return -1;
        }

        Integer key = hashMimetypeColorspace(mimetype, colorspace);
        ArrayList<ImageResolution> bucket = mimetypeIndex.get(key);
        if (bucket == null) {
            return -1;
        }

        ImageResolution bestMatch = null;
        int maxPathsLength = -1;
        for (int i = 0, count = bucket.size(); i < count; i++) {
            ImageResolution resolution = bucket.get(i);
            DomainAccess access = resolution.getDomainAccess();
            // Rows whose domains cannot reach the given domains are ignored.
            if (! access.canAccess(domains, false)) continue;

            if (resolution.getMimetype().equals(mimetype) && resolution.getColorspace().equals(colorspace)) {
                if (bestMatch == null) {
                    bestMatch = resolution;
                } else {
                    // prefer same domains over parent domains

                    DomainAccess bestAccess = bestMatch.getDomainAccess();

                    // Computed lazily for the first match once a second one appears: paths 1+0 = 1
                    // against a newcomer with 2+1 = 3 makes the newcomer win; equal totals keep
                    // the earlier row.
                    if (maxPathsLength == -1) {
                        maxPathsLength = bestAccess.getDomain1PathLength() + bestAccess.getDomain2PathLength();
                    }

                    if (access.getDomain1PathLength() + access.getDomain2PathLength() > maxPathsLength) {
                        bestMatch = resolution;
                        maxPathsLength = access.getDomain1PathLength() + access.getDomain2PathLength();
                    }
                }
            }
        }
        // Returns -1 when the bucket held no accessible exact match.
        return (bestMatch != null) ? bestMatch.getMinDpi() : -1;
    }
}
