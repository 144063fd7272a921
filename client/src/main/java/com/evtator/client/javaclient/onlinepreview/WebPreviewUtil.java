/*
 * Reads the preview web servers configured in the user preferences, builds an asset's preview-info
 * URL, fetches the server's XML reply and turns it into views or a yes/no answer. Both canHandle
 * and getPreviewResult go through getUrl, which tries each proxy in turn and reads instance and
 * satellite header fields. When both fields are present, getUrl looks up an access token, asking
 * the server over the RMI bouncer-auth command when the satellite's group is unknown or the token
 * has expired. Two static concurrent maps act as a process-wide cache: generateTokens fills them,
 * and getUrl and extendUrl read them.
 */
package com.evtator.client.javaclient.onlinepreview;

import com.evtator.client.javaclient.onlinepreview.PreviewToken.TokenId;
import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.XmlIterator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xml.sax.SAXException;

/**
 * A utility class for creating WebPreview related URLs and -DTOs and resolve tokens to show the content.
 * 
 */
public class WebPreviewUtil {

	/**
	 * Both header names are read from the first response, before any token is added.
	 */
	private static final String X_OC_SATELLITE_ID = "X-OC-SatelliteId";
	private static final String X_OC_INSTANCE_ID = "X-OC-InstanceId";
	private static Logger logger = Logger.getLogger(WebPreviewUtil.class.getName());
	/**
	 * Keyed by instance id plus group asset id; processTokens fills it, replacing existing
	 * entries, and extendUrl removes entries it finds expired.
	 */
	private static final Map<TokenId, PreviewToken> previewAuthenticationToken = new ConcurrentHashMap<>();
	/**
	 * Filled by processGroup for every satellite a group lists; the shown code never removes
	 * entries.
	 */
	private static final Map<String, Long> satelliteIdToGroupAssetId = new ConcurrentHashMap<>();
	private static final String CMD_OC_BOUNCER_AUTH = "oc.bouncer-auth";
	/**
	 * Passed as the timeout to executeSync for the bouncer-auth call.
	 */
	private static final long TIMEOUT = 10000L;
	/**
	 * Built lazily, once, by getWithoutVerificationContext under the class lock, then shared by
	 * every connection that skips validation.
	 */
	private static SSLContext withoutVerifSSLContext;

	/**
	 * @return the list of web servers configured in the user preferences.
	 */
	public static List<WebServerDescr> getWebServers() {
		// Preferences are read again on each call, so the list reflects the current settings.
		AXml userPrefsXml = ApplicationSession.getSession().getUserPreferences().getXml();
		List<WebServerDescr> result = MiscUtil.newArrayList();
		// Each web-server element becomes one descriptor, in document order; validate defaults to
		// true when the attribute is absent.
		for (AXml webChannelXml : userPrefsXml.findAll("onlinepreview-servers.web-server")) {
			String key = webChannelXml.getEx("@key");
			String name  = webChannelXml.getEx("@name");
			String baseURL = webChannelXml.getEx("@url");
			boolean validate = webChannelXml.getBoolean("@validate", true);
			WebServerDescr webServer = new WebServerDescr(key, name, baseURL, validate);
			result.add(webServer);
		}
		return result;
	}
	
	/**
	 * Wrapper around URL which additionally specifies whether the certificate of an HTTPS URL is validated.
	 */
	public static class PreviewURL {
		
		/** The URL specified */
		public final URL url;
		/** Whether the certificate is validated; if false, certificate and host name validation are disabled for HTTPS */
		public final boolean validHttpsURL;
		
		public PreviewURL(URL url, boolean validHttpsURL) {
			this.url = url;
			this.validHttpsURL = validHttpsURL;
		}
		
		@Override
		public String toString() {
			return String.format("PreviewURL [url=%s, validHttpsURL=%s]", url, validHttpsURL);
		}
	}
	
	/**
	 * Creates the base URL for WebPreview information for the asset with <code>assetID</code> and the configured web server <code>webServer</code>.
	 */
	public static PreviewURL createPreviewInfoURL(WebServerDescr webServer, long assetID) throws MalformedURLException {
		String urlStr = webServer.baseURL + "/__preview/asset/" + String.valueOf(assetID);
		try {
			URL url = new URL(urlStr);
			return new PreviewURL(url, webServer.validate);
		} catch (MalformedURLException e) {
			// Logged here and rethrown, so the caller still sees the failure.
			logger.log(Level.SEVERE, "Error creating preview URL from '"+ urlStr + "'", e);
			throw e;
		}
	}
	
