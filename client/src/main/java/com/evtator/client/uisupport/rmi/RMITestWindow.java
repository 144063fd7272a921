package com.evtator.client.uisupport.rmi;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.serveractions.UIServerActionHandler;
import com.evtator.client.uisupport.util.Grid;
import com.evtator.client.uisupport.util.HistoryTextPane;
import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMICommandHelper;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

/**
 * GUI window for testing an RMI command.
 * Actions createRMICommand, executeSync, executeNextSync, cancel and download.
 */
public class RMITestWindow extends AppFrame implements ActionListener {
	
    /** Push button for RMI command creation. */
    private AbstractButton createRMICommandButton;
    /** Push button for sync execution. */
    private AbstractButton executeSyncButton;
    /** Push button for next sync execution. */
    private AbstractButton executeNextSyncButton;
    /** Push button for clearing the data text pane. */
    private AbstractButton deleteButton;
    /** Push button for canceling a command. */
    private AbstractButton cancelButton;
    /** Push button for RMI command download. */
    private AbstractButton downloadButton;
	/** The text pane for editing RMICommand XML. */
	private HistoryTextPane commandTextPane;
	/** The text pane for editing data XML. */
	private HistoryTextPane dataTextPane;
	/** The input text field for the template of the RMI command. */
	private JTextField commandTemplateField;
	/** The label showing the state of the RMI command. */
	private JLabel stateLabel;
	
	/** The template of the RMI command. */
	private String commandName;
    /** Is the RMI action active or not? When it is processed, actions create and execute have to be blocked */
    private boolean actionActive;
    /** Is the RMI command to be processed or not? Processing depends on the state. */
	private boolean commandActionsEnabled;
    /** The RMI command to deal with. */
	private volatile RMIClientCommand activeCommand;
	/** The XML containing the RMI command. */
	private volatile AXml commandXml;
	/** The manual input for the RMI command XML. */
	private volatile String commandXmlText;
	/** The XML containing the RMI command data. */
	private volatile AXml dataXml;
	/** The manual input for the RMI command data XML. */
	private volatile String dataXmlText;
	/** The state of the RMI command, -1 if no state is known. */
	private volatile int commandState = -1;
	
	/**
	 * Constructor creating the GUI according to the application session.
	 * @param appSession the application session
	 * @throws Exception on errors
	 */
	private RMITestWindow(ApplicationSession appSession) throws Exception {
		super("rmitest", appSession);
		
		JPanel contentPane = getMainPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(createCenterPanel(), BorderLayout.CENTER);

		showCommandState();
		setButtonsEnabledState();
	}
	
	/**
	 * Get instance of RMITestWindow related to an application session.
	 * @param appSession the application session
	 * @return the instance of RMITestWindow
	 * @throws Exception on errors
	 */
	public static RMITestWindow getInstance(
			ApplicationSession appSession
	) throws Exception {
		final RMITestWindow instance = new RMITestWindow(appSession);
		
		// setVisible must run on the event dispatch thread; from another thread it is run there
		// and this call waits, and any failure of the wait is swallowed.
		if (SwingUtilities.isEventDispatchThread()) {
			instance.setVisible(true);
		} else {
			Runnable ra = new Runnable() {
				@Override
                public void run() {
			    	instance.setVisible(true);
			    }
			};
			try {
				SwingUtilities.invokeAndWait(ra);
			} catch (Exception ex) {
				// ignore
			}
		}
		
		// This runs only after the window is shown, or after the wait for showing it has ended.
		instance.fireWinCreated();
		
		return instance;
	}
	
