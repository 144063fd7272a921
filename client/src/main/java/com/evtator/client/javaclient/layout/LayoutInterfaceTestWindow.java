/*
 * Builds a Swing test window that sends command XML to a chosen layout application and shows the
 * reply and incoming layout events. getInstance starts event listening; then the constructor loads
 * commands from a bundled XML resource, builds the list of application entries, lays out the
 * panels and registers the window as a layout event listener. cleanupOnClose removes that
 * registration and disposes each application. actionPerformed dispatches by event source: picking
 * a command copies its XML into the input pane, and Execute parses that text and runs it against
 * the selected application using the timeout, ProgId or SOAP port from the top fields. The result,
 * or a stack trace, goes to the output pane, and a label at the bottom exports the selected
 * application as a drag source.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.RenderingApplication;
import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.layout.communication.LayoutAppEventHandler;
import com.evtator.client.javaclient.layout.events.LayoutEvent;
import com.evtator.client.javaclient.layout.framemaker.FrameMakerApplication;
import com.evtator.client.javaclient.layout.incopy.InCopyApplication;
import com.evtator.client.javaclient.layout.indesign.InDesignApplication;
import com.evtator.client.javaclient.layout.xpress.XPressApplication;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.util.CSFileChooser;
import com.evtator.client.uisupport.util.Grid;
import com.evtator.client.uisupport.util.HistoryTextPane;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlException;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.xml.sax.SAXException;

/**
 * Test window for sending command XML to layout applications.
 * It consists of following components at top:
 * - Combo: Select the layout application
 * - Fields: Timeout, ProgId and SOAP port (InDesignServer only)
 * <br/> 
 * Following components occur in middle:
 *  - Input: Command XML, selectable from configured commands, and the execute button
 *  - Output: Result of the executed command
 *  - Events: Content of received layout events
 * <br>
 * At bottom:
 *  - Drag &amp; Drop source for the selected application
 * 
 */
public class LayoutInterfaceTestWindow extends AppFrame implements ActionListener, LayoutEventListener {

	/** Default timeout for application execution */
	private static final int DEFAULT_TIMEOUT = 5;
	
	/** Ident of application */
	private static final class ApplicationIdent {
		/**
		 * The layout application instance that builds and runs messages for this entry and that
		 * the drag source exports.
		 */
		public final LayoutApplication application;
		/**
		 * Process id used as the execution target; executeCommand may replace it per run with a
		 * SOAP or ProgId variant, leaving this field unchanged.
		 */
		public final LayoutProcessId processId;
		ApplicationIdent(LayoutApplication application, LayoutProcessId processId) {
			this.application = application;
			this.processId = processId;
		}
		@Override
		public String toString() {
			// The combo box renders entries through toString, so the process name is what the user
			// sees in the application list.
			return processId.getName();
		}
	};
	
	/** List of supported applications */
	private Vector<ApplicationIdent> layoutApplications = new Vector<ApplicationIdent>();
	/** Configuration XML */
	private AXml configXml;
	/** List of commands */
	private List<LayoutCommand> commands;
	
	/** Panel for displaying command input xml */
	private HistoryTextPane inputTextPane;
	/** Panel for displaying command output xml */
	private HistoryTextPane outputTextPane;
	/** Panel for displaying command event xml */
	private HistoryTextPane eventTextPane;
	
	/**
	 * Holds the configured commands including separator entries; each selection fires
	 * actionPerformed, which copies the command XML into the input pane.
	 */
	private JComboBox commandComboBox;
	private JComboBox applicationComboBox;
	private JCheckBox normalizeXmlCheckBox;
	/**
	 * Seconds to wait for the application; read by getTimeoutSeconds, which falls back to
	 * DEFAULT_TIMEOUT for blank or non-numeric text.
	 */
	private JTextField timeoutField;
	/**
	 * Only prefilled on Windows; a non-blank value overrides the entry's process id on Windows
	 * unless a SOAP port applies.
	 */
	private JTextField progIdField;
	/**
	 * Only shown for the InDesign Server entry; a positive port makes executeCommand target the
	 * server over SOAP.
	 */
	private JTextField soapPortField;
	
	/**
	 * These buttons are told apart in actionPerformed by identity, so each must be created once
	 * and kept in its field.
	 */
	private AbstractButton executeButton;
	private AbstractButton inputDeleteButton;
	private AbstractButton outputDeleteButton;
	private AbstractButton eventDeleteButton;
	private AbstractButton saveButton;
	
