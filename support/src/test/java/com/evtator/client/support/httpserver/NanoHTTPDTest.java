/*
 * Starts a NanoHTTPD on port 0, so a free port is picked and read back from its server socket.
 * serve is overridden to answer paths starting with /ok and to pass any other path to the base
 * serve. The client checks the status, a custom header, and a body that echoes the method, decoded
 * path, decoded q parameter and Range header. It then expects 404 for /other.
 */
package com.evtator.client.support.httpserver;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

public class NanoHTTPDTest {

    @Test
    public void answersRequestsOnLoopback() throws Exception {
        NanoHTTPD server = new NanoHTTPD(0, null) {
            @Override
            public Response serve(String uri, String method, Properties header, Properties parms, InetAddress remoteAddress) {
                // The uri arrives decoded, so "/ok%20x" is seen as "/ok x" and still matches the
                // prefix.
                if (!uri.startsWith("/ok"))
                    return super.serve(uri, method, header, parms, remoteAddress);
                // The header is read under the lowercase key "range" although the client sends
                // "Range"; the encoded "a%26b" arrives as "a&b".
                Response r = new Response("200 OK", "text/plain", method + " " + uri + " " + parms.getProperty("q") + " " + header.getProperty("range"));
                r.addHeader("X-Test", "1");
                return r;
            }
        };
        int port = server.myServerSocket.getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/ok%20x?q=a%26b").openConnection();
        c.setRequestProperty("Range", "bytes=1-");
        assertEquals(200, c.getResponseCode());
        assertEquals("1", c.getHeaderField("X-Test"));
        try (InputStream in = c.getInputStream()) {
            assertEquals("GET /ok x a&b bytes=1-", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        HttpURLConnection c2 = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/other").openConnection();
        assertEquals(404, c2.getResponseCode());
        // Closing the server socket ends the listener that the test started.
        server.myServerSocket.close();
    }
}
