package com.evtator.support.rmi;

import java.io.Serializable;

/**
 * The facility a client process offers to the server when it registers; the server uses it
 * internally to route its commands.
 */
public interface ProcessFacility extends Serializable {
}
