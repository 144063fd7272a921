/*
 * Second accepted concrete client class, the same as the plain variant except that it is marked
 * with the SecureApplication interface; init only delegates.
 */
package com.evtator.client.javaclient;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.CustomURLClassLoader;

final class JavaClientApplicationSImpl extends JavaClientApplication implements AbstractApplication.SecureApplication {

    @Override
    protected void init(CustomURLClassLoader customClassLoader) {
        super.init(customClassLoader);
    }

}
