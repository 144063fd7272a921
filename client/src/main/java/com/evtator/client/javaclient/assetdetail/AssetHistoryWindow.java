/*
 * Shows the change history of one asset in a frame whose contents come from an XML editor built
 * over a dialog definition, and `show` keeps one window per asset by reusing an open one. Each
 * refresh runs a new `LoadAction`, whose `execute` fetches the history over an RMI command and
 * then passes itself to the Swing event thread. There `run` keeps only the log entries that match
 * the current search string, rebuilds the asset element from them, adds a time element and
 * installs the result in the editor. A listener on the loaded data feeds changed attribute values
 * to `analyzeTime` and reloads, so the `time` and `timeParam` fields are shared between that
 * listener and the entry filter.
 */
package com.evtator.client.javaclient.assetdetail;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.xmleditor2.WidgetActionListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.TableWidget;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlEventListener;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.XsDateTime;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * Asset history window.
 */
public class AssetHistoryWindow extends AbstractWindow {

    private static final String WINDOW_KEY = "assethistory";
    /**
     * Name of the RMI command that `getData` issues, with the asset id set as `asset@id` in its
     * data slot.
     */
    private static final String QUERY_CMD = "asset.read-asset-history";
    /**
     * Attribute read from each log entry for filtering, and rewritten in display form by
     * `isEntryInTime` for every entry that is kept.
     */
    private static final String TIMESTAMP_ATTRIBUTE = "timestamp";

    private AssetRef assetRef;
    private AXml dataXml;
    private XMLEditor xmlEditor;
    private ApplicationSession appSession;

    /**
     * Current search string set by `analyzeTime`; while it is null or empty, `isEntryInTime` keeps
     * every entry.
     */
    private String time = null;
    private int timeParam = 0;

    /**
     * Private, so windows are only built through `show`, which calls `initWindow` and then
     * `showWindow`.
     */
    private AssetHistoryWindow(AssetRef assetRef) {
        super(WINDOW_KEY);
        this.appSession = ApplicationSession.getSession();
        this.assetRef = assetRef;
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
        init();
    }

    public AssetRef getAssetRef() {
        return assetRef;
    }

    protected void connectionStateChanged() {
        close();
    }

    /**
     * Show asset history window. Search for already available dialog first.
     */
    public static void show(ApplicationSession appSession, AssetRef[] assetRefs) {
        // The registry is queried anew for each ref, and a match is tested with `isEqual`; a
        // matching window is made visible, raised and reloaded instead of being rebuilt.
        for (int j = 0; j < assetRefs.length; j++) {

            boolean windowFound = false;
            List<AssetHistoryWindow> windows = WindowRegistry.getWindows(AssetHistoryWindow.class);
            for (AssetHistoryWindow assetHistoryWindow : windows) {
                if (assetHistoryWindow.getAssetRef().isEqual(assetRefs[j])) {
                    assetHistoryWindow.getWindowComponent().setVisible(true);
                    assetHistoryWindow.getWindowComponent().toFront();
                    assetHistoryWindow.refresh(false);
                    windowFound = true;
                    break;
                }
            }

            if (!windowFound) {
                AssetHistoryWindow win = new AssetHistoryWindow(assetRefs[j]);
                win.initWindow();
                win.showWindow();
            }
        }
    }

    /**
     * Uses `dataXml` as editor content when it is set, and otherwise an empty element, so the
     * editor can be built before any history has been loaded.
     */
    public void init() {
        AXml contentXml = AXml.createElement("");
        if (dataXml != null) {
            contentXml = dataXml;
        }
        try {
            xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(this, "dialog-asset-history",
                    appSession.getDialogDefinitionXml(), new AXml[] { contentXml },
                    appSession.getCachedTableGenerator(), null, null, false);
            xmlEditor.init();
            xmlEditor.setAppWindow(this);
        } catch (XMLEditorException e) {
            // Editor creation failure is rethrown unchecked, so the rest of `init` never runs
            // against a null editor.
            throw new RuntimeException(e);
        }
        // The editor is placed in the main pane before the first load, so the later `run` only
        // swaps the content of an editor that is already shown.
        getMainPane().add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
        xmlEditor.addActionListener(new DoubleClickListener());
        setTitle();
        refresh(false);
    }

    @Override
    public void refresh(boolean showProgressDialog) {
        LoadAction action = new LoadAction(appSession);

        ActionManager.execute(action, getProgressDialog(action));
    }

    private void setTitle() {
        setTitle(appSession.getLocalizedString("windowassethistory-title", assetRef.getAsset().getName()));
    }

    @Override
    protected void cleanupOnClose() {
        // Detaches the editor's first content element and clears its listeners, which drops the
        // `timeListener` attached by `run`.
        AXml[] contentXml = xmlEditor.getContentXml();
        if (contentXml != null && contentXml[0] != null) {
            DXml.cast(contentXml[0]).getEventManager(true).removeAllListeners();
            DXml.detachDXml(contentXml[0]);
        }
    }

