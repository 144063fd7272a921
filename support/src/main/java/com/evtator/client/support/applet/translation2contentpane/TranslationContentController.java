package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Task;
import com.evtator.client.support.applet.misc.WindowTask;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentInfo;
import com.evtator.client.support.applet.translationeditor.TranslationEditorModel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * The controller of a multilingual content pane.
 */
@SuppressWarnings("serial")
public class TranslationContentController {
    private static final Logger logger = MiscUtil.getLogger();

    /**
     * Receives TM load failures from both background tasks; the flag passed with each failure
     * tells whether the perfect-match load or the current-segment load failed.
     */
    private final MultiTranslationContentPane owner;

    private final TranslationContentModel model;
    private final TranslationContentControllerDelegate delegate;
    private final boolean isTrainingMode;
    private final boolean ignoreStyles;

    private TranslationContentView view;

    // Have any segments changes been committed?
    private boolean hasCommits;

    // TM errors for the perfect matches of the segments
    private String perfectMatchesTranslationMemoryErrors;
    // TM errors for the current segment
    private String segmentTranslationMemoryErrors;

    // a list of actions to enable or disable according to the current state
    // (initialized here, before the action fields register themselves)
    private List<ContentPaneAction> contentPaneActions = new ArrayList<ContentPaneAction>();

    // the last committed content for debug purposes
    private ElementContentNode lastCommittedContent;

    // have the origSegmentInfos been loaded already?
    private boolean origSegmentInfosLoaded = false;

    // is the undelying asset checked out?
    // passed in by delegate to check when the content pane is first populated.
    private boolean isCheckedout;

    public TranslationContentController(MultiTranslationContentPane owner, TranslationContentModel model,
                                        TranslationContentControllerDelegate delegate, boolean isTrainingMode, boolean ignoreStyles) {
        logger.fine("** constructor");
        this.owner = owner;
        this.model = model;
        this.delegate = delegate;
        this.isTrainingMode = isTrainingMode;
        this.ignoreStyles = ignoreStyles;
    }

    public TranslationContentModel getModel() {
        return model;
    }

    /**
     * Return if in training mode 
     */
    public boolean isTrainingMode() {
        return isTrainingMode;
    }

    /**
     * Return if ignoring styling 
     */
    public boolean isPlainText() {
        return ignoreStyles;
    }

    public TranslationContentView getView() {
        return view;
    }

    public void setView(TranslationContentView view) {
        logger.fine("** setView");
        this.view = view;
    }

