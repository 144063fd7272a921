/*
 * Wraps one dialog definition XML element and reads or writes its type, key, titles and size as
 * attributes. Getters return an empty string or zero when an attribute is absent.
 */
package com.evtator.client.support.application;

import com.evtator.support.xml.AXml;

public class DialogDefinitionItem {

    private AXml dialogXML;
    
    public AXml getDialogXml() {
        return dialogXML;
    }
    
    public DialogDefinitionItem(AXml xmlIn) {
        this.dialogXML = xmlIn;
    }
    
    public String getType() {
        return dialogXML.getAttr("type", "");
    }
    
    public void setType(String type) {
        dialogXML.setAttr("type", type);
    }

    public String getKey() {
        return dialogXML.get("@key", "");
    }
    
    public void setKey(String key) {
        dialogXML.setAttr("key", key);
    }


    /**
     * Return the dialog specific title, or the tab title if none is set.
     */
    public String getWindowTitle() {
        // The null default tells a missing window-title apart from an empty one, so only an absent
        // attribute falls back to the tab title. For example, window-title="" returns "" rather
        // than the tab title.
        String title = dialogXML.getAttr("window-title", null);
        if (title != null) {
            return title;
        }
        return getTabTitle();
    }


    public void setWindowTitle(String title) {
        dialogXML.setAttr("window-title", title);
    }


    public String getTabTitle() {
        return dialogXML.getAttr("title", "");
    }
    
    public int getWidth() {
        // Returns 0 when the width attribute is missing, and getHeight does the same for height.
        return dialogXML.getInt("@width", 0);
    }

    public void setWidth(int width) {
        dialogXML.setAttr("width", width);
    }
    
    public int getHeight() {
        return dialogXML.getInt("@height", 0);
    }

    public void setHeight(int height) {
        dialogXML.setAttr("height", height);
    }
    
}
