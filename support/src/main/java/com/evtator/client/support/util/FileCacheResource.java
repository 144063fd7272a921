package com.evtator.client.support.util;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.model.corpus.impl.StorageItem;

import java.net.MalformedURLException;
import java.net.URL;

/** Resource identifier used for {@link FileCache}.
 */
public class FileCacheResource {
    public final URL resourceURL;

    public FileCacheResource(String resourceURL) {
        // A malformed string surfaces from createURL as an unchecked RuntimeException wrapping the
        // MalformedURLException.
        this(createURL(resourceURL));
    }
    
    public FileCacheResource(URL resourceURL) {
        this.resourceURL = resourceURL;
    }
    
    public static FileCacheResource createWithURL(String urlOpt) {
        // A null string yields a null resource instead of an exception.
        return urlOpt != null ? new FileCacheResource(urlOpt) : null;
    }
    
    public static FileCacheResource createWithIconRelPath(String key, String iconSet, String background, int size) {
        // The icon set's current version ends the path, so after a version change the same icon
        // maps to an unequal resource; key save, set default, background light, size 16 and
        // version 3 give a URL ending in /minsize/16/file/3.
        String version = String.valueOf(ApplicationSession.getSession().getIconSetVersion(iconSet));
        String resourceURL =
                "evtator:///service/resources/icon/" + key + "/iconset/" + iconSet + "/background/" + background
                        + "/minsize/" + size + "/file/" + version;
        return new FileCacheResource(createURL(resourceURL));
    }
    
    public static FileCacheResource createWithStorageItem(StorageItem storageItem) {
        String urlStr = "evtator:///service/assets/asset/id/" + storageItem.getAssetId() + "/version/" + storageItem.getAssetVersion() +
                "/element/actual/" + storageItem.getElementIdx() + "/storage/" + storageItem.getKey() + "/file/" + storageItem.getStorageId();
        return new FileCacheResource(createURL(urlStr));
    }
    
    public static FileCacheResource createWithXmlSchemaId(String id) {
        String urlStr = "evtator:///service/resources/xmlschema/" + id;
        return new FileCacheResource(createURL(urlStr));
    }

    public static FileCacheResource createXmlCatalogResource() {
        String urlStr = "evtator:///service/resources/xmlcatalog";
        return new FileCacheResource(createURL(urlStr));
    }

    @Override
    public int hashCode() {
        // Hashes the string form so it agrees with equals; the string form is used rather than
        // URL's own equals and hashCode, which may resolve host names.
        return resourceURL.toString().hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileCacheResource)) {
            return false;
        }
        FileCacheResource other = (FileCacheResource)obj;
        return other.resourceURL.toString().equals(resourceURL.toString());
    }
    
    @Override
    public String toString() {
        return "Resource (url:" + resourceURL + ")";
    }
    
    private static URL createURL(String str) {
        try {
            return new URL(str);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
