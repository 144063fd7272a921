/*
 * Builds a form in init with fields for the command name, input and result slot names, an input
 * text area, a read-only result area and an Execute button. init must run before actionPerformed,
 * because it creates the fields the handler reads. actionPerformed checks the command name, reads
 * the field values on the event thread and disables the button. It then runs executeRMICommand in
 * the background through an AsyncUIAction. The result string is handed back with setUserParam,
 * shown in the result area on the event thread, and the button is re-enabled.
 */
package com.evtator.client.javaclient.samples;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Executes an RMI command passing data to its input slot and retrieving the result data from its output slot.
 */
public class SampleRMICommandComponent extends AbstractDockableComponent implements ActionListener
{

	private JTextField commandNameField;
	private JTextField inputSlotNameField;
	private JTextField resultSlotNameField;
	private JTextArea inputTextField;
	private JTextArea resultTextField;
	private JButton executeButton;


	/**
	 * Creates the UI.
	 */
	public SampleRMICommandComponent()
	{
		super(new JPanel(new GridBagLayout()));
	}


	public void init(ComponentContext context) throws Exception
	{
		super.init(context);

		// Row two needs four cells: the input slot label, the input slot field, the result slot
		// label and the result slot field. Full-width rows span all four.
		final int nColumns = 4; // number of columns in grid bag layout

		int row = 0;

		JPanel panel = (JPanel) getComponent();
		panel.setBorder(BorderFactory.createEmptyBorder(14, 20, 20, 20));
		GridBagConstraints c = new GridBagConstraints();
		// Keeps the default insets so that rows which set their own gap can restore them after
		// adding their component.
		Insets orgInsets = c.insets;
		c.anchor = GridBagConstraints.LINE_START;

		// command name
		JLabel label = new JLabel("Command name:");
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		panel.add(label, c);

		this.commandNameField = new JTextField(20);
		this.commandNameField.setText("samples.echo");
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = nColumns - 1;
		// The constraints object is reused for every component, so each weight and fill change is
		// undone right after the add. Otherwise it would spread to the following rows.
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(this.commandNameField, c);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		row++;

		// input slot
		label = new JLabel("Input slot:");
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		panel.add(label, c);

		this.inputSlotNameField = new JTextField(15);
		this.inputSlotNameField.setText("data");
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		// This weight and the two other 0.33 weights on this row split the extra width evenly
		// among the input slot field, the result slot label and the result slot field.
		c.weightx = 0.33;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(this.inputSlotNameField, c);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;

		// result slot
		label = new JLabel("Result slot:");
		c.gridx = 2;
		c.gridy = row;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.LINE_END;
		c.weightx = 0.33;
		panel.add(label, c);
		c.weightx = 0;
		c.anchor = GridBagConstraints.LINE_START;

		this.resultSlotNameField = new JTextField(15);
		this.resultSlotNameField.setText("data");
		c.gridx = 3;
		c.gridy = row;
		c.gridwidth = 1;
		c.weightx = 0.33;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(this.resultSlotNameField, c);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		row++;

		// input data label
		label = new JLabel("Input data:");
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = nColumns;
		panel.add(label, c);
		row++;

		// input data field
		this.inputTextField = new JTextArea(8, 20);
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = nColumns;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		// Both text areas get weighty 0.5, so they share extra vertical space equally.
		c.weighty = 0.5;
		panel.add(new JScrollPane(this.inputTextField), c);
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		row++;

		// result data label
		label = new JLabel("Result data:");
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = nColumns;
		// A 10-pixel top gap sets the result block apart from the input area.
		c.insets = new Insets(10, 0, 0, 0);
		panel.add(label, c);
		c.insets = orgInsets;
		row++;

		// result data field
		this.resultTextField = new JTextArea(8, 20);
		// The result area is filled only by the code after a completed command.
		this.resultTextField.setEditable(false);
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = nColumns;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 0.5;
		panel.add(new JScrollPane(this.resultTextField), c);
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		row++;

		// execute button
		this.executeButton = new JButton("Execute");
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = nColumns;
		c.anchor = GridBagConstraints.LINE_END;
		// The button sits at the right end, with a 20-pixel gap above it.
		c.insets = new Insets(20, 0, 0, 0);
		panel.add(this.executeButton, c);
		c.insets = orgInsets;
		c.anchor = GridBagConstraints.LINE_START;

		this.executeButton.addActionListener(this);
	}


	public void actionPerformed(ActionEvent e)
	{
		final String commandName = this.commandNameField.getText();
		// An empty name shows an error dialog and sends no request.
		if (commandName.length() == 0)
		{
			DialogFactory.showErrorDialog("", "No command name entered", getController().getWindowComponent());
			return;
		}
		// Only names with this prefix are sent; for example, "samples.echo" passes and "echo" is
		// rejected.
		if (!commandName.startsWith("samples."))
		{
			DialogFactory.showErrorDialog("", "Command name must start with \"samples.\"", getController().getWindowComponent());
			return;
		}

		// disabled until the command has finished
		this.executeButton.setEnabled(false);

		// read the field values here, the command itself runs in the background
		final String inputSlotName = this.inputSlotNameField.getText();
		final String outputSlotName = this.resultSlotNameField.getText();
		final String inputData = this.inputTextField.getText();

		new AsyncUIAction(getController().getWindow(), "Sample RMI command")
		{
			@Override
			protected void execute() throws UserCancelledException, Throwable
			{
				String resultData = SampleRMICommandComponent.this.executeRMICommand(this, commandName, inputSlotName,
					outputSlotName, inputData);
				// The result is stored on the action so that doInEventDispatchThread can read it
				// on the event thread.
				setUserParam(resultData);
			}


			@Override
			protected void doInEventDispatchThread(Action.ActionState state)
			{
				// Only a completed run overwrites the result area; in any other state the previous
				// text stays. The button is re-enabled in every state.
				if (state == Action.ActionState.COMPLETED)
				{
					String resultData = (String) getUserParam();
					// A missing result clears the area instead of showing "null".
					SampleRMICommandComponent.this.resultTextField.setText(resultData != null ? resultData : "");
				}
				SampleRMICommandComponent.this.executeButton.setEnabled(true);
			}
		}.start();
	}


	private String executeRMICommand(Action action, String commandName, String inputSlotName, String outputSlotName, String inputData) throws Exception
	{
		// An empty result slot name falls back to the input slot name. For example, input "data"
		// and result "" both become "data".
		if (outputSlotName.length() == 0)
		{
			outputSlotName = inputSlotName;     // default result slot name if not specified
		}

		// The slot names travel to the command as attributes of an "append" element.
		AXml appendXml = AXml.createElement("append");
		appendXml.put("config@input-slot", inputSlotName);
		appendXml.put("config@output-slot", outputSlotName);
		RMIRequest input = new RMIRequest();
		input.setAppendData("", appendXml);
		input.setSlot(inputSlotName, inputData);

		// Declares the one slot to read back. The call blocks this background thread, and the
		// action is passed to it inside a CancelerImpl.
		input.expectResultSlots(new String[] { outputSlotName });
		RMIRequest output = ApplicationSession.getSession().executeSyncRmiCommand(commandName, input, new CancelerImpl(action)).getRequest();
		Object result = output.getSlot(outputSlotName);

		// A non-null slot value is returned through toString; a missing slot gives null.
		return result != null ? result.toString() : null;
	}
}
