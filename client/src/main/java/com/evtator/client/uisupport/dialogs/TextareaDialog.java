package com.evtator.client.uisupport.dialogs;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * Modal message dialog that shows read-only text in a scrollable area; any button press closes and
 * disposes it.
 */
public class TextareaDialog extends JDialog implements ActionListener
{
    /**
     * Loaded once for all instances at 64x64 pixels; every dialog shows the same icon on its left
     * side.
     */
    private static Icon applicationIcon = AbstractUIApplication.getApplicationIcon(64, 64);
    protected JPanel mainPanel;
    protected JTextArea textField;
    protected JButton  okButton;
    protected JButton  cancelButton;
    protected final Border    componentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);

   /**
    * Constructs a dialog with an icon, a message and a textarea.
    * @param owner The frame from which the modal dialog is displayed
    * @param appSession application session
    * @param title The title of the dialog
    * @param message The message text
    * @param text The text to display in the textarea. The textarea is non editable.
    * @param columns number of columns to use for the textarea
    * @param rows number of rows to use for the textarea
    * @param addCancelButton if true then there is a cancel button shown.
    */
    public TextareaDialog( Window owner, ApplicationSession appSession, String title, String message, String text, int columns, int rows, boolean addCancelButton )
    {
        // The graphics configuration is taken from the owner so the dialog opens on the same
        // screen; APPLICATION_MODAL blocks input to every other window of the application.
        super( owner, title, Dialog.ModalityType.APPLICATION_MODAL, UIUtilities.getGraphicsConfiguration(owner) );

        this.setTitle( title );
        getContentPane().setLayout( new BorderLayout() );
        TransparentPanel leftPanel = new TransparentPanel();
        leftPanel.setLayout( new BoxLayout( leftPanel, BoxLayout.Y_AXIS ) );
        // Vertical glue below the icon keeps it pinned to the top of the panel instead of
        // centered.
        leftPanel.add( new JLabel(applicationIcon));
        leftPanel.add( Box.createVerticalGlue() );
        getContentPane().add( leftPanel, BorderLayout.WEST );

        this.mainPanel = new JPanel();
        this.mainPanel.setLayout( new BoxLayout( this.mainPanel, BoxLayout.Y_AXIS ) );

        JLabel label = new JLabel( message );
        // Label and scroll pane both use alignment 0.0 so that BoxLayout lines their left edges
        // up; mixing alignments would shift one of them.
        label.setAlignmentX(0.0f);

        this.mainPanel.add( label );
        this.mainPanel.add( Box.createVerticalStrut(10));

        this.textField = new JTextArea();

        if (text != null)
        {
            this.textField.setText( text);
        }
        // The maximum size is taken from the preferred size before columns and rows are set, so it
        // reflects only the text content at this point.
        this.textField.setMaximumSize( this.textField.getPreferredSize() );
        this.textField.setColumns( columns );
        this.textField.setRows( rows );
        this.textField.setEditable(false);
        // Puts the caret at the start so the view opens on the top of the text rather than
        // scrolled to its end.
        this.textField.select( 0, 0 );

        EScrollPane scrollPane = new EScrollPane( this.textField );
        scrollPane.setAlignmentX(0.0f);
        this.mainPanel.add( scrollPane  );

        this.mainPanel.setBorder( this.componentBorder );

        getContentPane().add( this.mainPanel, BorderLayout.CENTER);

        // Both buttons route to actionPerformed, which closes the dialog for either, so the caller
        // cannot tell OK from Cancel.
        this.okButton = new JButton( appSession.getLocalizedString( "ok"     ));
        this.okButton.setActionCommand( "OK" );
        this.okButton.addActionListener( this );

        if (addCancelButton)
        {
            this.cancelButton = new JButton( appSession.getLocalizedString( "cancel" ));
            this.cancelButton.setActionCommand( "CANCEL" );
            this.cancelButton.addActionListener( this );
        }

        // cancelButton stays null when addCancelButton is false, so the button panel receives a
        // null second button in that case.
        JComponent buttonPane = CSSwingUtilities.createButtonPanel( this.okButton, this.cancelButton);
        getContentPane().add( buttonPane, BorderLayout.SOUTH );

        // Enter triggers OK through the root pane default button.
        getRootPane().setDefaultButton( this.okButton );
        MacUIUtilities.setDialogContentPaneBorder(this.getContentPane() );
    }

    /**
     * Any action event hides and disposes the dialog, releasing its native resources; the dialog
     * cannot be shown again afterwards.
     */
    @Override
    public void actionPerformed( ActionEvent ev )
    {
        this.setVisible( false );
        this.dispose();
    }

   /**
    * Shows the dialog with an icon, a message and a textarea.
    * @param owner The frame from which the modal dialog is displayed
    * @param appSession application session
    * @param title The title of the dialog
    * @param message The message text
    * @param text The text to display in the textarea. The textarea is non editable.
    * @param columns number of columns to use for the textarea
    * @param rows number of rows to use for the textarea
    * @param addCancelButton if true then there is a cancel button shown.
    */
    public static void showDialog( Window owner, ApplicationSession appSession, String title, String message, String text, int columns, int rows, boolean addCancelButton )
    {
       final TextareaDialog dialog = new TextareaDialog( owner, appSession, title, message, text, columns, rows, addCancelButton );
       dialog.addWindowListener( new WindowAdapter()
       {
           @Override
           public void windowOpened( WindowEvent e )
           {
               // Brings the application to the front once the window opens, so the modal dialog is
               // not left behind other applications.
               MacUIUtilities.activateApplication();
           }
       });

       dialog.addWindowFocusListener( new WindowAdapter()
       {
           @Override
           public void windowGainedFocus( WindowEvent e )
           {
               // Each time the window gains focus, focus moves to the text area, which allows
               // keyboard scrolling and copying.
               dialog.textField.requestFocusInWindow();
           }
       });

       // Packing must happen before centering, because centering uses the final size.
       dialog.pack();
       UIUtilities.centerOnParentComponent( dialog, owner );
       // Blocks here until the dialog is closed, since the dialog is modal.
       dialog.setVisible( true );
    }
}
