/*
 * Fetches an asset's text preview from its text-preview storage, either asynchronously through the
 * application's file cache with a callback or synchronously. The result is shortened to the
 * session's maximum preview length. Loaded text is read as UTF-8 and trimmed; the asynchronous
 * path also stores it on the storage item, so later requests are answered from there. Both paths
 * pass the text through cut, which either converts XHTML to HTML or truncates the text and closes
 * the HTML body. Outside the web environment, the callback is moved onto the Swing event thread
 * before it runs.
 */
package com.evtator.client.support.misc;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.XMLUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallback;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class TextPreviewManager2 {

    /**
     * Callback for {@link #getTextPreview(StorageItem, com.evtator.client.support.misc.TextPreviewManager2.CallBack)}.
     */
    public static interface CallBack {
        public void textPreview(String previewText);
    }

    private static final Logger logger = Logger.getLogger(TextPreviewManager2.class.getName());

    /**
     * One shared instance is created eagerly; the manager holds no state of its own, and cached
     * text lives on the storage items.
     */
    private static TextPreviewManager2 instance = new TextPreviewManager2();

    public static TextPreviewManager2 getInstance() {
        return instance;
    }

    /**
     * Fetch the text preview for given asset.
     *
     * @param asset An asset. The asset must have storage with role text-preview.
     * @param elemIdx Element idx for the asset.
     * @param callBack Will be called with the text preview in the Swing thread.
     */
    public void getTextPreview(Asset asset, int elemIdx, CallBack callBack) {
        // Looks up the storage with role text-preview for that element; if there is none, the
        // callback receives null.
        getTextPreview(asset.struct().getStorageItem("text-preview", elemIdx), callBack);
    }

    /**
     * Fetch the text preview for given text-preview storage.
     *
     * @param textPreviewStorage The text-preview storage to fetch the text from.
     * @param callBack Will be called with the text preview in the Swing thread.
     */
    public void getTextPreview(StorageItem textPreviewStorage, CallBack callBack) {
        ApplicationSession appSession = ApplicationSession.getSession();
        getTextPreviewStorageContent(appSession, textPreviewStorage, appSession.getMaxTextPreviewLength(), callBack);
    }

    /**
     * Fetch the text preview for given master storage.
     *
     * @param masterStorage A storage with role "master" of the asset the text-preview is for.
     */
    public String getTextPreviewSync(ApplicationSession appSession, StorageItem masterStorage) {
        // Checks for a preview already stored on the master item first, and only then loads the
        // asset's text-preview storage for the same element.
        int maxLength = appSession.getMaxTextPreviewLength();
        if (masterStorage == null) {
            return null;
        }
        if (masterStorage.getTextPreview() != null) {
            return masterStorage.getTextPreview();
        }
        Asset asset = masterStorage.getAsset();
        int elementIndex = masterStorage.getElementIdx();
        return getTextPreviewStorageContentSync(appSession, asset, elementIndex, maxLength);
    }

    private void getTextPreviewStorageContent(final ApplicationSession appSession, final StorageItem textPreviewStorage, final int maxLength, final CallBack callBack) {
        if (textPreviewStorage == null) {
            callBack.textPreview(null);
            return;
        }
        // isXhtml is passed along, but cut decides on XHTML handling by whether the text starts
        // with an XML declaration.
        final boolean isXhtml = "application/xhtml+xml".equals(textPreviewStorage.getMimetype());
        if (textPreviewStorage.getTextPreview() != null) {
            //cache hit
            doCallback(textPreviewStorage.getTextPreview(), isXhtml, maxLength, callBack);
            return;
        }
        FileCache2 fileCache = appSession.getApplication().getFileCache2();
        // The full trimmed text is stored on the item before the callback, so the length cut is
        // applied per request rather than to the stored text.
        fileCache.getAndNotify(FileCacheResource.createWithStorageItem(textPreviewStorage), false, new FileCacheCallback() {
            @Override
            public void handleFileCacheLoadingCompleted(FileCacheResult result) {
                FileBase file = result.cacheFile;
                String textPreview = getFileContents(file);
                textPreviewStorage.setTextPreview(textPreview.trim());
                doCallback(textPreviewStorage.getTextPreview(), isXhtml, maxLength, callBack);
            }
            @Override
            public void handleFileCacheLoadProgress(float progress) {
            }
        });
    }

    private String getTextPreviewStorageContentSync(final ApplicationSession appSession, final Asset asset, int elementIndex, final int maxLength) {
        StorageItem textPreviewStorage = asset.struct().getStorageItem("text-preview", elementIndex);
        if (textPreviewStorage == null) {
            return null;
        }
        if (textPreviewStorage.getTextPreview() != null) {
            //cache hit
            return cut(textPreviewStorage.getTextPreview(), maxLength);
        }

        FileCache2 fileCache = appSession.getApplication().getFileCache2();
        // This path does not store the loaded text on the item, so each call without a stored
        // preview reads the cached file again.
        FileCacheResult fcResult = fileCache.getFileSync(textPreviewStorage);
        FileBase file = fcResult.cacheFile;
        String textPreview = getFileContents(file);
        return cut(textPreview.trim(), maxLength);
    }

    private String cut(String html, int maxLength) {
        // A zero or negative limit means no limit.
        if (maxLength <= 0) {
            maxLength = Integer.MAX_VALUE;
        }
        boolean isXHTML = html.startsWith("<?xml");
        if (isXHTML) {
            try {
                // If conversion throws, the error and the input are logged, and the text falls
                // through to plain truncation below.
                return XMLUtil.xhtmlToHtml(html, maxLength);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while converting text preview from XHTML", e);
                logger.info("Converted XHTML: " + html);
            }
        }

        // cut and add epilog
        int htmlEpilogIdx = html.lastIndexOf("</body></html>");
        // The text is cut at maxLength or before the last closing body and html tags, whichever
        // comes first, and the closing tags are re-added after an ellipsis; for example, 5000
        // characters with maxLength 1000 keep the first 1000.
        if (htmlEpilogIdx < 0) {
            htmlEpilogIdx = html.length();
        }
        int cutIdx = Math.min(maxLength, htmlEpilogIdx);
        html = html.substring(0, cutIdx) + "...</body></html>";
        return html;
    }

    private void doCallback(String htmlTextPreview, boolean isXhtml, int maxLength, CallBack callBack) {
        if (!AppEnvironment.isWeb() && !SwingUtilities.isEventDispatchThread()) {
            final String htmlTextPreview2 = htmlTextPreview;
            // The Throwable captures the scheduling caller's stack, so a failure inside the
            // deferred callback can be logged with where it was queued.
            final Throwable t = new Throwable();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Running on the event thread now, this call takes the else branch.
                        doCallback(htmlTextPreview2, isXhtml, maxLength, callBack);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                        logger.log(Level.WARNING, "Invoke later at", t);
                    }
                }
            });
        } else {
            htmlTextPreview = cut(htmlTextPreview, maxLength);
            callBack.textPreview(htmlTextPreview);
        }
    }

    private static String getFileContents(FileBase file) {
        if (file == null) {
            logger.warning("No text preview file");
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Reader r = null;
        try {
            r = new InputStreamReader(new FileInputStream(file), "UTF-8");
            char[] buf = new char[1024];
            int l;
            // A read error does not throw; instead, the exception text is appended to the returned
            // content.
            while ((l = r.read(buf)) > 0) {
                sb.append(buf, 0, l);
            }
            r.close();
        } catch (IOException e) {
            sb.append(e);
        }
        String textPreview = sb.toString();
        return textPreview;
    }
}
