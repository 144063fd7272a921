package com.evtator.client.support.applet.misc.settingui;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.setting.InvalidValueException;
import com.evtator.client.support.applet.misc.var.IVar;

import javax.swing.JComponent;

/**
 * Base class for reusable components to specify a setting of a certain type.
 *
 * It defines methods for checking the validity of the current value,
 * storing it in the setting and for listening to change events.
 *
 */
public interface SettingComponent {
	/**
	 * Shortcut that does not only get ths setting but also handles updating
	 * the stored setting if the value was changed from external.
	 */
	public IVar getSetting();

	/**
	 * Throws InvalidValueException with a user-readable reason if the current input cannot be
	 * stored.
	 */
	public void checkValid() throws InvalidValueException;

	public JComponent getSwingComponent();

	/**
	 * Sets the new setting value of the encapsulated setting.
	 *
	 * @throws InvalidValueException Invalid value, setting was not stored
	 */
	public void storeSetting() throws InvalidValueException;

	/**
	 * Listeners are notified on every content change, whether or not the content is valid.
	 */
	public void addChangeListener(Handler<Void> listener);

	public void removeChangeListener(Handler<Void> listener);
}
