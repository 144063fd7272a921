/*
 * Background action that probes each configured web server to see whether it can handle the
 * preview-info URL of one asset, then fills the server option on the event thread. Probes run on
 * four threads and record each server in a usable or broken set, and the action waits up to 120
 * seconds for them. The list keeps the configured order: usable servers are selectable, the rest
 * are unselectable and broken ones are marked. The last used server is preselected if it is
 * usable, otherwise the first usable one.
 */
package com.evtator.client.javaclient.onlinepreview;

import com.evtator.client.javaclient.onlinepreview.WebPreviewUtil.PreviewURL;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ListItemOption.ItemList;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

final class WebPreviewServerValidator extends AsyncUIAction {

    private final ListItemOption<WebServerDescr> webServerOption;
	private final AssetRef assetRef;
	private final Set<WebServerDescr> usableServers = new HashSet<>();
	private final Set<WebServerDescr> brokenServers = new HashSet<>();
	/**
	 * The server list is read once, when the validator is created.
	 */
	private final List<WebServerDescr> wsd = WebPreviewUtil.getWebServers();
	private final ItemList<WebServerDescr> itemsToAdd = ItemList.create();
	private  WebServerDescr firstPossible;
    private final Logger logger = Logger.getLogger(getClass().getName());
    
	public WebPreviewServerValidator(AppWindow window,ListItemOption<WebServerDescr> webServerOption, AssetRef assetRef) {
        super(window, description());
        this.webServerOption = webServerOption;
		this.assetRef = assetRef;
	}

	private static String description() {
		return getLocalizedStringForKey("webpreview-server-validator");
	}

	private static String getLocalizedStringForKey(String key) {
		return ApplicationSession.getSession().getLocalizedString(key, new Object[0]);
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		// At most four servers are probed at the same time.
		ExecutorService tp = Executors.newFixedThreadPool(4);

		for (final WebServerDescr w : wsd) {
			tp.submit(new Runnable() {
				public void run() {
					try {
						// A null server or a null asset is skipped without marking the server
						// usable or broken.
						if (w != null && assetRef != null) {
							PreviewURL createPreviewInfoURL = WebPreviewUtil.createPreviewInfoURL(w,
									assetRef.getId());
							logger.info("testing url : " + createPreviewInfoURL);
							boolean canHandle = WebPreviewUtil.canHandle(createPreviewInfoURL);
							if (canHandle) {
								synchronized (usableServers) {
									usableServers.add(w);
								}
							}
						}
					} catch (Throwable e) {
						logger.log(Level.WARNING, "exception while querying server " + w.baseURL, e);
						synchronized (brokenServers) {
							brokenServers.add(w);
						}
					}

				}
			});
		}
		// No further tasks are accepted. After the wait, shutdownNow interrupts any probes still
		// running, and those servers end up neither usable nor broken.
		tp.shutdown();
		tp.awaitTermination(120, TimeUnit.SECONDS);
		tp.shutdownNow();
		firstPossible = null;
		// If no server is usable, itemsToAdd stays empty and the option gets an empty list.
		// Example: with three servers where the second is usable and the third threw, the list
		// holds the first unselectable, the second selectable (and as firstPossible), and the
		// third unselectable with the localized suffix.
		if (usableServers.size() > 0) {
			for (WebServerDescr w : wsd) {
				if (usableServers.contains(w)) {
					itemsToAdd.addValue(w, w.displayName);
					if (firstPossible == null)
						firstPossible = w;
				} else {
					if (brokenServers.contains(w)) {
						itemsToAdd.addUnselectableValue(w,
								w.displayName + " " + getLocalizedStringForKey("webpreview-server-unusable"));
					} else {
						itemsToAdd.addUnselectableValue(w, w.displayName);
					}
				}
			}
		} 
		// The class lock is shared with the component's server binding. The current selection is
		// first copied into lastUsedWebServer, so a still-usable current choice stays selected.
		synchronized (OnlinePreviewComponent.class) {
			WebServerDescr value = webServerOption.getValue();
			if (value!=null)
				OnlinePreviewComponent.lastUsedWebServer = value;
			if (OnlinePreviewComponent.lastUsedWebServer != null && usableServers.contains(OnlinePreviewComponent.lastUsedWebServer)) {
				firstPossible = OnlinePreviewComponent.lastUsedWebServer;
			}
		}
		
		super.execute();

	}

	/**
	 * Runs on the event thread. With no usable server the items are set with no selection;
	 * otherwise firstPossible is selected.
	 */
	@Override
	protected void doInEventDispatchThread(Action.ActionState state) 
	{
		if (webServerOption != null) {
			synchronized (webServerOption) {
				if (usableServers.size()==0)
					webServerOption.setItems(itemsToAdd,null);
				else 
					webServerOption.setItems(itemsToAdd, firstPossible); 
			}
		}else {
			logger.warning("option field not found, skipping update");
		}
		super.doInEventDispatchThread(state);
	}

	

}
