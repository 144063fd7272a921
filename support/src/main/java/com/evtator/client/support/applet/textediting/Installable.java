/*
 * Lifecycle contract for add-on services: install, save preferences, deinstall.
 */
package com.evtator.client.support.applet.textediting;

public interface Installable {

   public void install();

   public void savePreferences();

   public void deinstall();
}
