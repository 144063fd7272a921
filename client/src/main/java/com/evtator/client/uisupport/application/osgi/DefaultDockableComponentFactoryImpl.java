package com.evtator.client.uisupport.application.osgi;

import com.evtator.client.uisupport.docking.DockableComponent;

/**
 * Default factory to create an {@link DockableComponent} object for a component key and class name
 * pair if the class name is within a given package. Use an classloader to load the class object.
 */
public class DefaultDockableComponentFactoryImpl implements DockableComponentFactory {
    protected final String packagePrefix;
    protected final ClassLoader classloader;


    public DefaultDockableComponentFactoryImpl(String packagePrefix, ClassLoader classloader) {
        this.packagePrefix = packagePrefix;
        this.classloader = classloader;
    }


    @Override
    public boolean isKnownComponent(String componentKey, String className) {
        // The key is ignored; only the class name decides. A null class name throws
        // NullPointerException, and an empty prefix accepts every name.
        return className.startsWith(packagePrefix);
    }


    @Override
    public DockableComponent createComponent(String componentKey, String className)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Loads through the given classloader and runs static initializers before the type check,
        // so a wrong class is still initialized.
        Class<?> c = Class.forName(className, true, classloader);
        if (!DockableComponent.class.isAssignableFrom(c)) {
            throw new ClassCastException("Class \"" + className + "\" is not a DockableComponent");
        }
        // Needs an accessible no-argument constructor; exceptions it throws propagate unchecked.
        return (DockableComponent) c.newInstance();
    }
}
