/*
 * Wires spell checking into an ETextPane. install creates a painter that underlines the ranges
 * held in a TextRangeManager, then a SpellingCheckerValidateAction whose callback fills or clears
 * those ranges. It also sets up a user-triggered or a typing-delayed validator to drive that
 * action, and context menu providers that read the same ranges. Results go from the validate
 * action into the callback, which updates the shared range manager, repaints the pane, and
 * publishes an error text and an activity flag as pane properties. install first calls deinstall,
 * so a repeated install disposes the previous validator and range manager before replacing them.
 */
package com.evtator.client.support.applet.structureeditor.impl.spellchecking;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.structureeditor.StructureEditPanePrefs;
import com.evtator.client.support.applet.structureeditor.impl.misc.TextRangeHighlightPainter;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.HighlightPainter;
import com.evtator.client.support.applet.textediting.Installable;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeManager;
import com.evtator.client.support.applet.textediting.validation.DelayedValidator;
import com.evtator.client.support.applet.textediting.validation.UserTriggeredValidator;
import com.evtator.client.support.applet.textediting.validation.ValidateActionOwner;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Holds the validator and range manager for one pane; the callback and the context menu providers
 * depend on spellCheckErrorRanges, which is only assigned during install.
 */
public class SpellCheckingTextEditorService implements Installable {

    /** Property key signaling some spell checking error that should be displayed to the user */
    public static final Key<String>     PROPERTY_KEY_SPELLCHECK_ERROR = Key.<String>create("spellchecking-error");
    /** Property key signaling whether SpellCheckingTextEditorService remote background task is currently active */
    public static final Key<Boolean>    PROPERTY_KEY_SPELLCHECK_ACTIVE = Key.<Boolean>create("spellchecking-active");

    private final ETextPane                     editPane;
    private final SpellCheckingService          service;
    private final String                        language;
    /**
     * Milliseconds of typing pause before the delayed validator checks; it is read only inside
     * install, so setTypingDelayMS affects the next install and not a validator already running.
     */
    private int                                 typingDelayMS = 1500;

    /**
     * Either a UserTriggeredValidator or a DelayedValidator, chosen in install and disposed by
     * deinstall.
     */
    private ValidateActionOwner                 spellChecker;
    /**
     * Ranges of misspelled words, shared by the underline painter, the result callback and the
     * spelling context menu; each install replaces it with a new manager.
     */
    private TextRangeManager                    spellCheckErrorRanges;


    public SpellCheckingTextEditorService(ETextPane editPane, SpellCheckingService service, String language) {
        this.editPane = editPane;
        this.service = service;
        this.language = language;
    }

    public void setTypingDelayMS(int td) {
        this.typingDelayMS = td;
    }


    /**
     * Order matters: the painter must be created first because it assigns spellCheckErrorRanges,
     * which the callback reads and the context menu providers receive as a constructor argument.
     */
    @Override
    public void install() {
        // Disposes the validator and ranges of an earlier install so a second install does not
        // leave the old validator running against the same pane.
        deinstall();

        // create painter (used for update notifications through highlight repainting)
        Painter createSpellCheckErrorPainter = createSpellCheckErrorPainter();
        // set up painter to highlight spell checking errors in the editor pane
        editPane.setCustomErrorHighlighter(createSpellCheckErrorPainter);

        // spell check callback
        SpellingCheckerValidateAction.CallBack callback = createSpellCheckCallBack();

        // set up configured spell checking mode: immediate / user triggered
        SpellingCheckerValidateAction validateAction =
            new SpellingCheckerValidateAction(service, editPane.getStyledDocument(), language, callback);
        // Manual mode needs both applet mode and the preference set; if the preference is absent
        // it defaults to FALSE, and checking runs after each typing pause instead.
        if (AppEnvironment.isApplet() &&
            StructureEditPanePrefs.getPref(StructureEditPanePrefs.MANUAL_SPELL_CHECKING, Boolean.FALSE).booleanValue())
        {
            // This validator runs validateAction only when asked, through the menu item added
            // below.
            UserTriggeredValidator validator = new UserTriggeredValidator(editPane.getStyledDocument(), validateAction);
            spellChecker = validator;
            // applet only: manual spell checker mode provides 'do spell checking' context menu
            editPane.addContextMenuItemProvider(new PerformSpellCheckingMenuItemProvider(validator));
            // set up spell check error context menu provider
            editPane.addContextMenuItemProvider(new SpellingContextMenuItemProvider(editPane, spellCheckErrorRanges, service, language));
        }
        else {
            DelayedValidator delayedValidator = new DelayedValidator(typingDelayMS, editPane, validateAction, "Spell checking");
            spellChecker = delayedValidator;
            // The delayed validator must be installed to start listening to the pane; the manual
            // branch has no such step.
            delayedValidator.install();
            // set up spell check error context menu provider
            editPane.addContextMenuItemProvider(new SpellingContextMenuItemProvider(editPane, spellCheckErrorRanges, service, language));
        }
    }


