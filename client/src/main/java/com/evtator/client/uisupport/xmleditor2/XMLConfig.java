/*
 * Supplies compensation values and looks up or registers named style definitions.
 */
package com.evtator.client.uisupport.xmleditor2;

public interface XMLConfig {

    CompensationValues getCompensationValues();

    StyleDef getStyleDef(String name);

    StyleDef getDefaultStyleDefFor(String name);

    void addStyleDef(StyleDef def);
}
