/*
 * Layout hints from a view: forced line break and baseline offset.
 */
package com.evtator.client.support.applet.structureeditor.impl;

public interface ComponentViewHints
{
	boolean forceLineBreak();
	
	float baselineOffset();
}
