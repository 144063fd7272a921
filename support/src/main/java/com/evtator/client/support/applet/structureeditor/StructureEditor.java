/*
 * A Swing panel that wraps a structured-document edit pane, built from a StructureModel, with a
 * toolbar, an optional gutter, a properties pane and a status bar. setup() tears down any previous
 * edit pane and rebuilds the child components from the current model and flags, then restores the
 * old selection and scroll position. The constructor, setModel, loadDocument and setReadOnly all
 * run setup(). The visibility setters store their flag and also apply it to the live component, so
 * the flag survives the next rebuild. The inner PropertiesPane follows caret and document events
 * and, on the event thread, shows a cached editor for the node at the caret, then resizes the
 * whole editor to fit it.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.BoxUtil;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Committable;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.option.ui.BooleanSelectorToggleButton;
import com.evtator.client.support.applet.structureeditor.impl.AttributeEditor;
import com.evtator.client.support.applet.structureeditor.impl.CustomComponentFocusHandler;
import com.evtator.client.support.applet.structureeditor.impl.PlainTextContentManager;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsManager;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.StyleSheet;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.ValidateManager;
import com.evtator.client.support.applet.structureeditor.impl.misc.PlaceholderSupport;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckStatusLabel;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingProgressIndicator;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.textediting.ErrorMarkerGutterComponent;
import com.evtator.client.support.applet.textediting.ErrorMarkerScrollPane;
import com.evtator.client.support.applet.textediting.Gutter;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.ScaleSelector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * A structural editor, steered by an edit definition.
 */
public class StructureEditor extends JPanel implements CustomComponentFocusHandler, Committable {

    /**
     * Shared by all instances and returned by getLogger; dispose() logs its failures here as
     * warnings.
     */
    private static Logger logger = Logger.getLogger(StructureEditor.class.getName());
    // Members for getter/setter
    private StructureEditorContext context;
    /**
     * Null until a model is supplied; while it is null, setup() empties the panel and builds
     * nothing.
     */
    private StructureModel model;
    /**
     * Read when the edit pane is built, so changing it through setReadOnly triggers a full
     * rebuild.
     */
    private boolean readOnly;
    /**
     * These visibility flags start as true in the constructor and are read by setup() on every
     * rebuild, so setters store them even before the components exist.
     */
    private boolean toolbarVisible;
    private boolean bottomPanelVisible;
    private boolean gutterVisible;
    private boolean showTagsToggleButtonVisible;
    private boolean showInvisiblesToggleButtonVisible;
    private boolean showPopupButtonVisible;
    /**
     * Fixed at construction: forces the vertical scroll bar, shows the plain scroll pane instead
     * of the error-marker one, or skips creating a ValidateManager.
     */
    private final boolean scrollbarAlwaysVisible;
    private final boolean hideValidationBar;
    private final boolean isValidationDisabled;
    /**
     * When true, fixPanelSize sets only the preferred size and leaves the minimum size alone.
     */
    private boolean flexHeight;
    // other members
    private JComponent toolbar;
    private EScrollPane scrollPane;
    private ErrorMarkerScrollPane markerScrollPane;
    private StructureEditPane editPane;
    private JPanel bottomPanel;
    private PathInfoPanel pathInfoPanel;
    private PropertiesPane propertiesPane;
    private Gutter gutter;
    private BooleanSelectorToggleButton showTagsToggleButton;
    private BooleanSelectorToggleButton showInvisiblesToggleButton;
    private JButton popupButton;
    private ValidateManager validateManager;
    private StatisticsManager statisticsManager;
    /**
     * Set to true by the constructor and reuse(); otherwise changed only through setUsed.
     */
    private boolean used;
    /**
     * Container that currently holds the toolbar; it starts as this panel and relocatedToolbar
     * replaces it.
     */
    private Container toolbarConainer;
    /**
     * Last known value of the show-preview-content preference, used to skip relayout when the
     * value has not changed.
     */
    private boolean showPreviewContentCurrent;
    /**
     * Handlers run in registration order at the end of dispose().
     */
    private List<DisposeHandler> disposeHandler;
    public final static Localizer localizer = new Localizer(StructureEditor.class);

