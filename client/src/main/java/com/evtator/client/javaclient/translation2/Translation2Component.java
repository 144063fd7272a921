/*
 * Provides a dockable translation editor window. On init it reads a Translation2Model and a
 * training-mode flag from its component context. It then builds a split pane with the segment
 * content pane on the left and a preview with an error status bar on the right. It also registers
 * itself with the context as the asset selection holder, image viewer and asset edit window. Model
 * work runs as WindowTask subclasses passed through scheduleTask, which attaches the shared
 * progress dialog and a listener that refreshes UI actions before handing the task to the model.
 * The tasks' completion handlers then refresh the content pane, asset selection or preview.
 * Check-out, check-in and abort callbacks post their UI work to the Swing event thread and keep
 * the model's checked-out asset ref and the registered selection in step. A lost or re-established
 * connection, or a failed init check, force-closes the window, and dispose removes the listeners
 * that init added.
 */
package com.evtator.client.javaclient.translation2;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.misc.Task;
import com.evtator.client.support.applet.misc.TaskExecutor;
import com.evtator.client.support.applet.misc.TaskProgressListener;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.applet.misc.WindowTask;
import com.evtator.client.support.applet.translation2contentpane.AbbreviationsTable;
import com.evtator.client.support.applet.translation2contentpane.MultiTranslationContentPane;
import com.evtator.client.support.applet.translation2contentpane.TranslationContentControllerDelegate;
import com.evtator.client.support.applet.translation2contentpane.TranslationEnvironment;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.ErrorDialogMessageHandler;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.application.WritableAssetSelection;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.translation2.Translation2Controller;
import com.evtator.client.support.translation2.Translation2Model;
import com.evtator.client.support.translation2.Translation2Util;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetEditWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.ErrorLabel;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Acts as its own controller, asset edit window, image viewer window and task executor. Init
 * registers this same instance with the context for the ImageViewerWindow and AssetEditWindow
 * services.
 */
