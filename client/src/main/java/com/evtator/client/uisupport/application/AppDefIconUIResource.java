package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AbstractApplication;

import javax.swing.UIDefaults;

/**
 * Deferred retrieval of icons by key from the application.
 */
public class AppDefIconUIResource implements UIDefaults.ActiveValue
{
	private String key;
	
	/**
	 * @param key the icon key
	 */
	public AppDefIconUIResource(String key) 
	{
		this.key = key;
	}

	@Override
	public Object createValue(UIDefaults table)
	{
		// The icon is resolved from the application each time UIDefaults asks for this key, not
		// when the resource is constructed.
		return AbstractApplication.getInstance().getIcon(key);
	}
}
