/*
 * Lets the user edit a constraints XML document as pretty-printed text in an XML editor, and
 * returns the parsed result. init builds the OK/Cancel buttons and the layout, and it calls
 * createTextEditor, which fills the text pane from the input XML and sets the markerScrollPane
 * field that init then places. On OK the text is parsed and normalized into result, which
 * getResultXml reads. A parse failure shows an error dialog and leaves the dialog open so the text
 * can be corrected.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.textediting.AutoIndentSupport;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.ETextPaneShowSpecialCharsSupport;
import com.evtator.client.support.applet.textediting.ETextPaneUndoRedoSupport;
import com.evtator.client.support.applet.textediting.EditOperationsSupport;
import com.evtator.client.support.applet.textediting.ErrorMarkerScrollPane;
import com.evtator.client.support.applet.textediting.FindReplaceSupport;
import com.evtator.client.support.applet.textediting.FontSelectionSupport;
import com.evtator.client.support.applet.textediting.Gutter;
import com.evtator.client.support.applet.textediting.LineWrappingPolicySupport;
import com.evtator.client.support.applet.textediting.MoveLinesActionSupport;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.HasUndoRedoHandler;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.misc.MimeTypeHandler;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dialog to edit dynamic item constraints in XML 
 */
public class EditDynamicConstraintsXMLDialog extends AbstractWindow {
	
	/**
	 * Input document; normalize() is called on this same object in createTextEditor before its
	 * pretty-printed form is shown.
	 */
	private final AXml constraintsXml;
	private final Window owner;
	private JComponent contentPane;
	private JButton buttonOK;
	private JButton buttonCancel;
	private ETextPane textPane;
	/**
	 * Assigned only inside createTextEditor, so init must call that method before adding this pane
	 * to the layout.
	 */
	private ErrorMarkerScrollPane markerScrollPane;

	/**
	 * Create this dialog with an AXml for input and output
	 * @param constraintsXml The XML to edit
	 * @param owner The dialog owner
	 */
	public EditDynamicConstraintsXMLDialog(AXml constraintsXml, Window owner) {
		super("dialog-edit-dynamic-layout-constraints-xml");
		this.constraintsXml = constraintsXml;
		this.owner = owner;
	}

	/**
	 * Get the result XML after a successful dialog 
	 * @return The result XML
	 */
	public AXml getResultXml() {
		// The OK handler in init is the only code here that stores into result, and it stores an
		// AXml.
		return (AXml) result.getObject();
	}

	@Override
	protected WindowImpl createWindowComponent() {
		return DialogImpl.create(this, owner);
	}

	@Override
	protected void init(final Map<String, Object> properties) {
		
		
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object eventSource = e.getSource();
                if (eventSource == buttonCancel) {
                    cancel();
                } else if (eventSource == buttonOK) {
                	try {
                		// Parse and normalize come before setObject, so invalid text never reaches
                		// result; any exception shows the error dialog and the return skips
                		// close().
                		AXml xml = CXmlUtil.parse(textPane.getText()); 
                		xml.normalize();
                		result.setObject(xml);
	                } catch (Exception ex) {
	                	ExceptionDialog.showDialog(EditDynamicConstraintsXMLDialog.this, ex, null, logger);
	                	return;
	                }
                    close();
                }
            }
        };

        buttonOK = new JButton(AbstractUIApplication.getOkButtonText());
        buttonCancel = new JButton(AbstractUIApplication.getCancelButtonText());
        buttonOK.addActionListener(actionListener);
        buttonCancel.addActionListener(actionListener);
        
		JComponent buttonPane = CSSwingUtilities.createButtonPanel(buttonOK, buttonCancel);
		// Capping the maximum size at the preferred size stops the X-axis BoxLayout from
		// stretching the buttons, so the glue added before them pushes them to the right edge.
		buttonPane.setMaximumSize(buttonPane.getPreferredSize());

		TransparentPanel bottomPane = new TransparentPanel();		
		// The opaque dockable background is applied only in a light look and feel; in a dark one
		// the panel keeps its default background.
		if (!Colors.isDarkLookAndFeel()) {
			bottomPane.setBackground(Colors.getDockableBackgroundOpaque());
		}
		bottomPane.setLayout(new BoxLayout(bottomPane, BoxLayout.X_AXIS));
		bottomPane.add(Box.createHorizontalGlue());
		bottomPane.add(buttonPane);
        
        contentPane = new JPanel(new BorderLayout());
        contentPane.add(new JPanel(), BorderLayout.CENTER);

        // Pressing Enter triggers OK, which runs the same parse-then-close path as clicking the
        // button.
        getRootPane().setDefaultButton(buttonOK);

        // Must run before the next lines, because it assigns markerScrollPane, which mainPanel
        // adds.
        textPane = createTextEditor();
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(markerScrollPane, BorderLayout.CENTER);
        mainPanel.add(bottomPane, BorderLayout.SOUTH);
        getMainPane().add(mainPanel, BorderLayout.CENTER);

	}
	

	
	private ETextPane createTextEditor() {

	    ETextPane textPane = new ETextPane();
	    EScrollPane scrollPane = new EScrollPane(textPane);
	    // The text area is placed in the layout through this wrapper, which holds scrollPane and
	    // the error markers, rather than through scrollPane directly.
	    markerScrollPane = new ErrorMarkerScrollPane(scrollPane, textPane);
	    Gutter gutter = new Gutter(textPane);
	    scrollPane.setRowHeaderView(gutter);
	    // The find dialog and the font get their own child nodes of this preference element, while
	    // wrapping, indenting, special characters and the MIME handler share the element itself.
	    AXml prefs = getPreferenceElement(true);
        // undo/redo
        final ETextPaneUndoRedoSupport undoRedoService = new ETextPaneUndoRedoSupport(textPane);
        // Undo recording stays off while the supports are installed and the initial text is
        // loaded, so setText below is not an undoable edit; it is switched on again after loading.
        undoRedoService.switchOff();
        textPane.install(undoRedoService);
        textPane.install(new EditOperationsSupport(textPane));
        textPane.install(new FindReplaceSupport(textPane, new XmlPrefsNode(prefs.create("find-dialog"))));
        textPane.install(new FontSelectionSupport(textPane, UIUtilities.getMonospacedFont(), new XmlPrefsNode(prefs.create("font"))));
        textPane.install(new LineWrappingPolicySupport(textPane, false, new XmlPrefsNode(prefs)));
        textPane.install(new AutoIndentSupport(textPane, new XmlPrefsNode(prefs)));
        textPane.install(new ETextPaneShowSpecialCharsSupport(textPane, null, new XmlPrefsNode(prefs)));
        // Line moves go into the same undo buffer as typed edits, so both undo in one history.
        textPane.install(new MoveLinesActionSupport(textPane, undoRedoService.getUndoRedoBuffer()));
        textPane.setupTabs(2);
        MimeTypeHandler mimeTypeHandler = new MimeTypeHandler(markerScrollPane, textPane, gutter, "text/xml", new XmlPrefsNode(prefs));
        textPane.install(mimeTypeHandler);
        // Exposes this pane's undo/redo handler as a window service, so undo and redo act on the
        // text pane.
        registerService(HasUndoRedoHandler.class, new HasUndoRedoHandler() {
            public UndoRedoHandler getUndoRedoHandler() {
                return undoRedoService.getUndoRedoHandler();
            }
        });

        constraintsXml.normalize();
        textPane.setText(constraintsXml.toStringPretty());
        undoRedoService.switchOn();
        // Puts the caret at the start with no selection after the text is loaded.
        textPane.select(0, 0);
        
	    return textPane;
	}
}
