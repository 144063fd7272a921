/*
 * Builds the Swing view for translating one document segment by segment. A vertical split holds
 * two panels: on top, the original and target content editors side by side, each above a
 * single-segment editor, with navigation and commit buttons bound to controller actions; below, a
 * table of translation memory entries for the current segment, with preview editors, an apply
 * button, a scale selector and counters. The six editors are created by the inner panel
 * constructors and stored in outer fields, so anything touching them must run after the
 * constructor finishes. Segment shapes are computed from the model's segment containers against
 * the content edit panes. Highlighting, click hit-testing and scrolling all read those shapes.
 * Shapes are recomputed after a resize or a scale change.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.HighlightPainter;
import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.misc.OutlineHighlighter;
import com.evtator.client.support.applet.misc.PropertyLabel;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.misc.TextRangeHighlightPainter;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeManager;
import com.evtator.client.support.applet.textediting.validation.DelayedValidator;
import com.evtator.client.support.applet.translation2contentpane.termhighlighting.OrigSegmentTermHighlighter;
import com.evtator.client.support.applet.translation2contentpane.termhighlighting.TargetSegmentTermHighlightingAction;
import com.evtator.client.support.applet.translation2contentpane.termhighlighting.TermHighlightPainter;
import com.evtator.client.support.applet.translationeditor.TranslationEditor;
import com.evtator.client.support.applet.translationeditor.TranslationEditorFactory;
import com.evtator.client.support.applet.translationeditor.TranslationEditorModel;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.ConstrainedSizePanel;
import com.evtator.client.support.applet.util.DoublePanePanel;
import com.evtator.client.support.applet.util.JTableUtils;
import com.evtator.client.support.applet.util.ScaleSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class TranslationContentView extends JPanel {

    /**
     * Used for the missing-shape warning in click handling and for clipboard failures.
     */
    private static Logger logger = Logger.getLogger(TranslationContentView.class.getName());
    /**
     * Static so the static CopyTranslationAction can build its label from it as well as the inner
     * panels.
     */
    public static Localizer localizer = new Localizer(TranslationContentView.class);

    private final TranslationContentModel model;
    private final TranslationContentController controller;
    /**
     * Built before any panel because the OrigPanel, TargetPanel and MemorySegmentPanel
     * constructors all call it to create their editors.
     */
    public final TranslationEditorFactory editorFactory;

    private JSplitPane splitPane;
    public ContentPanel contentPanel;
    public TranslationMemoryPanel translationMemoryPanel;

    /**
     * These six editor fields are assigned inside the inner panel constructors, not here, and stay
     * null until the panels have been built.
     */
    public TranslationEditor origEditor; 
    public TranslationEditor origSegmentEditor;
    public TranslationEditor targetEditor;
    public TranslationEditor targetSegmentEditor;
    public TranslationEditor origMemorySegmentEditor;
    public TranslationEditor targetMemorySegmentEditor;

    /**
     * A single shared instance, so the removal in ContentPanel.init matches exactly the listener
     * that may already be registered.
     */
    private HighlightingScheduledRunnable highlightingScheduledRunnable = new HighlightingScheduledRunnable();
    /**
     * Shared with the ScaleSelector in StatusPanel. Setting a value pushes the scale to every
     * editor.
     */
    private Var<Float> scalable = new ScalableImpl();
    /**
     * Assigned by setupSegmentEditorHighlighters and read by the context menu provider. It is null
     * until that setup has run.
     */
    private OrigSegmentTermHighlighter origSegmentTermHighlighter;
    /**
     * Kept between calls so setupSegmentEditorHighlighters can dispose the previous validator
     * before installing a new one.
     */
    private DelayedValidator targetSegmentTermHighlightValidator;

    public TranslationContentView(TranslationContentModel model, TranslationContentController controller) {
        this.model = model;
        this.controller = controller;
        // Must come before the panels below are constructed, since they use editorFactory. The
        // plain-text flag decides what kind of editors it produces.
        editorFactory = new TranslationEditorFactory(controller.isPlainText());

        setLayout(new BorderLayout());

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        contentPanel = new ContentPanel();
        translationMemoryPanel = new TranslationMemoryPanel();
        splitPane.setTopComponent(contentPanel);
        splitPane.setBottomComponent(translationMemoryPanel);
        splitPane.setOpaque(false);
        add(splitPane, BorderLayout.CENTER);

        setOpaque(false);
    }

    public TranslationContentController getController() {
        return controller;
    }

    public int getDividerLocation() {
        return splitPane.getDividerLocation();
    }

    /**
     * A negative position means no stored location, so the divider falls back to the proportional
     * 0.5, which is half the split height. For example, -1 puts the divider in the middle, while
     * 300 puts it 300 pixels from the top.
     */
    public void initDividerLocation(final int pos) {
        if (pos >= 0) {
            splitPane.setDividerLocation(pos);
        } else {
            splitPane.setDividerLocation(0.5);
        }
    }

    /**
     * Top half of the split: original and target panels side by side, with a strip of buttons and
     * a warning count below them.
     */
    public class ContentPanel extends JPanel {

        public final OrigPanel origPanel;
        public final TargetPanel targetPanel;
        public final JLabel warningLabel;

        public ContentPanel() {
            DoublePanePanel editorPanel = new DoublePanePanel();
            editorPanel.setOpaque(false);
            origPanel = new OrigPanel();
            targetPanel = new TargetPanel();
            editorPanel.setLeftComponent(origPanel);
            editorPanel.setRightComponent(targetPanel);

            Box buttonPanel = Box.createHorizontalBox();
            buttonPanel.setOpaque(false);
            // Each button has no text, only an icon, and is driven by a controller action. Its
            // enabled state therefore follows the controller's updateActionEnabledStates.
            JButton commitButton = CSSwingUtilities.createMiniButton(null, Resources.getIcon("commit.png"), controller.commitSegmentAction);
            JButton prevSegmentButton = CSSwingUtilities.createMiniButton(null, Resources.getIcon("arrow-left.png"), controller.selectPrevSegmentAction);
            JButton nextSegmentButton = CSSwingUtilities.createMiniButton(null, Resources.getIcon("arrow-right.png"), controller.selectNextSegmentAction);
            JButton prevNontranslatedSegmentButton = CSSwingUtilities.createMiniButton(null, Resources.getIcon("arrow-left-edit.png"), controller.selectPrevNontranslatedSegmentAction);
            JButton nextNontranslatedSegmentButton = CSSwingUtilities.createMiniButton(null, Resources.getIcon("arrow-right-edit.png"), controller.selectNextNontranslatedSegmentAction);
            JButton prevWarnSegmentButton = CSSwingUtilities.createMiniButton(null, Resources.getIcon("arrow-left-warn.png"), controller.selectPrevWarningSegmentAction);
            JButton nextWarnSegmentButton = CSSwingUtilities.createMiniButton(null, Resources.getIcon("arrow-right-warn.png"), controller.selectNextWarningSegmentAction);
            warningLabel = new JLabel();
            warningLabel.setBorder(null);
            warningLabel.setFont(CSSwingUtilities.getSmallSystemFont());

            // The strip runs left to right: a small strut, the warning label, then glue that
            // pushes the button groups to the right edge. The groups are warning, untranslated and
            // plain prev/next, then commit, each separated by 4-pixel struts.
            buttonPanel.add(Box.createHorizontalStrut(5));
            buttonPanel.add(warningLabel);
            buttonPanel.add(Box.createHorizontalGlue());

            buttonPanel.add(prevWarnSegmentButton);
            buttonPanel.add(nextWarnSegmentButton);
            buttonPanel.add(Box.createHorizontalStrut(4));

            buttonPanel.add(prevNontranslatedSegmentButton);
            buttonPanel.add(nextNontranslatedSegmentButton);
            buttonPanel.add(Box.createHorizontalStrut(4));

            buttonPanel.add(prevSegmentButton);
            buttonPanel.add(nextSegmentButton);

            buttonPanel.add(Box.createHorizontalStrut(4));
            buttonPanel.add(commitButton);

            setLayout(new BorderLayout());
            add(editorPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);
            setOpaque(false);
        }

        /**
         * Must be called after construction, since it needs targetSegmentEditor, origEditor and
         * targetEditor to exist. Undo or redo changes in the target segment editor then refresh
         * the controller's action states.
         */
        public void init() {
            // add undoredobuffer listener so action enabled states get updated
            targetSegmentEditor.getUndoRedoBuffer().addListener(new UndoRedoBufferListener() {
                public boolean handleUndoableOperationInvoked() {
                    return true;
                }
                public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
                    controller.updateActionEnabledStates();
                }
            });

            // remove highlightingScheduledRunnable as listener on orig and target editors
            origEditor.getComponent().removeComponentListener(highlightingScheduledRunnable);
            // Removing before adding keeps the resize listener registered once per editor, even if
            // init runs more than once.
            targetEditor.getComponent().removeComponentListener(highlightingScheduledRunnable);
            // and re-add highlightingScheduledRunnable as listener on panel elements
            origEditor.getComponent().addComponentListener(highlightingScheduledRunnable);
            targetEditor.getComponent().addComponentListener(highlightingScheduledRunnable);
        }

    }

    /**
     * Bottom half of the split, stacked top to bottom: a title, the memory table, the preview of
     * the selected entry, and the status row.
     */
    public class TranslationMemoryPanel extends JPanel {

        // translation memory stuff
        MemoryTableModel tableModel;
        JTable table;
        private MemorySegmentPanel memorySegmentPanel;
        private JPanel statusPanel;

        public TranslationMemoryPanel() {
            // Created first but added last, so the status row appears at the bottom of the
            // vertical box.
            this.statusPanel = new StatusPanel();

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            tableModel = new MemoryTableModel();
            table = new JTable(tableModel);
            // Single selection lets getSelectedRow identify one memory entry for the preview, the
            // apply action and double-click handling.
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setFillsViewportHeight(true);

            JLabel titleLabel = new JLabel(localizer.getLocalizedString("memorypanel-title"));
            titleLabel.setFont(CSSwingUtilities.getSmallSystemFont());
            titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(titleLabel);
            JScrollPane scrollPane = new JScrollPane(table);
            ConstrainedSizePanel rhp = new ConstrainedSizePanel(-1, -1, -1, 80, 32767, 32767, scrollPane);
            rhp.setName("tm panel");
            rhp.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(rhp);

            memorySegmentPanel = new MemorySegmentPanel();
            memorySegmentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(memorySegmentPanel);

            statusPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(statusPanel);

            // Every selection change, including clearing it, refreshes the preview editors and the
            // apply button.
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    memorySegmentPanel.update();
                }
            });

            // Setting width, min and max all to 75 pins the relevance column, so only the original
            // and translation columns share the remaining width.
            table.getColumnModel().getColumn(2).setWidth(75);
            table.getColumnModel().getColumn(2).setMinWidth(75);
            table.getColumnModel().getColumn(2).setMaxWidth(75);

            // align values in columns
            DefaultTableCellRenderer origRenderer = new DefaultTableCellRenderer();
            origRenderer.setHorizontalAlignment(SwingConstants.LEFT);
            table.getColumnModel().getColumn(0).setCellRenderer(origRenderer);
            DefaultTableCellRenderer targetRenderer = new DefaultTableCellRenderer();
            targetRenderer.setHorizontalAlignment(SwingConstants.LEFT);
            table.getColumnModel().getColumn(1).setCellRenderer(targetRenderer);
            DefaultTableCellRenderer relevanceRenderer = new DefaultTableCellRenderer();
            relevanceRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
            table.getColumnModel().getColumn(2).setCellRenderer(relevanceRenderer);
            TableCellRenderer relevanceHeaderRenderer = JTableUtils.createAlignedHeaderRenderer(SwingConstants.RIGHT);
            table.getColumnModel().getColumn(2).setHeaderRenderer(relevanceHeaderRenderer);

            setOpaque(false);

            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a left-button double click opens the entry. Single clicks just change
                    // the selection, which the listener above handles.
                    if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 2) {
                        return;
                    }

                    int selectedRow = table.getSelectedRow();
                    if (selectedRow < 0) {
                        return;
                    }
                    // The view row is used directly as an index into the model's list. That works
                    // because no row sorter is installed on this table.
                    TranslationMemoryEntry tme = model.getCurrSegmentTranslationMemory().get(selectedRow);
                    controller.getDelegate().showTranslationMemoryEntry(tme, model.getTargetAssetLanguage());
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

    }

    /**
     * Read-only preview of the selected memory entry: original and target segment editors side by
     * side, with an apply button beneath.
     */
    private class MemorySegmentPanel extends JPanel {

        private JButton applyButton;

        public MemorySegmentPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            // These assign the outer memory editor fields, which ScalableImpl and
            // setupMemorySegmentEditorHighlighters rely on later.
            origMemorySegmentEditor = editorFactory.createMemorySegmentEditor();
            targetMemorySegmentEditor = editorFactory.createMemorySegmentEditor();

            JPanel segmentPanel = new JPanel();
            segmentPanel.setLayout(new BoxLayout(segmentPanel, BoxLayout.X_AXIS));

            segmentPanel.add(new ConstrainedSizePanel(-1, -1, -1, 80, 120, 120, origMemorySegmentEditor.getComponent()));
            segmentPanel.add(new ConstrainedSizePanel(-1, -1, -1, 80, 120, 120, targetMemorySegmentEditor.getComponent()));

            Box bottomPanel = Box.createHorizontalBox();
            bottomPanel.add(Box.createHorizontalGlue());
            // Bound to the controller's apply action. The enabled state is set explicitly in
            // update as well.
            applyButton = CSSwingUtilities.createMiniButton(localizer.getLocalizedString("memorypanel-commit-label"), null, controller.applyTMSegmentAction);
            bottomPanel.add(applyButton);
            bottomPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

            add(segmentPanel);
            add(bottomPanel);
            setOpaque(false);
        }

        /**
         * With no selected row, both previews get empty content and apply is disabled. Otherwise
         * the entry at that row is loaded into both editors and the caret is set to offset 0. The
         * controller's action states are refreshed before the button copies its action's enabled
         * flag, so the button shows the state for the new selection.
         */
        public void update() {
            int selectedRow = translationMemoryPanel.table.getSelectedRow();
            if (selectedRow < 0) {
                origMemorySegmentEditor.getStructuredDocument().setContentImpl(new ElementContentNode(), false);
                targetMemorySegmentEditor.getStructuredDocument().setContentImpl(new ElementContentNode(), false);
                translationMemoryPanel.memorySegmentPanel.applyButton.setEnabled(false);
            } else {
                TranslationMemoryEntry tme = model.getCurrSegmentTranslationMemory().get(selectedRow);
                origMemorySegmentEditor.getStructuredDocument().setContentImpl(tme.origSegmentContent, true);
                origMemorySegmentEditor.getEditPane().select(0, 0);
                targetMemorySegmentEditor.getStructuredDocument().setContentImpl(tme.targetSegmentContent, true);
                targetMemorySegmentEditor.getEditPane().select(0, 0);
                controller.updateActionEnabledStates();
                applyButton.setEnabled(applyButton.getAction().isEnabled());
            }
        }
    }

    /**
     * Left side of the content panel: the full original document editor above the current original
     * segment editor.
     */
    public class OrigPanel extends JPanel {

        public OrigPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            JLabel titleLabel = new JLabel(localizer.getLocalizedString("original-title"));
            titleLabel.setFont(CSSwingUtilities.getSmallSystemFont());
            titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

            origEditor = editorFactory.createContentEditor();
            ConstrainedSizePanel editorPanel = new ConstrainedSizePanel(275, 275, 5000, 80, 160, 32767, origEditor.getComponent());
            editorPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Passes true to the same parameter TargetPanel fills from its readOnly flag, so the
            // original segment editor is always created read-only.
            origSegmentEditor = editorFactory.createSegmentEditor(true);
            ConstrainedSizePanel segmentPanel = new ConstrainedSizePanel(275, 275, 5000, 80, 120, 120, origSegmentEditor.getComponent());
            segmentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

            add(titleLabel);
            add(editorPanel);
            add(segmentPanel);
            setOpaque(false);
        }
    }

    public class TargetPanel extends JPanel {

        public TargetPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            JLabel titleLabel = new JLabel(localizer.getLocalizedString("translation-title"));
            titleLabel.setFont(CSSwingUtilities.getSmallSystemFont());
            titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

            targetEditor = editorFactory.createContentEditor();
            ConstrainedSizePanel editorPanel = new ConstrainedSizePanel(275, 275, 5000, 80, 160, 32767, targetEditor.getComponent());
            editorPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The target segment editor is read-only unless the controller reports training mode.
            boolean readOnly = !controller.isTrainingMode();
            targetSegmentEditor = editorFactory.createSegmentEditor(readOnly);
            ConstrainedSizePanel segmentPanel = new ConstrainedSizePanel(275, 275, 5000, 80, 120, 120, targetSegmentEditor.getComponent());
            segmentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

            add(titleLabel);
            add(editorPanel);
            add(segmentPanel);
            setOpaque(false);
        }

    }

    /**
     * Firing a data change makes the table re-read its row count and cells from the model. The
     * preview is then refreshed, because the selection may have been cleared.
     */
    public void updateTranslationMemory() {
        translationMemoryPanel.tableModel.fireTableDataChanged();
        translationMemoryPanel.memorySegmentPanel.update();
    }

    ////////////////////////////////////////
    // event listeners
    ////////////////////////////////////////

    private class EditPaneMouseListener extends MouseAdapter {

        /**
         * True makes hit-testing use the original segments, false the target segments.
         */
        private final boolean isOrigPane;

        public EditPaneMouseListener(boolean isOrigPane) {
            this.isOrigPane = isOrigPane;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Scans every segment in index order and calls selectSegment for each one whose shape
            // contains the click point. A segment without a shape logs a warning and the scan goes
            // on.
            for (int i = 0; i < model.getSegmentCount(); i++) {
                Segment s = isOrigPane ? model.getOrigSegment(i) : model.getTargetSegment(i); 
                Shape shape = s.getShape(); 
                if (shape == null) {
                    logger.warning("EditPaneMouseListener: warning: no segment shape(s) available");
                } else if (shape.contains(e.getPoint())) {
					controller.selectSegment(i);
                }
            }
        }
    }

    /**
     * Recomputes shapes and highlighting after an editor is resized. Each resize schedules execute
     * through CSSwingUtilities.schedule with a delay of 200. The other component events are
     * ignored.
     */
    private class HighlightingScheduledRunnable extends ScheduledRunnable implements ComponentListener {
        public void execute() {
            computeSegmentShapes();
            doHighlighting();
        }
        public void componentHidden(ComponentEvent e) {
        }
        public void componentMoved(ComponentEvent e) {
        }
        public void componentResized(ComponentEvent e) {
            CSSwingUtilities.schedule(this, 200);
        }
        public void componentShown(ComponentEvent e) {
        }
    }

    /**
     * Reads the model's memory list on every call and keeps no copy, so updateTranslationMemory
     * only has to fire a change event.
     */
    private class MemoryTableModel extends AbstractTableModel {
        public int getRowCount() {
            return model.getCurrSegmentTranslationMemory().size();
        }

        public int getColumnCount() {
            return 3;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            TranslationMemoryEntry tme = model.getCurrSegmentTranslationMemory().get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return tme.origSegmentText;
                case 1:
                    return tme.targetSegmentText;
                case 2:
                    // A zero or negative relevance shows as blank. Otherwise the fraction is
                    // scaled to a rounded percentage, for example 0.857 gives Math.round(85.7) =
                    // 86 and shows "86%".
                    if (tme.relevance <= 0f) {
                        return "";
                    } else {
                        return "" + Math.round(tme.relevance * 100f) + "%";
                    }
            }
            // Unreachable for the three columns reported by getColumnCount.
            return null;
        }

        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return localizer.getLocalizedString("original-table-header");
                case 1:
                    return localizer.getLocalizedString("translation-table-header");
                case 2:
                    return localizer.getLocalizedString("relevance-table-header");
            }
            return null;
        }
    }

    /**
     * Scale value for all six editors, starting at 1. A null value is treated as 1. Each call
     * pushes the scale to every editor's scale option, then queues a re-highlight, because the
     * segment geometry changes with the scale.
     */
    private class ScalableImpl extends Var<Float> {
        public ScalableImpl() {
            super(1f);
        }
        @Override
        public void setValue(Float value) {
            if (value == null) {
                value = 1f;
            }
            super.setValue(value);
            float scale = value;
            // This requires all six editors to exist, so it can only be set once the view is fully
            // constructed.
            origEditor.getStructuredDocument().getScaleOption().setValue(scale);
            targetEditor.getStructuredDocument().getScaleOption().setValue(scale);
            origSegmentEditor.getStructuredDocument().getScaleOption().setValue(scale);
            targetSegmentEditor.getStructuredDocument().getScaleOption().setValue(scale);
            targetMemorySegmentEditor.getStructuredDocument().getScaleOption().setValue(scale);
            origMemorySegmentEditor.getStructuredDocument().getScaleOption().setValue(scale);
            updateHighlightingAndEnsureSegmentsVisibleLater();
        }
    }

    public void computeSegmentShapes() {
        // The shapes produced here are later read through Segment.getShape for background and
        // outline painting, click selection and scrolling.
        TranslationUtil.computeSegmentShapes(model.getOrigSegmentContainer(), origEditor.getEditPane());
        TranslationUtil.computeSegmentShapes(model.getTargetSegmentContainer(), targetEditor.getEditPane());
    }

    public void doHighlighting() {
        // Returning early also avoids fetching the current segment by index when no segment
        // exists.
        if (model.getSegmentCount() == 0) {
            // no segments, nothing to highlight
            return;
        }

        HighlightPainter origBgHighlightPainter = new HighlightPainter();
        HighlightPainter targetBgHighlightPainter = new HighlightPainter();

        // Matched segments are painted in the pane's own background colour, so only unmatched and
        // warning segments stand out.
        Color matchBg = origEditor.getEditPane().getBackground();
        Dimension origViewDimension = origEditor.getEditPane().getSize();
        Dimension targetViewDimension = targetEditor.getEditPane().getSize();
        TranslationUtil.colorizeText(model, origBgHighlightPainter, targetBgHighlightPainter, matchBg, Constants.SEGMENT_NO_MATCH_BG_COLOR, Constants.SEGMENT_WARNING_BG_COLOR, origViewDimension, targetViewDimension, origEditor.getEditPane(), targetEditor.getEditPane());
        origEditor.getEditPane().setBackgroundHighlightPainter(origBgHighlightPainter);
        targetEditor.getEditPane().setBackgroundHighlightPainter(targetBgHighlightPainter);

        // Only the current segment gets an outline, in both panes, on top of the background
        // colouring.
        int currIdx = model.getCurrentSegmentIndex();
        Segment origHighlightSegment = model.getOrigSegment(currIdx);
        Segment targetHighlightSegment = model.getTargetSegment(currIdx);
        highlightFocusRange(origEditor.getEditPane(), origHighlightSegment);
        highlightFocusRange(targetEditor.getEditPane(), targetHighlightSegment);

    }

    /**
     * Replaces the pane's overlay painter, so only one focus outline is shown at a time. It is
     * drawn in the foreground colour with the focus stroke.
     */
    private void highlightFocusRange(StructureEditPane editPane, Segment segment) {
        Shape outlineShape = segment.getShape();
        editPane.setOverlayPainter(new OutlineHighlighter(outlineShape, Colors.getForeground(), Constants.SEGMENT_FOCUS_STROKE));
    }

    /**
     * Scrolls the given segment into view, at most as wide as the visible rectangle.
     */
    public void ensureSegmentVisible(final TranslationEditor editor, final Segment segment) {
        // A segment has no shape until computeSegmentShapes has run for it, so there is nothing to
        // scroll to yet.
        if (segment.getShape() == null) {
            return;
        }
        StructureEditPane editPane = editor.getEditPane();
        Rectangle r = segment.getShape().getBounds();
        // Clamping the width keeps the segment's left edge in view. For example, a segment 900
        // wide in a 400-wide viewport scrolls to a 400-wide rectangle starting at the segment's
        // left edge.
        r.width = Math.min(r.width, editPane.getVisibleRect().width);
        editPane.scrollRectToVisible(r);
    }

    /**
     * Installs the model, adds a click listener that hit-tests original segments, and moves the
     * caret to offset 0.
     */
    public void setOrigEditorModel(TranslationEditorModel model) {
        origEditor.setModel(model);
        addOrigEditorMouseListener();
        origEditor.getEditPane().select(0, 0);
    }

    /**
     * Installs the model and adds a click listener that hit-tests target segments.
     */
    public void setTargetEditorModel(TranslationEditorModel model) {
        targetEditor.setModel(model);
        addTargetEditorMouseListener();
    }

    private void addOrigEditorMouseListener() {
        EditPaneMouseListener ml = new EditPaneMouseListener(true);
        origEditor.getEditPane().addMouseListener(ml);
    }

    private void addTargetEditorMouseListener() {
        EditPaneMouseListener ml = new EditPaneMouseListener(false);
        targetEditor.getEditPane().addMouseListener(ml);
    }

    /**
     * The original segment editor shows the auto-translated content with placeholders. The target
     * editor is filled from the perfect match's target content when one exists, otherwise from
     * that same original content. Resetting the undo buffer afterwards keeps undo from stepping
     * back into the previous segment's text. Spell checkers are then reinstalled for each editor,
     * using the model's original and target languages.
     */
    public void setSegmentEditorContent(Segment origSegment, Segment targetSegment) {
        ElementContentNode origSegmentContent = origSegment.getAutoTranslatedContentInfo().contentWithPlaceholders;
        ElementContentNode targetSegmentContent;
        if (origSegment.getPerfectMatch() != null) {
            targetSegmentContent = origSegment.getPerfectMatch().targetSegmentContent;
        } else {
            targetSegmentContent = origSegmentContent;
        }
        
        origSegmentEditor.getStructuredDocument().setContentImpl(origSegmentContent, true);
        targetSegmentEditor.getStructuredDocument().setContentImpl(targetSegmentContent, true);
        targetSegmentEditor.getUndoRedoBuffer().reset();

        // (re-)initialize spell checker with right language
        controller.getDelegate().installSpellChecker(origSegmentEditor.getEditPane(), model.getOrigAssetLanguage().toString());
        controller.getDelegate().installSpellChecker(targetSegmentEditor.getEditPane(), model.getTargetAssetLanguage().toString());
    }

    /**
     * Works on the segment at the model's current index, so it must run after the current segment
     * changes. The original editor gets a term highlighter. For the target, the old validator is
     * disposed and a new one is built: it runs the term-highlighting action with a delay of 1000
     * and fills a range manager that the painter below draws.
     */
    public void setupSegmentEditorHighlighters() {
        Segment origSegment = model.getOrigSegment(model.getCurrentSegmentIndex());
        origSegmentTermHighlighter = OrigSegmentTermHighlighter.create(origSegmentEditor.getEditPane(), origSegment);
        origSegmentEditor.setupAsSegmentEditor(origSegmentTermHighlighter);

        if (targetSegmentTermHighlightValidator != null) {
            targetSegmentTermHighlightValidator.dispose();
        }
        TextRangeManager targetHighlightRanges = new TextRangeManager(targetSegmentEditor.getEditPane().getDocument());
        // Fully qualified because a different HighlightPainter from the misc package is imported.
        com.evtator.client.support.applet.textediting.HighlightPainter termHighlightPainter = new TermHighlightPainter();
        TextRangeHighlightPainter targetHighlighter = new TextRangeHighlightPainter(targetSegmentEditor.getEditPane(), targetHighlightRanges, "Translation term highlighter") {
            @Override
            protected com.evtator.client.support.applet.textediting.HighlightPainter highlightPainter(TextRange r) {
                // The same term painter is returned for every range, so all term hits in the
                // target segment look alike.
                return termHighlightPainter;
            }
        };
        TargetSegmentTermHighlightingAction a = new TargetSegmentTermHighlightingAction(targetSegmentEditor.getEditPane(), targetHighlightRanges, origSegment);
        targetSegmentTermHighlightValidator = new DelayedValidator(1000, targetSegmentEditor.getEditPane(), a, "term highlighting");
        // The validator is installed only after the editor has been set up with the highlighter
        // that draws its ranges.
        targetSegmentEditor.setupAsSegmentEditor(targetHighlighter);
        targetSegmentTermHighlightValidator.install();

    }

    public void setupMemorySegmentEditorHighlighters() {
        // Memory previews are set up as segment editors with no highlighter.
        origMemorySegmentEditor.setupAsSegmentEditor(null);
        targetMemorySegmentEditor.setupAsSegmentEditor(null);
    }

    /**
     * Status row: the scale selector, then untranslated and warning counts. Each count label
     * follows a model property and shows "n/a" as its default.
     */
    private class StatusPanel extends JPanel {
        public StatusPanel() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(new ScaleSelector(scalable, false));
            add(Box.createHorizontalStrut(5));

            PropertyLabel nontranslatedCountLabel = new PropertyLabel(model.getProperties(), TranslationContentModel.PROPERTY_KEY_NONTRANSLATED_COUNT, "n/a");
            nontranslatedCountLabel.setFont(CSSwingUtilities.getSmallSystemFont());
            nontranslatedCountLabel.setIcon(Resources.getIcon("edit.png"));
            nontranslatedCountLabel.setIconTextGap(0);
            add(nontranslatedCountLabel);
            add(Box.createHorizontalStrut(5));

            PropertyLabel warningCountLabel = new PropertyLabel(model.getProperties(), TranslationContentModel.PROPERTY_KEY_WARNING_COUNT, "n/a");
            warningCountLabel.setFont(CSSwingUtilities.getSmallSystemFont());
            warningCountLabel.setIcon(Resources.getIcon("warn.png"));
            warningCountLabel.setIconTextGap(0);
            add(warningCountLabel);
            add(Box.createHorizontalStrut(5));
        }
    }

    /**
     * A non-empty list shows its size with a warning icon, plus an HTML tooltip with one "- " line
     * per warning. For example, two warnings show "2", and the tooltip lists both. An empty list
     * clears the text, icon and tooltip.
     */
    public void setSegmentWarnings(List<String> warningList) {
        if (warningList.size() > 0) {
            contentPanel.warningLabel.setText("" + warningList.size());
            contentPanel.warningLabel.setIcon(Resources.getIcon("warn.png"));
            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            for (String warning : warningList) {
                sb.append("- " + warning + "<br>\n");
            }
            sb.append("<html>");
            contentPanel.warningLabel.setToolTipText(sb.toString());
        } else {
            contentPanel.warningLabel.setText(null);
            contentPanel.warningLabel.setIcon(null);
            contentPanel.warningLabel.setToolTipText(null);
        }
    }

    /**
     * Deferred with invokeLater so it runs after pending events, such as the relayout caused by a
     * scale change. The steps depend on each other in order: segment nodes are refreshed against
     * the panes, shapes are computed from them, highlighting reads the shapes, and scrolling the
     * segments into view comes last.
     */
    public void updateHighlightingAndEnsureSegmentsVisibleLater() {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    model.getOrigSegmentContainer().updateSegmentNodesRec(origEditor.getEditPane());
                    model.getTargetSegmentContainer().updateSegmentNodesRec(targetEditor.getEditPane());
                    computeSegmentShapes();
                    doHighlighting();
                    controller.ensureSegmentsVisible();
                }
        });
    }

    /**
     * Offers a "copy term translation" item when the right-click offset falls inside a term range
     * of the original segment editor. It relies on setupSegmentEditorHighlighters having set
     * origSegmentTermHighlighter.
     */
    public ContextMenuItemProvider createOrigSegmentEditorContextMenuItemProvider() {
        return new ContextMenuItemProvider() {

            public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode, com.evtator.client.support.applet.misc.Handler<JMenuItem> handler) {
                TextRange range = origSegmentTermHighlighter.getRangeAtOffset(offset);
                if (range != null) {
                    // Ranges from this highlighter carry a TermOccurrence as their info, and the
                    // item is built from it.
                    TermOccurrence to = (TermOccurrence)range.info;
                    handler.handle(new JMenuItem(new CopyTranslationAction(to)));
                } 
            }
        };
    }

    /**
     * Menu action that puts one term's translation on the system clipboard. Its label names both
     * the term and the translation.
     */
    private static class CopyTranslationAction extends AbstractAction {
        private final String translation;
        
        public CopyTranslationAction(TermOccurrence to) {
            super(text(to));
            // Only the translation string is kept. The term text is needed just for the label.
            this.translation = to.translation;
        }

        private static String text(TermOccurrence to) {
            return localizer.getLocalizedString("copy-term-translation-text", to.text, to.translation);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            
            // Losing clipboard ownership needs no handling, so the owner does nothing.
            ClipboardOwner clipboardOwner = new ClipboardOwner() {
                @Override
                public void lostOwnership(Clipboard clipboard, Transferable contents) {
                }
             };
             // If the clipboard is unavailable, setContents can throw IllegalStateException. Any
             // failure beeps and is logged instead of reaching the caller.
             try {
                  Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(translation), clipboardOwner);
             } catch (Exception exc) {
                 Toolkit.getDefaultToolkit().beep();
                 logger.log(Level.SEVERE, "Unable to put translation of term to clipboard", exc);
             }
        }
    } 
    
}
