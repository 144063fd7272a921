/*
 * Shows translation memory matches for the selected source segment in a sortable table, and lets
 * the user edit, save or delete the selected match. Whenever the bound sourceSegmentInfo changes,
 * updateTableData loads entries in the background and replaces the table rows. A single selected
 * row is pushed into TMPanelModel.selectedTMEntry, which drives the source and target segment
 * editors below the table. The save buttons parse the edited text, fetch the stored entry, replace
 * its segment content and write it back in a background action, after which the table is reloaded
 * and the edited entry reselected by ID. Deleting sends the source and target texts under one
 * segment ID and then reloads the table, while other components listen on the public observable
 * for selection changes and requests to apply an entry.
 */
package com.evtator.client.javaclient.translation3.tmpanel;

import com.evtator.client.javaclient.translation3.TMDockableComponent;
import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.javaclient.translation3.segmenteditor.SegmentEditorFactory;
import com.evtator.client.javaclient.translationmemory.TMEntryWithTextContents;
import com.evtator.client.javaclient.translationmemory.TranslationMemoryUtil;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.CSObservable;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.ConstrainedSizePanel;
import com.evtator.client.support.applet.util.DoublePanePanel;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.translation3.Segment;
import com.evtator.client.support.translation3.Translation3Model.SelectedSourceSegmentInfo;
import com.evtator.client.support.translation3.Translation3Util;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationMemory;
import com.evtator.client.support.translation3.TranslationMemory.TMEntry;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorParseException;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.etable.CellStyler;
import com.evtator.client.uisupport.etable.ColumnDataProviderWrapper;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ItemActionHandler;
import com.evtator.client.uisupport.etable.StyledCell;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel showing the translation memory.
 */
public class TMPanel extends TransparentPanel {

    private static final Logger logger = MiscUtil.getLogger();
    /**
     * Fixed height given to both ConstrainedSizePanel wrappers around the segment editors; the
     * table in the BorderLayout center takes the remaining space.
     */
    private static final int SEGMENT_EDITOR_HEIGHT = 100;

    /** The observable firing {@link StateChangedEvent} and apply-TM-entry events. */
    public final CSObservable observable = new CSObservable();

    private final TranslationEnvironment env;
    private final TMDockableComponent dockableComponent;
    /**
     * Bound in the constructor so each change of its value triggers updateTableData; its current
     * value also supplies the segment and style map for loading and the auto-translated content
     * info used when parsing edited text.
     */
    private final Var<SelectedSourceSegmentInfo> sourceSegmentInfo;
    private final ETable resultTable;
    /**
     * Both editors are created from model.selectedTMEntry, so they follow the selected table row;
     * the source editor's getContentEntry is what save and delete read as the entry being worked
     * on, for either side.
     */
    private final SegmentEditorFactory.SimplEditableTMEditor selectedSourceSegmentEditor;
    private final SegmentEditorFactory.SimplEditableTMEditor selectedTargetSegmentEditor;
    /**
     * Button order in the panel is save source on the left, delete in the middle and save target
     * on the right, separated by horizontal glue.
     */
    private final JButton saveSourceChange;
    private final JButton saveTargetChange;
    private final JButton deleteSourceAndTargetContent;
    /**
     * Most recently started save and delete actions, kept so that a new click can cancel one that
     * is still running before the field is replaced.
     */
    private SaveChangedContentAsyncAction editAction;
    private DeleteAsyncAction deleteAction;
    /**
     * Assigned by GetTranslationEntryActionImpl.execute and read right afterwards in
     * saveSegmentChange, where a deep mutable clone receives the new segment content rather than
     * this field.
     */
    private AXml translationEntryFromDB;

