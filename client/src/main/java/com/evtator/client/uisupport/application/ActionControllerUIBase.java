/*
 * Turns a paused action's ActionData into a user dialog: actionPaused reads the dialogKind
 * property, dispatches to one show method per kind, and returns the same data object, possibly
 * with a chosen option written into it. Each show method hides the action, shows its dialog
 * against the action's owner window, and calls show(500) after the user answers. A cancelled
 * dialog throws UserCancelledException before that call, so the action stays hidden. Kinds without
 * a case here go to handleSpecialDialog for subclasses.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionController;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class ActionControllerUIBase implements ActionController
{
	private static final Logger logger = Logger.getLogger(ActionControllerUIBase.class.getName());

	/**
	 * Shared instance returned by getInstance; the class has no instance fields, so callers share
	 * no mutable state through it.
	 */
	private static final ActionControllerUIBase DEFAULT_INSTANCE = new ActionControllerUIBase();

	/**
   * @return the default ActionController.
	 */
	public static ActionControllerUIBase getInstance()
	{
		return DEFAULT_INSTANCE;
	}

	/**
	 * Shows the dialog requested by the paused action, as given by its dialog kind.
	 */
  @Override
	public ActionData actionPaused(Action action, ActionData data) throws UserCancelledException 
	{
		logger.info("ActionControllerUI.actionPaused: " + action);
		
		Check.isTrue(data.getActionState() != Action.ActionState.PAUSED, "action not in paused state");

		String dialogKindStr = data.getPropertyString("dialogKind");
		// Enum.valueOf needs the exact constant name, so a missing or unknown dialogKind property
		// ends the call with an exception before any dialog opens.
		ActionData.DialogKind dialogKind = ActionData.DialogKind.valueOf(dialogKindStr);
		logger.info("actionPausedEDT: " + action + ", dialogKind=" + dialogKind);
		
		// dialogs of palette windows are always modal
		if (AbstractWindow.isPaletteWindow(action.getOwnerWindowComponent()))
		{
	  	data.setModalDialog(true);
		}

		switch (dialogKind)
		{
			case xmleditor:
			{
				showXMLEditorDialog(action, data);
				break;
			}
			case options:
			{
				int selectedIndex = showOptionDialog(action, data);
				// Stores the position of the chosen name in dialogOptionNames, for example 1 when
				// the user picks "B" from [A, B, C].
				data.setProperty("selectedDialogOption", selectedIndex);
				break;
			}
			case confirm:
			{
				showConfirmDialog(action, data);
				break;
			}
			case error:
      {
        showErrorDialog(action, data);
        break;
      }
      case info:
      {
        showInfoDialog(action, data);
        break;
      }
			// These kinds show no dialog here, and the data goes back unchanged.
			case upload:
			case serveraction:
			{
				break;
			}
			default:
			{
				// Any other kind reaches the subclass hook, which does nothing in this class.
				handleSpecialDialog(data, dialogKind, action);
				break;
			}
		} // switch
		return data;
	} // actionPaused

	/**
	 * Hook for subclasses to handle further dialog kinds.
	 * 
	 * @param data
	 * @param dialogKind
	 * @param action
	 * @throws UserCancelledException 
	 */
	protected void handleSpecialDialog(ActionData data, ActionData.DialogKind dialogKind, Action action) throws UserCancelledException
	{
	}
	
	// XML DIALOG

	protected void showXMLEditorDialog(Action action, ActionData data) throws UserCancelledException
	{
		try
		{
			// The action stays hidden while the editor is open, and is shown again only if the
			// dialog returns true or no content was given.
			action.hide();

			AXml[] contentXml = data.getContentXml();
			// Without content XML, no editor is shown and the call goes straight to reshowing the
			// action.
			if (contentXml != null)
			{
				final XMLDialogDescription desc = new XMLDialogDescription();
				desc.content = contentXml;
				desc.isModal = data.isModalDialog(true);
				desc.owner= action.getOwnerWindowComponent();
				desc.readonly = data.getPropertyBoolean("dialogReadonly", false);
				desc.type = data.getDialogType();

				// Hands the dialog to UIUtilities.invokeAndWait and waits for its boolean result;
				// false is treated as a cancel.
				Boolean ok = UIUtilities.invokeAndWait(new Task<Boolean>()
  			{
  				@Override
  				public Boolean run() throws Exception
          {
  					return XmlEditorAppDialog2.showDialog(desc);
          }
  			});

				if (!ok)
					throw new UserCancelledException();
			}

			action.show(500);
		}
		catch(XMLEditorException e)
		{
			// Editor failures are rethrown unchecked, so UserCancelledException is the only
			// checked exception callers see.
			throw new RuntimeException(e);
		}
	} // showXMLEditorDialog

	private int showOptionDialog(Action action, ActionData data) throws UserCancelledException
	{
		action.hide();

		// SHOW DIALOG
		String dialogTitle = data.getPropertyString("dialogTitle");
		String dialogMsg = data.getPropertyString("dialogMessage");
		List<String> itemList = Arrays.asList(data.getPropertyArray("dialogOptionNames"));
		// With -1 as the default, only indexes within 0..size-1 preselect an entry; an index of 5
		// with three names gives null, so nothing is preselected.
		int initIndex = TypeConversion.toInteger(data.getProperty("initialOptionIndex"), -1);
		String initValue = (initIndex >= 0 && initIndex < itemList.size()) ? itemList.get(initIndex) : null;

		Object item = DialogFactory.showSelectDialog(dialogTitle, dialogMsg, itemList, initValue, action.getOwnerWindowComponent());
		if (item == null)
			throw new UserCancelledException();

		action.show(500);
		// indexOf finds the first equal name, so duplicate option names report the earlier
		// position.
		return itemList.indexOf(item);
	} // showOptionDialog

	private void showConfirmDialog(Action action, ActionData data) throws UserCancelledException
	{
		action.hide();

		// SHOW DIALOG
		String dialogTitle = data.getPropertyString("dialogTitle");
		String dialogMsg = data.getPropertyString("dialogMessage");
		if (!DialogFactory.showConfirmDialog(dialogTitle, dialogMsg, action.getOwnerWindowComponent()))
			throw new UserCancelledException();

		action.show(500);
	} // showConfirmDialog

	private void showInfoDialog(Action action, ActionData data)
	{
		// Info and error dialogs offer no cancel path, so the action is always shown again
		// afterwards.
		action.hide();

		String dialogTitle = data.getPropertyString("dialogTitle");
		String dialogMsg = data.getPropertyString("dialogMessage");
		DialogFactory.showInfoDialog(dialogTitle, dialogMsg, action.getOwnerWindowComponent());

		action.show(500);
	}

  private void showErrorDialog(Action action, ActionData data)
  {
    action.hide();

    String dialogTitle = data.getPropertyString("dialogTitle");
    String dialogMsg = data.getPropertyString("dialogMessage");
    DialogFactory.showErrorDialog(dialogTitle, dialogMsg, action.getOwnerWindowComponent());

    action.show(500);
  }
}
