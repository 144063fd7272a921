/*
 * Shows media in an embedded browser panel: video and audio MIME types get an HTML page built from
 * a bundled template with the URL and a background color filled in, and any other type has its URL
 * opened directly. PreviewUrls collects video variants ordered by pixel height, so its first entry
 * is the smallest. openVideoPreviews loads that entry and, when several exist, adds a combo box at
 * the bottom for switching between them. HTML5VideoMimetypes tests a MIME type against a fixed
 * list of video types.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.model.corpus.impl.StorageItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Panel to show video and audio previews in an embedded browser.
 */
public abstract class MediaPanel {
    /** Logger */
    private final static Logger logger = Logger.getLogger(MediaPanel.class.getName());

    /**
     * Every caller gets a BrowserPanel; it is the only implementation this factory builds.
     */
    public static MediaPanel createMediaPanel() {
        return new BrowserPanel();
    }

    public abstract void open(String url, String mimetype);
    public abstract void openVideoPreviews(PreviewUrls previews);
    public abstract void hide();
    public abstract Component getComponent();
    public abstract void dispose();


    /**
     * BrowserPanel
     */
    static class BrowserPanel extends MediaPanel {
        /**
         * Resource names are resolved by getResourceAsStream relative to BrowserPanel's own class,
         * so the templates sit beside it in the same package.
         */
        public static final String HTML_VIDEO = "MediaPanelVideoPreview.res.html";
        public static final String HTML_AUDIO = "MediaPanelAudioPreview.res.html";
        public static final String VIDEO_UNSUPPORTED = "MediaPanelVideoUnsupported.res.html";
        /**
         * One of these is substituted for the ${bgColor} placeholder, depending on whether a dark
         * look and feel is active.
         */
        public static final String BG_COLOR_DARK = "rgb(58,58,58);";
        public static final String BG_COLOR_BRIGHT = "rgb(240,240,240);";

        private JPanel component;
        private JPanel bottom;
        private WebBrowserPanel webBrowserPanel;

        public BrowserPanel() {
            component = new JPanel(new BorderLayout());
            webBrowserPanel = new WebBrowserPanel();
            component.add(webBrowserPanel, BorderLayout.CENTER);
        }

        @Override
        public void open(String url, String mimetype) {
            // "application/mp4" also counts as video; a null MIME type skips both templates and
            // opens the URL directly.
            if (mimetype != null && (mimetype.startsWith("video/") || mimetype.equals("application/mp4"))) {
                webBrowserPanel.loadHTMLContent(createVideoHtml(url));
            } else if (mimetype != null && mimetype.startsWith("audio/")) {
                webBrowserPanel.loadHTMLContent(createAudioHtml(url, mimetype));
            } else {
                webBrowserPanel.open(url);
            }
        }

