package com.evtator.client.support.application;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader to which the libraries of the client's "customlib" folder are added at start.
 */
public class CustomURLClassLoader extends URLClassLoader {

    public CustomURLClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /**
     * Made public so libraries can be added after construction; URLClassLoader declares addURL
     * protected.
     */
    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }
}