    /**
     * Set up a StructureEditor. The model must be supplied later by calling #setModel(StructureModel).
     * 
     * @param context
     * @param isReadOnly
     */
    public StructureEditor(StructureEditorContext context, boolean isReadOnly) {
        // setup() runs with a null model here, so the panel stays empty until setModel.
        this(context, null, isReadOnly);
    }

    /**
     * Set up a StructureEditor.
     * 
     * @param context
     * @param model
     * @param isReadOnly
     */
    public StructureEditor(StructureEditorContext context, StructureModel model, boolean isReadOnly) {
        // Defaults: scroll bar shown as needed, validation bar shown, validation enabled.
        this(context, model, isReadOnly, false, false, false);
    }

    public StructureEditor(StructureEditorContext context, StructureModel model, boolean isReadOnly, boolean isScrollbarAlwaysVisible, boolean hideValidationBar,
            boolean isValidationDisabled) {
        super();
        // Every flag is assigned before the final setup() call, because setup() reads them while
        // it builds the components.
        this.used = true;
        this.toolbarVisible = true;
        this.bottomPanelVisible = true;
        this.gutterVisible = true;
        this.toolbarConainer = this;
        this.showTagsToggleButtonVisible = true;
        this.showInvisiblesToggleButtonVisible = true;
        this.showPopupButtonVisible = true;
        this.disposeHandler = new ArrayList<DisposeHandler>();
        this.context = context;
        this.model = model;
        this.readOnly = isReadOnly;
        this.scrollbarAlwaysVisible = isScrollbarAlwaysVisible;
        this.hideValidationBar = hideValidationBar;
        this.isValidationDisabled = isValidationDisabled;
        setup();
    }

