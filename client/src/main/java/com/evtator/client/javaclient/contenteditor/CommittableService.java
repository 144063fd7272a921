package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.applet.misc.Committable;
import com.evtator.client.support.application.AppService;

/**
 * This service is committable
 */
public interface CommittableService extends AppService, Committable {
}
