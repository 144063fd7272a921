/*
 * Declares a setter for an alpha value used to fade painting.
 */
package com.evtator.client.support.applet.misc.overlay;

interface Fadable {
    void setAlpha(float alpha);
}
