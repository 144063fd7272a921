/*
 * Builds the segment editors of the translation panel and the TM editors. A registry keyed by the
 * environment's content type picks the creator: PLAIN and XML use a structure editor and ICML uses
 * a rich-text editor. Both creators return a plain-text editor instead when the plain-text segment
 * editor switch is on. Each main editor is tied to the panel model's source or target content var
 * by a StructureEditPaneSegmentEditorController, which moves content both ways and keeps the dirty
 * state. TM editors bind to a Var<TMEntry> and show that entry's source or target side, with no
 * link to the panel model.
 */
package com.evtator.client.javaclient.translation3.segmenteditor;

import static com.evtator.client.support.translation3.Translation3Util.SourceOrTarget.SOURCE;
import static com.evtator.client.support.translation3.Translation3Util.SourceOrTarget.TARGET;

import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelModel;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef.UnicodeCharacterDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.DefaultStructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.PlainTextContentManager;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil.XMLStartTag;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.incopyeditor.SpellCheckingServiceImpl;
import com.evtator.client.support.translation3.MetadataTranslationUtilHierarchical;
import com.evtator.client.support.translation3.Translation3Util.SourceOrTarget;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationEnvironment.ContentType;
import com.evtator.client.support.translation3.TranslationMemory.TMEntry;
import com.evtator.client.support.translation3.segmenteditor.PlainTextSegmentEditorDefFactory;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorDef;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorParser;

import java.util.EnumMap;
import java.util.List;

import javax.swing.JComponent;

/**
 * Factory to create appropriate instances of {@link SegmentEditor}. Another responsibility is to connect the created
 * editor with the main Translation Panel. This class also creates TM segment editors, but these are independent
 * from the main segment editors and not connected to the rest of the UI.
 *
 */
public class SegmentEditorFactory {

    /**
     * What the TM panel sees of a TM editor: its component, text pane, entry and parser.
     * createTMSegmentEditor picks one of the two implementations below: a structure editor or a
     * plain-text editor.
     */
    public static interface SimplEditableTMEditor {

        JComponent getComponent();

        ETextPane getEditPanel();

        /**
         * Returns the content entry of the text pane or null if it was created with null content entry
         */
        TMEntry getContentEntry();

        /**
         * Sets the content entry of the TM text pane that belongs to this controller.
         */
        void setContentEntry(TMEntry content);

        SegmentEditorParser getParser();
    }

    /**
     * One creator per content type. The caller decides the side and the read-only flag, so a
     * creator only builds the editor and wires it up.
     */
    private static interface Creator {
        SegmentEditor create(TranslationPanelModel model, SourceOrTarget sourceOrTarget, boolean readOnly);
    }

    /**
     * Supplies the content type that picks the creator and the target language used for spell
     * checking.
     */
    private final TranslationEnvironment env;
    /**
     * Passed on to each controller and plain-text editor so they can reach the window, for example
     * the TM dockable used by the completion list.
     */
    private final Translation3Window window;
    private final EnumMap<ContentType, Creator> registry;

    public SegmentEditorFactory(TranslationEnvironment env, Translation3Window window) {
        this.env = env;
        this.window = window;
        // PLAIN and XML each get their own XMLImpl instance with the same behaviour. XMLImpl
        // itself checks for PLAIN to hide two toggles.
        registry = new EnumMap<ContentType, Creator>(ContentType.class);
        registry.put(ContentType.PLAIN, new XMLImpl());
        registry.put(ContentType.XML, new XMLImpl());
        registry.put(ContentType.ICML, new ICMLImpl());
    }

    public SegmentEditor createSourceSegmentEditor(TranslationPanelModel model) {
        // Source editors are always created read-only. This also turns off spell checking,
        // committing and the completion list for them.
        return registry.get(env.contentType).create(model, SOURCE, true);
    }

    public SegmentEditor createTargetSegmentEditor(TranslationPanelModel model) {
        // Target editors are editable. They get spell checking when a checker exists and commit
        // back to the model.
        return registry.get(env.contentType).create(model, TARGET, false);
    }

