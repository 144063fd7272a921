package com.evtator.client.support.application;

import com.evtator.support.expr.Expr;
import com.evtator.support.xml.AXml;

import java.net.URL;
import java.util.Locale;

import javax.swing.Icon;

/**
 * All methods to load resources: Files, Icons, Strings, etc.
 */
public interface Resource extends Localize {
	
	/**
	 * Returns a URL for the given resource path.
	 */
	public URL getResource(String upath);
	public Icon getIcon(final Object key);
	public Locale getLocale();
	public Expr getExpression(String expression);
	
	/**
	 * @return the Xml-document containing all user-specific preferences for the Application.
	 */
	public AXml getUserPreferencesXml();
}