    /**
     * Use the StructureEditor again only after clearing it using this method
     * 
     */
    public void reuse(StructureEditorContext context) {
        // Only the context is replaced and the model is pointed at it; the components are not
        // rebuilt.
        this.context = context;
        setUsed(true);
        if (this.model != null) {
            this.model.setContext(context);
        }
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * Replacing the model rebuilds everything; the selection offsets of the old pane are then
     * applied to the new one.
     */
    public void setModel(StructureModel model) {
        this.model = model;
        setup();
    }

    public void setup() {
        // Selection and visible area are taken from the old pane before it is disposed, so they
        // can be reapplied at the end.
        boolean restoreEditPaneState = false;
        int selectionStart = -1;
        int selectionEnd = -1;
        Rectangle visibleRect = null;
        if (this.editPane != null) {
            restoreEditPaneState = true;
            selectionStart = this.editPane.getSelectionStart();
            selectionEnd = this.editPane.getSelectionEnd();
            visibleRect = this.editPane.getVisibleRect();
            // When the model is unchanged, the same document gets the new panels' listeners below.
            // Removing the old ones stops the discarded panels from still receiving events.
            this.editPane.getStructuredDocument().removeDocumentListener(this.pathInfoPanel);
            this.editPane.getStructuredDocument().removeDocumentListener(this.propertiesPane);
            this.editPane.dispose();
        }

        // Runs before the null check, so setting a null model leaves an empty panel.
        removeAll();
        if (this.model == null) {
            return;
        }
        // The context is set before any component is created from the model.
        this.model.setContext(this.context);

        ElementTreeNode prefsInitNd = this.model.getPrefsOpt();
        // A missing attribute (or no preferences, as the model's are optional) counts as "true". Any
        // other text, including an empty value, parses as false. The result is the baseline that
        // handleUserPreferencesChanged compares against.
        this.showPreviewContentCurrent = Boolean.valueOf(prefsInitNd != null ? prefsInitNd.getAttr("show-preview-content", "true") : "true");

        setOpaque(false);

        this.editPane = new StructureEditPane(this.model, this.readOnly);
        this.editPane.setBackground(Colors.getETextPaneBackground());
        this.editPane.setForeground(Colors.getForeground());

        // The document is tied to the new pane and its read-only state. Custom component focus
        // events are routed back to handleCustomComponentGainedFocus.
        this.model.getStructuredDocument().setTextComponent(this.editPane);
        this.model.getStructuredDocument().setReadOnly(this.readOnly);
        this.model.getStructuredDocument().setCustomComponentFocusHandler(this);

        this.scrollPane = new EScrollPane(this.editPane);
        if (this.scrollbarAlwaysVisible) {
            this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        }

        this.editPane.addContextMenuItemProvider(new ContextMenuItemProviderImpl());

        this.markerScrollPane = new ErrorMarkerScrollPane(this.scrollPane, this.editPane);
        this.markerScrollPane.setOpaque(false);

        // The gutter is built even when hidden, so setGutterVisible can attach it later without a
        // rebuild.
        this.gutter = new Gutter(this.editPane);
        this.gutter.add(new ErrorMarkerGutterComponent(this.editPane));
        if (this.gutterVisible) {
            this.scrollPane.setRowHeaderView(this.gutter);
        }

        // The path panel follows both caret moves and document edits.
        this.pathInfoPanel = new PathInfoPanel(this);
        this.pathInfoPanel.setOpaque(false);
        this.editPane.addCaretListener(this.pathInfoPanel);
        this.editPane.getStructuredDocument().addDocumentListener(this.pathInfoPanel);

        this.propertiesPane = new PropertiesPane();
        this.propertiesPane.setOpaque(false);
        // The properties pane listens for document, caret and focus events; its focus callbacks do
        // nothing.
        this.editPane.getStructuredDocument().addDocumentListener(this.propertiesPane);
        this.editPane.addCaretListener(this.propertiesPane);
        this.editPane.addFocusListener(this.propertiesPane);

        PlaceholderSupport.installKeyboardAction(this.editPane);

        this.toolbar = BoxUtil.createHBox();
        this.toolbar.setOpaque(false);
        this.toolbar.add(Box.createHorizontalGlue());

        Icon icon = Resources.getIcon("Tag-16.png");
        // Each toggle is bound to an option of the structured document, so pressing it changes
        // that option directly.
        this.showTagsToggleButton = new BooleanSelectorToggleButton(this.editPane.getStructuredDocument().getHideTagsOption(), icon, null, true);
        CSSwingUtilities.setupToolbarButton(this.showTagsToggleButton);
        this.showTagsToggleButton.setToolTipText(localizer.getLocalizedString("hide-tags-action-name"));
        this.toolbar.add(this.showTagsToggleButton);

        this.showInvisiblesToggleButton = new BooleanSelectorToggleButton(this.editPane.getStructuredDocument().getShowSpecialCharactersOption(),
                Resources.getIcon("Special-Character-16.png"), null);
        CSSwingUtilities.setupToolbarButton(this.showInvisiblesToggleButton);
        this.showInvisiblesToggleButton.setToolTipText(localizer.getLocalizedString("show-invisibles-action-name"));
        this.toolbar.add(this.showInvisiblesToggleButton);
        
        // The stored flags are applied to the freshly built buttons.
        this.showTagsToggleButton.setVisible(this.showTagsToggleButtonVisible);
        this.showInvisiblesToggleButton.setVisible(this.showInvisiblesToggleButtonVisible);

        // The menu opens just below the button that fired the action: x 0, y equal to the button's
        // height. The event modifiers are passed through, and sources that are not components are
        // ignored.
        Action action = new AbstractAction(null, CSSwingUtilities.createDownArrowIcon(Colors.getForeground())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof Component) {
                    Component component = (Component) e.getSource();
                    StructureEditor.this.editPane.showPopupMenu(component, 0, component.getHeight(), e.getModifiers());
                }
            }
        };
        this.popupButton = new JButton(action);
        this.popupButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.popupButton.setMargin(new Insets(0, 0, 0, 0));
        // Not focusable, so clicking it does not take focus from the edit pane.
        this.popupButton.setFocusable(false);
        this.popupButton.setVisible(this.showPopupButtonVisible);
        this.toolbar.add(this.popupButton);
        this.toolbar.setVisible(this.toolbarVisible);

