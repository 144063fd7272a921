/*
 * Connects the client to an external layout application and handles the interactive side of that
 * connection. online() starts the application and checks its plugins, then registers, verifies
 * versions and rebuilds the document registry; offline() undoes this. The class also activates the
 * application and reacts to incoming layout events. Events from the shared event handler are
 * filtered to this application and routed to the selection, close, drop, quit, locking-violation
 * and placement handlers, then passed on to registered listeners on the EDT. The current document
 * selection is tied to the application lock: while another thread holds that lock, changes are
 * queued, and they are applied when the lock is released. init() must run after construction and
 * before use, and dispose() reverses it.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.RenderingApplication;
import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.layout.actions.LayoutDropAction;
import com.evtator.client.javaclient.layout.communication.LayoutAppCommunication;
import com.evtator.client.javaclient.layout.communication.LayoutAppEventHandler;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.eventhandlers.LockingViolationHandler;
import com.evtator.client.javaclient.layout.eventhandlers.PlacementChangeEventHandler;
import com.evtator.client.javaclient.layout.events.ActivateEvent;
import com.evtator.client.javaclient.layout.events.DocClosingEvent;
import com.evtator.client.javaclient.layout.events.DropEvent;
import com.evtator.client.javaclient.layout.events.LayoutEvent;
import com.evtator.client.javaclient.layout.events.LockingViolationEvent;
import com.evtator.client.javaclient.layout.events.PlacementChangeEvent;
import com.evtator.client.javaclient.layout.events.SelectionChangeEvent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.AuthorizationFailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutDragTransferable;
import com.evtator.client.support.mac.AppleEvent;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.client.support.template.ApplyTemplateAction;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.application.WindowManager;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.dialogs.SimpleTableModel;
import com.evtator.client.uisupport.dialogs.TableInfoDialog;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Handles interactive behaviour of a layout application proxy.
 */
public final class LayoutApplicationInteractive implements LayoutListener, LayoutEventListener {

    private static final Logger logger = Logger.getLogger(LayoutApplicationInteractive.class.getName());

    /** Represents NO document selected. */
    private static final DocumentSelection EMPTY_SELECTION = new DocumentSelection();

    /**
     * Taken once, at construction time, from the static session. It supplies the RMI host,
     * localized strings and the session's online state.
     */
    private final ApplicationSession appSession;
    private final LayoutApplication layoutApplication;

    /**
     * Rebuilt from the document list when going online and cleared when going offline. It also
     * learns of selection and closing events through this instance's own listener methods.
     */
    private final DocumentRegistry documentRegistry;
    private final AutoContentUpdater autoContentUpdater;
    private final EvtatorTagUpdater.AutoContentFlagUpdater autoContentFlagUpdater;
    private final LockingViolationHandler lockingViolationHandler;
    private final PlacementChangeEventHandler placementChangeHandler;
    /**
     * Receives online-state changes from fireOnlineStateChanged and every incoming layout event
     * through notifyListeners. After init() this instance is itself one of the entries.
     */
    private final ThreadSafeListeners<LayoutListener> listeners = new ThreadSafeListeners<LayoutListener>("LayoutListener");

    /**
     * Both this field and layoutWindow are set only in init(), so they are null before it runs.
     * They are volatile because other threads read them.
     */
    private volatile LayoutPermissionManager permissionManager;
    private volatile LayoutQueryWindowController layoutWindow;

    /**
     * Set to true only as the last step of a successful online(). It is set to false by offline(),
     * by any failure inside online(), and just before iActivateApplication reconnects.
     */
    private volatile boolean isOnline;

    /** Guarded by locking of {@link LayoutApplication#lock} */
    private volatile DocumentSelection currentDocumentSelection;

    /**
     * Limits the already-online version probe in online() to once per lock cycle.
     * unlockApplication and applicationUnlocked reset it to false, so the next action probes
     * again.
     */
    private volatile boolean haveCheckedApplicationVersion; 

    /** Guarded by locking of {@link LayoutApplication#lock} */
    private DocumentSelection queuedDocumentSelection;

    /**
     * Only builds the helpers, each of which keeps a back-reference to this instance. No listener
     * is registered and no connection is made until init() runs.
     */
    LayoutApplicationInteractive(LayoutApplication layoutApplication) {
        this.appSession = ApplicationSession.getSession();
        this.layoutApplication = layoutApplication;
        this.documentRegistry = new DocumentRegistry(layoutApplication);
        this.autoContentUpdater = new AutoContentUpdater(this);
        this.lockingViolationHandler = new LockingViolationHandler(layoutApplication, this);
        this.placementChangeHandler = new PlacementChangeEventHandler(layoutApplication,this);
        this.autoContentFlagUpdater = new EvtatorTagUpdater.AutoContentFlagUpdater(this);
    }

    /**
     * Creates the permission manager and window controller first. Then it subscribes to the shared
     * event handler, when one exists, and adds itself as a LayoutListener, so that
     * layoutDocumentSelectionChanged and layoutDocumentClosing forward into the document registry.
     */
    void init() {
        this.permissionManager = layoutApplication.createPermissionManager();
        this.layoutWindow = new LayoutQueryWindowController(layoutApplication);

        LayoutAppEventHandler eventHandler = ((RenderingApplication) RenderingApplication.getInstance()).getLayoutAppEventHandler();
        if (eventHandler != null) {
            eventHandler.addLayoutEventListener(this);
        }
        addLayoutListener(this);
    }

    /**
     * Unsubscribes from both listener sources before disposing the helpers, so no later event
     * reaches a disposed registry or updater.
     */
    void dispose() {
        removeLayoutListener(this);
        LayoutAppEventHandler eventHandler = ((RenderingApplication) RenderingApplication.getInstance()).getLayoutAppEventHandler();
        if (eventHandler != null) {
            eventHandler.removeLayoutEventListener(this);
        }
        this.autoContentUpdater.dispose();
        this.autoContentFlagUpdater.dispose();
        this.documentRegistry.dispose();
    }

    LayoutApplication getLayoutApplication() {
        return layoutApplication;
    }

    public DocumentRegistry getDocumentRegistry() {
        return documentRegistry;
    }

    private String getName() {
        return layoutApplication.getName();
    }