    /**
     * Analyze string time to search for specified entry.
     * <ul>
     * <li>= : time
     * <li>> : time >
     * <li>< : time <
     * <li>... : time ... time
     * </ul>
     *
     * Parameter timeParam: <br>
     * 0 : search for fix time <br>
     * 1 : search time > <br>
     * 2 : search time < <br>
     * 3 : search time ... time
     *
     * @param time
     */
    private void analyzeTime(String time){
        // Symbols are tested in a fixed order, so a string containing both '>' and '...' gets mode
        // 1. The stored string keeps its symbol, and `isEntryInTime` strips the first character
        // for modes 1 and 2.
        this.time = time;
        if(time.contains(">")) {
            timeParam = 1;
        }else if(time.contains("<")){
            timeParam = 2;
        }else if(time.contains("...")){
            timeParam = 3;
        }else {
            timeParam = 0;
        }
    }

    /**
     * Loads the asset history and puts it into the XML editor.
     */
    private class LoadAction extends Action implements Runnable {
        private AXml data;

        public LoadAction(ApplicationSession appSession) {
            super(appSession);
        }

        protected void execute() throws UserCancelledException, Throwable {
            // Reported through the progress dialog passed to `ActionManager.execute` in `refresh`.
            progressMessage(appSession.getLocalizedString("asset-history-loading"));

            // Any earlier data is detached and loses its listener before being replaced, so stale
            // content stops triggering reloads.
            if (data != null) {
                DXml.detachDXml(data);
                DXml.cast(data).getEventManager(true).removeCXmlEventListener(timeListener);
                
            }
            
            // Runs the RMI query synchronously off the event thread; the result is null when the
            // action was cancelled.
            data = getData();
            // Editor and XML changes are deferred to the Swing event thread through `run`.
            SwingUtilities.invokeLater(this);
        }

        @Override
        public void run() {

            //data might be null and AXml cannot handle it so return
            if(data==null)
                return;
            // Walks every `asset.log_history` element with `find`/`findNext`. `isEntryInTime` both
            // decides whether an entry is kept and rewrites the timestamp of each kept entry.
            List<AXml> logXmls = new ArrayList<>();
            for (AXml nextLogXml = data.find("asset.log_history"); nextLogXml != null; nextLogXml = nextLogXml
                    .findNext()) {
                if (isEntryInTime(nextLogXml)) {
                    logXmls.add(nextLogXml);
                }
            }

            //data filtered time
            AXml assetXml = data.find("asset");
            // The kept entries were collected before the children are cleared, and they are
            // appended back as flat clones. Without an asset element the data stays unfiltered,
            // for example the empty `results` element from `getData`.
            if (assetXml != null) {
                assetXml.removeAllChildNodes();
                for(int i = 0; i<logXmls.size(); i++){
                    AXml elementXml = logXmls.get(i).cloneMutableFlat();
                    assetXml.appendChild(elementXml);
                }
            }

            //last search time
            AXml timeXml = AXml.createElement("time");
            // Stores the search string in the content so the editor shows the last search; it is
            // null until `analyzeTime` has run.
            timeXml.setAttr("search-time", AssetHistoryWindow.this.time);
            data.appendChild(timeXml);
            
            if (data != null) {
                // Listening starts only after the filtered content and the time element are in
                // place.
                DXml.attachDXml(data);
                DXml.cast(data).getEventManager(true).addCXmlEventListener(timeListener);
           }

            // Replaces the editor content and then rebuilds all widgets so the new rows appear.
            xmlEditor.setContentXml(data);
            xmlEditor.rebuildAll();
        }
        