        setLayout(new BorderLayout());
        // The toolbar goes to NORTH of its current container, which need not be this panel after
        // relocatedToolbar.
        this.toolbarConainer.add(this.toolbar, BorderLayout.NORTH);
        // With the validation bar hidden, the plain scroll pane is placed directly and the marker
        // scroll pane that wraps it is left unused.
        add(this.hideValidationBar ? this.scrollPane : this.markerScrollPane, BorderLayout.CENTER);
        this.bottomPanel = new JPanel(new BorderLayout());
        this.bottomPanel.setOpaque(false);
        // A plain add puts the properties pane at CENTER of the bottom panel; the status row goes
        // to SOUTH below it.
        this.bottomPanel.add(this.propertiesPane);

        JPanel statusPanel = new JPanel();
        statusPanel.setOpaque(false);
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
        statusPanel.add(new ScaleSelector(this.editPane.getStructuredDocument().getScaleOption(), false));
        statusPanel.add(Box.createHorizontalStrut(5));
        statusPanel.add(this.pathInfoPanel);
        statusPanel.add(Box.createGlue());
        // Its status component sits after the glue, so it is pushed to the right.
        this.statisticsManager = new StatisticsManager(this.editPane);
        statusPanel.add(this.statisticsManager.getStatusComponent());
        // The spell-checking indicators appear only in editable editors.
        if (!this.readOnly) {
            statusPanel.add(new SpellCheckingProgressIndicator(this.editPane.getProperties(),
                    SpellCheckingTextEditorService.PROPERTY_KEY_SPELLCHECK_ACTIVE));
            statusPanel.add(new SpellCheckStatusLabel(this.editPane));
        }
        statusPanel.add(Box.createHorizontalStrut(5));
        this.bottomPanel.add(statusPanel, BorderLayout.SOUTH);
        add(this.bottomPanel, BorderLayout.SOUTH);
        this.bottomPanel.setVisible(this.bottomPanelVisible);
        this.gutter.setVisible(this.gutterVisible);

        // A manager from an earlier rebuild is disposed before it is replaced. If validation was
        // disabled from construction, the field stays null.
        if (this.validateManager != null) {
            this.validateManager.dispose();
        }
        if (!this.isValidationDisabled) {
            this.validateManager = new ValidateManager(model, this.editPane.getErrorRangeManager(), this);
            this.editPane.setValidateManager(this.validateManager);
            // Its status component is appended after the spell-check indicators, at the right end
            // of the row.
            statusPanel.add(this.validateManager.createStatusComponent());
            statusPanel.add(Box.createHorizontalStrut(3));
        }

        this.pathInfoPanel.revalidate();

        // While something is dragged over the edit pane, properties updates are suppressed. On
        // drag exit they resume, and one update is run at once.
        this.editPane.observable.addHandler(StructureEditPane.DragEnter.class, new Handler<StructureEditPane.DragEnter>() {
            @Override
            public void handle(StructureEditPane.DragEnter object) {
                StructureEditor.this.propertiesPane.setupDisabled = true;
            }
        });
        this.editPane.observable.addHandler(StructureEditPane.DragExit.class, new Handler<StructureEditPane.DragExit>() {
            @Override
            public void handle(StructureEditPane.DragExit object) {
                StructureEditor.this.propertiesPane.setupDisabled = false;
                StructureEditor.this.propertiesPane.setup("drag exit");
            }
        });

        // Only done when an old pane existed, that is, on a rebuild rather than on the first
        // build.
        if (restoreEditPaneState) {
            this.editPane.select(selectionStart, selectionEnd);
            this.editPane.scrollRectToVisible(visibleRect);
        }

