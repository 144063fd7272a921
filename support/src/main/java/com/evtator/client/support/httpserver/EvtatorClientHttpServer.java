/*
 * Serves local HTTP requests by mapping each request path either to a server file locator or to an
 * evtator service URL, fetching the matching RMIResource over the session's RMI connection and
 * streaming its bytes back. serve chooses the resource kind and the mimetype, handles a single
 * Range header and turns exceptions into error responses. Service URLs first consult
 * DataLinkRegistry, whose transactions are added through registerTransactionForURI under the same
 * normalized key that urlToString produces for lookups. Registry entries are dropped once their
 * transaction is inactive or an hour passes without use. Last-Modified headers share one static
 * UTC date formatter.
 */
package com.evtator.client.support.httpserver;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.control.Transaction;
import com.evtator.client.support.data.MimetypeUtil;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIResource;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.server.rmi.RMIConnection;
import com.evtator.server.rmi.RMIFileInfo;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.PlainFile;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Internal HTTP server of the evtator client.
 */
public class EvtatorClientHttpServer extends NanoHTTPD {

    /**
     * Public so that the inner DataLinkRegistry, and anything holding the server, log through the
     * same logger.
     */
    public final Logger logger = Logger.getLogger(getClass().getName());
    private final DataLinkRegistry dataLinkRegistry = new DataLinkRegistry();
    /**
     * Field initializers run after the superclass constructor, so myServerSocket already exists
     * here; this records the port actually bound rather than the 0 passed to super.
     */
    private int serverPort = this.myServerSocket.getLocalPort();

