/*
 * Drives item navigation and reloading between RSSReaderModel, RSSReaderView and a ChannelLoader.
 * It keeps the index of the shown item and that item's id, and when the model's item list changes
 * it moves back to the item with the same id or else to the first one, so a refresh does not lose
 * the reader's place. The five item actions are enabled or disabled from the index after every
 * move. Settings dialogs lead to a locale switch, a new refresh timer or a full re-init, and topic
 * actions toggle the selected topics and hand them to the loader. createLoader must run before
 * load, refresh or any topic action uses the loader.
 */
package com.evtator.client.support.applet.rssreader;

import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.misc.setting.EnumListSetting;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.applet.util.PropertySetListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Timer;

/**
 * Controller for {@link RSSReaderModel} and {@link RSSReaderView}.
 */
public class RSSReaderController {

    private static final Logger logger = MiscUtil.getLogger();

    private final RSSReaderModel model;
    private final RSSReaderView view;
    /**
     * Null until createLoader is called after a setup has loaded.
     */
    private ChannelLoader loader;
    private int itemIndex = 0;
    /**
     * Id of the item at itemIndex, used to find the same item again after the list is replaced;
     * null when there are no items.
     */
    private String currentItemId;
    /**
     * One-shot timer; a new one is started each time loading finishes.
     */
    private Timer refreshTimer;
    
    public final Action firstAction;
    public final Action prevAction;
    public final Action nextAction;
    public final Action lastAction;
    public final Action showCompleteMessageAction;

    public RSSReaderController(RSSReaderModel model_, RSSReaderView view_) {
        model = model_;
        view = view_;
        
        // create actions for buttons
        firstAction = new FirstAction();
        prevAction = new PrevAction();
        nextAction = new NextAction();
        lastAction = new LastAction();
        showCompleteMessageAction = new ShowCompleteMessageAction();
        // Sets the initial enabled states from whatever items the model holds now.
        updateActionStates();
        
        // listen for updates on items list and locale
        model.addListener(new PropertySetListener() {
            public void onPropertyChange(PropertySet propertySet, Key<?> key) {
                if (key == RSSReaderModel.KEY_ITEMS) {
                    logger.fine("Items updated");
                    // try to set index to old id
                    boolean foundCurrentItem = false;
                    // Items without an id never match, and a null currentItemId matches nothing.
                    for (int i = 0; i < model.getItems().size(); ++i) {
                        RSSItem item = model.getItems().get(i);
                        if (item.id != null && item.id.equals(currentItemId)) {
                            foundCurrentItem = true;
                            setItemIndex(i);
                            break;
                        }
                    }
                    // The old item is gone, so the view goes back to the first item.
                    if (!foundCurrentItem) {
                        setItemIndex(0);
                    }
                    logger.fine("Item ID: " + currentItemId);
                    view.getReader().setStatus(RSSReader.localizer.getLocalizedString("status-msg-refresh"), null, false);
                } else if (key == RSSReaderModel.KEY_LOCALE) {
                    // re-setup view
                    view.init();
                    setupView();
                    loader.reload();
                }
            }
        });
    }
    