    void addLayoutListener(LayoutListener listener) {
        // Logs the class name and hash code so that matching add and remove calls can be paired in
        // a trace.
        logger.finer("addLayoutListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        listeners.addListener(listener);
    }

    void removeLayoutListener(LayoutListener listener) {
        logger.finer("removeLayoutListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        listeners.removeListener(listener);
    }

    LayoutPermissionManager getPermissionManager() {
        return permissionManager;
    }

    final boolean isOnline() {
        return isOnline;
    }

    private void setOnline(boolean online) {
        isOnline = online;
    }

    LayoutQueryWindowController getLayoutWindowController() {
        return layoutWindow;
    }

    /**
     * Sets the layout plugin online. The plugin is started - if it is not already running - and connection to the plugin is set up.<br>
     * If already online (and the registered application is still running), calling this is a no-operation.
     * @throws LayoutException If an error occurs when trying to register at the layout application.
     * @throws UserCancelledException If the user cancels waiting until the plugin is up and running.
     */
    public void online() throws LayoutException, UserCancelledException {
        // This method blocks while the external process starts and while it polls with sleeps, so
        // running it on the event dispatch thread would freeze the UI.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("online called in EventDispatchThread");
        }
        // getCurrentActionEx requires a current action to exist. The caller must also be running
        // in that action's own thread, otherwise an IllegalStateException is thrown.
        Action action = layoutApplication.getCurrentActionEx();
        if (Thread.currentThread() != action.getThread()) {
            throw new IllegalStateException("online called from within wrong thread");
        }

        RMIHostsConfig.VirtualFilesystemDef vfsDef;
        try {
            // Runs on every call, even when already online. Any failure while looking up the host
            // definition or creating the virtual file system is wrapped into a LayoutException
            // with the key vfs_create_error_client.
            vfsDef = appSession.getRMIConnection().getHost().getVirtualFsDef();
            if (vfsDef != null) {  // always has virtual system if c'share vfs management enable
                VFileSystemFactory.getOrCreateVirtualFsEx();
            }
        } catch (Throwable e) {
            throw new LayoutException(e, "vfs_create_error_client", e.getMessage());
        }

        // to establish a connection during the online process, the prog-id may be read from the preferences
        if (AppEnvironment.isWindows() && !layoutApplication.isServerMode()) {
            // The prog-id is applied only when the preference attribute version-in-windows is true
            // and both the preference value and the current process id exist. Otherwise the
            // process id keeps its existing prog-id.
            AXml prefXml = layoutApplication.getPreferencesXml();
            if (prefXml != null && prefXml.getAttrBoolean("version-in-windows", false)) {
                String progId = prefXml.getAttr("prog-id");
                LayoutProcessId currentProcessId = layoutApplication.getCurrentProcessId();
                if (currentProcessId != null && progId != null) {
                    currentProcessId.setProgId(progId);
                    logger.info("going online with progID " + progId + " set from preferences");
                }
            }
        }

        // When already online, a round trip with a dummy command checks that the same application
        // process is still there. After the first check in a lock cycle, the method returns at
        // once.
        if (isOnline()) {
            // check at least once, in i.e. check if same application version is still installed - not after every action, just once per session
            if (haveCheckedApplicationVersion) {
                return;
            }
            haveCheckedApplicationVersion = true;
            // don't go offline if we are already online, but get new application version and session ID from server
            try {
                LayoutProcessId currentProcessId = layoutApplication.getCurrentProcessIdEx();
                LayoutMessage message = layoutApplication.createMessage();
                message.appendDummyCommand(currentProcessId);  // make sure getting outbox from plugin

                layoutApplication.executeMessage(message, currentProcessId, false, false, 10);

                // A throwaway dummy id receives the versions read from the reply, which leaves the
                // current process id untouched so the two can be compared.
                LayoutProcessId newProcessId = LayoutProcessId.createDummy();
                layoutApplication.readApplicationAndInterfaceVersion(message, newProcessId);

                LayoutProcessId oldProcessId = currentProcessId;
                boolean hasChanged = false;

                // Example: an old session "A" and a new session "B" count as changed. The same
                // non-empty session on both sides counts as unchanged and returns. Two empty
                // sessions fall back to comparing app versions, so 10.1 against 11.0 counts as
                // changed.
                if (!oldProcessId.getSessionId().equals(newProcessId.getSessionId())) {
                    hasChanged = true;
                } else if (newProcessId.getSessionId().length() == 0) {
                    // no session id - compare the application versions
                    VersionNumber currentAppVersion = oldProcessId.getAppVersion();
                    VersionNumber newAppVersion = newProcessId.getAppVersion();
                    hasChanged = !currentAppVersion.equals(newAppVersion);
                }
                if (!hasChanged) {
                    return;
                }
                logger.warning("layout application process " + layoutApplication.getName() + " has changed: " + newProcessId.getAppVersion() + " - must register again");
            } catch (Throwable e) { // LayoutException
                logger.warning(e.getMessage() + " - try to start and register again");
            }
            // session ID or application version has changed, so must go through registration
            offline(false);
        }
        // Boolean.getBoolean reads a JVM system property. On a Macintosh the property
        // evtator.javaclient.macapp must be set to true, or going online fails here.
        if (AppEnvironment.isMacintosh() && !Boolean.getBoolean("evtator.javaclient.macapp")) {
            throw new LayoutException("Application version of JavaClient is required for using the layout\n" +
                "asset application under Mac OS X");
        }

        Progress progress = layoutApplication.getProgress();
        // Both calls reach the same Progress object, which is switched to indeterminate because no
        // step count is known.
        layoutApplication.getProgress().setIndeterminate(true);
        boolean isStarted = false;

        // checkPlugins may already have started the application. Its result stops the block below
        // from starting it a second time.
        isStarted = checkPlugins();

        progress.progressLog("layout-application-online");
        try {
            LayoutProcessId currentProcessId = layoutApplication.getCurrentProcessIdEx();

            if (!isStarted) {
                // start and register with app - if not already started
                progress.progressLog("layout-application-starting", getName() );
                // After starting, the thread pauses 500 ms. An interrupt during that pause is
                // turned into UserCancelledException(true).
                layoutApplication.getNativeUtil().startLayoutApplication(currentProcessId, layoutApplication);
                try {
                    // sleep, give the server-layout-application time to stabilize
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new UserCancelledException(true);
                }
            }

            // update the network socket connection in LayoutAppCommunication
            try {
                // Refreshes the socket connection for the current process id, then initializes the
                // event handler and attaches it to that connection. Any failure becomes a
                // layout-manager-init LayoutException.
                LayoutAppCommunication layoutAppCommunication = layoutApplication.getAndUpdateLayoutAppCommunication(layoutApplication.getCurrentProcessIdEx());
                LayoutAppEventHandler eventHandler = ((RenderingApplication) RenderingApplication.getInstance()).getLayoutAppEventHandler();
                if (eventHandler != null) {
                    eventHandler.init();
                    layoutAppCommunication.setEventHandler(eventHandler);
                }
            } catch (Throwable e) { // LayoutException
                throw new LayoutException(e, "layout-manager-init", "cannot initialize LayoutManager", e);
            }

            // One message batches the register command, added only when the session is online,
            // with the document-list command. The doc-list key path is captured before execution
            // so that its section of the reply can be located afterwards.
            LayoutMessage message = layoutApplication.createMessage();

            // register only if the session is online
            if (appSession.isOnline()) {
                message.appendCmdRegister("CwJC", layoutApplication.getNativeUtil().getPid());
            }

            AXml docListCmdXml = message.appendCmdDocList().getXml();
            String docListKeyPath = docListCmdXml.getKey() + ".documents";

            layoutApplication.executeMessage(message);

            LayoutProcessId processId = layoutApplication.getCurrentProcessIdEx();
            // The versions from the reply are written into the current process id and then
            // checked. A mismatch shows an error dialog and is turned into UserCancelledException,
            // which the outer catch handles like any other failure.
            layoutApplication.readApplicationAndInterfaceVersion(message, processId);
            layoutApplication.addApplicationVersionInfo(processId);
            try {
                layoutApplication.checkApplicationVersion(processId.getAppVersion());
                layoutApplication.checkInterfaceVersion(processId.getAppVersion(), processId.getInterfaceVersion());
            } catch (LayoutException e) {
                DialogFactory.showErrorDialog(null, e.getMessage(), layoutApplication.getCurrentActionEx().getActiveAction().getOwnerWindowComponent());
                throw new UserCancelledException();
            }

            logger.info("registered with layout application " + processId.getName() + " version " + processId.getAppVersion() + " (plugin " + processId.getInterfaceVersion() + ")");

            // Reads the document list from the same reply, using the key path built before
            // execution.
            documentRegistry.rebuildFromDocList(message, docListKeyPath);

            // must register the port of the interface plugin in layout application
            int httpServerPort = AbstractApplication.getInstance().getHttpServerPort();
            // Passes the local HTTP server port of this client to the plugin in the external
            // application.
            layoutApplication.configurePlugin(currentProcessId, httpServerPort);

            // auto-evtator must be handled after configure plugin to detect if auto-evtator is supported by plugin
            // if auto-evtator plugin option is set and application is indesign then start checking for missing tags
            if ("indesign".equals(layoutApplication.getID()) && layoutApplication.getPreferencesXml().getAttrBoolean("auto-evtator-tags", false)) {
                // Tag checking starts only for the application id matched above, and only when the
                // auto-evtator-tags preference is true. offline() stops it again.
                autoContentFlagUpdater.startCheckingEvtatorTags();
            }

            // The flag is set and listeners are notified only after every earlier step has
            // succeeded.
            setOnline(true);
            logger.info("online state: online");
            fireOnlineStateChanged();
        }
        catch (Throwable e) { // LayoutException
            // Any failure, including UserCancelledException, first resets the online flag and then
            // goes through throwLayoutException.
            setOnline(false);
            LayoutException.throwLayoutException(e);
        }
    }

    /**
     * Does nothing and returns false unless the application supports plugin checks. Otherwise it
     * starts the application, waits for a running supported process and lets the installer inspect
     * that process's plugins. It returns true when the application was started here. Apart from
     * normal completion, it leaves only through UserCancelledException.
     */
    private boolean checkPlugins() throws UserCancelledException {
        boolean isStarted = false;
        try {
            if (layoutApplication.isCheckPluginsSupported()) {
                LayoutProcessId currentPrcessId = layoutApplication.getCurrentProcessIdEx();
                Progress progress = layoutApplication.getProgress();

                progress.progressLog("layout-application-starting", getName() );
                layoutApplication.getNativeUtil().startLayoutApplication(currentPrcessId, layoutApplication);
                isStarted = true;

                progress.progressLog("layout-application-check-plugins" );
                PluginInstaller installer = new PluginInstaller();
                // wait until a running process of a supported application is found
                boolean found = false;
                LayoutProcessId foundUnsupportedProcessId = null;
                Collection<LayoutProcessId> processIds = layoutApplication.getSupportedApplicationIds(false);

                // Polls up to 20 rounds with 500 ms between them, so it waits about 10 seconds at
                // most. Every id is checked in each round, so several running supported processes
                // can all be added to the installer.
                for (int i = 0; i < 20; ++i){
                    for (LayoutProcessId processId: processIds){
                        logger.fine("checking for " + processId.toShortString());
                        if (layoutApplication.getNativeUtil().checkForRunningProcess(processId, false)) {
                            // Example: with a minimum of 5, a running process whose major version
                            // is 4 is remembered and skipped. It is reported only if no supported
                            // process was found in the same round.
                            if (processId.getMajorVersion() < layoutApplication.getMinSupportedLayoutApplicationVersion()) {
                                foundUnsupportedProcessId = processId;
                                continue;
                            }
                            found = true;
                            addApplication(installer, processId);
                        }
                    }
                    if (found) {
                        break;
                    }
                    if (foundUnsupportedProcessId != null) {
                        String msg = appSession.getLocalizedString("error-LayoutAssetApplication.application-version-no-longer-supported", layoutApplication.getStorageAppVersionDescription(foundUnsupportedProcessId.getAppVersion()));
                        DialogFactory.showErrorDialog(null, msg, layoutApplication.getCurrentActionEx().getActiveAction().getOwnerWindowComponent());
                        throw new UserCancelledException();
                    }
                    logger.fine("running application not yet ready; sleeping...");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        throw new UserCancelledException(true);
                    }
                }
                // Finding no process after all rounds is only logged. The plugin check below still
                // runs, on whatever applications were added.
                if (!found){
                    logger.warning("running application " + currentPrcessId.getName() + " not found");
                }
                List<PluginInstaller.InstallerResult> installerResult = installer.checkPlugins();
                // Any installer result makes showPluginInfoDialog show its dialog and then abort
                // with UserCancelledException. An empty list lets online() continue.
                if (!installerResult.isEmpty()) {
                    showPluginInfoDialog(installerResult);
                }
            }
        } catch (UserCancelledException e) {
            throw e;
        } catch (AuthorizationFailedException e) {
            logger.warning("Cannot update/install plugins: authorization failed");
            throw new UserCancelledException();
        } catch (Throwable e) {
            String message = appSession.getLocalizedString("error-layout-application-cannot-update-plugins");
            Exception ex = new Exception(message, e);
            showExceptionDialog(ex);
            throw new UserCancelledException();
        }
        return isStarted;
    }


