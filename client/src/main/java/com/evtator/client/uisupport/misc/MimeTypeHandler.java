/*
 * Attaches mime-type-specific editing helpers to an ETextPane when installed. Four XML-based types
 * get delayed background validation, error ranges and gutter markers, switchable line numbers, XML
 * highlighting and a format item in the context menu. FreeMarker templates get line numbers and
 * highlighting; any other type gets only switchable line numbers. Validation runs as tasks on a
 * single-thread executor; each task checks a snapshot of the text and writes its results to the
 * pane's error range manager. deinstall shuts that executor down and a later install builds a new
 * one; the two disable flags are read only during install.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.applet.misc.AbstractTask;
import com.evtator.client.support.applet.misc.ErrorMessage;
import com.evtator.client.support.applet.misc.ExecutorServiceTaskExecutor;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Task;
import com.evtator.client.support.applet.misc.TaskExecutor;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.ErrorMarkerGutterComponent;
import com.evtator.client.support.applet.textediting.ErrorMarkerScrollPane;
import com.evtator.client.support.applet.textediting.Gutter;
import com.evtator.client.support.applet.textediting.Installable;
import com.evtator.client.support.applet.textediting.LineNumbersGutterComponent;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.ToggleShowLineNumbersSupport;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.SyntaxHighlightingSupport;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.XMLHighlighter;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.XMLStyleSheet;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.freemarker.FreeMarkerHighlighter;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.freemarker.FreeMarkerStyleSheet;
import com.evtator.client.support.applet.textediting.validation.DelayedValidator;
import com.evtator.client.support.applet.textediting.validation.ValidateAction;
import com.evtator.client.support.applet.textediting.validation.ValidateActionOwner;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.ValidationManager;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;

import org.xml.sax.Locator;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Detection of supported mimetypes and setup of matching helper functions.
 */
public class MimeTypeHandler implements Installable {

    private static Logger logger = MiscUtil.getLogger();

    private final ErrorMarkerScrollPane markerScrollPaneOpt;
    private final String mimeType;
    private final ETextPane textPane;
    private final Gutter gutter;
    private final PrefsNode settingsPrefNode;
    /**
     * Read only by install and the methods it calls, so changing it afterwards does not affect
     * components already added.
     */
    private boolean lineNumberDisplayDisabled;
    private boolean validationDisabled;
    /**
     * Created only by handleXml when validation is enabled, and null otherwise, which deinstall
     * checks.
     */
    private DelayedValidator validator;
    private ValidationManager validationManager;
    /**
     * A single worker thread, so validation tasks run one after another in submission order.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private TaskExecutor taskExecutor = new ExecutorServiceTaskExecutor(executorService);

    /**
     * Constructor.
     * @param markerScrollPaneOpt Optional error marker scroll pane.
     * @param settingPrefsNode Preference node for settings.
     */
    public MimeTypeHandler(ErrorMarkerScrollPane markerScrollPaneOpt, ETextPane textPane, Gutter gutter,
            String mimeType, PrefsNode settingPrefsNode) {
        this.markerScrollPaneOpt = markerScrollPaneOpt;
        this.textPane = textPane;
        this.gutter = gutter;
        this.mimeType = mimeType;
        this.settingsPrefNode = settingPrefsNode;
        validationManager = new ValidationManager();
    }

    /**
     * Completely disable line number display (default false)
     */
    public void setLineNumberDisplayDisabled(boolean f) {
        lineNumberDisplayDisabled = f;
    }

    /**
     * Completely disable XML validation (default false)
     */
    public void setValidationDisabled(boolean f) {
        validationDisabled = f;
    }

    public static boolean canHandleMimetype(String mimetype) {
        // Accepts exactly the types that install treats specially, and returns false for null.
        // install itself still adds line numbers for other types, so false here does not mean
        // install would fail.
        return (mimetype != null) &&
                (mimetype.equals("text/xml") ||
                mimetype.equals("application/vnd.adobe.incopy-icml") ||
                mimetype.equals("application/vnd.mif") ||
                mimetype.equals("application/xslt+xml") ||
                mimetype.equals("application/x-freemarker"));
    }

    @Override
    public void install()
    {
        // deinstall shuts the executor down, so a reinstall replaces both the executor and the
        // task executor that wraps it.
        if (executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
            taskExecutor = new ExecutorServiceTaskExecutor(executorService);
        }
        // mimeType must not be null, since equals is called on it.
        if (mimeType.equals("text/xml") ||
                mimeType.equals("application/vnd.adobe.incopy-icml") ||
                mimeType.equals("application/vnd.mif") ||
                mimeType.equals("application/xslt+xml")) {
            handleXml();
        } else if (mimeType.equals("application/x-freemarker")) {
            handleFreeMarker();
        } else {
            // Fallback for every type not matched above, including those that canHandleMimetype
            // rejects.
            if (!lineNumberDisplayDisabled) {
                LineNumbersGutterComponent lineNumbersGutterComponent = new LineNumbersGutterComponent(textPane);
                gutter.add(lineNumbersGutterComponent);

                // The toggle support stores its state in the settings node and starts with line
                // numbers shown.
                textPane.install(new ToggleShowLineNumbersSupport(textPane, lineNumbersGutterComponent,
                        /*defaultActive*/ true, settingsPrefNode));
            }
        }
    }