    /**
     * Any pending timer is stopped first so only one refresh is ever waiting.
     */
    private void createRefreshTimer() {
        logger.info("Create refresh timer");
        // remove original timer
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        // create new timer
        refreshTimer = new Timer(view.getReader().getPrefs().settingRefreshInterval().getValue() * 1000 * 60, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                logger.info("Refresh");
                refresh();
            }
        });
        // Does not repeat; the next timer comes from handleLoadingFinished once the refresh has
        // loaded.
        refreshTimer.setRepeats(false);
        refreshTimer.start();
    }

    public int getItemIndex() {
        return itemIndex;
    }

    /** Preferences dialog entry point. */
    public void showSettingsDialog() {
        SettingsDialog dialog = new SettingsDialog(view.getReader().getPrefs(), view.getReader().getFrame());
        dialog.pack();
        dialog.setLocationRelativeTo(view.getReader().getFrame());
        dialog.setVisible(true);
        // Reads the changed settings only after setVisible returns.
        settingsChanged(dialog.getChangedSettings());
    }

    public void showConnectionSettingsDialog() {
        ConnectionSettingsDialog dialog = new ConnectionSettingsDialog(view.getReader().getPrefs(), view.getReader().getFrame());
        dialog.pack();
        dialog.setLocationRelativeTo(view.getReader().getFrame());
        dialog.setVisible(true);
        // Any change runs the whole init again, reloading the setup from the possibly new URL.
        if (dialog.getChangedSettings().size() > 0) {
            view.getReader().init(false);
        }
    }

    public Action createShowTopicAction(final RSSReaderSetup.Topic topic) {
        return new AbstractAction(topic.title) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Toggles the topic in a copy of the selected list, saves that copy to the setting
                // and passes it to the loader.
                EnumListSetting settingSelectedTopics = view.getReader().getPrefs().settingSelectedTopics();
                List<String> selectedTopics = new ArrayList<String>(settingSelectedTopics.getValue());
                if (selectedTopics.contains(topic.key)) {
                    selectedTopics.remove(topic.key);
                } else {
                    selectedTopics.add(topic.key);
                }
                settingSelectedTopics.setValue(selectedTopics);
                loader.update(selectedTopics);
            }
        };
    }

    public Action createSettingsGeneralAction() {
        return new AbstractAction(RSSReader.localizer.getLocalizedString("label-settings-general")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showSettingsDialog();
            }
        };
    }

    public Action createSettingsConnectionAction() {
        return new AbstractAction(RSSReader.localizer.getLocalizedString("label-settings-connection")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showConnectionSettingsDialog();
            }
        };
    }

    /**
     * A locale change takes priority: the view is rebuilt and refreshed, and the refresh interval
     * is then not acted on here; an interval change alone only replaces the timer.
     */
    private void settingsChanged(Set<IVar> changedSettings) {
        boolean localeChanged = changedSettings.contains(view.getReader().getPrefs().settingLocale());
        boolean refreshIntervalChanged = changedSettings.contains(view.getReader().getPrefs().settingRefreshInterval());
        logger.info("setup localeChanged: " + localeChanged + ", refreshIntervalChanged: " + refreshIntervalChanged);

        // adjust Java defaults
        if (localeChanged) {
            Locale locale = AppletUtil.createLocale(view.getReader().getPrefs().settingLocale().getValue());
            Locale.setDefault(locale);
            Localizer.setLocale(locale);
        }
        
        // update UI
        if (localeChanged) {
            view.init();
            setupView();
            refresh();
        } else if (refreshIntervalChanged) {
            createRefreshTimer();
        }
    }

    /** Called after setup has been loaded/changed. */
    public void createLoader() {
        loader = new ChannelLoader(view.getReader().getSetup(),
                view.getReader().getPrefs(), model, view, view.getReader(), view.getReader());
    }

    public void load() {
        logger.info("load");
        loader.update(view.getReader().getPrefs().settingSelectedTopics().getValue());
    }

    public void refresh() {
        loader.reload();
    }

    /** Load next/previous item. */
    private void setItemIndex(int index) {
        itemIndex = index;
        if (model.getItems().size() > 0) {
            currentItemId = model.getItems().get(index).id;
        } else {
            currentItemId = null;
        }
        setupView();
    }

    private void setupView() {
        view.setup();
        updateActionStates();
    }

    public void handleLoadingFinished() {
        createRefreshTimer();
    }

    /**
     * With 3 items at index 2, first and prev are on, next and last are off since 2 < 2 is false,
     * and the open action is on since 2 < 3. With no items every action is off.
     */
    private void updateActionStates() {
        firstAction.setEnabled(itemIndex > 0);
        prevAction.setEnabled(itemIndex > 0);
        nextAction.setEnabled(itemIndex < model.getItems().size() - 1);
        lastAction.setEnabled(itemIndex < model.getItems().size() - 1);
        showCompleteMessageAction.setEnabled(itemIndex < model.getItems().size());
    }

    private final class ShowCompleteMessageAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the link of the item currently shown.
            String url = model.getItems().get(itemIndex).link;
            try {
                MiscUtil.openURL(url);
            } catch (Exception exc) {
                AppletUtil.showErrorDialog(view.getReader().getFrame(), "Error while opening url '" + url + "'", exc);
            }
        }
    }

    private final class LastAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            setItemIndex(model.getItems().size() - 1);
        }
    }

    private final class NextAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            setItemIndex(itemIndex + 1);
        }
    }

    private final class PrevAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            setItemIndex(itemIndex - 1);
        }
    }

    private final class FirstAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            setItemIndex(0);
        }
    }

}
