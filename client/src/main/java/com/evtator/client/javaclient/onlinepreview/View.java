/*
 * Immutable description of one preview view: its key, display name, path or fully qualified URL,
 * application and optional preview token. Equality and hashing use only the key, which must be
 * non-null, so views loaded at different times with the same key match. The URL getters return
 * values extended with the token, not the raw fields.
 */
package com.evtator.client.javaclient.onlinepreview;

import java.util.logging.Logger;

public class View {
    private final static Logger logger = Logger.getLogger(View.class.getName());

    private final String key;
    private final String displayName;
    private final String path;
    private final String application;
    private final String qualifiedUrl;

    private final PreviewToken token;

    public View(String key, String displayName, String path, String qualifiedUrl,
            String application, PreviewToken token) {
        this.key = key;
        this.displayName = displayName;
        this.path = path;
        this.qualifiedUrl = qualifiedUrl;
        this.application = application;
        this.token = token;
    }

    /**
     * Key-only hashing keeps hashCode consistent with equals, which
     * OnlinePreviewComponent.setViews relies on when it compares the old and new selection.
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof View)) {
            return false;
        }
        return ((View) obj).key.equals(key);
    }

    /**
     * Passes the stored URL and token through WebPreviewUtil.extendUrl and logs the result at fine
     * level; getPath does the same for the path.
     */
    public String getQualifiedUrl() {
        String extendUrl = WebPreviewUtil.extendUrl(qualifiedUrl, token);
        logger.fine(String.format("getQualifiedUrl('%s','%s')", extendUrl, token));
        return extendUrl;
    }

    public String getPath() {
        String extendUrl = WebPreviewUtil.extendUrl(path, token);
        logger.fine(String.format("getPath('%s','%s')", extendUrl, token));
        return extendUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getApplication() {
        return application;
    }

    public String getKey() {
        return key;
    }

    public PreviewToken getToken() {
        return token;
    }
}