    /**
     * @see SegmentEditorFactory class javadoc comment
     */
    public SimplEditableTMEditor createTMSegmentEditor(Var<TMEntry> contentModel, SourceOrTarget sourceOrTarget) {
        // This is the same switch the main creators check, so TM editors are of the same kind as
        // the main editors. The plain-text TM editor is always created editable.
        if (PlainTextSegmentEditorDefFactory.usePlainTextSegmentEditor()) {
            return new PlainTextTMSegmentEditor(contentModel, sourceOrTarget, /* readOnly= */false);
        } else {
            return new TMSegmentEditor(contentModel, sourceOrTarget);
        }
    }

    private class XMLImpl implements Creator {

        @Override
        public SegmentEditor create(TranslationPanelModel model,
                                    SourceOrTarget sourceOrTarget,
                                    boolean readOnly) {

            // The switch is checked on each create call, before any structure editor is built. The
            // plain-text editor gets env, model and window itself, and no controller is created
            // here for it.
            if (PlainTextSegmentEditorDefFactory.usePlainTextSegmentEditor()) {
                return new PlainTextSegmentEditor(env, model, sourceOrTarget, readOnly, window);
            }

            // editor
            StructureEditorContext context = new DefaultStructureEditorContext();
            final StructureEditor editor =
                new StructureEditor(context, null, readOnly, false, true, false);
            editor.setBottomPanelVisible(false);
            editor.setGutterVisible(false);
            // Plain content has no tags or invisible-character markup worth showing, so both
            // toggles are hidden for it only.
            if (env.contentType == ContentType.PLAIN) {
                editor.setToggleShowInvisiblesVisible(false);
                editor.setToggleShowTagsVisible(false);
            }

            // editor content
            List<UnicodeCharacterDef> unicodeCharDefs = Util.createInvisibleUnicodeCharDefs(null);
            // Source and target editors both use the story's source edit def, so the target side
            // follows the same structure rules as the source.
            StructureEditDef editDef = model.story.sourceStructureEditDef;
            StructureModel sm = new StructureModel(editDef, new PlainTextContentManager(unicodeCharDefs), null, null);
            // The editor starts on an empty node. Real content arrives once the controller loads
            // the content var into the document.
            sm.init(new ElementContentNode());
            editor.setModel(sm);

            // Spell checking is only added to an editable target editor. When no checker is
            // created for the target language key, the editor works without spell checking.
            if (!readOnly && sourceOrTarget == TARGET) {
                String language = env.targetLanguage.languageKey;
                SpellCheckingServiceImpl service = SpellCheckingServiceImpl.createIfSpellCheckingLocaleDefined(language);
                if (service != null) {
                    SpellCheckingTextEditorService checkingTextEditorService =
                        new SpellCheckingTextEditorService(editor.getEditPane(), service, language);
                    editor.getEditPane().install(checkingTextEditorService);
                }
            }

            // Chooses which panel var this editor mirrors. The controller reads from it on change
            // and writes to it on commit.
            Var<ElementContentNode> contentModel = (sourceOrTarget == SOURCE)
                ? model.sourceSegmentContent
                : model.targetSegmentContent;
            // Adapter for the panel. The dirty state is the undo manager's changed flag, and
            // setUnchanged resets it. setContent writes straight into the document, not into the
            // var, so content set this way reaches the model only on the next CommitMessage.
            SegmentEditor segmentEditor = new SegmentEditor() {

                @Override public JComponent getComponent() {
                    return editor;
                }
                @Override public ETextPane getEditPane() {
                    return editor.getEditPane();
                }
                @Override public boolean hasUncommittedChanges() {
                    return editor.getEditPane().getStructuredDocument().getController()
                        .getUndoRedoManager().isChanged();
                }
                @Override public void setUnchanged() {
                    editor.getEditPane().getStructuredDocument().getController()
                        .getUndoRedoManager().reset();
                }
                @Override public void setContent(ElementContentNode content) {
                    editor.getEditPane().getStructuredDocument().setContentImpl(content, false);
                }
            };
            // The controller is built after the adapter because it takes the adapter to install
            // the completion list on editable editors. It is not stored in a field.
            new StructureEditPaneSegmentEditorController(model, contentModel, segmentEditor, editor.getEditPane(),
                readOnly, window);

            return segmentEditor;
        } // create()

    } // class XMLImpl

