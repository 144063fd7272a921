/*
 * Shows HTML in an embedded browser panel inside an XML editor dialog, taking it either from an
 * HTML string built by an optional xsl:stylesheet evaluated over the editor's slots or from the
 * widget's url attribute. updateContent chooses the source, stores it in a delayed updater and
 * restarts its timer; when the timer fires, the updater loads the HTML string or resolves the URL.
 * Non-HTML URLs with the evtator protocol are downloaded by a background action into a temp file,
 * which is then shown, and only the most recently started download reaches the panel. Temp files
 * are kept in a shared synchronized list and deleted when the widget is destroyed and when the
 * editor runs its destroy tasks.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.AbstractDelayedUpdater;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIResource;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.util.WebBrowserPanel;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.XPathAdapterExpr;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.xpath.XPathException;
import com.evtator.support.xml.xpath.XslExprImpl;
import com.evtator.support.xml.xpath.XslParser;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/** Widget for displaying HTML content in an html browser widget. */
public class WebBrowserWidget extends XMLWidget {

    /** Embed content via an &lt;object&gt; tag (with nested &lt;embed&gt;). */
    private final boolean useObjectTag;
    /**
     * Stays null in headless mode, because createComponents returns before creating it; destroy
     * checks for null for that reason.
     */
    private WebBrowserPanel webBrowserPanel;
    /**
     * From the "loading-indicator" attribute, default true; when set, a loader page is shown while
     * a download to a temp file runs.
     */
    private boolean loadingIndicator;
    /**
     * From "win64-pdf-warning", default false; when set on 64-bit Windows, evtator downloads are
     * replaced by a warning page and never started.
     */
    private boolean win64Warning;
    private boolean useJcef;
    /**
     * This field and evaluator are set together, and only when the stylesheet parses; while either
     * is null, updateContent uses the url attribute.
     */
    private Expr stylesheetExpr;
    private ExprEvaluator evaluator;

    /** Delays evaluation of URL with this timeout. Evaluation is triggered from slot change event,
     * which occurs a lot when user types (each backspace/clear character triggers slot change event).
     * This way we avoid loading browser content unnecessarily, and also avoid browser flickering. */
    private final MyDelayedUpdater delayedLoader;

    /**
     * Holds the URLLoadAction started last; a finishing action shows its result only if it can
     * swap itself out of here, so superseded downloads are dropped.
     */
    private volatile AtomicReference<URLLoadAction> currentActionRef = new AtomicReference<>();
    /**
     * Each method of the synchronized list locks on its own, so the copy-then-clear steps
     * elsewhere take the list's lock explicitly to keep them atomic.
     */
    private final List<File> tempFiles = Collections.synchronizedList(new ArrayList<File>());

    @SuppressWarnings("unchecked")
    public WebBrowserWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super("webbrowser", widgetXml, xmlEditor, dialogPart, model, false);
        // Attribute "load-delay", default 500, is passed unchanged to the delayed updater.
        int delay = widgetXml.getAttrInt("load-delay", 500);
        delayedLoader = new MyDelayedUpdater(delay);
        loadingIndicator = widgetXml.getAttrBoolean("loading-indicator", true);
        win64Warning = widgetXml.getAttrBoolean("win64-pdf-warning", false);
        useObjectTag = widgetXml.getAttrBoolean("use-object-tag", false);

        // xsl:stylesheet to build HTML content
        AXml xslStylesheetXml = widgetXml.find("xsl:stylesheet");
        // If parsing fails, only a warning is logged and both expression fields stay null, so the
        // widget falls back to the url attribute.
        if (xslStylesheetXml != null) {
            XslExprImpl.XslStylesheet stylesheet = null;
            try {
                stylesheet = new XslParser().parse(xslStylesheetXml);
            }
            catch (XPathException e) {
                logger.log(Level.WARNING, "xsl:stylesheet of xe:webbrowser could not be parsed.", e);
            }
            if (stylesheet != null) {
                this.stylesheetExpr = new XPathAdapterExpr(stylesheet);
                this.evaluator = new ExprEvaluator();
            }
        }

