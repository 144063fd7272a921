package com.evtator.client.support.webeditor;

import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;

/**
 * <p>Data object to hold base URL of a web channel, containing the expression parsed from {@link #baseURL} (if that
 * starts with '='), given during construction.</p>
 *
 */
public class BaseURL {
	public final String baseURL;
	public final boolean isExternalWebCMS;
	public final String updateEventMethodName;
	public final int pageReloadDelaySec;
	public final Expr expr;

	/**
	 * <p>Variable for expression that denotes the id of (web) collection to be used in {@link #baseURL} (if that is
	 * an expr starting with '='...).</p>
	 *
	 */
	public final static String COLLECTION_ID_VAR_NAME = "collectionId";

	/**
	 * <p>Variable for expression that denotes a random value to be used in {@link #baseURL} (if that is
	 * an expr starting with '='...).</p>
	 *
	 */
	public final static String RANDOM_VAR_NAME = "random";

	private static String[] exprEvaluatordDefinedIdents = new String[] {
			COLLECTION_ID_VAR_NAME, RANDOM_VAR_NAME
	};

	/**
	 * A null baseURL becomes an empty string here, so equals and hashCode never see null.
	 */
	private BaseURL(String baseURL, boolean isExternalWebCMS, String updateEventMethodName, int pageReloadDelaySec, ExprParseErrorHandler exprParseErrorHandler) {
		if (baseURL == null) {
			baseURL = "";
		}
	    this.baseURL = baseURL;
	    this.isExternalWebCMS = isExternalWebCMS;
	    this.updateEventMethodName = updateEventMethodName;
	    this.pageReloadDelaySec = pageReloadDelaySec;
	    // A URL that starts with "=" is parsed as an expression, with only collectionId and random
	    // available as identifiers; otherwise expr stays null.
	    if (baseURL.startsWith("=")) {
	    	expr = ExprEvaluator.parseExpr(baseURL.substring(1), exprEvaluatordDefinedIdents, exprParseErrorHandler);
	    } else {
	    	expr = null;
	    }
	}

	/**
	 * A null URL gives null rather than an object, so WebChannel.baseURL may be null.
	 */
	public static BaseURL create (String baseURL, boolean isExternalWebCMS, String updateEventMethodName, int pageReloadDelaySec, ExprParseErrorHandler exprParseErrorHandler) {
		if (baseURL == null) {
			return null;
		}
		return new BaseURL(baseURL, isExternalWebCMS, updateEventMethodName, pageReloadDelaySec, exprParseErrorHandler);
	}

	@Override
	public int hashCode() {
	    // consistent with equals, which compares baseURL
		return baseURL.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality rests on the URL text alone; the flags, delay and expression are not compared.
		if (!(obj instanceof BaseURL)) {
			return false;
		}
		BaseURL other = (BaseURL)obj;
		return (other.baseURL.equals(baseURL));
	}
}