    /**
     * Shows the installer results in a table and then always aborts the current action by throwing
     * UserCancelledException.
     */
    private void showPluginInfoDialog(List<PluginInstaller.InstallerResult> installerResult) throws UserCancelledException {
        Action action = layoutApplication.getCurrentActionEx();
        boolean mustInstallManually = false;
        boolean haveInstalledAutomatically = false;
        // Any status that must be disabled, installed or updated means manual work. Any other
        // status counts as an automatic install. Example: results with statuses MUST_BE_UPDATED
        // and one other status produce the manual message, the restart note and the aborted note.
        for (PluginInstaller.InstallerResult info: installerResult) {
            if (info.status == PluginInstaller.PluginStatus.MUST_BE_DISABLED ||
                    info.status == PluginInstaller.PluginStatus.MUST_BE_INSTALLED ||
                    info.status == PluginInstaller.PluginStatus.MUST_BE_UPDATED) {
                mustInstallManually = true;
            } else {
                haveInstalledAutomatically = true;
            }
        }

        String title = appSession.getLocalizedString("plugin-installer-dialog-title", getName());
        String message = mustInstallManually ?
                appSession.getLocalizedString("plugin-installer-dialog-message-update-manually") :
                appSession.getLocalizedString("plugin-installer-dialog-message-update-automatically");
        if (haveInstalledAutomatically) {
            message += " " + appSession.getLocalizedString("plugin-installer-dialog-message-restart-layout-applications");
        }
        message += " " + appSession.getLocalizedString("plugin-installer-dialog-message-action-aborted");
        // The assembled text is escaped and wrapped in html tags, so the dialog label renders it
        // as HTML.
        message = MiscUtilities.escapeHtml("<html>", message, "</html>");

        SimpleTableModel<PluginInstaller.InstallerResult> model = new TableModel(appSession, installerResult);
        // Hides the action's progress display before the dialog opens.
        action.hide();

        TableInfoDialog.showDialog(appSession, action.getOwnerWindowComponent(), title, message, model, false, true, new Dimension(800,300));
        throw new UserCancelledException();
    }

