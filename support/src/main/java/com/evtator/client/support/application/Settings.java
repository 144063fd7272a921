/*
 * Reads typed values from a user preference XML element and reports bad or missing values as
 * SettingsException. The element is either looked up by path in the current session's preferences
 * or passed in directly with a description. getEnumConst turns an attribute string into an enum
 * constant, ignoring case and treating hyphens as underscores. Every exception raised here carries
 * elementDescription in its message, so users can see which settings source failed.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.exception.DetailedException;
import com.evtator.support.xml.AXml;

/**
 * Accessor for user settings XML, holds a reference to a user preference
 * element from which settings can be read.
 */
public class Settings {

	public final String elementDescription; // path, name, file or dialog name
	public final AXml prefElement;

	public Settings(String prefElementPath) {
		this.elementDescription = prefElementPath;
		// The path is resolved once at construction, so prefElement stays fixed to that lookup for
		// this instance.
		this.prefElement = ApplicationSession.getSession().getUserPreferences().getXml().find(
				prefElementPath);
	}

	public Settings(AXml prefElement, String elementDescription) {
		this.prefElement = prefElement;
		this.elementDescription = elementDescription;
	}

	public <E extends Enum<E>> E getEnumConst(AXml xml,
			String source,
			Class<E> enumClass) throws SettingsException {
		// A missing attribute throws from getRequired before any enum matching is tried.
		return getEnumConst(xml.getNodeName(), source, getRequired(xml, source), enumClass);
	}

	public <E extends Enum<E>> E getEnumConst(AXml xml,
			String source,
			Class<E> enumClass,
			E dflt) throws SettingsException {
		// Only an absent attribute yields dflt; a present value that matches no constant still
		// throws.
		String strValue = xml.get(source);
		if (strValue == null) {
			return dflt;
		}
		return getEnumConst(xml.getNodeName(), source, strValue, enumClass);
	}

	private <E extends Enum<E>> E getEnumConst(String elementName,
			String attrName,
			String strValue,
			Class<E> enumClass) throws SettingsException {
		// Example: 'read-only' becomes 'read_only', which matches a constant READ_ONLY because the
		// comparison ignores case.
		strValue = strValue.replace('-', '_');
		for (E tryValue : enumClass.getEnumConstants()) {
			if (tryValue.name().equalsIgnoreCase(strValue)) {
				return tryValue;
			}
		}
		// The hint list uses the settings' own spelling, lower case with hyphens, which reverses
		// the mapping above.
		StringBuilder possibleValues = new StringBuilder();
		for (E possibleValue : enumClass.getEnumConstants()) {
			if (possibleValues.length() > 0) {
				possibleValues.append(", ");
			}
			String possibleValue2 = possibleValue.toString().toLowerCase();
			possibleValue2 = possibleValue2.replace('_', '-');
			possibleValues.append(possibleValue2);
		}
		throw new SettingsException("Unsupported value '" + strValue + "' for '" + attrName
				+ "' in element '" + elementName + "' (possible values: " + possibleValues + ")");
	}

	/**
	 * Get required attribute, generates user error when it's missing. Use
	 * xml.get() when attr should be optional.
	 */
	public String getRequired(AXml xml, String source) throws SettingsException {
		try {
			// Any exception from getEx is reported as an undefined attribute, and its cause is not
			// passed on.
			return xml.getEx(source);
		} catch (Exception e) {
			throw new SettingsException("Attribute '" + source + "' undefined at element '"
					+ xml.getNodeName() + "'");
		}
	}

	/**
	 * Generates user preference error, message should provide additional path/filename info
	 */
	public void error(String msg) throws SettingsException {
		throw new SettingsException(msg);
	}

	/**
	 * As a non-static inner class, each exception is tied to the Settings instance whose
	 * elementDescription starts its message.
	 */
	public class SettingsException extends DetailedException {

		public SettingsException(String informativeText, Throwable t) {
			super(exceptionMsg(), informativeText, t);
		}

		public SettingsException(String informativeText) {
			super(exceptionMsg(), informativeText);
		}

	}

	private String exceptionMsg() {
		return "Error in settings (" + elementDescription + ")";
	}

}
