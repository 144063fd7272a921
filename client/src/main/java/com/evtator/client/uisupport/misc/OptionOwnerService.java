/*
 * Joins OptionOwner's option lookup with AppService and adds no members.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.application.AppService;

public interface OptionOwnerService extends OptionOwner, AppService {

}
