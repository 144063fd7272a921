/*
 * Maps a window key string to the window it opens, and shows that window; it works only on the
 * Swing event dispatch thread. The one-argument createAndShow collects the window definition, the
 * preference element and the instance count, then delegates to the full overload. That overload
 * hands the startup mode to each window as a single "startupMode" property. The local folder
 * window is reused if one is registered, several keys go through static open methods, and the
 * planning window is built new on every call. Unknown keys log a warning and yield null.
 */
package com.evtator.client.javaclient;

import com.evtator.client.javaclient.assetdetail.AssetDetailWindow;
import com.evtator.client.javaclient.assetdetail.AssetPreviewWindow;
import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.javaclient.localfolder.LocalFolderWindow;
import com.evtator.client.javaclient.planning.PlanningWindow;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.WindowFactory;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.messages.MessageWindow;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public final class JavaClientWindowFactory implements WindowFactory {

    private static final Logger logger = Logger.getLogger(JavaClientWindowFactory.class.getName());

    @Override
    public AppWindowBase createAndShow(String windowKey) {
        // getWindowDefEx and getPreferenceElement(..., true) are the same lookups LoginAction uses
        // when it opens a single asset query window.
        AXml windowDef = AbstractUIApplication.getUIInstance().getWindowDefEx(windowKey);
        AXml windowPref = WindowRegistry.getPreferenceElement(windowKey, true);
        // The current registered instance count is passed on as the instance number.
        int instanceNumber = WindowRegistry.getInstanceCount(windowKey);
        return createAndShow(windowKey, WindowFactory.StartupMode.NONE, instanceNumber, windowDef, windowPref);
    }

    @Override
    public AppWindowBase createAndShow(String windowKey, WindowFactory.StartupMode startupMode, int instanceNumber, AXml windowDef, AXml windowPref) {
        // Every branch creates or shows Swing components, so a call from another thread fails at
        // once instead of touching the UI off the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("not in EDT");
        }
        // A null mode is normalised to NONE so every window receives a real mode in its
        // properties.
        if (startupMode == null) {
            startupMode = WindowFactory.StartupMode.NONE;
        }
        // The map is immutable, so windows can read the startup mode from it but cannot add
        // entries.
        Map<String, Object> properties = Collections.singletonMap("startupMode", (Object) startupMode);
        if ("asset-query-window".equals(windowKey)) {
            return AssetQueryWindow4.openQueryWindow(properties);
        } else if ("local-folder-window".equals(windowKey)) {
            // An already registered local folder window is reused, which keeps it to one instance;
            // initWindow runs only on a newly created one, and showWindow runs in both cases.
            LocalFolderWindow localFolderWindow = WindowRegistry.getWindow(LocalFolderWindow.class);
            if (localFolderWindow == null) {
                localFolderWindow = new LocalFolderWindow();
                localFolderWindow.initWindow(properties);
            }
            localFolderWindow.showWindow();
            return localFolderWindow;
        } else if ("basket-window".equals(windowKey)) {
            return AssetQueryWindow4.openBasketWindow(properties);
        } else if ("collection-window".equals(windowKey)) {
            return AssetQueryWindow4.openCollectionWindow(properties);
        } else if ("messages-window".equals(windowKey)) {
            return MessageWindow.openMessageWindow(properties);
        } else if ("assetdetail".equals(windowKey)) {
            return AssetDetailWindow.open();
        } else if ("assetpreview".equals(windowKey)) {
            return AssetPreviewWindow.open();
        } else if ("planning-window".equals(windowKey)) {
            // No registry lookup is made here, so each call opens another planning window,
            // initialised before it is shown.
            AbstractWindow window = new PlanningWindow();
            window.initWindow(properties);
            window.showWindow();
            return window;
        }
        // Callers get null for an unknown key and must handle it.
        logger.warning("WindowFactory: unsupported window key " + windowKey);
        return null;
    }
}