        @Override
        public void openVideoPreviews(PreviewUrls previews) {
            // The previous selector panel is removed first, so repeated calls never stack several
            // combo boxes; validate re-lays out the container.
            if (bottom != null) {
                component.remove(bottom);
                component.validate();
            }

            // A selector appears only for two or more previews; the TreeMap's key order puts the
            // smallest height first in the combo.
            if (previews.size() > 1) {
                bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                JComboBox combo = new JComboBox<PreviewUrl>();
                combo.setPreferredSize(new Dimension(180, 25));
                for (Integer key : previews.getPreviewUrls().keySet()) {
                    combo.addItem(previews.get(key));
                }
                combo.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                      JComboBox cb = (JComboBox)actionEvent.getSource();
                      PreviewUrl selected = (PreviewUrl)cb.getSelectedItem();
                      webBrowserPanel.loadHTMLContent(createVideoHtml(selected.url));
                    }
                });
                bottom.add(combo);
                component.add(bottom, BorderLayout.SOUTH);
            }

            // With no previews, getLowest returns a placeholder whose URL is empty, so
            // createVideoHtml falls back to the unsupported page.
            webBrowserPanel.loadHTMLContent(createVideoHtml(previews.getLowest().url));
        }

        /** Return html to show video, also if no url is given "VIDEO_UNSUPPORTED" html will be returned. */
        private String createVideoHtml(final String url) {
            logger.info("open video url: " + url); //NON-NLS
            final InputStream is;
            // Both null and empty URLs select the unsupported template.
            if (url != null && !url.isEmpty()) {
                is = getClass().getResourceAsStream(HTML_VIDEO);
            } else {
                is = getClass().getResourceAsStream(VIDEO_UNSUPPORTED);
            }
            // A missing resource makes readFromInputStream return null, and parametrize passes
            // that null through unchanged.
            String html = readFromInputStream(is);
            html = parametrize(html, url);

            return html;
        }

        private String createAudioHtml(final String url, final String mimetype) {
            logger.info("open audio url: " + url + " MIMETYPE: " + mimetype); //NON-NLS
            final InputStream is = getClass().getResourceAsStream(HTML_AUDIO);
            String html = readFromInputStream(is);
            html = parametrize(html, url);

            return html;
        }

        private String parametrize(String html, final String url) {
            if (html != null) {
                // replaceAll treats the replacement as a pattern, so the URL is quoted to keep
                // any '$' or '\' in it as literal text.
                html = html.replaceAll("\\$\\{url\\}", url == null ? null : Matcher.quoteReplacement(url)); //NON-NLS
                html = html.replaceAll("\\$\\{bgColor\\}", AppEnvironment.isDarkLookAndFeel() ? BG_COLOR_DARK : BG_COLOR_BRIGHT); //NON-NLS
            }
            return html;
        }

        /**
         * Lines are appended without separators, so the result has its line breaks stripped; on an
         * IOException the text read so far is still returned.
         */
        private String readFromInputStream(final InputStream is) {
            String html = null;

            if (is != null) {
                BufferedReader br = null;
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    br = new BufferedReader(new InputStreamReader(is));
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Failed to load the from in", e); //NON-NLS
                } finally {
                    try {br.close();} catch (Exception e) {}
                }
                html = sb.toString();
            } else {
                logger.info("readFromInputStream NULL"); //NON-NLS
            }

            return html;
        }

        @Override
        public void hide() {
            webBrowserPanel.open(null);
        }


        @Override
        public Component getComponent() {
            return component;
        }

        @Override
        public void dispose() {
            webBrowserPanel.dispose();
        }
    }



    public static class PreviewUrls {
        private final SortedMap<Integer,PreviewUrl> urls = new TreeMap<>();

        /**
         * Example sort keys: height 720 gives key 720; height 0 gives 9000 plus the current map
         * size, e.g. 9002 when two entries exist; key "master" always gives 8000. So sized
         * previews come first, then master, then unsized ones. An equal key replaces the earlier
         * entry, so two items of the same height keep only the later one.
         */
        public void add(StorageItem item, String url) {
            int height = item.getHeightPx(0);

            int sortKey = height;
            if (sortKey == 0) {
                sortKey = 9000 + urls.size();
            }
            if ("master".equals(item.getKey())) {
                sortKey = 8000;
            }
            // The label reads, for example, "1280 x 720" when a height exists, "Master" for a
            // master item without one, or "unknown" otherwise.
            String resolution = "unknown";
            if (height != 0)
                resolution = "" + item.getWidthPx(0) + " x " + height;
            else if ("master".equals(item.getKey()))
                resolution = "Master";

            urls.put(sortKey, new PreviewUrl(sortKey, url, resolution, item.getMimetype()));
        }

        /**
         * The first key of the sorted map is the smallest height; an empty map yields a
         * placeholder with an empty URL instead of null.
         */
        public PreviewUrl getLowest() {
            if (urls.isEmpty()) {
                return  new PreviewUrl(0, "", "-", "unsupported");
            }
            return urls.get(urls.firstKey());
        }

        public boolean isEmpty() {
            return urls.isEmpty();
        }

        public int size() {
            return urls.size();
        }

        public PreviewUrl get(Integer key) {
            return urls.get(key);
        }

        /**
         * The backing map itself is returned, so changes made through it alter this collection.
         */
        public Map<Integer, PreviewUrl> getPreviewUrls() {
            return urls;
        }
    }

    public static class PreviewUrl {
        public final String url;
        public final String resolution;
        public final String mimetype;
        public final Integer key;

        public PreviewUrl(Integer key, String url, String resolution, String mimetype) {
            this.key = key;
            this.url = url;
            this.resolution = resolution;
            this.mimetype = mimetype;
        }

        @Override
        public String toString() {
            // This text is what the combo box shows for each entry, e.g. "1280 x 720 (video/mp4)".
            return resolution + " (" + mimetype + ")";
        }
    }


    public static enum HTML5VideoMimetypes
    {
        MP4("video/mp4"),
        WebM("video/webm"),
        OGG("video/ogg"),
        QUICKTIME("video/quicktime");

        private String mimetype;

        private HTML5VideoMimetypes(String mimetype){
            this.mimetype = mimetype;
        }

        /**
         * Matching is exact string equality, so case differences or added parameters such as
         * codecs make a type unsupported; null is never supported.
         */
        public static boolean isSupported(String mimetype) {
            if (mimetype != null) {
                for (HTML5VideoMimetypes mt : values()){
                    if (mt.mimetype.equals(mimetype)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
