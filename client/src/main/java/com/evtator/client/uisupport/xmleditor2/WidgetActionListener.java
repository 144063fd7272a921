package com.evtator.client.uisupport.xmleditor2;

public interface WidgetActionListener {

    /** Called on action. Returns true when widget can handle action. */
    public boolean actionPerformed(XMLWidget source, String actionName, Object additionalData);

}
