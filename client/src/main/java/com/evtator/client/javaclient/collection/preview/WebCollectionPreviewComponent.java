/*
 * Shows a collection preview in an embedded web browser, driven by a selectable web channel, a
 * content module and a language. The constructor runs init1, which restores the last channel from
 * preferences, builds the language option and browser panel, wires the browser listeners and
 * starts InitAction. InitAction hands module lists to init2 on the Swing thread, which adds the
 * selectors to the preview panel's top bar and loads the page. Browser events flow back: load
 * results end the progress display, and WebCMS messages update the module and language options
 * without echoing back to the page. createPreview either pushes edited content into the page
 * through JavaScript or, for an external WebCMS, saves it and fires a server event followed by an
 * optional delayed reload.
 */
package com.evtator.client.javaclient.collection.preview;

import com.evtator.client.javaclient.contenteditor.SaveContentAndUpdateAssetService;
import com.evtator.client.javaclient.incopyeditor.preview.CreatePreviewResult;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ui.ListItemSelector;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.webeditor.BaseURL;
import com.evtator.client.support.webeditor.WebChannel;
import com.evtator.client.support.webeditor.WebEditorUtil;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogExprParseErrorHandler;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.util.WebBrowserInterface;
import com.evtator.client.uisupport.util.WebBrowserPanel;
import com.evtator.client.uisupport.util.WebCMSMessageHandler;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class WebCollectionPreviewComponent extends AbstractCollectionPreviewComponent {

    /**
     * Preference element and attribute holding the last selected channel key; savePreferences
     * writes it and init1 reads it back as the preferred selection.
     */
    private static final String PREF_ELEM_NAME = "web";
    private static final String PREFKEY_WEBCHANNEL_KEY = "@web-channel";

    private static Logger logger = Logger.getLogger(WebCollectionPreviewComponent.class.getName());

    /**
     * Kept so rebuildPreview can save preferences into it and init1 can read the stored channel
     * key again.
     */
    private final AXml prefParentXml;

    private ListItemOption<WebChannel> webChannelOption;

    // Option for module selection
    private ListItemOption<Long> moduleOption;

    // Option for locale selection
    private ListItemOption<String> languageOption;
    /**
     * Held in a field so setModuleIdFromWebPage can detach and reattach it around values set from
     * the page.
     */
    private VarChangeListener moduleOptionChangeListener;

    /**
     * Created with the object, but its browser panel and progress widgets exist only after init()
     * has run inside init1.
     */
    private ComponentImpl component = new ComponentImpl();

    /**
     * Stays null when the channel option offers a single entry, in which case init2 adds no
     * channel selector.
     */
    private ListItemSelector<WebChannel> webChannelSelectorOpt;
    private WebCMSMessageHandlerImpl webCMSMessageHandler;
    private WebBrowserListenerImpl webBrowserListener;

    private VarChangeListener languageOptionListener;
    /**
     * Records each selector added to the shared top panel so rebuildPreview can remove exactly
     * these and no others.
     */
    private List<Component> topPanelComponents = new ArrayList<Component>();

    public WebCollectionPreviewComponent(CollectionPreviewPanel previewPanel, AXml prefParentXml) {
        super(previewPanel);

        this.prefParentXml = prefParentXml;

        init1();
    }

    /**
     * Builds options, widgets and listeners, then starts InitAction; runs from the constructor and
     * again from rebuildPreview, which first disposes the old browser.
     */
    private void init1() {
        ApplicationSession appSession = previewPanel.getWindow().getSession();

        AXml prefXml = prefParentXml.create(PREF_ELEM_NAME);
        // The stored key is handed to the channel option as the preferred entry, so the last used
        // channel is selected again after a restart or rebuild.
        String lastKey = prefXml.get(PREFKEY_WEBCHANNEL_KEY);
        ExprParseErrorHandler epeh = new DialogExprParseErrorHandler(previewPanel.getWindow());
        webChannelOption = WebEditorUtil.createOutputChannelOption(lastKey, epeh);
        // Choosing another channel reloads the whole page, since the base URL comes from the
        // channel.
        webChannelOption.addChangeListener(new VarChangeListener() {
            @Override
            public void varChanged(IVar var) {
                initWebPage();
            }
        });

        // Create language options
        ListItemOption.ItemList<String> languages = CollectionPreviewUtil.getLanguages(appSession);
        languageOption = languages.createOption();
        // Carries over the language chosen in the preview panel only when it is among the listed
        // languages; otherwise the option keeps its own initial value.
        if (previewPanel.getLanguageOpt() != null && languageOption.containsValue(previewPanel.getLanguageOpt())) {
            languageOption.setValue(previewPanel.getLanguageOpt());
        }

        // Add listener to switch language on Web page
        languageOptionListener = new VarChangeListener() {
            @Override
            public void varChanged(IVar var) {
                // Passing true lets a cleared language fall back to a full page reload instead of
                // a JavaScript call.
                switchLanguage(true);
            }
        };
        languageOption.addChangeListener(languageOptionListener);

        // A selector only appears when there is a real choice, for example two configured
        // channels.
        if (webChannelOption.getOptions().size() > 1) {
            webChannelSelectorOpt = ListItemSelector.create(webChannelOption);
            webChannelSelectorOpt.setFont(CSSwingUtilities.getSmallSystemFont());
        }

        // Must run before the listener registrations below, because the browser panel is created
        // inside init().
        component.init();

        webCMSMessageHandler = new WebCMSMessageHandlerImpl();
        component.browserPanel.addListener(webCMSMessageHandler);

        webBrowserListener = new WebBrowserListenerImpl();
        component.browserPanel.addListener(webBrowserListener);

        // The action's result reaches init2 later, on the event dispatch thread.
        executeAction(new InitAction(appSession));
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public void handleCollectionChanged() {
        // A collection change does not reload the page; it tells the loaded page which module and
        // collection to show.
        showWebPage();
    }

    @Override
    public void savePreferences(AXml parentXml) {
        super.savePreferences(parentXml);

        AXml xml = parentXml.create(PREF_ELEM_NAME);
        // When no channel is selected, no key is written.
        if (webChannelOption.getValue() != null) {
            xml.put(PREFKEY_WEBCHANNEL_KEY, webChannelOption.getValue().key);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Listeners are removed before the browser is disposed, so events fired during disposal do
        // not reach this component.
        disposePreviewComponent();
        topPanelComponents.clear();
    }

    private void disposePreviewComponent() {
        if (component != null) {
            component.browserPanel.removeListener(webCMSMessageHandler);
            component.browserPanel.removeListener(webBrowserListener);
            component.browserPanel.dispose();
        }
    }

    /**
     * Builds the module option with -1 as the default entry, then a header and entries for each
     * non-empty group; for one content module with ID 7 and no list modules the items are the
     * default, a separator and 7.
     */
    private void init2(List<AssetRef> contentModules, List<AssetRef> listModules) {
        ApplicationSession appSession = previewPanel.getWindow().getSession();

        // Init option selector components
        if (webChannelSelectorOpt != null) {
            addTopPanelComponent(webChannelSelectorOpt);
        }

        ListItemOption.ItemList<Long> moduleList = new ListItemOption.ItemList<Long>();
        moduleList.addValue(-1L, appSession.getLocalizedString("incopy-editor-content-module-default"));
        if (contentModules.size() > 0) {
            moduleList.addSeparator("- " + appSession.getLocalizedString("incopy-editor-content-modules-header") + " -");
            for (AssetRef moduleAssetRef : contentModules) {
                moduleList.addValue(moduleAssetRef.getId(), moduleAssetRef.getAsset().getName());
            }
        }
        if (listModules.size() > 0) {
            moduleList.addSeparator("- " + appSession.getLocalizedString("incopy-editor-list-modules-header") + " -");
            for (AssetRef moduleAssetRef : listModules) {
                moduleList.addValue(moduleAssetRef.getId(), moduleAssetRef.getAsset().getName());
            }
        }
        moduleOption = moduleList.createOption();
        moduleOptionChangeListener = new VarChangeListener() {
            @Override
            public void varChanged(IVar var) {
                if (moduleOption.getValue() != null) { // Value may be not set if module does not exist any more
                    showWebPage();
                }
            }
        };
        moduleOption.addChangeListener(moduleOptionChangeListener);
        // The default entry added above means the list always has at least one item, so this
        // selector is added on each call.
        if (moduleOption.getOptions().size() >= 1) {
            ListItemSelector<Long> moduleSelector = ListItemSelector.create(moduleOption);
            moduleSelector.setFont(CSSwingUtilities.getSmallSystemFont());
            addTopPanelComponent(moduleSelector);
        }

        // The language selector lives here only when the preview panel does not supply the
        // language itself; initWebPage then sends no locale in the URL and language changes go
        // through switchLanguage.
        if (!previewPanel.useLanguage()) {
            ListItemSelector<String> languageSelector = ListItemSelector.create(languageOption);
            languageSelector.setFont(CSSwingUtilities.getSmallSystemFont());
            addTopPanelComponent(languageSelector);
        }

        // Called once after all selectors are added, so the top bar is laid out a single time.
        previewPanel.updateTopPanelLayout();

        // First page load, done only after the selectors exist.
        initWebPage();
    }

    private void addTopPanelComponent(Component c) {
        previewPanel.addTopPanelComponent(c);
        topPanelComponents.add(c);
    }

    // Initialize Web page of editor and inject JavaScript to communicate with client.
    private void initWebPage() {
        // Without a selected channel there is no base URL, so a status message is shown and
        // nothing is loaded.
        ApplicationSession appSession = previewPanel.getWindow().getSession();

        WebChannel webChannel = webChannelOption.getValue();
        if (webChannel == null) {
            previewPanel.setStatusText(appSession.getLocalizedString("collection-preview-nobaseurl"), true);
            return;
        }
        // -1 stands for no collection when the panel has none.
        long collectionAssetID = previewPanel.getCollectionAssetRef() != null ? previewPanel.getCollectionAssetRef().getId() : -1;
        // The locale goes into the URL only when the preview panel manages the language.
        String localeOpt = previewPanel.useLanguage() ? languageOption.getValue() : null;
        String url = CollectionPreviewUtil.createURL(webChannel.baseURL, collectionAssetID, localeOpt, webChannel.debug);

        // The progress display started here is ended by WebBrowserListenerImpl when loading
        // finishes or fails.
        component.browserProgressStart(appSession.getLocalizedString("collection-preview-load-web-page-progress", url));

        CollectionPreviewUtil.initWebPage(component.browserPanel, url, logger);
    }

    private void showWebPage() {
        // Falls back to -1, the default module entry, before init2 has built the option or when it
        // holds no value.
        long moduleId = moduleOption != null && moduleOption.getValue() != null ? moduleOption.getValue() : -1L;
        long contentId = previewPanel.getCollectionAssetRef() != null ? previewPanel.getCollectionAssetRef().getId() : -1;
        CollectionPreviewUtil.showWebPage(component.browserPanel, moduleId, contentId);
    }

    /**
     * With a language set, the loaded page switches in place via its switchLanguage function; with
     * none, a full reload happens only if reloadWebPage is true.
     */
    private void switchLanguage(boolean reloadWebPage) {
        String language = languageOption.getValue();
        if (language != null) {
            component.browserPanel.executeJavaScript("switchLanguage('" + language + "');");
        } else if (reloadWebPage){
            initWebPage();
        }
    }

    /**
     * Panel with the browser in the center and a progress bar plus status label in the south.
     */
    private class ComponentImpl extends JPanel {

        private WebBrowserPanel browserPanel;
        private JProgressBar browserProgress;
        private JLabel browserStatusLabel;

        public ComponentImpl() {
            super(new BorderLayout());
        }

        public void init() {
            browserPanel = new WebBrowserPanel();
            add(browserPanel, BorderLayout.CENTER);

            Box browserProgressPanel = Box.createHorizontalBox();

            browserProgress = new JProgressBar();
            browserProgress.putClientProperty("JProgressBar.style", "circular");
            browserStatusLabel = new JLabel(" ");
            browserStatusLabel.setFont(CSSwingUtilities.getSmallSystemFont());
            browserProgressPanel.add(browserProgress);
            browserProgressPanel.add(browserStatusLabel);
            browserProgressPanel.setVisible(false);

            add(browserProgressPanel, BorderLayout.SOUTH);
        }

        private void browserProgressStart(String statusMsg) {
            browserProgress.setVisible(true);
            browserProgress.setIndeterminate(true);
            // A single space instead of an empty text keeps the label from collapsing to zero
            // height.
            browserStatusLabel.setText(statusMsg != null ? statusMsg : " ");
        }

        private void browserProgressEnd(String statusMsg) {
            browserProgress.setVisible(false);
            browserProgress.setIndeterminate(false);
            browserStatusLabel.setText(statusMsg != null ? statusMsg : " ");
        }

        /**
         * Removing all children lets a later init() add a fresh browser panel and progress box to
         * this same panel.
         */
        public void dispose() {
            browserPanel.dispose();
            removeAll();
        }

    }

    private class WebBrowserListenerImpl implements WebBrowserInterface.WebBrowserListener {

        @Override
        public void webBrowserChanged(final WebBrowserInterface webBrowser, WebBrowserInterface.BrowserMessage msg, Object arg) {
            // A null session means the window is already closed, so the event is dropped.
            if (previewPanel.getWindow().getSession() == null) {
                // Ignore, may happen that event is fired after window has been closed
                return;
            }

            // A finished main frame ends the progress display and clears the preview panel's
            // status line.
            if (WebBrowserInterface.BrowserMessage.finishLoadingMainFrame.equals(msg)) {
                component.browserProgressEnd(null);
                previewPanel.setStatusText(" ", false);
            } else if (WebBrowserInterface.BrowserMessage.FailLoadWithError.equals(msg) ||
                    WebBrowserInterface.BrowserMessage.FailProvisionalLoadWithError.equals(msg)) {
                component.browserProgressEnd(null);
                component.browserPanel.open(null);

                ApplicationSession appSession = ApplicationSession.getSession();
                String title = appSession.getLocalizedString("error");
                // The failure argument is appended as text; a null argument shows as "null".
                String message = appSession.getLocalizedString("collection-preview-load-web-page-error", "" + arg);

                // A dialog is used while the component is showing; otherwise the error goes to the
                // status line, shown as an error.
                if (UIUtilities.isVisible(component)) {
                    DialogFactory.showErrorDialog(title, message, previewPanel.getWindow().getWindowComponent());
                } else {
                    // When dialog cannot be shown at this moment status line is used
                    previewPanel.setStatusText(title + ": " + message, true);
                }
            }
        }
    }

    // Get changes of Web page from Web client.
    private class WebCMSMessageHandlerImpl extends WebCMSMessageHandler {

        @Override
        public void handleWebCMSMessage(WebEditorUtil.WebCMSMessage message, String arg) {
            // Only moduleId and locale messages are acted on; all others are ignored.
            switch (message) {

            case moduleId:
                // An unparsable argument leaves -1, which setModuleIdFromWebPage ignores; "42"
                // becomes 42, "abc" stays -1 and only a warning is logged.
                int moduleId = -1;
                try {
                    moduleId = Integer.parseInt(arg);
                } catch (Exception e) {
                    logger.warning("Error parsing moduleId from WebCMS message: " + arg);
                }
                setModuleIdFromWebPage(moduleId);
                break;

            case locale:
                setLanguageFromWebPage(arg);
                break;

            default:
            }
        }
    }

    // Set module id from Web Page change to corresponding option
    private void setModuleIdFromWebPage(int moduleId) {
        logger.info("Module id from web page: " + moduleId);

        // Negative IDs, including the parse-failure value -1, leave the module option untouched.
        if (moduleId >= 0) {
            // The listener is detached so setting the value does not call showWebPage and send the
            // page back the module it just reported; finally reattaches it even if setting fails.
            moduleOption.removeChangeListener(moduleOptionChangeListener);
            try {
                boolean found = false;
                List<Long> moduleInfos = moduleOption.getOptions();
                for (Long moduleInfo : moduleInfos) {
                    // The Long is unboxed and the int widened, so an option value 42L matches a
                    // moduleId of 42.
                    if (moduleInfo != null && moduleInfo == moduleId) {
                        moduleOption.setValue(moduleInfo);
                        found = true;
                        break;
                    }
                }
                // Module in Web page may not exist any more
                if (!found) {
                    // An unknown ID selects the default entry and relabels it with that ID, so a
                    // page reporting 99 shows the no-module text for 99.
                    moduleOption.setValue(-1L);
                    ApplicationSession appSession = ApplicationSession.getSession();
                    moduleOption.setTextForValue(-1L, appSession.getLocalizedString("collection-preview-nomodule", "" + moduleId));
                }
            } finally {
                moduleOption.addChangeListener(moduleOptionChangeListener);
            }
        }
    }

    // Set locale from Web Page change to corresponding option
    private void setLanguageFromWebPage(String locale) {
        logger.info("Language from web page: " + locale);

        // Same detach pattern as for modules, so a language reported by the page is not sent back
        // through switchLanguage.
        languageOption.removeChangeListener(languageOptionListener);
        try {
            if (languageOption.containsValue(locale)) {
                languageOption.setValue(locale);
            } else {
                logger.warning("Got invalid locale from Web page: " + locale);
            }
        } finally {
            languageOption.addChangeListener(languageOptionListener);
        }
    }

    /**
     * Returns the selected channel's output channel, or null when no channel is selected.
     */
    private String getOutputChannel() {
        if (webChannelOption.getValue() != null) {
            return webChannelOption.getValue().outputChannel;
        }
        return null;
    }

    // Initialize with selected content and module.
    private class InitAction extends Action {

        public InitAction(ApplicationSession appSession) {
            super(appSession);
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            // The two module lists are fixed before init2 is queued; init2 builds the module
            // option from them.
            previewPanel.getCollectionAssetRef();
            final List<AssetRef> contentModules = Collections.<AssetRef>emptyList();
            final List<AssetRef> listModules = Collections.<AssetRef>emptyList();
            // init2 creates and adds Swing components, so it is queued on the event dispatch
            // thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    init2(contentModules, listModules);
                }
            });
        }
    }

    @Override
    public boolean canCreatePreview(Handler<String> messageHandlerOpt) {
        // The web preview is always reported as available, whatever the handler.
        return true;
    }

    @Override
    public void createPreview(AXml contentXml, AssetRef checkedoutTextAssetRef, final CallBack<CreatePreviewResult> callback) {
        // Without a channel or base URL this returns at once, and the callback is not called.
        if (webChannelOption.getValue() == null) {
            return;
        }
        BaseURL baseURL = webChannelOption.getValue().baseURL;
        if (baseURL == null) {
            return;
        }

        // For a web channel that is not an external WebCMS, the edited content is sent straight
        // into the loaded page with no server round trip.
        if (!baseURL.isExternalWebCMS) {
            String contentStr = contentXml.getFirstChildElement().toString();
            // Escapes the XML into a JavaScript string literal so it can be passed as the first
            // argument of the page call.
            contentStr = AppletUtil.createJavaScriptString(contentStr);
            long assetId = checkedoutTextAssetRef.getId();
            String placementCategory = null;
            // The placement category stays null when the asset has no such feature.
            AssetFeature placementCatFeature = checkedoutTextAssetRef.getAsset().struct().getAssetFeature("evtator:placement-category");

            if (placementCatFeature != null) {
                placementCategory = placementCatFeature.getValueKey();
            }

            component.browserPanel.executeJavaScript("updateContentFromRemote(" + contentStr + ", " + assetId + ", '" + placementCategory + "')");
            // The page update is fire-and-forget, so the callback runs right away.
            CallBackUtil.call(callback, new CreatePreviewResult(false));
        } else {
            AppWindow window = previewPanel.getWindow();
            ApplicationSession appSession = window.getSession();

            ActionStateListener defaultActionStateListener = window.getDefaultActionStateListener();
            // Forwards each state to the window's default listener, then calls the callback once
            // the action ends as canceled, completed or failed.
            AbstractActionStateListener actionStateListener = new AbstractActionStateListener(true, false) {

                @Override
                public void stateChanged(Action action, Action.ActionState newState) {
                    defaultActionStateListener.stateChanged(action, newState);

                    switch (newState) {
                    case CANCELED:
                    case COMPLETED:
                    case ERROR:
                        CallBackUtil.call(callback, new CreatePreviewResult(false));
                        break;
                    default:
                        break;
                    }
                }
            };
            // Runs with the window's progress dialog, so saving and sending the event happen
            // outside the caller.
            ExternalWebCMSPreviewAction action = new ExternalWebCMSPreviewAction(appSession, previewPanel.getCollectionAssetRef(), checkedoutTextAssetRef, contentXml, baseURL);
            ActionManager.execute(action, window.getProgressDialog(action), actionStateListener);
        }
    }

    // Write changes back to external WebCMS database and trigger Web page reload.
    private class ExternalWebCMSPreviewAction extends Action {

        private final AssetRef collectionAssetRef;
        private final AssetRef checkedOutTextAssetRef;
        private final AXml contentXml;
        private final BaseURL baseURL;

        public ExternalWebCMSPreviewAction(ApplicationSession appSession, AssetRef collectionAssetRef, AssetRef checkedOutTextAssetRef, AXml contentXml, BaseURL baseURL) {
            super(appSession);
            this.collectionAssetRef = collectionAssetRef;
            this.checkedOutTextAssetRef = checkedOutTextAssetRef;
            this.contentXml = contentXml;
            this.baseURL = baseURL;
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            // Content is saved through a temporary reference made from the checked-out asset; with
            // no checked-out asset nothing is saved.
            if (checkedOutTextAssetRef != null) {
                AssetRef textAssetRef = checkedOutTextAssetRef.createTempAssetRef();
                SaveContentAndUpdateAssetService.saveContentAndUpdateAsset(previewPanel.getWindow(), this, contentXml, textAssetRef);
            }

            if (collectionAssetRef != null) {
                // Send the collection update as custom asset event to the server
                AXml eventsXml = AXml.createElement("events");
                AXml eventXml = AXml.createElement("event");
                eventXml.setAttr("target", "CustomAssetEvent");
                eventXml.setAttr("method", baseURL.updateEventMethodName);
                eventXml.setAttr("param0", collectionAssetRef.getId());
                eventXml.setAttr("param1", collectionAssetRef.getVersion());
                eventXml.setAttr("param2", collectionAssetRef.getCurrversion());

                eventsXml.appendChild(eventXml);

                appSession.fireServerEvents(eventsXml);

                // A delay of zero or less means the page is not reloaded by this action.
                if (baseURL.pageReloadDelaySec > 0) {
                    // Schedule delayed reload of Web page to display result from server.
                    ScheduledRunnable sr = new ScheduledRunnable() {
                        @Override
                        public void execute() {
                            logger.info("Reload of Web page");
                            // The check guards against a browser panel that is not there when the
                            // scheduled task runs.
                            if (component.browserPanel != null) {
                                // The locale is read when the reload runs, so a language change
                                // during the delay is used; debug is always false here.
                                String localeOpt = previewPanel.useLanguage() ? languageOption.getValue() : null;
                                String url = CollectionPreviewUtil.createURL(baseURL, collectionAssetRef.getId(), localeOpt, false);
                                component.browserPanel.openOrReload(url);
                            }
                        }
                    };

                    logger.info("Automatic refresh of Web page after " + baseURL.pageReloadDelaySec + " seconds");
                    // Scales the delay by 1000, so a delay of 3 seconds is passed as 3000.
                    CSSwingUtilities.schedule(sr, baseURL.pageReloadDelaySec * 1000);
                } else {
                    logger.info("No automatic reload of Web page");
                }
            }
        }
    }

    @Override
    public boolean canCreatePDF(Handler<String> messageHandlerOpt) {
        // This preview cannot produce PDFs, so createPDF below does nothing.
        return false;
    }

    @Override
    public void createPDF(AXml contentXml, AssetRef checkedoutTextAssetRef) {
    }

    @Override
    public void rebuildPreview(CallBack<CreatePreviewResult> callback) {
        // Preferences are saved first so init1 reads back the currently selected channel instead
        // of an older one.
        savePreferences(prefParentXml);

        // Removes only the selectors this component added, then relays out the top bar without
        // them.
        for (Component c : topPanelComponents) {
            previewPanel.removeTopPanelComponent(c);
        }
        topPanelComponents.clear();
        previewPanel.updateTopPanelLayout();

        // Disposes the browser and empties the panel; init1 then calls init() on this same panel
        // to build new widgets and registers new listeners on the new browser.
        component.dispose();

        init1();

        // Reports completion right away; the page itself loads later, through InitAction and
        // init2.
        CallBackUtil.call(callback, new CreatePreviewResult(false));
    }

}