    /**
     * Formatted with Locale.US and the UTC zone set in the static block below.
     */
    private final static String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z"; // "RFC 1123" date format

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, InetAddress remoteAddress) {

        try {
            // Assigned by exactly one of the two accepted URI forms; every other form has already
            // returned 403 before this is read.
            Object resourceRef = null; // URL or FileLocator

            RMIClientConnection rmiConnection = AbstractApplication.getInstance().getSession().getRMIConnection();
            // Old-style URIs are recognized only when the first colon begins ":file:". For example
            // "/FS1:file:/a/b.txt" gives fsName "FS1" (leading slash dropped) and relUrl
            // "file:/a/b.txt".
            int colonIndex = uri.indexOf(':');
            boolean isOldEvtatorURI = (colonIndex != -1 && colonIndex == uri.indexOf(":file:"));
            if (isOldEvtatorURI) { // FSN:/SO:relativeURL
                String fsName = uri.substring(1, colonIndex);
                String relUrl = uri.substring(colonIndex + 1, uri.length());
                resourceRef = rmiConnection.createFileLocatorForDownload(fsName, relUrl);
            }
            else if (uri.startsWith("/service/") || uri.startsWith("evtator:///service/")) {
                if (!uri.startsWith("evtator:")) {
                    uri = "evtator://" + uri;
                }
                resourceRef = new URL(uri);
            }
            else {
                // Unsupported uri
                logger.log(Level.WARNING, "Unsupported URI: " + uri);
                return new Response("403 Forbidden", "text/plain", "Incorrect uri syntax.");
            }

            Response r = null;
            // POST is handled exactly like GET; the parms argument is never read.
            if (method.equals("POST") || method.equals("GET")) {

                logger.info("Requesting file content: " + uri);
                String mimetype;

                RMIResource resource = null;
                if (resourceRef instanceof FileLocator) {
                    resource = rmiConnection.getResource((FileLocator) resourceRef);
                    // For file locators the server's mimetype wins, then the locator's own. Only
                    // when both are null does guessMimetype look at the URI.
                    mimetype = resource.mimetype() != null ? resource.mimetype() : ((FileLocator) resourceRef).mimetype();
                }
                else {
                    resource = getResource((URL) resourceRef);
                    mimetype = resource.mimetype();
                }
                if (mimetype == null) {
                    mimetype = guessMimetype(uri);
                }
                logger.info("Response mimetype: " + mimetype);

                // implement Range: bytes=xxx-yyy (first byte is 0)
                long startFrom = -1;
                long endAt = -1;
                // Only a single "bytes=start-end" range is honored. "bytes=100-199" gives
                // startFrom 100, endAt 199. "bytes=100-" leaves endAt at -1. A suffix form like
                // "bytes=-500" has its dash at index 0, so it is ignored and the full 200 response
                // is sent.
                String range = header.getProperty("range");

                if (range != null && range.startsWith("bytes=")) {
                    String startFromStr = null;
                    range = range.substring("bytes=".length());
                    int last = range.indexOf('-');
                    if (last > 0) {
                        startFromStr = range.substring(0, last);
                        if (startFromStr != null && startFromStr.length() > 0) {
                            try {
                                // If parsing fails, startFrom stays -1 and the request falls
                                // through to the full, non-range response.
                                startFrom = Long.parseLong(startFromStr);
                            }
                            catch (NumberFormatException e) {
                                logger.log(Level.INFO, "Failed to parse start position!", e);
                            }
                        }
                        range = range.substring(last + 1);

                        // For "bytes=0-9,20-29" only "9" is used as the end; later ranges are
                        // dropped after logging.
                        last = range.indexOf(',');
                        if (last != -1) {
                            logger.log(Level.INFO, "Only support single range!");
                        }
                        else {
                            last = range.length();
                        }

                        String endAtStr = null;
                        endAtStr = range.substring(0, last);
                        if (endAtStr.length() > 0) {
                            try {
                                endAt = Long.parseLong(endAtStr);
                            }
                            catch (NumberFormatException e) {
                                logger.log(Level.INFO, "Failed to parse end position!", e);
                            }
                        }

                    }
                }
                long length = resource.length();
                if (startFrom >= 0) {
                    // A start at or past the end is rejected. With length 1000, "bytes=1000-"
                    // yields 416 with "bytes 0-0/1000".
                    if (startFrom >= length) {
                        r = new Response("416 Requested Range Not Satisfiable", "text/plain", "");
                        r.addHeader("Content-Range", "bytes 0-0/" + length);
                        return r;
                    } else {
                        // An open or oversized end is clamped to the last byte. With length 1000,
                        // "bytes=100-" gives endAt 999, so newLen is 900.
                        if (endAt < 0 || endAt >= length) {
                            endAt = length - 1;
                        }
                        long newLen = endAt - startFrom + 1;
                        // An end before the start, such as "bytes=500-100", gives a negative
                        // length; it is clamped to 0, producing a 206 with an empty body.
                        if (newLen < 0) {
                            newLen = 0;
                        }

                        long dataLen = newLen;
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info("mimetype=" + resource.mimetype() + ", length=" + resource.length() + ", last-modified="
                                    + format.format(new Date(resource.lastModified())) + " (" + resource.lastModified() + ")" + ", byte-range=" + startFrom + "-"
                                    + endAt);
                        }

                        InputStream in = resource.toInputStream();
                        // Positions the raw stream at the range start before wrapping.
                        // LimitedInputStream therefore counts from zero and only enforces the byte
                        // budget.
                        in.skip(startFrom);
                        in = new LimitedInputStream(in, startFrom, dataLen);
                        in = new BufferedInputStream(in, 1024 * 64);

                        r = new Response("206 Partial Content", mimetype, in);
                        r.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + length);
                        addHeader(r, dataLen, mimetype, resource.lastModified());
                        return r;
                    }
                } else {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("mimetype=" + resource.mimetype() + ", length=" + resource.length() + ", last-modified="
                                + format.format(new Date(resource.lastModified())) + " (" + resource.lastModified() + ")");
                    }

                    // Full response: Content-Length comes from the resource length, and addHeader
                    // omits it when that length is negative.
                    InputStream in = resource.toInputStream();
                    r = new Response("200 OK", mimetype, in);
                    addHeader(r, resource.length(), mimetype, resource.lastModified());
                    return r;
                }
            }
            else if (method.equals("HEAD")) {
                logger.info("Requesting header: " + uri);

                // First try to determine if it's a evtator-File of a SpecialObject
                r = new Response("200 OK", "application/octet-stream", (InputStream) null);

                if (resourceRef instanceof FileLocator) {
                    FileLocator fl = (FileLocator) resourceRef;
                    // Only file metadata is queried, so no content is opened. A missing file
                    // yields 404.
                    RMIFileInfo fileInfo = rmiConnection.getFileInfo(fl.getFsName(), fl.getRelURL());
                    if (fileInfo.exists()) {
                        long length = ClientFileFactory.getFileLength(fileInfo);
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info("mimetype=null" + ", length=" + length + ", last-modified="
                                    + format.format(new Date(fileInfo.lastModified())) + " (" + fileInfo.lastModified() + ")");
                        }
                        r.addHeader("Content-length", "" + length);
                        r.addHeader("Last-Modified", "" + format.format(new Date(fileInfo.lastModified())));
                        return r;
                    }
                    return new Response("404 Not Found", "text/plain", "File not exist " + uri + ".");
                }
                else { // URL
                    // HEAD is forwarded only when a registered transaction serves the URL;
                    // otherwise the overload fetches the resource without a method.
                    RMIResource info = getResource((URL) resourceRef, RMIConnection.Method.HEAD);
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("mimetype=" + info.mimetype() + ", length=" + info.length() + ", last-modified="
                                + format.format(new Date(info.lastModified())) + " (" + info.lastModified() + ")");
                    }
                    addHeader(r, info.length(), info.mimetype(), info.lastModified());
                    return r;
                }
            }
            else {
                logger.log(Level.WARNING, "Http request method " + method + " not supported by internal web server!");
                // No response object is built for methods other than GET, POST and HEAD; null is
                // returned instead.
                return null;
            }
        }
        catch (MalformedURLException e) {
            logger.log(Level.WARNING, "Malformed URI: " + uri);
            return new Response("403 Forbidden", "text/plain", "Incorrect uri syntax.");
        }
        catch (IOException e) {
            // Covers the IOException from getResource when the session is offline, as well as open
            // failures; both become 404.
            logger.log(Level.INFO, "Unable to open file: " + uri, e);
            return new Response("404 Not Found", "text/plain", "Unable to open file:" + e.getMessage());
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Internal http server error. URI: " + uri, e);
            return new Response("500 Internal Server Error", "text/plain", "INTERNAL ERRROR: " + e.getMessage());
        }
    }

    /**
     * Adds "Content-Type", "Content-Length" and "Last-Modified" headers to response
     * @param r response object
     */
    private void addHeader(Response r, long length, String mimetype, long lastModified) {
        // Each header is emitted only when it holds a real value: a non-null mimetype, a length of
        // zero or more, and a lastModified after the epoch.
        if(mimetype != null) {
            r.addHeader("Content-Type", mimetype);
        }
        if (length >= 0) {
            r.addHeader("Content-Length", String.valueOf(length));
        }
        if (lastModified > 0) {
            r.addHeader("Last-Modified", format.format(new Date(lastModified)));
        }
    }

    /** The date format for the HTTP header date fields. */
    private static final DateFormat format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US) {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };
    static {
        // Runs once at class load, before any request can format a date.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public EvtatorClientHttpServer() throws Exception {
        // Port 0 lets the system pick a free port; getServerPort exposes the one actually bound.
        super(0, null);
        logger.info("Http Server listing on port " + this.serverPort + ".");
    }

    public int getServerPort() {
        return this.serverPort;
    }

    /**
     * Convert the URL to a string, normalizing "evtator:/service" to the "evtator:///service" form.
     *
     * @param url
     * @return
     */
    private String urlToString(URL url) {
        String urlStr = url.toExternalForm();
        if (urlStr.startsWith("evtator:/service")) {
            urlStr = "evtator://" + urlStr.substring(9);
        }
        return urlStr;
    }

    private RMIResource getResource(URL url) throws Exception {
        RMIClientConnection rmiConnection = AbstractApplication.getInstance().getSession().getRMIConnection();
        // Being offline throws IOException, which serve reports as 404.
        if (!rmiConnection.isOnline()) {
            throw new IOException("Not connected to a evtator-Server");
        }

        String urlStr = urlToString(url);
        // The lookup also refreshes the timestamps of every entry belonging to this transaction.
        Transaction ta = this.dataLinkRegistry.getTransaction(urlStr);
        if (ta != null) {
            VersionNumber version = rmiConnection.getInterfaceVersionNumber();
            // A registered transaction is used only when the server interface is version 4.4.0 or
            // newer and its command has a server-side counterpart. Otherwise the plain connection
            // serves the URL.
            if (version != null && version.isGreaterOrEqual(4, 4, 0)) {
                RMIClientCommand rmiCommand = ta.getRmiCommand();
                if (rmiCommand != null && rmiCommand.getServerCommand() != null) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("Using transaction " + ta + " to serve URI " + url);
                    }
                    // Serve the resource through the command of the registered transaction.
                    return rmiCommand.getResource(url.toExternalForm());
                }
            }
        }
        return rmiConnection.getResource(url.toExternalForm());
    }

    /**
     * Same selection rules as the single-argument overload. The HTTP method reaches only the
     * transaction's command, while the fallback request carries no method.
     */
    private RMIResource getResource(URL url, RMIConnection.Method method) throws Exception {
        RMIClientConnection rmiConnection = AbstractApplication.getInstance().getSession().getRMIConnection();
        if (!rmiConnection.isOnline()) {
            throw new IOException("Not connected to a evtator-Server");
        }

        String urlStr = urlToString(url);
        Transaction ta = this.dataLinkRegistry.getTransaction(urlStr);
        if (ta != null) {
            VersionNumber version = rmiConnection.getInterfaceVersionNumber();
            if (version != null && version.isGreaterOrEqual(4, 4, 0)) {
                RMIClientCommand rmiCommand = ta.getRmiCommand();
                if (rmiCommand != null && rmiCommand.getServerCommand() != null) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("Using transaction " + ta + " to serve URI " + url);
                    }
                    // Serve the resource through the command of the registered transaction.
                    return rmiCommand.getResource(url.toExternalForm(), method, null);
                }
            }
        }
        return rmiConnection.getResource(url.toExternalForm());
    }

    /**
     * For a given URI get the mime type from the mimetype table, falling back to checking the URI for a known suffix.
     *
     * @param uri
     * @return MIME type for the given uri, "application/octet-stream" if no match found, or null if uri is null
     */
    private String guessMimetype(String uri){
        if (uri == null) {
        	return null;
        }
        Mimetype mimetype = null;
        MimetypeUtil mimeUtil = AbstractApplication.getInstance().getSession().getCachedTables().getMimetypeUtil();
        try {
            // try to get mimetype by uri
            int idx = uri.lastIndexOf("="); // support suffixes in url (.mp4 or .aac)
            // Lets a query value name the file. "/service/media?name=clip.mp4" is looked up as
            // "file:/clip.mp4", and the suffix checks below test that rewritten string.
            if (idx >= 0) {
                uri = "file:/" + uri.substring(idx + 1);
            }
            FileBase fb = new PlainFile(uri, null);
            mimetype = mimeUtil.getByFile(fb);
        } catch (Exception e) {

        }

        if (mimetype == null) {
            // fallback approach, if no regular mime type could be found
            if (uri.endsWith("mp4") || uri.endsWith("m4v")) {
                return "video/mp4";
            }
            else if (uri.endsWith("mp3")) {
                return "audio/mpeg3";
            }
            else if (uri.endsWith("m4a")) {
                return "audio/mp4";
            }
            else if (uri.endsWith("aac")) {
                return "audio/aac";
            }
            else if (uri.endsWith("webm")) {
                return "video/webm";
            }
            else if (uri.endsWith("ogv")) {
                return "video/ogg";
            }

            return "application/octet-stream"; // fallback: binary
        } else {
            return mimetype.getMimetype();
        }
    }

    /** Register the transaction for the specified URI.
     *
     */
    public void registerTransactionForURI(String uri, Transaction ta) {
        // Normalized exactly as urlToString does, so getResource finds this entry.
        if (uri.startsWith("evtator:/service")) {
            uri = "evtator://" + uri.substring(9);
        }
        this.dataLinkRegistry.put(uri, ta);
    }

    /**
     * Maps normalized URI strings to transactions. Every put and get also prunes entries that are
     * inactive or idle for over an hour.
     */
    private final class DataLinkRegistry {

        /**
         * ConcurrentHashMap lets request threads iterate and remove entries while other threads
         * register. Its iterators are weakly consistent, so a concurrent put may or may not be
         * seen by a cleanup pass.
         */
        private final ConcurrentHashMap<String, RegistryEntry> map = new ConcurrentHashMap<String, RegistryEntry>();

        public void put(String uri, Transaction ta) {
            if (EvtatorClientHttpServer.this.logger.isLoggable(Level.INFO)) {
                EvtatorClientHttpServer.this.logger.info("Register transaction " + ta + " for URI " + uri);
            }
            // Inactive transactions are rejected with IllegalStateException. Re-registering a URI
            // replaces its entry and resets the entry's timestamp.
            if (!ta.isActive()) {
                throw new IllegalStateException("Attempt to register an inactive transaction for uri " + uri + " - " + ta);
            }
            this.map.put(uri, new RegistryEntry(uri, ta));
            cleanup();
        }

        public Transaction getTransaction(String url) {
            RegistryEntry entry = this.map.get(url);
            // An inactive entry counts as absent; the cleanup that follows removes it.
            if (entry == null || !entry.transaction.isActive()) {
                cleanup();
                return null;
            }
            // Refreshes every entry of the same transaction, so using one of its URIs keeps its
            // other URIs from expiring.
            updateTimestamps(entry.transaction);
            cleanup();
            return entry.transaction;
        }

        private void cleanup() {
            if (this.map.isEmpty()) {
                return;
            }
            // Remove URIs that have expired/inactive transactions.
            long now = System.currentTimeMillis();

            Iterator<Map.Entry<String, RegistryEntry>> iter = this.map.entrySet().iterator();
            while (iter.hasNext()) {
                RegistryEntry entry = iter.next().getValue();
                // 3600*1000 is 3,600,000 ms, one hour; it fits in int before being added to the
                // long timestamp. Entries unused for longer are removed even when their
                // transaction is still active.
                if (!entry.transaction.isActive() || entry.timestamp + 3600*1000 < now) {
                    iter.remove();
                }
            }

            if (EvtatorClientHttpServer.this.logger.isLoggable(Level.INFO)) {
                EvtatorClientHttpServer.this.logger.info("Current number of registered URIs: " + this.map.size());
            }
        }

        /**
         * Scans the whole map because one transaction may be registered under several URIs.
         */
        private void updateTimestamps(Transaction ta) {
            if (this.map.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<String, RegistryEntry>> iter = this.map.entrySet().iterator();
            while (iter.hasNext()) {
                RegistryEntry entry = iter.next().getValue();
                if (isSameTransaction(ta, entry.transaction)) {
                    entry.timestamp = now;
                }
            }
        }

        private boolean isSameTransaction(Transaction ta1, Transaction ta2) {
            Transaction.TransactionImpl impl1 = ta1.getImpl();
            Transaction.TransactionImpl impl2 = ta2.getImpl();
            // Compares implementation objects by identity. A null implementation never matches,
            // not even against itself.
            return impl1 != null && impl1 == impl2;
        }
    }

    private static final class RegistryEntry {
        public final String uri;
        public final Transaction transaction;
        /**
         * Volatile because lookups on one thread write it while cleanup on another reads it.
         */
        public volatile long timestamp;

        public RegistryEntry(String uri, Transaction transaction) {
            this.uri = uri;
            this.transaction = transaction;
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return uri + "-->" + transaction;
        }
    }

    /**
     * Caps reads at sizeMax bytes; count tracks the bytes delivered so far. startFrom is used only
     * by reset, to reposition the wrapped stream.
     */
    public class LimitedInputStream extends FilterInputStream {

        private long sizeMax;
        private long count;
        private long startFrom;

        public LimitedInputStream(InputStream in, long startFrom, long sizeMax) {
            super(in);
            this.sizeMax = sizeMax;
            this.startFrom = startFrom;
        }

        @Override
        public int read() throws IOException {
            // Reports end of stream once the budget is spent, even when the wrapped stream has
            // more data.
            if (this.count >= this.sizeMax) {
                return -1;
            }
            int res = super.read();
            if (res >= 0) {
                this.count++;
            }

            return res;
        }

        @Override
        public int read(byte b[], int off, int len) throws IOException {
            if (this.count >= this.sizeMax) {
                return -1;
            }
            // Shrinks the request to the remaining budget. With sizeMax 900, count 850 and len
            // 8192, only 50 bytes are requested. The cast cannot overflow because the remainder is
            // smaller than len.
            if (this.count + len > this.sizeMax) {
                len = (int) (this.sizeMax - this.count);
            }

            int res = super.read(b, off, len);
            if (res > 0) {
                this.count += res;
            }
            return res;

        }

        @Override
        public int available() throws IOException {
            int res = super.available();
            // Never reports more than the remaining budget. With 850 of 900 bytes read, at most 50
            // is returned.
            if (res >= 0 && res > this.sizeMax - this.count) {
                res = (int) (this.sizeMax - this.count);
            }
            return res;
        }

        @Override
        public synchronized void reset() throws IOException {
            // Rewinds through the wrapped stream's reset, skips startFrom bytes again and zeroes
            // the count, so the byte window starts over. markSupported still reports false.
            super.reset();
            super.skip(this.startFrom);
            this.count = 0;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public long skip(long n) throws IOException {
            // Clamps n to the remaining budget, then adds that amount to count and returns it,
            // whatever the wrapped skip actually reports.
            if (n + this.count > this.sizeMax) {
                n = this.sizeMax - this.count;
            }
            this.count += n;
            super.skip(n);
            return n;
        }

        @Override
        public void close() throws IOException {
            // Closes the whole wrapped chain down to the resource's stream.
            super.close();
        }

    }
}