	/**
	 * Checks if the web server behind <code>previewURL</code> can handle the asset.
	 */
	public static boolean canHandle(PreviewURL previewURL) throws IOException, SAXException, ParseException {
	    PreviewResult previewResult = getUrl(previewURL);
        if (previewResult == null || previewResult.getResponse() == null) {
            return false;
        } else {
	    	AXml previewResponseXml = previewResult.getResponse();

	    	// A reply with no preview_page element counts as "cannot handle" even when it carries
	    	// no error.
	    	if (!previewResponseXml.findAll("preview_page").hasNext()) {
	    	    return false;
            }

            // ASSET_NOT_FOUND returns false. Any other known type becomes a MessageException keyed
            // "webpreview-server-error-<type>", and an unknown type becomes an
            // IllegalStateException.
            AXml errorXml = previewResponseXml.find("error");
            if (errorXml != null) {
                String type = errorXml.get("@type");
                ServerErrorType errorType = MiscUtil.getEnumConst(type, ServerErrorType.class, null);
                if (ServerErrorType.ASSET_NOT_FOUND.equals(errorType)) {
                    return false;
                }

                if (errorType != null) {
                    throw new MessageException("webpreview-server-error-" + type);
                } else {
                    throw new IllegalStateException("Received unrecognized error type from Web server: '" + type + "'");
                }
            }
        }
		
		return true;
	}
	/**
	 * Pairs the token used for the request, which may be null, with the parsed reply, which is
	 * null when no proxy gave one.
	 */
	private static class PreviewResult {
	    private final PreviewToken token;
        private final AXml response;

        private PreviewResult(final PreviewToken token, final AXml response) {
            this.token = token;
            this.response = response;
        }

        public AXml getResponse() {
            return response;
        }

        public PreviewToken getToken() {
            return token;
        }
    }

	private static PreviewResult getUrl(PreviewURL previewURL) throws IOException, SAXException {
		AXml previewResponseXml = null;
		PreviewToken previewToken = null;

		ProxySelector proxySelect = ProxySelector.getDefault();
		URI uri = URI.create(previewURL.url.toString());

		List<Proxy> proxies;
		// An application proxy flagged for HTTP requests replaces the system selector, so only
		// that one proxy is tried.
		RMIHostsConfig.Proxy appProxy = (RMIHostsConfig.Proxy) AbstractApplication
				.getInstance().getAppProperty("proxy");
		if (appProxy != null && appProxy.isUseForHttpRequests()) {
			proxies = new ArrayList<Proxy>();
			proxies.add(appProxy.toJavaProxy());
		} else {
			proxies = proxySelect.select(uri);
		}

		// Each proxy gets a fresh connection. The loop stops at the first non-null parse, and an
		// exception while reading or parsing propagates without trying the remaining proxies.
		for (Proxy proxy : proxies) {
			URLConnection conn = previewURL.url.openConnection(proxy);
			if (conn instanceof HttpsURLConnection && !previewURL.validHttpsURL) {
				disableCertificateValidation((HttpsURLConnection)conn);
			}
			// Reading a header sends the first request, which carries no token; replies without
			// both headers are parsed as they are.
			String instanceId = conn.getHeaderField(X_OC_INSTANCE_ID);
			String satelliteId = conn.getHeaderField(X_OC_SATELLITE_ID);
			logger.fine(String.format("found instanceId '%s' and satelliteId '%s'", instanceId, satelliteId));
			if (satelliteId != null && instanceId != null) {
				Long groupAssetId = satelliteIdToGroupAssetId.get(satelliteId);
				// An unknown satellite triggers the RMI call. If the group is still unknown
				// afterwards, the token step is skipped and the plain reply is used.
				if (groupAssetId == null) {
					generateTokens(satelliteId);
					groupAssetId = satelliteIdToGroupAssetId.get(satelliteId);
					logger.fine(String.format("found group id '%d' for satelliteId '%s'", groupAssetId, satelliteId));
				}
				if (groupAssetId != null) {
					TokenId tokenId = new TokenId(instanceId, groupAssetId);
					previewToken = previewAuthenticationToken.get(tokenId);
					if (previewToken !=  null) {
						// After regeneration the key may be missing, leaving previewToken null;
						// extendUrl then returns the URL unchanged.
						if (!previewToken.isActive()) {
							generateTokens(satelliteId);
							previewToken = previewAuthenticationToken.get(tokenId);
						}
						// A text/xml first reply is taken as the answer. Otherwise a second
						// connection is opened with the token appended, and its body is parsed
						// instead.
						if("text/xml".equals(conn.getContentType())){
							logger.fine(String.format("got content type text/xml, assuming success for url '%s'", previewURL.url));
						} else {
							logger.fine(String.format("using token '%s' for instanceId '%s'", previewToken, instanceId));
							String extendUrl = extendUrl(previewURL.url.toExternalForm(), previewToken);
							logger.fine(String.format("using url '%s'", extendUrl));
							conn = new URL(extendUrl).openConnection(proxy);
							// Socket factory and host name verifier are per connection, so the new
							// connection needs the same relaxed setup.
							if (conn instanceof HttpsURLConnection && !previewURL.validHttpsURL) {
								disableCertificateValidation((HttpsURLConnection)conn);
							}
						}
					}
				}
			} else {
				logger.fine(String.format("no bouncer info found, assuming success for url '%s'", previewURL.url));
			}
			previewResponseXml = CXmlUtil.parse(conn.getInputStream());

			// if we get a response, we can stop trying further proxies
			if (previewResponseXml != null) {
				break;
			}
		}

		logger.fine(String.format("instanciate PreviewResult for url '%s' with token '%s'", previewURL.url, previewToken));
		// The token is the one from the last proxy tried.
		return new PreviewResult(previewToken, previewResponseXml);
	}

