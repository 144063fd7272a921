/*
 * Builds the change-password dialog definition in code: it reads four localized labels from the
 * current session, parses a fixed XML dialog description and substitutes the labels into its
 * ${...} placeholders before returning it. The dialog declares three password fields that write to
 * the old-password, new-password and new-password2 attributes.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.HashMap;

/**
 * Hardcoded corpus-dialog for change password only.
 */
public class ChangePasswordDialogHardcoded {

	/** read data, tokenize parameter and return **/
	public static AXml xml(){
		// Keys are the placeholder names and values come from session strings with an -hc suffix,
		// so ${repeat} becomes the localized text for repeat-hc.
		HashMap<String, String> localizationMap = new HashMap<String, String>();
		localizationMap.put("change-password", ApplicationSession.getSession().getLocalizedString("change-password-hc"));
		localizationMap.put("old-password", ApplicationSession.getSession().getLocalizedString("old-password-hc"));
		localizationMap.put("new-password", ApplicationSession.getSession().getLocalizedString("new-password-hc"));
		localizationMap.put("repeat", ApplicationSession.getSession().getLocalizedString("repeat-hc"));
		String allData="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
		"<cmd xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://www.evtator.com/xml/3.0.0/dialogs-schema.xsd\" xmlns:corpus=\"http://www.evtator.com/xml/3.0.0/corpus\" xmlns:new-val=\"http://www.evtator.com/xml/3.0.0/new-val\" xmlns:new-fct=\"http://www.evtator.com/xml/3.0.0/new-fct\" xmlns:xe=\"http://www.evtator.com/xml/3.0.0/xmleditor\" xmlns:cs=\"http://www.evtator.com/xml/3.0.0/xpath-functions\"><dialogs>"+
			"<dialog type=\"dialog-change-password\" title=\"${change-password}\" key=\"dialog-change-password\" width=\"400\" height=\"200\"/>"+
			"</dialogs>"+
			"<xe:part id=\"dialog-change-password\" transactional=\"false\">"+
				"<xe:group align=\"down\">"+
					"<xe:password label=\"${old-password}\" label-style=\"label-default\" label-width=\"10em\" width=\"15em\" source=\"@old-password\"/>"+
					"<xe:password label=\"${new-password}\" label-style=\"label-default\" label-width=\"10em\" width=\"15em\" source=\"@new-password\"/>"+
					"<xe:password label=\"${repeat}\" label-style=\"label-default\" label-width=\"10em\" width=\"15em\" source=\"@new-password2\"/>"+
				"</xe:group>"+
			"</xe:part>"+
		"</cmd>";

		try {
			AXml  xml = CXmlUtil.parse(allData);
			xml.replaceTokens(localizationMap, "${", "}");
			return xml;
		} catch ( Exception e ) {  
				// On any parse or replacement failure the stack trace is printed and the method
				// returns null, so callers must handle a null result.
				e.printStackTrace();
			}
		return null;
	}
}
