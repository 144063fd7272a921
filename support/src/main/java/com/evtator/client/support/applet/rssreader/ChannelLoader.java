package com.evtator.client.support.applet.rssreader;

import com.evtator.client.support.applet.misc.AbstractTask;
import com.evtator.client.support.applet.misc.StatusHandler;
import com.evtator.client.support.applet.misc.Task;
import com.evtator.client.support.applet.misc.TaskExecutor;
import com.evtator.client.support.applet.util.MiscUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loading, update, merge etc. of a array of RSSChannel
 */
public class ChannelLoader {

    /**
     * Loads RSS topics in a background task and keeps channelMap in sync; channelMap is changed
     * only in the caller's code and the completion handler, never in main().
     */
    private static final Logger logger = MiscUtil.getLogger();

    private final RSSReaderSetup setup;
    private final RSSReaderView view;
    private final RSSReaderPrefs prefs;
    private final RSSReaderModel model;
    private final TaskExecutor taskExecutor;
    private final StatusHandler statusHandler;

    /** Map of loaded channels. Maps the topic-key to the channel
     */
    private Map<String,RSSChannel> channelMap = new HashMap<String,RSSChannel>();


    public ChannelLoader(RSSReaderSetup setup, RSSReaderPrefs prefs, RSSReaderModel model, RSSReaderView view, TaskExecutor taskExecutor, StatusHandler statusHandler) {
        this.setup = setup;
        this.prefs = prefs;
        this.model = model;
        this.view = view;
        this.taskExecutor = taskExecutor;
        this.statusHandler = statusHandler;
    }


    /** Adds topics to be loaded.
     */
    public void addChannels(List<String> keys) {
        // filter out channels already loaded
        for (String key : channelMap.keySet()) {
            // This removes keys from the caller's list, so the caller sees only the keys still to
            // be loaded.
            keys.remove(key);
        }

        load(keys);
    }

    /** Removes one or more topics.
     */
    public void removeChannels(List<String> keys) {
        for (String key : keys) {
            channelMap.remove(key);
        }

        model.setItems(createItemList());
    }

    /** Reloads all channels.
     */
    public void reload() {
        // Passes a copy of the key set; the task reads it later on another thread, so changes made
        // after this call do not affect what is reloaded.
        load(new ArrayList<String>(channelMap.keySet()));
    }

    /** Multi use method for startup, setup-change etc which must do following:
     * <li> compare current topics to setup topics and remove topics which are not listed in setup (eg topics removed from setup)<br>
     * <li> load the passed topics
     * ATTN: no logic to avoid double-loading; all passed topics are loaded again.<br>
     */
    public void update(Collection<String> topicKeys) {

        logger.info("update: " + topicKeys);

        boolean topicsRemoved = false;
        // Iterates a copy because entries are removed from channelMap inside the loop.
        Set<String> keySet = new HashSet<String>(channelMap.keySet());
        for (String loadedKey : keySet) {
            if (!topicKeys.contains(loadedKey)) {
                channelMap.remove(loadedKey);
                topicsRemoved = true;
            }
        }

        if (topicsRemoved) {
            model.setItems(createItemList());
        }

        // Already loaded topics are fetched again and their channels replaced on completion.
        load(topicKeys); // loads all passed topics, including those already loaded
    }

    private void load(Collection<String> keys) {

        logger.info("load: " + keys);

        final Collection<String> keys_ = keys;

        final RSSReaderSetup.Language language = setup.getLanguage(prefs.settingLocale().getValue());

        // Synchronized because main() fills it on the task thread while the completion handler
        // reads it.
        final Map<String,RSSChannel> resultMap = Collections.synchronizedMap(new HashMap<String,RSSChannel>());

        taskExecutor.scheduleTask(new AbstractTask(RSSReader.localizer.getLocalizedString("title-load-feed")) {

            volatile boolean isError;
            volatile StringBuilder errorDetail;

            @Override
            public void main() throws Throwable {
                for (String key : keys_) {
                    // A key with no topic for the current language gives a null topic and fails
                    // outside the IOException handler.
                    RSSReaderSetup.Topic topic = language.getTopic(key);
                    try {
                        RSSChannel channel = Util.loadChannel(topic.url, prefs.settingLocale().getValue(), Util.createProxy(prefs));
                        resultMap.put(key, channel);
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Error loading messages from '" + topic.url + "'", e);

                        isError = true;
                        if (errorDetail == null) {
                            errorDetail = new StringBuilder();
                        }
                        errorDetail.append("Error while reading from URL '" + topic.url + "':\n" + e.getMessage()+"\n");
                    }
                }
            }

            @Override
            public void handleTaskCompleted(Task task) {
                // store channels which have been loaded successfully and create item-list
                for (Map.Entry<String,RSSChannel> e : resultMap.entrySet()) {
                    // Only successful loads are stored; a failed topic keeps its previous channel,
                    // if any.
                    channelMap.put(e.getKey(), e.getValue());
                }
                model.setItems(createItemList());

                if (isError) {
                    String message = RSSReader.localizer.getLocalizedString("status-msg-load-error");
                    String errorDetailStr = errorDetail==null ? null : errorDetail.toString();
                    statusHandler.setStatus(message, errorDetailStr, true);
                }
                view.getController().handleLoadingFinished();
            }
        });
    }

    /** Merges items from all channels. Items are sorted descending by <code>pubDate</code>.
     */
    private List<RSSItem> createItemList() {
        List<RSSItem> itemList = new ArrayList<RSSItem>();
        for (String key : channelMap.keySet()) {
            // A channel whose items list was never set fails here.
            itemList.addAll(channelMap.get(key).items);
        }
        // Duplicates are removed before sorting, so which copy is kept follows channelMap's
        // iteration order.
        itemList = filterDuplicates(itemList);

        Collections.sort(itemList, new Comparator<RSSItem>() {
            @Override
            public int compare(RSSItem o1, RSSItem o2) {
                if (o1.pubDate == null) {
                    if (o2.pubDate == null) {
                        return 0;
                    } else {
                        // Items without a date sort before all dated items; dated items follow,
                        // newest first.
                        return -1; // HACK place item w/o date first
                    }
                } else if (o2.pubDate == null) {
                    return 1; // HACK place item w/o date first
                }

                return o2.pubDate.compareTo(o1.pubDate); // descending by date
            }
        });
        return itemList;
    }

    /** Filters items w/ same id; the first occurrence is kept.
     * Items without id are never filtered.
     *
     * @return New list, in the original order.
     */
    private List<RSSItem> filterDuplicates(List<RSSItem> itemList) {
        List<RSSItem> result = new ArrayList<RSSItem>();
        for (RSSItem item : itemList) {
            if (!containsItem(result, item)) {
                result.add(item);
            }
        }
        return result;
    }

    private boolean containsItem(List<RSSItem> items, RSSItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null id never match, so they are always kept.
            if (items.get(i).id != null && items.get(i).id.equals(item.id)) {
                return true;
            }
        }
        return false;
    }

}