    public void setupEditors(final TranslationEditorModel origEditorModel) {
        logger.finer("** setupEditors");

        // Assign the editor models to the editors.

        view.setOrigEditorModel(origEditorModel);

        final TranslationEditorModel origSegmentModel = view.editorFactory.createSegmentModel(origEditorModel);
        view.origSegmentEditor.setModel(origSegmentModel);

        // Add a context menu item provider that manages menu items for
        // segments.
        view.origSegmentEditor.getEditPane().addContextMenuItemProvider(view.createOrigSegmentEditorContextMenuItemProvider());

        final TranslationEditorModel targetModel = view.editorFactory.createTargetModel(origEditorModel);
        view.setTargetEditorModel(targetModel);

        final TranslationEditorModel targetSegmentModel = view.editorFactory.createSegmentModel(origEditorModel);
        view.targetSegmentEditor.setModel(targetSegmentModel);

        final TranslationEditorModel origMemorySegmentModel = view.editorFactory.createSegmentModel(origEditorModel);
        final TranslationEditorModel targetMemorySegmentModel = view.editorFactory.createSegmentModel(origEditorModel);
        view.origMemorySegmentEditor.setModel(origMemorySegmentModel);
        view.targetMemorySegmentEditor.setModel(targetMemorySegmentModel);

        // Create and install the highlighters for the memory segment editors.
        view.setupMemorySegmentEditorHighlighters();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // Do a revalidate of the content panel.
                view.contentPanel.origPanel.invalidate();
                view.contentPanel.targetPanel.invalidate();
                view.contentPanel.invalidate();

                view.contentPanel.revalidate();
                view.contentPanel.repaint();
            }
        });
    }

    public void createSegments() {
        logger.finer("** createSegments");
        model.createSegments(view.origEditor.getEditPane());
    }

    public void loadOrigSegmentInfos() {
        // One-shot guard: the flag is set before the task is scheduled, so a second call while the
        // load is still running schedules nothing; nothing in this class clears it again.
        if (!origSegmentInfosLoaded) {
            logger.finer("** loadOrigSegmentInfos");
            origSegmentInfosLoaded = true;

            SegmentNode origSegments = model.getOrigSegmentContainer();

            // build the TM param
            ElementTreeNode transParamNode = TranslationUtil.Memory.createLoadTMParam(origSegments, true, ignoreStyles);
            // build the dictionary param
            ElementTreeNode dictParamNode = TerminologyUtil.createLoadTermsParam(origSegments);

            // set up the task
            delegate.scheduleTask(new LoadOrigSegmentsInfosTask(origSegments, transParamNode, dictParamNode));
        }
    }

    private static String getLoadOrigSegmentsInfosTaskTitle() {
        return TranslationContentView.localizer.getLocalizedString("task-loadperfectmatches-progress");
    }

    // A task to load segment infos for all the segments from the server:
    // the perfect matches in the TM and the dictionary term occurrences.
    private class LoadOrigSegmentsInfosTask extends WindowTask {
        private final ElementTreeNode transParamNode;
        private final ElementTreeNode dictParamNode;
        private final SegmentNode origSegments;
        private volatile ElementTreeNode transNode;
        private volatile ElementTreeNode dictNode;

        public LoadOrigSegmentsInfosTask(SegmentNode origSegments, ElementTreeNode transParamNode, ElementTreeNode dictParamNode) {
            super(SwingUtilities.windowForComponent(view), getLoadOrigSegmentsInfosTaskTitle());

            this.origSegments = origSegments;
            this.transParamNode = transParamNode;
            this.dictParamNode = dictParamNode;
        }

        @Override
        public void main() throws Throwable {
            // Runs off the event thread; results are stored in volatile fields so
            // handleTaskCompleted on the event thread sees them. On failure both nodes may stay
            // null, and completion then builds empty lists.
            try {
                // The dictionary query runs only if the TM load succeeded; if LOAD_TM throws,
                // dictNode remains null.
                transNode = delegate.performCommand(TranslationContentControllerDelegate.Command.LOAD_TM, transParamNode);
                dictNode = delegate.performCommand(TranslationContentControllerDelegate.Command.QUERY_DICTIONARY, dictParamNode);
            } catch (Exception e) {
                progressCompleted();
                owner.handleLoadTMFailure(e, true);
            }
        }

        @Override
        public void handleTaskCompleted(Task task) {
            List<List<TranslationMemoryEntry>> tmes = new ArrayList<List<TranslationMemoryEntry>>();
            List<List<TermOccurrence>> termOccs = new ArrayList<List<TermOccurrence>>();
            // With no TM result, tmes and termOccs stay empty, so the model gets empty
            // perfect-match and term lists and the content pane is still built.
            if (transNode != null) {

                // build the error string for the perfect matches
                final StringBuilder errorSB = new StringBuilder();
                Handler<Throwable> errorHandler = new Handler<Throwable>() {
                    public void handle(Throwable event) {
                        errorSB.append("* " + event + "\n");
                    }
                };

                // get the perfect matches
                TranslationUtil.Memory.getTranslationMemory(view.origEditor.getCharacterStyleMap(), origSegments, true, tmes, transNode, errorHandler);
                // Overwritten on every load; an empty string means the last load reported no
                // errors, while null means no load has finished yet (getDebugInfo tells these
                // apart).
                perfectMatchesTranslationMemoryErrors = errorSB.toString();

                // get the term occurrences
                TerminologyUtil.getTermOccurrences(origSegments, termOccs, dictNode);
            }

            // build a linear list of perfect matches (or null if none)
            // maintain correspondence to the orig segments
            List<TranslationMemoryEntry> perfectMatches = new ArrayList<TranslationMemoryEntry>();
            // Keeps one entry per orig segment so that index i still lines up with segment i: the
            // first match, or null if that segment has none. For example, [[a,b],[],[c]] becomes
            // [a,null,c].
            for (List<TranslationMemoryEntry> l : tmes) {
                if (l.size() > 0) {
                    perfectMatches.add(l.get(0));
                } else {
                    perfectMatches.add(null);
                }
            }

            // set the perfect matches and the term matches
            model.setPerfectMatches(perfectMatches);
            model.setTermOccurrences(termOccs);

            // Build the target segments, initialize the content panel
            updateContentPane();

            // Handle a checkout that happened before the orig segment infos were loaded
            if (isCheckedout) {
                handleCheckout();
            }
        }
    }

    public void updateContentPane() {
        logger.finer("** updateContentPane");
        // Build the target segments
        model.buildTargetSegments(view.targetEditor);
        // Segment shapes are computed from the freshly built target text and must exist before
        // selection and highlighting use them.
        view.computeSegmentShapes();

        // Select the first segment
        selectFirstSegment();

        view.contentPanel.init();

        // Disable/enable the menu items and toolbar items according to the situation after
        // as segment has been selected
        updateActionEnabledStates();

        // Postpone this after we update the text. Keep track of changes for e.g. "discard changes"
        view.targetEditor.getUndoRedoBuffer().reset();

        view.updateHighlightingAndEnsureSegmentsVisibleLater();
    }
    
    public void computeSegmentShapes() {
        logger.finer("** computeSegmentShapes");
        view.computeSegmentShapes();
    }
    
    /**
     * Same steps as updateContentPane, except that the first segment is not selected again, so
     * the just-committed segment stays current.
     */
    public void updateContentPaneAfterCommit() {
        logger.finer("** updateContentPaneAfterCommit");
        // Don't select the first segment. Should be the segment we just committed.
        // Build the target segments
        model.buildTargetSegments(view.targetEditor);
        view.computeSegmentShapes();
        view.contentPanel.init();
        
        // Disable/enable the menu items and toolbar items according to the situation after
        // as segment has been selected
        updateActionEnabledStates();

        // Postpone this after we update the text. Keep track of changes for e.g. "discard changes"
        view.targetEditor.getUndoRedoBuffer().reset();
        
        view.updateHighlightingAndEnsureSegmentsVisibleLater();
    }

    /**
     * Select the first segment, if there is one.
     */
    private void selectFirstSegment() {
        logger.finer("** selectFirstSegment");
        if (model.getSegmentCount() > 0) {
            model.setCurrentSegmentIndex(0);
            selectSegment();
        }
    }

    /**
     * Select next segment.
     */
    public void selectNextSegment() {
        logger.finer("** selectNextSegment");
        // Does nothing at the last segment; with zero segments the index is compared with -1.
        if (model.getCurrentSegmentIndex() < model.getSegmentCount() - 1) {
            selectSegment(model.getCurrentSegmentIndex() + 1);
        }
    }

    /**
     * Select prev segment.
     */
    public void selectPrevSegment() {
        logger.finer("** selectPrevSegment");
        if (model.getCurrentSegmentIndex() > 0) {
            selectSegment(model.getCurrentSegmentIndex() - 1);
        }
    }

    /**
     * Select segment at index.
     */
    public void selectSegment(int index) {
        logger.finer("** selectSegment(index)");
        // Re-selecting the current index does nothing, so no confirmation dialog appears and no TM
        // reload is triggered.
        if (index == model.getCurrentSegmentIndex())
            return;

        // Allow the user to confirm any changes in the segment editor.
        if (!confirmSegmentEditorChanges()) {
            return;
        }

        model.setCurrentSegmentIndex(index);
        selectSegment();
    }

    /**
     * Retrieve the current segment and set it into the segment editor. Retrieve TM suggestions for the segment. Handle long running
     * requests in a separate thread.
     */
    public void selectSegment() {
        logger.finer("** selectSegment");
        // Assumes a valid current index; callers check that segments exist first
        // (selectFirstSegment checks the count).
        int index = model.getCurrentSegmentIndex();
        Segment origSegment = model.getOrigSegment(index);
        Segment targetSegment = model.getTargetSegment(index);

        // show the current orig and target segment in the segment editors
        view.setSegmentEditorContent(origSegment, targetSegment);

        // Update the highlighting in source and target segment editor
        view.doHighlighting();
        view.setupSegmentEditorHighlighters();

        // Ensure that the orig and target segments are visible inside the content panel
        ensureSegmentsVisible();

        // Retrieve all TM suggestions in a background task. This can take some time.
        ElementTreeNode paramNode = TranslationUtil.Memory.createLoadTMParam(origSegment, false);
        delegate.scheduleTask(new SegmentSelectedTask(this, paramNode, origSegment));

        // Disable/enable the menu items and toolbar items according to the situation after
        // as segment has been selected
        updateActionEnabledStates();

        // Place the cursor at the beginning of the target segment
        view.targetSegmentEditor.getEditPane().select(0, 0);

        view.origSegmentEditor.getEditPane().select(0, 0);

        // Pass current warnings to the view
        view.setSegmentWarnings(origSegment.getWarningList());
    }

    /**
     * Ensure that the orig and target segments are visible inside the content panel
     */
    public void ensureSegmentsVisible() {
        logger.finer("** ensureSegmentsVisible");
        // If there are no segments, do nothing
        if (model.getSegmentCount() == 0)
            return;

        int index = model.getCurrentSegmentIndex();
        Segment origSegment = model.getOrigSegment(index);
        Segment targetSegment = model.getTargetSegment(index);

        view.ensureSegmentVisible(view.origEditor, origSegment);
        view.ensureSegmentVisible(view.targetEditor, targetSegment);
    }

    /**
     * Commit the current segment (the current segment in the content pane of the multilingual application).
     */
    public void commitSegment() {
        logger.finer("** commitSegment");
        int segmentIndex = model.getCurrentSegmentIndex();
        Segment origSegment = model.getOrigSegment(segmentIndex);

        // since we have committed the orig segment, set this state
        origSegment.setCommittedOrigSegment(true);

        AutoTranslatedContentInfo autoTranslatedContentInfo = origSegment.getAutoTranslatedContentInfo();

        hasCommits = true;

        // Retrieve the content of the target segment editor, this will later
        // be used as perfect match for the TM.

        StructuredDocument d = view.targetSegmentEditor.getStructuredDocument();
        // Copies the whole target editor, normalises it and trims trailing content, so the stored
        // TM entry has no trailing whitespace taken from the editor.
        ElementContentNode content = StructuredDocumentUtil.copy(d, 0, d.getLength());
        content = TranslationUtil.normalizeContent(content, null);
        content = TranslationUtil.trimEnd(content);

        // A support for debug screen output.
        lastCommittedContent = content;

        TranslationMemoryEntry tmEntry;
        // Key is the auto-translated source with placeholders; -1 and 1.0 mark a perfect match
        // entry built from this commit.
        tmEntry = new TranslationMemoryEntry(autoTranslatedContentInfo.contentWithPlaceholders, content, -1, 1.0F);
        origSegment.setPerfectMatch(tmEntry);

        // Disable/enable the menu items and toolbar items according to the situation after
        // as segment has been selected
        updateActionEnabledStates();

        // Update the segment container that's used to get the perfect matches
        model.updatePerfectMatchListAfterCommit();

        // after updating the segment container for the orig perfect matches, update the content pane
        updateContentPaneAfterCommit();

        // Postpone this after we update the text
        // Keep track of changes for e.g. "discard changes"
        view.targetSegmentEditor.getUndoRedoBuffer().reset();

        view.updateTranslationMemory();

        // notify the delegate about the commit
        delegate.handleCommit();
        
        // Pass current warnings to the view
        view.setSegmentWarnings(origSegment.getWarningList());
    }
    
    /**
     * Copies the selected memory segment into the current segment.
     */
    public void applyTMSegment() {
        logger.finer("** applyTMSegment");
        // is the target segment editor editable? (checked out or savable)
        if (!view.targetSegmentEditor.getEditPane().isEditable()) {
            return; // not editable
        }

        // A row index of -1 means no row is selected; the index is assumed to match the model's
        // current TM list, since the table shows that list.
        int selectedRow = view.translationMemoryPanel.table.getSelectedRow();
        if (selectedRow < 0) {
            return; // no table row selected
        }
        
        selectTranslationMemoryEntry(selectedRow);
    }
    
    public void updateTranslationMemoryPane(List<TranslationMemoryEntry> tmeList) {
        logger.finer("** updateTranslationMemoryPane");
        model.setCurrSegmentTranslationMemory(tmeList);
        view.updateTranslationMemory();
    }    
    
    public void handleCheckout() {
        // The flag is recorded even when returning early, so a checkout that arrives before the
        // segment infos are loaded is replayed by LoadOrigSegmentsInfosTask once loading
        // completes.
        isCheckedout = true;

        // Before the load completes there is no current segment to put into the editors, so only
        // the flag is kept.
        if (!origSegmentInfosLoaded) {
            return;
        }
        logger.finer("** handleCheckout");

        view.targetSegmentEditor.setTargetSegmentEditorEditable(true);
        
        int index = model.getCurrentSegmentIndex();
        Segment origSegment = model.getOrigSegment(index);
        Segment targetSegment = model.getTargetSegment(index);

        view.setSegmentEditorContent(origSegment, targetSegment);
        view.setupSegmentEditorHighlighters();

        updateActionEnabledStates();
    }   
    
    public void handleCheckoutAbort() {
        logger.finer("** handleCheckoutAbort");
        isCheckedout = false;
        view.targetSegmentEditor.setTargetSegmentEditorEditable(false);
        updateActionEnabledStates();
    }

    public boolean confirmSegmentEditorChanges() {
        logger.finer("** confirmSegmentEditorChanges");
        // Allow the user to confirm any changes in the segment editor.
        if (view.targetSegmentEditor.getUndoRedoBuffer().isChanged()) {
            // ask the user if he really wants to perform these changes

            boolean ok = AppletUtil.showConfirmDialog(view, TranslationContentView.localizer.getLocalizedString("confirm-segment-editor-changes"));
            if (!ok) {
                return false;
            }
        }

        return true;
    }
    
    public void handleCheckin() {
        logger.finer("** handleCheckin");
        isCheckedout = false;
        // After checkin the target stays editable only in training mode; hasCommits is cleared
        // because the committed changes have now been checked in.
        view.targetSegmentEditor.setTargetSegmentEditorEditable(isTrainingMode);

        view.targetSegmentEditor.getUndoRedoBuffer().reset();

        updateActionEnabledStates();
        hasCommits = false;
    }

  /**
   * Handles a save event.
   */
    public void handleSave() {
        logger.finer("** handleSave");
        isCheckedout = false;
        // Unlike checkin, save leaves the target segment editor editable.
        view.targetSegmentEditor.setTargetSegmentEditorEditable(true);

        view.targetSegmentEditor.getUndoRedoBuffer().reset();

        updateActionEnabledStates();
        hasCommits = false;
    }
    
    /**
     * Copies the memory segment at index into the current segment.
     */
    private void selectTranslationMemoryEntry(int index) {
        logger.finer("** selectTranslationMemoryEntry");
        // is the target segment editor editable? (checked out or savable)
        if (!view.targetSegmentEditor.getEditPane().isEditable()) {
            return; // not editable
        }

        TranslationMemoryEntry tme;
        ElementContentNode targetSegmentContent;

        // Assumes index is within the current segment's TM list; the caller passes a selected
        // table row.
        tme = model.getCurrSegmentTranslationMemory().get(index);
        targetSegmentContent = tme.targetSegmentContent;

        StructuredDocument targetDoc = view.targetSegmentEditor.getStructuredDocument();
        targetDoc.getController().setContent(targetSegmentContent, true);

        // Apply the char style of the orig segment, if it has one
        StructuredDocument origDoc = view.origSegmentEditor.getStructuredDocument();
        Style origCS = RichTextEditorUtil.getCharacterStyle(origDoc, 0, origDoc.getLength());
        // If the orig segment has one character style for its whole length, that style replaces
        // the styling of the whole pasted TM content.
        if (origCS != null) {
            targetDoc.setCharacterAttributes(0, targetDoc.getLength(), origCS, true);
        }

        updateActionEnabledStates();
    }  

    
    // The task to retrieve translation memory information on the
    // current segment in a separate thread.

    private static String getSegmentSelectedTaskTitle() {
        return TranslationContentView.localizer.getLocalizedString("task-segment_selected-progress");
    }

    private class SegmentSelectedTask extends WindowTask {
        // the controller
        private final TranslationContentController controller;
        private final ElementTreeNode paramNode;
        private final Segment origSegment;
        // the TM entries for the current segment
        private volatile List<TranslationMemoryEntry> result;

        public SegmentSelectedTask(TranslationContentController controller, ElementTreeNode paramNode, Segment origSegment) {
            // Uses getWindowAncestor while the other task uses windowForComponent; both resolve
            // the window that owns the view.
            super(SwingUtilities.getWindowAncestor(view), getSegmentSelectedTaskTitle());
            this.controller = controller;
            this.paramNode = paramNode;
            this.origSegment = origSegment;
        }

        @Override
        public void main() throws Throwable {
            // load the TM entries
            String msg = TranslationContentView.localizer.getLocalizedString("task-loadtm-progress");
            taskProgress(msg, -1.0F);
            try {
                ElementTreeNode transNode;
                // On failure the pane is cleared with an empty list rather than keeping the
                // previous segment's entries.
                transNode = delegate.performCommand(TranslationContentControllerDelegate.Command.LOAD_TM, paramNode);
                List<List<TranslationMemoryEntry>> ll;
                ll = getTranslationMemory(transNode, origSegment, false);

                // TM entries of the single current segment
                if (ll.size() > 0) {
                    result = ll.get(0);
                } else {
                    result = Collections.emptyList();
                }
            } catch (Exception e) {
                progressCompleted();
                owner.handleLoadTMFailure(e, false);
                result = Collections.emptyList();
            }
        }

        @Override
        public void handleTaskCompleted(Task task) {
            controller.updateTranslationMemoryPane(result);
        }
    }
    
    private List<List<TranslationMemoryEntry>> getTranslationMemory(ElementTreeNode transNode, Segment segment, boolean onlyPerfectMatches) {
        List<List<TranslationMemoryEntry>> result = new ArrayList<List<TranslationMemoryEntry>>();

        final StringBuilder errorSB = new StringBuilder();
        Handler<Throwable> errorHandler = new Handler<Throwable>() {
            public void handle(Throwable event) {
                errorSB.append("* " + event + "\n");
            }
        };

        TranslationUtil.Memory.getTranslationMemory(view.targetEditor.getCharacterStyleMap(), segment, onlyPerfectMatches, result, transNode, errorHandler);

        // Overwritten on each segment load, so debug info shows the errors of the most recent
        // segment only.
        segmentTranslationMemoryErrors = errorSB.toString();

        return result;
    }

    public void exportContent(ElementTreeNode node) {
        // add the target editor text to the target segments
        view.targetEditor.exportContent(node);
    }
    
    public ElementTreeNode buildUpdateTranslationMemoryParam() {
        SegmentNode origSegments = model.getOrigSegmentContainer();
        SegmentNode targetSegments = model.getTargetSegmentContainer();

        // create the params
        ElementTreeNode updateParamNode = TranslationUtil.Memory.createUpdateTMParam(origSegments, targetSegments, ignoreStyles);
        return updateParamNode;
    }

    /**
     * Have any commits been performed on the segments?
     */
    public boolean hasCommits() {
        return hasCommits;
    }

    /**
     * An action specific to the content pane part of the application.
     */
    private abstract class ContentPaneAction extends AbstractAction {
        public ContentPaneAction(String name) {
            super(name);

            String localizedString = TranslationContentView.localizer.getLocalizedString("action-" + name + "-tooltip");
            // The tooltip is set only when a non-blank localized string exists; otherwise the
            // action has no tooltip.
            if (localizedString != null && localizedString.trim().length() > 0) {
                putValue(SHORT_DESCRIPTION, localizedString);
            }

            // Every action starts disabled until updateActionEnabledStates runs.
            setEnabled(false);
            contentPaneActions.add(this);
        }

        public abstract void updateEnabledState();
    }

    /**
     * Every ContentPaneAction field registers itself in contentPaneActions from its constructor,
     * so the list must already exist when these initializers run; declaring these fields above the
     * list would make add() hit null.
     */
    public final ContentPaneAction selectPrevSegmentAction = new ContentPaneAction("selectPrevSegment") {
        public void actionPerformed(ActionEvent e) {
            selectPrevSegment();
        }

        public void updateEnabledState() {
            // All navigation actions stay disabled until the orig segment infos are loaded,
            // because segments and their states don't exist before then.
            setEnabled(origSegmentInfosLoaded && model.getCurrentSegmentIndex() > 0);
        }
    };

    public final ContentPaneAction selectNextSegmentAction = new ContentPaneAction("selectNextSegment") {
        public void actionPerformed(ActionEvent e) {
            selectNextSegment();
        }

        public void updateEnabledState() {
            setEnabled(origSegmentInfosLoaded && model.getCurrentSegmentIndex() < model.getSegmentCount() - 1);
        }
    };

    public final ContentPaneAction selectPrevNontranslatedSegmentAction = new ContentPaneAction("selectPrevNontranslatedSegment") {
        public void actionPerformed(ActionEvent e) {
            int prevNonTranslatedIndex = prevNonTranslatedSegment();
            if (prevNonTranslatedIndex >= 0) {
                selectSegment(prevNonTranslatedIndex);
            }
        }

        public void updateEnabledState() {
            setEnabled(origSegmentInfosLoaded && prevNonTranslatedSegment() >= 0);
        }
    };
    
    /**
     * Walks backwards from the segment before the current one; a segment counts as untranslated
     * when its state is not MATCH. Returns -1 if there is none.
     */
    private int prevNonTranslatedSegment() {
        for (int i = model.getCurrentSegmentIndex() - 1; i >= 0; i--) {
            if (!Segment.State.MATCH.equals(model.getOrigSegment(i).getState())) {
                return i;
            }
        }
        return -1;
    }
    
    public final ContentPaneAction selectNextNontranslatedSegmentAction = new ContentPaneAction("selectNextNontranslatedSegment") {
        public void actionPerformed(ActionEvent e) {
            int nextNonTranslatedIndex = nextNonTranslatedSegment();
            if (nextNonTranslatedIndex >= 0) {
                selectSegment(nextNonTranslatedIndex);
            }
        }
        public void updateEnabledState() {
            setEnabled(origSegmentInfosLoaded && nextNonTranslatedSegment() >= 0);
        }
    };

    /**
     * Forward version of prevNonTranslatedSegment; it is rescanned on every enable-state update,
     * which is linear in the segment count.
     */
    private int nextNonTranslatedSegment() {
        for (int i = model.getCurrentSegmentIndex() + 1; i < model.getSegmentCount(); i++) {
            if (!Segment.State.MATCH.equals(model.getOrigSegment(i).getState())) {
                return i;
            }
        }
        return -1;
    }

    public final ContentPaneAction selectPrevWarningSegmentAction = new ContentPaneAction("selectPrevWarningSegment") {
        public void actionPerformed(ActionEvent e) {
            int prevWarningIndex = prevWarningSegment();
            if (prevWarningIndex >= 0) {
                selectSegment(prevWarningIndex);
            }
        }

        public void updateEnabledState() {
            setEnabled(origSegmentInfosLoaded && prevWarningSegment() >= 0);
        }
    };

    /**
     * A segment is a warning segment if its warning list is non-empty; -1 means no such segment
     * before the current one.
     */
    private int prevWarningSegment() {
        for (int i = model.getCurrentSegmentIndex() - 1; i >= 0; i--) {
            if (model.getOrigSegment(i).getWarningList().size()>0) {
                return i;
            }
        }
        return -1;
    }

    public final ContentPaneAction selectNextWarningSegmentAction = new ContentPaneAction("selectNextWarningSegment") {
        public void actionPerformed(ActionEvent e) {
            int nextWarningIndex = nextWarningSegment();
            if (nextWarningIndex >= 0) {
                selectSegment(nextWarningIndex);
            }
        }
        public void updateEnabledState() {
            setEnabled(origSegmentInfosLoaded && nextWarningSegment() >= 0);
        }
    };

    private int nextWarningSegment() {
        for (int i = model.getCurrentSegmentIndex() + 1; i < model.getSegmentCount(); i++) {
            if (model.getOrigSegment(i).getWarningList().size()>0) {
                return i;
            }
        }
        return -1;
    }

    public final ContentPaneAction commitSegmentAction = new ContentPaneAction("commitSegment") {
        public void actionPerformed(ActionEvent e) {
            commitSegment();
        }

        public void updateEnabledState() {
            // Committing is possible only once the target segment editor has changes since its
            // last buffer reset.
            setEnabled(origSegmentInfosLoaded && view.targetSegmentEditor.getUndoRedoBuffer().isChanged());
        }

    };

    public final ContentPaneAction applyTMSegmentAction = new ContentPaneAction("applyTMSegment") {
        public void actionPerformed(ActionEvent e) {
            applyTMSegment();
        }

        public void updateEnabledState() {
            if (!origSegmentInfosLoaded) {
                setEnabled(false);
                return;
            }
            int selectedRow = view.translationMemoryPanel.table.getSelectedRow();
            // Needs an editable target (checked out, or training mode after checkin) and a
            // selected TM row, the same checks applyTMSegment repeats before acting.
            setEnabled(view.targetSegmentEditor.getEditPane().isEditable() && selectedRow >= 0);
        }
    };

    /**
     * Update the enabled state of all content pane actions.
     */
    public void updateActionEnabledStates() {
        for (ContentPaneAction action : contentPaneActions) {
            action.updateEnabledState();
        }
    }

    public TranslationContentControllerDelegate getDelegate() {
        return delegate;
    }

    /**
     * Re-calculate all TM matches of the current segment.
     */
    public void reloadTM() {
        // Before the initial load there are no segments to select, so the request is ignored.
        if (!origSegmentInfosLoaded) {
            return;
        }
        logger.finer("** reloadTM");

        // Shapes are recomputed before selectSegment reloads the TM matches and ensures the
        // segments are visible.
        computeSegmentShapes();
        // Reload the TM matches etc.
        selectSegment();
    }

    public String getDebugInfo() {
        StringBuilder sb = new StringBuilder();

        if (perfectMatchesTranslationMemoryErrors != null) {
            sb.append("TM errors for perfect matches:\n");
            sb.append(perfectMatchesTranslationMemoryErrors);
        }
        if (segmentTranslationMemoryErrors != null) {
            sb.append("TM errors for current segment:\n");
            sb.append(segmentTranslationMemoryErrors);
        }
        if (lastCommittedContent != null) {
            sb.append("Last committed content:\n");
            sb.append(lastCommittedContent);
        }
        sb.append("Current orig segment editor content:\n");
        sb.append(StructuredDocumentUtil.getElementContent(view.origSegmentEditor.getStructuredDocument()));
        sb.append("\n");

        sb.append("Current target segment editor content:\n");
        sb.append(StructuredDocumentUtil.getElementContent(view.targetSegmentEditor.getStructuredDocument()));
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Sets the flag without touching the editors; handleCheckout is the path that also makes the
     * target editable.
     */
    public void setCheckedOut(boolean checkedOut) {
        isCheckedout = checkedOut;
    }    
}
