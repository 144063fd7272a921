/*
 * Shows a modal dialog that edits one table cell's content in a nested rich text editor. create
 * picks the constructor that matches the owner window, and init builds a RichTextEditorModel with
 * the given scale, special-character and change-tracking settings, loads the content into it, and
 * adds OK and Cancel buttons. OK stores in result a copy of the whole edited document, wrapped in
 * the original element's name and attributes, and hides the dialog. Cancel sets result to null.
 * Because the dialog is modal, the caller's setVisible(true) blocks until a button hides it, and
 * the caller then reads getResult.
 */
package com.evtator.client.support.applet.richtexteditor.tableeditor;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.util.CSSwingUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;

public class EditCellDialog extends JDialog {

    /**
     * Supplies the dialog title, looked up under the key "title" for this class.
     */
    private static final Localizer localizer = new Localizer(EditCellDialog.class);

    private final RichTextEditorDef editDef;
    private final float scale;
    private final boolean showSpecialChars;
    private final ElementContentNode content;
    private final boolean trackChanges;
    private final Locale contentLocale;
    private final ElementTreeNode prefsOpt;

    /**
     * Stays null unless OK is pressed. Cancel resets it, and closing the window leaves it
     * untouched.
     */
    private ElementContentNode result;
    /**
     * Set by init; setCaretPositionToEnd and installSpellChecking act on this pane.
     */
    private StructureEditPane editPane;

    private EditCellDialog(Frame owner, RichTextEditorDef editDef, float scale, boolean showSpecialChars, ElementContentNode content, boolean trackChanges, Locale contentLocale, ElementTreeNode prefsOpt) {
        // Modal, so setVisible(true) does not return until the dialog is hidden.
        super(owner, true);
        this.editDef = editDef;
        this.scale = scale;
        this.showSpecialChars = showSpecialChars;
        this.content = content;
        this.trackChanges = trackChanges;
        this.contentLocale = contentLocale;
        this.prefsOpt = prefsOpt;
        init();
    }

    private EditCellDialog(Dialog owner, RichTextEditorDef editDef, float scale, boolean showSpecialChars, ElementContentNode content, boolean trackChanges, Locale contentLocale, ElementTreeNode prefsOpt) {
        super(owner, true);
        this.editDef = editDef;
        this.scale = scale;
        this.showSpecialChars = showSpecialChars;
        this.content = content.copyTree();
        this.trackChanges = trackChanges;
        this.contentLocale = contentLocale;
        this.prefsOpt = prefsOpt;
        init();
    }

    /**
     * A Frame owner or a Dialog owner goes to the matching constructor. Any other Window, or null,
     * gives a dialog with no owner.
     */
    public static EditCellDialog create(Window owner, RichTextEditorDef editDef, float scale, boolean showSpecialChars, ElementContentNode content, boolean trackChanges, Locale contentLocale, ElementTreeNode prefsOpt) {
        EditCellDialog dialog;
        if (owner instanceof Frame) {
            dialog = new EditCellDialog((Frame) owner, editDef, scale, showSpecialChars, content, trackChanges, contentLocale, prefsOpt);
        } else if (owner instanceof Dialog) {
            dialog = new EditCellDialog((Dialog) owner, editDef, scale, showSpecialChars, content, trackChanges, contentLocale, prefsOpt);
        } else {
            dialog = new EditCellDialog((Frame) null, editDef, scale, showSpecialChars, content, trackChanges, contentLocale, prefsOpt);
        }

        return dialog;
    }

    private void init() {
        setTitle(localizer.getLocalizedString("title"));

        RichTextEditorModel rteModel = new RichTextEditorModel(editDef, trackChanges, contentLocale, prefsOpt);
        // The scale and special-character options are set on the model's document before init
        // loads the content.
        rteModel.getStructureModel().getStructuredDocument().getScaleOption().setValue(scale);
        rteModel.getStructureModel().getStructuredDocument().getShowSpecialCharactersOption().setValue(showSpecialChars);
        rteModel.init(content);
        // Keeps the preferred height at 100 or more. For example, a preferred height of 40 becomes
        // 100, while 250 stays 250.
        final RichTextEditor editor = new RichTextEditor(rteModel, false) {
            @Override
            public Dimension getPreferredSize() {
                Dimension preferredSize = super.getPreferredSize();
                preferredSize.height = Math.max(100, preferredSize.height);
                return preferredSize;
            }
        };
        editor.setBottomPanelVisible(true);
        editPane = editor.getEditPane();

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(editor, BorderLayout.CENTER);

        // One listener serves both buttons and tells them apart by these command strings.
        final String okCmd = "OK";     //$NON-NLS-1$
        final String cancelCmd = "CANCEL";     //$NON-NLS-1$
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (okCmd.equals(e.getActionCommand())) {
                    // replace content with temp edit pane content, keeping element name and attributes
                    String elementName = content.getElementName();
                    // The attributes are copied into a new map, so the result does not share a map
                    // with the content node.
                    HashMap<String, String> attributes = new HashMap<>(content.getAttributes());
                    StructuredDocument doc = editor.getStructuredDocument();
                    // Copies the full document range, from offset 0 to its length, into a new node
                    // with the original name and attributes.
                    result = StructuredDocumentUtil.copy(doc, 0, doc.getLength(), elementName, attributes);
                    setVisible(false);
                } else if (cancelCmd.equals(e.getActionCommand())) {
                    result = null;
                    setVisible(false);
                }
            }
        };

        JButton okButton = new JButton(Resources.getLocalizedString("ok")); //$NON-NLS-1$
        okButton.setActionCommand(okCmd);
        okButton.addActionListener(actionListener);
        JButton cancelButton = new JButton(Resources.getLocalizedString("cancel")); //$NON-NLS-1$
        cancelButton.setActionCommand(cancelCmd);
        cancelButton.addActionListener(actionListener);
        JComponent buttonPanel = CSSwingUtilities.createButtonPanel(okButton, cancelButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // The 6-pixel empty border is applied only when the content pane is a JComponent.
        if (getContentPane() instanceof JComponent) {
            ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        }

    }

    /**
     * Returns null if the dialog has not been confirmed with OK.
     */
    public ElementContentNode getResult() {
        return result;
    }

    /**
     * Places the caret after the last character. It does nothing when there is no pane or no
     * document.
     */
    public void setCaretPositionToEnd() {
        if (editPane != null) {
            StructuredDocument document = editPane.getStructuredDocument();
            if (document != null) {
                editPane.setCaretPosition(document.getLength());
            }
        }
    }

    /**
     * Spell checking is installed only when the pane, the content locale and the service are all
     * present. It uses the locale's language code, for example "de" for Locale.GERMANY.
     */
    public void installSpellChecking(SpellCheckingService spellCheckingService) {
        if (editPane != null && contentLocale != null && spellCheckingService != null) {
            String language = contentLocale.getLanguage();
            editPane.install(new SpellCheckingTextEditorService(editPane, spellCheckingService, language));
        }
    }
}