    /**
     * Does the same steps as XMLImpl with a rich-text editor: the paragraph style selector is
     * hidden and the model comes from the story's source rich-text def.
     */
    private class ICMLImpl implements Creator {

        @Override
        public SegmentEditor create(TranslationPanelModel model,
                                    SourceOrTarget sourceOrTarget,
                                    boolean readOnly) {

            if (PlainTextSegmentEditorDefFactory.usePlainTextSegmentEditor()) {
                return new PlainTextSegmentEditor(env, model, sourceOrTarget, readOnly, window);
            }

            // editor
            final RichTextEditor editor = new RichTextEditor(null, readOnly, false);
            editor.setBottomPanelVisible(false);
            editor.setHideParagraphStyleSelector(true);
            // editor content
            RichTextEditorDef editorDef = model.story.sourceRichTextEditorDef;
            RichTextEditorModel rtm = new RichTextEditorModel(editorDef, false, null, null);
            rtm.init(new ElementContentNode());
            editor.setModel(rtm);

            // Same rule as in XMLImpl: only an editable target editor gets spell checking, and
            // only when a checker is created.
            if (!readOnly && sourceOrTarget == TARGET) {
                String language = env.targetLanguage.languageKey;
                SpellCheckingServiceImpl service = SpellCheckingServiceImpl.createIfSpellCheckingLocaleDefined(language);
                if (service != null) {
                    SpellCheckingTextEditorService checkingTextEditorService =
                            new SpellCheckingTextEditorService(editor.getEditPane(),
                                service, language);
                    editor.getEditPane().install(checkingTextEditorService);
                }
            }

            Var<ElementContentNode> contentModel = (sourceOrTarget == SOURCE)
                    ? model.sourceSegmentContent
                    : model.targetSegmentContent;
            // The rich-text edit pane also exposes a structured document with an undo manager, so
            // this adapter matches XMLImpl's. It can be passed where the controller expects a
            // StructureEditPane.
            SegmentEditor segmentEditor = new SegmentEditor() {

                @Override public JComponent getComponent() {
                    return editor;
                }
                @Override public ETextPane getEditPane() {
                    return editor.getEditPane();
                }
                @Override public boolean hasUncommittedChanges() {
                    return editor.getEditPane().getStructuredDocument().getController()
                        .getUndoRedoManager().isChanged();
                }
                @Override public void setUnchanged() {
                    editor.getEditPane().getStructuredDocument().getController()
                        .getUndoRedoManager().reset();
                }
                @Override public void setContent(ElementContentNode content) {
                    editor.getEditPane().getStructuredDocument().setContentImpl(content, false);
                }
            };
            new StructureEditPaneSegmentEditorController(model, contentModel, segmentEditor, editor.getEditPane(),
                readOnly, window);

            return segmentEditor;
        } // create()

    } // class ICMLImpl

    /**
     * TM editor built on the structure editor. The editor itself is the component, and its content
     * follows the bound TMEntry var.
     */
    private static class TMSegmentEditor extends StructureEditor implements SimplEditableTMEditor {

        private final Var<TMEntry> contentModel;
        private final SourceOrTarget sourceOrTarget;
        private SegmentEditorParser parser;

        public TMSegmentEditor(Var<TMEntry> contentModel, SourceOrTarget sourceOrTarget) {
            // createModel must be static because it runs as a super argument, before this instance
            // exists.
            super(new DefaultStructureEditorContext(), createModel(), /*readOnly=*/false, false, true, true);
            this.contentModel = contentModel;
            this.sourceOrTarget = sourceOrTarget;
            // init runs only after both fields are set, because the binding's update reads
            // contentModel and sourceOrTarget.
            init();
        }

        @Override public JComponent getComponent() {
            return this;
        }

        @Override public ETextPane getEditPanel() {
            return getEditPane();
        }

        @Override public TMEntry getContentEntry() {
            // A null var is accepted here and gives a null entry.
            return contentModel == null ? null : contentModel.getValue();
        }