    @Override
    public void savePreferences() {
        // no preferences
    }


    @Override
    public void deinstall() {
        // Both fields are still null before the first install.
        MiscUtil.dispose(spellChecker);
        MiscUtil.dispose(spellCheckErrorRanges);
    }


    // configure spell checking decorations
    private static final Stroke SPELLCHECK_STROKE = new BasicStroke(
        1.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.f, new float[]{1.5f, 3.f}, 0.f);

    /**
     * Replaces the range manager with a fresh one bound to the pane's document and returns a
     * painter that draws every range in it with the same dotted underline.
     */
    private Painter createSpellCheckErrorPainter() {
        MiscUtil.dispose(spellCheckErrorRanges);
        final Color spellCheckHighlightColor = Colors.getForegroundHighlightColor(Color.YELLOW);

        HighlightPainter highlightPainter = new HighlightPainter() {
            @Override
            public void paintHighlight(Graphics g, int x, int y, int width, int height, TextRange r) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setColor(spellCheckHighlightColor);
                Stroke origStroke = g2.getStroke();
                g2.setStroke(SPELLCHECK_STROKE);
                // Draws along the bottom pixel row of the highlight box; with the dash pattern of
                // 1.5 on and 3 off this gives a dotted underline in a colour derived from yellow
                // rather than a filled background.
                g2.drawLine(x, y + height - 1, x + width, y + height - 1);
                // Restores the stroke so later painting with the same Graphics is not dashed.
                g2.setStroke(origStroke);
            }
        };
        spellCheckErrorRanges = new TextRangeManager(editPane.getDocument());
        // Every range gets the one underline painter, whatever item it carries.
        return new TextRangeHighlightPainter(editPane, spellCheckErrorRanges, "Spelling error highlighter") {
            @Override
            protected HighlightPainter highlightPainter(TextRange r) { return highlightPainter; }
        };
    }


    // process spell checking results: initiate error highlighting / signal errors and completion/interruption
    private SpellingCheckerValidateAction.CallBack createSpellCheckCallBack() {
        return new SpellingCheckerValidateAction.CallBack() {
            @Override
            public void handle(ValidateActionOwner validator, int validateRangeStart, int validateRangeEnd, SpellCheckingResult result) {
                // A null result comes from invalidate and voids all results: every highlight and
                // the error text are dropped.
                if (result == null) {
                    spellCheckErrorRanges.clear();
                    editPane.repaint();
                    editPane.getProperties().put(PROPERTY_KEY_SPELLCHECK_ERROR, null);
                }
                else if (result.isError() && !result.isErrorRecoverable()) {
                    // A non-recoverable error clears every highlight and keeps the service's
                    // message shown until a later successful result or invalidation clears it.
                    spellCheckErrorRanges.clear();
                    editPane.repaint();
                    editPane.getProperties().put(PROPERTY_KEY_SPELLCHECK_ERROR, result.errorMessage);
                }
                else if (result.isError() && result.isErrorRecoverable()) {
                    // set error message, but trigger spell check once more soon
                    editPane.getProperties().put(PROPERTY_KEY_SPELLCHECK_ERROR, result.errorMessage + " (trying again)");
                    // Retries at once through the validator; existing highlights stay as they are,
                    // and SpellCheckTask skips validateActionFinished in this case, so the
                    // validation stays open.
                    validator.validate();
                }
                // otherwise: establish error highlighting
                else {
                    // convert SpellCheckResultItems into TextRanges and pass to the highlight painter
                    SpellCheckResultItem[] items = result.resultItems;
                    // Each result item becomes a range carrying the item as its info, which the
                    // context menu later casts back to SpellCheckResultItem.
                    TextRange[] ranges = new TextRange[items.length];
                    for (int i = 0; i < ranges.length; i++)
                        ranges[i] = new TextRange(items[i].rangeStart, items[i].rangeEnd, items[i]);
                    // Old ranges are dropped only inside the checked paragraphs before the new
                    // ones are added, so corrected words lose their underline while errors
                    // elsewhere keep theirs; a check of 12..20 clears only ranges in that span.
                    spellCheckErrorRanges.removeRanges(validateRangeStart, validateRangeEnd);
                    spellCheckErrorRanges.addRanges(ranges);
                    // (trigger decoration)
                    editPane.repaint();

                    // clear error message
                    editPane.getProperties().put(PROPERTY_KEY_SPELLCHECK_ERROR, null);
                }
            }
            @Override
            public void setSpellCheckingActive(boolean isActive) {
                // Published so other components can observe whether a check is running.
                editPane.getProperties().put(PROPERTY_KEY_SPELLCHECK_ACTIVE, isActive);
            }
        };
    }

}
