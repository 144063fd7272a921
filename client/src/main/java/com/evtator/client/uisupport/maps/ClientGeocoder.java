/*
 * A client-side Geocoder that fetches geocoding responses over HTTP on one background thread. Each
 * response is parsed as XML, and the result or error is handed to the caller's handler on the
 * Swing event thread. Query text is URL-encoded as UTF-8. URLs are signed through the server
 * action "maps.sign-google-map-url", and the unsigned URL is used if that fails. After dispose
 * shuts the thread pool down, further requests are dropped.
 */
package com.evtator.client.uisupport.maps;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.serveractions.ServerActionAction;
import com.evtator.support.util.maps.GeocodeProviderFactory;
import com.evtator.support.util.maps.Geocoder;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Client side geocoder implementation to enable Google maps signing
 * 
 */
class ClientGeocoder extends Geocoder
{
  private static Logger logger = Logger.getLogger(ClientGeocoder.class.getName());

  /**
   * When null, connections use the default proxy settings.
   */
  private final Proxy proxy;
  /**
   * A single thread means requests run one at a time, in the order they were submitted.
   */
  private final ExecutorService requestThreadPool;

  ClientGeocoder(GeocodeProviderFactory.GeocodeProviderType provider, String geocodingUrlPattern,
                 String reverseGeocodingUrlPattern, String apiKey,
                 boolean urlSigning, Proxy aProxy)
  {
    // The locale comes from the current session, so a session must exist when a geocoder is
    // constructed.
    super(provider, geocodingUrlPattern, reverseGeocodingUrlPattern, apiKey, ApplicationSession.getSession().getLocale().toString(), urlSigning);
    this.proxy = aProxy;

    requestThreadPool = Executors.newSingleThreadExecutor();
  }

  protected void requestData(final String urlStr, final Geocoder.ResultHandler resultHandler)
  {
    // After dispose, a request is ignored and its handler gets neither onSuccess nor onError.
    if (requestThreadPool.isShutdown()) {
      return;
    }
    requestThreadPool.execute(new Runnable() {
      @Override
      public void run()
      {
        try {
          URL url = new URL(urlStr);
          URLConnection conn;
          if (proxy != null) {
            conn = url.openConnection(proxy);
          } else {
            conn = url.openConnection();
          }
          // The whole response body is read before parsing, so a partial body shows up as a parse
          // error.
          final byte[] bb = MiscUtil.loadBytes(conn.getInputStream());
          final AXml responseXml = CXmlUtil.parse(bb);
          // The handler always runs on the event dispatch thread, so it may touch Swing components
          // directly.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
              resultHandler.onSuccess(responseXml);
            }
          });
        } catch (final Exception e) {
          // Any failure, including connection, read and parse errors, reaches the handler as the
          // exception's toString text.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
              resultHandler.onError(e.toString());
            }
          });
        }
      }
    });
  }

  protected String encode(String text)
  {
    try {
      // The Java platform requires UTF-8 to be supported, so the fallback that returns the raw
      // text is reached only if that encoding is missing.
      return URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return text;
    }
  }

  /**
   *
   * Called to dispose this object.
   */
  public void dispose() {
    // Discards queued requests, whose handlers are never called, and interrupts the running one.
    requestThreadPool.shutdownNow();
  }

  protected String requestUrlSigning(String urlStr)
  {
    // The server action receives a data element whose url attribute holds the URL to sign.
    AXml xmlData = AXml.createElement("data");
    xmlData.put("@url", urlStr);

    ServerActionAction commandAction = new ServerActionAction(AbstractApplication.getInstance().getSession(),
            "maps.sign-google-map-url", Collections.singleton(xmlData));
    // The result XML must be returned, because the signed URL is read from it below.
    commandAction.setNeedResultCommandXml(true);
    try {
      commandAction.startExecution();
    } catch (UserCancelledException e) {
      logger.warning("Google Maps Url signing failed. Cause: " + e.getMessage());
      logger.warning("Using unsigned Google Maps Url!");
      // On cancellation or any failure the original URL is returned unsigned, so geocoding can
      // still go ahead.
      return urlStr;
    } catch (Exception e) {
      logger.warning("Google Maps Url signing failed. Cause: " + e.getMessage());
      logger.warning("Using unsigned Google Maps Url!");
      return urlStr;
    }
    AXml cmdXml = commandAction.getCommandXml();
    // The signed URL is the signed-url attribute of the data element in the command result.
    String signedUrl = cmdXml.get("data@signed-url");
    return signedUrl;
  }
}