public class Translation2Component extends AbstractDockableComponent
                                   implements Translation2Controller, AssetEditWindow, ImageScalingUIAction.ImageViewerWindow, TaskExecutor {

    public static final String COMPONENT_KEY = "translation2";

    public static final String WINDOW_KEY_TRAINING_MODE = "translation2-training";

    /**
     * These context property keys are read once in init. The value under PROPERTY_MODEL must be a
     * Translation2Model, or the cast there fails. The training-mode value is converted with
     * TypeConversion.toBoolean.
     */
    protected static final String PROPERTY_MODEL = "model";
    protected static final String PROPERTY_TRAININGMODE = "trainingsmode";
    /**
     * Typed key that uses the same property name as PROPERTY_MODEL.
     */
    public static final Key<Translation2Model> PROPERTY_MODEL_2 = Key.create("model");

    /**
     * Set once in init from the context. Nearly every method reads it without a null check, so
     * none of them may run before init.
     */
    private Translation2Model model;
    private boolean isTrainingMode;

    /**
     * Registered with the context in init. It is reset by init, reload, text asset selection,
     * check-out, check-in and checkout abort. It holds the checked-out text asset while one
     * exists, otherwise the selected text asset.
     */
    private WritableAssetSelection assetSelection;
    private ConnectionObservable connectionObservable;
    /**
     * Kept so that dispose can detach exactly this listener from connectionObservable.
     */
    private ConnectionObserver connectionObserver;

    /**
     * Set to null in dispose; the completion handler of the translation memory update and
     * savePreferences check for that.
     */
    private MultiTranslationContentPane contentPane;
    private Translation2Preview previewPanel;

    private ErrorLabel previewStatusBar;

    /**
     * Actions added through addUIAction. After the context's action controller updates,
     * updateUIActionsInEDT calls refresh on each of them.
     */
    private List<UIAction> uiActions = new ArrayList<>();
    private SplitPane splitPane;

    private AssetEventListener assetEventListener;
    /**
     * Created in init() for this window. scheduleTask attaches it to every task it schedules.
     */
    private TaskProgressListener progressDialog;

    /**
     * Once executeCloseAction sets this, the next check-in or checkout abort closes the window
     * instead of refreshing it.
     */
    private boolean doCloseOnCheckinOrCheckoutabort = false;

    /**
     * Built by InitTask only after all its checks pass. setupContentPane hands it to the content
     * pane, so reload and text asset selection depend on InitTask having completed first.
     */
    private TranslationEnvironment env;
    /**
     * Instance preference key for the content pane's inner divider position. savePreferences
     * writes it and initDividerLocation reads it.
     */
    private static String PREF_KEY_CONTENTPANE_DIVIDER_LOC = "@content-pane-divider-loc";

    private ApplicationSession appSession = ApplicationSession.getSession();


    /**
     * The root panel uses BorderLayout so that init can put the toolbar at NORTH and
     * initComponents can put the split pane at CENTER.
     */
    public Translation2Component() {
        super(new JPanel(new BorderLayout()));
    }

    /**
     * The order here matters. super.init must run first so getContext works. The model must be
     * read before init() and initComponents, which use it. The components must exist before the
     * init task is scheduled, because its completion handler fills contentPane and previewPanel.
     */
    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        this.model = (Translation2Model) getContext().getProperty(PROPERTY_MODEL);
        this.isTrainingMode = TypeConversion.toBoolean(getContext().getProperty(PROPERTY_TRAININGMODE));
        // Sets the locale and creates the progress dialog before any task is scheduled, since
        // scheduleTask attaches that dialog.
        init();
        assetSelection = new AssetSelectionImpl();
        // The initial selection prefers the selected text asset, then the layout asset. With
        // neither, the selection is cleared.
        if (model.getSelectedTextAssetRef() != null) {
            assetSelection.setSelection(new AssetRef[]{model.getSelectedTextAssetRef()}, null, appSession.isOnline());
        } else if (model.getLayoutAssetRef() != null) {
            assetSelection.setSelection(new AssetRef[]{model.getLayoutAssetRef()}, null, appSession.isOnline());
        } else {
            assetSelection.clear();
        }
        context.registerSelection(assetSelection);
        context.registerService(ImageScalingUIAction.ImageViewerWindow.class, this);
        context.registerService(AssetEditWindow.class, this);
        initComponents();

        // Observing the connection lets the window close itself on connection changes; the
        // observer is removed again in dispose.
        connectionObserver = new ConnectionObserver();
        connectionObservable = appSession.getApplication().getConnectionObservable();
        connectionObservable.addConnectionListener(connectionObserver);

        setWindowTitle();

        // This listener goes on the application-wide asset manager, so dispose must remove it or
        // it would outlive the window.
        assetEventListener = new Translation2AssetEventListener(this);
        JavaClientApplication.getInstance().getAssetManager().addListener(assetEventListener);
        // The content pane stays empty until InitTask's completion handler calls setupContentPane.
        scheduleInitTask();
        // Training mode installs its own toolbar set instead of the default one.
        if (isTrainingMode) {
            context.installToolbar("training-mode", getComponent(), BorderLayout.NORTH);
        } else {
            context.installToolbar("default", getComponent(), BorderLayout.NORTH);
        }
    }

    public Translation2Model getModel() {
        return model;
    }

    public boolean isTrainingMode() {
        return isTrainingMode;
    }

    /**
     * The progress dialog is built on the controller's window component, which must be a
     * RootPaneContainer or the cast throws.
     */
    private void init() {
        Localizer.setLocale(appSession.getLocale());
        progressDialog = AppletUtil.createProgressDialog((RootPaneContainer) getController().getWindowComponent());
    }

    /**
     * Builds the static layout only; segment content is filled in later by the tasks through
     * setupContentPane.
     */
    private void initComponents() {
        TranslationContentControllerDelegate controllerDelegate = new ContentControllerDelegateImpl(this);
        contentPane = new MultiTranslationContentPane(controllerDelegate, isTrainingMode, model.isPlainText());
        previewPanel = new Translation2Preview(this);

        previewStatusBar = new ErrorLabel();
        // Starts the status bar with the blank message used for the no-error state.
        setupPreviewStatusBar(null, null);

        JPanel rhsPanel = new JPanel(new BorderLayout());
        rhsPanel.add(new EScrollPane(previewPanel), BorderLayout.CENTER);
        rhsPanel.add(previewStatusBar, BorderLayout.SOUTH);
        // Plain-text models have no visual preview, so the whole right side is hidden while still
        // being created.
        if (model.isPlainText()) {
            rhsPanel.setVisible(false);
        }

        splitPane = new SplitPane(1);
        splitPane.setLeftComponent(contentPane);
        splitPane.setRightComponent(rhsPanel);
        getComponent().add(splitPane, BorderLayout.CENTER);
    }

    private void setWindowTitle() {
        String title = createWindowTitle();
        getContext().setTitle(title);
    }

    /**
     * The title prefers the layout asset and falls back to the selected text asset, the reverse of
     * the selection order in init. For example, a layout asset named X gives the localized title
     * followed by " (X)". With no asset at all, only the localized title is used.
     */
    private String createWindowTitle() {
        AssetRef assetRef = this.model.getLayoutAssetRef();
        if (assetRef == null) {
            assetRef = this.model.getSelectedTextAssetRef();
        }
        String assetStr = "";
        if (assetRef != null) {
            assetStr = " (" + assetRef.getAsset().getDisplayName() + ")";
        }
        String title = appSession.getLocalizedString("title-translation") + assetStr;
        return title;
    }

    /**
     * Closes the window by force on any connection change except going online without a reconnect.
     * For example, (isOnline true, isReconnect false) returns early, (false, false) closes, and
     * any event with isReconnect true closes.
     */
    public class ConnectionObserver implements ConnectionListener {

        @Override
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
            if (! isReconnect && isOnline) {
                return;
            }

            AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
            closeParameters.force = true;
            getController().getAppWindow().close(closeParameters);
        }
    }

    /**
     * Every task gets the shared progress dialog plus a listener that refreshes UI actions when
     * the task is cancelled, completes, fails or reports progress. Warnings, pause and resume do
     * not trigger a refresh. The listeners are added before the model receives the task, so they
     * are in place before the task can report anything.
     */
    @Override
    public void scheduleTask(Task task) {
        task.addProgressListener(progressDialog);
        task.addProgressListener(new TaskProgressListener() {
            @Override
            public void handleTaskStarted(Task task) {
            }

            @Override
            public void handleTaskCanceled(Task task) {
                updateUIActionsInEDT();
            }

            @Override
            public void handleTaskCompleted(Task task) {
                updateUIActionsInEDT();
            }

            @Override
            public void handleTaskFailed(Task task, String message, String detail) {
                updateUIActionsInEDT();
            }

            @Override
            public void handleTaskProgress(Task task, String message, float value) {
                updateUIActionsInEDT();
            }

            @Override
            public void handleTaskWarning(Task task, String message) {
            }

            @Override
            public void handleTaskPaused(Task task) {
            }

            @Override
            public void handleTaskResumed(Task task) {
            }
        });
        model.scheduleTask(task);
    }

    public void scheduleInitTask() {
        scheduleTask(new InitTask());
    }

    public void scheduleReloadTask() {
        scheduleTask(new ReloadTask());
    }

    public void scheduleGenerateTextPreviewTask() {
        scheduleTask(new GenerateTextPreviewTask());
    }

    /**
     * Asks for confirmation only in training mode with unsaved changes. If the user declines,
     * nothing is scheduled and the current text asset stays selected.
     */
    public void scheduleSelectTextAssetTask(final AssetRef textAssetRef) {
        if (contentPane.isAssetChanged() && isTrainingMode) {
            String title = appSession.getLocalizedString("confirm");
            String message = appSession.getLocalizedString("translation2-select-text-asset-confirm-msg");
            boolean confirmed = DialogFactory.showConfirmDialog(title, message, getController().getWindowComponent());
            if (!confirmed) {
                return;
            }
        }
        scheduleTask(new SelectTextAssetTask(textAssetRef));
    }

    public void scheduleUpdateTranslationMemoryTask(ElementTreeNode updateTMParam) {
        Task task = new UpdateTranslationMemoryTask(updateTMParam);
        scheduleTask(task);
    }

    public void scheduleChangedTextPreviewModeTask(boolean isTextPreviewMode) {
        scheduleTask(new ChangedTextPreviewModeTask(isTextPreviewMode));
    }

    public void scheduleReloadPreviewsTask() {
        scheduleTask(new ReloadPreviewsTask());
    }

    /**
     * Pushes translation data, built from the content pane by the caller, to the translation
     * memory. The element tree is converted to CXml inside main.
     */
    private class UpdateTranslationMemoryTask extends WindowTask {

        private final ElementTreeNode updateTMParam;

        public UpdateTranslationMemoryTask(ElementTreeNode updateTMParam) {
            super(getController().getWindowComponent(), appSession.getLocalizedString("translation2-task-title-updatetm"));
            this.updateTMParam = updateTMParam;
        }

        @Override
        public void main() throws Throwable {
            AXml updateParamXml = CXmlContentConversion.createCXml(updateTMParam);
            Translation2Util.updateTranslationMemory(model, updateParamXml);
        }

        @Override
        public void handleTaskCompleted(Task task) {
            // The component may have been disposed before this task finishes, which leaves
            // contentPane null.
            if (contentPane != null) {
                contentPane.reloadTM();
            }
        }

    }

    /**
     * Regenerates the preview for the checked-out text asset.
     */
    private class GenerateTextPreviewTask extends WindowTask {

        public GenerateTextPreviewTask() {
            super(getController().getWindowComponent(), appSession.getLocalizedString("translation2-task-title-generate-preview"));
        }

        @Override
        public void main() throws Throwable {
            // Generation errors are caught and shown in the status bar instead of failing the
            // task, so handleTaskCompleted still refreshes the preview after an error. A null
            // result clears the status bar.
            try {
                model.generateTextPreview(model.getCheckedOutTextAssetRef(), true, this);
                handlePreviewGenerationResult(null);
            } catch (Exception e) {
                handlePreviewGenerationResult(e);
            }
        }

        @Override
        public void handleTaskCompleted(Task task) {
            previewPanel.handlePreviewChanged();
        }
    }

    /**
     * Reloads the model and rebuilds the content pane from the reloaded content.
     */
    private class ReloadTask extends WindowTask {

        /**
         * Holds a preview error reported by the model's handler during main, for the completion
         * handler to show. It is volatile so the write is visible if main and the completion
         * handler run on different threads.
         */
        private volatile Exception previewGenerationException = null;

        public ReloadTask() {
            super(getController().getWindowComponent(), appSession.getLocalizedString("translation2-task-title-reload"));
        }

        @Override
        public void main() throws Throwable {
            model.reload(false, this, new Handler<Exception>() {
                @Override
                public void handle(Exception e) {
                    previewGenerationException = e;
                }
            });
        }

        @Override
        public void handleTaskCompleted(Task task) {
            // Resets the selection to the selected text asset, then rebuilds segments from the
            // "original.root" node of the reloaded content.
            assetSelection.setSelection(new AssetRef[]{model.getSelectedTextAssetRef()}, null, appSession.isOnline());
            ElementTreeNode origContent = CXmlContentConversion.getCXmlElementTreeNode(model.getContent().find("original.root"));
            setupContentPane(origContent);
            setupPreviewStatusBar(previewGenerationException);
            previewPanel.handlePreviewChanged();
        }
    }

    /**
     * Loads the model, then validates its state before building the editing environment.
     */
    private class InitTask extends WindowTask {

        private volatile Exception previewGenerationException = null;

        public InitTask() {
            super(getController().getWindowComponent(), appSession.getLocalizedString("translation2-task-title-init"));
        }

        @Override
        public void main() throws Throwable {
            // A UserErrorException pauses the task while the error dialog is open and then resumes
            // it. main returns without rethrowing, so the completion checks below still decide
            // whether the window can stay open.
            try {
                model.init(this, new Handler<Exception>() {
                    @Override
                    public void handle(Exception e) {
                        previewGenerationException = e;
                    }
                });
            } catch (UserErrorException e) {
                pause();
                AppletUtil.showErrorDialog(Translation2Component.this.getComponent(), e);
                resume();
            }
        }

        /**
         * The checks run in a fixed order, and the first failure shows its message and closes the
         * window. The order is: content present, at least one text asset, original language and
         * locale, target language and locale, then original and target languages that differ. For
         * example, "de" for both languages fails at the same-language check. A null content closes
         * the window without a dialog.
         */
        @Override
        public void handleTaskCompleted(Task task) {
            if (model.getContent() == null) {
                handleFatalError(null);
                return;
            }

            if (model.getTextAssetRefs() == null || model.getTextAssetRefs().length == 0) {
                handleFatalError("translation2-error-no-textassets");
                return;
            }

            if (model.getOrigAssetLanguage() == null || model.createOrigLocale() == null) {
                handleFatalError("translation2-error-no-origlocale");
                return;
            }

            if (model.getTargetAssetLanguage() == null || model.createTargetLocale() == null) {
                handleFatalError("translation2-error-no-targetlocale");
                return;
            }

            if (model.getOrigAssetLanguage().equals(model.getTargetAssetLanguage())) {
                handleFatalError("translation2-error-same-orig-and-target-language");
                return;
            }

            // Outside training mode, every text asset must already be in the target language.
            // Training mode skips this check.
            if (!model.isTrainingMode()) {
                String targetAssetLanguage = model.getTargetAssetLanguage();
                for (AssetRef textAssetRef : model.getTextAssetRefs()) {
                    if (!targetAssetLanguage.equals(textAssetRef.getAsset().getLanguage())) {
                        handleFatalError("translation2-error-differing-text-asset-languages");
                        return;
                    }
                }
            }

            // The auto-translated content handler is optional. It is built only from a
            // translation/autotranslated-content node in the user preferences and stays null
            // otherwise.
            AutoTranslatedContentHandler autoTranslatedContentHandler = null;
            AXml prefXml = appSession.getUserPreferences().getXml().find("translation");
            if (prefXml != null) {
                AXml autoTranslatedContentConfig = prefXml.find("autotranslated-content");
                if (autoTranslatedContentConfig != null) {
                    ElementTreeNode node = AppletUtil.buildElementTreeNode(autoTranslatedContentConfig.toString());
                    autoTranslatedContentHandler = new AutoTranslatedContentHandler(node);
                }
            } else {
                logger.warning("No preferences node found");
            }

            // Abbreviations are looked up by the original locale string and the asset's domain
            // access. The selected text asset is tried first, then the layout asset. Without
            // either, the table stays empty and only a warning is logged. Each entry is trimmed
            // before it is added.
            AbbreviationsTable abbreviationsTable = new AbbreviationsTable();
            AssetRef assetRef = model.getSelectedTextAssetRef();
            if (assetRef == null) {
                assetRef = model.getLayoutAssetRef();
            }
            if (assetRef == null) {
                logger.warning("No assetRef available to get abbreviations (asset domain needed)");
            }
            if (assetRef != null) {
                String origLanguage = model.createOrigLocale().toString();
                List<String> abbreviations = Translation2Util.getAbbreviations(appSession.getCachedTables(), origLanguage, assetRef.getAsset().getDomainAccess());
                for (String text : abbreviations) {
                    abbreviationsTable.addAbbreviation(text.trim());
                }
            }

            // env must exist before setupContentPane, which passes it to the content pane.
            env = new TranslationEnvironment(
                        model.getOrigAssetLanguage(),
                        model.getTargetAssetLanguage(),
                        model.createOrigLocale(),
                        model.createTargetLocale(),
                        autoTranslatedContentHandler,
                        abbreviationsTable);

            assetSelection.setSelection(new AssetRef[]{model.getSelectedTextAssetRef()}, null, appSession.isOnline());

            // Checked after env and the selection are set. A missing "original.root" still closes
            // the window.
            AXml originalRoot = model.getContent().find("original.root");
            if (originalRoot == null) {
                handleFatalError("translation2-error-masterlayout");
                return;
            }

            ElementTreeNode origContent = CXmlContentConversion.getCXmlElementTreeNode(originalRoot);
            setupContentPane(origContent);
            setupPreviewStatusBar(previewGenerationException);
            previewPanel.handlePreviewChanged();
            // The divider positions are restored only on initial load, not on reload or text asset
            // selection.
            initDividerLocation();
        }
    }

    /**
     * Switches the model to another text asset and rebuilds the content pane for it.
     */
    private class SelectTextAssetTask extends WindowTask {

        private AssetRef textAssetRef;

        public SelectTextAssetTask(AssetRef textAssetRef) {
            super(getController().getWindowComponent(), model.getAppSession().getLocalizedString("translation2-task-title-select-text-asset"));
            this.textAssetRef = textAssetRef;
        }

        @Override
        public void main() throws Throwable {
            model.selectTextAssetRef(textAssetRef, this);
        }

        @Override
        public void handleTaskCompleted(Task task) {
            assetSelection.setSelection(new AssetRef[]{model.getSelectedTextAssetRef()}, null, appSession.isOnline());
            AXml origContentRoot = model.getContent().find("original.root");
            ElementTreeNode origContent = CXmlContentConversion.getCXmlElementTreeNode(origContentRoot);
            setupContentPane(origContent);
            previewPanel.handleTextAssetSelected();
            // An original language that differs from the master asset's language only produces a
            // warning dialog; the switch itself stays in effect.
            if (!model.getOrigAssetLanguage().equals(model.getMaster().getAsset().getLanguage())) {
                AppletUtil.showWarningDialog(getWindow(), model.getAppSession().getLocalizedString("translation2-error-differing-orig-asset-language"));
            }
        }
    }

    /**
     * Tells the model that text preview mode changed and then refreshes the preview.
     */
    private class ChangedTextPreviewModeTask extends WindowTask {

        private final boolean isTextPreviewMode;
        private volatile Exception previewGenerationException = null;

        public ChangedTextPreviewModeTask(boolean isTextPreviewMode) {
            super(getController().getWindowComponent(),
                  model.getAppSession().getLocalizedString("translation2-task-title-change-text-preview-mode"));
            this.isTextPreviewMode = isTextPreviewMode;
        }

        @Override
        public void main() throws Throwable {
            // Only RMIClientCommandException is caught and shown in the status bar. Any other
            // exception leaves main and goes through the task's failure path.
            try {
                model.changedTextPreviewMode(isTextPreviewMode, this);
            } catch (RMIClientCommandException e) {
                previewGenerationException = e;
            }
        }

        @Override
        public void handleTaskCompleted(Task task) {
            setupPreviewStatusBar(previewGenerationException);
            previewPanel.handlePreviewChanged();
        }
    }

    /**
     * Reloads page previews. Errors reach the status bar through handleTaskFailed, which receives
     * the message and detail.
     */
    private class ReloadPreviewsTask extends WindowTask {

        public ReloadPreviewsTask() {
            super(getController().getWindowComponent(), model.getAppSession().getLocalizedString("translation2-task-title-reload-previews"));
        }

        @Override
        public void main() throws Throwable {
            model.reloadPreviews(this);
        }

        @Override
        public void handleTaskCompleted(Task task) {
            // On success the status bar is cleared and the preview panel is set up again from
            // scratch.
            setupPreviewStatusBar(null, null);
            previewPanel.setup();
        }

        @Override
        public void handleTaskFailed(Task task, String message, String detail) {
            setupPreviewStatusBar(message, detail);
        }
    }

    /**
     * The three calls must run in this order: setup installs the environment and original content,
     * then segments are created, then their original segment infos are loaded. This requires env,
     * so it only works after InitTask has built it.
     */
    private void setupContentPane(ElementTreeNode origContent) {
        contentPane.setup(env, origContent, new ErrorDialogMessageHandler(getAppWindow().getWindowComponent()));
        contentPane.createSegments();
        contentPane.loadOrigSegmentInfos();
    }

    /**
     * A null throwable clears the status bar. Otherwise the throwable's message becomes the shown
     * error, and its stack trace is passed on as the detail.
     */
    public void setupPreviewStatusBar(Throwable previewGenerationException) {
        String errorTitle = (previewGenerationException != null) ? previewGenerationException.getMessage() : null;
        String errorDetails = (previewGenerationException != null) ? AppletUtil.getStackTraceAsString(previewGenerationException) : null;
        setupPreviewStatusBar(errorTitle, errorDetails);
    }

    public boolean confirmSegmentEditorChanges() {
        return contentPane.confirmSegmentEditorChanges();
    }

    /**
     * Builds content from the segments and converts it to CXml. It then replaces the model
     * content's "content.root" node, obtained through create, with that XML. Callers should
     * confirm pending segment edits first, as updateContent does.
     */
    public void commitContent() {
        ElementTreeNode content = contentPane.buildContent();
        AXml contentXml = CXmlContentConversion.createCXml(content);
        AXml contentRoot = this.model.getContent().create("content.root");
        contentRoot.replace(contentXml);
    }

    public boolean isOpenWithAction() {
        return false;
    }

    /**
     * Posted to the event thread. The model's checked-out ref is set first, so the content pane
     * and the action refresh after it see the asset as checked out through isAssetCheckedOut.
     */
    public void handleCheckOut(final AssetRef assetRef) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                model.setCheckedOutTextAssetRef(assetRef);
                assetSelection.setSelection(new AssetRef[]{assetRef}, null, appSession.isOnline());
                contentPane.handleCheckout();
                updateUIActionsInEDT();
                previewPanel.handleCheckout();
            }
        });
    }

    /**
     * Runs on the event thread. The memory update parameters are built from the content pane
     * before it handles the check-in. A forced close wins over check-in or save handling. A saved
     * version keeps the asset checked out with assetRef selected. A full check-in clears the
     * checked-out ref and falls back to the selected text asset.
     */
    public void handleCheckin(final AssetRef assetRef, final boolean doClose, final boolean isSaveVersion) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ElementTreeNode updateTMParam = contentPane.buildUpdateTranslationMemoryParam();
                scheduleUpdateTranslationMemoryTask(updateTMParam);
                if (doClose || doCloseOnCheckinOrCheckoutabort) {
                    AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
                    closeParameters.force = true;
                    getController().getAppWindow().close(closeParameters);
                } else {
                    if (! isSaveVersion) {
                        contentPane.handleCheckin();
                    } else {
                        contentPane.handleSave();
                    }
                }
                if (! isSaveVersion) {
                    model.setCheckedOutTextAssetRef(null);
                    if (model.getSelectedTextAssetRef() != null) {
                        assetSelection.setSelection(new AssetRef[]{model.getSelectedTextAssetRef()}, null, appSession.isOnline());
                    } else {
                        logger.severe("No selected text asset ref after check-in -> no asset selection");
                        assetSelection.clear();
                    }
                }
                else {
                    model.setCheckedOutTextAssetRef(assetRef);
                    assetSelection.setSelection(new AssetRef[]{assetRef}, null, appSession.isOnline());
                }
                updateUIActionsInEDT();
            }
        });
    }

    /**
     * Updates the translation memory from the current segments like a check-in does, but leaves
     * the checked-out ref and asset selection alone. It runs on the caller's thread.
     */
    public void handleUpdateTM() {
        ElementTreeNode updateTMParam = contentPane.buildUpdateTranslationMemoryParam();
        scheduleUpdateTranslationMemoryTask(updateTMParam);
        contentPane.handleCheckin();
        updateUIActionsInEDT();
    }

    /**
     * Closes the window only when the aborted asset is the selected one. For example, with A
     * checked out and A selected, doClose is true. With A checked out and B selected, the window
     * stays open and reloads. doClose is computed before the checked-out ref is cleared.
     */
    public void handleCheckoutAbort() {
        AssetRef checkedOutTextAssetRef = model.getCheckedOutTextAssetRef();
        boolean doClose  = (checkedOutTextAssetRef != null && checkedOutTextAssetRef.equals(model.getSelectedTextAssetRef()));
        model.setCheckedOutTextAssetRef(null);
        handleCheckoutAbort(doClose);
    }

    /**
     * Unless the window closes, the content pane discards its checkout state and a reload task
     * restores the content from the model.
     */
    public void handleCheckoutAbort(final boolean doClose) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (doClose || doCloseOnCheckinOrCheckoutabort) {
                    AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
                    closeParameters.force = true;
                    getController().getAppWindow().close(closeParameters);
                } else {
                    contentPane.handleCheckoutAbort();
                    scheduleReloadTask();
                }
                model.setCheckedOutTextAssetRef(null);
                if (model.getSelectedTextAssetRef() != null) {
                    assetSelection.setSelection(new AssetRef[]{model.getSelectedTextAssetRef()}, null, appSession.isOnline());
                } else {
                    logger.severe("No selected text asset ref after aborting checkout -> no asset selection");
                    assetSelection.clear();
                }
                updateUIActionsInEDT();
            }
        });
    }

    /**
     * Logs the error on the caller's thread, then updates the status bar on the event thread. A
     * null value clears the status bar.
     */
    public void handlePreviewGenerationResult(final Throwable t) {
        if (t != null) {
            logger.log(Level.SEVERE, "Error while generating preview", t);
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setupPreviewStatusBar(t);
            }
        });
    }

    /**
     * Refreshes actions and the preview after asset data changed outside this window.
     */
    public void handleAssetChanged() {
        updateUIActionsInEDT();
        previewPanel.handlePreviewChanged();
    }

    /**
     * The check-out runs through the asset application on the event thread and is not awaited
     * here.
     */
    public void checkoutTextAsset(final AssetRef assetRef) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Translation2AssetApplication.getInstance().checkoutTextAsset(assetRef);
            }
        });
    }

    public void addUIAction(UIAction uiAction) {
        this.uiActions.add(uiAction);
    }

    public void removeUIAction(UIAction uiAction) {
        this.uiActions.remove(uiAction);
    }

    /**
     * Posts the refresh to the event thread. It returns without doing anything if the context or
     * its action controller is null by the time it runs. The controller's own update runs before
     * each registered action refreshes.
     */
    public void updateUIActionsInEDT() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null || getContext().getUIActionController() == null) {
                    return;
                }
                getContext().getUIActionController().updateUIActions();
                // the window's translation actions registered themselves (addUIAction)
                for (UIAction uiAction : uiActions) {
                    uiAction.refresh();
                }
            }
        });
    }

    /**
     * The outer split pane is reset with -1, and the content pane gets the stored inner position.
     * The inner position is -1 when no instance preferences or no stored value exist.
     */
    public void initDividerLocation() {
        splitPane.setDividerLocation(-1);
        int contentPaneDividerPos = -1;
        AXml preferenceElement = getContext().getInstancePreferences();
        if (preferenceElement != null) {
            contentPaneDividerPos = preferenceElement.getInt(PREF_KEY_CONTENTPANE_DIVIDER_LOC, -1);
        }
        contentPane.initDividerLocation(contentPaneDividerPos);
    }

    /**
     * Runs the confirmation and the commit synchronously on the event thread. A declined
     * confirmation is carried back through the Ref and thrown as UserCancelledException on the
     * caller's thread, so nothing is committed in that case.
     */
    public void updateContent() throws Exception {
        final Ref<Boolean> canceledRef = Ref.create(Boolean.FALSE);
        CSSwingUtilities.invokeOnEDTSync(new Runnable() {
            @Override
            public void run() {
                if (!confirmSegmentEditorChanges()) {
                    canceledRef.set(Boolean.TRUE);
                    return;
                }
                commitContent();
            }
        });
        if (canceledRef.get()) {
            throw new UserCancelledException();
        }
    }

    public AssetApplication getAssetApplication() {
        return Translation2AssetApplication.getInstance();
    }

    /**
     * Checked-out state is kept only in the model's checked-out text asset ref.
     */
    @Override
    public boolean isAssetCheckedOut() {
        return (model.getCheckedOutTextAssetRef() != null);
    }

    /**
     * Outside training mode, nothing can be changed unless an asset is checked out. Training mode
     * always asks the content pane.
     */
    @Override
    public boolean isAssetChanged() {
        if (! isTrainingMode && model.getCheckedOutTextAssetRef() == null) {
            return false;
        }
        return contentPane.isAssetChanged();
    }

    @Override
    public boolean isCloseEnabled() {
        return true;
    }

    /**
     * The flag is set before the action fires, so the resulting check-in or abort callback closes
     * the window. Keys other than the two handled here only set the flag.
     */
    @Override
    public void executeCloseAction(String uiActionKey, boolean showNoDialog) {
        doCloseOnCheckinOrCheckoutabort = true;
        if ("asset-checkin".equals(uiActionKey)) {
            UIAction action = getContext().getUIActionController().getUIAction("translation2-checkin");
            action.actionPerformed(action.createForceEvent(this));
        } else if ("asset-checkoutabort".equals(uiActionKey)) {
            UIAction action = getContext().getUIActionController().getUIAction("translation2-checkoutabort");
            action.actionPerformed(action.createForceEvent(this));
        }
    }

    @Override
    public boolean isNewAsset() {
        return false;
    }

    //
    //  ImageScalingUIAction.ImageViewerWindow implementation
    //

    @Override
    public boolean isImageScalingEnabled() {
        return true;
    }

    /**
     * The scale is stored in the model first, because the preview panel presumably reads it back
     * when notified.
     */
    @Override
    public void setImageScaleFactor(double scale) {
        this.model.setPreviewScale(scale);
        this.previewPanel.handlePreviewScaleChanged();
    }

    @Override
    public double getImageScaleFactor() {
        return this.model.getPreviewScale();
    }

    @Override
    public boolean canScaleImageToFit() {
        return false;
    }

    /**
     * Logs at once, then shows the dialog and force-closes the window on the event thread. A null
     * key skips the dialog and only closes.
     */
    private void handleFatalError(final String resBundleKey) {
        logger.severe("Fatal error: " + resBundleKey);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (resBundleKey != null) {
                    String msg = appSession.getLocalizedString(resBundleKey);
                    AppletUtil.showErrorDialog(getComponent(), msg);
                }
                AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
                closeParameters.force = true;
                getController().getAppWindow().close(closeParameters);
            }
        });
    }

    /**
     * Requires a current view in the content pane, so it only works after the content has been set
     * up.
     */
    public String getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Current translation content pane controller:\n");
        sb.append(contentPane.getCurrentView().getController().getDebugInfo());
        return sb.toString();
    }

    /**
     * Stores the inner divider location only while the content pane and a current view exist. It
     * is skipped after dispose has cleared contentPane.
     */
    @Override
    public void savePreferences(AXml commonPrefXml, AXml instancePrefXml) {
        super.savePreferences(commonPrefXml, instancePrefXml);
        if (contentPane != null && contentPane.getCurrentView() != null) {
            AXml preferenceElement = getContext().getInstancePreferences();
            preferenceElement.put(PREF_KEY_CONTENTPANE_DIVIDER_LOC, contentPane.getCurrentView().getDividerLocation());
        }
    }

    /**
     * Undoes the registrations made in init. The connection listener is removed only if init got
     * far enough to create it. The model's assets are unregistered, and the page previews are
     * replaced with empty arrays.
     */
    @Override
    public void dispose() {
        super.dispose();
        JavaClientApplication.getInstance().getAssetManager().removeListener(assetEventListener);
        if (connectionObserver != null) {
            connectionObservable.removeConnectionListener(connectionObserver);
        }
        AssetRegistry.unregisterAllAssetsOf(model);
        this.contentPane = null;
        this.previewPanel.dispose();
        this.model.setPagePreviews(new BufferedImage[0], new int[0]);
    }


    //
    //  Utils
    //

    protected ApplicationSession getSession() {
        return this.appSession;
    }

    @Override
    public AppWindow getAppWindow() {
        return getController().getAppWindow();
    }

    /**
     * A null message becomes a single space. Otherwise the message is inserted into the localized
     * "error-genpreview" text.
     */
    private void setupPreviewStatusBar(String errorMessage, String errorDetails) {
        String msg = (errorMessage != null) ? appSession.getLocalizedString("error-genpreview", errorMessage) : " ";
        previewStatusBar.setError(msg, "");
    }

    /**
     * Aborts the checkout, which may close the window, and refreshes the actions and preview. The
     * info dialog is then shown on the caller's thread, while the abort's own UI work is still
     * pending on the event thread.
     */
    public void handleTextAssetCheckoutAbort() {
        handleCheckoutAbort();
        handleAssetChanged();
        String title = appSession.getLocalizedString("error");
        String message = appSession.getLocalizedString("translation2-select-text-asset-chekout-aborted");
        DialogFactory.showInfoDialog(title, message, getController().getWindowComponent());
    }
}