	/**
	 * Remembered after each approved save so the next save dialog preselects the same file.
	 */
	private File previousSaveFile;
	
	private LayoutInterfaceTestWindow(ApplicationSession appSession) throws Exception {
		super("layoutinterfacetest", appSession);
		
		// Registers an empty asset selection with this frame's selections before any component is
		// built.
		selections.put(new AssetSelectionImpl());
		
		JMenuBar menuBar = initMenu();
		setJMenuBar(menuBar);

		// The resource is resolved relative to this class's package; if it is missing,
		// loadConfigXml throws IOException and the window is not created.
		this.configXml = loadConfigXml("layout-test-commands.xml");
		logger.log(Level.FINEST, "config XML", this.configXml);
		// Must run after configXml is assigned, because loadLayoutCommands reads the commands from
		// it.
		this.commands = loadLayoutCommands();
		
		LayoutApplication layoutApplication;
		LayoutProcessId processId;
		
		layoutApplication = InDesignApplication.createInstance(false);
		// Each entry pairs the application with the default process id its native utility reports
		// for it.
		processId = layoutApplication.getNativeUtil().getDefaultProcessId(layoutApplication);
		layoutApplications.add(new ApplicationIdent(layoutApplication, processId));
		// On Windows the server is addressed by its COM ProgId; on Mac by the bundle identifier
		// taken from the InDesign instance created just above. On any other platform processId
		// keeps the plain InDesign default, so the server entry then targets the same process as
		// the first entry.
		if (AppEnvironment.isWindows()) {
			processId = LayoutProcessId.createForWindows(
				"adobe-indesign-server", "Adobe InDesignServer",
				LayoutProcessId.Application.INDESIGN_SERVER, -1, "InDesignServer.Application");
		}
		else if (AppEnvironment.isMacintosh()) {
			processId = LayoutProcessId.createForMac(
				"adobe-indesign-server", "Adobe InDesignServer",
				LayoutProcessId.Application.INDESIGN_SERVER,
				-1, layoutApplication.getMacAppHandles().getAppBundleIdentifier(), null);
		}
		// A separate instance, so the server entry does not share an application object with the
		// first entry; both are disposed on close.
		layoutApplication = InDesignApplication.createInstance(false);
		layoutApplications.add(new ApplicationIdent(layoutApplication, processId));
		
		layoutApplication = InCopyApplication.createInstance();
		processId = layoutApplication.getNativeUtil().getDefaultProcessId(layoutApplication);
		layoutApplications.add(new ApplicationIdent(layoutApplication, processId));
		
		layoutApplication = XPressApplication.createInstance(false);
		processId = layoutApplication.getNativeUtil().getDefaultProcessId(layoutApplication);
		layoutApplications.add(new ApplicationIdent(layoutApplication, processId));
		
		if (AppEnvironment.isWindows()) {
			layoutApplication = FrameMakerApplication.createInstance();
			processId = layoutApplication.getNativeUtil().getDefaultProcessId(layoutApplication);
			layoutApplications.add(new ApplicationIdent(layoutApplication, processId));
		}
			
		// createNorthPanel needs layoutApplications already filled, because the combo box and the
		// initial ProgId read from it.
		JPanel northPanel = createNorthPanel();
		createInputTextPane(this.commands);
		createOutputTextPane();
		createEventTextPane();
		
		JPanel dndPanel = createDnDPanel();
		
		Grid centerPanel = new Grid(1);
		centerPanel.cell(Grid.conf().grow(1, 1).fill(true, true), inputTextPane.getPanel());
		centerPanel.cell(Grid.conf().grow(1, 1).fill(true, true), outputTextPane.getPanel());
		centerPanel.cell(Grid.conf().grow(1, 1).fill(true, true), eventTextPane.getPanel());
		
		JPanel myMainPanel = new JPanel(new BorderLayout());
		myMainPanel.add(northPanel, BorderLayout.NORTH);
		myMainPanel.add(centerPanel, BorderLayout.CENTER);
		myMainPanel.add(dndPanel, BorderLayout.SOUTH);
		
		getMainPane().setLayout(new BorderLayout());
		getMainPane().add(myMainPanel, BorderLayout.CENTER);
		
		// Copies the first command into the input pane at startup, since building the combo box
		// does not fire an action event.
		showCommandXML();
		
		// Registration is skipped when no event handler exists; the window then works but its
		// event pane stays empty.
		LayoutAppEventHandler eventHandler = ((RenderingApplication) AbstractApplication.getInstance()).getLayoutAppEventHandler();
		if (eventHandler != null){
			eventHandler.addLayoutEventListener(this);
		}
	}