    /**
     * Initialize the panel.
     * @param env  the translation environment.
     * @param dockableComponent  the dockable component owning this widget.
     * @param sourceSegmentInfo  the source segment info.
     * @param model  the panel model.
     * @param prefXml  the preference xml to load and save preferences.
     */
    public TMPanel(TranslationEnvironment env, TMDockableComponent dockableComponent,
                   Var<SelectedSourceSegmentInfo> sourceSegmentInfo, final TMPanelModel model, AXml prefXml) {
        super();
        this.env = env;
        this.dockableComponent = dockableComponent;
        this.sourceSegmentInfo = sourceSegmentInfo;
        setLayout(new BorderLayout());

        // create table
        String tableKey = "table-translation-memory";
        // The preference element is created under the same key that selects the table's column
        // definitions in the dialog definition XML.
        AXml prefElement = prefXml.create(tableKey);
        AXml dialogsXML = ApplicationSession.getSession().getDialogDefinitionXml();
        // Column values come from ColumnDataProviderImpl, which maps the column source attribute
        // to entry fields.
        resultTable = new ETable(dialogsXML, tableKey, new ColumnDataProviderWrapper(new ColumnDataProviderImpl()), prefElement);
        resultTable.setTrackViewportHeight(ScrollableComponent.TrackViewportSize.FILL_VIEWPORT);
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        // Rows with a relevance of at least 1.0 get a green background with a matching foreground,
        // but only while unselected so the selection colors still show; for example 1.0 is green
        // and 0.97 keeps the default colors.
        resultTable.setCellStyler(new CellStyler() {

            @Override
            public void style(StyledCell cell, Object element, ColumnDef column, Object value, boolean isSelected, int rowIndex) {
                TMEntry entry = (TMEntry) element;
                if (!isSelected && entry.relevance >= 1.0f) {
                    Color bg = Colors.getBackgroundGreen();
                    Color fg = Colors.getForegroundColor(bg);
                    cell.setBackground(bg);
                    cell.setForeground(fg);
                }
            }
        });
        // Initial sort is on the relevance column; the save and delete actions call doSort again
        // after they change the rows.
        resultTable.setSorting("relevance", false);
        EScrollPane scrollPane = new EScrollPane(resultTable);

        add(scrollPane, BorderLayout.CENTER);

        // translation table listener
        Binding.bind(sourceSegmentInfo, new Updater() {

            public void update() {
                updateTableData();
            }
        });

        // selection changed
        resultTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // The state event is fired only once the selection has settled, while the model
                // update below runs on every selection event, including intermediate ones.
                if (!e.getValueIsAdjusting()) {
                    observable.fireEvent(new StateChangedEvent());
                }

                List<TMEntry> selectedTMEntries = getSelectedTMEntries();
                // Zero or several selected rows set the model's entry to null; exactly one row
                // makes it the entry shown in both segment editors.
                if (selectedTMEntries.size() == 1) {
                    TMEntry tmEntry = selectedTMEntries.get(0);
                    model.selectedTMEntry.setValue(tmEntry);
                } else {
                    model.selectedTMEntry.setValue(null);
                }
            }
        });

        // double clicked
        resultTable.setItemActionHandler(new ItemActionHandler<TranslationMemory.TMEntry>() {

            @Override
            public void handleDoubleClick(TMEntry element, int index) {
                 // Applies and commits the segment; the clicked element and index are not used,
                 // because applySelectedTMEntry reads the table selection instead.
                 applySelectedTMEntry(true);
            }

            @Override
            public void handleSelectionChanged(List<TMEntry> selectedElements) {
            }
        });

        // Segment editor
        SegmentEditorFactory sef = new SegmentEditorFactory(env, dockableComponent.getWindow());
        // Both editors share the same Var, so a selection change updates the source and target
        // views together.
        selectedSourceSegmentEditor = sef.createTMSegmentEditor(model.selectedTMEntry, Translation3Util.SourceOrTarget.SOURCE);
        selectedTargetSegmentEditor = sef.createTMSegmentEditor(model.selectedTMEntry, Translation3Util.SourceOrTarget.TARGET);

        // create pane
        ApplicationSession appSession = ApplicationSession.getSession();
        DoublePanePanel p = new DoublePanePanel();
        // Each editor is wrapped at a fixed height and titled with a localized label, then placed
        // side by side in the double pane.
        ConstrainedSizePanel csp1 = new ConstrainedSizePanel(selectedSourceSegmentEditor.getComponent()).withHeight(SEGMENT_EDITOR_HEIGHT);
        csp1.setBorder(BorderFactory.createTitledBorder(appSession.getLocalizedString("translation3-label-selected-source-segment")));
        ConstrainedSizePanel csp2 = new ConstrainedSizePanel(selectedTargetSegmentEditor.getComponent()).withHeight(SEGMENT_EDITOR_HEIGHT);
        csp2.setBorder(BorderFactory.createTitledBorder(appSession.getLocalizedString("translation3-label-selected-target-segment")));
        p.setLeftComponent(csp1);
        p.setRightComponent(csp2);

        // save buttons
        saveSourceChange = new JButton(appSession.getLocalizedString("translation3-save-source-button"));
        saveSourceChange.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The same method serves both buttons; the side argument decides which editor's
                // text is saved and which content ID and locale are used.
                saveSegmentChange(model, Translation3Util.SourceOrTarget.SOURCE);

            }
        });

        saveTargetChange = new JButton(appSession.getLocalizedString("translation3-save-target-button"));
        saveTargetChange.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveSegmentChange(model, Translation3Util.SourceOrTarget.TARGET);

            }
        });

        // delete segment button
        deleteSourceAndTargetContent = new JButton(appSession.getLocalizedString("translation3-remove-target-source-button"));
        deleteSourceAndTargetContent.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Any failure while preparing the delete is logged with its cause and rethrown as
                // a RuntimeException that carries only the message text.
                try {
                    deleteSegment(model);
                } catch (Exception ex) {
                    String msg = "Error while trying to delete segment from TM. Details: " + ex.getLocalizedMessage();
                    logger.log(Level.WARNING, msg, ex);
                    throw new RuntimeException(msg);
                }
            }
        });

        // create button panel with horizontal glue
        TransparentPanel buttonPanel = new TransparentPanel();
        // Horizontal box layout so the glue pieces spread the three buttons across the full width.
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        buttonPanel.add(saveSourceChange);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(deleteSourceAndTargetContent);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(saveTargetChange);

        // create  panel for segment editors and button panel
        TransparentPanel groundPanel = new TransparentPanel();
        groundPanel.setLayout(new BorderLayout());
        // Editors fill the center of the lower panel and the buttons sit beneath them; the whole
        // panel goes below the table.
        groundPanel.add(p, BorderLayout.CENTER);
        groundPanel.add(buttonPanel, BorderLayout.SOUTH);

        // add to TMPanel
        add(groundPanel, BorderLayout.SOUTH);
    }

    /**
     * Returns the translation memory entries.
     * @return the list of entries.
     */
    public List<TMEntry> getTMEntries() {
        // Copies the table model's current elements, in model order, into a new list, so callers
        // can change that list without adding or removing table rows.
        List<TMEntry> result = MiscUtil.newArrayList();

        for (Object o : resultTable.getETableModel().getElements()) {
            result.add((TMEntry) o);
        }
        return result;
    }

    /**
     * Returns true if one translation memory entry is selected.
     */
    public boolean canApplySelectedTMEntry() {
        // Uses the same single-selection test as applySelectedTMEntry, so an apply action can be
        // enabled exactly when applying would fire an event.
        return getSelectedTMEntries().size() == 1;
    }

    /**
     * Apply the selected TM Entry on the selected segments.
     * @param commit  if true, also commit the segment.
     */
    public void applySelectedTMEntry(boolean commit) {
        List<TMEntry> selectedTMEntries = getSelectedTMEntries();
        if (selectedTMEntries.size() != 1) {
            return;
        }
        // The segment itself is not changed here; listeners on observable receive the message with
        // the entry and commit flag and do the applying.
        observable.fireEvent(new Translation3Window.ApplyTMEntryMessage(selectedTMEntries.get(0), commit));
    }

    /** Returns the selected entries. */
    private List<TMEntry> getSelectedTMEntries() {
        List<TMEntry> result = MiscUtil.newArrayList();
        // Selected elements are cast one by one, relying on the table holding only TMEntry
        // objects.
        for (Object o : resultTable.getSelectedElements()) {
            result.add((TMEntry) o);
        }
        return result;
    }

    /**
     * Deletes the selected segment from TM
     *
     * @param model the translationMemory model of selected translation to delete
     * @throws Exception if something went wrong
     */
    private void deleteSegment(final TMPanelModel model) throws Exception {
        // The entry comes from the source editor's content entry rather than from the table
        // selection; null means nothing is loaded and the delete is skipped with a warning.
        TranslationMemory.TMEntry tmEntry = selectedSourceSegmentEditor.getContentEntry();
        if (tmEntry == null) {
            logger.warning("selected translation memory entry is empty");
            return;
        }
        List<TMEntryWithTextContents> entries = MiscUtil.newArrayList();
        String sourceSegment = tmEntry.sourceText;
        String targetSegment = tmEntry.targetText;
        // IDs are read from the id attribute of each side's content, with -1 as the fallback
        // value, and compared as strings below.
        String sourceSegmentID = String.valueOf(tmEntry.sourceContent.getAttrInt("id", -1));
        String targetSegmentID = String.valueOf(tmEntry.targetContent.getAttrInt("id", -1));

        // use the target segment ID for both entries if they differ
        if (!sourceSegmentID.equals(targetSegmentID)) {
            String msg = "Segment IDs for source and target segment to be deleted don't match. Source segment ID: " + sourceSegmentID +
                          "; Target segment ID: " + targetSegmentID;
            msg += "\nChanging source segment ID to match target segment ID.";
            logger.warning(msg);
            sourceSegmentID = targetSegmentID;
        }


        // One entry per language, each carrying the shared ID, its locale string and the plain
        // text, so both sides of the pair go to deleteEntries together.
        entries.add(new TMEntryWithTextContents(sourceSegmentID, env.sourceLanguage.locale.toString(), sourceSegment));
        entries.add(new TMEntryWithTextContents(targetSegmentID, env.targetLanguage.locale.toString(), targetSegment));

        // A delete still running from an earlier click is cancelled before this one replaces the
        // field and starts.
        cancelCurrentAction(deleteAction);
        deleteAction = new DeleteAsyncAction(dockableComponent.getWindow(), entries, model);
        deleteAction.start();
    }

    /**
     * Saves the content of the segment content editor into the translationMemory.
     *
     * @param model  the translationMemory model
     * @param sourceOrTarget  SOURCE or TARGET changed
     */
    private void saveSegmentChange(final TMPanelModel model, Translation3Util.SourceOrTarget sourceOrTarget) {
        // The source editor's entry is used whether the source or the target side is being saved;
        // null skips the save with a warning.
        TranslationMemory.TMEntry tmEntry = selectedSourceSegmentEditor.getContentEntry();
        if (tmEntry == null) {
            logger.warning("selected translation memory entry is empty");
            return;
        }

        // Picks the edit pane of the side being saved; its plain text is what gets parsed.
        ETextPane textPane = (sourceOrTarget == Translation3Util.SourceOrTarget.SOURCE) ? selectedSourceSegmentEditor.getEditPanel() : selectedTargetSegmentEditor.getEditPanel();
        String changedText = textPane.getText();
        // Null, empty or whitespace-only text, for example "   ", shows a warning dialog and
        // nothing is saved.
        if (changedText == null || "".equals(changedText.trim())) {
            AppletUtil.showWarningDialog(dockableComponent.getComponent(), "The entry can't be empty");
            return;
        }

        // Logical styles, XML start tags, the initial character style and the paragraph style are
        // all derived from the entry's source content, whichever side was edited, and are passed
        // to both the parser and exportContent.
        List<Style> characterStyles = TranslationUtil.getLogicalStyles(tmEntry.sourceContent);
        ElementContentNode sourceContent = tmEntry.sourceContent;
        List<TranslationUtil.XMLStartTag> xmlStartTags = TranslationUtil.getXMLStartTags(sourceContent);
        Style initialCharacterStyle = TranslationUtil.getInitialCharacterStyle(sourceContent);
        Style paragraphStyle = RichTextEditorUtil.getInitialParagraphStyle(sourceContent);
        // Read before the try; its segment's auto-translated content info is handed to the parser.
        SelectedSourceSegmentInfo selectedSourceSegmentInfo = sourceSegmentInfo.getValue();

        // Parse errors are turned into a message exception for the dialog; any other exception,
        // including failures of the fetch or export, is shown as it is.
        try {
            // parse the changed text
            ElementContentNode contentChanged = selectedTargetSegmentEditor.getParser().parse(
                changedText, paragraphStyle, initialCharacterStyle, characterStyles, xmlStartTags,
                selectedSourceSegmentInfo.segment.autoTranslatedContentInfo);

            // get the current segment_id
            long segment_id = (sourceOrTarget == Translation3Util.SourceOrTarget.SOURCE) ?
                    tmEntry.sourceContent.getAttrInt("id", -1) :
                    tmEntry.targetContent.getAttrInt("id", -1);

            // Locale is chosen by side as well, so the fetch below targets the stored entry of
            // that language.
            String locale = (sourceOrTarget == Translation3Util.SourceOrTarget.SOURCE) ?
                    env.sourceLanguage.locale.toString() : env.targetLanguage.locale.toString();

            // export content
            ElementTreeNode rootNode = ElementTreeNode.createBranchNode("root");
            // The parsed content is exported under a fresh root branch node, then converted to
            // CXml and serialized with UTF-8 into the string that replaces the stored segment.
            List<Style> sourceLogicalStyles = TranslationUtil.getLogicalStyles(sourceContent);
            TranslationUtil.exportContent(contentChanged, rootNode, sourceLogicalStyles,
                    initialCharacterStyle, xmlStartTags);
            String segmentString = CXmlContentConversion.createCXml(rootNode).toString("UTF-8");

            // get xml and do update
            GetTranslationEntryActionImpl getAction = new GetTranslationEntryActionImpl(segment_id, locale);
            // The next line reads translationEntryFromDB as assigned by this action's execute, so
            // this fetch must have completed by then.
            getAction.startExecution();
            // The fetched XML is deep-cloned as mutable and prepared with DXml, marked
            // transactional, and only then has its segment attribute overwritten.
            AXml xmlToSave = translationEntryFromDB.cloneMutableDeep();
            DXml.attachDXml(xmlToSave);
            DXml.setTransactional(xmlToSave, true);
            xmlToSave.setAttr("segment", segmentString);

            // A save still running from an earlier click is cancelled before the new save action
            // is created and started.
            cancelCurrentAction(editAction);
            editAction = new SaveChangedContentAsyncAction(dockableComponent.getWindow(), xmlToSave, segment_id, sourceOrTarget, model);
            editAction.start();

        } catch (SegmentEditorParseException e) {
            // createMessageException turns the parse failure into a message exception shown on the
            // window of the target editor.
            MessageException me = e.createMessageException();
            ExceptionDialog.showDialogOnWindow(SwingUtilities.getWindowAncestor(selectedTargetSegmentEditor.getEditPanel()), me, null, null);
        } catch (Exception ge) {
            ExceptionDialog.showDialogOnWindow(SwingUtilities.getWindowAncestor(selectedTargetSegmentEditor.getEditPanel()), ge, null, null);
        }
    }

    /**
     * Fills the translation memory table with data
     */
    private void updateTableData() {
        // Logs each reload, both from binding changes and after a delete.
        logger.info("Update table data");
        SelectedSourceSegmentInfo info = sourceSegmentInfo.getValue();
        // Without a selected segment the table is emptied at once; otherwise loading runs off the
        // event thread and rows are replaced later.
        if (info != null) {
            final Segment segment = info.segment;
            final Map<String, Style> sourceCharacterStyleMapOpt = info.story.sourceCharacterStyleMapOpt;

            String descr = ApplicationSession.getSession().getLocalizedString("translation3-message-load-tm");
            new AsyncUIAction(dockableComponent.getController().getWindow(), descr) {

                // Assigned on the worker thread in execute and read on the event dispatch thread,
                // hence volatile.
                private volatile List<TMEntry> result;

                @Override
                protected void execute() throws UserCancelledException, Throwable {
                    result = new TranslationMemory(env).load(segment, sourceCharacterStyleMapOpt);
                }

                @Override
                protected void doInEventDispatchThread() {
                    // A null result leaves the current rows untouched.
                    if (result != null) {
                        resultTable.getETableModel().setElements(result);
                    }
                }
            }.start();
        } else {
            resultTable.getETableModel().setElements(Collections.<TMEntry>emptyList());
        }
    }

    /**
     * Getting info for the changed TM Entry. Index of the edited entry in
     * TMPanel's table and the entry itself.
     */
    private class TableEntryInfo {

        /**
         * Pairs an entry with its row, which is the entry's position in the table model's element
         * list as counted in findChangedTMEntry.
         */
        private TranslationMemory.TMEntry entry;
        private int row;

        private TableEntryInfo(TMEntry entry, int row) {
            this.entry = entry;
            this.row = row;
        }
    }

    /** Provide display columns. */
    private class ColumnDataProviderImpl extends ColumnDataProvider {

        @Override
        public Object getValue(Object element, ColumnDef column) {
            TMEntry tmEntry = (TMEntry) element;
            // Columns are matched by their source attribute, the same column definitions the table
            // read from the dialog XML.
            String source = column.source.getValue();
            if ("@source-text".equals(source)) {
                return tmEntry.sourceText;
            }

            if ("@target-text".equals(source)) {
                return tmEntry.targetText;
            }

            if ("@relevance".equals(source)) {
                return tmEntry.relevance;
            }
            // Any other column source shows no value.
            return null;
        }

        @Override
        public void setValue(Object value, Object element, ColumnDef column) {
            // The table is read-only through this provider; edits go through the segment editors
            // and save buttons instead.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Cancels the currently running async action.
     *
     * @param asyncAction the AsyncUIAction that should be cancelled
     */
    private void cancelCurrentAction(AsyncUIAction asyncAction) {
        // A null field, as before the first click, and an action that has already finished are
        // both left alone.
        if (asyncAction != null && !asyncAction.isFinished()) {
            asyncAction.cancelExecution();
        }
    }

    /** Action to save a changed TM entry in the background. */
    private class SaveChangedContentAsyncAction extends AsyncUIAction {

        private final AXml xml;
        private final long id;
        private final Translation3Util.SourceOrTarget sourceOrTarget;
        private TMPanelModel model;

        private SaveChangedContentAsyncAction(AppWindowBase window, AXml xml, long id,
                                              Translation3Util.SourceOrTarget sourceOrTarget, TMPanelModel model) {
            super(window, "edit translation");

            this.xml = xml;
            this.id = id;
            this.sourceOrTarget = sourceOrTarget;
            this.model = model;
        }

        @Override
        public void execute() throws Exception {
            // The prepared XML is sent as a one-element list to the translation target.
            TranslationMemoryUtil.updateEntries(Arrays.asList(xml), TranslationMemoryUtil.Target.TRANSLATION);
        }

        @Override
        protected void doInEventDispatchThread(Action.ActionState state) {
            // Only a run that was neither cancelled nor failed refreshes; if no source segment is
            // selected by then, the table is emptied instead of reloaded.
            if (state != Action.ActionState.CANCELED && state != Action.ActionState.ERROR) {

                SelectedSourceSegmentInfo info = sourceSegmentInfo.getValue();
                if (info != null) {
                    final Segment segment = info.segment;
                    final Map<String, Style> sourceCharacterStyleMapOpt = info.story.sourceCharacterStyleMapOpt;

                    String descr = ApplicationSession.getSession().getLocalizedString("translation3-message-load-tm");
                    // The saved ID and side are passed on so the reload can find and reselect the
                    // edited entry.
                    UpdateTableAndReloadEditorAction updateAction = new UpdateTableAndReloadEditorAction(descr, id, sourceOrTarget, segment, sourceCharacterStyleMapOpt, model);
                    updateAction.start();

                } else {
                    resultTable.getETableModel().setElements(Collections.<TMEntry>emptyList());
                }

                // doSort runs right away, while the reload started above completes later and sorts
                // again itself only if it finds the edited entry.
                resultTable.doSort();
            }
        }
    }

    /** Reloads the TM table in the background and reselects the changed entry. */
    private class UpdateTableAndReloadEditorAction extends AsyncUIAction {

        /**
         * Assigned on the worker thread in execute and read on the event dispatch thread, hence
         * volatile.
         */
        private volatile List<TMEntry> result;
        private final long id;
        private final Translation3Util.SourceOrTarget sourceOrTarget;
        private final Segment segment;
        private final Map<String, Style> sourceCharacterStyleMapOpt;
        private TMPanelModel model;

        private UpdateTableAndReloadEditorAction(String description, long id, Translation3Util.SourceOrTarget sourceOrTarget,
                                                 Segment segment, Map<String, Style> sourceCharacterStyleMapOpt,
                                                 TMPanelModel model) {
            // Uses the controller's window, as updateTableData does, so the reload reports
            // progress under the same description text.
            super(dockableComponent.getController().getWindow(), description);
            this.id = id;
            this.sourceOrTarget = sourceOrTarget;
            this.segment = segment;
            this.sourceCharacterStyleMapOpt = sourceCharacterStyleMapOpt;
            this.model = model;
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            result = new TranslationMemory(env).load(segment, sourceCharacterStyleMapOpt);
        }

        @Override
        protected void doInEventDispatchThread() {
            if (result != null) {
                resultTable.getETableModel().setElements(result);
                // The edited entry is looked up by the saved ID and side; for example a target
                // edit of ID 15 matches the first row whose target content id is 15.
                TableEntryInfo foundEntryInfo = findChangedTMEntry(id, sourceOrTarget);

                if (foundEntryInfo != null) {
                    model.selectedTMEntry.setValue(foundEntryInfo.entry);
                    // Selects the row at the entry's position in the model list and sets the model
                    // entry, so both editors show the reloaded content.
                    resultTable.setRowSelectionInterval(foundEntryInfo.row, foundEntryInfo.row);
                    resultTable.doSort();
                }
            }
        }
    }

    /**
     * Method to search the TM Entry in the TMPanel and read its detailed information.
     *
     * @param id the ID of the TM Entry which should be found in the TMPanel's table
     * @return TableEntryInfo object which contains the entry itself and the entry's index in TMPanel's table;
     */
    private TableEntryInfo findChangedTMEntry(long id, Translation3Util.SourceOrTarget sourceOrTarget) {
        // Linear scan in model order; the first element whose chosen side's id equals the given ID
        // wins, and null is returned when none matches.
        int index = 0;
        for (Object element : resultTable.getETableModel().getElements()) {
            TMEntry entry = (TMEntry) element;
            long entryId = (sourceOrTarget == Translation3Util.SourceOrTarget.SOURCE) ?
                    entry.sourceContent.getAttrInt("id", -1) :
                    entry.targetContent.getAttrInt("id", -1);
            if (entryId == id) {
                return new TableEntryInfo(entry, index);
            }
            index++;
        }
        return null;
    }

    /** Action to delete TM entry in the background. */
    private class DeleteAsyncAction extends AsyncUIAction {

        private final List<TMEntryWithTextContents> entries;
        private final TMPanelModel model;

        private DeleteAsyncAction(AppWindowBase window, List<TMEntryWithTextContents> entries, TMPanelModel model) {
            super(window, "delete translation entry");
            this.entries = entries;
            this.model = model;
        }

        @Override
        public void execute() throws Exception {
            // Both language entries built in deleteSegment are sent in one call.
            TranslationMemoryUtil.deleteEntries(entries, TranslationMemoryUtil.Target.TRANSLATION);
        }

        @Override
        protected void doInEventDispatchThread(Action.ActionState state) {
            // On success the table reload is started, itself asynchronous, and the model selection
            // is cleared so the editors no longer show the deleted entry.
            if (state != Action.ActionState.CANCELED && state != Action.ActionState.ERROR) {
                updateTableData();
                model.selectedTMEntry.setValue(null);
                resultTable.doSort();
            }
        }
    }

    /**
     * Loads the translation entry with given ID and locale into translationEntryFromDB.
     */
    private class GetTranslationEntryActionImpl extends Action {

        private final long id;
        private final String locale;

        private GetTranslationEntryActionImpl(long id, String locale) {
            this.id = id;
            this.locale = locale;
        }

        protected void execute() throws UserCancelledException, Throwable {
            // Stores the result in the panel field instead of returning it; saveSegmentChange
            // reads it right after startExecution.
            translationEntryFromDB = TranslationMemoryUtil.get(id, locale);
        }
    }

    /** Signals that the viewstate has changed. */
    public static class StateChangedEvent {}
}
