/*
 * Edits the user preferences in an XML editor dialog. The dialog type is chosen by the action's
 * @dialog-key attribute. The dialog works on a deep copy, and the stored preferences are replaced
 * only when OK passes validation and, if requested, the content actually changed. Subclasses can
 * override three hooks: validate, transform and react to a save.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;

/**
 * Settings UI Action.
 */
public class SettingsUIAction extends UIAction
{
	private String dialogKey;

	@Override
	public boolean calculateEnabledState()
	{
		// Settings can only be opened while the session is online.
		return appSession.isOnline();
	}

	public SettingsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml);
		this.dialogKey = actionXml.get("@dialog-key");
		if (this.dialogKey == null)
			logger.warning("No attribute '@dialog-key' defined");
	}

	public SettingsUIAction(ApplicationSession appSession)
	{
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws XMLEditorException
	{
		logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e);
		showDialog(this.dialogKey);
	}

	protected void showDialog(String type) throws XMLEditorException
	{
		UserPreferences prefs = appSession.getUserPreferences();

		// Two separate copies are made: the first stays untouched for comparison, and the second
		// is what the dialog edits. The stored preferences are not changed until OK.
		AXml oldPrefsXml = prefs.getXml().cloneMutableDeep(); // save for comparison
		final AXml newPrefsXml = oldPrefsXml.cloneMutableDeep();

		final XMLDialogDescription desc = new XMLDialogDescription();
		desc.type = type;
		desc.content = new AXml[] { newPrefsXml };

		desc.cachedTableGenerator = appSession.getCachedTableGenerator();
		desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(appSession.getPParty().getAllDomains(), false, false);
		desc.owner = window.getWindowComponent();
		XmlEditorAppDialog2 dialog = XmlEditorAppDialog2.createDialog(XmlEditorAppDialog2.class, desc);
		
		dialog.setDialogCloseHandler(new AbstractWindow.DialogCloseHandler()
		{
			@Override
			public void onOk(AbstractWindow dialog)
			{
				// When validation fails, the dialog stays open so the user can correct the input.
				if (!validatePreferences(newPrefsXml, (XmlEditorAppDialog2) dialog))
					return;

				dialog.close();
				// Flags are stripped before the comparison below and before saving.
				DXml.removeFlagsRecursive(newPrefsXml);

				// Saves unconditionally unless the action's check-modifications attribute is true.
				// In that case it saves only when the edited copy differs from the original,
				// ignoring flags.
				if (!actionXml.getAttrBoolean("check-modifications", false) || !CXmlUtil.isEqualXmlIgnoringFlags(oldPrefsXml, newPrefsXml))
				{
					// keep windowmanager data
					AXml windowManagerXml = prefs.getXml().find("windowmanager");
					if (windowManagerXml != null)
					{
						// The currently stored windowmanager subtree replaces whatever the edited
						// copy holds, so the dialog never overwrites window manager data.
						newPrefsXml.create("windowmanager").replace(windowManagerXml.cloneMutableDeep());
					}

					AXml resultPrefsXml = preferencesModified(newPrefsXml);
					// A null result from preferencesModified cancels the save, and
					// preferencesSaved is then not called.
					if (resultPrefsXml != null)
					{
						prefs.setXml(resultPrefsXml);
						preferencesSaved(resultPrefsXml);
					}
				}
			}

			@Override
			public void onCancel(AbstractWindow dialog)
			{
				dialog.cancel();
			}
		});
		
		dialog.showWindow();
	}

	protected boolean validatePreferences(AXml newPrefXml, XmlEditorAppDialog2 dialog)
	{
		// Default hook: accepts every edit.
		return true;
	}

	protected AXml preferencesModified(AXml newPrefXml)
	{
		// Default hook: saves the edited XML unchanged.
		return newPrefXml;
	}

	protected void preferencesSaved(AXml newPrefXml)
	{
	}
}
