package com.evtator.client.uisupport.util;

import java.awt.Component;

/**
 * Implementations are looked up by class name and created through a no-argument constructor.
 */
public interface PDFPanelInterface {
 
	/**
	 * Return the component to embed.
	 * 
	 * @return The component.
	 */
	public Component asComponent();
	
	/**
	 * Open a file in the component.
	 * 
	 * @param path The file URL.
	 */
	public void open(String path);

	/**
	 * Dispose this component.
	 */
	public void dispose();
}
