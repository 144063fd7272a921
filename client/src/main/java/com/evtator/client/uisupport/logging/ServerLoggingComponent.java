/*
 * Shows server log messages in a read-only styled text pane inside a docking component, and
 * publishes itself to the component context as the server logger, the text pane owner and the
 * owner of the paused option. init must run before any message is shown, because it builds the
 * pane, document, styles and find actions that log relies on. Messages reach the registered logger
 * service from any thread and are dropped while paused. Otherwise they arrive at log on the Swing
 * event thread, which splits them into lines and picks a style for each line from the escape codes
 * it contains. The paused option and the volatile isPaused flag carry one value, copied across by
 * a change listener.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.FindReplaceSupport;
import com.evtator.client.support.applet.textediting.FontSelectionSupport;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.misc.XmlPrefsNode;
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
import java.awt.Font;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Docking component displaying server logs.
 *
 */
public class ServerLoggingComponent extends AbstractDockableComponent
                            implements HasTextPane, OptionOwnerService
{
	// Options
	public static final String OPTION_PAUSED = "is-server-paused";
	/**
	 * Exposed through getOption under OPTION_PAUSED; every change is copied into isPaused.
	 */
	public final BooleanOption paused = new BooleanOption( false );

	private ETextPane textPane;
	private EScrollPane scrollPane;
	
	private StyledDocument doc;
	private SimpleAttributeSet normalStyle;
	private SimpleAttributeSet exceptionStyle;

    /**
     * Lets the logger service check the paused state on the caller's thread; volatile makes a
     * write from the event thread visible to other threads.
     */
    private volatile boolean isPaused = false;

	public ServerLoggingComponent()
	{
		super( new JPanel( new BorderLayout() ) );
	}
	
    
    // implementing abstract methods from AbstractDockableComponent
    
	@Override
	public void init( final ComponentContext context ) throws Exception
	{
		super.init( context );

		// The logger service drops text while paused. Otherwise it runs log on the Swing event
		// thread, directly if already there and through invokeLater if not, because the document
		// and text pane are Swing objects.
		context.registerService( ServerLogger.class, new ServerLogger() {
            public void log( final String text ) {
                if (!isPaused ) {
                    if ( SwingUtilities.isEventDispatchThread() ) {
                        ServerLoggingComponent.this.log( text );
                    } else {
                        SwingUtilities.invokeLater( new Runnable()
                        {
                            public void run()
                            {
                                ServerLoggingComponent.this.log( text );
                            }
                        } );
                    }
                }
            }
        } );
		context.registerService( HasTextPane.class, this );
		context.registerService( OptionOwnerService.class, this );
		
        // Keeps isPaused in step with the option each time its value changes.
        paused.addChangeListener( new VarChangeListener() {
            public void varChanged( IVar var )
            {
            	isPaused = paused.getValue(Boolean.FALSE);
            }
        } );
		
		context.installToolbar( getComponent(), BorderLayout.NORTH );
		
        textPane = new ETextPane();
		AXml prefs = context.getInstancePreferences();
        // Font and find-dialog settings are stored under the "font" and "find-dialog" children of
        // this instance's preferences.
        textPane.install( new FontSelectionSupport(textPane, UIUtilities.getSmallMonospacedFont(), new XmlPrefsNode(prefs.create("font"))) );
        textPane.install( new FindReplaceSupport(textPane, new XmlPrefsNode(prefs.create("find-dialog"))) );
        textPane.setEditable( false );
        scrollPane = new EScrollPane( new TransparentPanel( textPane ) );
        AppletUtil.removeVisualMargin(scrollPane );
        getComponent().add( scrollPane, BorderLayout.CENTER );
        
        
		// Kept as a field so log can append styled text without looking the document up each time.
		doc = (StyledDocument)textPane.getDocument();
		
        normalStyle = new SimpleAttributeSet();
        exceptionStyle = new SimpleAttributeSet();
        // A dark look and feel gets red text and a light one a red background for exception lines.
        if ( Colors.isDarkLookAndFeel() )
        	exceptionStyle.addAttribute( StyleConstants.Foreground, Color.RED );
        else
        	exceptionStyle.addAttribute( StyleConstants.Background, Color.RED );
        
        
        // Register some actions available from this object
        DefaultActionMapServiceImpl actionMap = new DefaultActionMapServiceImpl();
        // Exposes the find, find-next and find-previous actions of the text pane under these keys
        // through the ActionMapService.
        actionMap.putAction( "edit-find", FindReplaceSupport.getFindAction( textPane ) );
        actionMap.putAction( "edit-find-next", FindReplaceSupport.getFindNextAction( textPane ) );
        actionMap.putAction( "edit-find-previous", FindReplaceSupport.getFindPreviousAction( textPane ) );
        context.registerService( ActionMapService.class, actionMap );

        // Sets the docking title once, after the pane is built.
        getContext().setTitle(getTitle());
        
		// Sets the scroll steps of the installed scroll pane from the text pane's font.
		initComponents();
	}

    
    /**
     * Example: "a\n" + escCodeRed + "boom\nb" inserts "a" normal, "boom" in exception style and
     * "b" normal, each followed by a newline. StringTokenizer skips empty tokens, so "a\n\nb"
     * yields only two lines.
     */
    public void log( final String text )
    {
    		if ( !getComponent().isVisible() )	// automatically make view visible
    			getComponent().setVisible( true );

    		final String escCodeRed = "\033[1;31m";
    		final String escCodeNorm = "\033[0m";
    		
        	try
        	{
    			// Split message into lines delimited by \n. Lines containing the red escape code
        		// use exception style, else normal. Text up to and including the escape code is dropped.
        		StringTokenizer st = new StringTokenizer( text, "\n" );
        		while ( st.hasMoreTokens() )
        		{
        			String message = st.nextToken();
        			if ( message.contains( escCodeRed ) )
        			{
        				// Example: for "ab" + escCodeRed + "Err", indexOf returns 2 and the code
        				// is 7 characters long, so the cut starts at 9 and "Err" remains.
        				message = message.substring( message.indexOf( escCodeRed ) + escCodeRed.length() );
        				doc.insertString( doc.getLength(), message + "\n", exceptionStyle );
        			}
        			else if ( message.contains( escCodeNorm ) )
        			{
        				// Hint: escaped string shouldn't consist of more than one line in the current implementation
        				message = message.substring( message.indexOf( escCodeNorm ) + escCodeNorm.length() );
        				// A line with only the reset code is cut the same way, and the rest is
        				// written in normal style.
        				doc.insertString( doc.getLength(), message + "\n", normalStyle );
        			}
        			else
        				doc.insertString( doc.getLength(), message + "\n", normalStyle );
        		}
        		
    			// An empty selection at the end of the document places the caret after the newest
    			// line.
    			textPane.select( doc.getLength(), doc.getLength() );
        	}
        	catch ( Exception e )
        	{
        		// An insertion failure ends the loop, so the remaining lines of that message are
        		// not shown; the error is only logged as a warning.
        		logger.log( Level.WARNING, "Error displaying server log", e );
        	}
    }
    

	protected void clear()
	{
		// Empties the whole document; the prepared styles stay in place for later messages.
		textPane.setText("");
	}
	
        
    private void initComponents()
    {
        // The font set from the font preferences in init is kept.
        Font textFont = textPane.getFont();
        // The font's line height in pixels, so with a height of 14 one scroll-arrow step moves 14
        // pixels, one row.
        int leading = textPane.getFontMetrics( textFont ).getHeight(); // row height
        textPane.setEditable( false );

        scrollPane.getHorizontalScrollBar().setUnitIncrement( leading );
        scrollPane.getVerticalScrollBar().setUnitIncrement( leading );

    }
    

	public ETextPane getTextPane()
	{
		return textPane;
	}

	
    // OptionsOwnerService implementation

    public Var<?> getOption( String key )
    {
        // Only the paused option is known here; any other key gives null.
        if ( OPTION_PAUSED.equals(key) )
            return paused;
        return null;
    }

    
    // Store pane preferences in instance preferences node
    @Override
    public void savePreferences( AXml commonPrefXml, AXml instancePrefXml )
    {
    	// save text editing pane properties
    	textPane.savePreferences();
    }
    
}