    private void handleXml() {

        // Validation and the error-marker gutter column are set up only when not disabled. The
        // validator calls back into the anonymous ValidateAction below.
        if (!validationDisabled) {
            // xml validation
            validator = new DelayedValidator(1000, textPane, new ValidateAction() {

                // The most recently started task, kept so the next validation can cancel it.
                private Task currentTask;

                @Override
                public void invalidate(ValidateActionOwner validator) {
                    // On invalidation, old error ranges are cleared at once so stale markers
                    // disappear before a new result arrives.
                    textPane.getErrorRangeManager().clear();
                    repaint();
                }

                @Override
                public void startValidation(ValidateActionOwner validator, int dirtyRangeStart, int dirtyRangeEnd) {
                    // The dirty range arguments are not used: the whole text is validated each
                    // time. Any running task is cancelled first, and its results are then dropped
                    // by the isCanceled checks in ValidateXMLTask.
                    if (currentTask != null) {
                        currentTask.cancel();
                    }
                    currentTask = validateXml();
                }

                @Override
                public void cancelBackgroundTask() {
                    currentTask.cancel();
                }

            }, "XML validation");
            validator.install();
            // Added before the line-number component, so the gutter receives the error column
            // first.
            gutter.add(new ErrorMarkerGutterComponent(textPane));
        }

        if (!lineNumberDisplayDisabled) {
            LineNumbersGutterComponent lineNumbersGutterComponent = new LineNumbersGutterComponent(textPane);
            gutter.add(lineNumbersGutterComponent);

            textPane.install(new ToggleShowLineNumbersSupport(textPane, lineNumbersGutterComponent,
                    /*defaultActive*/ true, settingsPrefNode));
        }

        // Syntax highlighting for XML.
        SyntaxHighlightingSupport shs = new SyntaxHighlightingSupport(textPane, 1000, new XMLHighlighter(), new XMLStyleSheet());
        // XML highlighting is installed regardless of the validation and line-number flags.
        shs.install();

        // Add "Format XML" context menu action, if editable.
        textPane.addContextMenuItemProvider(new ContextMenuItemProvider() {

            @Override
            public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation,
                    StructureNode currentNode, Handler<JMenuItem> handler) {
                // Read-only panes get no format item. The check runs each time the menu is built,
                // so a later change of editability is picked up.
                if (!textPane.isEditable())
                    return;
                FormatAction formatAction = new FormatAction(textPane);
                handler.handle(new JMenuItem(formatAction));
            }
        });
    }

    private Task validateXml() {
        // Clears previous ranges, then reads the text on the calling thread. The background task
        // therefore works on a fixed string instead of the live document.
        textPane.getErrorRangeManager().clear();

        String text = textPane.getText();
        ValidateXMLTask t = new ValidateXMLTask(validator, text, mimeType);
        // Queued on the single-thread executor. The returned task is what startValidation cancels
        // next time.
        taskExecutor.scheduleTask(t);
        return t;
    }

    private void handleFreeMarker() {

        // line number display
        LineNumbersGutterComponent lineNumbersGutterComponent = new LineNumbersGutterComponent(textPane);
        // Line numbers are added here without checking lineNumberDisplayDisabled and without
        // toggle support. No validation is set up for FreeMarker.
        gutter.add(lineNumbersGutterComponent);

        // Syntax highlighting for FreeMarker.
        SyntaxHighlightingSupport shs = new SyntaxHighlightingSupport(textPane, 1000, new FreeMarkerHighlighter(), new FreeMarkerStyleSheet());
        shs.install();
    }

    /**
     * Action to format XML content of text component.
     */
    private static class FormatAction extends AbstractAction {

        private final JTextComponent textComponent;

        public FormatAction(JTextComponent textComponent) {
            // The menu label comes from the session's localized strings.
            super(ApplicationSession.getSession().getLocalizedString("text-editor-format"));
            this.textComponent = textComponent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // try to parse XML
            String text = textComponent.getText();
            // Any failure in parsing, exporting or replacing ends in a beep. The document is
            // touched only by the final replace, so a parse or export error leaves the text as it
            // was.
            try {
                AXml xml = CXmlUtil.parse(text);
                AXml documentNode = xml.getDocumentNode();
                documentNode = documentNode.normalize();

                // re-export as canonical XML
                StringWriter writer = new StringWriter();
                try {
                    CXmlUtil.exportXmlCanonical(writer, documentNode, "UTF-8", /*classicCloseTag*/ false);
                } catch (IOException exc) {
                    // The checked IOException is rethrown unchecked and caught by the outer catch,
                    // which beeps.
                    throw new RuntimeException(exc);
                }
                AbstractDocument doc = (AbstractDocument)textComponent.getDocument();
                // The whole content is swapped in one replace call with empty attributes.
                doc.replace(0, doc.getLength(), writer.toString(), new SimpleAttributeSet());
                // Leaves the caret at the start with no selection.
                textComponent.select(0, 0);
            } catch (Exception exc) {
                textComponent.getToolkit().beep();
            }
        }
    }

    @Override
    public void savePreferences() {
    }

    @Override
    public void deinstall() {
        // validator exists only for XML types with validation enabled. The single thread executor
        // is shut down here.
        if (validator != null) {
            // A validator exists only for XML types with validation enabled.
            validator.dispose();
        }
        // shutdown lets tasks already queued run but accepts no new ones; install checks
        // isShutdown and builds a fresh executor.
        executorService.shutdown();
    }

    /**
     * SAX handler that remembers the location of the parse step.
     */
    private static class HandlerImpl extends DefaultHandler2 {

        private Locator locator;

        public HandlerImpl() {
            super();
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            // The SAX parser hands over its Locator here, before it reports any content.
            this.locator = locator;
        }

        public int getCurrentLineNumber() {
            // Before a locator arrives, -1 means that no position is known.
            if (locator == null) {
                return -1;
            }
            return locator.getLineNumber();
        }

        public int getCurrentColumnNumber() {
            if (locator == null) {
                return -1;
            }
            return locator.getColumnNumber();
        }
    }

    // --- Private classes ---

    private class ValidateXMLTask extends AbstractTask {

        /**
         * The DelayedValidator passed in by validateXml, told when this task ends.
         */
        private final ValidateActionOwner validator;
        private final String text;
        private final String mimeType;
        /**
         * Filled in by main and read by handleTaskCompleted.
         */
        private List<ErrorMessage> messages;

        public ValidateXMLTask(ValidateActionOwner validator, String text, String mimeType) {
            super("Validate XML");
            this.validator = validator;
            this.text = text;
            this.mimeType = mimeType;
        }

        @Override
        public void main() throws Throwable {
            // Gets the validator for this task's mime type from the enclosing handler's
            // ValidationManager. The local name hides the field of the same name.
            ValidationManager.ContentValidator validator = validationManager.getValidator(mimeType);
            messages = validator.validate(text);
        }

        @Override
        public void handleTaskStarted(Task task) {
        }

        @Override
        public void handleTaskCompleted(Task task) {
            // A cancelled task returns without touching the pane or notifying the validator.
            if (isCanceled())
                return;

            for (ErrorMessage m : messages) {
                // add error range
                if (m.position.line > 0) {
                    // Line numbers come from the text snapshot but are looked up in the current
                    // document. A line past the document's end gives a null element and is logged.
                    Element lineElement = textPane.getStyledDocument().getDefaultRootElement().getElement(m.position.line - 1);
                    if (lineElement != null) {
                        int startOffset = lineElement.getStartOffset();
                        int rangeStart = startOffset;
                        // The range covers the line without its terminator. A line "abc\n" that
                        // starts at offset 10 has end offset 14, giving a range from 10 to 13. max
                        // keeps the end from falling before the start.
                        int rangeEnd = Math.max(lineElement.getEndOffset() - 1, startOffset);
                        textPane.getErrorRangeManager().addRange(new TextRange(rangeStart, rangeEnd, m));
                    } else {
                        logger.log(Level.WARNING, "Validation error at unknown location: {0}", m.plainMessage);
                    }
                } else {
                    logger.log(Level.WARNING, "Validation error at unknown location: {0}", m.plainMessage);
                }
            }

            // Repaints first, then reports completion to the validator.
            repaint();
            validator.validateActionFinished();
        }

        @Override
        public void handleTaskFailed(Task task, String message, String detail) {
            if (isCanceled())
                return;

            // A failed validation adds no ranges, but it still repaints and reports completion to
            // the validator, as a successful run does.
            repaint();
            validator.validateActionFinished();
        }
    }

    private void repaint() {
        // The pane, the gutter and the optional marker scroll pane all show error state, so each
        // is repainted.
        textPane.repaint();
        gutter.repaint();
        if (markerScrollPaneOpt != null)
            markerScrollPaneOpt.repaint();
    }
}
