/*
 * One of the two concrete classes the base constructor accepts; its init only delegates to the
 * base.
 */
package com.evtator.client.javaclient;

import com.evtator.client.support.application.CustomURLClassLoader;

final class JavaClientApplicationImpl extends JavaClientApplication {

    @Override
    protected void init(CustomURLClassLoader customClassLoader) {
        super.init(customClassLoader);
    }

}
