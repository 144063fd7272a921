/*
 * Builds one apply action for a group of setting components. Running the action stores each
 * component inside Binding.performCollectiveChanges, so updaters bound to the changed settings run
 * once after all components have been stored. A single handler registered on every component
 * enables the action only while all of them pass checkValid.
 */
package com.evtator.client.support.applet.misc.settingui;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.setting.InvalidValueException;
import com.evtator.client.support.applet.misc.var.Binding;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * This class has some methods making the usage of settings in UI simpler.
 * 
 *
 */
public class SettingUI {
	public static AbstractAction createApplySettingsAction(final List<SettingComponent> settingComponents) {
		final AbstractAction applyAction = new AbstractAction(Resources.getLocalizedString("apply")) {
			public void actionPerformed(ActionEvent e) {
				Binding.performCollectiveChanges(new Runnable() {
					public void run() {
						for (SettingComponent s : settingComponents) {
							try {
								s.storeSetting();
							} catch (InvalidValueException ve) {
								// invalid settings should be displayed to the user, but not prevent storing the other settings 
							}
						}
					}
				});
			}
		};
		
		// Stops at the first invalid component. The enabled state is recomputed only on change
		// events, so the action starts enabled whatever the initial content is.
		Handler<Void> h = new Handler<Void>() {
			public void handle(Void object) {
				boolean isValid = true;
				for (SettingComponent sc : settingComponents) {
					if (!isValid(sc)) {
						isValid = false;
						break;
					}
				}
				applyAction.setEnabled(isValid);
			}
		};
		
		for (SettingComponent settingComponent : settingComponents) {
			settingComponent.addChangeListener(h);
		}
		return applyAction;
	}


	/**
	 * Turns checkValid's exception into a boolean.
	 */
	private static boolean isValid(SettingComponent sc) {
		try {
			sc.checkValid();
			return true;
		} catch (InvalidValueException ve) {
			return false;
		}
	}
}