        // Temp files are also removed when the editor itself runs its destroy tasks, in addition
        // to this widget's own destroy.
        xmlEditor.addOnDestroyTask(new Runnable() {
            @Override
            public void run() {
                deleteTempFiles();
            }
        });
    }

    /**
     * Copies and clears the list under its lock, then deletes the files outside the lock; delete
     * failures are ignored, and each file was also marked deleteOnExit when created.
     */
    private void deleteTempFiles() {
        // Unlocked emptiness check is only a shortcut; the copy below is taken under the lock.
        if (!tempFiles.isEmpty()) {
            List<File> toBeDeleted;
            synchronized (tempFiles) {
                toBeDeleted = new ArrayList<>(tempFiles);
                tempFiles.clear();
            }
            for (File file : toBeDeleted) {
                try {
                    file.delete();
                }
                catch (Throwable e) {
                }
            }
        }
    }

    @Override
    protected void createComponents() {
        // In headless mode no panel or component is created at all.
        if (xmlEditor.isHeadless()) {
            return;
        }
        webBrowserPanel = new WebBrowserPanel();
        webBrowserPanel.setPreferredSize(new Dimension(600, 400));
        component = webBrowserPanel;
        applyStyles(component);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void updateContent(boolean force) {
        if (xmlEditor.isHeadless()) {
            return;
        }

        // Stylesheet path: the HTML is computed in a background action, and the URL is used only
        // if that fails.
        if ((stylesheetExpr != null) && (evaluator != null)) {
            // avoid concurrent modification exception in evaluating stylesheet
            Map<String, AXml[]> xmlEditorSlots = new HashMap<>(xmlEditor.getSlots());

            // evaluate xsl:stylesheet and use the resulting html content
            AsyncUIAction action = new AsyncUIAction(null, "Evaluating xsl:stylesheet of xe:webbrowser.") {
                // Written by execute in the worker thread and read afterwards by
                // doInEventDispatchThread.
                private String htmlString;

                @Override
                public void execute() throws UserCancelledException, Throwable {
                    Object evalResult = null;

                    // One evaluator is shared by every run of this action, so filling it with the
                    // slots, evaluating and clearing it must not interleave between runs.
                    synchronized (evaluator) {
                        evaluator.putAll(xmlEditorSlots);
                        final XMLEditorExprEvaluator.ExprWrapper exprWrapper = new XMLEditorExprEvaluator.ExprWrapper(
                                stylesheetExpr, stylesheetExpr.toString(), evaluator);
                        evalResult = exprWrapper.eval();
                        evaluator.clear();
                    }

                    // An AXml result is serialized as HTML, any other result through toString; a
                    // null result leaves htmlString null, which triggers the url fallback.
                    if (evalResult != null) {
                        if (evalResult instanceof AXml) {
                            htmlString = ((AXml) evalResult).toString(new CXmlUtil.ExportOptions().setAsHtml(true));
                        } else {
                            htmlString = evalResult.toString();
                        }
                    }
                }

                @Override
                public void doInEventDispatchThread(Action.ActionState state) {
                    // Any state other than COMPLETED, or a null result, falls back to the url
                    // attribute.
                    if ((state != Action.ActionState.COMPLETED) || (htmlString == null)) {
                        // execution failed, use default url attribute as fail over
                        WidgetModel.SlotContext ctx = model.setSlotContext();
                        try {
                            delayedLoader.url = widgetXml.getAttr("url", null);
                            delayedLoader.staticHtml = null;
                        } finally {
                            model.restoreSlotContext(ctx);
                        }
                    }
                    else {
                        delayedLoader.staticHtml = htmlString;
                        delayedLoader.url = null;
                    }
                    // Both branches restart the delay timer, so repeated slot changes collapse
                    // into one load.
                    delayedLoader.updateLater();
                }
            };
            // Runs quietly: no progress display and no default action listener.
            action.setUseDefaultActionListener(false);
            action.setShowProgress(false);
            action.start();
        }
        else {
            // No stylesheet: the url attribute is used directly and any earlier HTML string is
            // cleared so it cannot win.
            delayedLoader.url = widgetXml.getAttr("url", null);
            delayedLoader.staticHtml = null;
            delayedLoader.updateLater();
        }
    }

    /**
     * Its fields are written by updateContent and read by run when the timer fires; the values
     * current at that moment are the ones loaded.
     */
    private final class MyDelayedUpdater extends AbstractDelayedUpdater {
        String url, staticHtml; // staticHtml takes precedence over url

        MyDelayedUpdater(int delay) {
            super(delay);
        }

        @Override
        public void run() {
            try {
                // Once the widget is destroyed, a pending timer does nothing.
                if (!isDestroyed()) {
                    if (staticHtml != null) {
                        webBrowserPanel.loadHTMLContent(staticHtml);
                    }
                    else {
                        tryLoadHtmlFromUrl(url);
                    }
                }
            }
            catch (Throwable e) { // log, as always in EDT runnables
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    /**
     * Only evtator: URLs that are not HTML pages are downloaded to a temp file first, for example
     * a PDF. HTML pages and all other protocols go straight to the browser.
     */
    private static boolean canPersistInTempFile(URL url) {
        if (!"evtator".equals(url.getProtocol())) {
            return false;
        }
        final String path = url.getPath().toLowerCase();
        if (path.endsWith(".html") || path.endsWith(".xhtml") || path.endsWith(".htm")) {
            return false;
        }
        // e.g. PDF, images etc. => save in temp file
        return true;
    }

    /**
     * Three outcomes: temp-file download in the background, an embed page for PDFs when the object
     * tag is configured, or opening the URL directly; a null URL clears the panel.
     */
    private void tryLoadHtmlFromUrl(String urlStr) {
        if (urlStr != null) {
            try {
                URL url = new URL(urlStr);
                if (canPersistInTempFile(url)) {
                    // The loader page goes up first; the warning page below may replace it right
                    // away.
                    if (loadingIndicator) {
                        webBrowserPanel.loadHTMLContent(HtmlPages.getLoader());
                    }
                    // special check for (64 bit) Windows OS and evtator PDF files
                    if ("evtator".equals(url.getProtocol()) && win64Warning && AppEnvironment.isWindows() && AppEnvironment.is64bit()) {
                        webBrowserPanel.loadHTMLContent(HtmlPages.get64bitWarning());
                        return;
                    }

                    // cancel current action
                    URLLoadAction activeAction = currentActionRef.get();
                    if (activeAction != null) {
                        activeAction.cancelExecution();
                    }

                    URLLoadAction action = new URLLoadAction(urlStr);
                    // Stored before start so the action's own compareAndSet at completion finds
                    // itself.
                    currentActionRef.set(action);
                    action.start();
                }
                else {
                    // This ".pdf" test is case-sensitive, unlike the one in createEmbedContent.
                    if (useObjectTag && url.getPath().endsWith(".pdf")) {
                        webBrowserPanel.loadHTMLContent(createEmbedContent(urlStr));
                    }
                    else {
                        webBrowserPanel.open(urlStr);
                    }
                }
            }
            catch (MalformedURLException e) {
                // The URL text is HTML-escaped before it is placed in the error page.
                webBrowserPanel.loadHTMLContent("<html><body>Invalid URL: " + MiscUtilities.escapeHtml(urlStr) + "</body></html>");
            }
        }
        else {
            webBrowserPanel.open(null); // clears view
        }
    }

    /**
     * Downloads one URL into a temp file in the background and shows it when it finishes, if it is
     * still the current action.
     */
    private final class URLLoadAction extends AsyncUIAction {

        private final String url;
        /**
         * Set in the worker thread after a successful copy and read in the event dispatch thread.
         */
        private volatile File resultFile;

        URLLoadAction(String url) {
            super(xmlEditor.getAppWindow(), "Loading URL");
            this.url = url;
            // use as background action in order to allow showing a loading indicator
            // in the WebBrowserPanel while this loading action runs (progress dialog may steal focus)
            setBackgroundAction(true);
            setShowProgress(false);
            setUseDefaultActionListener(false);
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            // Chooses the branch by string prefix: evtator URLs go through the RMI connection, all
            // others through URL.openStream.
            if (url.startsWith("evtator:")) {
                executeForEvtatorUrl();
            }
            else {
                executeForAnyUrl();
            }
        }

        private void executeForEvtatorUrl() throws UserCancelledException, Throwable {
            try {
                RMIClientConnection.Consumer consumer = new RMIClientConnection.Consumer() {
                    @Override
                    public void read(Map<String, String> headerFields, InputStream in) throws IOException {
                        // Cancellation is checked once before reading starts, not during the copy.
                        if (isCanceled() || Thread.currentThread().isInterrupted()) {
                            // cancelled: abort reading
                            throw new CancellationException();
                        }
                        // determine file extension from the URL, else from the mimetype
                        String ext = "";
                        int dotIndex = url.lastIndexOf('.');
                        int slashIndex = url.lastIndexOf('/');
                        // The dot must follow the last slash and must not be the final character.
                        // For "evtator:/a/b.pdf" this gives ".pdf"; for "evtator:/a.b/c" or "x."
                        // the extension comes from the Content-Type instead.
                        if ((dotIndex > slashIndex) && (dotIndex < url.length() - 1)) {
                            ext = url.substring(dotIndex);
                        } else {
                            // If the mimetype has no entry in the cached table, ext stays empty
                            // and the temp file gets no extension.
                            final String mimetype = headerFields.get("Content-Type");
                            if (mimetype != null) {
                                Mimetype mimetypeRecord = appSession.getCachedTablesEx().getEntry(Mimetype.newPk(mimetype));
                                if (mimetypeRecord != null) {
                                    ext = mimetypeRecord.getExtension();
                                }
                            }
                        }

                        // deleteOnExit is a fallback in case the explicit deletions never run.
                        final File tempFile = File.createTempFile("temp_download", ext);
                        tempFile.deleteOnExit();
                        try {
                            OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
                            try {
                                ClientFileFactory.streamCopy(in, out, null);
                            } finally {
                                // Both the server stream and the file stream are closed whether or
                                // not the copy succeeds.
                                in.close();
                                out.close();
                            }
                        } catch (IOException e) {
                            tempFile.delete();
                            throw e;
                        }
                        // Recorded only after a complete copy; a failed copy deletes the partial
                        // file and rethrows.
                        tempFiles.add(tempFile);
                        resultFile = tempFile;
                    }
                };

                // The connection calls the consumer with the response headers and the content
                // stream.
                appSession.getRMIConnection().getResourceAsStream(consumer, url);
            }
            catch (Exception e) {
                // Any exception seen while the action is cancelled or the thread interrupted is
                // reported as a user cancellation; all others are rethrown unchanged.
                if (isCanceled() || Thread.currentThread().isInterrupted()) {
                    // cancellation by user OR interruption e.g. by WebBrowserPanel#dispose
                    throw new UserCancelledException();
                }
                throw e;
            }
        }

        private void executeForAnyUrl() throws UserCancelledException, Throwable {
            RMIResource resource = null;
            try {
                // The stream is opened before the cancellation check, so a cancelled action still
                // goes through the finally block that closes the resource.
                InputStream in = new BufferedInputStream(new URL(url).openStream());
                resource = new RMIResource(url, in);
                if (isCanceled() || Thread.currentThread().isInterrupted()) {
                    // cancellation by user OR interruption e.g. by WebBrowserPanel#dispose
                    throw new UserCancelledException();
                }

                // determine file extension from the URL, else from the mimetype
                String ext = "";
                int dotIndex = url.lastIndexOf('.');
                int slashIndex = url.lastIndexOf('/');
                if ((dotIndex > slashIndex) && (dotIndex < url.length() - 1)) {
                    ext = url.substring(dotIndex);
                }
                else {
                    final String mimetype = resource.mimetype();
                    if (mimetype != null) {
                        Mimetype mimetypeRecord = appSession.getCachedTablesEx().getEntry(Mimetype.newPk(mimetype));
                        if (mimetypeRecord != null) {
                            ext = mimetypeRecord.getExtension();
                        }
                    }
                }

                final File tempFile = File.createTempFile("temp_download", ext);
                tempFile.deleteOnExit();
                try {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
                    try {
                        resource.streamTo(out, null);
                    } finally {
                        out.close();
                    }
                }
                catch (IOException e) {
                    tempFile.delete();
                    throw e;
                }
                tempFiles.add(tempFile);
                resultFile = tempFile;
            }
            finally {
                // The resource is closed on success, failure and cancellation alike.
                if (resource != null) {
                    resource.close();
                }
            }
        }

        @Override
        protected void doInEventDispatchThread(Action.ActionState state) { // called at end
            // only load the most recent action, remove as current action (if not yet set)
            boolean current = currentActionRef.compareAndSet(URLLoadAction.this, null);
            if (!current) {
                return;
            }

            if (state == Action.ActionState.COMPLETED) {
                if (resultFile != null) {
                    // The temp file is handed to the browser as an ASCII file URI.
                    final String urlStr = resultFile.toURI().toASCIIString();
                    // With the object tag, the file is embedded in a generated page and older temp
                    // files are not pruned here.
                    if (useObjectTag) {
                        webBrowserPanel.loadHTMLContent(createEmbedContent(urlStr));
                    }
                    else {
                        webBrowserPanel.open(urlStr);

                        // delete all previous temp files except the current one
                        if (tempFiles.size() > 1) {
                            List<File> toBeDeleted;
                            synchronized (tempFiles) {
                                tempFiles.remove(resultFile);
                                toBeDeleted = new ArrayList<>(tempFiles);
                                tempFiles.clear();
                                tempFiles.add(resultFile);
                            }
                            for (File file : toBeDeleted) {
                                try {
                                    file.delete();
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                }
            }
            else if (state == Action.ActionState.ERROR) {
                // On error the stack trace is shown as escaped, preformatted HTML, or the view is
                // cleared when no exception is available.
                Throwable ex = lastException();
                if (ex != null) {
                    final StringWriter buf = new StringWriter();
                    PrintWriter pw = new PrintWriter(buf);
                    ex.printStackTrace(pw);
                    pw.close();
                    String text = MiscUtilities.escapeHtml(buf.toString());
                    final String htmlContent = "<html><body><pre>" + text + "</pre></body></html>";
                    webBrowserPanel.loadHTMLContent(htmlContent);
                } else {
                    webBrowserPanel.open(null);
                }
            } else {
                // Cancelled or any other final state clears the view.
                webBrowserPanel.open(null);
            }
        }
    }

    /**
     * A URL ending in ".pdf", in any case, gets an explicit application/pdf type; for any other
     * URL the browser decides from the data.
     */
    private String createEmbedContent(String urlStr) {
        // page with <object> and <embed> elements
        if (urlStr.toLowerCase().endsWith(".pdf")) {
            return "<html>" +
                    "  <body>" +
                    "    <object data=\"" + urlStr + "\" type=\"application/pdf\" width=\"100%\" height=\"95%\">" +
                    "      <embed src=\"" + urlStr + "\" width=\"100%\" height=\"95%\" type=\"application/pdf\">" +
                    "        <noembed> Your browser does not support embedded pdf files.</noembed>" +
                    "      </embed>" +
                    "    </object>" +
                    "  </body>" +
                    "</html>";
        }
        else {
            return "<html>" +
                    "  <body>" +
                    "    <object data=\"" + urlStr + "\" width=\"100%\" height=\"95%\">" +
                    "      <embed src=\"" + urlStr + "\" width=\"100%\" height=\"95%\">" +
                    "        <noembed> Your browser does not support embedded pdf files.</noembed>" +
                    "      </embed>" +
                    "    </object>" +
                    "  </body>" +
                    "</html>";
        }
    }

    /**
     * The panel is disposed before the temp files are deleted and before the superclass destroy
     * runs.
     */
    @Override
    public void destroy(boolean removeFromTree) {
        if (webBrowserPanel != null) {
            webBrowserPanel.dispose();
        }
        deleteTempFiles();
        super.destroy(removeFromTree);
    }

    /** Loads HTML content from resource HTML files. */ // also for windows 64bit version
    private static class HtmlPages {
        /**
         * Names are resolved relative to the HtmlPages class's package by getResourceAsStream.
         */
        private final static String HTML_NAME_LOADER = "WebBrowserWidgetLoader.res.html";
        private final static String HTML_NAME_LOADER_DARK = "WebBrowserWidgetLoaderDark.res.html";
        private final static String HTML_NAME_WIN64_NOPDF = "WebBrowserWidgetWin64NoPdf.res.html";

        /**
         * Cached after the first successful load, so the dark or light choice made then is kept; a
         * null result is retried on the next call.
         */
        private static String loaderHtml;

        private static String getLoader() {
            if (loaderHtml == null) {
                if (AppEnvironment.isDarkLookAndFeel()) {
                    loaderHtml = getHtml(HTML_NAME_LOADER_DARK);
                }
                else {
                    loaderHtml = getHtml(HTML_NAME_LOADER);
                }
            }
            return loaderHtml;
        }

        /**
         * Not cached; the resource is read again on each call.
         */
        private static String get64bitWarning() {
            return getHtml(HTML_NAME_WIN64_NOPDF);
        }

        /**
         * Lines are joined without line breaks and decoded with the platform's default charset;
         * returns null if the resource is missing and the text read so far if reading fails.
         */
        private static String getHtml(String resourceName) {
            String html = null;

            InputStream is = HtmlPages.class.getResourceAsStream(resourceName);
            if (is != null) {
                BufferedReader br = null;
                StringBuilder sb = new StringBuilder();
                try {
                    br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
                catch (IOException e) {
                    logger.log(Level.WARNING, "Failed to load the " + resourceName + " from classpath", e);
                }
                finally {
                    try {
                        br.close();
                    }
                    catch (Exception e) {
                    }
                }
                html = sb.toString();
            }
            else {
                // The same message is logged for any missing page, including the warning page.
                logger.info("No loading-indicator page found with name: " + resourceName);
            }

            return html;
        }

    }

}
