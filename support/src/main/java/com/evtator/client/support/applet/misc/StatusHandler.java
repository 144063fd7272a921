/*
 * Single-method callback that receives a short and a long status text together with a boolean wait
 * flag.
 */
package com.evtator.client.support.applet.misc;

public interface StatusHandler {

	void setStatus(String statusMessage, String statusMessageLong, boolean wait);

}