    /**
     * Table model with three fixed column keys. The display names are localized once, at
     * construction, and the rows are copied into the model's own list.
     */
    private static final class TableModel implements SimpleTableModel<PluginInstaller.InstallerResult> {
        private final String COLUMN_KEYS[] = new String[] {
                "plugin-name", "status", "plugin-path"
        };
        private final String COLUMN_NAMES[];

        private final ApplicationSession appSession;
        private final ArrayList<PluginInstaller.InstallerResult> items;

        TableModel(ApplicationSession appSession, Collection<PluginInstaller.InstallerResult> items) {
            this.COLUMN_NAMES = new String[] {
                    appSession.getLocalizedString("plugin-installer-columntitle-plugin-name"),
                    appSession.getLocalizedString("plugin-installer-columntitle-status"),
                    appSession.getLocalizedString("plugin-installer-columntitle-plugin-path")
            };
            this.appSession = appSession;
            this.items = new ArrayList<PluginInstaller.InstallerResult>(items);
        }

        @Override
        public String[] getColumnKeys() {
            return COLUMN_KEYS;
        }

        @Override
        public String[] getColumnNames() {
            return COLUMN_NAMES;
        }

        @Override
        public Object getColumnValue(PluginInstaller.InstallerResult row, String columnKey) {
            // Maps each column key to a field of the row. An unknown key yields null.
            if ("plugin-name".equals(columnKey)) {
                return row.pluginFilePath.getName();
            } else
            if ("plugin-path".equals(columnKey)) {
                return row.pluginFilePath.getAbsolutePath();
            } else
            if ("status".equals(columnKey)) {
                return row.status.toDialog(appSession);
            }
            return null;
        }

        @Override
        public List<PluginInstaller.InstallerResult> getRows() {
            return items;
        }

        @Override
        public int[] getColumnWidths() {
            return new int[] { -2, -2, -2 };
        }

        @Override
        public Class<?>[] getColumnClasses() {
            return new Class[] { String.class, String.class, String.class };
        }
    }

