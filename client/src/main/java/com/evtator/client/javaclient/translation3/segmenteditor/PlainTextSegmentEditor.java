/*
 * Shows one segment, source or target, as editable plain text and turns edited target text back
 * into structured content. A binding on the chosen content Var reformats the text whenever the
 * model value changes, clears the changed flag and rebuilds the tag, style, placeholder, term and
 * special-character action lists. On a target pane, a CommitMessage handler parses the text
 * against the source segment's styles and tags and stores the result as target content. Document
 * edits on a target pane set the changed flag and, through a delayed updater, publish the text via
 * the Translation3Service found in the docking context.
 */
package com.evtator.client.javaclient.translation3.segmenteditor;

import com.evtator.client.javaclient.translation3.Translation3Service;
import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelModel;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelModel.CommitMessage;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.translation2contentpane.TermOccurrence;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil.XMLStartTag;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.Segment;
import com.evtator.client.support.translation3.SegmentNodeInfo;
import com.evtator.client.support.translation3.Translation3Util.SourceOrTarget;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationProperties;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorParseException;
import com.evtator.client.support.translation3.segmenteditor.SpecialCharacterDef;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.exception.ExceptionDialog;

import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PlainTextSegmentEditor extends PlainTextSegmentEditorBase implements SegmentEditor {
    
    private final TranslationEnvironment env;
    private final TranslationPanelModel model;
    private final SourceOrTarget sourceOrTarget;
    private final Translation3Window window;
    /**
     * Set only by the document listener, which exists only on target panes; cleared when the
     * binding reloads text or by setUnchanged, and reported by hasUncommittedChanges.
     */
    private boolean changed;
    
    public PlainTextSegmentEditor(
            TranslationEnvironment env, 
            TranslationPanelModel model,
            SourceOrTarget sourceOrTarget,
            boolean readOnly,
            Translation3Window window)
    {
        super(readOnly);
        this.env = env;
        this.model = model;
        this.sourceOrTarget = sourceOrTarget;
        this.window = window;
        
        // Must run after the fields above are assigned, since the handlers it installs read env,
        // model, sourceOrTarget and window.
        init();
    }
    
    private void init() {
        
        // Only editable target panes get a spell checker, keyed by the target language.
        if (!readOnly && sourceOrTarget == SourceOrTarget.TARGET) {
            String language = env.targetLanguage.languageKey;
            installSpellChecker(language);
        }
        
        if (sourceOrTarget == SourceOrTarget.TARGET) {
            model.addHandler(TranslationPanelModel.CommitMessage.class, new Handler<CommitMessage>() {
                // Makes a CommitMessage that arrives while one is being handled return at once;
                // the finally block resets it, so a parse error or exception cannot leave the
                // handler disabled.
                private boolean disabled;
                @Override
                public void handle(CommitMessage message) {
                    if (disabled || readOnly) {
                        return;
                    }
                    disabled = true;
                    try {
                        // Styles and tags come from the source content, so the text is parsed
                        // against the same numbering the binding used to format it.
                        List<Style> characterStyles = TranslationUtil.getLogicalStyles(model.sourceSegmentContent.getValue(new ElementContentNode()));
                        ElementContentNode sourceContent = model.sourceSegmentContent.getValue(new ElementContentNode());
                        List<XMLStartTag> xmlStartTags = TranslationUtil.getXMLStartTags(sourceContent);
                        Style initialCharacterStyle = TranslationUtil.getInitialCharacterStyle(sourceContent);
                        Style paragraphStyle = RichTextEditorUtil.getInitialParagraphStyle(sourceContent);
                        ElementContentNode content = parser.parse(textPane.getText(), paragraphStyle, 
                                initialCharacterStyle, characterStyles, xmlStartTags, message.origSegment.autoTranslatedContentInfo);
                        model.targetSegmentContent.setValue(content);
                    }
                    catch (SegmentEditorParseException e) {
                        // Tells the sender the commit did not succeed; target content stays as it
                        // was and the error is shown on the pane's window.
                        message.handlingFailed = true;
                        MessageException me = e.createMessageException();
                        ExceptionDialog.showDialogOnWindow(SwingUtilities.getWindowAncestor(textPane), me, null, null);
                        return;
                    }
                    finally {
                        disabled = false;
                    }
                }
            });
        }
        
        // A source pane mirrors the source content; a target pane mirrors the target content, but
        // formats it with the source's styles and tags.
        final Var<ElementContentNode> contentModel = sourceOrTarget == SourceOrTarget.SOURCE ?
                model.sourceSegmentContent : model.targetSegmentContent;
        Binding.bind(contentModel, new Updater() {
            @Override
            public void update() {
                ElementContentNode sourceContent = model.sourceSegmentContent.getValue(new ElementContentNode());

                // convert character styles into logical ones
                List<Style> characterStyles = TranslationUtil.getLogicalStyles(sourceContent);
                
                List<XMLStartTag> xmlStartTags = TranslationUtil.getXMLStartTags(sourceContent);

                String text = formatter.format(contentModel.getValue(new ElementContentNode()), characterStyles, xmlStartTags);
                textPane.setText(text);
                // Reset after setText, because on a target pane setText itself fires the document
                // listener, which sets changed to true.
                changed = false;
                
                if (sourceOrTarget == SourceOrTarget.TARGET) {
                    // Publishes the reloaded text at once, without waiting for the delayed
                    // updater.
                    fireTargetTextChangedEvent();
                }

                // prepare actions
                
                int selectedIdx = model.selectedSegmentIndex.getValue();
                // Null when nothing is selected (index -1) or the story has no leaf nodes; with
                // null, no placeholder or term actions are created.
                Segment origSegment = selectedIdx >= 0 && model.story.sourceLeafNodes.size() > 0
                        ? ((SegmentNodeInfo) ((Nd) model.story.sourceLeafNodes.get(selectedIdx)).getInfo()).segment : null;
                
                applyTagActions = MiscUtil.newArrayList();
                for (int i = 0; i < xmlStartTags.size(); i++) {
                    applyTagActions.add(new ApplyTagAction(i));
                }
                applyStyleActions = MiscUtil.newArrayList();
                // Style actions only make sense as a choice: with a single logical style the list
                // stays empty, while three styles give actions 0, 1 and 2.
                if (characterStyles.size() > 1) {
                    for (int i = 0; i < characterStyles.size(); i++) {
                        applyStyleActions.add(new ApplyStyleAction(i));
                    }
                }
                insertPlaceholderActions = MiscUtil.newArrayList();
                if (origSegment != null) {
                    // One placeholder action per auto-translated item, identified by its index.
                    for (int i = 0; i < origSegment.autoTranslatedContentInfo.autoTranlatedItemInfos.length; i++) {
                        insertPlaceholderActions.add(new InsertPlaceholderAction(i));
                    }
                }
                insertTermActions = MiscUtil.newArrayList();
                if (origSegment != null) {
                    List<TermOccurrence> sourceTermOccurrences = origSegment.properties.get(TranslationProperties.PROP_SOURCE_TERM_OCCURRENCES);
                    // Removes repeated terms: if a term's text occurs twice, only the first
                    // occurrence's translation gets an action.
                    Set<String> sourceTerms = MiscUtil.newHashSet();
                    if (sourceTermOccurrences != null) {
                        for (TermOccurrence to : sourceTermOccurrences) {
                            if (!sourceTerms.contains(to.text)) {
                                insertTermActions.add(new InsertTermAction(to.text, to.translation));
                                sourceTerms.add(to.text);
                            }
                        }
                    }
                }
                insertSpecialCharActions = MiscUtil.newArrayList();
                // One insert action per special-character definition, rebuilt on every update like
                // the other lists.
                for (SpecialCharacterDef scd : def.specialCharacterDefs()) {
                    insertSpecialCharActions.add(new InsertSpecialCharAction(scd));
                }
            }
        });
        
        if (sourceOrTarget == SourceOrTarget.TARGET) {
            
            // Edits schedule the event through this updater rather than firing it once per
            // document change.
            final DelayedUpdater delayedUpdater = new DelayedUpdater(750, new Runnable() {
                @Override
                public void run() {
                    fireTargetTextChangedEvent();
                }
            });
            
            textPane.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    changed = true;
                    delayedUpdater.updateLater();
                }
                @Override
                public void insertUpdate(DocumentEvent e) {
                    changed = true;
                    delayedUpdater.updateLater();
                }
                // Attribute-only changes leave the text as it is, so they neither mark the pane
                // changed nor publish anything.
                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });
        }

        if (!readOnly) {
            // The completion-list action is installed only on editable panes.
            SegmentEditorUtil.installCompletionListAction(this, window);
        }
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public ETextPane getEditPane() {
        return textPane;
    }

    @Override
    public boolean hasUncommittedChanges() {
        return changed;
    }

    @Override
    public void setUnchanged() {
        changed = false;
    }
    
    /**
     * Formats the given content with the source segment's styles and tags without writing it to
     * the model; on a target pane setText fires the document listener, so the pane counts as
     * changed and a delayed event is scheduled.
     */
    @Override
    public void setContent(ElementContentNode content) {
        ElementContentNode sourceContent = model.sourceSegmentContent.getValue(new ElementContentNode());
        List<Style> characterStyles = TranslationUtil.getLogicalStyles(sourceContent);
        List<XMLStartTag> xmlStartTags = TranslationUtil.getXMLStartTags(sourceContent);
        String text = formatter.format(content, characterStyles, xmlStartTags);
        textPane.setText(text);
    }
    
    /**
     * Does nothing when the pane is not inside a dockable component or its context has no
     * Translation3Service.
     */
    private void fireTargetTextChangedEvent() {
        DockableComponent dc = DockingUtil.getDockableComponent(this);
        if (dc != null) {
            Translation3Service s = dc.getContext().getService(Translation3Service.class);
            if (s != null) {
                s.observable.fireEvent(new TargetTextChangedEvent(textPane.getText()));
            }
        }
    }
}
