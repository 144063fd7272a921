package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.applet.util.PropertySetListener;

import javax.swing.JLabel;

/**
 * A Label that shows a value of a {@link Key} within a {@link PropertySet}.
 */
public class PropertyLabel extends JLabel implements PropertySetListener
{
	/** the property set to get key values from */
	protected final PropertySet	propertySet;
	/** the key to get the value from propertySet */
	protected final Key<?>		key;
	/** default text label in case the property does not contain a value for key */
	protected final String		dfltText;


	/**
	 * @param propertySet the property set to read the value from 
	 * @param key the key to read from the property
	 * @param dfltText the default text to display in case the key does not contain a value within the property
	 */
	public PropertyLabel(PropertySet propertySet, Key<?> key, String dfltText)
	{
		this.propertySet = propertySet;
		this.key = key;
		this.dfltText = dfltText;

		// Runs before registering, so the label already shows the current value before any change
		// event.
		setup();

		propertySet.addListener(this);
	}


	/**
	 * Reads key from propertySet and set label text accordingly.
	 */
	protected void setup()
	{
		String text = null;
		if (propertySet.containsKey(key))
		{
			// Concatenation yields "null" when the key is present with a null value.
			text = propertySet.get(key) + "";
		}
		else
		{
			text = dfltText;
		}
		setText(text);
	}


	@Override
	public void onPropertyChange(PropertySet propertySet, Key<?> key)
	{
		// Keys are compared by identity.
		if (key == this.key)
		{
			setup();
		}
	}


	/**
	 * Must be called to unregister. Otherwise the property set keeps this label referenced.
	 */
	public void dispose()
	{
		this.propertySet.removeListener(this);
	}
}
