/*
 * Turns layout editor commands into Action objects bound to one window and one model, and runs
 * them through ActionManager, mostly with a progress dialog. Most commands go through
 * executeAction. It refuses to start while the window is disabled, then disables the window until
 * the action reaches a complete state, so only one such action runs at a time.
 * executeActionSequence chains actions: each action's listener starts the next one on success and
 * re-enables the window when the chain ends or stops. Many editing commands first return silently
 * when the model is read-only. A few quick edits call startExecution directly, without disabling
 * the window or showing progress.
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.javaclient.layouteditor.actions.EditTextAction;
import com.evtator.client.javaclient.util.ActionControllerUI;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.LayoutEditorControllerInterf;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.actions.ChangeAssetFormatAction;
import com.evtator.client.support.layouteditor.actions.ChangeGroupNameAction;
import com.evtator.client.support.layouteditor.actions.ChangeTemplateAction;
import com.evtator.client.support.layouteditor.actions.CommitChangesAction;
import com.evtator.client.support.layouteditor.actions.CreatePDFAction;
import com.evtator.client.support.layouteditor.actions.CreateUserRelationsAction;
import com.evtator.client.support.layouteditor.actions.DetachPageareaAction;
import com.evtator.client.support.layouteditor.actions.DiscardChangesAction;
import com.evtator.client.support.layouteditor.actions.LayoutEditorDetachAction;
import com.evtator.client.support.layouteditor.actions.LayoutEditorDetachAssetsAction;
import com.evtator.client.support.layouteditor.actions.LayoutEditorPlaceAction;
import com.evtator.client.support.layouteditor.actions.LayoutEditorPlaceFileAction;
import com.evtator.client.support.layouteditor.actions.MoveComponentsAction;
import com.evtator.client.support.layouteditor.actions.PlacePageareaAction;
import com.evtator.client.support.layouteditor.actions.PlaceSnippetAction;
import com.evtator.client.support.layouteditor.actions.RenderTestAction;
import com.evtator.client.support.layouteditor.actions.ResizeComponentAction;
import com.evtator.client.support.layouteditor.actions.RevertManualPlacementsAction;
import com.evtator.client.support.layouteditor.actions.RunScriptsAction;
import com.evtator.client.support.layouteditor.actions.SearchMatchingAssetsAction;
import com.evtator.client.support.layouteditor.actions.SelectPlaceableAssetAction;
import com.evtator.client.support.layouteditor.actions.SelectPlacementAlternativeAction;
import com.evtator.client.support.layouteditor.actions.TransformPicturePlacementAction;
import com.evtator.client.support.layouteditor.actions.UpdateContentAction;
import com.evtator.client.support.layouteditor.actions.UpdateGeometryAction;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.LayoutEditorPreferences;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.layouteditor.model.Snippet;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.io.FileBase;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Serves as the service, as its own controller (getController returns this), and as the state
 * listener that re-enables the window after single actions started through executeAction.
 */
final class LayoutEditorServiceImpl implements LayoutEditorService, ActionStateListener, LayoutEditorControllerInterf {
    private final ApplicationSession appSession;
    private final AbstractWindow window;
    private final LayoutEditorModel planningModel;
    /**
     * One controller shared by every action configured here, whether started through
     * executeAction, through a sequence, or directly through startExecution.
     */
    private final ActionControllerUI actionController = new ActionControllerUI();
    /**
     * Starts as null and is only read and written through the accessor pair at the end of the
     * class.
     */
    private AssetRef checkedoutTextAsset;

    LayoutEditorServiceImpl(AbstractWindow window, LayoutEditorModel planningModel) {
        // The session is captured once here and passed to the actions built below.
        appSession = ApplicationSession.getSession();
        this.window = window;
        this.planningModel = planningModel;
    }

    public ActionControllerUI getActionController() {
        return actionController;
    }

