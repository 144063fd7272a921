package com.evtator.support.scenegraph;

/** A paint (color) of the platform. */
public interface SGPaint {
}
