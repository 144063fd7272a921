/*
 * Static helpers for web previews. They read the language list from the user's "webcms"
 * preferences, build the start URL of a collection from a base URL or an expression, and drive a
 * WebBrowserPanel by loading a URL and calling page JavaScript functions. A shared Random fills
 * the "random" token for external URLs.
 */
package com.evtator.client.javaclient.collection.preview;

import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.webeditor.BaseURL;
import com.evtator.client.uisupport.util.WebBrowserPanel;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

public class CollectionPreviewUtil {

  public static ListItemOption.ItemList<String> getLanguages(ApplicationSession appSession) {
    AXml prefsXml = appSession.getUserPreferences().getXml().create("webcms");
    ListItemOption.ItemList<String> languageList = new ListItemOption.ItemList<>();
    for (AXml langXml = prefsXml.find("language"); langXml != null; langXml = langXml.findNext("language")) {
      languageList.addValue(langXml.get("@locale"), langXml.get("@name"));
    }
    return languageList;
  }

  public static String createStartUrl(String webcmsURL, long collectionAssetID, String localeOpt, boolean debug) {
    if (webcmsURL == null) {
      webcmsURL = "http://localhost:8888/webcms/";
    }
    String langParam = localeOpt != null ? "&locale=" + localeOpt : "";
    String dbgParam = debug ? "&logWindow&logLevel=INFO" : "";
    String result = (collectionAssetID < 0)
        ? (webcmsURL + "/_?edit" + langParam)
        : (webcmsURL + "/_?edit" + langParam + dbgParam + "#;id=" + collectionAssetID);
    return result;
  }

  /**
   * Shared by all calls of createURL to produce the random token.
   */
  private static Random random = new Random();

  /**
   * There are three routes. A non-external base uses createStartUrl. An external base with an
   * expression evaluates it with collectionId and random bound. Otherwise the tokens are
   * substituted in the base URL.
   */
  public static String createURL(BaseURL baseURL, long collectionAssetID, String localeOpt, boolean debug) {
    if (!baseURL.isExternalWebCMS) {
      return createStartUrl(baseURL.baseURL, collectionAssetID, localeOpt, debug);
    }
    if (baseURL.expr != null) {
      ExprEvaluator evaluator = new ExprEvaluator();
      evaluator.setValue("collectionId", String.valueOf(collectionAssetID));
      evaluator.setValue("random", String.valueOf(Math.abs(random.nextInt())));
      return String.valueOf(evaluator.evalExpr(baseURL.expr));
    }
    Map<String, String> tokenMap = new HashMap<String, String>();
    tokenMap.put("collectionId", String.valueOf(collectionAssetID));
    tokenMap.put("random", String.valueOf(Math.abs(random.nextInt())));
    // Both token syntaxes are replaced, so ${collectionId} and $[collectionId] become the same id.
    String url = TextUtil.replaceTokens(baseURL.baseURL, tokenMap, "${", "}");
    url = TextUtil.replaceTokens(url, tokenMap, "$[", "]");
    return url;
  }

  public static void initWebPage(final WebBrowserPanel browserPanel, String url, Logger logger) {
    logger.info("initWebPage url: " + url);

    browserPanel.open(url);
  }

  /**
   * The edit parameter is added before the page request. A negative moduleId requests the page by
   * content id alone.
   */
  public static void showWebPage(WebBrowserPanel browserPanel, long moduleId, long contentId) {
    browserPanel.executeJavaScript("addRequestParam('edit', '');");
    if (moduleId >= 0) {
      browserPanel.executeJavaScript("requestPageByIdWithContent(" + moduleId + ", " + contentId + ");");
    } else {
      browserPanel.executeJavaScript("requestPageById(" + contentId + ");");
    }
  }

  public interface InitWebPageCallback {
    void didFinishLoading();
    void didFailLoading(String errorCode, String errorText);
  }

}
