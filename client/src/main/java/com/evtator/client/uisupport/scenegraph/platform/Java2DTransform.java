/*
 * Wraps an AffineTransform so Java2DGraphics.transform can unwrap field t and concatenate it onto
 * the current transform.
 */
package com.evtator.client.uisupport.scenegraph.platform;

import com.evtator.support.scenegraph.SGTransform;

import java.awt.geom.AffineTransform;

/**
 * A transform implementation that wraps java.awt.geom.AffineTransform
 * 
 */
public class Java2DTransform implements SGTransform {
    public final AffineTransform t;

    public Java2DTransform(AffineTransform t) {
        this.t = t;
    }
}
