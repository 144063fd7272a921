/*
 * Docked panel that shows a web preview of one asset in an embedded browser, with a toolbar, an
 * error label and two list options: web servers and views. After init the asset comes either from
 * a HasContent service (editor-backed) or from the current asset selection. Each asset change runs
 * a background WebPreviewServerValidator that refills the server list, and assetOrServerChanged
 * starts a LoadViewsAction for the selected server and asset. Picking a view or server opens the
 * URL built in showPage. showPreview uploads the editor content to a temporary asset and reloads
 * the browser. The static lastUsedWebServer is shared by all instances and guarded by the class
 * lock.
 */
package com.evtator.client.javaclient.onlinepreview;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.contenteditor.ContentEditorPreviewComponentInterface;
import com.evtator.client.javaclient.contenteditor.HasContent;
import com.evtator.client.javaclient.onlinepreview.WebPreviewUtil.PreviewURL;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ListItemOption.ItemList;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.client.uisupport.util.ErrorLabel;
import com.evtator.client.uisupport.util.WebBrowserPanel;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;

public class OnlinePreviewComponent extends AbstractDockableComponent implements OptionOwnerService,
        ContentEditorPreviewComponentInterface, AssetOwner {

    private final static Logger logger = Logger.getLogger(OnlinePreviewComponent.class.getName());

    /**
     * Keys under which getOption hands out the server and view options; any other key gets null.
     */
    private static final String OPTION_WEB_SERVER = "web-server"; 
    private static final String OPTION_VIEW = "view";

    /**
     * Its items are replaced by setViews, or emptied when no server is selected; its binding opens
     * the page on every change.
     */
    private ListItemOption<View> viewOption;

    /**
     * Filled by WebPreviewServerValidator; each non-null selection is also copied into
     * lastUsedWebServer.
     */
    private ListItemOption<WebServerDescr> webServerOption;

    private WebBrowserPanel browserPanel;

    private ErrorLabel errorLabel;

    /**
     * The single asset being previewed; null when the selection is not exactly one asset. In
     * editor mode it may be replaced by the ref returned from register.
     */
    private AssetRef assetRef;

    public OnlinePreviewComponent() {
        super(new TransparentPanel(new BorderLayout()));
    }
    
    /**
     * Scheduled by assetsChanged for the current asset. The refresh is skipped once the component
     * is disposed or hidden, because browserPanel is nulled in dispose.
     */
    private final DelayedUpdater browserPanelUpdater = new DelayedUpdater(500, new Runnable() {

        public void run() {
            if (!getContext().getState().isDisposed() && getContext().getState().isVisible()) {
                doRefresh(); 
            }
        }
    });
    /**
     * The last content upload started by showPreview; it is cancelled before a new one starts, so
     * only the newest upload keeps running.
     */
    private Action runningAction;

	
	/**
	 * A view carrying a preview token is rebuilt through showPage, because the View getters append
	 * the token to the URL. Any other case just reloads whatever the browser shows. viewOption and
	 * browserPanel must already be set up by init.
	 */
	private void doRefresh() {
		View view = viewOption.getValue();
		if (view != null && view.getToken() != null) {
			// for PreviewToken reload page ("Preview" / "HTML" View with preview token from editor component)
			showPage();
		} else {
			// for temp asset preview: reload in browser
			browserPanel.reload();
		}
	}

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        browserPanel = new WebBrowserPanel();
        getComponent().add(browserPanel, BorderLayout.CENTER);
        errorLabel = new ErrorLabel();
        getComponent().add(errorLabel, BorderLayout.SOUTH);
        context.installToolbar(getComponent(), BorderLayout.NORTH);

        // Both lists start empty: the validator fills the servers and setViews fills the views.
        ItemList<View> viewOptionItems = ItemList.create();
        viewOption = new ListItemOption<View>(viewOptionItems);

        ItemList<WebServerDescr> webServerItems = ItemList.create();
        webServerOption = new ListItemOption<WebServerDescr>(webServerItems);

        context.registerService(OptionOwnerService.class, this);
        context.registerService(ContentEditorPreviewComponentInterface.class, this);
        context.registerService(Refreshable.class, new Refreshable() {
			@Override
			public void refresh() {
				OnlinePreviewComponent.logger.info("refresh online preview");
				doRefresh();
				
			}

			@Override
			public boolean isRefreshable() {
				return true;
			}
        	
        });
        // Only changes that include the current asset trigger a refresh; the contains check relies
        // on AssetRef equality.
        context.registerService(AssetEventListener.class, new AssetEventListenerAdapter() {

            @Override
            public void assetsChanged(AssetRef[] assetRefs) {
                if (assetRef != null && Arrays.asList(assetRefs).contains(assetRef)) {
                    browserPanelUpdater.updateLater();
                }
            }
        });

        // With a HasContent service the panel belongs to an editor and keeps that editor's asset;
        // without one it follows the asset selection instead.
        HasContent service = getContext().getService(HasContent.class);
        if (service == null) {
            context.registerService(TypedSelectionListener.class,
                    new AbstractSelectionListener<AssetSelection>(AssetSelection.class) {
                        public void selectionChanged(AssetSelection selection) {
                            assetSelectionChanged(selection);
                        }
                    });
        } else {
            assetRef = service.getAssetRef();
            // Only assets with a positive id are registered, and the window records this component
            // as owner; dispose undoes this through unregisterAllAssetsOf.
            if (assetRef != null && assetRef.getId() > 0) {
                assetRef = assetRef.register(this, false);
                getController().getWindow().registerAssetOwner(this);
            }
        }

        // Both calls read the assetRef settled above, so they must run after it is chosen.
        initOrUpdateServerSelection();
        assetOrServerChanged();

        Binding.bind(viewOption, new Updater() {
            public void update() {
                showPage();
            }
        });

        // The write to lastUsedWebServer takes the same class lock the validator uses. The page
        // and the view list are then reloaded for the new server.
        Binding.bind(webServerOption, new Updater() {
            public void update() {
                if (webServerOption.getValue() != null) {
                    synchronized (OnlinePreviewComponent.class) {
                        lastUsedWebServer = webServerOption.getValue();
                    }
                }
                showPage();
                assetOrServerChanged();
            }
        }, false);
    }

    // checks the configured web servers for the current asset in the background and updates the server selection
    private void initOrUpdateServerSelection() {
    	// Each call replaces serverValidator with a new one for the current assetRef. It runs
    	// quietly and without a progress dialog.
    	serverValidator = new WebPreviewServerValidator(getController().getAppWindow(), webServerOption,
                assetRef);
    	serverValidator.setQuietMode(true);
    	serverValidator.setShowProgress(false);
        ActionManager.execute(serverValidator);
        
	}

	/**
	 * Exactly one selected asset becomes assetRef; a null selection or zero or several assets
	 * clear it. The servers are then revalidated and the views reloaded.
	 */
	private void assetSelectionChanged(AssetSelection assetSelection) {
        AssetRef[] assets = assetSelection != null ? assetSelection.getAssets() : null;
        if (assets != null && assets.length == 1) {
            assetRef = assets[0];
        } else {
            assetRef = null;
        }
        initOrUpdateServerSelection();
        assetOrServerChanged();
    }

    @Override
    public void dispose() {
        // browserPanel is nulled so that a pending reload from showPreview skips it. A validator
        // that is still running is cancelled.
        AssetRegistry.unregisterAllAssetsOf(this);
        browserPanel.dispose();
        browserPanel = null;
        if (serverValidator != null && !serverValidator.isFinished()) {
        	 logger.info("canceling server action webserver WebPreviewServerValidator");
             serverValidator.cancelExecution();
		}
        super.dispose();
    }
    /**
     * With no server selected the view list is emptied. With no asset the browser is blanked.
     * Otherwise the views are fetched from the preview-info URL for the asset id under a progress
     * dialog, and a malformed URL is shown in the error label instead.
     */
    private void assetOrServerChanged() {
        WebServerDescr webServer = webServerOption.getValue();

        if (webServer == null) {
            ItemList<View> create = ListItemOption.ItemList.create();
            viewOption.setItems(create);
            return;
        }

        if (assetRef == null) {
            browserPanel.open(null);
            return;
        }

        try {
            PreviewURL previewURL = WebPreviewUtil.createPreviewInfoURL(webServer, assetRef.getId());
            AppWindow appWindow = getController().getAppWindow();
            LoadViewsAction loadViewsAction = new LoadViewsAction(appWindow, previewURL, this,
                    assetRef);
            loadViewsAction.setUseDefaultActionListener(false);
            Progress progressDialog = appWindow.getProgressDialog(loadViewsAction);
            ActionManager.execute(loadViewsAction, progressDialog);
        } catch (MalformedURLException e) {
            handleError(e.getMessage(), AppletUtil.getStackTraceAsString(e));
        }
    }

    /**
     * A null collection counts as empty. Items are Views, equal by key, and labelled with their
     * display names. If the selection is still equal after the swap (for example old and new view
     * both with key "a", or both null), showPage is called here so the page is still reopened.
     */
    public void setViews(Collection<View> views, String url) {
        if (views == null) {
            views = Collections.emptyList();
        }
        ItemList<View> itemList = ItemList.create();
        for (View v : views) {
            itemList.addValue(v, v.getDisplayName());
        }
        View oldViewOption = viewOption.getValue();
        viewOption.setItems(itemList);

        if (MiscUtil.isEqual(oldViewOption, viewOption.getValue())) {
            showPage();
        }
    }

    public void clearError() {
        errorLabel.setError(null, null);
    }

    /**
     * clearError passes nulls to this same label to hide the message.
     */
    public void handleError(String message, String detail) {
        errorLabel.setError(message, detail);
    }

    private void showPage() {
        View view = viewOption.getValue();
        WebServerDescr webServer = webServerOption.getValue();
        if (webServer == null || view == null) {
            browserPanel.open(null);
            return;
        }

        String url;
        if (view.getQualifiedUrl() != null) {
            url = view.getQualifiedUrl();
        } else {
            url = webServer.baseURL + view.getPath();
        }

        logger.info(String.format("opening url: '%s'", url));

        browserPanel.open(url);
    }

    @Override
    public IVar getOption(String key) {
        if (OPTION_WEB_SERVER.equals(key)) {
            return webServerOption;
        } else if (OPTION_VIEW.equals(key)) {
            return viewOption;
        }
        return null;
    }

    @Override
    public boolean isPreviewPossible() {
        return getContext().getService(HasContent.class) != null;
    }

    /**
     * Last selected web server, shared by all instances.
     */
    static WebServerDescr lastUsedWebServer = null;
    /**
     * The most recent validator, kept so dispose can cancel it if it has not finished.
     */
    private WebPreviewServerValidator serverValidator;

    /**
     * Without an asset the callback runs at once. Otherwise the content and the temporary asset
     * ref are taken on the calling thread. The upload then runs asynchronously, the callback fires
     * in finally even when the upload fails, and the browser reloads on the event thread
     * afterwards.
     */
    @Override
    public void showPreview(boolean openPDF, final CallBack<Void> callBack) {
        if(runningAction != null){
            runningAction.cancelExecution();
        }
        HasContent hasContent = getContext().getService(HasContent.class);
        if (assetRef == null) {
            callBack.call(null);
            return;
        }
        final AXml contentXml = hasContent.getContent(true);
        final AssetRef tempAssetRef = assetRef.createTempAssetRef();
        runningAction = new AsyncUIAction(getController().getAppWindow(), "Update content") {

            @Override
            protected void execute() throws UserCancelledException, Throwable {
                try {
                    AssetAction updateAssetAction = new DefaultAssetAction(this.appSession,
                            DefaultAssetApplication.getInstance(), tempAssetRef,
                            11);
                    ContentEditorUtil.storeContentAndUpdateAsset(tempAssetRef, contentXml,
                            updateAssetAction);
                } finally {
                    callBack.call(null);
                }
            }
            
            @Override
            protected void doInEventDispatchThread() {
                // Reload runs on the event thread after the upload so the browser shows the
                // updated temporary asset, unless the panel has been disposed meanwhile.
                if (browserPanel != null) {
                    browserPanel.reload();
                }
            }
        };
        

        // The default state listener of the window is passed in addition to the progress dialog.
        Progress progressDialog = getController().getAppWindow().getProgressDialog(runningAction);
        ActionManager.execute(runningAction, progressDialog, getController().getAppWindow().getDefaultActionStateListener());
        
    }
}
