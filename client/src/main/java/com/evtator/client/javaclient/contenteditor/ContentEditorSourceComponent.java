/*
 * Read-only text pane that shows the current content of the HasContent service as pretty-printed
 * XML, with XML syntax highlighting and a monospaced font whose setting lives under the "font"
 * instance-preference node. The text is filled once during init. After that, each content change
 * reported by the ContentEditorComponent's editing component goes to a DelayedUpdater, which calls
 * setText later instead of right away. dispose detaches that listener and disposes the text pane.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.FontSelectionSupport;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.SyntaxHighlightingSupport;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.XMLHighlighter;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.XMLStyleSheet;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.JPanel;

/**
 * XML source display for the content editor
 * 
 */
public class ContentEditorSourceComponent extends AbstractDockableComponent {

	/**
	 * Delay handed to the DelayedUpdater that postpones re-rendering after content changes.
	 */
	private static final int UPDATE_TEXT_DELAY = 2000;
	private ETextPane sourceTextPane;
	private ContentEditorChangeListener contentChangeListener;
	private DelayedUpdater delayedUpdater;

	public ContentEditorSourceComponent() {
		super( new JPanel( new BorderLayout() ) );
	}

	@Override
	public void init( ComponentContext context ) throws Exception {
		super.init( context );

		sourceTextPane = new ETextPane();
		PrefsNode prefsNode = new XmlPrefsNode( context.getInstancePreferences().create( "font" ) );		
		sourceTextPane.install( new FontSelectionSupport( sourceTextPane, UIUtilities.getMonospacedFont(), prefsNode ) );
		sourceTextPane.setEditable( false );
		sourceTextPane.install( new SyntaxHighlightingSupport( sourceTextPane, 50, new XMLHighlighter(), new XMLStyleSheet() ) );
		getComponent().add( new EScrollPane( new TransparentPanel( sourceTextPane ) ) );
		
		// The text is filled immediately so the pane is not empty until the first change.
		setText();
		
		//change tracking
		delayedUpdater = new DelayedUpdater(UPDATE_TEXT_DELAY, new Runnable() {
			@Override
			public void run() {
				setText();
			}
		});
		contentChangeListener = new ContentEditorChangeListener(){
			@Override
			public void contentChanged() {
				delayedUpdater.updateLater();
			}
		};
		// Change tracking only exists when the controller has a ContentEditorComponent; otherwise
		// the text stays as set during init.
		ContentEditorComponent contentAppComponent = getController().getComponentByClass( ContentEditorComponent.class );
		if( contentAppComponent != null ) {
			contentAppComponent.getEditingComponent().addContentChangeListener(contentChangeListener);
		}
	}
	private void setText() {
		// Guards the calls that follow against a context or controller that is not available.
		if (getContext() == null ||	getController() == null) return;
		HasContent service = getContext().getService( HasContent.class );
		// Without a service or content the previous text stays unchanged.
		if( service != null && service.getContent( false ) != null ) {
			StringWriter stringWriter = new StringWriter();
			try {
				// normalize() is applied to the result of cloneMutableDeep(), not to the object
				// the service returned, and the XML is written into a string as UTF-8.
				CXmlUtil.exportXmlPretty( stringWriter, service.getContent( false ).cloneMutableDeep().normalize(), "UTF-8", false );
			} catch ( IOException e ) {
				// Writing to a StringWriter is not expected to fail, so the checked exception is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
			sourceTextPane.setText( stringWriter.toString() );
			// move caret back to the start
			sourceTextPane.select(0,0);
		}
	}

	@Override
	public void savePreferences( AXml commonPrefXml, AXml instancePrefXml ) {
		sourceTextPane.savePreferences();
	}

	@Override
	public void dispose() {
		ContentEditorComponent contentAppComponent = getController().getComponentByClass( ContentEditorComponent.class );
		if( contentAppComponent != null ) {
			// Mirrors the registration in init, so the editing component no longer calls into this
			// disposed pane.
			contentAppComponent.getEditingComponent().removeContentChangeListener(contentChangeListener);
		}
		sourceTextPane.dispose();
	}

}
