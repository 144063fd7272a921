package com.evtator.client.uisupport.application;

import com.evtator.support.xml.AXml;

import java.util.Map;

/**
 * Extra interface possibly implemented by an {@link AbstractWindow} extending
 * class to use instance specific serialization.
 */
public interface TemplateWindowInterface
{
	/**
	 * Get additional properties for this template window. The properties are
	 * stored in the preferences {@link AXml} model.
	 * 
	 * @return The "properties" of this template window.
	 */
	Map<? extends String, ? extends Object> getProperties();

	/**
	 * Get the instance specific preference element model of this
	 * template window used for serialization.
	 * <p>
	 * To avoid storing the instance element always (even when not used)
	 * the element is only returned when {@code create} is true or the
	 * element has already been retrieved before.
	 * </p>
	 * 
	 * @param create Flag for also returning not already retrieved instance
	 * 	preference elements.
	 * @return The instance preference element of the window.
	 */
	AXml getInstancePreferenceElement(boolean create);
}
