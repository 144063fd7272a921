/*
 * Declares a window that is created from a key and opens in its own frame; properties passed to
 * init are ignored.
 */
package com.evtator.client.javaclient.samples;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Map;

/**
 * Sample window shown in its own frame.
 */
public class SampleWindow extends AbstractWindow
{
	public static final String PROPERTY_ASSET_REFS = "assetRefs";


	/**
	 * Window factory constructor.
	 */
	public SampleWindow(String key)
	{
		super(key);
	}


	@Override
	protected void init(Map<String, Object> properties)
	{
	}


	@Override
	protected WindowImpl createWindowComponent()
	{
		// Supplies a FrameImpl as this window's component.
		return new FrameImpl(this);
	}
}
