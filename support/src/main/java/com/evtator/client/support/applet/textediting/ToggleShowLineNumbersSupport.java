/*
 * Ties the visibility of a line-number gutter to a boolean setting. The setting is bound to a
 * preferences node under the key "show-line-numbers" and can be changed from the text pane's
 * context menu. install binds the setting to the preferences node. It then binds an updater that
 * copies the value to the gutter's visibility. Finally it registers a menu provider whose option
 * item edits the same setting. savePreferences and deinstall do nothing.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Preferences;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.option.ui.BooleanOptionMenuItem;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.util.ParsableValues;

import javax.swing.JMenuItem;

public class ToggleShowLineNumbersSupport implements Installable
{
	private final ETextPane textPane;
	private final LineNumbersGutterComponent lineNumbersGutterComponent;

	private final Var<Boolean> setting;
	private final PrefsNode prefsNode;

	public ToggleShowLineNumbersSupport(ETextPane textPane, LineNumbersGutterComponent c, boolean dfltShowLineNumbers,
			PrefsNode prefsNode)
	{
		super();
		this.textPane = textPane;
		this.lineNumbersGutterComponent = c;

		// The setting starts from the given default; install then binds this same variable to the
		// preferences node.
		this.setting = Var.create(dfltShowLineNumbers);
		this.prefsNode = prefsNode;
	}

	@Override
	public void install()
	{
		Preferences.bind(this.setting, this.prefsNode, "show-line-numbers", ParsableValues.booleanInstance());

		Updater updater = new Updater()
		{
			@Override
			public void update()
			{
				ToggleShowLineNumbersSupport.this.lineNumbersGutterComponent.setVisible(
						ToggleShowLineNumbersSupport.this.setting.getValue(false));
			}
		};
		Binding.bind(this.setting, updater);

		// The provider is an inner class, so its item edits the same setting instance that the
		// preferences and the gutter updater are bound to.
		this.textPane.addContextMenuItemProvider(new ContextMenuItemProviderImpl());
	}

	@Override
	public void savePreferences()
	{
		// nothing to do
	}

	@Override
	public void deinstall()
	{
		// nothing to do
	}

	private class ContextMenuItemProviderImpl implements ContextMenuItemProvider
	{
		@Override
		public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode,
				Handler<JMenuItem> handler)
		{
			// Each time the context menu is built, a new option item tied to the shared setting is
			// offered, whatever the offset, selection or nodes.
			handler.handle(new BooleanOptionMenuItem(ToggleShowLineNumbersSupport.this.setting,
					Resources.getLocalizedString("show-line-numbers")));
		}

	}
}
