/*
 * Decides by a plain package-prefix test whether a class name is one this factory handles, and
 * builds UIAction instances reflectively through the class loader it was given. createUIAction
 * does not repeat the prefix test, so the two methods can be called independently.
 */
package com.evtator.client.uisupport.application.osgi;

import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.support.xml.AXml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Default factory to create an {@link UIAction} object for a class name pair if the class name
 * is within a given package. Use an classloader to load the class object.
 */
public class DefaultUIActionFactoryImpl implements UIActionFactory {
    /**
     * The test is a raw startsWith, not a package boundary check: with prefix "com.a", both
     * "com.a.X" and "com.ab.Y" count as known.
     */
    protected final String packagePrefix;
    protected final ClassLoader classloader;


    public DefaultUIActionFactoryImpl(String packagePrefix, ClassLoader classloader) {
        this.packagePrefix = packagePrefix;
        this.classloader = classloader;
    }


    @Override
    public boolean isKnownUIAction(String className) {
        return className.startsWith(packagePrefix);
    }


    @Override
    public UIAction createUIAction(String className, UIActionController controller, AXml actionXml, AXml menuItemXml)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Passing true initializes the class, so its static initializers run on load.
        Class<?> c = Class.forName(className, true, classloader);
        if (UIAction.class.isAssignableFrom(c)) {
            try {
                // getConstructor finds only a public constructor taking exactly
                // (UIActionController, AXml, AXml).
                Constructor<?> constructor = c.getConstructor(UIActionController.class, AXml.class, AXml.class);
                return (UIAction) constructor.newInstance(controller, actionXml, menuItemXml);
            } catch (NoSuchMethodException e) {
                // A missing constructor is reported as InstantiationException, so callers need
                // only handle the exceptions the interface declares.
                throw new InstantiationException("UIAction class " + className + " has no constructor with signature: (UIActionController uiActionController, AXml actionXml, AXml menuItemXml)");
            } catch (InvocationTargetException e) {
                // A failure thrown inside the action's constructor also surfaces as
                // InstantiationException, built from the wrapper's message.
                throw new InstantiationException(e.getMessage());
            }
        } else {
            // A class that loads but is not a UIAction ends in an unchecked ClassCastException,
            // not one of the declared exceptions.
            throw new ClassCastException("Class \"" + className + "\" is not an UIAction");
        }
    }
}
