package com.evtator.client.uisupport.swing;

import javax.swing.JComponent;

/**
 * A component that shows HTML rendered by a factory-supplied TextViewRenderer.
 */
public interface HtmlViewComponentInterface {

	/** This method will be called directly after successful HtmlViewComponent creation. 
	 * @return component which is integrated in the UI by the component factory which created this HtmlViewComponent.
	 */
	JComponent getComponent();

	/** This method will be called directly after successful HtmlViewComponent creation. 
	 * @param rendererFactory
	 */
	void setRendererFactory(HtmlViewRenderer.TextViewRendererFactory rendererFactory);
	
	/** This method does the structure refresh after the style has been changed. */
	void refresh();
}
