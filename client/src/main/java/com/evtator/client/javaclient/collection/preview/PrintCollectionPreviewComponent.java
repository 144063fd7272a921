/*
 * Shows a collection's print preview as a scrollable column of rendered pages for a chosen
 * template and group. The constructor builds the scroll pane, applies the saved view scale and
 * starts InitAction, which fetches templates off the event thread and hands them to init to build
 * the selectors and start the first load. Selector changes, rebuildPreview and createPreview all
 * go through PrintPreviewLoader, which numbers requests, can delay them, and keeps at most one
 * GeneratePrintPreviewAction running. Finished results reach updatePreview, which replaces the
 * page list and its parallel arrays that the PageModel methods read. Template refs registered with
 * the window are kept in registeredAssets until replaced or disposed.
 */
package com.evtator.client.javaclient.collection.preview;

import com.evtator.client.javaclient.contenteditor.SaveContentAndUpdateAssetService;
import com.evtator.client.javaclient.incopyeditor.preview.CreatePreviewResult;
import com.evtator.client.javaclient.util.RendererAvailability;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ui.ListItemSelector;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.GroupIdent;
import com.evtator.client.support.layouteditor.LayoutEditorManager;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.actions.CreatePreviewAction;
import com.evtator.client.support.layouteditor.model.PageModel;
import com.evtator.client.support.layouteditor.model.Preview;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.preview.PagePreviewsPanel;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class PrintCollectionPreviewComponent extends AbstractCollectionPreviewComponent implements PageModel {

    private static final Logger logger = Logger.getLogger(PrintCollectionPreviewComponent.class.getName());

    private AppWindow window;
    private EScrollPane scrollPane;
    private PagePreviewsPanel pagePreviewPanel;
    /**
     * Starts empty so the PageModel methods answer zero pages before the first load finishes.
     */
    private List<LayoutEditorManager.PagePreview> pagePreviews = Collections.emptyList();
    /**
     * Parallel to pagePreviews: index i holds the pixel size of page i, rebuilt by updatePreview.
     */
    private Dimension[] pageDimensionsPx = new Dimension[0];
    /**
     * Parallel to pagePreviews; only read when isDoubleSided is true.
     */
    private boolean[] isRightSidePage = new boolean[0];
    /**
     * True only when the current page set has at least one right-side and at least one left-side
     * page.
     */
    private boolean isDoubleSided;
    private PrintPreviewLoader previewLoader = new PrintPreviewLoader();
    private ActionStateListener actionStateListener;

    private ListItemOption<AssetRef> templateOption = new ListItemOption<AssetRef>();
    private ListItemOption<GroupIdent> groupOption = new ListItemOption<GroupIdent>();
    private ListItemSelector<GroupIdent> groupSelector;

    /**
     * Refs returned by ensureRegistered; registerAssets unregisters those dropped from a new list
     * and dispose unregisters all of them.
     */
    private List<AssetRef> registeredAssets = new ArrayList<AssetRef>();

    /**
     * Null until createPreview stores a one-element set; every later load passes it on so the
     * render uses the edited text.
     */
    private Collection<AssetRef> checkedoutTextAssetRefs;


    public PrintCollectionPreviewComponent(CollectionPreviewPanel previewPanel) {
        super(previewPanel);
        RendererAvailability.addRendererAvailabilityObserver(this);

        this.window = previewPanel.getWindow();

        scrollPane = new EScrollPane();
        AppletUtil.removeVisualMargin(scrollPane);
        pagePreviewPanel = new PreviewPanel(scrollPane, this);
        // Starts at -1.0, the value setPreviewScaleFactor passes through and savePreferences
        // stores as percent -1.
        pagePreviewPanel.setScaleFactor(-1.0);
        scrollPane.setViewportView(pagePreviewPanel);
        // get initial viewscale from settings
        AXml prefXml = previewPanel.getPreviewPrefElement().create("print");
        // A saved 150 gives scale 1.5, zero or below gives -1.0, and 100 makes no call, so the
        // panel keeps its -1.0.
        int percent = prefXml.getAttrInt("viewscale", 100);
        if (percent <= 0) {
            setPreviewScaleFactor(-1.0);
        } else if (percent != 100) {
            setPreviewScaleFactor(percent / 100.0);
        }

        // Only completed, non-cancelled states reach the default handling, so a preview action
        // cancelled in favour of a newer request is not reported.
        actionStateListener = new DefaultActionStateListener(window, logger) {
            @Override
            public void stateChanged(Action action, Action.ActionState newState) {
                if (newState.isCompleteState() && newState != Action.ActionState.CANCELED) {
                    super.stateChanged(action, newState);
                }
            }
        };

        // Runs last, after the panel and listener it relies on exist.
        executeAction(new InitAction(window));
    }

    /**
     * execute collects the output templates of the collection and keeps those with groups;
     * doInEventDispatchThread passes them to init, which asserts it runs on the event thread.
     */
    private final class InitAction extends AsyncUIAction  {

        private List<AssetRef> templateAssetRefs = new ArrayList<AssetRef>();

        protected InitAction(AppWindow window) {
            super(window, "Loading templates");
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            progressLog("collection-preview-init-progress");
            AssetRef[] templates = AbstractApplication.getInstance().getAssetManager().getOutputTemplateAssetRefs(
                    this, previewPanel.getCollectionAssetRef(), true, false);
            for (AssetRef template : templates) {
                if (LayoutEditorSupport.containsGroups(template)) {
                    templateAssetRefs.add(template);
                }
            }
        }

        @Override
        protected void doInEventDispatchThread() {
            init(templateAssetRefs);
        }
    }


    /**
     * With no templates nothing is built and the preview stays empty; otherwise groups come from
     * the first template and the first group is loaded at once.
     */
    private void init(List<AssetRef> templateAssetRefs) {
        assert SwingUtilities.isEventDispatchThread() : "init not called in EDT";

        if (templateAssetRefs.size() >= 1) {
            // Later lookups and loads use the registered refs, not the ones passed in.
            templateAssetRefs = registerAssets(templateAssetRefs);

            List<GroupIdent> groups = LayoutEditorSupport.getAllGroups(templateAssetRefs.get(0));
            if (groups.size() > 1) {
                Collections.sort(groups);
            }

            // A template selector is added for several templates, or for a single template that
            // has groups.
            if (templateAssetRefs.size() > 1 || groups.size() > 0) {
                ListItemOption.ItemList<AssetRef> templateList = ListItemOption.ItemList.create();
                for (AssetRef assetRef : templateAssetRefs) {
                    templateList.addValue(assetRef, assetRef.getName());
                }
                templateOption = templateList.createOption();
                VarChangeListener optionChangeListener = new VarChangeListener() {
                    @Override
                    public void varChanged(IVar var) {
                        templateChanged(templateOption, templateOption.getValue());
                    }
                };
                templateOption.addChangeListener(optionChangeListener);

                ListItemSelector<AssetRef> templateSelector = ListItemSelector.create(templateOption);
                templateSelector.setFont(CSSwingUtilities.getSmallSystemFont());
                previewPanel.addTopPanelComponent(templateSelector);
            }

            ListItemOption.ItemList<GroupIdent> groupList = ListItemOption.ItemList.create(groups);
            groupOption = groupList.createOption();
            VarChangeListener optionChangeListener = new VarChangeListener() {
                @Override
                public void varChanged(IVar var) {
                    groupChanged(groupOption.getValue());
                }
            };
            groupOption.addChangeListener(optionChangeListener);

            groupSelector = ListItemSelector.create(groupOption);
            groupSelector.setFont(CSSwingUtilities.getSmallSystemFont());
            previewPanel.addTopPanelComponent(groupSelector);
            // With zero or one group the selector is hidden, but its option still supplies the
            // single group.
            if (groups.size() <= 1) {
                groupSelector.setVisible(false);
            }

            previewPanel.updateTopPanelLayout();

            // Without groups no load starts and the page list stays empty.
            if (!groups.isEmpty()) {
                previewLoader.loadPrintPreviewAsync(templateAssetRefs.get(0), groups.get(0), checkedoutTextAssetRefs, 0);
            }
        }
    }


    /**
     * Registers each new ref, then unregisters old refs absent from the new list; for example old
     * [A, B] and new [B, C] unregisters only A, and registeredAssets becomes the two new
     * registered refs.
     */
    private List<AssetRef> registerAssets(Collection<AssetRef> tempAssetRefs) {
        List<AssetRef> result = new ArrayList<AssetRef>(tempAssetRefs.size());
        for (AssetRef tempAssetRef : tempAssetRefs) {
            AssetRef assetRef = tempAssetRef.ensureRegistered(window, false);
            result.add(assetRef);
        }
        for (AssetRef assetRef : registeredAssets) {
            if (!AssetUtil.containsSameAssetRef(result, assetRef)) {
                assetRef.unregister(window);
            }
        }
        registeredAssets.clear();
        registeredAssets.addAll(result);
        return result;
    }


    /**
     * Releases every registered template and stops renderer-availability notices before the base
     * class disposes.
     */
    @Override
    public void dispose() {
        for (AssetRef assetRef : registeredAssets) {
            assetRef.unregister(window);
        }
        RendererAvailability.removeRendererAvailabilityObserver(this);
        super.dispose();
    }


    /**
     * Rebuilds the group list for the new template and shows the group selector only for more than
     * one group. No groups clears the preview at once; otherwise a load is queued after 500 ms for
     * the group the option holds after its items are replaced.
     */
    private void templateChanged(Var<AssetRef> option, AssetRef templateAssetRef) {
        List<GroupIdent> groups = LayoutEditorSupport.getAllGroups(templateAssetRef);
        if (groups.size() > 1) {
            Collections.sort(groups);
        }

        ListItemOption.ItemList<GroupIdent> groupList = ListItemOption.ItemList.create(groups);
        groupOption.setItems(groupList);
        groupSelector.setVisible(groups.size() > 1);
        if (groups.isEmpty()) {
            updatePreview(null);
        } else if (! groups.isEmpty()) {
            previewLoader.loadPrintPreviewAsync(templateAssetRef, groupOption.getValue(), checkedoutTextAssetRefs, 500);
        }
    }


    /**
     * The 500 ms delay merges quick changes: choosing X (job 5) then Y 200 ms later (job 6) drops
     * job 5 when its timer fires, because 5 is no longer the last number, and only Y loads.
     */
    private void groupChanged(GroupIdent group) {
        AssetRef templateAssetRef = templateOption.getValue();
        if (templateAssetRef != null) {
            previewLoader.loadPrintPreviewAsync(templateAssetRef, group, checkedoutTextAssetRefs, 500);
        }
    }


    @Override
    public void handleCollectionChanged() {
    }


    @Override
    public JComponent getComponent() {
        return scrollPane;
    }


    /**
     * Starts an immediate load only when both a template and a group are selected. The callback is
     * called right away with CreatePreviewResult(false) and does not wait for that load.
     */
    @Override
    public void rebuildPreview(CallBack<CreatePreviewResult> callback) {
        AssetRef templateAssetRef = templateOption.getValue();
        GroupIdent group  = groupOption.getValue();
        if (templateAssetRef != null && group != null)  {
            previewLoader.loadPrintPreviewAsync(templateAssetRef, group, checkedoutTextAssetRefs, 0);
        }

        CallBackUtil.call(callback, new CreatePreviewResult(false));
    }


    /**
     * A null list counts as empty, which clears the display. Millimetre sizes become pixels, and
     * pages [right, left, right] make the set double-sided while all-right pages do not. refresh
     * runs last so the panel reads the new arrays.
     */
    private void updatePreview(List<LayoutEditorManager.PagePreview> pagePreviews) {
        assert SwingUtilities.isEventDispatchThread() : "createPreviewSync not called in EDT";

        if (pagePreviews == null) {
            pagePreviews = Collections.emptyList();
        }
        this.pagePreviews = pagePreviews;
        pageDimensionsPx = new Dimension[pagePreviews.size()];
        isRightSidePage = new boolean[pagePreviews.size()];
        int i = 0;
        boolean haveLeftSidePages = false;
        boolean haveRightSidePages = false;
        for (LayoutEditorManager.PagePreview pagePreview : pagePreviews) {
            Dimension dim = new Dimension(
                    Units.mm2Pixel(pagePreview.actualPageElement.getWidthMm()),
                    Units.mm2Pixel(pagePreview.actualPageElement.getHeightMm()));
            pageDimensionsPx[i] = dim;
            isRightSidePage[i] = AssetUtil.isRightSide(pagePreview.actualPageElement);
            if (isRightSidePage[i]) {
                haveRightSidePages = true;
            } else {
                haveLeftSidePages = true;
            }
            ++i;
        }
        isDoubleSided = haveLeftSidePages && haveRightSidePages;

        pagePreviewPanel.refresh();
    }


    @Override
    public int getPageCount() {
        return pagePreviews.size();
    }


    /**
     * Returns the stored pixel width; an index at or past the page count gives 0.0.
     */
    @Override
    public double getPageWidthPt(int pageIndex) {
        if (pageIndex >= pagePreviews.size()) {
            return 0.0;
        }
        return pageDimensionsPx[pageIndex].width;
    }


    @Override
    public double getPageHeightPt(int pageIndex) {
        if (pageIndex >= pagePreviews.size()) {
            return 0.0;
        }
        return pageDimensionsPx[pageIndex].height;
    }


    /**
     * Casts the stored PagePreview to Preview; an index at or past the count gives null.
     */
    @Override
    public Preview getPagePreview(int pageIndex) {
        if (pageIndex >= pagePreviews.size()) {
            return null;
        }
        return (Preview) pagePreviews.get(pageIndex);
    }

    //
    // page sides
    //

    @Override
    public boolean isDoubleSided() {
        return isDoubleSided;
    }


    /**
     * For a single-sided set every page reports false, so no page is placed as a right side.
     */
    @Override
    public boolean isRightSidePage(int pageIndex) {
        if (isDoubleSided && pageIndex < pagePreviews.size()) {
            return isRightSidePage[pageIndex];
        }
        return false;
    }

    /**
     * Page 0 always starts a section and later pages start one when their layout name differs from
     * the previous page's; names [A, A, B] give true, false, true.
     */
    @Override
    public boolean isSectionStart(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IndexOutOfBoundsException(String.valueOf(pageIndex));
        }
        if (pageIndex == 0) {
            return true;
        } else {
            return !TypeConversion.equals(getSectionName(pageIndex - 1), getSectionName(pageIndex));
        }
    }


    /**
     * Reads the layout name of the page's actual page element.
     */
    @Override
    public String getSectionName(int pageIndex) {
        return pagePreviews.get(pageIndex).actualPageElement.getLayoutName();
    }


    /**
     * Pages are not prepared or released one by one here; all previews arrive together through
     * updatePreview.
     */
    private final class PreviewPanel extends PagePreviewsPanel {

        private final PageModel model;


        PreviewPanel(EScrollPane scrollPane, PageModel model) {
            super(scrollPane, model);
            this.model = model;
            setDragScrollingEnabled(true);
        }


        @Override
        public PageModel getPageModel() {
            return model;
        }


        @Override
        protected void preparePage(int pageIndex) {
            // do nothing
        }


        @Override
        protected void releasePage(int pageIndex) {
            // do nothing
        }
    }


    /**
     * lastJobNumber counts requests, requested is the newest job admitted, and
     * currentPrintPreviewAction is the running action or null. Every method asserts it runs on the
     * event thread.
     */
    private final class PrintPreviewLoader {

        private long lastJobNumber;
        private PreviewJob requested;
        private GeneratePrintPreviewAction currentPrintPreviewAction;


        /**
         * The number is taken when the call is made, not when the timer fires, so a later call
         * overtakes a delayed one.
         */
        void loadPrintPreviewAsync(AssetRef templateAssetRef, GroupIdent targetGroup, Collection<AssetRef> checkedoutTextAssetRefs, int delayMs) {
            assert SwingUtilities.isEventDispatchThread() : "loadPrintPreviewAsync not called on EDT";

            final PreviewJob job = new PreviewJob(++lastJobNumber, templateAssetRef, targetGroup, checkedoutTextAssetRefs);
            if (delayMs > 0) {
                // Swing timers fire on the event thread, and setRepeats(false) makes this one fire
                // once.
                Timer timer = new Timer(delayMs, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        loadPrintPreviewAsync(job);
                    }
                });
                timer.setRepeats(false);
                timer.start();
            } else {
                loadPrintPreviewAsync(job);
            }
        }


        /**
         * Stale jobs are dropped. When idle, the job starts at once; when busy with a different
         * job, the job is recorded as requested and the running action is cancelled; a job equal
         * to the running one changes nothing.
         */
        private void loadPrintPreviewAsync(PreviewJob job) {
            assert SwingUtilities.isEventDispatchThread() : "loadPrintPreviewAsync2 not called on EDT";

            if (job.jobNumber != lastJobNumber) {
                return;
            }

            if (currentPrintPreviewAction == null) {
                requested = job;
                currentPrintPreviewAction = new GeneratePrintPreviewAction(window, requested);
                executeAction(currentPrintPreviewAction, actionStateListener);

            } else {
                PreviewJob otherJob = currentPrintPreviewAction.getJob();
                if (!job.isSameJob(otherJob)) {
                    requested = job;
                    if (! currentPrintPreviewAction.isCanceled()) {
                        currentPrintPreviewAction.markAsCanceled();
                    }
                }
            }
        }


        /**
         * Each finished action reports here. Its pages are shown only if it is still the requested
         * job; otherwise a new action starts for the requested job.
         */
        void previewLoaded(PreviewJob job, List<LayoutEditorManager.PagePreview> pagePreviews) {
            assert SwingUtilities.isEventDispatchThread() : "previewLoaded not called on EDT";

            currentPrintPreviewAction = null;
            if (job == requested)  {
                updatePreview(pagePreviews);
            } else {
                currentPrintPreviewAction = new GeneratePrintPreviewAction(window, requested);
                executeAction(currentPrintPreviewAction, actionStateListener);
            }
        }

    }


    /**
     * Job number is ignored by isSameJob, so jobs 3 and 4 for the same template, group and text
     * refs count as the same.
     */
    private static final class PreviewJob {

        final long jobNumber;
        final AssetRef templateAssetRef;
        final GroupIdent targetGroup;
        final Collection<AssetRef> checkedoutTextAssetRefs;


        PreviewJob(long jobNumber, AssetRef templateAssetRef, GroupIdent targetGroup, Collection<AssetRef> checkedoutTextAssetRefs) {
            this.jobNumber = jobNumber;
            this.templateAssetRef = templateAssetRef;
            this.targetGroup = targetGroup;
            this.checkedoutTextAssetRefs = checkedoutTextAssetRefs;
        }


        /**
         * Templates compare with equals and groups by getId. Text refs match when both are null,
         * or when they have the same size and are pairwise equal in iteration order; only one
         * being null means different jobs.
         */
        boolean isSameJob(PreviewJob other) {
            if (this == other) {
                return true;
            }
            if (!templateAssetRef.equals(other.templateAssetRef)) {
                return false;
            }
            if (targetGroup.getId() != other.targetGroup.getId()) {
                return false;
            }
            if (checkedoutTextAssetRefs == null || other.checkedoutTextAssetRefs == null) {
                return checkedoutTextAssetRefs == other.checkedoutTextAssetRefs;
            }
            if (checkedoutTextAssetRefs.size() != other.checkedoutTextAssetRefs.size()) {
                return false;
            }
            Iterator<AssetRef> iter1 = checkedoutTextAssetRefs.iterator();
            Iterator<AssetRef> iter2 = other.checkedoutTextAssetRefs.iterator();
            while (iter1.hasNext()) {
                if (! iter1.next().equals(iter2.next())) {
                    return false;
                }
            }
            return true;
        }
    }


    private final class GeneratePrintPreviewAction extends AsyncUIAction  {

        /**
         * Volatile because execute writes it and doInEventDispatchThread reads it.
         */
        private volatile List<LayoutEditorManager.PagePreview> pagePreviews;
        private final PreviewJob requested;

        protected GeneratePrintPreviewAction(AppWindow window, PreviewJob requested) {
            super(window, "Creating print preview");
            this.requested = requested;
        }

        PreviewJob getJob() {
            return requested;
        }

        /**
         * Cancels this action and any nested action it is running.
         */
        void markAsCanceled() {
            setCanceled(true);
            Action action = getActiveAction();
            if (action != null) {
                action.setCanceled(true);
            }
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            // Without a renderer a status message is posted and pagePreviews stays null, so
            // previewLoaded clears the display.
            if (!canCreatePreview(null)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        previewPanel.setStatusText(appSession.getLocalizedString("collection-preview-no-indesign-service"), true);
                    }
                });
                return;
            }

            // Waits until the status text is cleared before rendering starts.
            UIUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    previewPanel.setStatusText(" ", false);
                }
            });

            CreatePreviewAction createPreviewAction = new CreatePreviewAction(getSession(),
                    requested.templateAssetRef, previewPanel.getCollectionAssetRef(), requested.targetGroup, requested.checkedoutTextAssetRefs);
            // Runs the render as a nested action, which markAsCanceled can reach through
            // getActiveAction.
            executeNextEx(createPreviewAction);
            pagePreviews = createPreviewAction.getResult();
        }

        @Override
        protected void doInEventDispatchThread(Action.ActionState state) {
            previewLoader.previewLoaded(requested, pagePreviews);
        }
    }

    //
    // scaling
    //

    @Override
    public double getPreviewScaleFactor() {
        return pagePreviewPanel.getScaleFactor();
    }


    @Override
    public boolean isScalingEnabled() {
        return true;
    }


    /**
     * -1.0 passes through, positive values apply, and zero or any other negative value is ignored.
     */
    @Override
    public void setPreviewScaleFactor(double scale) {
        if (scale == -1.0) {
            pagePreviewPanel.setScaleFactor(-1.0);
        } else if (scale > 0.0) {
            pagePreviewPanel.setScaleFactor(scale);
        }
    }

    //
    // settings
    //

    @Override
    public void savePreferences(AXml prefXml) {
        super.savePreferences(prefXml);

        prefXml = prefXml.create("print");
        double scale = getPreviewScaleFactor();
        // Scale 1.5 is saved as 150 and 0.333 as 33; zero or below is saved as -1, which the
        // constructor maps back to -1.0.
        int percent = scale <= 0 ? -1 : (int) Math.round(scale * 100);
        prefXml.setAttr("viewscale", percent);
    }



    //
    //  preview and pdf
    //

    @Override
    public boolean canCreatePreview(Handler<String> messageHandlerOpt) {
        // Refreshes the availability check before reading the property; a message is sent only
        // when a handler is given.
        RendererAvailability.checkRendererAvailable();
        boolean rendererAvailable = RendererAvailability.getIsRendererAvailableProperty().getValue();
        if (!rendererAvailable && messageHandlerOpt != null) {
            messageHandlerOpt.handle(ApplicationSession.getSession().getLocalizedString("no-renderer-available"));
        }
        return rendererAvailable;
    }



    @Override
    public void createPreview(final AXml contentXml, AssetRef checkedoutTextAssetRef, CallBack<CreatePreviewResult> callback) {
        assert SwingUtilities.isEventDispatchThread() : "createPreview not called in EDT";

        // Stored so later template or group changes also render with this text.
        checkedoutTextAssetRefs = Collections.singleton(checkedoutTextAssetRef);
        UpdateTextPreviewAction action =
                new UpdateTextPreviewAction(contentXml, checkedoutTextAssetRefs, callback);
        executeAction(action, actionStateListener);
    }


    @Override
    public boolean canCreatePDF(Handler<String> messageHandlerOpt) {
        return false;
    }

    @Override
    public void createPDF(AXml contentXml, AssetRef checkedoutTextAssetRef) {
        // pdf creation is not supported
    }

    /**
     * Saves the edited content of each checked-out text asset, then runs rebuildPreview, which
     * passes the caller's callback on.
     */
    private final class UpdateTextPreviewAction extends AsyncUIAction {

        private final AXml contentXml;

        private final Collection<AssetRef> checkedoutTextAssetRefs;
        private final CallBack<CreatePreviewResult> callback;


        protected UpdateTextPreviewAction(AXml contentXml, Collection<AssetRef> checkedoutTextAssetRefs,
                CallBack<CreatePreviewResult> callback) {
            super(PrintCollectionPreviewComponent.this.window, "Store text content");
            this.contentXml = contentXml;
            this.checkedoutTextAssetRefs = checkedoutTextAssetRefs;
            this.callback = callback;
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            // A read-only window returns without saving anything.
            if (window.isReadOnly()){
                return;
            }
            logger.info("update content (storage item) of text asset " + checkedoutTextAssetRefs.iterator().next().getDisplayName());
            for (AssetRef textAssetRef : checkedoutTextAssetRefs) {
                // Each save goes through a temp ref made from the checked-out ref.
                textAssetRef = textAssetRef.createTempAssetRef();
                SaveContentAndUpdateAssetService.saveContentAndUpdateAsset(window, this, contentXml, textAssetRef);
                // Stops between saves once the action is cancelled.
                checkCanceled();
            }
        }

        @Override
        protected void doInEventDispatchThread() {
            rebuildPreview(callback);
        }
    }

}
