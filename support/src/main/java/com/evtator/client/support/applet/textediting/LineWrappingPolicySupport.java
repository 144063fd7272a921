/*
 * Keeps a text pane's line wrapping in step with one boolean setting that is stored in preferences
 * and can be toggled from the pane's context menu. install() does the wiring. It binds the setting
 * to the preferences node under "wrap-lines". It attaches an updater that pushes changes into the
 * pane. It registers a menu provider whose check item edits the same Var, so the menu, the
 * preference and the pane all share that one value.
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

public class LineWrappingPolicySupport implements Installable {

	private final ETextPane textPane;
	/**
	 * Starts as false here; the preference binding made in install() links it to the stored value.
	 */
	private final Var<Boolean> setting;
	private final PrefsNode prefsNode;
	/**
	 * Assigned only in install(), so it stays null until that call.
	 */
	private ContextMenuItemProvider contextMenuItemProvider;
	
	
	public LineWrappingPolicySupport(ETextPane textPane, boolean dfltWrapLines, PrefsNode preferences) {
		this.textPane = textPane;
		this.setting = Var.create(false);
		this.prefsNode = preferences;
	}
	
	public void install() {
		Preferences.bind(setting, prefsNode, "wrap-lines", ParsableValues.booleanInstance());

		Updater updater = new Updater() {
			@Override
			public void update() {
				updateTextPane();
			}
		};
		Binding.bind(setting, updater);
		
		contextMenuItemProvider = new ContextMenuItemProviderImpl();
		textPane.addContextMenuItemProvider(contextMenuItemProvider);
	}
	
	public void savePreferences() {
	}

	public void deinstall() {
	}

	private void updateTextPane() {
		textPane.setLineWrap(setting.getValue(false));
	}
	
	private class ContextMenuItemProviderImpl implements ContextMenuItemProvider {
		@Override
		public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation,
				StructureNode currentNode, Handler<JMenuItem> handler) {
			// A new item is built on each menu request, bound to the shared setting, so toggling
			// it goes through the same Var the updater listens to.
			handler.handle(new BooleanOptionMenuItem(setting, Resources.getLocalizedString("wrap-lines")));
		}
	}
}
