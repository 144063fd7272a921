/*
 * Boots the client in a fixed order. A class loader holding the custom libraries becomes the
 * thread's context loader before any application code runs; then the environment and file factory
 * are registered and the trust store and preferences folder are set up from the arguments. The
 * look and feel, UI properties and uncaught exception handler are installed only when a display is
 * present. The application object is then created, initialized with the loader and given its
 * definitions and logging. It shows a splash unless headless, and receives the arguments for the
 * login last.
 */
package com.evtator.client.javaclient;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.CustomURLClassLoader;
import com.evtator.client.support.application.DefaultAppEnvironmentImpl;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.SplashWindow;
import com.evtator.client.uisupport.exception.DefaultUncaughtExceptionHandler;

import java.awt.GraphicsEnvironment;

/**
 * Starts the Java client: custom libraries, preferences folder, application, logging, then the
 * login (auto-login with -host=, -user=, -password=, else the login dialog) and its windows.
 */
public final class JavaClientMain {

    private JavaClientMain() {
    }

    public static void main(String[] args) throws Exception {
        // Wraps the loader of this class, so the custom libraries added next resolve alongside the
        // client's own classes.
        CustomURLClassLoader classLoader = new CustomURLClassLoader(JavaClientMain.class.getClassLoader());
        AbstractApplication.loadCustomLibs(classLoader);
        // Made the context loader so code that looks classes up through the current thread also
        // sees the custom libraries.
        Thread.currentThread().setContextClassLoader(classLoader);
        AppEnvironment.registerInstance(new DefaultAppEnvironmentImpl());
        boolean mac = AppEnvironment.isMacintosh();
        ClientFileFactory.setInstance(new ClientFileFactory(mac ? 2 : 0, mac));
        AbstractApplication.initTrustStore(args);
        AbstractApplication.resolvePreferencesFolder();
        // Checked once and reused, so the UI-only steps here and the application's own headless
        // flag agree.
        boolean headless = GraphicsEnvironment.isHeadless();
        if (!headless) {
            AbstractUIApplication.initLookAndFeel();
            AbstractUIApplication.initUIProperties();
            Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler());
        }

        JavaClientApplicationImpl app = new JavaClientApplicationImpl();
        app.setHeadless(headless);
        app.init(classLoader);
        // The app-def first: the log window handler opens the Logging window on the first record.
        app.initApplicationDef(app.getAppDefResource(), app.getDialogsResource(), true);
        app.initializeLoggingFramework(false);
        if (!headless) {
            SplashWindow.create(app.getSplashResource(), app.getVersion(), 3);
        }
        app.executeTimeConsumingInitializationAsync();
        // Comes last, once logging, the app-def and the splash are in place, since the login and
        // the windows it opens use them.
        app.startLoginAction(args);
    }
}
