/*
 * A Swing frame for trying the rich text editor by hand. Open parses a chosen ICML file into a
 * document tree and editor models, then shows an editor built on the first model. Save as exports
 * that tree together with the edited model to an XML file in UTF-8. Show selected segment exports
 * only the selected character range and displays its XML in a dialog. The fields that open sets
 * are what save and the segment action read, so both need a file to have been opened first.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.ICMLExport;
import com.evtator.client.support.applet.richtexteditor.ICMLReader;
import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.CSFileChooser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.xml.sax.InputSource;

/**
 * This class starts a graphic user interface dialog to test the RichTextEditor.
 * Can read in an icml file and saves the exported content to a file.
 */
public class RichTextEditorTest extends JFrame {
    /**
     * Used by the save error dialog and when the segment XML cannot be written.
     */
    private static Logger logger = Logger.getLogger( RichTextEditorTest.class.getName() );

    public RichTextEditorTest() {
        super( "RichTextEditor Test" );

        // Save as starts disabled because save needs the document and model that only a successful
        // open provides. Field initialisers run before this constructor body, so the action
        // objects already exist here.
        saveAsAction.setEnabled( false );

        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu( "File" );
        menuBar.add( fileMenu );

        fileMenu.add( openAction );
        fileMenu.add( saveAsAction );
        fileMenu.addSeparator();
        fileMenu.add( showSegmentAction );

        setJMenuBar( menuBar );
    }

    private void open( File newFile ) {
        ICMLReader icmlReader = new ICMLReader( null );
        try {
            InputSource is = new InputSource( new FileInputStream( newFile ) );
            // The parsed tree is kept so that save can merge the edited text back into the full
            // document.
            document = icmlReader.loadDocument( is );
            // Only the first of the returned models is shown, edited and later exported.
            RichTextEditorModel[] richTextEditorModels = icmlReader.createRichTextEditorModels( Locale.getDefault() );
            richTextEditor = new RichTextEditor( richTextEditorModels[ 0 ], false );

            AppletUtil.removeVisualMargin( richTextEditor );

            // Removing the previous editor makes a second open replace the first instead of
            // leaving both in the content pane.
            if( richTextEditorPane != null )
                getContentPane().remove( richTextEditorPane );

            richTextEditorPane = richTextEditor;
            getContentPane().add( richTextEditorPane );

            // The frame may already be showing, so the new child needs validate and repaint to be
            // laid out and drawn.
            getContentPane().validate();
            getContentPane().repaint();

            saveAsAction.setEnabled( true );

            // Reached only when loading and building the editor succeeded; the stored file becomes
            // the proposed name in Save as.
            file = newFile;
            richTextEditorModel = richTextEditorModels[ 0 ];
        } catch( Exception e ) {
            // Any failure while reading or building the editor is reported in a dialog.
            AppletUtil.showErrorDialog( this, e );
        }
    }

    private void save( File newFile ) {
        //export the rt-story
        ICMLExport icmlExport = new ICMLExport( false );
        // Combining the loaded tree with the live model puts the user's edits into the exported
        // document.
        ElementTreeNode exportDocument = icmlExport.exportDocument( document, richTextEditorModel );

        //write it into selected file
        try {
            FileOutputStream fos = new FileOutputStream( newFile );
            // The encoding is fixed to UTF-8 instead of the platform default.
            Writer writer = new OutputStreamWriter( fos, "UTF-8" );
            exportDocument.writeXml( writer, true, null, false );
            writer.close();

            // Remembering the target lets the next Save as propose the same file.
            file = newFile;
        } catch( IOException e ) {
            // Only IOException is handled here.
            ExceptionDialog.showDialogOnWindow( this, e, null, logger );
        }
    }

    private Action openAction = new AbstractAction( "Open icml file..." ) {
        {
            // Inside the anonymous action, getToolkit resolves to the enclosing frame; the
            // platform menu shortcut mask gives Ctrl+O or the platform equivalent.
            KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_O, getToolkit().getMenuShortcutKeyMask() );
            putValue( ACCELERATOR_KEY, keyStroke );
        }
        public void actionPerformed( ActionEvent e ) {
            CSFileChooser fcDialog = new CSFileChooser( currentDirectory );
            int answ = fcDialog.showOpenDialog( RichTextEditorTest.this );
            // Cancelling the dialog leaves the current editor unchanged.
            if( answ == JFileChooser.APPROVE_OPTION )
                open( fcDialog.getSelectedFile() );
        }
    };

    private Action saveAsAction = new AbstractAction( "Save as..." ) {
        {
            KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_S, getToolkit().getMenuShortcutKeyMask() );
            putValue( ACCELERATOR_KEY, keyStroke );
        }
        public void actionPerformed( ActionEvent e ) {
            CSFileChooser fcDialog = new CSFileChooser( currentDirectory );
            // Preselects the last opened or saved file.
            fcDialog.setSelectedFile( file );
            int answ = fcDialog.showSaveDialog( RichTextEditorTest.this );
            if( answ == JFileChooser.APPROVE_OPTION )
                save( fcDialog.getSelectedFile() );
        }
    };

    private Action showSegmentAction = new AbstractAction( "Show selected segment" ) {
        public void actionPerformed( ActionEvent e ) {
            // Offsets come from the editor's text pane, so they index the model currently shown.
            int start = richTextEditor.getEditPane().getSelectionStart();
            int end = richTextEditor.getEditPane().getSelectionEnd();

            RichTextEditorModel model = richTextEditor.getModel();
            ICMLExport exporter = new ICMLExport( false );
            ElementTreeNode segmentNode = exporter.exportSegment( model, start, end );

            StringWriter writer = new StringWriter();
            try {
                // On IOException the failure is logged and the dialog still shows whatever text
                // had been written.
                segmentNode.writeXml( writer, null, true );
            } catch( IOException exc ) {
                logger.severe( "Failed to create segment XML as String: " + exc );
            }

            JTextArea textPane = new JTextArea( writer.toString() );
            JScrollPane scrollPane = new JScrollPane( textPane );
            // A fixed preferred size keeps the message dialog bounded; longer XML scrolls.
            scrollPane.setPreferredSize( new Dimension( 600,200 ) );

            JOptionPane.showMessageDialog( RichTextEditorTest.this, scrollPane );
        }
    };

    private JComponent richTextEditorPane;
    private RichTextEditorModel richTextEditorModel;
    private RichTextEditor richTextEditor;
    /**
     * Static, so every frame created by test shares it.
     */
    private static File currentDirectory = null;
    private ElementTreeNode document;
    private File file;

    /**
     * Each call opens a new 640x400 frame. No close operation is set, so closing it only hides it.
     */
    public static void test() {
        RichTextEditorTest frame = new RichTextEditorTest();
        frame.setSize( 640, 400 );
        frame.setVisible( true );
    }

    public static void main( String[] args ) {
        test();
    }
}
