package com.evtator.client.uisupport.scenegraph.platform;

import com.evtator.support.scenegraph.SGPaint;

import java.awt.Paint;

/**
 * A paint implementation that wraps java.awt.Paint
 * 
 */
public class Java2DPaint implements SGPaint {
    /**
     * Read directly by Java2DGraphics.setPaint, which casts every SGPaint to this class.
     */
    public final Paint p;

    public Java2DPaint(Paint p) {
        this.p = p;
    }
}
