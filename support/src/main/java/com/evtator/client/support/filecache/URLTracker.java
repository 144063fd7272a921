package com.evtator.client.support.filecache;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ServerEventListener;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.ShortUrl;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Xml;
import com.evtator.support.xml.XsDateTime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Tracker of URLs.
 *
 * Give URLs to keep track of modification of the underlying assets.
 * Millisecond of last modification can be obtained.
 */
public class URLTracker implements ServerEventListener {


    private static final Logger logger = Logger.getLogger(URLTracker.class.getName());

    private static final String EVENTTYPE_DELETE = "delete";
    private static final String EVENTTYPE_CHG_ASSET = "change-asset";


    /**
     * One record per tracked asset key; refCount counts how many track() calls are still open for
     * it, and lastModification holds milliseconds since the epoch.
     */
    private class TrackEntry {
        public int refCount;
        public long lastModification;

        public TrackEntry(int refCount) {
            // A newly tracked key starts at the time of tracking, so lastModified() never answers
            // 0 for a URL that is tracked.
            this(refCount, System.currentTimeMillis());
        }

        public TrackEntry(int refCount, long lastModification) {
            this.refCount = refCount;
            this.lastModification = lastModification;
        }
    }

    /**
     * Guarded by this object's monitor everywhere except close() and toDebugXml().
     */
    private Map<AssetCacheKey, TrackEntry> entriesMap = new HashMap<AssetCacheKey, TrackEntry>();

    public URLTracker() {
    }

    /**
     * Start to track changes in Assets.
     * Can be closed later on with close().
     */
    public void open() {
        AbstractApplication app = AbstractApplication.getInstance();
        // Only "AssetEvent" notifications reach handleServerEvents; without open() the timestamps
        // stay at their tracking time.
        app.addServerEventListener("AssetEvent", this);

    }

    /**
     * Release used resources, also the resources created by the related 'open()'.
     *
     */
    public void close() {
        AbstractApplication app = AbstractApplication.getInstance();
        app.removeServerEventListener("AssetEvent", this);
        entriesMap.clear();
    }

    /**
     * Starts to track (keep record of) a given URL.
     *
     * @param url
     * @return <b>true</b> if successful created parser, otherwise <b>false</b>
     */
    public boolean track(String url) {
        AssetPlacements.ServiceURLParser parser = createParser(url);
        if (parser == null){
            return false;
        }
        // Any version of 0 or below collapses to 0, so every URL without a positive version shares
        // one key for the asset.
        int version = parser.getAssetVersion() > 0 ? parser.getAssetVersion() : 0;
        AssetCacheKey key = new AssetCacheKey(parser.getAssetId(), version);
        synchronized (this) {
            TrackEntry entry = entriesMap.get(key);
            if (entry == null) {
                entry = new TrackEntry(1);
                entriesMap.put(key, entry);
            } else {
                // Tracking the same URL twice needs two untrack() calls before the entry is
                // dropped.
                entry.refCount++;
            }
        }
        return true;
    }

    /**
     * Closes the tracking of a given URL.
     *
     * Closes tracking internally.
     *
     * @param url
     */
    public void untrack(String url) {
        AssetPlacements.ServiceURLParser parser = createParser(url);
        if (parser == null){
            return;
        }
        int version = parser.getAssetVersion() > 0 ? parser.getAssetVersion() : 0;
        AssetCacheKey key = new AssetCacheKey(parser.getAssetId(), version);
        synchronized (this) {
            TrackEntry entry = entriesMap.get(key);
            // The URL must be tracked: if it is not, entry is null and this throws
            // NullPointerException.
            entry.refCount--;
            // The entry is kept until the last matching track() has been undone.
            if (entry.refCount < 1) {
                entriesMap.remove(key);
            }
        }
    }

    /**
     * Gives the last modification in ms of a given URL.
     * Before this class can be used lastModified()
     * one must track this URL.
     *
     * @param url an URL
     * @return ms (System's millisecond since 1970), if URL is not tracked it gives 0 ms
     */
    public long lastModified(String url) {
        AssetPlacements.ServiceURLParser parser = createParser(url);
        if (parser == null){
            return 0;
        }
        int version = parser.getAssetVersion() > 0 ? parser.getAssetVersion() : 0;
        AssetCacheKey key = new AssetCacheKey(parser.getAssetId(), version);
        synchronized (this) {
            TrackEntry entry = entriesMap.get(key);
            if (entry != null) {
                return entry.lastModification;
            } else {
                return 0;
            }
        }
    }

