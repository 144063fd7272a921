/*
 * An Icon that also reports the vertical offset of its baseline.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import javax.swing.Icon;

public interface BaselineIcon extends Icon
{
	float getBaseLineOffset();
}
