package com.evtator.client.uisupport.application.osgi;

import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.support.xml.AXml;

/**
 * Interface to create an {@link UIAction} object for a class name pair.
 */
public interface UIActionFactory {

    /**
     * True means createUIAction may be called for this name.
     */
    boolean isKnownUIAction(String className);

    /**
     * Throws ClassCastException when the loaded class is not a UIAction.
     */
    UIAction createUIAction(String className, UIActionController controller, AXml actionXml, AXml menuItemXml)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException;
}
