/*
 * Shows text log messages in a read-only styled pane inside a docking component, colouring the
 * first line of each message by its logging level and keeping the document near a line limit. init
 * builds the pane with font and find support, then registers the component as text logger, text
 * pane owner and paused-option owner. It also prepares one attribute set per level group and
 * places the pane in a scroll pane under the toolbar. Each message handed to the registered logger
 * while not paused goes to log, which appends it, trims the oldest lines through ensureLineLimit
 * and moves the caret to the end.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.setting.JavaPrefsNode;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.FindReplaceSupport;
import com.evtator.client.support.applet.textediting.FontSelectionSupport;
import com.evtator.client.uisupport.application.ActionMapService;
import com.evtator.client.uisupport.application.DefaultActionMapServiceImpl;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.client.uisupport.util.HasTextPane;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.logging.Level;

import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Docking component displaying text log messages.
 * Output is colorized for "Error", "Warning" and "Debug" levels.
 *
 */
public class TextLoggingComponent extends AbstractDockableComponent
                            implements HasTextPane, OptionOwnerService
{
    /**
     * Key by which getOption returns the paused option.
     */
    private static final String OPTION_PAUSED = "is-text-paused";
    /**
     * Read directly by the logger service for every message; no separate flag mirrors it.
     */
    public final BooleanOption paused = new BooleanOption( false );

    private ETextPane textFieldProtocol;
    
	private SimpleAttributeSet plainAS;
	private SimpleAttributeSet warningAS;
	private SimpleAttributeSet errorAS;
	private SimpleAttributeSet debugAS;

    /**
     * ensureLineLimit starts trimming once the document has more than this many lines.
     */
    private int lineLimit = 1000;
    /**
     * Smallest number of lines removed in one trim.
     */
    private int minDeleteLineCount = 10;

	public TextLoggingComponent()
	{
		super( new JPanel( new BorderLayout() ) );
	}
	
    
    // implementing abstract methods from AbstractDockableComponent
    
	@Override
	public void init( ComponentContext context ) throws Exception
	{
		super.init( context );

        textFieldProtocol = new ETextPane();
        // Font and find-dialog settings go to Java preference nodes keyed by this class, not to
        // the instance preferences from the component context.
        textFieldProtocol.install( new FontSelectionSupport( textFieldProtocol, UIUtilities.getSmallMonospacedFont(), new JavaPrefsNode(TextLoggingComponent.class,"font")) );
        textFieldProtocol.install( new FindReplaceSupport( textFieldProtocol, new JavaPrefsNode(TextLoggingComponent.class,"find-dialog")) );

		context.registerService( TextLogger.class, new TextLogger() {
            public void log( final String text, final Level level ) {
                // While paused, messages are discarded rather than buffered; otherwise log runs on
                // the calling thread.
                if (!paused.getValue(Boolean.FALSE)) {
                    TextLoggingComponent.this.log( text, level );
                }
            }
        } );
		context.registerService( HasTextPane.class, this );
		context.registerService( OptionOwnerService.class, this );
		
        // Register some actions available from this object
        DefaultActionMapServiceImpl actionMap = new DefaultActionMapServiceImpl();
        actionMap.putAction( "edit-find", FindReplaceSupport.getFindAction( textFieldProtocol ) );
        actionMap.putAction( "edit-find-next", FindReplaceSupport.getFindNextAction( textFieldProtocol ) );
        actionMap.putAction( "edit-find-previous", FindReplaceSupport.getFindPreviousAction( textFieldProtocol ) );
        context.registerService( ActionMapService.class, actionMap );

        // The plain set has no attributes; a dark look and feel colours the text of each level
        // set, and a light one colours its background.
        plainAS = new SimpleAttributeSet();

        warningAS = new SimpleAttributeSet();
        if ( Colors.isDarkLookAndFeel() )
        	warningAS.addAttribute( StyleConstants.Foreground, Color.YELLOW );
        else
        	warningAS.addAttribute( StyleConstants.Background, Color.YELLOW );
        
        errorAS = new SimpleAttributeSet();
        if ( Colors.isDarkLookAndFeel() )
        	errorAS.addAttribute( StyleConstants.Foreground, Color.RED );
        else
        	errorAS.addAttribute( StyleConstants.Background, Color.RED );
        
        debugAS = new SimpleAttributeSet();
        if ( Colors.isDarkLookAndFeel() )
        	debugAS.addAttribute( StyleConstants.Foreground, Color.GREEN );
        else
        	debugAS.addAttribute( StyleConstants.Background, Color.GREEN );
        
        // Adds the scroll pane to the centre before the toolbar is installed at the top.
        initComponents();
        
        context.installToolbar( getComponent(), BorderLayout.NORTH );
	}
    
    
    private void log( String text, Level level )
    {
        // Example: "Oops\nat x" gives firstLine "Oops" and text "\nat x", so the rest keeps its
        // leading newline and starts on a new line in plain style.
        int restLinesIndex = text.indexOf( '\n' );
        String firstLine = text;
        if ( restLinesIndex >= 0 )
        {
            firstLine = text.substring( 0, restLinesIndex );
            text = text.substring( restLinesIndex );
        }
        else
        {
            text = "";
        }
        Document doc = textFieldProtocol.getDocument();
        try
        {
        	int levelVal = level.intValue();
        	// SEVERE is 1000 in java.util.logging, so levels of 2000 and above get the debug
        	// style, 1000 to 1999 the error style, WARNING (900) to 999 the warning style, and
        	// lower levels such as INFO (800) plain.
        	if ( levelVal >= (Level.SEVERE.intValue() + 1000) ) {
        		doc.insertString( doc.getLength(), firstLine, debugAS );
        	} else if ( levelVal >= (Level.SEVERE.intValue()) ) {
        		doc.insertString( doc.getLength(), firstLine, errorAS );
        	} else if ( levelVal >= (Level.WARNING.intValue()) ) {
                doc.insertString( doc.getLength(), firstLine, warningAS );
        	} else {
        		doc.insertString( doc.getLength(), firstLine, plainAS );
        	}
            // With no newline in the text, text is empty here, so the message is inserted only
            // once.
            doc.insertString( doc.getLength(), text, plainAS );
        }
        catch ( BadLocationException e )
        {
        	// can't happen
        }
        
        // Trimming runs after every message, so the document exceeds the limit by at most the
        // lines of one message.
        ensureLineLimit();
        
        // Moving the caret to the end keeps the newest text in view.
        textFieldProtocol.setCaretPosition( doc.getLength() );
    }
    
    
    private void ensureLineLimit()
    {
    	// limit number of lines to avoid performance problems
    	DefaultStyledDocument doc = (DefaultStyledDocument)textFieldProtocol.getDocument();
    	// Each child of the root element of a DefaultStyledDocument is one line, so the child
    	// count is the line count.
    	Element root = doc.getDefaultRootElement();
    	int lineCount = root.getElementCount();
    	if ( lineCount > lineLimit )
    	{
    		// delete at least minDeleteLineCount lines at once to avoid frequent delete operations
    		int deleteLineCount = Math.max( minDeleteLineCount, lineCount - lineLimit );
    		// Example: with 1003 lines, deleteLineCount is max(10, 3) = 10, and deletePos is the
    		// start offset of the line at index 10; with 1050 lines, 50 lines are targeted.
    		int deletePos = root.getElement( deleteLineCount ).getStartOffset();
            try
            {
    			// Removes deletePos - 1 characters from offset 0, which is everything before that
    			// start offset except its last character.
    			doc.remove( 0, deletePos - 1 );
            }
            catch ( BadLocationException e )
            {
    			// On failure the document is left as it was and only a warning is printed.
    			System.err.println( "Warning: deleting lines from log window failed" );
            }
    	}
    }
    
        
    private void initComponents()
    {
        // Row height in pixels, used as the unit step of both scroll bars.
        int leading = textFieldProtocol.getFontMetrics( textFieldProtocol.getFont() ).getHeight(); // row height
        textFieldProtocol.setEditable( false );

        // The scroll pane is local, since nothing else needs it after it is added to the
        // component.
        EScrollPane scrollPane = new EScrollPane( new TransparentPanel(textFieldProtocol) );
        scrollPane.getHorizontalScrollBar().setUnitIncrement( leading );
        scrollPane.getVerticalScrollBar().setUnitIncrement( leading );
        getComponent().add( scrollPane, BorderLayout.CENTER );
    }
    

	public ETextPane getTextPane()
	{
		return textFieldProtocol;
	}

	
    // OptionsOwnerService implementation

    public Var<?> getOption( String key )
    {
        // Only the paused option is known; any other key gives null.
        if ( OPTION_PAUSED.equals(key) )
            return paused;
        return null;
    }

    
    // Store pane preferences in instance preferences node
    @Override
    public void savePreferences( AXml commonPrefXml, AXml instancePrefXml )
    {
    	// save text editing pane properties
    	textFieldProtocol.savePreferences();
    }
    
    // free backing resources
    @Override
    public void dispose()
    {
    	// Releases the text pane before the base class disposes the component.
    	textFieldProtocol.dispose();
        super.dispose();
    }
}