	/**
	 * Helper to create the center panel.
	 * @return the center panel
	 */
	private JPanel createCenterPanel() {
        createRMICommandButton = new JButton("createRMICommand");
        executeSyncButton = new JButton("executeSync");
        executeNextSyncButton = new JButton("executeNextSync");
        downloadButton = new JButton("download");
        cancelButton = new JButton("cancelCommand");
        createRMICommandButton.addActionListener(this);
        executeSyncButton.addActionListener(this);
        executeNextSyncButton.addActionListener(this);
        cancelButton.addActionListener(this);
        downloadButton.addActionListener(this);

        commandTemplateField = new JTextField();
        stateLabel = new JLabel();
        
        Grid grid1 = new Grid(1);
        grid1
        	.cell(Grid.conf().pad(0, 0, -Grid.globalVerticalPadding, 0), new JLabel("CommandTemplate"))
        	.cell(Grid.conf().fill(true, false), commandTemplateField);

		Grid result = new Grid(2);
		result
			.cell(Grid.conf().grow(1, 0).fill(true, false).pad(0, 0, 0, 50), grid1)
			.cell(createRMICommandButton);
		
		commandTextPane = createCommandTextPane();
		result
			.cell(Grid.conf().span(2).grow(1, 0.5).fill(true, true), commandTextPane.getPanel());

		dataTextPane = createCommandTextPane();
		result
			.cell(Grid.conf().span(2).grow(1, 0.5).fill(true, true), dataTextPane.getPanel());
		
		Grid grid2 = new Grid(7);
		grid2
			.cell(executeSyncButton)
			.cell(executeNextSyncButton)
			.cell(downloadButton)
			.cell(cancelButton)
			.cell(Grid.conf().grow(1, 0), Box.createHorizontalStrut(10))
			.cell(stateLabel)
			.cell(Box.createHorizontalStrut(20));
		
		result
			.cell(Grid.conf().span(2).fill(true, false), grid2);
		
        return result;
	}
	
    /**
     * Creates a delete button.
     *
     * @return delete button instance
     */
    private AbstractButton createDeleteButton() {
        return createButton("delete");
    }

    /**
     * Creates a button using icon of given name.
     * @param iconName the name of the icon
     * @return the button instance
     */
    private AbstractButton createButton(String iconName) {
        Icon icon = getIcon(iconName);
        JButton button = new JButton(icon);
        // The fixed 24 by 20 size keeps the icon buttons small in the vertical toolbar.
        button.setPreferredSize(new Dimension(24, 20));
        button.addActionListener(this);
        return button;
    }

    /**
     * Gets icon by name.
     *
     * @param name the icon name
     * @return the icon
     */
    protected Icon getIcon(String name) {
        AbstractApplication app = AbstractApplication.getInstance();
        return app.getIcon(name);
    }

    /**
     * Creates the command(data)textPane.
     *
     * @return the created command(data)textPane instance
     */
    private HistoryTextPane createCommandTextPane() {
		JToolBar toolBar = new JToolBar();

		// Each call creates a fresh button and overwrites the field, so after both panes exist the
		// field refers to the data pane's button.
		deleteButton = createDeleteButton();
		// createButton already registers this listener, so the button notifies twice per click.
		deleteButton.addActionListener(this);
		toolBar.add(deleteButton);

        return createHistoryTextPane(toolBar);
    }

    /**
     * Creates a new history text pane.
     * @param toolBar the toolbar containing the delete button
     * @return the history text pane to create
     */
    private HistoryTextPane createHistoryTextPane(JToolBar toolBar) {
        HistoryTextPane result = new HistoryTextPane();
        
        toolBar.setOrientation(JToolBar.VERTICAL);
		toolBar.setFloatable(false);
		JToolBar historyToolBar = new JToolBar(JToolBar.VERTICAL);
		historyToolBar.setFloatable(false);
		historyToolBar.add(result.previousButton);
		historyToolBar.add(result.x_of_y);
		historyToolBar.add(result.nextButton);
		JPanel toolBarsPanel = new JPanel(new BorderLayout());
		toolBarsPanel.add(toolBar, BorderLayout.NORTH);
		toolBarsPanel.add(historyToolBar, BorderLayout.SOUTH);

		JScrollPane scrollPane = new JScrollPane(result.textPane);
		// An always-visible scrollbar keeps the pane width steady as text grows past the view.
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		Grid grid = new Grid(0).pad(0, 0);
		grid
			.cell(Grid.conf().grow(1, 1).fill(true, true), scrollPane)
			.cell(Grid.conf().fill(true, true), toolBarsPanel);
		
		result.setPanel(new JPanel(new BorderLayout()));
		result.getPanel().add(grid, BorderLayout.CENTER);
        
        return result;
    }
	
