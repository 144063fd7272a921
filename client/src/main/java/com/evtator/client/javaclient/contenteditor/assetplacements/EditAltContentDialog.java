/*
 * Shows a modal dialog in which the user creates or edits an alternative-content element, using a
 * nested structure editor built from the parent document's settings. The constructor runs init,
 * which copies the parent's edit definition, text content manager, locale, preferences, scale and
 * special-character display into a new StructureModel, then loads the given content node into it.
 * OK validates the edited tree; if it is valid, OK copies the whole edited document into a new
 * node that keeps the original element name and root attributes. Cancel clears the result. Callers
 * show the dialog, which blocks, and then read getResult.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.structureeditor.DefaultStructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.ValidateManager;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.util.DialogFactory;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;

public class EditAltContentDialog extends JDialog
{
    /**
     * Only chooses which localized title key is used; the editing behaviour is the same for create
     * and edit.
     */
    private final boolean isCreateDialog; 
    private final StructuredDocument parentDocument;
    private final ElementContentNode content;
    
    /**
     * Holds null until a valid OK, and is set back to null by Cancel; closing the window another
     * way leaves whatever value it had.
     */
    private ElementContentNode result;
    
    private EditAltContentDialog( Window owner, boolean isCreateDialog, StructuredDocument parentDocument, ElementContentNode content)
    {
        // Application modality makes setVisible(true) block the caller until the listener below
        // hides the dialog, so getResult can be read right after showing it.
        super(owner, Dialog.ModalityType.APPLICATION_MODAL);

        this.isCreateDialog = isCreateDialog;
        this.parentDocument = parentDocument;
        this.content = content;
        
        init();
    }
    
    /**
     * Builds the dialog but neither packs nor shows it; the caller must do both.
     */
    public static EditAltContentDialog create( Window owner, boolean isCreateDialog, StructuredDocument parentDocument, ElementContentNode content)
    {
        EditAltContentDialog dialog = new EditAltContentDialog(owner, isCreateDialog, parentDocument, content);
        
        return dialog;
    }
    
    private void init()
    {
        // When the parent model has no context, a default context is used so the nested editor
        // always gets a non-null one.
        StructureEditorContext context = parentDocument.getModel().getContext();
        if( context == null)
        {
            context = new DefaultStructureEditorContext();
        }
        String key = isCreateDialog ? "content-editor-create-alternative-content" : "content-editor-edit-alternative-content";
        setTitle( ApplicationSession.getSession().getLocalizedString( key));
        
        StructureModel structureModel = new StructureModel( parentDocument.getModel().getEditDef(), parentDocument.getTextContentManager(),
                parentDocument.getModel().getContentLocaleOpt(), parentDocument.getModel().getPrefsOpt());
        // Missing parent options fall back to a scale of 1 and special characters hidden.
        structureModel.getStructuredDocument().getScaleOption().setValue( parentDocument.getScaleOption().getValue( 1f));
        structureModel.getStructuredDocument().getShowSpecialCharactersOption().setValue( parentDocument.getShowSpecialCharactersOption().getValue( Boolean.FALSE));
        structureModel.init( this.content);

        // Fixes the preferred size at 400 by 300, so packing the dialog gives a bounded size
        // whatever the content is.
        final StructureEditor editor = new StructureEditor( context, structureModel, false)
        {
            public Dimension getPreferredSize() {
                return new Dimension( 400,300);
            }
        };
        editor.setBottomPanelVisible( true);
        getContentPane().setLayout( new BorderLayout());
        getContentPane().add( editor, BorderLayout.CENTER);

        final String okCmd = "OK";
        final String cancelCmd = "CANCEL";

        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if( okCmd.equals( e.getActionCommand()))
                {
                    // verify ok
                    if( !ValidateManager.isValid( editor.getStructuredDocument().getRootNode(), editor.getModel()))
                    {
                        ApplicationSession appSession = ApplicationSession.getSession();
                        String title = appSession.getLocalizedString( "error");
                        String message = appSession.getLocalizedString( "content-editor-invalid-desc");
                        DialogFactory.showErrorDialog( title, message, EditAltContentDialog.this);
                    }
                    else
                    {
                        String elementName = EditAltContentDialog.this.content.getElementName();
                        StructuredDocument doc = editor.getStructuredDocument();
                        // The root attributes are copied into a new HashMap, so the result does
                        // not share the editor's map.
                        HashMap<String, String> attributes = new HashMap<>( doc.getRootNode().getAttributes());
                        // Copies the full range from offset 0 to the document length under the
                        // original content's element name; the dialog then hides, which releases
                        // the blocked caller.
                        result = StructuredDocumentUtil.copy( doc, 0, doc.getLength(), elementName, attributes);
                        setVisible(false);
                    }
                }
                else if( cancelCmd.equals( e.getActionCommand()))
                {
                    result = null;
                    setVisible(false);
                }
            }
        };

        JButton okButton = new JButton( Resources.getLocalizedString( "ok"));
        okButton.setActionCommand( okCmd);
        okButton.addActionListener( actionListener);
        
        JButton cancelButton = new JButton( Resources.getLocalizedString( "cancel"));
        cancelButton.setActionCommand( cancelCmd);
        cancelButton.addActionListener( actionListener);
        
        JComponent buttonPanel = CSSwingUtilities.createButtonPanel( okButton, cancelButton);
        getContentPane().add( buttonPanel, BorderLayout.SOUTH);

        // The cast is guarded because getContentPane is typed as Container; only a JComponent can
        // take the 6-pixel padding border.
        if( getContentPane() instanceof JComponent)
        {
            ((JComponent)getContentPane()).setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6));
        }
    }
    
    /**
     * @return <code>null</code> if cancelled
     */
    public ElementContentNode getResult()
    {
        return result;
    }
}
