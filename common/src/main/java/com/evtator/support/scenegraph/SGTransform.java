package com.evtator.support.scenegraph;

/** An affine transform of the platform. */
public interface SGTransform {
}
