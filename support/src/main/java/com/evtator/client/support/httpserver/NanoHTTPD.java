/*
 * Serves HTTP from a ServerSocket created in the constructor, whose daemon thread accepts
 * connections until accept throws, for example after the socket is closed. Each accepted socket
 * gets its own daemon session thread running handle. handle reads the header block, parses the
 * request line, decodes the query and a form body into parameters, and lower-cases header names.
 * It then calls serve and writes the result through send. The session's finally block closes the
 * socket whatever happened, so one request is answered per connection.
 */
package com.evtator.client.support.httpserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small HTTP/1.0 server: one thread a connection, one request a connection. Subclasses answer
 * requests in {@link #serve}. Header names reach serve in lower case; the URI without its query,
 * percent-decoded; the query (and a url-encoded POST body) as parameters.
 */
public class NanoHTTPD {
    private static final Logger logger = Logger.getLogger(NanoHTTPD.class.getName());
    /**
     * Caps the bytes read before the blank line; readHeader throws past it, and the session ends
     * without sending a response.
     */
    private static final int MAX_HEADER_SIZE = 64 * 1024;

    protected final ServerSocket myServerSocket;

    /** An answer: status (e.g. "200 OK"), content type, headers and body (none if null). */
    public class Response {
        /**
         * Written verbatim after "HTTP/1.0 " on the status line.
         */
        public final String status;
        public final String mimeType;
        public final InputStream data;
        /**
         * Keeps insertion order, so headers go out in the order added. Adding a name again with
         * identical case replaces the earlier value.
         */
        public final Map<String, String> header = new LinkedHashMap<String, String>();

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        /** A text body, sent in UTF-8. */
        public Response(String status, String mimeType, String text) {
            this(status, mimeType, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            // Content-Length counts UTF-8 bytes, not characters: "é" is one character but gives 2.
            addHeader("Content-Length", String.valueOf(text.getBytes(StandardCharsets.UTF_8).length));
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }
    }

    /**
     * Starts listening.
     * @param port the port, 0 for any free one
     * @param bindAddressOpt the address to listen on; null for the loopback address, so that only this machine can connect
     */
    public NanoHTTPD(int port, InetAddress bindAddressOpt) throws IOException {
        // The listen backlog is 50; the default loopback bind keeps remote hosts from connecting.
        myServerSocket = new ServerSocket(port, 50, bindAddressOpt != null ? bindAddressOpt : InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true)
                        startSession(myServerSocket.accept());
                } catch (IOException e) {
                    logger.fine("HTTP server stopped: " + e.getMessage());
                }
            }
        }, "NanoHTTPD " + myServerSocket.getLocalPort());
        // A daemon thread, so the accept loop does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** Answers a request; the default answers "404 Not Found". */
    public Response serve(String uri, String method, Properties header, Properties parms, InetAddress remoteAddress) {
        // Subclasses override this; returning null makes handle answer 501.
        return new Response("404 Not Found", "text/plain", "Not found: " + uri);
    }

    private void startSession(final Socket socket) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    handle(socket);
                } catch (Exception e) {
                    logger.log(Level.FINE, "HTTP request failed", e);
                } finally {
                    // Closing in finally ends the connection even when handle threw, which matches
                    // the one-request-per-connection model.
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // nothing left to do
                    }
                }
            }
        }, "NanoHTTPD session");
        t.setDaemon(true);
        t.start();
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        // Buffered; send flushes once at the end.
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        String[] lines = readHeader(in).split("\r?\n");
        // The request line is split on single spaces. An empty header block, for example when the
        // client closes immediately, yields one empty token and gets 400.
        String[] request = lines[0].split(" ");
        if (request.length < 2) {
            send(out, new Response("400 Bad Request", "text/plain", "Bad request"), false);
            return;
        }
        // Upper-casing with the ROOT locale keeps the method names locale-independent, so "get"
        // compares as "GET".
        String method = request[0].toUpperCase(Locale.ROOT);
        String uri = request[1];
        Properties parms = new Properties();
        int q = uri.indexOf('?');
        if (q >= 0) {
            // The query is cut off the raw URI before percent-decoding, so an encoded "%3F" in the
            // path does not split it.
            decodeParms(uri.substring(q + 1), parms);
            uri = uri.substring(0, q);
        }
        // Escaping '+' first makes URLDecoder keep a literal plus in the path instead of turning
        // it into a space: "/a+b" stays "/a+b".
        uri = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
        Properties header = new Properties();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines without a name before the colon are skipped, and a repeated header keeps only
            // its last value.
            if (colon > 0)
                header.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        // A body is read only for POST with a Content-Length. readNBytes stops early at end of
        // stream, and a non-numeric length throws, which ends the session. A body that is not
        // form-encoded is read and then ignored.
        if ("POST".equals(method) && header.getProperty("content-length") != null) {
            byte[] body = in.readNBytes(Integer.parseInt(header.getProperty("content-length")));
            String type = header.getProperty("content-type", "");
            if (type.startsWith("application/x-www-form-urlencoded"))
                decodeParms(new String(body, StandardCharsets.UTF_8), parms);
        }
        Response r = serve(uri, method, header, parms, socket.getInetAddress());
        if (r == null)
            r = new Response("501 Not Implemented", "text/plain", "Method not supported: " + method);
        // HEAD gets the status and headers only; send still closes the body stream.
        send(out, r, !"HEAD".equals(method));
    }

    /** The request line and headers, up to the empty line. */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Keeps the two previous bytes to detect the end of the header at "\n\n" or "\n\r\n".
        int c, prev = -1, prev2 = -1;
        while ((c = in.read()) >= 0) {
            bos.write(c);
            if (c == '\n' && (prev == '\n' || (prev == '\r' && prev2 == '\n')))
                break;
            // The size is checked after each write, so at most MAX_HEADER_SIZE + 1 bytes are
            // buffered.
            if (bos.size() > MAX_HEADER_SIZE)
                throw new IOException("Request header too large");
            prev2 = prev;
            prev = c;
        }
        // ISO-8859-1 maps each byte to one char; trim drops the blank terminating line.
        return bos.toString(StandardCharsets.ISO_8859_1.name()).trim();
    }

    private static void decodeParms(String query, Properties parms) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            // A pair without '=' gets an empty value, and a repeated name keeps its last value.
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            parms.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void send(OutputStream out, Response r, boolean withBody) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.0 ").append(r.status).append("\r\n");
        boolean hasType = false;
        for (Map.Entry<String, String> e : r.header.entrySet()) {
            // The case-insensitive check lets an explicit Content-Type header take precedence over
            // mimeType.
            hasType |= e.getKey().equalsIgnoreCase("Content-Type");
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        if (!hasType && r.mimeType != null)
            sb.append("Content-Type: ").append(r.mimeType).append("\r\n");
        // A formatter is created per response because SimpleDateFormat is not thread-safe and
        // sessions run concurrently.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        sb.append("Date: ").append(f.format(new Date())).append("\r\n");
        // Tells the client the connection ends after this response.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (r.data != null) {
            try {
                if (withBody)
                    r.data.transferTo(out);
            } finally {
                // The body stream is closed even when the body is not sent or the transfer fails.
                r.data.close();
            }
        }
        out.flush();
    }
}