	/**
	 * Asks the server for the satellite's group and tokens and stores them in both maps. Every
	 * exception is printed and swallowed, so callers see a failure only as missing map entries.
	 */
	private static void generateTokens(String satelliteId) {
		RMIClientConnection rmiConnection = ApplicationSession.getSession().getRMIConnection();
		try {
			// A command is created with an empty request only to obtain the server command; the
			// real request is built below.
			RMICommand rmiCommand = rmiConnection.createRmiCommand(CMD_OC_BOUNCER_AUTH, new RMIRequest(), null).getServerCommand();
			RMIRequest request = new RMIRequest();
			// Sends <bouncer-auth><satellite name="…"/></bouncer-auth> as append data under the
			// empty slot key and expects a result in the slot named "".
			AXml appendXml = CXmlUtil.newDocument();
			appendXml.create("bouncer-auth")
				.create("satellite")
					.setAttr("name", satelliteId);
			request.setAppendData("", appendXml);
			request.expectResultSlots(new String[] { "" });

			request = rmiCommand.executeSync(request, TIMEOUT);

			// result states 2 and 3 deliver a usable result slot
			if (request.getResultState() == 2 
					|| request.getResultState() == 3) {
				// The slot must hold bouncer-auth with group and token children. A missing element
				// raises an exception that the catch below swallows.
				AXml slot = (AXml) request.getSlot("");
				if (slot != null) {
					AXml bouncerAuth = slot.find("bouncer-auth");
					Long groupAssetId = processGroup(bouncerAuth.find("group"));
					processTokens(bouncerAuth.findAll("token"), groupAssetId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each token element is keyed by its instanceid plus the group id, with valid-until as its
	 * expiry.
	 */
	private static void processTokens(XmlIterator<AXml> tokens, Long groupAssetId) {
		for (AXml t : tokens) {
			String instanceId = t.getAttr("instanceid");
			String token = t.getAttr("token");
			Long validUntilTimestamp = t.getAttrLong("valid-until");
			TokenId tokenId = new TokenId(instanceId, groupAssetId);
			previewAuthenticationToken.put(tokenId, new PreviewToken(tokenId, token, validUntilTimestamp));		
		}
	}

	/**
	 * Every satellite listed in the group is mapped, not only the requested one, so later requests
	 * for those satellites skip the RMI call.
	 */
	private static Long processGroup(AXml group) {
		Long groupAssetId = group.getAttrLong("assetId");
		for (AXml s : group.findAll("satellite")) {
			satelliteIdToGroupAssetId.put(s.getAttr("name"), groupAssetId);
		}
		return groupAssetId;
	}

	/**
	 * Returns the previews for the asset represented by URL <code>previewURL</code>.<p>
	 * Throws MessageException if an error message could be extracted from the XML response.
	 */
	public static List<View> getPreviewResult(PreviewURL previewURL) throws IOException, SAXException, ParseException {
	  // Returns null, not an empty list, when no proxy produced a reply.
	  PreviewResult previewResult = getUrl(previewURL);
		
		if (previewResult == null || previewResult.getResponse() == null) {
		    return null;
        } else {
            AXml previewResponseXml = previewResult.getResponse();
			logger.log(Level.FINE, "Web preview response", previewResponseXml);

			List<View> result = MiscUtil.newArrayList();
			// The page name serves as both key and display name, qualified-url is optional (null
			// when absent), and every view shares the request's token.
			for (AXml previewPageXml : previewResponseXml.findAll("preview_page")) {
				String displayName = previewPageXml.get("@name");
				String key = displayName;
				String application = previewPageXml.get("@application");
				String path = previewPageXml.get("@url");
				String qualifiedUrl = previewPageXml.getAttr("qualified-url", null);
				result.add(new View(key, displayName, path, qualifiedUrl, application, previewResult.getToken()));
			}

			// Any error element discards the views built above. Unlike canHandle, ASSET_NOT_FOUND
			// also throws here.
			AXml errorXml = previewResponseXml.find("error");
			if (errorXml != null) {
				String type = errorXml.get("@type");
				ServerErrorType errorType = MiscUtil.getEnumConst(type, ServerErrorType.class, null);
				if (errorType != null) {
					throw new MessageException("webpreview-server-error-" + type);
				} else {
					throw new IllegalStateException("Received unrecognized error type from Web server: '" + type + "'");
				}
			}

			return result;
		}
	}
	/**
	 * Appends the token as the OCBouncerAuth query parameter. An inactive token is swapped for an
	 * active cached one. If the cached one has also expired, it is removed, tokens are regenerated
	 * for every satellite mapped to the token's group, and the map is read again. A null result
	 * leaves the URL unchanged. With no cached entry at all, the stale token is still appended.
	 */
	protected static String extendUrl(String url, PreviewToken token) {
		logger.fine(String.format("extendUrl('%s','%s')", url, token));
		if (token != null && url != null) {
			PreviewToken current = token;
			if (!current.isActive()) {
				logger.fine("provided token not active " + current);
				PreviewToken previewToken = previewAuthenticationToken.get(current.getId());
				if (previewToken != null) {
					if (!previewToken.isActive()) {
						previewAuthenticationToken.remove(previewToken.getId());
						logger.fine("cached token not active " + previewToken);
						for (Entry<String, Long> e : satelliteIdToGroupAssetId.entrySet()) {
							if (e.getValue().equals(token.getId().getGroupId())) {
								generateTokens(e.getKey());
								logger.fine("refresh tokens");
							}
						}
						current = previewAuthenticationToken.get(token.getId());
						logger.fine("refreshed token: " + current);
					} else {
						logger.fine("using cached token: " + previewToken);
						current = previewToken;
					}
				}
			}
			
			String result = url;
		
			if (current != null) {
				try {
					result = result + (url.contains("?")?"&":"?") + "OCBouncerAuth=" + URLEncoder.encode(current.getToken(), "UTF-8");
					logger.fine("extending url: " + result);
				} catch (UnsupportedEncodingException e) {
				}
			}
			
			return result;
		}
		return url;
	}
	
	/**
	 * Synchronized so that concurrent first callers build only one context. Its trust manager
	 * accepts every certificate chain and client, and a setup failure is rethrown as a
	 * RuntimeException.
	 */
	private static synchronized SSLContext getWithoutVerificationContext() {
		if (withoutVerifSSLContext == null) {
			// Create a trust manager that does not validate certificate chains
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return new java.security.cert.X509Certificate[0];
				}

				public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
				}

				public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
				}
			} };
			
			try {
				withoutVerifSSLContext = SSLContext.getInstance("SSL");
		        withoutVerifSSLContext.init(null, trustAllCerts, new java.security.SecureRandom());
		    } catch (Exception e) {
				logger.log(Level.WARNING, "Unable to create validation context without certificate validation", e);
		        throw new RuntimeException("Unable to create all trusting ssl context", e);
			}
		}
		return withoutVerifSSLContext;
	}
	
	/**
	 * Changes only this connection, and must run before the connection sends its request; getUrl
	 * calls it before reading any header. Failures are logged and rethrown unchecked.
	 */
	private static void disableCertificateValidation(HttpsURLConnection conn) {
		// Create all-trusting host name verifier
		HostnameVerifier hv = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
		
		try {
			conn.setSSLSocketFactory(getWithoutVerificationContext().getSocketFactory());
			conn.setHostnameVerifier(hv);
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to disable certificate validation", e);
			throw new RuntimeException("Unable to disable certificate validation", e);
		}
	}

}