    /**
     * Helper to set the "enabled" state of the buttons depending on whether the RMI command has to be processed or not.
     * <br>Basic actions are RMI command creation, execution, cancelling and download.
     * The current RMI command is only executed, cancelled and downloaded when its state is valid.
     * All actions are blocked while an action is running.
     */
	private void setButtonsEnabledState() {
		if (actionActive) {
			createRMICommandButton.setEnabled(false);
			executeSyncButton.setEnabled(false);
			executeNextSyncButton.setEnabled(false);
			downloadButton.setEnabled(false);
			cancelButton.setEnabled(false);
		} else {
			createRMICommandButton.setEnabled(true);
			executeSyncButton.setEnabled(commandActionsEnabled);
			executeNextSyncButton.setEnabled(commandActionsEnabled);
			downloadButton.setEnabled(commandActionsEnabled);
			cancelButton.setEnabled(commandActionsEnabled);
		}
	}
	
	/**
	 * Dispatch actions performed on buttons.
	 * <br>Get "user text" written in command and data xml text.
	 * <br>Deal with local text-based actions (i.e. text deleting).
	 * <br>Start RMI command related actions which run asynchronously (RMI command creation, execution, cancelling and download).
	 * <br>Disable the buttons while such an action is running.
	 * @param e the ActionEvent occurred
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Both panes are read here on the event dispatch thread for every button, because the
		// asynchronous actions may not touch Swing components; they parse these copies later.
		commandXmlText = commandTextPane.textPane.getText().trim();
		dataXmlText = dataTextPane.textPane.getText().trim();

		Object source = e.getSource();
		if (source == createRMICommandButton) {
			// The template is read here for the same reason; an empty field makes the create
			// action use the default command.
			commandName = commandTemplateField.getText().trim();
			// Setting the flag and disabling all buttons before start keeps a second click from
			// launching an overlapping action on the same command.
			actionActive = true;
			setButtonsEnabledState();
			new CreateRMICommandAction().start();
		} else if (source == executeSyncButton) {
			actionActive = true;
			setButtonsEnabledState();
			new ExecuteSyncAction().start();
		} else if (source == executeNextSyncButton) {
			actionActive = true;
			setButtonsEnabledState();
			new ExecuteNextSyncAction().start();
		} else if (source == cancelButton) {
			actionActive = true;
			setButtonsEnabledState();
			new CancelAction().start();
		} else if (source == downloadButton) {
			actionActive = true;
			setButtonsEnabledState();
			new DownloadAction().start();
		} else if (source instanceof Component
				&& SwingUtilities.isDescendingFrom((Component) source, commandTextPane.getPanel())) {
			commandTextPane.setText("", false);
		} else if (source == deleteButton) {
			dataTextPane.setText("", false);
		}
	}
	
	/**
	 * Show the command normal tag on the GUI.
	 */
	private void showCommandXml() {
		if (this.activeCommand == null) {
			return;
		}

		if (commandXml == null) {
			commandTextPane.setText("", false);
		} else {
			commandTextPane.setText(commandXml.toStringPretty("UTF-8"), true);
		}
	}
	
	/**
	 * Show the command data tag on the GUI.
	 */
	private void showDataXml() {
		if (this.activeCommand == null) {
			return;
		}

		if (dataXml == null) {
			dataTextPane.setText("", false);
		} else {
			dataTextPane.setText(dataXml.toStringPretty("UTF-8"), true);
		}
	}
	
	/**
	 * Show the state of RMI command on the GUI.
	 * <br>Actions executeSync, executeNextSync, cancel and download are only enabled
	 * when a state is known and it is none of the states 3, 4 and 5.
	 */
	private void showCommandState() {
		if (commandState == -1) {
			stateLabel.setText("State: -");
		} else {
			// commandState is used directly as an index, so any value other than -1 must be a
			// valid index into stateName.
			stateLabel.setText("State: " + RMICommand.stateName[commandState]);
		}
		
		// With no known state (-1) or state 3, 4 or 5, execute, next-sync, cancel and download
		// stay disabled; creating a new command is always allowed when no action is running.
		if (commandState != -1 && commandState != 4 && commandState != 3 && commandState != 5) {
			commandActionsEnabled = true;
		} else {
			commandActionsEnabled = false;
		}
	}
	
