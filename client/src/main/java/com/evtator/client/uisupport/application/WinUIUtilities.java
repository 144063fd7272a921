/*
 * Sets Swing look-and-feel defaults for Windows; it does nothing on other platforms.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class WinUIUtilities {

    public static void initDefaults () {
        if (!AppEnvironment.isWindows()) {
            return;
        }

        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        // Only under the native look and feel, tab background icons go into UIManager, and several
        // component background keys in the look-and-feel defaults all get the active tab component
        // background color.
        if (UIManager.getLookAndFeel().isNativeLookAndFeel()) {
            UIManager.put("ETabbedPane.tabBackgroundIconActive", new AppDefIconUIResource ("tabbed-pane-tab-active"));
            UIManager.put("ETabbedPane.tabBackgroundIcon", new AppDefIconUIResource ("tabbed-pane-tab"));
            defaults.put("Panel.background", Colors.getActiveTabComponentBackground());
            defaults.put("Viewport.background", Colors.getActiveTabComponentBackground());
            defaults.put("ScrollPane.background", Colors.getActiveTabComponentBackground());
            defaults.put("OptionPane.background", Colors.getActiveTabComponentBackground());
            defaults.put("ComboBox.background", Colors.getActiveTabComponentBackground());
            defaults.put("CheckBox.background", Colors.getActiveTabComponentBackground());
            defaults.put("Table.alternateRowColor", Colors.getActiveTabComponentBackground());
        }



    }

}
