/*
 * Icon for an element's start or end, with baseline and line-break details.
 */
package com.evtator.client.support.applet.structureeditor.impl;

public interface TagIcon extends BaselineIcon
{
    public boolean isCloseTag();
    public String getTagName();
    public float getDescent();
    public boolean forceLineBreak();
}
