/*
 * Dialog that edits the RSS reader's setup URL, proxy host and proxy port, each bound to its
 * setting in RSSReaderPrefs and labelled by a localized key.
 */
package com.evtator.client.support.applet.rssreader;

import com.evtator.client.support.applet.misc.settingui.AbstractSettingsDialog;
import com.evtator.client.support.applet.misc.settingui.IntSettingComponent;
import com.evtator.client.support.applet.misc.settingui.SettingComponent;
import com.evtator.client.support.applet.misc.settingui.StringSettingComponent;

import java.awt.Frame;

/**
 * Settings dialog
 */
public class ConnectionSettingsDialog extends AbstractSettingsDialog {

    private final RSSReaderPrefs prefs;

    public ConnectionSettingsDialog(RSSReaderPrefs prefs, Frame owner) {
        super(owner, RSSReader.localizer);
        // Must be assigned before addSettings runs, because each component is built from a prefs
        // setting.
        this.prefs = prefs;
        addSettings();
    }

    protected void addSettings() {
        SettingComponent setupURLSettingComp = new StringSettingComponent(prefs.settingSetupURL(), 35, true);
        SettingComponent setupProxyHostComp = new StringSettingComponent(prefs.settingProxyHost(), 35, true);
        // Given the bounds 0 and 65535, which match the full TCP port range.
        SettingComponent setupProxyPortComp = new IntSettingComponent(prefs.settingProxyPort(), 0, 65535, false);

        addSetting("settings-label-setup-url", setupURLSettingComp);
        addSetting("settings-label-proxy-host", setupProxyHostComp);
        addSetting("settings-label-proxy-port", setupProxyPortComp);
    }

}