    private AssetPlacements.ServiceURLParser createParser(String url) {
        AssetPlacements.ServiceURLParser parser = null;
        // A short URL is resolved to its service URL first, so a short and a long form of one
        // asset share a tracking entry.
        ShortUrl shortUrl = ShortUrlUtil.checkAndResolveUrl(url);
        if (shortUrl != null) {
            // translate short-url into service-url for further processing
            url = shortUrl.getUrl();
        }
        try {
            // Any exception while parsing means the URL is not a service URL; callers treat null
            // as "not trackable".
            parser = new AssetPlacements.ServiceURLParser(url);
        } catch (Exception e) {
            // invalid url
            return null;
        }
        return parser;
    }

    /**
     * Implements event handler.
     * Update last modification time for assets which changed.
     */
    @Override
    public void handleServerEvents(ServerEvent[] events) {

        // The keys are collected in a set first, so one asset named by several events is stamped
        // only once.
        Set<AssetCacheKey> modifiedKeys = new HashSet<AssetCacheKey>();

        // collect affected AssetCacheKey
        for (ServerEvent event : events) {
            String eventMethod = event.getMethod();

            boolean isDeleted = EVENTTYPE_DELETE.equals(eventMethod);
            boolean isChanged = EVENTTYPE_CHG_ASSET.equals(eventMethod);
            if (isChanged || isDeleted) {
                // Event parameters are read by position: 0 holds the asset id, 1 the version and 2
                // the current version; -1 marks a missing one.
                long id = event.getParamLong(0, -1);
                int currVersion = event.getParamInt(2, -1);
                int version = event.getParamInt(1, -1);
                int ccn = event.getCCN();
                // if no asset id is given, we can't really update anything
                if (id > 0) {
                    // With neither version given, the event targets the current version (key
                    // version 0).
                    if (currVersion == -1 && version == -1) {
                        // no version given: treat as current version
                        currVersion = 0;
                    }
                    // A positive current version is moved into version and cleared, so only the
                    // specific-version key is built; for example currVersion 5 becomes version 5
                    // with currVersion -1.
                    if (currVersion > 0) {
                        version = currVersion;
                        currVersion = -1;
                    }
                    // A change counts only with a positive CCN; delete events are handled whatever
                    // their CCN.
                    if (isChanged && ccn > 0) {
                        if (currVersion != -1) {
                            // update current version
                            modifiedKeys.add(new AssetCacheKey(id, 0, currVersion, ccn));
                        }

                        if (version != -1) {
                            // update specific version
                            modifiedKeys.add(new AssetCacheKey(id, version, -1, ccn));
                        }


                    } else if (isDeleted) {
                        // remove currversion asset
                        if (currVersion != -1) {
                            modifiedKeys.add(new AssetCacheKey(id, 0, currVersion, -1));
                        }
                        if (version != -1) {
                            // remove nonecurrent version
                            modifiedKeys.add(new AssetCacheKey(id, version, -1, -1));
                        }
                    }
                }
            }
        }

        // update last modified time for relevant server-events
        // check for each modified key if we have an entry in URLTracker
        synchronized (this) {
            // One timestamp is used for the whole batch, so every asset touched by these events
            // reports the same modification time.
            long now = System.currentTimeMillis();
            for (AssetCacheKey key : modifiedKeys) {
                TrackEntry entry = entriesMap.get(key);
                if (entry != null) {
                    entry.lastModification = now;
                }
            }
        }

    }

    /**
     * Debug XML output of URLTracker data.
     *
     * @return XML output of URLTracker data
     */
    public Xml toDebugXml() {

        // Reads entriesMap without the lock, so output taken while events are being handled may be
        // inconsistent.
        AXml xml = AXml.createElement("tracked-assets");

        for (Map.Entry<AssetCacheKey, TrackEntry> entry : entriesMap.entrySet()) {
            AXml entryNd = xml.appendNewChild("tracked");
            entryNd.setAttr("key", entry.getKey().toString());
            entryNd.setAttr("ref-count", entry.getValue().refCount);
            entryNd.setAttr("last-modified", XsDateTime.fromMilliseconds(entry.getValue().lastModification));
        }

        return xml;
    }

}
