package com.evtator.client.uisupport.xmleditor2;

import javax.swing.text.JTextComponent;

/**
 * XMLWidgets implementing this interface expose their text component.
 */
public interface TextWidget {

	/**
	 * Return the text component of this widget.
	 */
	JTextComponent getTextComponent();
}