	@Override
	protected void cleanupOnClose() {
		// The same handler that was registered with in the constructor; removing the listener here
		// stops events reaching a closed window.
		LayoutAppEventHandler eventHandler = ((RenderingApplication) AbstractApplication.getInstance()).getLayoutAppEventHandler();
		if (eventHandler != null) {
			eventHandler.removeLayoutEventListener(this);
		}
		for (ApplicationIdent ident : this.layoutApplications) {
			ident.application.dispose();
		}
		super.cleanupOnClose();
	}

	//Drag&Drop
	private class TokenTransferHandler extends TransferHandler {
		@Override
		protected Transferable createTransferable(JComponent c) {
			// Creates the transferable when the drag starts, so it carries whichever application
			// is selected at that moment; getApplicationIdent throws if none is selected.
			return new AssetTransferable(LayoutInterfaceTestWindow.this, getApplicationIdent().application);
		}
		@Override
		public int getSourceActions(JComponent c) {
			return TransferHandler.COPY_OR_MOVE;
		}
	}

	private class DragMouseAdapter extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			JComponent c = (JComponent) e.getSource();
			TransferHandler handler = c.getTransferHandler();
			// Starts the drag on mouse press with COPY, using the TokenTransferHandler installed
			// on the label in createDnDPanel.
			handler.exportAsDrag(c, e, TransferHandler.COPY);
		}
	}

	private JPanel createDnDPanel() {
		JPanel dndPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		dndPanel.setBorder(BorderFactory.createTitledBorder("Drag & Drop"));
		
		JLabel dragLabel = new JLabel("Drag me");
		dragLabel.setBorder (
			BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.lightGray, 1),
				BorderFactory.createEmptyBorder(3, 20, 3, 20)));
		dragLabel.setTransferHandler(new TokenTransferHandler());
		dndPanel.add(dragLabel);
		MouseListener listener = new DragMouseAdapter();
		dragLabel.addMouseListener(listener);
		
		return dndPanel;
	}

	private void createEventTextPane() {
		JToolBar toolBar = new JToolBar();
		eventDeleteButton = createDeleteButton();
		toolBar.add(eventDeleteButton);
		
		eventTextPane = createHistoryTextPane(toolBar, "Events");
	}

	private void createOutputTextPane() {
		JToolBar toolBar = new JToolBar();
		outputDeleteButton = createDeleteButton();
		saveButton = createSaveButton();
		toolBar.add(outputDeleteButton);
		toolBar.add(saveButton);
		
		outputTextPane = createHistoryTextPane(toolBar, "Output");
	}

	private void createInputTextPane(List<LayoutCommand> commands) {
		JToolBar toolBar = new JToolBar();
		inputDeleteButton = createDeleteButton();
		toolBar.add(inputDeleteButton);
		
		// The combo box gets its own copy of the list in a Vector; this window is the listener, so
		// selecting an entry reaches actionPerformed.
		this.commandComboBox = new JComboBox(new Vector<LayoutCommand>(commands));
		this.commandComboBox.addActionListener(this);
		this.normalizeXmlCheckBox = new JCheckBox("normalize XML");
		// Normalizing is on by default and governs the command, output and event XML shown in the
		// panes, as checked through normalizeXml.
		this.normalizeXmlCheckBox.setSelected(true);

		this.executeButton = new JButton("Execute");
		this.executeButton.addActionListener(this);
		
		JPanel panel = new JPanel();
		BoxLayout layout = new BoxLayout(panel, BoxLayout.X_AXIS);
		panel.setLayout(layout);
		panel.add(this.commandComboBox);
		panel.add(Box.createHorizontalGlue());
		panel.add(this.normalizeXmlCheckBox);
		panel.add(Box.createHorizontalGlue());
		panel.add(this.executeButton);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
		
		inputTextPane = createHistoryTextPane(toolBar, "Input");
		// The pane's panel uses BorderLayout with its grid at CENTER, so this command row sits
		// above the text area.
		inputTextPane.getPanel().add(panel, BorderLayout.NORTH);
	}

	/**
	 * Helper method to create {@link HistoryTextPane}.
	 * 
	 * @param toolBar Components takes this toolBar as its own and adds an additional one for history operations.
	 * @param title Will be displayed as border title
	 * @return the created text pane with its panel
	 */
	private HistoryTextPane createHistoryTextPane(JToolBar toolBar, String title) {
		// Buttons of the HistoryTextPane are created by this window
		HistoryTextPane result = new HistoryTextPane() {
			@Override
			protected AbstractButton createButton(String iconName) {
				// Routes button creation to this window, so such buttons get its icons and size
				// and have this window as an action listener; their clicks match no branch in
				// actionPerformed.
				return LayoutInterfaceTestWindow.this.createButton(iconName);
			}
		};
		// The caller's toolbar is made vertical and fixed and stacked above the history toolbar
		// holding previous, position and next controls.
		toolBar.setOrientation(SwingConstants.VERTICAL);
		toolBar.setFloatable(false);
		JToolBar historyToolBar = new JToolBar(SwingConstants.VERTICAL);
		historyToolBar.setFloatable(false);
		historyToolBar.add(result.previousButton);
		historyToolBar.add(result.x_of_y);
		historyToolBar.add(result.nextButton);
		JPanel toolBarsPanel = new JPanel(new BorderLayout());
		toolBarsPanel.add(toolBar, BorderLayout.NORTH);
		toolBarsPanel.add(historyToolBar, BorderLayout.SOUTH);

		EScrollPane scrollPane = new EScrollPane(result.textPane);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		Grid grid = new Grid(0).pad(0, 0);
		// The text area takes all spare space, preferring 130 pixels in height but never shrinking
		// below 60, while the toolbars column only fills its cell.
		grid.cell(Grid.conf().grow(1, 1).fill(true, true).prefHeight(130).minHeight(60), scrollPane);
		grid.cell(Grid.conf().fill(true, true), toolBarsPanel);

		result.setPanel(new JPanel(new BorderLayout()));
		result.getPanel().add(grid, BorderLayout.CENTER);
		result.getPanel().setBorder(BorderFactory.createTitledBorder(title));
		
		return result;
	}
	
	private JPanel createNorthPanel() {
		JPanel northPanel = new JPanel();
		
		BoxLayout layout = new BoxLayout(northPanel, BoxLayout.X_AXIS);
		northPanel.setLayout(layout);

		this.applicationComboBox = new JComboBox(layoutApplications);
		// Capping the maximum at the preferred size keeps BoxLayout from stretching the combo box
		// across the row.
		this.applicationComboBox.setMaximumSize(applicationComboBox.getPreferredSize());
		
		this.timeoutField = new JTextField(2);
		this.timeoutField.setText(String.valueOf(DEFAULT_TIMEOUT));
		Dimension dim = timeoutField.getMaximumSize();
		// Same idea for the two-column timeout field: width is pinned to preferred while height
		// may still grow.
		dim.width = timeoutField.getPreferredSize().width;
		this.timeoutField.setMaximumSize(dim);
		
		Box box = new Box(BoxLayout.X_AXIS);
		box.add(new JLabel("Application: "));
		box.add(this.applicationComboBox);
		northPanel.add(box);

		northPanel.add(Box.createHorizontalStrut(20));
		
		box = new Box(BoxLayout.X_AXIS);
		box.add(new JLabel("Timeout: "));
		box.add(this.timeoutField);
		box.add(new JLabel("Sek."));
		northPanel.add(box);

		northPanel.add(Box.createHorizontalStrut(20));
		
		this.progIdField = new JTextField(15);
		box = new Box(BoxLayout.X_AXIS);
		box.add(new JLabel("ProgId: "));
		box.add(this.progIdField);
		this.progIdField.setMaximumSize(new Dimension(200, this.progIdField.getMaximumSize().height));
		northPanel.add(box);

		northPanel.add(Box.createHorizontalStrut(20));
		
		this.soapPortField = new JTextField(15);
		final Box soapPortAndLabel = new Box(BoxLayout.X_AXIS);
		soapPortAndLabel.add(new JLabel("SOAP port: "));
		soapPortAndLabel.add(this.soapPortField);
		// Hidden at start because the first entry is the desktop InDesign entry; the combo box
		// listener shows it only for the server id.
		soapPortAndLabel.setVisible(false);
		this.soapPortField.setMaximumSize(new Dimension(80, this.soapPortField.getMaximumSize().height));
		northPanel.add(soapPortAndLabel);
		
		applicationComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ApplicationIdent appIdent = (ApplicationIdent) applicationComboBox.getSelectedItem();
				if (appIdent != null) {
					// set ProgID
					if (AppEnvironment.isWindows()) {
						// Replaces any ProgId the user typed with the selected entry's own ProgId,
						// or clears the field when that entry has none.
						String progId = appIdent.processId.getProgId();
						progIdField.setText(progId != null ? progId : "");
					}
					// show SOAP configuration if InDesignServer
					soapPortAndLabel.setVisible(appIdent.processId.getId().equals("adobe-indesign-server"));
				}
			}
		});
		
		// initial ProgID
		if (AppEnvironment.isWindows()) {
			// The combo box's default selection is the first vector entry, so the field is seeded
			// from index 0 to match it.
			String progId = layoutApplications.get(0).processId.getProgId();
			this.progIdField.setText(progId != null ? progId : "");
		}
		
		northPanel.setBorder(BorderFactory.createEmptyBorder(5, 3, 3, 3));
		return northPanel;
	}
	
	private AbstractButton createDeleteButton() {
		return createButton("delete");
	}

	private AbstractButton createSaveButton() {
		return createButton("save");
	}

	private AbstractButton createButton(String iconName) {
		Icon icon = getIcon(iconName);
		JButton button = new JButton(icon);
		// A fixed preferred size of 24 by 20 keeps the icon buttons uniform across the toolbars.
		button.setPreferredSize(new Dimension(24, 20));
		// Every button made here reports to this window's actionPerformed, which decides what to
		// do by comparing the source with the button fields.
		button.addActionListener(this);
		return button;
	}
	

	protected Icon getIcon(String name) {
		AbstractApplication app = AbstractApplication.getInstance();
		return app.getIcon(name);
	}

	public static LayoutInterfaceTestWindow getInstance(final ApplicationSession appSession) throws Exception {
		
		// Event listening is started before construction, so the constructor can find the handler
		// and register the new window as a listener.
		JavaClientApplication.getInstance().getLayoutAppEventHandler().init();//Start event listening
		
		final LayoutInterfaceTestWindow instance = new LayoutInterfaceTestWindow(appSession);
		// Showing the frame has to happen on the event dispatch thread; off that thread
		// invokeAndWait blocks until it is visible, before fireWinCreated runs.
		if (SwingUtilities.isEventDispatchThread()) {
			instance.setVisible(true);
		} else {
			Runnable ra = new Runnable() {
				public void run() {
					instance.setVisible(true);
				}
			};
			try {
				SwingUtilities.invokeAndWait(ra);
			} catch (Exception e1) {
			}
		}
		instance.fireWinCreated();
		return instance;
	}

	private int getTimeoutSeconds() {
		String value = this.timeoutField.getText().trim();
		if (value.length() == 0) {
			return DEFAULT_TIMEOUT;
		}
		try {
			// Parses the trimmed text as is, so for example "12" gives 12 and "-3" gives -3, while
			// "abc" falls back to 5.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			return DEFAULT_TIMEOUT;
		}
	}
	
	private ApplicationIdent getApplicationIdent() {
		ApplicationIdent result = (ApplicationIdent) this.applicationComboBox.getSelectedItem();
		if (result == null) {
			// The combo box is always built on a non-empty vector, so a missing selection means
			// the window is in an unexpected state.
			throw new IllegalStateException("internal error: layout application not selected");
		}
		return result;
	}
	
	private AXml loadConfigXml(String resName) throws IOException, SAXException {
		URL url = getClass().getResource(resName);
		if (url == null) {
			throw new IOException("XML configuration file '" + resName + "' not found");
		}
		return CXmlUtil.parse(url);
	}
	
	private List<LayoutCommand> loadLayoutCommands() throws CXmlException {
		List<LayoutCommand> commands = new LinkedList<LayoutCommand>();
		// Without a layout-commands element the list is empty, and both the combo box and the
		// input pane start empty.
		AXml cmdsNd = this.configXml.find("layout-commands");
		if (cmdsNd == null) {
			return commands;
		}
		for (AXml cmdNd = cmdsNd.getFirstChildElement(); cmdNd != null; cmdNd = cmdNd.getNextSiblingElement()) {
			// Only layout-cmd and separator children are used; any other child element is skipped.
			// A failure reading a command's name attribute propagates out of the constructor.
			if ("layout-cmd".equals(cmdNd.getNodeName())) {
				LayoutCommand command = new LayoutCommand(cmdNd); 
				commands.add(command);
			}
			else if ("separator".equals(cmdNd.getNodeName())) {
				commands.add(LayoutCommand.createSeparator());
			}
		}
		return commands;
	}
	
	private boolean normalizeXml() {
		return this.normalizeXmlCheckBox.isSelected();
	}

	private void saveText(String text, File file) {
		try {
			// Always writes UTF-8, whatever the XML header in the output text declares; a write
			// failure is only logged, with no message to the user.
			Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			out.write(text);
			out.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Can't write to file " + file, e);
		}
	}

	private File choseFile(File currentFile) {
		CSFileChooser chooser = new CSFileChooser();
		chooser.setDialogTitle("Save XML as...");
		// With no previous file or a directory, the dialog opens in that directory; with a file,
		// that file is preselected.
		if (currentFile == null || currentFile.isDirectory()) {
			chooser.setCurrentDirectory(currentFile);
		}
		else {
			chooser.setSelectedFile(currentFile);
		}
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int result = chooser.showOpenDialog(null);
		// Cancel or close returns null, which actionPerformed treats as no save and leaves
		// previousSaveFile unchanged.
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chooser.getSelectedFile();
	}

	
	private AXml getInputXml() {
		try {
			String xmlText = inputTextPane.textPane.getText().trim();
			// Blank input returns null, and executeCommand then returns without touching history
			// or the output pane.
			if (xmlText.length() == 0) {
				return null;
			}
			return CXmlUtil.parse(xmlText);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Can't parse input xml", e);
			return null;
		}
	}
	
	private void setOutputXml(AXml xml) {
		if (xml == null) {
			outputTextPane.setText("", true);
		}
		else {
			// Normalizing the reply follows the checkbox; the export pretty-prints with sorted
			// attributes, a UTF-8 header and escaped special characters, so outputs can be
			// compared.
			if (normalizeXml()) {
				xml.normalize();
			}
			CXmlUtil.ExportOptions options = new CXmlUtil.ExportOptions();
			options
				.setPretty(true)
				.setSortAttributes(true)
				.setEncodingXMLHeader("UTF-8")
				.setEscapeSpecialCharacters(true);
			// Passes true here, unlike the delete buttons and showCommandXML, which pass false.
			outputTextPane.setText(xml.toString(options), true);
		}
	}
	
	private void setEventXml(AXml xml) {
		if (xml == null) {
			eventTextPane.setText("", true);
		}
		else {
			if (normalizeXml()) {
				xml.normalize();
			}
			CXmlUtil.ExportOptions options = new CXmlUtil.ExportOptions();
			options
				.setPretty(true)
				.setSortAttributes(true)
				.setEncodingXMLHeader("UTF-8")
				.setEscapeSpecialCharacters(true);
			eventTextPane.setText(xml.toString(options), true);
		}
	}
	
	private void showException(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.close();
		// The full stack trace goes to the output pane, so failures show where the results would.
		outputTextPane.setText(sw.toString(), true);
	}
	
	private void executeCommand() {
		try {
			AXml inputXml = getInputXml();
			if (inputXml == null) {
				return;
			}
			// The input is put in history only after it parsed, so invalid text is not recorded.
			this.inputTextPane.putCurrentTextInHistory();
			
			ApplicationIdent ident = getApplicationIdent();

			LayoutMessage message = ident.application.createMessage();
			message.setInputXml(inputXml);
			// The same timeout is given to the message here and to execute below.
			message.setTimeout(getTimeoutSeconds());
			
			LayoutProcessId processId = ident.processId;
			String progId = this.progIdField.getText().trim();

			int soapPort = TypeConversion.toInteger(this.soapPortField.getText().trim(), -1);
			if (soapPort > 0 && processId.getId().equals("adobe-indesign-server")) {
				// talk to InDesignServer via SOAP on the given local port
				String soapUrl = "http://localhost:" + soapPort;
				if (AppEnvironment.isMacintosh()) {
					processId = LayoutProcessId.createForMac(processId);
				}
				else {
					// Non-Mac platforms get the Windows variant of the copied process id.
					processId = LayoutProcessId.createForWindows(processId);
				}
				processId.setSoapURL(soapUrl);
			}
			else if (!progId.isEmpty() && AppEnvironment.isWindows()) {
				// use ProgId entered by the user
				processId = LayoutProcessId.createForWindows(processId.getId(), processId.getName(), processId.getApplicationType(), -1, progId);
			}
			
			String encoding;
			// XPress gets UTF-8 messages and all other applications UTF-16.
			if (ident.application instanceof XPressApplication) {
				encoding = "UTF-8";
			}
			else {
				encoding = "UTF-16";
			}
			processId.setForcedMessageEncoding(encoding);
			
			long t1 = System.currentTimeMillis();
			// Timed with wall clock milliseconds around execute; the result XML is read from the
			// message afterwards and shown in the output pane.
			message.execute(processId, true, true, getTimeoutSeconds());
			long t2 = System.currentTimeMillis();
			logger.info("execute time: " + (t2 - t1) + "ms");
			setOutputXml(message.getOutputXml());
			
			processId.setForcedMessageEncoding(encoding);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "execute", e);
			showException(e);
		}
	}

	public void handleLayoutEvent(LayoutEvent e) {
		// Each received event's content is rendered into the event pane with the same normalize
		// and export settings as command output.
		setEventXml(e.getContent());
	}
	
	public void actionPerformed(ActionEvent e) {
		// Sources are compared by identity against the stored components; a source that matches
		// none of them is ignored.
		if (e.getSource() == commandComboBox) {
			showCommandXML();
		} else if (e.getSource() == executeButton) {
			executeCommand();
		} else if (e.getSource() == inputDeleteButton) {
			inputTextPane.setText("", false);
		} else if (e.getSource() == outputDeleteButton) {
			outputTextPane.setText("", false);
		} else if (e.getSource() == eventDeleteButton) {
			eventTextPane.setText("", false);
		} else if (e.getSource() == saveButton) {
			File saveFile = choseFile(previousSaveFile);
			if (saveFile != null) {
				// The chosen file is remembered before writing, so a failed write still preselects
				// it next time.
				previousSaveFile = saveFile;
				// Saves exactly the text currently shown in the output pane, whether it is a reply
				// or a stack trace.
				String text = outputTextPane.textPane.getText();
				saveText(text, saveFile);
			}
		}
	}

	private void showCommandXML() {
		LayoutCommand command = (LayoutCommand) this.commandComboBox.getSelectedItem();
		// Selecting a separator or nothing leaves the current input text as it is.
		if (command == null || command.isSeparator()) {
			return;
		}
		AXml cmdXml = command.getCommandXml();
		if (normalizeXml()) {
			cmdXml.normalize();
		}
		// Written without adding to history; executeCommand records the text in history only when
		// it runs.
		this.inputTextPane.setText(cmdXml.toStringPretty("ISO-8859-1"), false);
	}

	private static final class LayoutCommand {
		
		/**
		 * Shown in the command combo box through toString; for separators it is the fixed dash
		 * line.
		 */
		private String name;
		/**
		 * The layout-cmd element from the configuration; null for separators, which must never
		 * reach getCommandXml.
		 */
		private AXml commandNode;
		private boolean isSeparator;
		
		LayoutCommand(String name) {
			this.name = name;
		}
		
		LayoutCommand(AXml xml) throws CXmlException {
			// The name comes from the element's name attribute; the constructor declares
			// CXmlException, which reaches loadLayoutCommands.
			this.name = xml.getEx("@name");
			this.commandNode = xml;
		}
		
		public static LayoutCommand createSeparator() {
			LayoutCommand result = new LayoutCommand("---------------------------------------");
			result.isSeparator = true;
			return result;
		}
		
		AXml getCommandXml() {
			AXml result = AXml.createElement("root");
			// The copy from cloneMutableDeep, not the stored node, is wrapped under a new root
			// element and later normalized and shown.
			AXml tmp = commandNode.cloneMutableDeep();
			result.appendChildren(tmp);
			return result;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		public boolean isSeparator() {
			return this.isSeparator;
		}
		
	};
	
};