    /**
     * Hides the action, then shows the exception dialog on the EDT, either directly or through
     * invokeAndWait. invokeAndWait blocks the calling thread until the dialog returns. An
     * interrupt while waiting becomes UserCancelledException(true), and afterwards the action is
     * shown again.
     */
    private void showExceptionDialog(final Exception ex) throws UserCancelledException {
        final Action action = layoutApplication.getCurrentActionEx();
        action.hide();
        if (SwingUtilities.isEventDispatchThread()) {
            ExceptionDialog.showDialog((AppWindow) action.getOwner(), ex, "", logger);
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        ExceptionDialog.showDialog((AppWindow) action.getOwner(), ex, "", logger);
                    }
                });
            } catch (InterruptedException e1) {
                throw new UserCancelledException(true);
            } catch (InvocationTargetException e1) {
            }
        }
        action.show(200);
    }

    /**
     * Registers the application folder with the installer only when it can be resolved and is an
     * existing directory. Otherwise it logs a warning, and that process is left out of the plugin
     * check.
     */
    private void addApplication(PluginInstaller installer, LayoutProcessId processId) {
        final FileBase applicationDir = layoutApplication.getNativeUtil().getApplicationFolder(processId);

        logger.info("found running application " + processId.getName() + " (" + processId.toShortString() + "): path=" + applicationDir);
        if (applicationDir == null) {
            logger.warning("cannot detect installation path of application " + processId.getName());
        } else if (!applicationDir.isDirectory()) {
            logger.warning("installation directory of application " + processId.getName() + " does not exist: " + applicationDir);
        } else {
            installer.addApplication(processId, applicationDir);
        }
    }

    /**
     * Unregisters from LayoutApplication and sets it off-line.
     */
    void offline(boolean doUnregister) throws PluginException, UserCancelledException {
        // Returns at once when already offline, so repeated calls, including those from quit
        // events, do nothing.
        if ( ! isOnline()) {
            return;
        }
        logger.finer("offline - start");
        layoutApplication.getProgress().progressLog("layout-application-offline");

        try {
            // Clears the registry first. A failed unregister is only logged, so the rest of the
            // teardown still runs. The finally block keeps the flag false even when stopping the
            // communication or notifying the listeners throws.
            documentRegistry.clear();

            if (doUnregister) {
                try {
                    unregister();
                } catch (LayoutException e) {
                    logger.warning("can't unregister with layout application: " + e.getMessage());
                }
            }
            autoContentFlagUpdater.stopCheckingEvtatorTags();
            layoutApplication.stopLayoutAppCommunication();
            setOnline(false);
            logger.info("online state: offline");
            fireOnlineStateChanged();
        } finally {
            setOnline(false);
        }
        logger.finer("offline - finished");
    }

    /**
     * Sends a single unregister command. A LayoutException from it reaches offline(), which logs
     * it.
     */
    private void unregister() throws PluginException, UserCancelledException {
        logger.finer("unregister - start");
        LayoutMessage message = layoutApplication.createMessage();
        message.appendCmdUnregister();
        layoutApplication.executeMessage(message);
        logger.info("unregistered from layout application " + getName());
        logger.finer("unregister - finished");
    }

    private void fireOnlineStateChanged() {
        // Copies the flag before scheduling, so listeners see the value as it was when firing,
        // even if the flag changes before invokeLater runs. The loop runs synchronously on the EDT
        // and is queued from any other thread.
        final boolean isOnline = isOnline();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (LayoutListener listener : listeners) {
                    listener.layoutOnlineStateChanged(isOnline);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Activate the instance window when the action (on LayoutApplication instances) has ended.
     */
    void activateApplicationAtEndOfAction() {
        // Attaches a one-off listener to the top-level action. When that action reaches COMPLETED,
        // the application is locked, activated with start-if-not-running enabled, and unlocked. A
        // cancelled lock skips the activation.
        Action action = layoutApplication.getCurrentActionEx().getTopLevelAction();
        action.addStateListener(new ActionStateListener() {
            @Override
            public boolean invokeOnEDT() {
                return false;
            }

            @Override
            public boolean invokeAndWait() {
                return false;
            }

            @Override
            public void stateChanged(Action action, Action.ActionState newState) {
                if (newState == Action.ActionState.COMPLETED) {
                    try {
                        layoutApplication.lockApplication(action);
                    } catch (UserCancelledException e) {
                        return;
                    }
                    try {
                        iActivateApplication(true);
                    } finally {
                        unlockApplication(action);
                    }
                }
            }
        });
    }

    /**
     * A UserCancelledException while locking returns silently. unlockApplication in the finally
     * block also applies any selection queued while the lock was held.
     */
    void activateApplication(Action action, boolean startIfNotRunning) {
        try {
            layoutApplication.lockApplication(action);
        } catch (UserCancelledException e) {
            return;
        }
        try {
            iActivateApplication(startIfNotRunning);
        } finally {
            unlockApplication(action);
        }
    }

    /**
     * Does nothing while offline. It activates the application either through the activate command
     * or, on a Macintosh without that command, through an Apple event. Success fires an activation
     * event. On failure it only logs when startIfNotRunning is false; otherwise it falls through
     * and reconnects through online().
     */
    private void iActivateApplication(boolean startIfNotRunning) {
        if ( ! isOnline()) {
            return;
        }
        layoutApplication.getCurrentActionEx();
        logger.info("activate layout application " + getName());
        if ( ! layoutApplication.isActivateCommandSupported()) {
            if ( ! AppEnvironment.isMacintosh()) {
                logger.warning("don't know how to activate layout application " + getName());
                return;
            }
            // Without the activate command, only a Macintosh has a fallback. Every other platform
            // logs a warning and returns without activating.
            AppleEvent event = new AppleEvent("misc", "actv", layoutApplication.getMacAppHandles().getCreator(), false);
            try {
                event.send(layoutApplication.getMessageTimeoutSec());
                fireApplicationActivationChanged(true);
                return;
            } catch (Exception e) {
                if (!startIfNotRunning) {
                    logger.log(Level.SEVERE, "Cannot activate layout application", e);
                    return;
                }
                logger.log(Level.SEVERE, "Failed to send AppleEvent activating layout app", e);
            }
        } else {
            try {
                LayoutMessage message = layoutApplication.createMessage();
                message.appendCmdActivate();
                layoutApplication.executeMessage(message);
                logger.finer("layout application brought to foreground");
                fireApplicationActivationChanged(true);
                return;
            } catch (Throwable e) {
                if (!startIfNotRunning) {
                    logger.log(Level.SEVERE, "Cannot activate layout application", e);
                    return;
                }
                logger.log(Level.SEVERE, "Layout process not found - open new connection", e);
            }
        }
        // Clearing the flag makes online() skip the already-online probe and do a full start and
        // registration.
        setOnline(false);
        try {
            online();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Cannot activate layout application", e);
        }
    }

    /**
     * Sends the activation state as an ActivateEvent through the shared event handler. Nothing is
     * sent when that handler is absent.
     */
    private void fireApplicationActivationChanged(boolean isActivated) {
        LayoutAppEventHandler eventHandler = ((RenderingApplication) RenderingApplication.getInstance()).getLayoutAppEventHandler();
        if (eventHandler != null) {
            ActivateEvent event = new ActivateEvent(layoutApplication, isActivated);
            eventHandler.fireLayoutEvent(event);
        }
    }

    @Override
    public void handleLayoutEvent(final LayoutEvent event) {
        // The event handler is shared, so events addressed to another application instance are
        // dropped before anything is dispatched.
        if (event.getForApplication() != layoutApplication) {
            return;
        }
        if (event.getType() == "selectionchange") {
            // Only remote selection changes are applied. Internal ones come from
            // fireDocumentSelectionChanged after the selection was already set, and applying them
            // again would only repeat that work.
            if ( !((SelectionChangeEvent) event).isInternalEvent()) {
                // remotely set selection - could be different from the current AppProxy selection, so we must adjust it
                _setCurrentDocumentSelection( ((SelectionChangeEvent) event).getSelection() );
            }
        } else if (event.getType() == "docclosing") {
            // for example: the user of InDesign has closed the currently selected document; we check if the
            // current document selection was set for this document - and remove the selection if so
            _updateCurrentDocumentSelectionOnDocumentClose((DocClosingEvent) event);
        } else if (event.getType() == "drop") {
            handleDrop((DropEvent) event);
        } else if (event.getType() == "quit") {
            try {
                offline(false);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Layout application can't go offline:", e);
            }
        } else if (event.getType() == "locking-violation") {
            lockingViolationHandler.handleEvent((LockingViolationEvent) event);
        } else if (event.getType() == "placement-change") {
            placementChangeHandler.handleEvent((PlacementChangeEvent) event);
        }
        // Every event for this application, including types not handled above, is passed to the
        // listeners later on the EDT. That includes this instance, whose listener methods update
        // the document registry.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                event.notifyListeners(listeners);
            }
        });
    }

    /**
     * Uses the global drag source info to find the dragged transferable and the window the drag
     * started in. A template drop first applies the template to the target document and then drops
     * the first resulting asset. Any other drop goes straight to the drop action. Errors are only
     * logged.
     */
    private void handleDrop(final DropEvent dropEvent) {
        try {
            DragSourceInfo dragSourceInfo = DnDContext.getDragSourceInfo();
            if (dragSourceInfo == null) {
                logger.warning("handleDrop: no dragSourceInfo!");
                return;
            }
            if (dragSourceInfo.getTransferable() == null) {
                logger.warning("handleDrop: no transferable!");
                return;
            }
            final AppWindowBase dragWindow = WindowRegistry.resolveAppWindow(
                SwingUtilities.getWindowAncestor(dragSourceInfo.getDragOrigin().getComponent()) );

            Transferable transferable = dragSourceInfo.getTransferable();
            AssetRef dragAssetRefs[] = getAssetsFromTransferable(transferable);
            // Example: a transferable of another type with no template content yields an empty
            // asset array, so the drop is logged and ignored.
            if (dragAssetRefs.length == 0 && !TemplateUtil.isTemplate(transferable)) {
                logger.info("drop - with no assets: " + dragSourceInfo.getTransferable().getClass().getName());
                return;
            }

            if (TemplateUtil.isTemplate(transferable)) {
                AssetRef myTemplateAssetRef = TemplateUtil.getTransferredAsset(transferable);
                // Stops the drop when the template asset's state is UNDEFINED, which is taken to
                // mean it is not in the database.
                Check.isTrue(myTemplateAssetRef.getAsset().getState() != AssetBase.AssetState.UNDEFINED, "template asset not found in database");

                AssetRef layoutAssetRef = layoutApplication.getDocumentAssetRef(dropEvent.getDocument(), 0);

                ApplyTemplateAction action = new ApplyTemplateAction(appSession, myTemplateAssetRef, layoutAssetRef, AssetTyping.AssetRelSubType.USER);
                action.setActionController(AbstractApplication.getInstance().getActionController());

                action.addStateListener(new ActionStateListener() {
                    @Override
                    public void stateChanged(Action action, Action.ActionState newState) {
                        if (newState == Action.ActionState.COMPLETED) {
                            // Only the first result asset of the completed template action is
                            // passed on to the drop action.
                            AssetRef[] result = ((ApplyTemplateAction) action).getResultAssetRefs();
                            AssetRef[] newAssetRef = new AssetRef[1];
                            newAssetRef[0] = result[0];


                            doLayoutDropActionForAssets(dropEvent, newAssetRef, dragWindow);
                        }
                    }

                    @Override
                    public boolean invokeAndWait() {
                        return false;
                    }

                    @Override
                    public boolean invokeOnEDT() {
                        return false;
                    }
                });
                ActionManager.execute(action);
            } else {
                doLayoutDropActionForAssets(dropEvent, dragAssetRefs, dragWindow);
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Can't handle drop", e);
        }
    }

    /**
     * Stores the dragged assets on the event. When the source window is unknown, it falls back to
     * the last activated main window. With a window, the drop action gets an owner, a progress
     * dialog and a state listener; without one, it runs with null for both.
     */
    private void doLayoutDropActionForAssets(DropEvent dropEvent, AssetRef[] dragAssetRefs, AppWindowBase dragWindow) {
        dropEvent.setDragSourceAssetRefs(dragAssetRefs);
        if (dragWindow == null) {
            dragWindow = WindowManager.getInstance().getLastActivatedMainWindow();
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.info("drop - dragAssets=" + Arrays.toString(dragAssetRefs) + ", dragWindow=" + dragWindow);
        }

        LayoutDropAction action = new LayoutDropAction(appSession, dropEvent, true);
        Progress progressDialog = null;
        ActionStateListener stateListener = null;
        if (dragWindow != null) {
            action.setOwner(dragWindow);
            progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(dragWindow, action.getDescription(), action, false);
            stateListener = DefaultActionStateListener.create(dragWindow);
        }
        ActionManager.execute(action, progressDialog, stateListener);
    }

    private AssetRef[] getAssetsFromTransferable(Transferable transferable) {
        // Only these two transferable types carry assets. Any other type yields an empty array,
        // never null.
        if (transferable instanceof AssetTransferable) {
            return ((AssetTransferable)transferable).getTransferAssets();
        } else if (transferable instanceof LayoutDragTransferable) {
            return ((LayoutDragTransferable)transferable).getTransferAssets();
        }
        return new AssetRef[0];
    }

    /**
     * Sets a new current selection. In contrast to {@link #setCurrentDocumentSelection(DocumentSelection)} this method must
     * not fire a "selectionchange" event for the selection update, because the selection change
     * was reported by the contents of an incoming event ({@link #handleLayoutEvent} will call it to update
     * {@link LayoutApplicationInteractive#currentDocumentSelection}.
     *
     * @param selection The new current selection; can be <code>null</code> which means that no document is currently open.
     * @return <code>true</code> if the currently effective selection was changed by this method.
     */
    private boolean _setCurrentDocumentSelection(DocumentSelection selection) {
        // Returns true only when the selection really changed and the application lock is free, so
        // that only then should an event be fired.
        boolean mustFireEvent = false;
        // If another thread holds the application lock, the change is queued instead. null is
        // stored as EMPTY_SELECTION, because a null queue means that nothing is queued.
        // unlockApplication or applicationUnlocked later moves it into currentDocumentSelection.
        // Example: thread T holds the lock and an event brings S, so the queue becomes S and false
        // is returned. When T unlocks, S becomes current and is fired.
        synchronized (layoutApplication.lock) {
            if (layoutApplication.lock.isLockedByOtherThread()) {
                // schedule this selection change (onto queuedSelection) to be applied to currentSelection later when lock is released
                if (currentDocumentSelection != selection) {
                    queuedDocumentSelection = selection != null ? selection : EMPTY_SELECTION;
                } // else selections are the same -> no-op
            } else {
                // Comparison is by identity, so passing the same instance again changes nothing. A
                // new instance, even with equal content, counts as a change.
                if (currentDocumentSelection != selection) {
                    currentDocumentSelection = selection;
                    // When the calling thread itself holds the lock, the selection is stored but
                    // no event is fired. unlockApplication fires it once the lock is released.
                    mustFireEvent = !layoutApplication.lock.isLocked();
                } // else selections are the same -> no-op
                // A direct set makes any older queued value out of date, so the queue is dropped.
                queuedDocumentSelection = null;  // queued selection will be the same as the set currentDocumentSelection
            }
        }
        if (mustFireEvent && logger.isLoggable(Level.FINE)) {
            // selection is an immutable instance > no synchronization required
            if (selection == null) {
                logger.fine("selection ---> no document open");
            } else {
                logger.fine("selection ---> " + selection);
            }
        }
        return mustFireEvent;
    }

    /**
     * Clears the selection only when the closed document is the one selected. A missing uid clears
     * it unconditionally. The return value of _setCurrentDocumentSelection is ignored, so no
     * internal selection event is fired on this path.
     */
    private void _updateCurrentDocumentSelectionOnDocumentClose(DocClosingEvent event) {
        String uid = event.getDocumentUid();
        if (uid == null) {
            // no document uid reported - clear the selection
            _setCurrentDocumentSelection(null);
            return;
        }
        synchronized (layoutApplication.lock) {
            DocumentSelection currentSelection = currentDocumentSelection;
            // While another thread holds the lock, the queued selection is the one that will
            // become current, so it is the one checked against the closed document.
            if (layoutApplication.lock.isLockedByOtherThread() && queuedDocumentSelection != null) {
                currentSelection = queuedDocumentSelection;
            }
            if (currentSelection == null || currentSelection == EMPTY_SELECTION) {
                return;
            }
            LayoutDocument document = currentSelection.getDocument();
            if (document == null) {
                return;
            }
            // The nested call takes the same monitor again, which Java allows because monitors are
            // reentrant.
            if (uid.equals(document.getUid())) {
                // the currently selected document was closed
                _setCurrentDocumentSelection(null);
            }
        }
    }

    /**
     * A volatile read taken without the lock. It can be null, meaning no document is open.
     */
    DocumentSelection getCurrentDocumentSelection() {
        return currentDocumentSelection;
    }

    /**
     * Sets a new current selection.<br>
     * If the effective selection changed and the {@link LayoutAppEventHandler} is configured, a selection-change event is fired.
     *
     * @param selection The new current selection; can be <code>null</code> which means that no document is currently open.
     * @see #_setCurrentDocumentSelection(DocumentSelection)
     */
    void setCurrentDocumentSelection(DocumentSelection selection) {
        // Fires the internal selection event only when _setCurrentDocumentSelection reports an
        // effective change made while the lock was free.
        if ( _setCurrentDocumentSelection(selection) ) {
            fireDocumentSelectionChanged(selection);
        }
    }

    private void fireDocumentSelectionChanged(DocumentSelection selection) {
        LayoutAppEventHandler eventHandler = ((RenderingApplication) RenderingApplication.getInstance()).getLayoutAppEventHandler();
        if (eventHandler != null) {
            SelectionChangeEvent event = new SelectionChangeEvent(layoutApplication, selection);
            // Marked internal so that handleLayoutEvent does not apply it a second time when it
            // comes back through the event handler.
            event.setInternalEvent(true);
            eventHandler.fireLayoutEvent(event);
        }
    }

    /**
     * Returns null when there is no selection or the selection has no document. A failure while
     * resolving the asset is logged and also yields null.
     */
    AssetRef getCurrentDocumentAssetRef() {
        DocumentSelection documentSelection = getCurrentDocumentSelection();
        if (documentSelection == null) {
            return null;
        }
        if (documentSelection.getDocument() == null) {
            return null;
        }
        try {
            return layoutApplication.getDocumentAssetRef(documentSelection.getDocument(), -2);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    void unlockApplication(Action action) {
        // EMPTY_SELECTION is the "do not fire" marker here. It stays in place unless unlock
        // reports true.
        DocumentSelection currentSelection = EMPTY_SELECTION;
        synchronized (layoutApplication.lock) {
            // When unlock reports true, any queued selection becomes current, with EMPTY_SELECTION
            // mapped back to null. The version probe flag is also reset. The event is then fired
            // outside the monitor, even when the selection is null or unchanged. Example: queue
            // EMPTY_SELECTION makes current null and fires a selection of null.
            if (layoutApplication.lock.unlock(action)) {
                if (queuedDocumentSelection != null) {
                    currentDocumentSelection = queuedDocumentSelection != EMPTY_SELECTION ? queuedDocumentSelection : null;
                    queuedDocumentSelection = null;
                }
                currentSelection = currentDocumentSelection;
                haveCheckedApplicationVersion = false;
            }
        }
        if (currentSelection != EMPTY_SELECTION) {
            fireDocumentSelectionChanged(currentSelection);
        }
    }

    /**
     * Applies a queued selection after the application was unlocked.
     * @return currentDocumentSelection
     */
    DocumentSelection applicationUnlocked() {
        // Applies the queue the same way as unlockApplication, but without taking the lock's
        // monitor and without firing an event. It returns the resulting current selection.
        if (queuedDocumentSelection != null) {
            currentDocumentSelection = queuedDocumentSelection != EMPTY_SELECTION ? queuedDocumentSelection : null;
            queuedDocumentSelection = null;
        }
        haveCheckedApplicationVersion = false;
        return currentDocumentSelection;
    }

    /**
     * Sets a new current selection for the layout application.<br>
     * If the effective selection changed and the {@link LayoutAppEventHandler} is configured, a selection-change event is fired.
     *
     * @param xml The XML with all document related information.
     * @param documentKey The path inside the XML which points to the document data.
     * @see #_setCurrentDocumentSelection(DocumentSelection)
     */
    void setCurrentDocumentSelection(AXml xml, String documentKey) {
        // Builds a document from the XML found under the given key. Its selection then goes
        // through the normal set-and-fire path.
        LayoutDocument document = layoutApplication.createDocument(LayoutDocument.findDocumentXmlByKeyEx(xml, documentKey) );
        setCurrentDocumentSelection(document.createSelection() );
    }

    /**
     * Asks the layout application for its current selection.
     *
     * @return The reported selection, or <code>null</code> if offline or no document is open.
     * @throws PluginException
     * @throws UserCancelledException
     */
    DocumentSelection getReportedSelection() throws PluginException, UserCancelledException {
        // Returns null while offline without contacting the application. A reported document with
        // an empty name means that no document is open, which also yields null.
        if ( ! isOnline()) {
            return null;
        }

        logger.info("getReportedSelection - start");
        LayoutMessage message = layoutApplication.createMessage();
        LayoutMessage.ReportCommand command = message.appendCmdReportSelection("Df");
        layoutApplication.executeMessage(message);

        LayoutDocument document = layoutApplication.createDocument(LayoutDocument.findDocumentXmlByKeyEx(
            message.getOutputXml(), command.getDocumentKey()) );

        logger.info("getReportedSelection - finished");

        if (document.getName().length() == 0) {
            return null;
        }
        return document.createSelection();
    }

    /**
     * Sends the same selection report request, but returns the raw document XML instead of
     * building a selection. It also returns null while offline.
     */
    AXml getSelectionReportXml() throws PluginException, UserCancelledException {
        if ( ! isOnline()) {
            return null;
        }
        LayoutMessage message = layoutApplication.createMessage();
        LayoutMessage.ReportCommand command = message.appendCmdReportSelection("Df");
        layoutApplication.executeMessage(message);
        return LayoutDocument.findDocumentXmlByKeyEx(message.getOutputXml(), command.getDocumentKey());
    }

    /**
     * Works on a snapshot of the selection. It returns without adding anything when the selection
     * or the document is null, or when the selection belongs to a document with another uid. The
     * selected boxes are matched against the document's own elements, so the result holds those
     * instances. Matches are appended; result is not cleared first.
     */
    void getCurrentSelectedBoxes(LayoutDocument document, Collection<LayoutElementBox> result) {
        DocumentSelection selection = currentDocumentSelection;  // copy to avoid synchronization
        if (selection == null || document == null) {
            return;
        }
        if ( !document.getUid().equals(selection.getDocument().getUid()) ) {
            return; // selection is set for an other document
        }

        ArrayList<LayoutElementBox> selectedBoxes = new ArrayList<LayoutElementBox>();
        selection.getSelectedBoxes(selectedBoxes);

        ArrayList<LayoutElement> tmpResult = new ArrayList<LayoutElement>();
        LayoutDocument.findMatchingElements(document.getElements(), selectedBoxes, tmpResult);

        for (LayoutElement box : tmpResult) {
            result.add((LayoutElementBox)box);
        }
    }

    /**
     * @param result Receives the selected boxes; must not end up empty.
     */
    void getCurrentSelectedBoxesEx(LayoutDocument document, Collection<LayoutElementBox> result) throws LayoutException {
        // Only an empty result throws. If the caller passes a collection that already holds
        // entries, this never throws, even when nothing was matched.
        getCurrentSelectedBoxes(document, result);
        if (result.isEmpty()) {
            throw new LayoutException("LayoutAssetApplication.empty-collection", "element collection is empty");
        }
    }

    /**
     * Asks the application for a report of its front document using the given options. There is no
     * online check here, so the request is always sent.
     */
    LayoutDocument getFrontDocumentReport(LayoutMessage.ReportOptions options) throws PluginException, UserCancelledException {
        logger.info("report front document [expandMode=" + options.reportMode + "] - start");
        LayoutMessage message = layoutApplication.createMessage();
        LayoutMessage.ReportCommand command = message.appendCmdReportDocument("Df", options);
        layoutApplication.executeMessage(message);
        LayoutDocument resultDocument = layoutApplication.createDocument(LayoutDocument.findDocumentXmlByKeyEx(
            message.getOutputXml(), command.getDocumentKey()) );

        logger.info("report front document [" + resultDocument + "] - finished");

        return resultDocument;
    }

    @Override
    public void layoutApplicationQuit() {
    }

    @Override
    public void layoutOnlineStateChanged(boolean isOnline) {
    }

    /**
     * Only logs the activation state and the current selection, and only when FINE logging is
     * enabled.
     */
    @Override
    public void layoutApplicationActivationChanged(boolean isActivated) {
        if (logger.isLoggable(Level.FINE)) {
            if (!isActivated) {
                logger.fine(layoutApplication.getName() + " deactivated");
            } else {
                DocumentSelection selection = getCurrentDocumentSelection();
                if (selection == null) {
                    logger.fine(layoutApplication.getName() + " activated - no document open");
                } else {
                    logger.fine(layoutApplication.getName() + " activated - selection: " + selection);
                }
            }
        }
    }

    @Override
    public void layoutApplicationRestarted() {

    }

    @Override
    public void layoutDocumentSelectionChanged(SelectionChangeEvent event) {
        // Runs for every selection event that reaches the listeners, whether remote or internal,
        // keeping the registry in step with it.
        documentRegistry.selectionChanged(event);
    }

    @Override
    public void layoutDocumentClosing(DocClosingEvent event) {
        // Removes the closed document from the registry using the uid carried by the closing
        // event.
        documentRegistry.documentClosed(event.getDocumentUid());
    }

    /**
     * Associates a document uid with its asset reference by delegating to the document registry.
     */
    public void registerDocumentAsset(String documentUid, AssetRef assetRef) {
        documentRegistry.registerDocumentAsset(documentUid, assetRef);
    }
}