	/**
	 * Translate the user input text in an XML object.
	 * Normalizes the newly parsed XML structure to join any adjacent text nodes.
	 * @throws IOException
	 * @throws SAXException
	 * @return the transformed user input text in an XML object, null if the text is empty
	 */
	private AXml getUsersCommandXml() throws IOException, SAXException {
		// An empty pane yields null, and the execute actions then keep the slot's current XML
		// instead of clearing it.
		if (commandXmlText.length() == 0) return null;
		AXml result = CXmlUtil.parse(commandXmlText);
		result.normalize();
		return result;
	}
	
	/**
	 * Translate the user input text in an XML object.
	 * Normalizes the newly parsed XML structure to join any adjacent text nodes.
	 * @return the transformed user input text in an XML object, null if the text is empty
	 * @throws IOException
	 * @throws SAXException
	 */
	private AXml getUsersDataXml() throws IOException, SAXException {
		if (dataXmlText.length() == 0) return null;		
		AXml result = CXmlUtil.parse(dataXmlText);
		result.normalize();
		return result;
	}

	/**
	 * Parent class for actions related to the current RMI command.
	 * After the command has run, its state, command XML and data XML are fetched,
	 * then shown on the GUI in the event dispatch thread.
	 */
	private abstract class AbstractCommandAction extends AsyncUIAction {
		/** The RMI command this action works on. */
		protected RMIClientCommand rmiCommand;

		/**
		 * Constructor.
		 * @param description the action description to show in the gui action list
		 */
		protected AbstractCommandAction(String description) {
			super(RMITestWindow.this, description);
			// The command is captured once at construction, on the event dispatch thread, so a
			// later create or cancel does not swap the command under an action that is already
			// running; subclasses then work on this field, not on activeCommand.
			this.rmiCommand = activeCommand;
		}
		
		@Override
		protected void execute() throws Throwable {
			// The finally block refreshes state and both data slots even when executeCommand
			// throws, so the window shows what the server holds after a failed run as well as
			// after a successful one.
			try {
				executeCommand();
			} finally {
				// After a cancel or a create, rmiCommand is null or the new command, so the fetch
				// reads nothing from a command that has been released.
				if (rmiCommand != null) {
					commandState = rmiCommand.getState();
					
					// The empty slot name reads the command XML itself and "data" reads the data
					// XML; the same two names are written by the execute actions.
					commandXml = rmiCommand.getDataSlotXml("");
					if (commandXml != null) {
						commandXml.normalize();
					}
					dataXml = rmiCommand.getDataSlotXml("data");
					if (dataXml != null) {
						dataXml.normalize();
					}
				}
			}
		}
		
		/**
		 * Abstract method to execute the command.
		 * @throws Throwable on errors
		 */
		protected abstract void executeCommand() throws Throwable;
		
		@Override
		protected void doInEventDispatchThread(Action.ActionState state) {
			// This runs on the event dispatch thread after execute, so the flag is cleared and the
			// buttons are re-enabled only after the fields written by the worker are shown.
			actionActive = false;
			showCommandXml();
			showDataXml();
			// This must run before setButtonsEnabledState, because it recomputes
			// commandActionsEnabled from the fresh state.
			showCommandState();
			setButtonsEnabledState();
		}
	}
	
	/**
	 * Action to create the RMI command.
	 * Cancel and release the current RMI command if there is one.
	 * <br>Then create an RMI command with the given template, or a default one if no template is given.
	 * <br>The new RMI command becomes the current one.
	 */
	private final class CreateRMICommandAction extends AbstractCommandAction {
		/**
		 * Constructor.
		 */
		protected CreateRMICommandAction() {
			super("Create RMI command");
		}
		
		@Override
		protected void executeCommand() throws Throwable {
			// An existing command is cancelled and released before the new one is created, so only
			// one command is held at a time.
			if (rmiCommand != null) {
				rmiCommand.cancel();
				rmiCommand.release();
				rmiCommand = null;
				// activeCommand is cleared first so that if creation fails the window holds no
				// command that has already been released.
				activeCommand = null;
			}
			
			logger.info("createRmiCommand started");
			if (commandName.length() > 0) {
				rmiCommand = appSession.createRmiCommand(commandName);
			} else {
				rmiCommand = appSession.createRmiCommand();
			}
			activeCommand = rmiCommand;
			
			logger.info("createRmiCommand finished");
		}
	}
	