        @Override public void setContentEntry(TMEntry content) {
            contentModel.setValue(content);
        }

        @Override public SegmentEditorParser getParser() {
            return parser;
        }

        private void init() {
            // editor
            setBottomPanelVisible(false);
            setToolbarVisible(false);
            setGutterVisible(false);

            // getParser hands out a parser built from the segment editor definition that this user
            // preference selects.
            String typeStr = ApplicationSession.getSession().getUserPreferencesXml()
                .get("translation3.content-translation@segment-editor-type");
            SegmentEditorDef def = PlainTextSegmentEditorDefFactory.create(typeStr);
            parser = new SegmentEditorParser(def);

            // On each change of the entry var, the whole document is replaced with the entry's
            // source or target content. A null entry clears the editor with an empty node.
            Binding.bind(contentModel, new Updater() {
                @Override public void update() {
                    TMEntry value = contentModel.getValue();
                    ElementContentNode content;
                    if (value != null) {
                        content = (sourceOrTarget == SOURCE)
                                ? value.sourceContent
                                : value.targetContent;
                    } else {
                        content = new ElementContentNode();
                    }
                    getModel().getStructuredDocument().setContentImpl(content, false);
                }
            });
        } // init()

        /**
         * Uses a plain structure edit def that does not come from any story, so TM editors work
         * the same whatever story is open.
         */
        private static StructureModel createModel() {
            // editor content
            List<UnicodeCharacterDef> unicodeCharDefs = Util.createInvisibleUnicodeCharDefs(null);
            StructureModel sm = new StructureModel(
                MetadataTranslationUtilHierarchical.createPlainStructureEditDef(),
                new PlainTextContentManager(unicodeCharDefs), null, null);
            sm.init(new ElementContentNode());
            return sm;
        }

    } // class TMSegmentEditor

    /**
     * Plain-text TM editor. It renders the entry as formatted text through the base class's
     * formatter.
     */
    private static class PlainTextTMSegmentEditor extends PlainTextSegmentEditorBase
        implements SimplEditableTMEditor {

        private final Var<TMEntry> contentModel;
        private final SourceOrTarget sourceOrTarget;

        public PlainTextTMSegmentEditor(Var<TMEntry> contentModel,
                                        SourceOrTarget sourceOrTarget,
                                        boolean readOnly) {
            super(readOnly);
            this.contentModel = contentModel;
            this.sourceOrTarget = sourceOrTarget;
            // init must run after the fields are set, since the binding reads them.
            init();
        }

        @Override public JComponent getComponent() {
            return this;
        }

        @Override public ETextPane getEditPanel() {
            return getTextPane();
        }

        @Override public TMEntry getContentEntry() {
            return contentModel == null ? null : contentModel.getValue();
        }

        @Override public void setContentEntry(TMEntry content) {
            contentModel.setValue(content);
        }

        @Override public SegmentEditorParser getParser() {
            return super.getParser();
        }

        private void init() {
            // The inherited style, tag and placeholder action lists are replaced with empty lists.
            applyStyleActions = MiscUtil.newArrayList();
            applyTagActions = MiscUtil.newArrayList();
            insertPlaceholderActions = MiscUtil.newArrayList();

            // Each entry change replaces the whole text. The formatter gets the chosen side's
            // content along with the entry's character styles and XML start tags. A null entry
            // gives an empty node with null styles and tags.
            Binding.bind(contentModel, new Updater() {
                @Override public void update() {
                    TMEntry value = contentModel.getValue();
                    final ElementContentNode content;
                    final List<Style> characterStyles;
                    final List<XMLStartTag> xmlStartTags;
                    if (value != null) {
                        content = (sourceOrTarget == SOURCE)
                            ? value.sourceContent
                            : value.targetContent;
                        characterStyles = value.characterStyles;
                        xmlStartTags = value.xmlStartTags;
                    } else {
                        content = new ElementContentNode();
                        characterStyles = null;
                        xmlStartTags = null;
                    }
                    getTextPane().setText(getFormatter().format(content, characterStyles, xmlStartTags));
                }
            });
        } // init()

    } // class PlainTextTMSegmentEditor

}