        validate();
        repaint();
    }

    public StructureModel getModel() {
        return this.model;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        // Rebuilds only when the value actually changes.
        if (readOnly != this.readOnly) {
            this.readOnly = readOnly;
            setup();
        }
    }

    public void setToolbarVisible(boolean visible) {
        this.toolbarVisible = visible;
        if (this.toolbar != null) {
            this.toolbar.setVisible(visible);
        }
    }

    public void setBottomPanelVisible(boolean visible) {
        this.bottomPanelVisible = visible;
        if (this.bottomPanel != null) {
            this.bottomPanel.setVisible(visible);
        }
    }

    public void setGutterVisible(boolean flag) {
        this.gutterVisible = flag;
        if (this.gutter != null) {
            this.gutter.setVisible(flag);
        }
        // The gutter is also detached from the row header, so a hidden gutter takes no width.
        if (this.scrollPane != null && this.gutter != null) {
            this.scrollPane.setRowHeaderView(flag ? this.gutter : null);
        }
    }

    public void setPopupButtonVisible(boolean flag) {
        this.showPopupButtonVisible = flag;
        if (this.popupButton != null) {
            this.popupButton.setVisible(flag);
        }
    }

    public void setToggleShowTagsVisible(boolean flag) {
        this.showTagsToggleButtonVisible = flag;
        if (this.showTagsToggleButton != null) {
            this.showTagsToggleButton.setVisible(flag);
        }
    }

    public void setToggleShowInvisiblesVisible(boolean flag) {
        this.showInvisiblesToggleButtonVisible = flag;
        if (this.showInvisiblesToggleButton != null) {
            this.showInvisiblesToggleButton.setVisible(flag);
        }
    }

    /**
     * Takes effect the next time fixPanelSize runs.
     */
    public void setFlexHeight(boolean flag) {
        this.flexHeight = flag;
    }

    /**
     * Needs a model to have been set, since editPane is created only by setup().
     */
    public StructuredDocument getStructuredDocument() {
        return this.editPane.getStructuredDocument();
    }

    public boolean getReadOnly() {
        return this.readOnly;
    }

    public StructureEditPane getEditPane() {
        return this.editPane;
    }

    public ValidateManager getValidateManager() {
        return this.validateManager;
    }

    public void loadDocument(Template template, ElementContentProvider content, Locale contentLocale, ElementTreeNode prefsOpt) throws Exception {
        // If createStructureModel throws, the exception propagates before the current model is
        // replaced.
        setModel(template.createStructureModel(content, contentLocale, prefsOpt));
    }

    public void addDisposeHandler(DisposeHandler handler) {
        this.disposeHandler.add(handler);
    }

    /**
     * Steps run in order inside one try. Any Throwable is logged as a warning and not rethrown, so
     * a failure skips the remaining steps, including later dispose handlers.
     */
    public void dispose() {
        try {
            if (editPane != null) {
                editPane.removeCaretListener(pathInfoPanel);
                editPane.dispose();
            }
            if (this.statisticsManager != null) {
                this.statisticsManager.dispose();
            }

            this.removeAll();

            for (DisposeHandler handler : this.disposeHandler) {
                handler.dispose();
            }

        } catch (Throwable t) {
            logger.log(Level.WARNING, t.getMessage(), t);
        }
    }

    /**
     * Shows the properties editor for the element at the caret, below the edit area, and grows the
     * editor's size by that editor's height.
     */
    private class PropertiesPane extends JPanel implements CaretListener, DocumentListener, FocusListener {

        /**
         * Added on top of the properties component's height. For example, an original height of
         * 300 and a component of 120 give 300 + 120 + 22 = 442.
         */
        private static final int MARGIN_Y = 22;
        /**
         * Cache by element name. It also stores null for elements with no editor, and containsKey
         * makes those lookups hit the cache too.
         */
        private final Map<String, JComponent> componentMap;
        private JComponent currentComponent;
        private StructureNode currentNode;
        /**
         * Height of the whole editor, captured on the first fixPanelSize call; 0 means not yet
         * captured.
         */
        private int originalHeight;
        private Dimension fixedSize;
        /**
         * Toggled by the drag enter and drag exit handlers installed in setup().
         */
        private boolean setupDisabled;

        /**
         * Starts a background thread that runs 11 rounds (i from 0 to 10). Each round sleeps 40 ms
         * and then revalidates and repaints the editor, for about 440 ms in all.
         */
        private void redraw() {
            // not done on macOS
            if (!AppEnvironment.isMacintosh()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i <= 10; i++) {
                            try {
                                Thread.sleep(40);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            StructureEditor.this.revalidate();
                            StructureEditor.this.repaint();
                        }
                    }
                }).start();
            }
        }

        private PropertiesPane() {
            super(new BorderLayout());
            this.componentMap = new HashMap<String, JComponent>();
            this.currentComponent = null;
            this.currentNode = null;
        }

        public void stopEditing() {
            if (this.currentComponent instanceof Committable) {
                ((Committable) currentComponent).commitChanges();
            }
        }

        /**
         * Builds a CompoundPropertiesEditor from the element's custom content pane, if any, and an
         * attribute editor, if the element has attribute definitions. With neither, it returns
         * null.
         */
        private JComponent getPropertiesComponent(String elementName) {
            if (this.componentMap.containsKey(elementName)) {
                return this.componentMap.get(elementName);
            }

            JComponent customComponent = null;
            CustomContentHandler customContentHandler = StructureEditor.this.model.getEditDef().getCustomContentHandler(elementName);
            if (customContentHandler != null) {
                customComponent = customContentHandler.createPropertiesPane(StructureEditor.this, StructureEditor.this.readOnly);
            }

            JComponent attributeEditor = null;
            StructureEditDef.AttributeDef[] attrDefs = StructureEditor.this.model.getEditDef().getAttributeDefs(elementName);
            if (attrDefs != null && attrDefs.length > 0) {
                attributeEditor = AttributeEditor.createAttributeEditPane(StructureEditor.this);
            }

            JComponent component = null;
            if (customComponent != null || attributeEditor != null) {
                component = new CompoundPropertiesEditor(customComponent, attributeEditor);
            }

            this.componentMap.put(elementName, component);
            return component;
        }

        /**
         * The node is read later, on the event dispatch thread, from the edit pane's current node.
         * The panel is rebuilt only when that node differs from the last one shown. The cause
         * argument is not read here.
         */
        private void setup(String cause) {
            if (this.setupDisabled) {
                return;
            }

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    StructureNode node = StructureEditor.this.editPane.getCurrentNode();
                    if (node != PropertiesPane.this.currentNode) {
                        setup(node);
                        PropertiesPane.this.currentNode = node;
                    }
                }
            });
        }

        /**
         * Compares the node now, but once queued it applies it unconditionally.
         */
        public void setupLater(final StructureNode node) {
            if (node == this.currentNode) {
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setup(node);
                    PropertiesPane.this.currentNode = node;
                }
            });
        }

        /**
         * The child component is swapped only when the element maps to a different editor. A
         * PropertiesEditor is still set up with the new node each time.
         */
        private void setup(StructureNode node) {
            JComponent component = null;
            String tagName = null;
            if (node != null) {
                tagName = node.getElementName();
                component = getPropertiesComponent(tagName);
            }
            if (component != this.currentComponent) {
                this.currentComponent = component;
                this.removeAll();

                if (component != null) {
                    this.add(component);
                }
            }

            if (component instanceof PropertiesEditor && tagName != null) {
                ((PropertiesEditor) component).setup(node);
                // The title uses the stylesheet's display name for the tag and falls back to the
                // tag name itself.
                String localizedTagName = StructureEditor.this.model.getEditDef().getStyleSheet()
                        .getProperty(String.valueOf(tagName), StyleSheet.TAG_DISPLAY_NAME, String.valueOf(tagName));
                String title = StructureEditor.this.editPane.getLocalizedString("properties-pane-title", localizedTagName);
                Border mBorder = BorderFactory.createEmptyBorder(0, 0, 0, 10);
                setBorder(BorderFactory.createCompoundBorder(mBorder, BorderFactory.createTitledBorder(title)));
            } else {
                setBorder(null);
            }

            this.revalidate();

            // The size is fixed after revalidate, so the new child is part of the layout before
            // its height is read.
            fixPanelSize();

            // on macOS adding a component to the panel does not seem to repaint the area
            // below it, so validateTree() is called in a synchronized block there
            if (AppEnvironment.isMacintosh()) {
                synchronized (StructureEditor.this.getTreeLock()) {
                    StructureEditor.this.validateTree();
                }
            } else {
                StructureEditor.this.revalidate();
            }

            // move the caret back and forth to restore it after the components changed
            int carPos = StructureEditor.this.editPane.getCaretPosition();
            if (carPos > 0) {
                StructureEditor.this.editPane.getCaret().moveDot(carPos - 1);
                StructureEditor.this.editPane.getCaret().moveDot(carPos);
            }

            StructureEditor.this.repaint();
        }

        /**
         * The editor's own height at the first call is the baseline; an open properties editor
         * adds its height plus MARGIN_Y.
         */
        private void fixPanelSize() {
            if (this.originalHeight == 0) {
                this.originalHeight = StructureEditor.this.getHeight();
                this.fixedSize = new Dimension(0, this.originalHeight);
            }
            if (this.currentComponent != null) {
                // lay out first so the component height is current
                if (AppEnvironment.isMacintosh()) {
                    synchronized (StructureEditor.this.getTreeLock()) {
                        StructureEditor.this.validateTree();
                    }
                } else {
                    StructureEditor.this.revalidate();
                }

                int compHeight = this.currentComponent.getHeight();
                // A component that has not been laid out yet reports 0; 100 is used instead,
                // giving originalHeight + 122.
                if (compHeight == 0) {
                    compHeight = 100;
                }
                this.fixedSize.height = this.originalHeight + compHeight + MARGIN_Y;
            } else {
                this.fixedSize.height = this.originalHeight;
            }

            if (!StructureEditor.this.flexHeight) {
                StructureEditor.this.setMinimumSize(this.fixedSize);
            }

            StructureEditor.this.setPreferredSize(this.fixedSize);
        }

        /**
         * @see CaretListener
         */
        @Override
        public void caretUpdate(CaretEvent e) {
            // Caret changes are ignored while the edit pane lacks focus; custom components reach
            // this pane through setupLater instead.
            if (StructureEditor.this.editPane.isFocusOwner()) {
                setup("caretUpdate");
            }
        }

        /**
         * @see DocumentListener
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
            // Every document change schedules a check, but only a change of current node rebuilds
            // the panel.
            setup("changedUpdate");
        }

        /**
         * @see DocumentListener
         */
        @Override
        public void insertUpdate(DocumentEvent e) {
            setup("insertUpdate");
        }

        /**
         * @see DocumentListener
         */
        @Override
        public void removeUpdate(DocumentEvent e) {
            setup("removedUpdate");
        }

        /**
         * @see FocusListener
         */
        @Override
        public void focusGained(FocusEvent e) {
        }

        /**
         * @see FocusListener
         */
        @Override
        public void focusLost(FocusEvent e) {
        }
    }

    /**
     * @see CustomComponentFocusHandler
     */
    @Override
    public void handleCustomComponentGainedFocus(StructureNode node) {
        // Called by the structured document, which was given this editor as its focus handler in
        // setup().
        this.propertiesPane.setupLater(node);
    }

    /**
     * Stacks the custom pane at NORTH and the attribute editor at SOUTH, each in its own wrapper
     * panel; either may be null.
     */
    private static class CompoundPropertiesEditor extends JPanel implements PropertiesEditor, Committable {

        JComponent top; // custom
        JComponent bottom; // attr

        public CompoundPropertiesEditor(JComponent top, JComponent bottom) {
            super(new BorderLayout());
            this.top = top;
            this.bottom = bottom;
            if (top != null) {
                JPanel innerPanel = new JPanel(new BorderLayout());
                innerPanel.add(top, BorderLayout.CENTER);
                add(innerPanel, BorderLayout.NORTH);
            }
            if (bottom != null) {
                JPanel innerPanel = new JPanel(new BorderLayout());
                innerPanel.add(bottom, BorderLayout.CENTER);
                add(innerPanel, BorderLayout.SOUTH);
            }
        }

        @Override
        @Deprecated
        public void reshape(int x, int y, int w, int h) {
            // AWT routes setBounds through reshape, so any change of position or size makes the
            // parent pane recompute the editor's size and start its delayed redraw.
            boolean sizeChanges = x != getX() || y != getY() || w != getWidth() || h != getHeight();
            super.reshape(x, y, w, h);
            if (sizeChanges && getParent() instanceof PropertiesPane) {
                ((PropertiesPane) getParent()).fixPanelSize();
                ((PropertiesPane) getParent()).redraw();
            }
        }

        @Override
        public void setup(StructureNode node) {
            // Only parts that implement the interface receive the node.
            if (this.top instanceof PropertiesEditor) {
                ((PropertiesEditor) this.top).setup(node);
            }
            if (this.bottom instanceof PropertiesEditor) {
                ((PropertiesEditor) this.bottom).setup(node);
            }
        }

        @Override
        public void commitChanges() {
            // Both parts are committed, custom first, when they implement Committable.
            if (this.top instanceof Committable) {
                ((Committable) this.top).commitChanges();
            }
            if (this.bottom instanceof Committable) {
                ((Committable) this.bottom).commitChanges();
            }
        }
    }

    private class ContextMenuItemProviderImpl implements ContextMenuItemProvider {

        @Override
        public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode, Handler<JMenuItem> handler) {
            // Special-character and snippet menus are offered only when the editor is editable.
            // The cast assumes the document's text content manager is a PlainTextContentManager.
            if (!StructureEditor.this.readOnly) {

                // insert special chars in all editors
                PlainTextContentManager cm = (PlainTextContentManager) StructureEditor.this.editPane.getStructuredDocument().getTextContentManager();
                List specialCharDefList = cm.getUnicodeCharacterDefs();
                if (specialCharDefList != null && specialCharDefList.size() > 0) {
                    JMenu specialCharMenu = Util.createInsertSpecialCharMenu(specialCharDefList, StructureEditor.this.editPane);
                    handler.handle(specialCharMenu);
                }

                JMenu snippetMenu = Util.createSnippetMenuOpt(StructureEditor.this.editPane, offset, onSelection);
                // Empty or absent menus are not passed to the handler.
                if (snippetMenu != null && snippetMenu.getItemCount() > 0) {
                    handler.handle(snippetMenu);
                }
            }

            if (!StructureEditor.this.bottomPanelVisible) {
                // the scale selector is hidden with the bottom panel, so offer zoom in the context menu
                JMenu zoomMenu = Util.createZoomMenu(StructureEditor.this.editPane);
                if (zoomMenu != null && zoomMenu.getItemCount() > 0) {
                    handler.handle(zoomMenu);
                }
            }
        }
    }

    /**
     * Callback registered with addDisposeHandler and run by dispose().
     */
    public interface DisposeHandler {

        void dispose();

    }

    public static Logger getLogger() {
        return logger;
    }

    @Override
    public void commitChanges() {
        // Commits the properties editor currently shown, if it is Committable.
        this.propertiesPane.stopEditing();
    }

    /**
     * Unlike setup(), this needs a non-null preferences node. A missing attribute counts as true.
     */
    public void handleUserPreferencesChanged(ElementTreeNode prefsNd) {
        boolean showPreviewContentNew = Boolean.valueOf(prefsNd.getAttr("show-preview-content", "true"));

        int selectionStart = this.editPane.getSelectionStart();
        int selectionEnd = this.editPane.getSelectionEnd();
        // Custom content handlers are notified on every call, even when the preview flag is
        // unchanged.
        for (CustomContentHandler h : this.model.getEditDef().getCustomContentHandlers()) {
            h.handleUserPreferencesChanged(prefsNd);
        }

        // Relayout happens only when the preview flag flips. The selection is reapplied and its
        // start scrolled into view; when the start has no view position, a rectangle at the origin
        // is used, which scrolls to the top. When preview is turned off, the scroll is issued
        // twice.
        if (this.showPreviewContentCurrent != showPreviewContentNew) {
            this.editPane.revalidate();
            this.editPane.select(selectionStart, selectionEnd);
            Rectangle rect;
            try {
                rect = this.editPane.modelToView(selectionStart);
            } catch (BadLocationException e) {
                rect = new Rectangle(0, 1);
            }
            this.editPane.scrollRectToVisible(rect);
            if (!showPreviewContentNew) {
                this.editPane.scrollRectToVisible(rect);
            }
            this.showPreviewContentCurrent = showPreviewContentNew;
        }
    }

    /**
     * The toolbar is added at SOUTH of the new container and removed from the old one. Later
     * rebuilds add the new toolbar to the new container at NORTH.
     */
    public void relocatedToolbar(Container newPlace) {
        newPlace.add(this.toolbar, BorderLayout.SOUTH);
        this.toolbarConainer.remove(this.toolbar);
        this.toolbarConainer = newPlace;
    }
}