	/**
	 * Action for executing the current RMI command in sync mode.
	 * Take the user text of command and data xml.
	 * <br>Use the current RMI command if it is given.
	 * <br>Set them as data of the RMI command.
	 * <br>Get the state resulting from the execution run.
	 */
	private final class ExecuteSyncAction extends AbstractCommandAction {
		/**
		 * Constructor.
		 */
		protected ExecuteSyncAction() {
			super("ExecuteSync");
		}
		
		@Override
		protected void executeCommand() throws Throwable {
			if (rmiCommand == null) {
				return;
			}

			logger.info("executeSync started");
			AXml newCommandXml = getUsersCommandXml();
			// Each slot is overwritten only when its pane has text; a parse error in either pane
			// throws before execution, after the command XML may already have been set.
			if (newCommandXml != null) {
				rmiCommand.setDataSlotXml("", newCommandXml);
			}
			
			AXml newDataXml = getUsersDataXml();
			if (newDataXml != null) {
				rmiCommand.setDataSlotXml("data", newDataXml);
			}
			
			commandState = rmiCommand.executeSync();
			logger.info("executeSync finished");
		}
	}
	
	/**
	 * Action for executing the current RMI command in next-sync mode.
	 * Take the user text of command and data xml.
	 * <br>Use the current RMI command if it is given.
	 * <br>Set them as data of the RMI command.
	 * <br>Get the state resulting from the execution run.
	 */
	private final class ExecuteNextSyncAction extends AbstractCommandAction {
		/**
		 * Constructor.
		 */
		protected ExecuteNextSyncAction() {
			super("ExecuteNextSync");
		}
		
		@Override
		protected void executeCommand() throws Throwable {
			if (rmiCommand == null) {
				return;
			}
			
			logger.info("executeNextSync started");
			AXml newCommandXml = getUsersCommandXml();
			if (newCommandXml != null) {
				rmiCommand.setDataSlotXml("", newCommandXml);
			}
			
			AXml newDataXml = getUsersDataXml();
			if (newDataXml != null) {
				rmiCommand.setDataSlotXml("data", newDataXml);
			}
			
			// The argument 2 is passed as it stands to executeNextSync.
			commandState = rmiCommand.executeNextSync(2);
			logger.info("executeNextSync finished");
		}
	}
	
	
	/**
	 * Action to cancel an RMI command.
	 * Use the current RMI command if it is given.
	 * <br/>Get the state resulting from the cancel.
	 * <br/>Release the current RMI command and drop it as the current one.
	 */
	private final class CancelAction extends AbstractCommandAction {
		/**
		 * Constructor.
		 */
		protected CancelAction() {
			super("Cancel command");
		}
		
		@Override
		protected void executeCommand() throws Throwable {
			if (rmiCommand == null) {
				return;
			}

			logger.info("cancel started");
			rmiCommand.cancel();
			// The state is read before release, since the released command cannot be queried
			// afterwards; the finally block skips the refresh because rmiCommand is then null.
			commandState = rmiCommand.getState();
			rmiCommand.release();
			rmiCommand = null;
			activeCommand = null;
			logger.info("cancel finished");
		}
	}
	
	/**
	 * Download action.
	 * Use the current RMI command.
	 * <br/>Only downloads when the target "method" found in the command xml is "download".
	 */
	private final class DownloadAction extends AbstractCommandAction {
		/**
		 * Constructor.
		 */
		protected DownloadAction() {
			super("Download");
		}
		
		@Override
		protected void executeCommand() throws Throwable {
			logger.info("download started");
			// Unlike the other actions there is no null check; the button is enabled only while a
			// command with a known state exists.
			AXml cmdXml = rmiCommand.getDataSlotXml("");
			AXml currentCmdXml = RMICommandHelper.getTargetEx(cmdXml);
			String cmdMethod = currentCmdXml.get("@method");
			// Only a target whose method attribute is "download" is handed on; any other method
			// ends the action quietly.
			if (!"download".equals(cmdMethod)) {
				return;
			}
			UIServerActionHandler.download(
					cmdXml,
					currentCmdXml,
					appSession,
					RMITestWindow.this.getWindowComponent(),
					getProgressListener());
			logger.info("download finished");
		}
	}
}