    @Override
    public void executeAction(Action action) {
        // A disabled window means another action or sequence is running, so the new request is
        // dropped rather than queued.
        if (window.isWindowEnabled()==false) {
            return;
        }
        // The window is disabled with this object as owner. The matching re-enable comes from
        // stateChanged below, because this object is registered as a listener a few lines later.
        window.setWindowEnabled(this, false);
        action.setOwner(window);
        action.setActionController(actionController);
        action.addStateListener(this);

        // The window's default listener is passed along with the progress dialog, in addition to
        // this object registered above.
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
        ActionManager.execute(action, progressDialog, window.getDefaultActionStateListener());
    }

    /**
     * Attached to each action of a sequence. It holds the shared iterator so the state change of
     * the current action can start the next one.
     */
    private final class ActionSequenceStateListener implements ActionStateListener {
        private final Iterator<? extends Action> nextActions;

        ActionSequenceStateListener(Action action, Iterator<? extends Action> nextActions) {
            this.nextActions = nextActions;
        }

        @Override
        public void stateChanged(Action action, Action.ActionState newState) {
            // Once the window is closed, the rest of the sequence is abandoned and the window's
            // enabled state is left as it is.
            if (window.isClosed()) {
                return;
            }
            // Only COMPLETED advances the chain. Any other state for which isCompleteState is true
            // ends it, and so does completion of the last action. Example: for actions A, B and C,
            // A completing starts B; if B ends in another complete state, C never runs and the
            // window is re-enabled.
            if ((newState == Action.ActionState.COMPLETED) && nextActions.hasNext()) {
                executeActionSequence(nextActions);
            }
            else if (newState.isCompleteState()) {
                // Re-enabling is posted to the Swing event thread because this listener's
                // invokeOnEDT returns false, so the callback may arrive on another thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        window.setWindowEnabled(LayoutEditorServiceImpl.this, true);
                    }
                });
            }
        }

        @Override
        public boolean invokeOnEDT() {
            return false;
        }

        @Override
        public boolean invokeAndWait() {
            return false;
        }
    }

    /**
     * Uses the same guard and window disabling as executeAction, then hands the iterator to the
     * private overload. The iterable must yield at least one action.
     */
    public void executeActionSequence(Iterable<? extends Action> actions) {
        if (window.isWindowEnabled()==false) {
            return;
        }
        window.setWindowEnabled(this, false);

        executeActionSequence(actions.iterator());
    }

    /**
     * Starts one action and attaches a fresh ActionSequenceStateListener that calls back here for
     * the next one. Unlike executeAction, it does not register this object, so re-enabling the
     * window depends on that listener.
     */
    private void executeActionSequence(Iterator<? extends Action> nextActions) {
        if (nextActions.hasNext()==false) {
            // Only the first call can reach this, because the listener checks hasNext before
            // calling back.
            throw new IllegalArgumentException("Empty action sequence");
        }
        Action action = nextActions.next();
        action.setOwner(window);
        action.setActionController(actionController);
        action.addStateListener(new ActionSequenceStateListener(action, nextActions));

        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
        ActionManager.execute(action, progressDialog, window.getDefaultActionStateListener());
    }

    @Override
    public void stateChanged(Action action, Action.ActionState newState) {
        // We assume this is the state change of the last action, so re-enable now (see stateChanged() above)
        if (newState.isCompleteState() && (window.isClosed() == false)) {
            window.setWindowEnabled(this, true);
        }
    }

    @Override
    public boolean invokeAndWait() {
        return false;
    }

    /**
     * With invokeAndWait false, asks for stateChanged above to be delivered on the event thread
     * without blocking the notifier. That is why it can call setWindowEnabled directly, while the
     * sequence listener must use invokeLater.
     */
    @Override
    public boolean invokeOnEDT() {
        return true;
    }

    public void placeAsset(AssetRef childAssetRef, Box targetBox) {
        LayoutEditorPlaceAction action = new LayoutEditorPlaceAction(appSession, planningModel, childAssetRef, targetBox);
        executeAction(action);
    }

    public void placeAsset(AssetRef childAssetRef, Collection<Box> targetBoxes) {
        LayoutEditorPlaceAction action = new LayoutEditorPlaceAction(appSession, planningModel, childAssetRef, targetBoxes);
        executeAction(action);
    }

    public void placePagearea(long pageareaAssetId, Container targetComponent, Point2D.Double offset) {
        PlacePageareaAction action = new PlacePageareaAction(appSession, planningModel, pageareaAssetId, targetComponent, offset);
        executeAction(action);
    }

    /**
     * The callback, when given, receives the placed snippet only if the action ends COMPLETED; in
     * any other end state it is never called.
     */
    public void placeSnippet(long snippetAssetId, Page targetPage, Point2D.Double offset, final CallBack<Snippet> callback) {
        PlaceSnippetAction action = new PlaceSnippetAction(appSession, planningModel, snippetAssetId, targetPage, offset);
        if (callback != null) {
            action.addStateListener(new AbstractActionStateListener(true, false) {
                @Override
                public void stateChanged(Action action, Action.ActionState newState) {
                    if (newState == Action.ActionState.COMPLETED) {
                        callback.call(((PlaceSnippetAction)action).getSnippet());
                    }
                }
            });
        }
        executeAction(action);
    }

    public void importAndPlaceFile(FileBase file, Box targetBox) {
        // The file's own name is passed as the name argument.
        LayoutEditorPlaceFileAction action = new LayoutEditorPlaceFileAction(appSession, planningModel, file, file.getName(), targetBox);
        executeAction(action);
    }

    /**
     * The document is captured at call time. The action goes straight to ActionManager without a
     * progress dialog and without the window-enabled guard, so it runs even while another action
     * holds the window disabled.
     */
    public void refreshModelAsync(final boolean fullRefreshMode) {
        final Document document = planningModel.getDocument();
        Action action = new Action(appSession) {
            @Override
            public String getDescription() {
                return "refresh";
            }
            protected void execute() throws UserCancelledException, Throwable {
                // Listeners are notified only when refreshAll reports true; fullRefreshMode is
                // passed to both calls.
                if (LayoutEditorServiceImpl.this.planningModel.refreshAll(this, document, fullRefreshMode)) {
                    LayoutEditorServiceImpl.this.planningModel.fireModelChanged(fullRefreshMode);
                }
            }
        };
        ActionManager.execute(action);
    }

    @Override
    public void detachPlacements(Collection<Box> boxes, boolean detachAsset) {
        if (planningModel.isReadonly()) {
            return;
        }
        // in this case, we really have to ignore the entire command
        for (Box box : boxes) {
            if (box.isContentLocked()) {
                return;
            }
        }
        LayoutEditorDetachAction action;
        if (detachAsset) {
            ListSet<AssetRef> assetRefSet = new ListSet<AssetRef>(boxes.size());
            for (Box box : boxes) {
                // For a text box the asset is read from getFirstTextBox(), so every box with the
                // same first text box contributes the same asset reference.
                if (box.isTextBox()) {
                    box = box.getFirstTextBox();
                }
                AssetRef assetRef = box.getPlacedAsset();
                if (assetRef != null) {
                    assetRefSet.add(assetRef);
                }
            }
            // When no box had a placed asset there is nothing to detach and no action is started.
            if (assetRefSet.isEmpty()) {
                return;
            }
            action = LayoutEditorDetachAction.newDetachAssetsAction(appSession, planningModel, assetRefSet);
        }
        else {
            // Without detachAsset the boxes themselves are handed over, including boxes that have
            // no placed asset.
            action = LayoutEditorDetachAction.newDetachElementsAction(appSession, planningModel, boxes);
        }
        executeAction(action);
    }

    @Override
    public void detachAssets(Collection<AssetRef> assetRefs) {
        // Unlike detachPlacements, content locks are not checked here. The true flag is passed to
        // the action unchanged.
        if (planningModel.isReadonly()) {
            return;
        }
        LayoutEditorDetachAssetsAction action = new LayoutEditorDetachAssetsAction(appSession, planningModel, assetRefs, true);
        executeAction(action);
    }

    @Override
    public void detachCollection(Collection<Box> boxes, boolean detachAsset) {
        if (planningModel.isReadonly()) {
            return;
        }
        // in this case, we really have to ignore the entire command
        for (Box box : boxes) {
            if (box.isContentLocked()) {
                return;
            }
        }

        ListSet<Long> assetIdSet = new ListSet<Long>(boxes.size());
        for (Box box : boxes) {
            if (box.isTextBox()) {
                box = box.getFirstTextBox();
            }
            Placement placement = box.getPlacement();
            // Only positive collection ids count; a box without a placement, or whose placement
            // has id 0, is skipped. Example: boxes with collection ids 12 and 0 contribute only
            // 12.
            if ((placement!=null) && (placement.getCollectionId() > 0)) {
                assetIdSet.add(placement.getCollectionId());
            }
        }
        if (assetIdSet.isEmpty()) {
            return;
        }

        // detachAsset is forwarded unchanged to the action.
        LayoutEditorDetachAction action = LayoutEditorDetachAction.newDetachCollectionsAction(appSession, planningModel, assetIdSet, detachAsset);
        executeAction(action);
    }

    public void selectPlacementAlternative(Box box) {
        if (planningModel.isReadonly()) {
            return;
        }
        if (box.isContentLocked()) {
            return;
        }

        String transformationUrl = null;

        // A box without its own placement borrows the group transformation URL from the first box
        // of its group whose placement has a non-null URL.
        if (box.hasPlacement()==false) {
            List<Box> boxesOfGroup = planningModel.getDocument().getBoxesOfSameGroup(box);
            // The group is expected to contain at least one box. With assertions disabled, an
            // empty list simply leaves the URL null and the method returns below.
            assert !boxesOfGroup.isEmpty();
            for (Box b : boxesOfGroup) {
                if (b.hasPlacement()) {
                    transformationUrl = b.getPlacement().getGroupTransformationUrl();
                    if (transformationUrl != null) {
                        break;
                    }
                }
            }
        }
        else {
            transformationUrl = box.getPlacement().getGroupTransformationUrl();
        }
        // The URL only gates the command; the action receives the box, not the URL.
        if (transformationUrl == null) {
            return;
        }

        SelectPlacementAlternativeAction action = new SelectPlacementAlternativeAction(appSession, planningModel, box);
        executeAction(action);
    }

    @Override
    public void createUserRelations(Collection<AssetRef> childAssetRefs) {
        // Not guarded by isReadonly, and the same holds for commitChanges, discardChanges,
        // createPDF, the template changes, updateGeometry and renderTest.
        CreateUserRelationsAction action = new CreateUserRelationsAction(appSession, planningModel, childAssetRefs);
        executeAction(action);
    }

    @Override
    public void commitChanges() {
        CommitChangesAction action = new CommitChangesAction(appSession, planningModel);
        executeAction(action);
    }

    @Override
    public void discardChanges() {
        // The true flag is passed to DiscardChangesAction unchanged.
        DiscardChangesAction action = new DiscardChangesAction(appSession, planningModel, true);
        executeAction(action);
    }

    @Override
    public void createPDF() throws Exception {
        // Runs as one action through executeAction, so the window stays disabled through both
        // creating the PDF and launching the result.
        CreateAndOpenPDFAction caopdf = new CreateAndOpenPDFAction();
        executeAction(caopdf);
    }

    /**
     * The PDF action runs as a nested step through executeNextEx. The file is launched only after
     * that call returns; if it throws, nothing is opened and the exception ends this action.
     */
    private class CreateAndOpenPDFAction extends Action {
        protected void execute() throws UserCancelledException, Throwable {
            // Reads the session again instead of using appSession, and reaches the model through
            // getModel().
            CreatePDFAction pdfAction = new CreatePDFAction(ApplicationSession.getSession(), LayoutEditorServiceImpl.this.getModel());
            executeNextEx(pdfAction);
            UIUtilities.launchFile(pdfAction.resultFile);
        }
    }

    @Override
    public void changeTemplate() {
        ChangeTemplateAction action = new ChangeTemplateAction(appSession, planningModel);
        executeAction(action);
    }

    @Override
    public void changePageareaTemplate(Pagearea pagearea) {
        // The same action as changeTemplate, given one pagearea as scope.
        ChangeTemplateAction action = new ChangeTemplateAction(appSession, planningModel, pagearea);
        executeAction(action);
    }

    @Override
    public void updateContent(Collection<Box> boxes, boolean force,
                              boolean showConfigDialogs) {
        if (planningModel.isReadonly()) {
            return;
        }
        UpdateContentAction action = new UpdateContentAction(appSession, planningModel, boxes);
        // Both flags are set before the action starts. This overload limits the update to the
        // given boxes.
        action.setForce(force);
        action.setShowConfigDialogs(showConfigDialogs);
        executeAction(action);
    }


    @Override
    public void updateContentOfDocument(boolean force, boolean showConfigDialogs) {
        if (planningModel.isReadonly()) {
            return;
        }
        // Built without boxes, so the action is given the whole document model.
        UpdateContentAction action = new UpdateContentAction(appSession, planningModel);
        action.setForce(force);
        action.setShowConfigDialogs(showConfigDialogs);
        executeAction(action);
    }


    @Override
    public void transformPicturePlacement(Box box, TransformPicturePlacementAction.Transformation transformation) {
        if (planningModel.isReadonly()) {
            return;
        }
        TransformPicturePlacementAction action = new TransformPicturePlacementAction(appSession, planningModel, box, transformation);
        executeAction(action);
    }

    @Override
    public void editText(Box box) {
        if (planningModel.isReadonly()) {
            return;
        }
        EditTextAction action = new EditTextAction(appSession, planningModel, box);
        executeAction(action);
    }

    @Override
    public void searchMatchingAssets(Box box) {
        if (planningModel.isReadonly()) {
            return;
        }
        SearchMatchingAssetsAction action = new SearchMatchingAssetsAction(appSession, planningModel, box);
        executeAction(action);
    }

    @Override
    public void selectPlaceableAssetForBox(Box box) {
        if (planningModel.isReadonly()) {
            return;
        }
        SelectPlaceableAssetAction action = new SelectPlaceableAssetAction(appSession, planningModel, box);
        executeAction(action);
    }

    /**
     * Unlike executeAction, this neither checks nor disables the window and shows no progress
     * dialog; only the window's default listener is attached before startExecution.
     */
    public void moveComponents(Collection<MoveComponentsAction.Move> moves) {
        if (planningModel.isReadonly()) {
            return;
        }

        MoveComponentsAction action = new MoveComponentsAction(appSession, planningModel, moves);
        action.setOwner(window);
        action.setActionController(actionController);
        action.addStateListener(window.getDefaultActionStateListener());
        try {
            action.startExecution();
        } catch (Exception ex) {
        }

        // Afterwards the mouse cursor of the panel registered under the key layout-editor is
        // refreshed, if that component exists. The cast requires whatever is registered there to
        // be a LayoutEditorComponent.
        LayoutEditorComponent component = (LayoutEditorComponent)window.getDockableComponentsController().getComponentByKey("layout-editor");
        if (component != null) {
            LayoutEditorPanel panel = component.getPlanningPanel();
            panel.updateMouseCursor();
        }
    }

    /**
     * Uses the same direct startExecution path as moveComponents, but does not refresh the cursor.
     */
    public void resizeComponent(DocumentComponent component, Rectangle2D.Double newBounds) {
        if (planningModel.isReadonly()) {
            return;
        }

        ResizeComponentAction action = new ResizeComponentAction(appSession, planningModel, component, newBounds);
        action.setOwner(window);
        action.setActionController(actionController);
        action.addStateListener(window.getDefaultActionStateListener());
        try {
            action.startExecution();
        } catch (Exception ex) {
        }
    }

    @Override
    public void detachPageareas(Collection<Pagearea> pageareas) {
        if (planningModel.isReadonly()) {
            return;
        }

        // Uses the same direct path as moveComponents, including the cursor refresh afterwards.
        DetachPageareaAction action = new DetachPageareaAction(appSession, planningModel, pageareas);
        action.setOwner(window);
        action.setActionController(actionController);
        action.addStateListener(window.getDefaultActionStateListener());
        try {
            action.startExecution();
        } catch (Exception ex) {
        }

        LayoutEditorComponent component = (LayoutEditorComponent)window.getDockableComponentsController().getComponentByKey("layout-editor");
        if (component != null) {
            LayoutEditorPanel panel = component.getPlanningPanel();
            panel.updateMouseCursor();
        }
    }

    @Override
    public void changeAssetFormat() {
        if (planningModel.isReadonly()) {
            return;
        }
        ChangeAssetFormatAction action = new ChangeAssetFormatAction(appSession, planningModel);
        executeAction(action);
    }

    @Override
    public void changeGroupName(int groupId, String newGroupName) {
        if (planningModel.isReadonly()) {
            return;
        }
        // Uses the same direct startExecution path as resizeComponent, without window disabling or
        // progress dialog.
        ChangeGroupNameAction action = new ChangeGroupNameAction(appSession, planningModel, groupId, newGroupName);

        action.setOwner(window);
        action.setActionController(actionController);
        action.addStateListener(window.getDefaultActionStateListener());
        try {
            action.startExecution();
        } catch (Exception ex) {
        }
    }

    @Override
    public void updateGeometry() {
        UpdateGeometryAction action = new UpdateGeometryAction(appSession, planningModel);
        executeAction(action);
    }

    @Override
    public void revertManualPlacements(Collection<Box> boxes) {
        if (planningModel.isReadonly()) {
            return;
        }
        RevertManualPlacementsAction action = new RevertManualPlacementsAction(appSession, planningModel, boxes);
        executeAction(action);
    }

    @Override
    public void executeScript(long scriptAssetId, Collection<Box> boxes, final Handler<String> resultHandler) {
        if (planningModel.isReadonly()) {
            return;
        }

        // Wraps the single script id in a one-element set applied to the given boxes.
        RunScriptsAction action = new RunScriptsAction(appSession, planningModel, Collections.singleton(Long.valueOf(scriptAssetId)), boxes);
        // This listener returns false for invokeOnEDT, so the handler may be called off the Swing
        // event thread. It receives the script result only on COMPLETED, and a null handler is
        // allowed.
        action.addStateListener(new ActionStateListener() {
            @Override
            public void stateChanged(Action action, Action.ActionState newState) {
                if (resultHandler != null && newState == Action.ActionState.COMPLETED) {
                    resultHandler.handle(((RunScriptsAction)action).getResult());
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
        executeAction(action);
    }

    @Override
    public void renderTest() {
        // Passes the document that getDocument returns at call time.
        RenderTestAction action = new RenderTestAction(appSession, planningModel, getDocument());
        executeAction(action);
    }

    AbstractWindow getWindow() {
        return window;
    }

    @Override
    public LayoutEditorControllerInterf getController() {
        // The service acts as its own controller, so callers of either interface reach the same
        // instance.
        return this;
    }

    @Override
    public Document getDocument() {
        return planningModel.getDocument();
    }

    @Override
    public AssetRef getDocumentAssetRef() {
        return planningModel.getDocumentAssetRef();
    }

    @Override
    public LayoutEditorModel getModel() {
        return planningModel;
    }

    @Override
    public LayoutEditorPreferences getPreferences() {
        return planningModel.getPreferences();
    }

    @Override
    public boolean hasUncommittedChanges() {
        return planningModel.hasUncommittedChanges();
    }

    @Override
    public AssetRef getCheckedoutTextAsset() {
        return checkedoutTextAsset;
    }

    /**
     * Package-private, so only code in this package can set it; the value is just stored and
     * returned by getCheckedoutTextAsset.
     */
    void setCheckedoutTextAsset(AssetRef assetRef) {
        this.checkedoutTextAsset = assetRef;
    }
}