        /**
         * With no search string, every entry is accepted. Otherwise the entry timestamp is
         * compared in milliseconds: mode 0 needs equality; modes 1 and 2 drop the first character,
         * so ">T" means strictly after T; mode 3 splits "A...B" at the first "..." and needs A <
         * ts < B, with both bounds excluded.
         */
        private boolean isEntryInTime(AXml elementXml){
            try{
                boolean inRange = false;
                if (AssetHistoryWindow.this.time != null && !AssetHistoryWindow.this.time.equals("")) {
                    long timestampLong = XsDateTime.fromString(elementXml.getAttr(AssetHistoryWindow.TIMESTAMP_ATTRIBUTE)).toMilliseconds();
                    //fix time
                    if (AssetHistoryWindow.this.timeParam == 0) {
                        if (timestampLong == XsDateTime.fromString(AssetHistoryWindow.this.time).toMilliseconds()) {
                            inRange = true;
                        }
                        //time >
                    } else if (AssetHistoryWindow.this.timeParam == 1) {
                        if (timestampLong > XsDateTime.fromString(
                            AssetHistoryWindow.this.time.substring(1,AssetHistoryWindow.this.time.length()))
                            .toMilliseconds()) {
                            inRange = true;
                        }
                        //time <
                    } else if (AssetHistoryWindow.this.timeParam == 2) {
                        if (timestampLong < XsDateTime.fromString(
                            AssetHistoryWindow.this.time.substring(1,AssetHistoryWindow.this.time.length()))
                            .toMilliseconds()) {
                            inRange = true;
                        }
                        //time ... time
                    } else if (AssetHistoryWindow.this.timeParam == 3) {
                        if (timestampLong > XsDateTime.fromString(
                            AssetHistoryWindow.this.time.substring(0,AssetHistoryWindow.this.time.indexOf("...")))
                            .toMilliseconds() &&
                            timestampLong < XsDateTime.fromString(AssetHistoryWindow.this.time.substring(
                            AssetHistoryWindow.this.time.indexOf("...")+"...".length(),AssetHistoryWindow.this.time.length()))
                            .toMilliseconds()) {
                            inRange = true;
                        }
                    }
                }else{ //standard
                    inRange = true;
                }
            
                if(!inRange){
                    return false;
                }
                
                //format XmlDateTime to String in display
                elementXml.setAttr(TIMESTAMP_ATTRIBUTE,XsDateTime.fromString(elementXml.getAttr(TIMESTAMP_ATTRIBUTE)).toString());
            }catch(Exception e){
                logger.log(Level.WARNING, e.getMessage(), e);
                return false;
            }
            return true;
        }

        /**
         * Listens to Xml-Editor time attribute change.
         */
        CXmlEventListener timeListener = new CXmlEventListener() {

            // The attribute name is not checked, so the value of any modified attribute in the
            // attached data becomes the new search string, and a full reload follows.
            public void attributeModified(AXml parent, AXml element, String name) {
                analyzeTime(element.getAttr(name));
                refresh(false);
            }

            public void elementStateChanged(AXml axml, AXml axml1) {
            }

            public void elementAdded(AXml axml, AXml axml1, AXml axml2) {
            }

            public void elementContentModified(AXml axml, AXml axml1) {
            }

            public void elementRemoved(AXml axml, AXml axml1, AXml axml2) {
            }
        };
        
        /**
         * Sends the asset id, waits for the reply and returns the data slot. A missing result
         * becomes an empty `results` element, and a cancelled action gives null. A command failure
         * not caused by cancelling is wrapped in a `DetailedException`.
         */
        private AXml getData() throws DetailedException {

            this.rmiCommand = null;
            AXml dataXml = null;
            try {
                this.rmiCommand = appSession.createRmiCommand(QUERY_CMD);
                
                AXml xml = AXml.createElement("xml");
                xml.put("asset@id", 
                        AssetHistoryWindow.this.assetRef.getAsset().getId());
                
                this.rmiCommand.setDataSlotXml("data", xml);   
                this.rmiCommand.executeSync();

                // Checked right after the blocking call, so a cancel during the query discards its
                // result.
                if (isCanceled()) {
                    return null; // action was cancelled
                }

                dataXml = this.rmiCommand.getDataSlotXml("data");
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "query data input:", this.rmiCommand.getDataSlotXml("data"));
                }

                if (dataXml != null) {
                    // if we've got a query result return this...
                    return dataXml;
                }

                // valid query returned 0 results...
                if (!isCanceled()) {
                    logger.log(Level.INFO, "No results found");
                    // An empty element rather than null, so `run` still installs content and the
                    // search-time element.
                    return AXml.createElement("results");
                }

                return null; // action was cancelled
            } catch (RMIClientCommandException e) {
                if (!isCanceled()) {
                    logger.log(Level.INFO, "AssetQueryAction: Error at query command: 'asset.read-asset-history':", e);
                    throw new DetailedException(appSession.getLocalizedString("assetquery-error-msg"), e.getMessage(),
                            e);
                } else {
                    return null; // action was cancelled
                }
            } finally {
                if (this.rmiCommand != null) {
                    // Runs on every path, including return and throw, so each created command is
                    // released once.
                    this.rmiCommand.release();
                }
            }
        }
    }

    @Override
    public void applicationEventSub(ApplicationEvent event) {
        // New dialog definitions require a new editor, so the pane is emptied and `init` rebuilds
        // it and reloads the history.
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
            getMainPane().removeAll();
            init();
        }
    }

    /**
     * Double-click listener.
     */
    private class DoubleClickListener implements WidgetActionListener {

        @Override
        public boolean actionPerformed(XMLWidget caller, String method, Object param) {
            // Every selected row opens a history detail window, titled after this window.
            if (method.equals("table-double-click")) {
                AXml[] rowXml = ((TableWidget.Event) param).rowData.rowXml;
                for (AXml aRow : rowXml) {
                    AssetHistoryDetailWindow.getInstance(aRow, getTitle());
                }
            }
            return false;
        }
    }
}
