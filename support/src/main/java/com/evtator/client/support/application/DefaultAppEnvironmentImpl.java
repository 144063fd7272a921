/*
 * Answers environment questions for a desktop application by querying the AbstractApplication
 * singleton, system properties and the Swing look and feel. With no application instance, headless
 * and secure mode report true, while server, admin, experimental, shutdown and force-shutdown
 * report false. Web, applet and multi-user are always false, since multi-user simply follows
 * isWeb.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.util.VersionNumber;

import javax.swing.UIManager;

public class DefaultAppEnvironmentImpl extends AppEnvironment.AppEnvironmentImpl {

    @Override
    public boolean isHeadless() {
        AbstractApplication app = AbstractApplication.getInstance();
        // A missing application instance counts as headless.
        return app == null || app.isHeadlessI();
    }

    @Override
    protected boolean isServer() {
        AbstractApplication app = AbstractApplication.getInstance();
        return app != null && app.isServer();
    }

    @Override
    public boolean isWeb() {
        return false;
    }
    
    @Override
    protected boolean isApplet() {
        return false;
    }
    
    @Override
    public boolean isMultiUser() {
        return isWeb();
    }
    
    @Override
    public boolean isSecureMode() {
        AbstractApplication app = AbstractApplication.getInstance();
        // Decided by the application's class: only a SecureApplication subclass, or no instance at
        // all, yields true.
        return app == null || app instanceof AbstractApplication.SecureApplication;
    }
    
    @Override
    public boolean isMacintosh() {
        return System.getProperty("os.name").startsWith("Mac OS");
    }
    
    @Override
    public boolean isWindows() {
        String osName = System.getProperty("os.name");
        return osName.toLowerCase().startsWith("windows");
    }

    @Override
    public boolean isAdminMode() {
        AbstractApplication app = AbstractApplication.getInstance();
        return app != null && app.isAdminModeI();
    }

    @Override

    public boolean isExperimentalMode() {
        AbstractApplication app = AbstractApplication.getInstance();
        return app != null && app.isExperimentalModeI();
    }

    @Override
    public boolean isShutdown() {
        AbstractApplication app = AbstractApplication.getInstance();
        return app != null && app.isShutdownI();
    }

    @Override
    public boolean isForceShutdown() {
        AbstractApplication app = AbstractApplication.getInstance();
        return app != null && app.isForceShutdownI();
    }

    @Override
    protected boolean isSynthetica() {
        // Checked first so the Swing look and feel is not consulted in headless mode. Otherwise
        // the name match ignores case.
        if (isHeadless()) {
            return false;
        }
        
        return UIManager.getLookAndFeel().getName().toLowerCase().contains("synthetica");
    }

    @Override
    protected boolean isDarkLookAndFeel() {
        return Colors.isDarkLookAndFeel();
    }


    @Override
    protected String getIconSetName() {
        return "default";
    }


    @Override
    protected boolean isJava7plus() {
        try {
            String versionStr = System.getProperty("java.version");
            VersionNumber version = VersionNumber.fromStringNoEx(versionStr);
            // Handles both version schemes. Old "1.x" strings are judged by the minor number: with
            // major 1 and minor 8 this yields true. Strings from 9 on are judged by the major
            // number alone. An unparsable string gives null and false.
            return version != null && ((version.major == 1 && version.minor >= 7) || version.major >= 9);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected boolean isJava9plus() {
        try {
            String versionStr = System.getProperty("java.version");
            VersionNumber version = VersionNumber.fromStringNoEx(versionStr);
            // Same test with a threshold of 9. For strings such as "11.0.2", the major-number
            // clause decides.
            return version != null && ((version.major == 1 && version.minor >= 9) || version.major >= 9);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    protected boolean is64bit() {
        try {
            String archStr = System.getProperty("sun.arch.data.model");
            // A JVM without this property is assumed to be 64-bit, and the same default applies if
            // reading the property throws.
            if (archStr == null) {
                return true;
            }
            return archStr.equals("64");
        }
        catch (Throwable e) {
            e.printStackTrace();
            return true;
        }
    }
}
