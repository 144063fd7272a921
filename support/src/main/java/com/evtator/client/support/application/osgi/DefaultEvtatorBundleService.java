/*
 * Supplies a bundle's app-def and dialog XML fragments and its localized properties by reading
 * fixed entries under /resources in the bundle of the held context. Each XML getter parses and
 * normalizes its entry when present, and otherwise logs a warning and returns null. The properties
 * getter takes the session's current locale and resolves the file through findLocalizedEntry,
 * which falls back from the most specific name to the plain path. Callers such as a bundle peer
 * treat a null result as "nothing provided".
 */
package com.evtator.client.support.application.osgi;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class DefaultEvtatorBundleService implements EvtatorBundleService {
    private static final Logger logger = Logger.getLogger(DefaultEvtatorBundleService.class.getName());

    /**
     * Context of the bundle whose entries are read; every lookup goes through context.getBundle().
     */
    protected final BundleContext context;

    public DefaultEvtatorBundleService(BundleContext context) {
        this.context = context;
    }

    @Override
    public AXml getAppDefFragment() throws Exception {
        AXml appDefFragmentXml = null;
        URL entryUrl = context.getBundle().getEntry("/resources/app-def.xml");
        if (entryUrl != null) {
            logger.info("found app-def.xml for bundle " + context.getBundle());
            appDefFragmentXml = CXmlUtil.parse(entryUrl);
            appDefFragmentXml.normalize();
        }
        else {
            logger.warning("No app-def.xml found in bundle " + context.getBundle());
        }
        return appDefFragmentXml;
    }

    @Override
    public AXml getDialogsFragment() throws Exception {
        AXml dialogsFragmentXml = null;
        URL entryUrl = context.getBundle().getEntry("/resources/dialogs.xml");
        if (entryUrl != null) {
            logger.info("found dialogs.xml for bundle " + context.getBundle());
            dialogsFragmentXml = CXmlUtil.parse(entryUrl);
            dialogsFragmentXml.normalize();
        }
        else {
            logger.warning("No dialogs.xml found in bundle " + context.getBundle());
        }
        return dialogsFragmentXml;
    }

    @Override
    public Properties getLocalizedProperties() throws IOException {
        final Locale locale = ApplicationSession.getSession().getLocale();
        URL url = findLocalizedEntry(context, locale, "/resources/bundle.properties");
        if (url == null)
            return null;
        Properties properties = new Properties();
        InputStream in = url.openStream();
        // The finally block closes the stream even when load fails on a malformed file, and the
        // IOException still propagates.
        try {
            properties.load(in);
        }
        finally {
            in.close();
        }
        return properties;
    }

    /**
     * Tries up to four names. For "/resources/bundle.properties" with locale de_CH it tries
     * "/resources/bundle_de_CH.properties" from locale.toString(), the same name again built from
     * language and country, "/resources/bundle_de.properties", and finally the path itself. A
     * locale with a variant makes the first name longer, for example bundle_de_CH_POSIX.
     */
    public static URL findLocalizedEntry(BundleContext context, Locale locale, String path) {
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        int lastSlash = path.lastIndexOf('/');
        assert lastSlash != -1;
        String extension = "";
        String pathNoExt = path;
        int lastDot = path.lastIndexOf('.');
        // Only a dot after the last slash counts as an extension, so a dot in a directory name is
        // kept. A path with no extension gets the suffix at its end.
        if (lastDot > lastSlash) {
            extension = path.substring(lastDot);
            pathNoExt = path.substring(0, lastDot);
        }
        final Bundle bundle = context.getBundle();
        URL entry = bundle.getEntry(pathNoExt + '_' + locale + extension);
        if (entry == null) {
            entry = bundle.getEntry(pathNoExt + '_' + lang + '_' + country + extension);
        }
        if (entry == null) {
            entry = bundle.getEntry(pathNoExt + '_' + lang + extension);
        }
        if (entry == null) {
            entry = bundle.getEntry(path);
        }
        return entry;
    }

    @Override
    public void addDebugInfo(AXml debugXml) {
    }

    @Override
    public void test() {
        logger.info("Test method of " + context.getBundle().getSymbolicName() + " called");
    }
}
